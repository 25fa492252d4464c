/*
 * Names the sixteen redstone power levels as animation states and converts text keys and integer
 * power values into them, using a table filled once in the static block for the integer lookup.
 */
package com.jaltevia.customs.fbxmoffler.animation.block;

import java.util.Locale;

public enum BlockAnimationState {
    REDSTONE_OFF("redstone_off", 0),
    REDSTONE_LEVEL_1("redstone_level_1", 1),
    REDSTONE_LEVEL_2("redstone_level_2", 2),
    REDSTONE_LEVEL_3("redstone_level_3", 3),
    REDSTONE_LEVEL_4("redstone_level_4", 4),
    REDSTONE_LEVEL_5("redstone_level_5", 5),
    REDSTONE_LEVEL_6("redstone_level_6", 6),
    REDSTONE_LEVEL_7("redstone_level_7", 7),
    REDSTONE_LEVEL_8("redstone_level_8", 8),
    REDSTONE_LEVEL_9("redstone_level_9", 9),
    REDSTONE_LEVEL_10("redstone_level_10", 10),
    REDSTONE_LEVEL_11("redstone_level_11", 11),
    REDSTONE_LEVEL_12("redstone_level_12", 12),
    REDSTONE_LEVEL_13("redstone_level_13", 13),
    REDSTONE_LEVEL_14("redstone_level_14", 14),
    REDSTONE_LEVEL_15("redstone_level_15", 15);

    private final String key;
    private final int powerLevel;

    BlockAnimationState(String key, int powerLevel) {
        this.key = key;
        this.powerLevel = powerLevel;
    }

    public String key() {
        return key;
    }

    public int powerLevel() {
        return powerLevel;
    }

    /**
     * Keys are trimmed and compared case-insensitively. redstone_on and restone_on both mean level
     * 15, and redstone_level_N needs N from 1 to 15, so redstone_level_0 returns null and only
     * redstone_off names the off state. Null, blank or unknown input returns null rather than a
     * default.
     */
    public static BlockAnimationState fromKey(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        String n = raw.trim().toLowerCase(Locale.ROOT);
        BlockAnimationState direct = switch (n) {
            case "redstone_off" -> REDSTONE_OFF;
            case "redstone_on", "restone_on" -> REDSTONE_LEVEL_15;
            default -> null;
        };
        if (direct != null) {
            return direct;
        }

        final String prefix = "redstone_level_";
        if (!n.startsWith(prefix)) {
            return null;
        }
        String levelPart = n.substring(prefix.length());
        // Integer.parseInt accepts leading zeros, so redstone_level_07 yields level 7; non-numeric
        // suffixes fall to the catch and return null.
        try {
            int level = Integer.parseInt(levelPart);
            if (level < 1 || level > 15) {
                return null;
            }
            return fromPowerLevel(level);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Out-of-range power is clamped rather than rejected: -3 yields REDSTONE_OFF and 20 yields
     * REDSTONE_LEVEL_15.
     */
    public static BlockAnimationState fromPowerLevel(int redstonePower) {
        int clamped = Math.max(0, Math.min(redstonePower, 15));
        BlockAnimationState state = BY_POWER[clamped];
        return state == null ? REDSTONE_OFF : state;
    }

    // Lookup table indexed by redstone power level (0-15).
    private static final BlockAnimationState[] BY_POWER = new BlockAnimationState[16];

    static {
        // Each constant's powerLevel becomes its array index, and the range check keeps a level
        // outside 0..15 from throwing during class initialization.
        for (BlockAnimationState state : values()) {
            if (state.powerLevel >= 0 && state.powerLevel < BY_POWER.length) {
                BY_POWER[state.powerLevel] = state;
            }
        }
        BY_POWER[0] = REDSTONE_OFF;
    }
}
