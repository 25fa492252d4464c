package com.jaltevia.customs.fbxmoffler.preset;

import com.jaltevia.customs.fbxmoffler.animation.AnimationMapping;
import com.jaltevia.customs.fbxmoffler.animation.AnimationState;
import com.jaltevia.customs.fbxmoffler.animation.AnimationTransitionProfile;
import com.jaltevia.customs.fbxmoffler.animation.DirectedTransitionAnimationEntry;
import com.jaltevia.customs.fbxmoffler.animation.MmdStateAnimationEntry;
import com.jaltevia.customs.fbxmoffler.animation.StateAnimationEntry;
import com.jaltevia.customs.fbxmoffler.core.FBXModel;
import com.jaltevia.customs.fbxmoffler.mmd.MmdRuntimeBundle;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/**
 * Active preset runtime state.
 */
public record ActivePreset(
        String id,
        FBXModel model,
        AnimationMapping animationMapping,
        Map<AnimationState, List<StateAnimationEntry>> stateAnimations,
        Map<AnimationState, List<MmdStateAnimationEntry>> mmdStateAnimations,
        Map<AnimationState, Boolean> lockInPlaceMap,
        Map<AnimationState, AnimationTransitionProfile> stateTransitions,
        Map<AnimationState, String> stateBakedSimulationFiles,
        Map<String, DirectedTransitionAnimationEntry> directedTransitionAnimations,
        Map<AnimationState, ModelPresetConfig.AdditiveStateConfig> additiveStateConfigs,
        MmdRuntimeBundle mmdRuntime,
        ModelPresetConfig config,
        ModelPresetConfig.ItemHoldingConfig itemHolding,
        Path folder
) {
}
