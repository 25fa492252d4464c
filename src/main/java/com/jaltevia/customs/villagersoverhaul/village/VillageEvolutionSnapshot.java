/*
 * Holds the measurements for one village sample, read by the evolution scorer and the experience
 * tracker. The compact constructor floors all counts at zero and clamps safety and stability to
 * 0..100 before the fields are assigned. dayAge is stored as given.
 */
package com.jaltevia.customs.villagersoverhaul.village;

public record VillageEvolutionSnapshot(
        long dayAge,
        int population,
        int livingVillagers,
        int foodStored,
        int validBeds,
        int jobSites,
        int safetyScore,
        int stabilityScore,
        int recentAttacks,
        int hostilePressure,
        int infrastructureDamage
) {
    public VillageEvolutionSnapshot {
        population = Math.max(0, population);
        livingVillagers = Math.max(0, livingVillagers);
        foodStored = Math.max(0, foodStored);
        validBeds = Math.max(0, validBeds);
        jobSites = Math.max(0, jobSites);
        safetyScore = clamp(safetyScore);
        stabilityScore = clamp(stabilityScore);
        recentAttacks = Math.max(0, recentAttacks);
        hostilePressure = Math.max(0, hostilePressure);
        infrastructureDamage = Math.max(0, infrastructureDamage);
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(100, value));
    }
}
