package net.minecraft.client.renderer.feature;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryStack;

/**
 * Stand-in for Minecraft's feature render dispatcher (not the real game): has each submit write its vertices into a
 * buffer of its render type's format and, on the render thread, draws their positions in plain white (no texture,
 * light or depth test) with the camera's view rotation and projection; submits made for another output target (such
 * as a preview texture) are not drawn.
 */
public class FeatureRenderDispatcher {
    private int program;
    private int vertexArray;
    private int vertexBuffer;

    public void renderAllFeatures(SubmitNodeStorage storage) {
        for (SubmitNodeStorage.CustomGeometry submit : storage.customGeometry()) {
            BufferBuilder builder = Tesselator.getInstance().begin(submit.renderType().mode(), submit.renderType().format());
            submit.renderer().render(submit.pose(), builder);
            MeshData mesh = builder.build();
            if (mesh != null && RenderSystem.isOnRenderThread() && RenderSystem.outputColorTextureOverride == null) {
                draw(mesh, submit.renderType());
            }
        }
        storage.clear();
    }

    private void draw(MeshData mesh, RenderType renderType) {
        if (program == 0) {
            program = GL20.glCreateProgram();
            attach(GL20.GL_VERTEX_SHADER, "#version 330 core\nlayout(location = 0) in vec3 position;\n"
                + "uniform mat4 viewProjection;\nvoid main() { gl_Position = viewProjection * vec4(position, 1.0); }\n");
            attach(GL20.GL_FRAGMENT_SHADER, "#version 330 core\nout vec4 color;\nvoid main() { color = vec4(1.0); }\n");
            GL20.glLinkProgram(program);
            vertexArray = GL30.glGenVertexArrays();
            vertexBuffer = GL15.glGenBuffers();
        }
        VertexFormat format = renderType.format();
        GL30.glBindVertexArray(vertexArray);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vertexBuffer);
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, mesh.vertexBuffer(), GL15.GL_STREAM_DRAW);
        GL20.glEnableVertexAttribArray(0);
        GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, format.getVertexSize(), format.offsetOf("Position"));
        GL20.glUseProgram(program);
        Matrix4f viewProjection =
            Minecraft.getInstance().gameRenderer.mainCamera().getViewRotationProjectionMatrix(new Matrix4f());
        try (MemoryStack stack = MemoryStack.stackPush()) {
            GL20.glUniformMatrix4fv(GL20.glGetUniformLocation(program, "viewProjection"), false,
                viewProjection.get(stack.mallocFloat(16)));
        }
        GL11.glDisable(GL11.GL_DEPTH_TEST);
        GL11.glDisable(GL11.GL_CULL_FACE);
        // Any mode other than triangles is drawn as separate lines, so quads and strips are not
        // filled as Minecraft draws them.
        GL11.glDrawArrays(renderType.mode() == VertexFormat.Mode.TRIANGLES ? GL11.GL_TRIANGLES : GL11.GL_LINES, 0,
            mesh.drawState().vertexCount());
        GL20.glUseProgram(0);
        GL30.glBindVertexArray(0);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
    }

    private void attach(int type, String source) {
        int shader = GL20.glCreateShader(type);
        GL20.glShaderSource(shader, source);
        GL20.glCompileShader(shader);
        GL20.glAttachShader(program, shader);
    }
}
