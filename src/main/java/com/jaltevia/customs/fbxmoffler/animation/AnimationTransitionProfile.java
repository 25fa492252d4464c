package com.jaltevia.customs.fbxmoffler.animation;

/**
 * Policy for how the currently posed FBX/MMD armature eases between
 * state animations.
 *
 * <p>{@link #mode} selects the easing curve; {@link #blendExponent} is
 * only consulted when the mode {@link AnimationBlendMode#usesExponent()
 * consumes it}.
 */
public record AnimationTransitionProfile(
    AnimationBlendMode mode,
    float durationSeconds,
    float blendExponent
) {
    public static final float DEFAULT_DURATION_SECONDS = 0.15f;
    public static final float DEFAULT_BLEND_EXPONENT   = 2.0f;
    /**
     * Linear over 0.15 s with exponent 2.
     */
    public static final AnimationTransitionProfile DEFAULT =
        new AnimationTransitionProfile(
            AnimationBlendMode.LINEAR, DEFAULT_DURATION_SECONDS, DEFAULT_BLEND_EXPONENT);

    /**
     * The canonical constructor sanitises too, so every instance has a non-null mode and clamped
     * numbers; a null mode becomes LINEAR.
     */
    public AnimationTransitionProfile {
        mode = mode == null ? AnimationBlendMode.LINEAR : mode;
        durationSeconds = sanitizeDuration(durationSeconds);
        blendExponent   = sanitizeExponent(blendExponent);
    }

    public static float sanitizeDuration(float value) {
        // Non-finite gives 0.15. Otherwise the value is clamped to [0, 10], and 0 is kept.
        if (!Float.isFinite(value)) return DEFAULT_DURATION_SECONDS;
        if (value < 0.0f) return 0.0f;
        if (value > 10.0f) return 10.0f;
        return value;
    }

    /** Mirrors the clamping in {@link AnimationBlendMode#apply} for callers
     *  that want to sanitize before blending. */
    public static float sanitizeExponent(float value) {
        // Same bounds as AnimationBlendMode.clampExponent; change both together.
        if (!Float.isFinite(value)) return DEFAULT_BLEND_EXPONENT;
        if (value < 0.1f) return 0.1f;
        if (value > 10.0f) return 10.0f;
        return value;
    }
}
