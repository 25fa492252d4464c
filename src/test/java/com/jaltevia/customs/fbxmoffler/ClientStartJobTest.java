/*
 * Starts the host against a temporary config folder pre-filled with one preset, a world-to-preset
 * map and render settings. It then checks that startup loads all three and that joining restores
 * this world's preset and sends it to the server. Both data files are deleted before stop, so
 * their return shows that stop writes them back, with the other server's entry kept.
 */
package com.jaltevia.customs.fbxmoffler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jaltevia.customs.fbxmoffler.network.FBXNetworkHandler;
import com.jaltevia.customs.fbxmoffler.preset.PresetManager;
import com.jaltevia.customs.fbxmoffler.preset.PresetRenderGlobalSettingsStore;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

class ClientStartJobTest {
    @Test
    void startLoadsPresetsAndStoresAndRestoresThisWorldsPresetAndQuitSavesThem(@TempDir Path run) throws Exception {
        Path config = run.resolve("config");
        // Set before start so the mod reads and writes inside the temporary folder.
        System.setProperty("fbxmoffler.configDir", config.toString());
        // The two getParent calls climb from presets/tri back up to the fbxmoffler folder.
        Path mod = Files.createDirectories(config.resolve("fbxmoffler/presets/tri")).getParent().getParent();
        Files.writeString(mod.resolve("presets/tri/preset.json"), "{\"id\":\"tri\",\"name\":\"Tri\",\"modelFile\":\"tri.obj\"}");
        // The key uses the absolute, normalized path of run/world, where the test expects the
        // host's singleplayer world to be.
        String thisWorld = "singleplayer:" + run.resolve("world").toAbsolutePath().normalize();
        Path worlds = Files.writeString(mod.resolve("player_preset_worlds.json"),
            new Gson().toJson(Map.of(thisWorld, "tri", "multiplayer:play.example.net", "other")));
        Path settings = Files.writeString(mod.resolve("preset_render_settings.json"), "{\"maxDrawDistanceChunks\":7}");

        Launcher host = new Launcher();
        host.start();
        assertEquals("tri", PresetManager.getInstance().getAllPresets().get(0).id);
        assertEquals(7, PresetRenderGlobalSettingsStore.getSettings().maxDrawDistanceChunks);
        // The join restores this world's preset and sends it to the server.
        assertEquals("tri", PresetManager.getInstance().getLocalPresetId());
        assertEquals("tri", FBXNetworkHandler.getPresetId(Minecraft.getInstance().player.getUUID()));

        Files.delete(worlds);
        Files.delete(settings);
        host.stop();
        JsonObject saved = JsonParser.parseString(Files.readString(worlds)).getAsJsonObject();
        assertEquals("tri", saved.get(thisWorld).getAsString());
        // The entry for the other server survives, so stop writes the whole map and not only the
        // current world.
        assertEquals("other", saved.get("multiplayer:play.example.net").getAsString());
        assertEquals(7, JsonParser.parseString(Files.readString(settings)).getAsJsonObject()
            .get("maxDrawDistanceChunks").getAsInt());
    }
}
