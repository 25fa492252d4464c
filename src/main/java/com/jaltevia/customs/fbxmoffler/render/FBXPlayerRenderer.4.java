package com.jaltevia.customs.fbxmoffler.render;

import com.jaltevia.customs.fbxmoffler.FBXMoffler;
import com.jaltevia.customs.fbxmoffler.core.Bone;
import com.jaltevia.customs.fbxmoffler.core.FBXMesh;
import com.jaltevia.customs.fbxmoffler.core.FBXModel;
import com.jaltevia.customs.fbxmoffler.mmd.MmdRuntimeBundle;
import com.jaltevia.customs.fbxmoffler.mmd.PMDModel;
import com.jaltevia.customs.fbxmoffler.mmd.PMXModel;
import com.jaltevia.customs.fbxmoffler.preset.ActivePreset;
import com.jaltevia.customs.fbxmoffler.render.blockrender.IrisRawGlSolidOverride;
import com.mojang.blaze3d.opengl.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL33;

public final class FBXPlayerRenderer {
    /**
     * Shared one-entry identity palette returned for models without bones; it is handed to many
     * callers, so nobody may write into it.
     */
    private static final Matrix4f[] IDENTITY_BONE_PALETTE = {new Matrix4f().identity()};
    private static final Matrix4f FALLBACK_BONE_MATRIX = new Matrix4f().identity();
    /**
     * Weak keys let an entry vanish once its model is unreachable. The arrays hold each bone's
     * live skinMatrix objects, not copies, so they always show the current pose.
     */
    private static final Map<FBXModel, Matrix4f[]> SKIN_MATRIX_REF_CACHE = Collections.synchronizedMap(new WeakHashMap<>());
    private final MmdShaderManager mmdShaderManager = new MmdShaderManager();
    private final CompatTransformFeedbackSkinner srGlTfSkinner = new CompatTransformFeedbackSkinner();
    private final Map<String, PlayerMmdMaterialState> playerMmdMaterialStates = new ConcurrentHashMap<>();
    private volatile boolean warnedSrGlTfFallback = false;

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
}
