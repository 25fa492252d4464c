/*
 * Drives the mod's client screens end to end through a started host that takes scripted key,
 * click, mouse, type and tick actions. It checks what the player animation editor writes into
 * preset.json and how the runtime then plays the saved clip. A one-time setup writes a two-bone
 * PMX and a ten-frame clip into a class-wide temp directory and points the config directory there.
 * It then starts the host and imports the model as the preset "Tiny". All tests share that host
 * and that preset folder, so each one opens its screens with "key K" and leaves them by saving,
 * applying, cancelling or escaping.
 */
package com.jaltevia.customs.fbxmoffler.ui;

import static com.jaltevia.customs.fbxmoffler.mmd.MmdTestFiles.LINEAR;
import static com.jaltevia.customs.fbxmoffler.mmd.MmdTestFiles.bone;
import static com.jaltevia.customs.fbxmoffler.mmd.MmdTestFiles.motion;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jaltevia.customs.fbxmoffler.FBXMofflerClient;
import com.jaltevia.customs.fbxmoffler.animation.AnimationState;
import com.jaltevia.customs.fbxmoffler.animation.MmdAnimationController;
import com.jaltevia.customs.fbxmoffler.animation.PlayerStateDetector;
import com.jaltevia.customs.fbxmoffler.mmd.MmdTestFiles;
import com.jaltevia.customs.fbxmoffler.preset.ActivePreset;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

class PlayerAnimationJobTest {
    @TempDir
    static Path run;
    private static Launcher host;
    private static Path clip;

    /** Imports a two-bone PMX player preset; its clip turns the "child" bone 90 degrees about Z over ten frames. */
    @BeforeAll
    static void start() throws Exception {
        // Set before the host is started, because the tests expect every preset under
        // run/config/fbxmoffler.
        System.setProperty("fbxmoffler.configDir", run.resolve("config").toString());
        MmdTestFiles.Out pmx = MmdTestFiles.pmx(2);
        bone(pmx, "root", 0, 0, 0, -1, 0);
        bone(pmx, "child", 0, 1, 0, 0, 0);
        Path model = MmdTestFiles.pmxEnd(pmx).write(run.resolve("tiny.pmx"));
        MmdTestFiles.Out vmd = MmdTestFiles.vmd(2);
        motion(vmd, "child", 0, 0, 0, 0, new Quaternionf(), LINEAR);
        // The clip has keys at frames 0 and 10 with linear interpolation, so frame 5 sits half way
        // at a 45-degree turn about Z.
        motion(vmd, "child", 10, 0, 0, 0, new Quaternionf().rotationZ((float) Math.toRadians(90)), LINEAR);
        clip = vmd.write(run.resolve("wave.vmd"));
        host = new Launcher();
        host.start();
        // Field 0 takes the model path and field 1 the display name; the name "Tiny" gives the
        // folder id "tiny" that presetJson reads.
        act("key K", "click Import", "type 0 " + model, "type 1 Tiny", "click Import", "key ESCAPE");
    }

    /**
     * Runs the actions one after another on the shared host, in the given order.
     */
    private static void act(String... actions) {
        for (String action : actions) {
            host.act(action);
        }
    }

    /**
     * Reads the file fresh on every call, so each assertion sees what the most recent Save wrote
     * to disk.
     */
    private static JsonObject presetJson() throws Exception {
        return JsonParser.parseString(Files.readString(run.resolve("config/fbxmoffler/presets/tiny/preset.json")))
            .getAsJsonObject();
    }

    @Test
    void aClipImportedForIdleIsSavedAndTheControllerPlaysItForTheDetectedState() throws Exception {
        // Row 1 of the mapping list (y 52..72) is IDLE.
        act("key K", "click Anim Preset", "mouse 50 60", "click Add", "type 0 " + clip, "click Import", "click Save",
            "click Apply");

        // The saved path is relative to the preset folder and is the lower-case state name joined
        // to the clip's file name: IDLE and wave.vmd give animations/idle_wave.vmd.
        assertEquals("animations/idle_wave.vmd",
            presetJson().getAsJsonObject("stateAnimationChains").getAsJsonArray("IDLE").get(0).getAsString());
        assertTrue(Files.exists(run.resolve("config/fbxmoffler/presets/tiny/animations/idle_wave.vmd")));

        // As FBXPlayerRenderer drives the local player's MMD preset.
        LocalPlayer player = Minecraft.getInstance().player;
        ActivePreset tiny = null;
        // Polls for up to 1000 ticks with 10 ms sleeps until the player's active preset exists and
        // holds an IDLE animation. If it never does, tiny stays null, or lacks IDLE, when it is
        // used below.
        for (int i = 0; i < 1000 && (tiny == null || !tiny.mmdStateAnimations().containsKey(AnimationState.IDLE)); i++) {
            host.act("tick");
            Thread.sleep(10);
            tiny = FBXMofflerClient.getInstance().getActivePresetFor(player);
        }
        AnimationState state = PlayerStateDetector.detectMainState(player);
        assertEquals(AnimationState.IDLE, state);
        MmdAnimationController controller = new MmdAnimationController();
        // The last argument is the time step in seconds: 5/30 of a second, taken as five frames at
        // 30 per second, moves the clip to frame 5 of 10.
        controller.update(tiny.mmdRuntime(), tiny.animationMapping(), tiny.mmdStateAnimations(), tiny.lockInPlaceMap(),
            tiny.stateTransitions(), tiny.directedTransitionAnimations(), state,
            PlayerStateDetector.detectAdditiveStates(player), tiny.additiveStateConfigs(),
            tiny.stateBakedSimulationFiles(), tiny.folder(), false, 5.0 / 30.0);
        // Turns the unit X axis by the child's global transform. At 45 degrees about Z, (1, 0, 0)
        // becomes (0.7071, 0.7071, 0), so y should be √0.5, with 1e-2 allowed for float error.
        Vector3f x = tiny.mmdRuntime().model().getNode("child").getGlobalTransform()
            .transformDirection(new Vector3f(1, 0, 0));
        assertEquals(Math.sqrt(0.5), x.y, 1e-2, "half way through the wave");
    }

    @Test
    void addingMoreTransitionsThanThereAreTargetStatesReturns() {
        act("key K", "click Anim Preset", "click Transitions");
        // Makes one more Add click than there are AnimationState values, so at least one Add comes
        // after every target state could already be taken. The preemptive 30-second timeout fails
        // the test if those clicks do not return.
        String[] adds = new String[AnimationState.values().length + 1];
        Arrays.fill(adds, "click Add");
        try {
            assertTimeoutPreemptively(Duration.ofSeconds(30), () -> act(adds));
        } finally {
            // Runs even when the timeout fails; it cancels and then presses ESCAPE up to five
            // times until no screen is open, so the next test starts from the game view.
            act("click Cancel");
            for (int i = 0; i < 5 && Minecraft.getInstance().gui.screen() != null; i++) {
                act("key ESCAPE");
            }
        }
    }

    @Test
    void directedTransitionsAdditiveLayersAndRetargetSaveIntoPresetJson() throws Exception {
        // The additive screen draws its own deck: ADD at (128, 341), SAVE at (416, 341); the USING_ITEM row's
        // layer box at (590, 71) opens its panel, whose layer editor button is at (290, 186).
        // Row 2 of the mapping list (y 72..92) is WALKING.
        act("key K", "click Anim Preset",
            "click Transitions", "click Add", "click Import/Edit", "type 0 " + clip, "click Import", "click Save",
            "click Additive Anims", "mouse 128 341", "type 0 " + clip, "click Import",
            "mouse 590 71", "mouse 290 186", "click Add Layer", "click Save", "mouse 416 341",
            "mouse 50 80", "click Add", "type 0 " + clip, "click Import", "mouse 50 80", "click Edit",
            "click Retarget", "click Auto", "click Save", "click Save",
            "click Save", "key ESCAPE");

        JsonObject preset = presetJson();
        // Directed transitions are keyed "FROM->TO", and the imported file takes its prefix from
        // the target state, WALKING.
        assertEquals("animations/walking_wave.vmd", preset.getAsJsonObject("directedTransitionAnimations")
            .getAsJsonObject("IDLE->WALKING").get("animationFile").getAsString());
        JsonObject usingItem = preset.getAsJsonObject("additiveStateConfigs").getAsJsonObject("USING_ITEM");
        // Two layers are expected for USING_ITEM after the single Add Layer click in its panel.
        assertEquals(2, usingItem.getAsJsonArray("layers").size());
        assertEquals("animations/using_item_wave.vmd",
            preset.getAsJsonObject("stateAnimationChains").getAsJsonArray("USING_ITEM").get(0).getAsString());
        JsonObject walking = preset.getAsJsonObject("stateAnimationChainConfigs").getAsJsonArray("WALKING")
            .get(0).getAsJsonObject();
        // Auto retargeting is expected to map the clip's "child" bone to the model bone of the
        // same name.
        assertEquals("child", walking.getAsJsonObject("retargetBoneMap").get("child").getAsString());
    }
}
