/*
 * Turns an FBXMesh into GL buffers and draws it as indexed triangles, either once or many times
 * with a per-instance 4x4 matrix. upload or uploadDynamic must run first. They pack each vertex
 * into a 64-byte interleaved record, fill a vertex buffer and an index buffer, and record the
 * attribute layout in a VAO. Every later call returns early while nothing is uploaded.
 * uploadInstanceMatrices streams matrices into a separate buffer before drawInstanced, using
 * sub-data, orphaning or a persistently mapped three-segment ring, as PresetRenderGlProfile
 * selects. Each method that rebinds the VAO or the array buffer restores the previous bindings
 * before it returns.
 */
package com.jaltevia.customs.fbxmoffler.render;

import com.jaltevia.customs.fbxmoffler.core.FBXMesh;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import org.lwjgl.opengl.GL44;
import org.lwjgl.system.MemoryUtil;

public final class GpuMesh {

    /**
     * Byte offsets within each 64-byte vertex: 3 position floats fill 0..11, 3 normal floats fill
     * 12..23, 2 UV floats fill 24..31, 4 bone id ints fill 32..47 and 4 bone weight floats fill
     * 48..63.
     */
    private static final int OFF_POS  =  0;
    private static final int OFF_NRM  = 12;
    private static final int OFF_UV   = 24;
    private static final int OFF_BIDS = 32;
    private static final int OFF_BWTS = 48;

    public static final int STRIDE = 64;

    private int vao, vbo, ebo;
    private int instanceVbo;
    /**
     * Allocated size of the instance buffer. In persistent mode it is the ring's total size;
     * otherwise it is the largest matrix upload so far.
     */
    private int instanceBufferBytes;
    /**
     * Bytes per ring segment: a multiple of 256 large enough for the largest upload so far.
     */
    private int instanceSegmentBytes;
    /**
     * -1 means no instance buffer exists. Otherwise it holds the INSTANCE_UPLOAD_* value the
     * current buffer was set up with.
     */
    private int instanceUploadStrategy = -1;
    /**
     * Next ring segment to write, cycling through 0, 1 and 2.
     */
    private int instancePersistentWriteIndex = 0;
    private ByteBuffer instancePersistentMapped;
    /**
     * Set when mapping fails. The downgrade at the start of uploadInstanceMatrices runs before the
     * only reset, so once set it stays set for the life of this mesh.
     */
    private boolean instancePersistentUnavailable = false;
    private int indexCount;
    private int vertexBufferBytes;
    private boolean dynamic = false;
    private boolean uploaded = false;
    private static final int INSTANCE_UPLOAD_SUBDATA = 0;
    private static final int INSTANCE_UPLOAD_ORPHAN = 1;
    private static final int INSTANCE_UPLOAD_PERSISTENT = 2;
    /**
     * Uploads rotate over three segments, so each write lands in a different region from the
     * previous two uploads.
     */
    private static final int INSTANCE_PERSISTENT_RING_SEGMENTS = 3;

    public void upload(FBXMesh mesh) {
        uploadInternal(mesh, GL44.GL_STATIC_DRAW, false);
    }

    public void uploadDynamic(FBXMesh mesh) {
        uploadInternal(mesh, GL44.GL_DYNAMIC_DRAW, true);
    }

    private void uploadInternal(FBXMesh mesh, int usage, boolean dynamic) {
        RenderSystem.assertOnRenderThread();
        // Re-uploading frees the old VAO and buffers first, so their ids are not leaked when the
        // mesh is replaced.
        if (uploaded) delete();

        int vertCount = mesh.vertexCount();
        indexCount    = mesh.indices.length;

        ByteBuffer vertBuf = packInterleaved(mesh);

        // Off-heap copy of the indices for glBufferData. It is freed once the data is on the GPU.
        IntBuffer idxBuf = MemoryUtil.memAllocInt(indexCount);
        idxBuf.put(mesh.indices).flip();

        vao = GL44.glGenVertexArrays();
        vbo = GL44.glGenBuffers();
        ebo = GL44.glGenBuffers();

        // Saved so the caller's VAO and array buffer bindings can be restored after setup.
        int prevVao = GL44.glGetInteger(GL44.GL_VERTEX_ARRAY_BINDING);
        int prevArrayBuffer = GL44.glGetInteger(GL44.GL_ARRAY_BUFFER_BINDING);

        GL44.glBindVertexArray(vao);
        GL44.glBindBuffer(GL44.GL_ARRAY_BUFFER, vbo);
        GL44.glBufferData(GL44.GL_ARRAY_BUFFER, vertBuf, usage);
        // The element buffer binding is stored in the bound VAO. Binding it here attaches the
        // indices to this VAO, so it needs no separate restore.
        GL44.glBindBuffer(GL44.GL_ELEMENT_ARRAY_BUFFER, ebo);
        GL44.glBufferData(GL44.GL_ELEMENT_ARRAY_BUFFER, idxBuf, GL44.GL_STATIC_DRAW);

        // Attributes: 0 position, 1 normal, 2 uv, 3 bone ids, 4 bone weights
        GL44.glEnableVertexAttribArray(0);
        GL44.glVertexAttribPointer(0, 3, GL44.GL_FLOAT, false, STRIDE, OFF_POS);
        GL44.glEnableVertexAttribArray(1);
        GL44.glVertexAttribPointer(1, 3, GL44.GL_FLOAT, false, STRIDE, OFF_NRM);
        GL44.glEnableVertexAttribArray(2);
        GL44.glVertexAttribPointer(2, 2, GL44.GL_FLOAT, false, STRIDE, OFF_UV);
        GL44.glEnableVertexAttribArray(3);
        // The integer variant keeps bone ids as ints for the shader instead of converting them to
        // floats.
        GL44.glVertexAttribIPointer(3, 4, GL44.GL_INT, STRIDE, OFF_BIDS);
        GL44.glEnableVertexAttribArray(4);
        GL44.glVertexAttribPointer(4, 4, GL44.GL_FLOAT, false, STRIDE, OFF_BWTS);

        GL44.glBindVertexArray(prevVao);
        GL44.glBindBuffer(GL44.GL_ARRAY_BUFFER, prevArrayBuffer);

        MemoryUtil.memFree(vertBuf);
        MemoryUtil.memFree(idxBuf);

        // Capacity used by updateDynamic checks; for example, 100 vertices give 6400 bytes.
        vertexBufferBytes = vertCount * STRIDE;
        this.dynamic = dynamic;
        uploaded = true;
    }

    public void updateDynamic(FBXMesh mesh) {
        RenderSystem.assertOnRenderThread();
        // Only a mesh uploaded with uploadDynamic accepts updates. Otherwise the call does
        // nothing.
        if (!uploaded || !dynamic) return;
        ByteBuffer vertBuf = packInterleaved(mesh);
        // An update can be at most the uploaded size. A smaller update overwrites only the start
        // of the buffer.
        if (vertBuf.remaining() > vertexBufferBytes) {
            MemoryUtil.memFree(vertBuf);
            throw new IllegalArgumentException("Dynamic mesh update exceeds uploaded capacity.");
        }
        int prevArrayBuffer = GL44.glGetInteger(GL44.GL_ARRAY_BUFFER_BINDING);
        GL44.glBindBuffer(GL44.GL_ARRAY_BUFFER, vbo);
        GL44.glBufferSubData(GL44.GL_ARRAY_BUFFER, 0L, vertBuf);
        GL44.glBindBuffer(GL44.GL_ARRAY_BUFFER, prevArrayBuffer);
        MemoryUtil.memFree(vertBuf);
    }

    public void draw() {
        if (!uploaded) return;
        int prevVao = GL44.glGetInteger(GL44.GL_VERTEX_ARRAY_BINDING);
        GL44.glBindVertexArray(vao);
        // Draws every uploaded index, starting at offset 0 of the element buffer the VAO holds.
        GL44.glDrawElements(GL44.GL_TRIANGLES, indexCount, GL44.GL_UNSIGNED_INT, 0L);
        GL44.glBindVertexArray(prevVao);
    }

    public void uploadInstanceMatrices(FloatBuffer matrices, int instanceCount) {
        RenderSystem.assertOnRenderThread();
        if (!uploaded || matrices == null || instanceCount <= 0) return;

        // One 4x4 float matrix takes 64 bytes, so 10 instances need 640 bytes.
        final int stride = 16 * Float.BYTES;
        int bytesNeeded = instanceCount * stride;
        int wantedStrategy = resolveInstanceUploadStrategy();
        // After a failed mapping, the persistent choice is replaced by orphaning or sub-data,
        // whichever the profile allows.
        if (wantedStrategy == INSTANCE_UPLOAD_PERSISTENT && instancePersistentUnavailable) {
            wantedStrategy = PresetRenderGlProfile.useInstanceBufferOrphaning()
                ? INSTANCE_UPLOAD_ORPHAN
                : INSTANCE_UPLOAD_SUBDATA;
        }

        int prevVao = GL44.glGetInteger(GL44.GL_VERTEX_ARRAY_BINDING);
        int prevArrayBuffer = GL44.glGetInteger(GL44.GL_ARRAY_BUFFER_BINDING);

        // Bound first so the attribute pointers set below are recorded in this mesh's VAO.
        GL44.glBindVertexArray(vao);

        // A new buffer is created on first use or when the chosen strategy changes, since
        // persistent storage is immutable and cannot become a plain buffer.
        if (instanceVbo == 0
            || instanceUploadStrategy != wantedStrategy) {
            if (wantedStrategy == INSTANCE_UPLOAD_PERSISTENT) {
                instancePersistentUnavailable = false;
            }
            resetInstanceStreamingStorage();
            instanceVbo = GL44.glGenBuffers();
            instanceBufferBytes = 0;
            instanceSegmentBytes = 0;
            instanceUploadStrategy = wantedStrategy;
            instancePersistentWriteIndex = 0;
        }

        GL44.glBindBuffer(GL44.GL_ARRAY_BUFFER, instanceVbo);
        if (instanceUploadStrategy == INSTANCE_UPLOAD_PERSISTENT) {
            // Each segment is rounded up to a multiple of 256 bytes; for example, 640 bytes become
            // 768 and the ring totals 2304.
            int segmentBytes = alignTo(bytesNeeded, 256);
            int totalBytes = segmentBytes * INSTANCE_PERSISTENT_RING_SEGMENTS;
            // Reallocation happens only to grow. A smaller upload reuses the existing segments.
            boolean needsAlloc = instancePersistentMapped == null
                || totalBytes > instanceBufferBytes
                || segmentBytes > instanceSegmentBytes;

            if (needsAlloc) {
                if (instancePersistentMapped != null) {
                    GL44.glUnmapBuffer(GL44.GL_ARRAY_BUFFER);
                    instancePersistentMapped = null;
                    // Immutable storage cannot be respecified, so a larger ring needs a new buffer object.
                    GL44.glDeleteBuffers(instanceVbo);
                    instanceVbo = GL44.glGenBuffers();
                    GL44.glBindBuffer(GL44.GL_ARRAY_BUFFER, instanceVbo);
                }
                GL44.glBufferStorage(
                    GL44.GL_ARRAY_BUFFER,
                    totalBytes,
                    GL44.GL_MAP_WRITE_BIT | GL44.GL_MAP_PERSISTENT_BIT | GL44.GL_MAP_COHERENT_BIT | GL44.GL_DYNAMIC_STORAGE_BIT
                );
                // Coherent mapping means CPU writes become visible to GL without an explicit
                // flush.
                instancePersistentMapped = GL44.glMapBufferRange(
                    GL44.GL_ARRAY_BUFFER,
                    0L,
                    totalBytes,
                    GL44.GL_MAP_WRITE_BIT | GL44.GL_MAP_PERSISTENT_BIT | GL44.GL_MAP_COHERENT_BIT
                );
                if (instancePersistentMapped == null) {
                    // Mapping failed: fall back to a non-persistent strategy
                    instancePersistentUnavailable = true;
                    GL44.glBindVertexArray(prevVao);
                    GL44.glBindBuffer(GL44.GL_ARRAY_BUFFER, prevArrayBuffer);
                    // The retry sees the unavailable flag and picks orphaning or sub-data. Because
                    // that strategy differs, the retry replaces the unmapped buffer with a fresh
                    // non-persistent one.
                    uploadInstanceMatrices(matrices, instanceCount);
                    return;
                }
                instanceBufferBytes = totalBytes;
                instanceSegmentBytes = segmentBytes;
                instancePersistentWriteIndex = 0;
            }

            // Offset of the segment written by this call; for example, index 1 with 768-byte
            // segments starts at byte 768.
            long segmentOffset = (long) instancePersistentWriteIndex * instanceSegmentBytes;
            instancePersistentWriteIndex = (instancePersistentWriteIndex + 1) % INSTANCE_PERSISTENT_RING_SEGMENTS;
            long srcAddr = MemoryUtil.memAddress(matrices);
            long dstAddr = MemoryUtil.memAddress(instancePersistentMapped) + segmentOffset;
            // Copies from the matrices buffer's current position, so it must hold at least
            // instanceCount * 16 floats from there.
            MemoryUtil.memCopy(srcAddr, dstAddr, bytesNeeded);

            // Attribute pointers are set again on every call because the segment offset moves each
            // time.
            configureInstancedMatrixAttribPointers(stride, segmentOffset);
        } else {
            // The buffer only grows, and attribute pointers are set when it does, starting at
            // offset 0. The first upload always takes this branch because the size starts at 0.
            if (bytesNeeded > instanceBufferBytes) {
                GL44.glBufferData(
                    GL44.GL_ARRAY_BUFFER,
                    bytesNeeded,
                    instanceUploadStrategy == INSTANCE_UPLOAD_ORPHAN ? GL44.GL_STREAM_DRAW : GL44.GL_DYNAMIC_DRAW
                );
                instanceBufferBytes = bytesNeeded;
                configureInstancedMatrixAttribPointers(stride, 0L);
            } else if (instanceUploadStrategy == INSTANCE_UPLOAD_ORPHAN && instanceBufferBytes > 0) {
                GL44.glBufferData(GL44.GL_ARRAY_BUFFER, instanceBufferBytes, GL44.GL_STREAM_DRAW);
            }
            GL44.glBufferSubData(GL44.GL_ARRAY_BUFFER, 0L, matrices);
        }

        GL44.glBindVertexArray(prevVao);
        GL44.glBindBuffer(GL44.GL_ARRAY_BUFFER, prevArrayBuffer);
    }

    /**
     * Draws with whatever matrices the last uploadInstanceMatrices call left in place.
     */
    public void drawInstanced(int instanceCount) {
        if (!uploaded || instanceCount <= 0) return;
        int prevVao = GL44.glGetInteger(GL44.GL_VERTEX_ARRAY_BINDING);
        GL44.glBindVertexArray(vao);
        GL44.glDrawElementsInstanced(GL44.GL_TRIANGLES, indexCount, GL44.GL_UNSIGNED_INT, 0L, instanceCount);
        GL44.glBindVertexArray(prevVao);
    }

    public void delete() {
        // The vertex array and buffer ids are not zeroed; the uploaded flag alone guards later
        // use.
        if (!uploaded) return;
        RenderSystem.assertOnRenderThread();
        GL44.glDeleteVertexArrays(vao);
        GL44.glDeleteBuffers(vbo);
        GL44.glDeleteBuffers(ebo);
        resetInstanceStreamingStorage();
        vertexBufferBytes = 0;
        dynamic = false;
        uploaded = false;
    }

    public boolean isUploaded() { return uploaded; }

    /**
     * Reads 3 position, 3 normal, 2 UV, 4 bone id and 4 weight values per vertex from the mesh's
     * flat arrays.
     */
    private static ByteBuffer packInterleaved(FBXMesh mesh) {
        int vertCount = mesh.vertexCount();
        ByteBuffer vertBuf = MemoryUtil.memAlloc(vertCount * STRIDE);
        for (int i = 0; i < vertCount; i++) {
            vertBuf.putFloat(mesh.vertices[i * 3]);
            vertBuf.putFloat(mesh.vertices[i * 3 + 1]);
            vertBuf.putFloat(mesh.vertices[i * 3 + 2]);

            vertBuf.putFloat(mesh.normals[i * 3]);
            vertBuf.putFloat(mesh.normals[i * 3 + 1]);
            vertBuf.putFloat(mesh.normals[i * 3 + 2]);

            vertBuf.putFloat(mesh.texCoords[i * 2]);
            vertBuf.putFloat(mesh.texCoords[i * 2 + 1]);

            for (int b = 0; b < 4; b++) {
                int boneId = mesh.boneIds[i * 4 + b];
                // Negative bone ids are written as 0; for example, -1 becomes 0. The weight in
                // that slot is written unchanged.
                vertBuf.putInt(boneId >= 0 ? boneId : 0);
            }

            for (int b = 0; b < 4; b++) {
                vertBuf.putFloat(mesh.boneWeights[i * 4 + b]);
            }
        }
        // The flip lets glBufferData and glBufferSubData read from the start up to the packed
        // size.
        vertBuf.flip();
        return vertBuf;
    }

    /**
     * Persistent mapping takes precedence over orphaning, and orphaning takes precedence over
     * sub-data.
     */
    private static int resolveInstanceUploadStrategy() {
        if (PresetRenderGlProfile.usePersistentInstanceUpload()) {
            return INSTANCE_UPLOAD_PERSISTENT;
        }
        if (PresetRenderGlProfile.useInstanceBufferOrphaning()) {
            return INSTANCE_UPLOAD_ORPHAN;
        }
        return INSTANCE_UPLOAD_SUBDATA;
    }

    // Instance matrix rows occupy attributes 5..8, advancing once per instance
    private void configureInstancedMatrixAttribPointers(int stride, long baseOffset) {
        for (int row = 0; row < 4; row++) {
            int attrib = 5 + row;
            // Each row sits 16 bytes further on; for example, row 2 starts at baseOffset + 32.
            long offset = baseOffset + (long) row * 4 * Float.BYTES;
            GL44.glEnableVertexAttribArray(attrib);
            GL44.glVertexAttribPointer(attrib, 4, GL44.GL_FLOAT, false, stride, offset);
            GL44.glVertexAttribDivisor(attrib, 1);
        }
    }

    private void resetInstanceStreamingStorage() {
        // Without a buffer, only the bookkeeping fields are cleared.
        if (instanceVbo == 0) {
            instanceBufferBytes = 0;
            instanceSegmentBytes = 0;
            instanceUploadStrategy = -1;
            instancePersistentWriteIndex = 0;
            instancePersistentMapped = null;
            return;
        }
        int prevArrayBuffer = GL44.glGetInteger(GL44.GL_ARRAY_BUFFER_BINDING);
        GL44.glBindBuffer(GL44.GL_ARRAY_BUFFER, instanceVbo);
        // The mapping is released before the buffer is deleted.
        if (instancePersistentMapped != null) {
            GL44.glUnmapBuffer(GL44.GL_ARRAY_BUFFER);
            instancePersistentMapped = null;
        }
        GL44.glBindBuffer(GL44.GL_ARRAY_BUFFER, prevArrayBuffer);
        GL44.glDeleteBuffers(instanceVbo);
        instanceVbo = 0;
        instanceBufferBytes = 0;
        instanceSegmentBytes = 0;
        instanceUploadStrategy = -1;
        instancePersistentWriteIndex = 0;
    }

    private static int alignTo(int value, int alignment) {
        if (alignment <= 1) {
            return Math.max(0, value);
        }
        // Rounds up to the next multiple; for example, 640 with alignment 256 leaves a remainder
        // of 128 and returns 768.
        int rem = value % alignment;
        if (rem == 0) {
            return value;
        }
        return value + (alignment - rem);
    }
}
