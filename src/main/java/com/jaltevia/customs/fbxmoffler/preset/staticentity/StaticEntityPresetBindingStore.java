/*
 * Keeps an in-memory list of entity-to-preset bindings and render performance limits, stored as
 * one pretty-printed JSON file in the config directory. Every public method is synchronized on the
 * class and calls ensureLoaded first, so the file is read on first use. Loading sanitizes each row
 * and drops invalid ones. Changes from replaceBindingsForPreset and setPerformanceSettings stay in
 * memory until save is called, while removeBindingsForPreset saves at once. Lookups return a
 * preset ID only if StaticEntityPresetManager currently holds a preset with that ID.
 */
package com.jaltevia.customs.fbxmoffler.preset.staticentity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jaltevia.customs.fbxmoffler.FBXMoffler;
import com.jaltevia.customs.fbxmoffler.util.EntityTypeCatalog;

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
import net.minecraft.world.entity.Entity;

/**
 * Persists static entity preset bindings and performance settings.
 */
public final class StaticEntityPresetBindingStore {
    /**
     * Decides how a binding's selector is matched. TYPE goes through
     * EntityTypeCatalog.matchesType, ID is compared with the entity type's registry key, and
     * MTR_VEHICLE is compared with the vehicle ID passed to getMtrVehiclePresetId. Only TYPE
     * selectors have spaces turned into underscores.
     */
    public enum SelectorMode {
        TYPE,
        ID,
        MTR_VEHICLE  // Binds an MTR vehicle ID to a static preset
    }

    /**
     * One JSON row of the bindings file. Rows read from the file or passed in are first rebuilt by
     * sanitizeBinding, and callers only ever receive copies, so editing a returned row does not
     * change the stored list.
     */
    public static final class StaticEntityPresetBinding {
        public SelectorMode mode = SelectorMode.TYPE;
        /** For TYPE mode: short entity type name (e.g. "bus"). For ID mode: full MC entity-type id (e.g. "modid:bus_entity"). */
        public String selector = "";
        public String presetId = "";
    }

    /**
     * These defaults apply when the file or its performance section is missing.
     * sanitizePerformance clamps render distance to 4..512 blocks and the entity count to 1..8192.
     */
    public static final class PerformanceSettings {
        public float maxRenderDistanceBlocks = 64.0f;
        public int maxEntitiesPerPreset = 128;
    }

    /**
     * Root object of the JSON file, holding a bindings array and a performance object.
     */
    private static final class DataFile {
        List<StaticEntityPresetBinding> bindings = new ArrayList<>();
        PerformanceSettings performance = new PerformanceSettings();
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Resolves to <config>/fbxmoffler/static_entities_presets, and the manager keeps its preset
     * folders in a presets subfolder below it.
     */
    private static final Path ROOT = FabricLoader.getInstance()
            .getConfigDir()
            .resolve("fbxmoffler")
            .resolve("static_entities_presets");
    private static final Path FILE = ROOT.resolve("entity_bindings.json");

    /**
     * Replaced as a whole by load; the public methods read and change it only while holding the
     * class lock.
     */
    private static DataFile data = new DataFile();
    private static boolean loaded = false;
    /**
     * Set when reading or parsing throws, and checked by save so that a file that could not be
     * read is not overwritten with empty defaults.
     */
    private static boolean loadFailed = false;

    private StaticEntityPresetBindingStore() {
    }

    /**
     * Resets to empty defaults before reading, so stale rows never survive a reload. Rows that
     * fail sanitizing are skipped one by one instead of failing the whole load.
     */
    public static synchronized void load() {
        if (!isEnabled()) {
            data = new DataFile();
            loaded = true;
            return;
        }
        data = new DataFile();
        // Marked loaded before reading, so a failed read is not retried by later ensureLoaded
        // calls. After a failed read, save leaves the file alone.
        loaded = true;
        loadFailed = false;

        // A missing file is not treated as a failure: loadFailed stays false, so the first save
        // can create the file.
        if (!Files.exists(FILE)) {
            return;
        }

        try (Reader reader = Files.newBufferedReader(FILE, StandardCharsets.UTF_8)) {
            DataFile parsed = GSON.fromJson(reader, DataFile.class);
            // Gson returns null for an empty file, and that case keeps the empty defaults.
            if (parsed == null) {
                return;
            }
            if (parsed.bindings != null) {
                for (StaticEntityPresetBinding row : parsed.bindings) {
                    StaticEntityPresetBinding sanitized = sanitizeBinding(row);
                    if (sanitized != null) {
                        data.bindings.add(sanitized);
                    }
                }
            }
            // A missing performance section arrives as null and turns into defaults. For example,
            // a stored distance of 1000 becomes 512, and NaN keeps 64.
            data.performance = sanitizePerformance(parsed.performance);
        } catch (Exception e) {
            loadFailed = true;
            FBXMoffler.LOGGER.warn("[FBXMoffler] Failed to load static entity preset bindings: {}", e.getMessage());
        }
    }

    /**
     * Writes the whole in-memory state and overwrites the previous file, unless that file could not
     * be loaded.
     */
    public static synchronized void save() {
        if (!isEnabled()) {
            return;
        }
        // Loading first makes sure loadFailed reflects the file on disk before it is overwritten.
        ensureLoaded();
        if (loadFailed) {
            FBXMoffler.LOGGER.warn("[FBXMoffler] Not saving static entity preset bindings: existing file could not be loaded");
            return;
        }
        try {
            // The folder may not exist yet on the first save.
            Files.createDirectories(ROOT);
            try (Writer writer = Files.newBufferedWriter(FILE, StandardCharsets.UTF_8)) {
                GSON.toJson(data, writer);
            }
        } catch (Exception e) {
            FBXMoffler.LOGGER.warn("[FBXMoffler] Failed to save static entity preset bindings: {}", e.getMessage());
        }
    }

    /**
     * Matches on the trimmed preset ID and returns copies in stored order. A null or blank ID
     * matches nothing, because sanitized rows never have an empty presetId.
     */
    public static synchronized List<StaticEntityPresetBinding> getBindingsForPreset(String presetId) {
        if (!isEnabled()) {
            return new ArrayList<>();
        }
        ensureLoaded();
        String normalizedPresetId = sanitizePresetId(presetId);
        List<StaticEntityPresetBinding> out = new ArrayList<>();
        for (StaticEntityPresetBinding row : data.bindings) {
            if (normalizedPresetId.equals(sanitizePresetId(row.presetId))) {
                out.add(copyBinding(row));
            }
        }
        return out;
    }

    /**
     * Removes every row of the preset, then adds the sanitized incoming rows with their presetId
     * forced to the argument. A null list only clears the rows. Nothing is written to disk until
     * save is called.
     */
    public static synchronized void replaceBindingsForPreset(String presetId, List<StaticEntityPresetBinding> bindings) {
        if (!isEnabled()) {
            return;
        }
        ensureLoaded();
        String normalizedPresetId = sanitizePresetId(presetId);
        if (normalizedPresetId.isEmpty()) {
            return;
        }

        data.bindings.removeIf(row -> normalizedPresetId.equals(sanitizePresetId(row.presetId)));
        if (bindings != null) {
            for (StaticEntityPresetBinding row : bindings) {
                StaticEntityPresetBinding sanitized = sanitizeBinding(row);
                if (sanitized == null) {
                    continue;
                }
                sanitized.presetId = normalizedPresetId;
                data.bindings.add(sanitized);
            }
        }
    }

    /**
     * Saves immediately; StaticEntityPresetManager.deletePreset relies on this to drop bindings of
     * a deleted preset.
     */
    public static synchronized void removeBindingsForPreset(String presetId) {
        if (!isEnabled()) {
            return;
        }
        ensureLoaded();
        String normalizedPresetId = sanitizePresetId(presetId);
        if (normalizedPresetId.isEmpty()) {
            return;
        }
        data.bindings.removeIf(row -> normalizedPresetId.equals(sanitizePresetId(row.presetId)));
        save();
    }

    public static synchronized PerformanceSettings getPerformanceSettings() {
        if (!isEnabled()) {
            return new PerformanceSettings();
        }
        ensureLoaded();
        // Returns a copy, so changes by the caller take effect only through
        // setPerformanceSettings.
        return copyPerformance(data.performance);
    }

    public static synchronized void setPerformanceSettings(PerformanceSettings settings) {
        if (!isEnabled()) {
            return;
        }
        ensureLoaded();
        // Null input resets to defaults. The clamped value stays in memory until save.
        data.performance = sanitizePerformance(settings);
    }

    /**
     * ID rows are tried before TYPE rows, each in stored order. The first matching row decides: if
     * its preset is no longer known to the manager, the result is empty and later rows are not
     * tried.
     */
    public static synchronized String resolvePresetId(Entity entity) {
        if (!isEnabled()) {
            return "";
        }
        ensureLoaded();
        if (entity == null) {
            return "";
        }

        // For example, the key becomes "minecraft:pig", lowercased to match the ID selectors,
        // which are stored lowercased.
        String entityId = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString().toLowerCase(Locale.ROOT);

        // ID matches are more specific and take priority.
        for (StaticEntityPresetBinding row : data.bindings) {
            if (row.mode != SelectorMode.ID) {
                continue;
            }
            if (!entityId.equals(sanitizeSelector(row.selector, SelectorMode.ID))) {
                continue;
            }
            return resolveExistingPresetId(row.presetId);
        }

        for (StaticEntityPresetBinding row : data.bindings) {
            if (row.mode != SelectorMode.TYPE) {
                continue;
            }
            if (!EntityTypeCatalog.matchesType(entity, row.selector)) {
                continue;
            }
            return resolveExistingPresetId(row.presetId);
        }

        return "";
    }

    /**
     * Resolve a static entity preset ID for a vehicle ID bound via MTR_VEHICLE mode.
     *
     * @param vehicleId the vehicle ID to look up, or null/empty
     * @return the matching static entity preset ID, or empty string if none bound
     */
    public static synchronized String getMtrVehiclePresetId(String vehicleId) {
        if (!isEnabled()) {
            return "";
        }
        ensureLoaded();
        // Trimming and lowercasing the input matches how MTR_VEHICLE selectors were sanitized, so
        // " Train A " finds the row stored as "train a".
        if (vehicleId == null || vehicleId.isBlank()) {
            return "";
        }
        String normalizedId = vehicleId.trim().toLowerCase(Locale.ROOT);
        for (StaticEntityPresetBinding row : data.bindings) {
            if (row.mode != SelectorMode.MTR_VEHICLE) {
                continue;
            }
            if (!normalizedId.equals(row.selector)) {
                continue;
            }
            return resolveExistingPresetId(row.presetId);
        }
        return "";
    }

    /**
     * Called only from synchronized methods, so load runs at most once until something resets
     * loaded.
     */
    private static void ensureLoaded() {
        if (!isEnabled()) {
            if (!loaded) {
                data = new DataFile();
                loaded = true;
            }
            return;
        }
        if (!loaded) {
            load();
        }
    }

    /**
     * Returns a fresh row, or null when the selector or preset ID is empty after trimming. A null
     * mode becomes TYPE.
     */
    private static StaticEntityPresetBinding sanitizeBinding(StaticEntityPresetBinding src) {
        if (src == null) {
            return null;
        }
        SelectorMode mode = src.mode == null ? SelectorMode.TYPE : src.mode;
        String selector = sanitizeSelector(src.selector, mode);
        String presetId = sanitizePresetId(src.presetId);
        if (selector.isEmpty() || presetId.isEmpty()) {
            return null;
        }
        StaticEntityPresetBinding out = new StaticEntityPresetBinding();
        out.mode = mode;
        out.selector = selector;
        out.presetId = presetId;
        return out;
    }

    /**
     * For example, TYPE "Armor Stand" becomes "armor_stand", while ID "Modid:Bus" only becomes
     * "modid:bus".
     */
    private static String sanitizeSelector(String selector, SelectorMode mode) {
        if (selector == null) {
            return "";
        }
        String trimmed = selector.trim().toLowerCase(Locale.ROOT);
        if (trimmed.isEmpty()) {
            return "";
        }
        if (mode == SelectorMode.ID) {
            return trimmed;
        }
        // MTR_VEHICLE keeps the lowercased vehicle ID without replacing spaces.
        if (mode == SelectorMode.MTR_VEHICLE) {
            return trimmed;
        }
        return trimmed.replace(' ', '_');
    }

    /**
     * Only trims; letter case is kept.
     */
    private static String sanitizePresetId(String presetId) {
        if (presetId == null) {
            return "";
        }
        return presetId.trim();
    }

    /**
     * Existence is checked at lookup time, so a deleted preset, or one not yet reloaded, yields an
     * empty result.
     */
    private static String resolveExistingPresetId(String presetId) {
        String id = sanitizePresetId(presetId);
        if (id.isEmpty()) {
            return "";
        }
        return StaticEntityPresetManager.getInstance().getById(id).isPresent() ? id : "";
    }

    private static PerformanceSettings sanitizePerformance(PerformanceSettings src) {
        PerformanceSettings out = new PerformanceSettings();
        if (src == null) {
            return out;
        }
        // A NaN or infinite distance is not clamped and keeps the 64-block default, while the int
        // count is always clamped.
        if (Float.isFinite(src.maxRenderDistanceBlocks)) {
            out.maxRenderDistanceBlocks = Math.max(4.0f, Math.min(512.0f, src.maxRenderDistanceBlocks));
        }
        out.maxEntitiesPerPreset = Math.max(1, Math.min(8192, src.maxEntitiesPerPreset));
        return out;
    }

    private static StaticEntityPresetBinding copyBinding(StaticEntityPresetBinding src) {
        StaticEntityPresetBinding out = new StaticEntityPresetBinding();
        out.mode = src.mode == null ? SelectorMode.TYPE : src.mode;
        out.selector = src.selector;
        out.presetId = src.presetId;
        return out;
    }

    private static PerformanceSettings copyPerformance(PerformanceSettings src) {
        PerformanceSettings out = new PerformanceSettings();
        if (src == null) {
            return out;
        }
        out.maxRenderDistanceBlocks = src.maxRenderDistanceBlocks;
        out.maxEntitiesPerPreset = src.maxEntitiesPerPreset;
        return out;
    }

    /**
     * Always true, so every isEnabled guard in this class passes.
     */
    private static boolean isEnabled() {
        return true;
    }
}
