/*
 * Keeps per-scope animation templates on disk under the config directory's global preset folder,
 * one folder per template holding a Gson-written config.json and an optional animations folder.
 * Public entry points are synchronized and most start with ensureLoaded, which on first use
 * creates the player, entity and item folders and imports the older single-file store once.
 * Nothing is cached in memory: each list or get reads the folders again, and every write goes
 * straight to disk. Folder names come from sanitizeTemplateId, and nextTemplateId adds _2, _3 and
 * so on until the name is free. Templates handed in or out pass through sanitizeTemplate, which
 * rebuilds them with trimmed keys and without null or blank entries.
 */
package com.jaltevia.customs.fbxmoffler.preset;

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

public final class GlobalModelAnimPresetStore {

    /**
     * key() is used both as the folder name under ROOT and as the lookup key in the legacy file's
     * templatesByScope map.
     */
    public enum Scope {
        PLAYER("player"),
        ENTITY("entity"),
        ITEM("item");

        private final String key;

        Scope(String key) {
            this.key = key;
        }

        public String key() {
            return key;
        }
    }

    /**
     * Shape of each config.json; because the class has a no-argument constructor, Gson keeps these
     * initial values for properties missing from the JSON, while explicit JSON nulls are repaired
     * later by sanitizeTemplate.
     */
    public static final class Template {
        /**
         * On read this is overwritten from the folder name, so the folder, not the stored value,
         * decides a template's id.
         */
        public String id = "";
        public String name = "Unnamed Template";
        public Map<String, String> stateAnimationFiles = new LinkedHashMap<>();
        public Map<String, List<String>> stateAnimationChains = new LinkedHashMap<>();
        public Map<String, ModelPresetConfig.TransitionConfig> stateTransitions = new LinkedHashMap<>();
        public Map<String, List<ModelPresetConfig.AnimationImportConfig>> stateAnimationChainConfigs = new LinkedHashMap<>();
        public Map<String, ModelPresetConfig.AnimationImportConfig> stateAnimationConfigs = new LinkedHashMap<>();
        public Map<String, ModelPresetConfig.DirectedTransitionAnimationConfig> directedTransitionAnimations = new LinkedHashMap<>();
        public Map<String, ModelPresetConfig.AdditiveStateConfig> additiveStateConfigs = new LinkedHashMap<>();
        public ModelPresetConfig.ItemHoldingConfig itemHolding = new ModelPresetConfig.ItemHoldingConfig();
    }

    /**
     * Shape of the older single JSON file, mapping a Scope key to that scope's list of templates.
     */
    private static final class LegacyDataFile {
        public Map<String, List<Template>> templatesByScope = new LinkedHashMap<>();
    }

    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .create();

    private static final String CONFIG_FILE = "config.json";
    private static final String ANIMATIONS_DIR = "animations";
    /**
     * Checked against the already lowercased id; a match gets a trailing underscore, so "COM1"
     * becomes "com1_", and that result maps to itself again because the strip step removes the
     * underscore before the check re-adds it.
     */
    private static final Set<String> WINDOWS_RESERVED_NAMES = Set.of(
            "con", "prn", "aux", "nul",
            "com1", "com2", "com3", "com4", "com5", "com6", "com7", "com8", "com9",
            "lpt1", "lpt2", "lpt3", "lpt4", "lpt5", "lpt6", "lpt7", "lpt8", "lpt9"
    );

    /**
     * Both paths are resolved once at class initialisation; the legacy file sits next to the
     * "model" folder rather than inside it.
     */
    private static final Path ROOT = FabricLoader.getInstance().getConfigDir().resolve("fbxmoffler").resolve("global_anim_presets").resolve("model");
    private static final Path LEGACY_FILE = FabricLoader.getInstance().getConfigDir().resolve("fbxmoffler").resolve("global_anim_presets").resolve("model_templates.json");

    /**
     * Never reset, so a failed layout creation or migration is not retried during the same run.
     */
    private static boolean loaded = false;

    private GlobalModelAnimPresetStore() {
    }

    public static synchronized void load() {
        if (loaded) return;
        // The flag is set before the work, because migration calls upsert and nextTemplateId,
        // which call ensureLoaded; with the flag already true those calls pass straight through
        // instead of recursing into load again.
        loaded = true;
        ensureLayout();
        migrateLegacyIfNeeded();
    }

    public static synchronized void save() {
        // Filesystem writes are immediate; this only makes sure the store is loaded.
        ensureLoaded();
    }

    /**
     * Reads every template folder in the scope fresh from disk; folders whose config.json cannot
     * be parsed are left out, and a listing failure is logged and returns whatever was read before
     * it.
     */
    public static synchronized List<Template> listTemplates(Scope scope) {
        ensureLoaded();
        List<Template> out = new ArrayList<>();
        Path scopeDir = scopeDir(scope);
        if (!Files.isDirectory(scopeDir)) return out;
        try (Stream<Path> stream = Files.list(scopeDir)) {
            // Plain files in the scope folder are ignored; only subdirectories count as templates.
            stream.filter(Files::isDirectory)
                    .sorted(Comparator.comparing(p -> p.getFileName().toString().toLowerCase(Locale.ROOT)))
                    .forEach(path -> {
                        Template template = readTemplateFromDir(path);
                        if (template != null) {
                            out.add(template);
                        }
                    });
        } catch (Exception e) {
            FBXMoffler.LOGGER.warn("[FBXMoffler] Failed listing global model templates for {}: {}", scope.key(), e.getMessage());
        }
        // This sort fixes the final order, by trimmed name ignoring case and then by id, so "Walk"
        // in folder walk_2 and "walk" in folder walk end up ordered walk, walk_2.
        out.sort(Comparator
                .comparing((Template t) -> (sanitizeName(t.name)).toLowerCase(Locale.ROOT))
                .thenComparing(t -> t.id));
        return out;
    }

    /**
     * The id goes through the same normalisation as folder names, so "My Walk" finds folder
     * my_walk; the result is a separate copy of what was read.
     */
    public static synchronized Optional<Template> getTemplate(Scope scope, String templateId) {
        ensureLoaded();
        Path dir = resolveTemplateFolder(scope, templateId);
        if (dir == null) return Optional.empty();
        Template template = readTemplateFromDir(dir);
        if (template == null) return Optional.empty();
        return Optional.of(copyTemplate(template));
    }

    /**
     * Gives an empty string when the template is missing or unreadable.
     */
    public static synchronized String getTemplateDisplayName(Scope scope, String templateId) {
        return getTemplate(scope, templateId).map(t -> t.name).orElse("");
    }

    /**
     * Also false when no folder matches templateId.
     */
    public static synchronized boolean deleteTemplate(Scope scope, String templateId) {
        ensureLoaded();
        Path dir = resolveTemplateFolder(scope, templateId);
        if (dir == null) return false;
        // The result is false if the folder could not be fully removed.
        return deleteRecursively(dir);
    }

    /**
     * The new folder id is chosen while the old folder still exists, so renaming walk to "Walk"
     * cannot reuse "walk" and moves the folder to walk_2; the animations folder moves with it
     * because the whole directory is moved.
     */
    public static synchronized boolean renameTemplate(Scope scope, String templateId, String newName) {
        ensureLoaded();
        Path oldDir = resolveTemplateFolder(scope, templateId);
        if (oldDir == null) return false;

        String normalizedName = sanitizeName(newName);
        if (normalizedName.isEmpty()) return false;

        String newFolderId = nextTemplateId(scope, normalizedName);
        Path newDir = scopeDir(scope).resolve(newFolderId);
        try {
            // If rewriting config.json fails after this move, the folder keeps its new name while
            // the method returns false.
            Files.move(oldDir, newDir);
            Template template = readTemplateFromDir(newDir);
            // Only a config.json that failed to parse gives null here; it is then replaced by a
            // default template, so the stored animation settings are reset to defaults.
            if (template == null) {
                template = new Template();
            }
            template.id = newFolderId;
            template.name = normalizedName;
            writeTemplateToDir(newDir, template);
            return true;
        } catch (Exception e) {
            FBXMoffler.LOGGER.warn("[FBXMoffler] Failed renaming global model template '{}': {}", templateId, e.getMessage());
            return false;
        }
    }

    /**
     * Same as the four-argument form without copying any animation files.
     */
    public static synchronized Template createTemplateFromPresetConfig(Scope scope, String desiredName, ModelPresetConfig presetConfig) {
        return createTemplateFromPresetConfig(scope, desiredName, presetConfig, null);
    }

    /**
     * Builds a template from the preset, names it, gives it a free folder id, writes its config,
     * and then optionally copies the preset's animations folder into it; the returned copy carries
     * the chosen id.
     */
    public static synchronized Template createTemplateFromPresetConfig(Scope scope,
                                                                       String desiredName,
                                                                       ModelPresetConfig presetConfig,
                                                                       Path sourcePresetFolder) {
        ensureLoaded();
        Template template = buildTemplateFromPresetConfig(presetConfig);
        template.name = sanitizeName(desiredName);
        // A blank desired name falls back to "Template", whose id is then "template", or
        // "template_2" if that folder exists.
        if (template.name.isEmpty()) {
            template.name = "Template";
        }
        template.id = nextTemplateId(scope, template.name);
        upsert(scope, template);
        if (sourcePresetFolder != null) {
            replaceTemplateAnimationsFromFolder(scope, template.id, sourcePresetFolder);
        }
        return copyTemplate(template);
    }

    /**
     * Writes config.json into the folder named by the template id, replacing any existing config
     * with that id and leaving its animations folder alone; write failures are logged, not thrown.
     */
    public static synchronized void upsert(Scope scope, Template source) {
        ensureLoaded();
        Template sanitized = sanitizeTemplate(source);
        // A template without an id gets an unused folder, so it never overwrites an existing
        // template.
        if (sanitized.id.isEmpty()) {
            sanitized.id = nextTemplateId(scope, sanitized.name);
        }
        if (sanitized.name.isEmpty()) {
            sanitized.name = sanitized.id;
        }
        Path dir = scopeDir(scope).resolve(sanitized.id);
        try {
            Files.createDirectories(dir);
            writeTemplateToDir(dir, sanitized);
        } catch (Exception e) {
            FBXMoffler.LOGGER.warn("[FBXMoffler] Failed writing global model template '{}': {}", sanitized.id, e.getMessage());
        }
    }

    /**
     * Sanitizes the seed and adds an increasing suffix until no file or folder of that name exists
     * in the scope, for example "My Walk" gives my_walk, then my_walk_2, my_walk_3; it only checks
     * and creates nothing.
     */
    public static synchronized String nextTemplateId(Scope scope, String seedName) {
        ensureLoaded();
        String base = sanitizeTemplateId(seedName);
        if (base.isEmpty()) {
            base = "template";
        }

        String candidate = base;
        int n = 2;
        Path scopeDir = scopeDir(scope);
        while (Files.exists(scopeDir.resolve(candidate))) {
            candidate = sanitizeTemplateId(base + "_" + (n++));
        }
        return candidate;
    }

    /**
     * Returns null rather than throwing when the id sanitizes to empty or no folder exists; ".."
     * for example loses its dots in sanitizeTemplateId and becomes empty.
     */
    public static synchronized Path resolveTemplateFolder(Scope scope, String templateId) {
        ensureLoaded();
        String normalizedId = sanitizeTemplateId(templateId);
        if (normalizedId.isEmpty()) return null;

        Path dir = scopeDir(scope).resolve(normalizedId);
        if (!Files.isDirectory(dir)) {
            return null;
        }
        return dir;
    }

    /**
     * Replaces the template's animations folder with a copy of sourceFolder/animations; nothing
     * happens when the template or source folder is missing.
     */
    public static synchronized void replaceTemplateAnimationsFromFolder(Scope scope, String templateId, Path sourceFolder) {
        ensureLoaded();
        Path targetTemplateDir = resolveTemplateFolder(scope, templateId);
        if (targetTemplateDir == null || sourceFolder == null) {
            return;
        }
        Path sourceAnimations = sourceFolder.resolve(ANIMATIONS_DIR);
        Path targetAnimations = targetTemplateDir.resolve(ANIMATIONS_DIR);

        // Deletion happens before the source check, so a source without an animations folder
        // leaves the template with none at all.
        deleteRecursively(targetAnimations);
        if (!Files.isDirectory(sourceAnimations)) {
            return;
        }
        copyDirectory(sourceAnimations, targetAnimations);
    }

    /**
     * Copies only the animation and item-holding settings, leaving id and name at their defaults
     * for the caller to set; a null preset yields an all-default template, and this method touches
     * no files.
     */
    public static synchronized Template buildTemplateFromPresetConfig(ModelPresetConfig presetConfig) {
        Template template = new Template();
        if (presetConfig == null) {
            return template;
        }

        template.stateAnimationFiles = copyStringMap(presetConfig.stateAnimationFiles);
        template.stateAnimationChains = copyStringListMap(presetConfig.stateAnimationChains);
        template.stateTransitions = copyTransitionMap(presetConfig.stateTransitions);
        template.stateAnimationChainConfigs = copyAnimationCfgChainMap(presetConfig.stateAnimationChainConfigs);
        template.stateAnimationConfigs = copyAnimationCfgMap(presetConfig.stateAnimationConfigs);
        template.directedTransitionAnimations = copyDirectedTransitions(presetConfig.directedTransitionAnimations);
        template.additiveStateConfigs = copyAdditives(presetConfig.additiveStateConfigs);
        template.itemHolding = copyItemHoldingConfig(presetConfig.itemHolding);
        return template;
    }

    /**
     * Gives null when the folder is missing or config.json cannot be read or parsed; a folder
     * without config.json yields a default template.
     */
    private static Template readTemplateFromDir(Path dir) {
        if (dir == null || !Files.isDirectory(dir)) {
            return null;
        }
        Path configPath = dir.resolve(CONFIG_FILE);
        Template template;
        if (!Files.exists(configPath)) {
            template = new Template();
        } else {
            try (Reader reader = Files.newBufferedReader(configPath, StandardCharsets.UTF_8)) {
                template = GSON.fromJson(reader, Template.class);
            } catch (Exception e) {
                FBXMoffler.LOGGER.warn("[FBXMoffler] Failed reading template config '{}': {}", configPath, e.getMessage());
                return null;
            }
        }

        // Sanitizing also covers Gson returning null for an empty file and null collections from
        // explicit JSON nulls.
        template = sanitizeTemplate(template);
        // The folder name wins over the id stored in JSON, so a folder copied or renamed by hand
        // is listed under its folder name.
        String folderId = sanitizeTemplateId(dir.getFileName().toString());
        if (!folderId.isEmpty()) {
            template.id = folderId;
        }
        if (template.name.isEmpty()) {
            template.name = folderId;
        }
        return template;
    }

    /**
     * Overwrites config.json in place; IO errors reach the caller, which logs them.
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
     * Creates ROOT and one folder per scope; a failure is logged and later reads simply find no
     * folders.
     */
    private static void ensureLayout() {
        try {
            Files.createDirectories(ROOT);
            for (Scope scope : Scope.values()) {
                Files.createDirectories(scopeDir(scope));
            }
        } catch (Exception e) {
            FBXMoffler.LOGGER.warn("[FBXMoffler] Failed creating global model template folders: {}", e.getMessage());
        }
    }

    /**
     * Imports the legacy file only when it exists and no scope folder already holds a template
     * folder, so data in the new layout is never mixed with an import.
     */
    private static void migrateLegacyIfNeeded() {
        if (!Files.exists(LEGACY_FILE)) return;

        boolean hasNewData = false;
        for (Scope scope : Scope.values()) {
            try {
                try (Stream<Path> stream = Files.list(scopeDir(scope))) {
                    if (stream.anyMatch(Files::isDirectory)) {
                        hasNewData = true;
                        break;
                    }
                }
            } catch (Exception ignored) {
            }
        }
        if (hasNewData) return;

        try (Reader reader = Files.newBufferedReader(LEGACY_FILE, StandardCharsets.UTF_8)) {
            LegacyDataFile legacy = GSON.fromJson(reader, LegacyDataFile.class);
            if (legacy != null && legacy.templatesByScope != null) {
                for (Scope scope : Scope.values()) {
                    List<Template> templates = legacy.templatesByScope.get(scope.key());
                    if (templates == null || templates.isEmpty()) continue;
                    for (Template template : templates) {
                        Template sanitized = sanitizeTemplate(template);
                        // Ids are regenerated from the name, falling back to the old id, so two
                        // legacy templates both named "Run" become run and run_2.
                        sanitized.id = nextTemplateId(scope, sanitized.name.isEmpty() ? sanitized.id : sanitized.name);
                        if (sanitized.name.isEmpty()) {
                            sanitized.name = sanitized.id;
                        }
                        upsert(scope, sanitized);
                    }
                }
            }

            Path migrated = LEGACY_FILE.resolveSibling("model_templates.json.migrated");
            try {
                // Renaming stops a second import; if the rename fails, the folders written above
                // make hasNewData true on the next start, which also skips the import, provided at
                // least one template was written.
                Files.move(LEGACY_FILE, migrated);
            } catch (Exception ignored) {
            }
            FBXMoffler.LOGGER.info("[FBXMoffler] Migrated legacy global model animation templates to folder layout.");
        } catch (Exception e) {
            FBXMoffler.LOGGER.warn("[FBXMoffler] Failed migrating legacy model global templates: {}", e.getMessage());
        }
    }

    /**
     * A null scope is treated as PLAYER.
     */
    private static Path scopeDir(Scope scope) {
        Scope safeScope = scope == null ? Scope.PLAYER : scope;
        return ROOT.resolve(safeScope.key());
    }

    /**
     * A null or already missing path counts as deleted and returns true.
     */
    private static boolean deleteRecursively(Path path) {
        if (path == null || !Files.exists(path)) return true;
        try (Stream<Path> stream = Files.walk(path)) {
            // Reverse path order puts each child before its parent, so directories are empty when
            // deleted. Individual failures are skipped, and the result reports whether the path is gone.
            stream.sorted(Comparator.reverseOrder()).forEach(p -> {
                try {
                    Files.deleteIfExists(p);
                } catch (Exception ignored) {
                }
            });
            return !Files.exists(path);
        } catch (Exception e) {
            // A failure to walk the tree reports the path as not removed.
            return false;
        }
    }

    /**
     * Copies the tree below source into target, overwriting existing files; the first walked path
     * is source itself, whose empty relative path maps to target, so target is created first.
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
                        if (dst.getParent() != null) {
                            Files.createDirectories(dst.getParent());
                        }
                        Files.copy(src, dst, StandardCopyOption.REPLACE_EXISTING);
                    }
                } catch (Exception ignored) {
                }
            });
        } catch (Exception e) {
            FBXMoffler.LOGGER.warn("[FBXMoffler] Failed copying animations directory: {}", e.getMessage());
        }
    }

    /**
     * Builds a new Template from source instead of editing it, so the maps and lists in the result
     * are new objects and later edits do not reach source.
     */
    private static Template sanitizeTemplate(Template source) {
        Template out = new Template();
        if (source == null) return out;

        out.id = sanitizeTemplateId(source.id);
        out.name = sanitizeName(source.name);
        // A blank name falls back to the sanitized id, or to "Template" when the id is blank too.
        if (out.name.isEmpty()) {
            out.name = out.id.isEmpty() ? "Template" : out.id;
        }
        out.stateAnimationFiles = copyStringMap(source.stateAnimationFiles);
        out.stateAnimationChains = copyStringListMap(source.stateAnimationChains);
        out.stateTransitions = copyTransitionMap(source.stateTransitions);
        out.stateAnimationChainConfigs = copyAnimationCfgChainMap(source.stateAnimationChainConfigs);
        out.stateAnimationConfigs = copyAnimationCfgMap(source.stateAnimationConfigs);
        out.directedTransitionAnimations = copyDirectedTransitions(source.directedTransitionAnimations);
        out.additiveStateConfigs = copyAdditives(source.additiveStateConfigs);
        out.itemHolding = copyItemHoldingConfig(source.itemHolding);
        return out;
    }

    /**
     * Callers get the same trimmed and filtered form that sanitizeTemplate produces.
     */
    private static Template copyTemplate(Template source) {
        return sanitizeTemplate(source);
    }

    /**
     * Trims keys and values and drops null or blank ones, so {" idle ": " a.fbx ", "walk": " "}
     * becomes {"idle": "a.fbx"}; keys equal after trimming collapse, the later value winning at
     * the earlier position.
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
     * Trims each entry, drops null or blank ones, and removes a state whose list ends up empty.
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
                if (!normalized.isEmpty()) {
                    values.add(normalized);
                }
            }
            if (!values.isEmpty()) {
                out.put(key, values);
            }
        }
        return out;
    }

    /**
     * Entries with a null value are dropped here, unlike copyAnimationCfgMap, which keeps them as
     * defaults; only the three fields set below are carried over.
     */
    private static Map<String, ModelPresetConfig.TransitionConfig> copyTransitionMap(Map<String, ModelPresetConfig.TransitionConfig> source) {
        Map<String, ModelPresetConfig.TransitionConfig> out = new LinkedHashMap<>();
        if (source == null || source.isEmpty()) return out;
        for (Map.Entry<String, ModelPresetConfig.TransitionConfig> entry : source.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) continue;
            String key = entry.getKey().trim();
            if (key.isEmpty()) continue;
            ModelPresetConfig.TransitionConfig transition = new ModelPresetConfig.TransitionConfig();
            transition.mode = entry.getValue().mode;
            transition.durationSeconds = entry.getValue().durationSeconds;
            transition.blendExponent = entry.getValue().blendExponent;
            out.put(key, transition);
        }
        return out;
    }

    /**
     * Null elements become default configs, so a chain keeps its length and order.
     */
    private static Map<String, List<ModelPresetConfig.AnimationImportConfig>> copyAnimationCfgChainMap(Map<String, List<ModelPresetConfig.AnimationImportConfig>> source) {
        Map<String, List<ModelPresetConfig.AnimationImportConfig>> out = new LinkedHashMap<>();
        if (source == null || source.isEmpty()) return out;
        for (Map.Entry<String, List<ModelPresetConfig.AnimationImportConfig>> entry : source.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null || entry.getValue().isEmpty()) continue;
            String key = entry.getKey().trim();
            if (key.isEmpty()) continue;
            List<ModelPresetConfig.AnimationImportConfig> chain = new ArrayList<>();
            for (ModelPresetConfig.AnimationImportConfig cfg : entry.getValue()) {
                chain.add(copyAnimationConfig(cfg));
            }
            if (!chain.isEmpty()) {
                out.put(key, chain);
            }
        }
        return out;
    }

    /**
     * A null value is kept as a default config instead of being removed.
     */
    private static Map<String, ModelPresetConfig.AnimationImportConfig> copyAnimationCfgMap(Map<String, ModelPresetConfig.AnimationImportConfig> source) {
        Map<String, ModelPresetConfig.AnimationImportConfig> out = new LinkedHashMap<>();
        if (source == null || source.isEmpty()) return out;
        for (Map.Entry<String, ModelPresetConfig.AnimationImportConfig> entry : source.entrySet()) {
            if (entry.getKey() == null) continue;
            String key = entry.getKey().trim();
            if (key.isEmpty()) continue;
            out.put(key, copyAnimationConfig(entry.getValue()));
        }
        return out;
    }

    /**
     * Keys are trimmed but fromState, toState and animationFile are copied exactly as stored.
     */
    private static Map<String, ModelPresetConfig.DirectedTransitionAnimationConfig> copyDirectedTransitions(Map<String, ModelPresetConfig.DirectedTransitionAnimationConfig> source) {
        Map<String, ModelPresetConfig.DirectedTransitionAnimationConfig> out = new LinkedHashMap<>();
        if (source == null || source.isEmpty()) return out;
        for (Map.Entry<String, ModelPresetConfig.DirectedTransitionAnimationConfig> entry : source.entrySet()) {
            if (entry.getValue() == null) continue;
            String key = entry.getKey() == null ? "" : entry.getKey().trim();
            if (key.isEmpty()) continue;
            ModelPresetConfig.DirectedTransitionAnimationConfig copy = new ModelPresetConfig.DirectedTransitionAnimationConfig();
            copy.fromState = entry.getValue().fromState;
            copy.toState = entry.getValue().toState;
            copy.animationFile = entry.getValue().animationFile;
            copy.animationConfig = copyAnimationConfig(entry.getValue().animationConfig);
            copy.exitMode = entry.getValue().exitMode;
            copy.exitNormalizedTime = entry.getValue().exitNormalizedTime;
            out.put(key, copy);
        }
        return out;
    }

    /**
     * A null value becomes a default additive state rather than being dropped.
     */
    private static Map<String, ModelPresetConfig.AdditiveStateConfig> copyAdditives(Map<String, ModelPresetConfig.AdditiveStateConfig> source) {
        Map<String, ModelPresetConfig.AdditiveStateConfig> out = new LinkedHashMap<>();
        if (source == null || source.isEmpty()) return out;
        for (Map.Entry<String, ModelPresetConfig.AdditiveStateConfig> entry : source.entrySet()) {
            if (entry.getKey() == null) continue;
            String key = entry.getKey().trim();
            if (key.isEmpty()) continue;
            out.put(key, copyAdditiveState(entry.getValue()));
        }
        return out;
    }

    /**
     * Copies field by field; any field not named here is left at its default in every copy, so a
     * field added to AnimationImportConfig must be added here or it is lost on save.
     */
    private static ModelPresetConfig.AnimationImportConfig copyAnimationConfig(ModelPresetConfig.AnimationImportConfig source) {
        ModelPresetConfig.AnimationImportConfig copy = new ModelPresetConfig.AnimationImportConfig();
        if (source == null) return copy;
        copy.overrideEnabled = source.overrideEnabled;
        copy.axisPreset = source.axisPreset;
        copy.upAxis = source.upAxis;
        copy.rotationX = source.rotationX;
        copy.rotationY = source.rotationY;
        copy.rotationZ = source.rotationZ;
        copy.overrideSpace = source.overrideSpace;
        copy.bindPoseCompensation = source.bindPoseCompensation;
        copy.importPolicy = source.importPolicy;
        copy.manualScaleMultiplier = source.manualScaleMultiplier;
        copy.scale = source.scale;
        copy.translationMultiplierX = source.translationMultiplierX;
        copy.translationMultiplierY = source.translationMultiplierY;
        copy.translationMultiplierZ = source.translationMultiplierZ;
        copy.scaleMultiplierX = source.scaleMultiplierX;
        copy.scaleMultiplierY = source.scaleMultiplierY;
        copy.scaleMultiplierZ = source.scaleMultiplierZ;
        copy.ignoreScaleKeys = source.ignoreScaleKeys;
        copy.rootMotionBone = source.rootMotionBone;
        copy.rootMotionMultiplierX = source.rootMotionMultiplierX;
        copy.rootMotionMultiplierY = source.rootMotionMultiplierY;
        copy.rootMotionMultiplierZ = source.rootMotionMultiplierZ;
        copy.lockInPlace = source.lockInPlace;
        copy.playRate = source.playRate;
        copy.reversed = source.reversed;
        copy.loopOnEnd = source.loopOnEnd;
        // The bone list and bone map are copied into new collections, with null turned into empty.
        copy.blockedBones = source.blockedBones == null ? new ArrayList<>() : new ArrayList<>(source.blockedBones);
        copy.retargetEnabled = source.retargetEnabled;
        copy.retargetBoneMap = source.retargetBoneMap == null ? new LinkedHashMap<>() : new LinkedHashMap<>(source.retargetBoneMap);
        return copy;
    }

    private static ModelPresetConfig.AdditiveStateConfig copyAdditiveState(ModelPresetConfig.AdditiveStateConfig source) {
        ModelPresetConfig.AdditiveStateConfig copy = new ModelPresetConfig.AdditiveStateConfig();
        if (source == null) return copy;
        copy.allowedMainStates = source.allowedMainStates == null ? new ArrayList<>() : new ArrayList<>(source.allowedMainStates);
        copy.layers = new ArrayList<>();
        if (source.layers != null) {
            // A null layer becomes a default layer, so the layer count and order are kept.
            for (ModelPresetConfig.AdditiveLayerConfig layer : source.layers) {
                ModelPresetConfig.AdditiveLayerConfig layerCopy = new ModelPresetConfig.AdditiveLayerConfig();
                if (layer != null) {
                    layerCopy.boneRoot = layer.boneRoot;
                    layerCopy.weight = layer.weight;
                    layerCopy.maxDepth = layer.maxDepth;
                    layerCopy.priority = layer.priority;
                }
                copy.layers.add(layerCopy);
            }
        }
        copy.entryTransition = copyTransition(source.entryTransition);
        copy.exitTransition = copyTransition(source.exitTransition);
        return copy;
    }

    /**
     * A null transition becomes a default one, so entry and exit transitions are never null in
     * copies.
     */
    private static ModelPresetConfig.TransitionConfig copyTransition(ModelPresetConfig.TransitionConfig source) {
        ModelPresetConfig.TransitionConfig copy = new ModelPresetConfig.TransitionConfig();
        if (source == null) return copy;
        copy.mode = source.mode;
        copy.durationSeconds = source.durationSeconds;
        copy.blendExponent = source.blendExponent;
        return copy;
    }

    /**
     * Null bone names become empty strings; the override and attachment lists are rebuilt below.
     */
    private static ModelPresetConfig.ItemHoldingConfig copyItemHoldingConfig(ModelPresetConfig.ItemHoldingConfig source) {
        ModelPresetConfig.ItemHoldingConfig copy = new ModelPresetConfig.ItemHoldingConfig();
        if (source == null) return copy;

        copy.showHandItems = source.showHandItems;
        copy.mainHandBone = source.mainHandBone == null ? "" : source.mainHandBone;
        copy.offHandBone = source.offHandBone == null ? "" : source.offHandBone;

        copy.itemScaleMultiplier = source.itemScaleMultiplier;
        copy.itemScaleX = source.itemScaleX;
        copy.itemScaleY = source.itemScaleY;
        copy.itemScaleZ = source.itemScaleZ;

        copy.mainHandRotX = source.mainHandRotX;
        copy.mainHandRotY = source.mainHandRotY;
        copy.mainHandRotZ = source.mainHandRotZ;
        copy.offHandRotX = source.offHandRotX;
        copy.offHandRotY = source.offHandRotY;
        copy.offHandRotZ = source.offHandRotZ;

        copy.itemOverrides = copyItemHandOverrides(source.itemOverrides);
        copy.attachments = copyItemAttachments(source.attachments);
        return copy;
    }

    /**
     * Null rows are dropped, and a row without a mode defaults to TYPE.
     */
    private static List<ModelPresetConfig.ItemHandOverrideConfig> copyItemHandOverrides(List<ModelPresetConfig.ItemHandOverrideConfig> source) {
        List<ModelPresetConfig.ItemHandOverrideConfig> out = new ArrayList<>();
        if (source == null || source.isEmpty()) return out;
        for (ModelPresetConfig.ItemHandOverrideConfig row : source) {
            if (row == null) continue;
            ModelPresetConfig.ItemHandOverrideConfig copy = new ModelPresetConfig.ItemHandOverrideConfig();
            copy.mode = row.mode == null ? ModelPresetConfig.ItemHandOverrideMode.TYPE : row.mode;
            copy.selector = row.selector == null ? "" : row.selector;
            copy.scaleX = row.scaleX;
            copy.scaleY = row.scaleY;
            copy.scaleZ = row.scaleZ;
            copy.rotX = row.rotX;
            copy.rotY = row.rotY;
            copy.rotZ = row.rotZ;
            out.add(copy);
        }
        return out;
    }

    /**
     * Null rows are dropped and null strings become empty strings.
     */
    private static List<ModelPresetConfig.ItemAttachmentBindingConfig> copyItemAttachments(List<ModelPresetConfig.ItemAttachmentBindingConfig> source) {
        List<ModelPresetConfig.ItemAttachmentBindingConfig> out = new ArrayList<>();
        if (source == null || source.isEmpty()) return out;
        for (ModelPresetConfig.ItemAttachmentBindingConfig row : source) {
            if (row == null) continue;
            ModelPresetConfig.ItemAttachmentBindingConfig copy = new ModelPresetConfig.ItemAttachmentBindingConfig();
            copy.itemPresetId = row.itemPresetId == null ? "" : row.itemPresetId;
            copy.targetBone = row.targetBone == null ? "" : row.targetBone;
            copy.onState = row.onState == null ? "" : row.onState;
            out.add(copy);
        }
        return out;
    }

    /**
     * Display names are only trimmed; case, spaces and any characters are kept, unlike ids.
     */
    private static String sanitizeName(String raw) {
        if (raw == null) return "";
        return raw.trim();
    }

    /**
     * Turns any text into a folder-name id: for example " My:Walk  Cycle. " trims, ':' becomes
     * '_', the space run becomes '_', and the trailing '.' is stripped, giving "my_walk_cycle".
     */
    private static String sanitizeTemplateId(String value) {
        String out = value == null ? "" : value.trim();
        // NFKC folds compatibility forms, such as full-width letters and punctuation, to their
        // plain forms before the character filter runs.
        out = Normalizer.normalize(out, Normalizer.Form.NFKC);
        out = out.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
        out = out.replaceAll("\\s+", "_");
        // Repeated underscores collapse to one, and leading or trailing dots and underscores are
        // removed, so "__a..b__" becomes "a..b".
        out = out.replaceAll("_+", "_").replaceAll("^[_\\.]+|[_\\.]+$", "");
        out = out.toLowerCase(Locale.ROOT);
        if (out.isBlank()) {
            out = "";
        }
        if (!out.isEmpty() && WINDOWS_RESERVED_NAMES.contains(out.toLowerCase(Locale.ROOT))) {
            out = out + "_";
        }
        return out;
    }

    /**
     * Every public path into the store goes through here or load, so the folders and the migration
     * are in place before the first read or write.
     */
    private static void ensureLoaded() {
        if (!loaded) {
            load();
        }
    }
}
