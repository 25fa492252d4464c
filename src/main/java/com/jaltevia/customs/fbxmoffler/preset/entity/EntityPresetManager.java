/*
 * Manages the entity model presets, one ModelPreset per subfolder of
 * config/fbxmoffler/entities_presets/presets, held in an in-memory list behind a single instance.
 * reload rebuilds the list from disk. Import, duplicate and delete change the folder and the list
 * together. getById is the shared lookup, which is also used by EntityPresetBindingStore to check
 * that a bound preset exists. A preset's model data is loaded in the background by ensureLoaded,
 * and getActivePresetById returns a view of it only after that load has finished.
 */
package com.jaltevia.customs.fbxmoffler.preset.entity;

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

public final class EntityPresetManager {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String CONFIG_FILE = "preset.json";
    private static final Set<String> WINDOWS_RESERVED_NAMES = Set.of(
            "con", "prn", "aux", "nul",
            "com1", "com2", "com3", "com4", "com5", "com6", "com7", "com8", "com9",
            "lpt1", "lpt2", "lpt3", "lpt4", "lpt5", "lpt6", "lpt7", "lpt8", "lpt9"
    );

    private static final Path ROOT = FabricLoader.getInstance().getConfigDir()
            .resolve("fbxmoffler")
            .resolve("entities_presets")
            .resolve("presets");

    /**
     * Sorted by folder path after reload, but by config name, with null names first, after an
     * import or duplicate.
     */
    private final List<ModelPreset> presets = new ArrayList<>();
    private static final EntityPresetManager INSTANCE = new EntityPresetManager();

    public static EntityPresetManager getInstance() {
        return INSTANCE;
    }

    private EntityPresetManager() {
    }

    /**
     * The list is cleared first, so a scan that fails leaves it empty. Creating ROOT beforehand
     * lets the first run list an empty folder instead of failing. Plain files are ignored, and
     * folders that ModelPreset.load rejects are logged and skipped.
     */
    public void reload() {
        if (!isEnabled()) {
            presets.clear();
            return;
        }
        presets.clear();
        try {
            Files.createDirectories(ROOT);
            try (Stream<Path> dirs = Files.list(ROOT)) {
                dirs.filter(Files::isDirectory).sorted().forEach(dir -> {
                    try {
                        ModelPreset p = ModelPreset.load(dir);
                        presets.add(p);
                    } catch (IOException ex) {
                        FBXMoffler.LOGGER.warn("[FBXMoffler] Skipping entity preset in {}: {}", dir, ex.getMessage());
                    }
                });
            }
        } catch (IOException e) {
            FBXMoffler.LOGGER.error("[FBXMoffler] Failed to scan entity presets directory: {}", e.getMessage());
        }

        FBXMoffler.LOGGER.info("[FBXMoffler] Loaded {} entity preset(s).", presets.size());
    }

    public ModelPreset importPreset(Path modelPath, ModelPresetConfig cfg) throws IOException {
        if (!isEnabled()) {
            throw new IOException("Entity preset system is disabled by build.");
        }
        return importPreset(modelPath, cfg, false);
    }

    /**
     * ModelPreset.create builds the preset folder under ROOT. When asked, the folder is passed to
     * DollCandice.encryptPreset before the preset is listed. An existing entry with the same id is
     * replaced rather than duplicated.
     */
    public ModelPreset importPreset(Path modelPath, ModelPresetConfig cfg, boolean encryptPreset) throws IOException {
        if (!isEnabled()) {
            throw new IOException("Entity preset system is disabled by build.");
        }
        ModelPreset preset = ModelPreset.create(ROOT, modelPath, cfg);
        if (encryptPreset) {
            DollCandice.encryptPreset(preset.folder);
        }
        presets.removeIf(p -> p.id.equals(preset.id));
        presets.add(preset);
        presets.sort(Comparator.comparing((ModelPreset p) -> p.config.name,
                Comparator.nullsFirst(Comparator.<String>naturalOrder())));
        return preset;
    }

    /**
     * Copies the source folder under a fresh name and id, rewrites the copied preset.json so its
     * id, name and linkedModelPresetId all point at the copy, then loads the copy from disk as a
     * new preset.
     */
    public ModelPreset duplicatePreset(String sourcePresetId) throws IOException {
        if (!isEnabled()) {
            throw new IOException("Entity preset system is disabled by build.");
        }
        ModelPreset source = getById(sourcePresetId)
                .orElseThrow(() -> new IOException("Entity preset not found: " + sourcePresetId));

        String duplicateName = nextDuplicateName(source.config.name);
        String duplicateId = nextUniquePresetId(duplicateName);
        Path duplicateFolder = ROOT.resolve(duplicateId);
        copyDirectory(source.folder, duplicateFolder);

        Path cfgPath = duplicateFolder.resolve(CONFIG_FILE);
        ModelPresetConfig cfg;
        try (Reader r = Files.newBufferedReader(cfgPath, StandardCharsets.UTF_8)) {
            cfg = GSON.fromJson(r, ModelPresetConfig.class);
        }
        if (cfg == null) {
            throw new IOException("Failed to parse duplicated entity preset config: " + cfgPath);
        }

        cfg.id = duplicateId;
        cfg.name = duplicateName;
        cfg.linkedModelPresetId = duplicateId;
        try (Writer w = Files.newBufferedWriter(cfgPath, StandardCharsets.UTF_8)) {
            GSON.toJson(cfg, w);
        }

        ModelPreset duplicated = ModelPreset.load(duplicateFolder);
        presets.removeIf(p -> p.id.equals(duplicated.id));
        presets.add(duplicated);
        presets.sort(Comparator.comparing((ModelPreset p) -> p.config.name,
                Comparator.nullsFirst(Comparator.<String>naturalOrder())));
        return duplicated;
    }

    public void deletePreset(String presetId) {
        if (!isEnabled()) {
            return;
        }
        // The folder is deleted inside removeIf. The entry is removed only if its folder is gone.
        presets.removeIf(p -> {
            if (p.id.equals(presetId)) {
                deleteDirectory(p.folder);
                return !Files.exists(p.folder);
            }
            return false;
        });
    }

    /**
     * Only a PENDING preset starts loadAsync, so repeated calls while it is loading or already
     * loaded do nothing.
     */
    public void ensureLoaded(String presetId) {
        if (!isEnabled()) {
            return;
        }
        if (presetId == null || presetId.isBlank()) {
            return;
        }
        getById(presetId).ifPresent(p -> {
            if (p.getLoadStatus() == ModelPreset.LoadStatus.PENDING) {
                p.loadAsync();
            }
        });
    }

    /**
     * Returns null for unknown ids and for presets that are not yet LOADED. Otherwise it builds a
     * new ActivePreset from the preset's current data on each call.
     */
    public ActivePreset getActivePresetById(String presetId) {
        if (!isEnabled()) {
            return null;
        }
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

    public List<ModelPreset> getAllPresets() {
        if (!isEnabled()) {
            return Collections.emptyList();
        }
        // A read-only view of the live list, so it shows later reloads and imports.
        return Collections.unmodifiableList(presets);
    }

    /**
     * Matches the id exactly and case-sensitively, with no trimming.
     */
    public Optional<ModelPreset> getById(String id) {
        if (!isEnabled()) {
            return Optional.empty();
        }
        if (id == null || id.isBlank()) return Optional.empty();
        return presets.stream().filter(p -> p.id.equals(id)).findFirst();
    }

    public Path getPresetsRoot() {
        return ROOT;
    }

    private static void deleteDirectory(Path dir) {
        try (Stream<Path> walk = Files.walk(dir)) {
            // Reverse path order puts each child before its parent, so directories are empty when
            // their turn comes. Errors on single entries are ignored, and deletePreset checks
            // afterwards whether the folder is gone.
            walk.sorted(Comparator.reverseOrder()).forEach(p -> {
                try {
                    Files.deleteIfExists(p);
                } catch (IOException ignored) {
                }
            });
        } catch (IOException e) {
            FBXMoffler.LOGGER.warn("[FBXMoffler] Could not delete entity preset folder {}: {}", dir, e.getMessage());
        }
    }

    /**
     * Name matching ignores case. For example, source "Wolf" with "Wolf Copy" and "wolf copy 2"
     * already taken gives "Wolf Copy 3". A null or blank name starts from "Preset Copy".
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
            candidate = base + " " + n++;
        }
        return candidate;
    }

    /**
     * Skips ids that are already listed and also folder names that exist on disk but are not
     * loaded. If the sanitized base is "x", it tries "x", then "x_2", "x_3", and so on.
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
        for (ModelPreset p : presets) {
            if (p.id.equals(id)) {
                return true;
            }
        }
        return false;
    }

    private static String sanitizePresetId(String value) {
        return PresetIdSanitizer.sanitizePresetId(value);
    }

    private static void copyDirectory(Path sourceDir, Path targetDir) throws IOException {
        try (Stream<Path> walk = Files.walk(sourceDir)) {
            // The walk is collected into a list first, and its first entry is sourceDir itself,
            // which relativizes to an empty path and creates targetDir. Existing files in the
            // target are overwritten.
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

    private static boolean isEnabled() {
        return true;
    }
}
