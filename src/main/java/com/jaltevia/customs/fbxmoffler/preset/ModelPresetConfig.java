package com.jaltevia.customs.fbxmoffler.preset;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Preset Configuration
 * 
 * Defines all parameters including Preset information, model parameters,
 * State-Animation mappings, Bone mappings, and advanced retargeting settings.
 */
public final class ModelPresetConfig {

    // ========== Preset Information ==========
    
    /**
     * Unique Preset ID (used for selection binding)
     */
    public String id = "";
    
    /**
     * Display name
     */
    public String name = "Unnamed Model";
    
    /**
     * Author
     */
    public String author = "";
    
    /**
     * Description
     */
    public String description = "";
    
    /**
     * Preset version
     */
    public String version = "1.0";
    
    // ========== Resource Paths ==========
    
    /**
     * Relative path of the FBX model file within resources
     */
    public String modelFile = "model.fbx";

    /**
     * MMD runtime implementation
     */
    public enum MmdRuntimeMode {
        LEGACY_ASSIMP,
        SABA_PORT_NO_PHYSICS
    }

    /**
     * Defaults to LEGACY_ASSIMP unless a preset picks SABA_PORT_NO_PHYSICS.
     */
    public MmdRuntimeMode mmdRuntimeMode = MmdRuntimeMode.LEGACY_ASSIMP;

    /**
     * Whether MMD clothing simulation is enabled
     */
    public boolean mmdClothingSimulation = false;
    
    /**
     * Relative path of the texture file within resources
     */
    public String textureFile = "texture.png";

    /**
     * Relative path of the thumbnail image file within resources.
     */
    public String thumbnailFile = "thumbnail.png";

    /**
     * Capture thumbnail UV vertically flipped to match in-game texture orientation.
     */
    public boolean thumbnailFlipUv = true;

    /**
     * Build thumbnail using current runtime texture/material state (filenames ignored).
     */
    public boolean thumbnailFromCurrentSettings = true;

    // ========== Model Parameters ==========

    /**
     * Whether to flip UV vertically
     */
    public boolean flipUv = true;

    public enum LodMode {
        RUNTIME,
        STATIC
    }

    /**
     * The default stage covers every distance from 0 blocks and keeps 100% of the triangles.
     */
    public static final class LodStageConfig {
        public String id = "LOD0";
        public float startDistanceBlocks = 0.0f;
        public float trianglePercent = 100.0f;
        public LodMode mode = LodMode.RUNTIME;
    }

    /**
     * Starts empty. Nothing here sorts the stages by startDistanceBlocks or checks them.
     */
    public List<LodStageConfig> lodStages = new ArrayList<>();
    
    /**
     * Model scale
     */
    public float scale = 1.0F;

    /**
     * Model up axis
     */
    public enum UpAxis {
        X,
        Y,
        Z
    }

    public UpAxis upAxis = UpAxis.Y;

    /**
     * Manual model rotation in Euler degrees.
     */
    public float rotationX = 0.0f;
    public float rotationY = 0.0f;
    public float rotationZ = 0.0f;
    
    // ========== Scale Settings ==========
    
    /**
     * Import scale policy
     */
    public enum ImportScalePolicy {
        RAW,            // Raw scale (1.0x)
        FBX_METADATA,   // Trust FBX file metadata
        MANUAL,         // Manual scale multiplier
        /**
         * A fixed 0.01x factor, so a model scale of 1.0 becomes 0.01.
         */
        UE_CENTIMETERS, // Unreal Engine centimeters -> meters (auto 0.01x)
        BLENDER_METERS  // Blender meters (raw 1.0x)
    }
    
    /**
     * Import scale policy
     */
    public ImportScalePolicy importPolicy = ImportScalePolicy.MANUAL;
    
    /**
     * Manual scale multiplier (takes effect when importPolicy=MANUAL)
     */
    public float manualScaleMultiplier = 1.0f;
    
    /**
     * Unit scale factor (takes effect when importPolicy=FBX_METADATA)
     */
    public float unitScaleFactor = 1.0f;
    
    /**
     * Get effective scale factor
     */
    public float effectiveScale() {
        // Each multiplier is used only under its own policy. For example, scale 2.0 gives 0.02
        // with UE_CENTIMETERS and 3.0 with MANUAL at 1.5. RAW and BLENDER_METERS both return plain
        // scale.
        return switch (importPolicy) {
            case RAW -> this.scale;
            case FBX_METADATA -> this.scale * unitScaleFactor;
            case MANUAL -> this.scale * manualScaleMultiplier;
            case UE_CENTIMETERS -> this.scale * 0.01f;
            case BLENDER_METERS -> this.scale;
        };
    }

    // ========== Advanced Retargeting ==========

    /**
     * Links model-input parameters to another model preset.
     */
    public String linkedModelPresetId = "";

    /**
     * Links animation parameters to template/anim preset.
     */
    public String globalAnimTemplateId = "";

    /**
     * Transition profile for a state.
     */
    public static final class TransitionConfig {
        /**
         * Mode is a plain string, not an enum, so nothing here checks its value. The defaults are
         * LINEAR over 0.15 s with exponent 2.0.
         */
        public String mode = "LINEAR";
        public float durationSeconds = 0.15f;
        public float blendExponent = 2.0f;
    }
    
    /**
     * State-Animation mapping
     * Key: State name (e.g. "IDLE", "WALKING")
     * Value: Animation file path
     */
    public Map<String, String> stateAnimationFiles = new LinkedHashMap<>();
    
    /**
     * State-Animation chain mapping (animation sequence)
     * Key: State name (e.g. "IDLE", "WALKING")
     * Value: List of animation file paths (in execution order)
     */
    public Map<String, List<String>> stateAnimationChains = new LinkedHashMap<>();
    
    /**
     * State transition profile mapping.
     * Key: State name (e.g. "IDLE", "SPRINT")
     */
    public Map<String, TransitionConfig> stateTransitions = new LinkedHashMap<>();
    
    /**
     * State-BakedSimulationCache mapping
     * Key: State name (e.g. "IDLE", "WALKING")
     * Value: Simulation data filename (e.g. "IDLE.sim" or empty string)
     *
     * Empty string means this state has no simulation.
     */
    public Map<String, String> stateBakedSimulationFiles = new LinkedHashMap<>();

    /**
     * Animation mapping
     * Key: Animation key (e.g. "attack")
     * Value: Preset animation file name (e.g. "hit1.fbx")
     */
    public Map<String, String> animationMappings = new LinkedHashMap<>();
    
    /**
     * Per-animation import settings.
     */
    public static final class AnimationImportConfig {
        /**
         * The defaults match the model-level defaults: Y up, zero rotation, and MANUAL at 1.0x.
         * The multipliers start at 1.0, so an untouched entry changes nothing.
         */
        public boolean overrideEnabled = false;
        public AxisPreset axisPreset = AxisPreset.CUSTOM;
        public UpAxis upAxis = UpAxis.Y;
        public float rotationX = 0.0f;
        public float rotationY = 0.0f;
        public float rotationZ = 0.0f;
        public OverrideSpace overrideSpace = OverrideSpace.MODEL_SPACE;
        public boolean bindPoseCompensation = true;
        public ImportScalePolicy importPolicy = ImportScalePolicy.MANUAL;
        public float manualScaleMultiplier = 1.0f;
        public float scale = 1.0f;
        public float translationMultiplierX = 1.0f;
        public float translationMultiplierY = 1.0f;
        public float translationMultiplierZ = 1.0f;
        public float scaleMultiplierX = 1.0f;
        public float scaleMultiplierY = 1.0f;
        public float scaleMultiplierZ = 1.0f;
        public boolean ignoreScaleKeys = false;
        public String rootMotionBone = "";
        public float rootMotionMultiplierX = 1.0f;
        public float rootMotionMultiplierY = 1.0f;
        public float rootMotionMultiplierZ = 1.0f;
        /**
         * Defaults to true, unlike reversed and loopOnEnd.
         */
        public boolean lockInPlace = true;
        public float playRate = 1.0f;
        public boolean reversed = false;
        public boolean loopOnEnd = false;
        /**
         * Both blockedBones and retargetBoneMap start empty. The map keeps its insertion order.
         */
        public List<String> blockedBones = new ArrayList<>();
        public boolean retargetEnabled = false;
        public Map<String, String> retargetBoneMap = new LinkedHashMap<>();

        public enum OverrideSpace {
            MODEL_SPACE,
            BONE_LOCAL_SPACE
        }

        public enum AxisPreset {
            CUSTOM,
            FBX_STYLE,
            GLTF_STYLE,
            BLENDER_STYLE
        }
    }
    
    /**
     * Per-Animation import config - chained animation format
     * Key: State name
     * Value: Animation config list
     */
    public Map<String, List<AnimationImportConfig>> stateAnimationChainConfigs = new LinkedHashMap<>();

    /**
     * Per-Animation import config
     * Key: Animation filename
     * Value: Import config object
     */
    public Map<String, AnimationImportConfig> stateAnimationConfigs = new LinkedHashMap<>();

    /**
     * Exit mode for directed transition clip.
     */
    public enum TransitionStateExitMode {
        ON_ANIM_END,
        ON_NORMALIZED_TIME
    }

    /**
     * Directed transition animation config for one pair(from,to).
     */
    public static final class DirectedTransitionAnimationConfig {
        /**
         * The defaults describe an IDLE to WALKING pair with no clip file set yet.
         */
        public String fromState = "IDLE";
        public String toState = "WALKING";
        public String animationFile = "";
        /**
         * Each pair gets its own config instance, so editing one pair never changes another.
         */
        public AnimationImportConfig animationConfig = new AnimationImportConfig();
        public TransitionStateExitMode exitMode = TransitionStateExitMode.ON_ANIM_END;
        /**
         * Paired with the ON_NORMALIZED_TIME exit mode. The default of 1.0 sits alongside
         * ON_ANIM_END.
         */
        public float exitNormalizedTime = 1.0f;
    }

    /**
     * Per-pair directed transition animations.
     */
    public Map<String, DirectedTransitionAnimationConfig> directedTransitionAnimations = new LinkedHashMap<>();

    /**
     * Additive (Bone Masking) Preset
     */
    public static final String FULL_BODY_BONE_ROOT = "Full Body";

    public static final class AdditiveLayerConfig {
        /**
         * A new layer covers FULL_BODY_BONE_ROOT at weight 1.0, priority 1, and maxDepth -1.
         */
        public String boneRoot = FULL_BODY_BONE_ROOT;
        public float weight = 1.0f;
        public int maxDepth = -1;
        public int priority = 1;
    }

    /**
     * allowedMainStates and layers start empty. Entry and exit each get their own TransitionConfig
     * with the LINEAR, 0.15 s defaults.
     */
    public static final class AdditiveStateConfig {
        public List<String> allowedMainStates = new ArrayList<>();
        public List<AdditiveLayerConfig> layers = new ArrayList<>();
        public TransitionConfig entryTransition = new TransitionConfig();
        public TransitionConfig exitTransition = new TransitionConfig();
    }

    /**
     * Keyed by state name, like the other per-state maps.
     */
    public Map<String, AdditiveStateConfig> additiveStateConfigs = new LinkedHashMap<>();

    /**
     * Bone mapping (FBX bone name -> JSON role name alias)
     * Key: Original bone name in FBX file (e.g. "Bip001_Head", "LeftArm")
     * Value: Logical alias/role name used for binding in code (e.g. "head", "left_arm")
     */
    public Map<String, String> boneMappings = new LinkedHashMap<>();

    /**
     * Item override mode
     */
    public enum ItemHandOverrideMode {
        TYPE,
        ID
    }

    /**
     * Item hand override config
     */
    public static final class ItemHandOverrideConfig {
        /**
         * Defaults to TYPE, so selector is read as an ItemType name until mode is set to ID.
         */
        public ItemHandOverrideMode mode = ItemHandOverrideMode.TYPE;
        public String selector = "";   // item id when mode=ID, ItemType.name() when mode=TYPE
        public float scaleX = 1.0f;
        public float scaleY = 1.0f;
        public float scaleZ = 1.0f;
        public float rotX = 0.0f;
        public float rotY = 0.0f;
        public float rotZ = 0.0f;
    }

    /**
     * Item holding config
     */
    public static final class ItemHoldingConfig {
        /**
         * Hand items are hidden by default. The bones start empty and every scale starts at 1.0,
         * so an item keeps its size until these change.
         */
        public boolean showHandItems = false;
        public String mainHandBone = "";
        public String offHandBone = "";
        public float itemScaleMultiplier = 1.0f;
        public float itemScaleX = 1.0f;
        public float itemScaleY = 1.0f;
        public float itemScaleZ = 1.0f;
        public float mainHandRotX = 0.0f;
        public float mainHandRotY = 0.0f;
        public float mainHandRotZ = 0.0f;
        public float offHandRotX = 0.0f;
        public float offHandRotY = 0.0f;
        public float offHandRotZ = 0.0f;
        public List<ItemHandOverrideConfig> itemOverrides = new ArrayList<>();
        /**
         * Attachment-mode bindings.
         * Empty by default.
         */
        public List<ItemAttachmentBindingConfig> attachments = new ArrayList<>();
    }
    
    /**
     * Initialized here so a new config always has hand-item settings, even when nothing else sets
     * them.
     */
    public ItemHoldingConfig itemHolding = new ItemHoldingConfig();

    /**
    * Item preset mode (hands/attachment). Defaults to HANDS.
     */
    public enum ItemPresetMode {
        HANDS,
        ATTACHMENT
    }

    /**
     * Domain of an item preset id.
     */
    public enum PresetDomain {
        PLAYER,
        ENTITY
    }

    /**
     * Condition binding: when ownerPresetId state equals stateKey, apply binding.
     */
    public static final class ItemAttachmentStateConfig {
        /**
         * Owner fields default to the PLAYER domain with an empty preset id and bone. stateKey
         * defaults to IDLE.
         */
        public String alias = "default";
        public String stateKey = "IDLE";    // State Key of the State-Animation mapping
        public PresetDomain ownerPresetDomain = PresetDomain.PLAYER;
        public String ownerPresetId = "";
        public String ownerBone = "";
    }

    /**
     * Attachment between an item preset and an owner preset bone,
     * optionally bound to a state name (owner state). Empty onState means always on.
     */
    public static final class ItemAttachmentBindingConfig {
        /**
         * The item preset and target bone start empty. An empty onState keeps the binding always
         * on.
         */
        public String itemPresetId = "";
        public String targetBone = "";
        public String onState = "";
    }

    public ItemPresetMode itemPresetMode = ItemPresetMode.HANDS;

    /**
     * Ordered list of state bindings for attachments.
     */
    public List<ItemAttachmentStateConfig> itemAttachmentStates = new ArrayList<>();

    // ========== Texture Overrides ==========
    
    /**
     * Texture overrides (model file name -> texture image key)
     * Key: Model file base name (e.g. "human", "Arms")
     * Value: Texture image key (e.g. "skin/steve")
     */
    public Map<String, String> textureOverrides = new LinkedHashMap<>();
}
