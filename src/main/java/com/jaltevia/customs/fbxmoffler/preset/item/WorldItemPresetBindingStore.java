/*
 * Persists bindings from item ids to preset ids in world_item_bindings.json, held in a static
 * DataFile, with every public method synchronized on the class. Each public method calls
 * ensureLoaded, so the file is read on first use. Changes made by replaceBindingsForPreset and
 * removeBindingsForPreset stay in memory until save is called. resolvePresetId maps an ItemStack's
 * registry key to the first bound preset that ItemPresetManager still lists. If reading the file
 * failed, save refuses to write, so the file that could not be read is left as it is.
 */
package com.jaltevia.customs.fbxmoffler.preset.item;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jaltevia.customs.fbxmoffler.FBXMoffler;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

public final class WorldItemPresetBindingStore {

    /**
     * A Gson-mapped row. Every row kept in memory has a trimmed, lower-cased item id and a trimmed
     * preset id, and neither is empty.
     */
    public static final class WorldItemBinding {
        public String itemId = "";
        public String presetId = "";
    }

    private static final class DataFile {
        List<WorldItemBinding> bindings = new ArrayList<>();
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static final Path ROOT = FabricLoader.getInstance().getConfigDir()
            .resolve("fbxmoffler")
            .resolve("item_presets");

    private static final Path FILE = ROOT.resolve("world_item_bindings.json");

    /**
     * Replaced on each load, and the only store of bindings between saves.
     */
    private static DataFile data = new DataFile();
    /**
     * Set to true at the start of load even if the read then fails, so ensureLoaded never retries
     * on its own; loadFailed is what blocks save in that case.
     */
    private static boolean loaded = false;
    private static boolean loadFailed = false;

    private WorldItemPresetBindingStore() {
    }

    /**
     * Resets state before reading, so a missing, empty or null-bindings file gives an empty list.
     * Rows that fail sanitizeBinding are dropped silently, and any exception sets loadFailed.
     */
    public static synchronized void load() {
        data = new DataFile();
        loadFailed = false;
        loaded = true;

        if (!Files.exists(FILE)) {
            return;
        }

        try (Reader reader = Files.newBufferedReader(FILE, StandardCharsets.UTF_8)) {
            DataFile parsed = GSON.fromJson(reader, DataFile.class);
            if (parsed == null || parsed.bindings == null) {
                return;
            }
            for (WorldItemBinding row : parsed.bindings) {
                WorldItemBinding sanitized = sanitizeBinding(row);
                if (sanitized != null) {
                    data.bindings.add(sanitized);
                }
            }
        } catch (Exception e) {
            loadFailed = true;
            FBXMoffler.LOGGER.warn("[FBXMoffler] Failed to load world-item preset bindings: {}", e.getMessage());
        }
    }

    /**
     * Writes the whole in-memory list over the file.
     */
    public static synchronized void save() {
        ensureLoaded();
        if (loadFailed) {
            FBXMoffler.LOGGER.warn("[FBXMoffler] Not saving world-item preset bindings: existing file could not be read");
            return;
        }
        try {
            Files.createDirectories(ROOT);
            try (Writer writer = Files.newBufferedWriter(FILE, StandardCharsets.UTF_8)) {
                GSON.toJson(data, writer);
            }
        } catch (Exception e) {
            FBXMoffler.LOGGER.warn("[FBXMoffler] Failed to save world-item preset bindings: {}", e.getMessage());
        }
    }

    /**
     * Returns copies, so callers cannot change stored rows except through
     * replaceBindingsForPreset. A null or blank id becomes "" and matches nothing, because stored
     * rows never have an empty preset id.
     */
    public static synchronized List<WorldItemBinding> getBindingsForPreset(String presetId) {
        ensureLoaded();
        String normalizedPresetId = sanitizePresetId(presetId);
        List<WorldItemBinding> out = new ArrayList<>();
        for (WorldItemBinding row : data.bindings) {
            if (normalizedPresetId.equals(sanitizePresetId(row.presetId))) {
                out.add(copyBinding(row));
            }
        }
        return out;
    }

    /**
     * Removes every row for the trimmed preset id, then adds the given rows that pass sanitizing
     * with their preset id forced to this one, so a row naming another preset is bound here.
     * Passing null just clears the preset's bindings.
     */
    public static synchronized void replaceBindingsForPreset(String presetId, List<WorldItemBinding> bindings) {
        ensureLoaded();
        String normalizedPresetId = sanitizePresetId(presetId);
        if (normalizedPresetId.isEmpty()) {
            return;
        }

        data.bindings.removeIf(existing -> normalizedPresetId.equals(sanitizePresetId(existing.presetId)));
        if (bindings == null) {
            return;
        }

        for (WorldItemBinding row : bindings) {
            WorldItemBinding sanitized = sanitizeBinding(row);
            if (sanitized == null) {
                continue;
            }
            sanitized.presetId = normalizedPresetId;
            data.bindings.add(sanitized);
        }
    }

    public static synchronized void removeBindingsForPreset(String presetId) {
        ensureLoaded();
        String normalizedPresetId = sanitizePresetId(presetId);
        if (normalizedPresetId.isEmpty()) {
            return;
        }
        data.bindings.removeIf(row -> normalizedPresetId.equals(sanitizePresetId(row.presetId)));
    }

    public static synchronized String resolvePresetId(ItemStack stack) {
        ensureLoaded();
        if (stack == null || stack.isEmpty()) {
            return "";
        }

        // Lower-cased to match the form sanitizeItemId compares, e.g. "minecraft:diamond_sword".
        String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().toLowerCase(Locale.ROOT);
        if (itemId.isBlank()) {
            return "";
        }

        // Rows are checked in stored order. A row whose preset is not in ItemPresetManager's list
        // is skipped, so a later row for the same item can still match.
        for (WorldItemBinding row : data.bindings) {
            if (!itemId.equals(sanitizeItemId(row.itemId))) {
                continue;
            }
            String resolvedPresetId = resolveExistingPresetId(row.presetId);
            if (!resolvedPresetId.isEmpty()) {
                return resolvedPresetId;
            }
        }

        return "";
    }

    private static void ensureLoaded() {
        if (!loaded) {
            load();
        }
    }

    private static WorldItemBinding sanitizeBinding(WorldItemBinding src) {
        if (src == null) {
            return null;
        }

        String itemId = sanitizeItemId(src.itemId);
        String presetId = sanitizePresetId(src.presetId);
        if (itemId.isEmpty() || presetId.isEmpty()) {
            return null;
        }

        WorldItemBinding out = new WorldItemBinding();
        out.itemId = itemId;
        out.presetId = presetId;
        return out;
    }

    /**
     * Item ids are compared after trimming and lower-casing, while preset ids below are only
     * trimmed, so "Sword" and "sword" count as different presets.
     */
    private static String sanitizeItemId(String itemId) {
        if (itemId == null) {
            return "";
        }
        return itemId.trim().toLowerCase(Locale.ROOT);
    }

    private static String sanitizePresetId(String presetId) {
        if (presetId == null) {
            return "";
        }
        return presetId.trim();
    }

    private static String resolveExistingPresetId(String presetId) {
        String id = sanitizePresetId(presetId);
        if (id.isEmpty()) {
            return "";
        }
        return ItemPresetManager.getInstance().getById(id).isPresent() ? id : "";
    }

    private static WorldItemBinding copyBinding(WorldItemBinding src) {
        WorldItemBinding out = new WorldItemBinding();
        out.itemId = src.itemId;
        out.presetId = src.presetId;
        return out;
    }
}
