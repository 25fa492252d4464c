/*
 * Stages a global block template for editing in BlockAnimationMappingScreen and writes the result
 * back. On its first init it builds a temporary preset folder under the config directory from a
 * JSON copy of the target preset's config, or a fresh config, overlaid with the template's
 * animation maps and files, then opens the mapping screen with itself as parent. When that screen
 * returns here, init runs a second time and launchedEditor routes it to the sync branch: the temp
 * config becomes the template again, the template's animation files are replaced from the temp
 * folder, and the folder is deleted. tempFolder and tempPreset carry state between the two init
 * calls.
 */
package com.jaltevia.customs.fbxmoffler.ui.block;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.jaltevia.customs.fbxmoffler.FBXMoffler;
import com.jaltevia.customs.fbxmoffler.preset.block.BlockModelPreset;
import com.jaltevia.customs.fbxmoffler.preset.block.BlockPresetConfig;
import com.jaltevia.customs.fbxmoffler.preset.block.GlobalBlockAnimPresetStore;

import java.io.IOException;
import java.io.UncheckedIOException;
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

/**
 * Opens block-anim mapping editor on a temp preset cloned from a global template.
 * Saved temp animations are synced back to the global template.
 */
public final class BlockGlobalTemplateEditorFlowScreen extends Screen {

    /**
     * Pretty-printed Gson used both to write preset.json and for the JSON round trips that
     * deep-copy config objects.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Screen returnScreen;
    private final String templateId;
    private final String templateName;
    private final BlockModelPreset targetPreset;

    /**
     * Set on the first init before any work, so every later init is treated as the return from the
     * editor.
     */
    private boolean launchedEditor = false;
    /**
     * Null whenever there is nothing to delete; syncBackToGlobalTemplate nulls it on failure so
     * the staged edits stay on disk.
     */
    private Path tempFolder;
    private BlockModelPreset tempPreset;

    public BlockGlobalTemplateEditorFlowScreen(
            Screen returnScreen,
            String templateId,
            String templateName,
            BlockModelPreset targetPreset
    ) {
        super(Component.literal("Global Block Template Editor"));
        this.returnScreen = returnScreen;
        // Normalized the same way the presets screen sanitizes ids, so store lookups and the temp
        // folder name use the trimmed lower-case form.
        this.templateId = templateId == null ? "" : templateId.trim().toLowerCase(Locale.ROOT);
        this.templateName = templateName == null ? "" : templateName.trim();
        this.targetPreset = targetPreset;
    }

    @Override
    protected void init() {
        if (!launchedEditor) {
            launchedEditor = true;
            if (!prepareTempPreset()) {
                // Removes any partly built temp folder; on this path the editor is never opened.
                cleanupTempFolder();
                if (minecraft != null) minecraft.gui.setScreen(returnScreen);
                return;
            }
            openEditorScreen();
            return;
        }

        // Returning from editor.
        syncBackToGlobalTemplate();
        // Runs only after the sync, which still reads the animations in the temp folder.
        cleanupTempFolder();
        if (minecraft != null) minecraft.gui.setScreen(returnScreen);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        context.centeredText(font, "Preparing block global template editor...", width / 2, height / 2, 0xFFFFFFFF);
    }

    private boolean prepareTempPreset() {
        // Fails without touching disk when the id is blank or the store has no such template.
        if (templateId.isBlank()) return false;

        GlobalBlockAnimPresetStore.Template template = GlobalBlockAnimPresetStore.getTemplate(templateId).orElse(null);
        if (template == null) return false;

        try {
            Path editorRoot = FabricLoader.getInstance().getConfigDir()
                    .resolve("fbxmoffler")
                    .resolve("global_anim_presets")
                    .resolve("_editor")
                    .resolve("block");
            Files.createDirectories(editorRoot);

            // A base-36 nanoTime suffix gives each session its own folder; for example, template
            // 'door' at nanoTime 1295 becomes 'door_zz'.
            tempFolder = editorRoot.resolve(templateId + "_" + Long.toUnsignedString(System.nanoTime(), 36));
            Files.createDirectories(tempFolder);

            // Copying the target preset carries its non-animation settings into the editor while
            // leaving the real preset's config untouched; the animation maps are then replaced
            // with the template's.
            BlockPresetConfig cfg = targetPreset == null ? new BlockPresetConfig() : cloneConfig(targetPreset.config);
            applyTemplateAnimationsToConfig(cfg, template);
            // The template binding is cleared so the temp preset is not itself tied to a global
            // template, and its id gets a fixed prefix.
            cfg.globalAnimTemplateId = "";
            cfg.id = "global_template_editor_" + templateId;
            cfg.name = template.name.isBlank() ? "Global Template" : template.name;

            Path cfgPath = tempFolder.resolve("preset.json");
            // try-with-resources closes the writer before BlockModelPreset.load reads the file.
            try (Writer writer = Files.newBufferedWriter(cfgPath, StandardCharsets.UTF_8)) {
                GSON.toJson(cfg, writer);
            }

            Path templateFolder = GlobalBlockAnimPresetStore.resolveTemplateFolder(templateId);
            if (templateFolder != null) {
                // A template without an animations directory copies nothing, since copyDirectory
                // ignores a missing source.
                copyDirectory(templateFolder.resolve("animations"), tempFolder.resolve("animations"));
            }

            tempPreset = BlockModelPreset.load(tempFolder);
            return true;
        } catch (Exception e) {
            // Any exception ends here, including unchecked I/O errors from copyDirectory;
            // tempFolder may already exist, and init deletes it.
            FBXMoffler.LOGGER.warn("[FBXMoffler] Failed preparing block global template editor '{}': {}", templateId, e.getMessage());
            return false;
        }
    }

    private void openEditorScreen() {
        if (minecraft == null || tempPreset == null) return;
        // This screen is the editor's parent, so closing the editor brings control back to init
        // here for the sync.
        minecraft.gui.setScreen(new BlockAnimationMappingScreen(this, tempPreset));
    }

    private void syncBackToGlobalTemplate() {
        if (tempPreset == null || templateId.isBlank()) return;
        try {
            GlobalBlockAnimPresetStore.Template updated =
                    GlobalBlockAnimPresetStore.buildTemplateFromPresetConfig(tempPreset.config);
            // The id is forced to the original so upsert replaces the same template instead of
            // adding a new one.
            updated.id = templateId;
            String currentName = GlobalBlockAnimPresetStore.getTemplateDisplayName(templateId);
            // The store's current name wins, keeping a rename made while editing; the
            // constructor's name is used only when the store returns a blank one.
            updated.name = currentName.isBlank() ? templateName : currentName;
            GlobalBlockAnimPresetStore.upsert(updated);
            // The config is upserted before the animation files are replaced from the temp folder.
            GlobalBlockAnimPresetStore.replaceTemplateAnimationsFromFolder(templateId, tempFolder);
        } catch (Exception e) {
            FBXMoffler.LOGGER.warn("[FBXMoffler] Failed syncing block global template '{}': {} (edits kept in {})", templateId, e.getMessage(), tempFolder);
            // Keep the staged folder on disk so the edits can still be recovered.
            tempFolder = null;
        }
    }

    private void cleanupTempFolder() {
        if (tempFolder == null) return;
        try (Stream<Path> stream = Files.walk(tempFolder)) {
            // Reverse order puts each file before its parent directory, so directories are empty
            // when deleted; single failures are ignored and the rest still run.
            stream.sorted(Comparator.reverseOrder()).forEach(path -> {
                try {
                    Files.deleteIfExists(path);
                } catch (Exception ignored) {}
            });
        } catch (Exception ignored) {}
        tempFolder = null;
        // Also drops tempPreset, so a later sync has nothing to write.
        tempPreset = null;
    }

    private static BlockPresetConfig cloneConfig(BlockPresetConfig source) {
        if (source == null) return new BlockPresetConfig();
        // The JSON round trip gives a deep copy, so editing the clone cannot change the source
        // config's nested maps or lists.
        BlockPresetConfig copy = GSON.fromJson(GSON.toJson(source), BlockPresetConfig.class);
        return copy == null ? new BlockPresetConfig() : copy;
    }

    private static void applyTemplateAnimationsToConfig(
            BlockPresetConfig cfg,
            GlobalBlockAnimPresetStore.Template template
    ) {
        if (cfg == null || template == null) return;
        // Each of the five animation maps gets a fresh copy, so edits to the temp config never
        // write into the template object; missing template maps become empty maps.
        cfg.stateAnimationFiles = new LinkedHashMap<>(safeMap(template.stateAnimationFiles));
        cfg.stateAnimationChains = deepCopyStringListMap(template.stateAnimationChains);
        cfg.stateTransitions = deepCopyTransitionMap(template.stateTransitions);
        cfg.stateAnimationChainConfigs = deepCopyChainCfgMap(template.stateAnimationChainConfigs);
        cfg.stateAnimationConfigs = deepCopyCfgMap(template.stateAnimationConfigs);
    }

    private static Map<String, String> safeMap(Map<String, String> source) {
        // The immutable empty map is only read; the caller copies it into a LinkedHashMap.
        return source == null ? Map.of() : source;
    }

    private static Map<String, List<String>> deepCopyStringListMap(Map<String, List<String>> source) {
        Map<String, List<String>> out = new LinkedHashMap<>();
        if (source == null) return out;
        for (Map.Entry<String, List<String>> entry : source.entrySet()) {
            // Entries with a null key or a null list are dropped rather than copied.
            if (entry.getKey() == null || entry.getValue() == null) continue;
            out.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }
        return out;
    }

    private static Map<String, BlockPresetConfig.TransitionConfig> deepCopyTransitionMap(
            Map<String, BlockPresetConfig.TransitionConfig> source
    ) {
        // TypeToken keeps the generic element types so Gson rebuilds TransitionConfig objects
        // instead of plain maps.
        Type type = new TypeToken<Map<String, BlockPresetConfig.TransitionConfig>>() {}.getType();
        Map<String, BlockPresetConfig.TransitionConfig> parsed =
                GSON.fromJson(GSON.toJson(source == null ? Map.of() : source), type);
        // Rewrapped in LinkedHashMap so the result is mutable and keeps the parsed order, whatever
        // map type Gson returns.
        return parsed == null ? new LinkedHashMap<>() : new LinkedHashMap<>(parsed);
    }

    private static Map<String, List<BlockPresetConfig.AnimationImportConfig>> deepCopyChainCfgMap(
            Map<String, List<BlockPresetConfig.AnimationImportConfig>> source
    ) {
        Type type = new TypeToken<Map<String, List<BlockPresetConfig.AnimationImportConfig>>>() {}.getType();
        Map<String, List<BlockPresetConfig.AnimationImportConfig>> parsed =
                GSON.fromJson(GSON.toJson(source == null ? Map.of() : source), type);
        return parsed == null ? new LinkedHashMap<>() : new LinkedHashMap<>(parsed);
    }

    private static Map<String, BlockPresetConfig.AnimationImportConfig> deepCopyCfgMap(
            Map<String, BlockPresetConfig.AnimationImportConfig> source
    ) {
        Type type = new TypeToken<Map<String, BlockPresetConfig.AnimationImportConfig>>() {}.getType();
        Map<String, BlockPresetConfig.AnimationImportConfig> parsed =
                GSON.fromJson(GSON.toJson(source == null ? Map.of() : source), type);
        return parsed == null ? new LinkedHashMap<>() : new LinkedHashMap<>(parsed);
    }

    /**
     * Copies a tree recursively. A missing source is a no-op, and I/O errors are rethrown
     * unchecked. REPLACE_EXISTING overwrites files already at the target.
     */
    private static void copyDirectory(Path source, Path target) {
        if (source == null || target == null || !Files.isDirectory(source)) return;
        try (Stream<Path> stream = Files.walk(source)) {
            stream.forEach(src -> {
                try {
                    // Example: source a/animations and file a/animations/idle/x.json give relative
                    // idle/x.json, copied to target/idle/x.json; the walk's first entry is source
                    // itself, which creates target.
                    Path relative = source.relativize(src);
                    Path dst = target.resolve(relative);
                    if (Files.isDirectory(src)) {
                        Files.createDirectories(dst);
                    } else {
                        if (dst.getParent() != null) Files.createDirectories(dst.getParent());
                        Files.copy(src, dst, StandardCopyOption.REPLACE_EXISTING);
                    }
                } catch (IOException e) {
                    // The lambda cannot throw checked exceptions, so each error is wrapped and
                    // aborts the walk.
                    throw new UncheckedIOException(e);
                }
            });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
