/*
 * Holds the saved state of one village: population, stocks, leadership, threat and medical
 * readings, attack history, repair work, per-player trust and many tick stamps. Setters and update
 * methods clamp or normalize their input, compare it with the stored value and call markDirty when
 * stored state changes, so the hook given to attachDirtyHook hears about each effective mutation.
 * The bounded collections are trimmed oldest-first after insertions and again after loading.
 * writeNbt and fromNbt carry the whole state through class_2487 tags, and fromNbt clamps what it
 * reads. copy duplicates the state but not the dirty hook.
 */
package com.jaltevia.customs.villagersoverhaul.village;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2499;

/**
 * Instances are mutable and changed in place; the collection getters hand out unmodifiable copies,
 * so callers can only change the internal lists, set and maps through the methods below.
 */
public final class VillageProfile {
    /**
     * Written under data_version by writeNbt.
     */
    private static final int DATA_VERSION = 1;
    /**
     * Cap on recentAttacks; trimRecentAttacks removes from the front, where the oldest appended
     * records sit, until at most 32 remain.
     */
    private static final int MAX_RECENT_ATTACKS = 32;
    /**
     * Cap on dangerZones; trimDangerZones evicts in insertion order, so the 65th distinct zone
     * pushes out the first one added.
     */
    private static final int MAX_DANGER_ZONES = 64;
    /**
     * Cap on repairQueue; trimRepairQueue removes index 0 until at most 128 entries remain, so
     * what goes first depends on the list's current order, which resolveRepairs rewrites by
     * sorting.
     */
    private static final int MAX_REPAIR_QUEUE = 128;
    /**
     * Cap on playerTrust; trimPlayerRelations evicts the earliest-inserted player and that
     * player's last-seen tick together.
     */
    private static final int MAX_PLAYER_RELATIONS = 96;
    /**
     * Routine phases run 0 to 3; clampRoutinePhase relies on MORNING being the lowest and NIGHT
     * the highest, so 7 becomes 3 and -2 becomes 0.
     */
    public static final int ROUTINE_MORNING = 0;
    public static final int ROUTINE_DAY = 1;
    public static final int ROUTINE_EVENING = 2;
    public static final int ROUTINE_NIGHT = 3;
    /**
     * The six directive strings are the only values normalizeDirective returns; they must stay
     * compile-time constants because its switch uses them as case labels, and they are stored
     * verbatim under active_directive.
     */
    public static final String DIRECTIVE_NORMAL = "normal";
    public static final String DIRECTIVE_FOOD_CRISIS = "food_crisis";
    public static final String DIRECTIVE_DEFENSE = "defense";
    public static final String DIRECTIVE_REBUILD = "rebuild";
    public static final String DIRECTIVE_LOCKDOWN = "lockdown";
    public static final String DIRECTIVE_MEDICAL_CRISIS = "medical_crisis";

    /**
     * Final and never null: the constructor rejects null, and fromNbt substitutes
     * "village/unknown" when the tag or its key is missing.
     */
    private final String villageId;
    /**
     * Never null: the constructor and setCenter substitute field_10980 for null and keep the
     * result of method_10062.
     */
    private class_2338 center;
    private int population;
    private int guardCount;
    /**
     * Never null; setScores and fromNbt fall back to VillageNeedScores.zero().
     */
    private VillageNeedScores scores;
    private VillageAlertLevel alertLevel;
    private VillageEvolutionLevel evolutionLevel;
    private long createdDay;
    private long lastUpdatedTick;
    private long lastEvolutionChangeTick;
    private long lastAlertChangeTick;

    /**
     * Stocks stay within 0..500000 through clampStock; the constructor starts them at 64, 48, 12
     * and 2, and fromNbt uses the same numbers when a key is absent.
     */
    private int foodStock;
    private int materialsStock;
    private int toolsStock;
    private int medicineStock;
    private boolean rationingEnabled;
    private long lastRebuildTick;

    /**
     * Leadership ids hold trimmed strings and never null; an empty string means the role is
     * unassigned, which the hasXxxAssigned methods test.
     */
    private String chiefVillagerId;
    private String coordinatorVillagerId;
    private String guardCaptainVillagerId;
    private String logisticsLeadVillagerId;

    /**
     * Appended in arrival order, so the last element is the newest record that
     * getLatestAttackPosition reads.
     */
    private final List<VillageAttackRecord> recentAttacks = new ArrayList<>();
    /**
     * Positions packed with method_10063; LinkedHashSet removes duplicates and keeps insertion
     * order, which both trimDangerZones and getAnyDangerZone depend on.
     */
    private final Set<Long> dangerZones = new LinkedHashSet<>();
    /**
     * Kept in insertion order until resolveRepairs sorts it in place by priority and deadline.
     */
    private final List<VillageRepairTarget> repairQueue = new ArrayList<>();
    /**
     * Trust per trimmed player id, -100..100. LinkedHashMap keeps first-insertion order, and
     * updating an existing key does not move it, so trimming evicts the player first added,
     * however recently that player's trust changed.
     */
    private final Map<String, Integer> playerTrust = new LinkedHashMap<>();
    /**
     * Shares keys with playerTrust: trimPlayerRelations deletes any entry whose id has no trust
     * value, so a last-seen tick recorded for a player without trust is removed by the trim that
     * follows it.
     */
    private final Map<String, Long> playerLastSeenTick = new LinkedHashMap<>();

    /**
     * Kept within 0..200 by clampHostilePressure.
     */
    private int hostilePlayerPressure;
    /**
     * The four directional pressures are each kept within 0..1000 by clampThreatPressure and
     * change together through setDirectionalThreatPressure.
     */
    private int northThreatPressure;
    private int eastThreatPressure;
    private int southThreatPressure;
    private int westThreatPressure;
    /**
     * Optional positions below follow one pattern: a packed long from method_10063 plus a
     * has-flag. The flag alone decides presence for getters and writeNbt; the long is reset to 0
     * when a position is cleared.
     */
    private long defenseHotspotPos;
    /**
     * Uses the same 0..1000 range as the directional pressures.
     */
    private int defenseHotspotIntensity;
    private boolean hasDefenseHotspot;

    /**
     * Always one of the ROUTINE_ constants; starts at ROUTINE_DAY.
     */
    private int routinePhase;
    private boolean nightLockdownActive;
    /**
     * Stamped only when the phase actually changes, not on every updateRoutinePhase call.
     */
    private long lastRoutinePhaseChangeTick;
    /**
     * Always one of the six DIRECTIVE_ strings because every write goes through
     * normalizeDirective.
     */
    private String activeDirective;
    /**
     * Kept within 0..100 by clampDirectiveUrgency, the same clamp used for medical urgency,
     * broadcast urgencies and post-attack prudence.
     */
    private int directiveUrgency;
    private long lastDirectiveChangeTick;
    /**
     * updateMedicalStatus keeps the critical count at or below the injured count.
     */
    private int injuredVillagerCount;
    private int criticalVillagerCount;
    private int medicalUrgency;
    private long medicalSupportPos;
    private boolean hasMedicalSupportPos;
    private long lastMedicalUpdateTick;

    private long foodAnchorPos;
    private boolean hasFoodAnchorPos;
    private long shelterAnchorPos;
    private boolean hasShelterAnchorPos;
    private long logisticsAnchorPos;
    private boolean hasLogisticsAnchorPos;
    private long defenseAnchorPos;
    private boolean hasDefenseAnchorPos;
    private long lastPoiSyncTick;

    /**
     * Threat and medical broadcasts each count as active only while a position is present and the
     * urgency is positive; updateSocialBroadcast zeroes urgency and tick otherwise.
     */
    private long threatBroadcastPos;
    private boolean hasThreatBroadcastPos;
    private int threatBroadcastUrgency;
    private long lastThreatBroadcastTick;
    private long medicalBroadcastPos;
    private boolean hasMedicalBroadcastPos;
    private int medicalBroadcastUrgency;
    private long lastMedicalBroadcastTick;

    /**
     * Start and end ticks below are stamped only on transitions of this flag inside
     * updateAttackResponseState.
     */
    private boolean attackOngoing;
    private long attackPhaseStartTick;
    private long lastAttackEndTick;
    private long attackFocusPos;
    private boolean hasAttackFocusPos;
    /**
     * Prudence 0..100 and its expiry tick are cleared together once either runs out.
     */
    private int postAttackPrudence;
    private long postAttackPrudenceUntilTick;

    /**
     * Lifetime counters only grow through the add methods, each floored at 0 by clampCounter or
     * clampLongCounter.
     */
    private int totalAttacksSustained;
    private int totalDefensesSuccessful;
    private int totalDefensesFailed;
    private long cumulativeFamineTicks;
    private int totalReconstructionActions;
    private int cumulativeVillagerLosses;
    private int lastPopulationSample;
    private long lastProcessedAttackTick;
    private long lastExperienceUpdateTick;
    /**
     * No-op until attachDirtyHook replaces it; writeNbt does not store it and copy leaves the new
     * instance with its own no-op.
     */
    private transient Runnable dirtyHook = () -> {
    };

    /**
     * Same as the three-argument constructor with createdDay 0.
     */
    public VillageProfile(String villageId, class_2338 center) {
        this(villageId, center, 0L);
    }

    /**
     * Throws NullPointerException with message "villageId" for a null id. A negative createdDay is
     * raised to 0. Fields not set here, such as population, guardCount, hostilePlayerPressure and
     * lastUpdatedTick, keep Java's default 0. No markDirty call is made because the hook is still
     * the no-op.
     */
    public VillageProfile(String villageId, class_2338 center, long createdDay) {
        this.villageId = Objects.requireNonNull(villageId, "villageId");
        this.center = center == null ? class_2338.field_10980 : center.method_10062();
        this.createdDay = Math.max(0L, createdDay);
        this.scores = VillageNeedScores.zero();
        this.alertLevel = VillageAlertLevel.NORMAL;
        this.evolutionLevel = VillageEvolutionLevel.LEVEL_0;
        // Starting stocks; fromNbt repeats these numbers for missing keys, so the two places must
        // change together.
        this.foodStock = 64;
        this.materialsStock = 48;
        this.toolsStock = 12;
        this.medicineStock = 2;
        this.rationingEnabled = false;
        this.lastRebuildTick = 0L;
        this.chiefVillagerId = "";
        this.coordinatorVillagerId = "";
        this.guardCaptainVillagerId = "";
        this.logisticsLeadVillagerId = "";
        this.northThreatPressure = 0;
        this.eastThreatPressure = 0;
        this.southThreatPressure = 0;
        this.westThreatPressure = 0;
        this.defenseHotspotPos = 0L;
        this.defenseHotspotIntensity = 0;
        this.hasDefenseHotspot = false;
        this.routinePhase = ROUTINE_DAY;
        this.nightLockdownActive = false;
        this.lastRoutinePhaseChangeTick = 0L;
        this.activeDirective = DIRECTIVE_NORMAL;
        this.directiveUrgency = 0;
        this.lastDirectiveChangeTick = 0L;
        this.injuredVillagerCount = 0;
        this.criticalVillagerCount = 0;
        this.medicalUrgency = 0;
        this.medicalSupportPos = 0L;
        this.hasMedicalSupportPos = false;
        this.lastMedicalUpdateTick = 0L;
        this.foodAnchorPos = 0L;
        this.hasFoodAnchorPos = false;
        this.shelterAnchorPos = 0L;
        this.hasShelterAnchorPos = false;
        this.logisticsAnchorPos = 0L;
        this.hasLogisticsAnchorPos = false;
        this.defenseAnchorPos = 0L;
        this.hasDefenseAnchorPos = false;
        this.lastPoiSyncTick = 0L;
        this.threatBroadcastPos = 0L;
        this.hasThreatBroadcastPos = false;
        this.threatBroadcastUrgency = 0;
        this.lastThreatBroadcastTick = 0L;
        this.medicalBroadcastPos = 0L;
        this.hasMedicalBroadcastPos = false;
        this.medicalBroadcastUrgency = 0;
        this.lastMedicalBroadcastTick = 0L;
        this.attackOngoing = false;
        this.attackPhaseStartTick = 0L;
        this.lastAttackEndTick = 0L;
        this.attackFocusPos = 0L;
        this.hasAttackFocusPos = false;
        this.postAttackPrudence = 0;
        this.postAttackPrudenceUntilTick = 0L;
        this.totalAttacksSustained = 0;
        this.totalDefensesSuccessful = 0;
        this.totalDefensesFailed = 0;
        this.cumulativeFamineTicks = 0L;
        this.totalReconstructionActions = 0;
        this.cumulativeVillagerLosses = 0;
        this.lastPopulationSample = 0;
        this.lastProcessedAttackTick = 0L;
        this.lastExperienceUpdateTick = 0L;
    }

    public String getVillageId() {
        return villageId;
    }

    public class_2338 getCenter() {
        return center;
    }

    /**
     * Compares by equals after the null substitution, so passing an equal position leaves state
     * alone and does not fire the hook.
     */
    public void setCenter(class_2338 center) {
        class_2338 next = center == null ? class_2338.field_10980 : center.method_10062();
        if (!next.equals(this.center)) {
            this.center = next;
            markDirty();
        }
    }

    public int getPopulation() {
        return population;
    }

    /**
     * Negative counts become 0, so setPopulation(-5) stores 0 and marks dirty only if population
     * was not already 0.
     */
    public void setPopulation(int population) {
        int clamped = Math.max(0, population);
        if (this.population != clamped) {
            this.population = clamped;
            markDirty();
        }
    }

    public int getGuardCount() {
        return guardCount;
    }

    /**
     * Same flooring at 0 as setPopulation.
     */
    public void setGuardCount(int guardCount) {
        int clamped = Math.max(0, guardCount);
        if (this.guardCount != clamped) {
            this.guardCount = clamped;
            markDirty();
        }
    }

    public VillageNeedScores getScores() {
        return scores;
    }

    /**
     * Compares with equals, so a new VillageNeedScores equal to the stored one does not mark
     * dirty.
     */
    public void setScores(VillageNeedScores scores) {
        VillageNeedScores next = scores == null ? VillageNeedScores.zero() : scores;
        if (!next.equals(this.scores)) {
            this.scores = next;
            markDirty();
        }
    }

    public VillageAlertLevel getAlertLevel() {
        return alertLevel;
    }

    /**
     * Null maps to NORMAL; enums compare by identity.
     */
    public void setAlertLevel(VillageAlertLevel alertLevel) {
        VillageAlertLevel next = alertLevel == null ? VillageAlertLevel.NORMAL : alertLevel;
        if (this.alertLevel != next) {
            this.alertLevel = next;
            markDirty();
        }
    }

    public VillageEvolutionLevel getEvolutionLevel() {
        return evolutionLevel;
    }

    /**
     * Null maps to LEVEL_0.
     */
    public void setEvolutionLevel(VillageEvolutionLevel evolutionLevel) {
        VillageEvolutionLevel next = evolutionLevel == null ? VillageEvolutionLevel.LEVEL_0 : evolutionLevel;
        if (this.evolutionLevel != next) {
            this.evolutionLevel = next;
            markDirty();
        }
    }

    public long getCreatedDay() {
        return createdDay;
    }

    /**
     * Negative days become 0.
     */
    public void setCreatedDay(long createdDay) {
        long clamped = Math.max(0L, createdDay);
        if (this.createdDay != clamped) {
            this.createdDay = clamped;
            markDirty();
        }
    }

    public long getLastUpdatedTick() {
        return lastUpdatedTick;
    }

    /**
     * Negative ticks become 0; the other tick setters below use the same floor.
     */
    public void setLastUpdatedTick(long lastUpdatedTick) {
        long clamped = Math.max(0L, lastUpdatedTick);
        if (this.lastUpdatedTick != clamped) {
            this.lastUpdatedTick = clamped;
            markDirty();
        }
    }

    public long getLastEvolutionChangeTick() {
        return lastEvolutionChangeTick;
    }

    public void setLastEvolutionChangeTick(long lastEvolutionChangeTick) {
        long clamped = Math.max(0L, lastEvolutionChangeTick);
        if (this.lastEvolutionChangeTick != clamped) {
            this.lastEvolutionChangeTick = clamped;
            markDirty();
        }
    }

    public long getLastAlertChangeTick() {
        return lastAlertChangeTick;
    }

    public void setLastAlertChangeTick(long lastAlertChangeTick) {
        long clamped = Math.max(0L, lastAlertChangeTick);
        if (this.lastAlertChangeTick != clamped) {
            this.lastAlertChangeTick = clamped;
            markDirty();
        }
    }

    public int getFoodStock() {
        return foodStock;
    }

    /**
     * clampStock bounds the value to 0..500000, so 600000 is stored as 500000 and -3 as 0; the
     * other stock setters do the same.
     */
    public void setFoodStock(int foodStock) {
        int clamped = clampStock(foodStock);
        if (this.foodStock != clamped) {
            this.foodStock = clamped;
            markDirty();
        }
    }

    public int getMaterialsStock() {
        return materialsStock;
    }

    public void setMaterialsStock(int materialsStock) {
        int clamped = clampStock(materialsStock);
        if (this.materialsStock != clamped) {
            this.materialsStock = clamped;
            markDirty();
        }
    }

    public int getToolsStock() {
        return toolsStock;
    }

    public void setToolsStock(int toolsStock) {
        int clamped = clampStock(toolsStock);
        if (this.toolsStock != clamped) {
            this.toolsStock = clamped;
            markDirty();
        }
    }

    public int getMedicineStock() {
        return medicineStock;
    }

    public void setMedicineStock(int medicineStock) {
        int clamped = clampStock(medicineStock);
        if (this.medicineStock != clamped) {
            this.medicineStock = clamped;
            markDirty();
        }
    }

    public boolean isRationingEnabled() {
        return rationingEnabled;
    }

    /**
     * Plain boolean; marks dirty only on a flip.
     */
    public void setRationingEnabled(boolean rationingEnabled) {
        if (this.rationingEnabled != rationingEnabled) {
            this.rationingEnabled = rationingEnabled;
            markDirty();
        }
    }

    public long getLastRebuildTick() {
        return lastRebuildTick;
    }

    public void setLastRebuildTick(long lastRebuildTick) {
        long clamped = Math.max(0L, lastRebuildTick);
        if (this.lastRebuildTick != clamped) {
            this.lastRebuildTick = clamped;
            markDirty();
        }
    }

    public String getChiefVillagerId() {
        return chiefVillagerId;
    }

    public String getCoordinatorVillagerId() {
        return coordinatorVillagerId;
    }

    public String getGuardCaptainVillagerId() {
        return guardCaptainVillagerId;
    }

    public String getLogisticsLeadVillagerId() {
        return logisticsLeadVillagerId;
    }

    /**
     * Empty means unassigned; the stored ids come from sanitizeId, so whitespace-only input also
     * counts as unassigned.
     */
    public boolean hasChiefAssigned() {
        return chiefVillagerId != null && !chiefVillagerId.isEmpty();
    }

    public boolean hasCoordinatorAssigned() {
        return coordinatorVillagerId != null && !coordinatorVillagerId.isEmpty();
    }

    public boolean hasGuardCaptainAssigned() {
        return guardCaptainVillagerId != null && !guardCaptainVillagerId.isEmpty();
    }

    public boolean hasLogisticsLeadAssigned() {
        return logisticsLeadVillagerId != null && !logisticsLeadVillagerId.isEmpty();
    }

    /**
     * All four roles are replaced in one call with at most one markDirty; each id is trimmed and
     * null becomes empty, so " a1 " is stored as "a1". Passing an empty string clears a role.
     */
    public void setLeadership(String chiefId, String coordinatorId, String guardCaptainId, String logisticsLeadId) {
        String nextChief = sanitizeId(chiefId);
        String nextCoordinator = sanitizeId(coordinatorId);
        String nextGuardCaptain = sanitizeId(guardCaptainId);
        String nextLogisticsLead = sanitizeId(logisticsLeadId);
        if (!nextChief.equals(chiefVillagerId)
                || !nextCoordinator.equals(coordinatorVillagerId)
                || !nextGuardCaptain.equals(guardCaptainVillagerId)
                || !nextLogisticsLead.equals(logisticsLeadVillagerId)) {
            chiefVillagerId = nextChief;
            coordinatorVillagerId = nextCoordinator;
            guardCaptainVillagerId = nextGuardCaptain;
            logisticsLeadVillagerId = nextLogisticsLead;
            markDirty();
        }
    }

    /**
     * List.copyOf gives an unmodifiable snapshot; later additions do not show through it.
     */
    public List<VillageAttackRecord> getRecentAttacks() {
        return List.copyOf(recentAttacks);
    }

    public List<VillageRepairTarget> getRepairQueue() {
        return List.copyOf(repairQueue);
    }

    /**
     * Set.copyOf does not keep the insertion order of dangerZones, so callers cannot use this
     * snapshot to find the oldest zone; getAnyDangerZone reads the internal order instead.
     */
    public Set<Long> getDangerZones() {
        return Set.copyOf(dangerZones);
    }

    public int getHostilePlayerPressure() {
        return hostilePlayerPressure;
    }

    /**
     * clampHostilePressure bounds to 0..200, so 250 is stored as 200.
     */
    public void setHostilePlayerPressure(int hostilePlayerPressure) {
        int clamped = clampHostilePressure(hostilePlayerPressure);
        if (this.hostilePlayerPressure != clamped) {
            this.hostilePlayerPressure = clamped;
            markDirty();
        }
    }

    public int getNorthThreatPressure() {
        return northThreatPressure;
    }

    public int getEastThreatPressure() {
        return eastThreatPressure;
    }

    public int getSouthThreatPressure() {
        return southThreatPressure;
    }

    public int getWestThreatPressure() {
        return westThreatPressure;
    }

    /**
     * Largest of the four directional pressures, so with 10, 40, 5 and 0 it returns 40.
     */
    public int getMaxDirectionalThreatPressure() {
        return Math.max(
                Math.max(northThreatPressure, eastThreatPressure),
                Math.max(southThreatPressure, westThreatPressure)
        );
    }

    /**
     * Each direction is clamped to 0..1000 on its own; all four are written and one markDirty
     * fires if any of them differs.
     */
    public void setDirectionalThreatPressure(int north, int east, int south, int west) {
        int nextNorth = clampThreatPressure(north);
        int nextEast = clampThreatPressure(east);
        int nextSouth = clampThreatPressure(south);
        int nextWest = clampThreatPressure(west);
        if (northThreatPressure != nextNorth
                || eastThreatPressure != nextEast
                || southThreatPressure != nextSouth
                || westThreatPressure != nextWest) {
            northThreatPressure = nextNorth;
            eastThreatPressure = nextEast;
            southThreatPressure = nextSouth;
            westThreatPressure = nextWest;
            markDirty();
        }
    }

    public int getRoutinePhase() {
        return routinePhase;
    }

    public long getLastRoutinePhaseChangeTick() {
        return lastRoutinePhaseChangeTick;
    }

    /**
     * The phase is clamped, so 5 becomes ROUTINE_NIGHT. The tick is stored only when the phase
     * changes; repeating the current phase with a later tick keeps the earlier stamp.
     */
    public void updateRoutinePhase(int routinePhase, long worldTick) {
        int nextPhase = clampRoutinePhase(routinePhase);
        long nextTick = Math.max(0L, worldTick);
        if (this.routinePhase != nextPhase) {
            this.routinePhase = nextPhase;
            this.lastRoutinePhaseChangeTick = nextTick;
            markDirty();
        }
    }

    public boolean isNightLockdownActive() {
        return nightLockdownActive;
    }

    public void setNightLockdownActive(boolean nightLockdownActive) {
        if (this.nightLockdownActive != nightLockdownActive) {
            this.nightLockdownActive = nightLockdownActive;
            markDirty();
        }
    }

    public String getActiveDirective() {
        return activeDirective;
    }

    public int getDirectiveUrgency() {
        return directiveUrgency;
    }

    public long getLastDirectiveChangeTick() {
        return lastDirectiveChangeTick;
    }

    /**
     * Unknown names fall back to normal and urgency is clamped, so ("DEFENSE", 150, 900) stores
     * "defense" with urgency 100. The third term of the change test holds only when the first
     * does, so a change means the directive or the urgency differs. The tick is restamped only
     * when the directive name changes; an urgency-only change keeps the previous tick.
     */
    public void updateDirective(String directive, int urgency, long worldTick) {
        String nextDirective = normalizeDirective(directive);
        int nextUrgency = clampDirectiveUrgency(urgency);
        long nextTick = Math.max(0L, worldTick);
        boolean changed = !nextDirective.equals(activeDirective)
                || directiveUrgency != nextUrgency
                || (lastDirectiveChangeTick != nextTick && !nextDirective.equals(activeDirective));
        if (!changed) {
            return;
        }
        if (!nextDirective.equals(activeDirective)) {
            lastDirectiveChangeTick = nextTick;
        }
        activeDirective = nextDirective;
        directiveUrgency = nextUrgency;
        markDirty();
    }

    public int getInjuredVillagerCount() {
        return injuredVillagerCount;
    }

    public int getCriticalVillagerCount() {
        return criticalVillagerCount;
    }

    public int getMedicalUrgency() {
        return medicalUrgency;
    }

    public long getLastMedicalUpdateTick() {
        return lastMedicalUpdateTick;
    }

    /**
     * Unpacks with method_10092, giving a new class_2338 on each call.
     */
    public Optional<class_2338> getMedicalSupportPos() {
        if (!hasMedicalSupportPos) {
            return Optional.empty();
        }
        return Optional.of(class_2338.method_10092(medicalSupportPos));
    }

    /**
     * A null Optional counts as empty. Because the tick is part of the change test, each call with
     * a new worldTick rewrites state and marks dirty even when the counts are the same.
     */
    public void updateMedicalStatus(
            int injuredVillagerCount,
            int criticalVillagerCount,
            int medicalUrgency,
            Optional<class_2338> medicalSupportPos,
            long worldTick
    ) {
        int nextInjured = Math.max(0, injuredVillagerCount);
        // Critical is bounded by injured: injured 3 and critical 5 store 3 critical, and injured
        // -1 becomes 0, which forces critical to 0.
        int nextCritical = Math.max(0, Math.min(nextInjured, criticalVillagerCount));
        int nextUrgency = clampDirectiveUrgency(medicalUrgency);
        long nextTick = Math.max(0L, worldTick);
        Optional<class_2338> support = medicalSupportPos == null ? Optional.empty() : medicalSupportPos;
        boolean changed = this.injuredVillagerCount != nextInjured
                || this.criticalVillagerCount != nextCritical
                || this.medicalUrgency != nextUrgency
                || this.lastMedicalUpdateTick != nextTick
                || support.isPresent() != hasMedicalSupportPos
                || (support.isPresent() && this.medicalSupportPos != support.get().method_10063());
        if (!changed) {
            return;
        }
        this.injuredVillagerCount = nextInjured;
        this.criticalVillagerCount = nextCritical;
        this.medicalUrgency = nextUrgency;
        this.lastMedicalUpdateTick = nextTick;
        if (support.isPresent()) {
            this.hasMedicalSupportPos = true;
            this.medicalSupportPos = support.get().method_10063();
        } else {
            this.hasMedicalSupportPos = false;
            this.medicalSupportPos = 0L;
        }
        markDirty();
    }

    public Optional<class_2338> getFoodAnchorPos() {
        if (!hasFoodAnchorPos) {
            return Optional.empty();
        }
        return Optional.of(class_2338.method_10092(foodAnchorPos));
    }

    public Optional<class_2338> getShelterAnchorPos() {
        if (!hasShelterAnchorPos) {
            return Optional.empty();
        }
        return Optional.of(class_2338.method_10092(shelterAnchorPos));
    }

    public Optional<class_2338> getLogisticsAnchorPos() {
        if (!hasLogisticsAnchorPos) {
            return Optional.empty();
        }
        return Optional.of(class_2338.method_10092(logisticsAnchorPos));
    }

    public Optional<class_2338> getDefenseAnchorPos() {
        if (!hasDefenseAnchorPos) {
            return Optional.empty();
        }
        return Optional.of(class_2338.method_10092(defenseAnchorPos));
    }

    public long getLastPoiSyncTick() {
        return lastPoiSyncTick;
    }

    /**
     * Each null Optional counts as empty, and an absent anchor is stored as 0 with its flag false.
     * The sync tick is part of the change test, so each call with a new worldTick marks dirty even
     * when all four anchors are the same.
     */
    public void updatePoiAnchors(
            Optional<class_2338> foodAnchorPos,
            Optional<class_2338> shelterAnchorPos,
            Optional<class_2338> logisticsAnchorPos,
            Optional<class_2338> defenseAnchorPos,
            long worldTick
    ) {
        Optional<class_2338> food = foodAnchorPos == null ? Optional.empty() : foodAnchorPos;
        Optional<class_2338> shelter = shelterAnchorPos == null ? Optional.empty() : shelterAnchorPos;
        Optional<class_2338> logistics = logisticsAnchorPos == null ? Optional.empty() : logisticsAnchorPos;
        Optional<class_2338> defense = defenseAnchorPos == null ? Optional.empty() : defenseAnchorPos;
        long nextTick = Math.max(0L, worldTick);
        long nextFoodPos = food.map(class_2338::method_10063).orElse(0L);
        boolean nextHasFood = food.isPresent();
        long nextShelterPos = shelter.map(class_2338::method_10063).orElse(0L);
        boolean nextHasShelter = shelter.isPresent();
        long nextLogisticsPos = logistics.map(class_2338::method_10063).orElse(0L);
        boolean nextHasLogistics = logistics.isPresent();
        long nextDefensePos = defense.map(class_2338::method_10063).orElse(0L);
        boolean nextHasDefense = defense.isPresent();

        boolean changed = this.foodAnchorPos != nextFoodPos
                || this.hasFoodAnchorPos != nextHasFood
                || this.shelterAnchorPos != nextShelterPos
                || this.hasShelterAnchorPos != nextHasShelter
                || this.logisticsAnchorPos != nextLogisticsPos
                || this.hasLogisticsAnchorPos != nextHasLogistics
                || this.defenseAnchorPos != nextDefensePos
                || this.hasDefenseAnchorPos != nextHasDefense
                || this.lastPoiSyncTick != nextTick;

        if (!changed) {
            return;
        }

        this.foodAnchorPos = nextFoodPos;
        this.hasFoodAnchorPos = nextHasFood;
        this.shelterAnchorPos = nextShelterPos;
        this.hasShelterAnchorPos = nextHasShelter;
        this.logisticsAnchorPos = nextLogisticsPos;
        this.hasLogisticsAnchorPos = nextHasLogistics;
        this.defenseAnchorPos = nextDefensePos;
        this.hasDefenseAnchorPos = nextHasDefense;
        this.lastPoiSyncTick = nextTick;
        markDirty();
    }

    public Optional<class_2338> getThreatBroadcastPos() {
        if (!hasThreatBroadcastPos) {
            return Optional.empty();
        }
        return Optional.of(class_2338.method_10092(threatBroadcastPos));
    }

    public int getThreatBroadcastUrgency() {
        return threatBroadcastUrgency;
    }

    public long getLastThreatBroadcastTick() {
        return lastThreatBroadcastTick;
    }

    public Optional<class_2338> getMedicalBroadcastPos() {
        if (!hasMedicalBroadcastPos) {
            return Optional.empty();
        }
        return Optional.of(class_2338.method_10092(medicalBroadcastPos));
    }

    public int getMedicalBroadcastUrgency() {
        return medicalBroadcastUrgency;
    }

    public long getLastMedicalBroadcastTick() {
        return lastMedicalBroadcastTick;
    }

    /**
     * Null Optionals count as empty and both urgencies are clamped to 0..100 before deciding
     * whether each broadcast is active.
     */
    public void updateSocialBroadcast(
            Optional<class_2338> threatBroadcastPos,
            int threatUrgency,
            Optional<class_2338> medicalBroadcastPos,
            int medicalUrgency,
            long worldTick
    ) {
        Optional<class_2338> threatPos = threatBroadcastPos == null ? Optional.empty() : threatBroadcastPos;
        Optional<class_2338> medicalPos = medicalBroadcastPos == null ? Optional.empty() : medicalBroadcastPos;
        int nextThreatUrgency = clampDirectiveUrgency(threatUrgency);
        int nextMedicalUrgency = clampDirectiveUrgency(medicalUrgency);
        long nextTick = Math.max(0L, worldTick);

        // The packed position is kept whenever one is supplied, even if the broadcast ends up
        // inactive; getters and writeNbt read only the flag, so that value stays hidden.
        long nextThreatPos = threatPos.map(class_2338::method_10063).orElse(0L);
        // Active needs both a position and positive urgency: a position with urgency -5 clamps to
        // 0 and stays inactive.
        boolean nextHasThreat = threatPos.isPresent() && nextThreatUrgency > 0;
        long nextMedicalPos = medicalPos.map(class_2338::method_10063).orElse(0L);
        boolean nextHasMedical = medicalPos.isPresent() && nextMedicalUrgency > 0;

        if (!nextHasThreat) {
            nextThreatUrgency = 0;
        }
        if (!nextHasMedical) {
            nextMedicalUrgency = 0;
        }

        // An active broadcast takes the current tick and an inactive one gets 0, so a threat at
        // urgency 40 on tick 1200 records 1200. Repeated active calls with newer ticks therefore
        // mark dirty each time.
        long nextThreatTick = nextHasThreat ? nextTick : 0L;
        long nextMedicalTick = nextHasMedical ? nextTick : 0L;

        boolean changed = this.threatBroadcastPos != nextThreatPos
                || this.hasThreatBroadcastPos != nextHasThreat
                || this.threatBroadcastUrgency != nextThreatUrgency
                || this.lastThreatBroadcastTick != nextThreatTick
                || this.medicalBroadcastPos != nextMedicalPos
                || this.hasMedicalBroadcastPos != nextHasMedical
                || this.medicalBroadcastUrgency != nextMedicalUrgency
                || this.lastMedicalBroadcastTick != nextMedicalTick;
        if (!changed) {
            return;
        }
        this.threatBroadcastPos = nextThreatPos;
        this.hasThreatBroadcastPos = nextHasThreat;
        this.threatBroadcastUrgency = nextThreatUrgency;
        this.lastThreatBroadcastTick = nextThreatTick;
        this.medicalBroadcastPos = nextMedicalPos;
        this.hasMedicalBroadcastPos = nextHasMedical;
        this.medicalBroadcastUrgency = nextMedicalUrgency;
        this.lastMedicalBroadcastTick = nextMedicalTick;
        markDirty();
    }

    public boolean isAttackOngoing() {
        return attackOngoing;
    }

    public long getAttackPhaseStartTick() {
        return attackPhaseStartTick;
    }

    public long getLastAttackEndTick() {
        return lastAttackEndTick;
    }

    public Optional<class_2338> getAttackFocusPos() {
        if (!hasAttackFocusPos) {
            return Optional.empty();
        }
        return Optional.of(class_2338.method_10092(attackFocusPos));
    }

    public int getPostAttackPrudence() {
        return postAttackPrudence;
    }

    public long getPostAttackPrudenceUntilTick() {
        return postAttackPrudenceUntilTick;
    }

    /**
     * A null Optional counts as empty; prudence is clamped to 0..100 and both ticks are floored at
     * 0 before the expiry rule runs.
     */
    public void updateAttackResponseState(
            boolean attackOngoing,
            Optional<class_2338> attackFocusPos,
            int postAttackPrudence,
            long postAttackPrudenceUntilTick,
            long worldTick
    ) {
        Optional<class_2338> focusPos = attackFocusPos == null ? Optional.empty() : attackFocusPos;
        int nextPrudence = clampDirectiveUrgency(postAttackPrudence);
        long nextPrudenceUntil = Math.max(0L, postAttackPrudenceUntilTick);
        long nextTick = Math.max(0L, worldTick);

        // Expired prudence also drops the focus unless an attack is still ongoing.
        if (nextPrudence <= 0 || nextPrudenceUntil <= nextTick) {
            // Expiry is inclusive: prudence 30 until tick 1000 checked at worldTick 1000 is
            // cleared, as is any prudence of 0 regardless of its expiry.
            nextPrudence = 0;
            nextPrudenceUntil = 0L;
            if (!attackOngoing) {
                focusPos = Optional.empty();
            }
        }

        long nextFocusPos = focusPos.map(class_2338::method_10063).orElse(0L);
        boolean nextHasFocusPos = focusPos.isPresent();

        // Start and end ticks carry over unless the ongoing flag flips in this call.
        long nextAttackStartTick = this.attackPhaseStartTick;
        long nextLastAttackEndTick = this.lastAttackEndTick;

        // A false-to-true flip stamps the start tick and a true-to-false flip stamps the end tick;
        // staying in either state leaves both stamps alone.
        if (attackOngoing && !this.attackOngoing) {
            nextAttackStartTick = nextTick;
        } else if (!attackOngoing && this.attackOngoing) {
            nextLastAttackEndTick = nextTick;
        }

        // worldTick itself is not compared, so calling again with identical state and a newer tick
        // leaves everything alone and fires no hook.
        boolean changed = this.attackOngoing != attackOngoing
                || this.attackPhaseStartTick != nextAttackStartTick
                || this.lastAttackEndTick != nextLastAttackEndTick
                || this.attackFocusPos != nextFocusPos
                || this.hasAttackFocusPos != nextHasFocusPos
                || this.postAttackPrudence != nextPrudence
                || this.postAttackPrudenceUntilTick != nextPrudenceUntil;
        if (!changed) {
            return;
        }

        this.attackOngoing = attackOngoing;
        this.attackPhaseStartTick = nextAttackStartTick;
        this.lastAttackEndTick = nextLastAttackEndTick;
        this.attackFocusPos = nextFocusPos;
        this.hasAttackFocusPos = nextHasFocusPos;
        this.postAttackPrudence = nextPrudence;
        this.postAttackPrudenceUntilTick = nextPrudenceUntil;
        markDirty();
    }

    public int getTotalAttacksSustained() {
        return totalAttacksSustained;
    }

    public int getTotalDefensesSuccessful() {
        return totalDefensesSuccessful;
    }

    public int getTotalDefensesFailed() {
        return totalDefensesFailed;
    }

    public long getCumulativeFamineTicks() {
        return cumulativeFamineTicks;
    }

    public int getTotalReconstructionActions() {
        return totalReconstructionActions;
    }

    public int getCumulativeVillagerLosses() {
        return cumulativeVillagerLosses;
    }

    public int getLastPopulationSample() {
        return lastPopulationSample;
    }

    public long getLastProcessedAttackTick() {
        return lastProcessedAttackTick;
    }

    public long getLastExperienceUpdateTick() {
        return lastExperienceUpdateTick;
    }

    /**
     * Negative arguments count as 0, and when all three are 0 the call returns without touching
     * state or the hook. Each counter is floored at 0 by clampCounter after the addition.
     */
    public void addAttackOutcomes(int total, int successful, int failed) {
        int addTotal = Math.max(0, total);
        int addSuccess = Math.max(0, successful);
        int addFailed = Math.max(0, failed);
        if (addTotal <= 0 && addSuccess <= 0 && addFailed <= 0) {
            return;
        }
        totalAttacksSustained = clampCounter(totalAttacksSustained + addTotal);
        totalDefensesSuccessful = clampCounter(totalDefensesSuccessful + addSuccess);
        totalDefensesFailed = clampCounter(totalDefensesFailed + addFailed);
        markDirty();
    }

    /**
     * Only positive deltas are added; 0 or negative returns without marking dirty.
     */
    public void addFamineTicks(long deltaTicks) {
        long delta = Math.max(0L, deltaTicks);
        if (delta <= 0L) {
            return;
        }
        cumulativeFamineTicks = clampLongCounter(cumulativeFamineTicks + delta);
        markDirty();
    }

    /**
     * Same rule as the other add methods: only positive counts change state.
     */
    public void addReconstructionActions(int count) {
        int delta = Math.max(0, count);
        if (delta <= 0) {
            return;
        }
        totalReconstructionActions = clampCounter(totalReconstructionActions + delta);
        markDirty();
    }

    public void addVillagerLosses(int count) {
        int delta = Math.max(0, count);
        if (delta <= 0) {
            return;
        }
        cumulativeVillagerLosses = clampCounter(cumulativeVillagerLosses + delta);
        markDirty();
    }

    /**
     * Negative samples become 0.
     */
    public void setLastPopulationSample(int sample) {
        int clamped = Math.max(0, sample);
        if (this.lastPopulationSample != clamped) {
            this.lastPopulationSample = clamped;
            markDirty();
        }
    }

    /**
     * Negative ticks become 0; marks dirty only when the stored tick differs.
     */
    public void setLastProcessedAttackTick(long worldTick) {
        long clamped = Math.max(0L, worldTick);
        if (this.lastProcessedAttackTick != clamped) {
            this.lastProcessedAttackTick = clamped;
            markDirty();
        }
    }

    public void setLastExperienceUpdateTick(long worldTick) {
        long clamped = Math.max(0L, worldTick);
        if (this.lastExperienceUpdateTick != clamped) {
            this.lastExperienceUpdateTick = clamped;
            markDirty();
        }
    }

    public Optional<class_2338> getDefenseHotspot() {
        if (!hasDefenseHotspot) {
            return Optional.empty();
        }
        return Optional.of(class_2338.method_10092(defenseHotspotPos));
    }

    public int getDefenseHotspotIntensity() {
        return defenseHotspotIntensity;
    }

    /**
     * A null hotspot clears it. Intensity uses the 0..1000 threat clamp, and the hotspot is
     * rewritten when it was absent or its position or intensity differs.
     */
    public void setDefenseHotspot(class_2338 hotspot, int intensity) {
        if (hotspot == null) {
            clearDefenseHotspot();
            return;
        }
        long nextPos = hotspot.method_10063();
        int nextIntensity = clampThreatPressure(intensity);
        if (!hasDefenseHotspot || defenseHotspotPos != nextPos || defenseHotspotIntensity != nextIntensity) {
            hasDefenseHotspot = true;
            defenseHotspotPos = nextPos;
            defenseHotspotIntensity = nextIntensity;
            markDirty();
        }
    }

    /**
     * Marks dirty only if something was set, so repeated clears are silent.
     */
    public void clearDefenseHotspot() {
        if (hasDefenseHotspot || defenseHotspotIntensity != 0) {
            hasDefenseHotspot = false;
            defenseHotspotPos = 0L;
            defenseHotspotIntensity = 0;
            markDirty();
        }
    }

    /**
     * The id is trimmed first, so " a1" and "a1" read the same entry; a blank id or an unknown
     * player yields 0.
     */
    public int getPlayerTrust(String playerId) {
        String key = sanitizeId(playerId);
        if (key.isEmpty()) {
            return 0;
        }
        return playerTrust.getOrDefault(key, 0);
    }

    /**
     * Map.copyOf gives an unmodifiable snapshot without the insertion order of the backing map.
     */
    public Map<String, Integer> getPlayerTrustMap() {
        return Map.copyOf(playerTrust);
    }

    /**
     * Blank ids and unknown players yield 0.
     */
    public long getPlayerLastSeenTick(String playerId) {
        String key = sanitizeId(playerId);
        if (key.isEmpty()) {
            return 0L;
        }
        return playerLastSeenTick.getOrDefault(key, 0L);
    }

    /**
     * Blank ids are ignored. The value is stored before comparing, and a new player has no
     * previous value, so it always counts as a change; adding the 97th player makes
     * trimPlayerRelations evict the earliest-inserted one.
     */
    public void setPlayerTrust(String playerId, int score) {
        String key = sanitizeId(playerId);
        if (key.isEmpty()) {
            return;
        }
        int clamped = clampTrust(score);
        Integer previous = playerTrust.put(key, clamped);
        if (!Objects.equals(previous, clamped)) {
            trimPlayerRelations();
            markDirty();
        }
    }

    /**
     * Builds on the current value, with 0 for unknown players, so trust 95 adjusted by +10 becomes
     * 105 and is clamped to 100, while -30 for a new player stores -30.
     */
    public void adjustPlayerTrust(String playerId, int delta) {
        if (delta == 0) {
            return;
        }
        setPlayerTrust(playerId, getPlayerTrust(playerId) + delta);
    }

    /**
     * Blank ids are ignored and ticks floored at 0. The trim that follows removes the entry again
     * unless the player already has a trust value.
     */
    public void setPlayerLastSeenTick(String playerId, long worldTick) {
        String key = sanitizeId(playerId);
        if (key.isEmpty()) {
            return;
        }
        long clamped = Math.max(0L, worldTick);
        Long previous = playerLastSeenTick.put(key, clamped);
        if (!Objects.equals(previous, clamped)) {
            trimPlayerRelations();
            markDirty();
        }
    }

    /**
     * The threshold is at least 20 ticks. A player is dropped when no last-seen tick exists or
     * when the gap exceeds the threshold: at tick 24000 with threshold 6000, a player last seen at
     * 17000 (gap 7000) is removed and one seen at 18000 (gap 6000) is kept.
     */
    public void pruneStalePlayerRelations(long currentTick, long staleThreshold) {
        if (playerTrust.isEmpty()) {
            return;
        }
        long threshold = Math.max(20L, staleThreshold);
        int before = playerTrust.size();
        playerTrust.entrySet().removeIf(entry -> {
            Long lastSeen = playerLastSeenTick.get(entry.getKey());
            if (lastSeen == null) {
                return true;
            }
            return currentTick - lastSeen > threshold;
        });
        // Removes last-seen entries whose player was just pruned, keeping both maps on the same
        // keys.
        playerLastSeenTick.keySet().removeIf(key -> !playerTrust.containsKey(key));
        trimPlayerRelations();
        // Dirty is judged by the trust map's size, so removing only orphaned last-seen ticks does
        // not fire the hook.
        if (playerTrust.size() != before) {
            markDirty();
        }
    }

    /**
     * Picks the highest trust but returns empty unless it is positive, so with scores 0 and -5
     * there is no most trusted player.
     */
    public Optional<String> getMostTrustedPlayerId() {
        return playerTrust.entrySet().stream()
                .max(Map.Entry.comparingByValue())
                .filter(entry -> entry.getValue() > 0)
                .map(Map.Entry::getKey);
    }

    /**
     * Mirror of getMostTrustedPlayerId: the lowest trust counts only when it is below 0.
     */
    public Optional<String> getMostHostilePlayerId() {
        return playerTrust.entrySet().stream()
                .min(Map.Entry.comparingByValue())
                .filter(entry -> entry.getValue() < 0)
                .map(Map.Entry::getKey);
    }

    /**
     * Replaces any previous hook rather than adding to it; null restores a no-op.
     */
    public void attachDirtyHook(Runnable dirtyHook) {
        this.dirtyHook = dirtyHook == null ? () -> {
        } : dirtyHook;
    }

    /**
     * Runs the hook on the calling thread each time it is invoked, including from outside callers.
     */
    public void markDirty() {
        dirtyHook.run();
    }

    /**
     * Null records are ignored; otherwise the record is appended, the list is trimmed to 32 from
     * the oldest end, and the hook fires.
     */
    public void addRecentAttack(VillageAttackRecord record) {
        if (record == null) {
            return;
        }
        recentAttacks.add(record);
        trimRecentAttacks();
        markDirty();
    }

    /**
     * Zones are stored packed, so adding an already present position is a no-op that neither moves
     * it in the order nor marks dirty.
     */
    public void addDangerZone(class_2338 position) {
        if (position == null) {
            return;
        }
        if (dangerZones.add(position.method_10063())) {
            trimDangerZones();
            markDirty();
        }
    }

    /**
     * A target counts as a duplicate when both position and reason match by equals; the existing
     * entry wins, so a later copy with a higher priority or another deadline is dropped.
     */
    public void queueRepair(VillageRepairTarget target) {
        if (target == null) {
            return;
        }
        for (VillageRepairTarget existing : repairQueue) {
            if (existing.position().equals(target.position()) && existing.reason().equals(target.reason())) {
                return;
            }
        }
        repairQueue.add(target);
        trimRepairQueue();
        markDirty();
    }

    /**
     * Deadlines of 0 or below never expire; a deadline equal to currentTick does, so deadline 500
     * is removed at tick 500. Returns how many entries were removed.
     */
    public int dropExpiredRepairs(long currentTick) {
        if (repairQueue.isEmpty()) {
            return 0;
        }
        int before = repairQueue.size();
        repairQueue.removeIf(target -> target.deadlineTick() > 0L && target.deadlineTick() <= currentTick);
        int removed = before - repairQueue.size();
        if (removed > 0) {
            markDirty();
        }
        return removed;
    }

    /**
     * Sorts the queue in place, highest priority first and earlier deadline first within a
     * priority, then removes up to maxCount from the front. Priorities 2, 5, 5 with deadlines 100,
     * 300, 200 and maxCount 2 remove the 5 at 200 and the 5 at 300, leaving the 2 at 100. The
     * sorted order remains after the call.
     */
    public int resolveRepairs(int maxCount) {
        if (maxCount <= 0 || repairQueue.isEmpty()) {
            return 0;
        }
        repairQueue.sort((left, right) -> {
            int byPriority = Integer.compare(right.priority(), left.priority());
            if (byPriority != 0) {
                return byPriority;
            }
            return Long.compare(left.deadlineTick(), right.deadlineTick());
        });
        int resolved = Math.min(maxCount, repairQueue.size());
        for (int i = 0; i < resolved; i++) {
            repairQueue.remove(0);
        }
        if (resolved > 0) {
            markDirty();
        }
        return resolved;
    }

    /**
     * Reads the newest record; ofNullable turns a record without a position into empty.
     */
    public Optional<class_2338> getLatestAttackPosition() {
        if (recentAttacks.isEmpty()) {
            return Optional.empty();
        }
        VillageAttackRecord last = recentAttacks.get(recentAttacks.size() - 1);
        return Optional.ofNullable(last.position());
    }

    /**
     * Returns the oldest surviving zone in insertion order.
     */
    public Optional<class_2338> getAnyDangerZone() {
        if (dangerZones.isEmpty()) {
            return Optional.empty();
        }
        Long packed = dangerZones.iterator().next();
        return Optional.of(class_2338.method_10092(packed));
    }

    /**
     * Sets the center to the rounded mean of the non-null positions, moving all the way there, and
     * skips nulls; an empty or all-null list leaves the center unchanged. Sums use long so many
     * large coordinates can be added.
     */
    public void recenterTowardAverage(List<class_2338> positions) {
        if (positions == null || positions.isEmpty()) {
            return;
        }
        long x = 0L;
        long y = 0L;
        long z = 0L;
        int count = 0;
        for (class_2338 pos : positions) {
            if (pos == null) {
                continue;
            }
            x += pos.method_10263();
            y += pos.method_10264();
            z += pos.method_10260();
            count++;
        }
        if (count == 0) {
            return;
        }
        // Math.round rounds halves upward, so x values 0 and 3 average 1.5 and become 2, and z
        // values 0 and 1 give 0.5, which becomes 1; setCenter then decides whether to mark dirty.
        setCenter(new class_2338(
                (int) Math.round((double) x / count),
                (int) Math.round((double) y / count),
                (int) Math.round((double) z / count)
        ));
    }

    /**
     * Fields are assigned directly, bypassing setters, so no hook fires; the copy's collections
     * are new containers holding the same element objects, and scores is shared by reference. The
     * copy keeps its own no-op hook until one is attached.
     */
    public VillageProfile copy() {
        VillageProfile copy = new VillageProfile(villageId, center, createdDay);
        copy.population = population;
        copy.guardCount = guardCount;
        copy.scores = scores;
        copy.alertLevel = alertLevel;
        copy.evolutionLevel = evolutionLevel;
        copy.lastUpdatedTick = lastUpdatedTick;
        copy.lastEvolutionChangeTick = lastEvolutionChangeTick;
        copy.lastAlertChangeTick = lastAlertChangeTick;
        copy.foodStock = foodStock;
        copy.materialsStock = materialsStock;
        copy.toolsStock = toolsStock;
        copy.medicineStock = medicineStock;
        copy.rationingEnabled = rationingEnabled;
        copy.lastRebuildTick = lastRebuildTick;
        copy.chiefVillagerId = chiefVillagerId;
        copy.coordinatorVillagerId = coordinatorVillagerId;
        copy.guardCaptainVillagerId = guardCaptainVillagerId;
        copy.logisticsLeadVillagerId = logisticsLeadVillagerId;
        copy.recentAttacks.addAll(recentAttacks);
        copy.dangerZones.addAll(dangerZones);
        copy.repairQueue.addAll(repairQueue);
        copy.playerTrust.putAll(playerTrust);
        copy.playerLastSeenTick.putAll(playerLastSeenTick);
        copy.hostilePlayerPressure = hostilePlayerPressure;
        copy.northThreatPressure = northThreatPressure;
        copy.eastThreatPressure = eastThreatPressure;
        copy.southThreatPressure = southThreatPressure;
        copy.westThreatPressure = westThreatPressure;
        copy.defenseHotspotPos = defenseHotspotPos;
        copy.defenseHotspotIntensity = defenseHotspotIntensity;
        copy.hasDefenseHotspot = hasDefenseHotspot;
        copy.routinePhase = routinePhase;
        copy.nightLockdownActive = nightLockdownActive;
        copy.lastRoutinePhaseChangeTick = lastRoutinePhaseChangeTick;
        copy.activeDirective = activeDirective;
        copy.directiveUrgency = directiveUrgency;
        copy.lastDirectiveChangeTick = lastDirectiveChangeTick;
        copy.injuredVillagerCount = injuredVillagerCount;
        copy.criticalVillagerCount = criticalVillagerCount;
        copy.medicalUrgency = medicalUrgency;
        copy.medicalSupportPos = medicalSupportPos;
        copy.hasMedicalSupportPos = hasMedicalSupportPos;
        copy.lastMedicalUpdateTick = lastMedicalUpdateTick;
        copy.foodAnchorPos = foodAnchorPos;
        copy.hasFoodAnchorPos = hasFoodAnchorPos;
        copy.shelterAnchorPos = shelterAnchorPos;
        copy.hasShelterAnchorPos = hasShelterAnchorPos;
        copy.logisticsAnchorPos = logisticsAnchorPos;
        copy.hasLogisticsAnchorPos = hasLogisticsAnchorPos;
        copy.defenseAnchorPos = defenseAnchorPos;
        copy.hasDefenseAnchorPos = hasDefenseAnchorPos;
        copy.lastPoiSyncTick = lastPoiSyncTick;
        copy.threatBroadcastPos = threatBroadcastPos;
        copy.hasThreatBroadcastPos = hasThreatBroadcastPos;
        copy.threatBroadcastUrgency = threatBroadcastUrgency;
        copy.lastThreatBroadcastTick = lastThreatBroadcastTick;
        copy.medicalBroadcastPos = medicalBroadcastPos;
        copy.hasMedicalBroadcastPos = hasMedicalBroadcastPos;
        copy.medicalBroadcastUrgency = medicalBroadcastUrgency;
        copy.lastMedicalBroadcastTick = lastMedicalBroadcastTick;
        copy.attackOngoing = attackOngoing;
        copy.attackPhaseStartTick = attackPhaseStartTick;
        copy.lastAttackEndTick = lastAttackEndTick;
        copy.attackFocusPos = attackFocusPos;
        copy.hasAttackFocusPos = hasAttackFocusPos;
        copy.postAttackPrudence = postAttackPrudence;
        copy.postAttackPrudenceUntilTick = postAttackPrudenceUntilTick;
        copy.totalAttacksSustained = totalAttacksSustained;
        copy.totalDefensesSuccessful = totalDefensesSuccessful;
        copy.totalDefensesFailed = totalDefensesFailed;
        copy.cumulativeFamineTicks = cumulativeFamineTicks;
        copy.totalReconstructionActions = totalReconstructionActions;
        copy.cumulativeVillagerLosses = cumulativeVillagerLosses;
        copy.lastPopulationSample = lastPopulationSample;
        copy.lastProcessedAttackTick = lastProcessedAttackTick;
        copy.lastExperienceUpdateTick = lastExperienceUpdateTick;
        return copy;
    }

    /**
     * Scalars are written under fixed snake_case keys. Each optional position writes its has- flag
     * always and its packed value only when the flag is true, which fromNbt mirrors by reading the
     * value only under a true flag.
     */
    public class_2487 writeNbt() {
        class_2487 nbt = new class_2487();
        nbt.method_10569("data_version", DATA_VERSION);
        nbt.method_10582("village_id", villageId);
        nbt.method_10544("center", center.method_10063());
        nbt.method_10569("population", population);
        nbt.method_10569("guard_count", guardCount);
        nbt.method_10566("scores", scores.writeNbt());
        nbt.method_10582("alert_level", alertLevel.name());
        nbt.method_10582("evolution_level", evolutionLevel.name());
        nbt.method_10544("created_day", createdDay);
        nbt.method_10544("last_updated_tick", lastUpdatedTick);
        nbt.method_10544("last_evolution_change_tick", lastEvolutionChangeTick);
        nbt.method_10544("last_alert_change_tick", lastAlertChangeTick);
        nbt.method_10569("food_stock", foodStock);
        nbt.method_10569("materials_stock", materialsStock);
        nbt.method_10569("tools_stock", toolsStock);
        nbt.method_10569("medicine_stock", medicineStock);
        nbt.method_10556("rationing_enabled", rationingEnabled);
        nbt.method_10544("last_rebuild_tick", lastRebuildTick);
        nbt.method_10582("chief_villager_id", chiefVillagerId);
        nbt.method_10582("coordinator_villager_id", coordinatorVillagerId);
        nbt.method_10582("guard_captain_villager_id", guardCaptainVillagerId);
        nbt.method_10582("logistics_lead_villager_id", logisticsLeadVillagerId);
        nbt.method_10569("hostile_player_pressure", hostilePlayerPressure);
        nbt.method_10569("threat_north", northThreatPressure);
        nbt.method_10569("threat_east", eastThreatPressure);
        nbt.method_10569("threat_south", southThreatPressure);
        nbt.method_10569("threat_west", westThreatPressure);
        nbt.method_10556("has_defense_hotspot", hasDefenseHotspot);
        if (hasDefenseHotspot) {
            nbt.method_10544("defense_hotspot_pos", defenseHotspotPos);
            nbt.method_10569("defense_hotspot_intensity", defenseHotspotIntensity);
        }
        nbt.method_10569("routine_phase", routinePhase);
        nbt.method_10556("night_lockdown_active", nightLockdownActive);
        nbt.method_10544("last_routine_phase_change_tick", lastRoutinePhaseChangeTick);
        nbt.method_10582("active_directive", activeDirective);
        nbt.method_10569("directive_urgency", directiveUrgency);
        nbt.method_10544("last_directive_change_tick", lastDirectiveChangeTick);
        nbt.method_10569("injured_villager_count", injuredVillagerCount);
        nbt.method_10569("critical_villager_count", criticalVillagerCount);
        nbt.method_10569("medical_urgency", medicalUrgency);
        nbt.method_10544("last_medical_update_tick", lastMedicalUpdateTick);
        nbt.method_10556("has_medical_support_pos", hasMedicalSupportPos);
        if (hasMedicalSupportPos) {
            nbt.method_10544("medical_support_pos", medicalSupportPos);
        }
        nbt.method_10556("has_food_anchor_pos", hasFoodAnchorPos);
        if (hasFoodAnchorPos) {
            nbt.method_10544("food_anchor_pos", foodAnchorPos);
        }
        nbt.method_10556("has_shelter_anchor_pos", hasShelterAnchorPos);
        if (hasShelterAnchorPos) {
            nbt.method_10544("shelter_anchor_pos", shelterAnchorPos);
        }
        nbt.method_10556("has_logistics_anchor_pos", hasLogisticsAnchorPos);
        if (hasLogisticsAnchorPos) {
            nbt.method_10544("logistics_anchor_pos", logisticsAnchorPos);
        }
        nbt.method_10556("has_defense_anchor_pos", hasDefenseAnchorPos);
        if (hasDefenseAnchorPos) {
            nbt.method_10544("defense_anchor_pos", defenseAnchorPos);
        }
        nbt.method_10544("last_poi_sync_tick", lastPoiSyncTick);
        nbt.method_10556("has_threat_broadcast_pos", hasThreatBroadcastPos);
        if (hasThreatBroadcastPos) {
            nbt.method_10544("threat_broadcast_pos", threatBroadcastPos);
        }
        // Urgency and tick are written even when the broadcast is inactive; updateSocialBroadcast
        // keeps them at 0 in that state.
        nbt.method_10569("threat_broadcast_urgency", threatBroadcastUrgency);
        nbt.method_10544("last_threat_broadcast_tick", lastThreatBroadcastTick);
        nbt.method_10556("has_medical_broadcast_pos", hasMedicalBroadcastPos);
        if (hasMedicalBroadcastPos) {
            nbt.method_10544("medical_broadcast_pos", medicalBroadcastPos);
        }
        nbt.method_10569("medical_broadcast_urgency", medicalBroadcastUrgency);
        nbt.method_10544("last_medical_broadcast_tick", lastMedicalBroadcastTick);
        nbt.method_10556("attack_ongoing", attackOngoing);
        nbt.method_10544("attack_phase_start_tick", attackPhaseStartTick);
        nbt.method_10544("last_attack_end_tick", lastAttackEndTick);
        nbt.method_10556("has_attack_focus_pos", hasAttackFocusPos);
        if (hasAttackFocusPos) {
            nbt.method_10544("attack_focus_pos", attackFocusPos);
        }
        nbt.method_10569("post_attack_prudence", postAttackPrudence);
        nbt.method_10544("post_attack_prudence_until_tick", postAttackPrudenceUntilTick);
        nbt.method_10569("total_attacks_sustained", totalAttacksSustained);
        nbt.method_10569("total_defenses_successful", totalDefensesSuccessful);
        nbt.method_10569("total_defenses_failed", totalDefensesFailed);
        nbt.method_10544("cumulative_famine_ticks", cumulativeFamineTicks);
        nbt.method_10569("total_reconstruction_actions", totalReconstructionActions);
        nbt.method_10569("cumulative_villager_losses", cumulativeVillagerLosses);
        nbt.method_10569("last_population_sample", lastPopulationSample);
        nbt.method_10544("last_processed_attack_tick", lastProcessedAttackTick);
        nbt.method_10544("last_experience_update_tick", lastExperienceUpdateTick);

        class_2499 attacks = new class_2499();
        for (VillageAttackRecord record : recentAttacks) {
            attacks.add(record.writeNbt());
        }
        nbt.method_10566("recent_attacks", attacks);

        class_2499 danger = new class_2499();
        for (Long packedPos : dangerZones) {
            class_2487 entry = new class_2487();
            // A null element would be written as the packed value of field_10980.
            entry.method_10544("pos", packedPos == null ? class_2338.field_10980.method_10063() : packedPos);
            danger.add(entry);
        }
        nbt.method_10566("danger_zones", danger);

        class_2499 repairs = new class_2499();
        for (VillageRepairTarget target : repairQueue) {
            repairs.add(target.writeNbt());
        }
        nbt.method_10566("repair_queue", repairs);

        // One entry per trusted player, paired with that player's last-seen tick or 0 when none is
        // stored; trust and tick are clamped again on the way out.
        class_2499 playerRelations = new class_2499();
        for (Map.Entry<String, Integer> entry : playerTrust.entrySet()) {
            String playerId = sanitizeId(entry.getKey());
            if (playerId.isEmpty()) {
                continue;
            }
            class_2487 relation = new class_2487();
            relation.method_10582("player_id", playerId);
            relation.method_10569("trust", clampTrust(entry.getValue() == null ? 0 : entry.getValue()));
            relation.method_10544("last_seen_tick", Math.max(0L, playerLastSeenTick.getOrDefault(playerId, 0L)));
            playerRelations.add(relation);
        }
        nbt.method_10566("player_relations", playerRelations);

        return nbt;
    }

    /**
     * A null tag yields a fresh profile with id "village/unknown" at field_10980. Fields are
     * assigned directly, so loading never fires a dirty hook, and the caller attaches one
     * afterwards.
     */
    public static VillageProfile fromNbt(class_2487 nbt) {
        if (nbt == null) {
            return new VillageProfile("village/unknown", class_2338.field_10980, 0L);
        }

        // Id and center fall back to "village/unknown" and field_10980 when their keys are absent;
        // the constructor floors created_day at 0.
        String villageId = nbt.method_10545("village_id") ? nbt.method_10558("village_id") : "village/unknown";
        class_2338 center = nbt.method_10545("center") ? class_2338.method_10092(nbt.method_10537("center")) : class_2338.field_10980;
        VillageProfile profile = new VillageProfile(villageId, center, nbt.method_10537("created_day"));

        profile.population = Math.max(0, nbt.method_10550("population"));
        profile.guardCount = Math.max(0, nbt.method_10550("guard_count"));
        // Scores are read only when the key exists with type code 10; otherwise they start at
        // zero.
        profile.scores = nbt.method_10573("scores", 10) ? VillageNeedScores.fromNbt(nbt.method_10562("scores")) : VillageNeedScores.zero();
        // A missing or unknown enum name falls back to NORMAL or LEVEL_0 through parseEnum instead
        // of throwing.
        profile.alertLevel = parseEnum(nbt.method_10558("alert_level"), VillageAlertLevel.NORMAL, VillageAlertLevel::valueOf);
        profile.evolutionLevel = parseEnum(nbt.method_10558("evolution_level"), VillageEvolutionLevel.LEVEL_0, VillageEvolutionLevel::valueOf);
        profile.lastUpdatedTick = Math.max(0L, nbt.method_10537("last_updated_tick"));
        profile.lastEvolutionChangeTick = Math.max(0L, nbt.method_10537("last_evolution_change_tick"));
        profile.lastAlertChangeTick = Math.max(0L, nbt.method_10537("last_alert_change_tick"));
        // Stocks check for their key first so that an absent key keeps the constructor's starting
        // value rather than the tag getter's default; the result is still clamped to 0..500000.
        profile.foodStock = clampStock(nbt.method_10545("food_stock") ? nbt.method_10550("food_stock") : 64);
        profile.materialsStock = clampStock(nbt.method_10545("materials_stock") ? nbt.method_10550("materials_stock") : 48);
        profile.toolsStock = clampStock(nbt.method_10545("tools_stock") ? nbt.method_10550("tools_stock") : 12);
        profile.medicineStock = clampStock(nbt.method_10545("medicine_stock") ? nbt.method_10550("medicine_stock") : 2);
        profile.rationingEnabled = nbt.method_10577("rationing_enabled");
        profile.lastRebuildTick = Math.max(0L, nbt.method_10537("last_rebuild_tick"));
        profile.chiefVillagerId = sanitizeId(nbt.method_10558("chief_villager_id"));
        profile.coordinatorVillagerId = sanitizeId(nbt.method_10558("coordinator_villager_id"));
        profile.guardCaptainVillagerId = sanitizeId(nbt.method_10558("guard_captain_villager_id"));
        profile.logisticsLeadVillagerId = sanitizeId(nbt.method_10558("logistics_lead_villager_id"));
        profile.hostilePlayerPressure = clampHostilePressure(nbt.method_10550("hostile_player_pressure"));
        profile.northThreatPressure = clampThreatPressure(nbt.method_10550("threat_north"));
        profile.eastThreatPressure = clampThreatPressure(nbt.method_10550("threat_east"));
        profile.southThreatPressure = clampThreatPressure(nbt.method_10550("threat_south"));
        profile.westThreatPressure = clampThreatPressure(nbt.method_10550("threat_west"));
        profile.hasDefenseHotspot = nbt.method_10577("has_defense_hotspot");
        // Positions are read only when their flag is true, matching what writeNbt stored.
        profile.defenseHotspotPos = profile.hasDefenseHotspot ? nbt.method_10537("defense_hotspot_pos") : 0L;
        profile.defenseHotspotIntensity = profile.hasDefenseHotspot ? clampThreatPressure(nbt.method_10550("defense_hotspot_intensity")) : 0;
        // A missing routine_phase key starts the profile in ROUTINE_DAY; stored values outside
        // 0..3 are clamped.
        profile.routinePhase = clampRoutinePhase(nbt.method_10545("routine_phase") ? nbt.method_10550("routine_phase") : ROUTINE_DAY);
        profile.nightLockdownActive = nbt.method_10577("night_lockdown_active");
        profile.lastRoutinePhaseChangeTick = Math.max(0L, nbt.method_10537("last_routine_phase_change_tick"));
        // Any stored directive string that is not one of the six becomes normal.
        profile.activeDirective = normalizeDirective(nbt.method_10558("active_directive"));
        profile.directiveUrgency = clampDirectiveUrgency(nbt.method_10550("directive_urgency"));
        profile.lastDirectiveChangeTick = Math.max(0L, nbt.method_10537("last_directive_change_tick"));
        profile.injuredVillagerCount = Math.max(0, nbt.method_10550("injured_villager_count"));
        profile.criticalVillagerCount = Math.max(0, nbt.method_10550("critical_villager_count"));
        profile.medicalUrgency = clampDirectiveUrgency(nbt.method_10550("medical_urgency"));
        profile.lastMedicalUpdateTick = Math.max(0L, nbt.method_10537("last_medical_update_tick"));
        profile.hasMedicalSupportPos = nbt.method_10577("has_medical_support_pos");
        profile.medicalSupportPos = profile.hasMedicalSupportPos ? nbt.method_10537("medical_support_pos") : 0L;
        profile.hasFoodAnchorPos = nbt.method_10577("has_food_anchor_pos");
        profile.foodAnchorPos = profile.hasFoodAnchorPos ? nbt.method_10537("food_anchor_pos") : 0L;
        profile.hasShelterAnchorPos = nbt.method_10577("has_shelter_anchor_pos");
        profile.shelterAnchorPos = profile.hasShelterAnchorPos ? nbt.method_10537("shelter_anchor_pos") : 0L;
        profile.hasLogisticsAnchorPos = nbt.method_10577("has_logistics_anchor_pos");
        profile.logisticsAnchorPos = profile.hasLogisticsAnchorPos ? nbt.method_10537("logistics_anchor_pos") : 0L;
        profile.hasDefenseAnchorPos = nbt.method_10577("has_defense_anchor_pos");
        profile.defenseAnchorPos = profile.hasDefenseAnchorPos ? nbt.method_10537("defense_anchor_pos") : 0L;
        profile.lastPoiSyncTick = Math.max(0L, nbt.method_10537("last_poi_sync_tick"));
        profile.hasThreatBroadcastPos = nbt.method_10577("has_threat_broadcast_pos");
        profile.threatBroadcastPos = profile.hasThreatBroadcastPos ? nbt.method_10537("threat_broadcast_pos") : 0L;
        // When the flag is false, urgency and tick are forced to 0, giving the same inactive state
        // that updateSocialBroadcast produces.
        profile.threatBroadcastUrgency = profile.hasThreatBroadcastPos ? clampDirectiveUrgency(nbt.method_10550("threat_broadcast_urgency")) : 0;
        profile.lastThreatBroadcastTick = profile.hasThreatBroadcastPos ? Math.max(0L, nbt.method_10537("last_threat_broadcast_tick")) : 0L;
        profile.hasMedicalBroadcastPos = nbt.method_10577("has_medical_broadcast_pos");
        profile.medicalBroadcastPos = profile.hasMedicalBroadcastPos ? nbt.method_10537("medical_broadcast_pos") : 0L;
        profile.medicalBroadcastUrgency = profile.hasMedicalBroadcastPos ? clampDirectiveUrgency(nbt.method_10550("medical_broadcast_urgency")) : 0;
        profile.lastMedicalBroadcastTick = profile.hasMedicalBroadcastPos ? Math.max(0L, nbt.method_10537("last_medical_broadcast_tick")) : 0L;
        profile.attackOngoing = nbt.method_10577("attack_ongoing");
        profile.attackPhaseStartTick = Math.max(0L, nbt.method_10537("attack_phase_start_tick"));
        profile.lastAttackEndTick = Math.max(0L, nbt.method_10537("last_attack_end_tick"));
        profile.hasAttackFocusPos = nbt.method_10577("has_attack_focus_pos");
        profile.attackFocusPos = profile.hasAttackFocusPos ? nbt.method_10537("attack_focus_pos") : 0L;
        profile.postAttackPrudence = clampDirectiveUrgency(nbt.method_10550("post_attack_prudence"));
        profile.postAttackPrudenceUntilTick = Math.max(0L, nbt.method_10537("post_attack_prudence_until_tick"));
        // Without a current tick to compare against, prudence is cleared only when its value or
        // its expiry is non-positive; as in updateAttackResponseState, the focus position is
        // dropped too unless an attack is still ongoing.
        if (profile.postAttackPrudence <= 0 || profile.postAttackPrudenceUntilTick <= 0L) {
            profile.postAttackPrudence = 0;
            profile.postAttackPrudenceUntilTick = 0L;
            if (!profile.attackOngoing) {
                profile.hasAttackFocusPos = false;
                profile.attackFocusPos = 0L;
            }
        }
        profile.totalAttacksSustained = Math.max(0, nbt.method_10550("total_attacks_sustained"));
        profile.totalDefensesSuccessful = Math.max(0, nbt.method_10550("total_defenses_successful"));
        profile.totalDefensesFailed = Math.max(0, nbt.method_10550("total_defenses_failed"));
        profile.cumulativeFamineTicks = Math.max(0L, nbt.method_10537("cumulative_famine_ticks"));
        profile.totalReconstructionActions = Math.max(0, nbt.method_10550("total_reconstruction_actions"));
        profile.cumulativeVillagerLosses = Math.max(0, nbt.method_10550("cumulative_villager_losses"));
        profile.lastPopulationSample = Math.max(0, nbt.method_10550("last_population_sample"));
        profile.lastProcessedAttackTick = Math.max(0L, nbt.method_10537("last_processed_attack_tick"));
        profile.lastExperienceUpdateTick = Math.max(0L, nbt.method_10537("last_experience_update_tick"));

        // Each list is read only when the key holds a list with type code 9, taking elements of
        // type code 10.
        if (nbt.method_10573("recent_attacks", 9)) {
            class_2499 attacks = nbt.method_10554("recent_attacks", 10);
            for (int i = 0; i < attacks.size(); i++) {
                profile.recentAttacks.add(VillageAttackRecord.fromNbt(attacks.method_10602(i)));
            }
        }

        if (nbt.method_10573("danger_zones", 9)) {
            class_2499 danger = nbt.method_10554("danger_zones", 10);
            for (int i = 0; i < danger.size(); i++) {
                class_2487 entry = danger.method_10602(i);
                // Entries without a pos key are skipped, and repeated positions collapse into one
                // set element.
                if (entry.method_10545("pos")) {
                    profile.dangerZones.add(entry.method_10537("pos"));
                }
            }
        }

        if (nbt.method_10573("repair_queue", 9)) {
            class_2499 repairs = nbt.method_10554("repair_queue", 10);
            for (int i = 0; i < repairs.size(); i++) {
                profile.repairQueue.add(VillageRepairTarget.fromNbt(repairs.method_10602(i)));
            }
        }

        if (nbt.method_10573("player_relations", 9)) {
            class_2499 relations = nbt.method_10554("player_relations", 10);
            for (int i = 0; i < relations.size(); i++) {
                class_2487 relation = relations.method_10602(i);
                // Blank ids are skipped. A repeated id overwrites the earlier values but keeps the
                // earlier insertion position.
                String playerId = sanitizeId(relation.method_10558("player_id"));
                if (playerId.isEmpty()) {
                    continue;
                }
                profile.playerTrust.put(playerId, clampTrust(relation.method_10550("trust")));
                profile.playerLastSeenTick.put(playerId, Math.max(0L, relation.method_10537("last_seen_tick")));
            }
        }

        // Trimming after loading enforces the caps on data saved with more entries than the caps
        // allow.
        profile.trimRecentAttacks();
        profile.trimDangerZones();
        profile.trimRepairQueue();
        profile.trimPlayerRelations();
        return profile;
    }

    /**
     * Removes from the front, the oldest appended record, until at most 32 remain.
     */
    private void trimRecentAttacks() {
        while (recentAttacks.size() > MAX_RECENT_ATTACKS) {
            recentAttacks.remove(0);
        }
    }

    /**
     * Removes the first element in iteration order, the oldest inserted zone, until at most 64
     * remain.
     */
    private void trimDangerZones() {
        while (dangerZones.size() > MAX_DANGER_ZONES) {
            Long first = dangerZones.iterator().next();
            dangerZones.remove(first);
        }
    }

    /**
     * Removes index 0 until at most 128 remain; after resolveRepairs has sorted the list, index 0
     * is the highest-priority entry rather than the oldest.
     */
    private void trimRepairQueue() {
        while (repairQueue.size() > MAX_REPAIR_QUEUE) {
            repairQueue.remove(0);
        }
    }

    /**
     * First drops last-seen ticks for ids without trust, then evicts the earliest-inserted trust
     * entries with their ticks until at most 96 players remain; with 97 players, the first one
     * added is removed.
     */
    private void trimPlayerRelations() {
        playerLastSeenTick.keySet().removeIf(key -> !playerTrust.containsKey(key));
        while (playerTrust.size() > MAX_PLAYER_RELATIONS) {
            String oldest = playerTrust.keySet().iterator().next();
            playerTrust.remove(oldest);
            playerLastSeenTick.remove(oldest);
        }
    }

    /**
     * Null or empty input returns the fallback, as does an IllegalArgumentException from the
     * parser, which Enum.valueOf throws for a name that is not one of the constants.
     */
    private static <T> T parseEnum(String value, T fallback, EnumParser<T> parser) {
        if (value == null || value.isEmpty()) {
            return fallback;
        }
        try {
            return parser.parse(value);
        } catch (IllegalArgumentException ex) {
            return fallback;
        }
    }

    /**
     * Only trims whitespace and maps null to empty; case is preserved, so "Abc" and "abc" are
     * different ids.
     */
    private static String sanitizeId(String id) {
        if (id == null) {
            return "";
        }
        return id.trim();
    }

    /**
     * Bounds stocks to 0..500000.
     */
    private static int clampStock(int value) {
        return Math.max(0, Math.min(500000, value));
    }

    /**
     * Bounds trust to -100..100, so 105 becomes 100 and -120 becomes -100.
     */
    private static int clampTrust(int value) {
        return Math.max(-100, Math.min(100, value));
    }

    /**
     * Bounds hostile player pressure to 0..200.
     */
    private static int clampHostilePressure(int value) {
        return Math.max(0, Math.min(200, value));
    }

    /**
     * Bounds directional pressure and hotspot intensity to 0..1000.
     */
    private static int clampThreatPressure(int value) {
        return Math.max(0, Math.min(1000, value));
    }

    /**
     * Bounds a phase to ROUTINE_MORNING..ROUTINE_NIGHT.
     */
    private static int clampRoutinePhase(int phase) {
        return Math.max(ROUTINE_MORNING, Math.min(ROUTINE_NIGHT, phase));
    }

    /**
     * Bounds urgency-style values to 0..100; shared by directive, medical, broadcast and prudence
     * values.
     */
    private static int clampDirectiveUrgency(int urgency) {
        return Math.max(0, Math.min(100, urgency));
    }

    /**
     * Floors a counter at 0; the upper bound is Integer.MAX_VALUE itself.
     */
    private static int clampCounter(int value) {
        return Math.max(0, Math.min(Integer.MAX_VALUE, value));
    }

    /**
     * Long counterpart of clampCounter, flooring at 0.
     */
    private static long clampLongCounter(long value) {
        return Math.max(0L, Math.min(Long.MAX_VALUE, value));
    }

    /**
     * Blank or null input gives normal. Trimming and lowercasing with Locale.ROOT make " Defense "
     * become "defense" whatever the default locale is; anything outside the six names, such as
     * "lock_down", also becomes normal.
     */
    private static String normalizeDirective(String directive) {
        if (directive == null || directive.isBlank()) {
            return DIRECTIVE_NORMAL;
        }
        String normalized = directive.trim().toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case DIRECTIVE_NORMAL, DIRECTIVE_FOOD_CRISIS, DIRECTIVE_DEFENSE, DIRECTIVE_REBUILD, DIRECTIVE_LOCKDOWN, DIRECTIVE_MEDICAL_CRISIS -> normalized;
            default -> DIRECTIVE_NORMAL;
        };
    }

    /**
     * Lets parseEnum accept any valueOf-style method reference, such as
     * VillageAlertLevel::valueOf.
     */
    @FunctionalInterface
    private interface EnumParser<T> {
        T parse(String value);
    }
}
