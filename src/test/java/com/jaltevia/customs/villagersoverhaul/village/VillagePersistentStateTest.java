/*
 * Spawns two villagers and lets 20 ticks form a village. It then stops the host so the world data
 * is saved, and reads the data file straight from disk with the game's storage class. Population,
 * center and food stock must match the live village.
 */
package com.jaltevia.customs.villagersoverhaul.village;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_26;
import net.minecraft.class_3218;

import org.junit.jupiter.api.Test;

import standin.Launcher;

class VillagePersistentStateTest {
    @Test
    void villagesAreSavedToTheWorldFolderAndReadBack() throws Exception {
        // The save file lies under world/data beside the config folder, named by the storage key.
        Path file = FabricLoader.getInstance().getConfigDir().getParent()
            .resolve("world/data/" + VillagePersistentState.STORAGE_KEY + ".dat");
        // Removes any file from an earlier run, so the read can only see this run's save.
        Files.deleteIfExists(file);
        Launcher host = new Launcher();
        host.start();
        host.act("spawn villager 40 64 40");
        host.act("spawn villager 42 64 40");
        host.act("tick 20");
        VillageProfile village = VillagePersistentState.get((class_3218) host.server().overworld()).getVillages().iterator().next();
        // Stopping the host writes the data file; the read below depends on it.
        host.stop();

        VillageProfile read = new class_26(file.getParent())
            .method_17924(VillagePersistentState.TYPE, VillagePersistentState.STORAGE_KEY).getVillage(village.getVillageId());
        // Deleted before the assertions, so a failing check still leaves no file behind.
        Files.delete(file);
        assertEquals(2, read.getPopulation());
        assertEquals(village.getCenter(), read.getCenter());
        assertEquals(village.getFoodStock(), read.getFoodStock());
    }
}
