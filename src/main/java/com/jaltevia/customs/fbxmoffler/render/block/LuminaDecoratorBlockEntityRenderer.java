/*
 * Draws placed decorator blocks with the 3D model of their active preset, and drives the animation
 * of that model from the redstone power the block receives. Each frame it finds the preset, skips
 * blocks beyond the global chunk distance, and works out a time step and an animation state. It
 * then updates a per-block animation controller and draws the model in one of two ways: through
 * the compat mesh renderer, which submits to the game's pipeline, or with its own shader in raw
 * OpenGL, which may be put off into a deferred queue. Per-block data is keyed by dimension and
 * packed position. Preset data is keyed by preset id. GL resources are freed only on the render
 * thread.
 */
package com.jaltevia.customs.fbxmoffler.render.block;

import com.jaltevia.customs.fbxmoffler.FBXMoffler;
import com.jaltevia.customs.fbxmoffler.animation.block.BlockAnimationController;
import com.jaltevia.customs.fbxmoffler.animation.block.BlockAnimationState;
import com.jaltevia.customs.fbxmoffler.animation.block.MmdBlockAnimationController;
import com.jaltevia.customs.fbxmoffler.block.LuminaDecoratorBlock;
import com.jaltevia.customs.fbxmoffler.block.entity.LuminaDecoratorBlockEntity;
import com.jaltevia.customs.fbxmoffler.core.FBXMesh;
import com.jaltevia.customs.fbxmoffler.core.FBXModel;
import com.jaltevia.customs.fbxmoffler.lod.LodRuntimeModelResolver;
import com.jaltevia.customs.fbxmoffler.mmd.MmdRuntimeBundle;
import com.jaltevia.customs.fbxmoffler.preset.ModelPresetConfig;
import com.jaltevia.customs.fbxmoffler.preset.PresetRenderGlobalSettingsStore;
import com.jaltevia.customs.fbxmoffler.preset.block.ActiveBlockPreset;
import com.jaltevia.customs.fbxmoffler.preset.block.BlockPresetConfig;
import com.jaltevia.customs.fbxmoffler.preset.block.BlockPresetManager;
import com.jaltevia.customs.fbxmoffler.render.DeferredRawGlRenderQueue;
import com.jaltevia.customs.fbxmoffler.render.GpuMesh;
import com.jaltevia.customs.fbxmoffler.render.GpuModel;
import com.jaltevia.customs.fbxmoffler.render.GpuModelCache;
import com.jaltevia.customs.fbxmoffler.render.GraphicsBackendDetector;
import com.jaltevia.customs.fbxmoffler.render.IrisShadowBridge;
import com.jaltevia.customs.fbxmoffler.render.MmdGpuModel;
import com.jaltevia.customs.fbxmoffler.render.ShaderManager;
import com.jaltevia.customs.fbxmoffler.render.ShaderpackCompatDetector;
import com.jaltevia.customs.fbxmoffler.render.ShaderpackCompatMeshRenderer;
import com.jaltevia.customs.fbxmoffler.render.blockrender.IrisRawGlSolidOverride;
import com.mojang.blaze3d.opengl.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL33;

/**
 * Block entity renderer whose RenderState carries the entity and partial tick from extraction to
 * submission; the constructor also publishes the instance for the static getter.
 */
public class LuminaDecoratorBlockEntityRenderer implements BlockEntityRenderer<LuminaDecoratorBlockEntity, LuminaDecoratorBlockEntityRenderer.RenderState> {
    /**
     * While false, meshes with blend mode 1 are drawn opaque with depth writes, the same as mode
     * 0.
     */
    private static volatile boolean ENABLE_ALPHA_BLEND = false;
    /**
     * Holds the most recently constructed renderer; getInstance returns null until the constructor
     * has run.
     */
    private static LuminaDecoratorBlockEntityRenderer INSTANCE;

    private final ShaderManager shaderManager = new ShaderManager();
    private final ShaderpackCompatMeshRenderer compatMeshRenderer = new ShaderpackCompatMeshRenderer();
    private final GpuModelCache gpuCache = new GpuModelCache();
    private final LodRuntimeModelResolver lodResolver = new LodRuntimeModelResolver();
    /**
     * Keyed by keyFor, so each placed block has its own animation timeline; releaseBlock removes
     * entries.
     */
    private final Map<String, BlockAnimationController> controllers = new ConcurrentHashMap<>();
    private final Map<String, MmdBlockAnimationController> mmdControllers = new ConcurrentHashMap<>();
    /**
     * Per-block GPU buffers for MMD vertices deformed on the CPU; these own GL resources and are
     * deleted when replaced, released or cleaned up.
     */
    private final Map<String, MmdGpuModel> mmdGpuCache = new ConcurrentHashMap<>();
    /**
     * Time of each block's previous frame, used to turn wall-clock time into an animation step.
     */
    private final Map<String, Long> lastFrameNanos = new ConcurrentHashMap<>();
    /**
     * Bounding-box size of each preset's base model, keyed by preset id and dropped by
     * evictPreset.
     */
    private final Map<String, Vector3f> modelSizeCache = new ConcurrentHashMap<>();
    /**
     * Preset ids already warned about bone overflow, so the warning is logged once per preset
     * until evictPreset or cleanup clears it.
     */
    private final Set<String> warnedBoneOverflowPresets = ConcurrentHashMap.newKeySet();

    public LuminaDecoratorBlockEntityRenderer(BlockEntityRendererProvider.Context ignoredCtx) {
        INSTANCE = this;
    }

    public static LuminaDecoratorBlockEntityRenderer getInstance() {
        return INSTANCE;
    }

    @Override
    public RenderState createRenderState() {
        return new RenderState();
    }

    @Override
    public void extractRenderState(LuminaDecoratorBlockEntity entity, RenderState state, float tickDelta,
                                   Vec3 cameraPos, ModelFeatureRenderer.CrumblingOverlay breakProgress) {
        // extractBase fills the base state, including lightCoords, which submit later passes on as
        // the light value.
        BlockEntityRenderState.extractBase(entity, state, breakProgress);
        state.entity = entity;
        state.tickDelta = tickDelta;
    }

    @Override
    public void submit(RenderState state, PoseStack matrices, SubmitNodeCollector vertexConsumers, CameraRenderState camera) {
        // A state extracted without an entity draws nothing.
        if (state.entity == null) return;
        LuminaDecoratorBlockEntity entity = state.entity;
        // The overlay is fixed to no-overlay, so every mesh is drawn without a tint.
        render(entity, state.tickDelta, matrices, vertexConsumers, state.lightCoords, OverlayTexture.NO_OVERLAY);
    }

    @SuppressWarnings("null")
    private void render(LuminaDecoratorBlockEntity entity, float partialTicks, PoseStack matrices,
                        SubmitNodeCollector vertexConsumers, int light, int overlay) {
        // A missing preset or model means the block draws nothing this frame.
        ActiveBlockPreset preset = BlockPresetManager.getInstance().getActivePreset(entity.getPresetId());
        if (preset == null) return;
        FBXModel model = preset.model();
        if (model == null) return;

        PresetRenderGlobalSettingsStore.Settings globalSettings = PresetRenderGlobalSettingsStore.getSettings();
        if (!isWithinGlobalChunkDistance(entity, globalSettings.maxDrawDistanceChunks)) {
            return;
        }

        // Vulkan or an active shader pack sends drawing through the compat renderer. Otherwise the
        // own shader must compile; if it is still not ready after a compile attempt, the frame is
        // skipped and compilation is tried again on the next frame.
        boolean compatPath = GraphicsBackendDetector.isVulkan() || ShaderpackCompatDetector.isShaderPackActive();
        boolean isMmd = preset.mmdRuntime() != null;
        if (!compatPath) {
            if (!shaderManager.isReady()) shaderManager.compile();
            if (!shaderManager.isReady()) return;
        }

        String controllerKey = keyFor(entity);
        long nowNanos = System.nanoTime();
        // On a block's first frame the default is now, so the step is zero. The clamp caps long
        // gaps: a 250 ms pause gives 0.25, which is clamped to 0.1 seconds, so the animation does
        // not jump ahead.
        long lastNanos = lastFrameNanos.getOrDefault(controllerKey, nowNanos);
        double deltaSeconds = (nowNanos - lastNanos) / 1_000_000_000.0;
        deltaSeconds = Mth.clamp(deltaSeconds, 0.0, 0.1);
        lastFrameNanos.put(controllerKey, nowNanos);

        // With a level, the strongest neighbouring signal, clamped to 0..15, is used. Without a
        // level, only the POWERED property is available, and it maps to 15 or 0.
        int redstonePower = 0;
        if (entity.getLevel() != null) {
            redstonePower = Mth.clamp(entity.getLevel().getBestNeighborSignal(entity.getBlockPos()), 0, 15);
        } else if (entity.getBlockState().getValue(LuminaDecoratorBlock.POWERED)) {
            redstonePower = 15;
        }
        BlockAnimationState state = BlockAnimationState.fromPowerLevel(redstonePower);

        if (isMmd) {
            MmdRuntimeBundle runtime = preset.mmdRuntime();
            MmdBlockAnimationController ctrl = mmdControllers.computeIfAbsent(
                    controllerKey, ignored -> new MmdBlockAnimationController());
            // The controller is updated before the pose is read, so skinning and deformation show
            // this frame's state.
            ctrl.update(runtime, preset.mmdStateAnimations(), preset.stateTransitions(), state, deltaSeconds);

            if (compatPath) {
                // Compat MMD drawing: the bone skin matrices are copied after the update, and the
                // LOD level is chosen by distance to the camera. The pose is pushed and popped so
                // the caller's stack is left unchanged.
                Matrix4f[] skinMatrices = captureSkinMatrices(model);
                LodRuntimeModelResolver.Resolved lod = lodResolver.resolve(
                        preset.id(), model, preset.config(), preset.folder(), distanceToCamera(entity));
                FBXModel drawModel = lod.model() == null ? model : lod.model();
                matrices.pushPose();
                applyBlockModelTransform(entity, matrices, preset, model);
                compatMeshRenderer.render(matrices, vertexConsumers, light, overlay,
                        preset.id(), drawModel.meshes, skinMatrices,
                        convertConfig(preset.config()), preset.folder());
                matrices.popPose();
                return;
            }

            // Shader MMD drawing deforms the vertices on the CPU and uploads them to this block's
            // dynamic buffers. The cached textured model is used only for its textures, blend
            // modes and render order.
            runtime.deformCurrentPose();
            FBXMesh[] frameMeshes = runtime.deformedMeshes();
            // With no deformed meshes there is nothing to upload or draw.
            if (frameMeshes == null || frameMeshes.length == 0) return;
            MmdGpuModel dynamic = getOrCreateMmdGpu(controllerKey, frameMeshes);
            GpuModel texturedModel = gpuCache.get(
                    mmdCacheKey(preset.id()),
                    model,
                    shaderManager,
                    convertConfig(preset.config()),
                    preset.folder());
            Matrix4f modelMatrix = buildModelMatrix(entity, matrices, preset, model);
            // A single identity bone matrix is passed because the vertices have already been
            // skinned on the CPU.
            drawWithShader(light, texturedModel, dynamic.meshes, new Matrix4f[]{new Matrix4f()}, modelMatrix);
            return;
        }

        FBXModel drawModel = model;
        BlockAnimationController ctrl = controllers.computeIfAbsent(controllerKey, ignored -> new BlockAnimationController());
        ctrl.update(model, preset.stateAnimations(), preset.stateTransitions(), state, deltaSeconds);
        Matrix4f[] skinMatrices = captureSkinMatrices(model);
        LodRuntimeModelResolver.Resolved lod = lodResolver.resolve(
                preset.id(), model, preset.config(), preset.folder(), distanceToCamera(entity));
        // The LOD model replaces only what is drawn. The transform still takes the base model, so
        // the size-relative translation is the same whichever LOD level is shown.
        if (lod.model() != null) {
            drawModel = lod.model();
        }

        // The compat path is also used when there are more bones than the shader supports. In that
        // fallback on the plain GL path, light is forced to 0xF000F0, which unpacks to block 240
        // and sky 240.
        boolean useCompatPath = compatPath || shouldUseCompatForBoneOverflow(skinMatrices, preset.id());
        int compatLight = (!compatPath && useCompatPath) ? 0xF000F0 : light;
        if (useCompatPath) {
            matrices.pushPose();
            applyBlockModelTransform(entity, matrices, preset, model);
            compatMeshRenderer.render(matrices, vertexConsumers, compatLight, overlay,
                    preset.id(), drawModel.meshes, skinMatrices,
                    convertConfig(preset.config()), preset.folder());
            matrices.popPose();
        } else {
            // The GPU cache is keyed by the LOD cache key, so each LOD level keeps its own
            // uploaded model.
            GpuModel texturedModel = gpuCache.get(lod.cacheKey(), drawModel, shaderManager,
                    convertConfig(preset.config()), preset.folder());
            Matrix4f modelMatrix = buildModelMatrix(entity, matrices, preset, model);
            drawWithShader(light, texturedModel, texturedModel.meshes, skinMatrices, modelMatrix);
        }
    }

    /**
     * Applies the block transform on a pushed pose, copies the result and pops it again. The copy
     * is needed because the pose matrix stays with the stack after the pop.
     */
    private Matrix4f buildModelMatrix(LuminaDecoratorBlockEntity entity, PoseStack matrices,
                                      ActiveBlockPreset preset, FBXModel model) {
        matrices.pushPose();
        applyBlockModelTransform(entity, matrices, preset, model);
        Matrix4f out = new Matrix4f(matrices.last().pose());
        matrices.popPose();
        return out;
    }

    /**
     * Transform order: move to the bottom centre of the block, turn by the facing direction, scale
     * evenly, correct a Z-up or X-up model to Y-up, apply the config's X, Y and Z rotations, and
     * finally translate by fractions of the model size. Example: translationY 0.5 on a model 2
     * units tall moves it 1 model unit, which is s blocks after scale s.
     */
    private void applyBlockModelTransform(LuminaDecoratorBlockEntity entity, PoseStack matrices,
                                          ActiveBlockPreset preset, FBXModel model) {
        matrices.translate(0.5f, 0.0f, 0.5f);
        Direction facing = entity.getBlockState().getValue(LuminaDecoratorBlock.FACING);
        matrices.mulPose(Axis.YP.rotationDegrees(-facing.toYRot()));

        float s = preset.config().effectiveScale();
        matrices.scale(s, s, s);

        switch (preset.config().upAxis) {
            case Z -> matrices.mulPose(Axis.XP.rotationDegrees(-90.0f));
            case X -> matrices.mulPose(Axis.ZP.rotationDegrees(90.0f));
            default -> { }
        }

        if (preset.config().rotationX != 0.0f) matrices.mulPose(Axis.XP.rotationDegrees(preset.config().rotationX));
        if (preset.config().rotationY != 0.0f) matrices.mulPose(Axis.YP.rotationDegrees(preset.config().rotationY));
        if (preset.config().rotationZ != 0.0f) matrices.mulPose(Axis.ZP.rotationDegrees(preset.config().rotationZ));

        // The size is computed once per preset from the base model and reused until evictPreset
        // removes it.
        Vector3f modelSize = modelSizeCache.computeIfAbsent(preset.id(), ignored -> computeModelSize(model));
        matrices.translate(
                preset.config().translationX * modelSize.x,
                preset.config().translationY * modelSize.y,
                preset.config().translationZ * modelSize.z);
    }

    @SuppressWarnings({"resource", "removal"})
    private void drawWithShader(int light, GpuModel texturedModel, GpuMesh[] drawMeshes, Matrix4f[] skinMatrices, Matrix4f modelMatrix) {
        // On the plain GL path outside the deferred queue, the draw is queued with
        // snapshots of the matrices; otherwise it runs right away inside the raw-GL scope.
        if (GraphicsBackendDetector.isVulkan()
                || ShaderpackCompatDetector.isShaderPackActive()
                || DeferredRawGlRenderQueue.isExecuting()) {
            // Try-with-resources closes the raw-GL override scope even if the draw throws.
            try (IrisRawGlSolidOverride.Scope ignored = enterPresetRawGlScope()) {
                drawWithShaderInternal(light, texturedModel, drawMeshes, skinMatrices, modelMatrix);
            }
            return;
        }

        // The queued lambda calls drawWithShader again with copies of the matrices. That call
        // draws only once the queue reports it is executing; outside the queue it would queue
        // itself again.
        final GpuModel textured = texturedModel;
        final GpuMesh[] meshes = drawMeshes;
        final Matrix4f modelSnapshot = new Matrix4f(modelMatrix);
        final Matrix4f[] skinSnapshot = copySkinMatrices(skinMatrices);
        DeferredRawGlRenderQueue.submit(() -> drawWithShader(light, textured, meshes, skinSnapshot, modelSnapshot));
    }

    private static IrisRawGlSolidOverride.Scope enterPresetRawGlScope() {
        return IrisRawGlSolidOverride.enter();
    }

    /**
     * Null or empty input gives a single identity matrix, and null entries become identity, so the
     * shader always gets at least one usable bone.
     */
    private static Matrix4f[] copySkinMatrices(Matrix4f[] source) {
        if (source == null || source.length == 0) {
            return new Matrix4f[]{new Matrix4f()};
        }
        Matrix4f[] copy = new Matrix4f[source.length];
        for (int i = 0; i < source.length; i++) {
            copy[i] = source[i] == null ? new Matrix4f() : new Matrix4f(source[i]);
        }
        return copy;
    }

    /**
     * Saves the GL state it changes, sets opaque depth-tested drawing with no culling, binds the
     * shader with camera, lighting and bone uniforms, draws each mesh in render order, then
     * restores everything it saved. The view-projection comes from the main camera, or from a copy
     * of the model-view matrix when there is no camera.
     */
    private void drawWithShaderInternal(int light, GpuModel texturedModel, GpuMesh[] drawMeshes,
                                        Matrix4f[] skinMatrices, Matrix4f modelMatrix) {
        Minecraft minecraft = Minecraft.getInstance();
        Matrix4f vp = minecraft != null && minecraft.gameRenderer != null && minecraft.gameRenderer.mainCamera() != null
                ? minecraft.gameRenderer.mainCamera().getViewRotationProjectionMatrix(new Matrix4f())
                : new Matrix4f(RenderSystem.getModelViewMatrixCopy());

        // Packed light keeps block light in the low 16 bits and sky light in the high 16. Example:
        // 0x00A00050 gives block 80 and sky 160, so lightLevel is 160/240, about 0.667.
        int blockLight = light & 0xFFFF;
        int skyLight = (light >> 16) & 0xFFFF;
        float lightLevel = Math.max(blockLight, skyLight) / 240.0f;

        RenderSystem.assertOnRenderThread();
        // State is captured before any change. Reading the texture and sampler bindings switches
        // the active unit, so the original active unit is set back right after.
        int prevProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        boolean depthTestWas = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean cullFaceWas = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        boolean blendWas = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean depthMaskWas = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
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
        GL13.glActiveTexture(prevActiveTexture);
        IrisRawGlSolidOverride.shouldPreserveEntityPipelineState();

        GlStateManager._depthMask(true);
        // Color mask bits: 1 red, 2 green, 4 blue, 8 alpha.
        GlStateManager._colorMask(15);
        GlStateManager._enableDepthTest();
        // Blending starts off here; each mesh then sets its own blend mode inside the draw loop.
        GlStateManager._disableBlend(0);
        GlStateManager._disableCull();

        shaderManager.bind();
        shaderManager.setModelMatrix(modelMatrix);
        shaderManager.setViewProjection(vp);
        // The normal matrix is the inverse transpose of the upper 3x3 of the model matrix, so
        // normals stay perpendicular to surfaces under scaling.
        Matrix3f normalMat = new Matrix3f(modelMatrix).invert().transpose();
        shaderManager.setNormalMatrix(normalMat);
        shaderManager.setBoneMatrices(skinMatrices);
        shaderManager.setTextureUnit(0);
        // Texturing is turned on when the model has any per-mesh textures; a mesh without its own
        // texture gets the default texture.
        shaderManager.setUseTexture(texturedModel.textures.length > 0);
        shaderManager.setToonTextureUnit(3);
        shaderManager.setUseToonTexture(false);
        shaderManager.setLightDir(-0.2f, -1.0f, -0.5f);
        shaderManager.setAmbient(0.4f, 0.4f, 0.4f);
        shaderManager.setLightLevel(lightLevel);
        shaderManager.setOverlayColor(0f, 0f, 0f, 0f);

        Minecraft mc = Minecraft.getInstance();
        Vec3 camPos = (mc != null && mc.gameRenderer != null && mc.gameRenderer.mainCamera() != null)
                ? mc.gameRenderer.mainCamera().position()
                : Vec3.ZERO;
        shaderManager.setCameraPos((float) camPos.x, (float) camPos.y, (float) camPos.z);

        // Push the current Iris shadow state into the shader before drawing.
        IrisShadowBridge.refresh();
        IrisShadowBridge.applyToShader(light);

        // The probe runs only when its budget allows, and the same flag guards the call after the
        // draw, so the before and after probes always come in pairs.
        boolean runProbeAroundDraw = IrisRawGlSolidOverride.consumeRenderStateProbePairBudget();
        if (runProbeAroundDraw) {
            IrisRawGlSolidOverride.probeIrisRenderState("before-draw-block-entity");
        }

        // Indices in the render order that are outside the mesh array are skipped rather than
        // drawn.
        int[] renderOrder = resolveRenderOrder(texturedModel, drawMeshes.length);
        for (int m : renderOrder) {
            if (m < 0 || m >= drawMeshes.length) {
                continue;
            }
            applyMaterialBlendMode(resolveBlendMode(texturedModel, m));
            // A texture id of 0 falls back to the model's default texture. The toon texture goes
            // on unit 3, which matches setToonTextureUnit(3); an id of 0 binds nothing there and
            // turns toon shading off for that mesh.
            int raw = texturedModel.textures.length > m ? texturedModel.textures[m] : 0;
            int texId = raw != 0 ? raw : texturedModel.defaultTexture;
            int toonId = texturedModel.toonTextures.length > m ? texturedModel.toonTextures[m] : 0;
            bindRawTexture2d(GL13.GL_TEXTURE3, toonId);
            shaderManager.setUseToonTexture(toonId != 0);
            bindRawTexture2d(GL13.GL_TEXTURE0, texId);
            drawMeshes[m].draw();
        }

        if (runProbeAroundDraw) {
            IrisRawGlSolidOverride.probeIrisRenderState("after-draw-block-entity");
        }

        // Restores the program, blend equation and blend function, then the state toggles and
        // masks, and last the texture units. Depth test is disabled again only if it was off
        // before, since setup turned it on.
        shaderManager.unbind();
        GlStateManager._glUseProgram(prevProgram);
        GL20.glBlendEquationSeparate(prevBlendEquationRgb, prevBlendEquationAlpha);
        GL14.glBlendFuncSeparate(prevBlendSrcRgb, prevBlendDstRgb, prevBlendSrcAlpha, prevBlendDstAlpha);
        if (!depthTestWas) {
            GlStateManager._disableDepthTest();
        }
        if (cullFaceWas) {
            GlStateManager._enableCull();
        } else {
            GlStateManager._disableCull();
        }
        if (blendWas) {
            GlStateManager._enableBlend(0);
        } else {
            GlStateManager._disableBlend(0);
        }
        GlStateManager._depthMask(depthMaskWas);
        // Rebuilds the saved colour-mask bytes as a bitmask; red, green and blue on with alpha off
        // gives 1|2|4 = 7.
        GlStateManager._colorMask(
                (prevColorMask.get(0) != 0 ? 1 : 0)
                        | (prevColorMask.get(1) != 0 ? 2 : 0)
                        | (prevColorMask.get(2) != 0 ? 4 : 0)
                        | (prevColorMask.get(3) != 0 ? 8 : 0));
        restoreRawTextureBindings(prevActiveTexture, prevTexture0, prevSampler0, prevTexture3, prevSampler3);
    }

    /** Binds a 2D texture to the given unit and clears that unit's sampler object. */
    private static void bindRawTexture2d(int textureUnit, int textureId) {
        GL13.glActiveTexture(textureUnit);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
        // The sampler slot is the unit's offset from GL_TEXTURE0, so GL_TEXTURE3 binds sampler
        // slot 3.
        GL33.glBindSampler(textureUnit - GL13.GL_TEXTURE0, 0);
    }

    /**
     * Leaves the given unit active; callers must put the active unit back themselves.
     */
    private static int rawTextureBinding(int textureUnit) {
        GL13.glActiveTexture(textureUnit);
        return GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
    }

    private static int rawSamplerBinding(int textureUnit) {
        GL13.glActiveTexture(textureUnit);
        return GL11.glGetInteger(GL33.GL_SAMPLER_BINDING);
    }

    /**
     * Units 0 and 3 are restored first and the saved active unit last, so that unit is the one
     * left active.
     */
    private static void restoreRawTextureBindings(int activeTexture, int texture0, int sampler0,
                                                  int texture3, int sampler3) {
        restoreRawTextureUnit(GL13.GL_TEXTURE0, texture0, sampler0);
        restoreRawTextureUnit(GL13.GL_TEXTURE3, texture3, sampler3);
        GL13.glActiveTexture(activeTexture);
    }

    private static void restoreRawTextureUnit(int textureUnit, int textureId, int samplerId) {
        GL13.glActiveTexture(textureUnit);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
        GL33.glBindSampler(textureUnit - GL13.GL_TEXTURE0, samplerId);
    }

    /**
     * Each bone's skin matrix is copied, so later controller updates do not change this snapshot.
     * A model without bones yields a single identity matrix.
     */
    private static Matrix4f[] captureSkinMatrices(FBXModel model) {
        Matrix4f[] skinMatrices = new Matrix4f[model != null && model.bones != null ? model.bones.length : 0];
        for (int i = 0; i < skinMatrices.length; i++) {
            skinMatrices[i] = new Matrix4f(model.bones[i].skinMatrix);
        }
        return skinMatrices.length == 0 ? new Matrix4f[]{new Matrix4f()} : skinMatrices;
    }

    /**
     * The model's render order is used only when its length equals the mesh count; otherwise
     * identity order is used. Example: 3 meshes with a stored order of length 2 gives [0, 1, 2].
     * The stored array is returned as is, not copied.
     */
    private static int[] resolveRenderOrder(GpuModel model, int meshCount) {
        if (model == null || meshCount <= 0) return new int[0];
        int[] order = model.renderOrder;
        if (order != null && order.length == meshCount) return order;
        int[] identity = new int[meshCount];
        for (int i = 0; i < meshCount; i++) identity[i] = i;
        return identity;
    }

    /**
     * Only modes 1 and 2 pass through. Any other value, a missing array or an index past its end
     * gives 0, which is opaque.
     */
    private static int resolveBlendMode(GpuModel model, int meshIndex) {
        if (model == null || meshIndex < 0) return 0;
        int[] modes = model.blendModes;
        if (modes == null || meshIndex >= modes.length) return 0;
        int mode = modes[meshIndex];
        return (mode == 1 || mode == 2)
                ? mode
                : 0;
    }

    // Blend modes: 2 additive, 1 alpha, anything else opaque.
    private static void applyMaterialBlendMode(int blendMode) {
        // Additive: source colour weighted by its alpha is added to the destination. Depth writes
        // are off, so the glow does not hide meshes drawn after it.
        if (blendMode == 2) {
            GlStateManager._enableBlend(0);
            GL14.glBlendEquation(GL14.GL_FUNC_ADD);
            GL14.glBlendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ONE, GL11.GL_ONE);
            GlStateManager._depthMask(false);
        } else if (blendMode == 1) {
            // With alpha blending turned off, mode 1 takes the same opaque state as mode 0.
            if (!ENABLE_ALPHA_BLEND) {
                GlStateManager._disableBlend(0);
                GlStateManager._depthMask(true);
                return;
            }
            GlStateManager._enableBlend(0);
            GL14.glBlendEquation(GL14.GL_FUNC_ADD);
            GL14.glBlendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA,
                    GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
            GlStateManager._depthMask(false);
        } else {
            GlStateManager._disableBlend(0);
            GlStateManager._depthMask(true);
        }
    }

    /**
     * Distance from the camera to the block's centre, used to pick the LOD level; with no entity
     * or no camera it is 0.
     */
    private static float distanceToCamera(LuminaDecoratorBlockEntity entity) {
        if (entity == null) return 0.0f;
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.gameRenderer == null || mc.gameRenderer.mainCamera() == null) return 0.0f;
        Vec3 cam = mc.gameRenderer.mainCamera().position();
        BlockPos pos = entity.getBlockPos();
        double cx = pos.getX() + 0.5;
        double cy = pos.getY() + 0.5;
        double cz = pos.getZ() + 0.5;
        return (float) cam.distanceTo(new Vec3(cx, cy, cz));
    }

    /**
     * Culls by chunk: both the X and Z chunk offsets must be within the limit, which forms a
     * square. The limit is at least 1. Example: camera at x = -1 is in chunk -1, and a block at x
     * = 40 is in chunk 2, so dx is 3; with a limit of 2 the block is not drawn. No player means
     * the block is always drawn; a null entity never is.
     */
    private static boolean isWithinGlobalChunkDistance(LuminaDecoratorBlockEntity entity, int maxDrawDistanceChunks) {
        if (entity == null) return false;
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.player == null) return true;
        Vec3 cameraPos = mc.gameRenderer != null && mc.gameRenderer.mainCamera() != null
                ? mc.gameRenderer.mainCamera().position()
                : mc.player.position();
        BlockPos pos = entity.getBlockPos();

        int camChunkX = Mth.floor(cameraPos.x) >> 4;
        int camChunkZ = Mth.floor(cameraPos.z) >> 4;
        int targetChunkX = pos.getX() >> 4;
        int targetChunkZ = pos.getZ() >> 4;
        int dx = Math.abs(targetChunkX - camChunkX);
        int dz = Math.abs(targetChunkZ - camChunkZ);
        int limit = Math.max(1, maxDrawDistanceChunks);
        return dx <= limit && dz <= limit;
    }

    /**
     * The map entries are removed on any thread. GPU and LOD eviction run only on the render
     * thread, so other threads queue a fenced re-call, which repeats the map removals with no
     * further effect.
     */
    public void evictPreset(String presetId) {
        modelSizeCache.remove(presetId);
        warnedBoneOverflowPresets.remove(presetId);
        if (!RenderSystem.isOnRenderThread()) {
            RenderSystem.queueFencedTask(() -> evictPreset(presetId));
            return;
        }
        gpuCache.evict(presetId);
        gpuCache.evict(mmdCacheKey(presetId));
        lodResolver.evictPreset(presetId);
    }

    /**
     * Drops what render keeps for one placed block: its controllers, frame time and MMD buffers.
     * Called on the client thread when the block is broken or its chunk unloads.
     */
    public void releaseBlock(LuminaDecoratorBlockEntity entity) {
        String key = keyFor(entity);
        controllers.remove(key);
        mmdControllers.remove(key);
        lastFrameNanos.remove(key);
        MmdGpuModel gpu = mmdGpuCache.remove(key);
        // The dynamic MMD model owns GL buffers, so it is deleted as well as being removed from
        // the map.
        if (gpu != null) gpu.delete();
    }

    /**
     * Runs only on the render thread, queueing itself otherwise. It deletes the shader, the
     * dynamic MMD buffers and all cached GPU models, and clears the LOD data.
     */
    public void cleanup() {
        if (!RenderSystem.isOnRenderThread()) {
            RenderSystem.queueFencedTask(this::cleanup);
            return;
        }
        warnedBoneOverflowPresets.clear();
        mmdGpuCache.values().forEach(MmdGpuModel::delete);
        mmdGpuCache.clear();
        shaderManager.delete();
        compatMeshRenderer.cleanup();
        gpuCache.deleteAll();
        lodResolver.clear();
    }

    /**
     * The dimension string plus the packed block position, so blocks at the same coordinates in
     * different dimensions get different keys. Without a level the dimension part is "unknown".
     */
    private static String keyFor(LuminaDecoratorBlockEntity entity) {
        String dim = entity.getLevel() == null ? "unknown" : entity.getLevel().dimension().toString();
        BlockPos p = entity.getBlockPos();
        return dim + ":" + p.asLong();
    }

    /**
     * Axis-aligned extent over every mesh's x, y, z triples; a trailing partial triple is ignored.
     * Example: x values from -0.5 to 1.5 give a width of 2.0.
     */
    private static Vector3f computeModelSize(FBXModel model) {
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float minZ = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        float maxZ = Float.NEGATIVE_INFINITY;
        for (FBXMesh mesh : model.meshes) {
            float[] v = mesh.vertices;
            for (int i = 0; i + 2 < v.length; i += 3) {
                float x = v[i], y = v[i + 1], z = v[i + 2];
                if (x < minX) minX = x;
                if (y < minY) minY = y;
                if (z < minZ) minZ = z;
                if (x > maxX) maxX = x;
                if (y > maxY) maxY = y;
                if (z > maxZ) maxZ = z;
            }
        }
        // minX is still infinite only when no vertex was read; that case returns unit size.
        if (!Float.isFinite(minX)) return new Vector3f(1.0f, 1.0f, 1.0f);
        // Each axis is at least 0.0001, so a flat model still has a nonzero size to scale
        // translations by.
        float sx = Math.max(0.0001f, maxX - minX);
        float sy = Math.max(0.0001f, maxY - minY);
        float sz = Math.max(0.0001f, maxZ - minZ);
        return new Vector3f(sx, sy, sz);
    }

    /**
     * Builds a new config on each call, copying only the model file, the texture file and the
     * texture overrides. The overrides go into a new LinkedHashMap, which is empty when the source
     * map is null.
     */
    private static ModelPresetConfig convertConfig(BlockPresetConfig src) {
        ModelPresetConfig out = new ModelPresetConfig();
        out.modelFile = src.modelFile;
        out.textureFile = src.textureFile;
        out.textureOverrides = src.textureOverrides == null ? new LinkedHashMap<>() : new LinkedHashMap<>(src.textureOverrides);
        return out;
    }

    /**
     * A cached model with the same mesh count is updated in place. If update throws
     * IllegalArgumentException, or the mesh count differs, the old buffers are deleted and the
     * meshes are uploaded fresh under the same key.
     */
    private MmdGpuModel getOrCreateMmdGpu(String key, FBXMesh[] frameMeshes) {
        MmdGpuModel cached = mmdGpuCache.get(key);
        if (cached != null && cached.meshes.length == frameMeshes.length) {
            try {
                cached.update(frameMeshes);
                return cached;
            } catch (IllegalArgumentException ex) {
                cached.delete();
                MmdGpuModel created = MmdGpuModel.upload(frameMeshes);
                mmdGpuCache.put(key, created);
                return created;
            }
        }
        if (cached != null) cached.delete();
        MmdGpuModel created = MmdGpuModel.upload(frameMeshes);
        mmdGpuCache.put(key, created);
        return created;
    }

    /**
     * The suffix keeps the MMD textured model apart from cache entries keyed by the plain preset
     * id; a null or blank id uses a placeholder name.
     */
    private static String mmdCacheKey(String presetId) {
        String base = presetId == null || presetId.isBlank() ? "__unknown_block__" : presetId;
        return base + "|mmd_dynamic";
    }

    /**
     * Returns true only when the shader reports a positive bone limit and the model has more bones
     * than that. Example: a limit of 128 and 200 bones gives true, with a warning logged the first
     * time for that preset.
     */
    private boolean shouldUseCompatForBoneOverflow(Matrix4f[] skinMatrices, String presetId) {
        if (skinMatrices == null || skinMatrices.length == 0) return false;
        int maxBones = shaderManager.getMaxBones();
        if (maxBones <= 0 || skinMatrices.length <= maxBones) return false;
        String warnKey = presetId == null || presetId.isBlank() ? "__unknown_block__" : presetId;
        if (warnedBoneOverflowPresets.add(warnKey)) {
            FBXMoffler.LOGGER.warn("[FBXMoffler] Block preset '{}' uses {} bones but shader supports {}. Falling back to CPU skinning path to keep deformation correct.",
                    warnKey, skinMatrices.length, maxBones);
        }
        return true;
    }

    /**
     * Carries the block entity and partial tick from extractRenderState to submit, alongside the
     * base fields such as lightCoords.
     */
    public static final class RenderState extends BlockEntityRenderState {
        private LuminaDecoratorBlockEntity entity;
        private float tickDelta;
    }
}
