/*
 * Exercises CameraHelperSettings through the host's UI and its JSON file in the config folder. The
 * first test drives the screen that key H opens: drag the first widget, Save, then Reset and Done,
 * reloading from disk after each step. The second test writes the file by hand and checks that
 * load clamps out-of-range values and falls back to older key names when the current ones are
 * absent.
 */
package com.jaltevia.custom.camerahelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.jaltevia.custom.camerahelper.ui.CameraHelperScreen;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;

import org.junit.jupiter.api.Test;

import standin.Launcher;

class CameraHelperSettingsTest {
    /**
     * Both tests use this file under the loader's config folder.
     */
    private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("fbxmoffler/camera_helper.json");

    @Test
    void sliderSaveThenResetAndDoneFromTheKey() throws Exception {
        Launcher host = new Launcher();
        host.start();
        host.act("key H");
        Minecraft mc = Minecraft.getInstance();
        assertTrue(mc.gui.screen() instanceof CameraHelperScreen);

        // The test relies on the translation X slider being the screen's first child.
        AbstractWidget transX = (AbstractWidget) mc.gui.screen().children().get(0);
        int y = transX.getY() + 5;
        // Drags from 10 px inside the left edge to the right edge on one row, which should push
        // translation X to its maximum of 8.0.
        host.act("drag " + (transX.getX() + 10) + " " + y + " " + (transX.getX() + transX.getWidth()) + " " + y);
        host.act("click Save");
        // Reloading from the file shows that Save wrote the value to disk, not only into memory.
        CameraHelperSettings.load();
        assertEquals(8.0F, CameraHelperSettings.getTranslationX());
        assertTrue(Files.readString(FILE).contains("\"translationX\": 8.0"));

        // After Reset and Done the screen closes, and a reload reads 0.0, so the reset value is on
        // disk too.
        host.act("click Reset");
        host.act("click Done");
        assertNull(mc.gui.screen());
        CameraHelperSettings.load();
        assertEquals(0.0F, CameraHelperSettings.getTranslationX());
    }

    @Test
    void loadClampsOutOfRangeValuesAndFallsBackToLegacyKeys() throws Exception {
        Files.createDirectories(FILE.getParent());
        // Every value is out of range: -100 clamps to -8, 720 to 180, 0.01 to 0.5, 9999 to 512 and
        // 3 to 1.0.
        Files.writeString(FILE, "{\"translationY\": -100, \"rotationZ\": 720, \"distance\": 0.01,"
            + " \"cubeFaceGridSegments\": 9999, \"cubeFaceStrength\": 3,"
            + " \"cylindricalPostEffectEnabled\": false, \"multiFrustumSafeFallbackEnabled\": false}");
        CameraHelperSettings.load();
        assertEquals(-8.0F, CameraHelperSettings.getTranslationY());
        assertEquals(180.0F, CameraHelperSettings.getRotationZ());
        assertEquals(0.5F, CameraHelperSettings.getDistance());
        assertEquals(512, CameraHelperSettings.getCubeFaceGridSegments());
        assertEquals(1.0F, CameraHelperSettings.getCubeFaceStrength());
        // The cylindrical and multi-frustum flags from the file are read into the cube-face
        // post-effect and safe-fallback settings.
        assertFalse(CameraHelperSettings.isCubeFacePostEffectEnabled());
        assertFalse(CameraHelperSettings.isPostEffectSafeFallbackEnabled());

        // A file with only the legacy cylindrical keys still sets the cube-face segment count and
        // strength.
        Files.writeString(FILE, "{\"cylindricalSegmentCount\": 64, \"cylindricalStrength\": 0.25}");
        CameraHelperSettings.load();
        assertEquals(64, CameraHelperSettings.getCubeFaceGridSegments());
        assertEquals(0.25F, CameraHelperSettings.getCubeFaceStrength());
    }
}
