/*
 * Bundles what is needed to use one loaded block preset: its id, model, per-state animation lists,
 * MMD entries, transition profiles, MMD runtime, config and folder.
 */
package com.jaltevia.customs.fbxmoffler.preset.block;

import com.jaltevia.customs.fbxmoffler.animation.AnimationTransitionProfile;
import com.jaltevia.customs.fbxmoffler.animation.MmdStateAnimationEntry;
import com.jaltevia.customs.fbxmoffler.animation.StateAnimationEntry;
import com.jaltevia.customs.fbxmoffler.animation.block.BlockAnimationState;
import com.jaltevia.customs.fbxmoffler.core.FBXModel;
import com.jaltevia.customs.fbxmoffler.mmd.MmdRuntimeBundle;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/**
 * The preset manager builds one only once a preset's load status is LOADED, so its parts come from
 * a completed load.
 */
public record ActiveBlockPreset(
        String id,
        FBXModel model,
        Map<BlockAnimationState, List<StateAnimationEntry>> stateAnimations,
        Map<BlockAnimationState, List<MmdStateAnimationEntry>> mmdStateAnimations,
        Map<BlockAnimationState, AnimationTransitionProfile> stateTransitions,
        MmdRuntimeBundle mmdRuntime,
        BlockPresetConfig config,
        Path folder) {
}
