/*
 * Surveys the villagers' health each call, counting injured villagers (below 85%) and critical
 * ones (below 45%), and derives an urgency score and a support point. It records these on the
 * profile and then spends up to three medicine with small score boosts. The status is recorded
 * before any medicine is used, so the low-stock urgency bonus reflects the stock before treatment.
 */
package com.jaltevia.customs.villagersoverhaul.village;

import java.util.List;
import java.util.Optional;

import net.minecraft.class_1646;
import net.minecraft.class_2338;

public final class VillageMedicalService {
    public void tickMedical(VillageProfile profile, List<class_1646> villagers, long worldTick) {
        if (profile == null) {
            return;
        }

        // A null list is treated as no villagers, which still records zero counts and no support
        // point.
        List<class_1646> members = villagers == null ? List.of() : villagers;
        int injured = 0;
        int critical = 0;
        // Coordinates are summed as longs so that many large positions do not overflow.
        long sx = 0L;
        long sy = 0L;
        long sz = 0L;
        int supportCount = 0;

        for (class_1646 villager : members) {
            // Entries that are null, for which method_31481() is true, or for which method_5805()
            // is false are not counted.
            if (villager == null || villager.method_31481() || !villager.method_5805()) {
                continue;
            }
            // Max health is floored at 1 to avoid dividing by zero. With a maximum of 20: health 8
            // gives 0.4 (injured and critical), 12 gives 0.6 (injured and a support point), and 16
            // gives 0.8 (injured only).
            float maxHealth = Math.max(1.0F, villager.method_6063());
            float ratio = villager.method_6032() / maxHealth;
            if (ratio < 0.85F) {
                injured++;
            }
            if (ratio < 0.45F) {
                critical++;
                class_2338 pos = villager.method_24515();
                sx += pos.method_10263();
                sy += pos.method_10264();
                sz += pos.method_10260();
                supportCount++;
            } else if (ratio < 0.70F) {
                class_2338 pos = villager.method_24515();
                sx += pos.method_10263();
                sy += pos.method_10264();
                sz += pos.method_10260();
                supportCount++;
            }
        }

        int urgency = computeUrgency(profile, injured, critical);
        // Support point is the average position of villagers below 70% health.
        Optional<class_2338> supportPos = Optional.empty();
        if (supportCount > 0) {
            // Example: x values of 10 and 13 average to 11.5, which Math.round makes 12.
            supportPos = Optional.of(new class_2338(
                    (int) Math.round((double) sx / supportCount),
                    (int) Math.round((double) sy / supportCount),
                    (int) Math.round((double) sz / supportCount)));
        }

        profile.updateMedicalStatus(injured, critical, urgency, supportPos, worldTick);
        maybeConsumeMedicine(profile, injured, critical);
    }

    private int computeUrgency(VillageProfile profile, int injured, int critical) {
        // Critical villagers are also counted as injured. Example: 1 critical among 3 injured
        // gives 24 + 24 = 48. A low stock adds 12 and an alert at DANGER or above adds 8, for 68.
        // The total is capped at 100.
        int urgency = critical * 24 + injured * 8;
        // The low-stock line is max(2, population / 8), so a population of 40 gives 5.
        if (profile.getMedicineStock() <= Math.max(2, profile.getPopulation() / 8)) {
            urgency += 12;
        }
        if (profile.getAlertLevel().severity() >= VillageAlertLevel.DANGER.severity()) {
            urgency += 8;
        }
        return Math.max(0, Math.min(100, urgency));
    }

    private void maybeConsumeMedicine(VillageProfile profile, int injured, int critical) {
        if (injured <= 0 || profile.getMedicineStock() <= 0) {
            return;
        }

        // The budget runs from 0 to 3, one point each for any critical villager, four or more
        // injured, and an assigned coordinator. Example: 2 injured with no critical villager and
        // no coordinator gives 0, so nothing is used.
        int treatmentBudget = 0;
        if (critical > 0) {
            treatmentBudget++;
        }
        if (injured >= 4) {
            treatmentBudget++;
        }
        if (profile.hasCoordinatorAssigned()) {
            treatmentBudget++;
        }

        int consumed = Math.min(profile.getMedicineStock(), treatmentBudget);
        if (consumed <= 0) {
            return;
        }

        profile.setMedicineStock(profile.getMedicineStock() - consumed);
        VillageNeedScores scores = profile.getScores();
        // Using 2 medicine raises safety by 2 and stability by 4, each capped at 100. The other
        // scores carry over unchanged.
        int safetyBoost = Math.min(100, scores.safety() + consumed);
        int stabilityBoost = Math.min(100, scores.stability() + consumed * 2);
        profile.setScores(new VillageNeedScores(scores.food(), safetyBoost, scores.housing(),
                scores.materials(), stabilityBoost));
    }
}
