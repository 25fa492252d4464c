/*
 * Builds one GLSL program from classpath shader sources, fixes its attribute and fragment-output
 * locations before linking, caches its uniform locations, and offers setters that write per-draw
 * values into those uniforms. Bone skinning matrices go through one of two paths, chosen before
 * compile. The first is a texture buffer sampled from a fixed texture unit. The second is a mat4
 * uniform array whose size is substituted into the legacy vertex source from the GPU's uniform
 * limit. Both paths fill one reusable native float buffer. compile and delete must run on the
 * render thread, and delete frees every GL object and the native buffer so the mode can be changed
 * and the program rebuilt.
 */
package com.jaltevia.customs.fbxmoffler.render;

import com.jaltevia.customs.fbxmoffler.FBXMoffler;
import com.mojang.blaze3d.opengl.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.system.MemoryStack;

/**
 * Compiles and manages the MMD-style player render shader.
 *
 * <p>The fragment outputs {@code outColor0..outColor7} are bound before linking
 * with {@link GL30#glBindFragDataLocation(int, int, CharSequence)}.
 *
 * <p>Skinning uses a bone-matrix texture buffer by default, or a legacy
 * {@code mat4[]} uniform array when selected through {@link #setUseOldMat4(boolean)}.
 */
public final class MmdShaderManager {

    /**
     * The vertex source is picked by mode at compile time. Only the legacy source has its
     * __MAX_BONES__ placeholder replaced with the computed bone limit.
     */
    private static final String VERT_TBO_PATH    = "assets/fbxmoffler/shaders/fbx_skinned_mmd.vsh";
    private static final String VERT_LEGACY_PATH = "assets/fbxmoffler/shaders/fbx_skinned_mmd_legacy.vsh";
    private static final String FRAG_PATH = "assets/fbxmoffler/shaders/fbx_skinned_mmd.fsh";

    /**
     * Fragment outputs outColor0 through outColor7 are bound to draw-buffer locations 0 through 7
     * by bindRawMrtOutputs.
     */
    private static final int RAW_MRT_OUTPUTS = 8;
    /** Maximum bone count exposed by the shaders/TBO. The legacy path can lower this. */
    private static final int HARD_MAX_BONES = 1024;
    /**
     * Headroom kept for other vertex uniform components; legacy mat4 skinning
     * must not consume every advertised uniform component.
     */
    private static final int RESERVED_VERTEX_UNIFORM_COMPONENTS = 64;
    /**
     * Used for null entries and for empty input, so the shader always gets at least one valid
     * matrix. It is only read through get, never modified.
     */
    private static final Matrix4f IDENTITY_MATRIX = new Matrix4f().identity();
    /**
     * setBoneMatricesTbo binds the bone sampler buffer on this unit, points uBoneBuffer at it,
     * then sets the active unit back to 0.
     */
    private static final int BONE_TBO_TEXTURE_UNIT = 15;

    /**
     * Can only change while program is -1; the guard is in setUseOldMat4.
     */
    private boolean useOldMat4 = false;
    /**
     * -1 means not compiled. isReady reports this, and compile and delete both check it.
     */
    private int program = -1;
    /** Effective bone limit for the active skinning path. */
    private int maxBones = HARD_MAX_BONES;

    // Texture-buffer — backing GL buffer object
    private int boneTbo = -1;
    // Texture-buffer — samplerBuffer binding for the TBO
    private int boneTexture = -1;

    // Reusable native float upload buffer, reallocated only when a larger
    // bone count is needed.
    private java.nio.FloatBuffer boneUploadBuffer;
    /**
     * Capacity is tracked on its own because each upload moves the buffer's limit down to the
     * current bone count.
     */
    private int boneUploadBufferCapacityFloats;

    // ── Uniform locations ──────────────────────────────────────────────────
    private int uModel, uViewProj, uNormal;
    /**
     * Exactly one of uBoneBuffer and uBoneMatrices is looked up for the active mode; the other
     * stays -1.
     */
    private int uBoneBuffer, uBoneMatrices, uBoneCount;
    private int uTexture, uUseTexture;
    private int uToonTexture, uUseToonTexture;
    private int uSphereTexture, uUseSphereTexture, uSphereMode;
    private int uTextureMulFactor, uTextureAddFactor;
    private int uToonMulFactor, uToonAddFactor;
    private int uSphereMulFactor, uSphereAddFactor;
    private int uMaterialMulFactor, uMaterialAddFactor;
    private int uMaterialDiffuse, uMaterialSpecular, uMaterialSpecularPower, uMaterialAmbient;
    private int uOutlinePass, uOutlineColor, uOutlineWidth;
    private int uLightDir, uAmbient, uLightLevel;
    private int uOverlayColor;
    private int uCameraPos;

    /** Select the legacy mat4[] skinning path before compile/load. */
    public void setUseOldMat4(boolean useOldMat4) {
        // maxBones, the vertex source, the cached locations and the TBO all depend on the mode, so
        // switching it on a live program would leave them out of step.
        if (this.program != -1) {
            throw new IllegalStateException("[FBXMoffler] Cannot change bone upload mode after shader is compiled. Call delete() first.");
        }
        this.useOldMat4 = useOldMat4;
    }

    public boolean isUsingOldMat4() {
        return this.useOldMat4;
    }

    public void compile() {
        RenderSystem.assertOnRenderThread();
        // Repeated calls do nothing once a program exists.
        if (program != -1) return;

        // Legacy mode sizes the array from the GPU limit. For example, 1024 advertised components
        // give (1024 - 64) / 16 = 60 bones.
        this.maxBones = this.useOldMat4 ? computeSupportedBoneCount() : HARD_MAX_BONES;
        String vertSource;
        if (this.useOldMat4) {
            vertSource = loadResource(VERT_LEGACY_PATH)
                    .replace("__MAX_BONES__", Integer.toString(this.maxBones));
        } else {
            vertSource = loadResource(VERT_TBO_PATH);
        }
        // Every source is read before any GL object exists, so a missing resource throws without
        // leaking shaders.
        String fragSource = loadResource(FRAG_PATH);

        // The label names the source path in the compile error message.
        int vert = compileShader(GL20.GL_VERTEX_SHADER, vertSource, this.useOldMat4 ? VERT_LEGACY_PATH : VERT_TBO_PATH);
        int frag;
        // If the fragment shader fails, the vertex shader already created is deleted before the
        // exception is rethrown.
        try {
            frag = compileShader(GL20.GL_FRAGMENT_SHADER, fragSource, FRAG_PATH);
        } catch (RuntimeException e) {
            GL20.glDeleteShader(vert);
            throw e;
        }

        program = GL20.glCreateProgram();
        GL20.glAttachShader(program, vert);
        GL20.glAttachShader(program, frag);
        // Attribute locations only take effect at link time, so they must be bound before
        // glLinkProgram. Vertex data must use slots 0 to 4 in this order.
        GL20.glBindAttribLocation(program, 0, "aPosition");
        GL20.glBindAttribLocation(program, 1, "aNormal");
        GL20.glBindAttribLocation(program, 2, "aTexCoord");
        GL20.glBindAttribLocation(program, 3, "aBoneIds");
        GL20.glBindAttribLocation(program, 4, "aBoneWeights");
        // Fragment data locations also only apply at link, so this call must also come before
        // glLinkProgram.
        bindRawMrtOutputs(program);
        GL20.glLinkProgram(program);

        // On failure everything is deleted and program is reset to -1, so isReady stays false and
        // compile can be tried again.
        if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == 0) {
            String log = GL20.glGetProgramInfoLog(program);
            GL20.glDeleteProgram(program);
            GL20.glDeleteShader(vert);
            GL20.glDeleteShader(frag);
            program = -1;
            throw new RuntimeException("[FBXMoffler] MMD shader link failed:\n" + log);
        }

        // After a good link the shader objects are no longer needed; the linked program keeps its
        // code.
        GL20.glDetachShader(program, vert);
        GL20.glDetachShader(program, frag);
        GL20.glDeleteShader(vert);
        GL20.glDeleteShader(frag);

        // Locations exist only after a successful link, so this must follow the link check.
        cacheUniformLocations();

        // The TBO is sized from maxBones, so it is created after maxBones is set, and only in TBO
        // mode.
        if (!this.useOldMat4) {
            createBoneTbo();
        }

        String mode = this.useOldMat4 ? "legacy mat4[]" : "TBO";
        FBXMoffler.LOGGER.info("[FBXMoffler] MMD player shader compiled successfully (program {}, mode={}, maxBones={}).", program, mode, maxBones);
    }

    /**
     * Each resource is released only if present and its handle reset, so later calls skip it.
     * Afterwards setUseOldMat4 and compile may be called again.
     */
    public void delete() {
        RenderSystem.assertOnRenderThread();
        if (program != -1) {
            GL20.glDeleteProgram(program);
            program = -1;
        }
        if (boneTexture != -1) {
            GL11.glDeleteTextures(boneTexture);
            boneTexture = -1;
        }
        if (boneTbo != -1) {
            GL15.glDeleteBuffers(boneTbo);
            boneTbo = -1;
        }
        if (boneUploadBuffer != null) {
            org.lwjgl.system.MemoryUtil.memFree(boneUploadBuffer);
            boneUploadBuffer = null;
            boneUploadBufferCapacityFloats = 0;
        }
    }

    public boolean isReady() { return program != -1; }

    /**
     * glUniform calls affect the current program, so bind must come before any setter below.
     */
    public void bind() { GlStateManager._glUseProgram(program); }

    public void unbind() { GlStateManager._glUseProgram(0); }

    public int getMaxBones() { return maxBones; }

    /**
     * The 16 floats are stack-allocated and freed when the try block ends. JOML writes
     * column-major, which matches transpose=false.
     */
    public void setModelMatrix(Matrix4f m) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            java.nio.FloatBuffer buf = stack.mallocFloat(16);
            m.get(buf);
            GL20.glUniformMatrix4fv(uModel, false, buf);
        }
    }

    public void setViewProjection(Matrix4f m) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            java.nio.FloatBuffer buf = stack.mallocFloat(16);
            m.get(buf);
            GL20.glUniformMatrix4fv(uViewProj, false, buf);
        }
    }

    public void setNormalMatrix(Matrix3f m) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            java.nio.FloatBuffer buf = stack.mallocFloat(9);
            m.get(buf);
            GL20.glUniformMatrix3fv(uNormal, false, buf);
        }
    }

    /**
     * Upload bone skinning matrices through either the TBO or legacy mat4[]
     * path selected by {@link #setUseOldMat4(boolean)}.
     */
    public void setBoneMatrices(Matrix4f[] bones) {
        if (this.useOldMat4) {
            setBoneMatricesLegacy(bones);
        } else {
            setBoneMatricesTbo(bones);
        }
    }

    private void setBoneMatricesTbo(Matrix4f[] bones) {
        // Null or empty input uploads one identity matrix; otherwise the count is capped at
        // maxBones. For example, 1500 bones upload 1024.
        int count = (bones == null || bones.length == 0) ? 1 : Math.min(bones.length, maxBones);

        java.nio.FloatBuffer buf = prepareBoneUploadBuffer(bones, count);

        GL15.glBindBuffer(GL31.GL_TEXTURE_BUFFER, boneTbo);
        // Only count*16 floats are written at offset 0. This always fits because createBoneTbo
        // sized the store for maxBones matrices and count never exceeds maxBones. Entries past
        // count keep stale data, which uBoneCount tells the shader to ignore.
        GL15.glBufferSubData(GL31.GL_TEXTURE_BUFFER, 0, buf);
        GL15.glBindBuffer(GL31.GL_TEXTURE_BUFFER, 0);

        // The bone texture is bound to unit 15, and the sampler uniform is given that unit number,
        // not a GL_TEXTURE0-based enum.
        GL13.glActiveTexture(GL13.GL_TEXTURE0 + BONE_TBO_TEXTURE_UNIT);
        GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, boneTexture);
        GL20.glUniform1i(uBoneBuffer, BONE_TBO_TEXTURE_UNIT);

        GL20.glUniform1i(uBoneCount, count);

        // Resets the active unit to 0, so texture binds made afterwards do not land on the bone
        // unit.
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
    }

    private void setBoneMatricesLegacy(Matrix4f[] bones) {
        // Same result as the TBO path: null or empty input becomes a count of 1, and larger arrays
        // are capped at maxBones.
        int count = Math.max(1, bones == null ? 0 : bones.length);
        count = Math.min(count, maxBones);

        java.nio.FloatBuffer buf = prepareBoneUploadBuffer(bones, count);

        // The matrix count uploaded comes from the buffer's remaining floats divided by 16, so the
        // limit set in prepareBoneUploadBuffer decides it.
        GL20.glUniformMatrix4fv(uBoneMatrices, false, buf);
        GL20.glUniform1i(uBoneCount, count);
    }

    private java.nio.FloatBuffer prepareBoneUploadBuffer(Matrix4f[] bones, int count) {
        // Both callers pass a count of at least 1, so this equals count*16. The buffer only grows:
        // after 60 bones it holds 960 floats, and smaller uploads reuse it.
        int requiredFloats = Math.max(16, count * 16);
        if (boneUploadBuffer == null || boneUploadBufferCapacityFloats < requiredFloats) {
            if (boneUploadBuffer != null) {
                // Memory from memAllocFloat is not managed by the garbage collector, so the old
                // block is freed here and the current one in delete.
                org.lwjgl.system.MemoryUtil.memFree(boneUploadBuffer);
            }
            boneUploadBuffer = org.lwjgl.system.MemoryUtil.memAllocFloat(requiredFloats);
            boneUploadBufferCapacityFloats = requiredFloats;
        }
        java.nio.FloatBuffer buf = boneUploadBuffer;
        buf.clear();
        // LWJGL uploads position to limit, so the limit fixes how many floats GL reads.
        buf.limit(count * 16);
        if (bones == null || bones.length == 0) {
            // Empty input only happens with count 1, so a single identity matrix fills the whole
            // limit.
            IDENTITY_MATRIX.get(0, buf);
        } else {
            // count is at most bones.length here, so indexing is in bounds. The absolute
            // get(index, buf) form writes matrix i at float offset i*16 without moving the
            // position.
            for (int i = 0; i < count; i++) {
                Matrix4f bone = bones[i];
                // A null slot becomes identity, so that bone leaves vertices unmoved instead of
                // collapsing them.
                if (bone == null) IDENTITY_MATRIX.get(i * 16, buf);
                else bone.get(i * 16, buf);
            }
        }
        // Position is reset so remaining equals count*16 for the upload.
        buf.position(0);
        return buf;
    }

    public void setTextureUnit(int unit) { GL20.glUniform1i(uTexture, unit); }

    public void setUseTexture(boolean useTexture) { GL20.glUniform1i(uUseTexture, useTexture ? 1 : 0); }

    /**
     * This and similar guarded setters skip the call when the uniform is absent from the linked
     * program. glGetUniformLocation returns -1 in that case.
     */
    public void setToonTextureUnit(int unit) { if (uToonTexture >= 0) GL20.glUniform1i(uToonTexture, unit); }

    public void setUseToonTexture(boolean useToonTexture) { if (uUseToonTexture >= 0) GL20.glUniform1i(uUseToonTexture, useToonTexture ? 1 : 0); }

    public void setSphereTextureUnit(int unit) { if (uSphereTexture >= 0) GL20.glUniform1i(uSphereTexture, unit); }

    public void setUseSphereTexture(boolean useSphereTexture) { if (uUseSphereTexture >= 0) GL20.glUniform1i(uUseSphereTexture, useSphereTexture ? 1 : 0); }

    public void setSphereMode(int sphereMode) { if (uSphereMode >= 0) GL20.glUniform1i(uSphereMode, sphereMode); }

    /**
     * Missing or non-finite components fall back to neutral values: 1 for multiply and 0 for add,
     * so a null array leaves the color unchanged.
     */
    public void setTextureFactors(float[] mul, float[] add) {
        setVec4(uTextureMulFactor, mul, 1f, 1f, 1f, 1f);
        setVec4(uTextureAddFactor, add, 0f, 0f, 0f, 0f);
    }

    public void setTextureFactors(float[] mul, int mulOffset, float[] add, int addOffset) {
        setVec4(uTextureMulFactor, mul, mulOffset, 1f, 1f, 1f, 1f);
        setVec4(uTextureAddFactor, add, addOffset, 0f, 0f, 0f, 0f);
    }

    public void setToonFactors(float[] mul, float[] add) {
        setVec4(uToonMulFactor, mul, 1f, 1f, 1f, 1f);
        setVec4(uToonAddFactor, add, 0f, 0f, 0f, 0f);
    }

    public void setToonFactors(float[] mul, int mulOffset, float[] add, int addOffset) {
        setVec4(uToonMulFactor, mul, mulOffset, 1f, 1f, 1f, 1f);
        setVec4(uToonAddFactor, add, addOffset, 0f, 0f, 0f, 0f);
    }

    public void setSphereFactors(float[] mul, float[] add) {
        setVec4(uSphereMulFactor, mul, 1f, 1f, 1f, 1f);
        setVec4(uSphereAddFactor, add, 0f, 0f, 0f, 0f);
    }

    public void setSphereFactors(float[] mul, int mulOffset, float[] add, int addOffset) {
        setVec4(uSphereMulFactor, mul, mulOffset, 1f, 1f, 1f, 1f);
        setVec4(uSphereAddFactor, add, addOffset, 0f, 0f, 0f, 0f);
    }

    public void setMaterialFactors(float[] mul, float[] add) {
        setVec4(uMaterialMulFactor, mul, 1f, 1f, 1f, 1f);
        setVec4(uMaterialAddFactor, add, 0f, 0f, 0f, 0f);
    }

    public void setMaterialFactors(float[] mul, int mulOffset, float[] add, int addOffset) {
        setVec4(uMaterialMulFactor, mul, mulOffset, 1f, 1f, 1f, 1f);
        setVec4(uMaterialAddFactor, add, addOffset, 0f, 0f, 0f, 0f);
    }

    public void setMaterialProperties(float[] diffuse, int diffuseOffset,
                                      float[] specular, int specularOffset,
                                      float[] ambient, int ambientOffset,
                                      float reflection) {
        // Defaults are diffuse (1,1,1,1), specular (0,0,0) and ambient (1,1,1).
        setVec4(uMaterialDiffuse, diffuse, diffuseOffset, 1f, 1f, 1f, 1f);
        setVec3(uMaterialSpecular, specular, specularOffset, 0f, 0f, 0f);
        // The specular exponent is kept at 1 or above, so a zero or negative reflection value
        // never reaches the shader.
        if (uMaterialSpecularPower >= 0) GL20.glUniform1f(uMaterialSpecularPower, Math.max(1f, reflection));
        setVec3(uMaterialAmbient, ambient, ambientOffset, 1f, 1f, 1f);
    }

    public void setMaterialProperties(float[] diffuse, float[] specular, float[] ambient, float reflection) {
        setMaterialProperties(diffuse, 0, specular, 0, ambient, 0, reflection);
    }

    public void setOutlinePass(boolean enabled) {
        if (uOutlinePass >= 0) GL20.glUniform1i(uOutlinePass, enabled ? 1 : 0);
    }

    public void setOutlineColor(float[] color, int offset) {
        // Missing components default to opaque black (0,0,0,1).
        setVec4(uOutlineColor, color, offset, 0f, 0f, 0f, 1f);
    }

    public void setOutlineColor(float r, float g, float b, float a) {
        if (uOutlineColor >= 0) GL20.glUniform4f(uOutlineColor, r, g, b, a);
    }

    public void setOutlineWidth(float width) {
        // Negative widths are clamped to 0.
        if (uOutlineWidth >= 0) GL20.glUniform1f(uOutlineWidth, Math.max(0f, width));
    }

    public void setLightDir(float x, float y, float z) { GL20.glUniform3f(uLightDir, x, y, z); }

    public void setAmbient(float r, float g, float b) { GL20.glUniform3f(uAmbient, r, g, b); }

    public void setLightLevel(float level) { GL20.glUniform1f(uLightLevel, level); }

    public void setOverlayColor(float r, float g, float b, float a) { GL20.glUniform4f(uOverlayColor, r, g, b, a); }

    public void setCameraPos(float x, float y, float z) { if (uCameraPos >= 0) GL20.glUniform3f(uCameraPos, x, y, z); }

    private void cacheUniformLocations() {
        uModel      = GL20.glGetUniformLocation(program, "uModel");
        uViewProj   = GL20.glGetUniformLocation(program, "uViewProj");
        uNormal     = GL20.glGetUniformLocation(program, "uNormal");
        // uBoneBuffer / uBoneMatrices are path-specific; only one is looked up,
        // the other is set to -1 (location -1 is ignored by glUniform*).
        uBoneCount  = GL20.glGetUniformLocation(program, "uBoneCount");
        uTexture    = GL20.glGetUniformLocation(program, "uTexture");
        uUseTexture = GL20.glGetUniformLocation(program, "uUseTexture");
        uToonTexture = GL20.glGetUniformLocation(program, "uToonTexture");
        uUseToonTexture = GL20.glGetUniformLocation(program, "uUseToonTexture");
        uSphereTexture = GL20.glGetUniformLocation(program, "uSphereTexture");
        uUseSphereTexture = GL20.glGetUniformLocation(program, "uUseSphereTexture");
        uSphereMode = GL20.glGetUniformLocation(program, "uSphereMode");
        uTextureMulFactor = GL20.glGetUniformLocation(program, "uTextureMulFactor");
        uTextureAddFactor = GL20.glGetUniformLocation(program, "uTextureAddFactor");
        uToonMulFactor = GL20.glGetUniformLocation(program, "uToonMulFactor");
        uToonAddFactor = GL20.glGetUniformLocation(program, "uToonAddFactor");
        uSphereMulFactor = GL20.glGetUniformLocation(program, "uSphereMulFactor");
        uSphereAddFactor = GL20.glGetUniformLocation(program, "uSphereAddFactor");
        uMaterialMulFactor = GL20.glGetUniformLocation(program, "uMaterialMulFactor");
        uMaterialAddFactor = GL20.glGetUniformLocation(program, "uMaterialAddFactor");
        uMaterialDiffuse = GL20.glGetUniformLocation(program, "uMaterialDiffuse");
        uMaterialSpecular = GL20.glGetUniformLocation(program, "uMaterialSpecular");
        uMaterialSpecularPower = GL20.glGetUniformLocation(program, "uMaterialSpecularPower");
        uMaterialAmbient = GL20.glGetUniformLocation(program, "uMaterialAmbient");
        uOutlinePass = GL20.glGetUniformLocation(program, "uOutlinePass");
        uOutlineColor = GL20.glGetUniformLocation(program, "uOutlineColor");
        uOutlineWidth = GL20.glGetUniformLocation(program, "uOutlineWidth");
        uLightDir   = GL20.glGetUniformLocation(program, "uLightDir");
        uAmbient    = GL20.glGetUniformLocation(program, "uAmbient");
        uLightLevel = GL20.glGetUniformLocation(program, "uLightLevel");
        uOverlayColor = GL20.glGetUniformLocation(program, "uOverlayColor");
        uCameraPos  = GL20.glGetUniformLocation(program, "uCameraPos");
        // Only the bone uniform for the compiled path is looked up. The unused location stays -1,
        // so glUniform calls on it are ignored.
        if (this.useOldMat4) {
            uBoneMatrices = GL20.glGetUniformLocation(program, "uBoneMatrices");
            uBoneBuffer   = -1;
        } else {
            uBoneBuffer   = GL20.glGetUniformLocation(program, "uBoneBuffer");
            uBoneMatrices = -1;
        }
    }

    /**
     * The store holds maxBones*16 floats, which is 1024*16*4 = 65536 bytes in TBO mode. Uploads
     * later overwrite only its start.
     */
    private void createBoneTbo() {
        boneTbo = GL15.glGenBuffers();
        GL15.glBindBuffer(GL31.GL_TEXTURE_BUFFER, boneTbo);
        // Allocate a maximum-size upload envelope; uploads use glBufferSubData()
        // with only the effective bone count.
        GL15.glBufferData(GL31.GL_TEXTURE_BUFFER, (long) maxBones * 16L * Float.BYTES, GL15.GL_DYNAMIC_DRAW);
        GL15.glBindBuffer(GL31.GL_TEXTURE_BUFFER, 0);

        boneTexture = GL11.glGenTextures();
        GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, boneTexture);
        // RGBA32F makes each texel four floats, so each bone matrix takes four consecutive texels.
        GL31.glTexBuffer(GL31.GL_TEXTURE_BUFFER, GL30.GL_RGBA32F, boneTbo);
        GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, 0);
    }

    /**
     * Each mat4 uses 16 uniform components. The 16-component floor keeps the result at 1 or more:
     * 64 components give max(16, 0) / 16 = 1 bone, and 4096 give 4032 / 16 = 252. A failed query
     * falls back to 100.
     */
    private int computeSupportedBoneCount() {
        int components = GL11.glGetInteger(GL20.GL_MAX_VERTEX_UNIFORM_COMPONENTS);
        if (components <= 0) {
            FBXMoffler.LOGGER.warn("[FBXMoffler] Could not query GL_MAX_VERTEX_UNIFORM_COMPONENTS for MMD shader; using default maxBones=100.");
            return 100;
        }
        int available = Math.max(16, components - RESERVED_VERTEX_UNIFORM_COMPONENTS);
        int byUniformLimit = Math.max(1, available / 16);
        return Math.min(HARD_MAX_BONES, byUniformLimit);
    }

    private static void setVec4(int loc, float[] vec, float dx, float dy, float dz, float dw) {
        setVec4(loc, vec, 0, dx, dy, dz, dw);
    }

    private static void setVec3(int loc, float[] vec, float dx, float dy, float dz) {
        setVec3(loc, vec, 0, dx, dy, dz);
    }

    /**
     * A negative offset is treated as 0. Each component falls back on its own if it is out of
     * range or NaN/infinite, so {0.5, NaN} gives (0.5, dy, dz).
     */
    private static void setVec3(int loc, float[] vec, int offset, float dx, float dy, float dz) {
        if (loc < 0) return;
        int base = Math.max(0, offset);
        float x = vec != null && vec.length > base && Float.isFinite(vec[base]) ? vec[base] : dx;
        float y = vec != null && vec.length > base + 1 && Float.isFinite(vec[base + 1]) ? vec[base + 1] : dy;
        float z = vec != null && vec.length > base + 2 && Float.isFinite(vec[base + 2]) ? vec[base + 2] : dz;
        GL20.glUniform3f(loc, x, y, z);
    }

    /**
     * Same rules as setVec3, with a fourth component that falls back to dw.
     */
    private static void setVec4(int loc, float[] vec, int offset, float dx, float dy, float dz, float dw) {
        if (loc < 0) return;
        int base = Math.max(0, offset);
        float x = vec != null && vec.length > base && Float.isFinite(vec[base]) ? vec[base] : dx;
        float y = vec != null && vec.length > base + 1 && Float.isFinite(vec[base + 1]) ? vec[base + 1] : dy;
        float z = vec != null && vec.length > base + 2 && Float.isFinite(vec[base + 2]) ? vec[base + 2] : dz;
        float w = vec != null && vec.length > base + 3 && Float.isFinite(vec[base + 3]) ? vec[base + 3] : dw;
        GL20.glUniform4f(loc, x, y, z, w);
    }

    /**
     * On failure the shader object is deleted before throwing, and the error message carries the
     * label and the driver's info log.
     */
    private static int compileShader(int type, String source, String label) {
        int shader = GL20.glCreateShader(type);
        GL20.glShaderSource(shader, source);
        GL20.glCompileShader(shader);
        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == 0) {
            String log = GL20.glGetShaderInfoLog(shader);
            GL20.glDeleteShader(shader);
            throw new RuntimeException("[FBXMoffler] MMD shader compile failed (" + label + "):\n" + log);
        }
        return shader;
    }

    private static void bindRawMrtOutputs(int glProgram) {
        for (int i = 0; i < RAW_MRT_OUTPUTS; i++) {
            // Output names are "outColor" plus the index, matching the range 0 to RAW_MRT_OUTPUTS
            // - 1.
            GL30.glBindFragDataLocation(glProgram, i, "outColor" + i);
        }
    }

    /**
     * Paths are resolved from the class loader root, with no leading slash. The text is decoded as
     * UTF-8, and a missing resource ends up as a RuntimeException wrapping the IOException.
     */
    private static String loadResource(String path) {
        try (InputStream is = MmdShaderManager.class.getClassLoader().getResourceAsStream(path)) {
            if (is == null) throw new IOException("Shader resource not found: " + path);
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException("[FBXMoffler] Cannot load MMD shader: " + path, e);
        }
    }
}
