/*
 * Bundles the inputs for one villager decision at one game time: danger and hunger readings, role,
 * duty, traits, the village profile, known positions and memory. The compact constructor
 * guarantees no null components and keeps the two readings in 0..1. A null profile is replaced by
 * one built from mostly null and zero arguments, which VillageProfile then fills with its own
 * defaults.
 */
package com.jaltevia.customs.villagersoverhaul.ai;

import com.jaltevia.customs.villagersoverhaul.model.PersonalityTrait;
import com.jaltevia.customs.villagersoverhaul.model.VillagerMemoryRecord;
import com.jaltevia.customs.villagersoverhaul.model.VillagerRole;
import com.jaltevia.customs.villagersoverhaul.village.VillageDuty;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;

import net.minecraft.class_2338;

public record VillagerContextSnapshot(
    long gameTimeTicks,
    double dangerScore,
    double hungerProxy,
    VillagerRole role,
    VillageDuty duty,
    Set<PersonalityTrait> personalityTraits,
    VillageProfile villageProfile,
    Optional<class_2338> villagerPos,
    Optional<class_2338> homePos,
    Optional<class_2338> workPos,
    VillagerMemoryRecord memory
) {
    /**
     * Negative game times become 0, and a null role or duty becomes FARMER or AGRICULTURE.
     */
    public VillagerContextSnapshot {
        gameTimeTicks = Math.max(0L, gameTimeTicks);
        // For example, 1.4 becomes 1.0 and -0.2 becomes 0.0.
        dangerScore = clamp01(dangerScore);
        hungerProxy = clamp01(hungerProxy);
        role = role == null ? VillagerRole.FARMER : role;
        duty = duty == null ? VillageDuty.AGRICULTURE : duty;
        personalityTraits = normalizeTraits(personalityTraits);
        // Passes routinePhase 1 and directive "normal" explicitly; the other nulls and zeros are
        // normalized by VillageProfile.
        villageProfile = villageProfile == null
            ? new VillageProfile(
                null,
                Optional.empty(),
                null,
                null,
                null,
                null,
                0,
            0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
            0,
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
            )
            : villageProfile;
        villagerPos = villagerPos == null ? Optional.empty() : villagerPos;
        homePos = homePos == null ? Optional.empty() : homePos;
        workPos = workPos == null ? Optional.empty() : workPos;
        memory = memory == null ? VillagerMemoryRecord.empty() : memory;
    }

    /**
     * Works on the normalized set, so it never sees null.
     */
    public boolean hasTrait(PersonalityTrait trait) {
        return personalityTraits.contains(trait);
    }

    /**
     * Empty input is handled before EnumSet.copyOf, which throws on an empty collection that is
     * not an EnumSet. Non-empty input is copied, so later changes to the caller's set do not reach
     * the snapshot.
     */
    private static Set<PersonalityTrait> normalizeTraits(Set<PersonalityTrait> traits) {
        if (traits == null || traits.isEmpty()) {
            return EnumSet.noneOf(PersonalityTrait.class);
        }

        return EnumSet.copyOf(traits);
    }

    private static double clamp01(double value) {
        return Math.max(0.0D, Math.min(1.0D, value));
    }
}
