/*
 * Learns from the profile's recent attacks which compass side the pressure comes from and writes
 * the four directional totals back to the profile. When the strongest side reaches 16, it marks a
 * defense hotspot and a danger zone out from the village center on that side. At evolution level 2
 * or more it may also queue a fortification repair there, due 1,200 ticks later. Below the
 * trigger, an existing hotspot is cleared once the alert is at SUSPICION or lower and the last
 * alert change is more than 400 ticks old.
 */
package com.jaltevia.customs.villagersoverhaul.village;

import java.util.List;

import net.minecraft.class_2338;

/**
 * Directional threat learning and hotspot planning.
 */
public final class VillageThreatAdaptationService {
    private static final long ATTACK_MEMORY_WINDOW_TICKS = 72_000L;
    /**
     * Each full step of age removes one point of an attack's weight, down to a minimum of 1.
     */
    private static final long ATTACK_DECAY_STEP_TICKS = 1_200L;
    private static final int HOTSPOT_TRIGGER_PRESSURE = 16;
    private static final int HOTSPOT_CLEAR_GRACE_TICKS = 400;

    public void tickThreatAdaptation(VillageProfile profile, VillageEvolutionSnapshot snapshot, long worldTick) {
        if (profile == null) {
            return;
        }

        DirectionalPressure pressure = computeDirectionalPressure(profile, worldTick);
        profile.setDirectionalThreatPressure(pressure.north, pressure.east, pressure.south, pressure.west);

        if (pressure.primaryValue < HOTSPOT_TRIGGER_PRESSURE) {
            if (profile.getAlertLevel().severity() <= VillageAlertLevel.SUSPICION.severity()
                && worldTick - profile.getLastAlertChangeTick() > HOTSPOT_CLEAR_GRACE_TICKS) {
                profile.clearDefenseHotspot();
            }
            return;
        }

        class_2338 hotspot = hotspotPosition(profile.getCenter(), pressure.primaryDirection, pressure.primaryValue);
        profile.setDefenseHotspot(hotspot, pressure.primaryValue);
        profile.addDangerZone(hotspot);

        if (shouldQueueDirectionalFortification(profile, snapshot, pressure)) {
            profile.queueRepair(new VillageRepairTarget(
                hotspot,
                "directional_fortification_" + pressure.primaryDirection.id,
                directionalPriority(profile, snapshot, pressure),
                worldTick + 1_200L
            ));
        }
    }

    private DirectionalPressure computeDirectionalPressure(VillageProfile profile, long worldTick) {
        int north = 0;
        int east = 0;
        int south = 0;
        int west = 0;
        class_2338 center = profile.getCenter();

        List<VillageAttackRecord> attacks = profile.getRecentAttacks();
        for (VillageAttackRecord attack : attacks) {
            if (attack == null || attack.position() == null) {
                continue;
            }

            // Clamping age at 0 stops attacks stamped after worldTick from getting a negative
            // decay and gaining weight.
            long age = Math.max(0L, worldTick - attack.worldTick());
            if (age > ATTACK_MEMORY_WINDOW_TICKS) {
                continue;
            }

            int baseWeight = Math.max(1, attack.severity());
            int decay = (int) (age / ATTACK_DECAY_STEP_TICKS);
            // Example: severity 10 at age 6,000 ticks decays by 5 to weight 5. Any attack inside
            // the memory window counts at least 1.
            int weight = Math.max(1, baseWeight - decay);
            long dx = (long) attack.position().method_10263() - center.method_10263();
            long dz = (long) attack.position().method_10260() - center.method_10260();

            // Each attack goes to its dominant axis. Ties between abs(dx) and abs(dz) go to
            // east/west, and a zero offset counts as east or south. Positive dz counts as south
            // and negative dz as north.
            if (Math.abs(dx) >= Math.abs(dz)) {
                if (dx >= 0L) {
                    east += weight;
                } else {
                    west += weight;
                }
            } else {
                if (dz >= 0L) {
                    south += weight;
                } else {
                    north += weight;
                }
            }
        }

        return DirectionalPressure.of(north, east, south, west);
    }

    private boolean shouldQueueDirectionalFortification(VillageProfile profile, VillageEvolutionSnapshot snapshot, DirectionalPressure pressure) {
        if (profile.getEvolutionLevel().level() < 2) {
            return false;
        }
        if (pressure.primaryValue < HOTSPOT_TRIGGER_PRESSURE) {
            return false;
        }
        // Once pressure qualifies, an alert of SUSPICION or higher is enough. Otherwise a non-null
        // snapshot must show hostile pressure, recent attacks or infrastructure damage.
        if (profile.getAlertLevel().severity() >= VillageAlertLevel.SUSPICION.severity()) {
            return true;
        }
        if (snapshot == null) {
            return false;
        }
        return snapshot.hostilePressure() > 0 || snapshot.recentAttacks() > 0 || snapshot.infrastructureDamage() > 0;
    }

    private int directionalPriority(VillageProfile profile, VillageEvolutionSnapshot snapshot, DirectionalPressure pressure) {
        // Example: alert severity 2, pressure 30, hostile pressure 5 and four recent attacks give
        // 45+20+15+12+6 = 98. The pressure term caps at 20 and the hostile term at 12.
        int base = 45 + profile.getAlertLevel().severity() * 10 + Math.min(20, pressure.primaryValue / 2);
        if (snapshot != null) {
            base += Math.min(12, snapshot.hostilePressure() * 3);
        }
        if (profile.getRecentAttacks().size() >= 3) {
            base += 6;
        }
        return Math.max(1, Math.min(100, base));
    }

    private class_2338 hotspotPosition(class_2338 center, AttackDirection direction, int primaryPressure) {
        // Distance grows by one per 3 pressure, from 8 up to 32, so pressure 16 gives 8+5 = 13.
        int distance = 8 + Math.min(24, Math.max(0, primaryPressure / 3));
        return switch (direction) {
            // NORTH offsets by a negative third argument and SOUTH by a positive one, matching the
            // dz signs used when pressure is summed.
            case NORTH -> center.method_10069(0, 0, -distance);
            case EAST -> center.method_10069(distance, 0, 0);
            case SOUTH -> center.method_10069(0, 0, distance);
            case WEST -> center.method_10069(-distance, 0, 0);
        };
    }

    private enum AttackDirection {
        NORTH("north"),
        EAST("east"),
        SOUTH("south"),
        WEST("west");

        private final String id;

        AttackDirection(String id) {
            this.id = id;
        }
    }

    /**
     * Result of computeDirectionalPressure for one tick: the four totals plus the strongest side
     * and its value.
     */
    private static final class DirectionalPressure {
        private final int north;
        private final int east;
        private final int south;
        private final int west;
        private final AttackDirection primaryDirection;
        private final int primaryValue;

        private DirectionalPressure(int north, int east, int south, int west, AttackDirection primaryDirection, int primaryValue) {
            this.north = north;
            this.east = east;
            this.south = south;
            this.west = west;
            this.primaryDirection = primaryDirection;
            this.primaryValue = primaryValue;
        }

        /**
         * Ties keep the earlier direction in the order north, east, south, west, so equal totals,
         * including all zero, report NORTH.
         */
        private static DirectionalPressure of(int north, int east, int south, int west) {
            AttackDirection direction = AttackDirection.NORTH;
            int max = north;
            if (east > max) {
                direction = AttackDirection.EAST;
                max = east;
            }
            if (south > max) {
                direction = AttackDirection.SOUTH;
                max = south;
            }
            if (west > max) {
                direction = AttackDirection.WEST;
                max = west;
            }
            return new DirectionalPressure(north, east, south, west, direction, max);
        }
    }
}
