/*
 * Skins FBX meshes on the GPU: a vertex-only program runs with rasterization discarded, and
 * transform feedback captures its per-vertex outputs. skinMesh builds the shared program and the
 * per-mesh GL objects on first use, uploads the bone palette and per-draw uniforms, then draws one
 * point per vertex or the mesh's valid triangles. It then returns either the output buffer id
 * alone or a CPU copy decoded by readback. Per-mesh objects sit in an identity-keyed cache. Any
 * throwable sets a flag that makes every later call return null until cleanup; calls must run on
 * the render thread.
 */
package com.jaltevia.customs.fbxmoffler.render;

import com.jaltevia.customs.fbxmoffler.FBXMoffler;
import com.jaltevia.customs.fbxmoffler.core.FBXMesh;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.util.IdentityHashMap;
import java.util.Map;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Transform Feedback skinner for meshes that provide FBX weight data.
 *
 * Bone blending and the model transform run in a vertex shader whose outputs are
 * captured into a feedback buffer; positions and normals can then be read back
 * and converted to mesh-local space.
 */
public final class CompatTransformFeedbackSkinner {
    /**
     * Classpath resource path with no leading slash, as ClassLoader.getResourceAsStream expects;
     * the source must contain a __MAX_BONES__ token that ensureProgram replaces with the computed
     * bone count before compiling.
     */
    private static final String TF_VERT_PATH = "assets/fbxmoffler/shaders/compat_tf_skinning.vert";

    // Upper bound for uploaded matrices. Actual upload count is clamped to shader-declared MAX_BONES.
    private static final int HARD_MAX_BONES = 1024;
    /**
     * Vertex uniform components held back for the non-bone uniforms before the rest is divided
     * into 16-float bone matrices.
     */
    private static final int RESERVED_VERTEX_UNIFORM_COMPONENTS = 64;
    private static final int INPUT_FLOAT_COMPONENTS = 12; // pos3 + nrm3 + uv2 + weights4
    private static final int INPUT_INT_COMPONENTS = 4;    // bone ids
    /**
     * 12 floats and 4 ints at 4 bytes each give a 64-byte input vertex, matching the attribute
     * offsets set up in ensureMeshBuffers.
     */
    private static final int INPUT_STRIDE_BYTES = INPUT_FLOAT_COMPONENTS * Float.BYTES + INPUT_INT_COMPONENTS * Integer.BYTES;
    /**
     * Maps a signed byte normal component back to roughly [-1, 1]: 127 gives 1.0 and -127 gives
     * -1.0.
     */
    private static final float INV_BYTE_NORMAL = 1.0f / 127.0f;
    /**
     * Totals 36 bytes per captured vertex, and must follow the order of the varyings passed to
     * glTransformFeedbackVaryings; the packed normal therefore starts at byte 32, where readback
     * reads it.
     */
    private static final int OUTPUT_VERTEX_STRIDE_BYTES = 12 + 4 + 8 + 4 + 4 + 4; // position + color + uv + overlay + light + normal
    /**
     * Shared fallback matrix; the code only reads from it (get calls and copies), so it stays the
     * identity.
     */
    private static final Matrix4f IDENTITY = new Matrix4f();

    /**
     * Result of one skinMesh call. The arrays and buffer point into per-mesh storage that the next
     * call for the same mesh overwrites; positions and normals are non-null only in point mode,
     * and every buffer field is null in the GPU-only expanded case, where callers use gpuVboId
     * directly.
     */
    public record SkinnedMeshSnapshot(float[] positions,
                                      float[] normals,
                                      ByteBuffer packedVertices,
                                      int packedStrideBytes,
                                      int packedVertexCount,
                                      boolean expandedFromIndices,
                                      int submittedTriangles,
                                      int skippedNegativeIndexTriangles,
                                      int skippedOutOfRangeTriangles,
                                      int gpuVboId,
                                      int gpuStrideBytes) {
    }

    /**
     * Per-mesh GL objects plus the counts used to validate the cache entry and to size the draw;
     * ebo is 0 when no valid triangle exists.
     */
    private static final class MeshBuffers {
        private final int vao;
        private final int inVbo;
        private final int outVbo;
        private final int ebo;
        private final int vertexCount;
        private final int sourceIndexCount;
        private final int expandedVertexCount;
        private final int expandedSubmittedTriangles;
        private final int expandedSkippedNegativeTriangles;
        private final int expandedSkippedRangeTriangles;
        /**
         * Reused readback storage that grows only when too small; skinMesh hands out duplicates of
         * it, so their contents change on the next readback.
         */
        private ByteBuffer readbackPacked;
        private float[] skinnedPositions;
        private float[] skinnedNormals;

        private MeshBuffers(int vao,
                            int inVbo,
                            int outVbo,
                            int ebo,
                            int vertexCount,
                            int sourceIndexCount,
                            int expandedVertexCount,
                            int expandedSubmittedTriangles,
                            int expandedSkippedNegativeTriangles,
                            int expandedSkippedRangeTriangles) {
            this.vao = vao;
            this.inVbo = inVbo;
            this.outVbo = outVbo;
            this.ebo = ebo;
            this.vertexCount = vertexCount;
            this.sourceIndexCount = sourceIndexCount;
            this.expandedVertexCount = expandedVertexCount;
            this.expandedSubmittedTriangles = expandedSubmittedTriangles;
            this.expandedSkippedNegativeTriangles = expandedSkippedNegativeTriangles;
            this.expandedSkippedRangeTriangles = expandedSkippedRangeTriangles;
        }
    }

    private record IndexBuildResult(ByteBuffer indexBufferBytes,
                                    int expandedVertexCount,
                                    int submittedTriangles,
                                    int skippedNegativeTriangles,
                                    int skippedRangeTriangles) {
    }

    /**
     * Keyed by object identity, so two equal but distinct meshes get separate GL objects.
     */
    private final Map<FBXMesh, MeshBuffers> meshCache = new IdentityHashMap<>();

    /**
     * -1 means no linked program; ensureProgram treats it as the signal to build one.
     */
    private int program = -1;
    /**
     * Bone count baked into the shader; it stays 1 until ensureProgram computes it from the GL
     * uniform limit.
     */
    private int maxBones = 1;
    private int uBoneMatrices = -1;
    private int uBoneCount = -1;
    private int uModel = -1;
    private int uNormalMatrix = -1;
    private int uOverlay = -1;
    private int uLight = -1;
    private int uColorAbgr = -1;
    private int uUvTiltRadians = -1;
    private int uUvSnapEnabled = -1;
    private int uTexWidth = -1;
    private int uTexHeight = -1;
    /**
     * Set by markUnavailable after any failure and cleared only by cleanup; while set, skinMesh
     * returns null without touching GL.
     */
    private boolean unavailable = false;
    private boolean warnedUnavailable = false;

    public SkinnedMeshSnapshot skinMesh(FBXMesh mesh,
                                        Matrix4f[] skinMatrices,
                                        Matrix4f modelMatrix,
                                        Matrix3f normalMatrix,
                                        int overlay,
                                        int light,
                                        int colorArgb,
                                        float uvTiltDeg,
                                        boolean uvSnap,
                                        int texWidth,
                                        int texHeight,
                                        boolean expandTriangleListByIndices,
                                        boolean preferGpuOnlyExpandedOutput) {
        // A null result tells the caller to skin some other way; an empty palette is rejected
        // here, so uploadBonePalette always sees at least one matrix.
        if (mesh == null || skinMatrices == null || skinMatrices.length == 0) {
            return null;
        }
        if (unavailable) {
            return null;
        }

        RenderSystem.assertOnRenderThread();
        if (!ensureProgram()) {
            return null;
        }

        MeshBuffers buffers = ensureMeshBuffers(mesh);
        if (buffers == null) {
            return null;
        }

        // These bindings are captured before any change so the finally block can put the caller's
        // GL state back even if drawing throws.
        int prevProgram = GL30.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        int prevVao = GL30.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        int prevTfBuffer = GL30.glGetInteger(GL30.GL_TRANSFORM_FEEDBACK_BUFFER_BINDING);
        int prevElementArray = GL30.glGetInteger(GL15.GL_ELEMENT_ARRAY_BUFFER_BINDING);
        boolean rasterizerDiscardWas = GL30.glIsEnabled(GL30.GL_RASTERIZER_DISCARD);

        // The matrices are copied and inverted up front; the inverses map captured world-space
        // data back to mesh space in readback.
        final Matrix4f model = modelMatrix == null ? IDENTITY : new Matrix4f(modelMatrix);
        final Matrix3f normal = normalMatrix == null ? new Matrix3f().identity() : new Matrix3f(normalMatrix);
        final Matrix4f inverseModel = safeInvert(model);
        final Matrix3f inverseNormal = safeInvert(normal);

        try {
            GL30.glUseProgram(program);
            uploadBonePalette(skinMatrices);
            uploadContext(model, normal, overlay, light, colorArgb, uvTiltDeg, uvSnap, texWidth, texHeight);

            GL30.glBindVertexArray(buffers.vao);
            // Indexed binding point 0 receives the interleaved varyings; binding it also sets the
            // generic transform feedback binding, which the finally block restores.
            GL30.glBindBufferBase(GL30.GL_TRANSFORM_FEEDBACK_BUFFER, 0, buffers.outVbo);
            // Expansion needs a caller request and at least one valid triangle; otherwise one
            // output vertex per source vertex is produced.
            boolean useExpanded = expandTriangleListByIndices
                    && buffers.expandedVertexCount > 0
                    && buffers.ebo != 0;
            int producedVertexCount = useExpanded ? buffers.expandedVertexCount : buffers.vertexCount;

            // Discarding rasterization means the draw only feeds transform feedback and writes no
            // pixels; the primitive mode given to glBeginTransformFeedback must match the draw
            // mode, hence TRIANGLES for expansion and POINTS otherwise.
            GL30.glEnable(GL30.GL_RASTERIZER_DISCARD);
            GL30.glBeginTransformFeedback(useExpanded ? GL11.GL_TRIANGLES : GL11.GL_POINTS);
            if (useExpanded) {
                // The element array binding belongs to the bound VAO, and ensureMeshBuffers put
                // the previous binding back while this VAO was bound, so the EBO has to be bound
                // here before drawing.
                GL30.glBindBuffer(GL31.GL_ELEMENT_ARRAY_BUFFER, buffers.ebo);
                // Each captured triangle writes its three vertices in index order, so the output
                // holds expandedVertexCount records, e.g. 2 valid triangles give 6 records.
                GL30.glDrawElements(GL11.GL_TRIANGLES, buffers.expandedVertexCount, GL11.GL_UNSIGNED_INT, 0L);
            } else {
                GL30.glDrawArrays(GL11.GL_POINTS, 0, buffers.vertexCount);
            }
            GL30.glEndTransformFeedback();

            // GPU-only output skips the readback entirely; the caller must use outVbo before the
            // next call for this mesh overwrites it.
            if (useExpanded && preferGpuOnlyExpandedOutput) {
                return new SkinnedMeshSnapshot(
                        null,
                        null,
                        null,
                        OUTPUT_VERTEX_STRIDE_BYTES,
                        producedVertexCount,
                        true,
                        useExpanded ? buffers.expandedSubmittedTriangles : -1,
                        useExpanded ? buffers.expandedSkippedNegativeTriangles : 0,
                        useExpanded ? buffers.expandedSkippedRangeTriangles : 0,
                        buffers.outVbo,
                        OUTPUT_VERTEX_STRIDE_BYTES
                );
            }

            readback(buffers, producedVertexCount, !useExpanded, inverseModel, inverseNormal);
            // A duplicate shares content with the cached buffer but has its own position and
            // limit, set here to exactly the bytes produced, e.g. 6 vertices give a limit of 216.
            ByteBuffer packed = buffers.readbackPacked == null ? null : buffers.readbackPacked.duplicate();
            if (packed != null) {
                packed.position(0);
                packed.limit(producedVertexCount * OUTPUT_VERTEX_STRIDE_BYTES);
            }
            return new SkinnedMeshSnapshot(
                    !useExpanded ? buffers.skinnedPositions : null,
                    !useExpanded ? buffers.skinnedNormals : null,
                    packed,
                    OUTPUT_VERTEX_STRIDE_BYTES,
                    producedVertexCount,
                    useExpanded,
                    useExpanded ? buffers.expandedSubmittedTriangles : -1,
                    useExpanded ? buffers.expandedSkippedNegativeTriangles : 0,
                    useExpanded ? buffers.expandedSkippedRangeTriangles : 0,
                    buffers.outVbo,
                    OUTPUT_VERTEX_STRIDE_BYTES
            );
        } catch (Throwable t) {
            // Any failure during upload or draw disables this skinner for all later calls and logs
            // once.
            markUnavailable(t);
            return null;
        } finally {
            // Rasterizer discard is turned off only if it was off on entry, so a caller that had
            // it on keeps it on.
            if (!rasterizerDiscardWas) {
                GL30.glDisable(GL30.GL_RASTERIZER_DISCARD);
            }
            GL30.glBindBuffer(GL30.GL_TRANSFORM_FEEDBACK_BUFFER, prevTfBuffer);
            GL30.glBindBuffer(GL31.GL_ELEMENT_ARRAY_BUFFER, prevElementArray);
            GL30.glBindVertexArray(prevVao);
            GL30.glUseProgram(prevProgram);
        }
    }

    /**
     * Frees every cached GL object and the program, then clears the failure flags, so the next
     * skinMesh rebuilds everything and retries even after an earlier failure.
     */
    public void cleanup() {
        RenderSystem.assertOnRenderThread();
        for (MeshBuffers b : meshCache.values()) {
            if (b == null) continue;
            if (b.vao != 0) GL30.glDeleteVertexArrays(b.vao);
            if (b.inVbo != 0) GL30.glDeleteBuffers(b.inVbo);
            if (b.outVbo != 0) GL30.glDeleteBuffers(b.outVbo);
            if (b.ebo != 0) GL30.glDeleteBuffers(b.ebo);
        }
        meshCache.clear();
        if (program != -1) {
            GL30.glDeleteProgram(program);
            program = -1;
        }
        uBoneMatrices = -1;
        uBoneCount = -1;
        uModel = -1;
        uNormalMatrix = -1;
        uOverlay = -1;
        uLight = -1;
        uColorAbgr = -1;
        uUvTiltRadians = -1;
        uUvSnapEnabled = -1;
        uTexWidth = -1;
        uTexHeight = -1;
        unavailable = false;
        warnedUnavailable = false;
    }

    /**
     * Builds the program once and caches uniform locations; a location of -1 means the shader has
     * no such uniform, and the upload methods then skip it. Returns false after logging when any
     * step throws.
     */
    private boolean ensureProgram() {
        if (program != -1) {
            return true;
        }
        try {
            // Computed before loading the source because the value is substituted into the shader
            // text.
            maxBones = computeSupportedBoneCount();
            String vertexSource = loadShaderResource(TF_VERT_PATH)
                    .replace("__MAX_BONES__", Integer.toString(maxBones));
            int vs = GL30.glCreateShader(GL30.GL_VERTEX_SHADER);
            GL30.glShaderSource(vs, vertexSource);
            GL30.glCompileShader(vs);
            if (GL30.glGetShaderi(vs, GL30.GL_COMPILE_STATUS) == 0) {
                String log = GL30.glGetShaderInfoLog(vs);
                GL30.glDeleteShader(vs);
                throw new IllegalStateException("TF vertex shader compile failed: " + log);
            }

            program = GL30.glCreateProgram();
            GL30.glAttachShader(program, vs);
            // Varyings must be declared before linking to take effect, and with interleaving their
            // order fixes the 36-byte output layout decoded in readback.
            GL30.glTransformFeedbackVaryings(
                    program,
                    new CharSequence[] {"tfPosition", "tfColor", "tfUv", "tfOverlay", "tfLight", "tfPackedNormal"},
                    GL30.GL_INTERLEAVED_ATTRIBS
            );
            GL30.glLinkProgram(program);
            // The shader object is no longer needed once the program is linked, so it is detached
            // and deleted whether or not linking succeeded.
            GL30.glDetachShader(program, vs);
            GL30.glDeleteShader(vs);
            if (GL30.glGetProgrami(program, GL30.GL_LINK_STATUS) == 0) {
                String log = GL30.glGetProgramInfoLog(program);
                GL30.glDeleteProgram(program);
                program = -1;
                throw new IllegalStateException("TF program link failed: " + log);
            }

            uBoneMatrices = GL30.glGetUniformLocation(program, "uBoneMatrices");
            uBoneCount = GL30.glGetUniformLocation(program, "uBoneCount");
            uModel = GL30.glGetUniformLocation(program, "uModel");
            uNormalMatrix = GL30.glGetUniformLocation(program, "uNormalMatrix");
            uOverlay = GL30.glGetUniformLocation(program, "uOverlay");
            uLight = GL30.glGetUniformLocation(program, "uLight");
            uColorAbgr = GL30.glGetUniformLocation(program, "uColorAbgr");
            uUvTiltRadians = GL30.glGetUniformLocation(program, "uUvTiltRadians");
            uUvSnapEnabled = GL30.glGetUniformLocation(program, "uUvSnapEnabled");
            uTexWidth = GL30.glGetUniformLocation(program, "uTexWidth");
            uTexHeight = GL30.glGetUniformLocation(program, "uTexHeight");
            return true;
        } catch (Throwable t) {
            markUnavailable(t);
            return false;
        }
    }

    /**
     * Returns the cached entry while the mesh's vertex and index counts are unchanged; reuse
     * depends only on those counts, so new data with the same counts is not re-uploaded. Otherwise
     * it deletes the old objects and uploads new ones, or returns null for a mesh with no
     * vertices.
     */
    private MeshBuffers ensureMeshBuffers(FBXMesh mesh) {
        MeshBuffers cached = meshCache.get(mesh);
        if (cached != null
                && cached.vertexCount == mesh.vertexCount()
                && cached.sourceIndexCount == (mesh.indices == null ? 0 : mesh.indices.length)) {
            return cached;
        }
        if (cached != null) {
            if (cached.vao != 0) GL30.glDeleteVertexArrays(cached.vao);
            if (cached.inVbo != 0) GL30.glDeleteBuffers(cached.inVbo);
            if (cached.outVbo != 0) GL30.glDeleteBuffers(cached.outVbo);
            if (cached.ebo != 0) GL30.glDeleteBuffers(cached.ebo);
        }
        int vertexCount = mesh.vertexCount();
        if (vertexCount <= 0) {
            return null;
        }

        ByteBuffer input = packTransformFeedbackInput(mesh, vertexCount);
        IndexBuildResult indexBuild = buildExpandedIndexBuffer(mesh, vertexCount);
        int vao = GL30.glGenVertexArrays();
        int inVbo = GL30.glGenBuffers();
        int outVbo = GL30.glGenBuffers();
        int ebo = indexBuild.indexBufferBytes == null ? 0 : GL30.glGenBuffers();

        // Creating the VAO and filling buffers changes shared bindings, so the previous ones are
        // saved and put back below.
        int prevVao = GL30.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        int prevArray = GL30.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        int prevTf = GL30.glGetInteger(GL30.GL_TRANSFORM_FEEDBACK_BUFFER_BINDING);
        int prevElementArray = GL30.glGetInteger(GL15.GL_ELEMENT_ARRAY_BUFFER_BINDING);
        GL30.glBindVertexArray(vao);

        GL30.glBindBuffer(GL30.GL_ARRAY_BUFFER, inVbo);
        GL30.glBufferData(GL30.GL_ARRAY_BUFFER, input, GL30.GL_STATIC_DRAW);

        GL30.glEnableVertexAttribArray(0);
        // Attribute layout over the 64-byte stride: 0 position at byte 0, 1 normal at 12, 2 UV at
        // 24, 3 bone ids at 32, 4 weights at 48.
        GL30.glVertexAttribPointer(0, 3, GL30.GL_FLOAT, false, INPUT_STRIDE_BYTES, 0L);
        GL30.glEnableVertexAttribArray(1);
        GL30.glVertexAttribPointer(1, 3, GL30.GL_FLOAT, false, INPUT_STRIDE_BYTES, 12L);
        GL30.glEnableVertexAttribArray(2);
        GL30.glVertexAttribPointer(2, 2, GL30.GL_FLOAT, false, INPUT_STRIDE_BYTES, 24L);
        GL30.glEnableVertexAttribArray(3);
        // The integer variant passes bone ids to the shader as ints; the float pointer call would
        // convert them to floats.
        GL30.glVertexAttribIPointer(3, 4, GL30.GL_INT, INPUT_STRIDE_BYTES, 32L);
        GL30.glEnableVertexAttribArray(4);
        GL30.glVertexAttribPointer(4, 4, GL30.GL_FLOAT, false, INPUT_STRIDE_BYTES, 48L);

        if (ebo != 0) {
            GL30.glBindBuffer(GL31.GL_ELEMENT_ARRAY_BUFFER, ebo);
            GL30.glBufferData(GL31.GL_ELEMENT_ARRAY_BUFFER, indexBuild.indexBufferBytes, GL30.GL_STATIC_DRAW);
        }

        GL30.glBindBuffer(GL30.GL_TRANSFORM_FEEDBACK_BUFFER, outVbo);
        // Sized for the larger of the two draw modes, e.g. 100 vertices and 150 expanded indices
        // give 150 × 36 = 5400 bytes.
        int outputVertexCapacity = Math.max(vertexCount, indexBuild.expandedVertexCount);
        GL30.glBufferData(GL30.GL_TRANSFORM_FEEDBACK_BUFFER,
                (long) outputVertexCapacity * OUTPUT_VERTEX_STRIDE_BYTES,
                GL30.GL_STREAM_READ);

        GL30.glBindBuffer(GL30.GL_TRANSFORM_FEEDBACK_BUFFER, prevTf);
        GL30.glBindBuffer(GL31.GL_ELEMENT_ARRAY_BUFFER, prevElementArray);
        GL30.glBindBuffer(GL30.GL_ARRAY_BUFFER, prevArray);
        GL30.glBindVertexArray(prevVao);
        // glBufferData has already copied the data into GL memory, so the off-heap staging buffers
        // can be freed now.
        MemoryUtil.memFree(input);
        if (indexBuild.indexBufferBytes != null) {
            MemoryUtil.memFree(indexBuild.indexBufferBytes);
        }

        MeshBuffers out = new MeshBuffers(
                vao,
                inVbo,
                outVbo,
                ebo,
                vertexCount,
                mesh.indices == null ? 0 : mesh.indices.length,
                indexBuild.expandedVertexCount,
                indexBuild.submittedTriangles,
                indexBuild.skippedNegativeTriangles,
                indexBuild.skippedRangeTriangles
        );
        meshCache.put(mesh, out);
        return out;
    }

    /**
     * Uploads min(maxBones, palette length) matrices, e.g. 80 matrices with maxBones 60 upload 60,
     * and 3 matrices upload 3. Missing or null slots are filled with the identity. Each matrix is
     * written at an absolute float offset, which leaves the buffer position at 0, so the whole
     * count × 16 floats are sent.
     */
    private void uploadBonePalette(Matrix4f[] skinMatrices) {
        int count = Math.min(maxBones, Math.max(1, skinMatrices.length));
        try (MemoryStack stack = MemoryStack.stackPush()) {
            FloatBuffer fb = stack.mallocFloat(count * 16);
            for (int i = 0; i < count; i++) {
                Matrix4f m = (i < skinMatrices.length && skinMatrices[i] != null) ? skinMatrices[i] : IDENTITY;
                m.get(i * 16, fb);
            }
            if (uBoneMatrices >= 0) {
                GL30.glUniformMatrix4fv(uBoneMatrices, false, fb);
            }
            if (uBoneCount >= 0) {
                GL30.glUniform1i(uBoneCount, count);
            }
        }
    }

    /**
     * Sends per-draw values to whatever uniforms the shader declares; the colour is swizzled to
     * ABGR, the tilt is converted from degrees to radians, and texture sizes are clamped to at
     * least 0.
     */
    private void uploadContext(Matrix4f modelMatrix,
                               Matrix3f normalMatrix,
                               int overlay,
                               int light,
                               int colorArgb,
                               float uvTiltDeg,
                               boolean uvSnap,
                               int texWidth,
                               int texHeight) {
        Matrix4f model = modelMatrix == null ? IDENTITY : modelMatrix;
        Matrix3f normal = normalMatrix == null ? new Matrix3f().identity() : normalMatrix;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            if (uModel >= 0) {
                FloatBuffer fb = stack.mallocFloat(16);
                model.get(fb);
                GL30.glUniformMatrix4fv(uModel, false, fb);
            }
            if (uNormalMatrix >= 0) {
                FloatBuffer fb = stack.mallocFloat(9);
                normal.get(fb);
                GL30.glUniformMatrix3fv(uNormalMatrix, false, fb);
            }
        }
        if (uOverlay >= 0) GL30.glUniform1ui(uOverlay, overlay);
        if (uLight >= 0) GL30.glUniform1ui(uLight, light);
        if (uColorAbgr >= 0) GL30.glUniform1ui(uColorAbgr, argbToAbgr(colorArgb));
        if (uUvTiltRadians >= 0) GL30.glUniform1f(uUvTiltRadians, (float) Math.toRadians(uvTiltDeg));
        if (uUvSnapEnabled >= 0) GL30.glUniform1i(uUvSnapEnabled, uvSnap ? 1 : 0);
        if (uTexWidth >= 0) GL30.glUniform1i(uTexWidth, Math.max(0, texWidth));
        if (uTexHeight >= 0) GL30.glUniform1i(uTexHeight, Math.max(0, texHeight));
    }

    /**
     * Copies the captured records into the reused buffer and, in point mode only, decodes them
     * into mesh-space positions and unit normals. Expanded output is left packed, because its
     * records are per triangle corner and do not line up with source vertices.
     */
    private void readback(MeshBuffers buffers,
                          int producedVertexCount,
                          boolean decodeLocalVertexArrays,
                          Matrix4f inverseModel,
                          Matrix3f inverseNormal) {
        int totalBytes = producedVertexCount * OUTPUT_VERTEX_STRIDE_BYTES;
        if (buffers.readbackPacked == null || buffers.readbackPacked.capacity() < totalBytes) {
            buffers.readbackPacked = BufferUtils.createByteBuffer(totalBytes);
        }
        if (decodeLocalVertexArrays) {
            if (buffers.skinnedPositions == null || buffers.skinnedPositions.length < buffers.vertexCount * 3) {
                buffers.skinnedPositions = new float[buffers.vertexCount * 3];
            }
            if (buffers.skinnedNormals == null || buffers.skinnedNormals.length < buffers.vertexCount * 3) {
                buffers.skinnedNormals = new float[buffers.vertexCount * 3];
            }
        } else {
            buffers.skinnedPositions = null;
            buffers.skinnedNormals = null;
        }
        // clear resets position and limit, and the limit is then cut to the bytes produced, so
        // glGetBufferSubData reads exactly that many bytes from offset 0.
        buffers.readbackPacked.clear();
        buffers.readbackPacked.limit(totalBytes);
        GL30.glBindBuffer(GL30.GL_TRANSFORM_FEEDBACK_BUFFER, buffers.outVbo);
        GL30.glGetBufferSubData(GL30.GL_TRANSFORM_FEEDBACK_BUFFER, 0L, buffers.readbackPacked);
        buffers.readbackPacked.position(0);

        if (!decodeLocalVertexArrays) {
            return;
        }

        // Runs over vertexCount records, which equals producedVertexCount here because decoding
        // happens only in point mode.
        for (int v = 0; v < buffers.vertexCount; v++) {
            int i3 = v * 3;
            int base = v * OUTPUT_VERTEX_STRIDE_BYTES;

            float worldX = buffers.readbackPacked.getFloat(base);
            float worldY = buffers.readbackPacked.getFloat(base + 4);
            float worldZ = buffers.readbackPacked.getFloat(base + 8);
            // Multiplies the world position by the inverse model matrix as an affine transform;
            // JOML's mCR accessors are column C, row R, so m30..m32 supply the translation.
            buffers.skinnedPositions[i3] = inverseModel.m00() * worldX + inverseModel.m10() * worldY + inverseModel.m20() * worldZ + inverseModel.m30();
            buffers.skinnedPositions[i3 + 1] = inverseModel.m01() * worldX + inverseModel.m11() * worldY + inverseModel.m21() * worldZ + inverseModel.m31();
            buffers.skinnedPositions[i3 + 2] = inverseModel.m02() * worldX + inverseModel.m12() * worldY + inverseModel.m22() * worldZ + inverseModel.m32();

            int packedNormal = buffers.readbackPacked.getInt(base + 32);
            // The shader packs x, y and z as signed bytes in the low three bytes; the (byte) casts
            // restore the sign, e.g. 0x81 becomes -127 and maps to -1.0.
            byte nx = (byte) (packedNormal & 0xFF);
            byte ny = (byte) ((packedNormal >>> 8) & 0xFF);
            byte nz = (byte) ((packedNormal >>> 16) & 0xFF);
            float worldNx = nx * INV_BYTE_NORMAL;
            float worldNy = ny * INV_BYTE_NORMAL;
            float worldNz = nz * INV_BYTE_NORMAL;
            float localNx = inverseNormal.m00() * worldNx + inverseNormal.m10() * worldNy + inverseNormal.m20() * worldNz;
            float localNy = inverseNormal.m01() * worldNx + inverseNormal.m11() * worldNy + inverseNormal.m21() * worldNz;
            float localNz = inverseNormal.m02() * worldNx + inverseNormal.m12() * worldNy + inverseNormal.m22() * worldNz;
            float nLen2 = localNx * localNx + localNy * localNy + localNz * localNz;
            // Byte quantization and the inverse normal matrix can change the length, so the result
            // is renormalized; a vector of near-zero length falls back to +Y instead of dividing
            // by zero.
            if (nLen2 > 1.0e-12f) {
                float inv = (float) (1.0 / Math.sqrt(nLen2));
                localNx *= inv;
                localNy *= inv;
                localNz *= inv;
            } else {
                localNx = 0.0f;
                localNy = 1.0f;
                localNz = 0.0f;
            }
            buffers.skinnedNormals[i3] = localNx;
            buffers.skinnedNormals[i3 + 1] = localNy;
            buffers.skinnedNormals[i3 + 2] = localNz;
        }
    }

    /**
     * Returns how many 4x4 matrices fit in the vertex uniform limit after the reserve, capped at
     * HARD_MAX_BONES. For example, 1024 components give (1024 - 64) / 16 = 60 bones, 4096 give
     * 252, a limit of 40 still gives 1, and a non-positive query result falls back to 100.
     */
    private static int computeSupportedBoneCount() {
        int components = GL30.glGetInteger(GL31.GL_MAX_VERTEX_UNIFORM_COMPONENTS);
        if (components <= 0) {
            return 100;
        }
        int available = Math.max(16, components - RESERVED_VERTEX_UNIFORM_COMPONENTS);
        int byUniformLimit = Math.max(1, available / 16);
        return Math.min(HARD_MAX_BONES, byUniformLimit);
    }

    /**
     * Inverts a copy so the caller's matrix is untouched, and returns the identity if inversion
     * throws.
     */
    private static Matrix4f safeInvert(Matrix4f matrix) {
        try {
            return new Matrix4f(matrix).invert();
        } catch (Throwable ignored) {
            return new Matrix4f().identity();
        }
    }

    private static Matrix3f safeInvert(Matrix3f matrix) {
        try {
            return new Matrix3f(matrix).invert();
        } catch (Throwable ignored) {
            return new Matrix3f().identity();
        }
    }

    /**
     * Sets the sticky unavailable flag every time but logs only the first failure, with its class,
     * message and stack trace.
     */
    private void markUnavailable(Throwable t) {
        unavailable = true;
        if (warnedUnavailable) {
            return;
        }
        warnedUnavailable = true;
        String reason;
        if (t == null) {
            reason = "unknown";
        } else {
            String msg = t.getMessage();
            reason = t.getClass().getName() + (msg != null && !msg.isBlank() ? ": " + msg : "");
        }
        FBXMoffler.LOGGER.warn("[FBXMoffler][CompatTF] disabled; falling back to CPU skinning: {}", reason, t);
    }

    private static String loadShaderResource(String path) {
        try (InputStream is = CompatTransformFeedbackSkinner.class.getClassLoader().getResourceAsStream(path)) {
            if (is == null) {
                throw new RuntimeException("[FBXMoffler][CompatTF] Cannot load shader: " + path);
            }
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException("[FBXMoffler][CompatTF] Cannot load shader: " + path, e);
        }
    }

    /**
     * Swaps the red and blue bytes and keeps alpha and green, e.g. 0xFF112233 becomes 0xFF332211.
     */
    private static int argbToAbgr(int argb) {
        return (argb & 0xFF00FF00)
                | ((argb & 0x00FF0000) >>> 16)
                | ((argb & 0x000000FF) << 16);
    }

    /**
     * Builds the interleaved 64-byte-per-vertex upload in off-heap memory that the caller must
     * free. Short or null source arrays and non-finite values become defaults: a zero position, UV
     * and weights, a +Y normal and bone id 0. Negative bone ids are clamped to 0.
     */
    private static ByteBuffer packTransformFeedbackInput(FBXMesh mesh, int vertexCount) {
        ByteBuffer out = MemoryUtil.memAlloc(vertexCount * INPUT_STRIDE_BYTES);
        float[] vertices = mesh.vertices;
        float[] normals = mesh.normals;
        float[] texCoords = mesh.texCoords;
        int[] ids = mesh.boneIds;
        float[] weights = mesh.boneWeights;

        for (int i = 0; i < vertexCount; i++) {
            int v3 = i * 3;
            int v2 = i * 2;
            int v4 = i * 4;
            out.putFloat(safeFloat(vertices, v3, 0.0f));
            out.putFloat(safeFloat(vertices, v3 + 1, 0.0f));
            out.putFloat(safeFloat(vertices, v3 + 2, 0.0f));

            out.putFloat(safeFloat(normals, v3, 0.0f));
            out.putFloat(safeFloat(normals, v3 + 1, 1.0f));
            out.putFloat(safeFloat(normals, v3 + 2, 0.0f));

            out.putFloat(safeFloat(texCoords, v2, 0.0f));
            out.putFloat(safeFloat(texCoords, v2 + 1, 0.0f));

            out.putInt(safeInt(ids, v4, 0));
            out.putInt(safeInt(ids, v4 + 1, 0));
            out.putInt(safeInt(ids, v4 + 2, 0));
            out.putInt(safeInt(ids, v4 + 3, 0));

            out.putFloat(safeFloat(weights, v4, 0.0f));
            out.putFloat(safeFloat(weights, v4 + 1, 0.0f));
            out.putFloat(safeFloat(weights, v4 + 2, 0.0f));
            out.putFloat(safeFloat(weights, v4 + 3, 0.0f));
        }

        // flip sets the limit to the bytes written and the position to 0, so glBufferData uploads
        // the whole buffer.
        out.flip();
        return out;
    }

    /**
     * Keeps only triangles whose three indices lie in [0, vertexCount), using two passes: one
     * counts them and one writes them. For example, [0,1,2, 3,-1,4, 5,6,99] with 10 vertices gives
     * 3 indices, 1 submitted triangle, 1 skipped negative and 1 skipped out of range. Trailing
     * indices that do not fill a triangle are ignored.
     */
    private static IndexBuildResult buildExpandedIndexBuffer(FBXMesh mesh, int vertexCount) {
        int[] indices = mesh == null ? null : mesh.indices;
        if (indices == null || indices.length < 3) {
            return new IndexBuildResult(null, 0, 0, 0, 0);
        }

        int validIndexCount = 0;
        int skippedNegative = 0;
        int skippedRange = 0;
        for (int tri = 0; tri + 2 < indices.length; tri += 3) {
            int i0 = indices[tri];
            int i1 = indices[tri + 1];
            int i2 = indices[tri + 2];
            // A triangle with both a negative and an out-of-range index is counted only as
            // negative, because this check runs first.
            if (i0 < 0 || i1 < 0 || i2 < 0) {
                skippedNegative++;
                continue;
            }
            if (i0 >= vertexCount || i1 >= vertexCount || i2 >= vertexCount) {
                skippedRange++;
                continue;
            }
            validIndexCount += 3;
        }

        // With no valid triangle no buffer is allocated, so ebo stays 0 and skinMesh uses point
        // mode, but the skip counts are still returned.
        if (validIndexCount <= 0) {
            return new IndexBuildResult(null, 0, 0, skippedNegative, skippedRange);
        }

        ByteBuffer out = MemoryUtil.memAlloc(validIndexCount * Integer.BYTES);
        for (int tri = 0; tri + 2 < indices.length; tri += 3) {
            int i0 = indices[tri];
            int i1 = indices[tri + 1];
            int i2 = indices[tri + 2];
            if (i0 < 0 || i1 < 0 || i2 < 0 || i0 >= vertexCount || i1 >= vertexCount || i2 >= vertexCount) {
                continue;
            }
            out.putInt(i0);
            out.putInt(i1);
            out.putInt(i2);
        }
        out.flip();
        return new IndexBuildResult(
                out,
                validIndexCount,
                validIndexCount / 3,
                skippedNegative,
                skippedRange
        );
    }

    /**
     * Returns the fallback for a null array, an index out of range, or a NaN or infinite value.
     */
    private static float safeFloat(float[] arr, int idx, float fallback) {
        if (arr != null && idx >= 0 && idx < arr.length) {
            float out = arr[idx];
            return Float.isFinite(out) ? out : fallback;
        }
        return fallback;
    }

    /**
     * Clamps stored negatives to 0 but returns the fallback unchanged when the index is outside
     * the array.
     */
    private static int safeInt(int[] arr, int idx, int fallback) {
        if (arr != null && idx >= 0 && idx < arr.length) {
            return Math.max(0, arr[idx]);
        }
        return fallback;
    }
}
