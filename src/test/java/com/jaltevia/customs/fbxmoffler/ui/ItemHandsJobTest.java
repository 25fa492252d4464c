/*
 * Imports a PMX item preset and a three-bone doll as an entity preset. Through the Item Hands
 * screens it turns on hand items, auto-fills the hand bones, and adds one override and one
 * attachment row, saving at each step. The doll's preset file is then read back from disk, and the
 * manager's in-memory copy is checked to agree.
 */
package com.jaltevia.customs.fbxmoffler.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.jaltevia.customs.fbxmoffler.mmd.MmdTestFiles;
import com.jaltevia.customs.fbxmoffler.preset.ModelPreset;
import com.jaltevia.customs.fbxmoffler.preset.ModelPresetConfig;
import com.jaltevia.customs.fbxmoffler.preset.entity.EntityPresetManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

class ItemHandsJobTest {
    @Test
    void handsOverridesAndAttachmentsSaveIntoTheOwnerPresetFile(@TempDir Path run) throws Exception {
        System.setProperty("fbxmoffler.configDir", run.resolve("config").toString());
        // Only the PMX of the returned pair is used here; the swing clip is not.
        Path lamp = ItemPresetsJobTest.lampAndSwing(run)[0];
        MmdTestFiles.Out doll = MmdTestFiles.pmx(3);
        MmdTestFiles.bone(doll, "root", 0, 0, 0, -1, 0);
        // Auto Fill sets the main and off hand bones from these two bones, as the asserts below
        // expect.
        MmdTestFiles.bone(doll, "right_hand", -0.5f, 1, 0, 0, 0);
        MmdTestFiles.bone(doll, "left_hand", 0.5f, 1, 0, 0, 0);
        Path dollPmx = MmdTestFiles.pmxEnd(doll).write(run.resolve("doll.pmx"));
        Launcher host = new Launcher();
        host.start();
        for (String action : new String[]{"key K", "mouse 20 108", "click Import", "type 0 " + lamp, "type 1 Lamp",
            "click Import", "mouse 20 80", "click Import", "type 0 " + dollPmx, "type 1 Doll", "click Import",
            "tick 5", "mouse 60 150", "click Anim Preset", "click Item Hands", "click Show hand items: OFF",
            "click Auto Fill", "click Overrides", "click Add", "click Save", "click Save", "click Attachments",
            "click + Row", "click Save", "click Save"}) {
            host.act(action);
        }

        // Read back from disk, as the next start would.
        ModelPreset saved = ModelPreset.load(run.resolve("config/fbxmoffler/entities_presets/presets/doll"));
        ModelPresetConfig.ItemHoldingConfig holding = saved.config.itemHolding;
        // The button read OFF before the click, so saving stores true.
        assertTrue(holding.showHandItems);
        assertEquals("right_hand", holding.mainHandBone);
        assertEquals("left_hand", holding.offHandBone);
        assertEquals(1, holding.itemOverrides.size());
        // The new attachment row points at the lamp item preset and the doll's root bone without
        // any further input.
        assertEquals("lamp", holding.attachments.get(0).itemPresetId);
        assertEquals("root", holding.attachments.get(0).targetBone);
        assertEquals("left_hand", EntityPresetManager.getInstance().getById("doll").orElseThrow()
            .getResolvedItemHoldingConfig().offHandBone);
        assertTrue(Files.exists(run.resolve("config/fbxmoffler/item_presets/presets/lamp/preset.json")));
    }
}
