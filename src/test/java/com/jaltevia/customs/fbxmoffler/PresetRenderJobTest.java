package com.jaltevia.customs.fbxmoffler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import com.jaltevia.customs.fbxmoffler.animation.AnimationState;
import com.jaltevia.customs.fbxmoffler.preset.ActivePreset;
import com.jaltevia.customs.fbxmoffler.preset.block.BlockPresetManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.quarerel.custom.lib.DollCandice;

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

/** Thumbnails, presets drawn in the world by the host's frame, the HUD overlays and the bake key. */
public class PresetRenderJobTest {
    @BeforeAll
    static void needsDisplay() {
        assumeTrue(System.getenv("DISPLAY") != null, "no display, so no GL context");
    }

    @Test
    void playerAndBlockPresetsAreDrawnTheBakeKeyWritesASimAndTheHudShowsTheOverlays(@TempDir Path run)
        throws Exception {
        System.setProperty("fbxmoffler.configDir", run.resolve("config").toString());
        Path models = Path.of(PresetRenderJobTest.class.getResource("/models").toURI());
        Launcher host = new Launcher();
        host.start();
        // Third person: the camera stands behind the local player, whose preset layer draws nothing without a preset.
        host.act("key F5");
        assertEquals(0, drawnPixels());
        // An encrypted MMD doll with a rigid body and a joint; its looping clip, added while it loads, on IDLE.
        System.setProperty("lumina.dollcandice.keystore.dir", run.resolve("keys").toString());
        DollCandice.setSessionPassphrase("secret");
        for (String action : new String[]{"key K", "click Import", "type 0 " + models.resolve("doll.pmx"),
            "type 1 Doll", "scroll 300 200 -20", "click Encrypt Preset: OFF", "click MMD Clothing simulation: OFF",
            "click Import", "mouse 150 100", "click Anim Preset", "mouse 50 60", "click Add",
            "type 0 " + models.resolve("sway.vmd"), "click Import", "click Save", "click Apply", "key ESCAPE"}) {
            host.act(action);
        }
        ActivePreset doll = null;
        for (int i = 0; i < 1000 && (doll == null || !doll.mmdStateAnimations().containsKey(AnimationState.IDLE)); i++) {
            host.act("tick");
            doll = FBXMofflerClient.getInstance().getActivePresetFor(Minecraft.getInstance().player);
        }
        assertTrue(drawnPixels() > 0);
        host.act("key KP_1");
        Path baked = run.resolve("config/fbxmoffler/presets/doll/baked_simulations");
        for (int i = 0; i < 200 && !Files.exists(baked); i++) {
            host.act("tick");
        }
        try (Stream<Path> sims = Files.list(baked)) {
            Path sim = sims.findFirst().orElseThrow();
            assertTrue(sim.getFileName().toString().matches("idle_\\d+\\.sim"));
            assertTrue(DollCandice.isEncryptedPayload(Files.readAllBytes(sim)));
        }

        host.act("key F5");
        for (String action : new String[]{"key K", "mouse 23 139", "click Import",
            "type 0 " + models.resolve("cube.obj"), "type 1 Lamp", "click Import", "key ESCAPE", "key ESCAPE"}) {
            host.act(action);
        }
        NativeImage thumbnail = NativeImage.read(
            Files.readAllBytes(run.resolve("config/fbxmoffler/blocks_presets/lamp/thumbnail.png")));
        assertEquals(0, thumbnail.getPixel(0, 0) >>> 24);
        assertEquals(255, thumbnail.getPixel(thumbnail.getWidth() / 2, thumbnail.getHeight() / 2) >>> 24);

        // The decorator stands 3 blocks in front of the player, who looks along +Z.
        host.act("place 0 64 3 fbxmoffler:quarerel_3d_decorator");
        int withoutLamp = drawnPixels();
        for (String action : new String[]{"use 0 64 3", "mouse 50 100", "click Apply"}) {
            host.act(action);
        }
        for (int i = 0; i < 1000 && BlockPresetManager.getInstance().getActivePreset("lamp") == null; i++) {
            Thread.sleep(10);
        }
        host.act("tick");
        assertTrue(drawnPixels() > withoutLamp);
        assertTrue(hud().contains("Loaded"));

        // F8 also opens the camera helper, which has the same key; the overlay draws once no screen is open.
        host.act("key F8");
        host.act("key ESCAPE");
        assertTrue(hud().contains("MMD CPU Profiler"));
    }

    /** Ticks until the frame draws something (a preset still loading draws nothing); then its drawn pixels. */
    public static int ticksUntilDrawn(Launcher host) {
        for (int i = 0; i < 1000 && drawnPixels() == 0; i++) {
            host.act("tick");
        }
        return drawnPixels();
    }

    /** Pixels of the last frame that are not the cleared transparent black. */
    public static int drawnPixels() {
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
