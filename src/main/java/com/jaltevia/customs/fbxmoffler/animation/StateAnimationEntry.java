package com.jaltevia.customs.fbxmoffler.animation;

import com.jaltevia.customs.fbxmoffler.core.FBXAnimation;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * A single clip assigned to an {@link AnimationState}, with runtime options.
 */
public record StateAnimationEntry(
    FBXAnimation animation,
    boolean lockInPlace,
    float playRate,
    boolean reversed,
    boolean loopOnEnd,
    Set<String> blockedBones
) {
    /**
     * A rate of 0 is inside the range and is kept by sanitizePlayRate.
     */
    public static final float MIN_PLAY_RATE = 0.0f;
    public static final float MAX_PLAY_RATE = 4.0f;
    public static final float DEFAULT_PLAY_RATE = 1.0f;

    /** Convenience constructor for callers that don't use bone masking. */
    public StateAnimationEntry(FBXAnimation animation,
                               boolean lockInPlace,
                               float playRate,
                               boolean reversed,
                               boolean loopOnEnd) {
        this(animation, lockInPlace, playRate, reversed, loopOnEnd, Set.of());
    }

    /**
     * Only blockedBones is cleaned here. playRate stays as given, so callers clamp with
     * sanitizePlayRate.
     */
    public StateAnimationEntry {
        blockedBones = sanitizeBlockedBones(blockedBones);
    }

    /** Clamp a raw play-rate value to the supported range, rejecting NaN/inf. */
    public static float sanitizePlayRate(float value) {
        // NaN or infinity gives 1.0; -1 gives 0 and 5 gives 4.
        if (!Float.isFinite(value)) return DEFAULT_PLAY_RATE;
        if (value < MIN_PLAY_RATE) return MIN_PLAY_RATE;
        if (value > MAX_PLAY_RATE) return MAX_PLAY_RATE;
        return value;
    }

    /**
     * Canonicalizes a bone-block list: trimmed, lowercased, de-duplicated,
     * and preserving the first-seen order.
     */
    public static Set<String> sanitizeBlockedBones(Iterable<String> names) {
        // For example, [" Head", "head", null, "", "Arm "] becomes [head, arm]. Null or all-blank
        // input gives the empty Set.of().
        if (names == null) return Set.of();
        LinkedHashSet<String> cleaned = new LinkedHashSet<>();
        for (String raw : names) {
            if (raw == null) continue;
            String bone = raw.trim().toLowerCase(Locale.ROOT);
            if (!bone.isEmpty()) cleaned.add(bone);
        }
        if (cleaned.isEmpty()) return Set.of();
        // The backing set is freshly built and not held anywhere else, so the returned set keeps
        // first-seen order and cannot be changed.
        return java.util.Collections.unmodifiableSet(cleaned);
    }
}
