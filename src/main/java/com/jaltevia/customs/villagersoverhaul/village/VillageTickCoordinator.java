/*
 * Drives the village simulation from the server. For each world, once every 20 values of
 * world.method_8510(), it refreshes village membership from the registry. It then runs every
 * per-village service on each stored profile in a fixed order, and finally calls method_80 on the
 * persistent state. Within a profile, relations, leadership, medical and tickPoiAnchors run first,
 * then routine and economy on an early snapshot. A fresh snapshot then feeds need scores,
 * experience, alert and evolution. Hostile pressure records danger zones and attacks, threat
 * adaptation and attack response follow, a repair may be queued, and directives, broadcasts and
 * reconstruction run last.
 */
package com.jaltevia.customs.villagersoverhaul.village;

import java.util.List;
import java.util.Map;

import net.minecraft.class_1646;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;

/**
 * Coordinator for the village registry and per-village service ticks.
 */
public final class VillageTickCoordinator {
    /**
     * Single shared instance behind a private constructor. Both static entry points delegate to
     * it, so every world is ticked through the same service objects.
     */
    public static final VillageTickCoordinator INSTANCE = new VillageTickCoordinator();

    private final VillageMetricsCalculator metricsCalculator = new VillageMetricsCalculator();
    private final VillageAlertService alertService = new VillageAlertService();
    private final VillageEvolutionService evolutionService = new VillageEvolutionService();
    private final VillageEconomyService economyService = new VillageEconomyService();
    private final VillageHierarchyService hierarchyService = new VillageHierarchyService();
    private final VillageReconstructionService reconstructionService = new VillageReconstructionService();
    private final VillagePlayerRelationService playerRelationService = new VillagePlayerRelationService();
    private final VillageThreatAdaptationService threatAdaptationService = new VillageThreatAdaptationService();
    private final VillageRoutineService routineService = new VillageRoutineService();
    private final VillageDirectiveService directiveService = new VillageDirectiveService();
    private final VillageMedicalService medicalService = new VillageMedicalService();
    private final VillagePoiService poiService = new VillagePoiService();
    private final VillageExperienceService experienceService = new VillageExperienceService();
    private final VillageBroadcastService broadcastService = new VillageBroadcastService();
    private final VillageAttackResponseService attackResponseService = new VillageAttackResponseService();
    private final VillageRegistryService registryService = VillageRegistryService.INSTANCE;

    private VillageTickCoordinator() {
    }

    public static void onServerTick(MinecraftServer server) {
        INSTANCE.tick(server);
    }

    public static void tickServer(MinecraftServer server) {
        INSTANCE.tick(server);
    }

    public void tick(MinecraftServer server) {
        if (server == null) {
            return;
        }

        for (class_3218 world : server.method_3738()) {
            tickWorld(world);
        }
    }

    public void tickWorld(class_3218 world) {
        if (world == null) {
            return;
        }

        // Runs only when world.method_8510() is a multiple of 20, so the per-village work below
        // happens at most once per 20 of those ticks.
        if (world.method_8510() % 20L != 0L) {
            return;
        }

        Map<String, List<class_1646>> villageMembers = registryService.refreshFromWorld(world, metricsCalculator);

        VillagePersistentState state = VillagePersistentState.get(world);
        for (VillageProfile profile : state.getVillages()) {
            List<class_1646> members = villageMembers.getOrDefault(profile.getVillageId(), List.of());
            playerRelationService.tickRelations(world, profile, members, world.method_8510());
            hierarchyService.assignLeadership(profile, members, villager -> registryService.resolveRole(world, villager, profile));
            medicalService.tickMedical(profile, members, world.method_8510());
            poiService.tickPoiAnchors(profile, members, world.method_8510());

            // A second snapshot is taken after routine and economy, and that one, not this, feeds
            // the scores, the alert and all later services.
            VillageEvolutionSnapshot economyInputSnapshot = metricsCalculator.createSnapshot(world, profile);
            routineService.tickRoutine(profile, economyInputSnapshot, world.method_8510());
            economyService.tickEconomy(profile, economyInputSnapshot, world.method_8510());

            VillageEvolutionSnapshot snapshot = metricsCalculator.createSnapshot(world, profile);
            VillageNeedScores needScores = metricsCalculator.computeNeedScores(profile, snapshot);
            profile.setScores(needScores);
            experienceService.tickExperience(profile, snapshot, world.method_8510());

            // The change tick is set only when the level differs, and before setAlertLevel. Threat
            // adaptation reads it to keep a hotspot until 400 ticks after the last change.
            VillageAlertLevel previousAlert = profile.getAlertLevel();
            VillageAlertLevel nextAlert = alertService.deriveAlertLevel(world, profile, snapshot);
            if (nextAlert != previousAlert) {
                profile.setLastAlertChangeTick(world.method_8510());
            }
            profile.setAlertLevel(nextAlert);
            evolutionService.updateEvolution(profile, snapshot, world.method_8510());
            profile.setLastUpdatedTick(world.method_8510());

            if (snapshot.hostilePressure() > 0) {
                // Falls back to the village center when findThreatFocus, given 96, finds nothing.
                class_2338 threatFocus = alertService.findThreatFocus(world, profile.getCenter(), 96)
                    .orElse(profile.getCenter());
                profile.addDangerZone(threatFocus);
                registerAttackIfNeeded(profile, snapshot, world.method_8510(), threatFocus, nextAlert);
            }

            // Runs after the attack above is recorded, so a new record already weighs in its
            // directional pressure this pass.
            threatAdaptationService.tickThreatAdaptation(profile, snapshot, world.method_8510());
            attackResponseService.tickAttackResponse(profile, snapshot, world.method_8510());

            if (shouldQueueRepair(profile, snapshot, nextAlert)) {
                // Uses any stored danger zone, which may be the threat focus added above, or else
                // the center. The deadline is 600 ticks out.
                class_2338 repairPos = profile.getAnyDangerZone().orElse(profile.getCenter());
                profile.queueRepair(new VillageRepairTarget(
                    repairPos,
                    repairReason(snapshot, nextAlert),
                    repairPriority(snapshot, nextAlert),
                    world.method_8510() + 600L
                ));
            }

            directiveService.tickDirective(profile, snapshot, world.method_8510());
            broadcastService.tickBroadcast(profile, snapshot, world.method_8510());
            // Runs after both places that queue repairs, so a repair queued in this pass can be
            // resolved in the same pass unless the alert is RAID or higher.
            reconstructionService.tickReconstruction(profile, snapshot, world.method_8510());
        }

        state.method_80();
    }

    private void registerAttackIfNeeded(VillageProfile profile, VillageEvolutionSnapshot snapshot, long worldTick, class_2338 threatFocus, VillageAlertLevel alertLevel) {
        var attacks = profile.getRecentAttacks();
        if (!attacks.isEmpty()) {
            VillageAttackRecord last = attacks.get(attacks.size() - 1);
            // A new attack is not recorded within 100 ticks of the last one, so a sustained fight
            // adds at most one record every 100 ticks.
            if (worldTick - last.worldTick() < 100L) {
                return;
            }
        }

        // Example: hostile pressure 3 at alert severity 2 gives 12+16 = 28. An attack counts as
        // successfully defended only below RAID.
        int severity = Math.max(1, snapshot.hostilePressure() * 4 + alertLevel.severity() * 8);
        boolean successfulDefense = alertLevel.severity() < VillageAlertLevel.RAID.severity();
        profile.addRecentAttack(new VillageAttackRecord(worldTick, threatFocus, severity, successfulDefense, "hostile_cluster"));
    }

    private boolean shouldQueueRepair(VillageProfile profile, VillageEvolutionSnapshot snapshot, VillageAlertLevel alertLevel) {
        if (profile == null) {
            return false;
        }
        // Below DANGER no repair is queued. At DANGER or above, damage always queues one;
        // otherwise hostile pressure is required only when safety and materials are both at least
        // 45.
        if (alertLevel.severity() < VillageAlertLevel.DANGER.severity()) {
            return false;
        }
        if (snapshot.infrastructureDamage() > 0) {
            return true;
        }
        if (profile.getScores().safety() >= 45 && profile.getScores().materials() >= 45) {
            return snapshot.hostilePressure() > 0;
        }
        return true;
    }

    private String repairReason(VillageEvolutionSnapshot snapshot, VillageAlertLevel alertLevel) {
        if (snapshot.infrastructureDamage() > 0) {
            return "infrastructure_damage";
        }
        if (alertLevel.severity() >= VillageAlertLevel.RAID.severity()) {
            return "raid_fortification";
        }
        return "defensive_reinforcement";
    }

    private int repairPriority(VillageEvolutionSnapshot snapshot, VillageAlertLevel alertLevel) {
        // Example: severity 3 with hostile pressure 4 gives 30+45+16 = 91, then the result is
        // clamped to 1..100.
        int priority = 30 + alertLevel.severity() * 15 + snapshot.hostilePressure() * 4;
        return Math.max(1, Math.min(100, priority));
    }
}
