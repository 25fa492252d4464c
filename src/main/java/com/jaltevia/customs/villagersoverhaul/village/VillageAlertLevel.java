/*
 * Defines five village alert levels, each carrying a severity from 0 to 4 in declaration order.
 */
package com.jaltevia.customs.villagersoverhaul.village;

/**
 * 村庄警戒等级
 */
public enum VillageAlertLevel {
    NORMAL(0),
    SUSPICION(1),
    DANGER(2),
    RAID(3),
    COLLAPSE(4);

    private final int severity;

    VillageAlertLevel(int severity) {
        this.severity = severity;
    }

    public int severity() {
        return this.severity;
    }

    /**
     * 根据严重度还原警戒等级。
     */
    public static VillageAlertLevel fromSeverity(int severity) {
        // The value is clamped to 0..4 and used as an ordinal, which works because each constant's
        // severity equals its position; for example, 7 gives COLLAPSE and -3 gives NORMAL.
        int clamped = Math.max(0, Math.min(4, severity));
        return values()[clamped];
    }
}
