/*
 * Holds one skeletal animation clip as per-bone keyframe channels and turns a playback time into
 * skinning matrices for an array of bones. The constructor indexes every channel under normalized,
 * path-stripped and compact alias names, so resolveChannelForBoneName can pair a skeleton's bone
 * names with differently spelled channel keys; it caches both hits and misses per instance.
 * evaluate samples each bone's channel or falls back to its bind-local transform, composes global
 * matrices parent first, optionally runs a two-joint leg IK pass gated by per-side toggle tracks,
 * and writes each bone's skinMatrix. withImportOverrides and withRetargetBoneMap build new
 * instances with rewritten or renamed channels, and those instances get fresh indices and empty
 * caches.
 */
package com.jaltevia.customs.fbxmoffler.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Each instance pairs the channel map with name indices computed once in the constructor. The
 * with* methods return either this or a new instance and never rewrite the fields of an existing
 * one.
 */
public final class FBXAnimation {

    public final String   name;
    /**
     * Clip length in ticks. evaluate wraps playback time modulo this value, and it returns without
     * touching any bone when the value is zero or negative.
     */
    public final double   durationTicks;
    /**
     * Always positive after construction, because zero or negative rates are replaced by 25, so
     * durationSeconds never divides by zero.
     */
    public final double   ticksPerSecond;
    /**
     * Map as passed to the constructor, keyed by source bone name. It is the exact-match lookup
     * tried first in resolveChannelForBoneName and the source of every derived index.
     */
    public final Map<String, BoneChannel> channels;
    /**
     * Channels keyed by the normalized full name and by the normalized path-stripped name. A key
     * claimed by two different channel objects keeps its first channel here, but it is listed in
     * ambiguousNormalizedKeys, which makes lookups refuse it.
     */
    private final Map<String, BoneChannel> normalizedChannels;
    /**
     * Channels keyed only by the normalized path-stripped name, with the same first-wins and
     * ambiguity rule as normalizedChannels.
     */
    private final Map<String, BoneChannel> strippedChannels;
    /**
     * Channels keyed by every compact alias from aliasCompacts. Used both for exact alias lookup
     * and for the contains-based fallback in resolveByCompactContains.
     */
    private final Map<String, BoneChannel> compactChannels;
    /**
     * Keys that matched more than one distinct channel while the matching index was built;
     * lookupUnique returns null for them instead of picking one.
     */
    private final Set<String> ambiguousNormalizedKeys;
    private final Set<String> ambiguousStrippedKeys;
    private final Set<String> ambiguousCompactKeys;
    /**
     * Turns on the leg IK pass in evaluate, and also switches off the contains-based fallback when
     * resolving channel names.
     */
    private final boolean enableMmdLegIkPass;
    /**
     * Optional per-side on/off schedules for the IK pass. A null track means that leg is always
     * solved while the pass is enabled.
     */
    private final MmdIkToggleTrack leftIkToggleTrack;
    private final MmdIkToggleTrack rightIkToggleTrack;
    /**
     * Positive cache from the raw requested bone name to its resolved channel. The concurrent
     * collections let several threads resolve names on one instance without external locking.
     */
    private final Map<String, BoneChannel> resolvedChannels = new ConcurrentHashMap<>();
    /**
     * Negative cache: once a raw name fails every lookup stage, later calls return null for it
     * immediately, for the life of this instance.
     */
    private final Set<String> unresolvedBoneNames = ConcurrentHashMap.newKeySet();
    /**
     * Last leg IK rig built by resolveLegIkRig, reused while both the bone count and the name hash
     * below match the current bone array.
     */
    private volatile LegIkRig cachedLegIkRig;
    /**
     * Starts at -1 so that no real bone array length matches it before the first rig search.
     */
    private volatile int cachedLegIkRigBoneCount = -1;
    private volatile int cachedLegIkRigNameHash = 0;

    /**
     * Cubic Bézier easing curve fixed at (0,0) and (1,1), with two control points clamped into the
     * unit square. It maps the linear progress through one key segment to eased progress.
     */
    public static final class VmdBezier {
        /**
         * Tolerance on x at which findBezierX stops bisecting.
         */
        private static final float EPSILON = 1.0e-5f;
        public final float cp1x;
        public final float cp1y;
        public final float cp2x;
        public final float cp2y;

        /**
         * Non-finite control values become 0, and the rest are clamped to [0, 1] by clamp01.
         */
        public VmdBezier(float cp1x, float cp1y, float cp2x, float cp2y) {
            this.cp1x = clamp01(cp1x);
            this.cp1y = clamp01(cp1y);
            this.cp2x = clamp01(cp2x);
            this.cp2y = clamp01(cp2y);
        }

        /**
         * Bernstein form with the end points folded in: P0 = 0 drops out and P3 = 1 leaves the
         * bare t-cubed term. For t = 0.5, cp1x = 0 and cp2x = 1 the result is 0.125 + 3 * 0.25 *
         * 0.5 * 1 = 0.5.
         */
        public float evalX(float t) {
            float tt = clamp01(t);
            float t2 = tt * tt;
            float t3 = t2 * tt;
            float it = 1.0f - tt;
            float it2 = it * it;
            return t3 + 3.0f * t2 * it * cp2x + 3.0f * tt * it2 * cp1x;
        }

        /**
         * Same polynomial as evalX on the y control values. evalBezierFactor uses it to read the
         * eased progress at the parameter found for x.
         */
        public float evalY(float t) {
            float tt = clamp01(t);
            float t2 = tt * tt;
            float t3 = t2 * tt;
            float it = 1.0f - tt;
            float it2 = it * it;
            return t3 + 3.0f * t2 * it * cp2y + 3.0f * tt * it2 * cp1y;
        }

        /**
         * Bisection for the curve parameter whose x equals the requested time fraction, starting
         * at 0.5 and halving the bracket on each pass. It relies on evalX rising with t, which
         * holds while both control x values lie in [0, 1]. Example: for target 0.25 on a curve
         * where evalX(0.5) = 0.5, the upper bound moves to 0.5 and t = 0.25 is tried next.
         */
        public float findBezierX(float time01) {
            float target = clamp01(time01);
            float start = 0.0f;
            float end = 1.0f;
            float t = 0.5f;
            // 32 halvings shrink the bracket well below float resolution. The loop therefore ends
            // either within EPSILON or after the last pass, and then returns the current midpoint.
            for (int i = 0; i < 32; i++) {
                float x = evalX(t);
                if (Math.abs(target - x) <= EPSILON) break;
                if (target < x) end = t;
                else start = t;
                t = (start + end) * 0.5f;
            }
            return t;
        }

        /**
         * Non-finite input maps to 0 rather than carrying NaN into the curve.
         */
        private static float clamp01(float v) {
            if (!Float.isFinite(v)) return 0.0f;
            if (v < 0.0f) return 0.0f;
            if (v > 1.0f) return 1.0f;
            return v;
        }
    }

    /**
     * Step schedule of IK on/off flags over time, read as the flag of the last key whose time is
     * not after t.
     */
    public static final class MmdIkToggleTrack {
        public final double[] times;
        public final boolean[] enabled;

        public MmdIkToggleTrack(double[] times, boolean[] enabled) {
            // Null arrays become empty, and an empty track reports enabled for every time.
            this.times = times == null ? new double[0] : times;
            this.enabled = enabled == null ? new boolean[0] : enabled;
        }

        /**
         * Uses the shorter of the two arrays when their lengths differ. Example with times {0, 30}
         * and enabled {true, false}: t = 10 gives upper bound 1 and reads enabled[0] = true. t =
         * 30 gives bound 2 and reads the last flag, false. t = -5 gives bound 0, so times before
         * the first key take the first flag.
         */
        public boolean evaluate(double t) {
            if (times.length == 0 || enabled.length == 0) return true;
            int size = Math.min(times.length, enabled.length);
            if (size <= 0) return true;
            int bound = upperBound(times, size, t);
            if (bound <= 0) return enabled[0];
            if (bound >= size) return enabled[size - 1];
            return enabled[bound - 1];
        }

        /**
         * Binary search for the first index, among the first size entries, whose time is strictly
         * greater than t; it assumes those times ascend. A key whose time equals t therefore
         * counts as already reached.
         */
        private static int upperBound(double[] values, int size, double t) {
            int lo = 0;
            int hi = size;
            while (lo < hi) {
                int mid = (lo + hi) >>> 1;
                if (t < values[mid]) hi = mid;
                else lo = mid + 1;
            }
            return lo;
        }
    }

    /**
     * Builds a clip with the leg IK pass disabled and no toggle tracks.
     */
    public FBXAnimation(String name, double durationTicks, double ticksPerSecond,
                        Map<String, BoneChannel> channels) {
        this(name, durationTicks, ticksPerSecond, channels, false, null, null);
    }

    /**
     * Without toggle tracks, both legs are solved on every evaluate while the pass is enabled.
     */
    public FBXAnimation(String name, double durationTicks, double ticksPerSecond,
                        Map<String, BoneChannel> channels, boolean enableMmdLegIkPass) {
        this(name, durationTicks, ticksPerSecond, channels, enableMmdLegIkPass, null, null);
    }

    /**
     * Primary constructor: stores the inputs and builds the three name indices, plus their
     * ambiguity sets, in one pass over the channel map.
     */
    public FBXAnimation(String name, double durationTicks, double ticksPerSecond,
                        Map<String, BoneChannel> channels, boolean enableMmdLegIkPass,
                        MmdIkToggleTrack leftIkToggleTrack, MmdIkToggleTrack rightIkToggleTrack) {
        this.name            = name;
        this.durationTicks   = durationTicks;
        // Falls back to 25 ticks per second when the rate is zero or negative.
        this.ticksPerSecond  = ticksPerSecond > 0 ? ticksPerSecond : 25.0;
        // The map is kept by reference, and the indices below are built only here. Later changes
        // to the map would therefore appear in exact lookups but not in normalized, stripped or
        // alias lookups.
        this.channels        = channels;
        this.enableMmdLegIkPass = enableMmdLegIkPass;
        this.leftIkToggleTrack = leftIkToggleTrack;
        this.rightIkToggleTrack = rightIkToggleTrack;

        // Pre-compute lookup indices once for fast runtime resolution.
        Map<String, BoneChannel> norm = new HashMap<>();
        Map<String, BoneChannel> stripped = new HashMap<>();
        Map<String, BoneChannel> compact = new HashMap<>();
        Set<String> ambiguousNorm = new HashSet<>();
        Set<String> ambiguousStripped = new HashSet<>();
        Set<String> ambiguousCompact = new HashSet<>();
        // Null keys and null channels are skipped, so they can be neither resolved nor retargeted.
        for (Map.Entry<String, BoneChannel> e : channels.entrySet()) {
            if (e.getKey() == null || e.getValue() == null) continue;

            // Each channel is first registered under its normalized full name; putUnique keeps the
            // first channel per key and marks a key shared by different channels as ambiguous.
            String key = normalizeBoneName(e.getKey());
            putUnique(norm, ambiguousNorm, key, e.getValue());

            String strippedKey = normalizeBoneName(stripBonePath(e.getKey()));
            putUnique(stripped, ambiguousStripped, strippedKey, e.getValue());
            // The stripped name also goes into the normalized index, so a query given without a
            // path can reach a channel stored under a full path through the normalized lookup.
            putUnique(norm, ambiguousNorm, strippedKey, e.getValue());

            // Every compact alias is indexed, including the cross-language and side synonyms. When
            // two channels' alias sets overlap, the shared alias becomes ambiguous instead of one
            // channel overwriting the other.
            for (String aliasCompact : aliasCompacts(e.getKey())) {
                putUnique(compact, ambiguousCompact, aliasCompact, e.getValue());
            }
        }
        this.normalizedChannels = norm;
        this.strippedChannels = stripped;
        this.compactChannels = compact;
        this.ambiguousNormalizedKeys = ambiguousNorm;
        this.ambiguousStrippedKeys = ambiguousStripped;
        this.ambiguousCompactKeys = ambiguousCompact;
    }

    /**
     * Clip length in seconds; for example, 300 ticks at 30 ticks per second gives 10.
     */
    public double durationSeconds() { return durationTicks / ticksPerSecond; }

    /**
     * Runs full name resolution, so a call also fills the positive or negative cache for this
     * name.
     */
    public boolean hasChannelForBone(String boneName) {
        return resolveChannelForBoneName(boneName) != null;
    }

    public boolean isMmdLegIkPassEnabled() {
        return enableMmdLegIkPass;
    }

    /**
     * Applies only a global rotation and a translation scale. Every multiplier is one, scale keys
     * are kept, no root-motion bone is named, and the rotation is applied in model space.
     */
    public FBXAnimation withGlobalTransform(Quaternionf globalRotation, float translationScale) {
        return withImportOverrides(globalRotation, translationScale, new Vector3f(1.0f, 1.0f, 1.0f),
                new Vector3f(1.0f, 1.0f, 1.0f), false, "", new Vector3f(1.0f, 1.0f, 1.0f), true);
    }

    /**
     * Returns this when every override is within 1e-6 of identity and scale keys are kept.
     * Otherwise it copies each channel with transformed position, rotation and scale keys, sharing
     * the Bézier curve arrays with the source. Invalid inputs are replaced by identity values
     * instead of failing.
     */
    public FBXAnimation withImportOverrides(Quaternionf globalRotation, float translationScale,
                                            Vector3f translationMultiplier, Vector3f scaleMultiplier,
                                            boolean ignoreScaleKeys,
                                            String rootMotionBone, Vector3f rootMotionMultiplier,
                                            boolean modelSpace) {
        // A null, non-finite or near-zero quaternion becomes the identity; any other value is
        // normalized, so the later rotations and the inverse use a unit quaternion.
        Quaternionf g = globalRotation == null ? new Quaternionf() : new Quaternionf(globalRotation);
        if (!isFinite(g) || g.lengthSquared() < 1.0e-8f) {
            g.identity();
        } else {
            g.normalize();
        }

        // A non-finite or near-zero translation scale becomes 1, so this override can never
        // collapse all positions onto the origin; negative scales pass through.
        float s = Float.isFinite(translationScale) ? translationScale : 1.0f;
        if (Math.abs(s) < 1.0e-8f) s = 1.0f;

        // Each multiplier vector is copied before any non-finite component is reset to 1, so the
        // caller's vectors are left as they were.
        Vector3f translationMul = translationMultiplier == null ? new Vector3f(1.0f, 1.0f, 1.0f)
                : new Vector3f(translationMultiplier);
        if (!Float.isFinite(translationMul.x)) translationMul.x = 1.0f;
        if (!Float.isFinite(translationMul.y)) translationMul.y = 1.0f;
        if (!Float.isFinite(translationMul.z)) translationMul.z = 1.0f;

        Vector3f scaleMul = scaleMultiplier == null ? new Vector3f(1.0f, 1.0f, 1.0f)
                : new Vector3f(scaleMultiplier);
        if (!Float.isFinite(scaleMul.x)) scaleMul.x = 1.0f;
        if (!Float.isFinite(scaleMul.y)) scaleMul.y = 1.0f;
        if (!Float.isFinite(scaleMul.z)) scaleMul.z = 1.0f;

        Vector3f rootMul = rootMotionMultiplier == null ? new Vector3f(1.0f, 1.0f, 1.0f)
                : new Vector3f(rootMotionMultiplier);
        if (!Float.isFinite(rootMul.x)) rootMul.x = 1.0f;
        if (!Float.isFinite(rootMul.y)) rootMul.y = 1.0f;
        if (!Float.isFinite(rootMul.z)) rootMul.z = 1.0f;
        // Both the normalized and the normalized path-stripped forms of the root-motion bone name
        // are compared against each channel below.
        String rootKey = normalizeBoneName(rootMotionBone);
        String rootKeyStripped = normalizeBoneName(stripBonePath(rootMotionBone));

        // Any deviation beyond 1e-6 from the identity quaternion (0, 0, 0, 1) counts as a
        // rotation. Together with the flags below, this decides whether anything has to be
        // rewritten at all.
        boolean hasRotation = Math.abs(g.x) > 1.0e-6f || Math.abs(g.y) > 1.0e-6f || Math.abs(g.z) > 1.0e-6f
                || Math.abs(g.w - 1.0f) > 1.0e-6f;
        boolean hasTranslationScale = Math.abs(s - 1.0f) > 1.0e-6f;
        boolean hasTranslationMul = Math.abs(translationMul.x - 1.0f) > 1.0e-6f
                || Math.abs(translationMul.y - 1.0f) > 1.0e-6f
                || Math.abs(translationMul.z - 1.0f) > 1.0e-6f;
        boolean hasScaleMul = Math.abs(scaleMul.x - 1.0f) > 1.0e-6f
                || Math.abs(scaleMul.y - 1.0f) > 1.0e-6f
                || Math.abs(scaleMul.z - 1.0f) > 1.0e-6f;
        // A root-motion multiplier matters only when a root bone is named, so an empty name with a
        // non-unit multiplier still allows the early return.
        boolean hasRootMotionMul = !rootKey.isEmpty() && (
                Math.abs(rootMul.x - 1.0f) > 1.0e-6f
                        || Math.abs(rootMul.y - 1.0f) > 1.0e-6f
                        || Math.abs(rootMul.z - 1.0f) > 1.0e-6f);

        if (!hasRotation && !hasTranslationScale
                && !hasTranslationMul && !hasScaleMul && !ignoreScaleKeys && !hasRootMotionMul) {
            return this;
        }

        // Inverse of g, used only for the model-space conjugation of rotation keys.
        Quaternionf gInv = new Quaternionf(g).invert();
        // Keeps the source map's iteration order in the output.
        Map<String, BoneChannel> out = new LinkedHashMap<>(channels.size() * 2);
        for (Map.Entry<String, BoneChannel> e : channels.entrySet()) {
            if (e.getKey() == null || e.getValue() == null) continue;
            BoneChannel src = e.getValue();
            String channelNorm = normalizeBoneName(e.getKey());
            String channelStripped = normalizeBoneName(stripBonePath(e.getKey()));
            // The channel counts as the root-motion bone when its normalized or stripped name
            // equals either form of the requested name.
            boolean applyRootMotion = !rootKey.isEmpty()
                    && (channelNorm.equals(rootKey) || channelNorm.equals(rootKeyStripped)
                    || channelStripped.equals(rootKey) || channelStripped.equals(rootKeyStripped));

            // Time arrays are cloned and null tracks become empty, so the new channel shares no
            // key arrays with the source.
            double[] pt = src.positionTimes == null ? new double[0] : src.positionTimes.clone();
            Vector3f[] pv = new Vector3f[src.positions == null ? 0 : src.positions.length];
            for (int i = 0; i < pv.length; i++) {
                // Each position key goes through the translation scale, the per-axis multiplier,
                // the optional root-motion multiplier and then the model-space rotation, in that
                // order. Example: p = (1, 2, 0), s = 0.5 and multiplier (1, 1, 2) give (0.5, 1,
                // 0); a root multiplier of (0, 1, 1) then gives (0, 1, 0).
                Vector3f p = src.positions[i] == null ? new Vector3f() : new Vector3f(src.positions[i]);
                p.x *= s * translationMul.x;
                p.y *= s * translationMul.y;
                p.z *= s * translationMul.z;
                if (applyRootMotion) {
                    p.x *= rootMul.x;
                    p.y *= rootMul.y;
                    p.z *= rootMul.z;
                }
                // In local mode positions are left unrotated; the rotation reaches the bone only
                // through its rotation keys.
                if (modelSpace && hasRotation) g.transform(p);
                pv[i] = p;
            }

            double[] rt = src.rotationTimes == null ? new double[0] : src.rotationTimes.clone();
            Quaternionf[] rv = new Quaternionf[src.rotations == null ? 0 : src.rotations.length];
            for (int i = 0; i < rv.length; i++) {
                Quaternionf q = src.rotations[i] == null ? new Quaternionf() : new Quaternionf(src.rotations[i]);
                if (hasRotation) {
                    // Model space conjugates each key as g * q * g^-1, re-expressing the same
                    // rotation in the rotated frame. Local mode post-multiplies as q * g, so g
                    // acts in the bone's own frame.
                    q = modelSpace
                            ? new Quaternionf(g).mul(q).mul(gInv)
                            : new Quaternionf(q).mul(g);
                    // Degenerate results fall back to identity, and the others are renormalized
                    // against float drift.
                    if (!isFinite(q) || q.lengthSquared() < 1.0e-8f) q.identity();
                    else q.normalize();
                }
                rv[i] = q;
            }

            double[] st = src.scaleTimes == null ? new double[0] : src.scaleTimes.clone();
            Vector3f[] sv = new Vector3f[src.scales == null ? 0 : src.scales.length];
            for (int i = 0; i < sv.length; i++) {
                // With ignoreScaleKeys, every key becomes the unit scale before the multiplier.
                // Each output key then equals scaleMul, while the key count and the times stay
                // unchanged.
                Vector3f scale = ignoreScaleKeys ? new Vector3f(1.0f, 1.0f, 1.0f)
                        : (src.scales[i] == null ? new Vector3f(1.0f, 1.0f, 1.0f) : new Vector3f(src.scales[i]));
                scale.x *= scaleMul.x;
                scale.y *= scaleMul.y;
                scale.z *= scaleMul.z;
                sv[i] = scale;
            }

            // Bézier arrays are passed by reference, so the source and the result share them.
            out.put(e.getKey(), new BoneChannel(pt, pv, rt, rv, st, sv,
                    src.positionBezierX, src.positionBezierY, src.positionBezierZ,
                    src.rotationBezier));
        }
        // The new instance rebuilds its own indices and starts with empty resolution and rig
        // caches, while keeping the IK settings.
        return new FBXAnimation(name, durationTicks, ticksPerSecond, out, enableMmdLegIkPass, leftIkToggleTrack, rightIkToggleTrack);
    }

    /**
     * Retarget existing source channels to target bone names.
     * Source keys are matched against channel keys by normalized, stripped and compact names;
     * output keys are renamed to dst bone names.
     */
    public FBXAnimation withRetargetBoneMap(Map<String, String> retargetBoneMap) {
        // After trimming, entries with a null or blank source or target name are skipped. So are
        // sources that match no channel key or that match several keys equally well. Returns this
        // when no entry resolves.
        if (retargetBoneMap == null || retargetBoneMap.isEmpty()) return this;

        Map<String, String> resolved = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : retargetBoneMap.entrySet()) {
            if (e == null) continue;
            String src = e.getKey() == null ? "" : e.getKey().trim();
            String dst = e.getValue() == null ? "" : e.getValue().trim();
            if (src.isEmpty() || dst.isEmpty()) continue;

            // Resolution may land on a channel key that differs from the given source text. If two
            // entries land on the same key, the later entry's target name wins.
            String channelKey = findChannelKeyForRetargetSource(src);
            if (channelKey == null || channelKey.isBlank()) continue;
            resolved.put(channelKey, dst);
        }

        if (resolved.isEmpty()) return this;

        Map<String, BoneChannel> out = new LinkedHashMap<>(channels.size() * 2);
        for (Map.Entry<String, BoneChannel> e : channels.entrySet()) {
            if (e.getKey() == null || e.getValue() == null) continue;
            String targetName = resolved.get(e.getKey());
            // Channels with no mapping keep their own key, so a renamed channel can collide with
            // an untouched channel already stored under the target name.
            String outKey = (targetName == null || targetName.isBlank()) ? e.getKey() : targetName;

            // Prefer stronger channels when multiple source keys map to one target bone.
            BoneChannel prev = out.get(outKey);
            // On a collision, the channel with more keys wins; with equal key counts, the later
            // channel in map order replaces the earlier one. Example: an earlier channel with 10
            // keys beats a later one with 5, but a later one with 10 replaces it.
            if (prev != null && channelWeight(e.getValue()) < channelWeight(prev)) continue;
            out.put(outKey, e.getValue());
        }
        return new FBXAnimation(name, durationTicks, ticksPerSecond, out, enableMmdLegIkPass, leftIkToggleTrack, rightIkToggleTrack);
    }

    // ---- Public entry point ---------------------------------------------------

    public BoneChannel resolveChannelForBoneName(String boneName) {
        // Resolution order: the caches, the exact channel key, the normalized name, the stripped
        // name in the stripped index, the stripped name in the normalized index, and then the
        // compact aliases of the full and stripped names. Last, and only with the IK pass off,
        // comes the contains-based fallback. Each stage refuses ambiguous keys, and the first hit
        // wins. Both outcomes are cached under the raw name string, so two spellings of one bone
        // are resolved and cached separately.
        if (boneName == null || boneName.isBlank()) return null;
        BoneChannel cached = resolvedChannels.get(boneName);
        if (cached != null) return cached;
        // Names cached as failures return null without repeating any of the lookups.
        if (unresolvedBoneNames.contains(boneName)) return null;

        BoneChannel resolved = channels.get(boneName);
        String normalized = normalizeBoneName(boneName);
        if (resolved == null) resolved = lookupUnique(normalizedChannels, ambiguousNormalizedKeys, normalized);
        String stripped = normalizeBoneName(stripBonePath(boneName));
        if (resolved == null) resolved = lookupUnique(strippedChannels, ambiguousStrippedKeys, stripped);
        if (resolved == null) resolved = lookupUnique(normalizedChannels, ambiguousNormalizedKeys, stripped);
        // Aliases of the raw name come first in this insertion-ordered set, so they are tried
        // before aliases of the stripped name.
        Set<String> aliasCandidates = new LinkedHashSet<>(aliasCompacts(boneName));
        aliasCandidates.addAll(aliasCompacts(stripped));
        if (resolved == null) {
            for (String key : aliasCandidates) {
                resolved = lookupUnique(compactChannels, ambiguousCompactKeys, key);
                if (resolved != null) break;
            }
        }
        // The substring fallback is the loosest stage, and it runs only when the leg IK pass is
        // disabled.
        if (resolved == null && !enableMmdLegIkPass) {
            resolved = resolveByCompactContains(aliasCandidates);
        }
        if (resolved != null) {
            resolvedChannels.put(boneName, resolved);
            return resolved;
        }
        unresolvedBoneNames.add(boneName);
        return null;
    }

    /**
     * Samples the clip at timeTicks and writes every bone's skinMatrix. The bones array must list
     * parents before children, and globalInverse is applied on the left of every result.
     */
    public void evaluate(double timeTicks, Bone[] bones, Matrix4f globalInverse, boolean lockInPlace) {
        if (durationTicks <= 0) return;
        // Java's remainder keeps the sign of the dividend: 130 with a duration of 100 gives 30,
        // while -10 stays -10 and so samples every track at its first key.
        double t = timeTicks % durationTicks;

        // localPose holds the sampled local matrices, which the IK pass may overwrite; nodeGlobal
        // holds their composed globals.
        Matrix4f[] localPose = new Matrix4f[bones.length];
        Matrix4f[] nodeGlobal = new Matrix4f[bones.length];
        for (int i = 0; i < bones.length; i++) {
            Bone bone = bones[i];
            BoneChannel ch = resolveChannelForBoneName(bone.name);
            // A bone without a channel uses a copy of its bind-local transform, so neither the
            // root lock below nor the IK pass alters bone.localTransform.
            Matrix4f local = ch != null ? ch.interpolate(t) : new Matrix4f(bone.localTransform);
            // lockInPlace zeroes the translation column only for root bones, those with a negative
            // parentIndex; child bones keep their offsets.
            if (lockInPlace && bone.parentIndex < 0)
                local.m30(0).m31(0).m32(0);
            localPose[i] = local;
        }
        // Globals must exist before the IK pass, because the solver reads the target and ankle
        // positions from them.
        recomputeGlobalTransforms(bones, localPose, nodeGlobal);

        if (enableMmdLegIkPass) {
            boolean leftEnabled = leftIkToggleTrack == null || leftIkToggleTrack.evaluate(t);
            boolean rightEnabled = rightIkToggleTrack == null || rightIkToggleTrack.evaluate(t);
            applyMmdLegIkIfPresent(bones, localPose, nodeGlobal, leftEnabled, rightEnabled);
        }

        // Skin matrix = globalInverse * nodeGlobal * offsetMatrix, written into each bone's
        // existing matrix object.
        for (int i = 0; i < bones.length; i++) {
            Bone b = bones[i];
            b.skinMatrix.set(globalInverse).mul(nodeGlobal[i]).mul(b.offsetMatrix);
        }
    }

    /**
     * Single forward pass, so every parentIndex must be lower than the index of its child. Roots,
     * with a negative parent, copy their local matrix.
     */
    private static void recomputeGlobalTransforms(Bone[] bones, Matrix4f[] localPose,
                                                  Matrix4f[] nodeGlobal) {
        for (int i = 0; i < bones.length; i++) {
            int parent = bones[i].parentIndex;
            if (parent < 0) {
                nodeGlobal[i] = new Matrix4f(localPose[i]);
            } else {
                nodeGlobal[i] = new Matrix4f(nodeGlobal[parent]).mul(localPose[i]);
            }
        }
    }

    /**
     * Finds or reuses the leg chains for this skeleton, then solves each enabled side. The left
     * leg is solved before the right, and both write into the same pose arrays.
     */
    private void applyMmdLegIkIfPresent(Bone[] bones, Matrix4f[] localPose, Matrix4f[] nodeGlobal,
                                        boolean leftEnabled, boolean rightEnabled) {
        LegIkRig rig = resolveLegIkRig(bones);
        if (rig == null) return;
        if (leftEnabled) solveLegIk(rig.left, bones, localPose, nodeGlobal);
        if (rightEnabled) solveLegIk(rig.right, bones, localPose, nodeGlobal);
    }

    /**
     * Iterative two-joint solve: each of up to 24 passes rotates the knee, then the upper leg, so
     * the ankle swings toward the IK target. The local matrices with the smallest ankle-to-target
     * distance so far are kept, and the first pass that fails to improve restores them and stops.
     * The joints' pre-IK transforms are captured once, so every step rebuilds from the same
     * translation and scale, and the knee limit is measured from the animated pose.
     */
    private void solveLegIk(SingleLegIk legIk, Bone[] bones, Matrix4f[] localPose, Matrix4f[] nodeGlobal) {
        if (legIk == null || !legIk.isValid()) return;

        JointBaseTransform legBase = captureJointBase(localPose[legIk.legIndex]);
        JointBaseTransform kneeBase = captureJointBase(localPose[legIk.kneeIndex]);

        Vector3f target = new Vector3f();
        Vector3f effector = new Vector3f();
        // Starts at infinity, so the first measured distance is always recorded as the best.
        float bestDistanceSq = Float.POSITIVE_INFINITY;
        Matrix4f bestLegLocal = new Matrix4f(localPose[legIk.legIndex]);
        Matrix4f bestKneeLocal = new Matrix4f(localPose[legIk.kneeIndex]);

        for (int i = 0; i < 24; i++) {
            recomputeGlobalTransforms(bones, localPose, nodeGlobal);
            nodeGlobal[legIk.targetIndex].getTranslation(target);
            nodeGlobal[legIk.ankleIndex].getTranslation(effector);

            float distSq = effector.distanceSquared(target);
            if (distSq < bestDistanceSq) {
                bestDistanceSq = distSq;
                bestLegLocal.set(localPose[legIk.legIndex]);
                bestKneeLocal.set(localPose[legIk.kneeIndex]);
            } else if (i > 0) {
                // A pass that did not get closer is undone by restoring the best local matrices;
                // pass 0 never reaches this branch.
                localPose[legIk.legIndex].set(bestLegLocal);
                localPose[legIk.kneeIndex].set(bestKneeLocal);
                break;
            }
            // Squared threshold of 1e-8, meaning the ankle is within 1e-4 units of the target.
            if (distSq <= 1.0e-8f) break;

            // MMD knee behavior approximation:
            // keep knee hinge on X and avoid hyper-twist by limiting single-step motion.
            rotateJointTowardsTarget(legIk.kneeIndex, legIk.ankleIndex, target, localPose, nodeGlobal, 0.6f,
                    JointConstraint.KNEE_X_ONLY, kneeBase);
            // The upper-leg step must see where the knee step moved the ankle, so the globals are
            // refreshed between the two rotations.
            recomputeGlobalTransforms(bones, localPose, nodeGlobal);

            // The upper leg turns at most 0.7 radians per pass (about 40 degrees), against 0.6 for
            // the knee, and has no axis constraint.
            rotateJointTowardsTarget(legIk.legIndex, legIk.ankleIndex, target, localPose, nodeGlobal, 0.7f,
                    JointConstraint.NONE, legBase);
        }
        // Refreshes the globals so that nodeGlobal matches the final local pose, including after a
        // restore-and-break.
        recomputeGlobalTransforms(bones, localPose, nodeGlobal);
    }

    /**
     * One cyclic-coordinate step: the effector and the target are both moved into the joint's own
     * frame. The joint then turns about their cross product by the angle between them, capped at
     * maxStepRadians. Example: directions 90 degrees apart with a 0.6 cap turn the joint by 0.6
     * radians.
     */
    private static void rotateJointTowardsTarget(int jointIndex, int effectorIndex, Vector3f targetWorld,
                                                 Matrix4f[] localPose, Matrix4f[] nodeGlobal,
                                                 float maxStepRadians, JointConstraint constraint,
                                                 JointBaseTransform baseTransform) {
        Vector3f effectorWorld = nodeGlobal[effectorIndex].getTranslation(new Vector3f());
        // The inverse includes the joint's own rotation. The delta is therefore expressed in the
        // frame that applyLocalDeltaToLocal post-multiplies onto the local rotation.
        Matrix4f invJointGlobal = new Matrix4f(nodeGlobal[jointIndex]).invert();
        Vector3f toEffector = invJointGlobal.transformPosition(effectorWorld, new Vector3f());
        Vector3f toTarget = invJointGlobal.transformPosition(targetWorld, new Vector3f());
        // A point sitting on the joint origin gives no direction, so the step is skipped.
        if (toEffector.lengthSquared() <= 1.0e-12f || toTarget.lengthSquared() <= 1.0e-12f) return;
        toEffector.normalize();
        toTarget.normalize();

        float dot = Math.max(-1.0f, Math.min(1.0f, toEffector.dot(toTarget)));
        // Directions within about 0.8 degrees of each other (cosine 0.9999) are treated as
        // aligned.
        if (dot >= 0.9999f) return;

        Vector3f axis = toEffector.cross(toTarget, new Vector3f());
        // Exactly opposite directions give a zero cross product and are skipped too, so no
        // rotation is applied in that case.
        if (axis.lengthSquared() <= 1.0e-12f) return;
        axis.normalize();
        float angle = (float) Math.acos(dot);
        if (!Float.isFinite(angle) || angle <= 1.0e-7f) return;
        // A non-finite or near-zero cap disables the limit instead of freezing the joint.
        if (Float.isFinite(maxStepRadians) && maxStepRadians > 1.0e-6f) angle = Math.min(angle, maxStepRadians);
        Quaternionf deltaLocal = new Quaternionf().fromAxisAngleRad(axis, angle);
        applyLocalDeltaToLocal(jointIndex, deltaLocal, localPose, constraint, baseTransform);
    }

    /**
     * Rebuilds the local matrix as translate * rotate * scale. When a base is given, translation
     * and scale come from it, so repeated IK steps change only the rotation and cannot compound
     * translation or scale drift. The delta is post-multiplied, matching the joint-frame delta
     * from rotateJointTowardsTarget.
     */
    private static void applyLocalDeltaToLocal(int boneIndex, Quaternionf deltaLocal, Matrix4f[] localPose,
                                               JointConstraint constraint, JointBaseTransform baseTransform) {
        Quaternionf localRot = localPose[boneIndex].getUnnormalizedRotation(new Quaternionf());
        if (!isFinite(localRot)) localRot.identity();
        Quaternionf newLocalRot = new Quaternionf(localRot).mul(deltaLocal).normalize();
        // Knee results are projected onto a pure X rotation relative to the base pose before the
        // matrix is rebuilt.
        if (constraint == JointConstraint.KNEE_X_ONLY) {
            Quaternionf baseRotation = baseTransform == null ? new Quaternionf() : new Quaternionf(baseTransform.rotation);
            newLocalRot = constrainKneeRotationXOnly(newLocalRot, baseRotation);
        }
        Vector3f translation = baseTransform == null
                ? localPose[boneIndex].getTranslation(new Vector3f())
                : new Vector3f(baseTransform.translation);
        // Without a base, the scale is read from the current matrix through safeScale.
        Vector3f scale = baseTransform == null
                ? safeScale(localPose[boneIndex])
                : new Vector3f(baseTransform.scale);
        localPose[boneIndex]
                .identity()
                .translate(translation)
                .rotate(newLocalRot)
                .scale(scale);
    }

    // MMD-style knee constraint approximation:
    // keep only X rotation (Y/Z bend suppressed), with conservative limit relative to base pose.
    private static Quaternionf constrainKneeRotationXOnly(Quaternionf rotation, Quaternionf baseRotation) {
        // Works on the rotation relative to the base pose and keeps only its X Euler angle,
        // wrapped into (-pi, pi]. That angle's magnitude is forced into [0.5, 180] degrees on
        // whichever side is nearer. Example: 0.2 degrees becomes 0.5 degrees, while -30 degrees
        // stays -30 because the negative range contains it. The result is base * rotX(x), so the Y
        // and Z parts relative to the base are dropped.
        if (rotation == null || !isFinite(rotation)) return new Quaternionf();
        Quaternionf base = baseRotation == null || !isFinite(baseRotation) || baseRotation.lengthSquared() < 1.0e-8f
                ? new Quaternionf()
                : new Quaternionf(baseRotation).normalize();
        Quaternionf relative = new Quaternionf(base).invert().mul(rotation).normalize();
        Vector3f euler = relative.getEulerAnglesXYZ(new Vector3f());
        float xSigned = normalizeAngleSignedPi(euler.x);
        float minX = (float) Math.toRadians(0.5);
        float maxX = (float) Math.toRadians(180.0);
        float xPos = Math.max(minX, Math.min(maxX, xSigned));
        float xNeg = Math.max(-maxX, Math.min(-minX, xSigned));
        // Ties go to the positive side, so an exact 0 becomes +0.5 degrees.
        float x = Math.abs(xSigned - xPos) <= Math.abs(xSigned - xNeg) ? xPos : xNeg;
        Quaternionf constrainedRelative = new Quaternionf().rotateX(x);
        return new Quaternionf(base).mul(constrainedRelative).normalize();
    }

    /**
     * Wraps the angle into [0, 2*pi) with the float remainder, adding a full turn to negative
     * results; non-finite input becomes 0. Example: -pi/2 becomes 3*pi/2.
     */
    private static float normalizeAnglePositive(float angle) {
        if (!Float.isFinite(angle)) return 0.0f;
        float twoPi = (float) (Math.PI * 2.0);
        float out = angle % twoPi;
        if (out < 0.0f) out += twoPi;
        return out;
    }

    /**
     * Wraps the angle into (-pi, pi] by subtracting a full turn from results above pi. Example:
     * 3*pi/2 becomes -pi/2.
     */
    private static float normalizeAngleSignedPi(float angle) {
        float out = normalizeAnglePositive(angle);
        float pi = (float) Math.PI;
        if (out > pi) out -= (float) (Math.PI * 2.0);
        return out;
    }

    /**
     * Snapshot of a joint's local translation, scale and rotation before IK. A null matrix gives
     * an identity snapshot, and a degenerate rotation becomes identity.
     */
    private static JointBaseTransform captureJointBase(Matrix4f local) {
        if (local == null) {
            return new JointBaseTransform(new Vector3f(),
                    new Vector3f(1.0f, 1.0f, 1.0f),
                    new Quaternionf());
        }
        Quaternionf rotation = local.getUnnormalizedRotation(new Quaternionf());
        if (!isFinite(rotation) || rotation.lengthSquared() < 1.0e-8f) rotation.identity();
        else rotation.normalize();
        return new JointBaseTransform(
                local.getTranslation(new Vector3f()),
                safeScale(local),
                rotation
        );
    }

    /**
     * A scale with any non-finite or near-zero axis is replaced as a whole by (1, 1, 1), so a
     * rebuilt joint matrix keeps a non-zero scale on every axis.
     */
    private static Vector3f safeScale(Matrix4f local) {
        Vector3f scale = local == null ? new Vector3f(1.0f, 1.0f, 1.0f) : local.getScale(new Vector3f());
        if (!Float.isFinite(scale.x) || !Float.isFinite(scale.y) || !Float.isFinite(scale.z)
                || Math.abs(scale.x) < 1.0e-8f || Math.abs(scale.y) < 1.0e-8f || Math.abs(scale.z) < 1.0e-8f) {
            scale.set(1.0f, 1.0f, 1.0f);
        }
        return scale;
    }

    /**
     * The cache key is the bone count plus a List.hashCode-style hash of the bone names, where a
     * null bone or name counts as 0; the chains are searched again when that key changes. A search
     * that finds neither leg stores null, and the null check then repeats the search on later
     * calls.
     */
    private LegIkRig resolveLegIkRig(Bone[] bones) {
        int hash = 1;
        for (Bone bone : bones) {
            hash = 31 * hash + (bone != null && bone.name != null ? bone.name.hashCode() : 0);
        }
        LegIkRig cached = cachedLegIkRig;
        if (cached != null && cachedLegIkRigBoneCount == bones.length && cachedLegIkRigNameHash == hash) {
            return cached;
        }
        // Bind-pose positions feed the ankle-to-target distance term of the scoring.
        Vector3f[] bindPositions = computeBindGlobalPositions(bones);
        SingleLegIk left = buildSingleLegIk(bones, bindPositions, "left");
        SingleLegIk right = buildSingleLegIk(bones, bindPositions, "right");
        // A rig is built when at least one side was found; solveLegIk skips the missing side.
        LegIkRig built = (left == null && right == null) ? null : new LegIkRig(left, right);
        cachedLegIkRig = built;
        cachedLegIkRigBoneCount = bones.length;
        cachedLegIkRigNameHash = hash;
        return built;
    }

    /**
     * Picks one upper-leg, knee, ankle and IK-target bone for a side by scoring every combination
     * from the capped candidate lists: 10 legs and 14 of each other role, so at most 10 * 14 * 14
     * * 14 = 27,440 scorings. Leg, knee and ankle candidates come from the canonical keys side +
     * "_leg", "_knee" and "_ankle" with IK bones rejected; targets come from
     * collectIkTargetCandidates. Returns null when a role has no candidate or when no
     * leg-knee-ankle triple forms a strict ancestry line.
     */
    private SingleLegIk buildSingleLegIk(Bone[] bones, Vector3f[] bindPositions, String side) {
        List<Integer> legs = trimCandidates(pickBoneIndices(bones, side + "_leg", false, true), 10);
        List<Integer> knees = trimCandidates(pickBoneIndices(bones, side + "_knee", false, true), 14);
        List<Integer> ankles = trimCandidates(pickBoneIndices(bones, side + "_ankle", false, true), 14);
        List<Integer> targets = trimCandidates(collectIkTargetCandidates(bones, side), 14);

        if (legs.isEmpty() || knees.isEmpty() || ankles.isEmpty() || targets.isEmpty()) return null;

        SingleLegIk best = null;
        int bestScore = Integer.MIN_VALUE;

        for (int leg : legs) {
            for (int knee : knees) {
                int kneeDepth = ancestryDistance(bones, knee, leg);
                // The knee must be a strict descendant of the leg, and the ankle of the knee; a
                // depth of 0 (the same bone) or -1 (not an ancestor) skips the combination.
                if (kneeDepth <= 0) continue;
                for (int ankle : ankles) {
                    int ankleDepth = ancestryDistance(bones, ankle, knee);
                    if (ankleDepth <= 0) continue;
                    for (int target : targets) {
                        int score = scoreLegIkCandidate(bones, bindPositions, side, leg, knee, ankle, target, kneeDepth, ankleDepth);
                        // The strict comparison keeps the first combination among equal scores.
                        // The lists are ordered by per-role score, so ties favor the better-named
                        // bones.
                        if (score > bestScore) {
                            bestScore = score;
                            best = new SingleLegIk(leg, knee, ankle, target);
                        }
                    }
                }
            }
        }
        return best;
    }

    /**
     * Gathers IK target candidates in priority order. The insertion-ordered set drops repeats but
     * keeps each bone at its first, highest-priority position; this matters because trimCandidates
     * keeps only the first 14.
     */
    private List<Integer> collectIkTargetCandidates(Bone[] bones, String side) {
        LinkedHashSet<Integer> out = new LinkedHashSet<>();
        addCandidates(out, pickBoneIndices(bones, side + "_leg_ik", true, false));
        addCandidates(out, pickBoneIndices(bones, side + "_foot_ik", true, false));
        addCandidates(out, pickBoneIndices(bones, side + "_toe_ik", true, false));
        // Keep generic MMD IK as fallback only; direct *_ik_parent is intentionally deprioritized.
        addCandidates(out, pickBoneIndices(bones, side + "_ik", true, false));
        addCandidates(out, pickBoneIndices(bones, side + "_ik_parent", true, false));
        return new ArrayList<>(out);
    }

    private static void addCandidates(Set<Integer> out, List<Integer> candidates) {
        if (out == null || candidates == null || candidates.isEmpty()) return;
        out.addAll(candidates);
    }

    /**
     * Returns the given list itself when it is short enough, and an immutable empty list when
     * there is nothing; otherwise it returns a copy of the first maxCount entries. A zero or
     * negative cap means no limit.
     */
    private static List<Integer> trimCandidates(List<Integer> candidates, int maxCount) {
        if (candidates == null || candidates.isEmpty()) return List.of();
        if (maxCount <= 0 || candidates.size() <= maxCount) return candidates;
        return new ArrayList<>(candidates.subList(0, maxCount));
    }

    /**
     * A higher score is better. The naming terms come from scoreBoneChoice, and each role gains
     * when this clip resolves a channel for it. IK-parent targets lose 42, foot or leg IK targets
     * gain 8, and toe IK targets gain 3. Every extra parent step between leg and knee, or between
     * knee and ankle, costs 5, and each bind-pose unit between ankle and target costs 120.
     * Example: a knee two steps below the leg costs 5, and an ankle 0.05 units from the target
     * costs round(6) = 6.
     */
    private int scoreLegIkCandidate(Bone[] bones, Vector3f[] bindPositions, String side,
                                    int legIndex, int kneeIndex, int ankleIndex, int targetIndex,
                                    int kneeDepth, int ankleDepth) {
        Bone leg = bones[legIndex];
        Bone knee = bones[kneeIndex];
        Bone ankle = bones[ankleIndex];
        Bone target = bones[targetIndex];

        int score = 0;
        score += scoreBoneChoice(leg, side + "_leg", false, true);
        score += scoreBoneChoice(knee, side + "_knee", false, true);
        score += scoreBoneChoice(ankle, side + "_ankle", false, true);
        score += scoreBoneChoice(target, side + "_ik", true, false);

        // The channel bonuses let a chain that this clip animates outrank a better-named chain
        // that it does not; each check resolves the name and caches the result.
        if (hasChannelForBone(leg.name)) score += 24;
        if (hasChannelForBone(knee.name)) score += 24;
        if (hasChannelForBone(ankle.name)) score += 24;
        if (hasChannelForBone(target.name)) score += 12;

        if (isIkParentBone(target)) {
            score -= 42;
        }
        if (isToeIkBone(target)) {
            score += 3;
        }
        if (isFootIkBone(target)) {
            score += 8;
        }

        score -= Math.max(0, kneeDepth - 1) * 5;
        score -= Math.max(0, ankleDepth - 1) * 5;

        // The distance term applies only when both bind positions exist, and it favors a target
        // that sits at the ankle in bind pose.
        if (bindPositions != null
                && ankleIndex < bindPositions.length
                && targetIndex < bindPositions.length
                && bindPositions[ankleIndex] != null
                && bindPositions[targetIndex] != null) {
            float dist = bindPositions[ankleIndex].distance(bindPositions[targetIndex]);
            if (Float.isFinite(dist)) {
                score -= Math.round(dist * 120.0f);
            }
        }
        return score;
    }

    /**
     * A bone counts as an IK parent when its normalized name contains "parent" or 親, or when one
     * of its canonical keys ends in "_ik_parent". The "ik" substring check comes first, so both
     * routes need "ik" in the normalized name.
     */
    private static boolean isIkParentBone(Bone bone) {
        if (bone == null || bone.name == null || bone.name.isBlank()) return false;
        String normalized = normalizeBoneName(bone.name);
        if (!normalized.contains("ik")) return false;
        if (normalized.contains("parent") || normalized.contains("親")) return true;

        for (String canonical : BoneNameMatching.canonicalKeys(bone.name)) {
            if (canonical != null && canonical.endsWith("_ik_parent")) return true;
        }
        return false;
    }

    /**
     * True when any canonical key of the name ends in "_toe_ik".
     */
    private static boolean isToeIkBone(Bone bone) {
        if (bone == null || bone.name == null || bone.name.isBlank()) return false;
        for (String canonical : BoneNameMatching.canonicalKeys(bone.name)) {
            if (canonical != null && canonical.endsWith("_toe_ik")) return true;
        }
        return false;
    }

    /**
     * True for canonical keys ending in "_foot_ik" or "_leg_ik".
     */
    private static boolean isFootIkBone(Bone bone) {
        if (bone == null || bone.name == null || bone.name.isBlank()) return false;
        for (String canonical : BoneNameMatching.canonicalKeys(bone.name)) {
            if (canonical == null) continue;
            if (canonical.endsWith("_foot_ik") || canonical.endsWith("_leg_ik")) return true;
        }
        return false;
    }

    /**
     * Counts the parent steps from child up to ancestor: 0 for the same index, and -1 when the
     * ancestor is not on the chain or an index leaves the array. Example: an ankle under a knee
     * under a leg gives 2 from ankle to leg. The loop runs at most bones.length steps, so a cyclic
     * parent chain ends with -1.
     */
    private static int ancestryDistance(Bone[] bones, int child, int ancestor) {
        if (child < 0 || ancestor < 0 || child >= bones.length || ancestor >= bones.length) return -1;
        int p = child;
        for (int depth = 0; depth < bones.length; depth++) {
            if (p < 0 || p >= bones.length) return -1;
            if (p == ancestor) return depth;
            p = bones[p].parentIndex;
        }
        return -1;
    }

    /**
     * Composes bind globals from each bone's localTransform in array order. A bone whose parent is
     * out of range, or not yet computed because it sits at the same or a later index, is treated
     * as a root.
     */
    private static Vector3f[] computeBindGlobalPositions(Bone[] bones) {
        Vector3f[] out = new Vector3f[bones.length];
        Matrix4f[] globals = new Matrix4f[bones.length];
        for (int i = 0; i < bones.length; i++) {
            Bone bone = bones[i];
            Matrix4f local = bone == null || bone.localTransform == null
                    ? new Matrix4f()
                    : new Matrix4f(bone.localTransform);
            int parent = bone == null ? -1 : bone.parentIndex;
            if (parent < 0 || parent >= bones.length || globals[parent] == null) {
                globals[i] = local;
            } else {
                globals[i] = new Matrix4f(globals[parent]).mul(local);
            }
            out[i] = globals[i].getTranslation(new Vector3f());
        }
        return out;
    }

    /**
     * Boolean form of the ancestry walk. A bone counts as its own descendant, and the walk is
     * bounded by bones.length.
     */
    private static boolean isDescendantOf(Bone[] bones, int child, int ancestor) {
        if (child < 0 || ancestor < 0 || child >= bones.length || ancestor >= bones.length) return false;
        int p = child;
        for (int i = 0; i < bones.length; i++) {
            if (p < 0) return false;
            if (p == ancestor) return true;
            p = bones[p].parentIndex;
        }
        return false;
    }

    /**
     * Tries the keys in order and returns the best-scoring bone for the first key that matches any
     * bone, or -1 when none does.
     */
    private static int pickFirstBoneIndex(Bone[] bones, boolean requireIk, boolean rejectIk, String... requiredCanonicalKeys) {
        if (requiredCanonicalKeys == null) return -1;
        for (String key : requiredCanonicalKeys) {
            int idx = pickBoneIndex(bones, key, requireIk, rejectIk);
            if (idx >= 0) return idx;
        }
        return -1;
    }

    /**
     * Best-scoring bone index for one key, or -1 when no bone qualifies.
     */
    private static int pickBoneIndex(Bone[] bones, String requiredCanonicalKey, boolean requireIk, boolean rejectIk) {
        List<Integer> candidates = pickBoneIndices(bones, requiredCanonicalKey, requireIk, rejectIk);
        return candidates.isEmpty() ? -1 : candidates.get(0);
    }

    /**
     * Returns the indices of every bone that passes scoreBoneChoice, highest score first, with the
     * lower index first among equal scores.
     */
    private static List<Integer> pickBoneIndices(Bone[] bones, String requiredCanonicalKey,
                                                 boolean requireIk, boolean rejectIk) {
        if (requiredCanonicalKey == null || requiredCanonicalKey.isBlank()) return List.of();
        List<ScoredBoneIndex> scored = new ArrayList<>();
        for (int i = 0; i < bones.length; i++) {
            Bone bone = bones[i];
            int score = scoreBoneChoice(bone, requiredCanonicalKey, requireIk, rejectIk);
            if (score == Integer.MIN_VALUE) continue;
            scored.add(new ScoredBoneIndex(i, score));
        }
        scored.sort((a, b) -> {
            int cmp = Integer.compare(b.score, a.score);
            if (cmp != 0) return cmp;
            return Integer.compare(a.index, b.index);
        });
        List<Integer> out = new ArrayList<>(scored.size());
        for (ScoredBoneIndex entry : scored) out.add(entry.index);
        return out;
    }

    /**
     * Returns Integer.MIN_VALUE to reject a bone: one with no name, one whose canonical keys lack
     * the key, or one that fails the IK requirement. Otherwise the score starts at 100 and is
     * adjusted by name features. Example: a qualifying name that starts with "+" and ends with "d"
     * scores 100 - 24 - 18 = 58.
     */
    private static int scoreBoneChoice(Bone bone, String requiredCanonicalKey, boolean requireIk, boolean rejectIk) {
        if (bone == null || bone.name == null || bone.name.isBlank()) return Integer.MIN_VALUE;
        if (requiredCanonicalKey == null || requiredCanonicalKey.isBlank()) return Integer.MIN_VALUE;

        Set<String> canonical = BoneNameMatching.canonicalKeys(bone.name);
        if (!canonical.contains(requiredCanonicalKey)) return Integer.MIN_VALUE;

        String normalized = normalizeBoneName(bone.name);
        // A bone counts as IK when its normalized name contains "ik" or when any of its canonical
        // keys contains "_ik".
        boolean isIk = normalized.contains("ik");
        if (!isIk) {
            for (String c : canonical) {
                if (c != null && c.contains("_ik")) {
                    isIk = true;
                    break;
                }
            }
        }
        if (requireIk && !isIk) return Integer.MIN_VALUE;
        if (rejectIk && isIk) return Integer.MIN_VALUE;

        int score = 100;
        if (normalized.startsWith("+")) score -= 24;
        if (normalized.endsWith("d")) score -= 18;
        if (normalized.contains("ex")) score -= 8;
        if (normalized.contains("dummy")) score -= 32;
        if (normalized.contains("親")) score -= 12;
        if (normalized.contains("捩")) score -= 6;

        // Role-specific bonus of 4 when the name contains the term listed for that role: leg, knee
        // or ankle.
        if (requiredCanonicalKey.endsWith("_leg") && normalized.contains("足")) score += 4;
        if (requiredCanonicalKey.endsWith("_knee") && (normalized.contains("ひざ") || normalized.contains("膝"))) score += 4;
        if (requiredCanonicalKey.endsWith("_ankle") && normalized.contains("足首")) score += 4;

        return score;
    }

    private static boolean isFinite(Quaternionf q) {
        return Float.isFinite(q.x) && Float.isFinite(q.y) && Float.isFinite(q.z) && Float.isFinite(q.w);
    }

    /**
     * Left and right chains; either may be null when that side was not found.
     */
    private static final class LegIkRig {
        final SingleLegIk left;
        final SingleLegIk right;

        LegIkRig(SingleLegIk left, SingleLegIk right) {
            this.left = left;
            this.right = right;
        }
    }

    /**
     * Bone-array indices of the upper leg, the knee, the ankle (the effector whose position is
     * driven toward the target) and the IK target bone.
     */
    private static final class SingleLegIk {
        final int legIndex;
        final int kneeIndex;
        final int ankleIndex;
        final int targetIndex;

        SingleLegIk(int legIndex, int kneeIndex, int ankleIndex, int targetIndex) {
            this.legIndex = legIndex;
            this.kneeIndex = kneeIndex;
            this.ankleIndex = ankleIndex;
            this.targetIndex = targetIndex;
        }

        boolean isValid() {
            return legIndex >= 0 && kneeIndex >= 0 && ankleIndex >= 0 && targetIndex >= 0;
        }
    }

    /**
     * Pre-IK decomposition of a joint's local matrix, reused for every IK step of one solve.
     */
    private static final class JointBaseTransform {
        final Vector3f translation;
        final Vector3f scale;
        final Quaternionf rotation;

        JointBaseTransform(Vector3f translation, Vector3f scale, Quaternionf rotation) {
            this.translation = translation;
            this.scale = scale;
            this.rotation = rotation;
        }
    }

    /**
     * KNEE_X_ONLY makes applyLocalDeltaToLocal pass the new rotation through
     * constrainKneeRotationXOnly; NONE applies the delta unchanged.
     */
    private enum JointConstraint {
        NONE,
        KNEE_X_ONLY
    }

    /**
     * Pairs a bone index with its scoreBoneChoice result, for sorting in pickBoneIndices.
     */
    private static final class ScoredBoneIndex {
        final int index;
        final int score;

        ScoredBoneIndex(int index, int score) {
            this.index = index;
            this.score = score;
        }
    }

    // ---- BoneChannel ----------------------------------------------------------

    /**
     * Stores the three keyframe tracks for a single bone.
     * interpolate(t) returns a Matrix4f local transform at time t.
     */
    public static final class BoneChannel {
        /**
         * Each times array runs parallel to its value array and is expected to ascend;
         * interpolation clamps before the first key and after the last.
         */
        public final double[]     positionTimes, rotationTimes, scaleTimes;
        public final Vector3f[]   positions, scales;
        public final Quaternionf[] rotations;
        /**
         * Optional easing curves, where entry i shapes the segment from key i to key i + 1. A null
         * array, a missing entry or a null curve leaves that segment linear. Position has one
         * curve per axis; rotation has a single curve.
         */
        public final VmdBezier[] positionBezierX;
        public final VmdBezier[] positionBezierY;
        public final VmdBezier[] positionBezierZ;
        public final VmdBezier[] rotationBezier;

        /**
         * Builds a channel with no curves, so every segment interpolates linearly.
         */
        public BoneChannel(double[] positionTimes, Vector3f[] positions,
                           double[] rotationTimes, Quaternionf[] rotations,
                           double[] scaleTimes, Vector3f[] scales) {
            this.positionTimes = positionTimes;
            this.positions     = positions;
            this.rotationTimes = rotationTimes;
            this.rotations     = rotations;
            this.scaleTimes    = scaleTimes;
            this.scales        = scales;
            this.positionBezierX = null;
            this.positionBezierY = null;
            this.positionBezierZ = null;
            this.rotationBezier = null;
        }

        public BoneChannel(double[] positionTimes, Vector3f[] positions,
                           double[] rotationTimes, Quaternionf[] rotations,
                           double[] scaleTimes, Vector3f[] scales,
                           VmdBezier[] positionBezierX, VmdBezier[] positionBezierY, VmdBezier[] positionBezierZ,
                           VmdBezier[] rotationBezier) {
            this.positionTimes = positionTimes;
            this.positions     = positions;
            this.rotationTimes = rotationTimes;
            this.rotations     = rotations;
            this.scaleTimes    = scaleTimes;
            this.scales        = scales;
            this.positionBezierX = positionBezierX;
            this.positionBezierY = positionBezierY;
            this.positionBezierZ = positionBezierZ;
            this.rotationBezier = rotationBezier;
        }

        /**
         * Samples the three tracks independently at t and composes them as translate * rotate *
         * scale. Each call returns a fresh matrix, so callers may modify it.
         */
        public Matrix4f interpolate(double t) {
            Vector3f pos   = interpolateVec3(positionTimes, positions, t,
                    positionBezierX, positionBezierY, positionBezierZ);
            Quaternionf rot = interpolateQuat(rotationTimes, rotations, t, rotationBezier);
            // Scale keys have no curves and always interpolate linearly.
            Vector3f scale = interpolateVec3 (scaleTimes,    scales,    t);
            return new Matrix4f().translate(pos).rotate(rot).scale(scale);
        }

        // ---- helpers -----------------------------------------------------------

        private static Vector3f interpolateVec3(double[] times, Vector3f[] values, double t) {
            return interpolateVec3(times, values, t, null, null, null);
        }

        /**
         * Holds the first value up to the first key time and the last value from the last key time
         * on; between keys, each axis uses its own eased factor. Example with no curves: keys at 0
         * and 10 with values (0, 0, 0) and (10, 20, 0) give (2.5, 5, 0) at t = 2.5.
         */
        private static Vector3f interpolateVec3(double[] times, Vector3f[] values, double t,
                                                VmdBezier[] bezierX, VmdBezier[] bezierY, VmdBezier[] bezierZ) {
            if (values.length == 0) return new Vector3f(0, 0, 0);
            // One key means a constant track, and when there are values but no times, the first
            // value is used.
            if (values.length == 1) return new Vector3f(values[0]);
            if (times.length == 0)  return new Vector3f(values[0]);
            if (t <= times[0])      return new Vector3f(values[0]);
            if (t >= times[times.length - 1]) return new Vector3f(values[values.length - 1]);

            int idx = findKeyIndex(times, t);
            if (idx >= times.length - 1) return new Vector3f(values[values.length - 1]);

            double dt = times[idx + 1] - times[idx];
            // Two keys at the same time give a factor of 0, so the earlier key's value is
            // returned.
            float linear = dt == 0 ? 0f : (float) ((t - times[idx]) / dt);
            linear = Math.max(0f, Math.min(1f, linear));
            float fx = evalBezierFactor(bezierX, idx, linear);
            float fy = evalBezierFactor(bezierY, idx, linear);
            float fz = evalBezierFactor(bezierZ, idx, linear);
            Vector3f a = values[idx], b = values[idx + 1];
            return new Vector3f(
                    a.x + (b.x - a.x) * fx,
                    a.y + (b.y - a.y) * fy,
                    a.z + (b.z - a.z) * fz
            );
        }

        /**
         * Same clamping as interpolateVec3, but here one eased factor drives a spherical
         * interpolation between the two bracketing keys.
         */
        private static Quaternionf interpolateQuat(double[] times, Quaternionf[] values, double t,
                                                   VmdBezier[] bezierRot) {
            if (values.length == 0) return new Quaternionf();
            if (values.length == 1) return new Quaternionf(values[0]);
            if (times.length == 0)  return new Quaternionf(values[0]);
            if (t <= times[0])      return new Quaternionf(values[0]);
            if (t >= times[times.length - 1]) return new Quaternionf(values[values.length - 1]);

            int idx = findKeyIndex(times, t);
            if (idx >= times.length - 1) return new Quaternionf(values[values.length - 1]);

            double dt = times[idx + 1] - times[idx];
            float linear = dt == 0 ? 0f : (float) ((t - times[idx]) / dt);
            linear = Math.max(0f, Math.min(1f, linear));
            float factor = evalBezierFactor(bezierRot, idx, linear);
            return new Quaternionf(values[idx]).slerp(values[idx + 1], factor);
        }

        /**
         * Turns linear segment progress into eased progress: findBezierX finds the curve parameter
         * whose x equals the progress, and evalY reads the eased value there. With control points
         * (0.25, 0.25) and (0.75, 0.75) the curve lies on the diagonal, so progress passes through
         * unchanged.
         */
        private static float evalBezierFactor(VmdBezier[] curves, int idx, float linear) {
            if (curves == null || idx < 0 || idx >= curves.length) return linear;
            VmdBezier curve = curves[idx];
            if (curve == null) return linear;
            float x = curve.findBezierX(linear);
            return curve.evalY(x);
        }

        /**
         * Linear scan for the key segment index i such that t lies before times[i + 1].
         */
        private static int findKeyIndex(double[] times, double t) {
            // Scans from the start and returns the first segment i with t < times[i + 1], or the
            // last segment when t is not before any later key. Example: times {0, 10, 20} and t =
            // 15 give 1.
            for (int i = 0; i < times.length - 1; i++) {
                if (t < times[i + 1]) return i;
            }
            return Math.max(0, times.length - 2);
        }
    }

    // ---- Bone name normalisation ----------------------------------------------

    /**
     * Normalises a raw bone name via BoneNameMatching.
     */
    private static String normalizeBoneName(String s) {
        return BoneNameMatching.normalizeBoneName(s);
    }

    /**
     * Loosest name match. It considers non-ambiguous compact keys that contain, or are contained
     * in, a candidate alias, where both strings meet the minimum length BoneNameMatching allows,
     * and picks the longest such key. Equally long best keys pointing to different channels give
     * null, as does a best length below 2. Example: if candidate "abc" appears inside keys "abcx"
     * and "abcxyz", the six-character key wins.
     */
    private BoneChannel resolveByCompactContains(Set<String> candidates) {
        if (candidates == null || candidates.isEmpty()) return null;
        BoneChannel best = null;
        int bestScore = -1;
        boolean tie = false;
        for (Map.Entry<String, BoneChannel> e : compactChannels.entrySet()) {
            String key = e.getKey();
            int keyMin = BoneNameMatching.minContainsMatchLength(key);
            if (key == null || key.length() < keyMin || ambiguousCompactKeys.contains(key)) continue;
            boolean match = false;
            for (String c : candidates) {
                int cMin = BoneNameMatching.minContainsMatchLength(c);
                if (c == null || c.length() < cMin) continue;
                if (key.contains(c) || c.contains(key)) {
                    match = true;
                    break;
                }
            }
            if (!match) continue;
            int score = key.length();
            if (score > bestScore) {
                bestScore = score;
                best = e.getValue();
                tie = false;
            } else if (score == bestScore && best != e.getValue()) {
                tie = true;
            }
        }
        if (tie || bestScore < 2) return null;
        return best;
    }

    /**
     * The first channel stored under a key stays. Registering the same object again changes
     * nothing, while a different object marks the key ambiguous without replacing the stored
     * channel.
     */
    private static void putUnique(Map<String, BoneChannel> out, Set<String> ambiguous, String key, BoneChannel channel) {
        if (key == null || key.isBlank() || channel == null) return;
        BoneChannel prev = out.putIfAbsent(key, channel);
        if (prev != null && prev != channel) {
            ambiguous.add(key);
        }
    }

    /**
     * Null for blank or ambiguous keys; otherwise the stored channel, or null when none is stored.
     */
    private static BoneChannel lookupUnique(Map<String, BoneChannel> map, Set<String> ambiguous, String key) {
        if (key == null || key.isBlank()) return null;
        if (ambiguous != null && ambiguous.contains(key)) return null;
        return map.get(key);
    }

    /**
     * Finds the channel key that a retarget source name refers to. An exact key wins outright;
     * otherwise every key is scored by matchScoreForRetargetKey and the highest positive score
     * wins. Two different keys sharing the best score give null, unless a strictly higher score
     * appears later.
     */
    private String findChannelKeyForRetargetSource(String source) {
        if (source == null || source.isBlank()) return null;
        if (channels.containsKey(source)) return source;

        String normalized = normalizeBoneName(source);
        String stripped = normalizeBoneName(stripBonePath(source));
        String compact = compactBoneName(source);
        // When all three derived forms are empty, no key can score, so nothing matches.
        if (normalized.isEmpty() && stripped.isEmpty() && compact.isEmpty()) return null;

        String best = null;
        int bestScore = -1;
        boolean tie = false;
        for (String key : channels.keySet()) {
            if (key == null || key.isBlank()) continue;
            int score = matchScoreForRetargetKey(key, normalized, stripped, compact);
            if (score <= 0) continue;
            if (score > bestScore) {
                bestScore = score;
                best = key;
                tie = false;
            } else if (score == bestScore && !key.equals(best)) {
                tie = true;
            }
        }
        return tie ? null : best;
    }

    /**
     * The highest applicable tier wins: 500 for equal normalized names, 460 when the channel's
     * stripped name equals the source's normalized name, 450 for the reverse, 430 for equal
     * stripped names and 400 for equal compact names. A score of 0 means no match, and empty
     * source forms never match.
     */
    private static int matchScoreForRetargetKey(String channelKey, String normalized, String stripped, String compact) {
        String keyNorm = normalizeBoneName(channelKey);
        String keyStripped = normalizeBoneName(stripBonePath(channelKey));
        String keyCompact = compactBoneName(channelKey);

        int score = 0;
        if (!normalized.isEmpty() && keyNorm.equals(normalized)) score = Math.max(score, 500);
        if (!normalized.isEmpty() && keyStripped.equals(normalized)) score = Math.max(score, 460);
        if (!stripped.isEmpty() && keyNorm.equals(stripped)) score = Math.max(score, 450);
        if (!stripped.isEmpty() && keyStripped.equals(stripped)) score = Math.max(score, 430);
        if (!compact.isEmpty() && keyCompact.equals(compact)) score = Math.max(score, 400);
        return score;
    }

    /**
     * Total key count across all three tracks; for example, 3 position, 5 rotation and 0 scale
     * keys weigh 8.
     */
    private static int channelWeight(BoneChannel channel) {
        if (channel == null) return 0;
        int positions = channel.positions == null ? 0 : channel.positions.length;
        int rotations = channel.rotations == null ? 0 : channel.rotations.length;
        int scales = channel.scales == null ? 0 : channel.scales.length;
        return positions + rotations + scales;
    }

    private static String stripBonePath(String name) {
        return BoneNameMatching.stripBonePath(name);
    }

    private static String compactBoneName(String name) {
        return BoneNameMatching.compactBoneName(name);
    }

    /**
     * Collects the compact forms of the normalized name and its path-stripped form, their global
     * and side synonyms, and the canonical keys of both. The insertion-ordered set drops
     * duplicates, and addAliasCompact drops empty results. An empty normalized name yields an
     * empty set.
     */
    private static Set<String> aliasCompacts(String name) {
        Set<String> out = new LinkedHashSet<>();
        String normalized = normalizeBoneName(name);
        if (normalized.isEmpty()) return out;
        addAliasCompact(out, normalized);
        addAliasCompact(out, stripBonePath(normalized));
        addGlobalAliases(out, normalized);
        addGlobalAliases(out, stripBonePath(normalized));
        addSideAliases(out, normalized);
        addSideAliases(out, stripBonePath(normalized));
        for (String canonical : BoneNameMatching.canonicalKeys(normalized)) {
            addAliasCompact(out, canonical);
        }
        for (String canonical : BoneNameMatching.canonicalKeys(stripBonePath(normalized))) {
            addAliasCompact(out, canonical);
        }
        return out;
    }

    /**
     * Adds a synonym group when the whole normalized name equals one of that group's spellings.
     * The groups are not symmetric: "waist" also adds "hips" and "pelvis", but "hips" adds only
     * its own group, which lacks "waist".
     */
    private static void addGlobalAliases(Set<String> out, String normalized) {
        if (normalized == null || normalized.isBlank()) return;
        switch (normalized) {
            case "全ての親", "root", "master" -> {
                addAliasCompact(out, "全ての親");
                addAliasCompact(out, "root");
                addAliasCompact(out, "master");
            }
            case "操作中心", "controlcenter", "operationcenter" -> {
                addAliasCompact(out, "操作中心");
                addAliasCompact(out, "全ての親");
                addAliasCompact(out, "center");
            }
            case "センター", "center", "hips", "pelvis" -> {
                addAliasCompact(out, "センター");
                addAliasCompact(out, "center");
                addAliasCompact(out, "hips");
                addAliasCompact(out, "pelvis");
            }
            case "グルーブ", "groove" -> {
                addAliasCompact(out, "グルーブ");
                addAliasCompact(out, "groove");
            }
            case "腰", "waist" -> {
                addAliasCompact(out, "腰");
                addAliasCompact(out, "waist");
                addAliasCompact(out, "hips");
                addAliasCompact(out, "pelvis");
            }
            case "下半身", "lowerbody" -> {
                addAliasCompact(out, "下半身");
                addAliasCompact(out, "lowerbody");
                addAliasCompact(out, "hips");
            }
            case "上半身", "upperbody", "spine" -> {
                addAliasCompact(out, "上半身");
                addAliasCompact(out, "upperbody");
                addAliasCompact(out, "spine");
                addAliasCompact(out, "chest");
            }
            case "上半身2", "upperbody2", "spine2", "chest2" -> {
                addAliasCompact(out, "上半身2");
                addAliasCompact(out, "upperbody2");
                addAliasCompact(out, "spine2");
                addAliasCompact(out, "chest2");
            }
            case "首", "neck" -> {
                addAliasCompact(out, "首");
                addAliasCompact(out, "neck");
            }
            case "頭", "head" -> {
                addAliasCompact(out, "頭");
                addAliasCompact(out, "head");
            }
            default -> { }
        }
    }

    /**
     * Detects a side from a leading 左 or 右 on the normalized name, or otherwise from the compact
     * prefix "left", "right", "l" or "r", and then adds side-prefixed synonyms for the remainder.
     * Example: if the compact name is "lknee", the side is left and the rest is "knee", which adds
     * the compact forms of leftひざ, left膝, leftknee, leftcalf and leftlowerleg.
     */
    private static void addSideAliases(Set<String> out, String normalizedName) {
        if (normalizedName == null || normalizedName.isBlank()) return;
        String side = null;
        String rest = normalizedName;
        if (normalizedName.startsWith("左")) {
            side = "left";
            rest = normalizedName.substring(1);
        } else if (normalizedName.startsWith("右")) {
            side = "right";
            rest = normalizedName.substring(1);
        }
        if (side == null) {
            String compact = compactBoneName(normalizedName);
            // "left" and "right" are checked before the one-letter prefixes, so "leftknee" yields
            // the rest "knee" rather than "eftknee".
            if (compact.startsWith("left")) {
                side = "left";
                rest = compact.substring(4);
            } else if (compact.startsWith("right")) {
                side = "right";
                rest = compact.substring(5);
            } else if (compact.startsWith("l")) {
                side = "left";
                rest = compact.substring(1);
            } else if (compact.startsWith("r")) {
                side = "right";
                rest = compact.substring(1);
            } else {
                rest = compact;
            }
        }
        if (side == null || rest == null || rest.isBlank()) return;

        // The IK aliases depend only on the rest containing "ik", independent of the groups below;
        // a toe term adds the toe IK alias as well.
        if (rest.contains("ik")) {
            addAliasCompact(out, side + "ik");
            addAliasCompact(out, side + "legik");
            if (rest.contains("つま先") || rest.contains("toe")) {
                addAliasCompact(out, side + "toeik");
            }
        }

        // Groups match the whole remainder exactly, while the default branch adds the chest and
        // side-hair groups by prefix instead.
        switch (rest) {
            case "足", "leg", "upleg", "thigh" -> {
                addAliasCompact(out, side + "足");
                addAliasCompact(out, side + "leg");
                addAliasCompact(out, side + "upleg");
                addAliasCompact(out, side + "thigh");
            }
            case "ひざ", "膝", "knee", "calf", "lowerleg" -> {
                addAliasCompact(out, side + "ひざ");
                addAliasCompact(out, side + "膝");
                addAliasCompact(out, side + "knee");
                addAliasCompact(out, side + "calf");
                addAliasCompact(out, side + "lowerleg");
            }
            case "足首", "ankle", "foot" -> {
                addAliasCompact(out, side + "足首");
                addAliasCompact(out, side + "ankle");
                addAliasCompact(out, side + "foot");
            }
            case "つま先", "toe", "toebase" -> {
                addAliasCompact(out, side + "つま先");
                addAliasCompact(out, side + "toe");
                addAliasCompact(out, side + "toebase");
            }
            case "肩", "shoulder" -> {
                addAliasCompact(out, side + "肩");
                addAliasCompact(out, side + "shoulder");
            }
            case "腕", "arm", "upperarm" -> {
                addAliasCompact(out, side + "腕");
                addAliasCompact(out, side + "arm");
                addAliasCompact(out, side + "upperarm");
            }
            case "ひじ", "肘", "elbow", "forearm" -> {
                addAliasCompact(out, side + "ひじ");
                addAliasCompact(out, side + "肘");
                addAliasCompact(out, side + "elbow");
                addAliasCompact(out, side + "forearm");
            }
            case "手首", "wrist", "hand" -> {
                addAliasCompact(out, side + "手首");
                addAliasCompact(out, side + "wrist");
                addAliasCompact(out, side + "hand");
            }
            case "親指", "thumb" -> {
                addAliasCompact(out, side + "親指");
                addAliasCompact(out, side + "thumb");
            }
            case "人指", "index", "forefinger" -> {
                addAliasCompact(out, side + "人指");
                addAliasCompact(out, side + "index");
                addAliasCompact(out, side + "forefinger");
            }
            case "中指", "middle" -> {
                addAliasCompact(out, side + "中指");
                addAliasCompact(out, side + "middle");
            }
            case "薬指", "ring" -> {
                addAliasCompact(out, side + "薬指");
                addAliasCompact(out, side + "ring");
            }
            case "小指", "pinky", "little" -> {
                addAliasCompact(out, side + "小指");
                addAliasCompact(out, side + "pinky");
                addAliasCompact(out, side + "little");
            }
            default -> {
                if (rest.startsWith("胸") || rest.startsWith("chest") || rest.startsWith("breast")) {
                    addAliasCompact(out, side + "胸");
                    addAliasCompact(out, side + "chest");
                    addAliasCompact(out, side + "breast");
                }
                if (rest.startsWith("もみあげ") || rest.startsWith("sidehair")) {
                    addAliasCompact(out, side + "もみあげ");
                    addAliasCompact(out, side + "sidehair");
                }
            }
        }
    }

    /**
     * Stores the compact form of an alias and skips it when compaction yields an empty string.
     */
    private static void addAliasCompact(Set<String> out, String alias) {
        String c = compactBoneName(alias);
        if (!c.isEmpty()) out.add(c);
    }
}
