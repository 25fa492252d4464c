package com.jaltevia.customs.fbxmoffler.render;

import com.jaltevia.customs.fbxmoffler.FBXMoffler;
import com.jaltevia.customs.fbxmoffler.core.FBXMesh;
import com.jaltevia.customs.fbxmoffler.mmd.MmdRuntimeBundle;
import com.jaltevia.customs.fbxmoffler.preset.ActivePreset;
import com.jaltevia.customs.fbxmoffler.render.blockrender.IrisRawGlSolidOverride;
import com.mojang.blaze3d.opengl.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;

public final class FBXPlayerRenderer {

    /** プレイヤー描画のMMDカスタムシェーダー経路（既定ON）。MMDランタイムを持つプレイヤーでのみ適用。 */
    public static volatile boolean USE_MMD_CUSTOM_PLAYER_SHADER = true;

    /**
     * This is the fallback program used when neither the MMD nor the Iris path draws.
     */
    private final ShaderManager shaderManager = new ShaderManager();
    /** MMDカスタムシェーダーのProgram（compile() は遅延）。 */
    private final MmdShaderManager mmdShaderManager = new MmdShaderManager();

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
}
