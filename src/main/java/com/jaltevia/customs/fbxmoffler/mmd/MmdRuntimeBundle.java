/*
 * Loads a PMX or PMD model and keeps untouched per-mesh copies of its positions, normals, UVs and
 * bone attributes, then rewrites a separate set of deformed meshes whenever the pose changes. load
 * builds the bundle and deforms it once, and evaluate drives a VMD clip through the model before
 * deforming again. CPU mode blends each vertex by bone skin matrices plus morph offsets and
 * installs identity bone attributes. GPU mode writes morphed but unskinned positions and restores
 * the source bone attributes. Public mutators share the instance lock, and callers poll
 * consumeGpuSkinningGeometryDirty to learn when the deformed arrays changed.
 */
package com.jaltevia.customs.fbxmoffler.mmd;

import com.jaltevia.customs.fbxmoffler.FBXMoffler;
import com.jaltevia.customs.fbxmoffler.core.Bone;
import com.jaltevia.customs.fbxmoffler.core.FBXMesh;
import com.jaltevia.customs.fbxmoffler.core.FBXModel;
import com.jaltevia.customs.fbxmoffler.util.AssetFormatSupport;

import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.joml.Matrix4f;

public final class MmdRuntimeBundle {
    private final MMDModel mmdModel;
    private final FBXMesh[] deformedMeshes;
    private final float[][] sourceVertices;
    private final float[][] sourceNormals;
    private final float[][] sourceUvs;
    private final int[][] sourceBoneIds;
    private final float[][] sourceBoneWeights;
    private final int[][] identityBoneIds;
    private final float[][] identityBoneWeights;
    /**
     * Per mesh, maps each mesh vertex to a model-level vertex index used to look up morph offsets;
     * it can be shorter than the mesh list, so reads check bounds.
     */
    private final int[][] sourceVertexIndices;
    /**
     * Keyed by normalized absolute path, so one file loads only once; animationsByName is keyed by
     * file name without extension.
     */
    private final Map<String, VMDAnimation> animationsByPath = new LinkedHashMap<>();
    private final Map<String, VMDAnimation> animationsByName = new LinkedHashMap<>();
    /**
     * Starts true, so setFlipUv(true) does nothing until a false call has run first.
     */
    private boolean uvFlipped = true;
    /**
     * False matches the identity attributes the constructor installs in the deformed meshes.
     */
    private boolean useSourceSkinningAttributes = false;
    private boolean gpuSkinningGeometryDirty = true;
    /**
     * Starts true so the first GPU pass is not skipped as unchanged.
     */
    private boolean lastGpuSkinningHadMorph = true;

    private MmdRuntimeBundle(MMDModel mmdModel) {
        this.mmdModel = mmdModel;
        var model = mmdModel.baseModel();
        // A null model or mesh array gives zero meshes, and every per-mesh array is then empty.
        int meshCount = model == null || model.meshes == null ? 0 : model.meshes.length;
        this.deformedMeshes = new FBXMesh[meshCount];
        this.sourceVertices = new float[meshCount][];
        this.sourceNormals = new float[meshCount][];
        this.sourceUvs = new float[meshCount][];
        this.sourceBoneIds = new int[meshCount][];
        this.sourceBoneWeights = new float[meshCount][];
        this.identityBoneIds = new int[meshCount][];
        this.identityBoneWeights = new float[meshCount][];
        this.sourceVertexIndices = mmdModel.meshSourceVertexIndices();
        for (int i = 0; i < meshCount; i++) {
            FBXMesh mesh = model.meshes[i];
            sourceVertices[i] = mesh.vertices == null ? new float[0] : mesh.vertices.clone();
            sourceNormals[i] = mesh.normals == null ? new float[0] : mesh.normals.clone();
            sourceUvs[i] = mesh.texCoords == null ? new float[0] : mesh.texCoords.clone();
            sourceBoneIds[i] = mesh.boneIds == null ? new int[0] : mesh.boneIds.clone();
            sourceBoneWeights[i] = mesh.boneWeights == null ? new float[0] : mesh.boneWeights.clone();
            int vertexCount = mesh.vertexCount();
            // Identity skinning: every vertex fully bound to bone 0, used when vertices are already skinned on the CPU.
            int[] ids = new int[vertexCount * 4];
            float[] weights = new float[vertexCount * 4];
            for (int v = 0; v < vertexCount; v++) {
                weights[v * 4] = 1.0f;
            }
            // The deformed mesh receives the original arrays while the identity slots keep clones,
            // so in-place overwrites of the deformed bone arrays never alter the identity data.
            identityBoneIds[i] = ids.clone();
            identityBoneWeights[i] = weights.clone();
            // Deformed positions and normals start zeroed at the source sizes; load fills them
            // through deformCurrentPose.
            deformedMeshes[i] = new FBXMesh(mesh.name, mesh.materialIndex,
                    new float[sourceVertices[i].length],
                    new float[sourceNormals[i].length],
                    sourceUvs[i].clone(),
                    ids,
                    weights,
                    mesh.indices == null ? new int[0] : mesh.indices.clone());
        }
    }

    public static MmdRuntimeBundle load(Path modelPath) throws IOException {
        if (modelPath == null) {
            throw new IOException("Model path is null.");
        }
        // The extension is compared with its leading dot; any other extension fails with an
        // IOException.
        String ext = AssetFormatSupport.extensionOf(modelPath.getFileName().toString());
        MMDModel mmdModel;
        if (".pmx".equals(ext)) {
            mmdModel = PMXModel.load(PMXFile.read(modelPath));
        } else if (".pmd".equals(ext)) {
            mmdModel = PMDModel.load(PMDFile.read(modelPath));
        } else {
            throw new IOException("Unsupported MMD model format for runtime bundle: " + modelPath.getFileName());
        }
        MmdRuntimeBundle bundle = new MmdRuntimeBundle(mmdModel);
        // Deforms once so the deformed meshes hold the rest pose instead of zeros.
        bundle.deformCurrentPose();
        FBXMoffler.LOGGER.info("[FBXMoffler] MMD runtime ready: model='{}', meshes={}, bones={}",
                modelPath.getFileName(),
                bundle.deformedMeshes.length,
                bundle.baseModel().bones.length);
        return bundle;
    }

    public MMDModel model() {
        return mmdModel;
    }

    public FBXModel baseModel() {
        return mmdModel.baseModel();
    }

    public FBXMesh[] deformedMeshes() {
        return deformedMeshes;
    }

    /**
     * Replaces V with 1 - V in the base model, source and deformed UVs together so all three stay
     * consistent. A V of 0.25 becomes 0.75, and a second flip restores it. Non-finite V becomes 0.
     */
    public synchronized void setFlipUv(boolean flipUv) {
        if (uvFlipped == flipUv) {
            return;
        }
        FBXModel base = baseModel();
        if (base != null && base.meshes != null) {
            for (FBXMesh mesh : base.meshes) {
                if (mesh != null) {
                    flipUvArray(mesh.texCoords);
                }
            }
        }
        for (float[] srcUv : sourceUvs) {
            flipUvArray(srcUv);
        }
        for (FBXMesh mesh : deformedMeshes) {
            if (mesh != null) {
                flipUvArray(mesh.texCoords);
            }
        }
        uvFlipped = flipUv;
    }

    /**
     * Returns an unmodifiable snapshot; Map.copyOf does not keep insertion order.
     */
    public synchronized Map<String, VMDAnimation> animations() {
        return Map.copyOf(animationsByName);
    }

    public synchronized VMDAnimation loadAnimation(Path path) throws IOException {
        // Normalizing the absolute path makes different spellings of the same file share one
        // cached clip.
        String key = path.toAbsolutePath().normalize().toString();
        VMDAnimation cached = animationsByPath.get(key);
        if (cached != null) {
            return cached;
        }
        VMDFile file = VMDFile.read(path);
        VMDAnimation clip = new VMDAnimation(file);
        clip.create(mmdModel);
        clip.add(file);
        animationsByPath.put(key, clip);
        // Two files with the same base name in different folders both stay cached by path, but the
        // later one replaces the earlier one in the by-name map.
        animationsByName.put(resolveClipName(path), clip);
        FBXMoffler.LOGGER.info("[FBXMoffler] MMD clip loaded: '{}', motions={}, morphs={}, ikKeys={}, durationTicks={}",
                path.getFileName(),
                file.motions().size(),
                file.morphs().size(),
                file.iks().size(),
                clip.durationTicks());
        return clip;
    }

    /**
     * Null or blank names give null; other names need an exact, case-sensitive match with a file
     * name minus its extension.
     */
    public synchronized VMDAnimation findAnimationByName(String name) {
        if (name == null || name.isBlank()) {
            return null;
        }
        return animationsByName.get(name);
    }

    /**
     * A null clip leaves the pose untouched. Otherwise the tick time narrows to float, the model
     * updates, and the result is always skinned on the CPU.
     */
    public synchronized void evaluate(VMDAnimation animation, double timeTicks, boolean lockInPlace) {
        if (animation == null) {
            return;
        }
        mmdModel.updateAllAnimation(animation, (float) timeTicks, 0.0f, lockInPlace);
        deformCurrentPose();
    }

    public synchronized void setClothingSimulationEnabled(boolean enabled) {
        mmdModel.setClothingSimulationEnabled(enabled);
    }

    public synchronized boolean isClothingSimulationEnabled() {
        return mmdModel.isClothingSimulationEnabled();
    }

    /**
     * Read-and-clear: each change is reported to one caller only once.
     */
    public synchronized boolean consumeGpuSkinningGeometryDirty() {
        boolean dirty = gpuSkinningGeometryDirty;
        gpuSkinningGeometryDirty = false;
        return dirty;
    }

    public synchronized void deformCurrentPose() {
        deformCurrentPoseInternal(true);
    }

    public synchronized void deformCurrentPoseForGpuSkinning() {
        deformCurrentPoseInternal(false);
    }

    private void deformCurrentPoseInternal(boolean cpuSkinning) {
        // Set first and cleared only by the unchanged-GPU shortcut below.
        gpuSkinningGeometryDirty = true;
        boolean wasUsingSourceSkinningAttributes = useSourceSkinningAttributes;
        // CPU mode installs identity bone attributes and GPU mode installs the source ones. The
        // earlier mode is saved beforehand for the skip test.
        setSkinningAttributeMode(!cpuSkinning);
        FBXModel model = baseModel();
        Bone[] bones = model.bones;
        float[] morphPos = mmdModel.morphPositionOffsets();
        float[] morphUv = mmdModel.morphUvOffsets();
        // A model without bones skips CPU skinning even in CPU mode and falls through to the
        // unskinned copy below.
        if (cpuSkinning && bones.length != 0) {
            for (int i = 0; i < deformedMeshes.length; i++) {
                FBXMesh dst = deformedMeshes[i];
                float[] srcV = sourceVertices[i];
                float[] srcN = sourceNormals[i];
                int[] srcIds = sourceBoneIds[i];
                float[] srcW = sourceBoneWeights[i];
                float[] outV = dst.vertices;
                float[] outN = dst.normals;
                float[] outUv = dst.texCoords;
                float[] srcUv = sourceUvs[i];
                int[] srcMap = i < sourceVertexIndices.length ? sourceVertexIndices[i] : null;
                int vertexCount = dst.vertexCount();
                for (int v = 0; v < vertexCount; v++) {
                    int v3 = v * 3;
                    int v4 = v * 4;
                    int v2 = v * 2;
                    float x = srcV[v3];
                    float y = srcV[v3 + 1];
                    float z = srcV[v3 + 2];
                    // Vertices without a mapped source index get no morph offset. Morph positions
                    // use stride 3, so source index 5 reads offsets 15 to 17.
                    int sourceIndex = srcMap != null && v < srcMap.length ? srcMap[v] : -1;
                    int mp = sourceIndex * 3;
                    if (sourceIndex >= 0 && mp + 2 < morphPos.length) {
                        x += morphPos[mp];
                        y += morphPos[mp + 1];
                        z += morphPos[mp + 2];
                    }
                    // A mesh without normals uses (0, 1, 0) as its input normal.
                    float nx = srcN.length >= v3 + 3 ? srcN[v3] : 0.0f;
                    float ny = srcN.length >= v3 + 3 ? srcN[v3 + 1] : 1.0f;
                    float nz = srcN.length >= v3 + 3 ? srcN[v3 + 2] : 0.0f;
                    float sumX = 0.0f;
                    float sumY = 0.0f;
                    float sumZ = 0.0f;
                    float sumNx = 0.0f;
                    float sumNy = 0.0f;
                    float sumNz = 0.0f;
                    float totalWeight = 0.0f;
                    for (int s = 0; s < 4; s++) {
                        // Up to four influences per vertex. Slots past either array, with
                        // non-finite or non-positive weights, are skipped. Out-of-range bone
                        // indices fall back to bone 0.
                        if (v4 + s >= srcW.length || v4 + s >= srcIds.length) {
                            continue;
                        }
                        float weight = srcW[v4 + s];
                        if (!Float.isFinite(weight) || weight <= 0.0f) {
                            continue;
                        }
                        int boneIndex = srcIds[v4 + s];
                        if (boneIndex < 0 || boneIndex >= bones.length) {
                            boneIndex = 0;
                        }
                        Matrix4f m = bones[boneIndex].skinMatrix;
                        // JOML matrices are column-major, so m30..m32 hold the translation.
                        // Normals use only the 3x3 part.
                        float tx = m.m00() * x + m.m10() * y + m.m20() * z + m.m30();
                        float ty = m.m01() * x + m.m11() * y + m.m21() * z + m.m31();
                        float tz = m.m02() * x + m.m12() * y + m.m22() * z + m.m32();
                        float tnx = m.m00() * nx + m.m10() * ny + m.m20() * nz;
                        float tny = m.m01() * nx + m.m11() * ny + m.m21() * nz;
                        float tnz = m.m02() * nx + m.m12() * ny + m.m22() * nz;
                        sumX += tx * weight;
                        sumY += ty * weight;
                        sumZ += tz * weight;
                        sumNx += tnx * weight;
                        sumNy += tny * weight;
                        sumNz += tnz * weight;
                        totalWeight += weight;
                    }
                    // With no usable weight the vertex keeps its morphed rest position and source
                    // normal.
                    if (totalWeight <= 1.0e-6f) {
                        outV[v3] = x;
                        outV[v3 + 1] = y;
                        outV[v3 + 2] = z;
                        outN[v3] = nx;
                        outN[v3 + 1] = ny;
                        outN[v3 + 2] = nz;
                    } else {
                        // Dividing by the summed weight yields a true average even when weights do
                        // not sum to 1. Weights 0.6 and 0.2 total 0.8, so the bones contribute 75%
                        // and 25%.
                        float inv = 1.0f / totalWeight;
                        outV[v3] = sumX * inv;
                        outV[v3 + 1] = sumY * inv;
                        outV[v3 + 2] = sumZ * inv;
                        float nnx = sumNx * inv;
                        float nny = sumNy * inv;
                        float nnz = sumNz * inv;
                        float len2 = nnx * nnx + nny * nny + nnz * nnz;
                        // Blended normals are renormalized, and a near-zero result falls back to
                        // (0, 1, 0).
                        if (len2 > 1.0e-8f) {
                            float invLen = (float) (1.0 / Math.sqrt(len2));
                            nnx *= invLen;
                            nny *= invLen;
                            nnz *= invLen;
                        } else {
                            nnx = 0.0f;
                            nny = 1.0f;
                            nnz = 0.0f;
                        }
                        outN[v3] = nnx;
                        outN[v3 + 1] = nny;
                        outN[v3 + 2] = nnz;
                    }
                    // UV morphs use stride 4 and only the first two components. Source index 5
                    // reads offsets 20 and 21.
                    if (v2 + 1 < outUv.length && v2 + 1 < srcUv.length) {
                        float uu = srcUv[v2];
                        float vv = srcUv[v2 + 1];
                        int up = sourceIndex * 4;
                        if (sourceIndex >= 0 && up + 1 < morphUv.length) {
                            uu += morphUv[up];
                            vv += morphUv[up + 1];
                        }
                        outUv[v2] = uu;
                        outUv[v2 + 1] = vv;
                    }
                }
            }
            // Forces the next GPU pass to rewrite geometry, because the CPU output is skinned.
            lastGpuSkinningHadMorph = true;
            return;
        }
        // The GPU pass can skip all work only when no morph is active now, the source attributes
        // were already installed, and the previous GPU pass also had no morph.
        boolean hasActiveMorphWeights = !cpuSkinning && hasActiveMorphWeights();
        // Geometry is already the unmorphed source from the previous GPU pass, so nothing needs re-uploading.
        if (!cpuSkinning && !hasActiveMorphWeights && wasUsingSourceSkinningAttributes && !lastGpuSkinningHadMorph) {
            gpuSkinningGeometryDirty = false;
            return;
        }
        // Writes rest positions plus morph offsets without skinning. Normals and UVs are copied
        // only when the source and deformed lengths match.
        for (int i = 0; i < deformedMeshes.length; i++) {
            float[] srcV = sourceVertices[i];
            float[] outV = deformedMeshes[i].vertices;
            int[] srcMap = i < sourceVertexIndices.length ? sourceVertexIndices[i] : null;
            int vertexCount = deformedMeshes[i].vertexCount();
            for (int v = 0; v < vertexCount; v++) {
                int v3 = v * 3;
                outV[v3] = srcV[v3];
                outV[v3 + 1] = srcV[v3 + 1];
                outV[v3 + 2] = srcV[v3 + 2];
                int sourceIndex = srcMap != null && v < srcMap.length ? srcMap[v] : -1;
                int p = sourceIndex * 3;
                if (sourceIndex >= 0 && p + 2 < morphPos.length) {
                    outV[v3] += morphPos[p];
                    outV[v3 + 1] += morphPos[p + 1];
                    outV[v3 + 2] += morphPos[p + 2];
                }
            }
            if (sourceNormals[i].length == deformedMeshes[i].normals.length) {
                System.arraycopy(sourceNormals[i], 0, deformedMeshes[i].normals, 0, sourceNormals[i].length);
            }
            if (sourceUvs[i].length == deformedMeshes[i].texCoords.length) {
                System.arraycopy(sourceUvs[i], 0, deformedMeshes[i].texCoords, 0, sourceUvs[i].length);
                if (srcMap != null) {
                    float[] outUv = deformedMeshes[i].texCoords;
                    for (int v = 0; v < deformedMeshes[i].vertexCount(); v++) {
                        int sourceIndex = v < srcMap.length ? srcMap[v] : -1;
                        int p = sourceIndex * 4;
                        int v2 = v * 2;
                        if (sourceIndex >= 0 && p + 1 < morphUv.length && v2 + 1 < outUv.length) {
                            outUv[v2] += morphUv[p];
                            outUv[v2 + 1] += morphUv[p + 1];
                        }
                    }
                }
            }
        }
        // Recorded so the next GPU pass can tell whether stale morphed geometry needs resetting.
        if (!cpuSkinning) {
            lastGpuSkinningHadMorph = hasActiveMorphWeights;
        } else {
            lastGpuSkinningHadMorph = true;
        }
    }

    /**
     * True when any non-null morph has a finite weight whose magnitude exceeds 1e-5.
     */
    private boolean hasActiveMorphWeights() {
        for (MMDMorph morph : mmdModel.morphs()) {
            if (morph == null) {
                continue;
            }
            float weight = morph.getWeight();
            if (Float.isFinite(weight) && Math.abs(weight) > 1.0e-5f) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies into the deformed meshes' existing arrays, and only where lengths match, so the array
     * references never change.
     */
    private void setSkinningAttributeMode(boolean sourceSkinningAttributes) {
        if (useSourceSkinningAttributes == sourceSkinningAttributes) {
            return;
        }
        for (int i = 0; i < deformedMeshes.length; i++) {
            FBXMesh dst = deformedMeshes[i];
            int[] targetIds = sourceSkinningAttributes ? sourceBoneIds[i] : identityBoneIds[i];
            float[] targetWeights = sourceSkinningAttributes ? sourceBoneWeights[i] : identityBoneWeights[i];
            if (targetIds.length == dst.boneIds.length) {
                System.arraycopy(targetIds, 0, dst.boneIds, 0, targetIds.length);
            }
            if (targetWeights.length == dst.boneWeights.length) {
                System.arraycopy(targetWeights, 0, dst.boneWeights, 0, targetWeights.length);
            }
        }
        useSourceSkinningAttributes = sourceSkinningAttributes;
    }

    /**
     * "dance.vmd" gives "dance" and "a.b.vmd" gives "a.b". A name whose only dot is first, such as
     * ".vmd", stays whole.
     */
    private static String resolveClipName(Path path) {
        String filename = path.getFileName().toString();
        int dot = filename.lastIndexOf('.');
        return dot > 0 ? filename.substring(0, dot) : filename;
    }

    /**
     * Returns "config" when the property is unset or blank. Otherwise it returns "system:" plus
     * the trimmed, lowercased value, so " Legacy " gives "system:legacy".
     */
    public static String describeModeForLogs() {
        String raw = System.getProperty("fbxmoffler.mmd.runtime", "").trim().toLowerCase(Locale.ROOT);
        if (raw.isEmpty()) {
            return "config";
        }
        return "system:" + raw;
    }

    private static void flipUvArray(float[] uv) {
        if (uv == null) {
            return;
        }
        // Only odd indices (the V of each UV pair) change.
        for (int i = 1; i < uv.length; i += 2) {
            float v = uv[i];
            uv[i] = Float.isFinite(v) ? 1.0f - v : 0.0f;
        }
    }
}
