package com.jaltevia.customs.fbxmoffler.render;

import com.jaltevia.customs.fbxmoffler.FBXMoffler;
import com.jaltevia.customs.fbxmoffler.core.FBXMesh;
import com.jaltevia.customs.fbxmoffler.mmd.MmdRuntimeBundle;
import com.jaltevia.customs.fbxmoffler.mmd.PMDFile;
import com.jaltevia.customs.fbxmoffler.mmd.PMDModel;
import com.jaltevia.customs.fbxmoffler.mmd.PMXFile;
import com.jaltevia.customs.fbxmoffler.mmd.PMXModel;
import com.jaltevia.customs.fbxmoffler.mmd.PMXRuntimeData;
import com.jaltevia.customs.fbxmoffler.util.AssetFormatSupport;
import com.mojang.blaze3d.platform.NativeImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class ModelThumbnailRenderer {
    /**
     * Per-material states for one thumbnail, plus the NativeImages this set must release. Callers
     * own the set and must call close() even when loading failed partway.
     */
    private static final class MmdMaterialSet {
        final Map<Integer, MmdMaterialState> byMaterial = new HashMap<>();
        final List<NativeImage> owned = new ArrayList<>();

        MmdMaterialState stateForMaterial(int materialIndex) {
            // Returns null for any material index that got no state.
            return byMaterial.get(materialIndex);
        }

        void close() {
            for (NativeImage image : owned) {
                // Each close is isolated so one failing image does not stop the rest from being
                // released.
                try {
                    image.close();
                } catch (Exception ignored) {
                }
            }
            // Clearing both collections makes a second close() do nothing, since no image is
            // visited twice.
            owned.clear();
            byMaterial.clear();
        }
    }

    private static final class SphereToken {
        /**
         * Shared "no sphere" value: no texture reference and mode 0.
         */
        static final SphereToken NONE = new SphereToken(null, 0);
        final String textureRef;
        final int mode;

        SphereToken(String textureRef, int mode) {
            this.textureRef = textureRef;
            this.mode = mode;
        }
    }

    /**
     * Returns an empty map for a missing folder, a blank name, an extension other than .pmx/.pmd,
     * a missing file or any read failure. The empty result is immutable.
     */
    private static Map<Integer, List<String>> loadMmdMaterialTextureCandidates(Path folder, String modelFile) {
        if (folder == null || modelFile == null || modelFile.isBlank()) {
            return Map.of();
        }
        String ext = AssetFormatSupport.extensionOf(modelFile);
        if (!".pmx".equals(ext) && !".pmd".equals(ext)) {
            return Map.of();
        }
        Path modelPath = folder.resolve(modelFile).normalize();
        if (!Files.isRegularFile(modelPath)) {
            return Map.of();
        }
        try {
            if (".pmx".equals(ext)) {
                return buildPmxMaterialTextureCandidates(PMXFile.read(modelPath));
            }
            return buildPmdMaterialTextureCandidates(PMDFile.read(modelPath));
        } catch (Throwable t) {
            FBXMoffler.LOGGER.warn("[FBXMoffler] Failed to read MMD texture refs for thumbnail '{}': {}",
                    modelPath.getFileName(), t.getMessage());
            return Map.of();
        }
    }

    private static Map<Integer, List<String>> buildPmxMaterialTextureCandidates(PMXFile file) {
        if (file == null) {
            return Map.of();
        }
        List<String> textures = file.textures();
        List<PMXFile.Material> materials = file.materials();
        // Decides once for the whole model whether any material carries its own toon. Only when
        // none does are the built-in toon fallbacks appended to every material.
        boolean hasToonFromModel = false;
        for (PMXFile.Material mat : materials) {
            if (mat == null) {
                continue;
            }
            if (mat.toonMode == 0 && pickTextureEntry(textures, mat.toonTextureIndex) != null) {
                hasToonFromModel = true;
                break;
            }
            // With toon mode 1, the index selects a shared toon only when it is in 0..9; other
            // values do not count as a toon.
            if (mat.toonMode == 1 && mat.toonTextureIndex >= 0 && mat.toonTextureIndex < 10) {
                hasToonFromModel = true;
                break;
            }
        }
        Map<Integer, List<String>> out = new HashMap<>();
        for (int matIndex = 0; matIndex < materials.size(); matIndex++) {
            PMXFile.Material mat = materials.get(matIndex);
            if (mat == null) {
                continue;
            }
            // Candidate order is main texture, sphere texture, the material's toon, then the
            // model-wide fallbacks.
            List<String> ordered = new ArrayList<>();
            addCandidate(ordered, pickTextureEntry(textures, mat.textureIndex));
            addCandidate(ordered, pickTextureEntry(textures, mat.sphereTextureIndex));
            if (mat.toonMode == 0) {
                addCandidate(ordered, pickTextureEntry(textures, mat.toonTextureIndex));
            } else if (mat.toonMode == 1 && mat.toonTextureIndex >= 0 && mat.toonTextureIndex < 10) {
                addHardcodedToonCandidates(ordered, mat.toonTextureIndex);
            }
            if (!hasToonFromModel) {
                addHardcodedToonFallbacks(ordered, -1);
            }
            // Materials with no candidates are left out, so lookups for them yield null rather
            // than an empty list.
            if (!ordered.isEmpty()) {
                out.put(matIndex, ordered);
            }
        }
        return out;
    }

    private static Map<Integer, List<String>> buildPmdMaterialTextureCandidates(PMDFile file) {
        if (file == null) {
            return Map.of();
        }
        List<PMDFile.Material> materials = file.materials();
        List<String> toonTextureNames = file.toonTextureNames();
        boolean hasToonFromModel = false;
        for (PMDFile.Material mat : materials) {
            // A toon counts only if its index is inside toonTextureNames and the name there is not
            // blank.
            if (mat == null || mat.toonIndex < 0 || mat.toonIndex >= toonTextureNames.size()) {
                continue;
            }
            String toon = toonTextureNames.get(mat.toonIndex);
            if (toon != null && !toon.isBlank()) {
                hasToonFromModel = true;
                break;
            }
        }
        Map<Integer, List<String>> out = new HashMap<>();
        for (int matIndex = 0; matIndex < materials.size(); matIndex++) {
            PMDFile.Material mat = materials.get(matIndex);
            if (mat == null) {
                continue;
            }
            List<String> ordered = new ArrayList<>();
            // In PMD, the main texture and the sphere reference are both taken from the single
            // textureName field.
            addCandidate(ordered, firstPmdTextureToken(mat.textureName));
            SphereToken sphere = parsePmdSphereToken(mat.textureName);
            addCandidate(ordered, sphere.textureRef);
            if (mat.toonIndex >= 0 && mat.toonIndex < toonTextureNames.size()) {
                addCandidate(ordered, toonTextureNames.get(mat.toonIndex));
            }
            if (!hasToonFromModel) {
                addHardcodedToonFallbacks(ordered, -1);
            }
            if (!ordered.isEmpty()) {
                out.put(matIndex, ordered);
            }
        }
        return out;
    }

    private static MmdMaterialSet loadMmdMaterialSet(Path folder, String modelFile, Map<String, String> overrides) {
        MmdMaterialSet out = new MmdMaterialSet();
        // Unlike the other loaders, this one also requires the folder itself to be a directory.
        if (folder == null || modelFile == null || modelFile.isBlank() || !Files.isDirectory(folder)) {
            return out;
        }
        String ext = AssetFormatSupport.extensionOf(modelFile);
        if (!".pmx".equals(ext) && !".pmd".equals(ext)) {
            return out;
        }
        Path modelPath = folder.resolve(modelFile).normalize();
        if (!Files.isRegularFile(modelPath)) {
            return out;
        }
        // The cache lives for this one model load and is shared by all of its materials.
        Map<Path, NativeImage> pathCache = new HashMap<>();
        Path modelFolder = resolveModelFolder(modelPath);
        try {
            if (".pmx".equals(ext)) {
                buildPmxMmdMaterialSet(out, folder, modelFolder, PMXFile.read(modelPath), overrides, pathCache);
            } else {
                buildPmdMmdMaterialSet(out, folder, modelFolder, PMDFile.read(modelPath), overrides, pathCache);
            }
        } catch (Throwable t) {
            FBXMoffler.LOGGER.warn("[FBXMoffler] Could not load MMD thumbnail material set for '{}': {}",
                    modelPath.getFileName(), t.getMessage());
        }
        return out;
    }

    private static MmdRuntimeBundle loadMmdRuntimeForThumbnail(Path folder, String modelFile, boolean flipUv) {
        if (folder == null || modelFile == null || modelFile.isBlank()) {
            return null;
        }
        String ext = AssetFormatSupport.extensionOf(modelFile);
        if (!".pmx".equals(ext) && !".pmd".equals(ext)) {
            return null;
        }
        Path modelPath = folder.resolve(modelFile).normalize();
        if (!Files.isRegularFile(modelPath)) {
            return null;
        }
        try {
            MmdRuntimeBundle runtime = MmdRuntimeBundle.load(modelPath);
            // UV flipping is set before the pose is deformed for GPU skinning. Any failure yields
            // null, so callers must handle a null runtime.
            runtime.setFlipUv(flipUv);
            runtime.deformCurrentPoseForGpuSkinning();
            return runtime;
        } catch (Throwable t) {
            FBXMoffler.LOGGER.warn("[FBXMoffler] Could not load MMD runtime for thumbnail '{}': {}",
                    modelPath.getFileName(), t.getMessage());
            return null;
        }
    }

    private static PlayerMmdMaterialState buildPlayerMmdMaterialState(MmdRuntimeBundle runtime, FBXMesh[] sourceMeshes) {
        if (runtime == null || runtime.model() == null) {
            return null;
        }
        String modelPathKey = safeModelPathKey(runtime);
        // At least 1 even with no meshes, so every state has one or more material slots.
        int fallbackMaterialCount = estimateMaterialCount(sourceMeshes);
        if (runtime.model() instanceof PMXModel pmxModel) {
            return buildPlayerMmdMaterialStateFromPmx(pmxModel, modelPathKey, fallbackMaterialCount);
        }
        if (runtime.model() instanceof PMDModel pmdModel) {
            return buildPlayerMmdMaterialStateFromPmd(pmdModel, modelPathKey, fallbackMaterialCount);
        }
        return PlayerMmdMaterialState.empty(modelPathKey, Math.max(1, fallbackMaterialCount));
    }

    private static PlayerMmdMaterialState buildPlayerMmdMaterialStateFromPmx(
            PMXModel pmxModel,
            String modelPathKey,
            int fallbackMaterialCount
    ) {
        PMXFile file = pmxModel.sourceFile();
        if (file == null) {
            return PlayerMmdMaterialState.empty(modelPathKey, Math.max(1, fallbackMaterialCount));
        }
        // Arrays are sized to cover both mesh material indices and file materials. Example: meshes
        // reference up to index 4 (estimate 5) and the file has 3 materials, so the count is 5.
        // Slots 3 and 4 keep their defaults.
        int materialCount = Math.max(Math.max(1, fallbackMaterialCount), file.materials().size());
        int[] sphereModes = new int[materialCount];
        int[] sphereTextureIds = new int[materialCount];
        // Diffuse and edge color use 4 floats per material and specular and ambient use 3.
        // Example: material 2 has diffuse at 8..11 and specular at 6..8.
        float[] baseDiffuse = new float[materialCount * 4];
        float[] baseSpecular = new float[materialCount * 3];
        float[] baseAmbient = new float[materialCount * 3];
        float[] baseReflection = new float[materialCount];
        float[] edgeColor = new float[materialCount * 4];
        float[] edgeSize = new float[materialCount];
        boolean[] twoSidedFlags = new boolean[materialCount];
        boolean[] edgeEnabledFlags = new boolean[materialCount];
        boolean[] trianglePrimitiveFlags = new boolean[materialCount];
        initializeDefaultMaterialProperties(materialCount, baseDiffuse, baseSpecular, baseAmbient, baseReflection, edgeColor, edgeSize, twoSidedFlags, edgeEnabledFlags, trianglePrimitiveFlags);
        // Keyed by path so each file is loaded once. Insertion order fixes the order of the
        // texture-id array passed to the state.
        Map<Path, Integer> loadedTextureCache = new LinkedHashMap<>();
        Path modelFolder = resolveModelFolder(file.path());
        List<String> textures = file.textures();
        List<PMXFile.Material> materials = file.materials();
        for (int i = 0; i < materials.size(); i++) {
            PMXFile.Material mat = materials.get(i);
            if (mat == null) {
                continue;
            }

            sphereModes[i] = sanitizeSphereMode(mat.sphereMode);
            String sphereRef = pickTextureEntry(textures, mat.sphereTextureIndex);
            Path resolvedSphere = resolveTextureReferenceNearModel(modelFolder, sphereRef);
            sphereTextureIds[i] = loadTextureResolved(resolvedSphere, loadedTextureCache);

            // drawMode is a bit set. Bits 0x02, 0x04, 0x08 and 0x20 are only logged and not
            // stored.
            boolean twoSide = hasMaterialDrawFlag(mat.drawMode, 0x01);
            boolean groundShadow = hasMaterialDrawFlag(mat.drawMode, 0x02);
            boolean selfShadowMap = hasMaterialDrawFlag(mat.drawMode, 0x04);
            boolean selfShadow = hasMaterialDrawFlag(mat.drawMode, 0x08);
            boolean edgeOn = hasMaterialDrawFlag(mat.drawMode, 0x10);
            boolean vColor = hasMaterialDrawFlag(mat.drawMode, 0x20);
            boolean drawPoint = hasMaterialDrawFlag(mat.drawMode, 0x40);
            boolean drawLine = hasMaterialDrawFlag(mat.drawMode, 0x80);
            // Triangles are assumed unless the point or line bit is set.
            boolean drawTri = !drawPoint && !drawLine;
            boolean syncDiffAmb = approx3(mat.diffuseR, mat.diffuseG, mat.diffuseB, mat.ambientR, mat.ambientG, mat.ambientB);

            int rgbaBase = i * 4;
            int rgbBase = i * 3;
            baseDiffuse[rgbaBase] = clamp01(mat.diffuseR);
            baseDiffuse[rgbaBase + 1] = clamp01(mat.diffuseG);
            baseDiffuse[rgbaBase + 2] = clamp01(mat.diffuseB);
            baseDiffuse[rgbaBase + 3] = clamp01(mat.diffuseAlpha);
            baseSpecular[rgbBase] = clamp01(mat.specularR);
            baseSpecular[rgbBase + 1] = clamp01(mat.specularG);
            baseSpecular[rgbBase + 2] = clamp01(mat.specularB);
            // finiteOrDefault supplies 16.0 as the default, and the reflection exponent is then
            // floored at 1.0.
            baseReflection[i] = Math.max(1.0f, finiteOrDefault(mat.reflection, 16.0f));
            baseAmbient[rgbBase] = clamp01(mat.ambientR);
            baseAmbient[rgbBase + 1] = clamp01(mat.ambientG);
            baseAmbient[rgbBase + 2] = clamp01(mat.ambientB);
            edgeColor[rgbaBase] = clamp01(mat.edgeColorR);
            edgeColor[rgbaBase + 1] = clamp01(mat.edgeColorG);
            edgeColor[rgbaBase + 2] = clamp01(mat.edgeColorB);
            edgeColor[rgbaBase + 3] = clamp01(mat.edgeColorA);
            edgeSize[i] = Math.max(0.0f, finiteOrDefault(mat.edgeSize, 0.0f));
            twoSidedFlags[i] = twoSide;
            trianglePrimitiveFlags[i] = drawTri;
            // Edges draw only for triangle materials with the edge bit, positive size and positive
            // clamped alpha. Example: edgeOn with alpha 0 is disabled.
            edgeEnabledFlags[i] = edgeOn && drawTri && edgeSize[i] > 0.0f && edgeColor[rgbaBase + 3] > 0.0f;

            // The logs print the raw file values, so they can differ from the clamped values
            // stored above.
            FBXMoffler.LOGGER.info(
                    "[FBXMoffler] PMX material[{}] '{}' flags: 2-SIDE={} G-SHAD={} S-MAP={} S-SHAD={} V-Color={} Tri={} EdgeOn={} EdgeSize={} EdgeColor=({},{},{},{}) alpha={}",
                    i,
                    mat.name == null || mat.name.isBlank() ? ("material#" + i) : mat.name,
                    twoSide,
                    groundShadow,
                    selfShadowMap,
                    selfShadow,
                    vColor,
                    drawTri,
                    edgeOn,
                    String.format(Locale.ROOT, "%.3f", mat.edgeSize),
                    String.format(Locale.ROOT, "%.3f", mat.edgeColorR),
                    String.format(Locale.ROOT, "%.3f", mat.edgeColorG),
                    String.format(Locale.ROOT, "%.3f", mat.edgeColorB),
                    String.format(Locale.ROOT, "%.3f", mat.edgeColorA),
                    String.format(Locale.ROOT, "%.3f", mat.diffuseAlpha)
            );
            FBXMoffler.LOGGER.info(
                    "[FBXMoffler] PMX material[{}] color: Diffuse=({},{},{}) Opaque={} Specular=({},{},{}) Reflection={} Ambient=({},{},{}) SyncDiffAmb={}",
                    i,
                    String.format(Locale.ROOT, "%.3f", mat.diffuseR),
                    String.format(Locale.ROOT, "%.3f", mat.diffuseG),
                    String.format(Locale.ROOT, "%.3f", mat.diffuseB),
                    String.format(Locale.ROOT, "%.3f", mat.diffuseAlpha),
                    String.format(Locale.ROOT, "%.3f", mat.specularR),
                    String.format(Locale.ROOT, "%.3f", mat.specularG),
                    String.format(Locale.ROOT, "%.3f", mat.specularB),
                    String.format(Locale.ROOT, "%.3f", mat.reflection),
                    String.format(Locale.ROOT, "%.3f", mat.ambientR),
                    String.format(Locale.ROOT, "%.3f", mat.ambientG),
                    String.format(Locale.ROOT, "%.3f", mat.ambientB),
                    syncDiffAmb
            );

            if (sphereRef != null && !sphereRef.isBlank()) {
                FBXMoffler.LOGGER.info(
                        "[FBXMoffler] PMX material[{}] sphere found: mode={} ref='{}' resolved='{}' texId={} primitive={}",
                        i,
                        sphereModes[i],
                        sphereRef,
                        resolvedSphere == null ? "none" : resolvedSphere.getFileName(),
                        sphereTextureIds[i],
                        drawPoint ? "POINT" : (drawLine ? "LINE" : "TRI")
                );
            } else if (sphereModes[i] > 0) {
                FBXMoffler.LOGGER.info(
                        "[FBXMoffler] PMX material[{}] sphere mode={} but no sphere texture ref",
                        i,
                        sphereModes[i]
                );
            }
        }

        List<MaterialMorphBinding> bindings = new ArrayList<>();
        PMXRuntimeData runtimeData = pmxModel.runtimeData();
        if (runtimeData != null) {
            List<PMXRuntimeData.Morph> morphs = runtimeData.morphs();
            for (int morphIndex = 0; morphIndex < morphs.size(); morphIndex++) {
                PMXRuntimeData.Morph morph = morphs.get(morphIndex);
                // Morphs without material entries are skipped, but morphIndex stays the position
                // in the full morph list.
                if (morph == null || morph.materialMorph.isEmpty()) {
                    continue;
                }
                List<MaterialMorphOperation> operations = new ArrayList<>();
                for (PMXRuntimeData.MaterialMorph mm : morph.materialMorph) {
                    // Entries for which from() returns null are dropped. A morph whose entries are
                    // all dropped gets no binding.
                    MaterialMorphOperation op = MaterialMorphOperation.from(mm, materialCount);
                    if (op != null) {
                        operations.add(op);
                    }
                }
                if (!operations.isEmpty()) {
                    bindings.add(new MaterialMorphBinding(morphIndex, safeMorphName(morph.name, morphIndex), operations.toArray(new MaterialMorphOperation[0])));
                }
            }
        }
        if (bindings.isEmpty()) {
            FBXMoffler.LOGGER.info("[FBXMoffler] PMX material morphs found: model='{}' none", file.path().getFileName());
        } else {
            // This total only feeds the log line.
            int totalOps = 0;
            for (MaterialMorphBinding b : bindings) {
                if (b != null && b.operations != null) {
                    totalOps += b.operations.length;
                }
            }
            FBXMoffler.LOGGER.info(
                    "[FBXMoffler] PMX material morphs found: model='{}' bindings={} operations={}",
                    file.path().getFileName(),
                    bindings.size(),
                    totalOps
            );
            for (MaterialMorphBinding b : bindings) {
                if (b == null) {
                    continue;
                }
                FBXMoffler.LOGGER.info(
                        "[FBXMoffler]   materialMorph idx={} name='{}' ops={} targets={}",
                        b.morphIndex,
                        b.morphName,
                        b.operations.length,
                        summarizeMorphTargets(b.operations)
                );
            }
        }

        return new PlayerMmdMaterialState(
                modelPathKey,
                materialCount,
                sphereModes,
                sphereTextureIds,
                baseDiffuse,
                baseSpecular,
                baseAmbient,
                baseReflection,
                edgeColor,
                edgeSize,
                twoSidedFlags,
                edgeEnabledFlags,
                trianglePrimitiveFlags,
                bindings.toArray(new MaterialMorphBinding[0]),
                loadedTextureCache.values().stream().mapToInt(Integer::intValue).toArray()
        );
    }

    private static PlayerMmdMaterialState buildPlayerMmdMaterialStateFromPmd(
            PMDModel pmdModel,
            String modelPathKey,
            int fallbackMaterialCount
    ) {
        PMDFile file = pmdModel.sourceFile();
        if (file == null) {
            return PlayerMmdMaterialState.empty(modelPathKey, Math.max(1, fallbackMaterialCount));
        }
        int materialCount = Math.max(Math.max(1, fallbackMaterialCount), file.materials().size());
        int[] sphereModes = new int[materialCount];
        int[] sphereTextureIds = new int[materialCount];
        float[] baseDiffuse = new float[materialCount * 4];
        float[] baseSpecular = new float[materialCount * 3];
        float[] baseAmbient = new float[materialCount * 3];
        float[] baseReflection = new float[materialCount];
        float[] edgeColor = new float[materialCount * 4];
        float[] edgeSize = new float[materialCount];
        boolean[] twoSidedFlags = new boolean[materialCount];
        boolean[] edgeEnabledFlags = new boolean[materialCount];
        boolean[] trianglePrimitiveFlags = new boolean[materialCount];
        initializeDefaultMaterialProperties(materialCount, baseDiffuse, baseSpecular, baseAmbient, baseReflection, edgeColor, edgeSize, twoSidedFlags, edgeEnabledFlags, trianglePrimitiveFlags);
        Map<Path, Integer> loadedTextureCache = new LinkedHashMap<>();
        Path modelFolder = resolveModelFolder(file.path());
        List<PMDFile.Material> materials = file.materials();
        // For PMD only the sphere mode and sphere texture are filled in. Every other property
        // keeps the initialized default.
        for (int i = 0; i < materials.size(); i++) {
            PMDFile.Material mat = materials.get(i);
            if (mat == null) {
                continue;
            }
            SphereToken token = parsePmdSphereToken(mat.textureName);
            sphereModes[i] = token.mode;
            sphereTextureIds[i] = loadTextureNearModel(modelFolder, token.textureRef, loadedTextureCache);
        }
        return new PlayerMmdMaterialState(
                modelPathKey,
                materialCount,
                sphereModes,
                sphereTextureIds,
                baseDiffuse,
                baseSpecular,
                baseAmbient,
                baseReflection,
                edgeColor,
                edgeSize,
                twoSidedFlags,
                edgeEnabledFlags,
                trianglePrimitiveFlags,
                new MaterialMorphBinding[0],
                loadedTextureCache.values().stream().mapToInt(Integer::intValue).toArray()
        );
    }

    /**
     * Highest mesh materialIndex plus one, at least 1. Example: indices {0, 3, 1} give 4. A null
     * or empty array, or only negative indices, gives 1.
     */
    private static int estimateMaterialCount(FBXMesh[] meshes) {
        int max = -1;
        if (meshes != null) {
            for (FBXMesh mesh : meshes) {
                if (mesh != null && mesh.materialIndex > max) {
                    max = mesh.materialIndex;
                }
            }
        }
        return Math.max(1, max + 1);
    }

    private static final class MaterialMorphBinding {
        private final int morphIndex;
        private final String morphName;
        private final MaterialMorphOperation[] operations;

        private MaterialMorphBinding(int morphIndex, String morphName, MaterialMorphOperation[] operations) {
            this.morphIndex = morphIndex;
            // A blank or null name is replaced with "morph#" plus the index. operations is never
            // null after construction.
            this.morphName = morphName == null || morphName.isBlank() ? ("morph#" + morphIndex) : morphName;
            this.operations = operations == null ? new MaterialMorphOperation[0] : operations;
        }
    }

}
