package com.jaltevia.customs.fbxmoffler.animation;

import java.util.Locale;

/**
 * Instruction on how a state transition should exit the previous state and enter
 * the next one.
 */
public enum TransitionExitInstruction {
    /** Complete the current clip before entering the next state. */
    ON_ANIM_END,
    /** Leave the current clip once it reaches its normalized exit time. */
    ON_NORMALIZED_TIME;

    /**
     * Null, blank or unknown text gives ON_ANIM_END. Nothing is trimmed, so a name with
     * surrounding spaces also gives ON_ANIM_END.
     */
    public static TransitionExitInstruction fromString(String raw) {
        if (raw == null || raw.isBlank()) {
            return ON_ANIM_END;
        }
        try {
            return valueOf(raw.toUpperCase(Locale.ROOT));
        } catch (Exception ignored) {
            return ON_ANIM_END;
        }
    }
}
