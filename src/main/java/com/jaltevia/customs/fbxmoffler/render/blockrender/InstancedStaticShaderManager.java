/*
 * Compiles and links a GLSL program for static meshes, optionally instanced, and supplies its
 * per-frame view-projection, light direction, ambient colour and light level. compile() must run
 * on the render thread before bind(). It caches the uniform locations and the FrameParams block
 * index that every setter later checks. Each frame setter first stores its value in a field. It
 * then either rewrites the whole frame uniform buffer, when that block exists and the active GL
 * mode is GL_45_SSBO, or writes the single uniform on the bound program. The model matrix, texture
 * unit and texture/instance flags always go through plain uniforms.
 */
package com.jaltevia.customs.fbxmoffler.render.blockrender;

import com.jaltevia.customs.fbxmoffler.preset.PresetRenderGlobalSettingsStore;
import com.jaltevia.customs.fbxmoffler.render.PresetRenderGlProfile;
import com.mojang.blaze3d.opengl.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.io.InputStream;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.system.MemoryStack;

/** Шейдер статичной (в т.ч. инстансированной) отрисовки; параметры кадра идут через uniform-ы или UBO. */
public final class InstancedStaticShaderManager {

    private static final String VERT_PATH =
            "assets/fbxmoffler/shaders/fbx_static_instanced.vsh";
    private static final String FRAG_PATH =
            "assets/fbxmoffler/shaders/fbx_static_instanced.fsh";
    /**
     * Before linking, fragment outputs outColor0 to outColor7 are bound to draw buffers 0 to 7.
     */
    private static final int RAW_MRT_OUTPUTS = 8;
    private static final int FRAME_UBO_BINDING = 4;
    /**
     * 16 floats hold the matrix, and three vec4 slots hold light direction, ambient and light
     * level, each padded to four floats: 16 + 12 = 28 floats, or 112 bytes.
     */
    private static final int FRAME_UBO_FLOATS = 28;
    private static final int FRAME_UBO_BYTES = FRAME_UBO_FLOATS * Float.BYTES;

    /**
     * -1 means not compiled; compile(), isReady() and delete() test it.
     */
    private int program = -1;
    /**
     * A location is -1 when the linked program has no such active uniform, and each setter then
     * skips its GL call.
     */
    private int uViewProj = -1;
    private int uModel = -1;
    private int uTexture = -1;
    private int uUseTexture = -1;
    private int uUseInstance = -1;
    private int uUseUbo = -1;
    private int uLightDir = -1;
    private int uAmbient = -1;
    private int uLightLevel = -1;

    /**
     * 0 means no buffer yet; ensureFrameUbo creates it on first use.
     */
    private int frameUbo = 0;
    /**
     * GL_INVALID_INDEX is -1 as a Java int, so shouldUseFrameUbo returns false before compile()
     * and after delete().
     */
    private int frameUboBlockIndex = -1;
    /**
     * The cached frame values persist across calls so every UBO upload sends the complete block;
     * the defaults apply until a setter overrides them.
     */
    private final Matrix4f frameViewProj = new Matrix4f();
    private float frameLightX = -0.2f;
    private float frameLightY = -1.0f;
    private float frameLightZ = -0.5f;
    private float frameAmbientR = 0.4f;
    private float frameAmbientG = 0.4f;
    private float frameAmbientB = 0.4f;
    private float frameLightLevel = 1.0f;

    public void compile() {
        RenderSystem.assertOnRenderThread();
        // A repeat call does nothing while a program exists.
        if (program != -1) return;

        int vert = compileShader(GL20.GL_VERTEX_SHADER, loadResource(VERT_PATH), VERT_PATH);
        int frag;
        try {
            frag = compileShader(GL20.GL_FRAGMENT_SHADER, loadResource(FRAG_PATH), FRAG_PATH);
        } catch (RuntimeException e) {
            GL20.glDeleteShader(vert);
            throw e;
        }

        program = GL20.glCreateProgram();
        GL20.glAttachShader(program, vert);
        GL20.glAttachShader(program, frag);

        // Attribute locations take effect only at link time, so they are set first; the four
        // instance matrix rows use locations 5 to 8.
        GL20.glBindAttribLocation(program, 0, "aPosition");
        GL20.glBindAttribLocation(program, 1, "aNormal");
        GL20.glBindAttribLocation(program, 2, "aTexCoord");
        GL20.glBindAttribLocation(program, 5, "aInstanceRow0");
        GL20.glBindAttribLocation(program, 6, "aInstanceRow1");
        GL20.glBindAttribLocation(program, 7, "aInstanceRow2");
        GL20.glBindAttribLocation(program, 8, "aInstanceRow3");
        bindRawMrtOutputs(program);

        GL20.glLinkProgram(program);
        // On failure every object is deleted and program returns to -1, so a later compile()
        // starts over.
        if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
            String log = GL20.glGetProgramInfoLog(program);
            GL20.glDeleteShader(vert);
            GL20.glDeleteShader(frag);
            GL20.glDeleteProgram(program);
            program = -1;
            throw new RuntimeException(
                    "[FBXMoffler] Static-instanced shader link failed:\n" + log);
        }

        // The linked program keeps the compiled code, so the shader objects can be released.
        GL20.glDetachShader(program, vert);
        GL20.glDetachShader(program, frag);
        GL20.glDeleteShader(vert);
        GL20.glDeleteShader(frag);
        // Locations and block indices exist only for a linked program, so these run last.
        cacheUniformLocations();
        cacheUniformBlockBindings();
    }

    public void delete() {
        RenderSystem.assertOnRenderThread();
        if (frameUbo != 0) {
            GL15.glDeleteBuffers(frameUbo);
            frameUbo = 0;
        }
        frameUboBlockIndex = -1;
        if (program != -1) {
            GL20.glDeleteProgram(program);
            program = -1;
        }
    }

    public boolean isReady() {
        return program != -1;
    }

    /**
     * The program must be compiled. uUseUbo tells the shader whether to read FrameParams or the
     * plain uniforms. When the UBO is in use, the cached values are uploaded here, so values set
     * before bind() still reach the buffer.
     */
    public void bind() {
        GlStateManager._glUseProgram(program);
        boolean useUbo = shouldUseFrameUbo();
        if (uUseUbo >= 0) GL20.glUniform1i(uUseUbo, useUbo ? 1 : 0);
        if (useUbo) {
            ensureFrameUbo();
            uploadFrameUbo();
        }
    }

    public void unbind() {
        GlStateManager._glUseProgram(0);
    }

    public void setViewProjection(Matrix4f matrix) {
        if (matrix == null) {
            return;
        }
        // Stored even when nothing is uploaded, so a later UBO upload carries the latest matrix.
        frameViewProj.set(matrix);
        if (shouldUseFrameUbo()) {
            uploadFrameUbo();
            return;
        }
        // glUniform writes to the program currently in use, so bind() must come first on this
        // path.
        if (uViewProj < 0) {
            return;
        }
        // The 16-float buffer is allocated on the thread's MemoryStack and released when the try
        // block ends.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            FloatBuffer buf = stack.mallocFloat(16);
            frameViewProj.get(buf);
            GL20.glUniformMatrix4fv(uViewProj, false, buf);
        }
    }

    /**
     * Sets which texture unit the sampler reads, e.g. 0 for GL_TEXTURE0.
     */
    public void setTextureUnit(int unit) {
        if (uTexture >= 0) GL20.glUniform1i(uTexture, unit);
    }

    public void setModel(Matrix4f matrix) {
        if (uModel < 0 || matrix == null) {
            return;
        }
        try (MemoryStack stack = MemoryStack.stackPush()) {
            FloatBuffer buf = stack.mallocFloat(16);
            matrix.get(buf);
            GL20.glUniformMatrix4fv(uModel, false, buf);
        }
    }

    public void setUseTexture(boolean useTexture) {
        if (uUseTexture >= 0) {
            GL20.glUniform1i(uUseTexture, useTexture ? 1 : 0);
        }
    }

    public void setUseInstance(boolean useInstance) {
        if (uUseInstance >= 0) {
            GL20.glUniform1i(uUseInstance, useInstance ? 1 : 0);
        }
    }

    /**
     * Same pattern as setViewProjection: cache, then upload the whole UBO or set one uniform.
     */
    public void setLightDir(float x, float y, float z) {
        frameLightX = x;
        frameLightY = y;
        frameLightZ = z;
        if (shouldUseFrameUbo()) {
            uploadFrameUbo();
            return;
        }
        if (uLightDir >= 0) GL20.glUniform3f(uLightDir, x, y, z);
    }

    public void setAmbient(float r, float g, float b) {
        frameAmbientR = r;
        frameAmbientG = g;
        frameAmbientB = b;
        if (shouldUseFrameUbo()) {
            uploadFrameUbo();
            return;
        }
        if (uAmbient >= 0) GL20.glUniform3f(uAmbient, r, g, b);
    }

    public void setLightLevel(float value) {
        frameLightLevel = value;
        if (shouldUseFrameUbo()) {
            uploadFrameUbo();
            return;
        }
        if (uLightLevel >= 0) GL20.glUniform1f(uLightLevel, value);
    }

    private void cacheUniformLocations() {
        uViewProj = GL20.glGetUniformLocation(program, "uViewProj");
        uModel = GL20.glGetUniformLocation(program, "uModel");
        uTexture = GL20.glGetUniformLocation(program, "uTexture");
        uUseTexture = GL20.glGetUniformLocation(program, "uUseTexture");
        uUseInstance = GL20.glGetUniformLocation(program, "uUseInstance");
        uUseUbo = GL20.glGetUniformLocation(program, "uUseUbo");
        uLightDir = GL20.glGetUniformLocation(program, "uLightDir");
        uAmbient = GL20.glGetUniformLocation(program, "uAmbient");
        uLightLevel = GL20.glGetUniformLocation(program, "uLightLevel");
    }

    private void cacheUniformBlockBindings() {
        // Assigns FrameParams to binding point 4, the same index where ensureFrameUbo attaches the
        // buffer.
        frameUboBlockIndex = GL31.glGetUniformBlockIndex(program, "FrameParams");
        if (frameUboBlockIndex != GL31.GL_INVALID_INDEX) {
            GL31.glUniformBlockBinding(program, frameUboBlockIndex, FRAME_UBO_BINDING);
        }
    }

    private static int compileShader(int type, String source, String label) {
        int shader = GL20.glCreateShader(type);
        GL20.glShaderSource(shader, source);
        GL20.glCompileShader(shader);
        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
            String log = GL20.glGetShaderInfoLog(shader);
            GL20.glDeleteShader(shader);
            throw new RuntimeException(
                    "[FBXMoffler] Static-instanced shader compile failed (" + label + "):\n" + log);
        }
        return shader;
    }

    private static void bindRawMrtOutputs(int glProgram) {
        for (int i = 0; i < RAW_MRT_OUTPUTS; i++) {
            GL30.glBindFragDataLocation(glProgram, i, "outColor" + i);
        }
    }

    private static String loadResource(String path) {
        try (InputStream is = InstancedStaticShaderManager.class.getClassLoader()
                .getResourceAsStream(path)) {
            // getResourceAsStream returns null for a missing path; turning that into an
            // IOException lets the single catch wrap both cases.
            if (is == null) throw new IOException("Shader resource not found: " + path);
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException("[FBXMoffler] Cannot load shader: " + path, e);
        }
    }

    /**
     * Returns true only when FrameParams exists and the mode is GL_45_SSBO; GL_32_UBO_VAO and
     * every other mode use plain uniforms.
     */
    private boolean shouldUseFrameUbo() {
        if (frameUboBlockIndex == GL31.GL_INVALID_INDEX) {
            return false;
        }
        PresetRenderGlobalSettingsStore.GlMode mode = PresetRenderGlProfile.activeMode();
        if (mode == PresetRenderGlobalSettingsStore.GlMode.GL_45_SSBO) {
            return true;
        }
        if (mode == PresetRenderGlobalSettingsStore.GlMode.GL_32_UBO_VAO) {
            return false;
        }
        return false;
    }

    /**
     * An existing buffer is re-attached to binding 4 on each call. The first call allocates 112
     * bytes with no data, which uploadFrameUbo fills.
     */
    private void ensureFrameUbo() {
        if (frameUbo != 0) {
            GL31.glBindBufferBase(GL31.GL_UNIFORM_BUFFER, FRAME_UBO_BINDING, frameUbo);
            return;
        }
        frameUbo = GL15.glGenBuffers();
        GL15.glBindBuffer(GL31.GL_UNIFORM_BUFFER, frameUbo);
        GL15.glBufferData(
                GL31.GL_UNIFORM_BUFFER,
                FRAME_UBO_BYTES,
                GL15.GL_DYNAMIC_DRAW);
        GL31.glBindBufferBase(GL31.GL_UNIFORM_BUFFER, FRAME_UBO_BINDING, frameUbo);
        // Clears the generic uniform-buffer binding; the indexed binding 4 stays in place.
        GL15.glBindBuffer(GL31.GL_UNIFORM_BUFFER, 0);
    }

    private void uploadFrameUbo() {
        if (!shouldUseFrameUbo()) {
            return;
        }
        ensureFrameUbo();
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // Layout: floats 0–15 hold the matrix, 16–18 the light direction, 20–22 ambient and 24
            // the light level, with 19, 23 and 25–27 as zero padding, for 28 floats in all.
            FloatBuffer data = stack.mallocFloat(FRAME_UBO_FLOATS);
            // get() leaves the position at 0, so it is moved past the 16 matrix floats.
            frameViewProj.get(data).position(16);
            data.put(frameLightX).put(frameLightY).put(frameLightZ).put(0.0f);
            data.put(frameAmbientR).put(frameAmbientG).put(frameAmbientB).put(0.0f);
            data.put(frameLightLevel).put(0.0f).put(0.0f).put(0.0f);
            // flip() sets the limit to 28 and the position to 0, so glBufferSubData sends all 112
            // bytes.
            data.flip();
            GL15.glBindBuffer(GL31.GL_UNIFORM_BUFFER, frameUbo);
            // Offset 0 with the full 28 floats overwrites the entire buffer.
            GL15.glBufferSubData(GL31.GL_UNIFORM_BUFFER, 0L, data);
            GL31.glBindBufferBase(GL31.GL_UNIFORM_BUFFER, FRAME_UBO_BINDING, frameUbo);
            GL15.glBindBuffer(GL31.GL_UNIFORM_BUFFER, 0);
        }
    }
}
