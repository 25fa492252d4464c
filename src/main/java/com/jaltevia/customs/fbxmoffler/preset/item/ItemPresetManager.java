/*
 * Keeps an in-memory list of item presets, each backed by one folder under the config directory's
 * fbxmoffler/item_presets/presets. reload rebuilds the list from disk. importPreset,
 * duplicatePreset and deletePreset change the folders and the list together, so the list follows
 * the disk without a rescan. ensureLoaded and getActivePresetById both look presets up through
 * getById. ensureLoaded starts a pending preset's background load, and getActivePresetById packs a
 * preset's data into an ActivePreset once it reports LOADED.
 */
package com.jaltevia.customs.fbxmoffler.preset.item;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jaltevia.customs.fbxmoffler.FBXMoffler;
import com.jaltevia.customs.fbxmoffler.preset.ActivePreset;
import com.jaltevia.customs.fbxmoffler.preset.ModelPreset;
import com.jaltevia.customs.fbxmoffler.preset.ModelPresetConfig;
import com.jaltevia.customs.fbxmoffler.util.PresetIdSanitizer;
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
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;

public final class ItemPresetManager {

    /**
     * Pretty printing keeps the preset.json that duplicatePreset rewrites readable.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String CONFIG_FILE = "preset.json";
    private static final Set<String> WINDOWS_RESERVED_NAMES = Set.of(
            "con", "prn", "aux", "nul",
            "com1", "com2", "com3", "com4", "com5", "com6", "com7", "com8", "com9",
            "lpt1", "lpt2", "lpt3", "lpt4", "lpt5", "lpt6", "lpt7", "lpt8", "lpt9"
    );

    /**
     * Each immediate subdirectory of this path is treated as one preset folder by reload.
     */
    private static final Path ROOT = FabricLoader.getInstance().getConfigDir()
            .resolve("fbxmoffler")
            .resolve("item_presets")
            .resolve("presets");

    /**
     * reload leaves this list in folder-path order, while import and duplicate re-sort it by
     * config name with null names first.
     */
    private final List<ModelPreset> presets = new ArrayList<>();

    private static final ItemPresetManager INSTANCE = new ItemPresetManager();

    public static ItemPresetManager getInstance() {
        return INSTANCE;
    }

    private ItemPresetManager() {
    }

    /**
     * Clearing first means a failed scan leaves an empty list rather than stale entries. A folder
     * whose load throws IOException is logged and skipped without stopping the rest. Creating ROOT
     * lets a fresh setup report zero presets instead of an error.
     */
    public void reload() {
        presets.clear();
        try {
            Files.createDirectories(ROOT);
            try (Stream<Path> dirs = Files.list(ROOT)) {
                // Sorting the paths gives a stable load order, e.g. folders "b" and "a" are added
                // as a, then b.
                dirs.filter(Files::isDirectory)
                    .sorted()
                    .forEach(dir -> {
                        try {
                            ModelPreset p = ModelPreset.load(dir);
                            presets.add(p);
                        } catch (IOException e) {
                            FBXMoffler.LOGGER.warn("[FBXMoffler] Skipping item preset in {}: {}", dir, e.getMessage());
                        }
                    });
            }
        } catch (IOException e) {
            FBXMoffler.LOGGER.error("[FBXMoffler] Failed to scan item presets directory: {}", e.getMessage());
        }
        FBXMoffler.LOGGER.info("[FBXMoffler] Loaded {} item preset(s).", presets.size());
    }

    public ModelPreset importPreset(Path modelPath, ModelPresetConfig cfg) throws IOException {
        return importPreset(modelPath, cfg, false);
    }

    /**
     * ModelPreset.create builds the new preset under ROOT, and the DollCandice call runs on that
     * folder before the preset is listed. Any entry with the same id is dropped first, so
     * importing again replaces it rather than adding a second one.
     */
    public ModelPreset importPreset(Path modelPath, ModelPresetConfig cfg, boolean encryptPreset) throws IOException {
        ModelPreset preset = ModelPreset.create(ROOT, modelPath, cfg);
        if (encryptPreset) {
            DollCandice.encryptPreset(preset.folder);
        }
        presets.removeIf(p -> p.id.equals(preset.id));
        presets.add(preset);
        // Natural String order is case-sensitive, so "Zed" sorts before "apple"; null names come
        // first.
        presets.sort(java.util.Comparator.comparing((ModelPreset p) -> p.config.name,
                java.util.Comparator.nullsFirst(java.util.Comparator.<String>naturalOrder())));
        return preset;
    }

    /**
     * Copies the source folder under a fresh name and id, then rewrites the copy's preset.json so
     * its id, name and linkedModelPresetId all point at the copy. The copy is then loaded from
     * disk, so the returned preset reflects the rewritten config. Throws IOException if the source
     * id is unknown or the copied config parses to null.
     */
    public ModelPreset duplicatePreset(String sourcePresetId) throws IOException {
        ModelPreset source = getById(sourcePresetId)
                .orElseThrow(() -> new IOException("Item preset not found: " + sourcePresetId));
        String duplicateName = nextDuplicateName(source.config.name);
        String duplicateId = nextUniquePresetId(duplicateName);
        // nextUniquePresetId has already made sure no folder exists here, so the copy never merges
        // into another preset's files.
        Path duplicateFolder = ROOT.resolve(duplicateId);
        copyDirectory(source.folder, duplicateFolder);

        Path cfgPath = duplicateFolder.resolve(CONFIG_FILE);
        ModelPresetConfig cfg;
        try (Reader r = Files.newBufferedReader(cfgPath, StandardCharsets.UTF_8)) {
            cfg = GSON.fromJson(r, ModelPresetConfig.class);
        }
        if (cfg == null) {
            throw new IOException("Failed to parse duplicated item preset config: " + cfgPath);
        }
        cfg.id = duplicateId;
        cfg.name = duplicateName;
        // The copy links to its own id rather than to the source's.
        cfg.linkedModelPresetId = duplicateId;
        try (Writer w = Files.newBufferedWriter(cfgPath, StandardCharsets.UTF_8)) {
            GSON.toJson(cfg, w);
        }

        ModelPreset duplicated = ModelPreset.load(duplicateFolder);
        presets.removeIf(p -> p.id.equals(duplicated.id));
        presets.add(duplicated);
        presets.sort(java.util.Comparator.comparing((ModelPreset p) -> p.config.name,
                java.util.Comparator.nullsFirst(java.util.Comparator.<String>naturalOrder())));
        return duplicated;
    }

    /**
     * A matching entry leaves the list only if its folder is gone afterwards; if files survive
     * deletion, the preset stays listed. An unknown id changes nothing.
     */
    public void deletePreset(String presetId) {
        presets.removeIf(p -> {
            if (p.id.equals(presetId)) {
                deleteDirectory(p.folder);
                return !Files.exists(p.folder);
            }
            return false;
        });
    }

    /**
     * Only a PENDING preset starts loading, so calls made while it loads or after it is LOADED do
     * not start a second load. Blank or unknown ids are ignored.
     */
    public void ensureLoaded(String presetId) {
        if (presetId == null || presetId.isBlank()) return;
        getById(presetId).ifPresent(p -> {
            if (p.getLoadStatus() == ModelPreset.LoadStatus.PENDING) {
                p.loadAsync();
            }
        });
    }

    /**
     * Returns null when the id is unknown or the preset has not reached LOADED. Callers therefore
     * need ensureLoaded first and must retry until loading finishes.
     */
    public ActivePreset getActivePresetById(String presetId) {
        return getById(presetId)
            .filter(p -> p.getLoadStatus() == ModelPreset.LoadStatus.LOADED)
            .map(p -> new ActivePreset(
                p.id,
                p.getModel(),
                p.getAnimationMapping(),
                p.getStateAnimations(),
                p.getMmdStateAnimations(),
                p.getStateLockInPlaceMap(),
                p.getStateTransitions(),
                p.getStateBakedSimulationFiles(),
                p.getDirectedTransitionAnimations(),
                p.getAdditiveStateConfigs(),
                p.getMmdRuntime(),
                p.config,
                p.getResolvedItemHoldingConfig(),
                p.folder
            ))
            .orElse(null);
    }

    /**
     * Read-only view over the live list, so it shows later reloads, imports and deletions.
     */
    public List<ModelPreset> getAllPresets() {
        return Collections.unmodifiableList(presets);
    }

    public Optional<ModelPreset> getById(String id) {
        if (id == null || id.isBlank()) return Optional.empty();
        return presets.stream().filter(p -> p.id.equals(id)).findFirst();
    }

    public Path getPresetsRoot() {
        return ROOT;
    }

    /**
     * Deletes in reverse path order so children go before their directories, e.g. dir/a/file, then
     * dir/a, then dir. Per-file failures are swallowed, and deletePreset checks afterwards whether
     * the folder survived.
     */
    private static void deleteDirectory(Path dir) {
        try (Stream<Path> walk = Files.walk(dir)) {
            walk.sorted(java.util.Comparator.reverseOrder())
                .forEach(p -> {
                    try {
                        Files.deleteIfExists(p);
                    } catch (IOException ignored) {
                    }
                });
        } catch (IOException e) {
            FBXMoffler.LOGGER.warn("[FBXMoffler] Could not delete item preset folder {}: {}", dir, e.getMessage());
        }
    }

    /**
     * Appends " Copy" to the source name, or to "Preset" when the name is blank. It then numbers
     * from 2 until no preset uses the name, ignoring case; e.g. with "Sword Copy" taken, "Sword"
     * yields "Sword Copy 2".
     */
    private String nextDuplicateName(String sourceName) {
        String base = (sourceName == null || sourceName.isBlank() ? "Preset" : sourceName) + " Copy";
        String candidate = base;
        int n = 2;
        Set<String> usedNames = new HashSet<>();
        for (ModelPreset p : presets) {
            if (p.config.name != null) usedNames.add(p.config.name.toLowerCase(Locale.ROOT));
        }
        while (usedNames.contains(candidate.toLowerCase(Locale.ROOT))) {
            candidate = base + " " + (n++);
        }
        return candidate;
    }

    /**
     * Checks both the list and the disk, so a folder that failed to load and is not listed is
     * still never reused. For example, a taken "sword_copy" becomes "sword_copy_2".
     */
    private String nextUniquePresetId(String seedName) {
        String base = sanitizePresetId(seedName);
        String candidate = base;
        int n = 2;
        while (hasPresetId(candidate) || Files.exists(ROOT.resolve(candidate))) {
            candidate = base + "_" + (n++);
        }
        return candidate;
    }

    private boolean hasPresetId(String id) {
        for (ModelPreset p : presets) {
            if (p.id.equals(id)) return true;
        }
        return false;
    }

    private static String sanitizePresetId(String value) {
        return PresetIdSanitizer.sanitizePresetId(value);
    }

    private static void copyDirectory(Path sourceDir, Path targetDir) throws IOException {
        try (Stream<Path> walk = Files.walk(sourceDir)) {
            for (Path source : walk.toList()) {
                // Resolving each path relative to sourceDir keeps the subtree layout under
                // targetDir. The walk's first entry is sourceDir itself, which creates targetDir.
                Path target = targetDir.resolve(sourceDir.relativize(source).toString());
                if (Files.isDirectory(source)) {
                    Files.createDirectories(target);
                } else {
                    Path parent = target.getParent();
                    if (parent != null) {
                        Files.createDirectories(parent);
                    }
                    Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
