package com.jaltevia.customs.fbxmoffler.animation;

/**
 * All possible entity states for state-based animation selection.
 *
 * <p>The fallback chain ensures any unmapped state gracefully inherits an ancestor's
 * animation, ultimately IDLE.
 */
public enum AnimationState {

    // ---- Terrestrial locomotion ----
    /** Standing still on the ground */
    IDLE,
    /** Moving at walk speed on the ground */
    WALKING,
    /** Moving at sprint speed on the ground */
    SPRINTING,
    /** Crouching / sneaking, not moving */
    SNEAKING,
    /** Crouching / sneaking and moving */
    SNEAKING_WALKING,

    // ---- Airborne ----
    /** Airborne moving upward or near the peak of the arc */
    JUMPING,
    /** Airborne moving downward */
    FALLING,

    // ---- Water ----
    /** Actively swimming (moving in water) */
    SWIMMING,
    /** Treading water / floating without significant movement */
    SWIMMING_IDLE,
    /** Submerged but not in the swimming state (e.g. walking in shallow water) */
    IN_WATER,

    // ---- Special ----
    CLIMBING,
    /**
     * Special states use the default branch of fallback() and go straight to IDLE.
     */
    RIDING,
    SLEEPING,
    /** Airborne with an elytra equipped */
    ELYTRA_FLYING,
    /** Ability-based flight (e.g. creative mode) */
    FLYING,
    /** Using an item (additive overlay) */
    USING_ITEM,
    /** Attack swing in progress (additive overlay) */
    ATTACKING,
    /**
     * Constant names are the keys written by AnimationMapping.toStringMap; renaming one makes
     * stored mappings for it be skipped on load.
     */
    DYING;

    // ------------------------------------------------------------------
    // Fallback chain
    // ------------------------------------------------------------------

    /**
     * Returns the next state to try when this state has no mapping.
     */
    public AnimationState fallback() {
        // IDLE also takes the default branch and returns itself. AnimationMapping.resolve relies
        // on this self-loop to stop. A new constant goes straight to IDLE unless a case is added
        // here.
        return switch (this) {
            // Walking variants all fall back to IDLE
            case WALKING, SPRINTING, SNEAKING_WALKING -> IDLE;
            // Falling falls back to jumping
            case FALLING -> JUMPING;
            // Swimming idle falls back to swimming
            case SWIMMING_IDLE -> SWIMMING;
            // In-water falls back to swimming-idle
            case IN_WATER -> SWIMMING_IDLE;
            // Everything else ultimately falls back to IDLE
            default -> IDLE;
        };
    }
}
