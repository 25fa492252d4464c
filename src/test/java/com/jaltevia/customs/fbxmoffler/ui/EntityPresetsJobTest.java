/*
 * Drives the client through importing an OBJ quad as an entity preset, binding it and setting
 * performance limits. It then reads the saved JSON and checks the live render budget. clientEntity
 * finds the spawned mobs in the client level by type id. tryConsumeEntityRenderBudget is called
 * directly to show how many draws a preset gets per frame and how distance cuts them off.
 */
package com.jaltevia.customs.fbxmoffler.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jaltevia.customs.fbxmoffler.FBXMofflerClient;
import com.jaltevia.customs.fbxmoffler.preset.entity.EntityPresetBindingStore;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

class EntityPresetsJobTest {
    /** A unit quad in OBJ form. */
    static Path quadObj(Path dir) throws Exception {
        return Files.writeString(dir.resolve("crate.obj"),
            "v 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 0\nvt 0 0\nvt 1 0\nvt 1 1\nvt 0 1\nf 1/1 2/2 3/3 4/4\n");
    }

    private static LivingEntity clientEntity(String type) {
        // Returns the first entity whose type prints as the given id, cast to LivingEntity; if
        // there is no match, the test fails.
        for (Entity e : Minecraft.getInstance().level.entities()) {
            if (e.getType().toString().equals(type)) {
                return (LivingEntity) e;
            }
        }
        throw new AssertionError("no " + type);
    }

    @Test
    void importBindAndLimitAnEntityPreset(@TempDir Path run) throws Exception {
        System.setProperty("fbxmoffler.configDir", run.resolve("config").toString());
        Path obj = quadObj(run);
        Launcher host = new Launcher();
        host.start();
        for (String action : new String[]{"key K", "mouse 20 80", "click Import", "type 0 " + obj, "type 1 Crate",
            "click Import", "mouse 60 150", "click Set Entities", "click Add", "click Save",
            "click Performance Settings", "mouse 150 106", "mouse 185 156", "click Save",
            "spawn minecraft:zombie 2 64 2", "spawn minecraft:pig 40 64 0"}) {
            host.act(action);
        }

        Path entities = run.resolve("config/fbxmoffler/entities_presets");
        assertTrue(Files.exists(entities.resolve("presets/crate/preset.json")));
        JsonObject saved = JsonParser.parseString(Files.readString(entities.resolve("entity_bindings.json")))
            .getAsJsonObject();
        JsonObject binding = saved.getAsJsonArray("bindings").get(0).getAsJsonObject();
        // Clicking Add with no other choice saves a binding with the "living" selector.
        assertEquals("living", binding.get("selector").getAsString());
        assertEquals("crate", binding.get("presetId").getAsString());
        // The two mouse actions in Performance Settings set these limits to 8 blocks and 2
        // entities.
        assertEquals(8.0f, saved.getAsJsonObject("performance").get("maxRenderDistanceBlocks").getAsFloat());
        assertEquals(2, saved.getAsJsonObject("performance").get("maxEntitiesPerPreset").getAsInt());

        LivingEntity zombie = clientEntity("minecraft:zombie");
        LivingEntity farPig = clientEntity("minecraft:pig");
        assertEquals("crate", EntityPresetBindingStore.resolvePresetId(zombie));
        FBXMofflerClient client = FBXMofflerClient.getInstance();
        // Each call takes one slot, even for the same zombie, so the third call in this frame is
        // refused.
        assertTrue(client.tryConsumeEntityRenderBudget("crate", zombie));
        assertTrue(client.tryConsumeEntityRenderBudget("crate", zombie));
        assertFalse(client.tryConsumeEntityRenderBudget("crate", zombie), "two entities per preset");
        // The frame after the tick draws the zombie with one of the two slots once the preset has loaded.
        host.act("tick");
        // After the tick a new frame starts, and this call takes the slot the zombie's draw left
        // free.
        assertTrue(client.tryConsumeEntityRenderBudget("crate", zombie), "the budget is per frame");
        assertFalse(client.tryConsumeEntityRenderBudget("crate", farPig), "past 8 blocks");
    }
}
