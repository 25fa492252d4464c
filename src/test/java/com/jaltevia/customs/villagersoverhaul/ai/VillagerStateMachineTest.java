/*
 * Tests how the state machine's normalize step rewrites a DEFENDING decision. The outcome depends
 * on the village's evolution level and alert level and on the villager's hunger.
 */
package com.jaltevia.customs.villagersoverhaul.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jaltevia.customs.villagersoverhaul.model.AlertLevel;
import com.jaltevia.customs.villagersoverhaul.model.VillageEvolutionLevel;
import com.jaltevia.customs.villagersoverhaul.model.VillagerGlobalState;

import java.util.Optional;

import org.junit.jupiter.api.Test;

class VillagerStateMachineTest {
    /**
     * Builds a village with only its evolution level and alert set, and a context with only hunger
     * set, so normalize sees no other input. It returns the state after normalizing.
     */
    private static VillagerGlobalState defendIn(VillageEvolutionLevel level, AlertLevel alert, double hunger) {
        VillageProfile village = new VillageProfile(null, null, level, alert, null, null, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            false, 0, null, 1, false, null, 0, 0, 0, 0, null);
        VillagerContextSnapshot context = new VillagerContextSnapshot(0L, 0.0D, hunger, null, null, null, village,
            null, null, null, null);
        return VillagerStateMachine.normalize(context,
            new VillagerDecision(VillagerGlobalState.DEFENDING, "defend", Optional.empty(), 80));
    }

    @Test
    void lockedStateFallsBackToShelterEatingOrIdle() {
        // LEVEL_3 keeps DEFENDING. At LEVEL_2, a raid with hunger 0.9 gives shelter, but danger
        // with the same hunger gives eating, so a raid outranks hunger. At LEVEL_0, danger with
        // hunger 0.5 drops to idle.
        assertEquals(VillagerGlobalState.DEFENDING, defendIn(VillageEvolutionLevel.LEVEL_3, AlertLevel.NORMAL, 0.0D));
        assertEquals(VillagerGlobalState.SEEKING_SHELTER, defendIn(VillageEvolutionLevel.LEVEL_2, AlertLevel.RAID, 0.9D));
        assertEquals(VillagerGlobalState.EATING, defendIn(VillageEvolutionLevel.LEVEL_2, AlertLevel.DANGER, 0.9D));
        assertEquals(VillagerGlobalState.IDLE, defendIn(VillageEvolutionLevel.LEVEL_0, AlertLevel.DANGER, 0.5D));
    }
}
