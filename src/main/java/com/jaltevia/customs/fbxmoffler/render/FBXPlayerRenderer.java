package com.jaltevia.customs.fbxmoffler.render;
import com.jaltevia.customs.fbxmoffler.FBXMoffler;
import com.jaltevia.customs.fbxmoffler.FBXMofflerClient;
import com.jaltevia.customs.fbxmoffler.animation.AnimationController;
import com.jaltevia.customs.fbxmoffler.animation.AnimationState;
import com.jaltevia.customs.fbxmoffler.animation.EntityStateDetector;
import com.jaltevia.customs.fbxmoffler.animation.MmdAnimationController;
import com.jaltevia.customs.fbxmoffler.animation.PlayerStateDetector;
import com.jaltevia.customs.fbxmoffler.core.Bone;
import com.jaltevia.customs.fbxmoffler.core.FBXMesh;
import com.jaltevia.customs.fbxmoffler.core.FBXModel;
import com.jaltevia.customs.fbxmoffler.lod.LodRuntimeModelResolver;
import com.jaltevia.customs.fbxmoffler.mmd.MMDMorph;
import com.jaltevia.customs.fbxmoffler.mmd.MmdRuntimeBundle;
import com.jaltevia.customs.fbxmoffler.mmd.PMDFile;
import com.jaltevia.customs.fbxmoffler.mmd.PMDModel;
import com.jaltevia.customs.fbxmoffler.mmd.PMXFile;
import com.jaltevia.customs.fbxmoffler.mmd.PMXModel;
import com.jaltevia.customs.fbxmoffler.mmd.PMXRuntimeData;
import com.jaltevia.customs.fbxmoffler.preset.ActivePreset;
import com.jaltevia.customs.fbxmoffler.preset.ModelPresetConfig;
import com.jaltevia.customs.fbxmoffler.preset.PresetRenderGlobalSettingsStore;
import com.jaltevia.customs.fbxmoffler.preset.item.ItemAttachmentModeUtil;
import com.jaltevia.customs.fbxmoffler.preset.item.ItemPresetBindingStore;
import com.jaltevia.customs.fbxmoffler.preset.item.ItemPresetManager;
import com.jaltevia.customs.fbxmoffler.render.blockrender.IrisRawGlSolidOverride;
import com.jaltevia.customs.fbxmoffler.util.HandItemTypeCatalog;
import com.mojang.blaze3d.opengl.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL33;

/**
 * Renders FBX preset models for players and entities, together with their held items and bone
 * attachments.
 */
public final class FBXPlayerRenderer {

    /**
     * Everything one MMD live preview needs to draw, kept per preset so the preview does not
     * rebuild buffers each frame.
     */
    private record LivePreviewMmdGeometry(FBXModel model, MmdRuntimeBundle runtime, FBXMesh[] meshes,
                                          MmdGpuModel gpu, Matrix4f[] skinMatrices) {
    }

    /**
     * モデル描画シェーダのアルファブレンド適用可否。既定 false。
     */
    private static volatile boolean ENABLE_ALPHA_BLEND = false;

    /** プレイヤー描画のMMDカスタムシェーダー経路（既定ON）。MMDランタイムを持つプレイヤーでのみ適用。 */
    public static volatile boolean USE_MMD_CUSTOM_PLAYER_SHADER = true;

    /**
     * One second.
     */
    private static final long MATERIAL_MORPH_USAGE_LOG_INTERVAL_NANOS = 1_000_000_000L;
    /**
     * Bit values of the PMX material draw-flag byte, one bit per flag.
     */
    private static final int PMX_DRAWFLAG_TWO_SIDE = 0x01;
    private static final int PMX_DRAWFLAG_GROUND_SHADOW = 0x02;
    private static final int PMX_DRAWFLAG_SELF_SHADOW_MAP = 0x04;
    private static final int PMX_DRAWFLAG_SELF_SHADOW = 0x08;
    private static final int PMX_DRAWFLAG_EDGE = 0x10;
    private static final int PMX_DRAWFLAG_VERTEX_COLOR = 0x20;
    private static final int PMX_DRAWFLAG_POINT = 0x40;
    private static final int PMX_DRAWFLAG_LINE = 0x80;
    private static final float PMX_EDGE_WIDTH_SCALE = 0.01f;
    private static final float PMX_EDGE_WIDTH_MAX = 0.2f;

    /**
     * Single-entry identity palette, used when vertices arrive already posed by CPU deformation.
     */
    private static final Matrix4f[] IDENTITY_BONE_PALETTE = new Matrix4f[]{new Matrix4f().identity()};
    private static final Matrix4f FALLBACK_BONE_MATRIX = new Matrix4f().identity();
    /**
     * Weak keys let an entry go once its model is no longer referenced elsewhere. The wrapper
     * serialises access across threads.
     */
    private static final Map<FBXModel, Matrix4f[]> SKIN_MATRIX_REF_CACHE = Collections.synchronizedMap(new WeakHashMap<>());

    private static void setColorMask(boolean red, boolean green, boolean blue, boolean alpha) {
        // Packs the four channel flags into one bit mask: red 1, green 2, blue 4, alpha 8. For
        // example, RGB without alpha gives 7.
        int mask = (red ? 1 : 0) | (green ? 2 : 0) | (blue ? 4 : 0) | (alpha ? 8 : 0);
        GlStateManager._colorMask(mask);
    }

    private static void restoreCullState(boolean enabled) {
        if (enabled) {
            GlStateManager._enableCull();
        } else {
            GlStateManager._disableCull();
        }
    }

    /**
     * This is the fallback program used when neither the MMD nor the Iris path draws.
     */
    private final ShaderManager shaderManager = new ShaderManager();
    /** MMDカスタムシェーダーのProgram（compile() は遅延）。 */
    private final MmdShaderManager mmdShaderManager = new MmdShaderManager();
    private final ShaderpackCompatMeshRenderer compatMeshRenderer = new ShaderpackCompatMeshRenderer();
    private final CompatTransformFeedbackSkinner srGlTfSkinner = new CompatTransformFeedbackSkinner();
    private final Map<UUID, AnimationController> controllers = new ConcurrentHashMap<>();
    private final Map<UUID, MmdAnimationController> mmdControllers = new ConcurrentHashMap<>();
    private final Map<Integer, AnimationController> entityControllers = new ConcurrentHashMap<>();
    private final Map<Integer, MmdAnimationController> mmdEntityControllers = new ConcurrentHashMap<>();
    private final Map<String, AnimationController> itemControllers = new ConcurrentHashMap<>();
    private final Map<String, MmdAnimationController> mmdItemControllers = new ConcurrentHashMap<>();
    /**
     * Time of the last frame per item runtime key, used to compute animation deltas.
     */
    private final Map<String, Long> itemLastFrameNanos = new ConcurrentHashMap<>();
    /** MMD プレイヤー用 GPU 頂点/インデックスバッファ（プレイヤー毎に1つ） */
    private final Map<UUID, MmdGpuModel> mmdPlayerGpu = new ConcurrentHashMap<>();
    private final Map<Integer, MmdGpuModel> mmdEntityGpu = new ConcurrentHashMap<>();
    private final Map<String, MmdGpuModel> mmdItemGpu = new ConcurrentHashMap<>();
    private final Map<String, LivePreviewMmdGeometry> mmdLivePreviewGpu = new ConcurrentHashMap<>();
    private final GpuModelCache gpuCache = new GpuModelCache();
    private final LodRuntimeModelResolver lodResolver = new LodRuntimeModelResolver();
    private final Map<String, PlayerMmdMaterialState> playerMmdMaterialStates = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastFrameNanos = new HashMap<>();
    private final Map<Integer, Long> entityLastFrameNanos = new HashMap<>();
    /**
     * Preset ids already warned about bone overflow, so each warning is logged only once.
     */
    private final Set<String> warnedBoneOverflowPresets = ConcurrentHashMap.newKeySet();
    private volatile boolean warnedSrGlTfFallback = false;
    public void init() {
    }

    /**
     * Immutable timing record. A new instance replaces the volatile field below, so readers on
     * other threads never see a half-written one.
     */
    public static final class MmdCpuTimingSnapshot {
        public final long frameCount;
        public final long animUs;
        public final long physUs;
        public final long mmdPhysicsSolverUs;
        public final long bonesUs;
        public final long drawUs;
        public final long updatedAtNanos;

        public MmdCpuTimingSnapshot(long frameCount, long animUs, long physUs, long mmdPhysicsSolverUs,
                                    long bonesUs, long drawUs, long updatedAtNanos) {
            this.frameCount = frameCount;
            this.animUs = animUs;
            this.physUs = physUs;
            this.mmdPhysicsSolverUs = mmdPhysicsSolverUs;
            this.bonesUs = bonesUs;
            this.drawUs = drawUs;
            this.updatedAtNanos = updatedAtNanos;
        }
    }

    private long mmdCpuProfileFrameCount = 0L;
    private volatile MmdCpuTimingSnapshot lastMmdCpuTimingSnapshot = new MmdCpuTimingSnapshot(0, 0, 0, 0, 0, 0, 0);

    public MmdCpuTimingSnapshot getMmdCpuTimingSnapshot() {
        return lastMmdCpuTimingSnapshot;
    }


    public void onWorldJoin() {
        // GL work must run on the render thread. Calls from other threads are re-queued as a
        // fenced task and return at once.
        if (!RenderSystem.isOnRenderThread()) {
            RenderSystem.queueFencedTask(this::onWorldJoin);
            return;
        }
        if (!shaderManager.isReady()) {
            shaderManager.compile();
        }
    }

    public void cleanup() {
        // Deletes GPU buffers and shaders, so it must run on the render thread. Calls from other
        // threads are re-queued rather than run here.
        if (!RenderSystem.isOnRenderThread()) {
            RenderSystem.queueFencedTask(this::cleanup);
            return;
        }
        this.controllers.clear();
        this.mmdControllers.clear();
        this.entityControllers.clear();
        this.mmdEntityControllers.clear();
        this.itemControllers.clear();
        this.mmdItemControllers.clear();
        this.itemLastFrameNanos.clear();
        this.lastFrameNanos.clear();
        this.entityLastFrameNanos.clear();
        this.warnedBoneOverflowPresets.clear();
        this.mmdCpuProfileFrameCount = 0L;
        // Buffers are deleted before each map is cleared. Clearing first would drop the only
        // references and leak the GL objects.
        this.mmdPlayerGpu.values().forEach(MmdGpuModel::delete);
        this.mmdPlayerGpu.clear();
        this.mmdEntityGpu.values().forEach(MmdGpuModel::delete);
        this.mmdEntityGpu.clear();
        this.mmdItemGpu.values().forEach(MmdGpuModel::delete);
        this.mmdItemGpu.clear();
        // Only the GPU buffer of a live-preview entry owns GL resources, so only it is deleted.
        this.mmdLivePreviewGpu.values().forEach(geometry -> geometry.gpu().delete());
        this.mmdLivePreviewGpu.clear();
        clearPlayerMmdMaterialStates();
        this.shaderManager.delete();
        this.mmdShaderManager.delete();
        DeferredRawGlRenderQueue.clear();
        this.compatMeshRenderer.cleanup();
        this.srGlTfSkinner.cleanup();
        this.lodResolver.clear();
        this.gpuCache.deleteAll();
    }

    public void render(AbstractClientPlayer player, PoseStack matrices, SubmitNodeCollector vertexConsumers, int light, ActivePreset preset) {
        render(player, matrices, vertexConsumers, light, preset, false);
    }

    public void renderFromFeature(AbstractClientPlayer player, PoseStack matrices, SubmitNodeCollector vertexConsumers, int light, ActivePreset preset) {
        render(player, matrices, vertexConsumers, light, preset, true);
    }

    public boolean renderLivePreviewRaw(ActivePreset preset, float spinDegrees, Matrix4f viewProjection) {
        // Returns false without drawing when required preset parts are missing or the backend
        // geometry path is mandatory.
        if (preset == null || preset.model() == null || preset.config() == null || mustUseBackendGeometryPath()) {
            return false;
        }
        // Asserted only after the early returns, so those checks never touch GL state.
        RenderSystem.assertOnRenderThread();
        if (!shaderManager.isReady()) {
            shaderManager.compile();
            if (!shaderManager.isReady()) {
                return false;
            }
        }
        PoseStack matrices = new PoseStack();
        // A spin of 0 faces the model 180 degrees; a spin of 30 gives 150.
        float previewYaw = 180.0f - spinDegrees;
        if (preset.mmdRuntime() != null) {
            LivePreviewMmdGeometry geometry = getOrCreateLivePreviewMmdGeometry(preset);
            if (geometry == null) {
                return false;
            }
            // MMD presets use their own texture cache key, so they never share an entry with the
            // plain key used below.
            GpuModel texturedModel = gpuCache.get(mmdCacheKey(preset.id()), preset.model(), shaderManager, preset.config(), preset.folder());
            // The scope closes even if drawing throws, so the raw-GL override cannot leak into
            // later rendering.
            try (IrisRawGlSolidOverride.Scope ignored = enterPresetRawGlScope()) {
                drawWithShaderInternal(matrices, previewYaw, 15728880, preset, texturedModel,
                        geometry.gpu().meshes, geometry.meshes(), geometry.skinMatrices(), false, true, viewProjection);
            }
            return true;
        }
        GpuModel texturedModel = gpuCache.get(preset.id(), preset.model(), shaderManager, preset.config(), preset.folder());
        try (IrisRawGlSolidOverride.Scope ignored = enterPresetRawGlScope()) {
            drawWithShaderInternal(matrices, previewYaw, 15728880, preset, texturedModel,
                    texturedModel.meshes, preset.model().meshes, captureSkinMatrices(preset.model()),
                    false, false, viewProjection);
        }
        return true;
    }

    private void render(AbstractClientPlayer player, PoseStack matrices, SubmitNodeCollector vertexConsumers,
                        int light, ActivePreset preset, boolean featureSpace) {
        if (player == null || preset == null) return;
        if (!isWithinGlobalChunkDistance(player.position())) return;
        boolean compatPath = mustUseBackendGeometryPath();
        boolean srGlIrisPath = false;
        boolean isMmd = preset.mmdRuntime() != null;
        // Shaders compile lazily. If they are still not ready after compiling, the frame is
        // skipped for this player.
        if (!compatPath && !srGlIrisPath && !shaderManager.isReady()) shaderManager.compile();
        if (!compatPath && !srGlIrisPath && !shaderManager.isReady()) return;
        FBXModel model = preset.model();
        if (model == null) return;
        int irisEntityContextId = IrisRawGlSolidOverride.resolveIrisEntityContextId(player);
        UUID uuid = player.getUUID();
        long nowNanos = System.nanoTime();
        long lastNanos = lastFrameNanos.getOrDefault(uuid, nowNanos);
        // Elapsed time since this player's last frame. The first frame has no entry, so it reads
        // as 0 seconds.
        double deltaSeconds = (double) (nowNanos - lastNanos) / 1_000_000_000.0;
        // Clamped so a stall cannot jump the animation forward. A 250 ms hitch advances it by only
        // 0.1 s, and a backwards clock step advances it by 0.
        deltaSeconds = Mth.clamp(deltaSeconds, 0.0, 0.1);
        lastFrameNanos.put(uuid, nowNanos);
        AnimationState mainState = PlayerStateDetector.detectMainState(player);
        List<AnimationState> additiveStates = PlayerStateDetector.detectAdditiveStates(player);
        // MMD presets take their own path, and the rest of this method is skipped for them.
        if (isMmd) {
            renderMmd(player, matrices, vertexConsumers, light, preset, model, mainState, additiveStates,
                uuid, deltaSeconds, compatPath, featureSpace, irisEntityContextId);
            return;
        }
        AnimationController ctrl = controllers.computeIfAbsent(uuid, k -> new AnimationController());
        ctrl.update(model, preset.animationMapping(), preset.stateAnimations(), preset.lockInPlaceMap(),
                preset.stateTransitions(), preset.directedTransitionAnimations(),
                mainState, additiveStates, preset.additiveStateConfigs(), deltaSeconds);
        // Captured after the controller update so the matrices hold this frame's pose.
        Matrix4f[] skinMatrices = captureSkinMatrices(model);
        LodRuntimeModelResolver.Resolved lod = lodResolver.resolve(
                preset.id(), model, preset.config(), preset.folder(), distanceToCamera(player));
        // The resolver may return no reduced model, in which case the full model is drawn.
        FBXModel drawModel = lod.model() == null ? model : lod.model();
        // Falls back to the compat renderer when the bone palette overflows, even if the shader
        // path is available.
        boolean useCompatPath = compatPath || shouldUseCompatForBoneOverflow(skinMatrices, preset.id());
        // The fixed light value 15728880 replaces the caller's light only when compat was chosen
        // for bone overflow, not when the backend path is forced.
        int compatLight = !compatPath && useCompatPath ? 15728880 : light;
        if (useCompatPath) {
            // Push and pop keep the preset transform from leaking into the caller's pose stack.
            matrices.pushPose();
            applyPresetTransform(matrices, player.getVisualRotationYInDegrees(), preset, featureSpace);
            compatMeshRenderer.render(matrices, vertexConsumers, compatLight, OverlayTexture.NO_OVERLAY,
                    preset.id(), drawModel.meshes, skinMatrices, preset.config(), preset.folder());
            matrices.popPose();
        } else {
            GpuModel texturedModel = gpuCache.get(lod.cacheKey(), drawModel, shaderManager, preset.config(), preset.folder());
            drawWithShader(matrices, player.getVisualRotationYInDegrees(), light, preset,
                    texturedModel, texturedModel.meshes, drawModel.meshes, skinMatrices, featureSpace, irisEntityContextId, false);
        }
        renderAttachedHandItems(player, matrices, vertexConsumers, light, preset, model, featureSpace, mainState);
    }

    public void renderEntity(LivingEntity entity, PoseStack matrices, SubmitNodeCollector vertexConsumers,
                             int light, ActivePreset preset) {
        renderEntity(entity, matrices, vertexConsumers, light, preset, false);
    }

    public void renderEntityFromFeature(LivingEntity entity, PoseStack matrices, SubmitNodeCollector vertexConsumers,
                                        int light, ActivePreset preset) {
        renderEntity(entity, matrices, vertexConsumers, light, preset, true);
    }

    public boolean renderStandaloneItemPreset(LivingEntity holder, ItemStack stack, ItemDisplayContext mode,
                                              boolean leftHanded, PoseStack matrices, SubmitNodeCollector vertexConsumers,
                                              int light, int overlay, String itemPresetId) {
        if (itemPresetId == null || itemPresetId.isBlank()) return false;
        if (stack == null) return false;
        if (matrices == null || vertexConsumers == null) return false;
        ActivePreset itemPreset = ItemPresetManager.getInstance().getActivePresetById(itemPresetId);
        if (itemPreset == null) {
            // Request loading so the preset becomes available on a later frame.
            ItemPresetManager.getInstance().ensureLoaded(itemPresetId);
            return false;
        }
        if (itemPreset.model() == null || itemPreset.config() == null) return false;
        FBXModel itemModel = itemPreset.model();
        // Only the two left-hand contexts count as the off hand. Every other display context is
        // treated as the main hand.
        boolean mainHand = switch (mode) {
            case FIRST_PERSON_LEFT_HAND, THIRD_PERSON_LEFT_HAND -> false;
            default -> true;
        };
        // With no holder the item animates as idle.
        AnimationState heldItemState = holder == null ? AnimationState.IDLE : detectHeldItemState(holder, mainHand);
        // The key combines holder, display context, handedness and preset. Each combination
        // therefore keeps its own controller, frame timing and GPU buffer.
        String runtimeKey = standaloneItemRuntimeKey(holder, mode, leftHanded, itemPreset.id());
        double deltaSeconds = computeItemDeltaSeconds(runtimeKey);
        MmdRuntimeBundle itemRuntime = itemPreset.mmdRuntime();
        if (itemRuntime != null) {
            // Re-applied every frame so config changes take effect without reloading the runtime.
            itemRuntime.setClothingSimulationEnabled(itemPreset.config().mmdClothingSimulation);
            MmdAnimationController controller = mmdItemControllers.computeIfAbsent(runtimeKey,
                    k -> new MmdAnimationController());
            controller.update(itemRuntime, itemPreset.animationMapping(), itemPreset.mmdStateAnimations(),
                    itemPreset.lockInPlaceMap(), itemPreset.stateTransitions(),
                    itemPreset.directedTransitionAnimations(), heldItemState, List.of(),
                    itemPreset.additiveStateConfigs(), itemPreset.stateBakedSimulationFiles(),
                    itemPreset.folder(), false, deltaSeconds);
            Set<String> blockedBones = controller.activeBlockedBones();
            // For MMD the blocked bones go onto the model before deformation. The FBX path below
            // applies them to the captured skin matrices instead.
            applyBlockedBonesToModel(itemModel, blockedBones);
            String itemCacheKey = itemCacheKey(itemPreset.id());
            boolean compatPath = mustUseBackendGeometryPath();
            matrices.pushPose();
            applyPresetCustomTransform(matrices, itemPreset);
            // This early return pops the pose itself. Every exit after the push must pop exactly
            // once.
            if (compatPath) {
                Matrix4f[] skinMatrices = captureSkinMatrixRefs(itemModel);
                LodRuntimeModelResolver.Resolved lod = lodResolver.resolve(itemCacheKey, itemModel,
                        itemPreset.config(), itemPreset.folder(), holder == null ? 0.0f : distanceToCamera(holder));
                FBXModel drawModel = lod.model() == null ? itemModel : lod.model();
                compatMeshRenderer.render(matrices, vertexConsumers, light, overlay, itemCacheKey,
                        drawModel.meshes, skinMatrices, itemPreset.config(), itemPreset.folder());
                matrices.popPose();
                return true;
            }
            boolean useGpuSkinningInUboVao = useMmdUboVaoGpuSkinningPath();
            boolean geometryDirty = true;
            // The GPU-skinning path reports whether geometry changed, so buffers re-upload only
            // when needed. CPU deformation always counts as changed.
            if (useGpuSkinningInUboVao) {
                itemRuntime.deformCurrentPoseForGpuSkinning();
                geometryDirty = itemRuntime.consumeGpuSkinningGeometryDirty();
            } else {
                itemRuntime.deformCurrentPose();
            }
            FBXMesh[] frameMeshes = itemRuntime.deformedMeshes();
            // Pops before returning false, keeping the stack balanced when deformation yields no
            // meshes.
            if (frameMeshes == null || frameMeshes.length == 0) {
                matrices.popPose();
                return false;
            }
            MmdGpuModel dynamic = getOrCreateItemMmdGpu(runtimeKey, frameMeshes, geometryDirty);
            // Textures are shared per preset, while the deformed geometry buffer above is per
            // runtime key.
            GpuModel texturedModel = gpuCache.get(mmdItemCacheKey(itemPreset.id()), itemModel, shaderManager,
                    itemPreset.config(), itemPreset.folder());
            drawWithShaderAtCurrentTransform(matrices, light, texturedModel, dynamic.meshes, frameMeshes,
                    useGpuSkinningInUboVao ? captureSkinMatrixRefs(itemModel) : IDENTITY_BONE_PALETTE, true);
            matrices.popPose();
            return true;
        }
        AnimationController controller = itemControllers.computeIfAbsent(runtimeKey, k -> new AnimationController());
        controller.update(itemModel, itemPreset.animationMapping(), itemPreset.stateAnimations(),
                itemPreset.lockInPlaceMap(), itemPreset.stateTransitions(),
                itemPreset.directedTransitionAnimations(), heldItemState, List.of(),
                itemPreset.additiveStateConfigs(), deltaSeconds);
        Set<String> blockedBones = controller.activeBlockedBones();
        Matrix4f[] skinMatrices = captureSkinMatrices(itemModel);
        applyBlockedBonesToSkinMatrices(itemModel, skinMatrices, blockedBones);
        String itemCacheKey = itemCacheKey(itemPreset.id());
        LodRuntimeModelResolver.Resolved lod = lodResolver.resolve(itemCacheKey, itemModel,
                itemPreset.config(), itemPreset.folder(), holder == null ? 0.0f : distanceToCamera(holder));
        FBXModel drawModel = lod.model() == null ? itemModel : lod.model();
        boolean compatPath = mustUseBackendGeometryPath();
        // Bone overflow is tracked under the item cache key, separate from player preset ids.
        boolean useCompatPath = compatPath || shouldUseCompatForBoneOverflow(skinMatrices, itemCacheKey);
        int compatLight = !compatPath && useCompatPath ? 15728880 : light;
        matrices.pushPose();
        applyPresetCustomTransform(matrices, itemPreset);
        if (useCompatPath) {
            compatMeshRenderer.render(matrices, vertexConsumers, compatLight, overlay, itemCacheKey,
                    drawModel.meshes, skinMatrices, itemPreset.config(), itemPreset.folder());
        } else {
            GpuModel texturedModel = gpuCache.get(itemCacheKey, drawModel, shaderManager,
                    itemPreset.config(), itemPreset.folder());
            drawWithShaderAtCurrentTransform(matrices, light, texturedModel, texturedModel.meshes,
                    drawModel.meshes, skinMatrices);
        }
        matrices.popPose();
        return true;
    }

    private void renderEntity(LivingEntity entity, PoseStack matrices, SubmitNodeCollector vertexConsumers,
                               int light, ActivePreset preset, boolean featureSpace) {
        if (entity == null || preset == null) return;
        // Chunk-based culling only needs the entity position.
        if (!isWithinGlobalChunkDistance(entity.position())) return;

        boolean compatPath = mustUseBackendGeometryPath();
        boolean srGlIrisPath = false;
        boolean isMmd = preset.mmdRuntime() != null;
        boolean useCompatPath = compatPath;
        // Compilation is tried at most once per call. If the shader is still not ready, the entity
        // is skipped this frame and compilation is tried again on the next render.
        if (!useCompatPath && !srGlIrisPath && !shaderManager.isReady()) {
            shaderManager.compile();
        }
        if (!useCompatPath && !srGlIrisPath && !shaderManager.isReady()) return;

        FBXModel model = preset.model();
        if (model == null) return;
        // This is resolved before the MMD branch so both the MMD and the standard draw get the
        // same Iris context.
        int irisEntityContextId = IrisRawGlSolidOverride.resolveIrisEntityContextId(entity);

        int entityId = entity.getId();
        long nowNanos = System.nanoTime();
        // On an entity's first frame there is no stored time, so the default of nowNanos makes the
        // first delta exactly 0.
        long lastNanos = entityLastFrameNanos.getOrDefault(entityId, nowNanos);
        double deltaSeconds = (nowNanos - lastNanos) / 1_000_000_000.0;
        // Caps the step at 0.1 s so a long pause doesn't jump the animation ahead. For example, a
        // 250 ms gap between frames advances animation by only 0.1 s. The clamp to 0 also guards
        // against a negative difference.
        deltaSeconds = Mth.clamp(deltaSeconds, 0.0, 0.1);
        entityLastFrameNanos.put(entityId, nowNanos);

        AnimationState mainState = EntityStateDetector.detectMainState(entity);
        java.util.List<AnimationState> additiveStates = EntityStateDetector.detectAdditiveStates(entity);

        if (isMmd) {
            renderMmdEntity(entity, matrices, vertexConsumers, light, preset, model,
                    mainState, additiveStates, entityId, deltaSeconds, useCompatPath, featureSpace, irisEntityContextId);
            return;
        }

        // Controllers are keyed by entity id, so each entity keeps its own animation state and
        // blend progress.
        AnimationController ctrl = entityControllers.computeIfAbsent(entityId, ignored -> new AnimationController());
        ctrl.update(model, preset.animationMapping(), preset.stateAnimations(), preset.lockInPlaceMap(),
                preset.stateTransitions(), preset.directedTransitionAnimations(), mainState, additiveStates, preset.additiveStateConfigs(), deltaSeconds);

        Matrix4f[] skinMatrices = captureSkinMatrices(model);
        // When the resolver gives no reduced model, the full model is drawn. Skin matrices were
        // captured from the full model either way.
        LodRuntimeModelResolver.Resolved lod = lodResolver.resolve(preset.id(), model, preset.config(), preset.folder(), distanceToCamera(entity));
        FBXModel drawModel = lod.model() == null ? model : lod.model();
        // Bone overflow can force the compat path even when the shader is ready. This only depends
        // on the captured palette size for this preset.
        useCompatPath = useCompatPath || shouldUseCompatForBoneOverflow(skinMatrices, preset.id());
        // Full-bright light when falling back to compat only because of bone overflow.
        int compatLight = !compatPath && useCompatPath ? 15728880 : light;

        if (useCompatPath) {
            // The pose push and pop must stay paired. The preset transform would otherwise leak
            // into whatever is rendered next.
            matrices.pushPose();
            applyPresetTransform(matrices, entity.getYRot(), preset, featureSpace);
            compatMeshRenderer.render(matrices, vertexConsumers, compatLight, OverlayTexture.NO_OVERLAY,
                    preset.id(), drawModel.meshes, skinMatrices, preset.config(), preset.folder());
            matrices.popPose();
        } else {
            // Keyed by the LOD resolver's key, so each detail level keeps its own cached GPU
            // model.
            GpuModel texturedModel = gpuCache.get(lod.cacheKey(), drawModel, shaderManager, preset.config(), preset.folder());
            drawWithShader(matrices, entity.getYRot(), light, preset, texturedModel, texturedModel.meshes, drawModel.meshes, skinMatrices,
                    featureSpace, irisEntityContextId, false);
        }

        // Hand items follow the full model's bones, not the LOD model's, so attachments stay
        // stable across detail levels.
        renderAttachedHandItemsForEntity(entity, matrices, vertexConsumers, light, preset, model, featureSpace, mainState);
    }

    private void renderMmd(AbstractClientPlayer player, PoseStack matrices, SubmitNodeCollector vertexConsumers,
                           int light, ActivePreset preset, FBXModel model, AnimationState mainState,
                           java.util.List<AnimationState> additiveStates, UUID uuid, double deltaSeconds,
                           boolean useCompatPath, boolean featureSpace, int irisEntityContextId) {
        MmdRuntimeBundle runtime = preset.mmdRuntime();
        if (runtime == null) return;
        // The clothing flag is reapplied every frame because the runtime is shared per preset and
        // the preview path can change it.
        runtime.setClothingSimulationEnabled(preset.config().mmdClothingSimulation);

        boolean bakeSimulationRequested = false;
        FBXMofflerClient owner = FBXMofflerClient.getInstance();
        Minecraft mc = Minecraft.getInstance();
        // The bake request is consumed only while rendering the local player. Other players'
        // renders can't use up a request meant for the local player.
        if (owner != null && mc != null && mc.player != null && mc.player.getUUID().equals(uuid)) {
            bakeSimulationRequested = owner.consumeBakeSimulationRequest();
        }

        MmdAnimationController ctrl = mmdControllers.computeIfAbsent(uuid, ignored -> new MmdAnimationController());
        ctrl.update(runtime, preset.animationMapping(), preset.mmdStateAnimations(), preset.lockInPlaceMap(),
                preset.stateTransitions(), preset.directedTransitionAnimations(), mainState, additiveStates, preset.additiveStateConfigs(), preset.stateBakedSimulationFiles(), preset.folder(), bakeSimulationRequested, deltaSeconds);

        if (useCompatPath) {
            long bonesPhaseStartNanos = System.nanoTime();
            Matrix4f[] skinMatrices = captureSkinMatrixRefs(model);
            // The max with 0 keeps a backwards clock reading from producing a negative phase time.
            long extraBonePhaseNanos = Math.max(0L, System.nanoTime() - bonesPhaseStartNanos);
            LodRuntimeModelResolver.Resolved lod = lodResolver.resolve(preset.id(), model, preset.config(), preset.folder(), distanceToCamera(player));
            FBXModel drawModel = lod.model() == null ? model : lod.model();
            long drawStartNanos = System.nanoTime();
            matrices.pushPose();
            applyPresetTransform(matrices, player.getVisualRotationYInDegrees(), preset, featureSpace);
            compatMeshRenderer.render(matrices, vertexConsumers, light, OverlayTexture.NO_OVERLAY,
                    preset.id(), drawModel.meshes, skinMatrices, preset.config(), preset.folder());
            matrices.popPose();
            long drawPhaseNanos = Math.max(0L, System.nanoTime() - drawStartNanos);
            logMmdCpuTimingsEvery60Frames(ctrl, extraBonePhaseNanos, drawPhaseNanos);
            renderAttachedHandItems(player, matrices, vertexConsumers, light, preset, model, featureSpace, mainState);
            return;
        }

        long bonesPhaseStartNanos = System.nanoTime();
        boolean useGpuSkinningInUboVao = useMmdUboVaoGpuSkinningPath();
        // This stays true on the CPU-deform path, so every frame's freshly deformed vertices are
        // uploaded. Only the GPU-skinning path can skip an upload.
        boolean geometryDirty = true;
        if (useGpuSkinningInUboVao) {
            runtime.deformCurrentPoseForGpuSkinning();
            // On the GPU-skinning path, vertex data is re-uploaded only when the runtime reports
            // changed geometry.
            geometryDirty = runtime.consumeGpuSkinningGeometryDirty();
        } else {
            runtime.deformCurrentPose();
        }
        FBXMesh[] frameMeshes = runtime.deformedMeshes();
        // CPU-deformed meshes are already posed, so a single identity matrix stands in for the
        // bone palette. Real bone matrices are passed only when the shader does the skinning.
        Matrix4f[] skinMatrices = useGpuSkinningInUboVao
                ? captureSkinMatrixRefs(model)
                : IDENTITY_BONE_PALETTE;
        long extraBonePhaseNanos = Math.max(0L, System.nanoTime() - bonesPhaseStartNanos);
        // With nothing to draw, timings are still recorded with a zero draw phase. The draw and
        // the hand items are skipped.
        if (frameMeshes == null || frameMeshes.length == 0) {
            logMmdCpuTimingsEvery60Frames(ctrl, extraBonePhaseNanos, 0L);
            return;
        }

        MmdGpuModel dynamic = getOrCreatePlayerMmdGpu(uuid, frameMeshes, geometryDirty);
        // The MMD GPU path always uses the full model and a key separate from the LOD keys, so its
        // textures don't collide with a cached LOD level of the same preset.
        GpuModel texturedModel = gpuCache.get(mmdCacheKey(preset.id()), model, shaderManager, preset.config(), preset.folder());
        long drawStartNanos = System.nanoTime();
        drawWithShader(matrices, player.getVisualRotationYInDegrees(), light, preset, texturedModel, dynamic.meshes, frameMeshes, skinMatrices,
                featureSpace, irisEntityContextId, USE_MMD_CUSTOM_PLAYER_SHADER);
        long drawPhaseNanos = Math.max(0L, System.nanoTime() - drawStartNanos);
        logMmdCpuTimingsEvery60Frames(ctrl, extraBonePhaseNanos, drawPhaseNanos);
        renderAttachedHandItems(player, matrices, vertexConsumers, light, preset, model, featureSpace, mainState);
    }

    private void renderMmdEntity(LivingEntity entity, PoseStack matrices, SubmitNodeCollector vertexConsumers,
                                 int light, ActivePreset preset, FBXModel model, AnimationState mainState,
                                 java.util.List<AnimationState> additiveStates, int entityId, double deltaSeconds,
                                 boolean useCompatPath, boolean featureSpace, int irisEntityContextId) {
        MmdRuntimeBundle runtime = preset.mmdRuntime();
        if (runtime == null) return;
        runtime.setClothingSimulationEnabled(preset.config().mmdClothingSimulation);

        MmdAnimationController ctrl = mmdEntityControllers.computeIfAbsent(entityId, ignored -> new MmdAnimationController());
        ctrl.update(runtime, preset.animationMapping(), preset.mmdStateAnimations(), preset.lockInPlaceMap(),
                preset.stateTransitions(), preset.directedTransitionAnimations(), mainState, additiveStates, preset.additiveStateConfigs(), preset.stateBakedSimulationFiles(), preset.folder(), false, deltaSeconds);

        if (useCompatPath) {
            long bonesPhaseStartNanos = System.nanoTime();
            Matrix4f[] skinMatrices = captureSkinMatrixRefs(model);
            long extraBonePhaseNanos = Math.max(0L, System.nanoTime() - bonesPhaseStartNanos);
            LodRuntimeModelResolver.Resolved lod = lodResolver.resolve(preset.id(), model, preset.config(), preset.folder(), distanceToCamera(entity));
            FBXModel drawModel = lod.model() == null ? model : lod.model();
            long drawStartNanos = System.nanoTime();
            matrices.pushPose();
            applyPresetTransform(matrices, entity.getYRot(), preset, featureSpace);
            compatMeshRenderer.render(matrices, vertexConsumers, light, OverlayTexture.NO_OVERLAY,
                    preset.id(), drawModel.meshes, skinMatrices, preset.config(), preset.folder());
            matrices.popPose();
            long drawPhaseNanos = Math.max(0L, System.nanoTime() - drawStartNanos);
            logMmdCpuTimingsEvery60Frames(ctrl, extraBonePhaseNanos, drawPhaseNanos);
            renderAttachedHandItemsForEntity(entity, matrices, vertexConsumers, light, preset, model, featureSpace, mainState);
            return;
        }

        long bonesPhaseStartNanos = System.nanoTime();
        boolean useGpuSkinningInUboVao = useMmdUboVaoGpuSkinningPath();
        boolean geometryDirty = true;
        if (useGpuSkinningInUboVao) {
            runtime.deformCurrentPoseForGpuSkinning();
            geometryDirty = runtime.consumeGpuSkinningGeometryDirty();
        } else {
            runtime.deformCurrentPose();
        }
        FBXMesh[] frameMeshes = runtime.deformedMeshes();
        Matrix4f[] skinMatrices = useGpuSkinningInUboVao
                ? captureSkinMatrixRefs(model)
                : IDENTITY_BONE_PALETTE;
        long extraBonePhaseNanos = Math.max(0L, System.nanoTime() - bonesPhaseStartNanos);
        if (frameMeshes == null || frameMeshes.length == 0) {
            logMmdCpuTimingsEvery60Frames(ctrl, extraBonePhaseNanos, 0L);
            return;
        }

        MmdGpuModel dynamic = getOrCreateEntityMmdGpu(entityId, frameMeshes, geometryDirty);
        GpuModel texturedModel = gpuCache.get(mmdCacheKey(preset.id()), model, shaderManager, preset.config(), preset.folder());
        long drawStartNanos = System.nanoTime();
        drawWithShader(matrices, entity.getYRot(), light, preset, texturedModel, dynamic.meshes, frameMeshes, skinMatrices,
                featureSpace, irisEntityContextId, false);
        long drawPhaseNanos = Math.max(0L, System.nanoTime() - drawStartNanos);
        logMmdCpuTimingsEvery60Frames(ctrl, extraBonePhaseNanos, drawPhaseNanos);
        renderAttachedHandItemsForEntity(entity, matrices, vertexConsumers, light, preset, model, featureSpace, mainState);
    }

    /**
     * The counter rises once per rendered MMD model, not once per frame, so with several MMD
     * players visible it climbs several times a frame. The snapshot is replaced on every call and
     * published through the volatile field; the modulo-60 check returns either way.
     */
    private void logMmdCpuTimingsEvery60Frames(MmdAnimationController controller, long extraBonePhaseNanos, long drawPhaseNanos) {
        if (controller == null) return;
        long frameCount = ++mmdCpuProfileFrameCount;
        // Negative phase times are floored to 0, and integer division truncates: 1,999 ns becomes
        // 1 us.
        long animUs = Math.max(0L, controller.lastAnimationPhaseNanos()) / 1000L;
        long physUs = Math.max(0L, controller.lastPhysicsPhaseNanos()) / 1000L;
        long mmdPhysicsSolverUs = Math.max(0L, controller.lastMmdPhysicsSolverPhaseNanos()) / 1000L;
        // Bone time adds the controller's own bone-build phase to the deform and capture time
        // measured by the caller, so both count in one figure.
        long bonesNs = Math.max(0L, controller.lastBoneBuildPhaseNanos()) + Math.max(0L, extraBonePhaseNanos);
        long bonesUs = bonesNs / 1000L;
        long drawUs = Math.max(0L, drawPhaseNanos) / 1000L;
        lastMmdCpuTimingSnapshot = new MmdCpuTimingSnapshot(frameCount, animUs, physUs, mmdPhysicsSolverUs, bonesUs, drawUs, System.nanoTime());
        if (frameCount % 60L != 0L) {
            return;
        }
    }

    /**
     * The GPU model is reused only while its mesh count matches the frame's meshes. Otherwise the
     * old one is deleted before a new upload replaces it in the map.
     */
    private MmdGpuModel getOrCreatePlayerMmdGpu(UUID key, FBXMesh[] frameMeshes, boolean geometryDirty) {
        MmdGpuModel cached = mmdPlayerGpu.get(key);
        if (cached != null && cached.meshes.length == frameMeshes.length) {
            try {
                // Clean geometry skips the upload entirely, and the previous buffers are drawn as
                // they are.
                if (geometryDirty) {
                    cached.update(frameMeshes);
                }
                return cached;
            } catch (IllegalArgumentException ex) {
                cached.delete();
                MmdGpuModel created = MmdGpuModel.upload(frameMeshes);
                mmdPlayerGpu.put(key, created);
                return created;
            }
        }
        if (cached != null) cached.delete();
        MmdGpuModel created = MmdGpuModel.upload(frameMeshes);
        mmdPlayerGpu.put(key, created);
        return created;
    }

    private MmdGpuModel getOrCreateEntityMmdGpu(int key, FBXMesh[] frameMeshes, boolean geometryDirty) {
        MmdGpuModel cached = mmdEntityGpu.get(key);
        if (cached != null && cached.meshes.length == frameMeshes.length) {
            try {
                if (geometryDirty) {
                    cached.update(frameMeshes);
                }
                return cached;
            } catch (IllegalArgumentException ex) {
                cached.delete();
                MmdGpuModel created = MmdGpuModel.upload(frameMeshes);
                mmdEntityGpu.put(key, created);
                return created;
            }
        }
        if (cached != null) cached.delete();
        MmdGpuModel created = MmdGpuModel.upload(frameMeshes);
        mmdEntityGpu.put(key, created);
        return created;
    }

    private MmdGpuModel getOrCreateItemMmdGpu(String key, FBXMesh[] frameMeshes, boolean geometryDirty) {
        MmdGpuModel cached = mmdItemGpu.get(key);
        if (cached != null && cached.meshes.length == frameMeshes.length) {
            try {
                if (geometryDirty) {
                    cached.update(frameMeshes);
                }
                return cached;
            } catch (IllegalArgumentException ex) {
                cached.delete();
                MmdGpuModel created = MmdGpuModel.upload(frameMeshes);
                mmdItemGpu.put(key, created);
                return created;
            }
        }
        if (cached != null) cached.delete();
        MmdGpuModel created = MmdGpuModel.upload(frameMeshes);
        mmdItemGpu.put(key, created);
        return created;
    }

    private LivePreviewMmdGeometry getOrCreateLivePreviewMmdGeometry(ActivePreset preset) {
        MmdRuntimeBundle runtime = preset.mmdRuntime();
        if (runtime == null) return null;
        LivePreviewMmdGeometry cached = mmdLivePreviewGpu.get(preset.id());
        // The cached preview is reused only while both the model and runtime are the same object
        // instances. A reloaded preset with equal content still rebuilds it.
        if (cached != null && cached.model() == preset.model() && cached.runtime() == runtime) {
            return cached;
        }
        // The old preview buffers are deleted before the new upload, so a replaced preview keeps
        // no GPU memory.
        if (cached != null) {
            cached.gpu().delete();
            mmdLivePreviewGpu.remove(preset.id());
        }

        // The preview turns clothing simulation off on the shared runtime. It stays off until the
        // next player or entity render sets it from the config again.
        runtime.setClothingSimulationEnabled(false);
        boolean useGpuSkinning = useMmdUboVaoGpuSkinningPath();
        if (useGpuSkinning) {
            runtime.deformCurrentPoseForGpuSkinning();
        } else {
            runtime.deformCurrentPose();
        }
        FBXMesh[] frameMeshes = runtime.deformedMeshes();
        // A runtime with no deformed meshes yields null, and nothing is cached for it.
        if (frameMeshes == null || frameMeshes.length == 0) return null;

        Matrix4f[] skinMatrices = useGpuSkinning
                ? captureSkinMatrixRefs(preset.model())
                : IDENTITY_BONE_PALETTE;
        LivePreviewMmdGeometry geometry = new LivePreviewMmdGeometry(
                preset.model(),
                runtime,
                frameMeshes,
                MmdGpuModel.upload(frameMeshes),
                skinMatrices
        );
        mmdLivePreviewGpu.put(preset.id(), geometry);
        return geometry;
    }

    private static String mmdCacheKey(String presetId) {
        // Null or blank ids collapse to one shared key. For example, "abc" gives
        // "abc|mmd_dynamic", and every blank id gives "__unknown__|mmd_dynamic".
        String base = (presetId == null || presetId.isBlank()) ? "__unknown__" : presetId;
        return base + "|mmd_dynamic";
    }

    private static String mmdItemCacheKey(String presetId) {
        String base = (presetId == null || presetId.isBlank()) ? "__unknown__" : presetId;
        // The "item|" prefix keeps item keys apart from the entity keys built by mmdCacheKey for
        // the same preset id.
        return "item|" + base + "|mmd_dynamic";
    }

    private static boolean useMmdUboVaoGpuSkinningPath() {
        return PresetRenderGlProfile.activeMode() == PresetRenderGlobalSettingsStore.GlMode.GL_32_UBO_VAO;
    }

    private static IrisRawGlSolidOverride.Scope enterPresetRawGlScope() {
        return IrisRawGlSolidOverride.enter();
    }

    private static IrisRawGlSolidOverride.Scope enterPresetRawGlScope(int entityContextId, int blockEntityContextId, int itemContextId) {
        return IrisRawGlSolidOverride.enter(
                IrisRawGlSolidOverride.UseSR_GL,
                IrisRawGlSolidOverride.shaderPassName,
                entityContextId,
                blockEntityContextId,
                itemContextId
        );
    }

    private void drawWithShader(PoseStack matrices, float vanillaYawDegrees, int light,
                                 ActivePreset preset, GpuModel texturedModel,
                                 GpuMesh[] drawMeshes,
                                 FBXMesh[] sourceMeshes, Matrix4f[] skinMatrices,
                                 boolean featureSpace, int entityContextId, boolean useCustomMmdPlayerShader) {
        if (shouldDeferRawGlDraw()) {
            // The draw may run later from the queue, after the caller has moved on. So the pose
            // and skin matrices are copied now, while the model, meshes and preset are captured by
            // reference and must stay valid until the queued draw runs.
            final PoseStack matrixSnapshot = copyPoseStack(matrices);
            final Matrix4f[] skinSnapshot = copySkinMatrices(skinMatrices);
            DeferredRawGlRenderQueue.submit(() -> drawWithShader(matrixSnapshot, vanillaYawDegrees, light,
                    preset, texturedModel, drawMeshes, sourceMeshes, skinSnapshot, featureSpace,
                    entityContextId, useCustomMmdPlayerShader));
            return;
        }
        // The scope is closed by try-with-resources, so it ends even if drawing throws. The two -1
        // arguments are passed unchanged.
        try (IrisRawGlSolidOverride.Scope ignored = enterPresetRawGlScope(entityContextId, -1, -1)) {
            drawWithShaderInternal(matrices, vanillaYawDegrees, light, preset, texturedModel, drawMeshes,
                    sourceMeshes, skinMatrices, featureSpace, useCustomMmdPlayerShader);
        }
    }

    /**
     * Uses the live camera view-projection (no preview override).
     */
    private void drawWithShaderInternal(PoseStack matrices, float vanillaYawDegrees, int light,
                                 ActivePreset preset, GpuModel texturedModel,
                                 GpuMesh[] drawMeshes,
                                 FBXMesh[] sourceMeshes, Matrix4f[] skinMatrices,
                                 boolean featureSpace, boolean useCustomMmdPlayerShader) {
        drawWithShaderInternal(matrices, vanillaYawDegrees, light, preset, texturedModel, drawMeshes,
                sourceMeshes, skinMatrices, featureSpace, useCustomMmdPlayerShader, null);
    }

    /**
     * プレイヤーモデルをプリセット変換付きで描画し、前後でGL状態を保存・復元する。
     */
    private void drawWithShaderInternal(PoseStack matrices, float vanillaYawDegrees, int light,
                                 ActivePreset preset, GpuModel texturedModel,
                                 GpuMesh[] drawMeshes,
                                 FBXMesh[] sourceMeshes, Matrix4f[] skinMatrices,
                                 boolean featureSpace, boolean useCustomMmdPlayerShader,
                                 Matrix4f previewVp) {
        // プレイヤー FBX はシャドウパスに参加しない
        if (IrisRawGlSolidOverride.isShadowPassActive()) {
            return;
        }

        // matrices を一時的に変更してモデル行列を取得
        matrices.pushPose();
        applyPresetTransform(matrices, vanillaYawDegrees, preset, featureSpace);
        Matrix4f modelMatrix = new Matrix4f(matrices.last().pose());
        matrices.popPose();

        // プレビュー用の VP が渡されればそれを使い、未指定なら本物カメラ VP。
        Matrix4f vp = previewVp != null ? previewVp : activeCameraViewProjection();
        // Packed light keeps block light in the low 16 bits and sky light in the high 16. Masking
        // both halves makes the arithmetic shift's sign bits irrelevant. For example, (240 << 16)
        // | 48 gives block 48 and sky 240, and lightLevel = 240 / 240 = 1.0.
        int blockLight = light & 0xFFFF;
        int skyLight = (light >> 16) & 0xFFFF;
        float lightLevel = Math.max(blockLight, skyLight) / 240.0f;

        RenderSystem.assertOnRenderThread();

        // 現在のGL状態を保存
        int prevProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        boolean depthTestWas = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean cullFaceWas = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        boolean blendWas = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean depthMaskWas = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        int prevDepthFunc = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
        int prevBlendSrcRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
        int prevBlendDstRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
        int prevBlendSrcAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
        int prevBlendDstAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
        int prevBlendEquationRgb = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_RGB);
        int prevBlendEquationAlpha = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_ALPHA);
        ByteBuffer prevColorMask = BufferUtils.createByteBuffer(4);
        GL11.glGetBooleanv(GL11.GL_COLOR_WRITEMASK, prevColorMask);

        // Texture and sampler bindings on units 0, 3 and 4 are recorded. Afterwards the originally
        // active unit is selected again before any state changes.
        int prevActiveTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        int prevTexture0 = rawTextureBinding(GL13.GL_TEXTURE0);
        int prevSampler0 = rawSamplerBinding(GL13.GL_TEXTURE0);
        int prevTexture3 = rawTextureBinding(GL13.GL_TEXTURE3);
        int prevSampler3 = rawSamplerBinding(GL13.GL_TEXTURE3);
        int prevTexture4 = rawTextureBinding(GL13.GL_TEXTURE4);
        int prevSampler4 = rawSamplerBinding(GL13.GL_TEXTURE4);
        GL13.glActiveTexture(prevActiveTexture);
        IrisRawGlSolidOverride.shouldPreserveEntityPipelineState();

        // Forced state for the model: depth writes and all colour channels on, depth test on,
        // blending off, and culling off so both faces draw.
        GlStateManager._depthMask(true);
        setColorMask(true, true, true, true);
        GlStateManager._enableDepthTest();
        GlStateManager._disableBlend(0);
        GlStateManager._disableCull();

        // The inverse-transpose keeps normals perpendicular to surfaces when the preset transform
        // scales non-uniformly.
        Matrix3f normalMat = new Matrix3f(modelMatrix).invert().transpose();
        // 描画の前後で RenderStateProbe を一組実行するか（予算を消費する）
        boolean runProbeAroundDraw = IrisRawGlSolidOverride.consumeRenderStateProbePairBudget();
        // MMDランタイムを持つプリセットのみMMDカスタムシェーダー経路を使う
        MmdRuntimeBundle mmdRuntime = preset == null ? null : preset.mmdRuntime();
        // All three conditions must hold: the caller asks for it, the global switch is on, and the
        // preset carries an MMD runtime.
        boolean useMmdCustomPath = useCustomMmdPlayerShader && USE_MMD_CUSTOM_PLAYER_SHADER && (mmdRuntime != null);
        // 遅延コンパイル（レンダースレッドで行う）
        if (useMmdCustomPath && !mmdShaderManager.isReady()) {
            mmdShaderManager.compile();
        }
        if (useMmdCustomPath && mmdShaderManager.isReady()) {
            boolean drawnViaMmdCustom = drawWithCustomMmdPlayerShader(preset, mmdRuntime, modelMatrix, vp, normalMat,
                    light, lightLevel, texturedModel, drawMeshes, sourceMeshes, skinMatrices);
            // This restore block is repeated at every exit that draws. Any state added to the save
            // list above must be restored in all three copies.
            if (drawnViaMmdCustom) {
                // GLステートを復元してここで終了（Phong/Iris経路をスキップ）
                GlStateManager._glUseProgram(prevProgram);
                GL20.glBlendEquationSeparate(prevBlendEquationRgb, prevBlendEquationAlpha);
                GL14.glBlendFuncSeparate(prevBlendSrcRgb, prevBlendDstRgb, prevBlendSrcAlpha, prevBlendDstAlpha);
                if (!depthTestWas) GlStateManager._disableDepthTest();
                restoreCullState(cullFaceWas);
                if (blendWas) GlStateManager._enableBlend(0); else GlStateManager._disableBlend(0);
                GlStateManager._depthMask(depthMaskWas);
                GL11.glDepthFunc(prevDepthFunc);
                setColorMask(prevColorMask.get(0) != 0, prevColorMask.get(1) != 0, prevColorMask.get(2) != 0, prevColorMask.get(3) != 0);
                restoreRawTextureBindings(prevActiveTexture, prevTexture0, prevSampler0, prevTexture3, prevSampler3, prevTexture4, prevSampler4);
                return;
            }
            // カスタム経路で描けなければ以降の経路へフォールバック。
        }
        // MMDカスタム経路を使わない場合のみ Iris entity プログラム経路を試す
        if (!useMmdCustomPath && shouldUseSrGlIrisTfPath()) {
            boolean drawnViaIrisEntity = drawWithIrisEntityProgramTfPath(modelMatrix, normalMat, light,
                    texturedModel, drawMeshes, sourceMeshes, skinMatrices);
            if (drawnViaIrisEntity) {
                GlStateManager._glUseProgram(prevProgram);
                GL20.glBlendEquationSeparate(prevBlendEquationRgb, prevBlendEquationAlpha);
                GL14.glBlendFuncSeparate(prevBlendSrcRgb, prevBlendDstRgb, prevBlendSrcAlpha, prevBlendDstAlpha);
                if (!depthTestWas) GlStateManager._disableDepthTest();
                restoreCullState(cullFaceWas);
                if (blendWas) GlStateManager._enableBlend(0); else GlStateManager._disableBlend(0);
                GlStateManager._depthMask(depthMaskWas);
                GL11.glDepthFunc(prevDepthFunc);
                setColorMask(prevColorMask.get(0) != 0, prevColorMask.get(1) != 0, prevColorMask.get(2) != 0, prevColorMask.get(3) != 0);
                restoreRawTextureBindings(prevActiveTexture, prevTexture0, prevSampler0, prevTexture3, prevSampler3, prevTexture4, prevSampler4);
                return;
            }
        }

        // While the program is not ready, compilation is retried on every call. Nothing is drawn
        // if it still fails.
        if (!shaderManager.isReady()) {
            shaderManager.compile();
            if (!shaderManager.isReady()) {
                return;
            }
        }

        shaderManager.bind();

        shaderManager.setModelMatrix(modelMatrix);
        shaderManager.setViewProjection(vp);
        shaderManager.setNormalMatrix(normalMat);
        shaderManager.setBoneMatrices(skinMatrices);

        shaderManager.setTextureUnit(0);
        // This only checks that any texture slots exist. Per-mesh gaps are covered by the default
        // texture fallback in the loop.
        shaderManager.setUseTexture(texturedModel.textures.length > 0);
        shaderManager.setToonTextureUnit(3);
        shaderManager.setUseToonTexture(false);
        // The light direction and ambient are fixed. Only the light level varies with the packed
        // light value.
        shaderManager.setLightDir(-0.2f, -1.0f, -0.5f);
        shaderManager.setAmbient(0.40f, 0.40f, 0.40f);
        shaderManager.setLightLevel(lightLevel);
        shaderManager.setOverlayColor(0.0f, 0.0f, 0.0f, 0.0f);
        Minecraft mc = Minecraft.getInstance();
        // Falls back to the origin when the client, renderer or camera is not available yet.
        Vec3 camPos = (mc != null && mc.gameRenderer != null && mc.gameRenderer.mainCamera() != null)
            ? mc.gameRenderer.mainCamera().position() : Vec3.ZERO;
        shaderManager.setCameraPos((float) camPos.x, (float) camPos.y, (float) camPos.z);
        IrisShadowBridge.refresh();
        IrisShadowBridge.applyToShader(light);

        // 深度テストを明示的に有効化してから描画する
        GL11.glEnable(GL11.GL_DEPTH_TEST);

        if (runProbeAroundDraw) {
            Float gbufferProjM00 = readCapturedMatrixM00("getGbufferProjection");
            Float gbufferModelViewM00 = readCapturedMatrixM00("getGbufferModelView");
            FBXMoffler.LOGGER.info("[PROBE][matrices] proj[0]={} view[0]={} model[0]={}",
                1.0f,
                RenderSystem.getModelViewMatrixCopy().m00(),
                matrices.last().pose().m00());
            FBXMoffler.LOGGER.info("[PROBE][matrices] gbufferProj[0]={} gbufferModelView[0]={}",
                gbufferProjM00, gbufferModelViewM00);
            IrisRawGlSolidOverride.probeIrisRenderState("before-draw-player");
        }
        // モデルから決定した描画順でメッシュを描く
        int[] renderOrder = resolveRenderOrder(texturedModel, drawMeshes.length);
        for (int orderIdx = 0; orderIdx < renderOrder.length; orderIdx++) {
            int m = renderOrder[orderIdx];
            // The order array may name indices outside drawMeshes. Those are skipped rather than
            // failing the whole draw.
            if (m < 0 || m >= drawMeshes.length) continue;
            // A texture id of 0, or no entry for this mesh, falls back to the model's default
            // texture.
            int raw = (texturedModel.textures.length > m) ? texturedModel.textures[m] : 0;
            int texId = (raw != 0) ? raw : texturedModel.defaultTexture;
            // The toon unit is rebound for every mesh, including with 0, so a previous mesh's toon
            // texture never carries over. The shader flag follows the same per-mesh value.
            int toonId = (texturedModel.toonTextures.length > m) ? texturedModel.toonTextures[m] : 0;
            bindRawTexture2d(GL13.GL_TEXTURE3, toonId);
            shaderManager.setUseToonTexture(toonId != 0);
            bindRawTexture2d(GL13.GL_TEXTURE0, texId);
            drawMeshes[m].draw();
        }
        if (runProbeAroundDraw) {
            IrisRawGlSolidOverride.probeIrisRenderState("after-draw-player");
        }

        shaderManager.unbind();

        // GLステートを復元
        GlStateManager._glUseProgram(prevProgram);
        GL20.glBlendEquationSeparate(prevBlendEquationRgb, prevBlendEquationAlpha);
        GL14.glBlendFuncSeparate(prevBlendSrcRgb, prevBlendDstRgb, prevBlendSrcAlpha, prevBlendDstAlpha);
        if (!depthTestWas) GlStateManager._disableDepthTest();
        restoreCullState(cullFaceWas);
        if (blendWas) GlStateManager._enableBlend(0); else GlStateManager._disableBlend(0);
        GlStateManager._depthMask(depthMaskWas);
        GL11.glDepthFunc(prevDepthFunc);
        setColorMask(prevColorMask.get(0) != 0, prevColorMask.get(1) != 0, prevColorMask.get(2) != 0, prevColorMask.get(3) != 0);
        restoreRawTextureBindings(prevActiveTexture, prevTexture0, prevSampler0, prevTexture3, prevSampler3, prevTexture4, prevSampler4);
    }

    /**
     * Iris の CapturedRenderingState から指定ゲッターの行列をリフレクションで取得し、その m00 を返す。
     * 取得できなければ null。
     */
    private static Float readCapturedMatrixM00(String getterName) {
        // Returns null for a null or blank name, a missing instance or matrix, or a non-numeric
        // m00. Any reflective failure also returns null, including the class being absent when
        // Iris is not loaded, because Throwable is caught.
        if (getterName != null && !getterName.isBlank()) {
            try {
                Class<?> capturedClass = Class.forName("net.irisshaders.iris.uniforms.CapturedRenderingState");
                Field instanceField = capturedClass.getField("INSTANCE");
                Object instance = instanceField.get(null);
                if (instance == null) {
                    return null;
                }
                Method getter = capturedClass.getMethod(getterName);
                Object matrix = getter.invoke(instance);
                if (matrix == null) {
                    return null;
                }
                // JOML matrices are read directly. Any other type is tried through a public
                // no-argument m00 method found by name.
                if (matrix instanceof Matrix4f m4f) {
                    return m4f.m00();
                }
                if (matrix instanceof Matrix4fc m4fc) {
                    return m4fc.m00();
                }
                Method m00 = matrix.getClass().getMethod("m00");
                Object out = m00.invoke(matrix);
                if (!(out instanceof Number n)) {
                    return null;
                }
                return n.floatValue();
            } catch (Throwable e) {
                return null;
            }
        }
        return null;
    }

    private void drawWithShaderAtCurrentTransform(PoseStack matrices, int light, GpuModel texturedModel,
                                 GpuMesh[] drawMeshes, FBXMesh[] sourceMeshes, Matrix4f[] skinMatrices) {
        // Material blend modes stay enabled by default.
        drawWithShaderAtCurrentTransform(matrices, light, texturedModel, drawMeshes, sourceMeshes, skinMatrices, false);
    }

    private void drawWithShaderAtCurrentTransform(PoseStack matrices, int light, GpuModel texturedModel,
                                 GpuMesh[] drawMeshes, FBXMesh[] sourceMeshes, Matrix4f[] skinMatrices,
                                 boolean disableMaterialBlendModes) {
        // Same deferral as the player path. Only the pose and skin matrices are snapshotted.
        if (shouldDeferRawGlDraw()) {
            final PoseStack matrixSnapshot = copyPoseStack(matrices);
            final Matrix4f[] skinSnapshot = copySkinMatrices(skinMatrices);
            DeferredRawGlRenderQueue.submit(() -> drawWithShaderAtCurrentTransform(matrixSnapshot, light,
                    texturedModel, drawMeshes, sourceMeshes, skinSnapshot, disableMaterialBlendModes));
            return;
        }
        // The scope is entered without an entity context.
        try (IrisRawGlSolidOverride.Scope ignored = enterPresetRawGlScope()) {
            drawWithShaderAtCurrentTransformInternal(matrices, light, texturedModel, drawMeshes, sourceMeshes,
                    skinMatrices, disableMaterialBlendModes);
        }
    }

    /**
     * Uses the live camera view-projection (no preview override).
     */
    private void drawWithShaderAtCurrentTransformInternal(PoseStack matrices, int light, GpuModel texturedModel,
                                 GpuMesh[] drawMeshes, FBXMesh[] sourceMeshes, Matrix4f[] skinMatrices,
                                 boolean disableMaterialBlendModes) {
        drawWithShaderAtCurrentTransformInternal(matrices, light, texturedModel, drawMeshes, sourceMeshes,
                skinMatrices, disableMaterialBlendModes, null);
    }

    /**
     * matrices の現在の変換をそのままモデル行列として描画し、前後でGL状態を保存・復元する。
     */
    private void drawWithShaderAtCurrentTransformInternal(PoseStack matrices, int light, GpuModel texturedModel,
                                 GpuMesh[] drawMeshes, FBXMesh[] sourceMeshes, Matrix4f[] skinMatrices,
                                 boolean disableMaterialBlendModes, Matrix4f previewVp) {
        // This path also stays out of the shadow pass.
        if (IrisRawGlSolidOverride.isShadowPassActive()) {
            return;
        }

        // The current pose is used as is. No preset transform is applied and the stack is not
        // pushed.
        Matrix4f modelMatrix = new Matrix4f(matrices.last().pose());
        Matrix4f vp = previewVp != null ? previewVp : activeCameraViewProjection();
        int blockLight = light & 0xFFFF;
        int skyLight = (light >> 16) & 0xFFFF;
        float lightLevel = Math.max(blockLight, skyLight) / 240.0f;

        RenderSystem.assertOnRenderThread();

        // 現在のGL状態を保存
        int prevProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        boolean depthTestWas = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean cullFaceWas = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        boolean blendWas = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean depthMaskWas = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        int prevDepthFunc = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
        int prevBlendSrcRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
        int prevBlendDstRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
        int prevBlendSrcAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
        int prevBlendDstAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
        int prevBlendEquationRgb = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_RGB);
        int prevBlendEquationAlpha = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_ALPHA);
        ByteBuffer prevColorMask = BufferUtils.createByteBuffer(4);
        GL11.glGetBooleanv(GL11.GL_COLOR_WRITEMASK, prevColorMask);

        int prevActiveTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        int prevTexture0 = rawTextureBinding(GL13.GL_TEXTURE0);
        int prevSampler0 = rawSamplerBinding(GL13.GL_TEXTURE0);
        int prevTexture3 = rawTextureBinding(GL13.GL_TEXTURE3);
        int prevSampler3 = rawSamplerBinding(GL13.GL_TEXTURE3);
        int prevTexture4 = rawTextureBinding(GL13.GL_TEXTURE4);
        int prevSampler4 = rawSamplerBinding(GL13.GL_TEXTURE4);
        GL13.glActiveTexture(prevActiveTexture);
        IrisRawGlSolidOverride.shouldPreserveEntityPipelineState();

        GlStateManager._depthMask(true);
        setColorMask(true, true, true, true);
        GlStateManager._enableDepthTest();
        GlStateManager._disableBlend(0);
        GlStateManager._disableCull();

        Matrix3f normalMat = new Matrix3f(modelMatrix).invert().transpose();
        // There is no MMD shader path here. The Iris entity path is tried first, and otherwise the
        // fallback program draws.
        if (shouldUseSrGlIrisTfPath()) {
            boolean drawnViaIrisEntity = drawWithIrisEntityProgramTfPath(modelMatrix, normalMat, light,
                    texturedModel, drawMeshes, sourceMeshes, skinMatrices);
            if (drawnViaIrisEntity) {
                GlStateManager._glUseProgram(prevProgram);
                GL20.glBlendEquationSeparate(prevBlendEquationRgb, prevBlendEquationAlpha);
                GL14.glBlendFuncSeparate(prevBlendSrcRgb, prevBlendDstRgb, prevBlendSrcAlpha, prevBlendDstAlpha);
                if (!depthTestWas) GlStateManager._disableDepthTest();
                restoreCullState(cullFaceWas);
                if (blendWas) GlStateManager._enableBlend(0); else GlStateManager._disableBlend(0);
                GlStateManager._depthMask(depthMaskWas);
                GL11.glDepthFunc(prevDepthFunc);
                setColorMask(prevColorMask.get(0) != 0, prevColorMask.get(1) != 0, prevColorMask.get(2) != 0, prevColorMask.get(3) != 0);
                restoreRawTextureBindings(prevActiveTexture, prevTexture0, prevSampler0, prevTexture3, prevSampler3, prevTexture4, prevSampler4);
                return;
            }
        }

        shaderManager.bind();

        shaderManager.setModelMatrix(modelMatrix);
        shaderManager.setViewProjection(vp);
        shaderManager.setNormalMatrix(normalMat);
        shaderManager.setBoneMatrices(skinMatrices);

        shaderManager.setTextureUnit(0);
        shaderManager.setUseTexture(texturedModel.textures.length > 0);
        shaderManager.setToonTextureUnit(3);
        shaderManager.setUseToonTexture(false);
        shaderManager.setLightDir(-0.2f, -1.0f, -0.5f);
        shaderManager.setAmbient(0.40f, 0.40f, 0.40f);
        shaderManager.setLightLevel(lightLevel);
        shaderManager.setOverlayColor(0.0f, 0.0f, 0.0f, 0.0f);
        Minecraft mc = Minecraft.getInstance();
        Vec3 camPos = (mc != null && mc.gameRenderer != null && mc.gameRenderer.mainCamera() != null)
            ? mc.gameRenderer.mainCamera().position() : Vec3.ZERO;
        shaderManager.setCameraPos((float) camPos.x, (float) camPos.y, (float) camPos.z);
        IrisShadowBridge.refresh();
        IrisShadowBridge.applyToShader(light);

        GL11.glEnable(GL11.GL_DEPTH_TEST);

        int[] renderOrder = resolveRenderOrder(texturedModel, drawMeshes.length);
        for (int orderIdx = 0; orderIdx < renderOrder.length; orderIdx++) {
            int m = renderOrder[orderIdx];
            if (m < 0 || m >= drawMeshes.length) continue;
            // 材質ブレンドを無効化する指定なら常に 0（不透明）
            int blendMode = disableMaterialBlendModes ? 0 : resolveBlendMode(texturedModel, m);
            applyMaterialBlendMode(blendMode);
            int raw = (texturedModel.textures.length > m) ? texturedModel.textures[m] : 0;
            int texId = (raw != 0) ? raw : texturedModel.defaultTexture;
            int toonId = (texturedModel.toonTextures.length > m) ? texturedModel.toonTextures[m] : 0;
            bindRawTexture2d(GL13.GL_TEXTURE3, toonId);
            shaderManager.setUseToonTexture(toonId != 0);
            // Unit 0 is bound last, after the toon unit and its flag.
            bindRawTexture2d(GL13.GL_TEXTURE0, texId);
            drawMeshes[m].draw();
        }

        shaderManager.unbind();

        // GLステートを復元
        GlStateManager._glUseProgram(prevProgram);
        GL20.glBlendEquationSeparate(prevBlendEquationRgb, prevBlendEquationAlpha);
        GL14.glBlendFuncSeparate(prevBlendSrcRgb, prevBlendDstRgb, prevBlendSrcAlpha, prevBlendDstAlpha);
        if (!depthTestWas) GlStateManager._disableDepthTest();
        restoreCullState(cullFaceWas);
        if (blendWas) GlStateManager._enableBlend(0); else GlStateManager._disableBlend(0);
        GlStateManager._depthMask(depthMaskWas);
        GL11.glDepthFunc(prevDepthFunc);
        setColorMask(prevColorMask.get(0) != 0, prevColorMask.get(1) != 0, prevColorMask.get(2) != 0, prevColorMask.get(3) != 0);
        restoreRawTextureBindings(prevActiveTexture, prevTexture0, prevSampler0, prevTexture3, prevSampler3, prevTexture4, prevSampler4);
    }

    private static void bindRawTexture2d(int textureUnit, int textureId) {
        GL13.glActiveTexture(textureUnit);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
        // Sampler unit index is the texture enum minus GL_TEXTURE0, e.g. GL_TEXTURE3 gives 3.
        // Binding sampler 0 lets the texture's own filter and wrap settings apply.
        GL33.glBindSampler(textureUnit - GL13.GL_TEXTURE0, 0);
    }

    /**
     * Leaves textureUnit active as a side effect; callers must restore the active unit themselves.
     */
    private static int rawTextureBinding(int textureUnit) {
        GL13.glActiveTexture(textureUnit);
        return GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
    }

    /**
     * Same side effect as rawTextureBinding: the active unit is left changed.
     */
    private static int rawSamplerBinding(int textureUnit) {
        GL13.glActiveTexture(textureUnit);
        return GL11.glGetInteger(GL33.GL_SAMPLER_BINDING);
    }

    /**
     * Units 0, 3 and 4 are the ones the custom shader path binds. The active unit is restored last
     * because each restoreRawTextureUnit call changes it.
     */
    private static void restoreRawTextureBindings(int activeTexture, int texture0, int sampler0, int texture3, int sampler3, int texture4, int sampler4) {
        restoreRawTextureUnit(GL13.GL_TEXTURE0, texture0, sampler0);
        restoreRawTextureUnit(GL13.GL_TEXTURE3, texture3, sampler3);
        restoreRawTextureUnit(GL13.GL_TEXTURE4, texture4, sampler4);
        GL13.glActiveTexture(activeTexture);
    }

    private static void restoreRawTextureUnit(int textureUnit, int textureId, int samplerId) {
        GL13.glActiveTexture(textureUnit);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
        GL33.glBindSampler(textureUnit - GL13.GL_TEXTURE0, samplerId);
    }

    /**
     * Deep-copies each skin matrix so later pose updates do not alter the captured frame. No bones
     * yields a single identity matrix, never an empty array.
     */
    private static Matrix4f[] captureSkinMatrices(FBXModel model) {
        Matrix4f[] skinMatrices = new Matrix4f[model != null && model.bones != null ? model.bones.length : 0];
        for (int i = 0; i < skinMatrices.length; i++) skinMatrices[i] = new Matrix4f(model.bones[i].skinMatrix);
        if (skinMatrices.length == 0) return new Matrix4f[]{new Matrix4f()};
        return skinMatrices;
    }

    /**
     * Returns live references held in a cached array that is reused across calls, so the contents
     * change as bones animate. Use copySkinMatrices when a frame must be frozen. Null bones or
     * matrices map to the shared identity.
     */
    private static Matrix4f[] captureSkinMatrixRefs(FBXModel model) {
        if (model == null || model.bones == null || model.bones.length == 0) return IDENTITY_BONE_PALETTE;
        Matrix4f[] cached = SKIN_MATRIX_REF_CACHE.get(model);
        int count = model.bones.length;
        // A change in bone count discards the cached array and builds a new one of the new size.
        if (cached == null || cached.length != count) {
            Matrix4f[] rebuilt = new Matrix4f[count];
            for (int i = 0; i < count; i++) {
                Bone bone = model.bones[i];
                rebuilt[i] = bone != null && bone.skinMatrix != null ? bone.skinMatrix : FALLBACK_BONE_MATRIX;
            }
            SKIN_MATRIX_REF_CACHE.put(model, rebuilt);
            return rebuilt;
        }
        for (int i = 0; i < count; i++) {
            Bone bone = model.bones[i];
            Matrix4f ref = bone != null && bone.skinMatrix != null ? bone.skinMatrix : FALLBACK_BONE_MATRIX;
            // Re-points only the slots whose bone matrix object was replaced since the last call.
            if (cached[i] != ref) cached[i] = ref;
        }
        return cached;
    }

    /**
     * This path needs OpenGL rather than Vulkan, the UseSR_GL flag, and an active shader pack. All
     * three must hold.
     */
    private static boolean shouldUseSrGlIrisTfPath() {
        return !GraphicsBackendDetector.isVulkan()
            && IrisRawGlSolidOverride.UseSR_GL
            && ShaderpackCompatDetector.isShaderPackActive();
    }

    private static boolean mustUseBackendGeometryPath() {
        return GraphicsBackendDetector.isVulkan() || ShaderpackCompatDetector.isShaderPackActive();
    }

    /**
     * Defers only on plain OpenGL with no shader pack. A draw issued while the queue is already
     * executing runs at once instead of being queued again.
     */
    private static boolean shouldDeferRawGlDraw() {
        return !GraphicsBackendDetector.isVulkan()
            && !ShaderpackCompatDetector.isShaderPackActive()
            && !DeferredRawGlRenderQueue.isExecuting();
    }

    /**
     * Copies only the top pose and normal matrices; deeper stack entries are not carried over.
     */
    private static PoseStack copyPoseStack(PoseStack source) {
        PoseStack snapshot = new PoseStack();
        snapshot.last().pose().set(source.last().pose());
        snapshot.last().normal().set(source.last().normal());
        return snapshot;
    }

    private static Matrix4f[] copySkinMatrices(Matrix4f[] source) {
        if (source == null || source.length == 0) return IDENTITY_BONE_PALETTE;
        Matrix4f[] copy = new Matrix4f[source.length];
        // Null entries become identity, since a new Matrix4f is identity.
        for (int i = 0; i < source.length; i++) copy[i] = source[i] == null ? new Matrix4f() : new Matrix4f(source[i]);
        return copy;
    }

    private static Matrix4f activeCameraViewProjection() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null && minecraft.gameRenderer != null && minecraft.gameRenderer.mainCamera() != null) {
            return minecraft.gameRenderer.mainCamera().getViewRotationProjectionMatrix(new Matrix4f());
        }
        // With no camera, the fallback is the model-view matrix alone, with no projection folded
        // in.
        return new Matrix4f(RenderSystem.getModelViewMatrixCopy());
    }

    /**
     * Returns false so the caller can try another path. A failed direct draw returns false even
     * after earlier meshes were drawn; those meshes stay on screen.
     */
    private boolean drawWithIrisEntityProgramTfPath(
        Matrix4f modelMatrix,
        Matrix3f normalMatrix,
        int light,
        GpuModel texturedModel,
        GpuMesh[] drawMeshes,
        FBXMesh[] sourceMeshes,
        Matrix4f[] skinMatrices
    ) {
        if (!shouldUseSrGlIrisTfPath()) return false;
        if (modelMatrix == null || normalMatrix == null) return false;
        if (texturedModel == null || drawMeshes == null || drawMeshes.length == 0) return false;
        if (sourceMeshes == null || sourceMeshes.length == 0) return false;
        if (skinMatrices == null || skinMatrices.length == 0) return false;

        int[] renderOrder = resolveRenderOrder(texturedModel, drawMeshes.length);
        boolean drewAny = false;
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        for (int orderIdx = 0; orderIdx < renderOrder.length; orderIdx++) {
            int meshIndex = renderOrder[orderIdx];
            // Skips order entries outside either mesh array, so the two arrays may differ in
            // length.
            if (meshIndex < 0 || meshIndex >= drawMeshes.length || meshIndex >= sourceMeshes.length) continue;
            FBXMesh sourceMesh = sourceMeshes[meshIndex];
            // Fewer than three indices cannot form a triangle.
            if (sourceMesh == null || sourceMesh.indices == null || sourceMesh.indices.length < 3) continue;

            // A missing or zero per-mesh texture falls back to the model's default texture.
            int rawTexture = texturedModel.textures.length > meshIndex ? texturedModel.textures[meshIndex] : 0;
            int textureId = rawTexture != 0 ? rawTexture : texturedModel.defaultTexture;
            GlStateManager._bindTexture(textureId);

            CompatTransformFeedbackSkinner.SkinnedMeshSnapshot snapshot = srGlTfSkinner.skinMesh(
                sourceMesh,
                skinMatrices,
                modelMatrix,
                normalMatrix,
                OverlayTexture.NO_OVERLAY,
                light,
                -1,
                ShaderpackCompatMeshRenderer.uv_tilting,
                ShaderpackCompatMeshRenderer.ENABLE_UV_TEXEL_SNAPPING,
                0,
                0,
                true,
                true
            );
            if (snapshot == null || snapshot.gpuVboId() <= 0 || snapshot.packedVertexCount() <= 0) continue;
            if (!IrisEntityGpuTarget.drawNow(snapshot.gpuVboId(), snapshot.packedVertexCount())) {
                // Warns once per renderer instance, not once per frame.
                if (!warnedSrGlTfFallback) {
                    warnedSrGlTfFallback = true;
                    FBXMoffler.LOGGER.warn("[FBXMoffler][SR_GL] Iris TF direct draw unavailable; fallback to custom shader path.");
                }
                return false;
            }
            drewAny = true;
        }
        return drewAny;
    }

    /**
     * First resets every uniform to a neutral default, then overrides material values per mesh.
     * This stops values from a previous draw leaking into this one.
     */
    private boolean drawWithCustomMmdPlayerShader(
        ActivePreset preset,
        MmdRuntimeBundle runtime,
        Matrix4f modelMatrix,
        Matrix4f viewProjection,
        Matrix3f normalMatrix,
        int light,
        float lightLevel,
        GpuModel texturedModel,
        GpuMesh[] drawMeshes,
        FBXMesh[] sourceMeshes,
        Matrix4f[] skinMatrices
    ) {
        if (preset == null || runtime == null) return false;
        if (modelMatrix == null || viewProjection == null || normalMatrix == null) return false;
        if (texturedModel == null || drawMeshes == null || drawMeshes.length == 0) return false;
        if (sourceMeshes == null || sourceMeshes.length == 0) return false;
        if (skinMatrices == null || skinMatrices.length == 0) return false;
        if (!mmdShaderManager.isReady()) return false;

        PlayerMmdMaterialState materialState = getOrBuildPlayerMmdMaterialState(preset, runtime, sourceMeshes);
        if (materialState == null) return false;
        materialState.computeFrameFactors(runtime);

        mmdShaderManager.bind();
        mmdShaderManager.setModelMatrix(modelMatrix);
        mmdShaderManager.setViewProjection(viewProjection);
        mmdShaderManager.setNormalMatrix(normalMatrix);
        mmdShaderManager.setBoneMatrices(skinMatrices);
        // Units 0, 3 and 4 must match the bindRawTexture2d calls in the mesh loop.
        mmdShaderManager.setTextureUnit(0);
        mmdShaderManager.setToonTextureUnit(3);
        mmdShaderManager.setSphereTextureUnit(4);
        mmdShaderManager.setUseTexture(texturedModel.textures.length > 0);
        mmdShaderManager.setUseToonTexture(false);
        mmdShaderManager.setUseSphereTexture(false);
        mmdShaderManager.setSphereMode(0);
        mmdShaderManager.setTextureFactors(null, null);
        mmdShaderManager.setToonFactors(null, null);
        mmdShaderManager.setSphereFactors(null, null);
        mmdShaderManager.setMaterialFactors(null, null);
        mmdShaderManager.setMaterialProperties(null, null, null, 16.0f);
        mmdShaderManager.setOutlinePass(false);
        mmdShaderManager.setOutlineColor(0.0f, 0.0f, 0.0f, 1.0f);
        mmdShaderManager.setOutlineWidth(0.0f);
        mmdShaderManager.setLightDir(-0.2f, -1.0f, -0.5f);
        mmdShaderManager.setAmbient(0.4f, 0.4f, 0.4f);
        mmdShaderManager.setLightLevel(lightLevel);
        mmdShaderManager.setOverlayColor(0.0f, 0.0f, 0.0f, 0.0f);

        Minecraft mc = Minecraft.getInstance();
        Vec3 camPos = (mc != null && mc.gameRenderer != null && mc.gameRenderer.mainCamera() != null)
            ? mc.gameRenderer.mainCamera().position() : Vec3.ZERO;
        mmdShaderManager.setCameraPos((float) camPos.x, (float) camPos.y, (float) camPos.z);
        IrisShadowBridge.refresh();
        IrisShadowBridge.applyToShader(light);
        GL11.glEnable(GL11.GL_DEPTH_TEST);

        int[] renderOrder = resolveRenderOrder(texturedModel, drawMeshes.length);
        boolean drewAny = false;
        for (int orderIdx = 0; orderIdx < renderOrder.length; orderIdx++) {
            int meshIndex = renderOrder[orderIdx];
            if (meshIndex < 0 || meshIndex >= drawMeshes.length || meshIndex >= sourceMeshes.length) continue;
            FBXMesh sourceMesh = sourceMeshes[meshIndex];
            if (sourceMesh == null) continue;

            int rawTexture = texturedModel.textures.length > meshIndex ? texturedModel.textures[meshIndex] : 0;
            int textureId = rawTexture != 0 ? rawTexture : texturedModel.defaultTexture;
            int toonId = texturedModel.toonTextures.length > meshIndex ? texturedModel.toonTextures[meshIndex] : 0;
            int materialIndex = sourceMesh.materialIndex;
            int sphereMode = materialState.sphereModeForMaterial(materialIndex);
            int sphereTextureId = materialState.sphereTextureForMaterial(materialIndex);
            int factorOffset = materialState.factorOffsetForMaterial(materialIndex);
            int diffuseOffset = materialState.diffuseOffsetForMaterial(materialIndex);
            // Specular and ambient read from the same rgb3 offset.
            int specularOffset = materialState.rgb3OffsetForMaterial(materialIndex);
            int ambientOffset = materialState.rgb3OffsetForMaterial(materialIndex);
            int edgeOffset = materialState.edgeOffsetForMaterial(materialIndex);
            float reflection = materialState.reflectionForMaterial(materialIndex);
            boolean twoSided = materialState.twoSidedForMaterial(materialIndex);
            boolean canOutline = materialState.outlineEnabledForMaterial(materialIndex)
                && materialState.isTrianglePrimitiveForMaterial(materialIndex);

            // Two-sided materials disable culling. Every other material culls back faces.
            if (twoSided) GL11.glDisable(GL11.GL_CULL_FACE);
            else {
                GL11.glEnable(GL11.GL_CULL_FACE);
                GL11.glCullFace(GL11.GL_BACK);
            }
            bindRawTexture2d(GL13.GL_TEXTURE0, textureId);
            bindRawTexture2d(GL13.GL_TEXTURE3, toonId);
            bindRawTexture2d(GL13.GL_TEXTURE4, sphereTextureId);
            // Unit 0 is made active again after binding units 3 and 4.
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            mmdShaderManager.setUseToonTexture(toonId != 0);
            // The sphere map is used only with both a nonzero texture and a positive mode. Without
            // a texture the mode is forced to 0.
            mmdShaderManager.setUseSphereTexture(sphereTextureId != 0 && sphereMode > 0);
            mmdShaderManager.setSphereMode(sphereTextureId != 0 ? sphereMode : 0);
            materialState.logSphereUseIfNeeded(materialIndex, sphereMode, sphereTextureId);
            mmdShaderManager.setTextureFactors(materialState.textureMul, factorOffset, materialState.textureAdd, factorOffset);
            mmdShaderManager.setToonFactors(materialState.toonMul, factorOffset, materialState.toonAdd, factorOffset);
            mmdShaderManager.setSphereFactors(materialState.sphereMul, factorOffset, materialState.sphereAdd, factorOffset);
            mmdShaderManager.setMaterialFactors(materialState.materialMul, factorOffset, materialState.materialAdd, factorOffset);
            mmdShaderManager.setMaterialProperties(materialState.baseDiffuse, diffuseOffset, materialState.baseSpecular, specularOffset,
                materialState.baseAmbient, ambientOffset, reflection);
            mmdShaderManager.setOutlinePass(false);
            mmdShaderManager.setOutlineWidth(0.0f);
            drawMeshes[meshIndex].draw();
            drewAny = true;

            // Outline pass: draws the same mesh with front faces culled and depth writes off, so
            // the shell only shows around the silhouette. Texturing is off for this pass.
            if (canOutline) {
                float outlineWidth = materialState.outlineWidthForMaterial(materialIndex);
                if (outlineWidth > 0.0f) {
                    mmdShaderManager.setOutlinePass(true);
                    mmdShaderManager.setOutlineColor(materialState.edgeColor, edgeOffset);
                    mmdShaderManager.setOutlineWidth(outlineWidth);
                    mmdShaderManager.setUseTexture(false);
                    mmdShaderManager.setUseToonTexture(false);
                    mmdShaderManager.setUseSphereTexture(false);
                    mmdShaderManager.setSphereMode(0);
                    GL11.glEnable(GL11.GL_CULL_FACE);
                    GL11.glCullFace(GL11.GL_FRONT);
                    // Depth writes stay off so the outline shell cannot hide geometry drawn after
                    // it.
                    GL11.glDepthMask(false);
                    drawMeshes[meshIndex].draw();
                    GL11.glDepthMask(true);
                    mmdShaderManager.setOutlinePass(false);
                    mmdShaderManager.setOutlineWidth(0.0f);
                    // Restores the main-pass texture flags and culling so the outline settings do
                    // not carry over.
                    mmdShaderManager.setUseTexture(texturedModel.textures.length > 0);
                    mmdShaderManager.setUseToonTexture(toonId != 0);
                    mmdShaderManager.setUseSphereTexture(sphereTextureId != 0 && sphereMode > 0);
                    mmdShaderManager.setSphereMode(sphereTextureId != 0 ? sphereMode : 0);
                    if (twoSided) GL11.glDisable(GL11.GL_CULL_FACE);
                    else {
                        GL11.glEnable(GL11.GL_CULL_FACE);
                        GL11.glCullFace(GL11.GL_BACK);
                    }
                }
            }
        }

        // Leaves depth writes on and back-face culling enabled whatever the earlier state was.
        GL11.glDepthMask(true);
        GL11.glEnable(GL11.GL_CULL_FACE);
        GL11.glCullFace(GL11.GL_BACK);
        mmdShaderManager.setOutlinePass(false);
        mmdShaderManager.setOutlineWidth(0.0f);
        mmdShaderManager.unbind();
        return drewAny;
    }

    /**
     * Cached per sanitized preset id and reused only while the model path key matches. On a
     * mismatch the old state's textures are deleted before the rebuild. A null build leaves no
     * entry.
     */
    private PlayerMmdMaterialState getOrBuildPlayerMmdMaterialState(ActivePreset preset, MmdRuntimeBundle runtime, FBXMesh[] sourceMeshes) {
        if (preset == null || runtime == null || runtime.model() == null) return null;
        String presetId = sanitizePresetId(preset.id());
        String modelPathKey = safeModelPathKey(runtime);
        PlayerMmdMaterialState cached = playerMmdMaterialStates.get(presetId);
        if (cached != null && cached.modelPathKey.equals(modelPathKey)) return cached;
        if (cached != null) {
            cached.deleteTextures();
            playerMmdMaterialStates.remove(presetId);
        }

        PlayerMmdMaterialState built = buildPlayerMmdMaterialState(runtime, sourceMeshes);
        if (built != null) playerMmdMaterialStates.put(presetId, built);
        return built;
    }

    /**
     * Null and blank ids all share one cache key.
     */
    private static String sanitizePresetId(String id) {
        return id == null || id.isBlank() ? "__unknown__" : id;
    }

    /**
     * Any failure, or a missing path, gives "__none__", so all such models share one key.
     */
    private static String safeModelPathKey(MmdRuntimeBundle runtime) {
        try {
            Path p = runtime.model().sourcePath();
            if (p == null) return "__none__";
            return p.toAbsolutePath().normalize().toString();
        } catch (Throwable ignored) {
            return "__none__";
        }
    }

    private PlayerMmdMaterialState buildPlayerMmdMaterialState(MmdRuntimeBundle runtime, FBXMesh[] sourceMeshes) {
        if (runtime == null || runtime.model() == null) return null;
        String modelPathKey = safeModelPathKey(runtime);
        int fallbackMaterialCount = estimateMaterialCount(sourceMeshes);

        if (runtime.model() instanceof PMXModel pmxModel) {
            return buildPlayerMmdMaterialStateFromPmx(pmxModel, modelPathKey, fallbackMaterialCount);
        }
        if (runtime.model() instanceof PMDModel pmdModel) {
            return buildPlayerMmdMaterialStateFromPmd(pmdModel, modelPathKey, fallbackMaterialCount);
        }
        // A model that is neither PMX nor PMD gets an empty state with at least one material.
        return PlayerMmdMaterialState.empty(modelPathKey, Math.max(1, fallbackMaterialCount));
    }

    /**
     * A sphere reference with its mode. NONE is shared for the no-sphere case.
     */
    private static final class SphereToken {
        private static final SphereToken NONE = new SphereToken(null, 0);
        private final String textureRef;
        private final int mode; // 1=sph, 2=spa, 0=none

        private SphereToken(String textureRef, int mode) {
            this.textureRef = textureRef;
            this.mode = mode;
        }
    }

    /**
     * Ties one runtime morph, by its index in the morph list, to the material operations it
     * applies.
     */
    private static final class MaterialMorphBinding {
        private final int morphIndex;
        private final String morphName;
        private final MaterialMorphOperation[] operations;

        private MaterialMorphBinding(int morphIndex, String morphName, MaterialMorphOperation[] operations) {
            this.morphIndex = morphIndex;
            // A blank or null name falls back to "morph#" plus the index, and null operations
            // become an empty array.
            this.morphName = (morphName == null || morphName.isBlank()) ? ("morph#" + morphIndex) : morphName;
            this.operations = operations == null ? new MaterialMorphOperation[0] : operations;
        }
    }

    /**
     * Builds per-material arrays indexed by PMX material order. A missing source file yields the
     * empty state with at least one slot.
     */
    private PlayerMmdMaterialState buildPlayerMmdMaterialStateFromPmx(PMXModel pmxModel, String modelPathKey, int fallbackMaterialCount) {
        PMXFile file = pmxModel.sourceFile();
        if (file == null) {
            return PlayerMmdMaterialState.empty(modelPathKey, Math.max(1, fallbackMaterialCount));
        }

        // At least 1, and never fewer slots than the fallback count or the file's materials. Slots
        // beyond the file's list keep the defaults.
        int materialCount = Math.max(Math.max(1, fallbackMaterialCount), file.materials().size());
        int[] sphereModes = new int[materialCount];
        int[] sphereTextureIds = new int[materialCount];
        float[] baseDiffuse = new float[materialCount * 4];
        float[] baseSpecular = new float[materialCount * 3];
        float[] baseAmbient = new float[materialCount * 3];
        float[] baseReflection = new float[materialCount];
        float[] edgeColor = new float[materialCount * 4];
        float[] edgeSize = new float[materialCount];
        boolean[] twoSidedFlags = new boolean[materialCount];
        boolean[] edgeEnabledFlags = new boolean[materialCount];
        boolean[] trianglePrimitiveFlags = new boolean[materialCount];

        // Must run before the loop. Null materials are skipped and extra slots are never visited,
        // so those slots rely on these defaults.
        initializeDefaultMaterialProperties(
            materialCount,
            baseDiffuse,
            baseSpecular,
            baseAmbient,
            baseReflection,
            edgeColor,
            edgeSize,
            twoSidedFlags,
            edgeEnabledFlags,
            trianglePrimitiveFlags
        );

        // Keyed by resolved path, so materials sharing a sphere file get one upload. Insertion
        // order is kept, and the values become the texture-id list handed to the returned state.
        Map<Path, Integer> loadedTextureCache = new LinkedHashMap<>();
        Path modelFolder = resolveModelFolder(file.path());
        List<String> textures = file.textures();
        List<PMXFile.Material> materials = file.materials();
        for (int i = 0; i < materials.size(); i++) {
            PMXFile.Material mat = materials.get(i);
            if (mat == null) {
                continue;
            }
            // The sphere texture is resolved and loaded even when the mode sanitizes to 0.
            sphereModes[i] = sanitizeSphereMode(mat.sphereMode);
            String sphereRef = pickTextureEntry(textures, mat.sphereTextureIndex);
            Path resolvedSphere = resolveTextureReferenceNearModel(modelFolder, sphereRef);
            // Only positive ids are cached, so a failed upload returns 0 here and is tried again
            // the next time the same path comes up in this build.
            sphereTextureIds[i] = loadTextureResolved(resolvedSphere, loadedTextureCache);

            boolean twoSide = hasMaterialDrawFlag(mat.drawMode, PMX_DRAWFLAG_TWO_SIDE);
            boolean groundShadow = hasMaterialDrawFlag(mat.drawMode, PMX_DRAWFLAG_GROUND_SHADOW);
            boolean selfShadowMap = hasMaterialDrawFlag(mat.drawMode, PMX_DRAWFLAG_SELF_SHADOW_MAP);
            boolean selfShadow = hasMaterialDrawFlag(mat.drawMode, PMX_DRAWFLAG_SELF_SHADOW);
            boolean edgeOn = hasMaterialDrawFlag(mat.drawMode, PMX_DRAWFLAG_EDGE);
            boolean vColor = hasMaterialDrawFlag(mat.drawMode, PMX_DRAWFLAG_VERTEX_COLOR);
            boolean drawPoint = hasMaterialDrawFlag(mat.drawMode, PMX_DRAWFLAG_POINT);
            boolean drawLine = hasMaterialDrawFlag(mat.drawMode, PMX_DRAWFLAG_LINE);
            // Points and lines both count as non-triangle. Either bit clears the triangle flag,
            // and with it edge drawing.
            boolean drawTri = !drawPoint && !drawLine;
            // Computed only for the log line below; it does not affect the stored state.
            boolean syncDiffAmb = approx3(mat.diffuseR, mat.diffuseG, mat.diffuseB, mat.ambientR, mat.ambientG, mat.ambientB);

            int rgbaBase = i * 4;
            int rgbBase = i * 3;
            baseDiffuse[rgbaBase] = clamp01(mat.diffuseR);
            baseDiffuse[rgbaBase + 1] = clamp01(mat.diffuseG);
            baseDiffuse[rgbaBase + 2] = clamp01(mat.diffuseB);
            baseDiffuse[rgbaBase + 3] = clamp01(mat.diffuseAlpha);
            baseSpecular[rgbBase] = clamp01(mat.specularR);
            baseSpecular[rgbBase + 1] = clamp01(mat.specularG);
            baseSpecular[rgbBase + 2] = clamp01(mat.specularB);
            // A NaN or infinite reflection becomes 16, and anything below 1 is raised to 1. For
            // example, 0.5 becomes 1.
            baseReflection[i] = Math.max(1f, finiteOrDefault(mat.reflection, 16f));
            baseAmbient[rgbBase] = clamp01(mat.ambientR);
            baseAmbient[rgbBase + 1] = clamp01(mat.ambientG);
            baseAmbient[rgbBase + 2] = clamp01(mat.ambientB);
            edgeColor[rgbaBase] = clamp01(mat.edgeColorR);
            edgeColor[rgbaBase + 1] = clamp01(mat.edgeColorG);
            edgeColor[rgbaBase + 2] = clamp01(mat.edgeColorB);
            edgeColor[rgbaBase + 3] = clamp01(mat.edgeColorA);
            edgeSize[i] = Math.max(0f, finiteOrDefault(mat.edgeSize, 0f));
            twoSidedFlags[i] = twoSide;
            trianglePrimitiveFlags[i] = drawTri;
            // Edges are enabled only when all four hold: the edge bit is set, the material draws
            // triangles, the size after sanitizing is above 0, and the clamped edge alpha is above
            // 0.
            edgeEnabledFlags[i] = edgeOn && drawTri && edgeSize[i] > 0f && edgeColor[rgbaBase + 3] > 0f;

            // These logs print the raw file values, not the clamped ones stored above.
            FBXMoffler.LOGGER.info(
                "[FBXMoffler] PMX material[{}] '{}' flags: 2-SIDE={} G-SHAD={} S-MAP={} S-SHAD={} V-Color={} Tri={} EdgeOn={} EdgeSize={} EdgeColor=({},{},{},{}) alpha={}",
                i,
                (mat.name == null || mat.name.isBlank()) ? ("material#" + i) : mat.name,
                twoSide,
                groundShadow,
                selfShadowMap,
                selfShadow,
                vColor,
                drawTri,
                edgeOn,
                String.format(Locale.ROOT, "%.3f", mat.edgeSize),
                String.format(Locale.ROOT, "%.3f", mat.edgeColorR),
                String.format(Locale.ROOT, "%.3f", mat.edgeColorG),
                String.format(Locale.ROOT, "%.3f", mat.edgeColorB),
                String.format(Locale.ROOT, "%.3f", mat.edgeColorA),
                String.format(Locale.ROOT, "%.3f", mat.diffuseAlpha)
            );
            FBXMoffler.LOGGER.info(
                "[FBXMoffler] PMX material[{}] color: Diffuse=({},{},{}) Opaque={} Specular=({},{},{}) Reflection={} Ambient=({},{},{}) SyncDiffAmb={}",
                i,
                String.format(Locale.ROOT, "%.3f", mat.diffuseR),
                String.format(Locale.ROOT, "%.3f", mat.diffuseG),
                String.format(Locale.ROOT, "%.3f", mat.diffuseB),
                String.format(Locale.ROOT, "%.3f", mat.diffuseAlpha),
                String.format(Locale.ROOT, "%.3f", mat.specularR),
                String.format(Locale.ROOT, "%.3f", mat.specularG),
                String.format(Locale.ROOT, "%.3f", mat.specularB),
                String.format(Locale.ROOT, "%.3f", mat.reflection),
                String.format(Locale.ROOT, "%.3f", mat.ambientR),
                String.format(Locale.ROOT, "%.3f", mat.ambientG),
                String.format(Locale.ROOT, "%.3f", mat.ambientB),
                syncDiffAmb
            );

            // Sphere details are logged only when a reference exists. A nonzero mode without a
            // reference is logged separately.
            if (sphereRef != null && !sphereRef.isBlank()) {
                FBXMoffler.LOGGER.info(
                    "[FBXMoffler] PMX material[{}] sphere found: mode={} ref='{}' resolved='{}' texId={} primitive={}",
                    i,
                    sphereModes[i],
                    sphereRef,
                    resolvedSphere == null ? "none" : resolvedSphere.getFileName(),
                    sphereTextureIds[i],
                    drawPoint ? "POINT" : (drawLine ? "LINE" : "TRI")
                );
            } else if (sphereModes[i] > 0) {
                FBXMoffler.LOGGER.info(
                    "[FBXMoffler] PMX material[{}] sphere mode={} but no sphere texture ref",
                    i,
                    sphereModes[i]
                );
            }
        }

        List<MaterialMorphBinding> bindings = new ArrayList<>();
        PMXRuntimeData runtimeData = pmxModel.runtimeData();
        if (runtimeData != null) {
            List<PMXRuntimeData.Morph> morphs = runtimeData.morphs();
            for (int morphIndex = 0; morphIndex < morphs.size(); morphIndex++) {
                PMXRuntimeData.Morph morph = morphs.get(morphIndex);
                if (morph == null || morph.materialMorph.isEmpty()) {
                    continue;
                }
                List<MaterialMorphOperation> operations = new ArrayList<>();
                for (PMXRuntimeData.MaterialMorph mm : morph.materialMorph) {
                    // Operations that from() rejects are dropped. A morph left with none gets no
                    // binding, so stored morphIndex values keep their position in the runtime list
                    // and may have gaps.
                    MaterialMorphOperation op = MaterialMorphOperation.from(mm, materialCount);
                    if (op != null) {
                        operations.add(op);
                    }
                }
                if (!operations.isEmpty()) {
                    bindings.add(new MaterialMorphBinding(morphIndex, safeMorphName(morph.name, morphIndex), operations.toArray(new MaterialMorphOperation[0])));
                }
            }
        }

        if (bindings.isEmpty()) {
            FBXMoffler.LOGGER.info("[FBXMoffler] PMX material morphs found: model='{}' none", file.path().getFileName());
        } else {
            // Counts operations across all bindings for the summary log.
            int totalOps = 0;
            for (MaterialMorphBinding b : bindings) {
                if (b != null && b.operations != null) {
                    totalOps += b.operations.length;
                }
            }
            FBXMoffler.LOGGER.info(
                "[FBXMoffler] PMX material morphs found: model='{}' bindings={} operations={}",
                file.path().getFileName(),
                bindings.size(),
                totalOps
            );
            for (MaterialMorphBinding b : bindings) {
                if (b == null) {
                    continue;
                }
                FBXMoffler.LOGGER.info(
                    "[FBXMoffler]   materialMorph idx={} name='{}' ops={} targets={}",
                    b.morphIndex,
                    b.morphName,
                    b.operations.length,
                    summarizeMorphTargets(b.operations)
                );
            }
        }

        // The last argument holds every texture id uploaded and cached during this build.
        return new PlayerMmdMaterialState(
            modelPathKey,
            materialCount,
            sphereModes,
            sphereTextureIds,
            baseDiffuse,
            baseSpecular,
            baseAmbient,
            baseReflection,
            edgeColor,
            edgeSize,
            twoSidedFlags,
            edgeEnabledFlags,
            trianglePrimitiveFlags,
            bindings.toArray(new MaterialMorphBinding[0]),
            loadedTextureCache.values().stream().mapToInt(Integer::intValue).toArray()
        );
    }

    /**
     * Only sphere mode and sphere texture come from the PMD file. Colors, edges and flags stay at
     * the defaults, and no material morph bindings are produced.
     */
    private PlayerMmdMaterialState buildPlayerMmdMaterialStateFromPmd(PMDModel pmdModel, String modelPathKey, int fallbackMaterialCount) {
        PMDFile file = pmdModel.sourceFile();
        if (file == null) {
            return PlayerMmdMaterialState.empty(modelPathKey, Math.max(1, fallbackMaterialCount));
        }

        int materialCount = Math.max(Math.max(1, fallbackMaterialCount), file.materials().size());
        int[] sphereModes = new int[materialCount];
        int[] sphereTextureIds = new int[materialCount];
        float[] baseDiffuse = new float[materialCount * 4];
        float[] baseSpecular = new float[materialCount * 3];
        float[] baseAmbient = new float[materialCount * 3];
        float[] baseReflection = new float[materialCount];
        float[] edgeColor = new float[materialCount * 4];
        float[] edgeSize = new float[materialCount];
        boolean[] twoSidedFlags = new boolean[materialCount];
        boolean[] edgeEnabledFlags = new boolean[materialCount];
        boolean[] trianglePrimitiveFlags = new boolean[materialCount];

        initializeDefaultMaterialProperties(
            materialCount,
            baseDiffuse,
            baseSpecular,
            baseAmbient,
            baseReflection,
            edgeColor,
            edgeSize,
            twoSidedFlags,
            edgeEnabledFlags,
            trianglePrimitiveFlags
        );

        Map<Path, Integer> loadedTextureCache = new LinkedHashMap<>();
        Path modelFolder = resolveModelFolder(file.path());
        List<PMDFile.Material> materials = file.materials();
        for (int i = 0; i < materials.size(); i++) {
            PMDFile.Material mat = materials.get(i);
            if (mat == null) {
                continue;
            }

            // The PMD texture-name field carries the sphere reference alongside the base texture.
            SphereToken token = parsePmdSphereToken(mat.textureName);
            sphereModes[i] = token.mode;
            sphereTextureIds[i] = loadTextureNearModel(modelFolder, token.textureRef, loadedTextureCache);
        }

        return new PlayerMmdMaterialState(
            modelPathKey,
            materialCount,
            sphereModes,
            sphereTextureIds,
            baseDiffuse,
            baseSpecular,
            baseAmbient,
            baseReflection,
            edgeColor,
            edgeSize,
            twoSidedFlags,
            edgeEnabledFlags,
            trianglePrimitiveFlags,
            new MaterialMorphBinding[0],
            loadedTextureCache.values().stream().mapToInt(Integer::intValue).toArray()
        );
    }

    /**
     * Highest materialIndex plus one, never below 1. Indices 0 and 3 give 4; null, empty or
     * all-negative input gives 1.
     */
    private static int estimateMaterialCount(FBXMesh[] meshes) {
        int max = -1;
        if (meshes != null) {
            for (FBXMesh m : meshes) {
                if (m != null && m.materialIndex > max) {
                    max = m.materialIndex;
                }
            }
        }
        return Math.max(1, max + 1);
    }

    /**
     * Any value other than 1 or 2 becomes 0.
     */
    private static int sanitizeSphereMode(int raw) {
        if (raw == 1 || raw == 2) {
            return raw;
        }
        return 0;
    }

    /**
     * Returns null for an out-of-range index (including negative), a null entry, or an entry that
     * is blank after trimming.
     */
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

    /**
     * Returns null when the parent is missing or not an existing directory. Every texture lookup
     * then yields null or 0.
     */
    private static Path resolveModelFolder(Path modelPath) {
        if (modelPath == null) {
            return null;
        }
        Path parent = modelPath.toAbsolutePath().normalize().getParent();
        if (parent == null || !Files.isDirectory(parent)) {
            return null;
        }
        return parent;
    }

    private static int loadTextureNearModel(Path modelFolder, String rawRef, Map<Path, Integer> cache) {
        if (modelFolder == null || rawRef == null || rawRef.isBlank()) {
            return 0;
        }
        Path resolved = resolveTextureReferenceNearModel(modelFolder, rawRef);
        return loadTextureResolved(resolved, cache);
    }

    private static int loadTextureResolved(Path resolved, Map<Path, Integer> cache) {
        if (resolved == null || !Files.isRegularFile(resolved)) {
            return 0;
        }
        Integer existing = cache.get(resolved);
        if (existing != null && existing > 0) {
            return existing;
        }
        int id = GpuModelCache.uploadTexture(resolved);
        if (id > 0) {
            cache.put(resolved, id);
        }
        return id;
    }

    /**
     * Lookup order: an existing absolute path, then a path relative to the model folder, then a
     * recursive search by file name.
     */
    private static Path resolveTextureReferenceNearModel(Path modelFolder, String rawRef) {
        if (modelFolder == null || rawRef == null || rawRef.isBlank()) {
            return null;
        }
        String normalized = normalizeTextureRef(rawRef);
        if (normalized.isBlank()) {
            return null;
        }

        // 1) Direct path first (absolute, then relative to the model folder).
        try {
            // Path.of can throw on characters the file system rejects. That is caught below and
            // falls through to the name search.
            Path rawPath = Path.of(normalized).normalize();
            // Leading slashes were stripped during normalization, so only a root of another form,
            // such as a Windows drive letter, can still be absolute here.
            if (rawPath.isAbsolute() && Files.isRegularFile(rawPath)) {
                return rawPath;
            }
            Path candidate = modelFolder.resolve(rawPath).normalize();
            if (Files.isRegularFile(candidate)) {
                return candidate;
            }
        } catch (Throwable ignored) {
            // Fall back to recursive filename search.
        }

        // 2) Flat fallback: search recursively by exact filename or stem+image ext.
        String fileName = fileNameOfRef(normalized);
        if (fileName.isBlank()) {
            return null;
        }
        String fileNameLower = fileName.toLowerCase(Locale.ROOT);
        String stemLower = stemOf(fileName).toLowerCase(Locale.ROOT);
        // Matches are case-insensitive: either the exact file name, or any image file with the
        // same stem. For example, "Face.DDS" can match "face.png". The first match in walk order
        // wins. Try-with-resources closes the walk stream.
        try (Stream<Path> walk = Files.walk(modelFolder)) {
            return walk
                .filter(Files::isRegularFile)
                .filter(path -> {
                    String name = path.getFileName().toString();
                    String lower = name.toLowerCase(Locale.ROOT);
                    if (lower.equals(fileNameLower)) {
                        return true;
                    }
                    if (!isImageFile(lower)) {
                        return false;
                    }
                    return stemOf(name).equalsIgnoreCase(stemLower);
                })
                .findFirst()
                .orElse(null);
        } catch (IOException ignored) {
            // An I/O failure during the walk is treated as no match.
            return null;
        }
    }

    /**
     * Strips surrounding quotes, turns backslashes into '/', collapses repeated slashes, and
     * removes leading "./" and "/". For example, "\".\\tex\\\\a.png\"" becomes "tex/a.png".
     */
    private static String normalizeTextureRef(String value) {
        if (value == null) {
            return "";
        }
        String out = value.trim();
        if (out.isEmpty()) {
            return "";
        }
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
        // Checks both separators so raw refs work too. A ref ending in a separator is returned
        // whole.
        int slash = Math.max(ref.lastIndexOf('/'), ref.lastIndexOf('\\'));
        if (slash >= 0 && slash + 1 < ref.length()) {
            return ref.substring(slash + 1);
        }
        return ref;
    }

    /**
     * Cuts at the last dot only when it is not the first character. "a.b.png" gives "a.b", and
     * ".png" stays ".png".
     */
    private static String stemOf(String fileName) {
        if (fileName == null || fileName.isBlank()) {
            return "";
        }
        int dot = fileName.lastIndexOf('.');
        if (dot > 0) {
            return fileName.substring(0, dot);
        }
        return fileName;
    }

    private static String safeMorphName(String name, int index) {
        if (name == null || name.isBlank()) {
            return "morph#" + index;
        }
        return name;
    }

    private static String summarizeMorphTargets(MaterialMorphOperation[] operations) {
        if (operations == null || operations.length == 0) {
            return "[]";
        }
        List<String> out = new ArrayList<>();
        // Lists at most 8 targets and appends the remainder count. Eleven operations give eight
        // entries plus "...+3".
        int cap = Math.min(operations.length, 8);
        for (int i = 0; i < cap; i++) {
            MaterialMorphOperation op = operations[i];
            if (op == null) {
                continue;
            }
            String target = op.applyToAll ? "ALL" : String.valueOf(op.materialIndex);
            out.add((op.multiplyMode ? "MUL@" : "ADD@") + target);
        }
        if (operations.length > cap) {
            out.add("...+" + (operations.length - cap));
        }
        return out.toString();
    }

    /**
     * Each channel must agree within 0.0001.
     */
    private static boolean approx3(float ax, float ay, float az, float bx, float by, float bz) {
        return Math.abs(ax - bx) <= 0.0001f
            && Math.abs(ay - by) <= 0.0001f
            && Math.abs(az - bz) <= 0.0001f;
    }

    /**
     * NaN and both infinities map to 0, so +Infinity gives 0, not 1.
     */
    private static float clamp01(float value) {
        if (!Float.isFinite(value)) {
            return 0f;
        }
        if (value < 0f) {
            return 0f;
        }
        if (value > 1f) {
            return 1f;
        }
        return value;
    }

    private static void initializeDefaultMaterialProperties(
        int materialCount,
        float[] baseDiffuse,
        float[] baseSpecular,
        float[] baseAmbient,
        float[] baseReflection,
        float[] edgeColor,
        float[] edgeSize,
        boolean[] twoSidedFlags,
        boolean[] edgeEnabledFlags,
        boolean[] trianglePrimitiveFlags
    ) {
        // Arrays must hold at least this many entries: count*4 for RGBA arrays and count*3 for RGB
        // arrays.
        int count = Math.max(1, materialCount);
        for (int i = 0; i < count; i++) {
            int rgba = i * 4;
            int rgb = i * 3;
            baseDiffuse[rgba] = 1f;
            baseDiffuse[rgba + 1] = 1f;
            baseDiffuse[rgba + 2] = 1f;
            baseDiffuse[rgba + 3] = 1f;
            baseSpecular[rgb] = 0f;
            baseSpecular[rgb + 1] = 0f;
            baseSpecular[rgb + 2] = 0f;
            baseAmbient[rgb] = 1f;
            baseAmbient[rgb + 1] = 1f;
            baseAmbient[rgb + 2] = 1f;
            baseReflection[i] = 16f;
            edgeColor[rgba] = 0f;
            edgeColor[rgba + 1] = 0f;
            edgeColor[rgba + 2] = 0f;
            edgeColor[rgba + 3] = 1f;
            edgeSize[i] = 0f;
            twoSidedFlags[i] = false;
            edgeEnabledFlags[i] = false;
            trianglePrimitiveFlags[i] = true;
        }
    }

    private static boolean isImageFile(String lowerName) {
        return lowerName.endsWith(".png")
            || lowerName.endsWith(".jpg")
            || lowerName.endsWith(".jpeg")
            || lowerName.endsWith(".bmp")
            || lowerName.endsWith(".tga");
    }

    private static boolean hasMaterialDrawFlag(int drawMode, int bit) {
        return (drawMode & bit) != 0;
    }

    /**
     * The first '*'-separated token ending in ".spa" (mode 2) or ".sph" (mode 1) wins, and other
     * tokens are ignored. "body.png*shine.sph" gives ("shine.sph", 1).
     */
    private static SphereToken parsePmdSphereToken(String textureName) {
        if (textureName == null || textureName.isBlank()) {
            return SphereToken.NONE;
        }

        // PMD material texture slot can carry "baseTexture*sphere.sph" or "baseTexture*sphere.spa".
        String[] tokens = textureName.split("\\*");
        for (String token : tokens) {
            if (token == null) {
                continue;
            }
            String trimmed = token.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            String lower = trimmed.toLowerCase(Locale.ROOT);
            if (lower.endsWith(".spa")) {
                return new SphereToken(trimmed, 2);
            }
            if (lower.endsWith(".sph")) {
                return new SphereToken(trimmed, 1);
            }
        }
        return SphereToken.NONE;
    }

    private void clearPlayerMmdMaterialStates() {
        for (PlayerMmdMaterialState state : playerMmdMaterialStates.values()) {
            if (state != null) state.deleteTextures();
        }
        // Textures are deleted before the map is cleared, so every state's GL textures are
        // released exactly once here.
        playerMmdMaterialStates.clear();
    }

    private void evictPlayerMmdMaterialState(String presetId) {
        // The id goes through sanitizePresetId before lookup. The entry is removed from the map
        // before its textures are deleted, so no later lookup returns a state whose textures are
        // gone.
        PlayerMmdMaterialState removed = playerMmdMaterialStates.remove(sanitizePresetId(presetId));
        if (removed != null) {
            removed.deleteTextures();
        }
    }

    private static final class MaterialMorphOperation {
        private final int materialIndex;
        private final boolean applyToAll;
        private final boolean multiplyMode;
        private final float[] textureFactor;
        private final float[] sphereFactor;
        private final float[] toonFactor;
        private final float[] materialFactor;

        private MaterialMorphOperation(
                int materialIndex,
                boolean applyToAll,
                boolean multiplyMode,
                float[] textureFactor,
                float[] sphereFactor,
                float[] toonFactor,
                float[] materialFactor
        ) {
            this.materialIndex = materialIndex;
            this.applyToAll = applyToAll;
            this.multiplyMode = multiplyMode;
            this.textureFactor = textureFactor;
            this.sphereFactor = sphereFactor;
            this.toonFactor = toonFactor;
            this.materialFactor = materialFactor;
        }

        private static MaterialMorphOperation from(PMXRuntimeData.MaterialMorph morph, int materialCount) {
            // Returns null when there are no materials. computeFrameFactors skips null operations.
            if (morph == null || materialCount <= 0) {
                return null;
            }
            // A negative material index in the PMX morph means the operation targets every
            // material.
            boolean all = morph.materialIndex < 0;
            int target = all ? -1 : morph.materialIndex;
            // An out-of-range single target yields null instead of being clamped. Callers must
            // tolerate null operations.
            if (!all && (target < 0 || target >= materialCount)) {
                return null;
            }
            // Only opType 0 is multiplicative; every other value is treated as additive.
            boolean multiply = morph.opType == 0;
            return new MaterialMorphOperation(
                    target,
                    all,
                    multiply,
                    vec4(morph.textureFactor.x, morph.textureFactor.y, morph.textureFactor.z, morph.textureFactor.w),
                    vec4(morph.sphereTextureFactor.x, morph.sphereTextureFactor.y, morph.sphereTextureFactor.z, morph.sphereTextureFactor.w),
                    vec4(morph.toonTextureFactor.x, morph.toonTextureFactor.y, morph.toonTextureFactor.z, morph.toonTextureFactor.w),
                    vec4(morph.diffuse.x, morph.diffuse.y, morph.diffuse.z, morph.diffuse.w)
            );
        }
    }

    /**
     * Non-finite components become 0. In multiply mode, that drives the target toward 0 as the
     * weight approaches 1.
     */
    private static float[] vec4(float x, float y, float z, float w) {
        return new float[]{
                finiteOrDefault(x, 0.0f),
                finiteOrDefault(y, 0.0f),
                finiteOrDefault(z, 0.0f),
                finiteOrDefault(w, 0.0f)
        };
    }

    private static float finiteOrDefault(float value, float fallback) {
        return Float.isFinite(value) ? value : fallback;
    }

    private static final class PlayerMmdMaterialState {
        private final String modelPathKey;
        private final int materialCount;
        private final int[] sphereModes;
        private final int[] sphereTextureIds;
        private final float[] baseDiffuse;
        private final float[] baseSpecular;
        private final float[] baseAmbient;
        private final float[] baseReflection;
        private final float[] edgeColor;
        private final float[] edgeSize;
        private final boolean[] twoSidedFlags;
        private final boolean[] edgeEnabledFlags;
        private final boolean[] trianglePrimitiveFlags;
        private final boolean[] sphereUsageLogged;
        private final MaterialMorphBinding[] morphBindings;
        private final int[] ownedTextureIds;
        private final float[] textureMul;
        private final float[] textureAdd;
        private final float[] toonMul;
        private final float[] toonAdd;
        private final float[] sphereMul;
        private final float[] sphereAdd;
        private final float[] materialMul;
        private final float[] materialAdd;
        private long lastMorphUsageLogNanos;

        private PlayerMmdMaterialState(
                String modelPathKey,
                int materialCount,
                int[] sphereModes,
                int[] sphereTextureIds,
                float[] baseDiffuse,
                float[] baseSpecular,
                float[] baseAmbient,
                float[] baseReflection,
                float[] edgeColor,
                float[] edgeSize,
                boolean[] twoSidedFlags,
                boolean[] edgeEnabledFlags,
                boolean[] trianglePrimitiveFlags,
                MaterialMorphBinding[] morphBindings,
                int[] ownedTextureIds
        ) {
            this.modelPathKey = modelPathKey == null ? "__none__" : modelPathKey;
            // At least one material, so none of the per-material arrays built below are ever
            // empty.
            this.materialCount = Math.max(1, materialCount);
            // Null arrays are replaced with zeroed arrays sized to materialCount. Supplied arrays
            // are kept as given and their lengths are not checked against materialCount.
            this.sphereModes = sphereModes == null ? new int[this.materialCount] : sphereModes;
            this.sphereTextureIds = sphereTextureIds == null ? new int[this.materialCount] : sphereTextureIds;
            this.baseDiffuse = baseDiffuse == null ? new float[this.materialCount * 4] : baseDiffuse;
            this.baseSpecular = baseSpecular == null ? new float[this.materialCount * 3] : baseSpecular;
            this.baseAmbient = baseAmbient == null ? new float[this.materialCount * 3] : baseAmbient;
            this.baseReflection = baseReflection == null ? new float[this.materialCount] : baseReflection;
            this.edgeColor = edgeColor == null ? new float[this.materialCount * 4] : edgeColor;
            this.edgeSize = edgeSize == null ? new float[this.materialCount] : edgeSize;
            this.twoSidedFlags = twoSidedFlags == null ? new boolean[this.materialCount] : twoSidedFlags;
            this.edgeEnabledFlags = edgeEnabledFlags == null ? new boolean[this.materialCount] : edgeEnabledFlags;
            this.trianglePrimitiveFlags = trianglePrimitiveFlags == null ? new boolean[this.materialCount] : trianglePrimitiveFlags;
            // Always fresh per state, so each material logs its sphere use at most once per state
            // instance.
            this.sphereUsageLogged = new boolean[this.materialCount];
            this.morphBindings = morphBindings == null ? new MaterialMorphBinding[0] : morphBindings;
            this.ownedTextureIds = ownedTextureIds == null ? new int[0] : ownedTextureIds;
            int factorSize = this.materialCount * 4;
            this.textureMul = new float[factorSize];
            this.textureAdd = new float[factorSize];
            this.toonMul = new float[factorSize];
            this.toonAdd = new float[factorSize];
            this.sphereMul = new float[factorSize];
            this.sphereAdd = new float[factorSize];
            this.materialMul = new float[factorSize];
            this.materialAdd = new float[factorSize];
            this.lastMorphUsageLogNanos = 0L;
            // A new state starts with identity factors: multipliers at 1 and addends at 0.
            resetFactors();
        }

        private static PlayerMmdMaterialState empty(String modelPathKey, int materialCount) {
            int count = Math.max(1, materialCount);
            float[] baseDiffuse = new float[count * 4];
            float[] baseSpecular = new float[count * 3];
            float[] baseAmbient = new float[count * 3];
            float[] baseReflection = new float[count];
            float[] edgeColor = new float[count * 4];
            float[] edgeSize = new float[count];
            boolean[] twoSided = new boolean[count];
            boolean[] edgeEnabled = new boolean[count];
            boolean[] trianglePrimitive = new boolean[count];
            // The empty state still carries default material properties rather than all-zero
            // colours.
            initializeDefaultMaterialProperties(count, baseDiffuse, baseSpecular, baseAmbient, baseReflection,
                    edgeColor, edgeSize, twoSided, edgeEnabled, trianglePrimitive);
            return new PlayerMmdMaterialState(
                    modelPathKey,
                    count,
                    new int[count],
                    new int[count],
                    baseDiffuse,
                    baseSpecular,
                    baseAmbient,
                    baseReflection,
                    edgeColor,
                    edgeSize,
                    twoSided,
                    edgeEnabled,
                    trianglePrimitive,
                    new MaterialMorphBinding[0],
                    new int[0]
            );
        }

        private void resetFactors() {
            Arrays.fill(textureMul, 1.0f);
            Arrays.fill(textureAdd, 0.0f);
            Arrays.fill(toonMul, 1.0f);
            Arrays.fill(toonAdd, 0.0f);
            Arrays.fill(sphereMul, 1.0f);
            Arrays.fill(sphereAdd, 0.0f);
            Arrays.fill(materialMul, 1.0f);
            Arrays.fill(materialAdd, 0.0f);
        }

        private int sphereModeForMaterial(int materialIndex) {
            int idx = clampMaterialIndex(materialIndex);
            if (idx < 0) {
                return 0;
            }
            int mode = sphereModes[idx];
            // Only modes 1 and 2 are honored; anything else means no sphere.
            if (mode != 1 && mode != 2) {
                return 0;
            }
            return mode;
        }

        private int sphereTextureForMaterial(int materialIndex) {
            int idx = clampMaterialIndex(materialIndex);
            if (idx < 0) {
                return 0;
            }
            int textureId = sphereTextureIds[idx];
            // Non-positive ids mean no sphere texture and are reported as 0.
            return textureId > 0 ? textureId : 0;
        }

        private int factorOffsetForMaterial(int materialIndex) {
            int idx = clampMaterialIndex(materialIndex);
            // An out-of-range index maps to offset 0, so callers silently read material 0's slot
            // instead of failing. Example: index −1 or materialCount gives 0.
            return Math.max(0, idx) * 4;
        }

        private int diffuseOffsetForMaterial(int materialIndex) {
            return factorOffsetForMaterial(materialIndex);
        }

        private int rgb3OffsetForMaterial(int materialIndex) {
            int idx = clampMaterialIndex(materialIndex);
            // Same fallback as the 4-wide offset, but with a stride of 3 for the RGB arrays.
            // Example: material 2 starts at 6.
            return Math.max(0, idx) * 3;
        }

        private int edgeOffsetForMaterial(int materialIndex) {
            return factorOffsetForMaterial(materialIndex);
        }

        private float reflectionForMaterial(int materialIndex) {
            int idx = clampMaterialIndex(materialIndex);
            if (idx < 0 || idx >= baseReflection.length) {
                // A missing material falls back to 16. Stored values are floored at 1, and
                // non-finite values also become 16.
                return 16.0f;
            }
            return Math.max(1.0f, finiteOrDefault(baseReflection[idx], 16.0f));
        }

        private boolean twoSidedForMaterial(int materialIndex) {
            int idx = clampMaterialIndex(materialIndex);
            return idx >= 0 && idx < twoSidedFlags.length && twoSidedFlags[idx];
        }

        private boolean outlineEnabledForMaterial(int materialIndex) {
            int idx = clampMaterialIndex(materialIndex);
            if (idx < 0 || idx >= edgeEnabledFlags.length) {
                return false;
            }
            return edgeEnabledFlags[idx];
        }

        private boolean isTrianglePrimitiveForMaterial(int materialIndex) {
            int idx = clampMaterialIndex(materialIndex);
            if (idx < 0 || idx >= trianglePrimitiveFlags.length) {
                // An unknown material is assumed to draw triangles.
                return true;
            }
            return trianglePrimitiveFlags[idx];
        }

        private float outlineWidthForMaterial(int materialIndex) {
            int idx = clampMaterialIndex(materialIndex);
            if (idx < 0 || idx >= edgeSize.length) {
                return 0.0f;
            }
            // Edge size is scaled by 0.01 and clamped to [0, 0.20]. Example: 1.0 gives 0.01, and
            // 25 or more gives 0.20.
            float raw = finiteOrDefault(edgeSize[idx], 0.0f) * PMX_EDGE_WIDTH_SCALE;
            if (!Float.isFinite(raw)) {
                return 0.0f;
            }
            return Math.min(PMX_EDGE_WIDTH_MAX, Math.max(0.0f, raw));
        }

        private void logSphereUseIfNeeded(int materialIndex, int sphereMode, int sphereTextureId) {
            int idx = clampMaterialIndex(materialIndex);
            if (idx < 0 || idx >= sphereUsageLogged.length) {
                return;
            }
            if (!sphereUsageLogged[idx] && sphereMode > 0 && sphereTextureId > 0) {
                sphereUsageLogged[idx] = true;
                FBXMoffler.LOGGER.info(
                        "[FBXMoffler] PMX material[{}] sphere used in draw: mode={} texId={}",
                        idx,
                        sphereMode,
                        sphereTextureId
                );
            }
        }

        /**
         * Returns −1 for any index outside [0, materialCount), and every accessor treats −1 as "no
         * material".
         */
        private int clampMaterialIndex(int materialIndex) {
            if (materialIndex < 0 || materialIndex >= materialCount) {
                return -1;
            }
            return materialIndex;
        }

        private void computeFrameFactors(MmdRuntimeBundle runtime) {
            // Factors start from identity on every call, so each frame reflects only the current
            // morph weights and nothing carries over between frames.
            resetFactors();
            if (runtime == null || morphBindings.length == 0) {
                return;
            }
            List<MMDMorph> modelMorphs = runtime.model().morphs();
            if (modelMorphs == null || modelMorphs.isEmpty()) {
                return;
            }
            long now = System.nanoTime();
            // Usage logging is throttled to about once a second. The timestamp only advances when
            // something is actually logged, so a frame with no active morphs does not restart the
            // wait.
            boolean shouldLogUsedMorphs = now - lastMorphUsageLogNanos >= MATERIAL_MORPH_USAGE_LOG_INTERVAL_NANOS;
            List<String> usedMorphs = shouldLogUsedMorphs ? new ArrayList<>() : null;
            for (MaterialMorphBinding binding : morphBindings) {
                if (binding == null || binding.operations.length == 0) {
                    continue;
                }
                if (binding.morphIndex < 0 || binding.morphIndex >= modelMorphs.size()) {
                    continue;
                }
                MMDMorph morph = modelMorphs.get(binding.morphIndex);
                if (morph == null) {
                    continue;
                }
                float weight = morph.getWeight();
                // Near-zero and non-finite weights are skipped. Negative weights still apply
                // because the test uses the absolute value.
                if (!Float.isFinite(weight) || Math.abs(weight) < 1.0e-4f) {
                    continue;
                }
                int appliedOps = 0;
                for (MaterialMorphOperation op : binding.operations) {
                    if (op == null) {
                        continue;
                    }
                    if (op.applyToAll) {
                        // An all-materials operation is counted once in appliedOps, however many
                        // materials it touches.
                        for (int mat = 0; mat < materialCount; mat++) {
                            applyOperation(mat, op, weight);
                        }
                        appliedOps++;
                    } else if (op.materialIndex >= 0 && op.materialIndex < materialCount) {
                        applyOperation(op.materialIndex, op, weight);
                        appliedOps++;
                    }
                }
                if (shouldLogUsedMorphs && appliedOps > 0) {
                    // Locale.ROOT keeps the decimal point a dot in the log, whatever the JVM's
                    // default locale.
                    usedMorphs.add(String.format(Locale.ROOT,
                            "#%d '%s' w=%.3f ops=%d",
                            binding.morphIndex,
                            binding.morphName,
                            weight,
                            appliedOps
                    ));
                }
            }
            if (shouldLogUsedMorphs && usedMorphs != null && !usedMorphs.isEmpty()) {
                lastMorphUsageLogNanos = now;
                FBXMoffler.LOGGER.info("[FBXMoffler] PMX material morphs used: {}", usedMorphs);
            }
        }

        private void applyOperation(int materialIndex, MaterialMorphOperation op, float weight) {
            // Each material owns four consecutive RGBA slots in every factor array. Example:
            // material 3 uses 12..15.
            int base = materialIndex * 4;
            if (op.multiplyMode) {
                applyMultiply(textureMul, base, op.textureFactor, weight);
                applyMultiply(toonMul, base, op.toonFactor, weight);
                applyMultiply(sphereMul, base, op.sphereFactor, weight);
                applyMultiply(materialMul, base, op.materialFactor, weight);
            } else {
                applyAdd(textureAdd, base, op.textureFactor, weight);
                applyAdd(toonAdd, base, op.toonFactor, weight);
                applyAdd(sphereAdd, base, op.sphereFactor, weight);
                applyAdd(materialAdd, base, op.materialFactor, weight);
            }
        }

        private static void applyMultiply(float[] target, int base, float[] factor, float weight) {
            for (int i = 0; i < 4; i++) {
                float desired = factor[i];
                // Blends from 1 toward the morph's factor by weight, then multiplies into the
                // running product. Example: factor 0.5 at weight 0.5 gives 1 + (0.5 − 1) × 0.5 =
                // 0.75; a second such op on the same material gives 0.5625.
                target[base + i] *= 1.0f + (desired - 1.0f) * weight;
            }
        }

        private static void applyAdd(float[] target, int base, float[] factor, float weight) {
            for (int i = 0; i < 4; i++) {
                // Additive ops accumulate linearly. Example: factor 0.2 at weight 0.5 adds 0.1,
                // and two such ops add 0.2.
                target[base + i] += factor[i] * weight;
            }
        }

        private void deleteTextures() {
            if (ownedTextureIds.length == 0) {
                return;
            }
            // Ids are deduplicated so a texture shared by several entries is deleted only once,
            // and non-positive ids are never passed to GL.
            Set<Integer> deleted = new HashSet<>();
            for (int textureId : ownedTextureIds) {
                if (textureId > 0 && deleted.add(textureId)) {
                    // This is a GL call, so it must run on a thread with the GL context current.
                    GL11.glDeleteTextures(textureId);
                }
            }
        }
    }

    private static int[] resolveRenderOrder(GpuModel model, int meshCount) {
        if (model == null || meshCount <= 0) return new int[0];
        int[] baseOrder = model.renderOrder;
        // A render order of the wrong length is ignored and replaced with the identity order.
        if (baseOrder == null || baseOrder.length != meshCount) {
            baseOrder = new int[meshCount];
            for (int i = 0; i < meshCount; i++) {
                baseOrder[i] = i;
            }
        }
        // State sorting happens only when the profile enables it, there is more than one mesh, and
        // the base order is the identity. An explicit custom order from the model is always kept
        // as is.
        if (!PresetRenderGlProfile.useStateSort() || meshCount <= 1 || !isIdentityOrder(baseOrder, meshCount)) {
            return baseOrder;
        }

        // The values are boxed because Arrays.sort with a Comparator needs objects.
        Integer[] boxed = new Integer[meshCount];
        for (int i = 0; i < meshCount; i++) {
            boxed[i] = baseOrder[i];
        }
        // Sort keys, in order: blend bucket (opaque, alpha, additive), texture, toon texture, then
        // mesh index. The texture keys are 0 for non-opaque meshes, so translucent meshes keep
        // their index order within each bucket.
        Arrays.sort(boxed, Comparator
                .comparingInt((Integer meshIndex) -> blendSortBucket(resolveBlendMode(model, meshIndex)))
                .thenComparingInt(meshIndex -> opaqueStateSortTexture(model, meshIndex))
                .thenComparingInt(meshIndex -> opaqueStateSortToonTexture(model, meshIndex))
                .thenComparingInt(meshIndex -> meshIndex));

        int[] sorted = new int[meshCount];
        for (int i = 0; i < meshCount; i++) {
            sorted[i] = boxed[i];
        }
        return sorted;
    }

    private static boolean isIdentityOrder(int[] order, int expectedCount) {
        if (order == null || order.length != expectedCount) {
            return false;
        }
        for (int i = 0; i < expectedCount; i++) {
            if (order[i] != i) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sort bucket for a blend mode: opaque first, then alpha-blended, then additive.
     */
    private static int blendSortBucket(int blendMode) {
        return switch (blendMode) {
            case 1 -> 1;
            case 2 -> 2;
            default -> 0;
        };
    }

    private static int opaqueStateSortTexture(GpuModel model, int meshIndex) {
        if (blendSortBucket(resolveBlendMode(model, meshIndex)) != 0 || model == null || meshIndex < 0) {
            return 0;
        }
        int raw = model.textures != null && meshIndex < model.textures.length ? model.textures[meshIndex] : 0;
        // A mesh with texture 0 sorts under the default texture, so it groups with the other
        // meshes that also draw using the default.
        return raw != 0 ? raw : model.defaultTexture;
    }

    private static int opaqueStateSortToonTexture(GpuModel model, int meshIndex) {
        if (blendSortBucket(resolveBlendMode(model, meshIndex)) != 0
                || model == null || model.toonTextures == null
                || meshIndex < 0 || meshIndex >= model.toonTextures.length) {
            return 0;
        }
        return model.toonTextures[meshIndex];
    }

    private static int resolveBlendMode(GpuModel model, int meshIndex) {
        if (model == null || meshIndex < 0 || model.blendModes == null || meshIndex >= model.blendModes.length) {
            return 0;
        }
        int m = model.blendModes[meshIndex];
        // Only modes 1 and 2 are recognised; anything else is treated as opaque.
        return (m == 1 || m == 2) ? m : 0;
    }

    private static void applyMaterialBlendMode(int blendMode) {
        if (blendMode == 2) {
            // Additive
            GlStateManager._enableBlend(0);
            GL14.glBlendEquation(GL14.GL_FUNC_ADD);
            // Colour is added weighted by source alpha. Alpha uses ONE/ONE, so destination alpha
            // accumulates.
            GL14.glBlendFuncSeparate(
                    GL11.GL_SRC_ALPHA,
                    GL11.GL_ONE,
                    GL11.GL_ONE,
                    GL11.GL_ONE);
            // Depth writes stay off for additive meshes, so geometry drawn later behind them is
            // not depth-rejected.
            GlStateManager._depthMask(false);
            return;
        }
        if (blendMode == 1) {
            // With alpha blending disabled, mode 1 draws exactly like opaque, with depth writes
            // on.
            if (!ENABLE_ALPHA_BLEND) {
                GlStateManager._disableBlend(0);
                GlStateManager._depthMask(true);
                return;
            }
            GlStateManager._enableBlend(0);
            GL14.glBlendEquation(GL14.GL_FUNC_ADD);
            GL14.glBlendFuncSeparate(
                    GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA,
                    GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
            // Blended meshes do not write depth. This is why the opaque bucket sorts ahead of
            // them.
            GlStateManager._depthMask(false);
        } else {
            GlStateManager._disableBlend(0);
            GlStateManager._depthMask(true);
        }
    }

    /** Logs the bound framebuffer, draw buffers and depth state when a shader pack and the Iris raw override are active. */
    private static void logPreDrawFboStateIfIrisActive() {
        // This does nothing unless a shader pack and the Iris raw override are both active, so the
        // glGet queries only run in that case.
        if (!ShaderpackCompatDetector.isShaderPackActive() || !IrisRawGlSolidOverride.isActive()) return;
        int fbo = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int maxBufs = GL11.glGetInteger(GL20.GL_MAX_DRAW_BUFFERS);
        StringBuilder sb = new StringBuilder();
        sb.append("[FBXMoffler] PRE-DRAW fbo=").append(fbo);
        // At most 8 draw buffers are reported, even if the driver allows more.
        for (int i = 0; i < Math.min(maxBufs, 8); i++) {
            int buf = GL11.glGetInteger(GL20.GL_DRAW_BUFFER0 + i);
            sb.append(" db").append(i).append("=0x").append(Integer.toHexString(buf));
        }
        int prog = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        boolean depthTest = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean depthWrite = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        int depthFunc = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
        sb.append(" program=").append(prog)
            .append(" depthTest=").append(depthTest)
            .append(" depthWrite=").append(depthWrite)
            .append(" depthFunc=0x").append(Integer.toHexString(depthFunc));
        FBXMoffler.LOGGER.info(sb.toString());
    }

    private static void applyBlockedBonesToModel(FBXModel model, Set<String> blockedBones) {
        if (model == null || model.bones == null || model.bones.length == 0) return;
        Set<String> normalized = normalizeBlockedBones(blockedBones);
        if (normalized.isEmpty()) return;
        for (Bone bone : model.bones) {
            if (bone == null || bone.name == null) continue;
            // Bone names are trimmed and lowercased before lookup, so entries in the normalized
            // set must be in that form to match.
            if (normalized.contains(bone.name.trim().toLowerCase(Locale.ROOT))) {
                // Zeroing the matrix instead of removing the bone leaves the bone array and its
                // indices unchanged.
                bone.skinMatrix.zero();
            }
        }
    }

    /** Zeroes the skin matrices of blocked bones so their geometry collapses. */
    private static void applyBlockedBonesToSkinMatrices(FBXModel model, Matrix4f[] skinMatrices, Set<String> blockedBones) {
        if (model == null || model.bones == null || skinMatrices == null || skinMatrices.length == 0) {
            return;
        }
        Set<String> normalized = normalizeBlockedBones(blockedBones);
        if (normalized.isEmpty()) {
            return;
        }
        // Only indices present in both arrays are touched, so a skeleton longer than the matrix
        // array, or the reverse, is never indexed out of range.
        int count = Math.min(model.bones.length, skinMatrices.length);
        for (int i = 0; i < count; i++) {
            Bone bone = model.bones[i];
            // Bone names are matched trimmed and case-insensitively, the same way the blocked set
            // is normalized.
            if (bone != null && bone.name != null && normalized.contains(bone.name.trim().toLowerCase(Locale.ROOT))) {
                skinMatrices[i].zero();
            }
        }
    }

    private static Set<String> normalizeBlockedBones(Iterable<String> blockedBones) {
        if (blockedBones == null) return Set.of();
        // Insertion order is kept, and duplicates that differ only in case or padding collapse
        // into one entry.
        LinkedHashSet<String> out = new LinkedHashSet<>();
        for (String raw : blockedBones) {
            if (raw == null) {
                continue;
            }
            String bone = raw.trim().toLowerCase(Locale.ROOT);
            if (!bone.isEmpty()) {
                out.add(bone);
            }
        }
        // An input with only nulls or blanks gives the same empty set as a null input.
        if (out.isEmpty()) return Set.of();
        return out;
    }

    private boolean shouldUseCompatForBoneOverflow(Matrix4f[] skinMatrices, String presetId) {
        if (skinMatrices == null || skinMatrices.length == 0) {
            return false;
        }
        int maxBones = shaderManager.getMaxBones();
        // A cap of zero or below counts as unlimited. Only an actual excess forces the CPU path.
        if (maxBones > 0 && skinMatrices.length > maxBones) {
            String warnKey = (presetId == null || presetId.isBlank()) ? "__unknown__" : presetId;
            // The warning is logged once per preset id. Presets with blank ids share one key and
            // so share one warning.
            if (warnedBoneOverflowPresets.add(warnKey)) {
                FBXMoffler.LOGGER.warn("[FBXMoffler] Preset '{}' uses {} bones but shader supports {}. Falling back to CPU skinning path to keep deformation correct.",
                    new Object[]{warnKey, skinMatrices.length, maxBones});
            }
            return true;
        }
        return false;
    }

    private static float distanceToCamera(LivingEntity entity) {
        if (entity == null) return 0f;
        Minecraft mc = Minecraft.getInstance();
        // With no entity or camera the distance is 0, so the entity counts as nearest.
        if (mc == null || mc.gameRenderer == null || mc.gameRenderer.mainCamera() == null) return 0f;
        Vec3 cam = mc.gameRenderer.mainCamera().position();
        return (float) entity.position().distanceTo(cam);
    }

    private static boolean isWithinGlobalChunkDistance(Vec3 targetPos) {
        // A missing target position or missing player counts as in range, so rendering is never
        // culled for lack of data.
        if (targetPos == null) return true;

        PresetRenderGlobalSettingsStore.Settings settings = PresetRenderGlobalSettingsStore.getSettings();
        // The limit is at least one chunk, even if the setting is zero or negative.
        int maxChunks = Math.max(1, settings.maxDrawDistanceChunks);
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.player == null) return true;

        Vec3 cameraPos = mc.gameRenderer != null && mc.gameRenderer.mainCamera() != null
            ? mc.gameRenderer.mainCamera().position()
            : mc.player.position();
        // Flooring before the shift keeps negative coordinates in the right chunk: x = -0.5 floors
        // to -1, and -1 >> 4 is chunk -1, not 0.
        int camChunkX = Mth.floor(cameraPos.x) >> 4;
        int camChunkZ = Mth.floor(cameraPos.z) >> 4;
        int targetChunkX = Mth.floor(targetPos.x) >> 4;
        int targetChunkZ = Mth.floor(targetPos.z) >> 4;

        int dx = Math.abs(targetChunkX - camChunkX);
        int dz = Math.abs(targetChunkZ - camChunkZ);
        // Each axis is compared separately, which gives a square of chunks around the camera
        // rather than a circle.
        return dx <= maxChunks && dz <= maxChunks;
    }

    private static String itemCacheKey(String presetId) {
        // Blank ids map to "__unknown__". The "item|" prefix keeps item keys apart from other
        // cache keys.
        String base = (presetId == null || presetId.isBlank()) ? "__unknown__" : presetId;
        return "item|" + base;
    }

    private static String itemRuntimeKey(LivingEntity holder, String itemPresetId, boolean mainHand) {
        String holderKey;
        if (holder instanceof AbstractClientPlayer player) {
            // Players are keyed by UUID and other entities by runtime id. The holder must be
            // non-null here.
            holderKey = "p:" + player.getUUID();
        } else {
            holderKey = "e:" + holder.getId();
        }
        return holderKey + "|" + (mainHand ? "main" : "off") + "|" + itemPresetId;
    }

    private static String standaloneItemRuntimeKey(LivingEntity holder, ItemDisplayContext mode, boolean leftHanded, String itemPresetId) {
        String ownerKey;
        if (holder instanceof AbstractClientPlayer player) {
            ownerKey = "p:" + player.getUUID();
        } else if (holder != null) {
            ownerKey = "e:" + holder.getId();
        } else {
            // With no holder, every caller shares a single "global" owner key.
            ownerKey = "global";
        }
        String modeKey = mode == null ? "none" : mode.name().toLowerCase(Locale.ROOT);
        return ownerKey + "|" + modeKey + "|" + (leftHanded ? "left" : "right") + "|" + itemPresetId;
    }

    private double computeItemDeltaSeconds(String runtimeKey) {
        long nowNanos = System.nanoTime();
        // A key seen for the first time defaults to now, so its first frame gets a delta of 0.
        long lastNanos = itemLastFrameNanos.getOrDefault(runtimeKey, nowNanos);
        double deltaSeconds = (nowNanos - lastNanos) / 1_000_000_000.0;
        // The gap is clamped to 0 to 0.1 seconds, so a 250 ms stall advances the item animation by
        // only 0.1 s, and a backwards clock gives 0.
        deltaSeconds = Mth.clamp(deltaSeconds, 0.0, 0.1);
        itemLastFrameNanos.put(runtimeKey, nowNanos);
        return deltaSeconds;
    }

    private static AnimationState detectHeldItemState(LivingEntity holder, boolean mainHand) {
        if (holder == null) return AnimationState.IDLE;
        if (holder.isUsingItem()) {
            InteractionHand activeHand = holder.getUsedItemHand();
            if (activeHand == InteractionHand.MAIN_HAND && mainHand) return AnimationState.USING_ITEM;
            if (activeHand == InteractionHand.OFF_HAND && !mainHand) return AnimationState.USING_ITEM;
        }
        if (holder.getAttackAnim(1.0f) > 0.0f) return AnimationState.ATTACKING;
        // When neither hand is in use or swinging, the main hand reports IDLE and the off hand
        // reports WALKING.
        return mainHand ? AnimationState.IDLE : AnimationState.WALKING;
    }

    private static AnimationState canonicalState(AnimationState state) {
        // A null state is treated as IDLE.
        if (state == null) return AnimationState.IDLE;
        return state == AnimationState.FALLING ? AnimationState.JUMPING : state;
    }

    private void renderAttachedHandItems(
        AbstractClientPlayer player,
        PoseStack matrices,
        SubmitNodeCollector vertexConsumers,
        int light,
        ActivePreset preset,
        FBXModel model,
        boolean featureSpace,
        AnimationState ownerMainState
    ) {
        ModelPresetConfig.ItemHoldingConfig itemHolding = preset.itemHolding();
        if (itemHolding == null) {
            return;
        }

        // The hand-item toggle gates only the two hand slots. Configured attachments below render
        // either way.
        if (itemHolding.showHandItems) {
            renderAttachedHandItem(
                player,
                matrices,
                vertexConsumers,
                light,
                preset,
                model,
                itemHolding.mainHandBone,
                itemHolding.mainHandRotX,
                itemHolding.mainHandRotY,
                itemHolding.mainHandRotZ,
                true,
                true,
                featureSpace,
                ownerMainState);
            renderAttachedHandItem(
                player,
                matrices,
                vertexConsumers,
                light,
                preset,
                model,
                itemHolding.offHandBone,
                itemHolding.offHandRotX,
                itemHolding.offHandRotY,
                itemHolding.offHandRotZ,
                false,
                true,
                featureSpace,
                ownerMainState);
        }

        // Configured attachment bindings are rendered independently from the hand item toggle.
        renderConfiguredAttachments(player, matrices, vertexConsumers, light, preset, model, true, featureSpace, ownerMainState);
    }

    private void renderAttachedHandItemsForEntity(
        LivingEntity entity,
        PoseStack matrices,
        SubmitNodeCollector vertexConsumers,
        int light,
        ActivePreset preset,
        FBXModel model,
        boolean featureSpace,
        AnimationState ownerMainState
    ) {
        ModelPresetConfig.ItemHoldingConfig itemHolding = preset.itemHolding();
        if (itemHolding == null) {
            return;
        }

        // Same as the player path, but with the entity binding resolver.
        if (itemHolding.showHandItems) {
            renderAttachedHandItem(
                entity,
                matrices,
                vertexConsumers,
                light,
                preset,
                model,
                itemHolding.mainHandBone,
                itemHolding.mainHandRotX,
                itemHolding.mainHandRotY,
                itemHolding.mainHandRotZ,
                true,
                false,
                featureSpace,
                ownerMainState);
            renderAttachedHandItem(
                entity,
                matrices,
                vertexConsumers,
                light,
                preset,
                model,
                itemHolding.offHandBone,
                itemHolding.offHandRotX,
                itemHolding.offHandRotY,
                itemHolding.offHandRotZ,
                false,
                false,
                featureSpace,
                ownerMainState);
        }

        renderConfiguredAttachments(entity, matrices, vertexConsumers, light, preset, model, false, featureSpace, ownerMainState);
    }

    private void renderAttachedHandItem(
        LivingEntity holder,
        PoseStack matrices,
        SubmitNodeCollector vertexConsumers,
        int light,
        ActivePreset preset,
        FBXModel model,
        String selectedBone,
        float rotX,
        float rotY,
        float rotZ,
        boolean mainHand,
        boolean playerContext,
        boolean featureSpace,
        AnimationState ownerMainState
    ) {
        String boneName = sanitizeBoneSelection(selectedBone);
        if (boneName.isEmpty()) {
            return;
        }

        ItemStack stack = mainHand ? holder.getMainHandItem() : holder.getOffhandItem();
        if (stack == null || stack.isEmpty()) {
            return;
        }

        int boneIndex = findBoneIndex(model, boneName);
        if (boneIndex < 0) {
            return;
        }

        Matrix4f bonePose = resolveBonePoseMatrix(model, boneIndex);
        if (!isFinite(bonePose)) {
            return;
        }

        HumanoidArm mainArm = holder.getMainArm();
        // The off hand is the arm opposite the main arm. The display context follows the arm, not
        // the hand, so a left-handed main hand uses the left-hand context.
        HumanoidArm arm = mainHand ? mainArm : (mainArm == HumanoidArm.LEFT ? HumanoidArm.RIGHT : HumanoidArm.LEFT);
        ItemDisplayContext mode = (arm == HumanoidArm.LEFT)
            ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND
            : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;

        Minecraft mc = Minecraft.getInstance();
        if (mc == null || holder.level() == null) {
            return;
        }

        ModelPresetConfig.ItemHoldingConfig itemHolding = preset.itemHolding();
        if (itemHolding == null) {
            return;
        }

        // A matched override replaces both rotation and per-axis scale outright, instead of
        // combining with the base values.
        ModelPresetConfig.ItemHandOverrideConfig matchedOverride = findMatchingItemOverride(itemHolding, stack);
        float finalRotX = matchedOverride == null ? rotX : matchedOverride.rotX;
        float finalRotY = matchedOverride == null ? rotY : matchedOverride.rotY;
        float finalRotZ = matchedOverride == null ? rotZ : matchedOverride.rotZ;
        float scaleX = matchedOverride == null ? itemHolding.itemScaleX : matchedOverride.scaleX;
        float scaleY = matchedOverride == null ? itemHolding.itemScaleY : matchedOverride.scaleY;
        float scaleZ = matchedOverride == null ? itemHolding.itemScaleZ : matchedOverride.scaleZ;

        float legacyScale = sanitizePositiveScale(itemHolding.itemScaleMultiplier);
        float neutralizer = inverseSafeScale(preset.config().effectiveScale());
        // Final scale per axis = axis value × legacy multiplier × a factor derived from the
        // preset's effective scale.
        float sx = sanitizeScaleAxis(scaleX) * legacyScale * neutralizer;
        float sy = sanitizeScaleAxis(scaleY) * legacyScale * neutralizer;
        float sz = sanitizeScaleAxis(scaleZ) * legacyScale * neutralizer;

        // Player and entity holders look up bindings in separate resolvers of the binding store.
        String boundItemPresetId = playerContext
            ? ItemPresetBindingStore.resolveForPlayerItem(stack, preset.id())
            : ItemPresetBindingStore.resolveForEntityItem(stack, preset.id());
        if (!boundItemPresetId.isBlank()) {
            boolean renderedItemPreset = renderAttachedItemPreset(
                holder,
                matrices,
                vertexConsumers,
                light,
                preset,
                bonePose,
                boneName,
                arm,
                finalRotX,
                finalRotY,
                finalRotZ,
                sx,
                sy,
                sz,
                mainHand,
                playerContext,
                featureSpace,
                boundItemPresetId,
                true,
                ownerMainState);
            // The vanilla item is drawn only when no item preset is bound, or when the bound
            // preset did not render.
            if (renderedItemPreset) {
                return;
            }
        }

        // Order matters: preset space, then bone pose, then vanilla anchor, then rotation, then
        // scale. Each step applies in the space set up by the ones before it.
        matrices.pushPose();
        // Players use their visual body yaw. Other entities use their raw Y rotation.
        float holderYaw = holder instanceof AbstractClientPlayer p ? p.getVisualRotationYInDegrees() : holder.getYRot();
        applyPresetTransform(matrices, holderYaw, preset, featureSpace);
        matrices.mulPose(bonePose);
        applyVanillaHeldItemAnchorTransform(matrices, arm);
        applyItemRotationFix(matrices, finalRotX, finalRotY, finalRotZ);
        matrices.scale(sx, sy, sz);

        // The hands get different seeds: id × 31 + 1 for main, + 2 for off.
        int seed = holder.getId() * 31 + (mainHand ? 1 : 2);
        ItemStackRenderState itemState = new ItemStackRenderState();
        mc.getItemModelResolver().updateForLiving(itemState, stack, mode, holder);
        itemState.submit(matrices, vertexConsumers, light, OverlayTexture.NO_OVERLAY, seed);

        matrices.popPose();
    }

    private void renderConfiguredAttachments(
        LivingEntity holder,
        PoseStack matrices,
        SubmitNodeCollector vertexConsumers,
        int light,
        ActivePreset ownerPreset,
        FBXModel ownerModel,
        boolean playerContext,
        boolean featureSpace,
        AnimationState ownerMainState
    ) {
        if (ownerPreset == null || ownerPreset.config() == null || ownerModel == null) {
            return;
        }

        ModelPresetConfig.ItemHoldingConfig holding = ownerPreset.itemHolding();
        if (holding == null || holding.attachments == null || holding.attachments.isEmpty()) {
            return;
        }

        for (ModelPresetConfig.ItemAttachmentBindingConfig row : holding.attachments) {
            if (row == null) {
                continue;
            }
            String itemPresetId = row.itemPresetId == null ? "" : row.itemPresetId.trim();
            String targetBone = sanitizeBoneSelection(row.targetBone);
            // Rows with no item preset id or no target bone are skipped without rendering.
            if (itemPresetId.isEmpty() || targetBone.isEmpty()) {
                continue;
            }
            if (!attachmentConditionMatches(row.onState, ownerMainState)) {
                continue;
            }

            // An unknown bone or a non-finite pose skips only this row. The remaining rows still
            // render.
            int boneIndex = findBoneIndex(ownerModel, targetBone);
            if (boneIndex < 0) {
                continue;
            }

            Matrix4f bonePose = resolveBonePoseMatrix(ownerModel, boneIndex);
            if (!isFinite(bonePose)) {
                continue;
            }

            // Attachments always use the holder's main arm, identity rotation, unit scale and the
            // main-hand slot, whatever hand holds an item.
            HumanoidArm arm = holder.getMainArm();
            renderAttachedItemPreset(
                holder,
                matrices,
                vertexConsumers,
                light,
                ownerPreset,
                bonePose,
                targetBone,
                arm,
                0.0f,
                0.0f,
                0.0f,
                1.0f,
                1.0f,
                1.0f,
                true,
                playerContext,
                featureSpace,
                itemPresetId,
                false,
                ownerMainState);
        }
    }

    private static boolean attachmentConditionMatches(String configuredState, AnimationState currentState) {
        // A row with no state condition always renders.
        if (configuredState == null || configuredState.isBlank()) {
            return true;
        }
        AnimationState current = canonicalState(currentState);
        try {
            // FALLING and JUMPING both canonicalize to JUMPING, so a row set to either one matches
            // both states. A name that is not a valid constant is caught below and treated as a
            // match.
            AnimationState wanted = canonicalState(AnimationState.valueOf(configuredState.trim().toUpperCase(Locale.ROOT)));
            return wanted == current;
        } catch (Exception ignored) {
            return true;
        }
    }

    private boolean renderAttachedItemPreset(
        LivingEntity holder,
        PoseStack matrices,
        SubmitNodeCollector vertexConsumers,
        int light,
        ActivePreset ownerPreset,
        Matrix4f ownerBonePose,
        String ownerBoneName,
        HumanoidArm arm,
        float rotX,
        float rotY,
        float rotZ,
        float scaleX,
        float scaleY,
        float scaleZ,
        boolean mainHand,
        boolean playerContext,
        boolean featureSpace,
        String itemPresetId,
        boolean applyHandAnchor,
        AnimationState ownerMainState
    ) {
        if (itemPresetId == null || itemPresetId.isBlank()) {
            return false;
        }
        ActivePreset itemPreset = ItemPresetManager.getInstance().getActivePresetById(itemPresetId);
        if (itemPreset == null) {
            ItemPresetManager.getInstance().ensureLoaded(itemPresetId);
            return false;
        }
        FBXModel itemModel = itemPreset.model();
        if (itemModel == null) {
            return false;
        }

        String runtimeKey = itemRuntimeKey(holder, itemPreset.id(), mainHand);
        AnimationState heldItemState = detectHeldItemState(holder, mainHand);
        if (ItemAttachmentModeUtil.isAttachmentMode(itemPreset.config())) {
            String resolvedStateKey = ItemAttachmentModeUtil.resolveAttachmentStateKey(
                itemPreset.config(),
                ownerPreset == null ? "" : ownerPreset.id(),
                playerContext ? ModelPresetConfig.PresetDomain.PLAYER : ModelPresetConfig.PresetDomain.ENTITY,
                ownerBoneName
            );
            heldItemState = ItemAttachmentModeUtil.parseUiState(itemPreset.config(), resolvedStateKey);
        }
        if (heldItemState == null) {
            heldItemState = ownerMainState == null ? AnimationState.IDLE : ownerMainState;
        }
        double deltaSeconds = computeItemDeltaSeconds(runtimeKey);
        MmdRuntimeBundle itemRuntime = itemPreset.mmdRuntime();

        if (itemRuntime != null) {
            itemRuntime.setClothingSimulationEnabled(itemPreset.config().mmdClothingSimulation);
            MmdAnimationController controller = mmdItemControllers.computeIfAbsent(runtimeKey, k -> new MmdAnimationController());
                controller.update(
                    itemRuntime,
                    itemPreset.animationMapping(),
                    itemPreset.mmdStateAnimations(),
                    itemPreset.lockInPlaceMap(),
                    itemPreset.stateTransitions(),
                    itemPreset.directedTransitionAnimations(),
                    heldItemState,
                    List.of(),
                    itemPreset.additiveStateConfigs(),
                    itemPreset.stateBakedSimulationFiles(),
                    itemPreset.folder(),
                    false,
                    deltaSeconds
                );
                Set<String> blockedBones = controller.activeBlockedBones();
                applyBlockedBonesToModel(itemModel, blockedBones);

            String itemCacheKey = itemCacheKey(itemPreset.id());
            boolean compatPath = mustUseBackendGeometryPath();
            matrices.pushPose();
            float holderYaw = holder instanceof AbstractClientPlayer p
                ? p.getVisualRotationYInDegrees()
                : holder.getYRot();
            applyPresetTransform(matrices, holderYaw, ownerPreset, featureSpace);
            matrices.mulPose(ownerBonePose);
            if (applyHandAnchor) {
                applyVanillaHeldItemAnchorTransform(matrices, arm);
            }
            applyItemRotationFix(matrices, rotX, rotY, rotZ);
            matrices.scale(scaleX, scaleY, scaleZ);
            applyPresetCustomTransform(matrices, itemPreset);

            if (compatPath) {
                Matrix4f[] skinMatrices = captureSkinMatrixRefs(itemModel);
                LodRuntimeModelResolver.Resolved lod = lodResolver.resolve(itemCacheKey, itemModel, itemPreset.config(), itemPreset.folder(), distanceToCamera(holder));
                FBXModel drawModel = lod.model() != null ? lod.model() : itemModel;
                compatMeshRenderer.render(matrices, vertexConsumers, light, OverlayTexture.NO_OVERLAY, itemCacheKey, drawModel.meshes, skinMatrices, itemPreset.config(), itemPreset.folder());
                matrices.popPose();
                return true;
            }

            boolean useGpuSkinningInUboVao = useMmdUboVaoGpuSkinningPath();
            boolean geometryDirty = true;
            if (useGpuSkinningInUboVao) {
                itemRuntime.deformCurrentPoseForGpuSkinning();
                geometryDirty = itemRuntime.consumeGpuSkinningGeometryDirty();
            } else {
                itemRuntime.deformCurrentPose();
            }
            FBXMesh[] frameMeshes = itemRuntime.deformedMeshes();
            if (frameMeshes == null || frameMeshes.length == 0) {
                matrices.popPose();
                return false;
            }
            MmdGpuModel dynamic = getOrCreateItemMmdGpu(runtimeKey, frameMeshes, geometryDirty);
            GpuModel texturedModel = gpuCache.get(
                mmdItemCacheKey(itemPreset.id()),
                itemModel,
                shaderManager,
                itemPreset.config(),
                itemPreset.folder()
            );
            drawWithShaderAtCurrentTransform(
                matrices,
                light,
                texturedModel,
                dynamic.meshes,
                frameMeshes,
                useGpuSkinningInUboVao ? captureSkinMatrixRefs(itemModel) : IDENTITY_BONE_PALETTE,
                true
            );
            matrices.popPose();
            return true;
        }

        AnimationController controller = itemControllers.computeIfAbsent(runtimeKey, k -> new AnimationController());
        controller.update(
            itemModel,
            itemPreset.animationMapping(),
            itemPreset.stateAnimations(),
            itemPreset.lockInPlaceMap(),
            itemPreset.stateTransitions(),
            itemPreset.directedTransitionAnimations(),
            heldItemState,
            List.of(),
            itemPreset.additiveStateConfigs(),
            deltaSeconds
        );
        Set<String> blockedBones = controller.activeBlockedBones();
        Matrix4f[] skinMatrices = captureSkinMatrices(itemModel);
        applyBlockedBonesToSkinMatrices(itemModel, skinMatrices, blockedBones);

        String itemCacheKey = itemCacheKey(itemPreset.id());
        LodRuntimeModelResolver.Resolved lod = lodResolver.resolve(itemCacheKey, itemModel, itemPreset.config(), itemPreset.folder(), distanceToCamera(holder));
        FBXModel drawModel = lod.model() != null ? lod.model() : itemModel;
        boolean compatPath = mustUseBackendGeometryPath();
        boolean useCompatPath = compatPath || shouldUseCompatForBoneOverflow(skinMatrices, itemCacheKey);
        // Full-bright packed light when falling back to the compat path only because of bone overflow
        int compatLight = (!compatPath && useCompatPath) ? 15728880 : light;

        matrices.pushPose();
        float holderYaw = holder instanceof AbstractClientPlayer p
            ? p.getVisualRotationYInDegrees()
            : holder.getYRot();
        applyPresetTransform(matrices, holderYaw, ownerPreset, featureSpace);
        matrices.mulPose(ownerBonePose);
        if (applyHandAnchor) {
            applyVanillaHeldItemAnchorTransform(matrices, arm);
        }
        applyItemRotationFix(matrices, rotX, rotY, rotZ);
        matrices.scale(scaleX, scaleY, scaleZ);
        applyPresetCustomTransform(matrices, itemPreset);

        if (useCompatPath) {
            compatMeshRenderer.render(matrices, vertexConsumers, compatLight, OverlayTexture.NO_OVERLAY, itemCacheKey, drawModel.meshes, skinMatrices, itemPreset.config(), itemPreset.folder());
        } else {
            GpuModel texturedModel = gpuCache.get(itemCacheKey, drawModel, shaderManager, itemPreset.config(), itemPreset.folder());
            drawWithShaderAtCurrentTransform(matrices, light, texturedModel, texturedModel.meshes, drawModel.meshes, skinMatrices);
        }
        matrices.popPose();
        return true;
    }

    private static void applyPresetTransform(PoseStack matrices, float yaw, ActivePreset preset, boolean featureSpace) {
        if (featureSpace) {
            matrices.translate(0.0f, 1.501f, 0.0f);
            matrices.scale(-1.0f, -1.0f, 1.0f);
            applyPresetCustomTransform(matrices, preset);
        } else {
            matrices.mulPose(Axis.YP.rotationDegrees(180.0f - yaw));
            applyPresetCustomTransform(matrices, preset);
        }
    }

    private static void applyPresetCustomTransform(PoseStack matrices, ActivePreset preset) {
        float s = preset.config().effectiveScale();
        matrices.scale(s, s, s);
        switch (preset.config().upAxis) {
            case Z -> matrices.mulPose(Axis.XP.rotationDegrees(-90.0f));
            case X -> matrices.mulPose(Axis.ZP.rotationDegrees(90.0f));
            default -> {
            }
        }
        if (preset.config().rotationX != 0.0f) {
            matrices.mulPose(Axis.XP.rotationDegrees(preset.config().rotationX));
        }
        if (preset.config().rotationY != 0.0f) {
            matrices.mulPose(Axis.YP.rotationDegrees(preset.config().rotationY));
        }
        if (preset.config().rotationZ != 0.0f) {
            matrices.mulPose(Axis.ZP.rotationDegrees(preset.config().rotationZ));
        }
    }

    private static void applyVanillaHeldItemAnchorTransform(PoseStack matrices, HumanoidArm arm) {
        matrices.mulPose(Axis.XP.rotationDegrees(-90.0f));
        matrices.mulPose(Axis.YP.rotationDegrees(180.0f));
        boolean left = arm == HumanoidArm.LEFT;
        matrices.translate((left ? -1.0f : 1.0f) / 16.0f, 0.125f, -0.625f);
    }

    private static void applyItemRotationFix(PoseStack matrices, float rotX, float rotY, float rotZ) {
        float x = sanitizeAngle(rotX);
        float y = sanitizeAngle(rotY);
        float z = sanitizeAngle(rotZ);
        if (x != 0.0f) matrices.mulPose(Axis.XP.rotationDegrees(x));
        if (y != 0.0f) matrices.mulPose(Axis.YP.rotationDegrees(y));
        if (z != 0.0f) matrices.mulPose(Axis.ZP.rotationDegrees(z));
    }

    private static ModelPresetConfig.ItemHandOverrideConfig findMatchingItemOverride(
        ModelPresetConfig.ItemHoldingConfig holding,
        ItemStack stack
    ) {
        if (holding == null || holding.itemOverrides == null || holding.itemOverrides.isEmpty()) {
            return null;
        }
        String stackId = "";
        if (stack != null && !stack.isEmpty()) {
            stackId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        }
        ModelPresetConfig.ItemHandOverrideConfig firstTypeMatch = null;
        for (ModelPresetConfig.ItemHandOverrideConfig row : holding.itemOverrides) {
            if (row == null || row.mode == null) {
                continue;
            }
            String selector = sanitizeOverrideSelector(row.selector, row.mode);
            if (selector.isEmpty()) {
                continue;
            }
            if (row.mode == ModelPresetConfig.ItemHandOverrideMode.ID) {
                if (selector.equals(stackId)) {
                    return row;
                }
                continue;
            }
            if (firstTypeMatch == null && HandItemTypeCatalog.matchesType(stack, selector)) {
                firstTypeMatch = row;
            }
        }
        return firstTypeMatch;
    }

    private static String sanitizeOverrideSelector(String value, ModelPresetConfig.ItemHandOverrideMode mode) {
        if (value == null) {
            return "";
        }
        String trimmed = value.trim();
        if (trimmed.isEmpty()) {
            return "";
        }
        if (mode == ModelPresetConfig.ItemHandOverrideMode.ID) {
            return trimmed.toLowerCase(Locale.ROOT);
        }
        return trimmed.toLowerCase(Locale.ROOT).replace(' ', '_');
    }

    private static int findBoneIndex(FBXModel model, String targetName) {
        if (model == null || model.bones == null || targetName == null || targetName.isBlank()) {
            return -1;
        }
        String exact = normalizeBoneName(targetName);
        for (int i = 0; i < model.bones.length; i++) {
            Bone bone = model.bones[i];
            if (bone == null || bone.name == null) {
                continue;
            }
            if (exact.equals(normalizeBoneName(bone.name))) {
                return i;
            }
        }
        return -1;
    }

    private static Matrix4f resolveBonePoseMatrix(FBXModel model, int boneIndex) {
        Bone bone = model.bones[boneIndex];
        Matrix4f invGlobalInverse = new Matrix4f(model.globalInverseTransform).invert();
        Matrix4f invOffset = new Matrix4f(bone.offsetMatrix).invert();
        return invGlobalInverse.mul(new Matrix4f(bone.skinMatrix)).mul(invOffset);
    }

    private static String sanitizeBoneSelection(String value) {
        if (value == null) {
            return "";
        }
        String trimmed = value.replace("\u0000", "").trim();
        if (trimmed.isEmpty() || "none".equalsIgnoreCase(trimmed)) {
            return "";
        }
        return trimmed;
    }

    private static String normalizeBoneName(String value) {
        if (value == null) {
            return "";
        }
        String cleaned = value.replace("\u0000", "").trim().toLowerCase(Locale.ROOT);
        return cleaned.replaceAll("\\s+", " ");
    }

    private static float sanitizePositiveScale(float value) {
        return Float.isFinite(value) && value > 0.0f ? value : 1.0f;
    }

    private static float sanitizeScaleAxis(float value) {
        if (!Float.isFinite(value)) {
            return 1.0f;
        }
        return Math.max(-1.0f, Math.min(1.0f, value));
    }

    private static float sanitizeAngle(float value) {
        if (!Float.isFinite(value)) {
            return 0.0f;
        }
        return Math.max(-180.0f, Math.min(180.0f, value));
    }

    private static float inverseSafeScale(float scale) {
        if (!Float.isFinite(scale)) {
            return 1.0f;
        }
        float abs = Math.abs(scale);
        if (abs < 1.0e-4f) {
            return 1.0f;
        }
        return 1.0f / abs;
    }

    private static boolean isFinite(Matrix4f matrix) {
        return Float.isFinite(matrix.m00())
            && Float.isFinite(matrix.m01())
            && Float.isFinite(matrix.m02())
            && Float.isFinite(matrix.m03())
            && Float.isFinite(matrix.m10())
            && Float.isFinite(matrix.m11())
            && Float.isFinite(matrix.m12())
            && Float.isFinite(matrix.m13())
            && Float.isFinite(matrix.m20())
            && Float.isFinite(matrix.m21())
            && Float.isFinite(matrix.m22())
            && Float.isFinite(matrix.m23())
            && Float.isFinite(matrix.m30())
            && Float.isFinite(matrix.m31())
            && Float.isFinite(matrix.m32())
            && Float.isFinite(matrix.m33());
    }

    public void removePlayer(java.util.UUID uuid) {
        controllers.remove(uuid);
        mmdControllers.remove(uuid);
        lastFrameNanos.remove(uuid);
        String prefix = "p:" + uuid + "|";
        itemControllers.keySet().removeIf(key -> key.startsWith(prefix));
        mmdItemControllers.keySet().removeIf(key -> key.startsWith(prefix));
        itemLastFrameNanos.keySet().removeIf(key -> key.startsWith(prefix));
        mmdItemGpu.entrySet().removeIf(entry -> {
            if (!entry.getKey().startsWith(prefix)) {
                return false;
            }
            MmdGpuModel itemGpu = entry.getValue();
            if (itemGpu != null) {
                itemGpu.delete();
            }
            return true;
        });
        MmdGpuModel gpu = mmdPlayerGpu.remove(uuid);
        if (gpu != null) {
            gpu.delete();
        }
    }

    public void removeEntity(int entityId) {
        entityControllers.remove(entityId);
        mmdEntityControllers.remove(entityId);
        entityLastFrameNanos.remove(entityId);
        String prefix = "e:" + entityId + "|";
        itemControllers.keySet().removeIf(key -> key.startsWith(prefix));
        mmdItemControllers.keySet().removeIf(key -> key.startsWith(prefix));
        itemLastFrameNanos.keySet().removeIf(key -> key.startsWith(prefix));
        mmdItemGpu.entrySet().removeIf(entry -> {
            if (!entry.getKey().startsWith(prefix)) {
                return false;
            }
            MmdGpuModel itemGpu = entry.getValue();
            if (itemGpu != null) {
                itemGpu.delete();
            }
            return true;
        });
        MmdGpuModel gpu = mmdEntityGpu.remove(entityId);
        if (gpu != null) {
            gpu.delete();
        }
    }

    /** Evict cached GPU data for a given preset. */
    public void evictPreset(String presetId) {
        if (!RenderSystem.isOnRenderThread()) {
            RenderSystem.queueFencedTask(() -> evictPreset(presetId));
            return;
        }
        gpuCache.evict(presetId);
        gpuCache.evict(mmdCacheKey(presetId));
        lodResolver.evictPreset(presetId);
        warnedBoneOverflowPresets.remove(presetId);
        evictPlayerMmdMaterialState(presetId);
        LivePreviewMmdGeometry previewGeometry = mmdLivePreviewGpu.remove(presetId);
        if (previewGeometry != null) {
            previewGeometry.gpu().delete();
        }
    }

    /** Evict cached GPU data for a given item preset. */
    public void evictItemPreset(String presetId) {
        if (!RenderSystem.isOnRenderThread()) {
            RenderSystem.queueFencedTask(() -> evictItemPreset(presetId));
            return;
        }
        String key = itemCacheKey(presetId);
        gpuCache.evict(key);
        gpuCache.evict(mmdItemCacheKey(presetId));
        lodResolver.evictPreset(key);
        warnedBoneOverflowPresets.remove(key);
        String suffix = "|" + presetId;
        itemControllers.keySet().removeIf(runtimeKey -> runtimeKey.endsWith(suffix));
        mmdItemControllers.keySet().removeIf(runtimeKey -> runtimeKey.endsWith(suffix));
        itemLastFrameNanos.keySet().removeIf(runtimeKey -> runtimeKey.endsWith(suffix));
        mmdItemGpu.entrySet().removeIf(entry -> {
            if (!entry.getKey().endsWith(suffix)) {
                return false;
            }
            MmdGpuModel itemGpu = entry.getValue();
            if (itemGpu != null) {
                itemGpu.delete();
            }
            return true;
        });
    }

}
