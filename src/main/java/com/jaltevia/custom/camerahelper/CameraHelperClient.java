/*
 * Wires the camera helper into the Fabric client by loading the stored settings at startup and
 * registering two key mappings, H and F8 by default, in one shared category. On every client tick,
 * each pending press opens the camera helper screen with the current screen as its parent.
 * Settings are written back to disk when the client stops.
 */
package com.jaltevia.custom.camerahelper;

import com.jaltevia.custom.camerahelper.ui.CameraHelperScreen;
import com.jaltevia.customs.fbxmoffler.FBXMoffler;
import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;
import org.lwjgl.glfw.GLFW;

public final class CameraHelperClient implements ClientModInitializer {
    private static final KeyMapping.Category KEY_CATEGORY = KeyMapping.Category.register(Identifier.fromNamespaceAndPath("fbxmoffler", "camera"));

    private KeyMapping openCameraHelperKey;
    private KeyMapping openCameraHelperFovKey;

    @Override
    public void onInitializeClient() {
        // Loaded before the keys exist, so the values are in place before any screen can read
        // them.
        CameraHelperSettings.load();

        openCameraHelperKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
            "key.fbxmoffler.open_camera_helper",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_H,
            KEY_CATEGORY
        ));

        openCameraHelperFovKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
            "key.fbxmoffler.open_camera_helper_fov",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_F8,
            KEY_CATEGORY
        ));

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Draining in a while loop uses up every queued press in this tick instead of leaving
            // some for later ticks.
            while (openCameraHelperKey.consumeClick()) {
                client.gui.setScreen(new CameraHelperScreen(client.gui.screen()));
            }
            // The F8 binding opens the same screen as H and gives a second key for the same
            // action.
            while (openCameraHelperFovKey.consumeClick()) {
                client.gui.setScreen(new CameraHelperScreen(client.gui.screen()));
            }
        });

        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> CameraHelperSettings.save());

        FBXMoffler.LOGGER.info("[CameraHelper] Client init complete. Press H or F8 to open camera helper.");
    }
}
