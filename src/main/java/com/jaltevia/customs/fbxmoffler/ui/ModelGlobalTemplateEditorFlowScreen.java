/*
 * Runs a global animation template through the preset editor by staging it as a temporary model
 * preset on disk. On the first init it builds a config from the target preset or a blank one,
 * replaces its animation fields with deep copies of the template's, and writes it as preset.json
 * next to a copy of the template's animations folder. It then loads that folder and opens the
 * mapping screen with this screen as parent. When the editor returns here and init runs again,
 * edits are written back to the template store, the staging folder is deleted and the return
 * screen shown.
 */
package com.jaltevia.customs.fbxmoffler.ui;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.jaltevia.customs.fbxmoffler.FBXMoffler;
import com.jaltevia.customs.fbxmoffler.preset.GlobalModelAnimPresetStore;
import com.jaltevia.customs.fbxmoffler.preset.ModelPreset;
import com.jaltevia.customs.fbxmoffler.preset.ModelPresetConfig;

import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class ModelGlobalTemplateEditorFlowScreen extends Screen {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Screen returnScreen;
    private final GlobalModelAnimPresetStore.Scope scope;
    private final String templateId;
    private final String templateName;
    private final ModelPreset targetPreset;

    /**
     * Tells the first init (prepare and open the editor) apart from any later init, which is
     * treated as the editor having come back.
     */
    private boolean launchedEditor = false;
    /**
     * Staging folder shared by prepare, sync and cleanup; set to null once deleted or when it must
     * be kept after a failed sync.
     */
    private Path tempFolder;
    /**
     * Preset loaded from the staging folder; the editor mutates it and sync reads its config back.
     */
    private ModelPreset tempPreset;

    public ModelGlobalTemplateEditorFlowScreen(Screen returnScreen,
                                               GlobalModelAnimPresetStore.Scope scope,
                                               String templateId,
                                               String templateName,
                                               ModelPreset targetPreset) {
        super(Component.literal("Global Template Editor"));
        this.returnScreen = returnScreen;
        // A null scope falls back to PLAYER, and a null id or name becomes empty. The id is
        // trimmed and lowercased, so " Walk " becomes "walk"; an empty id makes prepareTempPreset
        // fail at once.
        this.scope = scope == null ? GlobalModelAnimPresetStore.Scope.PLAYER : scope;
        this.templateId = templateId == null ? "" : templateId.trim().toLowerCase(Locale.ROOT);
        this.templateName = templateName == null ? "" : templateName.trim();
        this.targetPreset = targetPreset;
    }

    @Override
    protected void init() {
        if (!launchedEditor) {
            launchedEditor = true;
            // On failure any partly written staging folder is deleted before going back, so no
            // editor is ever opened over an incomplete preset.
            if (!prepareTempPreset()) {
                cleanupTempFolder();
                if (minecraft != null) minecraft.gui.setScreen(returnScreen);
                return;
            }

            openEditorScreen();
            return;
        }

        // If editor closes and it comes back here, persist and return to parent.
        syncBackToGlobalTemplate();
        // Cleanup runs whether or not the sync succeeded; after a failed sync tempFolder is null,
        // so nothing is deleted.
        cleanupTempFolder();
        if (minecraft != null) minecraft.gui.setScreen(returnScreen);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        context.centeredText(this.font, "Preparing global template editor...", width / 2, height / 2, 0xFFFFFFFF);
    }

    private boolean prepareTempPreset() {
        // Both a blank id and an unknown template abort before anything is written to disk.
        if (templateId.isBlank()) return false;

        GlobalModelAnimPresetStore.Template template = GlobalModelAnimPresetStore.getTemplate(scope, templateId).orElse(null);
        if (template == null) return false;

        try {
            Path editorRoot = FabricLoader.getInstance().getConfigDir()
                    .resolve("fbxmoffler")
                    .resolve("global_anim_presets")
                    .resolve("_editor")
                    .resolve("model")
                    .resolve(scope.key());
            Files.createDirectories(editorRoot);
            // The suffix is System.nanoTime() in unsigned base 36, keeping folders for the same
            // template apart; for id "run" and a nanoTime of 1295 the folder is "run_zz".
            tempFolder = editorRoot.resolve(templateId + "_" + Long.toUnsignedString(System.nanoTime(), 36));
            Files.createDirectories(tempFolder);

            // The clone is a JSON round trip, so editing the staged config never changes the
            // target preset's own config object.
            ModelPresetConfig cfg = targetPreset == null ? new ModelPresetConfig() : cloneConfig(targetPreset.config);
            applyTemplateAnimationsToConfig(cfg, template);
            // The staged config carries no template link, an id built from the template id, and
            // the template's name, or "Global Template" when that name is blank.
            cfg.globalAnimTemplateId = "";
            cfg.id = "global_template_editor_" + templateId;
            cfg.name = template.name.isBlank() ? "Global Template" : template.name;

            Path cfgPath = tempFolder.resolve("preset.json");
            try (Writer writer = Files.newBufferedWriter(cfgPath, StandardCharsets.UTF_8)) {
                GSON.toJson(cfg, writer);
            }

            // Animations are copied only when the store resolves a folder and it has an animations
            // subdirectory; otherwise the staged preset has none.
            Path templateFolder = GlobalModelAnimPresetStore.resolveTemplateFolder(scope, templateId);
            if (templateFolder != null) {
                copyDirectory(templateFolder.resolve("animations"), tempFolder.resolve("animations"));
            }

            // Loading comes last so the preset sees both preset.json and the copied animations.
            tempPreset = ModelPreset.load(tempFolder);
            return true;
        } catch (Exception e) {
            FBXMoffler.LOGGER.warn("[FBXMoffler] Failed preparing model global template editor '{}': {}", templateId, e.getMessage());
            return false;
        }
    }

    private void openEditorScreen() {
        if (minecraft == null || tempPreset == null) return;
        Screen editor;
        // ITEM scope gets the item mapping screen; every other scope uses the general one, which
        // also receives the scope.
        if (scope == GlobalModelAnimPresetStore.Scope.ITEM) {
            editor = new ItemAnimationMappingScreen(this, tempPreset);
        } else {
            editor = new AnimationMappingScreen(this, tempPreset, scope);
        }
        minecraft.gui.setScreen(editor);
    }

    private void syncBackToGlobalTemplate() {
        if (tempPreset == null || templateId.isBlank()) return;
        try {
            // The template is rebuilt from the edited config, then pinned to this screen's id. The
            // name prefers the store's current display name and falls back to the name given at
            // construction when that is blank. The entry is upserted before its animations are
            // replaced from the staging folder.
            GlobalModelAnimPresetStore.Template updated = GlobalModelAnimPresetStore.buildTemplateFromPresetConfig(tempPreset.config);
            updated.id = templateId;
            String currentName = GlobalModelAnimPresetStore.getTemplateDisplayName(scope, templateId);
            updated.name = currentName.isBlank() ? templateName : currentName;
            GlobalModelAnimPresetStore.upsert(scope, updated);
            GlobalModelAnimPresetStore.replaceTemplateAnimationsFromFolder(scope, templateId, tempFolder);
        } catch (Exception e) {
            FBXMoffler.LOGGER.warn("[FBXMoffler] Failed syncing model global template '{}': {} (edits kept in {})", templateId, e.getMessage(), tempFolder);
            // Keep the staged folder on disk so the edits can still be recovered.
            tempFolder = null;
        }
    }

    private void cleanupTempFolder() {
        if (tempFolder == null) return;
        try {
            // Reverse path order puts each child before its parent directory, so folders are empty
            // when deleted. Failures on single entries are ignored, so part of the folder may
            // remain.
            try (Stream<Path> stream = Files.walk(tempFolder)) {
                stream.sorted(Comparator.reverseOrder())
                        .forEach(path -> {
                            try {
                                Files.deleteIfExists(path);
                            } catch (Exception ignored) {
                            }
                        });
            }
        } catch (Exception ignored) {
        }
        // Reached even if the walk failed, so a later call never tries the same folder again.
        tempFolder = null;
        tempPreset = null;
    }

    private static ModelPresetConfig cloneConfig(ModelPresetConfig source) {
        if (source == null) return new ModelPresetConfig();
        // Deep copy by serialising and parsing back; only fields Gson writes survive, and a null
        // parse yields a fresh config.
        ModelPresetConfig copy = GSON.fromJson(GSON.toJson(source), ModelPresetConfig.class);
        return copy == null ? new ModelPresetConfig() : copy;
    }

    private static void applyTemplateAnimationsToConfig(ModelPresetConfig cfg, GlobalModelAnimPresetStore.Template template) {
        if (cfg == null || template == null) return;

        // Each animation field is replaced, not merged, so nothing the target preset had in these
        // fields survives into the staged config. Every replacement is a new map, so editing the
        // staged config never reaches into the template.
        cfg.stateAnimationFiles = new LinkedHashMap<>(safeMap(template.stateAnimationFiles));
        cfg.stateAnimationChains = deepCopyStringListMap(template.stateAnimationChains);
        cfg.stateTransitions = deepCopyTransitionMap(template.stateTransitions);
        cfg.stateAnimationChainConfigs = deepCopyChainCfgMap(template.stateAnimationChainConfigs);
        cfg.stateAnimationConfigs = deepCopyCfgMap(template.stateAnimationConfigs);
        cfg.directedTransitionAnimations = deepCopyDirectedMap(template.directedTransitionAnimations);
        cfg.additiveStateConfigs = deepCopyAdditiveMap(template.additiveStateConfigs);
        cfg.itemHolding = deepCopyItemHolding(template.itemHolding);
    }

    /**
     * Map.of() is only read here; the caller wraps the result in a new LinkedHashMap, and shallow
     * copying is enough because keys and values are strings.
     */
    private static Map<String, String> safeMap(Map<String, String> source) {
        return source == null ? Map.of() : source;
    }

    private static Map<String, List<String>> deepCopyStringListMap(Map<String, List<String>> source) {
        Map<String, List<String>> out = new LinkedHashMap<>();
        if (source == null) return out;
        for (Map.Entry<String, List<String>> entry : source.entrySet()) {
            // Entries with a null key or null list are dropped instead of copied.
            if (entry.getKey() == null || entry.getValue() == null) continue;
            out.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }
        return out;
    }

    private static Map<String, ModelPresetConfig.TransitionConfig> deepCopyTransitionMap(Map<String, ModelPresetConfig.TransitionConfig> source) {
        String json = GSON.toJson(source == null ? Map.of() : source);
        ModelPresetConfig holder = new ModelPresetConfig();
        // The holder is only an assignment target for the parsed map. A null or empty source
        // serialises as an empty object and comes back as an empty map.
        holder.stateTransitions = GSON.fromJson(json, new TypeToken<Map<String, ModelPresetConfig.TransitionConfig>>() {}.getType());
        return holder.stateTransitions == null ? new LinkedHashMap<>() : new LinkedHashMap<>(holder.stateTransitions);
    }

    private static Map<String, List<ModelPresetConfig.AnimationImportConfig>> deepCopyChainCfgMap(Map<String, List<ModelPresetConfig.AnimationImportConfig>> source) {
        String json = GSON.toJson(source == null ? Map.of() : source);
        Type type = new TypeToken<Map<String, List<ModelPresetConfig.AnimationImportConfig>>>() {}.getType();
        Map<String, List<ModelPresetConfig.AnimationImportConfig>> parsed = GSON.fromJson(json, type);
        // Wrapping the parsed map gives a mutable LinkedHashMap in parsed order; a null parse
        // becomes an empty map. The same pattern is used by the copy helpers below.
        return parsed == null ? new LinkedHashMap<>() : new LinkedHashMap<>(parsed);
    }

    private static Map<String, ModelPresetConfig.AnimationImportConfig> deepCopyCfgMap(Map<String, ModelPresetConfig.AnimationImportConfig> source) {
        String json = GSON.toJson(source == null ? Map.of() : source);
        Type type = new TypeToken<Map<String, ModelPresetConfig.AnimationImportConfig>>() {}.getType();
        Map<String, ModelPresetConfig.AnimationImportConfig> parsed = GSON.fromJson(json, type);
        return parsed == null ? new LinkedHashMap<>() : new LinkedHashMap<>(parsed);
    }

    private static Map<String, ModelPresetConfig.DirectedTransitionAnimationConfig> deepCopyDirectedMap(Map<String, ModelPresetConfig.DirectedTransitionAnimationConfig> source) {
        String json = GSON.toJson(source == null ? Map.of() : source);
        Type type = new TypeToken<Map<String, ModelPresetConfig.DirectedTransitionAnimationConfig>>() {}.getType();
        Map<String, ModelPresetConfig.DirectedTransitionAnimationConfig> parsed = GSON.fromJson(json, type);
        return parsed == null ? new LinkedHashMap<>() : new LinkedHashMap<>(parsed);
    }

    private static Map<String, ModelPresetConfig.AdditiveStateConfig> deepCopyAdditiveMap(Map<String, ModelPresetConfig.AdditiveStateConfig> source) {
        String json = GSON.toJson(source == null ? Map.of() : source);
        Type type = new TypeToken<Map<String, ModelPresetConfig.AdditiveStateConfig>>() {}.getType();
        Map<String, ModelPresetConfig.AdditiveStateConfig> parsed = GSON.fromJson(json, type);
        return parsed == null ? new LinkedHashMap<>() : new LinkedHashMap<>(parsed);
    }

    private static ModelPresetConfig.ItemHoldingConfig deepCopyItemHolding(ModelPresetConfig.ItemHoldingConfig source) {
        // A null source is copied as a default ItemHoldingConfig, so the staged config never ends
        // up with a null item-holding section.
        String json = GSON.toJson(source == null ? new ModelPresetConfig.ItemHoldingConfig() : source);
        ModelPresetConfig.ItemHoldingConfig parsed = GSON.fromJson(json, ModelPresetConfig.ItemHoldingConfig.class);
        return parsed == null ? new ModelPresetConfig.ItemHoldingConfig() : parsed;
    }

    private static void copyDirectory(Path source, Path target) {
        // A missing or non-directory source is not an error; the copy simply does nothing.
        if (source == null || target == null || !Files.isDirectory(source)) return;
        try (Stream<Path> stream = Files.walk(source)) {
            // Files.walk visits a directory before its contents, so directories are created first.
            // Any entry that fails aborts the copy with an unchecked exception. Existing files
            // at the target are overwritten.
            stream.forEach(src -> {
                try {
                    // Each entry is mapped to the same relative path under target, so
                    // source/a/b.fbx lands at target/a/b.fbx.
                    Path relative = source.relativize(src);
                    Path dst = target.resolve(relative);
                    if (Files.isDirectory(src)) {
                        Files.createDirectories(dst);
                    } else {
                        Path parent = dst.getParent();
                        if (parent != null) Files.createDirectories(parent);
                        Files.copy(src, dst, StandardCopyOption.REPLACE_EXISTING);
                    }
                } catch (Exception e) {
                    throw new IllegalStateException("Failed copying " + src, e);
                }
            });
        } catch (Exception e) {
            // Errors thrown inside the lambda are wrapped again here, so callers see a single
            // unchecked exception naming the source root.
            throw new IllegalStateException("Failed copying " + source, e);
        }
    }
}
