/*
 * Drives the village overlay's tick by hand for 160 ticks after three villagers and a zombie are
 * spawned. By tick 8 the drawn text must hold the welcome banner. By tick 160 it must show the
 * status line with the villager count, the hostile count and the biome.
 */
package com.jaltevia.customs.villagersoverhaul.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.junit.jupiter.api.Test;

import standin.Launcher;

class VillageEventOverlayTest {
    /**
     * Renders into a fresh recording graphics object and joins every text it captured, so one
     * contains check covers the whole frame.
     */
    private static String drawn() {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        VillageEventOverlay.getInstance().render(graphics);
        return String.join("\n", graphics.texts());
    }

    @Test
    void enteringAVillageShowsTheWelcomeBannerThenTheStatusPanel() throws Exception {
        Launcher host = new Launcher();
        host.start();
        for (String at : new String[]{"4 64 4", "-4 64 4", "4 64 -4"}) {
            host.act("spawn villager " + at);
        }
        host.act("spawn zombie 20 64 20");
        VillageEventOverlay overlay = VillageEventOverlay.getInstance();

        // Only the overlay is ticked, not the server, so the count of 160 sets the overlay's own
        // timing.
        for (int tick = 1; tick <= 160; tick++) {
            overlay.tick(Minecraft.getInstance());
            if (tick == 8) {
                assertTrue(drawn().contains("Bienvenue au village"));
            }
        }
        assertTrue(drawn().contains("3 villageois | 1 hostiles | plains"));
    }
}
