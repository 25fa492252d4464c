package com.jaltevia.customs.fbxmoffler.preset;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jaltevia.customs.fbxmoffler.FBXMoffler;
import com.jaltevia.customs.fbxmoffler.mmd.MmdRuntimeBundle;
import com.jaltevia.customs.fbxmoffler.mmd.MmdRuntimeModeResolver;
import com.jaltevia.customs.fbxmoffler.util.PresetIdSanitizer;
import com.quarerel.custom.lib.DollCandice;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Global registry of all loaded model presets.
 *
 * <p>Two independent selections exist simultaneously:
 * <ul>
 *   <li><strong>Local player preset</strong> — the preset the local player has
 *       chosen; stored as a string ID.</li>
 *   <li><strong>Remote player presets</strong> — each remote player UUID
 *       maps to a preset ID.</li>
 * </ul>
 *
 * <p>{@link #getLocalActivePreset()} and {@link #getRemoteActivePreset(UUID)}
 * return the active {@link ModelPreset#getModel()} /
 * {@link ModelPreset#getAnimationMapping()} data for that player.
 */
public final class PresetManager {

    // ── Singleton ────────────────────────────────────────────────────

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * File name of the per-preset config written into each duplicated preset folder.
     */
    private static final String CONFIG_FILE = "preset.json";
    private static final Set<String> WINDOWS_RESERVED_NAMES = Set.of(
        "con", "prn", "aux", "nul",
        "com1", "com2", "com3", "com4", "com5", "com6", "com7", "com8", "com9",
        "lpt1", "lpt2", "lpt3", "lpt4", "lpt5", "lpt6", "lpt7", "lpt8", "lpt9"
    );

    public static PresetManager getInstance() {
        return INSTANCE;
    }

    /**
     * Created during class initialisation; the constructor touches no static fields, so it does
     * not matter that ROOT is initialised after this line.
     */
    private static final PresetManager INSTANCE = new PresetManager();

    // ── Root presets directory ───────────────────────────────────────

    private static final Path ROOT = FabricLoader.getInstance()
            .getConfigDir()
            .resolve("fbxmoffler")
            .resolve("presets");

    // ── State ────────────────────────────────────────────────────────

    private final List<ModelPreset> presets = new ArrayList<>();

    /** UUID → preset ID for remote (other) players. */
    private final Map<UUID, String> remotePlayerPresets = new HashMap<>();

    /**
     * Preset ID the local player has chosen.
     * Empty string means no preset is active.
     *
     * <p>Set by {@link #selectLocalPreset(String)}. Volatile for
     * cross-thread visibility.
     */
    private volatile String localPresetId = "";

    private PresetManager() {}

    // ── Load / reload ────────────────────────────────────────────────

    /**
     * Scans the presets directory and loads all valid presets.
     * Safe to call again at any time.
     */
    public void reload() {
        // When disabled, both selections are dropped along with the list, so nothing keeps
        // pointing at presets that are no longer tracked.
        if (!isEnabled()) {
            presets.clear();
            remotePlayerPresets.clear();
            localPresetId = "";
            return;
        }
        // When enabled, only the list is cleared. The local ID and remote mappings are kept and
        // resolve to any reloaded preset with the same ID. loadAsync is not started here, so they
        // stay null until that preset is selected again or already LOADED.
        presets.clear();
        try {
            // Creating the root first makes a first run with no directory load zero presets
            // instead of failing the scan.
            Files.createDirectories(ROOT);
            try (Stream<Path> dirs = Files.list(ROOT)) {
                // Reload orders presets by folder path, while import and duplicate re-sort by
                // display name, so the order can differ between the two.
                dirs.filter(Files::isDirectory)
                    .sorted()
                    .forEach(dir -> {
                        try {
                            ModelPreset p = ModelPreset.load(dir);
                            presets.add(p);
                        } catch (IOException e) {
                            // Only this folder is skipped; the remaining folders are still loaded.
                            FBXMoffler.LOGGER.warn(
                                    "[FBXMoffler] Skipping preset in {}: {}", dir, e.getMessage());
                        }
                    });
            }
        } catch (IOException e) {
            FBXMoffler.LOGGER.error(
                    "[FBXMoffler] Failed to scan presets directory: {}", e.getMessage());
        }
        FBXMoffler.LOGGER.info("[FBXMoffler] Loaded {} preset(s).", presets.size());
    }

    // ── Import ───────────────────────────────────────────────────────

    /**
     * Creates a new preset from {@code fbxPath} under the presets directory
     * and registers it.
     *
     * @throws IOException if the preset cannot be created
     */
    public ModelPreset importPreset(Path fbxPath, ModelPresetConfig cfg) throws IOException {
        if (!isEnabled()) {
            throw new IOException("Player preset system is disabled by build.");
        }
        return importPreset(fbxPath, cfg, false);
    }

    /**
     * Imports a preset and optionally encrypts its folder with Candice.
     */
    public ModelPreset importPreset(Path fbxPath, ModelPresetConfig cfg, boolean encryptPreset) throws IOException {
        if (!isEnabled()) {
            throw new IOException("Player preset system is disabled by build.");
        }
        ModelPreset preset = ModelPreset.create(ROOT, fbxPath, cfg);
        if (encryptPreset) {
            // Encryption runs after the folder is created and before registration. If it throws,
            // the folder stays on disk unregistered and is seen by the next reload scan.
            DollCandice.encryptPreset(preset.folder);
        }
        // Remove any stale entry with the same ID.
        presets.removeIf(p -> p.id.equals(preset.id));
        // Together with the removeIf above, this keeps at most one entry per ID; the list is then
        // re-sorted by display name.
        presets.add(preset);
        presets.sort(Comparator.comparing((ModelPreset p) -> p.config.name,
                Comparator.nullsFirst(Comparator.<String>naturalOrder())));
        return preset;
    }

    /**
     * Duplicates an existing preset folder and returns the new registered preset.
     *
     * <p>Animation assets are copied, model/texture filenames and texture
     * overrides are reset, the config is rewritten, and the preset ID is
     * derived from the duplicated name.
     */
    public ModelPreset duplicatePreset(String sourcePresetId) throws IOException {
        if (!isEnabled()) {
            throw new IOException("Player preset system is disabled by build.");
        }
        ModelPreset source = getById(sourcePresetId)
                .orElseThrow(() -> new IOException("Preset not found: " + sourcePresetId));
        // Example: for a source named "Dancer", the result is "Dancer Copy", or "Dancer Copy 2",
        // "Dancer Copy 3" if those names are taken.
        String duplicateName = nextDuplicateName(source.config.name);
        // The ID must be free both in memory and as a folder name, so a leftover unregistered
        // folder is never written into.
        String duplicateId = nextUniquePresetId(duplicateName);
        Path duplicateFolder = ROOT.resolve(duplicateId);
        // If a later step throws, this folder stays behind. nextUniquePresetId will then skip it
        // because it also checks the disk.
        Files.createDirectories(duplicateFolder);

        // Copy animation files before writing the config.
        copyAnimationAssets(source.folder, duplicateFolder, source.config);

        // Clone the persisted configuration via JSON and reset per-preset fields.
        Path cfgPath = duplicateFolder.resolve(CONFIG_FILE);
        // A JSON round trip gives a config with no shared objects, so resetting fields below
        // cannot change the source preset.
        ModelPresetConfig cfg = GSON.fromJson(GSON.toJson(source.config), ModelPresetConfig.class);
        // Gson returns null for input such as "null", which would otherwise fail later at the
        // field writes.
        if (cfg == null) {
            throw new IOException("Failed to clone preset config for duplicate: " + sourcePresetId);
        }
        cfg.id = duplicateId;
        cfg.name = duplicateName;
        // The duplicate links to itself rather than to the source preset.
        cfg.linkedModelPresetId = duplicateId;
        // The duplicate starts with no model or texture files; only animation-related files are
        // copied.
        cfg.modelFile = "";
        cfg.textureFile = "";
        cfg.textureOverrides = new LinkedHashMap<>();
        cfg.thumbnailFile = "thumbnail.png";
        try (Writer w = Files.newBufferedWriter(cfgPath, StandardCharsets.UTF_8)) {
            GSON.toJson(cfg, w);
        }

        // The entry is loaded back from the folder just written, so memory matches what a reload
        // would produce.
        ModelPreset duplicated = ModelPreset.load(duplicateFolder);
        presets.removeIf(p -> p.id.equals(duplicated.id));
        presets.add(duplicated);
        presets.sort(Comparator.comparing((ModelPreset p) -> p.config.name,
                Comparator.nullsFirst(Comparator.<String>naturalOrder())));
        return duplicated;
    }

    // ── Delete ───────────────────────────────────────────────────────

    /**
     * Deletes the preset with the given ID from disk and from memory.
     * Safe to call with an ID that doesn't exist.
     */
    public void deletePreset(String presetId) {
        if (!isEnabled()) {
            return;
        }
        // Every entry with this ID has its folder deleted. It stays in memory if its folder could
        // not be fully removed. Remote mappings to this ID are kept and simply resolve to null.
        presets.removeIf(p -> {
            if (p.id.equals(presetId)) {
                deleteDirectory(p.folder);
                return !Files.exists(p.folder);
            }
            return false;
        });
        // Clear local selection if it was pointing at the deleted preset.
        if (presetId.equals(localPresetId)) {
            localPresetId = "";
        }
    }

    // ── Local player preset ──────────────────────────────────────────

    /**
     * Sets the local player's active preset by ID.
     *
     * <p>If the preset is in {@link ModelPreset.LoadStatus#PENDING} state,
     * this method kicks off {@link ModelPreset#loadAsync()}.
     *
     * <p>Passing null, an empty string or a non-existent ID leaves the local
     * player without an active preset.
     */
    public void selectLocalPreset(String presetId) {
        if (!isEnabled()) {
            return;
        }
        // The ID is stored even when no preset matches, and getLocalPresetId still returns it. An
        // empty ID makes getById return empty.
        this.localPresetId = presetId == null ? "" : presetId;
        // Kick off background IO if the preset hasn't been loaded yet.
        getById(localPresetId).ifPresent(p -> {
            FBXMoffler.LOGGER.info(
                    "[FBXMoffler] Applying local preset '{}' (pipeline={}, modelFile='{}', runtimeMode={}, runtimeSource={}).",
                    p.id,
                    MmdRuntimeModeResolver.pipelineLabel(p.config.modelFile, p.config.mmdRuntimeMode),
                    p.config.modelFile,
                    p.config.mmdRuntimeMode,
                    MmdRuntimeBundle.describeModeForLogs());
            // Only PENDING starts a load; presets in any other state are not reloaded here.
            if (p.getLoadStatus() == ModelPreset.LoadStatus.PENDING) {
                p.loadAsync();
            }
        });
    }

    public String getLocalPresetId() {
        if (!isEnabled()) {
            return "";
        }
        return localPresetId;
    }

    /**
     * Returns the currently active {@link ActivePreset} for the local player,
     * or {@code null} if no preset is selected or it is not loaded.
     */
    public ActivePreset getLocalActivePreset() {
        if (!isEnabled()) {
            return null;
        }
        return buildActivePreset(localPresetId);
    }

    // ── Remote player presets ────────────────────────────────────────

    /**
     * Records that the remote player {@code uuid} is using the preset
     * with the given {@code presetId}; a null or blank ID removes the entry.
     *
     * <p>If the preset is in {@link ModelPreset.LoadStatus#PENDING} state the
     * call kicks off {@link ModelPreset#loadAsync()}.
     */
    public void setRemotePlayerPreset(UUID uuid, String presetId) {
        if (!isEnabled()) {
            return;
        }
        if (presetId == null || presetId.isBlank()) {
            // No preset: forget the mapping.
            remotePlayerPresets.remove(uuid);
        } else {
            // Stored even if the ID is unknown; getRemoteActivePreset then returns null until a
            // matching preset is LOADED.
            remotePlayerPresets.put(uuid, presetId);
            getById(presetId).ifPresent(p -> {
                if (p.getLoadStatus() == ModelPreset.LoadStatus.PENDING) {
                    p.loadAsync();
                }
            });
        }
    }

    public void removeRemotePlayer(UUID uuid) {
        if (!isEnabled()) {
            return;
        }
        remotePlayerPresets.remove(uuid);
    }

    /**
     * Returns the active preset for a remote player, or {@code null} if none
     * is recorded or the preset is not in {@link ModelPreset.LoadStatus#LOADED} state.
     */
    public ActivePreset getRemoteActivePreset(UUID uuid) {
        if (!isEnabled()) {
            return null;
        }
        String pid = remotePlayerPresets.get(uuid);
        return pid != null ? buildActivePreset(pid) : null;
    }

    // ── Generic lookup ───────────────────────────────────────────────

    /**
     * Returns the {@link ActivePreset} for a named preset ID, independent of
     * any player selection.
     *
     * <p>Returns {@code null} if the preset is not found or not yet loaded
     * ({@link ModelPreset.LoadStatus#LOADED} is required).
     */
    public ActivePreset getActivePresetById(String presetId) {
        if (!isEnabled()) {
            return null;
        }
        return buildActivePreset(presetId);
    }

    // ── Accessors ────────────────────────────────────────────────────

    public List<ModelPreset> getAllPresets() {
        if (!isEnabled()) {
            return Collections.emptyList();
        }
        // A read-only view of the live list: later imports, deletes and reloads show through it.
        return Collections.unmodifiableList(presets);
    }

    public Optional<ModelPreset> getById(String id) {
        if (!isEnabled()) {
            return Optional.empty();
        }
        // Covers the empty local ID, which is how "no preset" is represented.
        if (id == null || id.isBlank()) return Optional.empty();
        return presets.stream().filter(p -> p.id.equals(id)).findFirst();
    }

    public Path getPresetsRoot() {
        return ROOT;
    }

    // ── Internal helpers ─────────────────────────────────────────────

    /**
     * Looks up a preset by ID, returning an {@link ActivePreset} only if the
     * preset exists and has reached {@link ModelPreset.LoadStatus#LOADED} state.
     * Returns {@code null} in all other cases (not found, pending, or failed).
     */
    private ActivePreset buildActivePreset(String presetId) {
        // The ActivePreset captures the preset's values at call time; callers must ask again to
        // see later changes.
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
                        p.folder))
                .orElse(null);
    }

    private static void deleteDirectory(Path dir) {
        try (Stream<Path> walk = Files.walk(dir)) {
            // Reverse path order visits children before their parents, e.g. "p/a/b" before "p/a",
            // so each directory is already empty when it is deleted.
            walk.sorted(Comparator.reverseOrder())
                .forEach(p -> {
                    // Per-file failures are swallowed; the walk continues and leaves whatever
                    // could not be removed.
                    try { Files.deleteIfExists(p); } catch (IOException ignored) {}
                });
        } catch (IOException e) {
            FBXMoffler.LOGGER.warn(
                    "[FBXMoffler] Could not delete preset folder {}: {}", dir, e.getMessage());
        }
    }

    private String nextDuplicateName(String sourceName) {
        // A null or blank source name is treated as "Preset", giving "Preset Copy".
        String base = (sourceName == null || sourceName.isBlank() ? "Preset" : sourceName) + " Copy";
        String candidate = base;
        int n = 2;
        Set<String> usedNames = new HashSet<>();
        for (ModelPreset p : presets) {
            // Names compare case-insensitively, so "dancer copy" blocks "Dancer Copy".
            if (p.config.name != null) usedNames.add(p.config.name.toLowerCase(Locale.ROOT));
        }
        while (usedNames.contains(candidate.toLowerCase(Locale.ROOT))) {
            candidate = base + " " + n++;
        }
        return candidate;
    }

    private String nextUniquePresetId(String seedName) {
        String base = sanitizePresetId(seedName);
        String candidate = base;
        int n = 2;
        // Example: if the sanitized base "x" is taken, the candidates become "x_2", "x_3", and so
        // on.
        while (hasPresetId(candidate) || Files.exists(ROOT.resolve(candidate))) {
            candidate = base + "_" + n++;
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

    private static void copyAnimationAssets(Path sourceFolder, Path targetFolder, ModelPresetConfig cfg)
            throws IOException {
        // Full copy of the animations folder.
        Path sourceAnimationsDir = sourceFolder.resolve("animations");
        // A source without an animations folder is allowed; only referenced files are copied then.
        if (Files.isDirectory(sourceAnimationsDir)) {
            copyDirectory(sourceAnimationsDir, targetFolder.resolve("animations"));
        }

        // Also copy every referenced file that lives under the source folder,
        // including those outside <source>/animations.
        Set<String> referencedFiles = new LinkedHashSet<>();
        // With a null config, only the animations folder is copied.
        if (cfg != null) {
            if (cfg.stateAnimationFiles != null) {
                referencedFiles.addAll(cfg.stateAnimationFiles.values());
            }
            if (cfg.stateAnimationChains != null) {
                for (List<String> chain : cfg.stateAnimationChains.values()) {
                    // Null chains are skipped here. Null or blank entries inside the collections
                    // reach copyRelativeFileIfExists, which ignores them.
                    if (chain == null) continue;
                    referencedFiles.addAll(chain);
                }
            }
            if (cfg.stateBakedSimulationFiles != null) {
                referencedFiles.addAll(cfg.stateBakedSimulationFiles.values());
            }
            if (cfg.directedTransitionAnimations != null) {
                for (ModelPresetConfig.DirectedTransitionAnimationConfig transition
                        : cfg.directedTransitionAnimations.values()) {
                    if (transition == null) continue;
                    referencedFiles.add(transition.animationFile);
                }
            }
        }

        // Files already copied with the animations folder are copied again and overwrite the
        // identical copies.
        for (String relPath : referencedFiles) {
            copyRelativeFileIfExists(sourceFolder, targetFolder, relPath);
        }
    }

    private static void copyRelativeFileIfExists(Path sourceRoot, Path targetRoot, String relPathRaw)
            throws IOException {
        if (relPathRaw == null || relPathRaw.isBlank()) return;
        Path relPath;
        try {
            // Normalizing first lets "a/../b" through as "b", while "../b" keeps its ".." and is
            // rejected below.
            relPath = Path.of(relPathRaw).normalize();
        } catch (InvalidPathException ignored) {
            return;
        }
        // Only plain relative paths that stay inside the root are copied.
        if (relPath.isAbsolute()) return;
        // Any ".." left after normalizing would leave the root, so the file is skipped.
        for (Path part : relPath) {
            if ("..".equals(part.toString())) return;
        }

        Path source = sourceRoot.resolve(relPath);
        // Missing files and directories are skipped without error.
        if (!Files.isRegularFile(source)) return;
        Path target = targetRoot.resolve(relPath);
        Path parent = target.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
    }

    private static void copyDirectory(Path sourceDir, Path targetDir) throws IOException {
        try (Stream<Path> walk = Files.walk(sourceDir)) {
            // Entries are collected before copying starts, so files created under the target are
            // never visited even when it lies inside the source.
            for (Path source : walk.toList()) {
                // The relative path goes through a string so the target resolves it with its own
                // file system. The first entry is the source itself, which maps to the target
                // root.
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
     * Every public operation checks this first; a false result turns them into no-ops, empty
     * results or IOExceptions.
     */
    private static boolean isEnabled() {
        return true;
    }
}
