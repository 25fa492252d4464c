package com.jaltevia.customs.fbxmoffler.preset.block;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jaltevia.customs.fbxmoffler.FBXMoffler;
import com.jaltevia.customs.fbxmoffler.animation.AnimationBlendMode;
import com.jaltevia.customs.fbxmoffler.animation.AnimationTransitionProfile;
import com.jaltevia.customs.fbxmoffler.animation.MmdStateAnimationEntry;
import com.jaltevia.customs.fbxmoffler.animation.StateAnimationEntry;
import com.jaltevia.customs.fbxmoffler.animation.block.BlockAnimationState;
import com.jaltevia.customs.fbxmoffler.core.Bone;
import com.jaltevia.customs.fbxmoffler.core.FBXAnimation;
import com.jaltevia.customs.fbxmoffler.core.FBXLoader;
import com.jaltevia.customs.fbxmoffler.core.FBXMesh;
import com.jaltevia.customs.fbxmoffler.core.FBXModel;
import com.jaltevia.customs.fbxmoffler.lod.LodConfigSanitizer;
import com.jaltevia.customs.fbxmoffler.mmd.MmdRuntimeBundle;
import com.jaltevia.customs.fbxmoffler.mmd.MmdRuntimeModeResolver;
import com.jaltevia.customs.fbxmoffler.mmd.PMDFile;
import com.jaltevia.customs.fbxmoffler.mmd.PMXFile;
import com.jaltevia.customs.fbxmoffler.mmd.VMDAnimation;
import com.jaltevia.customs.fbxmoffler.mmd.VMDFile;
import com.jaltevia.customs.fbxmoffler.render.ModelThumbnailRenderer;
import com.jaltevia.customs.fbxmoffler.util.AssetFormatSupport;
import com.jaltevia.customs.fbxmoffler.util.BoneDumpWriter;
import com.jaltevia.customs.fbxmoffler.util.PresetIdSanitizer;
import com.quarerel.custom.lib.DollCandice;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.File;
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
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Runtime handle for a single block model preset folder.
 * Model and animation loading runs on a background thread.
 */
public final class BlockModelPreset {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String CONFIG_FILE = "preset.json";
    private static final Set<String> WINDOWS_RESERVED_NAMES = Set.of(
            "con", "prn", "aux", "nul",
            "com1", "com2", "com3", "com4", "com5", "com6", "com7", "com8", "com9",
            "lpt1", "lpt2", "lpt3", "lpt4", "lpt5", "lpt6", "lpt7", "lpt8", "lpt9"
    );

    private static final ExecutorService ASSET_LOAD_EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "fbxmoffler-block-asset-loader");
        t.setDaemon(true);
        return t;
    });

    public final String id;
    public final Path folder;
    public final BlockPresetConfig config;

    private FBXModel model;
    private volatile MmdRuntimeBundle mmdRuntime;
    private volatile Map<BlockAnimationState, List<StateAnimationEntry>> stateAnimations = Collections.emptyMap();
    private volatile Map<BlockAnimationState, List<MmdStateAnimationEntry>> mmdStateAnimations = Collections.emptyMap();
    private volatile Map<BlockAnimationState, AnimationTransitionProfile> stateTransitions = Collections.emptyMap();

    public enum LoadStatus { PENDING, LOADING, LOADED, FAILED }
    private volatile LoadStatus loadStatus = LoadStatus.PENDING;
    private String loadError = null;
    private volatile boolean warnedMissingGlobalAnimTemplate = false;

    private BlockModelPreset(String id, Path folder, BlockPresetConfig config) {
        this.id = id;
        this.folder = folder;
        this.config = config;
        if (this.config.stateAnimationFiles == null) {
            this.config.stateAnimationFiles = new LinkedHashMap<>();
        }
        if (this.config.stateAnimationChains == null) {
            this.config.stateAnimationChains = new LinkedHashMap<>();
        }
        if (this.config.stateAnimationChainConfigs == null) {
            this.config.stateAnimationChainConfigs = new LinkedHashMap<>();
        }
        if (this.config.stateAnimationConfigs == null) {
            this.config.stateAnimationConfigs = new LinkedHashMap<>();
        }
        if (this.config.stateTransitions == null) {
            this.config.stateTransitions = new LinkedHashMap<>();
        }
        this.config.globalAnimTemplateId = sanitizeGlobalAnimTemplateId(this.config.globalAnimTemplateId);
        if (this.config.textureOverrides == null) {
            this.config.textureOverrides = new LinkedHashMap<>();
        }
        this.config.lodStages = LodConfigSanitizer.sanitizeBlockStages(this.config.lodStages);
        if (this.config.mmdRuntimeMode == null) {
            this.config.mmdRuntimeMode = AssetFormatSupport.isMmdModelFile(this.config.modelFile)
                    ? BlockPresetConfig.MmdRuntimeMode.SABA_PORT_NO_PHYSICS
                    : BlockPresetConfig.MmdRuntimeMode.LEGACY_ASSIMP;
        } else if (AssetFormatSupport.isMmdModelFile(this.config.modelFile)
                && this.config.mmdRuntimeMode == BlockPresetConfig.MmdRuntimeMode.LEGACY_ASSIMP) {
            this.config.mmdRuntimeMode = BlockPresetConfig.MmdRuntimeMode.SABA_PORT_NO_PHYSICS;
        }
        this.stateTransitions = immutableEnumMap(BlockAnimationState.class, loadStateTransitions());
    }

    public static BlockModelPreset load(Path folder) throws IOException {
        DollCandice.preparePresetForLoad(folder);
        Path configPath = folder.resolve(CONFIG_FILE);
        if (!Files.exists(configPath)) {
            throw new IOException("Missing preset.json in: " + folder);
        }
        try (Reader r = Files.newBufferedReader(configPath, StandardCharsets.UTF_8)) {
            BlockPresetConfig cfg = GSON.fromJson(r, BlockPresetConfig.class);
            if (cfg.id == null || cfg.id.isBlank()) {
                cfg.id = folder.getFileName().toString();
            }
            return new BlockModelPreset(cfg.id, folder, cfg);
        }
    }

    public static BlockModelPreset create(Path presetsRoot, Path sourceModel, BlockPresetConfig cfg) throws IOException {
        if (cfg.id == null || cfg.id.isBlank()) {
            cfg.id = sanitizePresetId(cfg.name);
        } else {
            cfg.id = sanitizePresetId(cfg.id);
        }
        if (cfg.stateAnimationFiles == null) cfg.stateAnimationFiles = new LinkedHashMap<>();
        if (cfg.stateAnimationChains == null) cfg.stateAnimationChains = new LinkedHashMap<>();
        if (cfg.stateAnimationChainConfigs == null) cfg.stateAnimationChainConfigs = new LinkedHashMap<>();
        if (cfg.stateAnimationConfigs == null) cfg.stateAnimationConfigs = new LinkedHashMap<>();
        if (cfg.stateTransitions == null) cfg.stateTransitions = new LinkedHashMap<>();
        if (cfg.textureOverrides == null) cfg.textureOverrides = new LinkedHashMap<>();
        cfg.lodStages = LodConfigSanitizer.sanitizeBlockStages(cfg.lodStages);
        if (AssetFormatSupport.isMmdModelFile(cfg.modelFile)
                && (cfg.mmdRuntimeMode == null || cfg.mmdRuntimeMode == BlockPresetConfig.MmdRuntimeMode.LEGACY_ASSIMP)) {
            cfg.mmdRuntimeMode = BlockPresetConfig.MmdRuntimeMode.SABA_PORT_NO_PHYSICS;
        }

        Path folder = presetsRoot.resolve(cfg.id);
        Files.createDirectories(folder);

        // Copy model file into prepared preset folder.
        Path dest = folder.resolve(cfg.modelFile);
        if (!dest.equals(sourceModel)) {
            Files.copy(sourceModel, dest, StandardCopyOption.REPLACE_EXISTING);
        }

        boolean mmdModelFile = AssetFormatSupport.isMmdModelFile(cfg.modelFile);
        if (!mmdModelFile) {
            cfg.unitScaleFactor = FBXLoader.readUnitScaleFactor(sourceModel);

            // Auto-discover and copy referenced textures from source folder.
            Path sourceDir = sourceModel.getParent();
            Map<Integer, String> matTextures = FBXLoader.extractMaterialTextures(sourceModel);
            for (Map.Entry<Integer, String> e : matTextures.entrySet()) {
                Path texSrc = resolveTexturePath(sourceDir, e.getValue());
                if (texSrc != null && Files.exists(texSrc)) {
                    // Store with just the filename to avoid path traversal.
                    String texFileName = texSrc.getFileName().toString();
                    try {
                        Files.copy(texSrc, folder.resolve(texFileName), StandardCopyOption.REPLACE_EXISTING);
                        cfg.textureOverrides.put(String.valueOf(e.getKey()), texFileName);
                    } catch (IOException ex) {
                        FBXMoffler.LOGGER.warn("[FBXMoffler] Could not copy texture '{}': {}", texSrc.getFileName(), ex.getMessage());
                    }
                }
            }
            // Extract textures embedded in GLB files into the preset folder.
            if (isGlbFile(sourceModel)) {
                Map<Integer, String> embedded = FBXLoader.extractEmbeddedMaterialTextures(sourceModel, folder);
                for (Map.Entry<Integer, String> e : embedded.entrySet()) {
                    cfg.textureOverrides.put(String.valueOf(e.getKey()), e.getValue());
                }
            }
        } else {
            // MMD models skip FBX unit metadata and use a unit scale of 1.
            cfg.unitScaleFactor = 1.0f;

            Path sourceDir = sourceModel.getParent();
            Map<Integer, String> matTextures = extractMmdMaterialTextures(sourceModel);
            int copied = 0;
            for (Map.Entry<Integer, String> e : matTextures.entrySet()) {
                Path texSrc = resolveTexturePath(sourceDir, e.getValue());
                if (texSrc != null && Files.exists(texSrc)) {
                    String texFileName = texSrc.getFileName().toString();
                    try {
                        Files.copy(texSrc, folder.resolve(texFileName), StandardCopyOption.REPLACE_EXISTING);
                        cfg.textureOverrides.put(String.valueOf(e.getKey()), texFileName);
                        copied++;
                    } catch (IOException ex) {
                        FBXMoffler.LOGGER.warn("[FBXMoffler] Could not copy texture '{}': {}", texSrc.getFileName(), ex.getMessage());
                    }
                }
            }
            FBXMoffler.LOGGER.info("[FBXMoffler] Block MMD preset '{}' texture overrides auto-filled: {}/{} material(s).",
                    cfg.id, copied, matTextures.size());
        }

        // Render a preview PNG unless one already exists.
        generatePreviewPng(folder, cfg);

        Path cfgPath = folder.resolve(CONFIG_FILE);
        try (Writer w = Files.newBufferedWriter(cfgPath, StandardCharsets.UTF_8)) {
            GSON.toJson(cfg, w);
        }

        return new BlockModelPreset(cfg.id, folder, cfg);
    }

    public void loadAsync() {
        if (loadStatus != LoadStatus.PENDING) {
            return;
        }
        loadStatus = LoadStatus.LOADING;
        ASSET_LOAD_EXECUTOR.execute(() -> {
            try {
                DollCandice.preparePresetForLoad(folder);
                Path modelPath = folder.resolve(config.modelFile);
                String pipeline = MmdRuntimeModeResolver.pipelineLabel(config.modelFile, config.mmdRuntimeMode);
                FBXMoffler.LOGGER.info(
                        "[FBXMoffler] Loading block model preset '{}': {} (pipeline={}, runtimeMode={}, runtimeSource={}, forceSabaForMmd={})",
                        id,
                        modelPath,
                        pipeline,
                        config.mmdRuntimeMode,
                        MmdRuntimeBundle.describeModeForLogs(),
                        MmdRuntimeModeResolver.isForceSabaForMmdEnabled()
                                && AssetFormatSupport.isMmdModelFile(config.modelFile)
                );

                boolean useMmdRuntime = MmdRuntimeModeResolver.useSabaNoPhysics(config.modelFile, config.mmdRuntimeMode);
                if (AssetFormatSupport.isMmdModelFile(config.modelFile) && !useMmdRuntime) {
                    throw new IOException("MMD model '" + config.modelFile + "' requires SABA runtime; Assimp fallback is disabled.");
                }

                MmdRuntimeBundle loadedMmdRuntime = null;
                FBXModel loaded;
                Map<BlockAnimationState, List<StateAnimationEntry>> loadedStateAnimations;
                Map<BlockAnimationState, List<MmdStateAnimationEntry>> loadedMmdStateAnimations = Collections.emptyMap();
                if (useMmdRuntime) {
                    loadedMmdRuntime = MmdRuntimeBundle.load(modelPath);
                    loadedMmdRuntime.setFlipUv(config.flipUv);
                    loaded = loadedMmdRuntime.baseModel();
                    loadedStateAnimations = Collections.emptyMap();
                    loadedMmdStateAnimations = loadMmdStateAnimations(loadedMmdRuntime);
                } else {
                    loaded = FBXLoader.load(modelPath);
                    applyConfiguredUvFlip(loaded, config.flipUv);
                    loadedStateAnimations = loadStateAnimations(loaded);
                }
                Map<BlockAnimationState, AnimationTransitionProfile> loadedTransitions = loadStateTransitions();

                synchronized (this) {
                    this.model = loaded;
                    this.stateAnimations = immutableEnumMap(BlockAnimationState.class, loadedStateAnimations);
                    this.mmdStateAnimations = immutableEnumMap(BlockAnimationState.class, loadedMmdStateAnimations);
                    this.stateTransitions = immutableEnumMap(BlockAnimationState.class, loadedTransitions);
                    this.mmdRuntime = loadedMmdRuntime;
                    this.loadStatus = LoadStatus.LOADED;
                }
                FBXMoffler.LOGGER.info(
                        "[FBXMoffler] Block preset '{}' loaded OK (pipeline={}, stateAnimations={}, mmdStateAnimations={}, transitions={}, runtimeMode={}, runtimeSource={}).",
                        id,
                        pipeline,
                        loadedStateAnimations.size(),
                        loadedMmdStateAnimations.size(),
                        loadedTransitions.size(),
                        useMmdRuntime ? "SABA_PORT_NO_PHYSICS" : "LEGACY_ASSIMP",
                        MmdRuntimeBundle.describeModeForLogs()
                );
            } catch (Exception e) {
                FBXMoffler.LOGGER.error(
                        "[FBXMoffler] Block preset '{}' failed to load: {}",
                        id,
                        e.getMessage(),
                        e
                );
                synchronized (this) {
                    this.loadError = e.getMessage();
                    this.loadStatus = LoadStatus.FAILED;
                }
            }
        });
    }

    public void reloadAsync() {
        String pipeline = MmdRuntimeModeResolver.pipelineLabel(config.modelFile, config.mmdRuntimeMode);
        FBXMoffler.LOGGER.info(
                "[FBXMoffler] Reload requested for block preset '{}' (pipeline={}, modelFile='{}', runtimeMode={}, runtimeSource={}).",
                id,
                pipeline,
                config.modelFile,
                config.mmdRuntimeMode,
                MmdRuntimeBundle.describeModeForLogs()
        );
        synchronized (this) {
            this.loadStatus = LoadStatus.PENDING;
            this.loadError = null;
            this.model = null;
            this.mmdRuntime = null;
            this.mmdStateAnimations = Collections.emptyMap();
        }
        loadAsync();
    }

    public void reloadStateAnimationsAsync() {
        ASSET_LOAD_EXECUTOR.execute(() -> {
            try {
                DollCandice.preparePresetForLoad(folder);
                FBXModel activeModel = this.model;
                boolean useMmdRuntime = MmdRuntimeModeResolver.useSabaNoPhysics(config.modelFile, config.mmdRuntimeMode);
                if (AssetFormatSupport.isMmdModelFile(config.modelFile) && !useMmdRuntime) {
                    throw new IOException("MMD model '" + config.modelFile + "' requires SABA runtime; Assimp fallback is disabled.");
                }

                Map<BlockAnimationState, List<StateAnimationEntry>> loaded = useMmdRuntime
                        ? Collections.emptyMap()
                        : loadStateAnimations(activeModel);
                Map<BlockAnimationState, List<MmdStateAnimationEntry>> loadedMmd = useMmdRuntime && mmdRuntime != null
                        ? loadMmdStateAnimations(mmdRuntime)
                        : Collections.emptyMap();
                Map<BlockAnimationState, AnimationTransitionProfile> loadedTransitions = loadStateTransitions();

                this.stateAnimations = immutableEnumMap(BlockAnimationState.class, loaded);
                this.mmdStateAnimations = immutableEnumMap(BlockAnimationState.class, loadedMmd);
                this.stateTransitions = immutableEnumMap(BlockAnimationState.class, loadedTransitions);
            } catch (Exception e) {
                FBXMoffler.LOGGER.warn("[FBXMoffler] Failed to reload block state animations for '{}': {}", id, e.getMessage());
            }
        });
    }

    public void save() throws IOException {
        if (config.stateAnimationFiles == null) config.stateAnimationFiles = new LinkedHashMap<>();
        if (config.stateAnimationChains == null) config.stateAnimationChains = new LinkedHashMap<>();
        if (config.stateAnimationChainConfigs == null) config.stateAnimationChainConfigs = new LinkedHashMap<>();
        if (config.stateAnimationConfigs == null) config.stateAnimationConfigs = new LinkedHashMap<>();
        if (config.stateTransitions == null) config.stateTransitions = new LinkedHashMap<>();
        config.globalAnimTemplateId = sanitizeGlobalAnimTemplateId(config.globalAnimTemplateId);
        config.lodStages = LodConfigSanitizer.sanitizeBlockStages(config.lodStages);
        if (config.mmdRuntimeMode == null) {
            config.mmdRuntimeMode = AssetFormatSupport.isMmdModelFile(config.modelFile)
                    ? BlockPresetConfig.MmdRuntimeMode.SABA_PORT_NO_PHYSICS
                    : BlockPresetConfig.MmdRuntimeMode.LEGACY_ASSIMP;
        } else if (AssetFormatSupport.isMmdModelFile(config.modelFile)
                && config.mmdRuntimeMode == BlockPresetConfig.MmdRuntimeMode.LEGACY_ASSIMP) {
            config.mmdRuntimeMode = BlockPresetConfig.MmdRuntimeMode.SABA_PORT_NO_PHYSICS;
        }
        Path cfgPath = folder.resolve(CONFIG_FILE);
        try (Writer w = Files.newBufferedWriter(cfgPath, StandardCharsets.UTF_8)) {
            GSON.toJson(config, w);
        }
        // Encrypt the saved config if this is a library-managed preset
        DollCandice.encryptFileIfPresetManaged(cfgPath);
    }

    public LoadStatus getLoadStatus() { return loadStatus; }
    public String     getLoadError()  { return loadError; }
    public FBXModel   getModel()      { return model; }
    public Map<BlockAnimationState, List<StateAnimationEntry>> getStateAnimations() { return stateAnimations; }
    public Map<BlockAnimationState, List<MmdStateAnimationEntry>> getMmdStateAnimations() { return mmdStateAnimations; }
    public Map<BlockAnimationState, AnimationTransitionProfile> getStateTransitions() { return stateTransitions; }
    public MmdRuntimeBundle getMmdRuntime() { return mmdRuntime; }

    public Path modelFilePath() { return folder.resolve(config.modelFile); }
    public Path thumbnailFilePath() { return folder.resolve(config.thumbnailFile); }

    private static <K extends Enum<K>, V> Map<K, V> immutableEnumMap(Class<K> keyType, Map<K, V> src) {
        EnumMap<K, V> out = new EnumMap<>(keyType);
        if (src != null && !src.isEmpty()) {
            out.putAll(src);
        }
        return Collections.unmodifiableMap(out);
    }

    private GlobalBlockAnimPresetStore.Template resolveGlobalAnimTemplateOrNull() {
        String templateId = sanitizeGlobalAnimTemplateId(config.globalAnimTemplateId);
        if (templateId.isEmpty()) {
            warnedMissingGlobalAnimTemplate = false;
            return null;
        }
        Optional<GlobalBlockAnimPresetStore.Template> template = GlobalBlockAnimPresetStore.getTemplate(templateId);
        if (template.isPresent()) {
            warnedMissingGlobalAnimTemplate = false;
            return template.get();
        }
        if (!warnedMissingGlobalAnimTemplate) {
            warnedMissingGlobalAnimTemplate = true;
            FBXMoffler.LOGGER.warn(
                    "[FBXMoffler] Missing global block anim template '{}' for preset '{}'; falling back to local animations.",
                    templateId,
                    id
            );
        }
        return null;
    }

    private Path resolveAnimationRootFolder(GlobalBlockAnimPresetStore.Template template) {
        if (template == null) {
            return folder.toAbsolutePath().normalize();
        }
        Path templateFolder = GlobalBlockAnimPresetStore.resolveTemplateFolder(template.id);
        if (templateFolder == null) {
            return folder.toAbsolutePath().normalize();
        }
        return templateFolder.toAbsolutePath().normalize();
    }

    private static <K, V> Map<K, V> mapOrEmpty(Map<K, V> source) {
        return source == null ? Collections.emptyMap() : source;
    }

    private Map<BlockAnimationState, List<MmdStateAnimationEntry>> loadMmdStateAnimations(MmdRuntimeBundle runtime) {
        EnumMap<BlockAnimationState, List<MmdStateAnimationEntry>> loaded = new EnumMap<>(BlockAnimationState.class);
        if (runtime == null) {
            return loaded;
        }

        GlobalBlockAnimPresetStore.Template template = resolveGlobalAnimTemplateOrNull();
        Map<String, List<String>> sourceChains = mapOrEmpty(
                template == null ? config.stateAnimationChains : template.stateAnimationChains);
        Map<String, String> sourceSingles = mapOrEmpty(
                template == null ? config.stateAnimationFiles : template.stateAnimationFiles);
        Map<String, List<BlockPresetConfig.AnimationImportConfig>> sourceChainConfigs = mapOrEmpty(
                template == null ? config.stateAnimationChainConfigs : template.stateAnimationChainConfigs);
        Map<String, BlockPresetConfig.AnimationImportConfig> sourceLegacyConfigs = mapOrEmpty(
                template == null ? config.stateAnimationConfigs : template.stateAnimationConfigs);

        Map<String, List<String>> rawChains = new LinkedHashMap<>();
        if (!sourceChains.isEmpty()) {
            rawChains.putAll(sourceChains);
        } else if (!sourceSingles.isEmpty()) {
            for (Map.Entry<String, String> e : sourceSingles.entrySet()) {
                if (e.getValue() == null || e.getValue().isBlank()) {
                    continue;
                }
                rawChains.put(e.getKey(), List.of(e.getValue()));
            }
        }
        if (rawChains.isEmpty()) {
            return loaded;
        }

        Map<String, List<BlockPresetConfig.AnimationImportConfig>> rawChainConfigs = loadRawStateAnimationChainConfigs(
                rawChains,
                sourceChainConfigs,
                sourceLegacyConfigs
        );

        Path root = resolveAnimationRootFolder(template);
        for (Map.Entry<String, List<String>> entry : rawChains.entrySet()) {
            BlockAnimationState state = BlockAnimationState.fromKey(entry.getKey());
            if (state == null) {
                continue;
            }
            List<String> relPaths = entry.getValue();
            if (relPaths == null || relPaths.isEmpty()) {
                continue;
            }
            List<BlockPresetConfig.AnimationImportConfig> chainConfigs = rawChainConfigs.get(entry.getKey());
            List<MmdStateAnimationEntry> chain = new ArrayList<>();
            for (int index = 0; index < relPaths.size(); index++) {
                String relPath = relPaths.get(index);
                if (relPath == null || relPath.isBlank()) {
                    continue;
                }
                if (!relPath.toLowerCase(Locale.ROOT).endsWith(".vmd")) {
                    FBXMoffler.LOGGER.warn(
                            "[FBXMoffler] Block MMD runtime accepts only .vmd clips; ignoring '{}' state {} entry '{}'.",
                            id,
                            state.key(),
                            relPath
                    );
                    continue;
                }
                Path animPath = root.resolve(relPath).normalize().toAbsolutePath();
                if (!animPath.startsWith(root)) {
                    FBXMoffler.LOGGER.warn("[FBXMoffler] Ignoring animation file outside block preset folder for '{}': {}", id, relPath);
                    continue;
                }
                if (!Files.exists(animPath)) {
                    FBXMoffler.LOGGER.warn("[FBXMoffler] Missing block state animation file for '{}' state {}: {}", id, state.key(), animPath.getFileName());
                    continue;
                }

                try {
                    BlockPresetConfig.AnimationImportConfig cfg = configAt(chainConfigs, index, new BlockPresetConfig.AnimationImportConfig());
                    VMDAnimation anim = runtime.loadAnimation(animPath);
                    logMmdNodeMatchStats(runtime.baseModel(), anim, state, animPath);
                    chain.add(MmdStateAnimationEntry.of(
                            anim,
                            cfg.lockInPlace,
                            cfg.playRate,
                            cfg.reversed,
                            cfg.loopOnEnd
                    ));
                } catch (Exception e) {
                    FBXMoffler.LOGGER.warn("[FBXMoffler] Failed loading block MMD animation for '{}' state {}: {}", id, state.key(), e.getMessage());
                }
            }
            if (!chain.isEmpty()) {
                loaded.put(state, List.copyOf(chain));
            }
        }
        return loaded;
    }

    private Map<BlockAnimationState, List<StateAnimationEntry>> loadStateAnimations(FBXModel baseModel) {
        EnumMap<BlockAnimationState, List<StateAnimationEntry>> loaded = new EnumMap<>(BlockAnimationState.class);

        GlobalBlockAnimPresetStore.Template template = resolveGlobalAnimTemplateOrNull();
        Map<String, List<String>> sourceChains = mapOrEmpty(
                template == null ? config.stateAnimationChains : template.stateAnimationChains);
        Map<String, String> sourceSingles = mapOrEmpty(
                template == null ? config.stateAnimationFiles : template.stateAnimationFiles);
        Map<String, List<BlockPresetConfig.AnimationImportConfig>> sourceChainConfigs = mapOrEmpty(
                template == null ? config.stateAnimationChainConfigs : template.stateAnimationChainConfigs);
        Map<String, BlockPresetConfig.AnimationImportConfig> sourceLegacyConfigs = mapOrEmpty(
                template == null ? config.stateAnimationConfigs : template.stateAnimationConfigs);

        Map<String, List<String>> rawChains = new LinkedHashMap<>();
        if (!sourceChains.isEmpty()) {
            rawChains.putAll(sourceChains);
        } else if (!sourceSingles.isEmpty()) {
            for (Map.Entry<String, String> e : sourceSingles.entrySet()) {
                if (e.getValue() == null || e.getValue().isBlank()) {
                    continue;
                }
                rawChains.put(e.getKey(), List.of(e.getValue()));
            }
        }
        if (rawChains.isEmpty()) {
            return loaded;
        }

        Map<String, List<BlockPresetConfig.AnimationImportConfig>> rawChainConfigs = loadRawStateAnimationChainConfigs(
                rawChains,
                sourceChainConfigs,
                sourceLegacyConfigs
        );

        Path root = resolveAnimationRootFolder(template);

        for (Map.Entry<String, List<String>> entry : rawChains.entrySet()) {
            BlockAnimationState state = BlockAnimationState.fromKey(entry.getKey());
            if (state == null) {
                continue;
            }
            List<String> relPaths = entry.getValue();
            if (relPaths == null || relPaths.isEmpty()) {
                continue;
            }
            List<BlockPresetConfig.AnimationImportConfig> chainConfigs = rawChainConfigs.get(entry.getKey());
            List<StateAnimationEntry> chain = new ArrayList<>();
            for (int index = 0; index < relPaths.size(); index++) {
                String relPath = relPaths.get(index);
                if (relPath == null || relPath.isBlank()) {
                    continue;
                }
                if (!AssetFormatSupport.isSupportedAnimationFile(relPath, config.modelFile)) {
                    FBXMoffler.LOGGER.warn("[FBXMoffler] Ignoring unsupported block animation format for '{}' state {}: {}", id, state.key(), relPath);
                    continue;
                }

                Path animPath = root.resolve(relPath).normalize().toAbsolutePath();
                if (!animPath.startsWith(root)) {
                    FBXMoffler.LOGGER.warn("[FBXMoffler] Ignoring animation file outside block preset folder for '{}': {}", id, relPath);
                    continue;
                }
                if (!Files.exists(animPath)) {
                    FBXMoffler.LOGGER.warn("[FBXMoffler] Missing block state animation file for '{}' state {}: {}", id, state.key(), animPath.getFileName());
                    continue;
                }

                try {
                    BlockPresetConfig.AnimationImportConfig cfg = configAt(chainConfigs, index, new BlockPresetConfig.AnimationImportConfig());
                    FBXAnimation anim = loadAnimationClip(animPath, baseModel, cfg);
                    if (anim != null) {
                        logBoneMatchStats(baseModel, anim, state, animPath);
                        float playRate = StateAnimationEntry.sanitizePlayRate(cfg.playRate);
                        chain.add(new StateAnimationEntry(anim, cfg.lockInPlace, playRate, cfg.reversed, cfg.loopOnEnd));
                    }
                } catch (Exception e) {
                    FBXMoffler.LOGGER.warn("[FBXMoffler] Failed loading block state animation for '{}' state {}: {}", id, state.key(), e.getMessage());
                }
            }
            if (!chain.isEmpty()) {
                loaded.put(state, List.copyOf(chain));
            }
        }
        return loaded;
    }

    private void logBoneMatchStats(FBXModel baseModel, FBXAnimation animation, BlockAnimationState state, Path animPath) {
        if (baseModel == null || animation == null || baseModel.bones == null || animation.channels == null) {
            return;
        }

        Set<String> modelBones = new HashSet<>();
        Set<FBXAnimation.BoneChannel> matchedAnimChannels = new HashSet<>();
        int matchedModelBones = 0;
        for (Bone bone : baseModel.bones) {
            if (bone == null || bone.name == null) {
                continue;
            }
            String n = normalizeBoneName(bone.name);
            if (n.isEmpty()) {
                continue;
            }
            if (!modelBones.add(n)) {
                continue;
            }
            FBXAnimation.BoneChannel resolved = animation.resolveChannelForBoneName(bone.name);
            if (resolved != null) {
                matchedModelBones++;
                matchedAnimChannels.add(resolved);
            }
        }

        Set<FBXAnimation.BoneChannel> animChannels = new HashSet<>();
        for (FBXAnimation.BoneChannel channel : animation.channels.values()) {
            if (channel != null) {
                animChannels.add(channel);
            }
        }

        int matched = matchedModelBones;
        int modelOnly = Math.max(0, modelBones.size() - matchedModelBones);
        int animOnly = Math.max(0, animChannels.size() - matchedAnimChannels.size());
        int mismatch = modelOnly + animOnly;
        FBXMoffler.LOGGER.info(
                "[FBXMoffler] Block bone-compat '{}' state {} clip '{}': matched={}, mismatch={}, modelOnly={}, animOnly={}, modelBones={}, animChannels={}",
                id,
                state.key(),
                animPath.getFileName(),
                matched,
                mismatch,
                modelOnly,
                animOnly,
                modelBones.size(),
                animChannels.size()
        );
        BoneDumpWriter.writeVmdDump(id, state.key(), animPath, baseModel, animation);
    }

    private void logMmdNodeMatchStats(FBXModel baseModel, VMDAnimation animation, BlockAnimationState state, Path animPath) {
        if (animation == null || animation.file() == null) {
            return;
        }
        if (baseModel == null || baseModel.bones == null) {
            return;
        }

        Set<String> modelBones = new HashSet<>();
        for (Bone bone : baseModel.bones) {
            if (bone == null || bone.name == null) {
                continue;
            }
            String n = normalizeBoneName(bone.name);
            if (!n.isEmpty()) {
                modelBones.add(n);
            }
        }

        Set<String> animBones = new HashSet<>();
        for (VMDFile.Motion motion : animation.file().motions()) {
            if (motion == null || motion.boneName() == null) {
                continue;
            }
            String n = normalizeBoneName(motion.boneName());
            if (!n.isEmpty()) {
                animBones.add(n);
            }
        }

        int matched = 0;
        for (String bone : animBones) {
            if (modelBones.contains(bone)) {
                matched++;
            }
        }
        int modelOnly = Math.max(0, modelBones.size() - matched);
        int animOnly = Math.max(0, animBones.size() - matched);
        int mismatch = modelOnly + animOnly;

        int ikChannelCount = 0;
        for (VMDFile.IkKey ik : animation.file().iks()) {
            for (VMDFile.IkInfo info : ik.infos()) {
                if (info.name() != null && info.name().toLowerCase(Locale.ROOT).contains("ik")) {
                    ikChannelCount++;
                }
            }
        }

        FBXMoffler.LOGGER.info(
                "[FBXMoffler] Block MMD bone-compat '{}' state {} clip '{}': matched={}, mismatch={}, modelOnly={}, animOnly={}, modelBones={}, animBones={}, ikKeys={}",
                id,
                state.key(),
                animPath.getFileName(),
                matched,
                mismatch,
                modelOnly,
                animOnly,
                modelBones.size(),
                animBones.size(),
                ikChannelCount
        );
    }

    private Map<BlockAnimationState, AnimationTransitionProfile> loadStateTransitions() {
        EnumMap<BlockAnimationState, AnimationTransitionProfile> loaded = new EnumMap<>(BlockAnimationState.class);

        GlobalBlockAnimPresetStore.Template template = resolveGlobalAnimTemplateOrNull();
        Map<String, BlockPresetConfig.TransitionConfig> transitionSource = mapOrEmpty(
                template == null ? config.stateTransitions : template.stateTransitions
        );
        if (transitionSource.isEmpty()) {
            return loaded;
        }

        for (Map.Entry<String, BlockPresetConfig.TransitionConfig> entry : transitionSource.entrySet()) {
            BlockAnimationState state = BlockAnimationState.fromKey(entry.getKey());
            if (state == null) {
                continue;
            }
            BlockPresetConfig.TransitionConfig cfg = entry.getValue();
            if (cfg == null) {
                continue;
            }
            AnimationBlendMode mode = AnimationBlendMode.fromString(cfg.mode);
            loaded.put(state, new AnimationTransitionProfile(mode, cfg.durationSeconds, cfg.blendExponent));
        }
        return loaded;
    }

    private Map<String, List<BlockPresetConfig.AnimationImportConfig>> loadRawStateAnimationChainConfigs(
            Map<String, List<String>> rawChains,
            Map<String, List<BlockPresetConfig.AnimationImportConfig>> chainConfigSource,
            Map<String, BlockPresetConfig.AnimationImportConfig> legacyConfigSource
    ) {
        Map<String, List<BlockPresetConfig.AnimationImportConfig>> out = new LinkedHashMap<>();
        if (rawChains == null || rawChains.isEmpty()) {
            return out;
        }
        for (Map.Entry<String, List<String>> e : rawChains.entrySet()) {
            String stateKey = e.getKey();
            List<String> files = e.getValue();
            int expectedSize = files == null ? 0 : files.size();
            List<BlockPresetConfig.AnimationImportConfig> chainCfg = chainConfigSource == null ? null : chainConfigSource.get(stateKey);
            List<BlockPresetConfig.AnimationImportConfig> normalized = new ArrayList<>();
            if (chainCfg != null && !chainCfg.isEmpty()) {
                for (BlockPresetConfig.AnimationImportConfig c : chainCfg) {
                    normalized.add(copyAnimConfigOrDefault(c));
                }
            } else {
                BlockPresetConfig.AnimationImportConfig legacy = legacyConfigSource == null ? null : legacyConfigSource.get(stateKey);
                normalized.add(copyAnimConfigOrDefault(legacy));
            }
            while (normalized.size() < expectedSize) {
                normalized.add(copyAnimConfigOrDefault(normalized.get(normalized.size() - 1)));
            }
            if (expectedSize > 0 && normalized.size() > expectedSize) {
                normalized = new ArrayList<>(normalized.subList(0, expectedSize));
            }
            out.put(stateKey, normalized);
        }
        return out;
    }

    private static BlockPresetConfig.AnimationImportConfig configAt(
            List<BlockPresetConfig.AnimationImportConfig> configs,
            int index,
            BlockPresetConfig.AnimationImportConfig fallback
    ) {
        if (configs == null || configs.isEmpty()) {
            return copyAnimConfigOrDefault(fallback);
        }
        int safe = Math.max(0, Math.min(index, configs.size() - 1));
        return copyAnimConfigOrDefault(configs.get(safe));
    }

    private static BlockPresetConfig.AnimationImportConfig copyAnimConfigOrDefault(BlockPresetConfig.AnimationImportConfig src) {
        BlockPresetConfig.AnimationImportConfig out = new BlockPresetConfig.AnimationImportConfig();
        if (src == null) {
            return out;
        }
        out.overrideEnabled = src.overrideEnabled;
        out.upAxis = src.upAxis;
        out.rotationX = src.rotationX;
        out.rotationY = src.rotationY;
        out.rotationZ = src.rotationZ;
        out.importPolicy = src.importPolicy;
        out.manualScaleMultiplier = src.manualScaleMultiplier;
        out.scale = src.scale;
        out.lockInPlace = src.lockInPlace;
        out.playRate = StateAnimationEntry.sanitizePlayRate(src.playRate);
        out.reversed = src.reversed;
        out.loopOnEnd = src.loopOnEnd;
        return out;
    }

    private static FBXAnimation pickBestAnimation(FBXModel animModel, Path sourcePath) {
        if (animModel == null || animModel.animations.isEmpty()) {
            return null;
        }

        String filename = sourcePath.getFileName().toString();
        int dot = filename.lastIndexOf('.');
        String stem = dot > 0 ? filename.substring(0, dot) : filename;
        FBXAnimation named = animModel.animations.get(stem);
        if (named != null) {
            return named;
        }
        return animModel.animations.values().iterator().next();
    }

    private static FBXAnimation loadAnimationClip(
            Path animPath,
            FBXModel baseModel,
            BlockPresetConfig.AnimationImportConfig importConfig
    ) throws IOException {
        String ext = AssetFormatSupport.extensionOf(animPath.getFileName().toString());
        boolean isVmd = ".vmd".equals(ext);
        if (isVmd) {
            throw new IOException("VMD clips are only supported by the SABA MMD runtime path; legacy block animation loader cannot import '" + animPath.getFileName() + "'.");
        }

        FBXModel animModel = FBXLoader.load(animPath);
        FBXAnimation clip = pickBestAnimation(animModel, animPath);
        return applyAnimationImportConfig(clip, importConfig, isVmd);
    }

    private static FBXAnimation applyAnimationImportConfig(
            FBXAnimation animation,
            BlockPresetConfig.AnimationImportConfig cfg,
            boolean forceOverrideOff
    ) {
        if (animation == null || cfg == null) {
            return animation;
        }
        if (forceOverrideOff || !cfg.overrideEnabled) {
            return animation;
        }

        Quaternionf rotation = composeAnimationRotation(cfg.upAxis, cfg.rotationX, cfg.rotationY, cfg.rotationZ);
        float translationScale = resolveAnimationTranslationScale(cfg);
        return animation.withGlobalTransform(rotation, translationScale);
    }

    private static Quaternionf composeAnimationRotation(BlockPresetConfig.UpAxis upAxis, float rotXDeg, float rotYDeg, float rotZDeg) {
        Vector3f axisX = new Vector3f(1.0f, 0.0f, 0.0f);
        Vector3f axisY = new Vector3f(0.0f, 1.0f, 0.0f);
        Vector3f axisZ = new Vector3f(0.0f, 0.0f, 1.0f);

        applyAnimationVectorTransform(axisX, upAxis, rotXDeg, rotYDeg, rotZDeg);
        applyAnimationVectorTransform(axisY, upAxis, rotXDeg, rotYDeg, rotZDeg);
        applyAnimationVectorTransform(axisZ, upAxis, rotXDeg, rotYDeg, rotZDeg);

        Matrix3f basis = new Matrix3f(
                axisX.x, axisY.x, axisZ.x,
                axisX.y, axisY.y, axisZ.y,
                axisX.z, axisY.z, axisZ.z
        );
        Quaternionf out = basis.getUnnormalizedRotation(new Quaternionf());
        if (!Float.isFinite(out.x) || !Float.isFinite(out.y) || !Float.isFinite(out.z) || !Float.isFinite(out.w)
                || out.lengthSquared() < 1.0e-8f) {
            out.identity();
        } else {
            out.normalize();
        }
        return out;
    }

    private static void applyAnimationVectorTransform(
            Vector3f v,
            BlockPresetConfig.UpAxis upAxis,
            float rotXDeg,
            float rotYDeg,
            float rotZDeg
    ) {
        if (upAxis == BlockPresetConfig.UpAxis.Z) {
            v.rotateX((float) Math.toRadians(-90.0));
        } else if (upAxis == BlockPresetConfig.UpAxis.X) {
            v.rotateZ((float) Math.toRadians(90.0));
        }
        if (Float.isFinite(rotXDeg) && rotXDeg != 0.0f) {
            v.rotateX((float) Math.toRadians(rotXDeg));
        }
        if (Float.isFinite(rotYDeg) && rotYDeg != 0.0f) {
            v.rotateY((float) Math.toRadians(rotYDeg));
        }
        if (Float.isFinite(rotZDeg) && rotZDeg != 0.0f) {
            v.rotateZ((float) Math.toRadians(rotZDeg));
        }
    }

    private static float resolveAnimationTranslationScale(BlockPresetConfig.AnimationImportConfig cfg) {
        float base = Float.isFinite(cfg.scale) ? cfg.scale : 1.0f;
        if (Math.abs(base) < 1.0e-8f) {
            base = 1.0f;
        }
        BlockPresetConfig.ImportScalePolicy policy = cfg.importPolicy == null
                ? BlockPresetConfig.ImportScalePolicy.MANUAL
                : cfg.importPolicy;
        return switch (policy) {
            case RAW -> base;
            case BLENDER_METERS, FBX_METADATA -> base;
            case UE_CENTIMETERS -> base * 0.01f;
            case MANUAL -> base * sanitizePositive(cfg.manualScaleMultiplier);
        };
    }

    private static float sanitizePositive(float value) {
        return Float.isFinite(value) && value > 0.0f ? value : 1.0f;
    }

    private static boolean isGlbFile(Path source) {
        String name = source.getFileName().toString().toLowerCase(Locale.ROOT);
        return name.endsWith(".glb");
    }

    private static String normalizeBoneName(String s) {
        if (s == null) {
            return "";
        }
        String normalized = s.replace("\u0000", "")
                .trim()
                .toLowerCase(Locale.ROOT);
        return normalized.replaceAll("\\s+", " ");
    }

    private static String sanitizePresetId(String value) {
        return PresetIdSanitizer.sanitizePresetId(value);
    }

    // ── Texture path resolution ──────────────

    private static final String[] TEX_SUBDIRS = {
            "", "Textures", "textures", "Texture", "texture", "Images", "images"
    };
    private static final String[] TEX_EXTS = {
            ".png", ".jpg", ".jpeg", ".tga", ".bmp"
    };

    /**
     * Resolves an FBX/MMD-referenced texture path to an existing file in {@code sourceDir}.
     * Searches direct relative paths, basename variants, subdirectories, then recursive fallbacks.
     */
    private static Path resolveTexturePath(Path sourceDir, String rawPath) {
        String normalizedRef = normalizeTextureRef(rawPath);
        if (normalizedRef.isBlank()) return null;
        if (normalizedRef.startsWith("*")) return null;

        String fileName = fileNameOfRef(normalizedRef);
        if (fileName.isBlank()) return null;
        String stem = stemOf(fileName);

        LinkedHashSet<String> candidates = new LinkedHashSet<>();
        candidates.add(normalizedRef);
        candidates.add(normalizedRef.replace('/', File.separatorChar));
        candidates.add(fileName);
        for (String ext : TEX_EXTS) candidates.add(stem + ext);
        for (String sub : TEX_SUBDIRS) {
            if (!sub.isEmpty()) {
                candidates.add(sub + "/" + fileName);
                for (String ext : TEX_EXTS) candidates.add(sub + "/" + stem + ext);
            }
        }

        for (String candidate : candidates) {
            Path hit = tryResolveTextureCandidate(sourceDir, candidate);
            if (hit != null) return hit;
        }

        if (sourceDir == null || !Files.isDirectory(sourceDir)) {
            return null;
        }

        LinkedHashSet<String> targetNamesLower = new LinkedHashSet<>();
        for (String candidate : candidates) {
            String candidateName = fileNameOfRef(candidate);
            if (!candidateName.isBlank()) {
                targetNamesLower.add(candidateName.toLowerCase(Locale.ROOT));
            }
        }

        for (String sub : TEX_SUBDIRS) {
            Path dir = sub.isEmpty() ? sourceDir : sourceDir.resolve(sub);
            Path hit = scanDirectoryForTexture(dir, targetNamesLower, fileName);
            if (hit != null) return hit;
        }

        return scanRecursivelyForTexture(sourceDir, targetNamesLower, fileName, normalizedRef);
    }

    private static String normalizeTextureRef(String rawPath) {
        if (rawPath == null) return "";
        String out = rawPath.trim();
        if (out.isEmpty()) return "";
        if ((out.startsWith("\"") && out.endsWith("\"")) || (out.startsWith("'") && out.endsWith("'"))) {
            out = out.substring(1, out.length() - 1).trim();
        }
        out = out.replace('\\', '/');
        while (out.contains("//")) {
            out = out.replace("//", "/");
        }
        while (out.startsWith("./")) {
            out = out.substring(2);
        }
        while (out.startsWith("/")) {
            out = out.substring(1);
        }
        return out.trim();
    }

    private static String fileNameOfRef(String ref) {
        if (ref == null || ref.isBlank()) {
            return "";
        }
        int slash = Math.max(ref.lastIndexOf('/'), ref.lastIndexOf('\\'));
        if (slash >= 0 && slash + 1 < ref.length()) {
            return ref.substring(slash + 1);
        }
        return ref;
    }

    private static String stemOf(String fileName) {
        if (fileName == null || fileName.isBlank()) {
            return "";
        }
        int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    private static Path tryResolveTextureCandidate(Path sourceDir, String candidate) {
        if (candidate == null || candidate.isBlank()) {
            return null;
        }
        try {
            Path p = Path.of(candidate).normalize();
            if (p.isAbsolute() && Files.isRegularFile(p)) {
                return p;
            }
            if (sourceDir == null) {
                return null;
            }
            Path rel = sourceDir.resolve(p).normalize();
            return Files.isRegularFile(rel) ? rel : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static Path scanDirectoryForTexture(Path dir, Set<String> targetNamesLower, String preferredFileName) {
        if (dir == null || !Files.isDirectory(dir) || targetNamesLower == null || targetNamesLower.isEmpty()) {
            return null;
        }
        try (Stream<Path> stream = Files.list(dir)) {
            return stream
                    .filter(Files::isRegularFile)
                    .filter(p -> targetNamesLower.contains(p.getFileName().toString().toLowerCase(Locale.ROOT)))
                    .sorted(Comparator
                            .comparingInt((Path p) -> p.getFileName().toString().equalsIgnoreCase(preferredFileName) ? 0 : 1)
                            .thenComparing(p -> p.getFileName().toString(), String.CASE_INSENSITIVE_ORDER))
                    .findFirst()
                    .orElse(null);
        } catch (IOException ignored) {
            return null;
        }
    }

    private static Path scanRecursivelyForTexture(Path sourceDir, Set<String> targetNamesLower, String preferredFileName,
                                                  String normalizedRef) {
        if (sourceDir == null || !Files.isDirectory(sourceDir) || targetNamesLower == null || targetNamesLower.isEmpty()) {
            return null;
        }
        String normalizedRefLower = normalizeTextureRef(normalizedRef).toLowerCase(Locale.ROOT);
        try (Stream<Path> walk = Files.walk(sourceDir)) {
            return walk
                    .filter(Files::isRegularFile)
                    .filter(p -> targetNamesLower.contains(p.getFileName().toString().toLowerCase(Locale.ROOT)))
                    .sorted(Comparator
                            .comparingInt((Path p) -> textureMatchScore(sourceDir, p, preferredFileName, normalizedRefLower))
                            .thenComparingInt(p -> sourceDir.relativize(p).getNameCount())
                            .thenComparing(p -> sourceDir.relativize(p).toString(), String.CASE_INSENSITIVE_ORDER))
                    .findFirst()
                    .orElse(null);
        } catch (IOException ignored) {
            return null;
        }
    }

    private static int textureMatchScore(Path sourceDir, Path candidate, String preferredFileName, String normalizedRefLower) {
        String fileName = candidate.getFileName().toString();
        String rel = sourceDir.relativize(candidate).toString().replace('\\', '/');
        String relLower = rel.toLowerCase(Locale.ROOT);

        int score = fileName.equalsIgnoreCase(preferredFileName) ? 0 : 3;
        if (!normalizedRefLower.isBlank() && (relLower.equals(normalizedRefLower) || relLower.endsWith("/" + normalizedRefLower))) {
            score -= 2;
        }
        if (relLower.startsWith("textures/") || relLower.contains("/textures/")) {
            score -= 1;
        }
        return Math.max(score, 0);
    }

    /**
     * Parses MMD model textures and maps material indices to texture file names.
     * Empty when source is not PMX/PMD, cannot be read, or no textures are referenced.
     */
    private static Map<Integer, String> extractMmdMaterialTextures(Path modelPath) {
        if (modelPath == null) {
            return Collections.emptyMap();
        }
        String ext = AssetFormatSupport.extensionOf(modelPath.getFileName().toString());
        try {
            if (".pmx".equals(ext)) {
                return extractPmxMaterialTextures(PMXFile.read(modelPath));
            }
            if (".pmd".equals(ext)) {
                return extractPmdMaterialTextures(PMDFile.read(modelPath));
            }
        } catch (Exception ex) {
            FBXMoffler.LOGGER.warn("[FBXMoffler] Could not scan block MMD textures for '{}': {}",
                    modelPath.getFileName(), ex.getMessage());
        }
        return Collections.emptyMap();
    }

    private static Map<Integer, String> extractPmxMaterialTextures(PMXFile file) {
        if (file == null) {
            return Collections.emptyMap();
        }
        List<String> textures = file.textures();
        List<PMXFile.Material> materials = file.materials();
        Map<Integer, String> out = new LinkedHashMap<>();
        for (int matIndex = 0; matIndex < materials.size(); matIndex++) {
            PMXFile.Material mat = materials.get(matIndex);
            if (mat == null) {
                continue;
            }
            String texture = pickTextureEntry(textures, mat.textureIndex);
            if (texture == null || texture.isBlank()) {
                texture = pickTextureEntry(textures, mat.sphereTextureIndex);
            }
            if ((texture == null || texture.isBlank()) && mat.toonMode == 0) {
                texture = pickTextureEntry(textures, mat.toonTextureIndex);
            }
            // Shared toon mode refers to the numbered toonNN.bmp files.
            if ((texture == null || texture.isBlank()) && mat.toonMode == 1 && mat.toonTextureIndex >= 0 && mat.toonTextureIndex < 10) {
                texture = String.format(Locale.ROOT, "toon%02d.bmp", mat.toonTextureIndex + 1);
            }
            if (texture != null && !texture.isBlank()) {
                out.put(matIndex, texture);
            }
        }
        return out;
    }

    private static Map<Integer, String> extractPmdMaterialTextures(PMDFile file) {
        if (file == null) {
            return Collections.emptyMap();
        }
        List<PMDFile.Material> materials = file.materials();
        List<String> toonTextureNames = file.toonTextureNames();
        Map<Integer, String> out = new LinkedHashMap<>();
        for (int matIndex = 0; matIndex < materials.size(); matIndex++) {
            PMDFile.Material mat = materials.get(matIndex);
            if (mat == null) {
                continue;
            }
            String texture = firstPmdTextureToken(mat.textureName);
            if ((texture == null || texture.isBlank()) && mat.toonIndex >= 0 && mat.toonIndex < toonTextureNames.size()) {
                texture = toonTextureNames.get(mat.toonIndex);
            }
            if (texture != null && !texture.isBlank()) {
                out.put(matIndex, texture);
            }
        }
        return out;
    }

    private static String pickTextureEntry(List<String> textures, int index) {
        if (textures == null || index < 0 || index >= textures.size()) {
            return null;
        }
        String value = textures.get(index);
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    private static String firstPmdTextureToken(String textureName) {
        if (textureName == null || textureName.isBlank()) {
            return null;
        }
        String[] tokens = textureName.split("\\*");
        String first = null;
        for (String token : tokens) {
            if (token == null) {
                continue;
            }
            String trimmed = token.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            if (first == null) {
                first = trimmed;
            }
            if (hasTextureExtension(trimmed)) {
                return trimmed;
            }
        }
        return first;
    }

    private static boolean hasTextureExtension(String fileName) {
        String ext = AssetFormatSupport.extensionOf(fileName);
        if (ext.isEmpty()) {
            return false;
        }
        for (String candidate : TEX_EXTS) {
            if (candidate.equals(ext)) {
                return true;
            }
        }
        return false;
    }

    private static String sanitizeGlobalAnimTemplateId(String value) {
        if (value == null) {
            return "";
        }
        return value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Apply UV transform requested by preset config.
     * The V coordinate is flipped only when flipUv is disabled.
     */
    private static void applyConfiguredUvFlip(FBXModel model, boolean flipUv) {
        if (flipUv) {
            return;
        }
        flipModelUv(model);
    }

    /**
     * FBXMesh stores UV as [u0, v0, u1, v1, ...].
     * Flipping V means newV = 1.0 - oldV for every second value.
     */
    private static void flipModelUv(FBXModel model) {
        if (model == null || model.meshes == null) {
            return;
        }
        for (FBXMesh mesh : model.meshes) {
            if (mesh == null || mesh.texCoords == null) {
                continue;
            }
            for (int i = 1; i < mesh.texCoords.length; i += 2) {
                float v = mesh.texCoords[i];
                mesh.texCoords[i] = Float.isFinite(v) ? (1.0f - v) : 0.0f;
            }
        }
    }

    private static void generatePreviewPng(Path folder, BlockPresetConfig cfg) {
        Path thumb = folder.resolve(cfg.thumbnailFile);
        if (Files.exists(thumb)) {
            return;
        }
        final int size = 1024;
        try {
            Path modelPath = folder.resolve(cfg.modelFile);
            FBXModel model;
            if (AssetFormatSupport.isMmdModelFile(cfg.modelFile)) {
                MmdRuntimeBundle runtime = MmdRuntimeBundle.load(modelPath);
                runtime.setFlipUv(cfg.flipUv);
                model = runtime.baseModel();
            } else {
                model = FBXLoader.load(modelPath);
                applyConfiguredUvFlip(model, cfg.flipUv);
            }
            try (NativeImage image = ModelThumbnailRenderer.renderForBlockPreset(model, cfg, folder, size, size)) {
                image.writeToFile(thumb);
            }
        } catch (Exception e) {
            FBXMoffler.LOGGER.warn("[FBXMoffler] Could not write block preview image for preset '{}': {}", cfg.id, e.getMessage());
        }
    }
}
