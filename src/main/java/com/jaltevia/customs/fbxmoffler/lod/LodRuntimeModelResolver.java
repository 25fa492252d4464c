/*
 * Picks the model to draw for a preset at a given distance. Each resolve overload sanitizes the
 * LOD stages, writes them back into the config and selects a stage. Stage 0 or a near-full
 * percentage returns the base model; otherwise the result is a static variant loaded from the
 * preset folder or a runtime-simplified copy. Results are memoised in concurrent maps under keys
 * that start with the preset id, so evictPreset can drop them by prefix. presetFolders remembers
 * each static preset's folder, so warning keys starting with that folder can be cleared too.
 */
package com.jaltevia.customs.fbxmoffler.lod;

import com.jaltevia.customs.fbxmoffler.FBXMoffler;
import com.jaltevia.customs.fbxmoffler.core.FBXMesh;
import com.jaltevia.customs.fbxmoffler.core.FBXModel;
import com.jaltevia.customs.fbxmoffler.preset.ModelPresetConfig;
import com.jaltevia.customs.fbxmoffler.preset.block.BlockPresetConfig;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class LodRuntimeModelResolver {
    /**
     * The fallback paths key on the bare preset id; the other paths use a key naming the stage and
     * variant.
     */
    public record Resolved(FBXModel model, String cacheKey) {
    }

    private final Map<String, FBXModel> runtimeCache = new ConcurrentHashMap<>();
    private final Map<String, FBXModel> staticCache = new ConcurrentHashMap<>();
    /**
     * Holds folder|file|stage keys, so each failing static variant is logged only once.
     */
    private final Set<String> warnedMissingStatic = ConcurrentHashMap.newKeySet();
    private final Map<String, Path> presetFolders = new ConcurrentHashMap<>();

    public Resolved resolve(
            String presetId,
            FBXModel baseModel,
            ModelPresetConfig config,
            Path presetFolder,
            float distanceBlocks
    ) {
        // Without all three inputs, LOD selection is skipped and the base model is returned under
        // the preset id alone.
        if (baseModel == null || config == null || presetFolder == null) {
            return new Resolved(baseModel, presetId);
        }

        List<ModelPresetConfig.LodStageConfig> stages = LodConfigSanitizer.sanitizeModelStages(config.lodStages);
        // The sanitized list replaces the config's own, so later calls start from the cleaned
        // stages.
        config.lodStages = stages;
        int stageIndex = LodConfigSanitizer.selectModelStageIndex(stages, distanceBlocks);
        if (stageIndex < 0 || stageIndex >= stages.size()) {
            return new Resolved(baseModel, presetId);
        }

        String variantSuffix = buildVariantSuffix(baseModel, config.flipUv);
        ModelPresetConfig.LodStageConfig stage = stages.get(stageIndex);
        float pct = LodConfigSanitizer.sanitizeTrianglePercent(stage.trianglePercent);
        // Stage 0 and near-full stages share one lod0 key and reuse the base model without caching
        // a copy.
        if (stageIndex == 0 || pct >= 99.999F) {
            return new Resolved(baseModel, presetId + "|lod0" + variantSuffix);
        }

        if (stage.mode == ModelPresetConfig.LodMode.STATIC) {
            if (presetId != null) {
                presetFolders.put(presetId, presetFolder);
            }
            // For example, preset "tree" at stage 2 with UVs unflipped gives tree|lod2|s|m<id>|f0.
            String key = presetId + "|lod" + stageIndex + "|s" + variantSuffix;
            // computeIfAbsent stores nothing for a null result, so a failed static load is
            // attempted again on later calls and falls through to the runtime path meanwhile.
            FBXModel cached = staticCache.computeIfAbsent(key, ignored ->
                    loadStaticModel(baseModel, config.modelFile, presetFolder, stageIndex));
            if (cached != null) {
                return new Resolved(cached, key);
            }
        }

        // The percent is kept to hundredths: 37.5 becomes 3750, so a changed stage percentage gets
        // its own cache entry.
        String key = presetId + "|lod" + stageIndex + "|r|" + Math.round(pct * 100.0F) + variantSuffix;
        FBXModel generated = runtimeCache.computeIfAbsent(key, ignored -> buildRuntimeModel(baseModel, pct));
        return new Resolved(generated != null ? generated : baseModel, key);
    }

    /**
     * Follows the same steps as the model-preset overload, using block preset stage types.
     */
    public Resolved resolve(
            String presetId,
            FBXModel baseModel,
            BlockPresetConfig config,
            Path presetFolder,
            float distanceBlocks
    ) {
        if (baseModel == null || config == null || presetFolder == null) {
            return new Resolved(baseModel, presetId);
        }

        List<BlockPresetConfig.LodStageConfig> stages = LodConfigSanitizer.sanitizeBlockStages(config.lodStages);
        config.lodStages = stages;
        int stageIndex = LodConfigSanitizer.selectBlockStageIndex(stages, distanceBlocks);
        if (stageIndex < 0 || stageIndex >= stages.size()) {
            return new Resolved(baseModel, presetId);
        }

        String variantSuffix = buildVariantSuffix(baseModel, config.flipUv);
        BlockPresetConfig.LodStageConfig stage = stages.get(stageIndex);
        float pct = LodConfigSanitizer.sanitizeTrianglePercent(stage.trianglePercent);
        if (stageIndex == 0 || pct >= 99.999F) {
            return new Resolved(baseModel, presetId + "|lod0" + variantSuffix);
        }

        if (stage.mode == BlockPresetConfig.LodMode.STATIC) {
            if (presetId != null) {
                presetFolders.put(presetId, presetFolder);
            }
            String key = presetId + "|lod" + stageIndex + "|s" + variantSuffix;
            FBXModel cached = staticCache.computeIfAbsent(key, ignored ->
                    loadStaticModel(baseModel, config.modelFile, presetFolder, stageIndex));
            if (cached != null) {
                return new Resolved(cached, key);
            }
        }

        String key = presetId + "|lod" + stageIndex + "|r|" + Math.round(pct * 100.0F) + variantSuffix;
        FBXModel generated = runtimeCache.computeIfAbsent(key, ignored -> buildRuntimeModel(baseModel, pct));
        return new Resolved(generated != null ? generated : baseModel, key);
    }

    public void evictPreset(String presetId) {
        if (presetId == null || presetId.isBlank()) {
            return;
        }
        // The trailing '|' keeps evicting "tree" from touching keys of "tree2".
        runtimeCache.keySet().removeIf(k -> k.startsWith(presetId + "|"));
        staticCache.keySet().removeIf(k -> k.startsWith(presetId + "|"));
        Path folder = presetFolders.remove(presetId);
        if (folder != null) {
            String warnPrefix = folder + "|";
            warnedMissingStatic.removeIf(k -> k.startsWith(warnPrefix));
        }
    }

    public void clear() {
        runtimeCache.clear();
        staticCache.clear();
        warnedMissingStatic.clear();
        presetFolders.clear();
    }

    /**
     * Copies bones, animations and the global transform from the base model. Any exception is
     * logged once per folder, file and stage, then turned into null.
     */
    private FBXModel loadStaticModel(FBXModel baseModel, String modelFile, Path presetFolder, int stageIndex) {
        try {
            FBXMesh[] meshes = LodVariantStore.loadVariant(presetFolder, modelFile, stageIndex);
            if (meshes == null || meshes.length == 0) {
                return null;
            }
            return new FBXModel(
                    baseModel.name + "_lod" + stageIndex,
                    meshes,
                    baseModel.bones,
                    baseModel.animations,
                    baseModel.globalInverseTransform
            );
        } catch (Exception ex) {
            // Warn only once per variant; the caller falls back to the runtime-simplified model.
            String warnKey = presetFolder + "|" + modelFile + "|" + stageIndex;
            if (warnedMissingStatic.add(warnKey)) {
                FBXMoffler.LOGGER.warn(
                        "[FBXMoffler] Static LOD variant missing/invalid for '{}' stage {} ({}). Falling back to runtime simplification.",
                        modelFile,
                        stageIndex,
                        ex.getMessage()
                );
            }
            return null;
        }
    }

    /**
     * Reuses the base model's skeleton and animations, so only mesh data differs from the base.
     */
    private static FBXModel buildRuntimeModel(FBXModel baseModel, float trianglePercent) {
        FBXMesh[] meshes = LodMeshSimplifier.simplifyMeshes(baseModel.meshes, trianglePercent);
        return new FBXModel(
                baseModel.name + "_lod_runtime",
                meshes,
                baseModel.bones,
                baseModel.animations,
                baseModel.globalInverseTransform
        );
    }

    // Ties cache keys to the specific base model instance and UV flip setting.
    private static String buildVariantSuffix(FBXModel baseModel, boolean flipUv) {
        // The identity hash is written in base 36, e.g. 255 becomes "73". A new base model
        // instance therefore gets fresh keys rather than reusing variants built from an earlier
        // one.
        int modelRev = baseModel == null ? 0 : System.identityHashCode(baseModel);
        return "|m" + Integer.toUnsignedString(modelRev, 36) + "|f" + (flipUv ? "1" : "0");
    }
}
