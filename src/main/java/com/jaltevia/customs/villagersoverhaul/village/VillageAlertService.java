/*
 * Turns a village snapshot and profile into an alert level, and finds the nearest hostile entity
 * around a point. deriveAlertLevel adds weighted threat points from snapshot counts, score
 * shortfalls and profile pressures. It maps the total onto the bands in alertForThreat. When a
 * profile is given, it holds the current level against small drops, using the same band values
 * that thresholdFor repeats. findThreatFocus is independent of the level logic and only reads the
 * world.
 */
package com.jaltevia.customs.villagersoverhaul.village;

import java.util.Comparator;
import java.util.Optional;

import net.minecraft.class_1301;
import net.minecraft.class_1588;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_3218;

/**
 * 威胁评估与警戒等级判定。
 */
public final class VillageAlertService {

    public VillageAlertLevel deriveAlertLevel(
            class_3218 world,
            VillageProfile profile,
            VillageEvolutionSnapshot snapshot) {

        // Each snapshot factor adds points with no cap; deficits count only below 40 safety and 30
        // stability.
        int threat = 0;
        threat += snapshot.hostilePressure() * 14;
        threat += snapshot.recentAttacks() * 10;
        threat += snapshot.infrastructureDamage() * 8;
        threat += Math.max(0, 40 - snapshot.safetyScore());
        threat += Math.max(0, 30 - snapshot.stabilityScore());
        // Ten or more living villagers add nothing here, while four add 12.
        threat += Math.max(0, 20 - snapshot.livingVillagers() * 2);

        // Without a profile, only snapshot factors count and no hysteresis applies.
        if (profile != null) {
            threat += profile.getRepairQueue().size();
            threat += profile.getDangerZones().size() / 4;
            threat += profile.getHostilePlayerPressure();
            threat += profile.getMaxDirectionalThreatPressure() / 3;
            threat += profile.getDefenseHotspotIntensity() / 5;
            threat += profile.getMedicalUrgency() / 5;
            threat += profile.getPostAttackPrudence() / 4;
            if (profile.isAttackOngoing()) {
                threat += 18;
            }
            if (profile.getScores().food() < 25) {
                threat += 8;
            }
        }

        VillageAlertLevel candidate = alertForThreat(threat);
        if (profile == null) {
            return candidate;
        }

        VillageAlertLevel current = profile.getAlertLevel();
        // Raises apply at once, but a drop must go 20 points below the current band's floor. For
        // example, at DANGER (floor 60), a threat of 45 stays DANGER, while 40 drops to SUSPICION;
        // a collapse from RAID at threat 10 goes straight to NORMAL.
        if (candidate.severity() < current.severity()) {
            int currentThreshold = thresholdFor(current);
            // 迟滞处理：只有威胁明显低于当前等级阈值才降级。
            if (threat > currentThreshold - 20) {
                return current;
            }
        }

        return candidate;
    }

    public Optional<class_2338> findThreatFocus(class_3218 world, class_2338 center, int radius) {
        if (world == null || center == null) {
            return Optional.empty();
        }

        // The search box grows from the center block by at least 8 blocks in each direction, even
        // when a smaller radius is passed.
        class_238 scan = new class_238(center).method_1014(Math.max(8, radius));
        // Entities of type class_1588 in the box, filtered by class_1301.field_6154, are compared
        // by distance to the block's center point, and the closest one's block position is
        // returned, or empty if none match.
        return world.method_8390(class_1588.class, scan, class_1301.field_6154)
                .stream()
                .min(Comparator.comparingDouble(entity -> entity.method_5649(
                        center.method_10263() + 0.5,
                        center.method_10264() + 0.5,
                        center.method_10260() + 0.5)))
                .map(entity -> entity.method_24515().method_10062());
    }

    private VillageAlertLevel alertForThreat(int threat) {
        if (threat >= 140) {
            return VillageAlertLevel.COLLAPSE;
        }
        if (threat >= 100) {
            return VillageAlertLevel.RAID;
        }
        if (threat >= 60) {
            return VillageAlertLevel.DANGER;
        }
        if (threat >= 24) {
            return VillageAlertLevel.SUSPICION;
        }
        return VillageAlertLevel.NORMAL;
    }

    /**
     * These values must match the cutoffs in alertForThreat, or the hysteresis margin shifts
     * relative to the real bands.
     */
    private int thresholdFor(VillageAlertLevel level) {
        return switch (level) {
            case NORMAL -> 0;
            case SUSPICION -> 24;
            case DANGER -> 60;
            case RAID -> 100;
            case COLLAPSE -> 140;
        };
    }
}
