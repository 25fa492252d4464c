/*
 * Keeps the mapping from villagers to village profiles and gives each villager a role and a duty,
 * with tick-based locks that keep those choices stable between calls. Profiles come from
 * VillagePersistentState for each world and are cached in two maps: one keyed by village id alone
 * and one keyed by world plus id. A per-villager tick resolves the village, links the villager,
 * then resolves role and duty. refreshFromWorld scans a whole world's villagers, updates each
 * profile's center, population, guard count and scores, and rebalances duties against per-village
 * targets. It then drops state for villagers that were not seen. The single INSTANCE holds every
 * map, and all worlds share them.
 */
package com.jaltevia.customs.villagersoverhaul.village;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1646;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_3218;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

public final class VillageRegistryService {
    /**
     * Single shared instance; every static hook below delegates to it, so all worlds processed
     * through these hooks read and write the same maps.
     */
    public static final VillageRegistryService INSTANCE = new VillageRegistryService();
    /**
     * Ticks a newly computed role is returned unchanged. After this window, only GUARD and
     * LOGISTICIAN can be recomputed, under the conditions in shouldKeepAssignedRole; any other
     * role stays as long as a profile is supplied.
     */
    private static final long ROLE_REASSIGN_LOCK_TICKS = 900L;
    /**
     * Default duty lock in ticks. resolveDuty returns a stored duty unchanged until it runs out,
     * and dutyLockTicks and the fallback pass of rebalanceVillageAssignments derive 600-tick
     * windows from this value.
     */
    private static final long DUTY_REASSIGN_LOCK_TICKS = 1200L;

    /**
     * Profiles keyed by village id alone and shared across worlds. getVillage checks this map
     * first, and syncWorld overwrites its entries but never removes them.
     */
    private final Map<String, VillageProfile> villageById = new ConcurrentHashMap<>();
    /**
     * Villager UUID to village id. cleanupMissingVillagers prunes it, together with the four role
     * and duty maps, to the UUIDs kept active by a scan.
     */
    private final Map<UUID, String> villagerAssignments = new ConcurrentHashMap<>();
    private final Map<UUID, VillageRole> villagerRoles = new ConcurrentHashMap<>();
    /**
     * Tick until which the stored role is returned as is; resolveRole always writes it together
     * with villagerRoles.
     */
    private final Map<UUID, Long> villagerRoleLockUntil = new ConcurrentHashMap<>();
    private final Map<UUID, VillageDuty> villagerDuties = new ConcurrentHashMap<>();
    /**
     * Tick until which the stored duty counts as locked; resolveRole and setVillagerDuty write it
     * together with villagerDuties.
     */
    private final Map<UUID, Long> villagerDutyLockUntil = new ConcurrentHashMap<>();
    /**
     * Profiles keyed by cacheKey (full world identifier, "|", village id), so syncWorld can drop
     * one world's entries by prefix without touching the others.
     */
    private final Map<String, VillageProfile> worldCache = new ConcurrentHashMap<>();

    private VillageRegistryService() {}

    /**
     * A null server is ignored; otherwise each world the server yields is reloaded from its
     * persistent state through syncWorld.
     */
    public static void onServerTick(MinecraftServer server) {
        if (server == null) {
            return;
        }
        for (class_3218 world : server.method_3738()) {
            INSTANCE.syncWorld(world);
        }
    }

    /**
     * Alias of onServerTick.
     */
    public static void tick(MinecraftServer server) {
        onServerTick(server);
    }

    /**
     * Alias of onServerTick.
     */
    public static void sync(MinecraftServer server) {
        onServerTick(server);
    }

    /**
     * Per-villager entry. Returns early for a null villager, when the flag read from its world is
     * set, or when that world is not a class_3218.
     */
    public static void onVillagerTick(class_1646 villager) {
        if (villager == null || villager.method_37908().field_9236) {
            return;
        }
        if (!(villager.method_37908() instanceof class_3218 world)) {
            return;
        }

        // The village is resolved first because role and duty both read the profile's alert level,
        // directive and scores. findOrCreateVillageForVillager already records the assignment, and
        // linkVillager writes the same id again.
        VillageProfile profile = INSTANCE.findOrCreateVillageForVillager(world, villager);
        if (profile != null) {
            INSTANCE.linkVillager(villager, profile);
            INSTANCE.resolveRole(world, villager, profile);
            INSTANCE.resolveDuty(world, villager, profile);
        }
    }

    public static void tickVillager(class_1646 villager) {
        onVillagerTick(villager);
    }

    /**
     * Rebuilds the world-scoped cache from the persistent state and refreshes villageById for
     * every village listed there.
     */
    public Collection<VillageProfile> syncWorld(class_3218 world) {
        VillagePersistentState state = VillagePersistentState.get(world);
        String prefix = cachePrefix(world);
        // Only this world's world-scoped entries are dropped. The prefix ends in "|", so a world
        // whose identifier merely starts with this one's is not matched.
        worldCache.keySet().removeIf(key -> key.startsWith(prefix));
        for (VillageProfile profile : state.getVillages()) {
            villageById.put(profile.getVillageId(), profile);
            worldCache.put(cacheKey(world, profile.getVillageId()), profile);
        }
        return state.getVillages();
    }

    /**
     * Looks up a profile in three places: villageById (any world), then the world-scoped cache,
     * then the persistent state. A null id returns null at once.
     */
    public VillageProfile getVillage(class_3218 world, String villageId) {
        if (villageId == null) {
            return null;
        }
        VillageProfile cached = villageById.get(villageId);
        if (cached != null) {
            return cached;
        }
        VillageProfile worldScoped = worldCache.get(cacheKey(world, villageId));
        if (worldScoped != null) {
            return worldScoped;
        }
        // On a state hit, both caches are filled so the next call stops at villageById. A miss
        // returns null and caches nothing.
        VillageProfile fromState = VillagePersistentState.get(world).getVillage(villageId);
        if (fromState != null) {
            villageById.put(villageId, fromState);
            worldCache.put(cacheKey(world, villageId), fromState);
        }
        return fromState;
    }

    /**
     * Reuses any village within 96 blocks in straight-line distance and moves its center to the
     * given position. Otherwise it asks the state for a profile under an id built from the world
     * and the position.
     */
    public VillageProfile getOrCreateVillage(class_3218 world, class_2338 center) {
        VillagePersistentState state = VillagePersistentState.get(world);
        VillageProfile nearest = findNearestVillage(world, center, 96);
        if (nearest != null) {
            // Because the center is overwritten, repeated calls from different positions shift the
            // village toward the latest caller.
            nearest.setCenter(center);
            cache(world, nearest);
            return nearest;
        }
        String villageId = buildVillageId(world, center);
        VillageProfile created = state.getOrCreateVillage(villageId, center);
        cache(world, created);
        return created;
    }

    /**
     * Returns the village whose center is closest to the position within maxDistance blocks, or
     * null. It compares squared distances so no square root is taken.
     */
    public VillageProfile findNearestVillage(class_3218 world, class_2338 position, int maxDistance) {
        if (position == null) {
            return null;
        }
        VillagePersistentState state = VillagePersistentState.get(world);
        double maxDistanceSq = (double) maxDistance * (double) maxDistance;
        VillageProfile best = null;
        // Starting the running minimum at the cap both rejects far villages and tracks the closest
        // one in a single comparison.
        double bestDistance = maxDistanceSq;
        for (VillageProfile profile : state.getVillages()) {
            double distance = squaredDistance(profile.getCenter(), position);
            // With <=, a village exactly at maxDistance qualifies and a later village wins a tie.
            // Example: maxDistance 96 gives 9216; a center 60 blocks off on X and 70 on Z gives
            // 3600 + 4900 = 8500, which qualifies.
            if (distance <= bestDistance) {
                bestDistance = distance;
                best = profile;
            }
        }
        if (best != null) {
            cache(world, best);
        }
        return best;
    }

    /**
     * Prefers the villager's stored village. Otherwise it takes the nearest one within 96 blocks
     * or creates one at the villager's position, and records the result as the assignment.
     */
    public VillageProfile findOrCreateVillageForVillager(class_3218 world, class_1646 villager) {
        if (villager == null) {
            return null;
        }
        UUID villagerId = villager.method_5667();
        String assignedId = villagerAssignments.get(villagerId);
        if (assignedId != null) {
            // A stored id whose profile can no longer be found falls through to the position
            // search, and the assignment is then overwritten.
            VillageProfile cached = getVillage(world, assignedId);
            if (cached != null) {
                return cached;
            }
        }

        // Unlike getOrCreateVillage, a hit here leaves the village center where it is.
        VillageProfile resolved = findNearestVillage(world, villager.method_24515(), 96);
        if (resolved == null) {
            // Reached only when no village lies within 96 blocks, so getOrCreateVillage's own
            // search misses as well and a new village is created at this position.
            resolved = getOrCreateVillage(world, villager.method_24515());
        }
        villagerAssignments.put(villagerId, resolved.getVillageId());
        return resolved;
    }

    /**
     * Records the villager's village id; a null villager or profile is ignored.
     */
    public void linkVillager(class_1646 villager, VillageProfile profile) {
        if (villager == null || profile == null) {
            return;
        }
        villagerAssignments.put(villager.method_5667(), profile.getVillageId());
    }

    /**
     * Full refresh of one world. Every villager is assigned and role-resolved, and each village in
     * the state is recentered and gets a new population, guard count, scores and duty plan. Stale
     * per-villager state is then pruned and the state is told to save.
     */
    public Map<String, List<class_1646>> refreshFromWorld(class_3218 world, VillageMetricsCalculator calculator) {
        VillagePersistentState state = VillagePersistentState.get(world);
        // Queries class_1646 entities in a box of ±30,000,000 on X and Z, between the two Y values
        // read from the world, with a predicate that accepts all.
        List<class_1646> villagers = world.method_8390(class_1646.class, new class_238(
                -30_000_000.0D,
                world.method_31607(),
                -30_000_000.0D,
                30_000_000.0D,
                world.method_31600(),
                30_000_000.0D), entity -> true);

        Map<String, List<class_2338>> centerAccumulation = new LinkedHashMap<>();
        Map<String, Integer> populationCounts = new LinkedHashMap<>();
        Map<String, Integer> guardCounts = new LinkedHashMap<>();
        Map<String, List<class_1646>> villagersByVillage = new LinkedHashMap<>();
        Set<UUID> activeVillagers = new HashSet<>();

        // Each scanned villager is marked active before its village is resolved. resolveRole here
        // may recompute roles whose lock has run out.
        for (class_1646 villager : villagers) {
            activeVillagers.add(villager.method_5667());
            VillageProfile profile = findOrCreateVillageForVillager(world, villager);
            if (profile == null) {
                continue;
            }

            VillageRole role = resolveRole(world, villager, profile);
            String villageId = profile.getVillageId();
            // Positions feed recenterTowardAverage, and the villager lists serve both as the
            // rebalancing input and as the return value.
            centerAccumulation.computeIfAbsent(villageId, ignored -> new ArrayList<>()).add(villager.method_24515());
            villagersByVillage.computeIfAbsent(villageId, ignored -> new ArrayList<>()).add(villager);
            populationCounts.merge(villageId, 1, Integer::sum);
            if (role == VillageRole.GUARD) {
                guardCounts.merge(villageId, 1, Integer::sum);
            }
        }

        // Covers every village in this world's state, including ones with no scanned villager;
        // those get population 0 and an empty member list.
        for (VillageProfile profile : state.getVillages()) {
            List<class_2338> positions = centerAccumulation.get(profile.getVillageId());
            if (positions != null && !positions.isEmpty()) {
                profile.recenterTowardAverage(positions);
            }
            profile.setPopulation(populationCounts.getOrDefault(profile.getVillageId(), 0));
            // When no scanned villager resolved to GUARD, the guard count falls back to population
            // / 8; the min with population never changes that for a non-negative count. Example:
            // 17 villagers and no guards give 2.
            profile.setGuardCount(guardCounts.getOrDefault(profile.getVillageId(), Math.min(profile.getPopulation() / 8, profile.getPopulation())));
            // Scores are set before rebalancing because computeDutyTargets reads food and safety
            // from them.
            profile.setScores(calculator.computeNeedScores(profile, calculator.createSnapshot(world, profile)));
            rebalanceVillageAssignments(world, profile, villagersByVillage.getOrDefault(profile.getVillageId(), List.of()));
        }

        // The maps are shared across worlds, so an entry survives if its villager appeared in this
        // world's scan or is assigned to a village that is not in this world's state.
        for (Map.Entry<UUID, String> entry : villagerAssignments.entrySet()) {
            if (state.getVillage(entry.getValue()) == null) {
                activeVillagers.add(entry.getKey());
            }
        }
        // Must run after the retention loop above, or villagers of villages kept by other worlds
        // would lose their assignment, role and duty entries.
        cleanupMissingVillagers(activeVillagers);
        state.method_80();
        // Keys are village ids, and only villages with at least one scanned villager appear.
        return villagersByVillage;
    }

    /**
     * Returns the stored village when it still resolves. Otherwise it falls back to
     * findOrCreateVillageForVillager, which may create a village.
     */
    public VillageProfile resolveVillagerVillage(class_3218 world, class_1646 villager) {
        if (villager == null) {
            return null;
        }
        String villageId = villagerAssignments.get(villager.method_5667());
        if (villageId != null) {
            VillageProfile cached = getVillage(world, villageId);
            if (cached != null) {
                return cached;
            }
        }
        return findOrCreateVillageForVillager(world, villager);
    }

    public VillageRole resolveRole(class_3218 world, class_1646 villager) {
        VillageProfile profile = resolveVillagerVillage(world, villager);
        return resolveRole(world, villager, profile);
    }

    /**
     * Returns NONE for a null villager. Otherwise it reuses or recomputes the stored role and
     * locks a recomputed one for ROLE_REASSIGN_LOCK_TICKS.
     */
    public VillageRole resolveRole(class_3218 world, class_1646 villager, VillageProfile profile) {
        if (villager == null) {
            return VillageRole.NONE;
        }
        UUID villagerId = villager.method_5667();
        // A null world reads as tick 0 and negative ticks are clamped to 0, so the lock comparison
        // never sees a negative time.
        long worldTick = world == null ? 0L : Math.max(0L, world.method_8510());

        VillageRole assigned = villagerRoles.get(villagerId);
        long lockUntil = villagerRoleLockUntil.getOrDefault(villagerId, 0L);
        // A stored role is reused only when a profile is given, either while its lock runs or
        // afterwards when shouldKeepAssignedRole allows it. Without a profile the role is
        // recomputed on every call.
        if (assigned != null && profile != null && (shouldKeepAssignedRole(assigned, profile) || worldTick < lockUntil)) {
            return assigned;
        }

        VillageRole baseRole = baseRoleFor(villager);
        VillageRole dynamicRole = applyDynamicRole(baseRole, villager, profile);
        villagerRoles.put(villagerId, dynamicRole);
        // Example: a role computed at tick 5,000 is held at least until tick 5,900.
        villagerRoleLockUntil.put(villagerId, worldTick + ROLE_REASSIGN_LOCK_TICKS);
        return dynamicRole;
    }

    public VillageDuty resolveDuty(class_3218 world, class_1646 villager) {
        VillageProfile profile = resolveVillagerVillage(world, villager);
        return resolveDuty(world, villager, profile);
    }

    /**
     * Returns AGRICULTURE for a null villager. Otherwise it keeps a locked duty, or derives one
     * from the villager's role and locks it for DUTY_REASSIGN_LOCK_TICKS.
     */
    public VillageDuty resolveDuty(class_3218 world, class_1646 villager, VillageProfile profile) {
        if (villager == null) {
            return VillageDuty.AGRICULTURE;
        }
        UUID villagerId = villager.method_5667();
        long worldTick = world == null ? 0L : Math.max(0L, world.method_8510());
        VillageDuty assigned = villagerDuties.get(villagerId);
        // Unlike roles, a duty is recomputed as soon as its lock runs out; there is no keep rule.
        if (assigned != null && worldTick < villagerDutyLockUntil.getOrDefault(villagerId, 0L)) {
            return assigned;
        }

        VillageRole role = resolveRole(world, villager, profile);
        // This path takes the role's default duty without checking duty targets;
        // rebalanceVillageAssignments may later replace it.
        VillageDuty fallback = defaultDutyForRole(role, profile);
        villagerDuties.put(villagerId, fallback);
        villagerDutyLockUntil.put(villagerId, worldTick + DUTY_REASSIGN_LOCK_TICKS);
        return fallback;
    }

    /**
     * A guard is released once the alert is at or below SUSPICION. A logistician is released when
     * food is at least 55 and the alert is at or below SUSPICION. Every other case keeps the role.
     */
    private boolean shouldKeepAssignedRole(VillageRole assigned, VillageProfile profile) {
        if (profile == null) {
            return true;
        }
        if (assigned == VillageRole.GUARD && profile.getAlertLevel().severity() <= VillageAlertLevel.SUSPICION.severity()) {
            return false;
        }
        if (assigned == VillageRole.LOGISTICIAN
                && profile.getScores().food() >= 55
                && profile.getAlertLevel().severity() <= VillageAlertLevel.SUSPICION.severity()) {
            return false;
        }
        return true;
    }

    /**
     * Adjusts the profession-based role using village needs. Villagers are chosen
     * deterministically by UUID hash rather than at random, so the same villager gets the same
     * outcome for the same village state.
     */
    private VillageRole applyDynamicRole(VillageRole baseRole, class_1646 villager, VillageProfile profile) {
        if (profile == null) {
            return baseRole;
        }

        // hash lies in 0..996 and is fixed per UUID, so the seeds below give each villager a
        // stable slot in its village.
        int hash = Math.floorMod(villager.method_5667().hashCode(), 997);
        int population = Math.max(1, profile.getPopulation());
        boolean directiveDefense = "defense".equals(profile.getActiveDirective());
        boolean directiveFood = "food_crisis".equals(profile.getActiveDirective());
        boolean directiveRebuild = "rebuild".equals(profile.getActiveDirective());
        boolean directiveMedical = "medical_crisis".equals(profile.getActiveDirective());
        // Clamped to 0..population. Example: 12 villagers at DANGER under the defense directive
        // give 12 / 6 + 2 + 2 = 6, while medical_crisis subtracts 1.
        int guardTarget = Math.max(
                0,
                Math.min(
                        population,
                        (population / 6)
                                + (profile.getAlertLevel().severity() >= VillageAlertLevel.DANGER.severity() ? 2 : 0)
                                + ((profile.isNightLockdownActive() && profile.getEvolutionLevel().level() >= 2) ? 2 : 0)
                                + (directiveDefense ? 2 : 0)
                                - (directiveMedical ? 1 : 0)));
        // At least 1. The directive strings are compared for equality, so at most one of the three
        // +1 terms applies. Example: 12 villagers under food_crisis without lockdown give 12 / 5 +
        // 1 = 3.
        int logisticTarget = Math.max(
                1,
                (population / 5)
                        - (profile.isNightLockdownActive() ? 1 : 0)
                        + (directiveFood ? 1 : 0)
                        + (directiveRebuild ? 1 : 0)
                        + (directiveMedical ? 1 : 0));

        if (profile.getEvolutionLevel().level() >= 3) {
            // guardSeed falls in 0..population-1, so roughly guardTarget of every population
            // villagers land below the target. Healers and librarians are exempt.
            int guardSeed = Math.floorMod(hash + profile.getVillageId().hashCode(), population);
            if (guardSeed < guardTarget && baseRole != VillageRole.HEALER && baseRole != VillageRole.LIBRARIAN) {
                return VillageRole.GUARD;
            }
        }
        // The unbraced outer if wraps the next one, so both an evolution level of at least 2 and a
        // food or danger trigger are required.
        if (profile.getEvolutionLevel().level() >= 2)
            if (profile.getScores().food() < 40 || profile.getAlertLevel().severity() >= VillageAlertLevel.DANGER.severity()) {
            // Multiplying the hash by 7 spreads this pick differently from the guard pick, so
            // logisticians are not drawn from the same seed order.
            int logisticSeed = Math.floorMod(hash * 7 + profile.getVillageId().hashCode(), population);
            if (logisticSeed < logisticTarget) {
                return VillageRole.LOGISTICIAN;
            }
        }
        // A villager with no usable profession becomes LOGISTICIAN, but only when a profile
        // exists; with no profile, NONE is returned earlier.
        if (baseRole == VillageRole.NONE) {
            return VillageRole.LOGISTICIAN;
        }
        return baseRole;
    }

    /**
     * Removes every UUID not in the set from all five per-villager maps. A null set leaves them
     * untouched.
     */
    private void cleanupMissingVillagers(Set<UUID> activeVillagers) {
        if (activeVillagers == null) {
            return;
        }
        villagerAssignments.keySet().removeIf(id -> !activeVillagers.contains(id));
        villagerRoles.keySet().removeIf(id -> !activeVillagers.contains(id));
        villagerRoleLockUntil.keySet().removeIf(id -> !activeVillagers.contains(id));
        villagerDuties.keySet().removeIf(id -> !activeVillagers.contains(id));
        villagerDutyLockUntil.keySet().removeIf(id -> !activeVillagers.contains(id));
    }

    /**
     * Plans duties for one village's members in three passes: keep valid locked duties, fill
     * targets in priority order, then give everyone left a fallback. Empty or null input does
     * nothing.
     */
    private void rebalanceVillageAssignments(class_3218 world, VillageProfile profile, List<class_1646> members) {
        if (world == null || profile == null || members == null || members.isEmpty()) {
            return;
        }
        List<class_1646> sorted = new ArrayList<>(members);
        // Sorting by UUID string makes the candidate order, and so who gets each duty, repeatable
        // between refreshes.
        sorted.sort(Comparator.comparing(villager -> villager.method_5667().toString()));

        EnumMap<VillageDuty, Integer> targetByDuty = computeDutyTargets(profile, sorted.size());
        EnumMap<VillageDuty, Integer> assignedByDuty = emptyDutyMap();
        Set<UUID> alreadyAssigned = new HashSet<>();
        long worldTick = Math.max(0L, world.method_8510());

        for (class_1646 villager : sorted) {
            UUID villagerId = villager.method_5667();
            VillageDuty duty = villagerDuties.get(villagerId);
            long lockUntil = villagerDutyLockUntil.getOrDefault(villagerId, 0L);
            // Missing or expired duties are left for the later passes.
            if (duty == null || worldTick >= lockUntil) {
                continue;
            }
            VillageRole role = resolveRole(world, villager, profile);
            int dutyTarget = targetByDuty.getOrDefault(duty, 0);
            int dutyAssigned = assignedByDuty.getOrDefault(duty, 0);
            // A locked duty that no longer fits the role or exceeds its target is not counted. The
            // villager stays open, and a later assignment overwrites its lock.
            if (isDutyCompatible(role, duty) && dutyAssigned < dutyTarget) {
                assignedByDuty.put(duty, dutyAssigned + 1);
                alreadyAssigned.add(villagerId);
            }
        }

        // The first pass over the priority order fills each duty only with preferred roles. The
        // second fills any remainder with compatible roles, so specialists are placed before
        // generalists.
        List<VillageDuty> priorityOrder = dutyPriorityOrder(profile);
        for (boolean preferredOnly : new boolean[]{true, false}) {
            for (VillageDuty duty : priorityOrder) {
                int target = targetByDuty.getOrDefault(duty, 0);
                while (assignedByDuty.getOrDefault(duty, 0) < target) {
                    class_1646 candidate = findCandidateForDuty(sorted, alreadyAssigned, world, profile, duty, preferredOnly);
                    if (candidate == null) {
                        break;
                    }
                    UUID candidateId = candidate.method_5667();
                    // New assignments get the duty-specific lock from dutyLockTicks.
                    setVillagerDuty(candidateId, duty, worldTick, dutyLockTicks(profile, duty));
                    alreadyAssigned.add(candidateId);
                    assignedByDuty.put(duty, assignedByDuty.getOrDefault(duty, 0) + 1);
                }
            }
        }

        // Villagers still unplaced get their role's default duty, or CIVIL_SUPPORT if that is
        // incompatible, regardless of targets, with a lock of max(120, 1200 / 2) = 600 ticks.
        for (class_1646 villager : sorted) {
            UUID villagerId = villager.method_5667();
            if (alreadyAssigned.contains(villagerId)) {
                continue;
            }
            VillageRole role = resolveRole(world, villager, profile);
            VillageDuty fallback = defaultDutyForRole(role, profile);
            if (!isDutyCompatible(role, fallback)) {
                fallback = VillageDuty.CIVIL_SUPPORT;
            }
            setVillagerDuty(villagerId, fallback, worldTick, Math.max(120L, DUTY_REASSIGN_LOCK_TICKS / 2L));
            alreadyAssigned.add(villagerId);
        }
    }

    /**
     * Returns the first unassigned villager in list order whose role is preferred for the duty (or
     * merely compatible when preferredOnly is false), or null. Each check goes through
     * resolveRole, which can store a recomputed role.
     */
    private class_1646 findCandidateForDuty(List<class_1646> villagers,
                                            Set<UUID> alreadyAssigned,
                                            class_3218 world,
                                            VillageProfile profile,
                                            VillageDuty duty,
                                            boolean preferredOnly) {
        for (class_1646 villager : villagers) {
            UUID villagerId = villager.method_5667();
            if (alreadyAssigned.contains(villagerId)) {
                continue;
            }
            VillageRole role = resolveRole(world, villager, profile);
            if (preferredOnly) {
                if (isPreferredRoleForDuty(role, duty)) {
                    return villager;
                }
                continue;
            }
            if (isDutyCompatible(role, duty)) {
                return villager;
            }
        }
        return null;
    }

    /**
     * Turns alert level, directive, repair, medical and threat data into head counts per duty for
     * the given member count. Agriculture takes the remainder and is kept at 1 or more; a
     * non-positive population gives all zeros.
     */
    private EnumMap<VillageDuty, Integer> computeDutyTargets(VillageProfile profile, int population) {
        EnumMap<VillageDuty, Integer> targets = emptyDutyMap();
        if (profile == null || population <= 0) {
            return targets;
        }

        int severity = profile.getAlertLevel().severity();
        boolean directiveDefense = "defense".equals(profile.getActiveDirective());
        boolean directiveFood = "food_crisis".equals(profile.getActiveDirective());
        boolean directiveRebuild = "rebuild".equals(profile.getActiveDirective());
        boolean directiveMedical = "medical_crisis".equals(profile.getActiveDirective());

        int defense = 0;
        if (severity >= VillageAlertLevel.DANGER.severity()) {
            // The DANGER branch is checked first. Example: 16 members give 4 defenders here,
            // against 2 from the lower branch.
            defense = Math.max(1, population / 4);
        } else if (severity >= VillageAlertLevel.SUSPICION.severity() || profile.isNightLockdownActive()) {
            defense = Math.max(1, population / 8);
        }
        if (profile.isAttackOngoing() || directiveDefense) {
            // Added on top of the alert-based value; 16 members add 16 / 6 = 2.
            defense += Math.max(1, population / 6);
        }

        int logistics = Math.max(1, population / 5);
        // The food-stock threshold grows with size: 10 members need at least max(12, 60) = 60, and
        // 1 member needs 12.
        if (directiveFood || profile.getScores().food() < 45 || profile.getFoodStock() < Math.max(12, population * 6)) {
            logistics += 1;
        }
        if (directiveRebuild || directiveMedical) {
            logistics += 1;
        }

        int repair = 0;
        if (directiveRebuild || !profile.getRepairQueue().isEmpty() || profile.getScores().safety() < 48 || profile.getDefenseHotspotIntensity() >= 20) {
            repair = Math.max(1, population / 7);
        }

        int medical = 0;
        // Medical goes to 2 only with at least two critical villagers in a village of 10 or more.
        if (directiveMedical || profile.getMedicalUrgency() >= 35 || profile.getCriticalVillagerCount() > 0) {
            medical = 1;
            if (profile.getCriticalVillagerCount() >= 2 && population >= 10) {
                medical = 2;
            }
        }

        // Villages of 8 or more always scout with one member, and threat pressure or danger adds
        // another.
        int scouting = population >= 8 ? 1 : 0;
        if (profile.getMaxDirectionalThreatPressure() >= 30 || severity >= VillageAlertLevel.DANGER.severity()) {
            scouting += 1;
        }

        int civilSupport = 0;
        if (severity >= VillageAlertLevel.DANGER.severity()) {
            civilSupport = Math.max(1, population / 7);
        }
        if (severity >= VillageAlertLevel.RAID.severity()) {
            // The max means raid severity can only raise civil support to population / 5; it never
            // lowers the DANGER value.
            civilSupport = Math.max(civilSupport, Math.max(1, population / 5));
        }
        if (directiveMedical) {
            civilSupport += 1;
        }

        // Each target is clamped to 0..population before trimming.
        defense = Math.max(0, Math.min(population, defense));
        logistics = Math.max(0, Math.min(population, logistics));
        repair = Math.max(0, Math.min(population, repair));
        medical = Math.max(0, Math.min(population, medical));
        scouting = Math.max(0, Math.min(population, scouting));
        civilSupport = Math.max(0, Math.min(population, civilSupport));

        // Keep at least one villager on agriculture by trimming the other duties in a fixed order.
        int nonAgriculture = defense + logistics + repair + medical + scouting + civilSupport;
        int maxNonAgriculture = Math.max(0, population - 1);
        // Trims in the order civil support, scouting, repair, logistics (down to 1), defense,
        // medical. Example: 3 members with defense 2, logistics 2, scouting 1 and civil 1 give 6
        // against a cap of 2. Civil goes to 0, scouting to 0, logistics to 1 and defense to 1,
        // leaving agriculture 1.
        while (nonAgriculture > maxNonAgriculture) {
            if (civilSupport > 0) {
                civilSupport -= 1;
                nonAgriculture -= 1;
                continue;
            }
            if (scouting > 0) {
                scouting -= 1;
                nonAgriculture -= 1;
                continue;
            }
            if (repair > 0) {
                repair -= 1;
                nonAgriculture -= 1;
                continue;
            }
            if (logistics > 1) {
                logistics -= 1;
                nonAgriculture -= 1;
                continue;
            }
            if (defense > 0) {
                defense -= 1;
                nonAgriculture -= 1;
                continue;
            }
            if (medical > 0) {
                medical -= 1;
                nonAgriculture -= 1;
                continue;
            }
            // Reached when nothing but logistics at 1 is left above the cap, as with a single
            // member; agriculture still gets 1, so the targets then total 2.
            break;
        }

        // max(1, ...) keeps agriculture at 1 or more even when trimming stops above the cap.
        int agriculture = Math.max(1, population - nonAgriculture);
        targets.put(VillageDuty.AGRICULTURE, agriculture);
        targets.put(VillageDuty.LOGISTICS, logistics);
        targets.put(VillageDuty.DEFENSE, defense);
        targets.put(VillageDuty.REPAIR, repair);
        targets.put(VillageDuty.MEDICAL, medical);
        targets.put(VillageDuty.SCOUTING, scouting);
        targets.put(VillageDuty.CIVIL_SUPPORT, civilSupport);
        return targets;
    }

    /**
     * Every duty starts at 0, so lookups and counts see explicit zeros instead of missing keys.
     */
    private EnumMap<VillageDuty, Integer> emptyDutyMap() {
        EnumMap<VillageDuty, Integer> map = new EnumMap<>(VillageDuty.class);
        for (VillageDuty duty : VillageDuty.values()) {
            map.put(duty, 0);
        }
        return map;
    }

    /**
     * The default order is defense, medical, logistics, repair, scouting, civil support,
     * agriculture. Directives move their duties to the front, and later positions in the list are
     * filled last.
     */
    private List<VillageDuty> dutyPriorityOrder(VillageProfile profile) {
        List<VillageDuty> order = new ArrayList<>(List.of(
                VillageDuty.DEFENSE,
                VillageDuty.MEDICAL,
                VillageDuty.LOGISTICS,
                VillageDuty.REPAIR,
                VillageDuty.SCOUTING,
                VillageDuty.CIVIL_SUPPORT,
                VillageDuty.AGRICULTURE));
        if (profile == null) {
            return order;
        }
        String directive = profile.getActiveDirective();
        if ("food_crisis".equals(directive)) {
            order.remove(VillageDuty.AGRICULTURE);
            order.add(0, VillageDuty.AGRICULTURE);
            order.remove(VillageDuty.LOGISTICS);
            order.add(1, VillageDuty.LOGISTICS);
        } else if ("rebuild".equals(directive)) {
            order.remove(VillageDuty.REPAIR);
            order.add(0, VillageDuty.REPAIR);
        } else if ("medical_crisis".equals(directive)) {
            order.remove(VillageDuty.MEDICAL);
            order.add(0, VillageDuty.MEDICAL);
            order.remove(VillageDuty.CIVIL_SUPPORT);
            order.add(1, VillageDuty.CIVIL_SUPPORT);
        } else if ("defense".equals(directive) || profile.isAttackOngoing()) {
            order.remove(VillageDuty.DEFENSE);
            order.add(0, VillageDuty.DEFENSE);
        }
        return order;
    }

    /**
     * Preferred roles are the ones the first filling pass draws on. A null role or duty is never
     * preferred.
     */
    private boolean isPreferredRoleForDuty(VillageRole role, VillageDuty duty) {
        if (role == null || duty == null) {
            return false;
        }
        return switch (duty) {
            case DEFENSE -> role == VillageRole.GUARD || role == VillageRole.SCOUT;
            case MEDICAL -> role == VillageRole.HEALER;
            case LOGISTICS -> role == VillageRole.LOGISTICIAN || role == VillageRole.FARMER;
            case REPAIR -> role == VillageRole.BUILDER || role == VillageRole.BLACKSMITH;
            case SCOUTING -> role == VillageRole.SCOUT || role == VillageRole.GUARD;
            case CIVIL_SUPPORT -> role == VillageRole.LIBRARIAN || role == VillageRole.LOGISTICIAN || role == VillageRole.HEALER;
            case AGRICULTURE -> role == VillageRole.FARMER || role == VillageRole.LOGISTICIAN;
        };
    }

    /**
     * CIVIL_SUPPORT and AGRICULTURE accept every role, so the fallback to CIVIL_SUPPORT in
     * rebalanceVillageAssignments always yields a compatible duty.
     */
    private boolean isDutyCompatible(VillageRole role, VillageDuty duty) {
        if (role == null || duty == null) {
            return false;
        }
        return switch (duty) {
            case DEFENSE -> role != VillageRole.HEALER && role != VillageRole.LIBRARIAN;
            case MEDICAL -> role == VillageRole.HEALER || role == VillageRole.LOGISTICIAN || role == VillageRole.LIBRARIAN;
            // This reduces to role != GUARD, because a LOGISTICIAN already passes the first test.
            case LOGISTICS -> role != VillageRole.GUARD || role == VillageRole.LOGISTICIAN;
            case REPAIR -> role == VillageRole.BUILDER || role == VillageRole.BLACKSMITH || role == VillageRole.LOGISTICIAN;
            case SCOUTING -> role == VillageRole.SCOUT || role == VillageRole.GUARD || role == VillageRole.LOGISTICIAN;
            case CIVIL_SUPPORT -> true;
            case AGRICULTURE -> true;
        };
    }

    /**
     * Gives a role's natural duty. During a RAID-level alert, every role except GUARD and HEALER
     * is sent to CIVIL_SUPPORT instead, and a null role maps to AGRICULTURE.
     */
    private VillageDuty defaultDutyForRole(VillageRole role, VillageProfile profile) {
        if (role == null) {
            return VillageDuty.AGRICULTURE;
        }
        if (profile != null
                && profile.getAlertLevel().severity() >= VillageAlertLevel.RAID.severity()
                && role != VillageRole.GUARD
                && role != VillageRole.HEALER) {
            return VillageDuty.CIVIL_SUPPORT;
        }
        return switch (role) {
            case GUARD -> VillageDuty.DEFENSE;
            case HEALER -> VillageDuty.MEDICAL;
            case BUILDER, BLACKSMITH -> VillageDuty.REPAIR;
            case LOGISTICIAN -> VillageDuty.LOGISTICS;
            case SCOUT -> VillageDuty.SCOUTING;
            case LIBRARIAN -> VillageDuty.CIVIL_SUPPORT;
            case FARMER, LUMBERJACK, LIGHT_MINER, NONE -> VillageDuty.AGRICULTURE;
        };
    }

    /**
     * With the current 1200-tick base, both shortened branches yield 600 ticks. The 220 and 260
     * floors take effect only if the base falls below 440 or 520.
     */
    private long dutyLockTicks(VillageProfile profile, VillageDuty duty) {
        long base = DUTY_REASSIGN_LOCK_TICKS;
        if (profile == null || duty == null) {
            return base;
        }
        if (profile.isAttackOngoing() || profile.getAlertLevel().severity() >= VillageAlertLevel.RAID.severity()) {
            return Math.max(220L, base / 2L);
        }
        if (duty == VillageDuty.DEFENSE || duty == VillageDuty.MEDICAL) {
            return Math.max(260L, base / 2L);
        }
        return base;
    }

    /**
     * Stores the duty and its lock end, with a floor of 40 lock ticks and a clamped tick. Null ids
     * or duties are ignored.
     */
    private void setVillagerDuty(UUID villagerId, VillageDuty duty, long worldTick, long lockTicks) {
        if (villagerId == null || duty == null) {
            return;
        }
        villagerDuties.put(villagerId, duty);
        villagerDutyLockUntil.put(villagerId, Math.max(0L, worldTick) + Math.max(40L, lockTicks));
    }

    /**
     * Maps the profession name string to a base role. Any unlisted name becomes FARMER, and "none"
     * and "nitwit" give NONE.
     */
    private VillageRole baseRoleFor(class_1646 villager) {
        String profession = class_7923.field_41195.method_10221(villager.method_7231().method_16924()).method_12832();
        return switch (profession) {
            case "farmer", "fisherman", "shepherd" -> VillageRole.FARMER;
            case "toolsmith", "weaponsmith", "armorer", "mason" -> VillageRole.BLACKSMITH;
            case "librarian" -> VillageRole.LIBRARIAN;
            case "cleric" -> VillageRole.HEALER;
            case "fletcher" -> VillageRole.SCOUT;
            case "cartographer" -> VillageRole.LOGISTICIAN;
            case "none", "nitwit" -> VillageRole.NONE;
            default -> VillageRole.FARMER;
        };
    }

    /**
     * Writes the profile to both caches so getVillage finds it without touching the state; a null
     * profile is ignored.
     */
    private void cache(class_3218 world, VillageProfile profile) {
        if (profile == null) {
            return;
        }
        villageById.put(profile.getVillageId(), profile);
        worldCache.put(cacheKey(world, profile.getVillageId()), profile);
    }

    /**
     * Uses only the path of the world identifier, while cacheKey uses the full identifier. The
     * packed position is printed unsigned, so a negative packing gives no minus sign, and a null
     * center packs to 0.
     */
    private String buildVillageId(class_3218 world, class_2338 center) {
        String worldKey = world.method_27983().method_29177().method_12832();
        long packedPos = center == null ? 0L : center.method_10063();
        return worldKey + "/" + Long.toUnsignedString(packedPos);
    }

    /**
     * Full world identifier, "|", village id; it must start with cachePrefix for syncWorld's
     * prefix removal to find it.
     */
    private String cacheKey(class_3218 world, String villageId) {
        return world.method_27983().method_29177().toString() + "|" + villageId;
    }

    private String cachePrefix(class_3218 world) {
        return world.method_27983().method_29177().toString() + "|";
    }

    /**
     * Differences are taken in long and squared in double, so far-apart coordinates do not
     * overflow. Example: a 60,000,000 gap gives 3.6e15, well beyond int range.
     */
    private double squaredDistance(class_2338 a, class_2338 b) {
        long dx = (long) a.method_10263() - b.method_10263();
        long dy = (long) a.method_10264() - b.method_10264();
        long dz = (long) a.method_10260() - b.method_10260();
        return (double) dx * dx + (double) dy * dy + (double) dz * dz;
    }
}
