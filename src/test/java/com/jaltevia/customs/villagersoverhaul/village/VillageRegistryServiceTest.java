/*
 * Five villagers in a row form one village on a bare server, with no host started. The test counts
 * duties after each registry refresh. First the village is calm and no one is on defense. Then its
 * alert is set to DANGER. Now one villager each takes defense, scouting and agriculture, and all
 * five still get a duty.
 */
package com.jaltevia.customs.villagersoverhaul.village;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.class_1646;
import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.EntityType;

import org.junit.jupiter.api.Test;

class VillageRegistryServiceTest {
    /**
     * Refreshes the registry from the world, takes the villagers of its first village and tallies
     * them by resolved duty. A duty that no villager holds is absent from the map, not 0, and a
     * null duty would make merge throw.
     */
    private static Map<VillageDuty, Integer> duties(class_3218 world) {
        Map<VillageDuty, Integer> counts = new EnumMap<>(VillageDuty.class);
        VillageRegistryService.INSTANCE.refreshFromWorld(world, new VillageMetricsCalculator()).values().iterator().next()
            .forEach(villager -> counts.merge(VillageRegistryService.INSTANCE.resolveDuty(world, villager), 1, Integer::sum));
        return counts;
    }

    @Test
    void dutiesFollowTheAlertAndAgricultureKeepsOneVillager() {
        class_3218 world = (class_3218) new MinecraftServer().overworld();
        for (int i = 0; i < 5; i++) {
            class_1646 villager = (class_1646) EntityType.VILLAGER.create(world);
            villager.setPos(i, 64, 0);
            world.addFreshEntity(villager);
        }

        Map<VillageDuty, Integer> calm = duties(world);
        assertNull(calm.get(VillageDuty.DEFENSE));
        // Set on the persisted village; the next refresh must take this alert into account.
        VillagePersistentState.get(world).getVillages().iterator().next().setAlertLevel(VillageAlertLevel.DANGER);
        Map<VillageDuty, Integer> danger = duties(world);

        assertEquals(1, danger.get(VillageDuty.DEFENSE));
        assertEquals(1, danger.get(VillageDuty.SCOUTING));
        assertEquals(1, danger.get(VillageDuty.AGRICULTURE));
        // The sum of 5 shows that each villager was counted exactly once.
        assertEquals(5, danger.values().stream().mapToInt(Integer::intValue).sum());
    }
}
