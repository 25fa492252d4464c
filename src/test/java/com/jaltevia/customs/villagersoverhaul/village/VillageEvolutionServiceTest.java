/*
 * Checks that updateEvolution raises a thriving village one level at a time, with a cooldown
 * between steps. It rises to LEVEL_1 at tick 600, refuses at 1199 and rises to LEVEL_2 at 1200. It
 * returns true only when the level changed.
 */
package com.jaltevia.customs.villagersoverhaul.village;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.class_2338;

import org.junit.jupiter.api.Test;

class VillageEvolutionServiceTest {
    @Test
    void levelClimbsOneStepPerCooldownTowardItsScore() {
        VillageEvolutionService evolution = new VillageEvolutionService();
        VillageProfile village = new VillageProfile("overworld/1", class_2338.field_10980);
        // Strong enough that the target is at least LEVEL_2, so only the cooldown limits each
        // step.
        VillageEvolutionSnapshot thriving = new VillageEvolutionSnapshot(80L, 12, 12, 200, 8, 10, 100, 100, 0, 0, 0);

        assertTrue(evolution.updateEvolution(village, thriving, 600L));
        assertEquals(VillageEvolutionLevel.LEVEL_1, village.getEvolutionLevel());
        // 599 ticks after the last step is one tick short, so the level stays at LEVEL_1.
        assertFalse(evolution.updateEvolution(village, thriving, 1199L));
        assertTrue(evolution.updateEvolution(village, thriving, 1200L));
        assertEquals(VillageEvolutionLevel.LEVEL_2, village.getEvolutionLevel());
    }
}
