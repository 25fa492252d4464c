/*
 * Builds up long-term history on a profile from each snapshot: villager losses from drops in the
 * living count, famine time, and the outcomes of newly recorded attacks. These totals feed the
 * history bonus and penalties in VillageEvolutionService. The last population sample and the last
 * processed attack tick are stored on the profile, so repeated calls do not count the same loss or
 * attack twice.
 */
package com.jaltevia.customs.villagersoverhaul.village;

import java.util.List;

public final class VillageExperienceService {
    /**
     * Each call adds this fixed amount of famine time whatever the value of worldTick, so how
     * often the method is called sets how fast famine builds up.
     */
    private static final long EXPERIENCE_TICK_STEP = 20L;

    public void tickExperience(VillageProfile profile,
            VillageEvolutionSnapshot snapshot,
            long worldTick) {
        if (profile == null || snapshot == null) {
            return;
        }
        updatePopulationLosses(profile, snapshot);
        updateFamine(profile, snapshot);
        updateAttackOutcomes(profile);
        profile.setLastExperienceUpdateTick(worldTick);
    }

    private void updatePopulationLosses(VillageProfile profile, VillageEvolutionSnapshot snapshot) {
        int previous = profile.getLastPopulationSample();
        int current = Math.max(0, snapshot.livingVillagers());
        // A previous sample of 0, as on the first call, records no loss, and population gains are
        // ignored. Example: 7 then 5 adds 2 losses.
        if (previous > 0 && current < previous) {
            profile.addVillagerLosses(previous - current);
        }
        profile.setLastPopulationSample(current);
    }

    private void updateFamine(VillageProfile profile, VillageEvolutionSnapshot snapshot) {
        // The stock threshold is max(8, 4 × population), so 5 villagers need at least 20 food. A
        // food score of 30 or less, or the food_crisis directive, also counts as famine.
        boolean famine = profile.getFoodStock() < Math.max(8, snapshot.population() * 4)
                || profile.getScores().food() <= 30
                || profile.getActiveDirective().equals("food_crisis");
        if (famine) {
            profile.addFamineTicks(EXPERIENCE_TICK_STEP);
        }
    }

    private void updateAttackOutcomes(VillageProfile profile) {
        long lastProcessed = profile.getLastProcessedAttackTick();
        List<VillageAttackRecord> attacks = profile.getRecentAttacks();
        int newTotal = 0;
        int newSuccess = 0;
        int newFailed = 0;
        long newestTick = lastProcessed;

        // Only count attacks newer than the last processed one.
        for (VillageAttackRecord attack : attacks) {
            if (attack == null || attack.worldTick() <= lastProcessed) {
                continue;
            }
            newTotal++;
            if (attack.successful()) {
                newSuccess++;
            } else {
                newFailed++;
            }
            if (attack.worldTick() > newestTick) {
                newestTick = attack.worldTick();
            }
        }

        // The processed tick only advances when a new attack was counted.
        if (newTotal > 0) {
            profile.addAttackOutcomes(newTotal, newSuccess, newFailed);
            profile.setLastProcessedAttackTick(newestTick);
        }
    }
}
