package com.jaltevia.customs.fbxmoffler.animation;

import java.util.Locale;

/**
 * Per-transition blend mode. Controls how alpha (0..1) is mapped to a
 * pose-blend weight during a state transition. Exponent-using modes
 * (EXPONENTIAL_IN, EXPONENTIAL_OUT, EXPONENTIAL_IN_OUT and
 * CUSTOM_EXPONENTIAL) consume a configurable exponent value.
 *
 * <p>All functions take alpha clamped to [0, 1] and return a blend
 * weight that should also land in [0, 1] for normal parameter ranges.
 */
public enum AnimationBlendMode {
    LINEAR,

    /** {@code 3t^2 - 2t^3} — smoothstep. */
    CUBIC,

    /** {@code 6t^5 - 15t^4 + 10t^3} — smoother edges than {@link #CUBIC}. */
    HERMITE_CUBIC,

    /** {@code 0.5 - 0.5*cos(pi*t)} — slow start, slow end. */
    SINUSOIDAL,

    QUADRATIC_IN_OUT,
    CUBIC_IN_OUT,
    QUARTIC_IN_OUT,
    QUINTIC_IN_OUT,

    CIRCULAR_IN,
    CIRCULAR_OUT,
    CIRCULAR_IN_OUT,

    EXPONENTIAL_IN,
    EXPONENTIAL_OUT,
    EXPONENTIAL_IN_OUT,

    /** Same curve as EXPONENTIAL_IN_OUT, driven by the configured exponent. */
    CUSTOM_EXPONENTIAL;

    /**
     * Apply the mode to an alpha value. Exponent is clamped to
     * {@code [0.1, 10]} (non-finite values become 2) to avoid degenerate curves.
     */
    public float apply(float alpha, float exponent) {
        // Values at or past either end snap to 0 or 1; a NaN alpha fails both tests and comes back
        // unchanged.
        float t = clamp01(alpha);
        // Clamped for every mode, though only the exponent modes read it.
        float exp = clampExponent(exponent);
        return switch (this) {
            case LINEAR -> t;
            case CUBIC -> t * t * (3.0f - 2.0f * t);
            // Horner form of 6t^5 - 15t^4 + 10t^3; t = 0.5 gives 0.5.
            case HERMITE_CUBIC -> t * t * t * (t * (6.0f * t - 15.0f) + 10.0f);
            case SINUSOIDAL -> 0.5f - 0.5f * (float) Math.cos(Math.PI * t);
            case QUADRATIC_IN_OUT -> inOutPower(t, 2.0f);
            case CUBIC_IN_OUT -> inOutPower(t, 3.0f);
            case QUARTIC_IN_OUT -> inOutPower(t, 4.0f);
            case QUINTIC_IN_OUT -> inOutPower(t, 5.0f);
            // With t in [0, 1] the square-root argument never goes negative; t = 1 gives 1.
            case CIRCULAR_IN -> 1.0f - (float) Math.sqrt(1.0f - t * t);
            case CIRCULAR_OUT -> (float) Math.sqrt(1.0f - (t - 1.0f) * (t - 1.0f));
            case CIRCULAR_IN_OUT -> {
                if (t < 0.5f) {
                    float x = 2.0f * t;
                    yield 0.5f * (1.0f - (float) Math.sqrt(1.0f - x * x));
                }
                // Mirrored half with x = 2 - 2t; at t = 0.5 both halves give 0.5, so the curve is
                // continuous.
                float x = -2.0f * t + 2.0f;
                yield 0.5f * ((float) Math.sqrt(1.0f - x * x) + 1.0f);
            }
            case EXPONENTIAL_IN -> (float) Math.pow(t, exp);
            case EXPONENTIAL_OUT -> 1.0f - (float) Math.pow(1.0f - t, exp);
            // With the default exponent 2 both match QUADRATIC_IN_OUT.
            case EXPONENTIAL_IN_OUT, CUSTOM_EXPONENTIAL -> inOutPower(t, exp);
        };
    }

    /** Whether this mode reads the exponent parameter. */
    public boolean usesExponent() {
        // Must list exactly the cases in apply that read exp.
        return this == EXPONENTIAL_IN
            || this == EXPONENTIAL_OUT
            || this == EXPONENTIAL_IN_OUT
            || this == CUSTOM_EXPONENTIAL;
    }

    /** Lenient parser — anything unparseable maps to LINEAR. */
    public static AnimationBlendMode fromString(String raw) {
        if (raw == null || raw.isBlank()) return LINEAR;
        try {
            // Locale.ROOT keeps upper-casing independent of the default locale; surrounding spaces
            // are trimmed first.
            return AnimationBlendMode.valueOf(raw.trim().toUpperCase(java.util.Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return LINEAR;
        }
    }

    private static float clamp01(float x) {
        if (x <= 0.0f) return 0.0f;
        if (x >= 1.0f) return 1.0f;
        return x;
    }

    private static float clampExponent(float exponent) {
        if (!Float.isFinite(exponent)) return AnimationTransitionProfile.DEFAULT_BLEND_EXPONENT;
        if (exponent < 0.1f) return 0.1f;
        if (exponent > 10.0f) return 10.0f;
        return exponent;
    }

    /** Shared body for all "In/Out" curves: piecewise power function. */
    private static float inOutPower(float t, float power) {
        // Example with power 2: t = 0.25 gives 0.5 * 0.5^2 = 0.125, and t = 0.75 gives 1 - 0.125 =
        // 0.875.
        if (t < 0.5f) {
            return 0.5f * (float) Math.pow(2.0f * t, power);
        }
        return 1.0f - 0.5f * (float) Math.pow(2.0f * (1.0f - t), power);
    }
}
