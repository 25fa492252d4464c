/*
 * Updates each player's trust, held in the profile, once per call. Players inside a box around the
 * village center gain or lose trust through relationDelta, while tracked players outside it decay
 * one step toward 0. Entries older than the TTL are then pruned, and the summed pressure from
 * strongly distrusted players is stored as hostile player pressure. The caller supplies worldTick,
 * which is recorded as each present player's last-seen tick.
 */
package com.jaltevia.customs.villagersoverhaul.village;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.class_1294;
import net.minecraft.class_1588;
import net.minecraft.class_1646;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class VillagePlayerRelationService {
    private static final int PLAYER_SCAN_RADIUS = 96;
    private static final int PLAYER_SCAN_Y_RADIUS = 40;
    /**
     * Age in ticks after which pruneStalePlayerRelations may drop a player's entry.
     */
    private static final long PLAYER_RELATION_TTL = 96_000L;

    public void tickRelations(
            class_3218 world,
            VillageProfile profile,
            List<class_1646> villagers,
            long worldTick) {
        if (world == null || profile == null) {
            return;
        }

        List<class_1646> population = villagers == null ? List.of() : villagers;
        class_2338 center = profile.getCenter();
        // Spans 96 blocks horizontally and 40 vertically around the center, with +1 on the upper
        // edges; for example a center x of 0 gives −96 to 97.
        class_238 scan = new class_238(
                center.method_10263() - PLAYER_SCAN_RADIUS,
                center.method_10264() - PLAYER_SCAN_Y_RADIUS,
                center.method_10260() - PLAYER_SCAN_RADIUS,
                center.method_10263() + PLAYER_SCAN_RADIUS + 1,
                center.method_10264() + PLAYER_SCAN_Y_RADIUS + 1,
                center.method_10260() + PLAYER_SCAN_RADIUS + 1);

        // Only players that pass both method_5805 and !method_7325 are counted.
        List<class_3222> players = world.method_8390(
                class_3222.class,
                scan,
                candidate -> candidate.method_5805() && !candidate.method_7325());
        int hostilePressure = 0;
        Set<String> touchedPlayers = new HashSet<>();
        for (class_3222 player : players) {
            String playerId = player.method_5845();
            touchedPlayers.add(playerId);
            int trustDelta = relationDelta(world, profile, population, player);
            int current = profile.getPlayerTrust(playerId);
            // For example a trust of 10 with a delta of 0 becomes 9, while a delta of +4 gives 14
            // with no drift.
            int next = current + trustDelta;
            // Trust drifts back towards neutral when nothing happened this tick
            if (trustDelta == 0) {
                if (next > 0) {
                    next -= 1;
                } else if (next < 0) {
                    next += 1;
                }
            }
            profile.setPlayerTrust(playerId, next);
            profile.setPlayerLastSeenTick(playerId, worldTick);

            // From −35 down, each player adds half the distrust, capped at 32; for example −40
            // adds 20 and −80 adds 32.
            if (next <= -35) {
                hostilePressure += Math.max(4, Math.min(32, (-next) / 2));
            }
        }

        // Players seen this pass are skipped so that they do not drift a second time.
        for (String playerId : profile.getPlayerTrustMap().keySet()) {
            if (touchedPlayers.contains(playerId)) {
                continue;
            }
            int current = profile.getPlayerTrust(playerId);
            if (current > 0) {
                profile.setPlayerTrust(playerId, current - 1);
            } else if (current < 0) {
                profile.setPlayerTrust(playerId, current + 1);
            }
        }

        // Pruning runs after the decay step, and the pressure is then replaced outright rather
        // than added to.
        profile.pruneStalePlayerRelations(worldTick, PLAYER_RELATION_TTL);
        profile.setHostilePlayerPressure(hostilePressure);
    }

    /**
     * Sums effect checks (+4 or −5), a −12 if any listed villager's method_6065 equals this
     * player, and bonuses for nearby hostiles, then clamps the total to −16..8. For example both
     * effects plus an attack give 4 − 5 − 12 = −13.
     */
    private int relationDelta(
            class_3218 world,
            VillageProfile profile,
            List<class_1646> villagers,
            class_3222 player) {
        int delta = 0;

        if (player.method_6059(class_1294.field_18980)) {
            delta += 4;
        }
        if (player.method_6059(class_1294.field_16595)) {
            delta -= 5;
        }

        boolean attackedVillager = false;
        for (class_1646 villager : villagers) {
            if (villager == null) {
                continue;
            }
            if (player.equals(villager.method_6065())) {
                attackedVillager = true;
                break;
            }
        }
        if (attackedVillager) {
            delta -= 12;
        }

        // Hostiles are counted within the player's box grown by 14 on each side.
        int nearbyHostiles = world.method_8390(
                class_1588.class,
                player.method_5829().method_1014(14.0D),
                hostile -> hostile.method_5805()).size();

        // Both hostile bonuses need the player not to have attacked a villager; at most +3 comes
        // from them.
        if (!attackedVillager && nearbyHostiles >= 3) {
            delta += 2;
        }

        if (!attackedVillager
                && profile.getAlertLevel().severity() >= VillageAlertLevel.DANGER.severity()
                && nearbyHostiles >= 1) {
            delta += 1;
        }

        return Math.max(-16, Math.min(8, delta));
    }
}
