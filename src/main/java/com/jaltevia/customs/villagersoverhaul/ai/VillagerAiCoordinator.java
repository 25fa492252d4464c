/*
 * Runs each villager's behaviour on the server world, one tick at a time. tickVillager reuses a
 * cached decision for DECISION_INTERVAL_TICKS. Otherwise it rebuilds the same-package
 * VillageProfile record from the registry's mutable village, or from a fallback, resolves role,
 * duty and traits, folds world and village anchors into the memory record, asks
 * VillagerTaskPlanner for a decision and writes that decision back into memory. applyDecision then
 * runs a per-state action (melee, healing, harvesting, item pickup, block repair, eating) that can
 * change the registry village's stocks and can override the walk target, spreads shared targets
 * per villager, and re-paths only when needed. Per-villager cooldown timestamps, the last path
 * target, the last decision, traits, memory and the last profile live in a RuntimeControl kept in
 * a concurrent map by UUID, and the entry is removed once method_31481 reports true.
 */
package com.jaltevia.customs.villagersoverhaul.ai;

import com.jaltevia.customs.villagersoverhaul.model.AlertLevel;
import com.jaltevia.customs.villagersoverhaul.model.PersonalityTrait;
import com.jaltevia.customs.villagersoverhaul.model.VillageEvolutionLevel;
import com.jaltevia.customs.villagersoverhaul.model.VillageEvolutionSnapshot;
import com.jaltevia.customs.villagersoverhaul.model.VillageNeedsScores;
import com.jaltevia.customs.villagersoverhaul.model.VillagerGlobalState;
import com.jaltevia.customs.villagersoverhaul.model.VillagerMemoryRecord;
import com.jaltevia.customs.villagersoverhaul.model.VillagerRole;
import com.jaltevia.customs.villagersoverhaul.village.VillageDuty;
import com.jaltevia.customs.villagersoverhaul.village.VillageRegistryService;
import com.jaltevia.customs.villagersoverhaul.village.VillageRepairTarget;
import com.jaltevia.customs.villagersoverhaul.village.VillageRole;

import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.class_1268;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1542;
import net.minecraft.class_1588;
import net.minecraft.class_1646;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2302;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_4140;
import net.minecraft.class_4208;
import net.minecraft.class_7923;
import net.minecraft.class_9334;

/**
 * Coordinates context building, lightweight memory updates and planned execution.
 */
public final class VillagerAiCoordinator {
    /**
     * Shared instance behind the static entry points; instances made through the public
     * constructors keep their own separate runtime map.
     */
    private static final VillagerAiCoordinator INSTANCE = new VillagerAiCoordinator();
    /**
     * A decision is reused for ticks less than 5 after it was planned: planned at tick 100, ticks
     * 101 to 104 re-apply it and tick 105 plans again.
     */
    private static final long DECISION_INTERVAL_TICKS = 5L;
    /**
     * Navigation is re-issued at least this often even when the target is unchanged, so a path
     * that drifted or stalled gets rebuilt.
     */
    private static final long PATH_REFRESH_TICKS = 20L;
    /**
     * Minimum gap between held-item changes; the gap is measured from the last actual change, not
     * from the last request.
     */
    private static final long HAND_REFRESH_TICKS = 6L;
    /**
     * Each action cooldown is checked as now minus the matching RuntimeControl timestamp being at
     * least the constant, and the timestamp moves only when the action really happens.
     */
    private static final long MELEE_COOLDOWN_TICKS = 12L;
    private static final long HEAL_COOLDOWN_TICKS = 28L;
    private static final long HARVEST_COOLDOWN_TICKS = 20L;
    private static final long SUPPLY_COOLDOWN_TICKS = 14L;
    private static final long REPAIR_COOLDOWN_TICKS = 24L;
    private static final long EAT_COOLDOWN_TICKS = 24L;

    private final VillagerMemoryService memoryService;
    private final VillagerPersonalityService personalityService;
    private final VillagerTaskPlanner taskPlanner;
    /**
     * Keyed by the villager's method_5667 UUID; entries are created lazily on the first tick and
     * removed only through the method_31481 path in tickVillager.
     */
    private final ConcurrentMap<UUID, RuntimeControl> runtimeByVillager = new ConcurrentHashMap<>();

    /**
     * Uses the shared memory and personality services and a fresh planner, so this default
     * instance shares stored memory and traits with every other user of those services.
     */
    public VillagerAiCoordinator() {
        this(VillagerMemoryService.INSTANCE, VillagerPersonalityService.INSTANCE, new VillagerTaskPlanner());
    }

    public VillagerAiCoordinator(
        VillagerMemoryService memoryService,
        VillagerPersonalityService personalityService,
        VillagerTaskPlanner taskPlanner
    ) {
        this.memoryService = memoryService;
        this.personalityService = personalityService;
        this.taskPlanner = taskPlanner;
    }

    /**
     * Main per-tick entry; the result is either the freshly planned decision or the cached one,
     * and both are applied to the villager before returning.
     */
    public VillagerDecision tickVillager(class_1646 villager, class_1937 world) {
        if (villager == null || world == null) {
            return VillagerDecision.idle("Invalid villager/world input");
        }

        // Only a class_3218 world is processed, because the registry lookups and all
        // world-changing actions below need it.
        if (!(world instanceof class_3218 serverWorld)) {
            return VillagerDecision.idle("Client world ignored");
        }

        // Once method_31481 reports true, the runtime entry, stored memory and traits are dropped
        // so a gone villager leaves no state in the map or the services.
        if (villager.method_31481()) {
            runtimeByVillager.remove(villager.method_5667());
            memoryService.clearMemory(villager);
            personalityService.clearTraits(villager);
            return VillagerDecision.idle("Removed villager");
        }

        // computeIfAbsent gives exactly one RuntimeControl per UUID even if two threads tick the
        // same villager at once.
        RuntimeControl runtime = runtimeByVillager.computeIfAbsent(
                villager.method_5667(),
                ignored -> new RuntimeControl()
        );

        long now = world.method_8510();
        // On the first tick lastDecision is null, so planning always happens before any cached
        // decision is reused.
        if (runtime.lastDecision != null && now - runtime.lastDecisionTick < DECISION_INTERVAL_TICKS) {
            // The cached decision is still applied every tick so actions, cooldowns and path
            // refreshes keep running between planning ticks.
            applyDecision(villager, runtime.lastDecision, now, runtime);
            return runtime.lastDecision;
        }

        // The order below matters: role needs the registry village, duty needs the role, memory is
        // enriched before the context reads home and work positions, and the decision is folded
        // back into memory only after planning.
        VillagerMemoryRecord memory = memoryService.getMemory(villager);
        com.jaltevia.customs.villagersoverhaul.village.VillageProfile runtimeVillage =
                VillageRegistryService.INSTANCE.resolveVillagerVillage(serverWorld, villager);
        VillageProfile villageProfile = inferVillageProfile(villager, world, runtimeVillage);
        VillagerRole role = inferRole(villager, world, runtimeVillage);
        VillageDuty duty = inferDuty(villager, serverWorld, runtimeVillage, role);
        Set<PersonalityTrait> traits = personalityService.resolveTraits(villager, villageProfile, now);
        memory = enrichMemoryFromWorld(villager, memory, villageProfile, role, runtimeVillage);
        VillagerContextSnapshot context = buildContext(villager, world, villageProfile, memory, role, duty, traits);
        VillagerDecision decision = taskPlanner.plan(context);
        memory = updateMemoryFromDecision(villager, decision, villageProfile, memory);
        // Memory is persisted in the service before being cached on the runtime, so both hold the
        // same record.
        memoryService.setMemory(villager, memory);

        // These runtime fields feed the cached-decision ticks; fallbackTarget reads memory and
        // lastVillageProfile from here, which is why they are set before applyDecision runs.
        runtime.lastDecision = decision;
        runtime.lastDecisionTick = now;
        runtime.memory = memory;
        runtime.lastVillageProfile = villageProfile;
        // EnumSet.copyOf takes a copy, so later changes to the set returned by the personality
        // service don't leak into movementSpeed.
        runtime.traits = EnumSet.copyOf(traits);

        applyDecision(villager, decision, now, runtime);
        return decision;
    }

    /**
     * Static hook that takes the world from method_37908; a null world yields an idle decision
     * without touching any runtime state.
     */
    public static VillagerDecision onVillagerTick(class_1646 villager) {
        if (villager == null || villager.method_37908() == null) {
            return VillagerDecision.idle("Invalid villager");
        }
        return INSTANCE.tickVillager(villager, villager.method_37908());
    }

    /**
     * Static alias of onVillagerTick, always routed through INSTANCE.
     */
    public static VillagerDecision tickVillager(class_1646 villager) {
        return onVillagerTick(villager);
    }

    /**
     * Packs the values the planner reads; danger is derived from the profile and world, the hunger
     * value from health, and home and work positions come from memory rather than the brain.
     */
    public VillagerContextSnapshot buildContext(
        class_1646 villager,
        class_1937 world,
        VillageProfile villageProfile,
        VillagerMemoryRecord memory,
        VillagerRole role,
        VillageDuty duty,
        Set<PersonalityTrait> traits
    ) {
        double dangerScore = inferDangerScore(world, villageProfile);
        // This value is the missing-health fraction, not food: 15 of 20 health gives 0.25.
        double hungerProxy = inferHungerProxy(villager);

        // The villager's own position is always present here, unlike the memory positions, which
        // may be empty.
        Optional<class_2338> villagerPos = Optional.of(villager.method_24515());
        return new VillagerContextSnapshot(
                world.method_8510(),
                dangerScore,
                hungerProxy,
                role,
                duty,
                traits,
                villageProfile,
                villagerPos,
                memory.homePos(),
                memory.workPos(),
                memory
        );
    }

    /**
     * Converts the registry village into the record the planner uses; with no registry village it
     * builds a neutral profile whose id is the villager's UUID and whose center is the villager's
     * position.
     */
    public VillageProfile inferVillageProfile(
        class_1646 villager,
        class_1937 world,
        com.jaltevia.customs.villagersoverhaul.village.VillageProfile runtimeVillage
    ) {
        if (runtimeVillage == null) {
            VillageEvolutionSnapshot fallbackSnapshot = new VillageEvolutionSnapshot(
                    world.method_8532() / 24000L,
                    world.method_8510(),
                    world.method_8510(),
                    0L,
                    1,
                    1,
                    50,
                    1,
                    1,
                    world.method_23886() ? 45 : 60,
                    0,
                    0,
                    world.method_23886() ? 45 : 60,
                    0,
                    0,
                    0
            );
            AlertLevel fallbackAlert = world.method_23886() ? AlertLevel.SUSPICION : AlertLevel.NORMAL;
            return new VillageProfile(
                    villager.method_5667(),
                    Optional.of(villager.method_24515()),
                    VillageEvolutionLevel.LEVEL_0,
                    fallbackAlert,
                    new VillageNeedsScores(55, 55, 55, 55),
                    fallbackSnapshot,
                    1,
                    1,
                    0,
                    50,
                    1,
                    1,
                    0,
                    0,
                    0,
                    55,
                    0,
                    0,
                    false,
                    0,
                    Optional.empty(),
                    inferRoutinePhase(world.method_8532()),
                    world.method_23886(),
                    "normal",
                    0,
                    0,
                    0,
                    0,
                    Optional.empty()
            );
        }

        // Needs are copied score by score; stability is left out of the needs and goes into the
        // snapshot and profile instead.
        VillageNeedsScores needs = new VillageNeedsScores(
                runtimeVillage.getScores().food(),
                runtimeVillage.getScores().safety(),
                runtimeVillage.getScores().housing(),
                runtimeVillage.getScores().materials()
        );
        // Counts filled leadership posts, so the result lies between 0 and 4.
        int leadershipCount = 0;
        if (runtimeVillage.hasChiefAssigned()) {
            leadershipCount++;
        }
        if (runtimeVillage.hasCoordinatorAssigned()) {
            leadershipCount++;
        }
        if (runtimeVillage.hasGuardCaptainAssigned()) {
            leadershipCount++;
        }
        if (runtimeVillage.hasLogisticsLeadAssigned()) {
            leadershipCount++;
        }

        // Population and the housing and materials figures are floored at 1; housing 35 gives 3,
        // and housing 5 gives 0, raised to 1.
        VillageEvolutionSnapshot snapshot = new VillageEvolutionSnapshot(
            world.method_8532() / 24000L,
                world.method_8510(),
                runtimeVillage.getLastUpdatedTick(),
                runtimeVillage.getLastAlertChangeTick(),
                Math.max(1, runtimeVillage.getPopulation()),
                Math.max(1, runtimeVillage.getPopulation()),
                runtimeVillage.getFoodStock(),
                Math.max(1, runtimeVillage.getScores().housing() / 10),
                Math.max(1, runtimeVillage.getMaterialsStock() / 10),
                runtimeVillage.getScores().safety(),
                leadershipCount,
                Math.max(0, runtimeVillage.getRecentAttacks().size()),
                runtimeVillage.getScores().stability(),
                Math.max(0, runtimeVillage.getRepairQueue().size()),
                runtimeVillage.getFoodStock() <= Math.max(8, runtimeVillage.getPopulation() * 6) ? 1 : 0,
                runtimeVillage.getAlertLevel().severity() >= 3 ? 1 : 0
        );

        // Arguments are positional and must follow the record's component order; unlike the
        // snapshot, population and guard count are passed here unclamped.
        return new VillageProfile(
                villageUuid(runtimeVillage),
                Optional.ofNullable(runtimeVillage.getCenter()),
                VillageEvolutionLevel.fromLevel(runtimeVillage.getEvolutionLevel().level()),
                AlertLevel.fromLevel(runtimeVillage.getAlertLevel().severity()),
                needs,
                snapshot,
                runtimeVillage.getPopulation(),
                runtimeVillage.getPopulation(),
                runtimeVillage.getGuardCount(),
                runtimeVillage.getFoodStock(),
                Math.max(1, runtimeVillage.getScores().housing() / 10),
                Math.max(1, runtimeVillage.getMaterialsStock() / 10),
                runtimeVillage.getRecentAttacks().size(),
                leadershipCount,
                runtimeVillage.getRepairQueue().size(),
                runtimeVillage.getScores().stability(),
                runtimeVillage.getHostilePlayerPressure(),
                runtimeVillage.getMaxDirectionalThreatPressure(),
                runtimeVillage.isAttackOngoing(),
                runtimeVillage.getPostAttackPrudence(),
                runtimeVillage.getAttackFocusPos(),
                runtimeVillage.getRoutinePhase(),
                runtimeVillage.isNightLockdownActive(),
                runtimeVillage.getActiveDirective(),
                runtimeVillage.getDirectiveUrgency(),
                runtimeVillage.getMedicalUrgency(),
                runtimeVillage.getInjuredVillagerCount(),
                runtimeVillage.getCriticalVillagerCount(),
                runtimeVillage.getMedicalSupportPos()
        );
    }

    /**
     * Adds independent risk terms to a base of 0.45 if method_23886 is true, else 0.2, then clamps
     * to 0 to 1. At night with DANGER, an ongoing attack and hostile pressure 80: 0.45 + 0.35 +
     * 0.14 + 0.25 = 1.19, clamped to 1.0. A calm day with enough food and 3 successful defenses
     * gives 0.2 - 0.05 = 0.15.
     */
    private static double inferDangerScore(class_1937 world, VillageProfile profile) {
        double base = world.method_23886() ? 0.45 : 0.2;
        // Both alert checks are separate, so a level that passes both adds 0.55 together.
        if (profile.alertLevel().isAtLeast(AlertLevel.DANGER)) {
            base += 0.35;
        }
        if (profile.alertLevel().isAtLeast(AlertLevel.RAID)) {
            base += 0.2;
        }
        if (profile.stabilityScore() <= 25) {
            base += 0.15;
        }
        if (profile.failedDefenses() > 6) {
            base += 0.12;
        }
        if (profile.hostilePlayerPressure() > 0) {
            // Each scaled term has its own cap; hostile pressure reaches the 0.25 cap at 40, so
            // higher pressure adds nothing more.
            base += Math.min(0.25, profile.hostilePlayerPressure() / 160.0);
        }
        if (profile.directionalThreatPressure() > 0) {
            base += Math.min(0.20, profile.directionalThreatPressure() / 180.0);
        }
        if (profile.attackOngoing()) {
            base += 0.14;
        }
        if (profile.postAttackPrudence() > 0) {
            base += Math.min(0.16, profile.postAttackPrudence() / 360.0);
        }
        if (profile.medicalUrgency() > 0) {
            base += Math.min(0.12, profile.medicalUrgency() / 420.0);
        }
        if (profile.nightLockdownActive()) {
            base += 0.06;
        }
        // Directive urgency counts only while the active directive is exactly "defense".
        if ("defense".equals(profile.activeDirective())) {
            base += Math.min(0.16, profile.directiveUrgency() / 520.0);
        }
        // This low-food test uses population times 4, a lower bar than the times-6 flag in the
        // snapshot.
        if (profile.storedFood() < Math.max(8, profile.population() * 4)) {
            base += 0.08;
        }
        if (profile.successfulDefenses() >= 3) {
            base -= 0.05;
        }
        return Math.max(0.0, Math.min(1.0, base));
    }

    /**
     * Returns a value from 0 to 1 that grows as health drops; a non-positive maximum health
     * returns 0 to avoid dividing by it.
     */
    private static double inferHungerProxy(class_1646 villager) {
        float health = villager.method_6032();
        float maxHealth = villager.method_6063();
        if (maxHealth <= 0.0f) {
            return 0.0;
        }
        return Math.max(0.0, Math.min(1.0, 1.0 - (health / maxHealth)));
    }

    /**
     * floorMod keeps negative ticks in range: -1000 maps to 23000, phase 3. Boundaries: 2999 gives
     * 0, 3000 gives 1, 12000 gives 2, 13800 gives 3.
     */
    private static int inferRoutinePhase(long worldTick) {
        long dayTime = Math.floorMod(worldTick, 24000L);
        if (dayTime < 3000L) {
            return 0;
        }
        if (dayTime < 12000L) {
            return 1;
        }
        if (dayTime < 13800L) {
            return 2;
        }
        return 3;
    }

    /**
     * A registry assignment wins when it maps to a role; otherwise the villager's profession name
     * decides, and any unknown profession becomes FARMER.
     */
    private VillagerRole inferRole(
        class_1646 villager,
        class_1937 world,
        com.jaltevia.customs.villagersoverhaul.village.VillageProfile runtimeVillage
    ) {
        if (world instanceof class_3218 serverWorld) {
            VillageRole assigned = VillageRegistryService.INSTANCE.resolveRole(serverWorld, villager, runtimeVillage);
            VillagerRole mappedAssignedRole = mapAssignedRole(assigned);
            if (mappedAssignedRole != null) {
                return mappedAssignedRole;
            }
        }
        // The profession's id from class_7923.field_41195 is reduced by method_12832 to the plain
        // string matched below.
        String profession = class_7923.field_41195.method_10221(villager.method_7231().method_16924()).method_12832();
        return switch (profession) {
            case "farmer", "fisherman", "shepherd" -> VillagerRole.FARMER;
            case "toolsmith", "armorer", "weaponsmith", "mason" -> VillagerRole.BUILDER;
            case "librarian" -> VillagerRole.LIBRARIAN;
            case "cleric" -> VillagerRole.HEALER;
            case "fletcher" -> VillagerRole.SCOUT;
            case "cartographer" -> VillagerRole.LOGISTICIAN;
            case "nitwit", "none" -> VillagerRole.LOGISTICIAN;
            default -> VillagerRole.FARMER;
        };
    }

    /**
     * Returns null only for a null assignment, which sends inferRole to the profession fallback;
     * NONE maps to LOGISTICIAN, so an explicit NONE never reaches that fallback.
     */
    private VillagerRole mapAssignedRole(VillageRole role) {
        if (role == null) {
            return null;
        }
        return switch (role) {
            case FARMER -> VillagerRole.FARMER;
            case BLACKSMITH, BUILDER -> VillagerRole.BUILDER;
            case LIBRARIAN -> VillagerRole.LIBRARIAN;
            case HEALER -> VillagerRole.HEALER;
            case LUMBERJACK -> VillagerRole.LUMBERJACK;
            case LIGHT_MINER -> VillagerRole.LIGHT_MINER;
            case LOGISTICIAN -> VillagerRole.LOGISTICIAN;
            case GUARD -> VillagerRole.GUARD;
            case SCOUT -> VillagerRole.SCOUT;
            case NONE -> VillagerRole.LOGISTICIAN;
        };
    }

    /**
     * A duty assigned by the registry wins; when the registry returns null, the duty follows from
     * the role.
     */
    private VillageDuty inferDuty(
            class_1646 villager,
            class_3218 world,
            com.jaltevia.customs.villagersoverhaul.village.VillageProfile runtimeVillage,
            VillagerRole role
    ) {
        if (world != null) {
            VillageDuty assignedDuty = VillageRegistryService.INSTANCE.resolveDuty(world, villager, runtimeVillage);
            if (assignedDuty != null) {
                return assignedDuty;
            }
        }
        return fallbackDutyForRole(role);
    }

    /**
     * A null role falls back to AGRICULTURE; the switch covers every role, so adding a
     * VillagerRole constant requires a case here.
     */
    private VillageDuty fallbackDutyForRole(VillagerRole role) {
        if (role == null) {
            return VillageDuty.AGRICULTURE;
        }
        return switch (role) {
            case GUARD -> VillageDuty.DEFENSE;
            case HEALER -> VillageDuty.MEDICAL;
            case BLACKSMITH, BUILDER -> VillageDuty.REPAIR;
            case LOGISTICIAN -> VillageDuty.LOGISTICS;
            case SCOUT -> VillageDuty.SCOUTING;
            case LIBRARIAN -> VillageDuty.CIVIL_SUPPORT;
            case FARMER, LUMBERJACK, LIGHT_MINER -> VillageDuty.AGRICULTURE;
        };
    }

    /**
     * Each with call replaces next, so later steps win for the same slot: a shelter anchor
     * overrides the brain-derived safe position, and the last threat position ends as the last
     * present source among defense anchor, attack focus, latest attack, hotspot and broadcast.
     */
    private VillagerMemoryRecord enrichMemoryFromWorld(
        class_1646 villager,
        VillagerMemoryRecord memory,
        VillageProfile villageProfile,
        VillagerRole role,
        com.jaltevia.customs.villagersoverhaul.village.VillageProfile runtimeVillage
    ) {
        VillagerMemoryRecord next = memory;
        // Three brain memories are read; a missing one gives an empty Optional and leaves the
        // stored memory slot untouched.
        Optional<class_2338> homePos = brainPos(villager, class_4140.field_18438);
        Optional<class_2338> workPos = brainPos(villager, class_4140.field_18439);
        Optional<class_2338> meetingPos = brainPos(villager, class_4140.field_18440);

        // Safe-area preference is home, then meeting point, then village center.
        Optional<class_2338> safePos = firstPresent(homePos, meetingPos, villageProfile.centerPos());
        if (safePos.isPresent()) {
            next = next.withSafePos(safePos).withFlag(VillagerMemoryRecord.VillagerMemoryFlag.KNOWN_SAFE_AREA);
        }
        if (homePos.isPresent()) {
            next = next.withHomePos(homePos).withFlag(VillagerMemoryRecord.VillagerMemoryFlag.HOME_ASSIGNED);
        }
        if (workPos.isPresent()) {
            next = next.withWorkPos(workPos).withFlag(VillagerMemoryRecord.VillagerMemoryFlag.WORKSITE_ASSIGNED);
            // The worksite also counts as a food source for farmers, or for anyone while food is
            // critical.
            if (villageProfile.needsScores().isFoodCritical() || role == VillagerRole.FARMER) {
                next = next.withKnownFoodPos(workPos).withFlag(VillagerMemoryRecord.VillagerMemoryFlag.FOOD_SOURCE_KNOWN);
            }
        }

        if (runtimeVillage != null) {
            if (runtimeVillage.getShelterAnchorPos().isPresent()) {
                Optional<class_2338> shelterAnchor = runtimeVillage.getShelterAnchorPos();
                next = next
                        .withSafePos(shelterAnchor)
                        .withFlag(VillagerMemoryRecord.VillagerMemoryFlag.KNOWN_SAFE_AREA);
                // This checks next, so the shelter anchor becomes home only for a villager with
                // neither a previously stored home nor a brain home.
                if (next.homePos().isEmpty()) {
                    next = next
                            .withHomePos(shelterAnchor)
                            .withFlag(VillagerMemoryRecord.VillagerMemoryFlag.HOME_ASSIGNED);
                }
            }
            if (runtimeVillage.getFoodAnchorPos().isPresent()) {
                Optional<class_2338> foodAnchor = runtimeVillage.getFoodAnchorPos();
                next = next
                        .withKnownFoodPos(foodAnchor)
                        .withFlag(VillagerMemoryRecord.VillagerMemoryFlag.FOOD_SOURCE_KNOWN);
            }
            // The logistics anchor replaces the worksite only for logisticians, and the defense
            // anchor becomes a threat position only for guards.
            if (runtimeVillage.getLogisticsAnchorPos().isPresent() && role == VillagerRole.LOGISTICIAN) {
                Optional<class_2338> logisticsAnchor = runtimeVillage.getLogisticsAnchorPos();
                next = next
                        .withWorkPos(logisticsAnchor)
                        .withFlag(VillagerMemoryRecord.VillagerMemoryFlag.WORKSITE_ASSIGNED);
            }
            if (runtimeVillage.getDefenseAnchorPos().isPresent() && role == VillagerRole.GUARD) {
                Optional<class_2338> defenseAnchor = runtimeVillage.getDefenseAnchorPos();
                next = next
                        .withLastThreatPos(defenseAnchor)
                        .withFlag(VillagerMemoryRecord.VillagerMemoryFlag.KNOWN_THREAT_AREA);
            }
            if (runtimeVillage.getAttackFocusPos().isPresent()) {
                Optional<class_2338> attackFocus = runtimeVillage.getAttackFocusPos();
                next = next
                        .withLastThreatPos(attackFocus)
                        .withFlag(VillagerMemoryRecord.VillagerMemoryFlag.KNOWN_THREAT_AREA);
                // Attack focus is promoted to last attack position during an attack, while
                // post-attack prudence is at least 45, or for guards.
                if (runtimeVillage.isAttackOngoing() || runtimeVillage.getPostAttackPrudence() >= 45 || role == VillagerRole.GUARD) {
                    next = next.withLastAttackPos(attackFocus);
                }
            }
            if (runtimeVillage.getLatestAttackPosition().isPresent()) {
                Optional<class_2338> attackPos = runtimeVillage.getLatestAttackPosition();
                next = next
                        .withLastAttackPos(attackPos)
                        .withLastThreatPos(attackPos)
                        .withFlag(VillagerMemoryRecord.VillagerMemoryFlag.KNOWN_THREAT_AREA);
            }
            if (runtimeVillage.getDefenseHotspot().isPresent()) {
                Optional<class_2338> hotspot = runtimeVillage.getDefenseHotspot();
                next = next
                        .withLastThreatPos(hotspot)
                        .withFlag(VillagerMemoryRecord.VillagerMemoryFlag.KNOWN_THREAT_AREA);
                if (role == VillagerRole.GUARD || villageProfile.alertLevel().isAtLeast(AlertLevel.DANGER)) {
                    next = next.withLastAttackPos(hotspot);
                }
            }
            // Broadcasts below urgency 8 are ignored. At 55 or more every role records an attack
            // position, and at 70 or more the spot is also marked as a blocked path; urgency 60
            // sets threat and attack positions but not the block.
            if (runtimeVillage.getThreatBroadcastPos().isPresent() && runtimeVillage.getThreatBroadcastUrgency() >= 8) {
                Optional<class_2338> threatBroadcastPos = runtimeVillage.getThreatBroadcastPos();
                next = next
                        .withLastThreatPos(threatBroadcastPos)
                        .withFlag(VillagerMemoryRecord.VillagerMemoryFlag.KNOWN_THREAT_AREA);
                if (role == VillagerRole.GUARD || villageProfile.alertLevel().isAtLeast(AlertLevel.SUSPICION) || runtimeVillage.getThreatBroadcastUrgency() >= 55) {
                    next = next.withLastAttackPos(threatBroadcastPos);
                }
                if (runtimeVillage.getThreatBroadcastUrgency() >= 70) {
                    next = next
                            .withBlockedPathPos(threatBroadcastPos)
                            .withFlag(VillagerMemoryRecord.VillagerMemoryFlag.PATH_BLOCKED);
                }
            }
            // The medical support point is recorded as an ally in danger, and for healers and
            // logisticians also as the last attack position, which fallbackTarget uses when
            // defending or patrolling.
            if (runtimeVillage.getMedicalSupportPos().isPresent()) {
                Optional<class_2338> medicalPos = runtimeVillage.getMedicalSupportPos();
                next = next
                        .withAllyInDangerPos(medicalPos)
                        .withFlag(VillagerMemoryRecord.VillagerMemoryFlag.ALLY_NEEDS_HELP);
                if (role == VillagerRole.HEALER || role == VillagerRole.LOGISTICIAN) {
                    next = next.withLastAttackPos(medicalPos);
                }
            }
            // Medical broadcasts need urgency 10 to count, and reach every role's attack position
            // at 65.
            if (runtimeVillage.getMedicalBroadcastPos().isPresent() && runtimeVillage.getMedicalBroadcastUrgency() >= 10) {
                Optional<class_2338> medicalBroadcastPos = runtimeVillage.getMedicalBroadcastPos();
                next = next
                        .withAllyInDangerPos(medicalBroadcastPos)
                        .withFlag(VillagerMemoryRecord.VillagerMemoryFlag.ALLY_NEEDS_HELP);
                if (role == VillagerRole.HEALER || role == VillagerRole.LOGISTICIAN || runtimeVillage.getMedicalBroadcastUrgency() >= 65) {
                    next = next.withLastAttackPos(medicalBroadcastPos);
                }
            }
            // The danger zone fills the blocked-path slot without setting PATH_BLOCKED, and being
            // last it overrides the broadcast-based block.
            if (runtimeVillage.getAnyDangerZone().isPresent()) {
                next = next.withBlockedPathPos(runtimeVillage.getAnyDangerZone());
            }
        }

        return next;
    }

    /**
     * Feeds the plan back into memory: a flee or shelter target becomes a safe area, a gathering
     * or eating target becomes a food source, and fleeing or defending marks the villager's own
     * spot as a threat position.
     */
    private VillagerMemoryRecord updateMemoryFromDecision(
        class_1646 villager,
        VillagerDecision decision,
        VillageProfile villageProfile,
        VillagerMemoryRecord memory
    ) {
        VillagerMemoryRecord next = memory;
        if (decision.targetPos().isPresent()) {
            class_2338 target = decision.targetPos().get();
            if (decision.targetState() == VillagerGlobalState.FLEEING || decision.targetState() == VillagerGlobalState.SEEKING_SHELTER) {
                next = next.withSafePos(Optional.of(target)).withFlag(VillagerMemoryRecord.VillagerMemoryFlag.KNOWN_SAFE_AREA);
            }
            if (decision.targetState() == VillagerGlobalState.GATHERING || decision.targetState() == VillagerGlobalState.EATING) {
                next = next.withKnownFoodPos(Optional.of(target)).withFlag(VillagerMemoryRecord.VillagerMemoryFlag.FOOD_SOURCE_KNOWN);
            }
        }

        if (decision.targetState() == VillagerGlobalState.FLEEING || decision.targetState() == VillagerGlobalState.DEFENDING) {
            next = next.withLastThreatPos(Optional.of(villager.method_24515()))
                    .withFlag(VillagerMemoryRecord.VillagerMemoryFlag.KNOWN_THREAT_AREA);
        }
        if (villageProfile.alertLevel().isAtLeast(AlertLevel.DANGER)) {
            // At DANGER or above the last attack position becomes the village center, which may be
            // an empty Optional when the registry village has no center.
            next = next.withLastAttackPos(villageProfile.centerPos());
        }

        return next;
    }

    /**
     * Order matters here. The fallback target is computed only when the decision carries none. The
     * state action runs next and may replace the target, and dispersion comes last, except that a
     * hostile's or patient's position returned while defending or helping the wounded is kept exact.
     */
    private void applyDecision(class_1646 villager, VillagerDecision decision, long now, RuntimeControl runtime) {
        // fallbackTarget runs only when the decision has no target, using the memory and profile
        // cached on the runtime.
        class_2338 target = decision.targetPos().orElseGet(() -> fallbackTarget(decision.targetState(), villager, runtime.memory, runtime.lastVillageProfile));
        ActionExecution action = executeStateAction(villager, decision, now, runtime);
        if (action.overrideTarget().isPresent()) {
            target = action.overrideTarget().get();
        }
        // A hostile's or patient's position returned while defending or helping the wounded counts
        // as engaged and skips dispersion, so the villager walks to the exact spot.
        boolean engaged = action.overrideTarget().isPresent()
                && (decision.targetState() == VillagerGlobalState.DEFENDING
                || decision.targetState() == VillagerGlobalState.HELPING_WOUNDED);
        if (!engaged) {
            target = disperseSharedTarget(villager, decision.targetState(), target, runtime.lastVillageProfile);
        }
        // When an action asks to cancel, navigation stops and no new path is issued this tick.
        if (action.cancelNavigation()) {
            villager.method_5942().method_6340();
            return;
        }
        // A null target comes from an IDLE state with no decision target; IDLE and SLEEPING then
        // stop moving, and other states keep their current path.
        if (target == null) {
            if (decision.targetState() == VillagerGlobalState.IDLE || decision.targetState() == VillagerGlobalState.SLEEPING) {
                villager.method_5942().method_6340();
            }
            return;
        }

        // A new path is issued when the target moved, the last issue is 20 or more ticks old, or
        // method_6357 reports true.
        boolean targetChanged = runtime.lastPathTarget == null || !runtime.lastPathTarget.equals(target);
        boolean stalePath = now - runtime.lastPathRefreshTick >= PATH_REFRESH_TICKS;
        if (targetChanged || stalePath || villager.method_5942().method_6357()) {
            // The 0.5 offsets aim at the middle of the target block in X and Z.
            villager.method_5942().method_6337(
                    target.method_10263() + 0.5,
                    target.method_10264(),
                    target.method_10260() + 0.5,
                    movementSpeed(decision.targetState(), runtime.traits)
            );
            // The result of method_10062 is stored, not the target object itself, so the equality
            // check compares against a fixed position.
            runtime.lastPathTarget = target.method_10062();
            runtime.lastPathRefreshTick = now;
        }
    }

    /**
     * Resolves the registry village again on every call, including cached-decision ticks, so stock
     * changes go to the village the villager belongs to now; fleeing, sheltering, sleeping and
     * idle only change the held item to class_1799.field_8037.
     */
    private ActionExecution executeStateAction(class_1646 villager, VillagerDecision decision, long now, RuntimeControl runtime) {
        if (villager == null || decision == null || runtime == null) {
            return ActionExecution.none();
        }
        if (!(villager.method_37908() instanceof class_3218 serverWorld)) {
            return ActionExecution.none();
        }
        com.jaltevia.customs.villagersoverhaul.village.VillageProfile runtimeVillage =
                VillageRegistryService.INSTANCE.resolveVillagerVillage(serverWorld, villager);

        return switch (decision.targetState()) {
            case DEFENDING -> handleDefending(villager, runtimeVillage, now, runtime);
            case PATROLLING, ALERT -> handlePatrolling(villager, now, runtime);
            case HELPING_WOUNDED -> handleMedicalSupport(villager, runtimeVillage, now, runtime);
            case GATHERING -> handleGathering(villager, runtimeVillage, now, runtime);
            case CARRYING_SUPPLIES -> handleSupplyLogistics(villager, runtimeVillage, now, runtime);
            case REPAIRING, REBUILDING, WORKING -> handleRepairing(villager, runtimeVillage, now, runtime);
            case EATING -> handleEating(villager, runtimeVillage, now, runtime);
            case FLEEING, SEEKING_SHELTER -> {
                equipVisualItem(villager, class_1799.field_8037, now, runtime);
                yield ActionExecution.none();
            }
            case SLEEPING, IDLE -> {
                equipVisualItem(villager, class_1799.field_8037, now, runtime);
                yield ActionExecution.none();
            }
        };
    }

    /**
     * Looks for the nearest class_1588 within 18 blocks horizontally, turns toward it, and strikes
     * when method_5858 is at most 7.5 and the 12-tick melee cooldown has passed. Its position is
     * returned even while on cooldown, so the villager keeps closing in.
     */
    private ActionExecution handleDefending(
            class_1646 villager,
            com.jaltevia.customs.villagersoverhaul.village.VillageProfile runtimeVillage,
            long now,
            RuntimeControl runtime
    ) {
        equipVisualItem(villager, new class_1799(class_1802.field_8371), now, runtime);
        class_1588 hostile = findNearestHostile(villager, 18.0);
        if (hostile == null) {
            return ActionExecution.none();
        }

        villager.method_5980(hostile);
        if (villager.method_5858(hostile) <= 7.5 && now - runtime.lastMeleeActionTick >= MELEE_COOLDOWN_TICKS) {
            villager.method_6104(class_1268.field_5808);
            if (villager.method_37908() instanceof class_3218 serverWorld) {
                villager.method_6121(serverWorld, hostile);
            }
            runtime.lastMeleeActionTick = now;
        }
        return ActionExecution.withTarget(hostile.method_24515());
    }

    /**
     * The held item depends on runtime.lastDecision, which on planning ticks already holds the new
     * decision; a hostile within 7 blocks becomes the walk target.
     */
    private ActionExecution handlePatrolling(class_1646 villager, long now, RuntimeControl runtime) {
        class_1799 visual = runtime.lastDecision != null && runtime.lastDecision.targetState() == VillagerGlobalState.ALERT
                ? new class_1799(class_1802.field_8255)
                : new class_1799(class_1802.field_8528);
        equipVisualItem(villager, visual, now, runtime);
        class_1588 nearbyThreat = findNearestHostile(villager, 7.0);
        if (nearbyThreat != null) {
            return ActionExecution.withTarget(nearbyThreat.method_24515());
        }
        return ActionExecution.none();
    }

    /**
     * Without a patient within 10 blocks the healer treats itself when below 85 percent health. A
     * patient farther than 9.0 by method_5858, or met during cooldown, only becomes the walk
     * target.
     */
    private ActionExecution handleMedicalSupport(
            class_1646 villager,
            com.jaltevia.customs.villagersoverhaul.village.VillageProfile runtimeVillage,
            long now,
            RuntimeControl runtime
    ) {
        equipVisualItem(villager, new class_1799(class_1802.field_8436), now, runtime);
        class_1646 patient = findNearestInjuredVillager(villager, 10.0);
        if (patient == null) {
            if (villager.method_6032() < villager.method_6063() * 0.85f && now - runtime.lastHealActionTick >= HEAL_COOLDOWN_TICKS) {
                villager.method_6025(2.5f);
                villager.method_6092(new class_1293(class_1294.field_5924, 80, 0));
                villager.method_6104(class_1268.field_5808);
                runtime.lastHealActionTick = now;
                consumeMedicine(runtimeVillage, 1);
            }
            return ActionExecution.none();
        }

        if (villager.method_5858(patient) > 9.0) {
            return ActionExecution.withTarget(patient.method_24515());
        }

        if (now - runtime.lastHealActionTick < HEAL_COOLDOWN_TICKS) {
            return ActionExecution.withTarget(patient.method_24515());
        }

        // Dividing by at least 1 avoids a zero maximum. At 8 of 20 health the ratio is 0.4, which
        // is critical: heal 6, a 140-tick effect at amplifier 1, and two medicine.
        float ratio = patient.method_6032() / Math.max(1.0f, patient.method_6063());
        boolean critical = ratio < 0.45f;
        patient.method_6025(critical ? 6.0f : 3.0f);
        patient.method_6092(new class_1293(class_1294.field_5924, critical ? 140 : 90, critical ? 1 : 0));
        villager.method_6104(class_1268.field_5808);
        runtime.lastHealActionTick = now;
        consumeMedicine(runtimeVillage, critical ? 2 : 1);
        return ActionExecution.withTarget(patient.method_24515());
    }

    /**
     * The first mature crop found within 4 blocks is always the target; it is harvested only
     * within 2.4 by method_19771, after the 20-tick cooldown and a successful break, adding 3
     * food. Without a crop, an item within 2.5 is picked up under the same cooldown.
     */
    private ActionExecution handleGathering(
            class_1646 villager,
            com.jaltevia.customs.villagersoverhaul.village.VillageProfile runtimeVillage,
            long now,
            RuntimeControl runtime
    ) {
        equipVisualItem(villager, new class_1799(class_1802.field_8609), now, runtime);
        Optional<class_2338> cropPos = findMatureCrop(villager, 4);
        if (cropPos.isPresent()) {
            class_2338 target = cropPos.get();
            if (villager.method_24515().method_19771(target, 2.4)
                    && now - runtime.lastHarvestActionTick >= HARVEST_COOLDOWN_TICKS
                    && harvestAndReplant(villager, target)) {
                runtime.lastHarvestActionTick = now;
                villager.method_6104(class_1268.field_5808);
                if (runtimeVillage != null) {
                    runtimeVillage.setFoodStock(runtimeVillage.getFoodStock() + 3);
                }
            }
            return ActionExecution.withTarget(target);
        }

        class_1542 item = findNearbyDroppedItem(villager, 2.5);
        if (item != null && now - runtime.lastHarvestActionTick >= HARVEST_COOLDOWN_TICKS) {
            // The stack is copied before method_31472 removes the entity, and the contribution is
            // computed from that copy.
            class_1799 stack = item.method_6983().method_7972();
            item.method_31472();
            villager.method_6104(class_1268.field_5808);
            runtime.lastHarvestActionTick = now;
            applySupplyContribution(runtimeVillage, stack);
        }
        return ActionExecution.none();
    }

    /**
     * Picks up a dropped item within 2.8 on a 14-tick cooldown, then heads to the logistics anchor
     * whether or not anything was picked up.
     */
    private ActionExecution handleSupplyLogistics(
            class_1646 villager,
            com.jaltevia.customs.villagersoverhaul.village.VillageProfile runtimeVillage,
            long now,
            RuntimeControl runtime
    ) {
        equipVisualItem(villager, new class_1799(class_1802.field_8106), now, runtime);
        class_1542 item = findNearbyDroppedItem(villager, 2.8);
        if (item != null && now - runtime.lastSupplyActionTick >= SUPPLY_COOLDOWN_TICKS) {
            class_1799 stack = item.method_6983().method_7972();
            item.method_31472();
            villager.method_6104(class_1268.field_5808);
            runtime.lastSupplyActionTick = now;
            applySupplyContribution(runtimeVillage, stack);
        }
        if (runtimeVillage != null && runtimeVillage.getLogisticsAnchorPos().isPresent()) {
            return ActionExecution.withTarget(runtimeVillage.getLogisticsAnchorPos().get());
        }
        return ActionExecution.none();
    }

    /**
     * Works only on the first repair-queue entry: walk until within 2.6, wait out the 24-tick
     * cooldown, then place a block only where method_26215 or method_45474 holds for the current
     * state.
     */
    private ActionExecution handleRepairing(
            class_1646 villager,
            com.jaltevia.customs.villagersoverhaul.village.VillageProfile runtimeVillage,
            long now,
            RuntimeControl runtime
    ) {
        equipVisualItem(villager, new class_1799(class_1802.field_8475), now, runtime);
        if (!(villager.method_37908() instanceof class_3218 world) || runtimeVillage == null) {
            return ActionExecution.none();
        }

        Optional<VillageRepairTarget> maybeTarget = runtimeVillage.getRepairQueue().stream().findFirst();
        if (maybeTarget.isEmpty()) {
            return ActionExecution.none();
        }

        VillageRepairTarget repairTarget = maybeTarget.get();
        class_2338 targetPos = repairTarget.position();
        if (!villager.method_24515().method_19771(targetPos, 2.6)) {
            return ActionExecution.withTarget(targetPos);
        }

        if (now - runtime.lastRepairActionTick < REPAIR_COOLDOWN_TICKS) {
            return ActionExecution.withTarget(targetPos);
        }

        class_2680 state = world.method_8320(targetPos);
        boolean replaced = false;
        if (state.method_26215() || state.method_45474()) {
            class_2680 repairState = repairBlockForReason(repairTarget.reason());
            // Flag 2 is passed to method_8652, and its result decides whether materials and tools
            // are spent.
            replaced = world.method_8652(targetPos, repairState, 2);
        }

        // When nothing was placed, a positive resolveRepairs result still counts as a repair and
        // starts the cooldown.
        if (!replaced) {
            replaced = runtimeVillage.resolveRepairs(1) > 0;
        } else {
            runtimeVillage.resolveRepairs(1);
            // A placed block costs 2 materials and 1 tool, floored at 0; materials 1 become 0.
            runtimeVillage.setMaterialsStock(Math.max(0, runtimeVillage.getMaterialsStock() - 2));
            runtimeVillage.setToolsStock(Math.max(0, runtimeVillage.getToolsStock() - 1));
        }

        if (replaced) {
            villager.method_6104(class_1268.field_5808);
            runtime.lastRepairActionTick = now;
        }
        return ActionExecution.withTarget(targetPos);
    }

    /**
     * No effect when health is at least 96 percent of maximum (19.2 of 20); otherwise heals 2 and
     * takes 1 food, floored at 0, every 24 ticks. Never overrides the target.
     */
    private ActionExecution handleEating(
            class_1646 villager,
            com.jaltevia.customs.villagersoverhaul.village.VillageProfile runtimeVillage,
            long now,
            RuntimeControl runtime
    ) {
        equipVisualItem(villager, new class_1799(class_1802.field_8229), now, runtime);
        if (villager.method_6032() >= villager.method_6063() * 0.96f) {
            return ActionExecution.none();
        }
        if (now - runtime.lastEatActionTick < EAT_COOLDOWN_TICKS) {
            return ActionExecution.none();
        }

        villager.method_6025(2.0f);
        villager.method_6104(class_1268.field_5808);
        runtime.lastEatActionTick = now;
        if (runtimeVillage != null) {
            runtimeVillage.setFoodStock(Math.max(0, runtimeVillage.getFoodStock() - 1));
        }
        return ActionExecution.none();
    }

    /**
     * Zero or negative amounts and a null village do nothing, and the stock never drops below 0.
     */
    private void consumeMedicine(com.jaltevia.customs.villagersoverhaul.village.VillageProfile runtimeVillage, int amount) {
        if (runtimeVillage == null || amount <= 0) {
            return;
        }
        runtimeVillage.setMedicineStock(Math.max(0, runtimeVillage.getMedicineStock() - amount));
    }

    /**
     * Classifies a collected stack in a fixed order, food component first, then the medical items,
     * then the tool items, else materials, so a stack counts toward only one stock. Count is at
     * least 1 and each add is capped: 5 food items give 10 and 30 give 48, and medicine, tools and
     * materials cap at 10, 6 and 36.
     */
    private void applySupplyContribution(
            com.jaltevia.customs.villagersoverhaul.village.VillageProfile runtimeVillage,
            class_1799 stack
    ) {
        if (runtimeVillage == null || stack == null || stack.method_7960()) {
            return;
        }
        int count = Math.max(1, stack.method_7947());
        if (stack.method_57824(class_9334.field_50075) != null) {
            runtimeVillage.setFoodStock(runtimeVillage.getFoodStock() + Math.min(48, count * 2));
            return;
        }
        if (stack.method_31574(class_1802.field_8574)
                || stack.method_31574(class_1802.field_8436)
                || stack.method_31574(class_1802.field_8150)
                || stack.method_31574(class_1802.field_8463)
                || stack.method_31574(class_1802.field_8367)) {
            runtimeVillage.setMedicineStock(runtimeVillage.getMedicineStock() + Math.min(10, count));
            return;
        }
        if (stack.method_31574(class_1802.field_8371)
                || stack.method_31574(class_1802.field_8475)
                || stack.method_31574(class_1802.field_8403)
                || stack.method_31574(class_1802.field_8255)) {
            runtimeVillage.setToolsStock(runtimeVillage.getToolsStock() + Math.min(6, count));
            return;
        }
        runtimeVillage.setMaterialsStock(runtimeVillage.getMaterialsStock() + Math.min(36, count));
    }

    /**
     * Scans a box of the given horizontal radius and one block up and down in method_25996 order
     * and returns the first mature class_2302, not necessarily the nearest.
     */
    private Optional<class_2338> findMatureCrop(class_1646 villager, int radius) {
        if (!(villager.method_37908() instanceof class_3218 world)) {
            return Optional.empty();
        }
        class_2338 origin = villager.method_24515();
        for (class_2338 scan : class_2338.method_25996(origin, radius, 1, radius)) {
            class_2680 state = world.method_8320(scan);
            if (state.method_26204() instanceof class_2302 crop && crop.method_9825(state)) {
                return Optional.of(scan.method_10062());
            }
        }
        return Optional.empty();
    }

    /**
     * Re-checks maturity so a crop changed since the scan is skipped, breaks it through
     * method_8651 with the villager as breaker, then sets the crop's method_9564 state with flag
     * 2; returns false if the break failed.
     */
    private boolean harvestAndReplant(class_1646 villager, class_2338 cropPos) {
        if (!(villager.method_37908() instanceof class_3218 world) || cropPos == null) {
            return false;
        }

        class_2680 state = world.method_8320(cropPos);
        if (!(state.method_26204() instanceof class_2302 crop) || !crop.method_9825(state)) {
            return false;
        }

        boolean broken = world.method_8651(cropPos, true, villager);
        if (!broken) {
            return false;
        }
        world.method_8652(cropPos, crop.method_9564(), 2);
        return true;
    }

    /**
     * Searches the villager's box widened by the radius horizontally and 1.5 vertically, keeps
     * living non-empty item entities, and returns the nearest by method_5858, or null.
     */
    private class_1542 findNearbyDroppedItem(class_1646 villager, double radius) {
        if (villager == null || villager.method_37908() == null) {
            return null;
        }
        class_238 search = villager.method_5829().method_1009(radius, 1.5, radius);
        List<class_1542> items = villager.method_37908().method_8390(
                class_1542.class,
            search,
            droppedItem -> droppedItem != null && droppedItem.method_5805() && !droppedItem.method_6983().method_7960()
        );
        class_1542 best = null;
        double bestDistance = Double.MAX_VALUE;
        for (class_1542 item : items) {
            double distance = villager.method_5858(item);
            if (distance < bestDistance) {
                best = item;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * Same nearest-match scan for class_1588 with 4.0 vertical reach; entities reported by
     * method_31481 are excluded.
     */
    private class_1588 findNearestHostile(class_1646 villager, double radius) {
        if (villager == null || villager.method_37908() == null) {
            return null;
        }
        class_238 search = villager.method_5829().method_1009(radius, 4.0, radius);
        List<class_1588> hostiles = villager.method_37908().method_8390(
                class_1588.class,
            search,
            hostileCandidate -> hostileCandidate != null && hostileCandidate.method_5805() && !hostileCandidate.method_31481()
        );
        class_1588 best = null;
        double bestDistance = Double.MAX_VALUE;
        for (class_1588 hostile : hostiles) {
            double distance = villager.method_5858(hostile);
            if (distance < bestDistance) {
                best = hostile;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * Excludes the healer by UUID and accepts villagers under 92 percent health: 18 of 20 is 0.9
     * and qualifies, 19 of 20 is 0.95 and does not.
     */
    private class_1646 findNearestInjuredVillager(class_1646 healer, double radius) {
        if (healer == null || healer.method_37908() == null) {
            return null;
        }
        class_238 search = healer.method_5829().method_1009(radius, 3.0, radius);
        List<class_1646> villagers = healer.method_37908().method_8390(
                class_1646.class,
            search,
            villagerCandidate -> villagerCandidate != null
                    && villagerCandidate.method_5805()
                    && !villagerCandidate.method_31481()
                    && !villagerCandidate.method_5667().equals(healer.method_5667())
                    && (villagerCandidate.method_6032() / Math.max(1.0f, villagerCandidate.method_6063())) < 0.92f
        );
        class_1646 best = null;
        double bestDistance = Double.MAX_VALUE;
        for (class_1646 candidate : villagers) {
            double distance = healer.method_5858(candidate);
            if (distance < bestDistance) {
                best = candidate;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * A copy of the stack goes into hand class_1268.field_5808. The timestamp moves only on a real
     * change, so repeated requests for the item already held never delay the next swap.
     */
    private void equipVisualItem(class_1646 villager, class_1799 stack, long now, RuntimeControl runtime) {
        if (villager == null || stack == null || runtime == null) {
            return;
        }
        if (now - runtime.lastHandUpdateTick < HAND_REFRESH_TICKS) {
            return;
        }
        class_1799 current = villager.method_6047();
        if (!isSameDisplayItem(current, stack)) {
            villager.method_6122(class_1268.field_5808, stack.method_7972());
            runtime.lastHandUpdateTick = now;
        }
    }

    /**
     * Two empty or null stacks match; otherwise only the item type from method_7909 is compared,
     * ignoring count and components.
     */
    private boolean isSameDisplayItem(class_1799 left, class_1799 right) {
        if (left == null || left.method_7960()) {
            return right == null || right.method_7960();
        }
        if (right == null || right.method_7960()) {
            return false;
        }
        return left.method_7909() == right.method_7909();
    }

    /**
     * Reason text is lowercased with Locale.ROOT and searched for substrings; the first matching
     * test wins, so "raid housing" yields class_2246.field_10445, and only "infrastructure" or
     * "housing" without a defense word yields field_10161.
     */
    private class_2680 repairBlockForReason(String reason) {
        if (reason == null || reason.isBlank()) {
            return class_2246.field_10445.method_9564();
        }
        String normalized = reason.toLowerCase(Locale.ROOT);
        if (normalized.contains("raid") || normalized.contains("defense") || normalized.contains("fortif")) {
            return class_2246.field_10445.method_9564();
        }
        if (normalized.contains("infrastructure") || normalized.contains("housing")) {
            return class_2246.field_10161.method_9564();
        }
        return class_2246.field_10445.method_9564();
    }

    /**
     * Per-state preference order over memory and the village center, ending at the villager's own
     * position; IDLE alone returns null so applyDecision can stop navigation.
     */
    private class_2338 fallbackTarget(
            VillagerGlobalState state,
            class_1646 villager,
            VillagerMemoryRecord memory,
            VillageProfile villageProfile
    ) {
        return switch (state) {
            case DEFENDING -> firstPresent(memory.lastThreatPos(), memory.lastAttackPos(), villageProfile.centerPos(), memory.workPos())
                    .orElse(villager.method_24515());
            case PATROLLING, ALERT -> firstPresent(memory.lastAttackPos(), villageProfile.centerPos(), memory.workPos())
                    .orElse(villager.method_24515());
            case HELPING_WOUNDED, REPAIRING, REBUILDING, WORKING -> firstPresent(memory.workPos(), memory.homePos(), villageProfile.centerPos())
                    .orElse(villager.method_24515());
            case GATHERING, EATING -> firstPresent(memory.knownFoodPos(), memory.workPos(), villageProfile.centerPos())
                    .orElse(villager.method_24515());
            case CARRYING_SUPPLIES -> firstPresent(memory.workPos(), memory.knownFoodPos(), memory.homePos(), villageProfile.centerPos())
                    .orElse(villager.method_24515());
            case FLEEING, SEEKING_SHELTER -> firstPresent(memory.safePos(), memory.homePos(), memory.workPos(), villageProfile.centerPos())
                    .orElse(villager.method_24515());
            case SLEEPING -> firstPresent(memory.homePos(), memory.safePos()).orElse(villager.method_24515());
            case IDLE -> null;
            default -> villager.method_24515();
        };
    }

    /**
     * Spreads villagers sharing one target into a deterministic ring from the UUID hash. For hash
     * 90 while DEFENDING the radius is 4 + floorMod(22, 5) = 6 and the angle is 90 degrees, so the
     * offset is (0, 6). Other states keep the exact target.
     */
    private class_2338 disperseSharedTarget(
            class_1646 villager,
            VillagerGlobalState state,
            class_2338 target,
            VillageProfile villageProfile
    ) {
        if (villager == null || target == null || state == null) {
            return target;
        }
        int hash = villager.method_5667().hashCode();
        int spreadRadius = switch (state) {
            case DEFENDING, PATROLLING, ALERT -> 4 + Math.floorMod(hash >> 2, 5);
            case HELPING_WOUNDED, CARRYING_SUPPLIES -> 2 + Math.floorMod(hash >> 1, 4);
            case FLEEING, SEEKING_SHELTER -> 2 + Math.floorMod(hash >> 4, 3);
            default -> 0;
        };
        if (spreadRadius <= 0) {
            return target;
        }
        double angle = Math.toRadians(Math.floorMod(hash, 360));
        int offsetX = (int) Math.round(Math.cos(angle) * spreadRadius);
        int offsetZ = (int) Math.round(Math.sin(angle) * spreadRadius);
        // Guarantees a non-zero offset, so the dispersed spot always differs from the target.
        if (offsetX == 0 && offsetZ == 0) {
            offsetX = spreadRadius;
        }
        class_2338 dispersed = target.method_10069(offsetX, 0, offsetZ);
        if (villageProfile != null && villageProfile.centerPos().isPresent()) {
            class_2338 center = villageProfile.centerPos().get();
            // A spot more than 50 blocks from the village center (squared 2500, including height)
            // is dropped in favour of the original target.
            if (squaredDistance(dispersed, center) > 2500L) {
                return target;
            }
        }
        return dispersed;
    }

    /**
     * Uses long arithmetic so large coordinates can't overflow when squared; a null argument gives
     * 0.
     */
    private long squaredDistance(class_2338 a, class_2338 b) {
        if (a == null || b == null) {
            return 0L;
        }
        long dx = (long) a.method_10263() - b.method_10263();
        long dy = (long) a.method_10264() - b.method_10264();
        long dz = (long) a.method_10260() - b.method_10260();
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Base speed per state, then trait adjustments, clamped to 0.35 to 1.15: fleeing with
     * PANIC_PRONE is 0.95 + 0.08 = 1.03, and SLOW on the 0.50 default gives 0.40.
     */
    private double movementSpeed(VillagerGlobalState state, Set<PersonalityTrait> traits) {
        double base = switch (state) {
            case DEFENDING -> 0.85;
            case PATROLLING -> 0.72;
            case GATHERING -> 0.58;
            case CARRYING_SUPPLIES -> 0.60;
            case REPAIRING -> 0.56;
            case WORKING -> 0.54;
            case FLEEING -> 0.95;
            default -> 0.50;
        };
        if (traits == null || traits.isEmpty()) {
            return base;
        }
        double speed = base;
        if (traits.contains(PersonalityTrait.SLOW)) {
            speed -= 0.10;
        }
        if (traits.contains(PersonalityTrait.HARDWORKING)
                && (state == VillagerGlobalState.WORKING || state == VillagerGlobalState.REPAIRING || state == VillagerGlobalState.REBUILDING)) {
            speed += 0.05;
        }
        if (traits.contains(PersonalityTrait.PANIC_PRONE)
                && (state == VillagerGlobalState.FLEEING || state == VillagerGlobalState.SEEKING_SHELTER)) {
            speed += 0.08;
        }
        if (traits.contains(PersonalityTrait.COURAGEOUS)
                && (state == VillagerGlobalState.DEFENDING || state == VillagerGlobalState.PATROLLING)) {
            speed += 0.04;
        }
        return Math.max(0.35, Math.min(1.15, speed));
    }

    /**
     * Reads the brain memory of the given type and maps it through comp_2208 to a position; empty
     * when the memory is absent.
     */
    private Optional<class_2338> brainPos(class_1646 villager, class_4140<class_4208> memoryType) {
        return villager.method_18868().method_18904(memoryType).map(class_4208::comp_2208);
    }

    /**
     * Returns the first non-null present option, so argument order sets precedence; instance
     * varargs methods must be final to carry SafeVarargs.
     */
    @SafeVarargs
    private final Optional<class_2338> firstPresent(Optional<class_2338>... options) {
        for (Optional<class_2338> option : options) {
            if (option != null && option.isPresent()) {
                return option;
            }
        }
        return Optional.empty();
    }

    private UUID villageUuid(com.jaltevia.customs.villagersoverhaul.village.VillageProfile profile) {
        // UUID.nameUUIDFromBytes builds a name-based UUID from the village id's UTF-8 bytes, so
        // the same id always yields the same UUID.
        return UUID.nameUUIDFromBytes(profile.getVillageId().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Result of a state action: an optional walk-target override and whether to stop navigation.
     */
    private record ActionExecution(Optional<class_2338> overrideTarget, boolean cancelNavigation) {
        private static ActionExecution none() {
            return new ActionExecution(Optional.empty(), false);
        }

        /**
         * A null target gives none(); otherwise the method_10062 result of the target is stored.
         */
        private static ActionExecution withTarget(class_2338 target) {
            if (target == null) {
                return none();
            }
            return new ActionExecution(Optional.of(target.method_10062()), false);
        }
    }

    /**
     * Mutable per-villager state, read and written only through the coordinator's tick path.
     */
    private static final class RuntimeControl {
        // Far enough in the past that the first cooldown check passes without long overflow.
        private long lastDecisionTick = Long.MIN_VALUE / 2;
        private long lastPathRefreshTick = Long.MIN_VALUE / 2;
        private long lastHandUpdateTick = Long.MIN_VALUE / 2;
        private long lastMeleeActionTick = Long.MIN_VALUE / 2;
        private long lastHealActionTick = Long.MIN_VALUE / 2;
        private long lastHarvestActionTick = Long.MIN_VALUE / 2;
        private long lastSupplyActionTick = Long.MIN_VALUE / 2;
        private long lastRepairActionTick = Long.MIN_VALUE / 2;
        private long lastEatActionTick = Long.MIN_VALUE / 2;
        /**
         * Last position a path was issued to; null until the first path is issued.
         */
        private class_2338 lastPathTarget;
        private VillagerDecision lastDecision;
        private Set<PersonalityTrait> traits = EnumSet.noneOf(PersonalityTrait.class);
        /**
         * Neutral profile with an empty center; tickVillager replaces it on every planning tick
         * before applyDecision reads it.
         */
        private VillageProfile lastVillageProfile = new VillageProfile(
                new UUID(0L, 0L),
                Optional.empty(),
                VillageEvolutionLevel.LEVEL_0,
                AlertLevel.NORMAL,
                new VillageNeedsScores(50, 50, 50, 50),
                new VillageEvolutionSnapshot(0L, 0L, 0L, 0L, 1, 1, 50, 1, 1, 50, 0, 0, 50, 0, 0, 0),
                1,
                1,
                0,
                50,
                1,
                1,
                0,
                0,
                0,
                50,
                0,
                0,
                false,
                0,
                Optional.empty(),
                1,
                false,
                "normal",
                0,
                0,
                0,
                0,
                Optional.empty()
        );
        /**
         * Starts empty and, like the profile, is replaced before applyDecision first runs.
         */
        private VillagerMemoryRecord memory = VillagerMemoryRecord.empty();
    }
}
