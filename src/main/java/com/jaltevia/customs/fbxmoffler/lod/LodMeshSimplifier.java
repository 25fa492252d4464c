/*
 * Reduces mesh triangle counts by vertex clustering. simplifyMesh turns a percentage into a
 * triangle budget, then calls simplifyByVertexClustering up to ten times with a growing cell scale
 * and keeps the candidate whose triangle count is closest to the budget. Each pass snaps vertices
 * into a bounding-box grid, further split by normal octant, dominant bone and quarter-unit UV
 * bucket, and ClusterAccum averages each group into one vertex. Triangles are then rewritten onto
 * cluster indices, collapsed ones are dropped, and compactUnusedVertices removes clusters that no
 * triangle references. When no usable result appears, a copy with cloned arrays from cloneMeshes
 * is returned instead.
 */
package com.jaltevia.customs.fbxmoffler.lod;

import com.jaltevia.customs.fbxmoffler.core.FBXMesh;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LodMeshSimplifier {
    /**
     * Acts as a floor for extents and grid steps so divisions never use zero. It is also the
     * threshold for a normal's squared length and for a bone-weight sum.
     */
    private static final float EPS = 1.0e-6F;
    /**
     * Caps the clustering passes in simplifyMesh. Because the cell scale grows 1.35x per pass, the
     * tenth pass uses about 1.35^9 ≈ 14.9 times the first step.
     */
    private static final int MAX_ATTEMPTS = 10;

    private LodMeshSimplifier() {
    }

    /**
     * Returns an empty array for null input; otherwise each output slot matches the input slot in
     * order. A sanitized percent of 99.999 or more skips clustering entirely and only clones.
     */
    public static FBXMesh[] simplifyMeshes(FBXMesh[] meshes, float trianglePercent) {
        if (meshes == null) {
            return new FBXMesh[0];
        }
        float pct = LodConfigSanitizer.sanitizeTrianglePercent(trianglePercent);
        if (pct >= 99.999F) {
            return cloneMeshes(meshes);
        }
        FBXMesh[] out = new FBXMesh[meshes.length];
        for (int i = 0; i < meshes.length; i++) {
            out[i] = simplifyMesh(meshes[i], pct);
        }
        return out;
    }

    /**
     * Builds new meshes whose arrays are clones, so callers can change the result's arrays without
     * touching the source. Null entries stay null, and null arrays become empty arrays.
     */
    public static FBXMesh[] cloneMeshes(FBXMesh[] meshes) {
        if (meshes == null) {
            return new FBXMesh[0];
        }
        FBXMesh[] out = new FBXMesh[meshes.length];
        for (int i = 0; i < meshes.length; i++) {
            FBXMesh m = meshes[i];
            if (m == null) {
                out[i] = null;
                continue;
            }
            out[i] = new FBXMesh(
                    m.name,
                    m.materialIndex,
                    m.vertices == null ? new float[0] : m.vertices.clone(),
                    m.normals == null ? new float[0] : m.normals.clone(),
                    m.texCoords == null ? new float[0] : m.texCoords.clone(),
                    m.boneIds == null ? new int[0] : m.boneIds.clone(),
                    m.boneWeights == null ? new float[0] : m.boneWeights.clone(),
                    m.indices == null ? new int[0] : m.indices.clone()
            );
        }
        return out;
    }

    /**
     * A null mesh, fewer than three indices, a single triangle or a near-full percent all return a
     * clone; for a null mesh that clone is null.
     */
    public static FBXMesh simplifyMesh(FBXMesh mesh, float trianglePercent) {
        if (mesh == null || mesh.indices == null || mesh.indices.length < 3) {
            return cloneMeshes(new FBXMesh[]{mesh})[0];
        }
        float pct = LodConfigSanitizer.sanitizeTrianglePercent(trianglePercent);
        int totalTriangles = mesh.indices.length / 3;
        if (pct >= 99.999F || totalTriangles <= 1) {
            return cloneMeshes(new FBXMesh[]{mesh})[0];
        }
        // For example, 1000 triangles at 25 percent rounds 250.0 to 250. The clamps keep the
        // target between 1 and the total, so 0.01 percent of 10 triangles rounds to 0 and is
        // raised to 1.
        int targetTriangles = Math.max(1, Math.min(totalTriangles, Math.round(totalTriangles * (pct / 100.0F))));
        // When rounding reaches the total, e.g. 10 triangles at 96 percent rounds 9.6 up to 10,
        // nothing can be removed and the mesh is cloned unchanged.
        if (targetTriangles >= totalTriangles) {
            return cloneMeshes(new FBXMesh[]{mesh})[0];
        }

        // Coarsen the clustering grid step by step until the triangle budget is met, keeping the closest result.
        FBXMesh best = null;
        int bestDiff = Integer.MAX_VALUE;
        float cellScale = 1.0F;
        for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
            FBXMesh candidate = simplifyByVertexClustering(mesh, targetTriangles, cellScale);
            // A pass that yields no triangles is not kept as a candidate, but the scale still
            // grows for the next attempt.
            if (candidate == null || candidate.indices == null || candidate.indices.length < 3) {
                cellScale *= 1.35F;
                continue;
            }
            int triCount = candidate.indices.length / 3;
            int diff = Math.abs(triCount - targetTriangles);
            // Strict less-than keeps the earliest, finest-grid candidate when two passes are
            // equally close.
            if (diff < bestDiff) {
                bestDiff = diff;
                best = candidate;
            }
            // Coarser cells merge more vertices, so once the count is at or under budget, further
            // passes would only move away from it.
            if (triCount <= targetTriangles) {
                break;
            }
            cellScale *= 1.35F;
        }
        // Reached only if every pass returned null or no triangles.
        if (best == null) {
            return cloneMeshes(new FBXMesh[]{mesh})[0];
        }
        return best;
    }

    /**
     * Returns null when there are no vertices or no triangle survives, which simplifyMesh treats
     * as a failed pass. A non-finite bounding box instead returns a plain clone, which
     * simplifyMesh accepts as a candidate.
     */
    private static FBXMesh simplifyByVertexClustering(FBXMesh mesh, int targetTriangles, float cellScale) {
        int vertexCount = Math.max(0, mesh.vertexCount());
        if (vertexCount <= 0) {
            return null;
        }
        float[] vertices = mesh.vertices;
        float[] normals = mesh.normals;
        float[] uvs = mesh.texCoords;
        int[] boneIds = mesh.boneIds;
        float[] boneWeights = mesh.boneWeights;

        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float minZ = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        float maxZ = Float.NEGATIVE_INFINITY;
        // Stops at the first vertex whose xyz triple runs past the array, so a short vertex array
        // bounds only the prefix it covers.
        for (int i = 0; i < vertexCount; i++) {
            int p = i * 3;
            if (p + 2 >= vertices.length) {
                break;
            }
            float x = vertices[p];
            float y = vertices[p + 1];
            float z = vertices[p + 2];
            if (x < minX) minX = x;
            if (y < minY) minY = y;
            if (z < minZ) minZ = z;
            if (x > maxX) maxX = x;
            if (y > maxY) maxY = y;
            if (z > maxZ) maxZ = z;
        }
        // minX stays infinite when no full position exists or every x is NaN, since NaN
        // comparisons never update the bounds.
        if (!Float.isFinite(minX) || !Float.isFinite(maxX)) {
            return cloneMeshes(new FBXMesh[]{mesh})[0];
        }
        float sx = Math.max(EPS, maxX - minX);
        float sy = Math.max(EPS, maxY - minY);
        float sz = Math.max(EPS, maxZ - minZ);
        // targetRatio is the kept triangle fraction, floored at 0.01. For example, 250 of 1000
        // triangles gives 0.25; with 4000 vertices, targetVertices is 1000, and gridBase is
        // floor(cbrt(1000)) = 10 cells per axis at scale 1.
        float targetRatio = Math.max(0.01F, Math.min(1.0F, targetTriangles / (float) (mesh.indices.length / 3)));
        int targetVertices = Math.max(1, Math.min(vertexCount, Math.round(vertexCount * targetRatio)));
        // At least two cells per axis, even for tiny targets.
        int gridBase = Math.max(2, (int) Math.floor(Math.cbrt(Math.max(1, targetVertices))));

        // Each step is the axis extent divided by gridBase, times cellScale, so larger scales give
        // bigger and fewer cells.
        float stepX = Math.max(EPS, (sx / gridBase) * cellScale);
        float stepY = Math.max(EPS, (sy / gridBase) * cellScale);
        float stepZ = Math.max(EPS, (sz / gridBase) * cellScale);

        // Vertices sharing a grid cell, normal octant, dominant bone and UV bucket are merged into one.
        Map<ClusterKey, ClusterAccum> clusters = new LinkedHashMap<>();
        // remap maps each source vertex to its cluster index. It stays -1 for vertices skipped for
        // lacking a full position.
        int[] remap = new int[vertexCount];
        Arrays.fill(remap, -1);
        for (int i = 0; i < vertexCount; i++) {
            int p = i * 3;
            int t = i * 2;
            int b = i * 4;
            if (p + 2 >= vertices.length) {
                continue;
            }
            float x = vertices[p];
            float y = vertices[p + 1];
            float z = vertices[p + 2];
            // Missing or non-finite attributes fall back to an up normal (0,1,0) and zero UVs.
            // Missing bone data gives a dominant bone of -1.
            float nx = safe(normals, p, 0.0F);
            float ny = safe(normals, p + 1, 1.0F);
            float nz = safe(normals, p + 2, 0.0F);
            float u = safe(uvs, t, 0.0F);
            float v = safe(uvs, t + 1, 0.0F);
            int domBone = dominantBoneId(boneIds, boneWeights, b);
            // Cell coordinates are floor offsets from the minimum corner; e.g. x 0.55 with minX 0
            // and step 0.1 lands in cell 5.
            int cx = (int) Math.floor((x - minX) / stepX);
            int cy = (int) Math.floor((y - minY) / stepY);
            int cz = (int) Math.floor((z - minZ) / stepZ);
            ClusterKey key = new ClusterKey(cx, cy, cz, normalBucket(nx, ny, nz), domBone, uvBucket(u), uvBucket(v));
            // The mapping function runs before insertion, so the size is the pre-insert count.
            // Cluster indices are therefore dense from 0 to clusterCount-1, in the order that
            // LinkedHashMap iterates.
            ClusterAccum cluster = clusters.computeIfAbsent(key, k -> new ClusterAccum(clusters.size()));
            cluster.add(x, y, z, nx, ny, nz, u, v, boneIds, boneWeights, b);
            remap[i] = cluster.index;
        }

        int clusterCount = clusters.size();
        if (clusterCount <= 0) {
            return null;
        }

        float[] outV = new float[clusterCount * 3];
        float[] outN = new float[clusterCount * 3];
        float[] outUv = new float[clusterCount * 2];
        int[] outIds = new int[clusterCount * 4];
        float[] outW = new float[clusterCount * 4];
        // The -1 defaults are overwritten, since write sets all four bone slots of every cluster
        // on each of its paths.
        Arrays.fill(outIds, -1);
        for (ClusterAccum cluster : clusters.values()) {
            cluster.write(outV, outN, outUv, outIds, outW);
        }

        int[] srcIndices = mesh.indices;
        int[] outIndices = new int[srcIndices.length];
        int dst = 0;
        // Triangles with an out-of-range or unmapped corner, and triangles whose corners merged
        // into fewer than three clusters, are dropped. A trailing partial triple is ignored.
        for (int i = 0; i + 2 < srcIndices.length; i += 3) {
            int i0 = srcIndices[i];
            int i1 = srcIndices[i + 1];
            int i2 = srcIndices[i + 2];
            if (i0 < 0 || i0 >= remap.length || i1 < 0 || i1 >= remap.length || i2 < 0 || i2 >= remap.length) {
                continue;
            }
            int n0 = remap[i0];
            int n1 = remap[i1];
            int n2 = remap[i2];
            // A triangle with two corners in the same cluster has collapsed to a line or point.
            if (n0 < 0 || n1 < 0 || n2 < 0 || n0 == n1 || n1 == n2 || n0 == n2) {
                continue;
            }
            outIndices[dst++] = n0;
            outIndices[dst++] = n1;
            outIndices[dst++] = n2;
        }
        if (dst < outIndices.length) {
            outIndices = Arrays.copyOf(outIndices, dst);
        }
        if (outIndices.length < 3) {
            return null;
        }

        // Clusters reached only by dropped triangles would otherwise remain as unreferenced
        // vertices.
        return compactUnusedVertices(mesh, outV, outN, outUv, outIds, outW, outIndices);
    }

    /**
     * Keeps only the vertices that indices reference, renumbered in their original order. When
     * every vertex is used, the given arrays are wrapped directly without copying.
     */
    private static FBXMesh compactUnusedVertices(
            FBXMesh source,
            float[] vertices,
            float[] normals,
            float[] uvs,
            int[] boneIds,
            float[] boneWeights,
            int[] indices
    ) {
        int vertexCount = vertices.length / 3;
        boolean[] used = new boolean[vertexCount];
        for (int idx : indices) {
            // Out-of-range indices mark nothing, so they cannot keep a vertex alive.
            if (idx < 0 || idx >= used.length) {
                continue;
            }
            used[idx] = true;
        }
        int[] remap = new int[vertexCount];
        Arrays.fill(remap, -1);
        int newVertexCount = 0;
        // For example, used [true, false, true] gives remap [0, -1, 1] and two output vertices.
        for (int i = 0; i < vertexCount; i++) {
            if (used[i]) {
                remap[i] = newVertexCount++;
            }
        }
        if (newVertexCount == vertexCount) {
            return new FBXMesh(source.name, source.materialIndex, vertices, normals, uvs, boneIds, boneWeights, indices);
        }

        float[] outV = new float[newVertexCount * 3];
        float[] outN = new float[newVertexCount * 3];
        float[] outUv = new float[newVertexCount * 2];
        int[] outIds = new int[newVertexCount * 4];
        float[] outW = new float[newVertexCount * 4];
        Arrays.fill(outIds, -1);

        for (int old = 0; old < vertexCount; old++) {
            int ni = remap[old];
            if (ni < 0) {
                continue;
            }
            int o3 = old * 3;
            int n3 = ni * 3;
            int o2 = old * 2;
            int n2 = ni * 2;
            int o4 = old * 4;
            int n4 = ni * 4;

            outV[n3] = vertices[o3];
            outV[n3 + 1] = vertices[o3 + 1];
            outV[n3 + 2] = vertices[o3 + 2];

            outN[n3] = normals[o3];
            outN[n3 + 1] = normals[o3 + 1];
            outN[n3 + 2] = normals[o3 + 2];

            outUv[n2] = uvs[o2];
            outUv[n2 + 1] = uvs[o2 + 1];

            for (int b = 0; b < 4; b++) {
                outIds[n4 + b] = boneIds[o4 + b];
                outW[n4 + b] = boneWeights[o4 + b];
            }
        }

        int[] outIdx = new int[indices.length];
        for (int i = 0; i < indices.length; i++) {
            int old = indices[i];
            // Every in-range index was marked used, so remap yields a valid new slot. Only
            // out-of-range values fall to 0.
            outIdx[i] = (old >= 0 && old < remap.length) ? remap[old] : 0;
        }
        return new FBXMesh(source.name, source.materialIndex, outV, outN, outUv, outIds, outW, outIdx);
    }

    /**
     * Picks the id with the largest positive finite weight among the four slots starting at base;
     * the earlier slot wins ties. Returns -1 when either array is null or no weight qualifies.
     * Unlike ClusterAccum.add, it does not reject negative ids.
     */
    private static int dominantBoneId(int[] boneIds, float[] boneWeights, int base) {
        if (boneIds == null || boneWeights == null) {
            return -1;
        }
        int bestId = -1;
        float bestW = -1.0F;
        for (int i = 0; i < 4; i++) {
            int idx = base + i;
            if (idx < 0 || idx >= boneIds.length || idx >= boneWeights.length) {
                continue;
            }
            float w = boneWeights[idx];
            if (!Float.isFinite(w) || w <= 0.0F) {
                continue;
            }
            if (w > bestW) {
                bestW = w;
                bestId = boneIds[idx];
            }
        }
        return bestId;
    }

    /**
     * Covers null arrays, short arrays and NaN or infinite entries with one fallback.
     */
    private static float safe(float[] arr, int idx, float fallback) {
        if (arr == null || idx < 0 || idx >= arr.length) {
            return fallback;
        }
        float v = arr[idx];
        return Float.isFinite(v) ? v : fallback;
    }

    /**
     * Three sign bits give eight octants, with zero counted as positive; e.g. (-0.2, 0.9, -0.1)
     * gives 1|4 = 5.
     */
    private static int normalBucket(float nx, float ny, float nz) {
        int b = 0;
        if (nx < 0.0F) b |= 1;
        if (ny < 0.0F) b |= 2;
        if (nz < 0.0F) b |= 4;
        return b;
    }

    /**
     * Quarter-unit buckets: u 0.3 gives floor(1.2) = 1, and u -0.1 gives -1.
     */
    private static int uvBucket(float uv) {
        if (!Float.isFinite(uv)) {
            return 0;
        }
        return (int) Math.floor(uv * 4.0F);
    }

    /**
     * Groups vertices by value. equals and hashCode cover all seven fields, so only vertices
     * matching on every field share a cluster.
     */
    private static final class ClusterKey {
        final int x;
        final int y;
        final int z;
        final int nBucket;
        final int bone;
        final int uBucket;
        final int vBucket;

        ClusterKey(int x, int y, int z, int nBucket, int bone, int uBucket, int vBucket) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.nBucket = nBucket;
            this.bone = bone;
            this.uBucket = uBucket;
            this.vBucket = vBucket;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (!(obj instanceof ClusterKey other)) return false;
            return x == other.x && y == other.y && z == other.z
                    && nBucket == other.nBucket && bone == other.bone
                    && uBucket == other.uBucket && vBucket == other.vBucket;
        }

        @Override
        public int hashCode() {
            int h = x;
            h = 31 * h + y;
            h = 31 * h + z;
            h = 31 * h + nBucket;
            h = 31 * h + bone;
            h = 31 * h + uBucket;
            h = 31 * h + vBucket;
            return h;
        }
    }

    /**
     * Holds running sums for one output vertex. index is its slot in the output arrays, and count
     * turns the sums into averages in write.
     */
    private static final class ClusterAccum {
        final int index;
        int count;
        float px;
        float py;
        float pz;
        float nx;
        float ny;
        float nz;
        float u;
        float v;
        /**
         * Total weight per bone id across every vertex added to this cluster.
         */
        final Map<Integer, Float> bones = new HashMap<>();

        ClusterAccum(int index) {
            this.index = index;
        }

        void add(
                float x,
                float y,
                float z,
                float nx,
                float ny,
                float nz,
                float u,
                float v,
                int[] boneIds,
                float[] boneWeights,
                int base
        ) {
            count++;
            px += x;
            py += y;
            pz += z;
            this.nx += nx;
            this.ny += ny;
            this.nz += nz;
            this.u += u;
            this.v += v;
            if (boneIds == null || boneWeights == null) {
                return;
            }
            for (int i = 0; i < 4; i++) {
                int idx = base + i;
                if (idx < 0 || idx >= boneIds.length || idx >= boneWeights.length) {
                    continue;
                }
                int id = boneIds[idx];
                float w = boneWeights[idx];
                // Weights that are zero, negative or non-finite are skipped, and so are negative
                // ids, so they never compete for the four kept slots.
                if (!Float.isFinite(w) || w <= 0.0F || id < 0) {
                    continue;
                }
                bones.merge(id, w, Float::sum);
            }
        }

        void write(float[] outV, float[] outN, float[] outUv, int[] outIds, float[] outW) {
            // count is at least 1 once add has run; the max only keeps the divisions defined.
            int c = Math.max(1, count);
            int p3 = index * 3;
            int p2 = index * 2;
            int p4 = index * 4;

            outV[p3] = px / c;
            outV[p3 + 1] = py / c;
            outV[p3 + 2] = pz / c;

            float nnx = nx / c;
            float nny = ny / c;
            float nnz = nz / c;
            float len2 = nnx * nnx + nny * nny + nnz * nnz;
            // A near-zero average, such as one from zero-length source normals, cannot be
            // normalised, so (0,1,0) is used.
            if (len2 > EPS) {
                float inv = (float) (1.0D / Math.sqrt(len2));
                nnx *= inv;
                nny *= inv;
                nnz *= inv;
            } else {
                nnx = 0.0F;
                nny = 1.0F;
                nnz = 0.0F;
            }
            outN[p3] = nnx;
            outN[p3 + 1] = nny;
            outN[p3 + 2] = nnz;

            outUv[p2] = u / c;
            outUv[p2 + 1] = v / c;

            // With no usable weights, the vertex is bound fully to bone 0.
            if (bones.isEmpty()) {
                outIds[p4] = 0;
                outW[p4] = 1.0F;
                for (int i = 1; i < 4; i++) {
                    outIds[p4 + i] = -1;
                    outW[p4 + i] = 0.0F;
                }
                return;
            }

            // Keep the four heaviest bones and renormalise their weights.
            List<Map.Entry<Integer, Float>> entries = new ArrayList<>(bones.entrySet());
            // Sorted by summed weight, largest first. For example, sums {3: 1.2, 7: 0.6, 2: 0.2}
            // keep all three and normalise to 0.6, 0.3 and 0.1.
            entries.sort(Comparator.comparingDouble(Map.Entry<Integer, Float>::getValue).reversed());
            float sum = 0.0F;
            int k = Math.min(4, entries.size());
            for (int i = 0; i < k; i++) {
                float w = Math.max(0.0F, entries.get(i).getValue());
                outIds[p4 + i] = entries.get(i).getKey();
                outW[p4 + i] = w;
                sum += w;
            }
            for (int i = k; i < 4; i++) {
                outIds[p4 + i] = -1;
                outW[p4 + i] = 0.0F;
            }
            if (sum > EPS) {
                float inv = 1.0F / sum;
                for (int i = 0; i < 4; i++) {
                    outW[p4 + i] *= inv;
                }
            } else {
                outIds[p4] = 0;
                outW[p4] = 1.0F;
                for (int i = 1; i < 4; i++) {
                    outIds[p4 + i] = -1;
                    outW[p4 + i] = 0.0F;
                }
            }
        }
    }
}
