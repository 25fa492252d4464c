/*
 * Checks how deriveAlertLevel handles a rise and a fall in alert. From no prior level, a safety
 * shortfall raises the alert to SUSPICION at once. From DANGER, the level holds while any
 * stability shortfall remains, and falls to SUSPICION once there is none.
 */
package com.jaltevia.customs.villagersoverhaul.village;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.class_2338;

import org.junit.jupiter.api.Test;

class VillageAlertServiceTest {
    /** A snapshot whose only threat is its safety deficit below 40 and stability deficit below 30 (ten villagers). */
    private static VillageEvolutionSnapshot threat(int safety, int stability) {
        return new VillageEvolutionSnapshot(0L, 10, 10, 100, 0, 0, safety, stability, 0, 0, 0);
    }

    @Test
    void alertRisesAtOnceButFallsOnlyTwentyBelowItsThreshold() {
        VillageAlertService alerts = new VillageAlertService();
        VillageProfile village = new VillageProfile("overworld/1", class_2338.field_10980);
        village.setScores(new VillageNeedScores(50, 50, 50, 50, 50));

        // Safety 16 is 24 below the 40 mark, which gives SUSPICION when no level is set yet.
        assertEquals(VillageAlertLevel.SUSPICION, alerts.deriveAlertLevel(null, village, threat(16, 100)));
        village.setAlertLevel(VillageAlertLevel.DANGER);
        // Stability 29 leaves a shortfall of 1, which keeps DANGER; at 30 there is none, and the
        // level falls to SUSPICION.
        assertEquals(VillageAlertLevel.DANGER, alerts.deriveAlertLevel(null, village, threat(0, 29)));
        assertEquals(VillageAlertLevel.SUSPICION, alerts.deriveAlertLevel(null, village, threat(0, 30)));
    }
}
