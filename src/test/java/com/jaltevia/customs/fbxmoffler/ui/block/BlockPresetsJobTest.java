/*
 * Imports a one-bone PMX as the block preset "Lamp Block". It maps a one-key clip to the
 * redstone_off state, adds a LOD stage and saves. The test then reads preset.json back to check
 * the clip path, the copied clip file and the added stage's values. The test owns its temp
 * directory and host, and sets the config directory before the host starts.
 */
package com.jaltevia.customs.fbxmoffler.ui.block;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jaltevia.customs.fbxmoffler.mmd.MmdTestFiles;

import org.joml.Quaternionf;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

class BlockPresetsJobTest {
    @Test
    void importMapAndStageABlockPreset(@TempDir Path run) throws Exception {
        System.setProperty("fbxmoffler.configDir", run.resolve("config").toString());
        MmdTestFiles.Out pmx = MmdTestFiles.pmx(1);
        MmdTestFiles.bone(pmx, "root", 0, 0, 0, -1, 0);
        Path model = MmdTestFiles.pmxEnd(pmx).write(run.resolve("lamp.pmx"));
        MmdTestFiles.Out vmd = MmdTestFiles.vmd(1);
        // A single identity key at frame 0 is enough, since only the saved copy and its path are
        // checked.
        MmdTestFiles.motion(vmd, "root", 0, 0, 0, 0, new Quaternionf(), MmdTestFiles.LINEAR);
        Path clip = vmd.write(run.resolve("glow.vmd"));
        Launcher host = new Launcher();
        host.start();
        // Row 0 of the mapping list is redstone_off.
        for (String action : new String[]{"key K", "mouse 20 136", "click Import", "type 0 " + model,
            "type 1 Lamp Block", "click Import", "mouse 60 150", "click Anim Preset", "mouse 40 62", "click Add",
            "type 0 " + clip, "click Import", "click Save", "click LOD Preset", "click Add", "click Save"}) {
            host.act(action);
        }

        Path folder = run.resolve("config/fbxmoffler/blocks_presets/lamp_block");
        JsonObject preset = JsonParser.parseString(Files.readString(folder.resolve("preset.json"))).getAsJsonObject();
        // The block state name redstone_off becomes the prefix of the copied file:
        // redstone_off_glow.vmd.
        assertEquals("animations/redstone_off_glow.vmd",
            preset.getAsJsonObject("stateAnimationChains").getAsJsonArray("redstone_off").get(0).getAsString());
        assertEquals(true, Files.exists(folder.resolve("animations/redstone_off_glow.vmd")));
        // Index 1 is the stage added by the Add click, after the one at index 0; it is expected to
        // start at 16 blocks with half the triangles.
        JsonObject lod1 = preset.getAsJsonArray("lodStages").get(1).getAsJsonObject();
        assertEquals("LOD1", lod1.get("id").getAsString());
        assertEquals(16.0f, lod1.get("startDistanceBlocks").getAsFloat());
        assertEquals(50.0f, lod1.get("trianglePercent").getAsFloat());
    }
}
