/*
 * Holds every VillageProfile, keyed by village id, as one data object saved under STORAGE_KEY.
 * Each profile that is created, put or loaded gets this::method_80 as its dirty hook, so a change
 * inside a profile flags the whole container for saving, and the mutating methods here call
 * method_80 directly. Saving writes a data_version plus a list of profile compounds; loading
 * rebuilds the profiles and attaches the hooks again.
 */
package com.jaltevia.customs.villagersoverhaul.village;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_18;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_3218;
import net.minecraft.class_4284;
import net.minecraft.class_7225;

public final class VillagePersistentState extends class_18 {
    public static final String STORAGE_KEY = "villagers_overhaul_villages";
    /**
     * Binds the no-argument constructor for a fresh state, fromNbt for loading, and
     * class_4284.field_45077.
     */
    public static final class_18.class_8645<VillagePersistentState> TYPE = new class_18.class_8645<>(
            VillagePersistentState::new,
            VillagePersistentState::fromNbt,
            class_4284.field_45077);

    private static final int DATA_VERSION = 1;

    /**
     * Insertion order is kept, so villages save in the order they were added, and replacing an id
     * keeps its original slot.
     */
    private final Map<String, VillageProfile> villages = new LinkedHashMap<>();

    /**
     * Every call resolves through the world's method_17983 with the same TYPE and key.
     */
    public static VillagePersistentState get(class_3218 world) {
        return world.method_17983().method_17924(TYPE, STORAGE_KEY);
    }

    public VillageProfile getVillage(String villageId) {
        return villages.get(villageId);
    }

    /**
     * A live view of the map's values, whereas getVillageMap returns an unmodifiable copy that
     * later changes do not affect.
     */
    public Collection<VillageProfile> getVillages() {
        return villages.values();
    }

    public Map<String, VillageProfile> getVillageMap() {
        return Map.copyOf(villages);
    }

    /**
     * An existing profile gets its center updated only when a non-null center is given, and this
     * method does not call method_80 on that path; a new profile is hooked, stored and marked
     * dirty.
     */
    public VillageProfile getOrCreateVillage(String villageId, class_2338 center) {
        VillageProfile existing = villages.get(villageId);
        if (existing != null) {
            if (center != null) {
                existing.setCenter(center);
            }
            return existing;
        }

        VillageProfile created = new VillageProfile(villageId, center);
        created.attachDirtyHook(this::method_80);
        villages.put(villageId, created);
        method_80();
        return created;
    }

    /**
     * Overwrites any profile already stored under the same id.
     */
    public VillageProfile putVillage(VillageProfile profile) {
        if (profile == null) {
            return null;
        }

        profile.attachDirtyHook(this::method_80);
        villages.put(profile.getVillageId(), profile);
        method_80();
        return profile;
    }

    public VillageProfile removeVillage(String villageId) {
        VillageProfile removed = villages.remove(villageId);
        if (removed != null) {
            method_80();
        }
        return removed;
    }

    public void clear() {
        if (!villages.isEmpty()) {
            villages.clear();
            method_80();
        }
    }

    /**
     * Loading never calls method_80, so reading saved data does not by itself flag the state as
     * changed. If two entries share an id, the later one wins.
     */
    public static VillagePersistentState fromNbt(class_2487 nbt, class_7225.class_7874 registryLookup) {
        VillagePersistentState state = new VillagePersistentState();
        if (nbt == null) {
            return state;
        }

        // NBT type ids: 9 = list, 10 = compound
        if (nbt.method_10573("villages", 9)) {
            // Reads the list as compound entries (type id 10), one per profile.
            class_2499 list = nbt.method_10554("villages", 10);
            for (int i = 0; i < list.size(); i++) {
                class_2487 entry = list.method_10602(i);
                VillageProfile profile = VillageProfile.fromNbt(entry);
                profile.attachDirtyHook(state::method_80);
                state.villages.put(profile.getVillageId(), profile);
            }
        }

        return state;
    }

    @Override
    public class_2487 method_75(class_2487 nbt, class_7225.class_7874 registryLookup) {
        // The version is written on every save, before the village list.
        nbt.method_10569("data_version", DATA_VERSION);

        class_2499 villagesList = new class_2499();
        for (VillageProfile profile : villages.values()) {
            villagesList.add(profile.writeNbt());
        }
        nbt.method_10566("villages", villagesList);
        return nbt;
    }
}
