package com.jaltevia.customs.fbxmoffler.render;
import com.jaltevia.customs.fbxmoffler.animation.AnimationController;
import com.jaltevia.customs.fbxmoffler.animation.AnimationState;
import com.jaltevia.customs.fbxmoffler.animation.MmdAnimationController;
import com.jaltevia.customs.fbxmoffler.animation.PlayerStateDetector;
import com.jaltevia.customs.fbxmoffler.core.FBXMesh;
import com.jaltevia.customs.fbxmoffler.core.FBXModel;
import com.jaltevia.customs.fbxmoffler.lod.LodRuntimeModelResolver;
import com.jaltevia.customs.fbxmoffler.mmd.MmdRuntimeBundle;
import com.jaltevia.customs.fbxmoffler.preset.ActivePreset;
import com.jaltevia.customs.fbxmoffler.preset.item.ItemPresetManager;
import com.jaltevia.customs.fbxmoffler.render.blockrender.IrisRawGlSolidOverride;
import com.mojang.blaze3d.opengl.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix4f;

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

    private final ShaderManager shaderManager = new ShaderManager();
    private final MmdShaderManager mmdShaderManager = new MmdShaderManager();
    private final ShaderpackCompatMeshRenderer compatMeshRenderer = new ShaderpackCompatMeshRenderer();
    private final CompatTransformFeedbackSkinner srGlTfSkinner = new CompatTransformFeedbackSkinner();
    private final Map<UUID, AnimationController> controllers = new ConcurrentHashMap<>();
    private final Map<UUID, MmdAnimationController> mmdControllers = new ConcurrentHashMap<>();
    private final Map<Integer, AnimationController> entityControllers = new ConcurrentHashMap<>();
    private final Map<Integer, MmdAnimationController> mmdEntityControllers = new ConcurrentHashMap<>();
    private final Map<String, AnimationController> itemControllers = new ConcurrentHashMap<>();
    private final Map<String, MmdAnimationController> mmdItemControllers = new ConcurrentHashMap<>();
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

}
