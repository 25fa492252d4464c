/*
 * Holds one MMD clip with its per-state playback options. Every construction path passes through
 * the compact constructor, which runs the bone list through
 * StateAnimationEntry.sanitizeBlockedBones. The of factories also clamp the play rate, while the
 * constructors keep it as given.
 */
package com.jaltevia.customs.fbxmoffler.animation;

import com.jaltevia.customs.fbxmoffler.mmd.VMDAnimation;

import java.util.Set;

/**
 * A single MMD clip assigned to an {@link AnimationState}, with playback
 * options.
 *
 * <p>Parallel to {@link StateAnimationEntry} for FBX clips.
 */
public record MmdStateAnimationEntry(
    VMDAnimation animation,
    boolean lockInPlace,
    float playRate,
    boolean reversed,
    boolean loopOnEnd,
    Set<String> blockedBones
) {
    /**
     * The play rate is not clamped here: 9.0f stays 9.0f, whereas of(...) would store 4.0f.
     */
    public MmdStateAnimationEntry(VMDAnimation animation,
                                  boolean lockInPlace,
                                  float playRate,
                                  boolean reversed,
                                  boolean loopOnEnd) {
        this(animation, lockInPlace, playRate, reversed, loopOnEnd, Set.of());
    }

    /** Canonicalises the blocked-bone set; other fields are kept as given. */
    public MmdStateAnimationEntry {
        // A null list becomes an empty set, and [" Head", "head", ""] becomes [head].
        blockedBones = StateAnimationEntry.sanitizeBlockedBones(blockedBones);
    }

    /** Convenience factory that also sanitises the play rate. */
    public static MmdStateAnimationEntry of(VMDAnimation animation,
                                            boolean lockInPlace,
                                            float playRate,
                                            boolean reversed,
                                            boolean loopOnEnd) {
        // sanitizePlayRate turns NaN into 1.0f and -2.0f into 0.0f.
        return new MmdStateAnimationEntry(
            animation,
            lockInPlace,
            StateAnimationEntry.sanitizePlayRate(playRate),
            reversed,
            loopOnEnd,
            Set.of());
    }

    public static MmdStateAnimationEntry of(VMDAnimation animation,
                                            boolean lockInPlace,
                                            float playRate,
                                            boolean reversed,
                                            boolean loopOnEnd,
                                            Iterable<String> blockedBones) {
        // The bones are cleaned here and again by the compact constructor; the second pass leaves
        // an already clean set as it is.
        return new MmdStateAnimationEntry(
            animation,
            lockInPlace,
            StateAnimationEntry.sanitizePlayRate(playRate),
            reversed,
            loopOnEnd,
            StateAnimationEntry.sanitizeBlockedBones(blockedBones));
    }
}
