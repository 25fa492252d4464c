/*
 * Carries an immutable per-village summary: identity, center, evolution and alert levels, needs,
 * counters, attack and routine state, directive and medical data. The compact constructor
 * normalizes every argument, so any instance, including one built from nulls or out-of-range
 * numbers, holds non-null references and bounded counts. withEvolutionLevel and withAlertLevel
 * build copies that differ in one field and pass through the same constructor, so the copies are
 * normalized too.
 */
package com.jaltevia.customs.villagersoverhaul.ai;

import com.jaltevia.customs.villagersoverhaul.model.AlertLevel;
import com.jaltevia.customs.villagersoverhaul.model.VillageEvolutionLevel;
import com.jaltevia.customs.villagersoverhaul.model.VillageEvolutionSnapshot;
import com.jaltevia.customs.villagersoverhaul.model.VillageNeedsScores;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_2338;

/**
 * The Optional and object fields are stored as given once nulls are replaced, so the record does
 * not copy them.
 */
public record VillageProfile(
    UUID villageId,
    Optional<class_2338> centerPos,
    VillageEvolutionLevel evolutionLevel,
    AlertLevel alertLevel,
    VillageNeedsScores needsScores,
    VillageEvolutionSnapshot evolutionSnapshot,
    int population,
    int livingVillagers,
    int guardCount,
    int storedFood,
    int validBeds,
    int validWorkstations,
    int recentAttacks,
    int successfulDefenses,
    int failedDefenses,
    int stabilityScore,
    int hostilePlayerPressure,
    int directionalThreatPressure,
    boolean attackOngoing,
    int postAttackPrudence,
    Optional<class_2338> attackFocusPos,
    int routinePhase,
    boolean nightLockdownActive,
    String activeDirective,
    int directiveUrgency,
    int medicalUrgency,
    int injuredVillagers,
    int criticalVillagers,
    Optional<class_2338> medicalSupportPos
) {
    /**
     * Every reference field is replaced when null, and every count is floored at zero.
     * Percent-like fields are bounded to 0..100 and routinePhase to 0..3.
     */
    public VillageProfile {
        // A null id becomes the all-zero UUID, so every profile has a usable key.
        villageId = villageId == null ? new UUID(0L, 0L) : villageId;
        centerPos = centerPos == null ? Optional.empty() : centerPos;
        evolutionLevel = evolutionLevel == null ? VillageEvolutionLevel.LEVEL_0 : evolutionLevel;
        alertLevel = alertLevel == null ? AlertLevel.NORMAL : alertLevel;
        // Falls back to four needs scores of 50 each.
        needsScores = needsScores == null ? new VillageNeedsScores(50, 50, 50, 50) : needsScores;
        // Falls back to a snapshot built from fixed defaults, two of which are 50.
        evolutionSnapshot = evolutionSnapshot == null ? new VillageEvolutionSnapshot(0L, 0L, 0L, 0L, 0, 0, 0, 0, 0, 50, 0, 0, 50, 0, 0, 0) : evolutionSnapshot;
        population = Math.max(0, population);
        livingVillagers = Math.max(0, livingVillagers);
        guardCount = Math.max(0, guardCount);
        storedFood = Math.max(0, storedFood);
        validBeds = Math.max(0, validBeds);
        validWorkstations = Math.max(0, validWorkstations);
        recentAttacks = Math.max(0, recentAttacks);
        successfulDefenses = Math.max(0, successfulDefenses);
        failedDefenses = Math.max(0, failedDefenses);
        // Bounded by VillageNeedsScores.clampScore, the same rule the needs scores use, instead of
        // a plain floor.
        stabilityScore = VillageNeedsScores.clampScore(stabilityScore);
        hostilePlayerPressure = Math.max(0, hostilePlayerPressure);
        directionalThreatPressure = Math.max(0, directionalThreatPressure);
        // For example, 130 becomes 100 and -5 becomes 0.
        postAttackPrudence = Math.max(0, Math.min(100, postAttackPrudence));
        attackFocusPos = attackFocusPos == null ? Optional.empty() : attackFocusPos;
        // For example, 7 becomes 3 and -1 becomes 0.
        routinePhase = Math.max(0, Math.min(3, routinePhase));
        // A blank string such as "  " becomes "normal", the same as null.
        activeDirective = activeDirective == null || activeDirective.isBlank() ? "normal" : activeDirective;
        directiveUrgency = Math.max(0, Math.min(100, directiveUrgency));
        medicalUrgency = Math.max(0, Math.min(100, medicalUrgency));
        injuredVillagers = Math.max(0, injuredVillagers);
        // This runs after injuredVillagers is floored, so the cap uses the cleaned value. With
        // injured 2 and critical 5 it stores 2; with injured -3, both become 0.
        criticalVillagers = Math.max(0, Math.min(injuredVillagers, criticalVillagers));
        medicalSupportPos = medicalSupportPos == null ? Optional.empty() : medicalSupportPos;
    }

    /**
     * Copies every other component unchanged. A null argument becomes LEVEL_0 through the
     * constructor.
     */
    public VillageProfile withEvolutionLevel(VillageEvolutionLevel evolutionLevel) {
        return new VillageProfile(
            this.villageId,
            this.centerPos,
            evolutionLevel,
            this.alertLevel,
            this.needsScores,
            this.evolutionSnapshot,
            this.population,
            this.livingVillagers,
            this.guardCount,
            this.storedFood,
            this.validBeds,
            this.validWorkstations,
            this.recentAttacks,
            this.successfulDefenses,
            this.failedDefenses,
            this.stabilityScore,
            this.hostilePlayerPressure,
            this.directionalThreatPressure,
            this.attackOngoing,
            this.postAttackPrudence,
            this.attackFocusPos,
            this.routinePhase,
            this.nightLockdownActive,
            this.activeDirective,
            this.directiveUrgency,
            this.medicalUrgency,
            this.injuredVillagers,
            this.criticalVillagers,
            this.medicalSupportPos
        );
    }

    /**
     * Copies every other component unchanged. A null argument becomes NORMAL through the
     * constructor.
     */
    public VillageProfile withAlertLevel(AlertLevel alertLevel) {
        return new VillageProfile(
            this.villageId,
            this.centerPos,
            this.evolutionLevel,
            alertLevel,
            this.needsScores,
            this.evolutionSnapshot,
            this.population,
            this.livingVillagers,
            this.guardCount,
            this.storedFood,
            this.validBeds,
            this.validWorkstations,
            this.recentAttacks,
            this.successfulDefenses,
            this.failedDefenses,
            this.stabilityScore,
            this.hostilePlayerPressure,
            this.directionalThreatPressure,
            this.attackOngoing,
            this.postAttackPrudence,
            this.attackFocusPos,
            this.routinePhase,
            this.nightLockdownActive,
            this.activeDirective,
            this.directiveUrgency,
            this.medicalUrgency,
            this.injuredVillagers,
            this.criticalVillagers,
            this.medicalSupportPos
        );
    }
}
