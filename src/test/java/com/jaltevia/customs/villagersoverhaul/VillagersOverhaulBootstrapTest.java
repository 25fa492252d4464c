/*
 * Starts the host, spawns five villagers around the origin and two zombies a few blocks off, and
 * steps the server tick by tick. After 19 ticks the village already exists, but its update has not
 * run, so its last-update tick is 0 and its alert is NORMAL. The 20th tick runs the update once.
 * It must fill in the population and the update tick, raise the alert, and record attacks. It must
 * also tie every nearby villager to that same village with the LOGISTICIAN role and a duty.
 */
package com.jaltevia.customs.villagersoverhaul;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.jaltevia.customs.villagersoverhaul.village.VillageAlertLevel;
import com.jaltevia.customs.villagersoverhaul.village.VillagePersistentState;
import com.jaltevia.customs.villagersoverhaul.village.VillageProfile;
import com.jaltevia.customs.villagersoverhaul.village.VillageRegistryService;
import com.jaltevia.customs.villagersoverhaul.village.VillageRole;

import net.minecraft.class_1646;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_3218;

import org.junit.jupiter.api.Test;

import standin.Launcher;

class VillagersOverhaulBootstrapTest {
    @Test
    void villageFormsAroundVillagersAndItsServicesRunEveryTwentyTicks() throws Exception {
        Launcher host = new Launcher();
        host.start();
        for (String at : new String[]{"2 64 2", "-2 64 2", "2 64 -2", "-2 64 -2", "0 64 4"}) {
            host.act("spawn villager " + at);
        }
        host.act("spawn zombie 10 64 10");
        host.act("spawn zombie 12 64 8");
        class_3218 world = (class_3218) host.server().overworld();

        host.act("tick 19");
        // The first village is taken and kept; later checks read the same object, so the update
        // must change it in place.
        VillageProfile village = VillagePersistentState.get(world).getVillages().iterator().next();
        // Still 0 after 19 ticks: the twenty-tick update has not run yet.
        assertEquals(0L, village.getLastUpdatedTick());
        assertEquals(VillageAlertLevel.NORMAL, village.getAlertLevel());

        host.act("tick 1");
        // Still one village: the update must not add a second one for the same villagers.
        assertEquals(1, VillagePersistentState.get(world).getVillages().size());
        assertEquals(5, village.getPopulation());
        assertEquals(20L, village.getLastUpdatedTick());
        // Only the move away from NORMAL is checked; the exact level is left open.
        assertNotEquals(VillageAlertLevel.NORMAL, village.getAlertLevel());
        assertFalse(village.getRecentAttacks().isEmpty());
        // Each villager in the searched box, the five spawned ones, must resolve to that same
        // village object.
        for (class_1646 villager : world.method_8390(class_1646.class, new class_238(new class_2338(0, 64, 0)).method_1014(50), v -> true)) {
            assertSame(village, VillageRegistryService.INSTANCE.resolveVillagerVillage(world, villager));
            assertEquals(VillageRole.LOGISTICIAN, VillageRegistryService.INSTANCE.resolveRole(world, villager));
            assertNotNull(VillageRegistryService.INSTANCE.resolveDuty(world, villager));
        }
    }
}
