/*
 * Four item animation slots, each pairing a display label with the AnimationState it drives. The
 * slot's config key is that state's name, and fromConfigKey maps a key back to its slot.
 */
package com.jaltevia.customs.fbxmoffler.preset.item;

import com.jaltevia.customs.fbxmoffler.animation.AnimationState;

import java.util.Locale;

public enum ItemAnimationState {
    IN_MAIN_HAND("In Main Hand", AnimationState.IDLE),
    IN_OFF_HAND("In Off Hand", AnimationState.WALKING),
    USING_ITEM("Using Item", AnimationState.USING_ITEM),
    ON_HIT("On Hit", AnimationState.ATTACKING);

    private final String displayName;
    private final AnimationState mappedState;

    ItemAnimationState(String displayName, AnimationState mappedState) {
        this.displayName = displayName;
        this.mappedState = mappedState;
    }

    public String displayName() {
        return displayName;
    }

    public AnimationState mappedState() {
        return mappedState;
    }

    public String configKey() {
        return mappedState.name();
    }

    public static ItemAnimationState fromConfigKey(String key) {
        if (key == null || key.isBlank()) return null;
        // Trimming and Locale.ROOT upper-casing let " idle" match IDLE. Blank keys, and keys
        // naming a state with no slot such as SPRINTING, return null.
        String normalized = key.trim().toUpperCase(Locale.ROOT);
        for (ItemAnimationState state : values()) {
            if (state.mappedState.name().equals(normalized)) {
                return state;
            }
        }
        return null;
    }
}
