package com.jaltevia.customs.fbxmoffler.core;

/**
 * Engine-agnostic FBX mesh data.
 *
 * <p>Vertices, normals, UVs and per-vertex bone weights are stored flat,
 * one entry per triangle corner.</p>
 */
public final class FBXMesh {

    /** Maximum bone influences per vertex supported by the loader. */
    public static final int BONES_PER_VERTEX = 4;

    public final String name;
    /** Zero-based material slot index. */
    public final int    materialIndex;

    /**
     * Vertex positions, XYZ interleaved, length = vertexCount * 3.
     */
    public final float[] vertices;

    /**
     * Per-vertex normals, XYZ interleaved, length = vertexCount * 3.
     * Zero-filled if the source FBX has no normals.
     */
    public final float[] normals;

    /**
     * Texture coordinates (UV), length = vertexCount * 2.
     * Zero-filled if the source FBX has no UV channel 0.
     */
    public final float[] texCoords;

    /**
     * Bone indices, length = vertexCount * {@value #BONES_PER_VERTEX}.
     * Unused influence slots are set to 0.
     */
    public final int[] boneIds;

    /**
     * Bone weights, parallel to {@link #boneIds}, length = vertexCount *
     * {@value #BONES_PER_VERTEX}. Each vertex's weights sum to 1.
     */
    public final float[] boneWeights;

    /** Triangle indices, length = faceCount * 3 */
    public final int[] indices;

    /**
     * The arrays are stored as given, not copied, so later changes by the caller show through.
     */
    public FBXMesh(String name, int materialIndex,
                   float[] vertices, float[] normals, float[] texCoords,
                   int[] boneIds, float[] boneWeights, int[] indices) {
        this.name          = name;
        this.materialIndex = materialIndex;
        this.vertices      = vertices;
        this.normals       = normals;
        this.texCoords     = texCoords;
        this.boneIds       = boneIds;
        this.boneWeights   = boneWeights;
        this.indices       = indices;
    }

    /**
     * Example: 18 position floats give 6 vertices.
     */
    public int vertexCount() { return vertices.length / 3; }
    /**
     * The loader writes one index per vertex, so this equals vertexCount() / 3 for its meshes.
     */
    public int faceCount()   { return indices.length  / 3; }
}
