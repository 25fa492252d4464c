/*
 * Decides which loading pipeline a model or block preset uses. Any file that AssetFormatSupport
 * recognizes as an MMD model goes through the SABA path and any other file through ASSIMP, and
 * both preset types follow the same rule.
 */
package com.jaltevia.customs.fbxmoffler.mmd;

import com.jaltevia.customs.fbxmoffler.preset.ModelPresetConfig;
import com.jaltevia.customs.fbxmoffler.preset.block.BlockPresetConfig;
import com.jaltevia.customs.fbxmoffler.util.AssetFormatSupport;

import java.util.Locale;

public final class MmdRuntimeModeResolver {
    public static final String PROPERTY_NAME = "fbxmoffler.mmd.runtime";

    private static final String MODE_LEGACY = "legacy";
    private static final String MODE_SABA_NO_PHYSICS = "saba_no_physics";
    private static final boolean FORCE_SABA_FOR_MMD = true;

    private MmdRuntimeModeResolver() {
    }

    /**
     * Returns true exactly when the file is an MMD model file; the result depends on nothing else.
     */
    public static boolean useSabaNoPhysics(String modelFile, ModelPresetConfig.MmdRuntimeMode configuredMode) {
        if (!AssetFormatSupport.isMmdModelFile(modelFile)) {
            return false;
        }
        return true;
    }

    public static boolean useSabaNoPhysics(String modelFile, BlockPresetConfig.MmdRuntimeMode configuredMode) {
        if (!AssetFormatSupport.isMmdModelFile(modelFile)) {
            return false;
        }
        return true;
    }

    /**
     * Gives "SABA" for MMD model files and "ASSIMP" otherwise.
     */
    public static String pipelineLabel(String modelFile, ModelPresetConfig.MmdRuntimeMode configuredMode) {
        return useSabaNoPhysics(modelFile, configuredMode) ? "SABA" : "ASSIMP";
    }

    public static String pipelineLabel(String modelFile, BlockPresetConfig.MmdRuntimeMode configuredMode) {
        return useSabaNoPhysics(modelFile, configuredMode) ? "SABA" : "ASSIMP";
    }

    public static boolean isForceSabaForMmdEnabled() {
        return FORCE_SABA_FOR_MMD;
    }

    /**
     * Gives the trimmed, lowercased system property value, or an empty string when it is unset.
     */
    private static String systemOverride() {
        String raw = System.getProperty(PROPERTY_NAME, "");
        if (raw == null) {
            return "";
        }
        return raw.trim().toLowerCase(Locale.ROOT);
    }
}
