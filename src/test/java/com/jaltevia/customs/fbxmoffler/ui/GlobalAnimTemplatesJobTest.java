/*
 * Builds a two-bone PMX model and a ten-frame VMD clip. Through the UI it creates a global
 * animation template, maps the clip to IDLE in it, assigns the template to the imported preset and
 * applies it. On disk, the template's config lists the copied clip, the editor's staging folder is
 * empty again, and the preset records only the template id. Last, it ticks until the active preset
 * has loaded an IDLE clip, which can only have come from the template.
 */
package com.jaltevia.customs.fbxmoffler.ui;

import static com.jaltevia.customs.fbxmoffler.mmd.MmdTestFiles.LINEAR;
import static com.jaltevia.customs.fbxmoffler.mmd.MmdTestFiles.bone;
import static com.jaltevia.customs.fbxmoffler.mmd.MmdTestFiles.motion;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonParser;
import com.jaltevia.customs.fbxmoffler.animation.AnimationState;
import com.jaltevia.customs.fbxmoffler.mmd.MmdTestFiles;
import com.jaltevia.customs.fbxmoffler.preset.ActivePreset;
import com.jaltevia.customs.fbxmoffler.preset.PresetManager;

import org.joml.Quaternionf;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

class GlobalAnimTemplatesJobTest {
    @Test
    void aTemplateCreatedAndEditedFromItsScreenIsAppliedToAPresetThatThenPlaysItsClip(@TempDir Path run) throws Exception {
        System.setProperty("fbxmoffler.configDir", run.resolve("config").toString());
        MmdTestFiles.Out pmx = MmdTestFiles.pmx(2);
        bone(pmx, "root", 0, 0, 0, -1, 0);
        bone(pmx, "child", 0, 1, 0, 0, 0);
        Path model = MmdTestFiles.pmxEnd(pmx).write(run.resolve("tiny.pmx"));
        MmdTestFiles.Out vmd = MmdTestFiles.vmd(2);
        motion(vmd, "child", 0, 0, 0, 0, new Quaternionf(), LINEAR);
        // The child bone turns from no rotation at frame 0 to 90 degrees about Z at frame 10, with
        // both keys interpolated linearly.
        motion(vmd, "child", 10, 0, 0, 0, new Quaternionf().rotationZ((float) Math.toRadians(90)), LINEAR);
        Path clip = vmd.write(run.resolve("wave.vmd"));
        Launcher host = new Launcher();
        host.start();
        // Edit opens the mapping editor on a staged copy; row 1 (y 52..72) is IDLE.
        for (String action : new String[]{"key K", "click Import", "type 0 " + model, "type 1 Tiny", "click Import",
            "click Global Anim Presets", "type 0 Wave Set", "click New", "click Edit",
            "mouse 50 60", "click Add", "type 0 " + clip, "click Import", "click Save", "click Back",
            "click Anim Preset", "click Template: custom", "click Use Selected", "click Save", "click Apply"}) {
            host.act(action);
        }

        Path config = run.resolve("config/fbxmoffler");
        Path template = config.resolve("global_anim_presets/model/player/wave_set");
        // The clip is copied into the template folder and renamed after its state, so wave.vmd
        // becomes idle_wave.vmd.
        assertEquals("animations/idle_wave.vmd", JsonParser.parseString(Files.readString(template.resolve("config.json")))
            .getAsJsonObject().getAsJsonObject("stateAnimationChains").getAsJsonArray("IDLE").get(0).getAsString());
        assertTrue(Files.exists(template.resolve("animations/idle_wave.vmd")));
        // After saving, the staging folder that Edit used holds no entries.
        try (var staged = Files.list(config.resolve("global_anim_presets/_editor/model/player"))) {
            assertEquals(0, staged.count());
        }
        assertEquals("wave_set", JsonParser.parseString(Files.readString(config.resolve("presets/tiny/preset.json")))
            .getAsJsonObject().get("globalAnimTemplateId").getAsString());

        // The preset has no clip of its own: the IDLE clip it loads is the template's.
        assertFalse(Files.exists(config.resolve("presets/tiny/animations")));
        ActivePreset tiny = null;
        // Loading completes over later ticks, so this loop polls up to 1000 times with a short
        // sleep. It rereads the local active preset each round, since that starts null.
        for (int i = 0; i < 1000 && (tiny == null || !tiny.mmdStateAnimations().containsKey(AnimationState.IDLE)); i++) {
            host.act("tick");
            Thread.sleep(10);
            tiny = PresetManager.getInstance().getLocalActivePreset();
        }
        assertTrue(tiny.mmdStateAnimations().containsKey(AnimationState.IDLE));
    }
}
