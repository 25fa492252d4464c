package com.jaltevia.customs.fbxmoffler.ui.blockrender;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jaltevia.customs.fbxmoffler.preset.blockrender.BlockRenderPresetBindingStore;

import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

class BlockRenderPresetsJobTest {
    @Test
    void importBindAndSetUpABlockRenderPreset(@TempDir Path run) throws Exception {
        System.setProperty("fbxmoffler.configDir", run.resolve("config").toString());
        Path obj = Files.writeString(run.resolve("crate.obj"),
            "v 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 0\nf 1 2 3 4\n");
        Launcher host = new Launcher();
        host.start();
        for (String action : new String[]{"key K", "mouse 20 164", "click Import", "type 0 " + obj,
            "type 1 Crate Block", "click Import", "mouse 60 150", "click Set Blocks", "type 0 minecraft:stone",
            "click Add", "click Save", "click Settings", "click >", "mouse 156 102", "click Save"}) {
            host.act(action);
        }

        Path root = run.resolve("config/fbxmoffler/blockrender_presets");
        assertEquals(true, Files.exists(root.resolve("crate_block/preset.json")));
        JsonObject binding = JsonParser.parseString(Files.readString(root.resolve("block_bindings.json")))
            .getAsJsonObject().getAsJsonArray("bindings").get(0).getAsJsonObject();
        assertEquals("minecraft:stone", binding.get("blockId").getAsString());
        assertEquals("crate_block", BlockRenderPresetBindingStore.resolvePresetId(Blocks.STONE.defaultBlockState()));
        assertEquals("", BlockRenderPresetBindingStore.resolvePresetId(Blocks.COBBLESTONE.defaultBlockState()));
        JsonObject settings = JsonParser.parseString(Files.readString(root.resolve("global_settings.json")))
            .getAsJsonObject();
        assertEquals("TERRAIN_CUTOUT_MIPPED", settings.get("shaderPass").getAsString());
        assertEquals(1, settings.get("maxDrawDistanceChunks").getAsInt());
    }
}
