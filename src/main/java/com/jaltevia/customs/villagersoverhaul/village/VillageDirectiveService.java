/*
 * Chooses one village strategy directive each tick and smooths its urgency. Crisis flags are
 * derived from stocks, scores, alert level and prudence. The first match in a fixed priority order
 * wins: defense, medical crisis, lockdown, food crisis, rebuild, otherwise normal. A change of
 * directive is held back for 480 ticks after the last switch unless isEmergencySwitch allows it.
 * Urgency under an unchanged directive moves gradually through blendUrgency. The result goes to
 * profile.updateDirective along with the tick.
 */
package com.jaltevia.customs.villagersoverhaul.village;

/**
 * 根据资源、威胁、人口指标更新村庄策略指令。
 */
public final class VillageDirectiveService {

    private static final long DIRECTIVE_MIN_SWITCH_INTERVAL_TICKS = 480L;

    public void tickDirective(
            VillageProfile profile,
            VillageEvolutionSnapshot snapshot,
            long worldTick) {
        if (profile == null || snapshot == null) {
            return;
        }

        // This is the fallback when no crisis flag below is set.
        String directive = "normal";
        int urgency = 12;

        // Population is floored at 1 so the per-capita thresholds stay positive; for example, 5
        // villagers need 30 food before the food flag clears.
        int population = Math.max(1, profile.getPopulation());
        int foodEmergencyThreshold = Math.max(12, population * 6);
        boolean foodCrisis = profile.getFoodStock() < foodEmergencyThreshold
                || profile.getScores().food() <= 35;
        boolean activeDefense = profile.getAlertLevel().severity() >= VillageAlertLevel.RAID.severity()
                || snapshot.hostilePressure() >= 3
                || profile.getHostilePlayerPressure() >= 20
                || profile.isAttackOngoing();
        boolean medicalCrisis = profile.getMedicalUrgency() >= 45
                || (profile.getCriticalVillagerCount() > 0 && profile.getMedicineStock() < Math.max(2, population / 8));
        boolean postAttackCaution = profile.getPostAttackPrudence() >= 55
                && worldTick < profile.getPostAttackPrudenceUntilTick();
        boolean rebuildNeeded = snapshot.infrastructureDamage() > 0
                || !profile.getRepairQueue().isEmpty()
                || profile.getDefenseHotspotIntensity() >= 18
                || postAttackCaution;
        boolean lockdown = profile.isNightLockdownActive()
                && profile.getAlertLevel().severity() >= VillageAlertLevel.SUSPICION.severity();

        // The order of this chain decides ties, so an ongoing raid hides a food shortage.
        if (activeDefense) {
            directive = "defense";
            // Example: RAID with 3 hostiles and an ongoing attack gives 78+15+6+8 = 107, which is
            // later clamped to 100.
            urgency = 78 + profile.getAlertLevel().severity() * 5 + Math.min(12, snapshot.hostilePressure() * 2);
            if (profile.isAttackOngoing()) {
                urgency += 8;
            }
        } else if (medicalCrisis) {
            directive = "medical_crisis";
            urgency = 70 + Math.min(24, profile.getMedicalUrgency() / 2);
        } else if (lockdown) {
            directive = "lockdown";
            urgency = 66 + Math.min(20, profile.getMaxDirectionalThreatPressure() / 3);
        } else if (foodCrisis) {
            directive = "food_crisis";
            int deficit = Math.max(0, foodEmergencyThreshold - profile.getFoodStock());
            urgency = 62 + Math.min(24, deficit / 3);
        } else if (rebuildNeeded) {
            directive = "rebuild";
            urgency = 54 + Math.min(20, profile.getRepairQueue().size() * 2 + snapshot.infrastructureDamage() / 4);
            if (profile.getPostAttackPrudence() > 0) {
                urgency += Math.min(12, profile.getPostAttackPrudence() / 6);
            }
        }

        String currentDirective = profile.getActiveDirective();
        int currentUrgency = profile.getDirectiveUrgency();
        long ticksSinceLastSwitch = Math.max(0L, worldTick - profile.getLastDirectiveChangeTick());

        boolean switchRequested = !directive.equals(currentDirective);
        boolean emergencySwitch = isEmergencySwitch(directive, profile, snapshot);
        // A non-emergency change within 480 ticks of the last switch is reverted to the current
        // directive, which prevents rapid flapping between close conditions.
        if (switchRequested
                && !emergencySwitch
                && ticksSinceLastSwitch < DIRECTIVE_MIN_SWITCH_INTERVAL_TICKS) {
            directive = currentDirective;
        }

        // Keeping the directive blends its urgency gradually; a new directive starts straight at
        // its clamped urgency.
        int stabilizedUrgency = directive.equals(currentDirective)
                ? blendUrgency(currentUrgency, urgency)
                : Math.max(0, Math.min(100, urgency));

        profile.updateDirective(directive, stabilizedUrgency, worldTick);
    }

    /**
     * Only defense and medical crisis can skip the cooldown, and only under stricter conditions
     * than those that trigger them.
     */
    private boolean isEmergencySwitch(
            String directive,
            VillageProfile profile,
            VillageEvolutionSnapshot snapshot) {
        if (directive == null || profile == null || snapshot == null) {
            return false;
        }

        if ("defense".equals(directive)) {
            return profile.isAttackOngoing()
                    || profile.getAlertLevel().severity() >= VillageAlertLevel.RAID.severity()
                    || snapshot.hostilePressure() >= 4;
        }

        if ("medical_crisis".equals(directive)) {
            return profile.getCriticalVillagerCount() >= 2
                    || profile.getMedicalUrgency() >= 75;
        }

        return false;
    }

    private int blendUrgency(int currentUrgency, int proposedUrgency) {
        int current = Math.max(0, Math.min(100, currentUrgency));
        int proposed = Math.max(0, Math.min(100, proposedUrgency));
        int delta = proposed - current;

        int step;
        // Example: from 40 toward 80, the delta is 40 and the step 13, giving 53; a delta of 4
        // still moves 2, and a delta within 2 is closed at once.
        if (Math.abs(delta) <= 2) {
            step = delta;
        } else {
            step = Math.max(2, Math.abs(delta) / 3) * Integer.signum(delta);
        }

        return Math.max(0, Math.min(100, current + step));
    }
}
