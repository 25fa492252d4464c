/*
 * Five ordered alert levels, each carrying an int from 0 to 4, with comparison and stepping up or
 * down that stops at both ends.
 */
package com.jaltevia.customs.villagersoverhaul.model;

public enum AlertLevel {
    NORMAL(0),
    SUSPICION(1),
    DANGER(2),
    RAID(3),
    COLLAPSE(4);

    private static final AlertLevel[] BY_LEVEL = values();

    private final int level;

    AlertLevel(int level) {
        this.level = level;
    }

    public int level() {
        return this.level;
    }

    public boolean isAtLeast(AlertLevel other) {
        return this.level >= other.level;
    }

    public AlertLevel next() {
        return fromLevel(this.level + 1);
    }

    public AlertLevel previous() {
        return fromLevel(this.level - 1);
    }

    /**
     * Out-of-range input is clamped, so fromLevel(-3) gives NORMAL and fromLevel(9) gives
     * COLLAPSE, and next() on COLLAPSE stays COLLAPSE.
     */
    public static AlertLevel fromLevel(int level) {
        if (level <= 0) {
            return NORMAL;
        }

        if (level >= 4) {
            return COLLAPSE;
        }

        return BY_LEVEL[level];
    }
}
