/*
 * Turns a world scan plus a stored VillageProfile into a VillageEvolutionSnapshot, then into five
 * 0–100 need scores, one 0–100 vel score and a level index from 0 to 5. The calls form a chain:
 * inferLevelIndex calls computeVelScore, which calls computeNeedScores, so every level lookup
 * recomputes all scores from the snapshot. When a profile is present, its stored scores are
 * averaged into the new ones, so each pass moves a score only halfway toward the fresh reading.
 * The class keeps no state of its own; every input comes from the world, the profile or the
 * snapshot.
 */
package com.jaltevia.customs.villagersoverhaul.village;

import java.util.List;

import net.minecraft.class_1301;
import net.minecraft.class_1588;
import net.minecraft.class_1646;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_3218;
import net.minecraft.class_4153;
import net.minecraft.class_7477;

public final class VillageMetricsCalculator {
    /**
     * One radius serves both the entity scan box and the bed and job-site counts, so changing it
     * widens or narrows all of them together.
     */
    private static final int DEFAULT_SCAN_RADIUS = 128;

    public VillageEvolutionSnapshot createSnapshot(class_3218 world, VillageProfile profile) {
        // A null profile is accepted throughout: the center falls back to class_2338.field_10980,
        // and every input taken from the profile becomes zero or a fixed default.
        class_2338 center = profile == null ? class_2338.field_10980 : profile.getCenter();
        int radius = DEFAULT_SCAN_RADIUS;
        class_238 scanBox = new class_238(center).method_1014(radius);
        // Both lists come from the same box and the same class_1301.field_6154 filter; only their
        // sizes are used below.
        List<class_1646> villagers = world.method_8390(class_1646.class, scanBox, class_1301.field_6154);
        List<class_1588> hostiles = world.method_8390(class_1588.class, scanBox, class_1301.field_6154);

        int population = villagers.size();
        // livingVillagers is reported with the same count as population.
        int livingVillagers = population;
        int hostilePressure = hostiles.size();
        // hostilePressure has to be known before this call, because the damage estimate adds two
        // points per hostile.
        int infrastructureDamage = estimateInfrastructureDamage(profile, hostilePressure);
        int foodStored = estimateFoodReserve(profile, villagers.size());
        int validBeds = countBeds(world, center, radius);
        int jobSites = countJobSites(world, center, radius);
        int safetyScore = computeSafetyScore(population, hostilePressure, profile);
        int stabilityScore = computeStabilityScore(profile, population, validBeds, jobSites, hostilePressure);
        // Integer division by 24000, so a time of 50000 gives a dayAge of 2.
        long dayAge = world.method_8532() / 24000L;
        int recentAttacks = profile == null ? 0 : profile.getRecentAttacks().size();

        return new VillageEvolutionSnapshot(
                dayAge,
                population,
                livingVillagers,
                foodStored,
                validBeds,
                jobSites,
                safetyScore,
                stabilityScore,
                recentAttacks,
                hostilePressure,
                infrastructureDamage);
    }

    public VillageNeedScores computeNeedScores(VillageProfile profile, VillageEvolutionSnapshot snapshot) {
        // Population is floored at 1 so the per-villager division cannot hit zero and the food
        // demand below is always at least 12.
        int population = Math.max(1, snapshot.population());
        int foodStock = snapshot.foodStored();
        int beds = snapshot.validBeds();
        int jobs = snapshot.jobSites();
        int hostility = snapshot.hostilePressure();
        int attacks = snapshot.recentAttacks();
        int materialStock = profile == null ? 0 : profile.getMaterialsStock();
        int toolStock = profile == null ? 0 : profile.getToolsStock();
        int directionalPressure = profile == null ? 0 : profile.getMaxDirectionalThreatPressure();
        int medicalUrgency = profile == null ? 0 : profile.getMedicalUrgency();
        int postAttackPrudence = profile == null ? 0 : profile.getPostAttackPrudence();

        // Food demand is 12 per villager, minus what is in stock; for example 5 villagers with 40
        // stored give 60 − 40 = 20 short, so the score is 80. A surplus makes the inner term
        // negative, and the clamp then caps the score at 100.
        int foodScore = clamp(100 - Math.min(100, (population * 12) - foodStock));
        // Blends the snapshot's safety 3:1 with a hostility term worth 12 points per hostile; for
        // example safety 60 with 2 hostiles gives (180 + 76) / 4 = 64.
        int safetyScore = clamp((snapshot.safetyScore() * 3 + Math.max(0, 100 - (hostility * 12))) / 4);
        // Beds per villager scaled to 100; 3 beds for 4 villagers gives 75, and extra beds are
        // capped at 100 by the clamp.
        int housingScore = clamp((beds * 100) / Math.max(1, population));
        // Each tool counts as two units of material buffer.
        int materialBuffer = materialStock + (toolStock * 2);
        int materialDemand = (attacks * 14)
                + (snapshot.infrastructureDamage() * 10)
                + (population * 2);
        // Only unmet demand lowers the score; for example 1 attack, damage 4 and 5 villagers give
        // a demand of 14 + 40 + 10 = 64, so a buffer of 30 leaves 34 short and a score of 66.
        int materialsScore = clamp(100 - Math.max(0, materialDemand - materialBuffer));
        int stabilityScore = clamp((snapshot.stabilityScore() * 3 + (jobs * 5) + housingScore) / 5);

        // Each penalty has its own cap and each step is clamped on its own; for example a
        // directional pressure of 90 takes 15 from safety and 11 from stability.
        safetyScore = clamp(safetyScore - Math.min(20, directionalPressure / 6));
        stabilityScore = clamp(stabilityScore - Math.min(16, directionalPressure / 8));
        safetyScore = clamp(safetyScore - Math.min(18, medicalUrgency / 6));
        stabilityScore = clamp(stabilityScore - Math.min(14, medicalUrgency / 7));
        safetyScore = clamp(safetyScore - Math.min(12, postAttackPrudence / 8));
        stabilityScore = clamp(stabilityScore - Math.min(10, postAttackPrudence / 10));

        // Smoothing against the stored scores comes first, so the resilience and famine
        // adjustments after it act at full strength instead of being halved.
        if (profile != null) {
            VillageNeedScores existing = profile.getScores();
            foodScore = average(foodScore, existing.food());
            safetyScore = average(safetyScore, existing.safety());
            housingScore = average(housingScore, existing.housing());
            materialsScore = average(materialsScore, existing.materials());
            stabilityScore = average(stabilityScore, existing.stability());
            // Capped at 8; for example 12 successful defenses and 28 reconstruction actions give 2
            // + 2 = 4.
            int resilienceBonus = Math.min(
                    8,
                    (profile.getTotalDefensesSuccessful() / 6) + (profile.getTotalReconstructionActions() / 14));
            int resiliencePenalty = Math.min(
                    10,
                    (profile.getTotalDefensesFailed() / 5) + (profile.getCumulativeVillagerLosses() / 3));
            // Famine ticks are divided by 3600 before the int cast, so 10800 ticks cost 3 points,
            // up to a limit of 8.
            int faminePenalty = Math.min(8, (int) (profile.getCumulativeFamineTicks() / 3600L));
            safetyScore = clamp(safetyScore + resilienceBonus - resiliencePenalty);
            // The famine penalty applies to stability only; safety gets just the resilience terms.
            stabilityScore = clamp(stabilityScore + resilienceBonus - resiliencePenalty - faminePenalty);
        }

        return new VillageNeedScores(foodScore, safetyScore, housingScore, materialsScore, stabilityScore);
    }

    /**
     * Weights the five need scores by 0.22, 0.24, 0.16, 0.16 and 0.22, which sum to 1, adds age,
     * population and economy bonuses, subtracts the attack penalty, rounds the result and clamps
     * it to 0–100.
     */
    public int computeVelScore(VillageProfile profile, VillageEvolutionSnapshot snapshot) {
        VillageNeedScores scores = computeNeedScores(profile, snapshot);
        // One bonus step per 3 days, at most 20 steps of 4 points; for example a dayAge of 30
        // gives 10 steps, worth 40.
        int dayAgeBonus = clamp((int) Math.min(20L, snapshot.dayAge() / 3L) * 4);
        int populationBonus = clamp(Math.min(snapshot.population(), 24) * 3);
        // Clamped to 100 here, then clamped again after the profile terms are added, so the
        // penalty never goes beyond 100.
        int attackPenalty = clamp((snapshot.recentAttacks() * 10) + (snapshot.hostilePressure() * 8));
        int economyBonus = 0;

        if (profile != null) {
            attackPenalty = clamp(
                    attackPenalty
                            + Math.min(14, profile.getPostAttackPrudence() / 6)
                            + (profile.isAttackOngoing() ? 20 : 0));
            // With a profile, the economy bonus can reach 12 + 10 + 8 + 4 + 3 + 3 = 40.
            economyBonus += Math.min(12, profile.getMaterialsStock() / 24);
            economyBonus += Math.min(10, profile.getFoodStock() / 24);
            economyBonus += Math.min(8, profile.getMedicineStock() * 2);
            if (profile.hasChiefAssigned()) {
                economyBonus += 4;
            }
            if (profile.hasCoordinatorAssigned()) {
                economyBonus += 3;
            }
            if (profile.hasGuardCaptainAssigned()) {
                economyBonus += 3;
            }
        }

        int vel = Math.round(
                (scores.food() * 0.22F)
                        + (scores.safety() * 0.24F)
                        + (scores.housing() * 0.16F)
                        + (scores.materials() * 0.16F)
                        + (scores.stability() * 0.22F)
                        + dayAgeBonus
                        + populationBonus
                        + economyBonus
                        - attackPenalty);
        return clamp(vel);
    }

    /**
     * Converts the 0–5 index from inferLevelIndex into a VillageEvolutionLevel by way of
     * fromLevel.
     */
    public VillageEvolutionLevel inferLevel(VillageProfile profile, VillageEvolutionSnapshot snapshot) {
        return VillageEvolutionLevel.fromLevel(inferLevelIndex(profile, snapshot));
    }

    public int inferLevelIndex(VillageProfile profile, VillageEvolutionSnapshot snapshot) {
        int vel = computeVelScore(profile, snapshot);

        // The thresholds are exclusive upper bounds, so a vel of 51 gives index 2 and a vel of 52
        // gives index 3.
        if (vel < 18)
            return 0;
        if (vel < 35)
            return 1;
        if (vel < 52)
            return 2;
        if (vel < 70)
            return 3;
        if (vel < 86)
            return 4;
        return 5;
    }

    /**
     * Counts storage entries that match class_7477.field_39291 within the radius in
     * class_4153.class_4155.field_18489 mode; the long count is capped at Integer.MAX_VALUE before
     * the cast.
     */
    private int countBeds(class_3218 world, class_2338 center, int radius) {
        class_4153 storage = world.method_19494();
        long count = storage.method_20252(
                entry -> entry.method_40225(class_7477.field_39291),
                center,
                radius,
                class_4153.class_4155.field_18489);
        return (int) Math.min(Integer.MAX_VALUE, count);
    }

    /**
     * Runs 13 separate queries, one for each class_7477 key from field_39278 to field_39290, and
     * adds them up in a long so the sum cannot overflow before it is capped for the int result.
     */
    private int countJobSites(class_3218 world, class_2338 center, int radius) {
        class_4153 storage = world.method_19494();
        long total = 0L;
        total += storage.method_20252(
                entry -> entry.method_40225(class_7477.field_39278),
                center,
                radius,
                class_4153.class_4155.field_18489);
        total += storage.method_20252(
                entry -> entry.method_40225(class_7477.field_39279),
                center,
                radius,
                class_4153.class_4155.field_18489);
        total += storage.method_20252(
                entry -> entry.method_40225(class_7477.field_39280),
                center,
                radius,
                class_4153.class_4155.field_18489);
        total += storage.method_20252(
                entry -> entry.method_40225(class_7477.field_39281),
                center,
                radius,
                class_4153.class_4155.field_18489);
        total += storage.method_20252(
                entry -> entry.method_40225(class_7477.field_39282),
                center,
                radius,
                class_4153.class_4155.field_18489);
        total += storage.method_20252(
                entry -> entry.method_40225(class_7477.field_39283),
                center,
                radius,
                class_4153.class_4155.field_18489);
        total += storage.method_20252(
                entry -> entry.method_40225(class_7477.field_39284),
                center,
                radius,
                class_4153.class_4155.field_18489);
        total += storage.method_20252(
                entry -> entry.method_40225(class_7477.field_39285),
                center,
                radius,
                class_4153.class_4155.field_18489);
        total += storage.method_20252(
                entry -> entry.method_40225(class_7477.field_39286),
                center,
                radius,
                class_4153.class_4155.field_18489);
        total += storage.method_20252(
                entry -> entry.method_40225(class_7477.field_39287),
                center,
                radius,
                class_4153.class_4155.field_18489);
        total += storage.method_20252(
                entry -> entry.method_40225(class_7477.field_39288),
                center,
                radius,
                class_4153.class_4155.field_18489);
        total += storage.method_20252(
                entry -> entry.method_40225(class_7477.field_39289),
                center,
                radius,
                class_4153.class_4155.field_18489);
        total += storage.method_20252(
                entry -> entry.method_40225(class_7477.field_39290),
                center,
                radius,
                class_4153.class_4155.field_18489);
        return (int) Math.min(Integer.MAX_VALUE, total);
    }

    /**
     * Stored food wins whenever it is positive. Without a profile, the reserve is 8 per villager.
     * Otherwise it is derived from the stored food score: for example 5 villagers with a score of
     * 60 give round(40 × 0.6) = 24.
     */
    private int estimateFoodReserve(VillageProfile profile, int villagerCount) {
        if (profile == null) {
            return villagerCount * 8;
        }
        if (profile.getFoodStock() > 0) {
            return profile.getFoodStock();
        }

        // Floored at 1, so an empty village still yields 0 or 1 depending on the stored score.
        int foodNeed = Math.max(1, villagerCount * 8);
        int foodScore = profile.getScores().food();
        return Math.max(0, Math.round(foodNeed * (foodScore / 100.0F)));
    }

    /**
     * Each unresolved repair and each hostile adds 2 points, kept within 0–100; with no profile
     * the damage is 0.
     */
    private int estimateInfrastructureDamage(VillageProfile profile, int hostilePressure) {
        if (profile == null) {
            return 0;
        }

        int unresolved = profile.getRepairQueue().size();
        int pressureDamage = hostilePressure * 2;
        return Math.max(0, Math.min(100, unresolved * 2 + pressureDamage));
    }

    /**
     * Each hostile costs 14 points; the result is averaged with the stored safety, then loses 1
     * point per 8 villagers, so 16 villagers cost 2.
     */
    private int computeSafetyScore(int population, int hostilePressure, VillageProfile profile) {
        int base = clamp(100 - (hostilePressure * 14));
        if (profile != null) {
            base = average(base, profile.getScores().safety());
        }
        return clamp(base - Math.max(0, population / 8));
    }

    /**
     * The three positive terms add at most 60 to the base of 40, and hostiles can take away up to
     * 50, so the raw value lies between −10 and 100 before averaging and clamping.
     */
    private int computeStabilityScore(VillageProfile profile, int population, int beds, int jobs, int hostilePressure) {
        int base = 40;
        base += Math.min(20, population * 2);
        base += Math.min(20, beds * 3);
        base += Math.min(20, jobs * 2);
        base -= Math.min(50, hostilePressure * 7);

        if (profile != null) {
            base = average(base, profile.getScores().stability());
        }

        return clamp(base);
    }

    /**
     * Math.round rounds halves upward, so 50 and 51 average to 51.
     */
    private static int average(int left, int right) {
        return clamp(Math.round((left + right) / 2.0F));
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(100, value));
    }
}
