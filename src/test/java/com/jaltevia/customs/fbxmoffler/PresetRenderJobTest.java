package com.jaltevia.customs.fbxmoffler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import com.jaltevia.customs.fbxmoffler.preset.block.BlockPresetManager;
import com.mojang.blaze3d.platform.NativeImage;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

import standin.Launcher;

/** Job 7: thumbnails, a preset drawn in the world by the host's frame, the HUD overlays and the bake key. */
class PresetRenderJobTest {
    /** A unit cube standing on the origin. */
    private static final String CUBE = """
        v -0.5 0 -0.5
        v 0.5 0 -0.5
        v 0.5 1 -0.5
        v -0.5 1 -0.5
        v -0.5 0 0.5
        v 0.5 0 0.5
        v 0.5 1 0.5
        v -0.5 1 0.5
        f 1 4 3 2
        f 5 6 7 8
        f 1 5 8 4
        f 2 3 7 6
        f 1 2 6 5
        f 4 8 7 3
        """;

    @BeforeAll
    static void needsDisplay() {
        assumeTrue(System.getenv("DISPLAY") != null, "no display, so no GL context");
    }

    @Test
    void importedBlockPresetGetsAThumbnailIsDrawnOnItsDecoratorAndTheHudShowsTheOverlays(@TempDir Path run)
        throws Exception {
        System.setProperty("fbxmoffler.configDir", run.resolve("config").toString());
        Path cube = Files.writeString(run.resolve("cube.obj"), CUBE);
        Launcher host = new Launcher();
        host.start();
        for (String action : new String[]{"key K", "mouse 23 139", "click Import", "type 0 " + cube, "type 1 Lamp",
            "click Import", "key ESCAPE", "key ESCAPE"}) {
            host.act(action);
        }
        NativeImage thumbnail = NativeImage.read(
            Files.readAllBytes(run.resolve("config/fbxmoffler/blocks_presets/lamp/thumbnail.png")));
        assertEquals(0, thumbnail.getPixel(0, 0) >>> 24);
        assertEquals(255, thumbnail.getPixel(thumbnail.getWidth() / 2, thumbnail.getHeight() / 2) >>> 24);

        // The decorator stands 3 blocks in front of the player, who looks along +Z.
        for (String action : new String[]{"place 0 64 3 fbxmoffler:quarerel_3d_decorator", "use 0 64 3", "mouse 50 100",
            "click Apply"}) {
            host.act(action);
        }
        for (int i = 0; i < 1000 && BlockPresetManager.getInstance().getActivePreset("lamp") == null; i++) {
            Thread.sleep(10);
        }
        GL11.glClearColor(0, 0, 0, 0);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
        host.act("tick");
        assertTrue(drawnPixels() > 0);
        assertTrue(hud().contains("Loaded"));

        // F8 also opens the camera helper, which has the same key; the overlay draws once no screen is open.
        host.act("key F8");
        host.act("key ESCAPE");
        assertTrue(hud().contains("MMD CPU Profiler"));
        host.act("key KP_1");
        assertTrue(FBXMofflerClient.getInstance().consumeBakeSimulationRequest());
        assertFalse(FBXMofflerClient.getInstance().consumeBakeSimulationRequest());
    }

    private static int drawnPixels() {
        int width = Minecraft.getInstance().getWindow().getWidth();
        int height = Minecraft.getInstance().getWindow().getHeight();
        ByteBuffer pixels = BufferUtils.createByteBuffer(width * height * 4);
        GL11.glReadPixels(0, 0, width, height, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
        int drawn = 0;
        while (pixels.hasRemaining()) {
            drawn += pixels.getInt() != 0 ? 1 : 0;
        }
        return drawn;
    }

    private static String hud() {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        HudElementRegistry.elements().values().forEach(element -> element.render(graphics, new DeltaTracker()));
        return String.join("\n", graphics.texts());
    }
}
