/*
 * Imports an OBJ quad as the static entity preset "Cart" through the screens. It binds the preset
 * with two rows, limits drawing to one entity per preset and presses F5. The test then checks the
 * saved binding JSON and what gets drawn as an item, a pig and a zombie are spawned. The test owns
 * its temp directory and host, and it sets the config directory before starting the host.
 */
package com.jaltevia.customs.fbxmoffler.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jaltevia.customs.fbxmoffler.PresetRenderJobTest;
import com.jaltevia.customs.fbxmoffler.preset.staticentity.StaticEntityPresetBindingStore;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

class StaticEntityPresetsJobTest {
    @Test
    void importBindAndLimitAStaticEntityPreset(@TempDir Path run) throws Exception {
        System.setProperty("fbxmoffler.configDir", run.resolve("config").toString());
        // Reuses the quad OBJ helper from EntityPresetsJobTest.
        Path obj = EntityPresetsJobTest.quadObj(run);
        Launcher host = new Launcher();
        host.start();
        // Two rows; the second row's mode box (y 82..100) set to ID, then its selector list opens below it:
        // option 3 (y 157..175) is minecraft:pig.
        for (String action : new String[]{"key K", "mouse 20 192", "click Import", "type 0 " + obj, "type 1 Cart",
            "click Import", "mouse 60 150", "click Set Entities", "click Add", "click Add", "mouse 60 91",
            "mouse 60 129", "mouse 200 91", "mouse 200 166", "click Save", "click Performance", "mouse 150 156",
            "click Save", "key ESCAPE", "key ESCAPE", "key ESCAPE", "key F5"}) {
            host.act(action);
        }

        Path root = run.resolve("config/fbxmoffler/static_entities_presets");
        // The name "Cart" gives the folder id cart under presets/.
        assertEquals(true, Files.exists(root.resolve("presets/cart/preset.json")));
        JsonObject saved = JsonParser.parseString(Files.readString(root.resolve("entity_bindings.json")))
            .getAsJsonObject();
        JsonArray rows = saved.getAsJsonArray("bindings");
        // The first row keeps the mode and selector it was added with; the second was switched to
        // ID and set to minecraft:pig from the list.
        assertEquals("TYPE living", rows.get(0).getAsJsonObject().get("mode").getAsString() + " "
            + rows.get(0).getAsJsonObject().get("selector").getAsString());
        assertEquals("ID minecraft:pig", rows.get(1).getAsJsonObject().get("mode").getAsString() + " "
            + rows.get(1).getAsJsonObject().get("selector").getAsString());
        // This limit of one is what keeps the zombie from being drawn below.
        assertEquals(1, saved.getAsJsonObject("performance").get("maxEntitiesPerPreset").getAsInt());

        // Seen from behind the player: a dropped item matches no row; the pig is drawn by the preset; the zombie, bound
        // too, is not, as one entity per preset is drawn.
        host.act("spawn item 0 64 4 minecraft:apple");
        host.act("tick");
        // Only one tick is run, and no row matches an item entity, so nothing may be drawn.
        assertEquals(0, PresetRenderJobTest.drawnPixels());
        host.act("spawn pig 0 64 4");
        // The pig's pixel count is the baseline for the one-per-preset check.
        int pig = PresetRenderJobTest.ticksUntilDrawn(host);
        assertTrue(pig > 0);
        host.act("spawn minecraft:zombie 3 64 3");
        host.act("tick");
        Entity zombie = Minecraft.getInstance().level.entities().stream()
            .filter(e -> e.getType().toString().equals("minecraft:zombie")).findFirst().orElseThrow();
        // The zombie does resolve to cart, so an unchanged pixel count below shows the limit at
        // work rather than a missing binding.
        assertEquals("cart", StaticEntityPresetBindingStore.resolvePresetId(zombie));
        assertEquals(pig, PresetRenderJobTest.drawnPixels(), "one entity per preset");
    }
}
