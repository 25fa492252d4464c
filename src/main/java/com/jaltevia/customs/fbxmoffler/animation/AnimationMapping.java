package com.jaltevia.customs.fbxmoffler.animation;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stores which animation clip name maps to which {@link AnimationState} for a model.
 *
 * <p>Unmapped states inherit automatically via the fallback chain:
 * <ul>
 *   <li>WALKING  → IDLE   (if no walk anim, stand still)</li>
 *   <li>SPRINTING → IDLE</li>
 *   <li>FALLING  → JUMPING → IDLE   (falls back to jump, then idle)</li>
 *   <li>SWIMMING_IDLE → SWIMMING → IDLE</li>
 *   <li>IN_WATER → SWIMMING_IDLE → SWIMMING → IDLE</li>
 * </ul>
 */
public final class AnimationMapping {

    /** State → animation clip name. */
    private final EnumMap<AnimationState, String> mappings;

    /**
     * EnumMap iterates in enum declaration order, which fixes the order of toStringMap.
     */
    public AnimationMapping() {
        this.mappings = new EnumMap<>(AnimationState.class);
    }

    public AnimationMapping(AnimationMapping other) {
        // The copy has its own map, so later set calls on either object do not affect the other.
        this.mappings = new EnumMap<>(other.mappings);
    }

    /** Assign a clip name to a state. Blank/null removes the mapping. */
    public void set(AnimationState state, String clipName) {
        // FALLING is folded in, so set(FALLING) and set(JUMPING) write the same slot and FALLING
        // is never a key.
        state = canonicalState(state);
        if (clipName == null || clipName.isBlank()) {
            mappings.remove(state);
        } else {
            mappings.put(state, clipName);
        }
    }

    /**
     * Resolve the clip name for a given state, walking the fallback chain if needed.
     *
     * @return clip name, or {@code null} if nothing is mapped anywhere in the chain
     */
    public String resolve(AnimationState state) {
        AnimationState current = canonicalState(state);
        // The guard caps the walk at one step per state, so a cycle in fallback() cannot loop
        // forever.
        for (int guard = 0; guard < AnimationState.values().length; guard++) {
            String clip = mappings.get(current);
            if (clip != null) return clip;
            AnimationState next = canonicalState(current.fallback());
            // IDLE falls back to itself, which ends the chain; IN_WATER tries SWIMMING_IDLE,
            // SWIMMING, IDLE, then returns null.
            if (next == current) return null;
            current = next;
        }
        return null;
    }

    /** Raw mapping for a state (no fallback). */
    public String getRaw(AnimationState state) {
        return mappings.get(canonicalState(state));
    }

    // ------------------------------------------------------------------
    // Serialisation
    // ------------------------------------------------------------------

    /** @return map of state name → clip name, suitable for NBT/JSON serialisation */
    public Map<String, String> toStringMap() {
        Map<String, String> out = new java.util.LinkedHashMap<>();
        for (Map.Entry<AnimationState, String> e : mappings.entrySet()) {
            out.put(e.getKey().name(), e.getValue());
        }
        return out;
    }

    /** Restore from a string map produced by {@link #toStringMap()}. Unknown keys ignored. */
    public static AnimationMapping fromStringMap(Map<String, String> raw) {
        AnimationMapping m = new AnimationMapping();
        for (Map.Entry<String, String> e : raw.entrySet()) {
            try {
                // Keys are upper-cased before lookup. Unknown names are skipped, and a stored
                // FALLING key lands on JUMPING through set. A null map or null key throws.
                AnimationState state = AnimationState.valueOf(e.getKey().toUpperCase(Locale.ROOT));
                m.set(state, e.getValue());
            } catch (IllegalArgumentException ignored) {}
        }
        return m;
    }

    /** FALLING is stored and resolved as JUMPING. */
    private static AnimationState canonicalState(AnimationState state) {
        return state == AnimationState.FALLING ? AnimationState.JUMPING : state;
    }
}
