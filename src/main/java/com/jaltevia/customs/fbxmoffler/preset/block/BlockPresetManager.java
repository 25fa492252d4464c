/*
 * Keeps an in-memory list of block model presets, sorted by name, where each preset is a
 * sub-folder of the Fabric config directory's fbxmoffler/blocks_presets folder; callers reach it
 * through one shared instance. reload rebuilds the list from disk. importPreset, duplicatePreset
 * and deletePreset change both the folders and the list, then restore its order. Lookups by id go
 * through getById. getActivePreset turns a loaded preset into an ActiveBlockPreset snapshot and
 * starts an asynchronous load the first time a pending preset is requested.
 */
package com.jaltevia.customs.fbxmoffler.preset.block;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jaltevia.customs.fbxmoffler.FBXMoffler;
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

/**
 * Central registry for all block model presets.
 *
 * <p>
 * Presets are stored in {@code config/fbxmoffler/blocks_presets/}.
 */
public final class BlockPresetManager {

    /**
     * Pretty printing keeps the preset.json that duplicatePreset rewrites readable by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String CONFIG_FILE = "preset.json";
    private static final Set<String> WINDOWS_RESERVED_NAMES = Set.of(
            "con", "prn", "aux", "nul",
            "com1", "com2", "com3", "com4", "com5", "com6", "com7", "com8", "com9",
            "lpt1", "lpt2", "lpt3", "lpt4", "lpt5", "lpt6", "lpt7", "lpt8", "lpt9");

    /**
     * Resolved once when the class loads; every preset folder is created, listed, copied and
     * deleted under this path.
     */
    private static final Path ROOT = FabricLoader.getInstance()
            .getConfigDir()
            .resolve("fbxmoffler")
            .resolve("blocks_presets");

    /**
     * Re-sorted by config name after every change; the add paths remove any entry with an equal id
     * before adding, so each id appears at most once.
     */
    private final List<BlockModelPreset> presets = new ArrayList<>();

    private static final BlockPresetManager INSTANCE = new BlockPresetManager();

    public static BlockPresetManager getInstance() {
        return INSTANCE;
    }

    private BlockPresetManager() {
    }

    // ─── Loading ──────────────────────────────────────────────────────────────

    /** Scans the presets directory and loads all sub-folders. */
    public void reload() {
        // Clearing first drops presets whose folders have vanished; if the scan fails, the list
        // stays empty or holds only what loaded before the error.
        presets.clear();
        try {
            Files.createDirectories(ROOT);
            try (Stream<Path> dirs = Files.list(ROOT)) {
                // Sorting the paths gives a fixed load order, which the stable name sort below
                // keeps for presets that share a name.
                dirs.filter(Files::isDirectory)
                        .sorted()
                        .forEach(dir -> {
                            // A folder that fails to load is logged and skipped, so one broken
                            // preset does not stop the rest from loading.
                            try {
                                BlockModelPreset p = BlockModelPreset.load(dir);
                                presets.add(p);
                            } catch (IOException e) {
                                FBXMoffler.LOGGER.warn("[FBXMoffler] Skipping block preset in {}: {}", dir,
                                        e.getMessage());
                            }
                        });
            }
        } catch (IOException e) {
            FBXMoffler.LOGGER.error("[FBXMoffler] Failed to scan block presets directory: {}", e.getMessage());
        }
        // nullsFirst puts presets with a null name at the front instead of letting the comparator
        // throw.
        presets.sort(Comparator.comparing((BlockModelPreset p) -> p.config.name,
                Comparator.nullsFirst(Comparator.<String>naturalOrder())));
        FBXMoffler.LOGGER.info("[FBXMoffler] Loaded {} block preset(s).", presets.size());
    }

    /**
     * Imports a model file into a new, unencrypted preset and adds it to the registry.
     *
     * @param fbxPath      source model file
     * @param cfg          configuration for the new preset
     * @return the created preset
     * @throws IOException on file errors
     */
    public BlockModelPreset importPreset(Path fbxPath, BlockPresetConfig cfg) throws IOException {
        return importPreset(fbxPath, cfg, false);
    }

    /**
     * Imports a model file into a new preset and adds it to the registry.
     *
     * @param fbxPath      source model file
     * @param cfg          configuration for the new preset
     * @param encryptPreset whether generated files should use DollCandice encryption
     * @return the created preset
     * @throws IOException on file errors
     */
    public BlockModelPreset importPreset(Path fbxPath, BlockPresetConfig cfg, boolean encryptPreset) throws IOException {
        BlockModelPreset preset = BlockModelPreset.create(ROOT, fbxPath, cfg);
        // Encryption runs on the folder that create returned, after the preset already exists on
        // disk.
        if (encryptPreset) {
            DollCandice.encryptPreset(preset.folder);
        }
        // Replaces any entry with the same id rather than adding a second one.
        presets.removeIf(p -> p.id.equals(preset.id));
        presets.add(preset);
        presets.sort(Comparator.comparing((BlockModelPreset p) -> p.config.name,
                Comparator.nullsFirst(Comparator.<String>naturalOrder())));
        return preset;
    }

    /**
     * Duplicates a block preset folder and loads the new copy.
     */
    public BlockModelPreset duplicatePreset(String sourcePresetId) throws IOException {
        // A missing source is reported as an IOException, so callers handle it like a file error.
        BlockModelPreset source = getById(sourcePresetId)
                .orElseThrow(() -> new IOException("Block preset not found: " + sourcePresetId));

        // The name is chosen first and the id is derived from it; for example, a source named
        // "Oak" gives "Oak Copy" and an id built from that name.
        String duplicateName = nextDuplicateName(source.config.name);
        String duplicateId = nextUniquePresetId(duplicateName);
        Path duplicateFolder = ROOT.resolve(duplicateId);
        copyDirectory(source.folder, duplicateFolder);

        // The copied preset.json still carries the source's id and name, so it is read, given the
        // new values and written back before the copy is loaded.
        Path cfgPath = duplicateFolder.resolve(CONFIG_FILE);
        BlockPresetConfig cfg;
        try (Reader r = Files.newBufferedReader(cfgPath, StandardCharsets.UTF_8)) {
            cfg = GSON.fromJson(r, BlockPresetConfig.class);
        }
        // Gson returns null for an empty file; that case becomes an IOException here.
        if (cfg == null) {
            throw new IOException("Failed to parse duplicated block preset config: " + cfgPath);
        }
        cfg.id = duplicateId;
        cfg.name = duplicateName;
        try (Writer w = Files.newBufferedWriter(cfgPath, StandardCharsets.UTF_8)) {
            GSON.toJson(cfg, w);
        }

        BlockModelPreset duplicated = BlockModelPreset.load(duplicateFolder);
        presets.removeIf(p -> p.id.equals(duplicated.id));
        presets.add(duplicated);
        presets.sort(Comparator.comparing((BlockModelPreset p) -> p.config.name,
                Comparator.nullsFirst(Comparator.<String>naturalOrder())));
        return duplicated;
    }

    /** Deletes a preset's folder from disk and removes it from the registry. */
    public void deletePreset(String presetId) {
        // An entry leaves the registry only if its folder is really gone; if deletion fails
        // partway, the preset stays listed.
        presets.removeIf(p -> {
            if (p.id.equals(presetId)) {
                deleteDirectory(p.folder);
                return !Files.exists(p.folder);
            }
            return false;
        });
    }

    /** Returns an unmodifiable list of all loaded block presets. */
    public List<BlockModelPreset> getAllPresets() {
        // A read-only view over the live list, so it reflects later reloads and edits rather than
        // being a copy.
        return Collections.unmodifiableList(presets);
    }

    /** Returns the preset with the given ID, or empty. */
    public Optional<BlockModelPreset> getById(String id) {
        // Null or blank ids match nothing; otherwise the first preset with an equal id is
        // returned.
        if (id == null || id.isBlank())
            return Optional.empty();
        return presets.stream().filter(p -> p.id.equals(id)).findFirst();
    }

    /** Root directory for block presets. */
    public Path getPresetsRoot() {
        return ROOT;
    }

    /**
     * Gets a fully loaded active block preset, or null if it is not loaded.
     * A pending preset starts loading asynchronously and null is returned.
     */
    public ActiveBlockPreset getActivePreset(String presetId) {
        if (presetId == null || presetId.isBlank()) {
            return null;
        }
        Optional<BlockModelPreset> opt = getById(presetId);
        if (opt.isEmpty())
            return null;

        BlockModelPreset p = opt.get();
        // The first request for a pending preset starts its load and returns null; callers get
        // null until the status becomes LOADED.
        if (p.getLoadStatus() == BlockModelPreset.LoadStatus.PENDING) {
            p.loadAsync();
            return null;
        }

        if (p.getLoadStatus() != BlockModelPreset.LoadStatus.LOADED) {
            return null;
        }

        // Builds a fresh record on each call from the preset's current model, animation maps,
        // transitions and runtime.
        return new ActiveBlockPreset(
                p.id,
                p.getModel(),
                p.getStateAnimations(),
                p.getMmdStateAnimations(),
                p.getStateTransitions(),
                p.getMmdRuntime(),
                p.config,
                p.folder);
    }

    // ─── Internals ────────────────────────────────────────────────────────────

    private static void deleteDirectory(Path dir) {
        // A file that cannot be deleted is logged and the walk goes on, so part of the folder may
        // remain; deletePreset checks for that afterwards.
        try (Stream<Path> walk = Files.walk(dir)) {
            // Deepest paths first so directories are empty when deleted
            walk.sorted(Comparator.reverseOrder())
                    .forEach(p -> {
                        try {
                            Files.deleteIfExists(p);
                        } catch (IOException e) {
                            FBXMoffler.LOGGER.warn("[FBXMoffler] Could not delete {}: {}", p, e.getMessage());
                        }
                    });
        } catch (IOException e) {
            FBXMoffler.LOGGER.warn("[FBXMoffler] Could not delete block preset folder {}: {}", dir, e.getMessage());
        }
    }

    private String nextDuplicateName(String sourceName) {
        // A null or blank source name falls back to "Preset", giving "Preset Copy".
        String base = sourceName == null || sourceName.isBlank() ? "Preset" : sourceName;
        base = base + " Copy";
        String candidate = base;
        int n = 2;
        Set<String> usedNames = new HashSet<>();
        for (BlockModelPreset p : presets) {
            if (p.config.name != null) usedNames.add(p.config.name.toLowerCase(Locale.ROOT));
        }
        // Names are compared without regard to case: if "Oak Copy" and "oak copy 2" are both
        // taken, the loop tries "Oak Copy 2" and then returns "Oak Copy 3".
        while (usedNames.contains(candidate.toLowerCase(Locale.ROOT))) {
            candidate = base + " " + n++;
        }
        return candidate;
    }

    private String nextUniquePresetId(String seedName) {
        String base = sanitizePresetId(seedName);
        String candidate = base;
        int n = 2;
        // Both the registry and the disk are checked, so a folder that failed to load still blocks
        // its id; each clash appends _2, _3 and so on to the sanitized base.
        while (hasPresetId(candidate) || Files.exists(ROOT.resolve(candidate))) {
            candidate = base + "_" + n++;
        }
        return candidate;
    }

    private boolean hasPresetId(String id) {
        for (BlockModelPreset p : presets) {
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
            // Files.walk lists a directory before its contents and starts with sourceDir itself,
            // whose empty relative path makes the loop create targetDir first.
            for (Path source : walk.toList()) {
                // Resolving the relative path as a string lets the target sit on a different file
                // system from the source.
                Path target = targetDir.resolve(sourceDir.relativize(source).toString());
                if (Files.isDirectory(source)) {
                    Files.createDirectories(target);
                } else {
                    Path parent = target.getParent();
                    if (parent != null) {
                        Files.createDirectories(parent);
                    }
                    // REPLACE_EXISTING overwrites files already at the target instead of failing.
                    Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
