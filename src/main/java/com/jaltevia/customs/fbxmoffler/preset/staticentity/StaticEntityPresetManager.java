/*
 * Holds the static entity presets through one shared instance, each preset being a folder under
 * config/fbxmoffler/static_entities_presets/presets loaded as a BlockRenderModelPreset. reload
 * rebuilds the list from disk, while importPreset, duplicatePreset and deletePreset change the
 * folders and the list together. deletePreset also drops the preset's bindings in
 * StaticEntityPresetBindingStore, which calls getById to check whether a bound preset still
 * exists. The list is kept sorted by config name, with null names first. getActivePreset starts
 * loading a model asynchronously on first request and returns null until loading has finished.
 */
package com.jaltevia.customs.fbxmoffler.preset.staticentity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jaltevia.customs.fbxmoffler.FBXMoffler;
import com.jaltevia.customs.fbxmoffler.preset.blockrender.ActiveBlockRenderPreset;
import com.jaltevia.customs.fbxmoffler.preset.blockrender.BlockRenderModelPreset;
import com.jaltevia.customs.fbxmoffler.preset.blockrender.BlockRenderPresetConfig;
import com.jaltevia.customs.fbxmoffler.preset.blockrender.BlockRenderPresetManager;
import com.quarerel.custom.lib.DollCandice;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Manages all static entity block-rendering presets under config/fbxmoffler/static_entities_presets/presets/.
 */
public final class StaticEntityPresetManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Name of the config JSON inside each preset folder, which duplicatePreset reads and rewrites.
     */
    private static final String CONFIG_FILE = "preset.json";
    private static final Path ROOT = FabricLoader.getInstance().getConfigDir()
            .resolve("fbxmoffler").resolve("static_entities_presets").resolve("presets");

    /**
     * getAllPresets returns a read-only view of this same list, so the view reflects later reloads
     * and edits.
     */
    private final List<BlockRenderModelPreset> presets = new ArrayList<>();

    private static final StaticEntityPresetManager INSTANCE = new StaticEntityPresetManager();

    public static StaticEntityPresetManager getInstance() {
        return INSTANCE;
    }

    private StaticEntityPresetManager() {
    }

    /**
     * Clears the list first, so a failed scan leaves it empty. Folders whose load throws
     * IOException are logged and skipped, and the rest are re-sorted by name after the scan.
     */
    public void reload() {
        if (!isEnabled()) {
            presets.clear();
            return;
        }
        presets.clear();
        try {
            // Creating the root first lets a fresh install end up with an empty list instead of a
            // scan error.
            Files.createDirectories(ROOT);
            try (var dirs = Files.list(ROOT)) {
                dirs.filter(Files::isDirectory).sorted().forEach(dir -> {
                    try {
                        BlockRenderModelPreset p = BlockRenderModelPreset.load(dir);
                        presets.add(p);
                    } catch (IOException ex) {
                        FBXMoffler.LOGGER.warn("[FBXMoffler] Skipping static entity preset in {}: {}", dir, ex.getMessage());
                    }
                });
            }
        } catch (IOException e) {
            FBXMoffler.LOGGER.error("[FBXMoffler] Failed to scan static entity presets directory: {}", e.getMessage());
        }
        // List.sort is stable, so presets with equal names keep their folder-path order from the
        // scan.
        presets.sort(Comparator.comparing((BlockRenderModelPreset p) -> p.config.name,
                Comparator.nullsFirst(Comparator.<String>naturalOrder())));
        FBXMoffler.LOGGER.info("[FBXMoffler] Loaded {} static entity preset(s).", presets.size());
    }

    public BlockRenderModelPreset importPreset(Path modelPath, BlockRenderPresetConfig cfg) throws IOException {
        if (!isEnabled()) {
            throw new IOException("Static entity preset system is disabled by build.");
        }
        // Imports without encryption.
        return importPreset(modelPath, cfg, false);
    }

    public BlockRenderModelPreset importPreset(Path modelPath, BlockRenderPresetConfig cfg, boolean encryptPreset) throws IOException {
        if (!isEnabled()) {
            throw new IOException("Static entity preset system is disabled by build.");
        }
        // The new folder is created under ROOT. When requested, DollCandice.encryptPreset runs on
        // that folder before the preset is registered, and any list entry with the same id is
        // replaced.
        BlockRenderModelPreset preset = BlockRenderModelPreset.create(ROOT, modelPath, cfg);
        if (encryptPreset) {
            DollCandice.encryptPreset(preset.folder);
        }
        presets.removeIf(p -> p.id.equals(preset.id));
        presets.add(preset);
        presets.sort(Comparator.comparing((BlockRenderModelPreset p) -> p.config.name,
                Comparator.nullsFirst(Comparator.<String>naturalOrder())));
        return preset;
    }

    public BlockRenderModelPreset duplicatePreset(String sourcePresetId) throws IOException {
        if (!isEnabled()) {
            throw new IOException("Static entity preset system is disabled by build.");
        }
        BlockRenderModelPreset source = getById(sourcePresetId)
                .orElseThrow(() -> new IOException("Static entity preset not found: " + sourcePresetId));

        // The copy is named "<name> Copy", with " 2", " 3" and so on added while the name is
        // taken, ignoring case. For example, if "Bus Copy" exists, the name becomes "Bus Copy 2".
        String duplicateName = nextDuplicateName(source.config.name);
        // The id is derived from the new name and must be free both in the list and as a folder
        // name, so copyDirectory writes into a new folder.
        String duplicateId = nextUniquePresetId(duplicateName);
        Path duplicateFolder = ROOT.resolve(duplicateId);
        copyDirectory(source.folder, duplicateFolder);

        Path cfgPath = duplicateFolder.resolve(CONFIG_FILE);
        BlockRenderPresetConfig cfg;
        try (Reader r = Files.newBufferedReader(cfgPath, StandardCharsets.UTF_8)) {
            cfg = GSON.fromJson(r, BlockRenderPresetConfig.class);
        }
        if (cfg == null) {
            throw new IOException("Failed to parse duplicated static entity preset config: " + cfgPath);
        }
        // Overwriting id and name keeps the loaded copy from sharing the source's id.
        cfg.id = duplicateId;
        cfg.name = duplicateName;
        try (Writer w = Files.newBufferedWriter(cfgPath, StandardCharsets.UTF_8)) {
            GSON.toJson(cfg, w);
        }

        // Reloading from the folder makes the list entry reflect the rewritten config.
        BlockRenderModelPreset duplicated = BlockRenderModelPreset.load(duplicateFolder);
        presets.removeIf(p -> p.id.equals(duplicated.id));
        presets.add(duplicated);
        presets.sort(Comparator.comparing((BlockRenderModelPreset p) -> p.config.name,
                Comparator.nullsFirst(Comparator.<String>naturalOrder())));
        return duplicated;
    }

    public void deletePreset(String presetId) {
        if (!isEnabled()) {
            return;
        }
        // Uses the same normalization as getById, so the same input finds the same preset.
        String target = sanitizePresetId(presetId);
        if (target.isEmpty()) {
            return;
        }
        // The folder is deleted while the entry is removed; the entry stays if its folder remains.
        presets.removeIf(p -> {
            if (p.id.equals(target)) {
                deleteDirectory(p.folder);
                return !Files.exists(p.folder);
            }
            return false;
        });
        // Bindings are removed and saved even when the folder could not be deleted and the entry
        // stays listed.
        StaticEntityPresetBindingStore.removeBindingsForPreset(target);
    }

    public List<BlockRenderModelPreset> getAllPresets() {
        if (!isEnabled()) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(presets);
    }

    public Optional<BlockRenderModelPreset> getById(String id) {
        if (!isEnabled()) {
            return Optional.empty();
        }
        // A null or blank id normalizes to empty and returns empty before the list is searched.
        String target = sanitizePresetId(id);
        if (target.isEmpty()) {
            return Optional.empty();
        }
        return presets.stream().filter(p -> p.id.equals(target)).findFirst();
    }

    public Path getPresetsRoot() {
        return ROOT;
    }

    public ActiveBlockRenderPreset getActivePreset(String presetId) {
        if (!isEnabled()) {
            return null;
        }
        // Callers are expected to ask again: the first call for a PENDING preset starts loading
        // and returns null, and a new wrapper is built on each call once the status is LOADED.
        if (presetId == null || presetId.isBlank()) {
            return null;
        }
        Optional<BlockRenderModelPreset> opt = getById(presetId);
        if (opt.isEmpty()) return null;
        BlockRenderModelPreset p = opt.get();
        // Start loading on first request; the preset becomes available once loaded.
        if (p.getLoadStatus() == BlockRenderModelPreset.LoadStatus.PENDING) {
            p.loadAsync();
            return null;
        }
        if (p.getLoadStatus() != BlockRenderModelPreset.LoadStatus.LOADED) return null;
        return new ActiveBlockRenderPreset(p.id, p.getModel(), p.config, p.folder);
    }

    /**
     * Reverse path order visits children before their parents, so each directory is empty when it
     * is deleted. Failures on single files are ignored, which is why deletePreset checks
     * afterwards whether the folder still exists.
     */
    private static void deleteDirectory(Path dir) {
        try (var walk = Files.walk(dir)) {
            walk.sorted(Comparator.reverseOrder()).forEach(p -> {
                try { Files.deleteIfExists(p); } catch (IOException ignored) {}
            });
        } catch (IOException e) {
            FBXMoffler.LOGGER.warn("[FBXMoffler] Could not delete static entity preset folder {}: {}", dir, e.getMessage());
        }
    }

    private String nextDuplicateName(String sourceName) {
        String base = ((sourceName == null || sourceName.isBlank()) ? "Preset" : sourceName) + " Copy";
        String candidate = base;
        int n = 2;
        Set<String> usedNames = new HashSet<>();
        for (BlockRenderModelPreset p : presets) {
            if (p.config.name != null) usedNames.add(p.config.name.toLowerCase(Locale.ROOT));
        }
        while (usedNames.contains(candidate.toLowerCase(Locale.ROOT))) {
            candidate = base + " " + n++;
        }
        return candidate;
    }

    /**
     * Adds "_2", "_3" and so on to the sanitized name until no listed preset and no folder under
     * ROOT uses the candidate.
     */
    private String nextUniquePresetId(String seedName) {
        String base = sanitizePresetId(seedName);
        String candidate = base;
        int n = 2;
        while (hasPresetId(candidate) || Files.exists(ROOT.resolve(candidate))) {
            candidate = base + "_" + n++;
        }
        return candidate;
    }

    private boolean hasPresetId(String id) {
        for (BlockRenderModelPreset p : presets) {
            if (p.id.equals(id)) return true;
        }
        return false;
    }

    /**
     * Delegates so that static entity preset ids are normalized the same way as block render
     * preset ids.
     */
    public static String sanitizePresetId(String value) {
        return BlockRenderPresetManager.sanitizePresetId(value);
    }

    /**
     * Files.walk visits a directory before its contents, so each target directory exists before
     * its files are copied. REPLACE_EXISTING overwrites any file already at the target path.
     */
    private static void copyDirectory(Path sourceDir, Path targetDir) throws IOException {
        try (var walk = Files.walk(sourceDir)) {
            for (Path source : walk.toList()) {
                Path target = targetDir.resolve(sourceDir.relativize(source).toString());
                if (Files.isDirectory(source)) {
                    Files.createDirectories(target);
                    continue;
                }
                Path parent = target.getParent();
                if (parent != null) {
                    Files.createDirectories(parent);
                }
                Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Always true, so every isEnabled guard in this class passes.
     */
    private static boolean isEnabled() {
        return true;
    }
}
