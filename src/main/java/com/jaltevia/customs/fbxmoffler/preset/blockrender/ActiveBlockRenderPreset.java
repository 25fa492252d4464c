package com.jaltevia.customs.fbxmoffler.preset.blockrender;

import com.jaltevia.customs.fbxmoffler.core.FBXModel;

import java.nio.file.Path;

/**
 * Active blockrender preset entry.
 */
public record ActiveBlockRenderPreset(
        String id,
        FBXModel model,
        BlockRenderPresetConfig config,
        Path folder) {
}
