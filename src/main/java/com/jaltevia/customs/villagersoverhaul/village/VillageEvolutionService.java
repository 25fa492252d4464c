/*
 * Scores a village from a snapshot plus its recorded history, maps that score to a target
 * evolution level from 0 to 5, and moves the profile's level one step toward it. updateEvolution
 * runs computeEvolutionScore, then inferDesiredLevel. It changes the level only when the score
 * also meets the threshold for the current level and the cooldown since the last change has
 * passed. EvolutionConfig holds the band limits, the per-level thresholds and the cooldown, and it
 * cannot be changed after it is built.
 */
package com.jaltevia.customs.villagersoverhaul.village;

public final class VillageEvolutionService {
    private final EvolutionConfig config;

    public VillageEvolutionService() {
        this(EvolutionConfig.defaultConfig());
    }

    public VillageEvolutionService(EvolutionConfig config) {
        // A null config falls back to the same defaults as the no-argument constructor.
        this.config = config == null ? EvolutionConfig.defaultConfig() : config;
    }

    public boolean updateEvolution(VillageProfile profile, VillageEvolutionSnapshot snapshot, long currentTick) {
        if (profile == null || snapshot == null) {
            return false;
        }

        int score = computeEvolutionScore(profile, snapshot);
        int current = profile.getEvolutionLevel().level();
        int desired = inferDesiredLevel(score);
        int delta = desired - current;
        // Elapsed time below zero, from a change tick later than currentTick, counts as 0, so it
        // fails any positive cooldown.
        long sinceLastChange = Math.max(0L, currentTick - profile.getLastEvolutionChangeTick());

        // Levels move one step at a time, only past the threshold and after the cooldown.
        if (delta > 0 && score >= this.config.promoteThresholds[Math.min(current, this.config.promoteThresholds.length - 1)]
                && sinceLastChange >= this.config.cooldownTicks) {
            // The threshold index is the current level, capped at the last array slot. Example
            // with the defaults at level 2: a score of 52 gives a desired level of 3, and 52 >=
            // promoteThresholds[2] = 46, so the level becomes 3 once 600 ticks have passed since
            // the last change.
            int next = Math.min(5, current + 1);
            if (next != current) {
                profile.setEvolutionLevel(VillageEvolutionLevel.fromLevel(next));
                profile.setLastEvolutionChangeTick(currentTick);
                // Resetting the change tick restarts the cooldown, so the next step in either
                // direction must wait for it again.
                return true;
            }
        }

        if (delta < 0 && score <= this.config.demoteThresholds[Math.min(current, this.config.demoteThresholds.length - 1)]
                && sinceLastChange >= this.config.cooldownTicks) {
            // Example with the defaults at level 3: a score of 49 gives a desired level of 2, and
            // 49 <= demoteThresholds[3] = 56, so the level drops to 2 once the cooldown has
            // passed.
            int next = Math.max(0, current - 1);
            if (next != current) {
                profile.setEvolutionLevel(VillageEvolutionLevel.fromLevel(next));
                profile.setLastEvolutionChangeTick(currentTick);
                return true;
            }
        }

        return false;
    }

    /**
     * The positive terms are capped separately, for a raw total of up to 130. Example: dayAge 40,
     * population 6, living 6, food 80, beds 5, jobs 4, safety 70 and stability 35 give
     * 20+12+12+10+10+4+10+5 = 83. One attack with hostilePressure 2 then subtracts 14, leaving 69
     * before the history terms.
     */
    public int computeEvolutionScore(VillageProfile profile, VillageEvolutionSnapshot snapshot) {
        int score = 0;
        // The snapshot does not clamp dayAge, so the clamp here turns a negative age into 0
        // instead of a penalty.
        score += clamp((int) Math.min(30L, snapshot.dayAge() / 2L));
        score += Math.min(20, snapshot.population() * 2);
        score += Math.min(15, snapshot.livingVillagers() * 2);
        score += Math.min(15, snapshot.foodStored() / 8);
        score += Math.min(10, snapshot.validBeds() * 2);
        score += Math.min(10, snapshot.jobSites());
        score += Math.min(15, snapshot.safetyScore() / 7);
        score += Math.min(15, snapshot.stabilityScore() / 7);

        score -= Math.min(25, snapshot.recentAttacks() * 6 + snapshot.hostilePressure() * 4);
        score -= Math.min(20, snapshot.infrastructureDamage() * 5);

        // A null profile is allowed and simply skips the history terms. The snapshot, however, is
        // read without a null check.
        if (profile != null) {
            int experienceBonus = Math.min(14, profile.getTotalDefensesSuccessful() / 4 + profile.getTotalReconstructionActions() / 10);
            int experiencePenalty = Math.min(18, profile.getTotalDefensesFailed() / 3 + profile.getCumulativeVillagerLosses() / 2);
            // Every 2400 accumulated famine ticks cost one point, up to 14.
            int faminePenalty = Math.min(14, (int) (profile.getCumulativeFamineTicks() / 2400L));
            score += experienceBonus;
            score -= experiencePenalty;
            score -= faminePenalty;
        }

        return clamp(score);
    }

    /**
     * The bands are half-open and checked in order, so with the defaults a score of 18 gives level
     * 1 and 84 gives level 5. The first band whose limit exceeds the score wins.
     */
    public int inferDesiredLevel(int score) {
        if (score < this.config.level0Max) {
            return 0;
        }
        if (score < this.config.level1Max) {
            return 1;
        }
        if (score < this.config.level2Max) {
            return 2;
        }
        if (score < this.config.level3Max) {
            return 3;
        }
        if (score < this.config.level4Max) {
            return 4;
        }
        return 5;
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(100, value));
    }

    public static final class EvolutionConfig {
        private final int level0Max;
        private final int level1Max;
        private final int level2Max;
        private final int level3Max;
        private final int level4Max;
        private final int[] promoteThresholds;
        private final int[] demoteThresholds;
        private final long cooldownTicks;

        public EvolutionConfig(int level0Max, int level1Max, int level2Max, int level3Max, int level4Max,
                int[] promoteThresholds, int[] demoteThresholds, long cooldownTicks) {
            this.level0Max = level0Max;
            this.level1Max = level1Max;
            this.level2Max = level2Max;
            this.level3Max = level3Max;
            this.level4Max = level4Max;
            // A null array is replaced by the same values defaultConfig uses. A supplied array is
            // cloned, so later edits by the caller have no effect here.
            this.promoteThresholds = promoteThresholds == null ? new int[] {16, 30, 46, 62, 78, 92} : promoteThresholds.clone();
            this.demoteThresholds = demoteThresholds == null ? new int[] {10, 24, 40, 56, 72, 88} : demoteThresholds.clone();
            // A negative cooldown is treated as 0, which allows a level change on every call.
            this.cooldownTicks = Math.max(0L, cooldownTicks);
        }

        public static EvolutionConfig defaultConfig() {
            return new EvolutionConfig(18, 34, 50, 68, 84,
                    new int[] {16, 30, 46, 62, 78, 92},
                    new int[] {10, 24, 40, 56, 72, 88},
                    600L);
        }
    }
}
