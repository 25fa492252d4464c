/*
 * An immutable snapshot of one village's progress counters and scores, normalised on construction:
 * every count and tick value below zero becomes zero, and the two scores are clamped to 0..100
 * through VillageNeedsScores.
 */
package com.jaltevia.customs.villagersoverhaul.model;

public record VillageEvolutionSnapshot(
        long worldAgeDays,
        long gameTimeTicks,
        long lastUpdatedGameTimeTicks,
        long lastAttackGameTimeTicks,
        int livingVillagers,
        int totalVillagers,
        int storedFood,
        int validBeds,
        int validWorkstations,
        int safetyScore,
        int successfulAttacks,
        int failedDefenses,
        int stabilityScore,
        int destroyedInfrastructure,
        int famineEvents,
        int raidEvents
) {
    public VillageEvolutionSnapshot {
        // Math.max(0, long) picks the long overload, so tick and day values are not narrowed.
        worldAgeDays = Math.max(0, worldAgeDays);
        gameTimeTicks = Math.max(0, gameTimeTicks);
        lastUpdatedGameTimeTicks = Math.max(0, lastUpdatedGameTimeTicks);
        lastAttackGameTimeTicks = Math.max(0, lastAttackGameTimeTicks);
        livingVillagers = Math.max(0, livingVillagers);
        totalVillagers = Math.max(0, totalVillagers);
        storedFood = Math.max(0, storedFood);
        validBeds = Math.max(0, validBeds);
        validWorkstations = Math.max(0, validWorkstations);
        // Scores use the shared clamp, so 130 becomes 100 and -5 becomes 0, while counts only get
        // a lower bound and may grow without limit.
        safetyScore = VillageNeedsScores.clampScore(safetyScore);
        successfulAttacks = Math.max(0, successfulAttacks);
        failedDefenses = Math.max(0, failedDefenses);
        stabilityScore = VillageNeedsScores.clampScore(stabilityScore);
        destroyedInfrastructure = Math.max(0, destroyedInfrastructure);
        famineEvents = Math.max(0, famineEvents);
        raidEvents = Math.max(0, raidEvents);
    }
}
