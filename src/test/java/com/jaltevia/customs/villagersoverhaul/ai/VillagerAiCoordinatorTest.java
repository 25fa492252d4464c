/*
 * Checks the villager AI's healing path. A bed and five villagers get 100 ticks to form a village;
 * at that point the first villager found has an empty held item. The villager's health is set to
 * 5. Within five ticks it must hold the given item, have more than 5 health, and the village's
 * food stock must be lower than before.
 */
package com.jaltevia.customs.villagersoverhaul.ai;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltevia.customs.villagersoverhaul.village.VillageProfile;
import com.jaltevia.customs.villagersoverhaul.village.VillageRegistryService;

import net.minecraft.class_1646;
import net.minecraft.class_1802;
import net.minecraft.class_238;
import net.minecraft.class_2338;
import net.minecraft.class_3218;

import org.junit.jupiter.api.Test;

import standin.Launcher;

class VillagerAiCoordinatorTest {
    @Test
    void woundedVillagerEatsTheVillagesFoodAndHeals() throws Exception {
        Launcher host = new Launcher();
        host.start();
        host.act("place 0 64 3 minecraft:white_bed");
        for (String at : new String[]{"2 64 2", "-2 64 2", "2 64 -2", "-2 64 -2", "0 64 4"}) {
            host.act("spawn villager " + at);
        }
        // A hundred ticks let the village form before the villager and the food baseline are read.
        host.act("tick 100");
        class_3218 world = (class_3218) host.server().overworld();
        class_1646 villager = world.method_8390(class_1646.class, new class_238(new class_2338(0, 64, 0)).method_1014(16), v -> true).get(0);
        VillageProfile village = VillageRegistryService.INSTANCE.resolveVillagerVillage(world, villager);
        // Baseline for the drop in food stock checked at the end.
        int food = village.getFoodStock();
        assertTrue(villager.method_6047().method_7960());

        // Health is the only thing changed before the five ticks, so the changes checked below
        // follow from it.
        villager.setHealth(5.0F);
        host.act("tick 5");

        assertTrue(villager.method_6047().method_31574(class_1802.field_8229));
        assertTrue(villager.method_6032() > 5.0F);
        assertTrue(village.getFoodStock() < food);
    }
}
