/*
 * Normalizes LOD stage lists for model and block presets and picks the stage for a viewing
 * distance. The sanitize methods copy each raw stage into a new object with a clamped distance, a
 * clamped triangle percent, an upper-case LOD id and a RUNTIME mode when none is set. A null or
 * empty input becomes one default stage, and index 0 is then forced to LOD0 starting at 0. The
 * select methods return the index of the stage with the largest start not beyond the distance. The
 * model and block paths repeat the same steps for their own config types.
 */
package com.jaltevia.customs.fbxmoffler.lod;

import com.jaltevia.customs.fbxmoffler.preset.ModelPresetConfig;
import com.jaltevia.customs.fbxmoffler.preset.block.BlockPresetConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class LodConfigSanitizer {

    /**
     * Clamp range for trianglePercent; the floor keeps at least 1 percent of the triangles.
     */
    private static final float MIN_TRIANGLE_PERCENT = 1f;
    private static final float MAX_TRIANGLE_PERCENT = 100f;

    private LodConfigSanitizer() {
    }

    /**
     * The result is never empty. Null entries keep their position, so ids still follow indexes,
     * and get only a fallback id while their other fields keep the LodStageConfig defaults.
     */
    public static List<ModelPresetConfig.LodStageConfig> sanitizeModelStages(List<ModelPresetConfig.LodStageConfig> raw) {
        List<ModelPresetConfig.LodStageConfig> out = new ArrayList<>();
        if (raw != null) {
            for (int i = 0; i < raw.size(); i++) {
                out.add(sanitizeModelStage(raw.get(i), i));
            }
        }
        if (out.isEmpty()) {
            out.add(defaultModelStage(0));
        }
        // Overwrites the caller's first stage with id LOD0 and start 0, so every non-negative
        // distance has a stage to select.
        ensureModelLod0(out);
        return out;
    }

    /**
     * Block counterpart of sanitizeModelStages with the same rules.
     */
    public static List<BlockPresetConfig.LodStageConfig> sanitizeBlockStages(List<BlockPresetConfig.LodStageConfig> raw) {
        List<BlockPresetConfig.LodStageConfig> out = new ArrayList<>();
        if (raw != null) {
            for (int i = 0; i < raw.size(); i++) {
                out.add(sanitizeBlockStage(raw.get(i), i));
            }
        }
        if (out.isEmpty()) {
            out.add(defaultBlockStage(0));
        }
        ensureBlockLod0(out);
        return out;
    }

    /**
     * Picks the largest start not exceeding the distance, and the list need not be sorted; with
     * starts 0, 16 and 32, a distance of 20 gives index 1. Null entries are skipped, and 0 is
     * returned when the list is null, empty or has no match.
     */
    public static int selectModelStageIndex(List<ModelPresetConfig.LodStageConfig> stages, float distanceBlocks) {
        if (stages == null || stages.isEmpty()) {
            return 0;
        }
        // NaN, infinite and negative distances count as 0, so only stages starting at 0 can match
        // them.
        float safeDistance = sanitizeDistance(distanceBlocks);
        int selected = 0;
        // Starting below zero lets a stage at 0 be taken; the >= test makes the later index win a
        // tie, so two stages at 16 with a distance of 20 give the second.
        float selectedDist = -1f;
        for (int i = 0; i < stages.size(); i++) {
            ModelPresetConfig.LodStageConfig stage = stages.get(i);
            if (stage == null) {
                continue;
            }
            // Starts are cleaned again here because the list may not have passed through
            // sanitizeModelStages.
            float start = sanitizeDistance(stage.startDistanceBlocks);
            if (start <= safeDistance && start >= selectedDist) {
                selected = i;
                selectedDist = start;
            }
        }
        return selected;
    }

    /**
     * Block counterpart of selectModelStageIndex with the same tie and fallback rules.
     */
    public static int selectBlockStageIndex(List<BlockPresetConfig.LodStageConfig> stages, float distanceBlocks) {
        if (stages == null || stages.isEmpty()) {
            return 0;
        }
        float safeDistance = sanitizeDistance(distanceBlocks);
        int selected = 0;
        float selectedDist = -1f;
        for (int i = 0; i < stages.size(); i++) {
            BlockPresetConfig.LodStageConfig stage = stages.get(i);
            if (stage == null) {
                continue;
            }
            float start = sanitizeDistance(stage.startDistanceBlocks);
            if (start <= safeDistance && start >= selectedDist) {
                selected = i;
                selectedDist = start;
            }
        }
        return selected;
    }

    /**
     * Builds a new object, so src is never edited; index is used only for the fallback id.
     */
    private static ModelPresetConfig.LodStageConfig sanitizeModelStage(ModelPresetConfig.LodStageConfig src, int index) {
        ModelPresetConfig.LodStageConfig out = new ModelPresetConfig.LodStageConfig();
        if (src == null) {
            out.id = defaultStageId(index);
            return out;
        }
        out.id = sanitizeStageId(src.id, index);
        out.startDistanceBlocks = sanitizeDistance(src.startDistanceBlocks);
        out.trianglePercent = sanitizeTrianglePercent(src.trianglePercent);
        out.mode = src.mode == null ? ModelPresetConfig.LodMode.RUNTIME : src.mode;
        return out;
    }

    private static BlockPresetConfig.LodStageConfig sanitizeBlockStage(BlockPresetConfig.LodStageConfig src, int index) {
        BlockPresetConfig.LodStageConfig out = new BlockPresetConfig.LodStageConfig();
        if (src == null) {
            out.id = defaultStageId(index);
            return out;
        }
        out.id = sanitizeStageId(src.id, index);
        out.startDistanceBlocks = sanitizeDistance(src.startDistanceBlocks);
        out.trianglePercent = sanitizeTrianglePercent(src.trianglePercent);
        out.mode = src.mode == null ? BlockPresetConfig.LodMode.RUNTIME : src.mode;
        return out;
    }

    /**
     * Edits the first stage in place but keeps its trianglePercent, so LOD0 need not be at 100
     * percent.
     */
    private static void ensureModelLod0(List<ModelPresetConfig.LodStageConfig> stages) {
        if (stages.isEmpty()) {
            stages.add(defaultModelStage(0));
            return;
        }
        ModelPresetConfig.LodStageConfig lod0 = stages.get(0);
        if (lod0 == null) {
            lod0 = defaultModelStage(0);
            stages.set(0, lod0);
        }
        lod0.id = "LOD0";
        lod0.startDistanceBlocks = 0f;
        if (lod0.mode == null) {
            lod0.mode = ModelPresetConfig.LodMode.RUNTIME;
        }
    }

    private static void ensureBlockLod0(List<BlockPresetConfig.LodStageConfig> stages) {
        if (stages.isEmpty()) {
            stages.add(defaultBlockStage(0));
            return;
        }
        BlockPresetConfig.LodStageConfig lod0 = stages.get(0);
        if (lod0 == null) {
            lod0 = defaultBlockStage(0);
            stages.set(0, lod0);
        }
        lod0.id = "LOD0";
        lod0.startDistanceBlocks = 0f;
        if (lod0.mode == null) {
            lod0.mode = BlockPresetConfig.LodMode.RUNTIME;
        }
    }

    private static ModelPresetConfig.LodStageConfig defaultModelStage(int index) {
        ModelPresetConfig.LodStageConfig out = new ModelPresetConfig.LodStageConfig();
        out.id = defaultStageId(index);
        // Index 0 gets full detail at distance 0; later indexes are spaced 16 blocks apart at half
        // the triangles, so index 2 starts at 32 with 50 percent.
        out.startDistanceBlocks = index <= 0 ? 0f : 16f * index;
        out.trianglePercent = index <= 0 ? 100f : 50f;
        out.mode = ModelPresetConfig.LodMode.RUNTIME;
        return out;
    }

    private static BlockPresetConfig.LodStageConfig defaultBlockStage(int index) {
        BlockPresetConfig.LodStageConfig out = new BlockPresetConfig.LodStageConfig();
        out.id = defaultStageId(index);
        out.startDistanceBlocks = index <= 0 ? 0f : 16f * index;
        out.trianglePercent = index <= 0 ? 100f : 50f;
        out.mode = BlockPresetConfig.LodMode.RUNTIME;
        return out;
    }

    /**
     * Trimmed, upper-cased ids keep their text when they start with LOD, so " lod_far " becomes
     * LOD_FAR. Any other id is replaced, so "near" at index 2 becomes LOD2. Duplicate ids are
     * kept.
     */
    private static String sanitizeStageId(String raw, int index) {
        String v = raw == null ? "" : raw.trim();
        if (v.isEmpty()) {
            return defaultStageId(index);
        }
        String up = v.toUpperCase(Locale.ROOT);
        if (up.startsWith("LOD")) {
            return up;
        }
        return "LOD" + Math.max(index, 0);
    }

    private static String defaultStageId(int index) {
        return "LOD" + Math.max(index, 0);
    }

    /**
     * For example, -5 gives 0 and 12.5 stays 12.5.
     */
    public static float sanitizeDistance(float v) {
        if (!Float.isFinite(v) || v < 0f) {
            return 0f;
        }
        return v;
    }

    /**
     * Non-finite values fall back to full detail instead of a bound, so -Infinity gives 100 while
     * -3 gives 1 and 250 gives 100.
     */
    public static float sanitizeTrianglePercent(float v) {
        if (!Float.isFinite(v)) {
            return 100f;
        }
        if (v < MIN_TRIANGLE_PERCENT) {
            return MIN_TRIANGLE_PERCENT;
        }
        if (v > MAX_TRIANGLE_PERCENT) {
            return MAX_TRIANGLE_PERCENT;
        }
        return v;
    }
}
