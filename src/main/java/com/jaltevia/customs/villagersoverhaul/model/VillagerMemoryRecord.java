/*
 * Holds what one villager remembers as an immutable value: eight optional class_2338 positions
 * plus a set of memory flags. The compact constructor turns any null Optional into
 * Optional.empty() and replaces the flag set with a fresh EnumSet copy, so later changes to the
 * set a caller passed in do not reach the record. Updates go through with-methods that rebuild the
 * record with one slot changed. Flag updates copy the set first and then pass it through
 * copyWithFlags and the constructor again. Setting a position does not add or clear any flag.
 */
package com.jaltevia.customs.villagersoverhaul.model;

import java.util.EnumSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.class_2338;

public record VillagerMemoryRecord(
        Optional<class_2338> safePos,
        Optional<class_2338> lastAttackPos,
        Optional<class_2338> knownFoodPos,
        Optional<class_2338> workPos,
        Optional<class_2338> homePos,
        Optional<class_2338> blockedPathPos,
        Optional<class_2338> lastThreatPos,
        Optional<class_2338> allyInDangerPos,
        Set<VillagerMemoryRecord.VillagerMemoryFlag> memoryFlags
) {
    /**
     * Every with-method also runs through this constructor, so its null handling applies to
     * updates as well.
     */
    public VillagerMemoryRecord {
        // Only a null reference is replaced; an Optional that is present or empty is kept as
        // given.
        safePos = safePos == null ? Optional.empty() : safePos;
        lastAttackPos = lastAttackPos == null ? Optional.empty() : lastAttackPos;
        knownFoodPos = knownFoodPos == null ? Optional.empty() : knownFoodPos;
        workPos = workPos == null ? Optional.empty() : workPos;
        homePos = homePos == null ? Optional.empty() : homePos;
        blockedPathPos = blockedPathPos == null ? Optional.empty() : blockedPathPos;
        lastThreatPos = lastThreatPos == null ? Optional.empty() : lastThreatPos;
        allyInDangerPos = allyInDangerPos == null ? Optional.empty() : allyInDangerPos;
        // The stored set is always a new EnumSet, never the caller's instance.
        memoryFlags = normalizeFlags(memoryFlags);
    }

    /**
     * Starting state with every position empty and no flags set.
     */
    public static VillagerMemoryRecord empty() {
        return new VillagerMemoryRecord(
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                EnumSet.noneOf(VillagerMemoryFlag.class)
        );
    }

    public boolean hasFlag(VillagerMemoryFlag flag) {
        // A null flag throws NullPointerException with the message flag rather than returning
        // false.
        return this.memoryFlags.contains(Objects.requireNonNull(flag, "flag"));
    }

    /**
     * Adding a flag that is already present still returns a new, equal record.
     */
    public VillagerMemoryRecord withFlag(VillagerMemoryFlag flag) {
        // Copying first leaves the current record's set unchanged.
        EnumSet<VillagerMemoryFlag> nextFlags = copyFlags(this.memoryFlags);
        nextFlags.add(Objects.requireNonNull(flag, "flag"));
        return copyWithFlags(nextFlags);
    }

    public VillagerMemoryRecord withoutFlag(VillagerMemoryFlag flag) {
        // When the flag is absent, including a null flag since EnumSet.contains(null) returns
        // false, this same instance is returned and no copy is made.
        if (!this.memoryFlags.contains(flag)) {
            return this;
        }

        EnumSet<VillagerMemoryFlag> nextFlags = copyFlags(this.memoryFlags);
        // Removing from the copy leaves this record's set untouched.
        nextFlags.remove(flag);
        return copyWithFlags(nextFlags);
    }

    /**
     * Passing null clears the slot, since the constructor maps null to Optional.empty(). The flags
     * are carried over unchanged.
     */
    public VillagerMemoryRecord withSafePos(Optional<class_2338> safePos) {
        return new VillagerMemoryRecord(
                safePos,
                this.lastAttackPos,
                this.knownFoodPos,
                this.workPos,
                this.homePos,
                this.blockedPathPos,
                this.lastThreatPos,
                this.allyInDangerPos,
                this.memoryFlags
        );
    }

    public VillagerMemoryRecord withLastAttackPos(Optional<class_2338> lastAttackPos) {
        return new VillagerMemoryRecord(
                this.safePos,
                lastAttackPos,
                this.knownFoodPos,
                this.workPos,
                this.homePos,
                this.blockedPathPos,
                this.lastThreatPos,
                this.allyInDangerPos,
                this.memoryFlags
        );
    }

    public VillagerMemoryRecord withKnownFoodPos(Optional<class_2338> knownFoodPos) {
        return new VillagerMemoryRecord(
                this.safePos,
                this.lastAttackPos,
                knownFoodPos,
                this.workPos,
                this.homePos,
                this.blockedPathPos,
                this.lastThreatPos,
                this.allyInDangerPos,
                this.memoryFlags
        );
    }

    public VillagerMemoryRecord withWorkPos(Optional<class_2338> workPos) {
        return new VillagerMemoryRecord(
                this.safePos,
                this.lastAttackPos,
                this.knownFoodPos,
                workPos,
                this.homePos,
                this.blockedPathPos,
                this.lastThreatPos,
                this.allyInDangerPos,
                this.memoryFlags
        );
    }

    public VillagerMemoryRecord withHomePos(Optional<class_2338> homePos) {
        return new VillagerMemoryRecord(
                this.safePos,
                this.lastAttackPos,
                this.knownFoodPos,
                this.workPos,
                homePos,
                this.blockedPathPos,
                this.lastThreatPos,
                this.allyInDangerPos,
                this.memoryFlags
        );
    }

    public VillagerMemoryRecord withBlockedPathPos(Optional<class_2338> blockedPathPos) {
        return new VillagerMemoryRecord(
                this.safePos,
                this.lastAttackPos,
                this.knownFoodPos,
                this.workPos,
                this.homePos,
                blockedPathPos,
                this.lastThreatPos,
                this.allyInDangerPos,
                this.memoryFlags
        );
    }

    public VillagerMemoryRecord withLastThreatPos(Optional<class_2338> lastThreatPos) {
        return new VillagerMemoryRecord(
                this.safePos,
                this.lastAttackPos,
                this.knownFoodPos,
                this.workPos,
                this.homePos,
                this.blockedPathPos,
                lastThreatPos,
                this.allyInDangerPos,
                this.memoryFlags
        );
    }

    public VillagerMemoryRecord withAllyInDangerPos(Optional<class_2338> allyInDangerPos) {
        return new VillagerMemoryRecord(
                this.safePos,
                this.lastAttackPos,
                this.knownFoodPos,
                this.workPos,
                this.homePos,
                this.blockedPathPos,
                this.lastThreatPos,
                allyInDangerPos,
                this.memoryFlags
        );
    }

    /**
     * Shared by withFlag and withoutFlag. The constructor copies the flags again through
     * normalizeFlags, so the set passed in is not kept.
     */
    private VillagerMemoryRecord copyWithFlags(Set<VillagerMemoryFlag> flags) {
        return new VillagerMemoryRecord(
                this.safePos,
                this.lastAttackPos,
                this.knownFoodPos,
                this.workPos,
                this.homePos,
                this.blockedPathPos,
                this.lastThreatPos,
                this.allyInDangerPos,
                flags
        );
    }

    private static EnumSet<VillagerMemoryFlag> normalizeFlags(Set<VillagerMemoryFlag> flags) {
        // The empty check matters: EnumSet.copyOf throws IllegalArgumentException for an empty
        // collection that is not itself an EnumSet, because it cannot tell the element type.
        if (flags == null || flags.isEmpty()) {
            return EnumSet.noneOf(VillagerMemoryFlag.class);
        }

        return EnumSet.copyOf(flags);
    }

    /**
     * Same logic as normalizeFlags, used for the working copy that withFlag and withoutFlag
     * change.
     */
    private static EnumSet<VillagerMemoryFlag> copyFlags(Set<VillagerMemoryFlag> flags) {
        if (flags == null || flags.isEmpty()) {
            return EnumSet.noneOf(VillagerMemoryFlag.class);
        }

        return EnumSet.copyOf(flags);
    }

    /**
     * Flags stored alongside the positions; no code here sets one when a matching position is
     * stored.
     */
    public enum VillagerMemoryFlag {
        KNOWN_SAFE_AREA,
        KNOWN_THREAT_AREA,
        FOOD_SOURCE_KNOWN,
        WORKSITE_ASSIGNED,
        HOME_ASSIGNED,
        PATH_BLOCKED,
        ALLY_NEEDS_HELP
    }
}
