package com.jaltevia.customs.fbxmoffler.animation;

import java.util.List;

/**
 * A clip chain that plays on one particular state change, fromState to toState, before the
 * target state's own clips take over.
 */
public record DirectedTransitionAnimationEntry(
    AnimationState fromState,
    AnimationState toState,
    List<StateAnimationEntry> chain,
    TransitionExitInstruction exitInstruction,
    float exitNormalizedTime
) {
    /** Clamp an exit time to [0, 1]; NaN and infinities give 1.0, the end of the clip. */
    public static float sanitizeNormalizedTime(float value) {
        if (!Float.isFinite(value)) return 1.0f;
        if (value < 0.0f) return 0.0f;
        if (value > 1.0f) return 1.0f;
        return value;
    }
}
