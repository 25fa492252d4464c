/*
 * Builds and drives the skinned-mesh GL program: compile reads two classpath shader sources and
 * writes a bone-palette size into the vertex source. That size comes from the driver's vertex
 * uniform limit. compile then links the program with fixed attribute and fragment-output slots and
 * caches every uniform location. The setters upload through those cached locations and act on
 * whichever program is current, so bind should come first. All GL calls expect a current context
 * on the render thread; delete resets the state so compile can run again.
 */
package com.jaltevia.customs.fbxmoffler.render;

import com.jaltevia.customs.fbxmoffler.FBXMoffler;
import com.mojang.blaze3d.opengl.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.io.InputStream;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryStack;

public final class ShaderManager {

    private static final String VERT_PATH = "assets/fbxmoffler/shaders/fbx_skinned.vsh";
    private static final String FRAG_PATH = "assets/fbxmoffler/shaders/fbx_skinned.fsh";
    /**
     * Upper cap on the palette size, applied even when the driver would allow more matrices.
     */
    private static final int HARD_MAX_BONES = 1024;
    /**
     * Components held back from the driver limit before the remainder is divided into bone
     * matrices.
     */
    private static final int RESERVED_VERTEX_UNIFORM_COMPONENTS = 64;
    /** Number of {@code outColorN} fragment outputs bound before linking. */
    private static final int RAW_MRT_OUTPUTS = 8;
    public static volatile boolean registerMC = false;
    /**
     * Intentionally empty hook; calling it only forces this class to be loaded.
     */
    public static void ensureRegisteredMcShaderProgramKey() {}

    /**
     * A default JOML matrix is the identity; it is uploaded as the only bone when the caller's
     * palette is empty, and is only read here.
     */
    private static final org.joml.Matrix4f IDENTITY_BONE = new org.joml.Matrix4f();

    /**
     * -1 means no linked program; compile, delete and isReady all test for it.
     */
    private int program = -1;
    /**
     * Stays 100 until compile replaces it, so getMaxBones reports 100 before compilation.
     */
    private int maxBones = 100;
    /**
     * Limits the overflow warning to one per run of oversized palettes; a palette that fits clears
     * it, so the next overflow warns again.
     */
    private boolean warnedBoneOverflow = false;
    /**
     * When true, delete drops the handle without deleting the GL program; compile always sets it
     * false.
     */
    private boolean programOwnedByShaderLoader = false;

    // uniform locations
    private int uModel;
    private int uViewProj;
    private int uNormal;
    private int uBoneMatrices;
    private int uBoneCount;
    private int uTexture;
    private int uUseTexture;
    private int uToonTexture;
    private int uUseToonTexture;
    private int uLightDir;
    private int uAmbient;
    private int uLightLevel;
    private int uOverlayColor;
    private int uCameraPos;

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    public void compile() {
        RenderSystem.assertOnRenderThread();
        // A second call is a no-op; to rebuild, call delete first.
        if (program != -1) return;
        // We own uniform lookups directly, so this class owns the GL program.
        programOwnedByShaderLoader = false;
        // Computed before loading the source, because the value replaces the placeholder in the
        // vertex shader text.
        maxBones = computeSupportedBoneCount();
        String vertSource = loadResource(VERT_PATH)
                .replace("__MAX_BONES__", Integer.toString(maxBones));
        String fragSource = loadResource(FRAG_PATH);

        int vert = compileShader(GL20.GL_VERTEX_SHADER,   vertSource, VERT_PATH);
        int frag;
        // If the fragment shader fails, the already-compiled vertex shader is deleted before
        // rethrowing; compileShader has already deleted the failed one.
        try {
            frag = compileShader(GL20.GL_FRAGMENT_SHADER, fragSource, FRAG_PATH);
        } catch (RuntimeException e) {
            GL20.glDeleteShader(vert);
            throw e;
        }

        program = GL20.glCreateProgram();
        GL20.glAttachShader(program, vert);
        GL20.glAttachShader(program, frag);
        // Attribute bindings only take effect at link time, so they must come before
        // glLinkProgram.
        GL20.glBindAttribLocation(program, 0, "aPosition");
        GL20.glBindAttribLocation(program, 1, "aNormal");
        GL20.glBindAttribLocation(program, 2, "aTexCoord");
        GL20.glBindAttribLocation(program, 3, "aBoneIds");
        GL20.glBindAttribLocation(program, 4, "aBoneWeights");
        bindRawMrtOutputs(program);
        GL20.glLinkProgram(program);

        // On link failure every object is deleted and program returns to -1, so isReady is false
        // and compile can be retried.
        if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == GL20.GL_FALSE) {
            String log = GL20.glGetProgramInfoLog(program);
            GL20.glDeleteShader(vert);
            GL20.glDeleteShader(frag);
            GL20.glDeleteProgram(program);
            program = -1;
            throw new RuntimeException("[FBXMoffler] Shader link failed:\n" + log);
        }

        // Shaders can be detached once linked
        GL20.glDetachShader(program, vert);
        GL20.glDetachShader(program, frag);
        // Once detached, deleting the shaders frees them at once, since the linked program no
        // longer needs them.
        GL20.glDeleteShader(vert);
        GL20.glDeleteShader(frag);

        // Locations belong to this linked program, so they are looked up again on every successful
        // compile.
        cacheUniformLocations();
        FBXMoffler.LOGGER.info("[FBXMoffler] Skinning shader compiled successfully (program {}, maxBones={}).", program, maxBones);
    }

    private void cacheUniformLocations() {
        uModel         = GL20.glGetUniformLocation(program, "uModel");
        uViewProj      = GL20.glGetUniformLocation(program, "uViewProj");
        uNormal        = GL20.glGetUniformLocation(program, "uNormal");
        uBoneMatrices  = GL20.glGetUniformLocation(program, "uBoneMatrices");
        uBoneCount     = GL20.glGetUniformLocation(program, "uBoneCount");
        uTexture       = GL20.glGetUniformLocation(program, "uTexture");
        uUseTexture    = GL20.glGetUniformLocation(program, "uUseTexture");
        uToonTexture    = GL20.glGetUniformLocation(program, "uToonTexture");
        uUseToonTexture = GL20.glGetUniformLocation(program, "uUseToonTexture");
        uLightDir      = GL20.glGetUniformLocation(program, "uLightDir");
        uAmbient       = GL20.glGetUniformLocation(program, "uAmbient");
        uLightLevel    = GL20.glGetUniformLocation(program, "uLightLevel");
        uOverlayColor  = GL20.glGetUniformLocation(program, "uOverlayColor");
        uCameraPos     = GL20.glGetUniformLocation(program, "uCameraPos");
    }

    public void delete() {
        RenderSystem.assertOnRenderThread();
        // The guard makes repeated delete calls harmless.
        if (program != -1) {
            if (!programOwnedByShaderLoader) {
                GL20.glDeleteProgram(program);
            }
            program = -1;
            programOwnedByShaderLoader = false;
        }
    }

    public void bind()   { GlStateManager._glUseProgram(program); }

    public void unbind() { GlStateManager._glUseProgram(0); }

    public boolean isReady() { return program != -1; }

    /**
     * The largest palette setBoneMatrices will upload; longer arrays are truncated to this.
     */
    public int getMaxBones() { return maxBones; }

    // ── Uniform setters ───────────────────────────────────────────────────────

    public void setModelMatrix(Matrix4f m) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // The stack buffer is released when the try block exits; JOML writes column-major
            // order, which matches transpose=false.
            FloatBuffer buf = stack.mallocFloat(16);
            m.get(buf);
            GL20.glUniformMatrix4fv(uModel, false, buf);
        }
    }

    public void setViewProjection(Matrix4f m) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            FloatBuffer buf = stack.mallocFloat(16);
            m.get(buf);
            GL20.glUniformMatrix4fv(uViewProj, false, buf);
        }
    }

    public void setNormalMatrix(Matrix3f m) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // Nine floats for a 3x3 matrix, uploaded the same way as the 4x4 setters.
            FloatBuffer buf = stack.mallocFloat(9);
            m.get(buf);
            GL20.glUniformMatrix3fv(uNormal, false, buf);
        }
    }

    /**
     * Upload the bone palette in a single uniform call.
     *
     * <p>The palette is truncated to {@code maxBones} entries; an empty array
     * uploads a single identity matrix. {@code uBoneCount} is set to the number
     * of uploaded matrices.
     */
    public void setBoneMatrices(org.joml.Matrix4f[] bones) {
        // An empty array still counts as one bone. For example, 0 bones gives count 1 (the
        // identity), and 150 bones with maxBones 100 gives count 100 with a single warning.
        int count = Math.max(1, bones.length);
        if (count > maxBones) {
            if (!warnedBoneOverflow) {
                warnedBoneOverflow = true;
                FBXMoffler.LOGGER.warn(
                        "[FBXMoffler] Model uses {} bones, but shader supports {}. "
                                + "Truncating bone palette to first {} entries.",
                        bones.length, maxBones, maxBones);
            }
            count = maxBones;
        } else {
            warnedBoneOverflow = false;
        }

        try (MemoryStack stack = MemoryStack.stackPush()) {
            // JOML's indexed get writes at an absolute offset without moving the buffer position,
            // so the upload reads all count*16 floats from position 0.
            FloatBuffer buf = stack.mallocFloat(count * 16);
            if (bones.length == 0) {
                IDENTITY_BONE.get(0, buf);
            } else {
                for (int i = 0; i < count; i++) {
                    bones[i].get(i * 16, buf);
                }
            }
            GL20.glUniformMatrix4fv(uBoneMatrices, false, buf);
        }
        // The shader receives the uploaded count, which is 1 for an empty palette.
        GL20.glUniform1i(uBoneCount, count);
    }

    public void setTextureUnit(int unit) { GL20.glUniform1i(uTexture, unit); }

    public void setUseTexture(boolean useTexture) { GL20.glUniform1i(uUseTexture, useTexture ? 1 : 0); }

    /**
     * The toon and camera setters skip the call when the location is -1, meaning the shader has no
     * such active uniform; the other setters pass the cached value straight to GL.
     */
    public void setToonTextureUnit(int unit) {
        if (uToonTexture >= 0) GL20.glUniform1i(uToonTexture, unit);
    }

    public void setUseToonTexture(boolean useToonTexture) {
        if (uUseToonTexture >= 0) GL20.glUniform1i(uUseToonTexture, useToonTexture ? 1 : 0);
    }

    public void setLightDir(float x, float y, float z) {
        GL20.glUniform3f(uLightDir, x, y, z);
    }

    public void setAmbient(float r, float g, float b) {
        GL20.glUniform3f(uAmbient, r, g, b);
    }

    public void setLightLevel(float level) {
        GL20.glUniform1f(uLightLevel, level);
    }

    public void setOverlayColor(float r, float g, float b, float a) {
        GL20.glUniform4f(uOverlayColor, r, g, b, a);
    }

    public void setCameraPos(float x, float y, float z) {
        if (uCameraPos >= 0) GL20.glUniform3f(uCameraPos, x, y, z);
    }

    private int computeSupportedBoneCount() {
        // Example: 1024 components minus 64 leaves 960, so 60 bones; 65536 gives 4092, which is
        // capped at 1024.
        int components = GL20.glGetInteger(GL20.GL_MAX_VERTEX_UNIFORM_COMPONENTS);
        if (components <= 0) {
            FBXMoffler.LOGGER.warn("[FBXMoffler] Could not query GL_MAX_VERTEX_UNIFORM_COMPONENTS; using default maxBones=100.");
            return 100;
        }
        // The floor of 16 keeps at least one matrix even when the driver reports 64 components or
        // fewer.
        int available = Math.max(16, components - RESERVED_VERTEX_UNIFORM_COMPONENTS);
        int byUniformLimit = Math.max(1, available / 16); // each mat4 consumes 16 components
        int result = Math.min(HARD_MAX_BONES, byUniformLimit);
        FBXMoffler.LOGGER.info("[FBXMoffler] GL_MAX_VERTEX_UNIFORM_COMPONENTS={} -> skinning maxBones={}", components, result);
        return result;
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private static int compileShader(int type, String source, String label) {
        // On compile failure the shader is deleted here, so callers only need to clean up shaders
        // that were returned.
        int shader = GL20.glCreateShader(type);
        GL20.glShaderSource(shader, source);
        GL20.glCompileShader(shader);
        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL20.GL_FALSE) {
            String log = GL20.glGetShaderInfoLog(shader);
            GL20.glDeleteShader(shader);
            throw new RuntimeException("[FBXMoffler] Shader compile failed (" + label + "):\n" + log);
        }
        return shader;
    }

    /**
     * Binds the fragment outputs {@code outColor0..outColor7} to the matching draw buffer indices.
     * Must run before {@link GL20#glLinkProgram}.
     */
    private static void bindRawMrtOutputs(int glProgram) {
        // Fragment output slots, like attribute slots, are fixed at link time. outColorN is bound
        // to draw buffer N for N from 0 to 7.
        for (int i = 0; i < RAW_MRT_OUTPUTS; i++) {
            GL30.glBindFragDataLocation(glProgram, i, "outColor" + i);
        }
    }

    private static String loadResource(String path) {
        // The path is resolved by the class loader, so it has no leading slash. A missing file
        // becomes a RuntimeException before compile creates any GL object.
        try (InputStream is = ShaderManager.class.getClassLoader().getResourceAsStream(path)) {
            if (is == null) throw new IOException("Shader resource not found: " + path);
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException("[FBXMoffler] Cannot load shader: " + path, e);
        }
    }
}
