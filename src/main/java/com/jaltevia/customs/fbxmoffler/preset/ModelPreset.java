package com.jaltevia.customs.fbxmoffler.preset;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jaltevia.customs.fbxmoffler.FBXMoffler;
import com.jaltevia.customs.fbxmoffler.animation.AnimationBlendMode;
import com.jaltevia.customs.fbxmoffler.animation.AnimationMapping;
import com.jaltevia.customs.fbxmoffler.animation.AnimationState;
import com.jaltevia.customs.fbxmoffler.animation.AnimationTransitionProfile;
import com.jaltevia.customs.fbxmoffler.animation.DirectedTransitionAnimationEntry;
import com.jaltevia.customs.fbxmoffler.animation.MmdStateAnimationEntry;
import com.jaltevia.customs.fbxmoffler.animation.StateAnimationEntry;
import com.jaltevia.customs.fbxmoffler.animation.TransitionExitInstruction;
import com.jaltevia.customs.fbxmoffler.core.FBXAnimation;
import com.jaltevia.customs.fbxmoffler.core.FBXLoader;
import com.jaltevia.customs.fbxmoffler.core.FBXMesh;
import com.jaltevia.customs.fbxmoffler.core.FBXModel;
import com.jaltevia.customs.fbxmoffler.mmd.PMDFile;
import com.jaltevia.customs.fbxmoffler.mmd.PMXFile;
import com.jaltevia.customs.fbxmoffler.render.ModelThumbnailRenderer;
import com.jaltevia.customs.fbxmoffler.util.AssetFormatSupport;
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
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Represents a preset on disk: folder, config metadata, loaded FBX model, and animation mapping.
 */
public final class ModelPreset {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String CONFIG_FILE = "preset.json";

    private static final java.util.concurrent.ExecutorService ASSET_LOAD_EXECUTOR =
            java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "fbxmoffler-asset-loader");
                t.setDaemon(true);
                return t;
            });
    private static final EnumSet<AnimationState> ADDITIVE_STATES = EnumSet.of(
            AnimationState.USING_ITEM,
            AnimationState.ATTACKING
    );
    private static final Set<String> WINDOWS_RESERVED_NAMES = Set.of(
            "con", "prn", "aux", "nul",
            "com1", "com2", "com3", "com4", "com5", "com6", "com7", "com8", "com9",
            "lpt1", "lpt2", "lpt3", "lpt4", "lpt5", "lpt6", "lpt7", "lpt8", "lpt9"
    );

    public final String id;
    public final Path folder;
    public final ModelPresetConfig config;
    private final GlobalModelAnimPresetStore.Scope templateScope;

    /** Null until loadAsync() completes */
    private FBXModel model;
    /** Non-null when preset uses the SABA MMD runtime. */
    private volatile com.jaltevia.customs.fbxmoffler.mmd.MmdRuntimeBundle mmdRuntime;
    private AnimationMapping animationMapping;

    /** Per-state chained animation clips loaded from state-anim config */
    private volatile java.util.Map<AnimationState, java.util.List<StateAnimationEntry>> stateAnimations =
            java.util.Collections.emptyMap();
    /** Per-state chained MMD/VMD clips loaded for the non-physics SABA runtime path. */
    private volatile java.util.Map<AnimationState, java.util.List<MmdStateAnimationEntry>> mmdStateAnimations =
            java.util.Collections.emptyMap();
    /** Per-state lockInPlace setting loaded from state-anim config */
    private volatile java.util.Map<AnimationState, Boolean> stateLockInPlaceMap =
            java.util.Collections.emptyMap();
    /** Per-state transition profile used for blend timing + curve */
    private volatile java.util.Map<AnimationState, AnimationTransitionProfile> stateTransitions =
            java.util.Collections.emptyMap();
    /** Per-state baked simulation file path, relative to the preset folder (forward slash). */
    private volatile java.util.Map<AnimationState, String> stateBakedSimulationFiles =
            java.util.Collections.emptyMap();
    /** Directed transition chains keyed by "FROM->TO". */
    private volatile java.util.Map<String, DirectedTransitionAnimationEntry> directedTransitionAnimations =
            java.util.Collections.emptyMap();
    /** Per-state additive config (USING_ITEM / ATTACKING). */
    private volatile java.util.Map<AnimationState, ModelPresetConfig.AdditiveStateConfig> additiveStateConfigs =
            java.util.Collections.emptyMap();
    /** Resolved item-hand settings (from the global anim template or the preset config). */
    private volatile ModelPresetConfig.ItemHoldingConfig resolvedItemHoldingConfig =
            new ModelPresetConfig.ItemHoldingConfig();

    private int thumbnailTextureId = -1;

    public enum LoadStatus { PENDING, LOADING, LOADED, FAILED }
    private volatile LoadStatus loadStatus = LoadStatus.PENDING;
    private String loadError = null;
    private volatile boolean warnedMissingGlobalAnimTemplate = false;

    private ModelPreset(String id, Path folder, ModelPresetConfig config) {
        this.id = id;
        this.folder = folder;
        this.config = config;
        this.templateScope = detectTemplateScope(folder);
        if (this.config.animationMappings == null) {
            this.config.animationMappings = new LinkedHashMap<>();
        }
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
        if (this.config.stateBakedSimulationFiles == null) {
            this.config.stateBakedSimulationFiles = new LinkedHashMap<>();
        }
        if (this.config.directedTransitionAnimations == null) {
            this.config.directedTransitionAnimations = new LinkedHashMap<>();
        }
        if (this.config.additiveStateConfigs == null) {
            this.config.additiveStateConfigs = new LinkedHashMap<>();
        }
        this.config.globalAnimTemplateId = sanitizeGlobalAnimTemplateId(this.config.globalAnimTemplateId);
        if (this.config.itemHolding == null) {
            this.config.itemHolding = new ModelPresetConfig.ItemHoldingConfig();
        }
        this.config.itemHolding.mainHandBone = sanitizeItemBoneSelection(this.config.itemHolding.mainHandBone);
        this.config.itemHolding.offHandBone = sanitizeItemBoneSelection(this.config.itemHolding.offHandBone);
        this.config.itemHolding.itemScaleMultiplier = sanitizeItemScale(this.config.itemHolding.itemScaleMultiplier);
        this.config.itemHolding.itemScaleX = sanitizeItemScaleAxis(this.config.itemHolding.itemScaleX);
        this.config.itemHolding.itemScaleY = sanitizeItemScaleAxis(this.config.itemHolding.itemScaleY);
        this.config.itemHolding.itemScaleZ = sanitizeItemScaleAxis(this.config.itemHolding.itemScaleZ);
        this.config.itemHolding.mainHandRotX = sanitizeItemRotation(this.config.itemHolding.mainHandRotX);
        this.config.itemHolding.mainHandRotY = sanitizeItemRotation(this.config.itemHolding.mainHandRotY);
        this.config.itemHolding.mainHandRotZ = sanitizeItemRotation(this.config.itemHolding.mainHandRotZ);
        this.config.itemHolding.offHandRotX = sanitizeItemRotation(this.config.itemHolding.offHandRotX);
        this.config.itemHolding.offHandRotY = sanitizeItemRotation(this.config.itemHolding.offHandRotY);
        this.config.itemHolding.offHandRotZ = sanitizeItemRotation(this.config.itemHolding.offHandRotZ);
        this.config.itemHolding.itemOverrides = sanitizeItemOverrides(this.config.itemHolding.itemOverrides);
        this.config.itemHolding.attachments = sanitizeItemAttachments(this.config.itemHolding.attachments);
        com.jaltevia.customs.fbxmoffler.preset.item.ItemAttachmentModeUtil.ensureStateConfig(this.config);
        this.config.itemAttachmentStates =
                com.jaltevia.customs.fbxmoffler.preset.item.ItemAttachmentModeUtil.copyAttachmentStates(this.config.itemAttachmentStates);
        com.jaltevia.customs.fbxmoffler.preset.item.ItemAttachmentModeUtil.ensureStateConfig(this.config);
        if (this.config.textureOverrides == null) {
            this.config.textureOverrides = new LinkedHashMap<>();
        }
        this.config.lodStages = com.jaltevia.customs.fbxmoffler.lod.LodConfigSanitizer.sanitizeModelStages(this.config.lodStages);
        if (this.config.mmdRuntimeMode == null) {
            this.config.mmdRuntimeMode = AssetFormatSupport.isMmdModelFile(this.config.modelFile)
                    ? ModelPresetConfig.MmdRuntimeMode.SABA_PORT_NO_PHYSICS
                    : ModelPresetConfig.MmdRuntimeMode.LEGACY_ASSIMP;
        } else if (AssetFormatSupport.isMmdModelFile(this.config.modelFile)
                && this.config.mmdRuntimeMode == ModelPresetConfig.MmdRuntimeMode.LEGACY_ASSIMP) {
            // MMD models always use the SABA runtime, even if an older mode was stored.
            this.config.mmdRuntimeMode = ModelPresetConfig.MmdRuntimeMode.SABA_PORT_NO_PHYSICS;
        }
        if (this.config.linkedModelPresetId == null || this.config.linkedModelPresetId.isBlank()) {
            this.config.linkedModelPresetId = id;
        }
        sanitizeConfiguredAdditiveStateConfigs();

        this.animationMapping = AnimationMapping.fromStringMap(config.animationMappings);
        this.stateLockInPlaceMap = immutableEnumMap(AnimationState.class, loadStateLockInPlaceMap());
        this.stateTransitions = immutableEnumMap(AnimationState.class, loadStateTransitions());
        this.stateBakedSimulationFiles = immutableEnumMap(AnimationState.class, loadStateBakedSimulationFiles());
        this.additiveStateConfigs = immutableEnumMap(AnimationState.class, loadAdditiveStateConfigs());
        this.resolvedItemHoldingConfig = resolveEffectiveItemHoldingConfig();
    }

    // -------------------------------------------------------------------------
    // Static factories
    // -------------------------------------------------------------------------

    /** Load an existing preset from its folder (reads preset.json). */
    public static ModelPreset load(Path folder) throws IOException {
        DollCandice.preparePresetForLoad(folder);
        Path cfgPath = folder.resolve(CONFIG_FILE);
        if (!Files.exists(cfgPath)) throw new IOException("Missing " + CONFIG_FILE + " in: " + folder);
        try (Reader r = Files.newBufferedReader(cfgPath, StandardCharsets.UTF_8)) {
            ModelPresetConfig cfg = GSON.fromJson(r, ModelPresetConfig.class);
            if (cfg.id == null || cfg.id.isBlank()) {
                cfg.id = folder.getFileName().toString();
            }
            return new ModelPreset(cfg.id, folder, cfg);
        }
    }

    /**
     * Create a new preset: copies the FBX into the preset folder and writes preset.json.
     */
    public static ModelPreset create(Path presetsRoot, Path fbxSource, ModelPresetConfig cfg) throws IOException {
        if (cfg.id == null || cfg.id.isBlank()) {
            cfg.id = sanitizePresetId(cfg.name);
        } else {
            cfg.id = sanitizePresetId(cfg.id);
        }
        if (cfg.linkedModelPresetId == null || cfg.linkedModelPresetId.isBlank()) {
            cfg.linkedModelPresetId = cfg.id;
        }
        if (cfg.stateAnimationFiles == null) cfg.stateAnimationFiles = new LinkedHashMap<>();
        if (cfg.stateAnimationChains == null) cfg.stateAnimationChains = new LinkedHashMap<>();
        if (cfg.stateAnimationChainConfigs == null) cfg.stateAnimationChainConfigs = new LinkedHashMap<>();
        if (cfg.stateAnimationConfigs == null) cfg.stateAnimationConfigs = new LinkedHashMap<>();
        if (cfg.stateTransitions == null) cfg.stateTransitions = new LinkedHashMap<>();
        if (cfg.stateBakedSimulationFiles == null) cfg.stateBakedSimulationFiles = new LinkedHashMap<>();
        if (cfg.directedTransitionAnimations == null) cfg.directedTransitionAnimations = new LinkedHashMap<>();
        if (cfg.additiveStateConfigs == null) cfg.additiveStateConfigs = new LinkedHashMap<>();
        if (cfg.itemHolding == null) cfg.itemHolding = new ModelPresetConfig.ItemHoldingConfig();
        cfg.itemHolding.mainHandBone = sanitizeItemBoneSelection(cfg.itemHolding.mainHandBone);
        cfg.itemHolding.offHandBone = sanitizeItemBoneSelection(cfg.itemHolding.offHandBone);
        cfg.itemHolding.itemScaleMultiplier = sanitizeItemScale(cfg.itemHolding.itemScaleMultiplier);
        cfg.itemHolding.itemScaleX = sanitizeItemScaleAxis(cfg.itemHolding.itemScaleX);
        cfg.itemHolding.itemScaleY = sanitizeItemScaleAxis(cfg.itemHolding.itemScaleY);
        cfg.itemHolding.itemScaleZ = sanitizeItemScaleAxis(cfg.itemHolding.itemScaleZ);
        cfg.itemHolding.mainHandRotX = sanitizeItemRotation(cfg.itemHolding.mainHandRotX);
        cfg.itemHolding.mainHandRotY = sanitizeItemRotation(cfg.itemHolding.mainHandRotY);
        cfg.itemHolding.mainHandRotZ = sanitizeItemRotation(cfg.itemHolding.mainHandRotZ);
        cfg.itemHolding.offHandRotX = sanitizeItemRotation(cfg.itemHolding.offHandRotX);
        cfg.itemHolding.offHandRotY = sanitizeItemRotation(cfg.itemHolding.offHandRotY);
        cfg.itemHolding.offHandRotZ = sanitizeItemRotation(cfg.itemHolding.offHandRotZ);
        cfg.itemHolding.itemOverrides = sanitizeItemOverrides(cfg.itemHolding.itemOverrides);
        cfg.itemHolding.attachments = sanitizeItemAttachments(cfg.itemHolding.attachments);
        com.jaltevia.customs.fbxmoffler.preset.item.ItemAttachmentModeUtil.ensureStateConfig(cfg);
        cfg.itemAttachmentStates =
                com.jaltevia.customs.fbxmoffler.preset.item.ItemAttachmentModeUtil.copyAttachmentStates(cfg.itemAttachmentStates);
        com.jaltevia.customs.fbxmoffler.preset.item.ItemAttachmentModeUtil.ensureStateConfig(cfg);
        if (cfg.textureOverrides == null) cfg.textureOverrides = new LinkedHashMap<>();
        cfg.lodStages = com.jaltevia.customs.fbxmoffler.lod.LodConfigSanitizer.sanitizeModelStages(cfg.lodStages);
        if (AssetFormatSupport.isMmdModelFile(cfg.modelFile)
                && (cfg.mmdRuntimeMode == null
                || cfg.mmdRuntimeMode == ModelPresetConfig.MmdRuntimeMode.LEGACY_ASSIMP)) {
            cfg.mmdRuntimeMode = ModelPresetConfig.MmdRuntimeMode.SABA_PORT_NO_PHYSICS;
        }

        Path folder = presetsRoot.resolve(cfg.id);
        Files.createDirectories(folder);

        // Copy the source model into the preset folder
        Path dest = folder.resolve(cfg.modelFile);
        if (!dest.equals(fbxSource)) {
            Files.copy(fbxSource, dest, StandardCopyOption.REPLACE_EXISTING);
        }

        // Resolve and copy texture files referenced by the model materials
        boolean mmdModelFile = AssetFormatSupport.isMmdModelFile(cfg.modelFile);
        if (!mmdModelFile) {
            // Read the unit scale from the source model
            cfg.unitScaleFactor = FBXLoader.readUnitScaleFactor(fbxSource);
            Path sourceDir = fbxSource.getParent();
            // glTF/FBX: extract filenames from material definitions, then copy + remap
            java.util.Map<Integer, String> matTextures = FBXLoader.extractMaterialTextures(fbxSource);
            for (java.util.Map.Entry<Integer, String> e : matTextures.entrySet()) {
                Path texSrc = resolveTexturePath(sourceDir, e.getValue());
                if (texSrc != null && Files.exists(texSrc)) {
                    String texFileName = texSrc.getFileName().toString();
                    try {
                        Files.copy(texSrc, folder.resolve(texFileName), StandardCopyOption.REPLACE_EXISTING);
                        cfg.textureOverrides.put(String.valueOf(e.getKey()), texFileName);
                    } catch (IOException ex) {
                        FBXMoffler.LOGGER.warn("[FBXMoffler] Could not copy texture '{}': {}", texSrc.getFileName(), ex.getMessage());
                    }
                }
            }
            // GLB files: also map embedded material textures by material index.
            if (isGlbFile(fbxSource)) {
                java.util.Map<Integer, String> embedded = FBXLoader.extractEmbeddedMaterialTextures(fbxSource, folder);
                for (java.util.Map.Entry<Integer, String> e : embedded.entrySet()) {
                    cfg.textureOverrides.put(String.valueOf(e.getKey()), e.getValue());
                }
            }
        } else {
            // MMD models use no FBX unit scale compensation.
            cfg.unitScaleFactor = 1.0f;
            // MMD (PMX/PMD): scan model material slots and pre-fill textureOverrides
            // with the texture filenames found.
            Path sourceDir = fbxSource.getParent();
            Map<Integer, String> matTextures = extractMmdMaterialTextures(fbxSource);
            int copied = 0;
            for (Map.Entry<Integer, String> e : matTextures.entrySet()) {
                Path texSrc = resolveTexturePath(sourceDir, e.getValue());
                if (texSrc == null || !Files.exists(texSrc)) continue;

                String texFileName = texSrc.getFileName().toString();
                try {
                    Files.copy(texSrc, folder.resolve(texFileName), StandardCopyOption.REPLACE_EXISTING);
                    cfg.textureOverrides.put(String.valueOf(e.getKey()), texFileName);
                    copied++;
                } catch (IOException ex) {
                    FBXMoffler.LOGGER.warn("[FBXMoffler] Could not copy texture '{}': {}", texSrc.getFileName(), ex.getMessage());
                }
            }
            FBXMoffler.LOGGER.info(
                    "[FBXMoffler] MMD preset '{}' texture overrides auto-filled: {}/{} material(s).",
                    cfg.id,
                    copied,
                    matTextures.size()
            );
        }

        // Generate a PNG preview from the freshly-imported model (best-effort)
        generatePreviewPng(folder, cfg);

        // Write preset.json (after all fields are populated)
        Path cfgPath = folder.resolve(CONFIG_FILE);
        try (Writer w = Files.newBufferedWriter(cfgPath, StandardCharsets.UTF_8)) {
            GSON.toJson(cfg, w);
        }

        return new ModelPreset(cfg.id, folder, cfg);
    }

    // -------------------------------------------------------------------------
    // Async loading
    // -------------------------------------------------------------------------

    /**
     * Starts loading the FBX model on a background thread.
     * loadStatus transitions: PENDING -> LOADING -> LOADED or FAILED.
     */
    public void loadAsync() {
        if (loadStatus != LoadStatus.PENDING) return;
        loadStatus = LoadStatus.LOADING;
        ASSET_LOAD_EXECUTOR.execute(() -> {
            try {
                DollCandice.preparePresetForLoad(folder);
                Path modelPath = folder.resolve(config.modelFile);
                String pipeline = com.jaltevia.customs.fbxmoffler.mmd.MmdRuntimeModeResolver.pipelineLabel(
                        config.modelFile,
                        config.mmdRuntimeMode
                );
                FBXMoffler.LOGGER.info(
                        "[FBXMoffler] Loading model for preset '{}': {} (pipeline={}, runtimeMode={}, runtimeSource={}, forceSabaForMmd={})",
                        id,
                        modelPath,
                        pipeline,
                        config.mmdRuntimeMode,
                        com.jaltevia.customs.fbxmoffler.mmd.MmdRuntimeBundle.describeModeForLogs(),
                        com.jaltevia.customs.fbxmoffler.mmd.MmdRuntimeModeResolver.isForceSabaForMmdEnabled()
                                && AssetFormatSupport.isMmdModelFile(config.modelFile)
                );
                boolean useMmdRuntime = com.jaltevia.customs.fbxmoffler.mmd.MmdRuntimeModeResolver.useSabaNoPhysics(
                        config.modelFile,
                        config.mmdRuntimeMode
                );
                if (AssetFormatSupport.isMmdModelFile(config.modelFile) && !useMmdRuntime) {
                    throw new IOException(
                            "MMD model '" + config.modelFile + "' requires SABA runtime; Assimp fallback is disabled."
                    );
                }
                com.jaltevia.customs.fbxmoffler.mmd.MmdRuntimeBundle loadedMmdRuntime = null;
                java.util.Map<AnimationState, List<MmdStateAnimationEntry>> loadedMmdStateAnimations =
                        java.util.Collections.emptyMap();
                FBXModel loaded;
                java.util.Map<AnimationState, List<StateAnimationEntry>> loadedStateAnimations;
                if (useMmdRuntime) {
                    loadedMmdRuntime = com.jaltevia.customs.fbxmoffler.mmd.MmdRuntimeBundle.load(modelPath);
                    loadedMmdRuntime.setFlipUv(config.flipUv);
                    loadedMmdRuntime.setClothingSimulationEnabled(config.mmdClothingSimulation);
                    loaded = loadedMmdRuntime.baseModel();
                    loadedStateAnimations = java.util.Collections.emptyMap();
                    loadedMmdStateAnimations = loadMmdStateAnimations(loadedMmdRuntime);
                } else {
                    loaded = FBXLoader.load(modelPath);
                    applyConfiguredUvFlip(loaded, config.flipUv);
                    loadedStateAnimations = loadStateAnimations(loaded);
                }
                java.util.Map<AnimationState, Boolean> loadedLockInPlace = loadStateLockInPlaceMap();
                java.util.Map<AnimationState, AnimationTransitionProfile> loadedStateTransitions = loadStateTransitions();
                java.util.Map<AnimationState, String> loadedStateBakedSims = loadStateBakedSimulationFiles();
                java.util.Map<AnimationState, ModelPresetConfig.AdditiveStateConfig> loadedAdditives = loadAdditiveStateConfigs();
                java.util.Map<String, DirectedTransitionAnimationEntry> loadedDirectedTransitions =
                        useMmdRuntime
                                ? java.util.Collections.emptyMap()
                                : loadDirectedTransitionAnimations(loaded);
                synchronized (this) {
                    model          = loaded;
                    stateAnimations = immutableEnumMap(AnimationState.class, loadedStateAnimations);
                    mmdStateAnimations = immutableEnumMap(AnimationState.class, loadedMmdStateAnimations);
                    stateLockInPlaceMap = immutableEnumMap(AnimationState.class, loadedLockInPlace);
                    stateTransitions = immutableEnumMap(AnimationState.class, loadedStateTransitions);
                    stateBakedSimulationFiles = immutableEnumMap(AnimationState.class, loadedStateBakedSims);
                    additiveStateConfigs = immutableEnumMap(AnimationState.class, loadedAdditives);
                    directedTransitionAnimations =
                            java.util.Collections.unmodifiableMap(new LinkedHashMap<>(loadedDirectedTransitions));
                    resolvedItemHoldingConfig = resolveEffectiveItemHoldingConfig();
                    mmdRuntime = loadedMmdRuntime;
                    loadStatus     = LoadStatus.LOADED;
                }
                FBXMoffler.LOGGER.info(
                        "[FBXMoffler] Preset '{}' loaded OK (pipeline={}, stateAnimations={}, mmdStateAnimations={}, lockInPlace={}, stateTransitions={}, bakedSims={}, additiveConfigs={}, directedTransitions={}, runtimeMode={}, runtimeSource={}).",
                        id,
                        pipeline,
                        loadedStateAnimations.size(),
                        loadedMmdStateAnimations.size(),
                        loadedLockInPlace.size(),
                        loadedStateTransitions.size(),
                        loadedStateBakedSims.size(),
                        loadedAdditives.size(),
                        loadedDirectedTransitions.size(),
                        useMmdRuntime ? "SABA_PORT_NO_PHYSICS" : "LEGACY_ASSIMP",
                        com.jaltevia.customs.fbxmoffler.mmd.MmdRuntimeBundle.describeModeForLogs()
                );
            } catch (Exception e) {
                FBXMoffler.LOGGER.error("[FBXMoffler] Preset '{}' failed to load: {}", id, e.getMessage(), e);
                synchronized (this) {
                    loadError  = e.getMessage();
                    loadStatus = LoadStatus.FAILED;
                }
            }
        });
    }

    /** Persist the current in-memory animation mapping and config back to preset.json. */
    public void save() throws IOException {
        if (config.linkedModelPresetId == null || config.linkedModelPresetId.isBlank()) {
            config.linkedModelPresetId = id;
        }
        config.globalAnimTemplateId = sanitizeGlobalAnimTemplateId(config.globalAnimTemplateId);
        if (config.stateAnimationFiles == null) config.stateAnimationFiles = new LinkedHashMap<>();
        if (config.stateAnimationChains == null) config.stateAnimationChains = new LinkedHashMap<>();
        if (config.stateAnimationChainConfigs == null) config.stateAnimationChainConfigs = new LinkedHashMap<>();
        if (config.stateAnimationConfigs == null) config.stateAnimationConfigs = new LinkedHashMap<>();
        if (config.stateTransitions == null) config.stateTransitions = new LinkedHashMap<>();
        if (config.stateBakedSimulationFiles == null) config.stateBakedSimulationFiles = new LinkedHashMap<>();
        if (config.directedTransitionAnimations == null) config.directedTransitionAnimations = new LinkedHashMap<>();
        if (config.additiveStateConfigs == null) config.additiveStateConfigs = new LinkedHashMap<>();
        if (config.itemHolding == null) config.itemHolding = new ModelPresetConfig.ItemHoldingConfig();
        config.itemHolding.mainHandBone = sanitizeItemBoneSelection(config.itemHolding.mainHandBone);
        config.itemHolding.offHandBone = sanitizeItemBoneSelection(config.itemHolding.offHandBone);
        config.itemHolding.itemScaleMultiplier = sanitizeItemScale(config.itemHolding.itemScaleMultiplier);
        config.itemHolding.itemScaleX = sanitizeItemScaleAxis(config.itemHolding.itemScaleX);
        config.itemHolding.itemScaleY = sanitizeItemScaleAxis(config.itemHolding.itemScaleY);
        config.itemHolding.itemScaleZ = sanitizeItemScaleAxis(config.itemHolding.itemScaleZ);
        config.itemHolding.mainHandRotX = sanitizeItemRotation(config.itemHolding.mainHandRotX);
        config.itemHolding.mainHandRotY = sanitizeItemRotation(config.itemHolding.mainHandRotY);
        config.itemHolding.mainHandRotZ = sanitizeItemRotation(config.itemHolding.mainHandRotZ);
        config.itemHolding.offHandRotX = sanitizeItemRotation(config.itemHolding.offHandRotX);
        config.itemHolding.offHandRotY = sanitizeItemRotation(config.itemHolding.offHandRotY);
        config.itemHolding.offHandRotZ = sanitizeItemRotation(config.itemHolding.offHandRotZ);
        config.itemHolding.itemOverrides = sanitizeItemOverrides(config.itemHolding.itemOverrides);
        config.itemHolding.attachments = sanitizeItemAttachments(config.itemHolding.attachments);
        com.jaltevia.customs.fbxmoffler.preset.item.ItemAttachmentModeUtil.ensureStateConfig(config);
        config.itemAttachmentStates =
                com.jaltevia.customs.fbxmoffler.preset.item.ItemAttachmentModeUtil.copyAttachmentStates(config.itemAttachmentStates);
        com.jaltevia.customs.fbxmoffler.preset.item.ItemAttachmentModeUtil.ensureStateConfig(config);
        config.lodStages = com.jaltevia.customs.fbxmoffler.lod.LodConfigSanitizer.sanitizeModelStages(config.lodStages);
        if (config.mmdRuntimeMode == null) {
            config.mmdRuntimeMode = AssetFormatSupport.isMmdModelFile(config.modelFile)
                    ? ModelPresetConfig.MmdRuntimeMode.SABA_PORT_NO_PHYSICS
                    : ModelPresetConfig.MmdRuntimeMode.LEGACY_ASSIMP;
        } else if (AssetFormatSupport.isMmdModelFile(config.modelFile)
                && config.mmdRuntimeMode == ModelPresetConfig.MmdRuntimeMode.LEGACY_ASSIMP) {
            config.mmdRuntimeMode = ModelPresetConfig.MmdRuntimeMode.SABA_PORT_NO_PHYSICS;
        }
        sanitizeConfiguredAdditiveStateConfigs();
        this.stateBakedSimulationFiles = immutableEnumMap(AnimationState.class, loadStateBakedSimulationFiles());
        this.additiveStateConfigs = immutableEnumMap(AnimationState.class, loadAdditiveStateConfigs());
        this.resolvedItemHoldingConfig = resolveEffectiveItemHoldingConfig();
        config.animationMappings = animationMapping.toStringMap();
        Path cfgPath = folder.resolve(CONFIG_FILE);
        try (Writer w = Files.newBufferedWriter(cfgPath, StandardCharsets.UTF_8)) {
            GSON.toJson(config, w);
        }
        DollCandice.encryptFileIfPresetManaged(cfgPath);
    }

    public LoadStatus getLoadStatus() { return loadStatus; }
    public String getLoadError() { return loadError; }
    public FBXModel getModel() { return model; }
    public com.jaltevia.customs.fbxmoffler.mmd.MmdRuntimeBundle getMmdRuntime() { return mmdRuntime; }
    public AnimationMapping getAnimationMapping() { return animationMapping; }
    public java.util.Map<AnimationState, java.util.List<StateAnimationEntry>> getStateAnimations() { return stateAnimations; }
    public java.util.Map<AnimationState, java.util.List<MmdStateAnimationEntry>> getMmdStateAnimations() {
        return mmdStateAnimations;
    }
    public java.util.Map<AnimationState, Boolean> getStateLockInPlaceMap() { return stateLockInPlaceMap; }
    public java.util.Map<AnimationState, AnimationTransitionProfile> getStateTransitions() { return stateTransitions; }
    public java.util.Map<AnimationState, String> getStateBakedSimulationFiles() { return stateBakedSimulationFiles; }
    public java.util.Map<AnimationState, ModelPresetConfig.AdditiveStateConfig> getAdditiveStateConfigs() { return additiveStateConfigs; }
    public java.util.Map<String, DirectedTransitionAnimationEntry> getDirectedTransitionAnimations() { return directedTransitionAnimations; }
    public ModelPresetConfig.ItemHoldingConfig getResolvedItemHoldingConfig() { return resolvedItemHoldingConfig; }
    public void setAnimationMapping(AnimationMapping m) { this.animationMapping = m; }

    /** Resets the load state and reloads the model and animation data asynchronously. */
    public void reloadAsync() {
        String pipeline = com.jaltevia.customs.fbxmoffler.mmd.MmdRuntimeModeResolver.pipelineLabel(
                config.modelFile,
                config.mmdRuntimeMode
        );
        FBXMoffler.LOGGER.info(
                "[FBXMoffler] Reload requested for preset '{}' (pipeline={}, modelFile='{}', runtimeMode={}, runtimeSource={}).",
                id,
                pipeline,
                config.modelFile,
                config.mmdRuntimeMode,
                com.jaltevia.customs.fbxmoffler.mmd.MmdRuntimeBundle.describeModeForLogs()
        );
        synchronized (this) {
            this.loadStatus = LoadStatus.PENDING;
            this.loadError = null;
            this.model = null;
            this.mmdRuntime = null;
            this.mmdStateAnimations = java.util.Collections.emptyMap();
            this.stateBakedSimulationFiles = java.util.Collections.emptyMap();
        }
        loadAsync();
    }

    /**
     * Lightweight reload: re-reads animation clip files for all state/transition configs
     * WITHOUT reloading the model itself.
     */
    public void reloadStateAnimationsAsync() {
        ASSET_LOAD_EXECUTOR.execute(() -> {
            try {
                DollCandice.preparePresetForLoad(folder);
                FBXModel activeModel = this.model;
                boolean useMmdRuntime = com.jaltevia.customs.fbxmoffler.mmd.MmdRuntimeModeResolver.useSabaNoPhysics(
                        config.modelFile,
                        config.mmdRuntimeMode
                );
                if (AssetFormatSupport.isMmdModelFile(config.modelFile) && !useMmdRuntime) {
                    throw new IOException(
                            "MMD model '" + config.modelFile + "' requires SABA runtime; Assimp fallback is disabled."
                    );
                }
                java.util.Map<AnimationState, java.util.List<StateAnimationEntry>> loaded =
                        useMmdRuntime
                                ? java.util.Collections.emptyMap()
                                : loadStateAnimations(activeModel);
                java.util.Map<AnimationState, java.util.List<MmdStateAnimationEntry>> loadedMmd =
                        useMmdRuntime && mmdRuntime != null
                                ? loadMmdStateAnimations(mmdRuntime)
                                : java.util.Collections.emptyMap();
                java.util.Map<AnimationState, Boolean> loadedLockInPlace = loadStateLockInPlaceMap();
                java.util.Map<AnimationState, AnimationTransitionProfile> loadedTransitions = loadStateTransitions();
                java.util.Map<AnimationState, String> loadedStateBakedSims = loadStateBakedSimulationFiles();
                java.util.Map<AnimationState, ModelPresetConfig.AdditiveStateConfig> loadedAdditives = loadAdditiveStateConfigs();
                java.util.Map<String, DirectedTransitionAnimationEntry> loadedDirectedTransitions =
                        useMmdRuntime
                                ? java.util.Collections.emptyMap()
                                : loadDirectedTransitionAnimations(activeModel);
                this.stateAnimations = immutableEnumMap(AnimationState.class, loaded);
                this.mmdStateAnimations = immutableEnumMap(AnimationState.class, loadedMmd);
                this.stateLockInPlaceMap = immutableEnumMap(AnimationState.class, loadedLockInPlace);
                this.stateTransitions = immutableEnumMap(AnimationState.class, loadedTransitions);
                this.stateBakedSimulationFiles = immutableEnumMap(AnimationState.class, loadedStateBakedSims);
                this.additiveStateConfigs = immutableEnumMap(AnimationState.class, loadedAdditives);
                this.directedTransitionAnimations =
                        java.util.Collections.unmodifiableMap(new LinkedHashMap<>(loadedDirectedTransitions));
                this.resolvedItemHoldingConfig = resolveEffectiveItemHoldingConfig();
                FBXMoffler.LOGGER.info(
                        "[FBXMoffler] Reloaded animation preset data for '{}' (clips={}, mmdClips={}, lockInPlace={}, transitions={}, bakedSims={}, additives={}, directedTransitions={}).",
                        id,
                        loaded.size(),
                        loadedMmd.size(),
                        loadedLockInPlace.size(),
                        loadedTransitions.size(),
                        loadedStateBakedSims.size(),
                        loadedAdditives.size(),
                        loadedDirectedTransitions.size()
                );
            } catch (Exception e) {
                FBXMoffler.LOGGER.warn("[FBXMoffler] Failed to reload state animations for '{}': {}", id, e.getMessage());
            }
        });
    }

    /**
     * Re-copies textures into this preset folder based on model material slot order.
     * Existing preset textures are kept unless overwritten by matching material slot indices.
     */
    public synchronized int autoReloadTextureOverridesFromModel() throws IOException {
        if (config.textureOverrides == null) {
            config.textureOverrides = new LinkedHashMap<>();
        }

        Path modelPath = folder.resolve(config.modelFile);
        if (!Files.isRegularFile(modelPath)) {
            throw new IOException("Model file not found: " + config.modelFile);
        }

        boolean isMmd = AssetFormatSupport.isMmdModelFile(config.modelFile);
        Path sourceDir = modelPath.getParent();

        Map<Integer, String> scanned = isMmd
                ? extractMmdMaterialTextures(modelPath)
                : FBXLoader.extractMaterialTextures(modelPath);

        Map<String, String> rebuilt = new LinkedHashMap<>();
        int mappedByScan = 0;

        for (Map.Entry<Integer, String> entry : scanned.entrySet()) {
            int materialIndex = entry.getKey();
            String rawTextureRef = entry.getValue();
            if (rawTextureRef == null || rawTextureRef.isBlank()) continue;

            Path texSrc = resolveTexturePath(sourceDir, rawTextureRef);
            if (texSrc == null || !Files.isRegularFile(texSrc)) continue;

            String texFileName = texSrc.getFileName().toString();
            Path dest = folder.resolve(texFileName).normalize();
            Path src = texSrc.normalize();

            try {
                if (!src.equals(dest)) {
                    Files.copy(src, dest, StandardCopyOption.REPLACE_EXISTING);
                }
                rebuilt.put(String.valueOf(materialIndex), texFileName);
                mappedByScan++;
            } catch (IOException ex) {
                FBXMoffler.LOGGER.warn(
                        "[FBXMoffler] Could not copy texture '{}' during auto-reload for preset '{}': {}",
                        texSrc.getFileName(), id, ex.getMessage()
                );
            }
        }

        if (!isMmd && isGlbFile(modelPath)) {
            java.util.Map<Integer, String> embedded = FBXLoader.extractEmbeddedMaterialTextures(modelPath, folder);
            for (java.util.Map.Entry<Integer, String> entry : embedded.entrySet()) {
                String fileName = entry.getValue();
                if (fileName == null || fileName.isBlank()) continue;
                String key = String.valueOf(entry.getKey());
                if (!rebuilt.containsKey(key)) mappedByScan++;
                rebuilt.put(key, fileName);
            }
        }

        // Preserve any manual overrides unless auto-mapped by known material index.
        for (Map.Entry<String, String> entry : config.textureOverrides.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (key == null || key.isBlank() || value == null || value.isBlank()) continue;
            rebuilt.putIfAbsent(key, value);
        }

        config.textureOverrides = rebuilt;
        FBXMoffler.LOGGER.info(
                "[FBXMoffler] Auto-reloaded textures for preset '{}': mapped={} (scanned={}).",
                id,
                mappedByScan,
                scanned.size()
        );
        return mappedByScan;
    }

    public int getThumbnailTextureId() { return thumbnailTextureId; }
    public void setThumbnailTextureId(int id) { this.thumbnailTextureId = id; }

    /** Path to the model file on disk. */
    public Path modelFilePath()   { return folder.resolve(config.modelFile); }

    /** Path to the texture file on disk. */
    public Path textureFilePath() { return folder.resolve(config.textureFile); }

    /** Path to the PNG thumbnail. */
    public Path thumbnailFilePath() { return folder.resolve(config.thumbnailFile); }

    @Override
    public String toString() { return "ModelPreset{id='" + id + "', name='" + config.name + "'}"; }

    // -------------------------------------------------------------------------
    // Texture resolution helpers
    // -------------------------------------------------------------------------

    private static final String[] TEX_SUBDIRS  = {"", "Textures", "textures", "Texture", "texture", "Images", "images"};
    private static final String[] TEX_EXTS     = {".png", ".jpg", ".jpeg", ".tga", ".bmp"};

    /**
     * Resolve a texture path from a material-slot raw reference.
     * Strategy:
     * 1) Exact/relative resolution from the source directory
     * 2) Fallback by filename in common subdirectories
     * 3) Final fallback: recursive filename search under source directory
     */
    private static Path resolveTexturePath(Path sourceDir, String rawPath) {
        String normalizedRef = normalizeTextureRef(rawPath);
        if (normalizedRef.isBlank()) return null;
        // Embedded GLB textures (*N indices) cannot be resolved from disk alone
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
            if (sub.isEmpty()) continue;
            candidates.add(sub + "/" + fileName);
            for (String ext : TEX_EXTS) candidates.add(sub + "/" + stem + ext);
        }

        for (String candidate : candidates) {
            Path hit = tryResolveTextureCandidate(sourceDir, candidate);
            if (hit != null) return hit;
        }

        if (sourceDir != null && Files.isDirectory(sourceDir)) {
            LinkedHashSet<String> targetNamesLower = new LinkedHashSet<>();
            for (String candidate : candidates) {
                String candidateName = fileNameOfRef(candidate);
                if (candidateName.isBlank()) continue;
                targetNamesLower.add(candidateName.toLowerCase(Locale.ROOT));
            }

            for (String sub : TEX_SUBDIRS) {
                Path dir = sub.isEmpty() ? sourceDir : sourceDir.resolve(sub);
                Path hit = scanDirectoryForTexture(dir, targetNamesLower, fileName);
                if (hit != null) return hit;
            }

            return scanRecursivelyForTexture(sourceDir, targetNamesLower, fileName, normalizedRef);
        }

        return null;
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
        if (ref == null || ref.isBlank()) return "";
        int slash = Math.max(ref.lastIndexOf('/'), ref.lastIndexOf('\\'));
        if (slash >= 0 && slash + 1 < ref.length()) {
            return ref.substring(slash + 1);
        }
        return ref;
    }

    private static String stemOf(String fileName) {
        if (fileName == null || fileName.isBlank()) return "";
        int dot = fileName.lastIndexOf('.');
        if (dot > 0) return fileName.substring(0, dot);
        return fileName;
    }

    private static Path tryResolveTextureCandidate(Path sourceDir, String candidate) {
        if (candidate == null || candidate.isBlank()) return null;
        try {
            Path path = Path.of(candidate).normalize();
            if (path.isAbsolute() && Files.isRegularFile(path)) return path;
            if (sourceDir == null) return null;
            Path rel = sourceDir.resolve(path).normalize();
            if (Files.isRegularFile(rel)) return rel;
        } catch (Exception ignored) {
            return null;
        }
        return null;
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

    private static Path scanRecursivelyForTexture(Path sourceDir,
                                                  Set<String> targetNamesLower,
                                                  String preferredFileName,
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
        if (!normalizedRefLower.isBlank()
                && (relLower.equals(normalizedRefLower) || relLower.endsWith("/" + normalizedRefLower))) {
            score -= 2;
        }
        if (relLower.startsWith("textures/") || relLower.contains("/textures/")) {
            score -= 1;
        }
        return Math.max(score, 0);
    }

    /**
     * Scan MMD material texture slots (PMX/PMD) and return material index ->
     * texture file token used by that slot. This is best-effort and falls back
     * to empty map on parse failure so model import can continue.
     */
    private static Map<Integer, String> extractMmdMaterialTextures(Path modelPath) {
        if (modelPath == null) return java.util.Collections.emptyMap();
        String ext = AssetFormatSupport.extensionOf(modelPath.getFileName().toString());
        try {
            if (".pmx".equals(ext)) {
                return extractPmxMaterialTextures(PMXFile.read(modelPath));
            }
            if (".pmd".equals(ext)) {
                return extractPmdMaterialTextures(PMDFile.read(modelPath));
            }
        } catch (Exception ex) {
            FBXMoffler.LOGGER.warn(
                    "[FBXMoffler] Could not scan MMD textures for '{}': {}",
                    modelPath.getFileName(),
                    ex.getMessage()
            );
        }
        return java.util.Collections.emptyMap();
    }

    private static Map<Integer, String> extractPmxMaterialTextures(PMXFile file) {
        if (file == null) return java.util.Collections.emptyMap();
        List<String> textures = file.textures();
        List<PMXFile.Material> materials = file.materials();
        Map<Integer, String> out = new LinkedHashMap<>();
        for (int matIndex = 0; matIndex < materials.size(); matIndex++) {
            PMXFile.Material mat = materials.get(matIndex);
            if (mat == null) continue;

            String texture = pickTextureEntry(textures, mat.textureIndex);
            if (texture == null || texture.isBlank()) {
                texture = pickTextureEntry(textures, mat.sphereTextureIndex);
            }
            if (texture == null || texture.isBlank()) {
                if (mat.toonMode == 0) {
                    texture = pickTextureEntry(textures, mat.toonTextureIndex);
                }
            }
            if ((texture == null || texture.isBlank()) && mat.toonMode == 1
                    && mat.toonTextureIndex >= 0 && mat.toonTextureIndex < 10) {
                texture = String.format(Locale.ROOT, "toon%02d.bmp", mat.toonTextureIndex + 1);
            }
            if (texture != null && !texture.isBlank()) {
                out.put(matIndex, texture);
            }
        }
        return out;
    }

    private static Map<Integer, String> extractPmdMaterialTextures(PMDFile file) {
        if (file == null) return java.util.Collections.emptyMap();
        List<PMDFile.Material> materials = file.materials();
        List<String> toonTextureNames = file.toonTextureNames();
        Map<Integer, String> out = new LinkedHashMap<>();
        for (int matIndex = 0; matIndex < materials.size(); matIndex++) {
            PMDFile.Material mat = materials.get(matIndex);
            if (mat == null) continue;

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
        if (textures == null || index < 0 || index >= textures.size()) return null;
        String value = textures.get(index);
        if (value == null) return null;
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    private static String firstPmdTextureToken(String textureName) {
        if (textureName == null || textureName.isBlank()) return null;
        String[] tokens = textureName.split("\\*");
        String first = null;
        for (String token : tokens) {
            if (token == null) continue;
            String trimmed = token.trim();
            if (trimmed.isEmpty()) continue;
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
        if (ext.isEmpty()) return false;
        for (String candidate : TEX_EXTS) {
            if (candidate.equals(ext)) return true;
        }
        return false;
    }

    private static <K extends Enum<K>, V> java.util.Map<K, V> immutableEnumMap(Class<K> keyType, java.util.Map<K, V> src) {
        EnumMap<K, V> out = new EnumMap<>(keyType);
        if (src != null && !src.isEmpty()) out.putAll(src);
        return java.util.Collections.unmodifiableMap(out);
    }

    private GlobalModelAnimPresetStore.Template resolveGlobalAnimTemplateOrNull() {
        String templateId = sanitizeGlobalAnimTemplateId(config.globalAnimTemplateId);
        if (templateId.isEmpty()) {
            warnedMissingGlobalAnimTemplate = false;
            return null;
        }

        Optional<GlobalModelAnimPresetStore.Template> template =
                GlobalModelAnimPresetStore.getTemplate(templateScope, templateId);
        if (template.isPresent()) {
            warnedMissingGlobalAnimTemplate = false;
            return template.get();
        }

        if (!warnedMissingGlobalAnimTemplate) {
            warnedMissingGlobalAnimTemplate = true;
            FBXMoffler.LOGGER.warn(
                    "[FBXMoffler] Missing global anim template '{}' for preset '{}' (scope={}); falling back to local animations.",
                    templateId,
                    id,
                    templateScope.key()
            );
        }
        return null;
    }

    private Path resolveAnimationRootFolder(GlobalModelAnimPresetStore.Template template) {
        if (template == null) return folder.toAbsolutePath().normalize();
        Path templateFolder = GlobalModelAnimPresetStore.resolveTemplateFolder(templateScope, template.id);
        if (templateFolder == null) return folder.toAbsolutePath().normalize();
        return templateFolder.toAbsolutePath().normalize();
    }

    private static <K, V> Map<K, V> mapOrEmpty(Map<K, V> source) {
        return source == null ? java.util.Collections.emptyMap() : source;
    }

    private ModelPresetConfig.ItemHoldingConfig resolveEffectiveItemHoldingConfig() {
        GlobalModelAnimPresetStore.Template template = resolveGlobalAnimTemplateOrNull();
        ModelPresetConfig.ItemHoldingConfig source = template != null && template.itemHolding != null
                ? template.itemHolding
                : config.itemHolding;
        return sanitizeItemHoldingConfig(source);
    }

    private java.util.Map<AnimationState, ModelPresetConfig.AdditiveStateConfig> loadAdditiveStateConfigs() {
        GlobalModelAnimPresetStore.Template template = resolveGlobalAnimTemplateOrNull();
        java.util.Map<String, ModelPresetConfig.AdditiveStateConfig> additiveSource;
        if (template != null) {
            additiveSource = mapOrEmpty(template.additiveStateConfigs);
        } else {
            sanitizeConfiguredAdditiveStateConfigs();
            additiveSource = mapOrEmpty(config.additiveStateConfigs);
        }
        EnumMap<AnimationState, ModelPresetConfig.AdditiveStateConfig> loaded =
                new EnumMap<>(AnimationState.class);
        if (additiveSource.isEmpty()) return loaded;

        for (Map.Entry<String, ModelPresetConfig.AdditiveStateConfig> entry : additiveSource.entrySet()) {
            AnimationState parsedState = parseAnimationState(entry.getKey());
            if (parsedState == null) continue;
            AnimationState state = canonicalState(parsedState);
            if (!isAdditiveState(state)) continue;
            loaded.put(state, copyAdditiveStateConfig(entry.getValue()));
        }
        return loaded;
    }

    private void sanitizeConfiguredAdditiveStateConfigs() {
        if (config.additiveStateConfigs == null) {
            config.additiveStateConfigs = new LinkedHashMap<>();
        }

        java.util.Map<String, ModelPresetConfig.AdditiveStateConfig> normalized = new LinkedHashMap<>();
        for (Map.Entry<String, ModelPresetConfig.AdditiveStateConfig> entry : config.additiveStateConfigs.entrySet()) {
            AnimationState parsedState = parseAnimationState(entry.getKey());
            if (parsedState == null) continue;
            AnimationState state = canonicalState(parsedState);
            if (!isAdditiveState(state)) continue;
            normalized.putIfAbsent(state.name(), copyAdditiveStateConfig(entry.getValue()));
        }

        for (AnimationState additiveState : ADDITIVE_STATES) {
            if (normalized.containsKey(additiveState.name())) continue;
            if (!hasLegacyAnimationChain(additiveState)) continue;
            normalized.put(additiveState.name(), defaultAdditiveStateConfig());
        }

        config.additiveStateConfigs = normalized;
    }

    private boolean hasLegacyAnimationChain(AnimationState state) {
        if (state == null) return false;
        String key = canonicalState(state).name();

        if (config.stateAnimationChains != null) {
            java.util.List<String> chain = config.stateAnimationChains.get(key);
            if (chain != null) {
                for (String path : chain) {
                    if (path != null && !path.isBlank()) return true;
                }
            }
        }

        if (config.stateAnimationFiles != null) {
            String single = config.stateAnimationFiles.get(key);
            if (single != null && !single.isBlank()) return true;
        }

        return false;
    }

    private static ModelPresetConfig.AdditiveStateConfig defaultAdditiveStateConfig() {
        ModelPresetConfig.AdditiveStateConfig out = new ModelPresetConfig.AdditiveStateConfig();
        out.allowedMainStates = defaultAllowedMainStateNames();
        out.layers = new java.util.ArrayList<>(List.of(defaultAdditiveLayer()));
        out.entryTransition = copyAdditiveTransition(null);
        out.exitTransition = copyAdditiveTransition(null);
        return out;
    }

    private static ModelPresetConfig.AdditiveStateConfig copyAdditiveStateConfig(
            ModelPresetConfig.AdditiveStateConfig src
    ) {
        ModelPresetConfig.AdditiveStateConfig out = new ModelPresetConfig.AdditiveStateConfig();
        if (src == null) {
            out.allowedMainStates = defaultAllowedMainStateNames();
            out.layers = new java.util.ArrayList<>(List.of(defaultAdditiveLayer()));
            out.entryTransition = copyAdditiveTransition(null);
            out.exitTransition = copyAdditiveTransition(null);
            return out;
        }

        EnumSet<AnimationState> allowed = EnumSet.noneOf(AnimationState.class);
        if (src.allowedMainStates != null) {
            for (String rawState : src.allowedMainStates) {
                AnimationState parsed = parseAnimationState(rawState);
                if (parsed == null) continue;
                AnimationState canonical = canonicalState(parsed);
                if (canonical == AnimationState.FALLING) continue;
                if (isAdditiveState(canonical)) continue;
                allowed.add(canonical);
            }
        }
        if (allowed.isEmpty()) {
            for (AnimationState state : AnimationState.values()) {
                if (state == AnimationState.FALLING) continue;
                if (isAdditiveState(state)) continue;
                allowed.add(canonicalState(state));
            }
        }
        out.allowedMainStates = new java.util.ArrayList<>();
        for (AnimationState state : allowed) {
            out.allowedMainStates.add(state.name());
        }

        out.layers = new java.util.ArrayList<>();
        if (src.layers != null) {
            for (ModelPresetConfig.AdditiveLayerConfig layer : src.layers) {
                ModelPresetConfig.AdditiveLayerConfig copy = copyAdditiveLayerConfig(layer);
                if (copy != null) out.layers.add(copy);
            }
        }
        if (out.layers.isEmpty()) {
            out.layers.add(defaultAdditiveLayer());
        }

        out.entryTransition = copyAdditiveTransition(src.entryTransition);
        out.exitTransition = copyAdditiveTransition(src.exitTransition);
        return out;
    }

    private static ModelPresetConfig.TransitionConfig copyAdditiveTransition(
            ModelPresetConfig.TransitionConfig src
    ) {
        ModelPresetConfig.TransitionConfig out = new ModelPresetConfig.TransitionConfig();
        if (src == null) {
            out.mode = AnimationBlendMode.LINEAR.name();
            out.durationSeconds = AnimationTransitionProfile.DEFAULT_DURATION_SECONDS;
            out.blendExponent = AnimationTransitionProfile.DEFAULT_BLEND_EXPONENT;
            return out;
        }
        AnimationBlendMode mode = AnimationBlendMode.fromString(src.mode);
        out.mode = mode.name();
        out.durationSeconds = AnimationTransitionProfile.sanitizeDuration(src.durationSeconds);
        out.blendExponent = AnimationTransitionProfile.sanitizeExponent(src.blendExponent);
        return out;
    }

    private static ModelPresetConfig.AdditiveLayerConfig copyAdditiveLayerConfig(
            ModelPresetConfig.AdditiveLayerConfig src
    ) {
        ModelPresetConfig.AdditiveLayerConfig out = new ModelPresetConfig.AdditiveLayerConfig();
        if (src == null) {
            out.boneRoot = "Full Body";
            out.weight = 1.0f;
            out.maxDepth = -1;
            out.priority = 1;
            return out;
        }
        String boneRoot = src.boneRoot == null ? "" : src.boneRoot.trim();
        if (boneRoot.isEmpty() || "none".equalsIgnoreCase(boneRoot)) {
            boneRoot = "Full Body";
        }
        out.boneRoot = boneRoot;
        out.weight = sanitizeAdditiveWeight(src.weight);
        out.maxDepth = sanitizeAdditiveMaxDepth(src.maxDepth);
        out.priority = sanitizeAdditivePriority(src.priority);
        return out;
    }

    private static ModelPresetConfig.AdditiveLayerConfig defaultAdditiveLayer() {
        ModelPresetConfig.AdditiveLayerConfig layer = new ModelPresetConfig.AdditiveLayerConfig();
        layer.boneRoot = "Full Body";
        layer.weight = 1.0f;
        layer.maxDepth = -1;
        layer.priority = 1;
        return layer;
    }

    private static float sanitizeAdditiveWeight(float value) {
        if (!Float.isFinite(value)) return 1.0f;
        if (value < 0.0f) return 0.0f;
        if (value > 1.0f) return 1.0f;
        return value;
    }

    private static int sanitizeAdditiveMaxDepth(int value) {
        return Math.max(-1, value);
    }

    private static int sanitizeAdditivePriority(int value) {
        if (value < 1) return 1;
        if (value > 10) return 10;
        return value;
    }

    private static boolean isAdditiveState(AnimationState state) {
        return state == AnimationState.USING_ITEM || state == AnimationState.ATTACKING;
    }

    private static java.util.ArrayList<String> defaultAllowedMainStateNames() {
        java.util.ArrayList<String> out = new java.util.ArrayList<>();
        for (AnimationState state : AnimationState.values()) {
            if (state == AnimationState.FALLING) continue;
            if (isAdditiveState(state)) continue;
            AnimationState canonical = canonicalState(state);
            if (!out.contains(canonical.name())) {
                out.add(canonical.name());
            }
        }
        return out;
    }

    private java.util.Map<AnimationState, java.util.List<MmdStateAnimationEntry>> loadMmdStateAnimations(
            com.jaltevia.customs.fbxmoffler.mmd.MmdRuntimeBundle runtime
    ) {
        EnumMap<AnimationState, java.util.List<MmdStateAnimationEntry>> loaded =
                new EnumMap<>(AnimationState.class);
        if (runtime == null) return loaded;

        GlobalModelAnimPresetStore.Template template = resolveGlobalAnimTemplateOrNull();
        Map<String, List<String>> sourceChains = mapOrEmpty(
                template == null ? config.stateAnimationChains : template.stateAnimationChains
        );
        Map<String, String> sourceSingles = mapOrEmpty(
                template == null ? config.stateAnimationFiles : template.stateAnimationFiles
        );
        Map<String, List<ModelPresetConfig.AnimationImportConfig>> sourceChainConfigs = mapOrEmpty(
                template == null ? config.stateAnimationChainConfigs : template.stateAnimationChainConfigs
        );
        Map<String, ModelPresetConfig.AnimationImportConfig> sourceLegacyConfigs = mapOrEmpty(
                template == null ? config.stateAnimationConfigs : template.stateAnimationConfigs
        );

        java.util.Map<String, java.util.List<String>> rawChains = new LinkedHashMap<>();
        if (!sourceChains.isEmpty()) {
            rawChains.putAll(sourceChains);
        } else if (!sourceSingles.isEmpty()) {
            for (Map.Entry<String, String> e : sourceSingles.entrySet()) {
                if (e.getValue() == null || e.getValue().isBlank()) continue;
                rawChains.put(e.getKey(), List.of(e.getValue()));
            }
        }
        if (rawChains.isEmpty()) return loaded;
        Map<String, List<ModelPresetConfig.AnimationImportConfig>> rawChainConfigs =
                loadRawStateAnimationChainConfigs(rawChains, sourceChainConfigs, sourceLegacyConfigs);
        Path root = resolveAnimationRootFolder(template);

        for (Map.Entry<String, java.util.List<String>> entry : rawChains.entrySet()) {
            AnimationState parsedState;
            try {
                parsedState = AnimationState.valueOf(entry.getKey().toUpperCase(Locale.ROOT));
            } catch (Exception ignored) {
                continue;
            }
            AnimationState state = canonicalState(parsedState);
            java.util.List<String> relPaths = entry.getValue();
            if (relPaths == null || relPaths.isEmpty()) continue;
            List<ModelPresetConfig.AnimationImportConfig> chainConfigs = rawChainConfigs.get(entry.getKey());

            java.util.List<MmdStateAnimationEntry> chain = new java.util.ArrayList<>();
            for (int index = 0; index < relPaths.size(); index++) {
                String relPath = relPaths.get(index);
                if (relPath == null || relPath.isBlank()) continue;
                if (!relPath.toLowerCase(Locale.ROOT).endsWith(".vmd")) {
                    FBXMoffler.LOGGER.warn(
                            "[FBXMoffler] MMD runtime accepts only .vmd clips; ignoring '{}' state {} entry '{}'.",
                            id,
                            state.name(),
                            relPath
                    );
                    continue;
                }
                Path animPath = root.resolve(relPath).normalize().toAbsolutePath();
                if (!animPath.startsWith(root)) {
                    FBXMoffler.LOGGER.warn("[FBXMoffler] Ignoring animation file outside preset folder for '{}': {}", id, relPath);
                    continue;
                }
                if (!Files.exists(animPath)) {
                    FBXMoffler.LOGGER.warn("[FBXMoffler] Missing state animation file for '{}' state {}: {}", id, state.name(), animPath.getFileName());
                    continue;
                }
                try {
                    ModelPresetConfig.AnimationImportConfig cfg =
                            configAt(chainConfigs, index, new ModelPresetConfig.AnimationImportConfig());
                    com.jaltevia.customs.fbxmoffler.mmd.VMDAnimation anim = runtime.loadAnimation(animPath);
                    logMmdNodeMatchStats(runtime.baseModel(), anim, state, animPath);
                    chain.add(
                            MmdStateAnimationEntry.of(
                                    anim,
                                    cfg.lockInPlace,
                                    cfg.playRate,
                                    cfg.reversed,
                                    cfg.loopOnEnd,
                                    cfg.blockedBones
                            )
                    );
                } catch (Exception e) {
                    FBXMoffler.LOGGER.warn(
                            "[FBXMoffler] Failed loading MMD state animation for '{}' state {}: {}",
                            id,
                            state.name(),
                            e.getMessage()
                    );
                }
            }

            if (!chain.isEmpty()) {
                if (parsedState == AnimationState.JUMPING || !loaded.containsKey(state)) {
                    loaded.put(state, java.util.List.copyOf(chain));
                }
            }
        }

        return loaded;
    }

    // -------------------------------------------------------------------------
    // State animation loading
    // -------------------------------------------------------------------------

    private java.util.Map<AnimationState, java.util.List<StateAnimationEntry>> loadStateAnimations(FBXModel baseModel) {
        EnumMap<AnimationState, java.util.List<StateAnimationEntry>> loaded =
                new EnumMap<>(AnimationState.class);

        GlobalModelAnimPresetStore.Template template = resolveGlobalAnimTemplateOrNull();
        Map<String, List<String>> sourceChains = mapOrEmpty(
                template == null ? config.stateAnimationChains : template.stateAnimationChains
        );
        Map<String, String> sourceSingles = mapOrEmpty(
                template == null ? config.stateAnimationFiles : template.stateAnimationFiles
        );
        Map<String, List<ModelPresetConfig.AnimationImportConfig>> sourceChainConfigs = mapOrEmpty(
                template == null ? config.stateAnimationChainConfigs : template.stateAnimationChainConfigs
        );
        Map<String, ModelPresetConfig.AnimationImportConfig> sourceLegacyConfigs = mapOrEmpty(
                template == null ? config.stateAnimationConfigs : template.stateAnimationConfigs
        );

        // Resolve source chains (normalize legacy single-file map into chains)
        java.util.Map<String, java.util.List<String>> rawChains = new LinkedHashMap<>();
        if (!sourceChains.isEmpty()) {
            rawChains.putAll(sourceChains);
        } else if (!sourceSingles.isEmpty()) {
            for (java.util.Map.Entry<String, String> e : sourceSingles.entrySet()) {
                if (e.getValue() == null || e.getValue().isBlank()) continue;
                rawChains.put(e.getKey(), java.util.List.of(e.getValue()));
            }
        }
        if (rawChains.isEmpty()) return loaded;
        java.util.Map<String, java.util.List<ModelPresetConfig.AnimationImportConfig>> rawChainConfigs =
                loadRawStateAnimationChainConfigs(rawChains, sourceChainConfigs, sourceLegacyConfigs);

        Path root = resolveAnimationRootFolder(template);

        for (java.util.Map.Entry<String, java.util.List<String>> entry : rawChains.entrySet()) {
            AnimationState parsedState;
            try {
                parsedState = AnimationState.valueOf(entry.getKey().toUpperCase(Locale.ROOT));
            } catch (Exception ignored) {
                continue;
            }
            AnimationState state = canonicalState(parsedState);
            java.util.List<String> relPaths = entry.getValue();
            if (relPaths == null || relPaths.isEmpty()) continue;
            java.util.List<ModelPresetConfig.AnimationImportConfig> chainConfigs =
                    rawChainConfigs.get(entry.getKey());

            java.util.List<StateAnimationEntry> chain = new java.util.ArrayList<>();
            for (int index = 0; index < relPaths.size(); index++) {
                String relPath = relPaths.get(index);
                if (relPath == null || relPath.isBlank()) continue;
                if (!AssetFormatSupport.isSupportedAnimationFile(relPath, config.modelFile)) {
                    FBXMoffler.LOGGER.warn(
                            "[FBXMoffler] Ignoring unsupported animation format for '{}' state {}: {}",
                            id,
                            state.name(),
                            relPath
                    );
                    continue;
                }

                Path animPath = root.resolve(relPath).normalize().toAbsolutePath();
                if (!animPath.startsWith(root)) {
                    FBXMoffler.LOGGER.warn("[FBXMoffler] Ignoring animation file outside preset folder for '{}': {}", id, relPath);
                    continue;
                }
                if (!Files.exists(animPath)) {
                    FBXMoffler.LOGGER.warn("[FBXMoffler] Missing state animation file for '{}' state {}: {}", id, state.name(), animPath.getFileName());
                    continue;
                }

                try {
                    ModelPresetConfig.AnimationImportConfig cfg =
                            configAt(chainConfigs, index, new ModelPresetConfig.AnimationImportConfig());
                    FBXAnimation anim = loadAnimationClip(animPath, baseModel, cfg);
                    if (anim == null) {
                        FBXMoffler.LOGGER.warn(
                                "[FBXMoffler] Animation file has no clips for '{}' state {}: {}",
                                id,
                                state.name(),
                                animPath.getFileName()
                        );
                        continue;
                    }

                    logBoneMatchStats(baseModel, anim, state, animPath);
                    float playRate = StateAnimationEntry.sanitizePlayRate(cfg.playRate);
                    chain.add(new StateAnimationEntry(
                            anim,
                            cfg.lockInPlace,
                            playRate,
                            cfg.reversed,
                            cfg.loopOnEnd,
                            StateAnimationEntry.sanitizeBlockedBones(cfg.blockedBones)
                    ));
                } catch (Exception e) {
                    FBXMoffler.LOGGER.warn(
                            "[FBXMoffler] Failed loading state animation for '{}' state {}: {}",
                            id,
                            state.name(),
                            e.getMessage()
                    );
                }
            }
            if (!chain.isEmpty()) {
                if (parsedState == AnimationState.JUMPING || !loaded.containsKey(state)) {
                    loaded.put(state, java.util.List.copyOf(chain));
                }
            }
        }

        return loaded;
    }

    private void logBoneMatchStats(FBXModel baseModel, FBXAnimation animation, AnimationState state, Path animPath) {
        if (baseModel == null || animation == null || baseModel.bones == null || animation.channels == null) return;

        java.util.Set<String> modelBones = new java.util.HashSet<>();
        java.util.Set<FBXAnimation.BoneChannel> matchedAnimChannels = new java.util.HashSet<>();
        int matchedModelBones = 0;

        for (com.jaltevia.customs.fbxmoffler.core.Bone bone : baseModel.bones) {
            if (bone == null || bone.name == null) continue;
            String n = normalizeBoneName(bone.name);
            if (n.isEmpty() || !modelBones.add(n)) continue;
            FBXAnimation.BoneChannel resolved = animation.resolveChannelForBoneName(bone.name);
            if (resolved != null) {
                matchedModelBones++;
                matchedAnimChannels.add(resolved);
            }
        }

        // Distinct non-null channels of the clip
        java.util.Set<FBXAnimation.BoneChannel> animChannels = new java.util.HashSet<>();
        for (FBXAnimation.BoneChannel channel : animation.channels.values()) {
            if (channel != null) animChannels.add(channel);
        }

        int matched = matchedModelBones;
        int modelOnly = Math.max(0, modelBones.size() - matchedModelBones);
        int animOnly = Math.max(0, animChannels.size() - matchedAnimChannels.size());
        int mismatch = modelOnly + animOnly;
        FBXMoffler.LOGGER.info(
                "[FBXMoffler] Bone-compat '{}' state {} clip '{}': matched={}, mismatch={}, modelOnly={}, animOnly={}, modelBones={}, animChannels={}",
                id,
                state.name(),
                animPath.getFileName(),
                matched, mismatch, modelOnly, animOnly,
                modelBones.size(), animChannels.size()
        );

        com.jaltevia.customs.fbxmoffler.util.BoneDumpWriter.writeVmdDump(id, state.name(), animPath, baseModel, animation);
    }

    private void logMmdNodeMatchStats(
            FBXModel baseModel,
            com.jaltevia.customs.fbxmoffler.mmd.VMDAnimation animation,
            AnimationState state,
            Path animPath
    ) {
        if (animation == null || animation.file() == null) return;
        if (baseModel == null || baseModel.bones == null) return;

        java.util.Set<String> modelBones = new java.util.HashSet<>();
        for (com.jaltevia.customs.fbxmoffler.core.Bone bone : baseModel.bones) {
            if (bone == null || bone.name == null) continue;
            String n = normalizeBoneName(bone.name);
            if (!n.isEmpty()) modelBones.add(n);
        }

        java.util.Set<String> animBones = new java.util.HashSet<>();
        for (com.jaltevia.customs.fbxmoffler.mmd.VMDFile.Motion motion : animation.file().motions()) {
            if (motion == null || motion.boneName() == null) continue;
            String n = normalizeBoneName(motion.boneName());
            if (!n.isEmpty()) animBones.add(n);
        }

        int matched = 0;
        for (String bone : animBones) {
            if (modelBones.contains(bone)) matched++;
        }
        int modelOnly = Math.max(0, modelBones.size() - matched);
        int animOnly = Math.max(0, animBones.size() - matched);
        int mismatch = modelOnly + animOnly;

        int ikChannelCount = 0;
        for (com.jaltevia.customs.fbxmoffler.mmd.VMDFile.IkKey ik : animation.file().iks()) {
            for (com.jaltevia.customs.fbxmoffler.mmd.VMDFile.IkInfo info : ik.infos()) {
                if (info.name() != null && info.name().toLowerCase(Locale.ROOT).contains("ik")) {
                    ikChannelCount++;
                }
            }
        }

        FBXMoffler.LOGGER.info(
                "[FBXMoffler] MMD bone-compat '{}' state {} clip '{}': matched={}, mismatch={}, modelOnly={}, animOnly={}, modelBones={}, animBones={}, ikKeys={}",
                id,
                state.name(),
                animPath.getFileName(),
                matched, mismatch, modelOnly, animOnly,
                modelBones.size(), animBones.size(), ikChannelCount
        );
    }

    private java.util.Map<AnimationState, AnimationTransitionProfile> loadStateTransitions() {
        EnumMap<AnimationState, AnimationTransitionProfile> loaded =
                new EnumMap<>(AnimationState.class);

        GlobalModelAnimPresetStore.Template template = resolveGlobalAnimTemplateOrNull();
        Map<String, ModelPresetConfig.TransitionConfig> transitionSource = mapOrEmpty(
                template == null ? config.stateTransitions : template.stateTransitions
        );
        if (transitionSource.isEmpty()) return loaded;

        for (Map.Entry<String, ModelPresetConfig.TransitionConfig> entry : transitionSource.entrySet()) {
            AnimationState parsedState;
            try {
                parsedState = AnimationState.valueOf(entry.getKey().toUpperCase(Locale.ROOT));
            } catch (Exception ignored) {
                continue;
            }
            AnimationState state = canonicalState(parsedState);
            ModelPresetConfig.TransitionConfig cfg = entry.getValue();
            if (cfg == null) continue;
            AnimationBlendMode mode = AnimationBlendMode.fromString(cfg.mode);
            AnimationTransitionProfile profile = new AnimationTransitionProfile(
                    mode,
                    cfg.durationSeconds,
                    cfg.blendExponent
            );
            if (parsedState == AnimationState.JUMPING || !loaded.containsKey(state)) {
                loaded.put(state, profile);
            }
        }

        return loaded;
    }

    private java.util.Map<AnimationState, String> loadStateBakedSimulationFiles() {
        EnumMap<AnimationState, String> loaded = new EnumMap<>(AnimationState.class);
        if (config.stateBakedSimulationFiles == null || config.stateBakedSimulationFiles.isEmpty()) {
            return loaded;
        }

        for (Map.Entry<String, String> entry : config.stateBakedSimulationFiles.entrySet()) {
            AnimationState parsedState;
            try {
                parsedState = AnimationState.valueOf(entry.getKey().toUpperCase(Locale.ROOT));
            } catch (Exception ignored) {
                continue;
            }

            String relPath = entry.getValue() == null
                    ? ""
                    : entry.getValue().trim().replace('\\', '/');
            if (relPath.isEmpty()) continue;
            AnimationState state = canonicalState(parsedState);

            if (parsedState == AnimationState.JUMPING || !loaded.containsKey(state)) {
                loaded.put(state, relPath);
            }
        }

        return loaded;
    }

    private java.util.Map<String, DirectedTransitionAnimationEntry> loadDirectedTransitionAnimations(FBXModel baseModel) {
        java.util.Map<String, DirectedTransitionAnimationEntry> loaded = new LinkedHashMap<>();
        GlobalModelAnimPresetStore.Template template = resolveGlobalAnimTemplateOrNull();
        Map<String, ModelPresetConfig.DirectedTransitionAnimationConfig> directedSource = mapOrEmpty(
                template == null ? config.directedTransitionAnimations : template.directedTransitionAnimations
        );
        if (directedSource.isEmpty()) return loaded;

        Path root = resolveAnimationRootFolder(template);
        for (ModelPresetConfig.DirectedTransitionAnimationConfig raw : directedSource.values()) {
            if (raw == null) continue;
            AnimationState from = parseAnimationState(raw.fromState);
            AnimationState to = parseAnimationState(raw.toState);
            if (from == null || to == null) continue;
            from = canonicalState(from);
            to = canonicalState(to);
            if (raw.animationFile == null || raw.animationFile.isBlank()) continue;

            if (!AssetFormatSupport.isSupportedAnimationFile(raw.animationFile, config.modelFile)) {
                FBXMoffler.LOGGER.warn(
                        "[FBXMoffler] Ignoring unsupported directed transition animation for '{}' {}->{}: {}",
                        id,
                        from.name(),
                        to.name(),
                        raw.animationFile
                );
                continue;
            }

            Path animPath = root.resolve(raw.animationFile).normalize().toAbsolutePath();
            if (!animPath.startsWith(root)) {
                FBXMoffler.LOGGER.warn("[FBXMoffler] Ignoring directed transition file outside preset folder for '{}': {}", id, raw.animationFile);
                continue;
            }
            if (!Files.exists(animPath)) {
                FBXMoffler.LOGGER.warn("[FBXMoffler] Missing directed transition file for '{}' {}->{}: {}",
                        id, from.name(), to.name(), animPath.getFileName());
                continue;
            }

            try {
                ModelPresetConfig.AnimationImportConfig cfg = copyAnimConfigOrDefault(raw.animationConfig);
                FBXAnimation anim = loadAnimationClip(animPath, baseModel, cfg);
                if (anim == null) continue;

                float playRate = StateAnimationEntry.sanitizePlayRate(cfg.playRate);
                java.util.List<StateAnimationEntry> chain = java.util.List.of(
                        new StateAnimationEntry(
                                anim,
                                cfg.lockInPlace,
                                playRate,
                                cfg.reversed,
                                cfg.loopOnEnd,
                                StateAnimationEntry.sanitizeBlockedBones(cfg.blockedBones)
                        )
                );

                TransitionExitInstruction exitInstruction = switch (raw.exitMode == null
                        ? ModelPresetConfig.TransitionStateExitMode.ON_ANIM_END
                        : raw.exitMode) {
                    case ON_NORMALIZED_TIME -> TransitionExitInstruction.ON_NORMALIZED_TIME;
                    case ON_ANIM_END -> TransitionExitInstruction.ON_ANIM_END;
                };
                float exitT = DirectedTransitionAnimationEntry.sanitizeNormalizedTime(raw.exitNormalizedTime);
                loaded.put(
                        directedTransitionKey(from, to),
                        new DirectedTransitionAnimationEntry(from, to, chain, exitInstruction, exitT)
                );
            } catch (Exception e) {
                FBXMoffler.LOGGER.warn("[FBXMoffler] Failed loading directed transition for '{}' {}->{}: {}",
                        id, from.name(), to.name(), e.getMessage());
            }
        }
        return loaded;
    }

    private java.util.Map<AnimationState, Boolean> loadStateLockInPlaceMap() {
        EnumMap<AnimationState, Boolean> loaded =
                new EnumMap<>(AnimationState.class);

        GlobalModelAnimPresetStore.Template template = resolveGlobalAnimTemplateOrNull();
        Map<String, java.util.List<ModelPresetConfig.AnimationImportConfig>> sourceChainConfigs = mapOrEmpty(
                template == null ? config.stateAnimationChainConfigs : template.stateAnimationChainConfigs
        );
        Map<String, ModelPresetConfig.AnimationImportConfig> sourceLegacyConfigs = mapOrEmpty(
                template == null ? config.stateAnimationConfigs : template.stateAnimationConfigs
        );
        if (sourceChainConfigs.isEmpty() && sourceLegacyConfigs.isEmpty()) return loaded;

        Map<String, List<String>> sourceChains = mapOrEmpty(
                template == null ? config.stateAnimationChains : template.stateAnimationChains
        );
        Map<String, String> sourceSingles = mapOrEmpty(
                template == null ? config.stateAnimationFiles : template.stateAnimationFiles
        );

        java.util.Map<String, java.util.List<String>> rawChains = new LinkedHashMap<>();
        if (!sourceChains.isEmpty()) {
            rawChains.putAll(sourceChains);
        } else if (!sourceSingles.isEmpty()) {
            for (java.util.Map.Entry<String, String> e : sourceSingles.entrySet()) {
                if (e.getValue() == null || e.getValue().isBlank()) continue;
                rawChains.put(e.getKey(), java.util.List.of(e.getValue()));
            }
        }

        java.util.Map<String, java.util.List<ModelPresetConfig.AnimationImportConfig>> rawChainConfigs =
                loadRawStateAnimationChainConfigs(rawChains, sourceChainConfigs, sourceLegacyConfigs);
        for (java.util.Map.Entry<String, java.util.List<ModelPresetConfig.AnimationImportConfig>> entry : rawChainConfigs.entrySet()) {
            AnimationState parsedState;
            try {
                parsedState = AnimationState.valueOf(entry.getKey().toUpperCase(Locale.ROOT));
            } catch (Exception ignored) {
                continue;
            }
            AnimationState state = canonicalState(parsedState);
            java.util.List<ModelPresetConfig.AnimationImportConfig> chain = entry.getValue();
            if (chain == null || chain.isEmpty()) continue;
            ModelPresetConfig.AnimationImportConfig cfg = chain.get(chain.size() - 1);
            if (cfg == null) cfg = new ModelPresetConfig.AnimationImportConfig();
            if (parsedState == AnimationState.JUMPING || !loaded.containsKey(state)) {
                loaded.put(state, cfg.lockInPlace);
            }
        }
        return loaded;
    }

    private java.util.Map<String, java.util.List<ModelPresetConfig.AnimationImportConfig>> loadRawStateAnimationChainConfigs(
            java.util.Map<String, java.util.List<String>> rawChains,
            java.util.Map<String, java.util.List<ModelPresetConfig.AnimationImportConfig>> chainConfigSource,
            java.util.Map<String, ModelPresetConfig.AnimationImportConfig> legacyConfigSource
    ) {
        java.util.Map<String, java.util.List<ModelPresetConfig.AnimationImportConfig>> out =
                new LinkedHashMap<>();
        if (rawChains == null || rawChains.isEmpty()) return out;

        for (java.util.Map.Entry<String, java.util.List<String>> e : rawChains.entrySet()) {
            String stateKey = e.getKey();
            java.util.List<String> files = e.getValue();
            int expectedSize = files == null ? 0 : files.size();
            java.util.List<ModelPresetConfig.AnimationImportConfig> chainCfg =
                    chainConfigSource == null ? null : chainConfigSource.get(stateKey);

            java.util.List<ModelPresetConfig.AnimationImportConfig> normalized =
                    new java.util.ArrayList<>();
            if (chainCfg != null && !chainCfg.isEmpty()) {
                for (ModelPresetConfig.AnimationImportConfig c : chainCfg) {
                    normalized.add(copyAnimConfigOrDefault(c));
                }
            } else {
                // Backward compatibility for old single-entry configs.
                ModelPresetConfig.AnimationImportConfig legacy =
                        legacyConfigSource == null ? null : legacyConfigSource.get(stateKey);
                normalized.add(copyAnimConfigOrDefault(legacy));
            }

            // Keep indexes aligned with animation file array.
            while (normalized.size() < expectedSize) {
                normalized.add(copyAnimConfigOrDefault(normalized.get(normalized.size() - 1)));
            }
            if (expectedSize > 0 && normalized.size() > expectedSize) {
                normalized = new java.util.ArrayList<>(normalized.subList(0, expectedSize));
            }
            out.put(stateKey, normalized);
        }
        return out;
    }

    private static ModelPresetConfig.AnimationImportConfig configAt(
            java.util.List<ModelPresetConfig.AnimationImportConfig> configs,
            int index,
            ModelPresetConfig.AnimationImportConfig fallback
    ) {
        if (configs == null || configs.isEmpty()) {
            return copyAnimConfigOrDefault(fallback);
        }
        int safe = Math.max(0, Math.min(index, configs.size() - 1));
        return copyAnimConfigOrDefault(configs.get(safe));
    }

    private static ModelPresetConfig.AnimationImportConfig copyAnimConfigOrDefault(
            ModelPresetConfig.AnimationImportConfig src
    ) {
        ModelPresetConfig.AnimationImportConfig out = new ModelPresetConfig.AnimationImportConfig();
        if (src == null) return out;

        out.overrideEnabled = src.overrideEnabled;
        out.axisPreset = src.axisPreset == null
                ? ModelPresetConfig.AnimationImportConfig.AxisPreset.CUSTOM
                : src.axisPreset;
        out.upAxis = src.upAxis;
        out.rotationX = src.rotationX;
        out.rotationY = src.rotationY;
        out.rotationZ = src.rotationZ;
        out.overrideSpace = src.overrideSpace == null
                ? ModelPresetConfig.AnimationImportConfig.OverrideSpace.MODEL_SPACE
                : src.overrideSpace;
        out.bindPoseCompensation = src.bindPoseCompensation;
        out.importPolicy = src.importPolicy;
        out.manualScaleMultiplier = src.manualScaleMultiplier;
        out.scale = src.scale;
        out.translationMultiplierX = sanitizeFinite(src.translationMultiplierX, 1.0f);
        out.translationMultiplierY = sanitizeFinite(src.translationMultiplierY, 1.0f);
        out.translationMultiplierZ = sanitizeFinite(src.translationMultiplierZ, 1.0f);
        out.scaleMultiplierX = sanitizeFinite(src.scaleMultiplierX, 1.0f);
        out.scaleMultiplierY = sanitizeFinite(src.scaleMultiplierY, 1.0f);
        out.scaleMultiplierZ = sanitizeFinite(src.scaleMultiplierZ, 1.0f);
        out.ignoreScaleKeys = src.ignoreScaleKeys;
        out.rootMotionBone = src.rootMotionBone == null ? "" : src.rootMotionBone;
        out.rootMotionMultiplierX = sanitizeFinite(src.rootMotionMultiplierX, 1.0f);
        out.rootMotionMultiplierY = sanitizeFinite(src.rootMotionMultiplierY, 1.0f);
        out.rootMotionMultiplierZ = sanitizeFinite(src.rootMotionMultiplierZ, 1.0f);
        out.lockInPlace = src.lockInPlace;
        out.playRate = StateAnimationEntry.sanitizePlayRate(src.playRate);
        out.reversed = src.reversed;
        out.loopOnEnd = src.loopOnEnd;
        out.blockedBones = new java.util.ArrayList<>(StateAnimationEntry.sanitizeBlockedBones(src.blockedBones));
        out.retargetEnabled = src.retargetEnabled || (src.retargetBoneMap != null && !src.retargetBoneMap.isEmpty());
        out.retargetBoneMap = new LinkedHashMap<>();
        if (src.retargetBoneMap != null && !src.retargetBoneMap.isEmpty()) {
            for (Map.Entry<String, String> e : src.retargetBoneMap.entrySet()) {
                if (e == null) continue;
                String key = e.getKey() == null ? "" : e.getKey().trim();
                String value = e.getValue() == null ? "" : e.getValue().trim();
                if (key.isEmpty() || value.isEmpty()) continue;
                out.retargetBoneMap.put(key, value);
            }
        }
        return out;
    }

    private static FBXAnimation pickBestAnimation(FBXModel animModel, Path sourcePath) {
        if (animModel == null || animModel.animations.isEmpty()) return null;
        String filename = sourcePath.getFileName().toString();
        int dot = filename.lastIndexOf('.');
        String stem = dot > 0 ? filename.substring(0, dot) : filename;
        FBXAnimation named = animModel.animations.get(stem);
        if (named != null) return named;
        return animModel.animations.values().iterator().next();
    }

    private static FBXAnimation loadAnimationClip(
            Path animPath,
            FBXModel baseModel,
            ModelPresetConfig.AnimationImportConfig importConfig
    ) throws IOException {
        String ext = AssetFormatSupport.extensionOf(animPath.getFileName().toString());
        boolean isVmd = ".vmd".equals(ext);

        if (isVmd) {
            throw new IOException(
                    "VMD clips are only supported by the SABA MMD runtime path; legacy animation loader cannot import '"
                            + animPath.getFileName()
                            + "'."
            );
        } else {
            // FBX/glTF anim files may contain skeleton + clip data, so parse through FBXLoader.
            FBXModel animModel = FBXLoader.load(animPath);
            FBXAnimation clip = pickBestAnimation(animModel, animPath);
            clip = applyAnimationRetarget(clip, importConfig);
            return applyAnimationImportConfig(clip, importConfig, baseModel, isVmd);
        }
    }

    private static FBXAnimation applyAnimationRetarget(
            FBXAnimation animation,
            ModelPresetConfig.AnimationImportConfig cfg
    ) {
        if (animation == null || cfg == null) return animation;
        if (!cfg.retargetEnabled) return animation;
        if (cfg.retargetBoneMap == null || cfg.retargetBoneMap.isEmpty()) return animation;
        return animation.withRetargetBoneMap(cfg.retargetBoneMap);
    }

    private static FBXAnimation applyAnimationImportConfig(
            FBXAnimation animation,
            ModelPresetConfig.AnimationImportConfig cfg,
            FBXModel baseModel,
            boolean forceOverrideOff
    ) {
        if (animation == null || cfg == null) return animation;
        if (forceOverrideOff) return animation;
        if (!cfg.overrideEnabled) return animation;

        applyAxisPreset(cfg);
        Quaternionf rotation = composeAnimationRotation(
                cfg.upAxis,
                cfg.rotationX,
                cfg.rotationY,
                cfg.rotationZ
        );

        float translationScale = resolveAnimationTranslationScale(cfg);
        Vector3f translationMultiplier = new Vector3f(
                sanitizeFinite(cfg.translationMultiplierX, 1.0f),
                sanitizeFinite(cfg.translationMultiplierY, 1.0f),
                sanitizeFinite(cfg.translationMultiplierZ, 1.0f)
        );
        Vector3f scaleMultiplier = new Vector3f(
                sanitizeFinite(cfg.scaleMultiplierX, 1.0f),
                sanitizeFinite(cfg.scaleMultiplierY, 1.0f),
                sanitizeFinite(cfg.scaleMultiplierZ, 1.0f)
        );
        Vector3f rootMotionMultiplier = new Vector3f(
                sanitizeFinite(cfg.rootMotionMultiplierX, 1.0f),
                sanitizeFinite(cfg.rootMotionMultiplierY, 1.0f),
                sanitizeFinite(cfg.rootMotionMultiplierZ, 1.0f)
        );
        String rootMotionBone = resolveRootMotionBone(cfg.rootMotionBone, baseModel);
        boolean modelSpace = cfg.overrideSpace != ModelPresetConfig.AnimationImportConfig.OverrideSpace.BONE_LOCAL_SPACE;

        return animation.withImportOverrides(
                rotation,
                translationScale,
                translationMultiplier,
                scaleMultiplier,
                cfg.ignoreScaleKeys,
                rootMotionBone,
                rootMotionMultiplier,
                modelSpace
        );
    }

    private static Quaternionf composeAnimationRotation(
            ModelPresetConfig.UpAxis upAxis,
            float rotXDeg,
            float rotYDeg,
            float rotZDeg
    ) {
        Vector3f axisX = new Vector3f(1f, 0f, 0f);
        Vector3f axisY = new Vector3f(0f, 1f, 0f);
        Vector3f axisZ = new Vector3f(0f, 0f, 1f);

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
            return out.identity();
        }
        return out.normalize();
    }

    private static void applyAnimationVectorTransform(
            Vector3f v,
            ModelPresetConfig.UpAxis upAxis,
            float rotXDeg,
            float rotYDeg,
            float rotZDeg
    ) {
        if (upAxis == ModelPresetConfig.UpAxis.Z) {
            v.rotateX((float) Math.toRadians(-90.0));
        } else if (upAxis == ModelPresetConfig.UpAxis.X) {
            v.rotateZ((float) Math.toRadians(90.0));
        }
        if (Float.isFinite(rotXDeg) && rotXDeg != 0f) v.rotateX((float) Math.toRadians(rotXDeg));
        if (Float.isFinite(rotYDeg) && rotYDeg != 0f) v.rotateY((float) Math.toRadians(rotYDeg));
        if (Float.isFinite(rotZDeg) && rotZDeg != 0f) v.rotateZ((float) Math.toRadians(rotZDeg));
    }

    private static float resolveAnimationTranslationScale(ModelPresetConfig.AnimationImportConfig cfg) {
        float base = Float.isFinite(cfg.scale) ? cfg.scale : 1.0f;
        if (Math.abs(base) < 1.0e-8f) base = 1.0f;

        ModelPresetConfig.ImportScalePolicy policy = cfg.importPolicy == null
                ? ModelPresetConfig.ImportScalePolicy.MANUAL
                : cfg.importPolicy;
        return switch (policy) {
            case RAW, FBX_METADATA, BLENDER_METERS -> base;
            case UE_CENTIMETERS -> base * 0.01f;
            case MANUAL -> base * sanitizePositive(cfg.manualScaleMultiplier);
        };
    }

    private static float sanitizePositive(float value) {
        return Float.isFinite(value) && value > 0f ? value : 1.0f;
    }
    private static float sanitizeFinite(float value, float fallback) {
        return Float.isFinite(value) ? value : fallback;
    }
    private static void applyAxisPreset(ModelPresetConfig.AnimationImportConfig cfg) {
        if (cfg == null || cfg.axisPreset == null) return;
        switch (cfg.axisPreset) {
            case CUSTOM -> {
                // Keep user-entered values.
            }
            case FBX_STYLE -> {
                // +Z up, rotated 180 degrees around Z
                cfg.upAxis = ModelPresetConfig.UpAxis.Z;
                cfg.rotationX = 0.0f;
                cfg.rotationY = 0.0f;
                cfg.rotationZ = 180.0f;
            }
            case GLTF_STYLE -> {
                // +Y up baseline
                cfg.upAxis = ModelPresetConfig.UpAxis.Y;
                cfg.rotationX = 0.0f;
                cfg.rotationY = 0.0f;
                cfg.rotationZ = 0.0f;
            }
            case BLENDER_STYLE -> {
                // +Z up with identity rotation
                cfg.upAxis = ModelPresetConfig.UpAxis.Z;
                cfg.rotationX = 0.0f;
                cfg.rotationY = 0.0f;
                cfg.rotationZ = 0.0f;
            }
        }
    }
    private static String resolveRootMotionBone(String configuredBone, FBXModel baseModel) {
        if (configuredBone != null && !configuredBone.isBlank()) return configuredBone;
        if (baseModel == null || baseModel.bones == null) return "";
        for (com.jaltevia.customs.fbxmoffler.core.Bone bone : baseModel.bones) {
            if (bone == null || bone.name == null || bone.name.isBlank()) continue;
            if (bone.parentIndex < 0) return bone.name;
        }
        return "";
    }

    private static String directedTransitionKey(AnimationState from, AnimationState to) {
        return canonicalState(from).name() + "->" + canonicalState(to).name();
    }

    private static AnimationState parseAnimationState(String raw) {
        if (raw == null || raw.isBlank()) return null;
        try {
            return AnimationState.valueOf(raw.toUpperCase(Locale.ROOT));
        } catch (Exception ignored) {
            return null;
        }
    }

    private static boolean isGlbFile(Path source) {
        String name = source.getFileName().toString().toLowerCase(Locale.ROOT);
        return name.endsWith(".glb");
    }

    private static void generatePreviewPng(Path folder, ModelPresetConfig cfg) {
        Path thumb = folder.resolve(cfg.thumbnailFile);
        if (Files.exists(thumb)) return;

        // Preview is rendered at 1024x1024.
        final int size = 1024;
        try {
            Path modelPath = folder.resolve(cfg.modelFile);
            FBXModel model;
            if (AssetFormatSupport.isMmdModelFile(cfg.modelFile)) {
                com.jaltevia.customs.fbxmoffler.mmd.MmdRuntimeBundle runtime =
                        com.jaltevia.customs.fbxmoffler.mmd.MmdRuntimeBundle.load(modelPath);
                runtime.setFlipUv(cfg.flipUv);
                runtime.setClothingSimulationEnabled(cfg.mmdClothingSimulation);
                model = runtime.baseModel();
            } else {
                model = FBXLoader.load(modelPath);
                applyConfiguredUvFlip(model, cfg.flipUv);
            }

            try (NativeImage image = ModelThumbnailRenderer.renderForPlayerPreset(model, cfg, folder, size, size)) {
                image.writeToFile(thumb);
            }
        } catch (Exception e) {
            FBXMoffler.LOGGER.warn("[FBXMoffler] Could not write preview image for preset '{}': {}", cfg.id, e.getMessage());
        }
    }

    private static AnimationState canonicalState(AnimationState state) {
        if (state == AnimationState.FALLING) return AnimationState.JUMPING;
        return state;
    }

    private static String normalizeBoneName(String s) {
        if (s == null) return "";
        String normalized = s.replace("\u0000", "").trim().toLowerCase(Locale.ROOT);
        return normalized.replaceAll("\\s+", " ");
    }

    private static String sanitizePresetId(String value) {
        return PresetIdSanitizer.sanitizePresetId(value);
    }

    private static String sanitizeItemBoneSelection(String value) {
        if (value == null) return "";
        String trimmed = value.replace("\u0000", "").trim();
        if (trimmed.isEmpty() || "none".equalsIgnoreCase(trimmed)) return "";
        return trimmed;
    }

    private static float sanitizeItemScale(float value) {
        return Float.isFinite(value) && value > 0f ? value : 1f;
    }

    private static float sanitizeItemScaleAxis(float value) {
        if (!Float.isFinite(value)) return 1f;
        return Math.max(-1f, Math.min(1f, value));
    }

    private static float sanitizeItemRotation(float value) {
        if (!Float.isFinite(value)) return 0f;
        return Math.max(-180f, Math.min(180f, value));
    }

    private static java.util.List<ModelPresetConfig.ItemHandOverrideConfig> sanitizeItemOverrides(
            java.util.List<ModelPresetConfig.ItemHandOverrideConfig> overrides
    ) {
        java.util.List<ModelPresetConfig.ItemHandOverrideConfig> out = new java.util.ArrayList<>();
        if (overrides == null || overrides.isEmpty()) return out;
        for (ModelPresetConfig.ItemHandOverrideConfig src : overrides) {
            if (src == null) continue;
            ModelPresetConfig.ItemHandOverrideConfig row = new ModelPresetConfig.ItemHandOverrideConfig();
            row.mode = src.mode == null
                    ? ModelPresetConfig.ItemHandOverrideMode.TYPE
                    : src.mode;
            row.selector = sanitizeItemOverrideSelector(src.selector, row.mode);
            if (row.selector.isEmpty()) continue;
            row.scaleX = sanitizeItemScaleAxis(src.scaleX);
            row.scaleY = sanitizeItemScaleAxis(src.scaleY);
            row.scaleZ = sanitizeItemScaleAxis(src.scaleZ);
            row.rotX = sanitizeItemRotation(src.rotX);
            row.rotY = sanitizeItemRotation(src.rotY);
            row.rotZ = sanitizeItemRotation(src.rotZ);
            out.add(row);
        }
        return out;
    }

    private static java.util.List<ModelPresetConfig.ItemAttachmentBindingConfig> sanitizeItemAttachments(
            java.util.List<ModelPresetConfig.ItemAttachmentBindingConfig> attachments
    ) {
        java.util.List<ModelPresetConfig.ItemAttachmentBindingConfig> out = new java.util.ArrayList<>();
        if (attachments == null || attachments.isEmpty()) return out;
        for (ModelPresetConfig.ItemAttachmentBindingConfig src : attachments) {
            if (src == null) continue;
            String presetId = src.itemPresetId == null ? "" : src.itemPresetId.trim();
            String targetBone = sanitizeItemBoneSelection(src.targetBone);
            if (presetId.isEmpty() || targetBone.isEmpty()) continue;
            ModelPresetConfig.ItemAttachmentBindingConfig row = new ModelPresetConfig.ItemAttachmentBindingConfig();
            row.itemPresetId = presetId;
            row.targetBone = targetBone;
            row.onState = sanitizeAttachmentConditionState(src.onState);
            out.add(row);
        }
        return out;
    }
    private static ModelPresetConfig.ItemHoldingConfig sanitizeItemHoldingConfig(
            ModelPresetConfig.ItemHoldingConfig source
    ) {
        ModelPresetConfig.ItemHoldingConfig out = new ModelPresetConfig.ItemHoldingConfig();
        if (source == null) return out;

        out.showHandItems = source.showHandItems;
        out.mainHandBone = sanitizeItemBoneSelection(source.mainHandBone);
        out.offHandBone = sanitizeItemBoneSelection(source.offHandBone);
        out.itemScaleMultiplier = sanitizeItemScale(source.itemScaleMultiplier);
        out.itemScaleX = sanitizeItemScaleAxis(source.itemScaleX);
        out.itemScaleY = sanitizeItemScaleAxis(source.itemScaleY);
        out.itemScaleZ = sanitizeItemScaleAxis(source.itemScaleZ);
        out.mainHandRotX = sanitizeItemRotation(source.mainHandRotX);
        out.mainHandRotY = sanitizeItemRotation(source.mainHandRotY);
        out.mainHandRotZ = sanitizeItemRotation(source.mainHandRotZ);
        out.offHandRotX = sanitizeItemRotation(source.offHandRotX);
        out.offHandRotY = sanitizeItemRotation(source.offHandRotY);
        out.offHandRotZ = sanitizeItemRotation(source.offHandRotZ);
        out.itemOverrides = sanitizeItemOverrides(source.itemOverrides);
        out.attachments = sanitizeItemAttachments(source.attachments);
        return out;
    }

    private static String sanitizeAttachmentConditionState(String raw) {
        if (raw == null || raw.isBlank()) return "";
        try {
            AnimationState state = AnimationState.valueOf(raw.trim().toUpperCase(Locale.ROOT));
            if (state == AnimationState.FALLING) state = AnimationState.JUMPING;
            return state.name();
        } catch (Exception ignored) {
            return "";
        }
    }

    private static String sanitizeItemOverrideSelector(
            String value,
            ModelPresetConfig.ItemHandOverrideMode mode
    ) {
        if (value == null) return "";
        String trimmed = value.replace("\u0000", "").trim();
        if (trimmed.isEmpty()) return "";
        if (mode == ModelPresetConfig.ItemHandOverrideMode.ID) {
            return trimmed.toLowerCase(Locale.ROOT);
        }
        return trimmed.toLowerCase(Locale.ROOT).replace(' ', '_');
    }

    private static GlobalModelAnimPresetStore.Scope detectTemplateScope(Path presetFolder) {
        if (presetFolder == null) return GlobalModelAnimPresetStore.Scope.PLAYER;
        String normalized = presetFolder.toAbsolutePath().normalize().toString()
                .replace('\\', '/')
                .toLowerCase(Locale.ROOT);
        if (normalized.contains("/item_presets/")) return GlobalModelAnimPresetStore.Scope.ITEM;
        if (normalized.contains("/entities_presets/")) return GlobalModelAnimPresetStore.Scope.ENTITY;
        return GlobalModelAnimPresetStore.Scope.PLAYER;
    }

    private static String sanitizeGlobalAnimTemplateId(String value) {
        if (value == null) return "";
        return value.trim().toLowerCase(Locale.ROOT);
    }

    private static void applyConfiguredUvFlip(FBXModel model, boolean flipUv) {
        if (flipUv) return;
        flipModelUv(model);
    }

    private static void flipModelUv(FBXModel model) {
        if (model == null || model.meshes == null) return;
        for (FBXMesh mesh : model.meshes) {
            if (mesh == null || mesh.texCoords == null) continue;
            for (int i = 1; i < mesh.texCoords.length; i += 2) {
                float v = mesh.texCoords[i];
                mesh.texCoords[i] = Float.isFinite(v) ? (1.0f - v) : 0.0f;
            }
        }
    }
}
