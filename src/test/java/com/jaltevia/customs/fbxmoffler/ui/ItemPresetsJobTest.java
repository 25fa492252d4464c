/*
 * Covers item presets end to end through the client UI. It imports a PMX item, maps a clip to its
 * Using Item state, binds it to held items, and binds an OBJ model to dropped diamonds. It then
 * checks what is drawn for dropped items and what lands in the preset and binding files. It also
 * checks that the animation controller, given the held-item state, poses the bone halfway through
 * the mapped clip. A second test loads an OBJ that mixes a face and a line.
 */
package com.jaltevia.customs.fbxmoffler.ui;

import static com.jaltevia.customs.fbxmoffler.mmd.MmdTestFiles.LINEAR;
import static com.jaltevia.customs.fbxmoffler.mmd.MmdTestFiles.bone;
import static com.jaltevia.customs.fbxmoffler.mmd.MmdTestFiles.motion;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jaltevia.customs.fbxmoffler.PresetRenderJobTest;
import com.jaltevia.customs.fbxmoffler.animation.AnimationState;
import com.jaltevia.customs.fbxmoffler.animation.MmdAnimationController;
import com.jaltevia.customs.fbxmoffler.core.FBXLoader;
import com.jaltevia.customs.fbxmoffler.mmd.MmdTestFiles;
import com.jaltevia.customs.fbxmoffler.preset.ActivePreset;
import com.jaltevia.customs.fbxmoffler.preset.item.ItemPresetManager;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

class ItemPresetsJobTest {
    /** A two-bone PMX item and a clip that turns its "child" bone 90 degrees about Z over ten frames. */
    static Path[] lampAndSwing(Path dir) throws Exception {
        // The item has a root bone and a child bone. lampAndSwing returns the model path first and
        // the clip second, and other tests rely on that order.
        MmdTestFiles.Out pmx = MmdTestFiles.pmx(2);
        bone(pmx, "root", 0, 0, 0, -1, 0);
        bone(pmx, "child", 0, 1, 0, 0, 0);
        MmdTestFiles.Out vmd = MmdTestFiles.vmd(2);
        motion(vmd, "child", 0, 0, 0, 0, new Quaternionf(), LINEAR);
        motion(vmd, "child", 10, 0, 0, 0, new Quaternionf().rotationZ((float) Math.toRadians(90)), LINEAR);
        return new Path[]{MmdTestFiles.pmxEnd(pmx).write(dir.resolve("lamp.pmx")), vmd.write(dir.resolve("swing.vmd"))};
    }

    /**
     * Polls the item preset manager, ticking and sleeping 10 ms between tries, until the preset is
     * active with a clip for the given state. After 1000 tries it fails.
     */
    private static ActivePreset loadedWithClip(Launcher host, String id, AnimationState state) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            ActivePreset active = ItemPresetManager.getInstance().getActivePresetById(id);
            if (active != null && active.mmdStateAnimations().containsKey(state)) {
                return active;
            }
            host.act("tick");
            Thread.sleep(10);
        }
        throw new AssertionError("the " + state + " clip never loaded");
    }

    @Test
    void importMapAndBindAnItemPresetAndTheControllerPlaysTheMappedClip(@TempDir Path run) throws Exception {
        System.setProperty("fbxmoffler.configDir", run.resolve("config").toString());
        Path[] files = lampAndSwing(run);
        Launcher host = new Launcher();
        host.start();
        // Row 2 of the mapping list (y 92..112) is "Using Item".
        for (String action : new String[]{"key K", "mouse 20 108", "click Import", "type 0 " + files[0],
            "type 1 Lamp", "click Import", "mouse 60 150", "click Anim Preset", "mouse 40 102", "click Add",
            "type 0 " + files[1], "click Import", "click Save", "click Set Items", "click Add", "click Save",
            "click Import", "type 0 " + Path.of(getClass().getResource("/models/cube.obj").toURI()), "type 1 Gem",
            "click Import", "type 0 gem", "mouse 60 150", "click Set World Items", "type 0 minecraft:diamond",
            "click Add", "click Save", "key ESCAPE", "key ESCAPE", "key F5"}) {
            host.act(action);
        }
        // Dropped 1.5 blocks in front of the player, seen from behind it: an unbound item adds nothing, the bound one
        // is drawn by the world item preset.
        host.act("spawn item 0 64 2 minecraft:apple");
        host.act("tick");
        assertEquals(0, PresetRenderJobTest.drawnPixels());
        host.act("spawn item 1 64 2 minecraft:diamond");
        assertTrue(PresetRenderJobTest.ticksUntilDrawn(host) > 0);

        Path items = run.resolve("config/fbxmoffler/item_presets");
        JsonObject preset = JsonParser.parseString(Files.readString(items.resolve("presets/lamp/preset.json")))
            .getAsJsonObject();
        // The mapped clip is copied into the preset folder and named after its state, so swing.vmd
        // becomes using_item_swing.vmd.
        assertEquals("animations/using_item_swing.vmd",
            preset.getAsJsonObject("stateAnimationChains").getAsJsonArray("USING_ITEM").get(0).getAsString());
        assertTrue(Files.exists(items.resolve("presets/lamp/animations/using_item_swing.vmd")));
        assertEquals("lamp", JsonParser.parseString(Files.readString(items.resolve("item_bindings.json")))
            .getAsJsonObject().getAsJsonArray("bindings").get(0).getAsJsonObject().get("itemPresetId").getAsString());
        JsonObject worldItem = JsonParser.parseString(Files.readString(items.resolve("world_item_bindings.json")))
            .getAsJsonObject().getAsJsonArray("bindings").get(0).getAsJsonObject();
        // The id and the preset are joined so one assert compares both.
        assertEquals("minecraft:diamond gem", worldItem.get("itemId").getAsString() + " "
            + worldItem.get("presetId").getAsString());

        // As FBXPlayerRenderer drives a held item preset: the held-item state picks the mapped clip.
        ActivePreset lamp = loadedWithClip(host, "lamp", AnimationState.USING_ITEM);
        // Updating with the USING_ITEM state and 5/30 s puts the clip at frame 5 of 10, since VMD
        // runs at 30 frames per second. The linear keys then give a 45 degree turn of the child
        // bone about Z.
        new MmdAnimationController().update(lamp.mmdRuntime(), lamp.animationMapping(), lamp.mmdStateAnimations(),
            lamp.lockInPlaceMap(), lamp.stateTransitions(), lamp.directedTransitionAnimations(),
            AnimationState.USING_ITEM, List.of(), lamp.additiveStateConfigs(), Map.of(), lamp.folder(), false, 5.0 / 30.0);
        // The child's local X axis turned 45 degrees about Z is (0.707, 0.707, 0), so its Y is
        // sqrt(0.5).
        Vector3f x = lamp.mmdRuntime().model().getNode("child").getGlobalTransform()
            .transformDirection(new Vector3f(1, 0, 0));
        assertEquals(Math.sqrt(0.5), x.y, 1e-2, "half way through the swing");
    }

    @Test
    void aModelWithALineBesideItsTriangleLoadsTheTriangle(@TempDir Path dir) throws Exception {
        Path obj = Files.writeString(dir.resolve("wire.obj"), "v 0 0 0\nv 1 0 0\nv 0 1 0\nf 1 2 3\nl 1 2\n");
        // The line element is dropped, and only the three indices of the one triangle remain in
        // the first mesh.
        assertEquals(3, FBXLoader.load(obj).meshes[0].indices.length);
    }
}
