/*
 * Stores item-to-preset binding rows in a pretty-printed JSON file under the Fabric config
 * directory, and picks an item preset for an ItemStack. All state lives in one static DataFile,
 * loaded lazily by ensureLoaded, and every public method is synchronized on the class. Rows are
 * sanitized when loaded and when replaced. getBindingsForPreset hands out copies, so edits reach
 * the store only through replaceBindingsForPreset and reach disk only after save. Resolution
 * yields to WorldItemPresetBindingStore and ignores rows whose preset ItemPresetManager no longer
 * knows.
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

public final class ItemPresetBindingStore {
    /**
     * An empty playerPresetId or entityPresetId means any player or entity. A row with both set is
     * skipped in both resolve contexts, so it never matches.
     */
    public static final class ItemPresetBinding {
        public String itemId = "";
        public String itemPresetId = "";
        public String playerPresetId = "";
        public String entityPresetId = "";
    }

    private static final class DataFile {
        List<ItemPresetBinding> bindings = new ArrayList<>();
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path ROOT = FabricLoader.getInstance().getConfigDir()
            .resolve("fbxmoffler").resolve("item_presets");
    private static final Path FILE = ROOT.resolve("item_bindings.json");

    private static DataFile data = new DataFile();
    private static boolean loaded = false;
    /**
     * Set when the file exists but cannot be read or parsed. save refuses to write while it is
     * true, and only the next load clears it.
     */
    private static boolean loadFailed = false;

    private ItemPresetBindingStore() {
    }

    public static synchronized void load() {
        // Data is reset before reading, so a failed parse leaves an empty list rather than stale
        // rows. A missing file counts as a successful empty load.
        data = new DataFile();
        loaded = true;
        loadFailed = false;
        if (!Files.exists(FILE)) return;
        try (Reader reader = Files.newBufferedReader(FILE, StandardCharsets.UTF_8)) {
            DataFile parsed = GSON.fromJson(reader, DataFile.class);
            // Covers a file holding JSON null or one without a bindings array.
            if (parsed == null || parsed.bindings == null) return;
            for (ItemPresetBinding row : parsed.bindings) {
                // Null rows and rows with a blank item or preset id are dropped without a warning.
                ItemPresetBinding sanitized = sanitizeBinding(row);
                if (sanitized != null) {
                    data.bindings.add(sanitized);
                }
            }
        } catch (Exception e) {
            loadFailed = true;
            FBXMoffler.LOGGER.warn("[FBXMoffler] Failed to load item preset bindings: {}", e.getMessage());
        }
    }

    /**
     * Loading first means saving before any load keeps the rows already on disk. If the file failed
     * to load, nothing is written so its rows are kept. A failed write is only logged.
     */
    public static synchronized void save() {
        ensureLoaded();
        if (loadFailed) {
            FBXMoffler.LOGGER.warn("[FBXMoffler] Not saving item preset bindings: existing file could not be loaded");
            return;
        }
        try {
            // The config subfolder may not exist yet the first time anything is saved.
            Files.createDirectories(ROOT);
            try (Writer writer = Files.newBufferedWriter(FILE, StandardCharsets.UTF_8)) {
                GSON.toJson(data, writer);
            }
        } catch (Exception e) {
            FBXMoffler.LOGGER.warn("[FBXMoffler] Failed to save item preset bindings: {}", e.getMessage());
        }
    }

    /**
     * A blank id matches nothing, because every stored row has a non-empty itemPresetId.
     */
    public static synchronized List<ItemPresetBinding> getBindingsForPreset(String itemPresetId) {
        ensureLoaded();
        String normalizedPresetId = sanitizePresetId(itemPresetId);
        List<ItemPresetBinding> out = new ArrayList<>();
        for (ItemPresetBinding row : data.bindings) {
            if (normalizedPresetId.equals(sanitizePresetId(row.itemPresetId))) {
                out.add(copyBinding(row));
            }
        }
        return out;
    }

    public static synchronized void replaceBindingsForPreset(String itemPresetId, List<ItemPresetBinding> bindings) {
        ensureLoaded();
        String normalizedPresetId = sanitizePresetId(itemPresetId);
        // A blank id returns before anything is removed, so it can never clear unrelated rows.
        if (normalizedPresetId.isEmpty()) return;

        // The removal runs before the null check, so passing null deletes every row for this
        // preset. Nothing is written to disk until save is called.
        data.bindings.removeIf(binding -> normalizedPresetId.equals(sanitizePresetId(binding.itemPresetId)));
        if (bindings == null) return;

        for (ItemPresetBinding row : bindings) {
            ItemPresetBinding sanitized = sanitizeBinding(row);
            if (sanitized == null) continue;
            // The caller's own itemPresetId is overridden, so a row cannot be filed under a
            // different preset.
            sanitized.itemPresetId = normalizedPresetId;
            data.bindings.add(sanitized);
        }
    }

    public static synchronized String resolveForPlayerItem(ItemStack stack, String playerPresetId) {
        ensureLoaded();
        return resolve(stack, sanitizePresetId(playerPresetId), "", true);
    }

    public static synchronized String resolveForEntityItem(ItemStack stack, String entityPresetId) {
        ensureLoaded();
        return resolve(stack, "", sanitizePresetId(entityPresetId), false);
    }

    /**
     * A row that leaves the owner id empty scores 0, and one naming this exact owner scores 1. The
     * strict greater-than keeps the earliest row among equal scores. For example, with bow→A for
     * any player and bow→B for player P, P gets B, while another player skips B and gets A.
     * Returns "" when no row fits.
     */
    private static String resolve(ItemStack stack, String playerPresetId, String entityPresetId, boolean playerContext) {
        if (stack == null || stack.isEmpty()) return "";
        // A world-item preset binding takes priority over these item bindings.
        if (!WorldItemPresetBindingStore.resolvePresetId(stack).isEmpty()) {
            return "";
        }
        // Lower-cased so it compares equal to ids stored through sanitizeItemId.
        String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().toLowerCase(Locale.ROOT);
        if (itemId.isBlank()) return "";

        String best = "";
        int bestScore = Integer.MIN_VALUE;
        for (ItemPresetBinding row : data.bindings) {
            if (!itemId.equals(sanitizeItemId(row.itemId))) continue;

            // A row whose preset was deleted is skipped, which lets a less specific row win
            // instead.
            String resolvedPresetId = resolveExistingPresetId(row.itemPresetId);
            if (resolvedPresetId.isEmpty()) continue;

            String rowPlayer = sanitizePresetId(row.playerPresetId);
            String rowEntity = sanitizePresetId(row.entityPresetId);
            if (playerContext) {
                if (!rowEntity.isEmpty()) continue;
                if (!rowPlayer.isEmpty() && !rowPlayer.equals(playerPresetId)) continue;
                int score = rowPlayer.isEmpty() ? 0 : 1;
                if (score > bestScore) {
                    bestScore = score;
                    best = resolvedPresetId;
                }
            } else {
                if (!rowPlayer.isEmpty()) continue;
                if (!rowEntity.isEmpty() && !rowEntity.equals(entityPresetId)) continue;
                int score = rowEntity.isEmpty() ? 0 : 1;
                if (score > bestScore) {
                    bestScore = score;
                    best = resolvedPresetId;
                }
            }
        }
        return best;
    }

    /**
     * This method is not synchronized itself, so it relies on its synchronized callers holding the
     * class lock.
     */
    private static void ensureLoaded() {
        if (!loaded) {
            load();
        }
    }

    /**
     * Builds a fresh row, so the stored data never shares objects with the parsed file or the
     * caller's list.
     */
    private static ItemPresetBinding sanitizeBinding(ItemPresetBinding src) {
        if (src == null) return null;
        String itemId = sanitizeItemId(src.itemId);
        String itemPresetId = sanitizePresetId(src.itemPresetId);
        String playerPresetId = sanitizePresetId(src.playerPresetId);
        String entityPresetId = sanitizePresetId(src.entityPresetId);
        if (itemId.isEmpty() || itemPresetId.isEmpty()) return null;

        ItemPresetBinding out = new ItemPresetBinding();
        out.itemId = itemId;
        out.itemPresetId = itemPresetId;
        out.playerPresetId = playerPresetId;
        out.entityPresetId = entityPresetId;
        return out;
    }

    private static String sanitizeItemId(String itemId) {
        if (itemId == null) return "";
        return itemId.trim().toLowerCase(Locale.ROOT);
    }

    private static String sanitizePresetId(String presetId) {
        if (presetId == null) return "";
        return presetId.trim();
    }

    private static String resolveExistingPresetId(String presetId) {
        String id = sanitizePresetId(presetId);
        if (id.isEmpty()) return "";
        // Returns the id only if ItemPresetManager has a preset with that id, and "" otherwise.
        return ItemPresetManager.getInstance().getById(id).isPresent() ? id : "";
    }

    /**
     * Field-by-field copy, so callers of getBindingsForPreset cannot change the stored rows.
     */
    private static ItemPresetBinding copyBinding(ItemPresetBinding src) {
        ItemPresetBinding out = new ItemPresetBinding();
        out.itemId = src.itemId;
        out.itemPresetId = src.itemPresetId;
        out.playerPresetId = src.playerPresetId;
        out.entityPresetId = src.entityPresetId;
        return out;
    }
}
