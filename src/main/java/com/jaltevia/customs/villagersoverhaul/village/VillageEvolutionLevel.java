/*
 * Defines six village evolution levels, 0 to 5, with clamped conversion from an integer and
 * bounded stepping up or down.
 */
package com.jaltevia.customs.villagersoverhaul.village;

/**
 * 村庄演进级别
 */
public enum VillageEvolutionLevel {
    LEVEL_0(0),
    LEVEL_1(1),
    LEVEL_2(2),
    LEVEL_3(3),
    LEVEL_4(4),
    LEVEL_5(5);

    private final int level;

    VillageEvolutionLevel(int level) {
        this.level = level;
    }

    public int level() {
        return this.level;
    }

    /**
     * 根据等级值还原枚举。
     */
    public static VillageEvolutionLevel fromLevel(int level) {
        // Because of the clamp, next() at LEVEL_5 and previous() at LEVEL_0 return the same level
        // instead of failing.
        int clamped = Math.max(0, Math.min(5, level));
        return values()[clamped];
    }

    public VillageEvolutionLevel next() {
        return fromLevel(this.level + 1);
    }

    public VillageEvolutionLevel previous() {
        return fromLevel(this.level - 1);
    }
}
