/*
 * Keeps the local player's chosen preset id for each world in a JSON map stored under the config
 * directory at fbxmoffler/player_preset_worlds.json. The map loads lazily on the first get or set
 * through ensureLoaded, and every set writes the whole file back at once. resolveCurrentWorldKey
 * builds the key a caller passes in: "singleplayer:" plus the absolute world folder, or
 * "multiplayer:" plus the lowercased server address. An empty key means nothing is stored or read.
 */
package com.jaltevia.customs.fbxmoffler.preset;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.jaltevia.customs.fbxmoffler.FBXMoffler;

import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Client-only, per-world persisted preset selection for the local player.
 * Key is world identifier (singleplayer path / multiplayer server key).
 */
public final class LocalPlayerPresetStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Reading into a LinkedHashMap keeps the file's entry order, which PRESET_BY_WORLD then
     * preserves when it is saved again.
     */
    private static final Type MAP_TYPE = new TypeToken<LinkedHashMap<String, String>>() {
    }.getType();
    private static final Path CONFIG_PATH = FabricLoader.getInstance().getConfigDir()
        .resolve("fbxmoffler")
        .resolve("player_preset_worlds.json");
    private static final Map<String, String> PRESET_BY_WORLD = new LinkedHashMap<>();
    private static boolean loaded = false;

    private LocalPlayerPresetStore() {
    }

    public static synchronized void load() {
        // Clearing first means a reload drops entries that are no longer in the file.
        PRESET_BY_WORLD.clear();
        // Set before the file is read. A missing file still leaves an empty, loaded map. An
        // unreadable file leaves it unloaded, so ensureLoaded tries again and save skips writing.
        loaded = true;

        if (!Files.exists(CONFIG_PATH)) {
            return;
        }

        try (Reader reader = Files.newBufferedReader(CONFIG_PATH, StandardCharsets.UTF_8)) {
            Map<String, String> stored = GSON.fromJson(reader, MAP_TYPE);
            // An empty JSON document comes back from Gson as null and simply leaves the map empty.
            if (stored == null || stored.isEmpty()) {
                return;
            }
            for (Map.Entry<String, String> entry : stored.entrySet()) {
                // Keys are trimmed, so " a " and "a" collapse into one entry and the later one in
                // file order wins; blank keys are dropped.
                String worldKey = sanitizeWorldKey(entry.getKey());
                if (worldKey.isEmpty()) {
                    continue;
                }
                // A null value becomes "" rather than being skipped, so the world key stays
                // present.
                String presetId = sanitizePresetId(entry.getValue());
                PRESET_BY_WORLD.put(worldKey, presetId);
            }
        } catch (Exception e) {
            loaded = false;
            FBXMoffler.LOGGER.warn("[FBXMoffler] Failed to load world preset map: {}", e.getMessage());
        }
    }

    public static synchronized void save() {
        if (!loaded) {
            return;
        }
        try {
            Files.createDirectories(CONFIG_PATH.getParent());
            try (Writer writer = Files.newBufferedWriter(CONFIG_PATH, StandardCharsets.UTF_8)) {
                // The file is rewritten with the whole map, not merged with what is already on
                // disk.
                GSON.toJson(PRESET_BY_WORLD, MAP_TYPE, writer);
            }
        } catch (Exception e) {
            FBXMoffler.LOGGER.warn("[FBXMoffler] Failed to save world preset map: {}", e.getMessage());
        }
    }

    public static synchronized String getPresetIdForWorld(String worldKey) {
        ensureLoaded();
        String key = sanitizeWorldKey(worldKey);
        if (key.isEmpty()) {
            return "";
        }
        // An unknown world and an empty key both yield "", so callers cannot tell them apart.
        return PRESET_BY_WORLD.getOrDefault(key, "");
    }

    public static synchronized void setPresetIdForWorld(String worldKey, String presetId) {
        ensureLoaded();
        String key = sanitizeWorldKey(worldKey);
        if (key.isEmpty()) {
            return;
        }
        String id = sanitizePresetId(presetId);
        // An empty id is still stored, and it reads back the same as having no entry.
        PRESET_BY_WORLD.put(key, id);
        save();
    }

    public static String resolveCurrentWorldKey(Minecraft client) {
        if (client == null || client.getConnection() == null) {
            return "";
        }

        if (client.isLocalServer()) {
            IntegratedServer server = client.getSingleplayerServer();
            if (server == null) {
                return "";
            }
            try {
                Path root = server.getWorldPath(LevelResource.ROOT);
                if (root == null) {
                    return "";
                }
                // Normalizing makes equal folders give equal keys; for example, /saves/./World and
                // /saves/World both become singleplayer:/saves/World.
                Path normalized = root.toAbsolutePath().normalize();
                return "singleplayer:" + normalized;
            } catch (Exception e) {
                return "";
            }
        }

        ServerData serverInfo = client.getCurrentServer();
        if (serverInfo != null && serverInfo.ip != null && !serverInfo.ip.isBlank()) {
            // Trimming and lowercasing turn " MyServer " into multiplayer:myserver, so differences
            // in case or spacing in the server list do not split entries.
            return "multiplayer:" + serverInfo.ip.trim().toLowerCase(Locale.ROOT);
        }

        return "";
    }

    private static void ensureLoaded() {
        // After a failed load, loaded stays false, so every later get or set tries to read the
        // file again.
        if (!loaded) {
            load();
        }
    }

    private static String sanitizeWorldKey(String worldKey) {
        if (worldKey == null) {
            return "";
        }
        return worldKey.trim();
    }

    private static String sanitizePresetId(String presetId) {
        if (presetId == null) {
            return "";
        }
        return presetId.trim();
    }
}
