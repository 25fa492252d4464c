/*
 * Keeps the list of entity-to-preset bindings and a pair of performance limits, stored together as
 * one JSON file under the Fabric config directory. Every public method is synchronized and first
 * calls ensureLoaded, so the file is read on first use. Data is cleaned when it is loaded,
 * replaced or set, so stored rows always have a mode, a non-empty selector and a trimmed,
 * non-empty preset id. Changes stay in memory until save writes the whole store back.
 * resolvePresetId checks a living entity against ID rows, then TYPE rows, and asks
 * EntityPresetManager whether the preset exists.
 */
package com.jaltevia.customs.fbxmoffler.preset.entity;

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
import net.minecraft.world.entity.LivingEntity;

public final class EntityPresetBindingStore {

    /**
     * ID rows are compared with the entity type's lowercase registry key string, and TYPE rows are
     * passed to EntityTypeCatalog.matchesType.
     */
    public enum SelectorMode {
        TYPE,
        ID
    }

    /**
     * Gson fills these public fields by name, and the field initializers act as defaults for keys
     * the JSON leaves out.
     */
    public static final class EntityPresetBinding {
        public SelectorMode mode = SelectorMode.TYPE;
        public String selector = "";
        public String presetId = "";
    }

    /**
     * sanitizePerformance clamps the distance to 4 to 512 and the count to 1 to 4096 before these
     * values are stored.
     */
    public static final class PerformanceSettings {
        public float maxRenderDistanceBlocks = 48.0f;
        public int maxEntitiesPerPreset = 24;
    }

    /**
     * Root object of the JSON file, with the keys "bindings" and "performance".
     */
    private static final class DataFile {
        List<EntityPresetBinding> bindings = new ArrayList<>();
        PerformanceSettings performance = new PerformanceSettings();
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path ROOT = FabricLoader.getInstance().getConfigDir()
            .resolve("fbxmoffler")
            .resolve("entities_presets");
    private static final Path FILE = ROOT.resolve("entity_bindings.json");

    /**
     * Shared state guarded by the class lock: loaded makes ensureLoaded call load at most once,
     * and loadFailed makes save refuse to write.
     */
    private static DataFile data = new DataFile();
    private static boolean loaded = false;
    private static boolean loadFailed = false;

    private EntityPresetBindingStore() {
    }

    public static synchronized void load() {
        if (!isEnabled()) {
            data = new DataFile();
            loaded = true;
            return;
        }
        // Data is reset and marked loaded before the file is read. A missing, empty or unreadable
        // file therefore leaves an empty store, and ensureLoaded does not retry the load. An
        // unreadable file is not overwritten by save.
        data = new DataFile();
        loaded = true;
        // Cleared here so a later successful load lets save write again.
        loadFailed = false;
        if (!Files.exists(FILE)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(FILE, StandardCharsets.UTF_8)) {
            DataFile parsed = GSON.fromJson(reader, DataFile.class);
            // Gson returns null for an empty file, which leaves the store empty but not failed.
            if (parsed == null) {
                return;
            }
            if (parsed.bindings != null) {
                for (EntityPresetBinding row : parsed.bindings) {
                    // Rows with a blank selector or blank preset id come back null and are
                    // dropped.
                    EntityPresetBinding sanitized = sanitizeBinding(row);
                    if (sanitized != null) {
                        data.bindings.add(sanitized);
                    }
                }
            }
            data.performance = sanitizePerformance(parsed.performance);
        } catch (Exception e) {
            loadFailed = true;
            FBXMoffler.LOGGER.warn("[FBXMoffler] Failed to load entity preset bindings: {}", e.getMessage());
        }
    }

    /**
     * Writes the whole in-memory store, so changes from replaceBindingsForPreset or
     * setPerformanceSettings are lost unless this is called afterwards.
     */
    public static synchronized void save() {
        if (!isEnabled()) {
            return;
        }
        ensureLoaded();
        if (loadFailed) {
            FBXMoffler.LOGGER.warn("[FBXMoffler] Not saving entity preset bindings: existing file could not be loaded");
            return;
        }
        try {
            Files.createDirectories(ROOT);
            try (Writer writer = Files.newBufferedWriter(FILE, StandardCharsets.UTF_8)) {
                GSON.toJson(data, writer);
            }
        } catch (Exception e) {
            FBXMoffler.LOGGER.warn("[FBXMoffler] Failed to save entity preset bindings: {}", e.getMessage());
        }
    }

    /**
     * Returns copies, so callers can edit the rows without changing the store. Stored ids are
     * never empty, so a null or blank presetId gives an empty list.
     */
    public static synchronized List<EntityPresetBinding> getBindingsForPreset(String presetId) {
        if (!isEnabled()) {
            return new ArrayList<>();
        }
        ensureLoaded();
        String normalizedPresetId = sanitizePresetId(presetId);
        List<EntityPresetBinding> out = new ArrayList<>();
        for (EntityPresetBinding row : data.bindings) {
            if (normalizedPresetId.equals(sanitizePresetId(row.presetId))) {
                out.add(copyBinding(row));
            }
        }
        return out;
    }

    /**
     * Removes every row of the trimmed preset id, then adds the cleaned new rows with that id
     * forced onto them. A null list just clears the preset. Each incoming row must still carry a
     * non-blank presetId of its own, or sanitizeBinding drops it before the id is overwritten.
     */
    public static synchronized void replaceBindingsForPreset(String presetId, List<EntityPresetBinding> bindings) {
        if (!isEnabled()) {
            return;
        }
        ensureLoaded();
        String normalizedPresetId = sanitizePresetId(presetId);
        if (normalizedPresetId.isEmpty()) {
            return;
        }

        data.bindings.removeIf(row -> normalizedPresetId.equals(sanitizePresetId(row.presetId)));
        if (bindings == null) {
            return;
        }

        for (EntityPresetBinding row : bindings) {
            EntityPresetBinding sanitized = sanitizeBinding(row);
            if (sanitized == null) {
                continue;
            }
            sanitized.presetId = normalizedPresetId;
            data.bindings.add(sanitized);
        }
    }

    public static synchronized PerformanceSettings getPerformanceSettings() {
        if (!isEnabled()) {
            return new PerformanceSettings();
        }
        ensureLoaded();
        // A copy, so edits to the result take effect only through setPerformanceSettings.
        return copyPerformance(data.performance);
    }

    public static synchronized void setPerformanceSettings(PerformanceSettings settings) {
        if (!isEnabled()) {
            return;
        }
        ensureLoaded();
        data.performance = sanitizePerformance(settings);
    }

    public static synchronized String resolvePresetId(LivingEntity entity) {
        if (!isEnabled()) {
            return "";
        }
        ensureLoaded();
        if (entity == null) {
            return "";
        }

        // For example, a zombie gives "minecraft:zombie", which an ID row matches only exactly
        // after trimming and lowercasing.
        String entityId = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType())
                .toString().toLowerCase(Locale.ROOT);

        for (EntityPresetBinding row : data.bindings) {
            if (row.mode != SelectorMode.ID) {
                continue;
            }
            if (!entityId.equals(sanitizeSelector(row.selector, SelectorMode.ID))) {
                continue;
            }
            // The first matching ID row decides. If its preset is not known to the manager, the
            // result is "" and the TYPE rows are not tried.
            return resolveExistingPresetId(row.presetId);
        }

        for (EntityPresetBinding row : data.bindings) {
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
     * Runs with the class lock already held by the calling public method, and load is synchronized
     * on the same lock, so the nested call does not block.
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

    private static EntityPresetBinding sanitizeBinding(EntityPresetBinding src) {
        if (src == null) {
            return null;
        }
        SelectorMode mode = src.mode == null ? SelectorMode.TYPE : src.mode;
        String selector = sanitizeSelector(src.selector, mode);
        String presetId = sanitizePresetId(src.presetId);
        if (selector.isEmpty() || presetId.isEmpty()) {
            return null;
        }

        EntityPresetBinding out = new EntityPresetBinding();
        out.mode = mode;
        out.selector = selector;
        out.presetId = presetId;
        return out;
    }

    /**
     * TYPE selectors also turn spaces into underscores, so " Iron Golem " becomes "iron_golem". ID
     * selectors keep inner spaces.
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
        return trimmed.replace(' ', '_');
    }

    private static String sanitizePresetId(String presetId) {
        if (presetId == null) {
            return "";
        }
        return presetId.trim();
    }

    /**
     * Returns the id only while EntityPresetManager lists a preset with exactly that id, so
     * bindings to deleted presets resolve to "".
     */
    private static String resolveExistingPresetId(String presetId) {
        String id = sanitizePresetId(presetId);
        if (id.isEmpty()) {
            return "";
        }
        return EntityPresetManager.getInstance().getById(id).isPresent() ? id : "";
    }

    private static PerformanceSettings sanitizePerformance(PerformanceSettings src) {
        PerformanceSettings out = new PerformanceSettings();
        if (src == null) {
            return out;
        }

        // NaN or infinite distances keep the default of 48, and for example 1000 becomes 512.
        if (Float.isFinite(src.maxRenderDistanceBlocks)) {
            out.maxRenderDistanceBlocks = Math.max(4.0f, Math.min(512.0f, src.maxRenderDistanceBlocks));
        }

        // For example, 0 becomes 1 and 10000 becomes 4096.
        out.maxEntitiesPerPreset = Math.max(1, Math.min(4096, src.maxEntitiesPerPreset));
        return out;
    }

    private static EntityPresetBinding copyBinding(EntityPresetBinding src) {
        EntityPresetBinding out = new EntityPresetBinding();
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

    private static boolean isEnabled() {
        return true;
    }
}
