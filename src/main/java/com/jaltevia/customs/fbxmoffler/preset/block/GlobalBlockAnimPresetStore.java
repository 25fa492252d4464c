/*
 * Keeps global block animation templates on disk as one folder per template under the config
 * directory, each holding a pretty-printed config.json and an optional animations subtree. Most
 * public methods are synchronized and first call ensureLoaded, which creates the root folder once
 * and migrates the single-file legacy format. Templates pass through sanitizeTemplate on every
 * read and write, which trims keys and values, drops blank entries and builds new maps and config
 * objects. Folder names come from template names through sanitizeTemplateId, and when a template
 * is read its folder name replaces whatever id the JSON holds.
 */
package com.jaltevia.customs.fbxmoffler.preset.block;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jaltevia.customs.fbxmoffler.FBXMoffler;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Filesystem store for global block animation templates.
 *
 * Storage:
 * - .../config/fbxmoffler/global_anim_presets/block/<template_id>/config.json
 * - .../config/fbxmoffler/global_anim_presets/block/<template_id>/animations/**
 */
public final class GlobalBlockAnimPresetStore {

    /**
     * Gson shape of a template's config.json; field names are the JSON keys, so renaming a field
     * stops existing files from filling it.
     */
    public static final class Template {
        /**
         * Overwritten on every read by the sanitized folder name when that is non-empty, so the
         * folder, not this value, decides which template a file belongs to.
         */
        public String id = "";
        public String name = "Unnamed Template";

        /**
         * Keys are trimmed and blank keys dropped by the copy helpers; LinkedHashMap keeps
         * insertion order, so entries are written back in the order they were read.
         */
        public Map<String, String> stateAnimationFiles = new LinkedHashMap<>();
        public Map<String, List<String>> stateAnimationChains = new LinkedHashMap<>();
        public Map<String, BlockPresetConfig.TransitionConfig> stateTransitions = new LinkedHashMap<>();
        public Map<String, List<BlockPresetConfig.AnimationImportConfig>> stateAnimationChainConfigs = new LinkedHashMap<>();
        public Map<String, BlockPresetConfig.AnimationImportConfig> stateAnimationConfigs = new LinkedHashMap<>();
    }

    /**
     * Old single-file format, a JSON object with a templates array; read only by
     * migrateLegacyIfNeeded.
     */
    private static final class LegacyDataFile {
        public List<Template> templates = new ArrayList<>();
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static final String CONFIG_FILE = "config.json";
    private static final String ANIMATIONS_DIR = "animations";

    /**
     * Compared against the lowercased id; a match gets a trailing underscore, so "con" becomes
     * folder "con_", which Windows accepts as an ordinary name.
     */
    private static final Set<String> WINDOWS_RESERVED_NAMES = Set.of(
            "con", "prn", "aux", "nul",
            "com1", "com2", "com3", "com4", "com5", "com6", "com7", "com8", "com9",
            "lpt1", "lpt2", "lpt3", "lpt4", "lpt5", "lpt6", "lpt7", "lpt8", "lpt9"
    );

    /**
     * Each direct subdirectory of this path is one template, and its folder name is the template
     * id.
     */
    private static final Path ROOT = FabricLoader.getInstance().getConfigDir()
            .resolve("fbxmoffler")
            .resolve("global_anim_presets")
            .resolve("block");

    /**
     * After a migration this file is renamed with a .migrated suffix beside it.
     */
    private static final Path LEGACY_FILE = FabricLoader.getInstance().getConfigDir()
            .resolve("fbxmoffler")
            .resolve("global_anim_presets")
            .resolve("block_templates.json");

    /**
     * Set before layout and migration run, so a failure there is not retried, and the upsert and
     * nextTemplateId calls made during migration see it as true and do not start a second
     * migration.
     */
    private static boolean loaded = false;

    private GlobalBlockAnimPresetStore() {}

    public static synchronized void load() {
        if (loaded) return;
        // Must stay ahead of migrateLegacyIfNeeded, which calls back into methods that run
        // ensureLoaded.
        loaded = true;
        ensureLayout();
        migrateLegacyIfNeeded();
    }

    /**
     * Only triggers loading; upsert and renameTemplate already write config.json, so there is
     * nothing left to flush.
     */
    public static synchronized void save() {
        ensureLoaded();
        // Folder-based storage is persisted whenever templates are mutated.
    }

    /**
     * Builds fresh Template objects from disk on each call; a folder without config.json yields a
     * default template, and one whose JSON cannot be read is skipped.
     */
    public static synchronized List<Template> listTemplates() {
        ensureLoaded();
        List<Template> out = new ArrayList<>();
        if (!Files.isDirectory(ROOT)) return out;
        try (Stream<Path> stream = Files.list(ROOT)) {
            stream.filter(Files::isDirectory)
                    .sorted(Comparator.comparing(path -> path.getFileName().toString().toLowerCase(Locale.ROOT)))
                    .forEach(path -> {
                        Template t = readTemplateFromDir(path);
                        if (t != null) out.add(t);
                    });
        } catch (Exception e) {
            // Templates read before the failure stay in the returned list.
            FBXMoffler.LOGGER.warn("[FBXMoffler] Failed listing global block templates: {}", e.getMessage());
        }
        // The final order is by trimmed, lowercased name, then by id; the earlier folder-name sort
        // only matters for entries this comparison treats as equal.
        out.sort(Comparator
                .comparing((Template t) -> sanitizeName(t.name).toLowerCase(Locale.ROOT))
                .thenComparing(t -> t.id));
        return out;
    }

    /**
     * The id is sanitized first, so "My Door" looks up folder "my_door"; blank ids, missing
     * folders and unreadable configs all give an empty Optional.
     */
    public static synchronized Optional<Template> getTemplate(String templateId) {
        ensureLoaded();
        Path dir = resolveTemplateFolder(templateId);
        if (dir == null) return Optional.empty();
        Template t = readTemplateFromDir(dir);
        if (t == null) return Optional.empty();
        return Optional.of(copyTemplate(t));
    }

    public static synchronized String getTemplateDisplayName(String templateId) {
        // Returns an empty string when no template resolves, never null.
        return getTemplate(templateId).map(t -> t.name).orElse("");
    }

    /**
     * False when the folder does not resolve or when anything inside it survives deletion.
     */
    public static synchronized boolean deleteTemplate(String templateId) {
        ensureLoaded();
        Path dir = resolveTemplateFolder(templateId);
        if (dir == null) return false;
        return deleteRecursively(dir);
    }

    /**
     * The template's id changes because the folder moves to a fresh id derived from the new name,
     * e.g. "Big Door" becomes "big_door", or "big_door_2" when that folder exists; callers holding
     * the old id must switch to the new one.
     */
    public static synchronized boolean renameTemplate(String templateId, String newName) {
        ensureLoaded();
        Path oldDir = resolveTemplateFolder(templateId);
        if (oldDir == null) return false;
        String normalizedName = sanitizeName(newName);
        if (normalizedName.isEmpty()) return false;
        String newFolderId = nextTemplateId(normalizedName);
        Path newDir = ROOT.resolve(newFolderId);
        try {
            // No replace option is given, so the move fails if the target exists; nextTemplateId
            // picked a name that was free when it was called.
            Files.move(oldDir, newDir);

            // An unreadable config here is replaced by an empty template carrying only the new id
            // and name, so its maps are lost when it is written.
            Template t = readTemplateFromDir(newDir);
            if (t == null) t = new Template();
            t.id = newFolderId;
            t.name = normalizedName;
            writeTemplateToDir(newDir, t);
            return true;
        } catch (Exception e) {
            FBXMoffler.LOGGER.warn("[FBXMoffler] Failed renaming global block template '{}': {}", templateId, e.getMessage());
            return false;
        }
    }

    public static synchronized Template createTemplateFromPresetConfig(String desiredName,
                                                                       BlockPresetConfig presetConfig) {
        return createTemplateFromPresetConfig(desiredName, presetConfig, null);
    }

    /**
     * A blank desired name falls back to "Template", giving id "template" or the next free
     * "template_N".
     */
    public static synchronized Template createTemplateFromPresetConfig(String desiredName,
                                                                       BlockPresetConfig presetConfig,
                                                                       Path sourcePresetFolder) {
        ensureLoaded();
        Template template = buildTemplateFromPresetConfig(presetConfig);
        template.name = sanitizeName(desiredName);
        if (template.name.isEmpty()) {
            template.name = "Template";
        }
        template.id = nextTemplateId(template.name);
        // Must run before the animation copy, because replaceTemplateAnimationsFromFolder resolves
        // the folder and silently returns when it does not yet exist.
        upsert(template);

        if (sourcePresetFolder != null) {
            replaceTemplateAnimationsFromFolder(template.id, sourcePresetFolder);
        }
        return copyTemplate(template);
    }

    /**
     * Overwrites only config.json in the folder named by the sanitized id; any animations subtree
     * there is left untouched. Write failures are logged, not thrown.
     */
    public static synchronized void upsert(Template source) {
        ensureLoaded();
        Template sanitized = sanitizeTemplate(source);
        // An empty id gets a fresh one from the name, so an unnamed source still lands in its own
        // folder instead of the root.
        if (sanitized.id.isEmpty()) {
            sanitized.id = nextTemplateId(sanitized.name);
        }
        if (sanitized.name.isEmpty()) {
            sanitized.name = sanitized.id;
        }

        // The sanitized id has no slash or backslash and no leading or trailing dots, so it
        // resolves to a single folder directly under the root.
        Path dir = ROOT.resolve(sanitized.id);
        try {
            Files.createDirectories(dir);
            writeTemplateToDir(dir, sanitized);
        } catch (Exception e) {
            FBXMoffler.LOGGER.warn("[FBXMoffler] Failed writing global block template '{}': {}", sanitized.id, e.getMessage());
        }
    }

    /**
     * Probes the disk for a free folder name: "My Door" tries "my_door", then "my_door_2",
     * "my_door_3" and so on. Nothing is reserved, so the caller must create the folder before
     * asking again or the same id comes back.
     */
    public static synchronized String nextTemplateId(String seedName) {
        ensureLoaded();
        String base = sanitizeTemplateId(seedName);
        if (base.isEmpty()) base = "template";
        String candidate = base;
        int n = 2;
        while (Files.exists(ROOT.resolve(candidate))) {
            // Re-sanitizing keeps suffixed candidates in the same form, e.g. base "con_" plus "_2"
            // collapses to "con_2".
            candidate = sanitizeTemplateId(base + "_" + n++);
        }
        return candidate;
    }

    /**
     * Returns null for an id that sanitizes to empty or for a path that is not an existing
     * directory.
     */
    public static synchronized Path resolveTemplateFolder(String templateId) {
        ensureLoaded();
        String normalizedId = sanitizeTemplateId(templateId);
        if (normalizedId.isEmpty()) return null;
        Path dir = ROOT.resolve(normalizedId);
        if (!Files.isDirectory(dir)) return null;
        return dir;
    }

    /**
     * Replaces the template's animations wholesale rather than merging them.
     */
    public static synchronized void replaceTemplateAnimationsFromFolder(String templateId, Path sourceFolder) {
        ensureLoaded();
        Path targetTemplateDir = resolveTemplateFolder(templateId);
        if (targetTemplateDir == null || sourceFolder == null) return;

        Path sourceAnimations = sourceFolder.resolve(ANIMATIONS_DIR);
        Path targetAnimations = targetTemplateDir.resolve(ANIMATIONS_DIR);

        // Runs before the source check, so a source folder without an animations subdirectory
        // leaves the template with none at all.
        deleteRecursively(targetAnimations);
        if (!Files.isDirectory(sourceAnimations)) {
            return;
        }
        copyDirectory(sourceAnimations, targetAnimations);
    }

    /**
     * Touches no files and skips ensureLoaded; id and name keep their defaults for the caller to
     * set, and a null config yields empty maps.
     */
    public static synchronized Template buildTemplateFromPresetConfig(BlockPresetConfig presetConfig) {
        Template template = new Template();
        if (presetConfig == null) return template;

        template.stateAnimationFiles = copyStringMap(presetConfig.stateAnimationFiles);
        template.stateAnimationChains = copyStringListMap(presetConfig.stateAnimationChains);
        template.stateTransitions = copyTransitionMap(presetConfig.stateTransitions);
        template.stateAnimationChainConfigs = copyAnimationCfgChainMap(presetConfig.stateAnimationChainConfigs);
        template.stateAnimationConfigs = copyAnimationCfgMap(presetConfig.stateAnimationConfigs);
        return template;
    }

    /**
     * Returns null only for a missing directory or a config that cannot be read or parsed; a null
     * parse result is turned into a default template by sanitizeTemplate.
     */
    private static Template readTemplateFromDir(Path dir) {
        if (dir == null || !Files.isDirectory(dir)) return null;
        Path configPath = dir.resolve(CONFIG_FILE);

        Template t;
        if (!Files.exists(configPath)) {
            // Folder exists but config missing; recover lightly.
            t = new Template();
        } else {
            try (Reader reader = Files.newBufferedReader(configPath, StandardCharsets.UTF_8)) {
                t = GSON.fromJson(reader, Template.class);
            } catch (Exception e) {
                FBXMoffler.LOGGER.warn("[FBXMoffler] Failed reading block template config '{}': {}", configPath, e.getMessage());
                return null;
            }
        }

        t = sanitizeTemplate(t);

        // The folder name wins over the stored id, so a config copied into another folder takes
        // that folder's id.
        String folderId = sanitizeTemplateId(dir.getFileName().toString());
        if (!folderId.isEmpty()) t.id = folderId;
        if (t.name.isEmpty()) t.name = folderId;
        return t;
    }

    /**
     * Rewrites config.json in full with the whole template; I/O errors propagate to the caller,
     * which decides whether to log them.
     */
    private static void writeTemplateToDir(Path dir, Template template) throws IOException {
        if (dir == null || template == null) return;
        Files.createDirectories(dir);
        Path configPath = dir.resolve(CONFIG_FILE);
        try (Writer writer = Files.newBufferedWriter(configPath, StandardCharsets.UTF_8)) {
            GSON.toJson(template, writer);
        }
    }

    /**
     * A failure is only logged; listTemplates then returns an empty list because the root is not a
     * directory.
     */
    private static void ensureLayout() {
        try {
            Files.createDirectories(ROOT);
        } catch (Exception e) {
            FBXMoffler.LOGGER.warn("[FBXMoffler] Failed creating global block template folder: {}", e.getMessage());
        }
    }

    /**
     * Runs only when the legacy file exists and the root holds no subfolder yet. Each legacy entry
     * gets a fresh id from its sanitized name, so two entries named "Door" become "door" and
     * "door_2".
     */
    private static void migrateLegacyIfNeeded() {
        if (!Files.exists(LEGACY_FILE)) return;

        // Only migrate when new root appears empty.
        boolean hasNewData = false;
        // If listing fails, hasNewData stays false and migration goes ahead.
        try (Stream<Path> stream = Files.list(ROOT)) {
            hasNewData = stream.anyMatch(Files::isDirectory);
        } catch (Exception ignored) {}
        if (hasNewData) return;

        try (Reader reader = Files.newBufferedReader(LEGACY_FILE, StandardCharsets.UTF_8)) {
            LegacyDataFile legacy = GSON.fromJson(reader, LegacyDataFile.class);
            if (legacy != null && legacy.templates != null) {
                for (Template template : legacy.templates) {
                    Template sanitized = sanitizeTemplate(template);
                    sanitized.id = nextTemplateId(sanitized.name.isEmpty() ? sanitized.id : sanitized.name);
                    if (sanitized.name.isEmpty()) sanitized.name = sanitized.id;
                    upsert(sanitized);
                }
            }

            // Renaming the file keeps the next startup from migrating again; if the rename fails,
            // the folders just written already make the root non-empty.
            Path migrated = LEGACY_FILE.resolveSibling("block_templates.json.migrated");
            try {
                Files.move(LEGACY_FILE, migrated);
            } catch (Exception ignored) {}
            FBXMoffler.LOGGER.info("[FBXMoffler] Migrated legacy global block animation templates to folder layout.");
        } catch (Exception e) {
            FBXMoffler.LOGGER.warn("[FBXMoffler] Failed migrating legacy block global templates: {}", e.getMessage());
        }
    }

    /**
     * Reverse path order deletes children before their parents. Failures on single files are
     * skipped, and the result reports whether the path is gone. A missing path counts as deleted.
     */
    private static boolean deleteRecursively(Path path) {
        if (path == null || !Files.exists(path)) return true;
        try (Stream<Path> stream = Files.walk(path)) {
            stream.sorted(Comparator.reverseOrder()).forEach(p -> {
                try {
                    Files.deleteIfExists(p);
                } catch (Exception ignored) {}
            });
            return !Files.exists(path);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Files.walk yields the source itself first, whose relative path is empty, so the target
     * directory is created before any file is copied into it. Failures on single entries are
     * skipped and existing target files are replaced.
     */
    private static void copyDirectory(Path source, Path target) {
        if (source == null || target == null || !Files.isDirectory(source)) return;
        try (Stream<Path> stream = Files.walk(source)) {
            stream.forEach(src -> {
                try {
                    Path relative = source.relativize(src);
                    Path dst = target.resolve(relative);
                    if (Files.isDirectory(src)) {
                        Files.createDirectories(dst);
                    } else {
                        if (dst.getParent() != null) Files.createDirectories(dst.getParent());
                        Files.copy(src, dst, StandardCopyOption.REPLACE_EXISTING);
                    }
                } catch (Exception ignored) {}
            });
        } catch (Exception e) {
            FBXMoffler.LOGGER.warn("[FBXMoffler] Failed copying block animations directory: {}", e.getMessage());
        }
    }

    /**
     * Always returns a new object, never null; the name falls back from the trimmed name to the
     * sanitized id and then to "Template", so it is never empty.
     */
    private static Template sanitizeTemplate(Template source) {
        Template out = new Template();
        if (source == null) return out;

        out.id = sanitizeTemplateId(source.id);
        out.name = sanitizeName(source.name);
        if (out.name.isEmpty()) out.name = out.id.isEmpty() ? "Template" : out.id;

        out.stateAnimationFiles = copyStringMap(source.stateAnimationFiles);
        out.stateAnimationChains = copyStringListMap(source.stateAnimationChains);
        out.stateTransitions = copyTransitionMap(source.stateTransitions);
        out.stateAnimationChainConfigs = copyAnimationCfgChainMap(source.stateAnimationChainConfigs);
        out.stateAnimationConfigs = copyAnimationCfgMap(source.stateAnimationConfigs);
        return out;
    }

    private static Template copyTemplate(Template source) {
        return sanitizeTemplate(source);
    }

    /**
     * Drops entries whose key or value is null or blank after trimming, e.g. {" idle ": " a.fbx ",
     * "walk": " "} becomes {"idle": "a.fbx"}.
     */
    private static Map<String, String> copyStringMap(Map<String, String> source) {
        Map<String, String> out = new LinkedHashMap<>();
        if (source == null || source.isEmpty()) return out;
        for (Map.Entry<String, String> entry : source.entrySet()) {
            if (entry.getKey() == null) continue;
            String key = entry.getKey().trim();
            String value = entry.getValue() == null ? "" : entry.getValue().trim();
            if (key.isEmpty() || value.isEmpty()) continue;
            out.put(key, value);
        }
        return out;
    }

    /**
     * Null and blank items are removed from each list, and a key whose list ends up empty is
     * dropped entirely.
     */
    private static Map<String, List<String>> copyStringListMap(Map<String, List<String>> source) {
        Map<String, List<String>> out = new LinkedHashMap<>();
        if (source == null || source.isEmpty()) return out;
        for (Map.Entry<String, List<String>> entry : source.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null || entry.getValue().isEmpty()) continue;
            String key = entry.getKey().trim();
            if (key.isEmpty()) continue;
            List<String> values = new ArrayList<>();
            for (String raw : entry.getValue()) {
                if (raw == null) continue;
                String normalized = raw.trim();
                if (!normalized.isEmpty()) values.add(normalized);
            }
            if (!values.isEmpty()) out.put(key, values);
        }
        return out;
    }

    /**
     * Only mode, durationSeconds and blendExponent are carried over into a new TransitionConfig.
     */
    private static Map<String, BlockPresetConfig.TransitionConfig> copyTransitionMap(Map<String, BlockPresetConfig.TransitionConfig> source) {
        Map<String, BlockPresetConfig.TransitionConfig> out = new LinkedHashMap<>();
        if (source == null || source.isEmpty()) return out;
        for (Map.Entry<String, BlockPresetConfig.TransitionConfig> entry : source.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) continue;
            String key = entry.getKey().trim();
            if (key.isEmpty()) continue;
            BlockPresetConfig.TransitionConfig transition = new BlockPresetConfig.TransitionConfig();
            transition.mode = entry.getValue().mode;
            transition.durationSeconds = entry.getValue().durationSeconds;
            transition.blendExponent = entry.getValue().blendExponent;
            out.put(key, transition);
        }
        return out;
    }

    private static Map<String, List<BlockPresetConfig.AnimationImportConfig>> copyAnimationCfgChainMap(
            Map<String, List<BlockPresetConfig.AnimationImportConfig>> source) {
        Map<String, List<BlockPresetConfig.AnimationImportConfig>> out = new LinkedHashMap<>();
        if (source == null || source.isEmpty()) return out;
        for (Map.Entry<String, List<BlockPresetConfig.AnimationImportConfig>> entry : source.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null || entry.getValue().isEmpty()) continue;
            String key = entry.getKey().trim();
            if (key.isEmpty()) continue;
            List<BlockPresetConfig.AnimationImportConfig> chain = new ArrayList<>();
            // A null config in a chain becomes a default config rather than being dropped, so the
            // chain keeps its length and positions.
            for (BlockPresetConfig.AnimationImportConfig cfg : entry.getValue()) {
                chain.add(copyAnimationConfig(cfg));
            }
            if (!chain.isEmpty()) out.put(key, chain);
        }
        return out;
    }

    private static Map<String, BlockPresetConfig.AnimationImportConfig> copyAnimationCfgMap(
            Map<String, BlockPresetConfig.AnimationImportConfig> source) {
        Map<String, BlockPresetConfig.AnimationImportConfig> out = new LinkedHashMap<>();
        if (source == null || source.isEmpty()) return out;
        for (Map.Entry<String, BlockPresetConfig.AnimationImportConfig> entry : source.entrySet()) {
            if (entry.getKey() == null) continue;
            String key = entry.getKey().trim();
            if (key.isEmpty()) continue;
            // A null value is stored as a default config, so the key is kept.
            out.put(key, copyAnimationConfig(entry.getValue()));
        }
        return out;
    }

    /**
     * Copies exactly the fields listed below; a field not named here keeps the default of a new
     * AnimationImportConfig.
     */
    private static BlockPresetConfig.AnimationImportConfig copyAnimationConfig(
            BlockPresetConfig.AnimationImportConfig source) {
        BlockPresetConfig.AnimationImportConfig copy = new BlockPresetConfig.AnimationImportConfig();
        if (source == null) return copy;
        copy.overrideEnabled = source.overrideEnabled;
        copy.upAxis = source.upAxis;
        copy.rotationX = source.rotationX;
        copy.rotationY = source.rotationY;
        copy.rotationZ = source.rotationZ;
        copy.importPolicy = source.importPolicy;
        copy.manualScaleMultiplier = source.manualScaleMultiplier;
        copy.scale = source.scale;
        copy.lockInPlace = source.lockInPlace;
        copy.playRate = source.playRate;
        copy.reversed = source.reversed;
        copy.loopOnEnd = source.loopOnEnd;
        return copy;
    }

    private static String sanitizeName(String raw) {
        if (raw == null) return "";
        return raw.trim();
    }

    /**
     * Turns any text into a lowercase folder-safe id, e.g. " My:Door. " trims to "My:Door.",
     * becomes "My_Door." and then "My_Door" after the trailing dot is stripped, and ends as
     * "my_door".
     */
    private static String sanitizeTemplateId(String value) {
        String out = value == null ? "" : value.trim();
        // NFKC folds compatibility characters such as fullwidth letters into their plain forms
        // before filtering.
        out = Normalizer.normalize(out, Normalizer.Form.NFKC);
        out = out.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
        out = out.replaceAll("\\s+", "_");
        out = out.replaceAll("_+", "_");
        // Stripping dots at both ends reduces "." and ".." to empty, so an id can never name the
        // current or parent folder.
        out = out.replaceAll("^[_\\.]+|[_\\.]+$", "");
        out = out.toLowerCase(Locale.ROOT);
        if (out.isBlank()) out = "";
        if (!out.isEmpty() && WINDOWS_RESERVED_NAMES.contains(out.toLowerCase(Locale.ROOT))) {
            out = out + "_";
        }
        return out;
    }

    /**
     * Lets every entry point work without an explicit load call; reentry is possible because the
     * methods are synchronized on the same class lock.
     */
    private static void ensureLoaded() {
        if (!loaded) {
            load();
        }
    }
}
