package com.jaltevia.customs.fbxmoffler.preset.block;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Serializable configuration for a block model preset.
 *
 * <p>Loaded from / saved to {@code preset.json} in the preset folder.
 */
public final class BlockPresetConfig {

    // ─── Metadata ─────────────────────────────────────────────────────────────
    /** Unique ID for this preset. */
    public String id = "";
    /** Display name of the preset. */
    public String name = "Unnamed Block Model";
    /** Creator / author of this preset. */
    public String author = "";
    /** Optional description or notes. */
    public String description = "";
    /** Optional version string. */
    public String version = "1.0";

    // ─── Files ────────────────────────────────────────────────────────────────
    /** Filename of the source model file. */
    public String modelFile = "model.fbx";

    /**
     * Default is LEGACY_ASSIMP, so configs without this field keep that backend.
     */
    public enum MmdRuntimeMode {
        LEGACY_ASSIMP,
        SABA_PORT_NO_PHYSICS
    }

    /** MMD import/runtime backend. */
    public MmdRuntimeMode mmdRuntimeMode = MmdRuntimeMode.LEGACY_ASSIMP;

    /** Filename of the diffuse texture. */
    public String textureFile = "texture.png";

    /** Optional illustration / thumbnail image. */
    public String thumbnailFile = "thumbnail.png";

    /** Whether the thumbnail image should flip its V (vertical) axis. */
    public boolean thumbnailFlipUv = true;

    /** Whether thumbnail reuses the current import settings values. */
    public boolean thumbnailFromCurrentSettings = true;

    /** Flip the texture V axis at render time on this model. */
    public boolean flipUv = true;

    // ── Level of Detail ───────────────────────────────────────────────────────

    public enum LodMode {
        RUNTIME,
        STATIC
    }

    /**
     * Defaults describe a stage that starts at distance 0 with 100 percent of the triangles, in
     * RUNTIME mode.
     */
    public static final class LodStageConfig {
        public String id = "LOD0";
        public float startDistanceBlocks = 0f;
        public float trianglePercent = 100f;
        public LodMode mode = LodMode.RUNTIME;
    }

    /** Optional LOD stages. */
    public List<LodStageConfig> lodStages = new ArrayList<>();

    // ── Import / Transform Settings ───────────────────────────────────────────
    /** Uniform scale factor applied to the model. */
    public float scale = 1.0f;
    public float translationX = 0.0f;
    public float translationY = 0.0f;
    public float translationZ = 0.0f;

    public enum UpAxis {
        X, Y, Z
    }

    public UpAxis upAxis = UpAxis.Y;
    public float rotationX = 0.0f;
    public float rotationY = 0.0f;
    public float rotationZ = 0.0f;

    public enum ImportScalePolicy {
        /** No implicit scale conversion. Instance scale is exactly {@link #scale}. */
        RAW,
        /** Use {@link #unitScaleFactor}. */
        FBX_METADATA,
        /** Use {@link #manualScaleMultiplier}. */
        MANUAL,
        /** Convert centimeters to blocks. */
        UE_CENTIMETERS,
        /** Source units are already Minecraft blocks. */
        BLENDER_METERS
    }

    /**
     * With MANUAL and the default multiplier of 1.0, effectiveScale equals scale until one of them
     * is edited.
     */
    public ImportScalePolicy importPolicy = ImportScalePolicy.MANUAL;
    public float manualScaleMultiplier = 1.0f;

    // ── Unit Correction ───────────────────────────────────────────────────────
    /**
     * Unit scale multiplier, applied when {@link #importPolicy} is FBX_METADATA.
     * Values <1.0 shrink the model, >1.0 enlarge it.
     */
    public float unitScaleFactor = 1.0f;

    /**
     * Final uniform scale: the base scale times the factor the import policy selects. For example,
     * scale 2 with UE_CENTIMETERS gives 0.02, and FBX_METADATA with unitScaleFactor 0.5 gives 1.0.
     * RAW and BLENDER_METERS ignore both multipliers.
     */
    public float effectiveScale() {
        return switch (importPolicy) {
            case RAW, BLENDER_METERS -> scale;
            case FBX_METADATA -> scale * unitScaleFactor;
            case MANUAL -> scale * manualScaleMultiplier;
            // Centimeters to blocks: a 250-unit mesh span becomes 2.5 blocks.
            case UE_CENTIMETERS -> scale * 0.01f;
        };
    }

    /**
     * The mode is stored as plain text rather than an enum, so any string survives a JSON round
     * trip. The defaults give a 0.15 second blend with exponent 2.
     */
    public static final class TransitionConfig {
        public String mode = "LINEAR";
        public float durationSeconds = 0.15f;
        public float blendExponent = 2.0f;
    }

    // ─── State Animations ─────────────────────────────────────────────────────
    /**
     * Maps animation state name → animation file name.
     */
    public Map<String, String> stateAnimationFiles = new LinkedHashMap<>();
    /**
     * Insertion-ordered maps keep states in a stable order when preset.json is written.
     */
    public Map<String, List<String>> stateAnimationChains = new LinkedHashMap<>();
    // ─── State Transitions ────────────────────────────────────────────────────
    public Map<String, TransitionConfig> stateTransitions = new LinkedHashMap<>();

    // ─── External Library Templates ───────────────────────────────────────────
    /** Maps animation name → template ID. */
    public Map<String, String> animationMappings = new LinkedHashMap<>();
    /** Global animation template ID. */
    public String globalAnimTemplateId = "";

    /**
     * Per-animation copy of the model's transform and scale settings plus playback flags.
     * overrideEnabled starts false.
     */
    public static final class AnimationImportConfig {
        public boolean overrideEnabled = false;
        public UpAxis upAxis = UpAxis.Y;
        public float rotationX = 0.0f;
        public float rotationY = 0.0f;
        public float rotationZ = 0.0f;
        public ImportScalePolicy importPolicy = ImportScalePolicy.MANUAL;
        public float manualScaleMultiplier = 1.0f;
        public float scale = 1.0f;
        public boolean lockInPlace = true;
        public float playRate = 1.0f;
        public boolean reversed = false;
        public boolean loopOnEnd = false;
    }

    public Map<String, List<AnimationImportConfig>> stateAnimationChainConfigs = new LinkedHashMap<>();
    public Map<String, AnimationImportConfig> stateAnimationConfigs = new LinkedHashMap<>();

    // ── Bone Overrides ────────────────────────────────────────────────────────
    // Maps source selector -> target hierarchical path.
    public Map<String, String> boneMappings = new LinkedHashMap<>();

    // ── Texture Overrides ─────────────────────────────────────────────────────
    // Maps source texture names -> new bundled texture filenames.
    public Map<String, String> textureOverrides = new LinkedHashMap<>();

}
