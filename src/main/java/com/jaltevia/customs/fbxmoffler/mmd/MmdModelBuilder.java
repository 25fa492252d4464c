/*
 * Converts a parsed PMX or PMD model into an FBXModel that has a bone hierarchy and one mesh per
 * material. Each build first reorders the bones so that parents come before children. The
 * resulting old-to-new bone map is then used to remap the skin weights while the triangles of each
 * material range are expanded into unshared vertices. Positions, normals and bone positions have Z
 * negated, triangle winding is reversed and V is flipped. Alongside the model it returns, for
 * every emitted vertex, the index of the source vertex it came from.
 */
package com.jaltevia.customs.fbxmoffler.mmd;

import com.jaltevia.customs.fbxmoffler.core.Bone;
import com.jaltevia.customs.fbxmoffler.core.FBXAnimation;
import com.jaltevia.customs.fbxmoffler.core.FBXMesh;
import com.jaltevia.customs.fbxmoffler.core.FBXModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Holds only static helpers; the private constructor keeps it from being instantiated.
 */
final class MmdModelBuilder {

    private MmdModelBuilder() {
    }

    /**
     * Bones must be built before meshes because the meshes need oldToNewBone to remap vertex
     * weights. The model is named after the file name, starts with an empty animation map and uses
     * an identity global inverse transform.
     */
    static BuildResult build(PMXFile pmx) throws IOException {
        List<PMXFile.Bone> srcBones = pmx.bones();
        BoneBuildResult boneBuild = buildBonesFromPmx(srcBones);
        MeshBuildResult meshBuild = buildMeshesFromPmx(pmx, boneBuild.oldToNewBone);

        Map<String, FBXAnimation> animations = new LinkedHashMap<>();
        String modelName = pmx.path().getFileName().toString();
        Matrix4f globalInverse = new Matrix4f();
        FBXModel model = new FBXModel(modelName, meshBuild.meshes, boneBuild.bones, animations, globalInverse);
        return new BuildResult(model, meshBuild.meshSourceVertexIndices);
    }

    /**
     * Follows the same steps as the PMX overload, using the PMD bone, parent and weight layouts.
     */
    static BuildResult build(PMDFile pmd) throws IOException {
        List<PMDFile.Bone> srcBones = pmd.bones();
        BoneBuildResult boneBuild = buildBonesFromPmd(srcBones);
        MeshBuildResult meshBuild = buildMeshesFromPmd(pmd, boneBuild.oldToNewBone);

        Map<String, FBXAnimation> animations = new LinkedHashMap<>();
        String modelName = pmd.path().getFileName().toString();
        Matrix4f globalInverse = new Matrix4f();
        FBXModel model = new FBXModel(modelName, meshBuild.meshes, boneBuild.bones, animations, globalInverse);
        return new BuildResult(model, meshBuild.meshSourceVertexIndices);
    }

    /**
     * Array i of meshSourceVertexIndices belongs to mesh i of the model. Entry j of that array is
     * the source-file vertex index of output vertex j.
     */
    static final class BuildResult {
        private final FBXModel baseModel;
        private final int[][] meshSourceVertexIndices;

        BuildResult(FBXModel baseModel, int[][] meshSourceVertexIndices) {
            this.baseModel = baseModel;
            // A null array is stored as an empty array, so callers can index it without a null
            // check.
            this.meshSourceVertexIndices = meshSourceVertexIndices == null ? new int[0][] : meshSourceVertexIndices;
        }

        FBXModel baseModel() {
            return baseModel;
        }

        /** Source vertex indices per exported mesh. */
        int[][] meshSourceVertexIndices() {
            return meshSourceVertexIndices;
        }
    }

    /**
     * Each bone is built in topological order. This ensures the parent's global position is
     * already known when the local offset is computed.
     */
    private static BoneBuildResult buildBonesFromPmx(List<PMXFile.Bone> srcBones) throws IOException {
        int boneCount = srcBones.size();
        // Bones are reordered so every parent comes before its children. The loop below reads the
        // parent's entry in globalPosByNew. A parent cycle can put a child first; that link is cut,
        // so the bone becomes a root and parents still come before their children.
        int[] oldToNew = topoSortBoneOrderPmx(srcBones);
        // Throws IOException if the sort result is not a one-to-one mapping over every bone index.
        int[] newToOld = invertPermutation(oldToNew);
        Bone[] bones = new Bone[boneCount];
        Vector3f[] globalPosByNew = new Vector3f[boneCount];

        for (int newIndex = 0; newIndex < boneCount; newIndex++) {
            int oldIndex = newToOld[newIndex];
            PMXFile.Bone src = srcBones.get(oldIndex);
            // Negate Z to flip the coordinate system's handedness.
            Vector3f globalPos = new Vector3f(src.x, src.y, -src.z);
            globalPosByNew[newIndex] = globalPos;

            // The offset matrix is the inverse bind pose. A file position of (1,2,3) becomes
            // (1,2,-3), giving an offset translation of (-1,-2,3).
            Matrix4f offset = new Matrix4f().translation(globalPos).invert();
            Bone bone = new Bone(src.name, newIndex, offset);
            bone.parentIndex = mapParent(src.parentBoneIndex, oldToNew, boneCount);
            // A parent that does not come strictly earlier can only come from a cycle or a
            // self-parent. Such a bone becomes a root, which keeps the parent-before-child
            // invariant.
            if (bone.parentIndex >= newIndex) {
                bone.parentIndex = -1;
            }
            Vector3f localPos;
            if (bone.parentIndex >= 0) {
                // Local translation is global minus the parent's global. For example, a parent at
                // (0,1,0) and a child at (0,3,0) give a local (0,2,0).
                localPos = new Vector3f(globalPos).sub(globalPosByNew[bone.parentIndex]);
            } else {
                localPos = new Vector3f(globalPos);
            }
            bone.localTransform.identity().translation(localPos);
            bones[newIndex] = bone;
        }
        return new BoneBuildResult(bones, oldToNew);
    }

    /**
     * The bone steps match buildBonesFromPmx, with PMD's parent sentinel handled before mapping.
     */
    private static BoneBuildResult buildBonesFromPmd(List<PMDFile.Bone> srcBones) throws IOException {
        int boneCount = srcBones.size();
        int[] oldToNew = topoSortBoneOrderPmd(srcBones);
        int[] newToOld = invertPermutation(oldToNew);
        Bone[] bones = new Bone[boneCount];
        Vector3f[] globalPosByNew = new Vector3f[boneCount];

        for (int newIndex = 0; newIndex < boneCount; newIndex++) {
            int oldIndex = newToOld[newIndex];
            PMDFile.Bone src = srcBones.get(oldIndex);
            Vector3f globalPos = new Vector3f(src.x, src.y, -src.z);
            globalPosByNew[newIndex] = globalPos;

            Matrix4f offset = new Matrix4f().translation(globalPos).invert();
            Bone bone = new Bone(src.name, newIndex, offset);
            // A parent value of 0xFFFF is treated as no parent. Any other value is left to
            // mapParent's range check.
            int parentOld = (src.parent == 0xFFFF) ? -1 : src.parent;
            bone.parentIndex = mapParent(parentOld, oldToNew, boneCount);
            if (bone.parentIndex >= newIndex) {
                bone.parentIndex = -1;
            }
            Vector3f localPos;
            if (bone.parentIndex >= 0) {
                localPos = new Vector3f(globalPos).sub(globalPosByNew[bone.parentIndex]);
            } else {
                localPos = new Vector3f(globalPos);
            }
            bone.localTransform.identity().translation(localPos);
            bones[newIndex] = bone;
        }
        return new BoneBuildResult(bones, oldToNew);
    }

    /**
     * Materials take consecutive runs of faceVertexCount indices from the face index stream, in
     * material order. Each material that has at least one valid triangle becomes its own mesh. The
     * source-index arrays are collected in the same order as the meshes.
     */
    private static MeshBuildResult buildMeshesFromPmx(PMXFile pmx, int[] oldToNewBone) {
        List<PMXFile.Vertex> vertices = pmx.vertices();
        int[] indexStream = pmx.faceVertexIndices();
        List<PMXFile.Material> materials = pmx.materials();
        List<FBXMesh> out = new ArrayList<>();
        List<int[]> sourceIndicesPerMesh = new ArrayList<>();
        int offset = 0;

        for (int matIndex = 0; matIndex < materials.size(); matIndex++) {
            PMXFile.Material mat = materials.get(matIndex);
            // The range is clipped to the end of the stream. For example, a stream of 100 indices
            // with offset 90 and count 15 gives end 100 and rangeCount 10. Of those, 9 indices
            // (three triangles) are used.
            int count = Math.max(0, mat.faceVertexCount);
            int end = Math.min(indexStream.length, offset + count);
            int rangeCount = Math.max(0, end - offset);
            // Fewer than three indices cannot form a triangle. The offset still advances so the
            // next material reads from the correct position.
            if (rangeCount < 3) {
                offset = end;
                continue;
            }
            // Trailing indices that do not complete a triangle are dropped. Because offset later
            // moves to end, they are not passed on to the next material.
            rangeCount -= rangeCount % 3;

            // Capacities are sized for three output vertices per triangle: 3 floats per position
            // and normal, 2 per UV, and 4 bone slots.
            FloatArrayBuilder pos = new FloatArrayBuilder(rangeCount * 3);
            FloatArrayBuilder nrm = new FloatArrayBuilder(rangeCount * 3);
            FloatArrayBuilder uv = new FloatArrayBuilder(rangeCount * 2);
            IntArrayBuilder ids = new IntArrayBuilder(rangeCount * 4);
            FloatArrayBuilder wts = new FloatArrayBuilder(rangeCount * 4);
            IntArrayBuilder idx = new IntArrayBuilder(rangeCount);

            IntArrayBuilder source = new IntArrayBuilder(rangeCount);
            int outVertex = 0;
            for (int i = 0; i < rangeCount; i += 3) {
                int a = indexStream[offset + i];
                int b = indexStream[offset + i + 1];
                int c = indexStream[offset + i + 2];
                // A triangle with any out-of-range corner is skipped as a whole, so the output
                // stays a list of complete triangles.
                if (!validVertexIndex(a, vertices.size())
                        || !validVertexIndex(b, vertices.size())
                        || !validVertexIndex(c, vertices.size())) {
                    continue;
                }

                // Emitting the corners in c, b, a order reverses the winding. This matches the
                // mirroring caused by negating Z.
                outVertex = emitPmxVertex(c, vertices, oldToNewBone, pos, nrm, uv, ids, wts, idx, source, outVertex);
                outVertex = emitPmxVertex(b, vertices, oldToNewBone, pos, nrm, uv, ids, wts, idx, source, outVertex);
                outVertex = emitPmxVertex(a, vertices, oldToNewBone, pos, nrm, uv, ids, wts, idx, source, outVertex);
            }

            // Offset moves to the unclipped end even when every triangle was skipped.
            offset = end;
            // A material that produces no vertices adds no mesh. Mesh names and material indices
            // still use matIndex, so they can skip numbers.
            if (outVertex == 0) {
                continue;
            }
            out.add(new FBXMesh(
                    "pmx_mat_" + matIndex,
                    matIndex,
                    pos.toArray(),
                    nrm.toArray(),
                    uv.toArray(),
                    ids.toArray(),
                    wts.toArray(),
                    idx.toArray()
            ));
            sourceIndicesPerMesh.add(source.toArray());
        }

        // If nothing was produced, a single empty placeholder mesh with a matching empty source
        // array is returned. The model then always has at least one mesh.
        if (out.isEmpty()) {
            return new MeshBuildResult(
                    new FBXMesh[]{new FBXMesh("pmx_empty", 0, new float[0], new float[0], new float[0], new int[0], new float[0], new int[0])},
                    new int[][]{new int[0]}
            );
        }
        return new MeshBuildResult(out.toArray(new FBXMesh[0]), sourceIndicesPerMesh.toArray(new int[0][]));
    }

    /**
     * Splits the faces into per-material meshes exactly as buildMeshesFromPmx does, but reads PMD
     * vertices.
     */
    private static MeshBuildResult buildMeshesFromPmd(PMDFile pmd, int[] oldToNewBone) {
        List<PMDFile.Vertex> vertices = pmd.vertices();
        int[] indexStream = pmd.faceVertexIndices();
        List<PMDFile.Material> materials = pmd.materials();
        List<FBXMesh> out = new ArrayList<>();
        List<int[]> sourceIndicesPerMesh = new ArrayList<>();
        int offset = 0;

        for (int matIndex = 0; matIndex < materials.size(); matIndex++) {
            PMDFile.Material mat = materials.get(matIndex);
            int count = Math.max(0, mat.faceVertexCount);
            int end = Math.min(indexStream.length, offset + count);
            int rangeCount = Math.max(0, end - offset);
            if (rangeCount < 3) {
                offset = end;
                continue;
            }
            rangeCount -= rangeCount % 3;

            FloatArrayBuilder pos = new FloatArrayBuilder(rangeCount * 3);
            FloatArrayBuilder nrm = new FloatArrayBuilder(rangeCount * 3);
            FloatArrayBuilder uv = new FloatArrayBuilder(rangeCount * 2);
            IntArrayBuilder ids = new IntArrayBuilder(rangeCount * 4);
            FloatArrayBuilder wts = new FloatArrayBuilder(rangeCount * 4);
            IntArrayBuilder idx = new IntArrayBuilder(rangeCount);

            IntArrayBuilder source = new IntArrayBuilder(rangeCount);
            int outVertex = 0;
            for (int i = 0; i < rangeCount; i += 3) {
                int a = indexStream[offset + i];
                int b = indexStream[offset + i + 1];
                int c = indexStream[offset + i + 2];
                if (!validVertexIndex(a, vertices.size())
                        || !validVertexIndex(b, vertices.size())
                        || !validVertexIndex(c, vertices.size())) {
                    continue;
                }

                outVertex = emitPmdVertex(c, vertices, oldToNewBone, pos, nrm, uv, ids, wts, idx, source, outVertex);
                outVertex = emitPmdVertex(b, vertices, oldToNewBone, pos, nrm, uv, ids, wts, idx, source, outVertex);
                outVertex = emitPmdVertex(a, vertices, oldToNewBone, pos, nrm, uv, ids, wts, idx, source, outVertex);
            }

            offset = end;
            if (outVertex == 0) {
                continue;
            }
            out.add(new FBXMesh(
                    "pmd_mat_" + matIndex,
                    matIndex,
                    pos.toArray(),
                    nrm.toArray(),
                    uv.toArray(),
                    ids.toArray(),
                    wts.toArray(),
                    idx.toArray()
            ));
            sourceIndicesPerMesh.add(source.toArray());
        }

        if (out.isEmpty()) {
            return new MeshBuildResult(
                    new FBXMesh[]{new FBXMesh("pmd_empty", 0, new float[0], new float[0], new float[0], new int[0], new float[0], new int[0])},
                    new int[][]{new int[0]}
            );
        }
        return new MeshBuildResult(out.toArray(new FBXMesh[0]), sourceIndicesPerMesh.toArray(new int[0][]));
    }

    /**
     * Appends one output vertex for source vertex srcIndex to every parallel builder and returns
     * the incremented output counter. Vertices are never shared between triangles.
     */
    private static int emitPmxVertex(
            int srcIndex,
            List<PMXFile.Vertex> vertices,
            int[] oldToNewBone,
            FloatArrayBuilder pos,
            FloatArrayBuilder nrm,
            FloatArrayBuilder uv,
            IntArrayBuilder ids,
            FloatArrayBuilder wts,
            IntArrayBuilder idx,
            IntArrayBuilder source,
            int outVertex
    ) {
        PMXFile.Vertex v = vertices.get(srcIndex);
        pos.add(v.px);
        pos.add(v.py);
        pos.add(-v.pz);

        Vector3f nn = new Vector3f(v.nx, v.ny, -v.nz);
        // Normals whose squared length is at most 1e-12 cannot be normalized reliably, so they are
        // replaced with +Y.
        if (nn.lengthSquared() > 0.000000000001f) {
            nn.normalize();
        } else {
            nn.set(0f, 1f, 0f);
        }
        nrm.add(nn.x);
        nrm.add(nn.y);
        nrm.add(nn.z);

        uv.add(v.u);
        // Flips the V coordinate. For example, v = 0.25 is stored as 0.75.
        uv.add(1f - v.v);

        // Unused slots stay at id -1 and weight 0, which normalizeWeights then ignores.
        int[] mappedIds = new int[]{-1, -1, -1, -1};
        float[] mappedWeights = new float[]{0f, 0f, 0f, 0f};
        mapPmxWeights(v, oldToNewBone, mappedIds, mappedWeights);
        normalizeWeights(mappedIds, mappedWeights);
        for (int k = 0; k < 4; k++) {
            ids.add(mappedIds[k]);
            wts.add(mappedWeights[k]);
        }
        // Because every corner is a new vertex, the index buffer is just 0, 1, 2 and so on.
        idx.add(outVertex);
        source.add(srcIndex);
        return outVertex + 1;
    }

    /**
     * Appends one output vertex like emitPmxVertex, but the weights come from PMD's two-bone
     * blend.
     */
    private static int emitPmdVertex(
            int srcIndex,
            List<PMDFile.Vertex> vertices,
            int[] oldToNewBone,
            FloatArrayBuilder pos,
            FloatArrayBuilder nrm,
            FloatArrayBuilder uv,
            IntArrayBuilder ids,
            FloatArrayBuilder wts,
            IntArrayBuilder idx,
            IntArrayBuilder source,
            int outVertex
    ) {
        PMDFile.Vertex v = vertices.get(srcIndex);
        pos.add(v.px);
        pos.add(v.py);
        pos.add(-v.pz);

        Vector3f nn = new Vector3f(v.nx, v.ny, -v.nz);
        if (nn.lengthSquared() > 0.000000000001f) {
            nn.normalize();
        } else {
            nn.set(0f, 1f, 0f);
        }
        nrm.add(nn.x);
        nrm.add(nn.y);
        nrm.add(nn.z);

        uv.add(v.u);
        uv.add(1f - v.v);

        int[] mappedIds = new int[]{-1, -1, -1, -1};
        float[] mappedWeights = new float[]{0f, 0f, 0f, 0f};

        int b0 = mapBoneIndex(v.bone0, oldToNewBone);
        int b1 = mapBoneIndex(v.bone1, oldToNewBone);
        // The two weights are complementary and are not clamped. Any negative part is dropped by
        // normalizeWeights. For example, 1.25 gives w1 = -0.25, which is zeroed, and w0 then
        // normalizes to 1.
        float w0 = v.boneWeight;
        float w1 = 1f - w0;
        mappedIds[0] = b0;
        mappedIds[1] = b1;
        mappedWeights[0] = w0;
        mappedWeights[1] = w1;

        normalizeWeights(mappedIds, mappedWeights);
        for (int k = 0; k < 4; k++) {
            ids.add(mappedIds[k]);
            wts.add(mappedWeights[k]);
        }
        idx.add(outVertex);
        source.add(srcIndex);
        return outVertex + 1;
    }

    /**
     * Fills the first slots according to the vertex's weight type. Weights are raw here and are
     * normalized afterwards by the caller.
     */
    private static void mapPmxWeights(PMXFile.Vertex v, int[] oldToNewBone, int[] outIds, float[] outWeights) {
        switch (v.weightType) {
            case BDEF1 -> {
                outIds[0] = mapBoneIndex(v.boneIndices[0], oldToNewBone);
                outWeights[0] = 1f;
            }
            case BDEF2, SDEF -> {
                outIds[0] = mapBoneIndex(v.boneIndices[0], oldToNewBone);
                outIds[1] = mapBoneIndex(v.boneIndices[1], oldToNewBone);
                // Only the first weight is read. The second bone gets the remainder, so the pair
                // always sums to 1 before normalization.
                float w0 = clamp01(v.boneWeights[0]);
                outWeights[0] = w0;
                outWeights[1] = 1f - w0;
            }
            case BDEF4, QDEF -> {
                for (int i = 0; i < 4; i++) {
                    outIds[i] = mapBoneIndex(v.boneIndices[i], oldToNewBone);
                    // Four-bone weights are copied as stored. Their sum is fixed up by
                    // normalizeWeights.
                    outWeights[i] = v.boneWeights[i];
                }
            }
            // Unrecognized types leave every slot empty, so normalizeWeights binds the vertex
            // fully to bone 0.
            default -> {
                // keep defaults
            }
        }
    }

    /**
     * Zeroes any slot with a negative id, a non-finite weight or a non-positive weight, then
     * scales the rest so they sum to 1. Ids of zeroed slots are left as they are.
     */
    private static void normalizeWeights(int[] ids, float[] weights) {
        float sum = 0f;
        for (int i = 0; i < weights.length; i++) {
            if (ids[i] < 0 || !Float.isFinite(weights[i]) || weights[i] <= 0f) {
                weights[i] = 0f;
                continue;
            }
            sum += weights[i];
        }
        // With no usable weight left, all slots are cleared and the vertex is bound with weight 1
        // to bone 0.
        if (sum <= 0.00000001f) {
            for (int i = 0; i < ids.length; i++) {
                ids[i] = -1;
                weights[i] = 0f;
            }
            ids[0] = 0;
            weights[0] = 1f;
            return;
        }
        // For example, weights 0.2 and 0.2 sum to 0.4, so inv is 2.5 and both become 0.5.
        float inv = 1f / sum;
        for (int i = 0; i < weights.length; i++) {
            weights[i] *= inv;
        }
    }

    private static boolean validVertexIndex(int idx, int vertexCount) {
        return idx >= 0 && idx < vertexCount;
    }

    /**
     * Returns -1 only when there are no bones at all. Out-of-range source indices, and mapped
     * values outside the table, fall back to bone 0.
     */
    private static int mapBoneIndex(int oldIndex, int[] oldToNewBone) {
        if (oldToNewBone.length == 0) {
            return -1;
        }
        if (oldIndex < 0 || oldIndex >= oldToNewBone.length) {
            return 0;
        }
        int mapped = oldToNewBone[oldIndex];
        if (mapped < 0 || mapped >= oldToNewBone.length) {
            return 0;
        }
        return mapped;
    }

    /**
     * Returns -1 (root) for a parent index or mapped index that is out of range.
     */
    private static int mapParent(int parentOld, int[] oldToNew, int boneCount) {
        if (parentOld < 0 || parentOld >= boneCount) {
            return -1;
        }
        int mapped = oldToNew[parentOld];
        if (mapped < 0 || mapped >= boneCount) {
            return -1;
        }
        return mapped;
    }

    /**
     * Builds the reverse lookup. A slot that is still -1 marks an unfilled new index, which is
     * used to detect duplicates. Any out-of-range or repeated target raises IOException.
     */
    private static int[] invertPermutation(int[] oldToNew) throws IOException {
        int[] newToOld = new int[oldToNew.length];
        for (int i = 0; i < newToOld.length; i++) {
            newToOld[i] = -1;
        }
        for (int old = 0; old < oldToNew.length; old++) {
            int nw = oldToNew[old];
            if (nw < 0 || nw >= oldToNew.length || newToOld[nw] != -1) {
                throw new IOException("Invalid bone reorder mapping.");
            }
            newToOld[nw] = old;
        }
        return newToOld;
    }

    /**
     * A depth-first walk over parent links appends every bone after its parent. Bones are listed
     * in post-order, and that order defines the new index of each bone.
     */
    private static int[] topoSortBoneOrderPmx(List<PMXFile.Bone> bones) {
        int n = bones.size();
        int[] state = new int[n];
        int[] oldToNew = new int[n];
        for (int i = 0; i < n; i++) {
            oldToNew[i] = -1;
        }
        IntArrayBuilder order = new IntArrayBuilder(n);
        for (int i = 0; i < n; i++) {
            dfsPmx(i, bones, state, order);
        }
        int[] orderedOld = order.toArray();
        // Every source index is visited exactly once, so orderedOld contains each of 0 to n-1 once
        // and fills every oldToNew slot.
        for (int newIdx = 0; newIdx < orderedOld.length; newIdx++) {
            oldToNew[orderedOld[newIdx]] = newIdx;
        }
        return oldToNew;
    }

    /**
     * State 0 means unvisited, 1 means on the current path and 2 means finished. Recursion depth
     * grows with the length of the parent chain.
     */
    private static void dfsPmx(int i, List<PMXFile.Bone> bones, int[] state, IntArrayBuilder order) {
        if (i < 0 || i >= bones.size()) {
            return;
        }
        // Returning on state 1 stops an infinite loop when parent links form a cycle. The bone
        // that closes the cycle is then emitted before its parent.
        if (state[i] == 2 || state[i] == 1) {
            return;
        }
        state[i] = 1;
        int p = bones.get(i).parentBoneIndex;
        // Self-parents and out-of-range parents are not followed, so such bones behave as roots.
        if (p >= 0 && p < bones.size() && p != i) {
            dfsPmx(p, bones, state, order);
        }
        state[i] = 2;
        order.add(i);
    }

    /**
     * Performs the same depth-first ordering as topoSortBoneOrderPmx, using PMD parent fields.
     */
    private static int[] topoSortBoneOrderPmd(List<PMDFile.Bone> bones) {
        int n = bones.size();
        int[] state = new int[n];
        int[] oldToNew = new int[n];
        for (int i = 0; i < n; i++) {
            oldToNew[i] = -1;
        }
        IntArrayBuilder order = new IntArrayBuilder(n);
        for (int i = 0; i < n; i++) {
            dfsPmd(i, bones, state, order);
        }
        int[] orderedOld = order.toArray();
        for (int newIdx = 0; newIdx < orderedOld.length; newIdx++) {
            oldToNew[orderedOld[newIdx]] = newIdx;
        }
        return oldToNew;
    }

    private static void dfsPmd(int i, List<PMDFile.Bone> bones, int[] state, IntArrayBuilder order) {
        if (i < 0 || i >= bones.size()) {
            return;
        }
        if (state[i] == 2 || state[i] == 1) {
            return;
        }
        state[i] = 1;
        int p = bones.get(i).parent;
        // 0xFFFF marks no parent and is not followed.
        if (p != 0xFFFF && p >= 0 && p < bones.size() && p != i) {
            dfsPmd(p, bones, state, order);
        }
        state[i] = 2;
        order.add(i);
    }

    /**
     * NaN and infinities map to 0. All other values are clamped into [0, 1].
     */
    private static float clamp01(float v) {
        if (!Float.isFinite(v)) return 0f;
        if (v < 0f) return 0f;
        if (v > 1f) return 1f;
        return v;
    }

    /**
     * Holds the bones in new order, plus the map used to translate source bone indices.
     */
    private record BoneBuildResult(Bone[] bones, int[] oldToNewBone) {
    }

    /**
     * The meshes and their source-index arrays are kept at the same positions.
     */
    private record MeshBuildResult(FBXMesh[] meshes, int[][] meshSourceVertexIndices) {
    }

    /**
     * Growable float buffer with a minimum capacity of 8. It avoids boxing while vertex attributes
     * are collected.
     */
    private static final class FloatArrayBuilder {
        private float[] data;
        private int size;

        FloatArrayBuilder(int initialCapacity) {
            data = new float[Math.max(8, initialCapacity)];
            size = 0;
        }

        void add(float v) {
            ensure(1);
            data[size++] = v;
        }

        /**
         * Returns a copy trimmed to exactly size elements. Later adds do not affect it.
         */
        float[] toArray() {
            float[] out = new float[size];
            System.arraycopy(data, 0, out, 0, size);
            return out;
        }

        private void ensure(int add) {
            int req = size + add;
            if (req <= data.length) {
                return;
            }
            // Capacity at least doubles, so repeated single adds take amortized constant time.
            int next = Math.max(req, data.length * 2);
            float[] n = new float[next];
            System.arraycopy(data, 0, n, 0, size);
            data = n;
        }
    }

    /**
     * Growable int buffer that follows the same capacity and copy rules as FloatArrayBuilder.
     */
    private static final class IntArrayBuilder {
        private int[] data;
        private int size;

        IntArrayBuilder(int initialCapacity) {
            data = new int[Math.max(8, initialCapacity)];
            size = 0;
        }

        void add(int v) {
            ensure(1);
            data[size++] = v;
        }

        int[] toArray() {
            int[] out = new int[size];
            System.arraycopy(data, 0, out, 0, size);
            return out;
        }

        private void ensure(int add) {
            int req = size + add;
            if (req <= data.length) {
                return;
            }
            int next = Math.max(req, data.length * 2);
            int[] n = new int[next];
            System.arraycopy(data, 0, n, 0, size);
            data = n;
        }
    }
}
