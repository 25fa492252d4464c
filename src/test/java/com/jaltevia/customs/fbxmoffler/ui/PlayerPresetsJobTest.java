/*
 * Drives the player preset library through a scripted host and checks four things. It imports an
 * OBJ by typed path and applies it for the current world. It switches a drawn doll's pose when the
 * player walks. It shows errors for an empty or missing path. It falls back to no preset when the
 * server echoes an id the library lacks. One class-wide temp directory holds the config and a
 * one-triangle OBJ, both set up before the host starts. The host, config folder and preset store
 * are shared by every test, so a preset imported in one test stays in the library for the others.
 */
package com.jaltevia.customs.fbxmoffler.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import com.jaltevia.customs.fbxmoffler.PresetRenderJobTest;
import com.jaltevia.customs.fbxmoffler.mmd.MmdTestFiles;
import com.jaltevia.customs.fbxmoffler.network.FBXNetworkHandler;
import com.jaltevia.customs.fbxmoffler.network.packets.S2CPlayerModelPacket;
import com.jaltevia.customs.fbxmoffler.preset.ActivePreset;
import com.jaltevia.customs.fbxmoffler.preset.LocalPlayerPresetStore;
import com.jaltevia.customs.fbxmoffler.preset.PresetManager;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.joml.Quaternionf;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

class PlayerPresetsJobTest {
    @TempDir
    static Path run;
    private static Launcher host;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("fbxmoffler.configDir", run.resolve("config").toString());
        // Three vertices and one face that indexes them from 1.
        Files.writeString(run.resolve("tri.obj"), "v 0 0 0\nv 1 0 0\nv 0 1 0\nf 1 2 3\n");
        host = new Launcher();
        host.start();
    }

    private static void act(String... actions) {
        for (String action : actions) {
            host.act(action);
        }
    }

    /**
     * Renders the open screen into a fresh extractor with the mouse at (-1, -1), off every widget,
     * and returns the texts it drew; a screen must be open when this is called.
     */
    private static List<String> drawnTexts() {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        Minecraft.getInstance().gui.screen().extractRenderState(graphics, -1, -1, 0.0F);
        return graphics.texts();
    }

    /**
     * The key under which LocalPlayerPresetStore keeps the chosen preset for the world the client
     * is in now.
     */
    private static String thisWorld() {
        return LocalPlayerPresetStore.resolveCurrentWorldKey(Minecraft.getInstance());
    }

    @Test
    void importFromTypedPathThenApplyStoresItForTheWorldAndTheServersEchoSetsIt() throws Exception {
        // The search box narrows the library to the new preset, which is then the first row.
        act("key K", "click Import", "type 0 " + run.resolve("tri.obj"), "type 1 Tri Guy", "click Import",
            "type 0 tri guy", "mouse 150 100", "click Apply");

        // The display name "Tri Guy" becomes the folder id tri_guy, and import copies the OBJ
        // there and writes a thumbnail next to preset.json.
        Path folder = run.resolve("config/fbxmoffler/presets/tri_guy");
        assertTrue(Files.exists(folder.resolve("preset.json")));
        assertTrue(Files.exists(folder.resolve("tri.obj")));
        assertTrue(Files.exists(folder.resolve("thumbnail.png")));
        UUID me = Minecraft.getInstance().player.getUUID();
        // Applying records the id both for this world and in the network handler for the local
        // player's UUID.
        assertEquals("tri_guy", LocalPlayerPresetStore.getPresetIdForWorld(thisWorld()));
        assertEquals("tri_guy", FBXNetworkHandler.getPresetId(me));
        ActivePreset remote = null;
        // The remote copy only appears once the server's echo is handled, so this waits up to 1000
        // ticks of 10 ms sleeps.
        for (int i = 0; i < 1000 && remote == null; i++) {
            host.act("tick");
            Thread.sleep(10);
            remote = PresetManager.getInstance().getRemoteActivePreset(me);
        }
        assertEquals("tri_guy", remote.id());
        assertEquals("tri_guy", PresetManager.getInstance().getLocalActivePreset().id());
    }

    @Test
    void walkingSwitchesTheDrawnPoseToTheWalkingClipAndStandingBackToIdle() throws Exception {
        // The doll's quad faces the camera behind the player on IDLE and turns edge-on, a quarter turn, on WALKING.
        Path[] clips = new Path[2];
        // Clip 0 turns Hips by i·π/2 = 0 (identity) and clip 1 by π/2, a quarter turn about Y,
        // each as a single key at frame 0.
        for (int i = 0; i < 2; i++) {
            MmdTestFiles.Out vmd = MmdTestFiles.vmd(1);
            MmdTestFiles.motion(vmd, "Hips", 0, 0, 0, 0, new Quaternionf().rotationY(i * (float) Math.PI / 2),
                MmdTestFiles.LINEAR);
            clips[i] = vmd.write(run.resolve("pose" + i + ".vmd"));
        }
        // Rows 1 and 2 of the mapping list (y 52..72, 72..92) are IDLE and WALKING.
        act("key K", "click Import", "type 0 " + Path.of(getClass().getResource("/models/doll.pmx").toURI()),
            "type 1 Walker", "click Import", "type 0 walker", "mouse 150 100", "click Anim Preset", "mouse 50 60",
            "click Add", "type 0 " + clips[0], "click Import", "mouse 50 80", "click Add", "type 0 " + clips[1],
            "click Import", "click Save", "click Apply", "key ESCAPE", "key F5");
        // Its result is the pixel count of the IDLE pose, facing the camera in the F5 view, and
        // serves as the baseline for both checks below.
        int idle = PresetRenderJobTest.ticksUntilDrawn(host);
        // Moving for ten ticks switches to WALKING, where the quad turns edge-on. With an idle
        // count of 2000, the walking count must fall below 200.
        act("move 0.2 0", "tick 10");
        int walking = PresetRenderJobTest.drawnPixels();
        act("move 0 0", "tick 10");
        assertTrue(walking < idle / 10, walking + " of " + idle);
        // After ten ticks standing still, the count must be back within a twentieth of the idle
        // count: 2000 ± 100.
        assertEquals(idle, PresetRenderJobTest.drawnPixels(), idle / 20.0);
    }

    @Test
    void anEmptyPathOrAMissingFileShowsTheScreensErrorAndCreatesNothing() throws Exception {
        // Only field 1, the name, is filled, so the model path is empty.
        act("key K", "click Import", "type 1 Ghost", "click Import");
        assertTrue(drawnTexts().contains("Please select a model file."));
        act("type 0 " + run.resolve("missing.obj"), "click Import");
        assertTrue(drawnTexts().contains("File not found: " + run.resolve("missing.obj")));
        act("key ESCAPE", "key ESCAPE");
        // Neither failed import created a preset folder for the name "Ghost".
        assertFalse(Files.exists(run.resolve("config/fbxmoffler/presets/ghost")));
    }

    @Test
    void anEchoedPresetMissingFromTheLibraryFallsBackToVanillaForThisWorldOnly() {
        // Stores an id for another world first, so the test can show that the fallback clears only
        // the current world's entry.
        LocalPlayerPresetStore.setPresetIdForWorld("multiplayer:play.example.net", "kept");
        UUID me = Minecraft.getInstance().player.getUUID();
        // The server sends the local player an echo naming "gone", which no preset in the library
        // has.
        ServerPlayNetworking.send(host.server().getPlayerList().getPlayers().get(0), new S2CPlayerModelPacket(me, "gone"));
        // An empty id means the player is drawn without a preset.
        assertEquals("", PresetManager.getInstance().getLocalPresetId());
        assertEquals("", LocalPlayerPresetStore.getPresetIdForWorld(thisWorld()));
        assertEquals("kept", LocalPlayerPresetStore.getPresetIdForWorld("multiplayer:play.example.net"));
    }
}
