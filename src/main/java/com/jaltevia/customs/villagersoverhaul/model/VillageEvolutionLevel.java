/*
 * Six village evolution levels numbered 0 to 5, with comparison and stepping that stops at both
 * ends.
 */
package com.jaltevia.customs.villagersoverhaul.model;

public enum VillageEvolutionLevel {
    LEVEL_0(0),
    LEVEL_1(1),
    LEVEL_2(2),
    LEVEL_3(3),
    LEVEL_4(4),
    LEVEL_5(5);

    private static final VillageEvolutionLevel[] BY_LEVEL = values();

    private final int level;

    VillageEvolutionLevel(int level) {
        this.level = level;
    }

    public int level() {
        return this.level;
    }

    public boolean isAtLeast(VillageEvolutionLevel other) {
        return this.level >= other.level;
    }

    /**
     * On LEVEL_5 this returns LEVEL_5 again, because fromLevel clamps 6 down.
     */
    public VillageEvolutionLevel next() {
        return fromLevel(this.level + 1);
    }

    public VillageEvolutionLevel previous() {
        return fromLevel(this.level - 1);
    }

    public static VillageEvolutionLevel fromLevel(int level) {
        if (level <= 0) {
            return LEVEL_0;
        }

        if (level >= 5) {
            return LEVEL_5;
        }

        // Indexing by level works because each constant's ordinal equals its level, and the clamps
        // above keep the index within 1..4 here.
        return BY_LEVEL[level];
    }
}
