package com.jaltevia.customs.fbxmoffler.render;

import com.jaltevia.customs.fbxmoffler.FBXMofflerClient;
import com.jaltevia.customs.fbxmoffler.animation.AnimationController;
import com.jaltevia.customs.fbxmoffler.animation.AnimationState;
import com.jaltevia.customs.fbxmoffler.animation.EntityStateDetector;
import com.jaltevia.customs.fbxmoffler.animation.MmdAnimationController;
import com.jaltevia.customs.fbxmoffler.core.FBXMesh;
import com.jaltevia.customs.fbxmoffler.core.FBXModel;
import com.jaltevia.customs.fbxmoffler.lod.LodRuntimeModelResolver;
import com.jaltevia.customs.fbxmoffler.mmd.MmdRuntimeBundle;
import com.jaltevia.customs.fbxmoffler.preset.ActivePreset;
import com.jaltevia.customs.fbxmoffler.preset.PresetRenderGlobalSettingsStore;
import com.jaltevia.customs.fbxmoffler.render.blockrender.IrisRawGlSolidOverride;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import org.joml.Matrix4f;

public final class FBXPlayerRenderer {

    /**
     * An immutable timing record, so readers on other threads never see a half-updated set of
     * values.
     */
    public static final class MmdCpuTimingSnapshot {
        public final long frameCount;
        public final long animUs;
        public final long physUs;
        public final long mmdPhysicsSolverUs;
        public final long bonesUs;
        public final long drawUs;
        public final long updatedAtNanos;

        public MmdCpuTimingSnapshot(long frameCount, long animUs, long physUs, long mmdPhysicsSolverUs, long bonesUs, long drawUs, long updatedAtNanos) {
            this.frameCount = frameCount;
            this.animUs = animUs;
            this.physUs = physUs;
            this.mmdPhysicsSolverUs = mmdPhysicsSolverUs;
            this.bonesUs = bonesUs;
            this.drawUs = drawUs;
            this.updatedAtNanos = updatedAtNanos;
        }
    }

    /**
     * A single identity matrix is shared by every CPU-deformed draw. It must not be modified.
     */
    private static final Matrix4f[] IDENTITY_BONE_PALETTE = new Matrix4f[] { new Matrix4f().identity() };

    public static volatile boolean USE_MMD_CUSTOM_PLAYER_SHADER = true;

    private final ShaderManager shaderManager = new ShaderManager();
    private final ShaderpackCompatMeshRenderer compatMeshRenderer = new ShaderpackCompatMeshRenderer();
    private final Map<UUID, MmdAnimationController> mmdControllers = new ConcurrentHashMap<>();
    private final Map<Integer, AnimationController> entityControllers = new ConcurrentHashMap<>();
    private final Map<Integer, MmdAnimationController> mmdEntityControllers = new ConcurrentHashMap<>();
    private final Map<UUID, MmdGpuModel> mmdPlayerGpu = new ConcurrentHashMap<>();
    private final Map<Integer, MmdGpuModel> mmdEntityGpu = new ConcurrentHashMap<>();
    private final Map<String, MmdGpuModel> mmdItemGpu = new ConcurrentHashMap<>();
    private final Map<String, LivePreviewMmdGeometry> mmdLivePreviewGpu = new ConcurrentHashMap<>();
    private final GpuModelCache gpuCache = new GpuModelCache();
    private final LodRuntimeModelResolver lodResolver = new LodRuntimeModelResolver();
    private final Map<Integer, Long> entityLastFrameNanos = new HashMap<>();
    private long mmdCpuProfileFrameCount = 0L;
    /**
     * The snapshot reads all zeros until the first MMD model has been rendered.
     */
    private volatile MmdCpuTimingSnapshot lastMmdCpuTimingSnapshot = new MmdCpuTimingSnapshot(0L, 0L, 0L, 0L, 0L, 0L, 0L);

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

    /**
     * Holds the model and runtime the preview was built from, so it can be checked for reuse by
     * identity.
     */
    private record LivePreviewMmdGeometry(FBXModel model, MmdRuntimeBundle runtime, FBXMesh[] meshes, MmdGpuModel gpu, Matrix4f[] skinMatrices) {}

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

}
