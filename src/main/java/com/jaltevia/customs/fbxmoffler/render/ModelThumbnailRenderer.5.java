package com.jaltevia.customs.fbxmoffler.render;

import com.jaltevia.customs.fbxmoffler.FBXMoffler;
import com.jaltevia.customs.fbxmoffler.core.FBXMesh;
import com.jaltevia.customs.fbxmoffler.core.FBXModel;
import com.jaltevia.customs.fbxmoffler.preset.ModelPresetConfig;
import com.mojang.blaze3d.opengl.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;

/**
 * Draws model thumbnails with either a standard or an MMD shader pass. Textures come from the
 * runtime GPU model first, then from per-material paths.
 */
public final class ModelThumbnailRenderer {

    /**
     * Maps material index to image and path. close() releases only the images in owned and
     * swallows per-image failures, so one failing close does not stop the rest.
     */
    private static final class TextureSet {
        final Map<Integer, NativeImage> byMaterial = new HashMap<>();
        final Map<Integer, Path> pathByMaterial = new HashMap<>();
        final List<NativeImage> owned = new ArrayList<>();

        void close() {
            for (NativeImage image : owned) {
                try {
                    image.close();
                } catch (Exception ignored) {
                }
            }
            owned.clear();
            byMaterial.clear();
            pathByMaterial.clear();
        }
    }

    /**
     * The defaults give white diffuse and ambient, no specular, a power of 16 and no outline.
     * These are the same values the pass uses when no material is mapped.
     */
    private static final class MmdMaterialState {
        float diffuseR = 1.0f;
        float diffuseG = 1.0f;
        float diffuseB = 1.0f;
        float diffuseA = 1.0f;
        float ambientR = 1.0f;
        float ambientG = 1.0f;
        float ambientB = 1.0f;
        float specularR = 0.0f;
        float specularG = 0.0f;
        float specularB = 0.0f;
        float specularPower = 16.0f;
        int sphereMode = 0;
        NativeImage toonTexture = null;
        NativeImage sphereTexture = null;
        Path toonTexturePath = null;
        Path sphereTexturePath = null;
        int blendMode = 0;
        boolean twoSided = false;
        boolean outlineEnabled = false;
        boolean trianglePrimitive = true;
        float edgeR = 0.0f;
        float edgeG = 0.0f;
        float edgeB = 0.0f;
        float edgeA = 1.0f;
        float edgeWidth = 0.0f;
    }

    private static final class MmdMaterialSet {
        final Map<Integer, MmdMaterialState> byMaterial = new HashMap<>();
        final List<NativeImage> owned = new ArrayList<>();

        /**
         * Returns null for an unmapped index; callers treat null as default material values.
         */
        MmdMaterialState stateForMaterial(int materialIndex) {
            return byMaterial.get(materialIndex);
        }

        void close() {
            for (NativeImage image : owned) {
                try {
                    image.close();
                } catch (Exception ignored) {
                }
            }
            owned.clear();
            byMaterial.clear();
        }
    }

    /**
     * Returns false when the shader fails to compile, otherwise true only if at least one mesh was
     * drawn. Null, out-of-range or non-uploaded meshes are skipped. The shader is created per call
     * and deleted in finally, even on an early return or exception.
     */
    private static boolean drawThumbnailStandardPass(FBXMesh[] sourceMeshes,
                                                     GpuMesh[] drawMeshes,
                                                     GpuModel runtimeGpuTextures,
                                                     TextureSet textureSet,
                                                     Matrix4f modelMatrix,
                                                     Matrix4f viewProjection,
                                                     Matrix3f normalMatrix,
                                                     Matrix4f[] skinMatrices,
                                                     Map<Path, Integer> textureCache,
                                                     Set<Integer> uploadedTextures) {
        ShaderManager shader = new ShaderManager();
        try {
            shader.compile();
            if (!shader.isReady()) {
                return false;
            }

            shader.bind();
            shader.setModelMatrix(modelMatrix);
            shader.setViewProjection(viewProjection);
            shader.setNormalMatrix(normalMatrix);
            shader.setBoneMatrices(skinMatrices);
            shader.setTextureUnit(0);
            shader.setToonTextureUnit(3);
            shader.setLightDir(-0.2f, -1.0f, -0.5f);
            shader.setAmbient(0.4f, 0.4f, 0.4f);
            shader.setLightLevel(1.0f);
            shader.setOverlayColor(0f, 0f, 0f, 0f);
            shader.setCameraPos(0.0f, 0.0f, 0.0f);
            // Must run after shader.bind(), because it writes into whatever program is current.
            applyFixedDayUniformsForCurrentProgram();

            int[] order = resolveRuntimeRenderOrder(runtimeGpuTextures, sourceMeshes.length);
            boolean useRuntimeTextureFlag = runtimeGpuTextures != null && runtimeGpuTextures.textures.length > 0;
            shader.setUseTexture(useRuntimeTextureFlag);
            boolean drewAny = false;

            for (int meshIndex : order) {
                if (meshIndex < 0 || meshIndex >= sourceMeshes.length) continue;
                FBXMesh sourceMesh = sourceMeshes[meshIndex];
                GpuMesh drawMesh = meshIndex < drawMeshes.length ? drawMeshes[meshIndex] : null;
                if (sourceMesh == null || drawMesh == null || !drawMesh.isUploaded()) continue;

                int texId = resolveRuntimeTextureId(runtimeGpuTextures, meshIndex);
                int toonTexId = resolveRuntimeToonTextureId(runtimeGpuTextures, meshIndex);
                // A texture id of 0 means the runtime model had neither a per-mesh nor a default
                // texture. The material's path is then uploaded through the shared cache, and the
                // texture flag follows whether that upload produced an id.
                if (texId == 0) {
                    Path materialTexture = textureSet.pathByMaterial.get(sourceMesh.materialIndex);
                    texId = uploadTextureCached(materialTexture, textureCache, uploadedTextures);
                    shader.setUseTexture(texId != 0);
                } else {
                    shader.setUseTexture(useRuntimeTextureFlag);
                }
                GlStateManager._activeTexture(GL13.GL_TEXTURE0);
                GlStateManager._bindTexture(texId);
                GlStateManager._activeTexture(GL13.GL_TEXTURE3);
                GlStateManager._bindTexture(toonTexId);
                // Unit 0 is made active again so later binds go to the base texture unit. Units 0
                // and 3 must match setTextureUnit and setToonTextureUnit.
                GlStateManager._activeTexture(GL13.GL_TEXTURE0);
                int toonTextureId = toonTexId;
                shader.setUseToonTexture(toonTextureId != 0);
                // Modes 1 and 2 blend and turn off depth writes; anything else draws opaque.
                int blendMode = resolveRuntimeBlendMode(runtimeGpuTextures, meshIndex);
                applyThumbnailBlendMode(blendMode);

                drawMesh.draw();
                drewAny = true;
            }

            shader.unbind();
            return drewAny;
        } finally {
            try {
                shader.delete();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Same contract as the standard pass. Before the loop every material uniform is reset to a
     * neutral value, so a mesh without runtime or mapped state starts from known values.
     */
    private static boolean drawThumbnailMmdPass(FBXMesh[] sourceMeshes,
                                                GpuMesh[] drawMeshes,
                                                GpuModel runtimeGpuTextures,
                                                TextureSet textureSet,
                                                PlayerMmdMaterialState runtimeMaterialState,
                                                MmdMaterialSet mmd,
                                                Matrix4f modelMatrix,
                                                Matrix4f viewProjection,
                                                Matrix3f normalMatrix,
                                                Matrix4f[] skinMatrices,
                                                Map<Path, Integer> textureCache,
                                                Set<Integer> uploadedTextures) {
        MmdShaderManager shader = new MmdShaderManager();
        try {
            shader.compile();
            if (!shader.isReady()) {
                return false;
            }

            shader.bind();
            shader.setModelMatrix(modelMatrix);
            shader.setViewProjection(viewProjection);
            shader.setNormalMatrix(normalMatrix);
            shader.setBoneMatrices(skinMatrices);

            shader.setTextureUnit(0);
            shader.setToonTextureUnit(3);
            shader.setSphereTextureUnit(4);
            boolean useRuntimeTextureFlag = runtimeGpuTextures != null && runtimeGpuTextures.textures.length > 0;
            shader.setUseTexture(useRuntimeTextureFlag);
            shader.setUseToonTexture(false);
            shader.setUseSphereTexture(false);
            shader.setSphereMode(0);
            shader.setTextureFactors(null, null);
            shader.setToonFactors(null, null);
            shader.setSphereFactors(null, null);
            shader.setMaterialFactors(null, null);
            shader.setMaterialProperties(null, null, null, 16.0f);
            shader.setOutlinePass(false);
            shader.setOutlineColor(0f, 0f, 0f, 1f);
            shader.setOutlineWidth(0f);

            shader.setLightDir(-0.2f, -1.0f, -0.5f);
            shader.setAmbient(0.4f, 0.4f, 0.4f);
            shader.setLightLevel(1.0f);
            shader.setOverlayColor(0f, 0f, 0f, 0f);
            shader.setCameraPos(0.0f, 0.0f, 0.0f);
            applyFixedDayUniformsForCurrentProgram();

            int[] order = resolveRuntimeRenderOrder(runtimeGpuTextures, sourceMeshes.length);
            boolean drewAny = false;

            for (int meshIndex : order) {
                if (meshIndex < 0 || meshIndex >= sourceMeshes.length) continue;
                FBXMesh sourceMesh = sourceMeshes[meshIndex];
                GpuMesh drawMesh = meshIndex < drawMeshes.length ? drawMeshes[meshIndex] : null;
                if (sourceMesh == null || drawMesh == null || !drawMesh.isUploaded()) continue;

                int materialIndex = sourceMesh.materialIndex;
                MmdMaterialState mappedMaterial = mmd == null ? null : mmd.stateForMaterial(materialIndex);
                int sphereMode = 0;
                int sphereTex = 0;
                int factorOffset = 0;
                int diffuseOffset = 0;
                int specularOffset = 0;
                int ambientOffset = 0;
                int edgeColorOffset = 0;
                boolean twoSided;
                boolean outlineAllowed;
                float edgeWidth;

                int texId = resolveRuntimeTextureId(runtimeGpuTextures, meshIndex);
                int toonTex = resolveRuntimeToonTextureId(runtimeGpuTextures, meshIndex);

                if (texId == 0) {
                    Path materialTexture = textureSet.pathByMaterial.get(materialIndex);
                    texId = uploadTextureCached(materialTexture, textureCache, uploadedTextures);
                    shader.setUseTexture(texId != 0);
                } else {
                    shader.setUseTexture(useRuntimeTextureFlag);
                }
                float reflection;
                // Runtime material state takes precedence over the mapped MMD material for every
                // property except the toon texture.
                if (runtimeMaterialState != null) {
                    sphereMode = runtimeMaterialState.sphereModeForMaterial(materialIndex);
                    sphereTex = runtimeMaterialState.sphereTextureForMaterial(materialIndex);
                    factorOffset = runtimeMaterialState.factorOffsetForMaterial(materialIndex);
                    diffuseOffset = runtimeMaterialState.diffuseOffsetForMaterial(materialIndex);
                    specularOffset = runtimeMaterialState.rgb3OffsetForMaterial(materialIndex);
                    ambientOffset = runtimeMaterialState.rgb3OffsetForMaterial(materialIndex);
                    edgeColorOffset = runtimeMaterialState.edgeOffsetForMaterial(materialIndex);
                    reflection = runtimeMaterialState.reflectionForMaterial(materialIndex);
                    twoSided = runtimeMaterialState.twoSidedForMaterial(materialIndex);
                    outlineAllowed = runtimeMaterialState.outlineEnabledForMaterial(materialIndex)
                            && runtimeMaterialState.isTrianglePrimitiveForMaterial(materialIndex);
                    edgeWidth = runtimeMaterialState.outlineWidthForMaterial(materialIndex);
                } else {
                    sphereMode = mappedMaterial == null ? 0 : sanitizeSphereMode(mappedMaterial.sphereMode);
                    sphereTex = mappedMaterial == null ? 0 : uploadTextureCached(mappedMaterial.sphereTexturePath, textureCache, uploadedTextures);
                    twoSided = mappedMaterial != null && mappedMaterial.twoSided;
                    outlineAllowed = mappedMaterial != null && mappedMaterial.outlineEnabled && mappedMaterial.trianglePrimitive;
                    edgeWidth = mappedMaterial == null ? 0.0f : mappedMaterial.edgeWidth;
                    reflection = materialReflection(mappedMaterial);
                }

                // The mapped toon path is a fallback in both branches, used only when the runtime
                // model gave no toon texture.
                if (toonTex == 0 && mappedMaterial != null) {
                    toonTex = uploadTextureCached(mappedMaterial.toonTexturePath, textureCache, uploadedTextures);
                }
                GlStateManager._activeTexture(GL13.GL_TEXTURE0);
                GlStateManager._bindTexture(texId);
                GlStateManager._activeTexture(GL13.GL_TEXTURE3);
                GlStateManager._bindTexture(toonTex);
                GlStateManager._activeTexture(GL13.GL_TEXTURE4);
                GlStateManager._bindTexture(sphereTex);
                GlStateManager._activeTexture(GL13.GL_TEXTURE0);

                if (twoSided) {
                    GlStateManager._disableCull();
                } else {
                    GlStateManager._enableCull();
                    GL11.glCullFace(GL11.GL_BACK);
                }

                // This pass draws every mesh with blending off and depth writes on; runtime blend
                // modes are only applied in the standard pass.
                GlStateManager._disableBlend(0);
                GlStateManager._depthMask(true);

                shader.setUseToonTexture(toonTex != 0);
                // A sphere texture is used only when both a texture and a positive mode exist. The
                // mode sent is 0 whenever no sphere texture is bound.
                shader.setUseSphereTexture(sphereTex != 0 && sphereMode > 0);
                shader.setSphereMode(sphereTex != 0 ? sphereMode : 0);
                if (runtimeMaterialState != null) {
                    runtimeMaterialState.logSphereUseIfNeeded(materialIndex, sphereMode, sphereTex);
                    shader.setTextureFactors(runtimeMaterialState.textureMul, factorOffset,
                            runtimeMaterialState.textureAdd, factorOffset);
                    shader.setToonFactors(runtimeMaterialState.toonMul, factorOffset,
                            runtimeMaterialState.toonAdd, factorOffset);
                    shader.setSphereFactors(runtimeMaterialState.sphereMul, factorOffset,
                            runtimeMaterialState.sphereAdd, factorOffset);
                    shader.setMaterialFactors(runtimeMaterialState.materialMul, factorOffset,
                            runtimeMaterialState.materialAdd, factorOffset);
                    shader.setMaterialProperties(runtimeMaterialState.baseDiffuse, diffuseOffset,
                            runtimeMaterialState.baseSpecular, specularOffset,
                            runtimeMaterialState.baseAmbient, ambientOffset,
                            reflection);
                } else {
                    shader.setTextureFactors(null, null);
                    shader.setToonFactors(null, null);
                    shader.setSphereFactors(null, null);
                    shader.setMaterialFactors(null, null);
                    shader.setMaterialProperties(materialDiffuse(mappedMaterial),
                            materialSpecular(mappedMaterial),
                            materialAmbient(mappedMaterial),
                            reflection);
                }
                shader.setOutlinePass(false);
                shader.setOutlineWidth(0f);

                drawMesh.draw();
                drewAny = true;

                // Outline pass: cull front faces so only the expanded back shell is visible
                if (outlineAllowed && edgeWidth > 0.0f) {
                    shader.setOutlinePass(true);
                    if (runtimeMaterialState != null) {
                        shader.setOutlineColor(runtimeMaterialState.edgeColor, edgeColorOffset);
                    } else {
                        float eR = mappedMaterial == null ? 0.0f : mappedMaterial.edgeR;
                        float eG = mappedMaterial == null ? 0.0f : mappedMaterial.edgeG;
                        float eB = mappedMaterial == null ? 0.0f : mappedMaterial.edgeB;
                        float eA = mappedMaterial == null ? 1.0f : mappedMaterial.edgeA;
                        shader.setOutlineColor(eR, eG, eB, eA);
                    }
                    shader.setOutlineWidth(edgeWidth);
                    // The outline shell is drawn with every texture off, so only the outline
                    // colour shows.
                    shader.setUseTexture(false);
                    shader.setUseToonTexture(false);
                    shader.setUseSphereTexture(false);
                    shader.setSphereMode(0);
                    GlStateManager._enableCull();
                    GL11.glCullFace(GL11.GL_FRONT);
                    // The shell is drawn without writing depth. Afterwards depth writes, texture
                    // flags and culling are put back to this mesh's values.
                    GlStateManager._depthMask(false);
                    drawMesh.draw();
                    GlStateManager._depthMask(true);
                    shader.setOutlinePass(false);
                    shader.setOutlineWidth(0f);
                    shader.setUseTexture(texId != 0);
                    shader.setUseToonTexture(toonTex != 0);
                    shader.setUseSphereTexture(sphereTex != 0 && sphereMode > 0);
                    shader.setSphereMode(sphereTex != 0 ? sphereMode : 0);

                    if (twoSided) {
                        GlStateManager._disableCull();
                    } else {
                        GlStateManager._enableCull();
                        GL11.glCullFace(GL11.GL_BACK);
                    }
                }
            }

            // After the loop, depth writes and back-face culling are left on, whatever the last
            // mesh's two-sided setting was.
            GL11.glDepthMask(true);
            GL11.glEnable(GL11.GL_CULL_FACE);
            GL11.glCullFace(GL11.GL_BACK);
            shader.setOutlinePass(false);
            shader.setOutlineWidth(0f);
            shader.unbind();
            return drewAny;
        } finally {
            try {
                shader.delete();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Returns mesh indices grouped by material index, ties broken by original index. A null mesh
     * uses its own index as its key, so it can land inside a material group with the same number.
     * Example: material indices [2, 0, 2, null] give keys [2, 0, 2, 3] and the order [1, 0, 2, 3].
     * Null or empty input yields an empty array.
     */
    private static int[] buildMmdRenderOrder(FBXMesh[] meshes) {
        if (meshes == null || meshes.length == 0) return new int[0];

        Integer[] boxed = new Integer[meshes.length];
        for (int i = 0; i < meshes.length; i++) boxed[i] = i;

        // Group by material index, keeping the original order within a group
        Arrays.sort(boxed, Comparator
                .comparingInt((Integer idx) -> {
                    FBXMesh mesh = meshes[idx];
                    return mesh == null ? idx : mesh.materialIndex;
                })
                .thenComparingInt(idx -> idx));

        int[] out = new int[boxed.length];
        for (int i = 0; i < boxed.length; i++) out[i] = boxed[i];
        return out;
    }

    /**
     * Returns null when the model has no meshes, when the root or model file is missing, or when
     * anything is thrown. Failures are logged only at debug level. Each call builds a fresh cache
     * and shader under a fixed placeholder key. Overrides are copied into a new map, and a null
     * texture file becomes "".
     */
    private static GpuModel buildRuntimeGpuTextures(FBXModel model,
                                                    Path modelRoot,
                                                    String modelFile,
                                                    String textureFile,
                                                    Map<String, String> textureOverrides) {
        if (model == null
            || model.meshes == null
            || model.meshes.length == 0) {
            return null;
        }
        if (modelRoot == null || modelFile == null || modelFile.isBlank()) {
            return null;
        }

        try {
            ModelPresetConfig tempConfig = new ModelPresetConfig();
            tempConfig.id = "__thumbnail_runtime__";
            tempConfig.name = "__thumbnail_runtime__";
            tempConfig.modelFile = modelFile;
            tempConfig.textureFile = textureFile == null ? "" : textureFile;
            tempConfig.textureOverrides = new HashMap<>();
            if (textureOverrides != null) {
                tempConfig.textureOverrides.putAll(textureOverrides);
            }

            GpuModelCache cache = new GpuModelCache();
            ShaderManager shader = new ShaderManager();
            return cache.get(
                    "__thumbnail_runtime__",
                    model,
                    shader,
                    tempConfig,
                    modelRoot);
        } catch (Throwable t) {
            FBXMoffler.LOGGER.debug("[FBXMoffler] Runtime texture pipeline unavailable for thumbnail: {}", t.getMessage());
            return null;
        }
    }

    /**
     * Uses the runtime model's order only when its length equals meshCount; otherwise it falls
     * back to identity order 0..meshCount-1. The runtime array is returned as is, not copied, so
     * callers must not modify it. Its entries are not range-checked here, which is why both passes
     * check each index.
     */
    private static int[] resolveRuntimeRenderOrder(GpuModel runtimeGpuTextures, int meshCount) {
        if (meshCount <= 0) return new int[0];
        if (runtimeGpuTextures != null
                && runtimeGpuTextures.renderOrder != null
                && runtimeGpuTextures.renderOrder.length == meshCount) {
            return runtimeGpuTextures.renderOrder;
        }

        int[] order = new int[meshCount];
        for (int i = 0; i < meshCount; i++) order[i] = i;
        return order;
    }

    /**
     * Returns 0 for no texture. It falls back to the model's default texture when the per-mesh
     * entry is 0 or the index is beyond the array.
     */
    private static int resolveRuntimeTextureId(GpuModel runtimeGpuTextures, int meshIndex) {
        if (runtimeGpuTextures == null || meshIndex < 0) {
            return 0;
        }

        int textureId = runtimeGpuTextures.textures != null
                && meshIndex < runtimeGpuTextures.textures.length
                ? runtimeGpuTextures.textures[meshIndex]
                : 0;
        if (textureId == 0) {
            textureId = runtimeGpuTextures.defaultTexture;
        }
        return textureId;
    }

    /**
     * Returns 0, meaning no toon texture, when the model, its array or the index is unavailable.
     */
    private static int resolveRuntimeToonTextureId(GpuModel runtimeGpuTextures, int meshIndex) {
        if (runtimeGpuTextures == null
                || runtimeGpuTextures.toonTextures == null
                || meshIndex < 0
                || meshIndex >= runtimeGpuTextures.toonTextures.length) {
            return 0;
        }
        return runtimeGpuTextures.toonTextures[meshIndex];
    }

    /**
     * Only 1 and 2 pass through; any other stored value, or a missing entry, becomes 0.
     */
    private static int resolveRuntimeBlendMode(GpuModel runtimeGpuTextures, int meshIndex) {
        if (runtimeGpuTextures == null
                || runtimeGpuTextures.blendModes == null
                || meshIndex < 0
                || meshIndex >= runtimeGpuTextures.blendModes.length) {
            return 0;
        }
        int mode = runtimeGpuTextures.blendModes[meshIndex];
        return mode == 1 || mode == 2 ? mode : 0;
    }

    /**
     * Writes by name into the current program and does nothing when no program is bound. Names the
     * program lacks are skipped. The light values repeat those already set through the shader
     * manager.
     */
    private static void applyFixedDayUniformsForCurrentProgram() {
        int programId = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        if (programId <= 0) {
            return;
        }

        setUniform1i(programId, "uUseShadowMap", 0);
        setUniform1f(programId, "uSunAngle", 0.03f);
        setUniform3f(programId, "uLightDir", -0.2f, -1.0f, -0.5f);
        setUniform3f(programId, "uAmbient", 0.4f, 0.4f, 0.4f);
        setUniform1f(programId, "uLightLevel", 1.0f);
    }

    /**
     * glGetUniformLocation returns -1 for names that are absent or inactive; such uniforms are
     * skipped.
     */
    private static void setUniform1i(int programId, String uniformName, int value) {
        int location = GL20.glGetUniformLocation(programId, uniformName);
        if (location >= 0) {
            GL20.glUniform1i(location, value);
        }
    }

    private static void setUniform1f(int programId, String uniformName, float value) {
        int location = GL20.glGetUniformLocation(programId, uniformName);
        if (location >= 0) {
            GL20.glUniform1f(location, value);
        }
    }

    private static void setUniform3f(int programId, String uniformName, float x, float y, float z) {
        int location = GL20.glGetUniformLocation(programId, uniformName);
        if (location >= 0) {
            GL20.glUniform3f(location, x, y, z);
        }
    }

    /**
     * The null fallbacks here and below match MmdMaterialState's defaults: white diffuse and
     * ambient, black specular.
     */
    private static float[] materialDiffuse(MmdMaterialState state) {
        if (state == null) return new float[] {1.0f, 1.0f, 1.0f, 1.0f};
        return new float[] {
                state.diffuseR,
                state.diffuseG,
                state.diffuseB,
                state.diffuseA
        };
    }

    private static float[] materialSpecular(MmdMaterialState state) {
        if (state == null) return new float[] {0.0f, 0.0f, 0.0f};
        return new float[] {
            state.specularR,
            state.specularG,
            state.specularB
        };
    }

    private static float[] materialAmbient(MmdMaterialState state) {
        if (state == null) return new float[] {1.0f, 1.0f, 1.0f};
        return new float[] {
                state.ambientR,
                state.ambientG,
                state.ambientB
        };
    }

    /**
     * Clamped to at least 1, so 0.5 becomes 1.0. With no material the value is 16, the same as the
     * struct's default.
     */
    private static float materialReflection(MmdMaterialState state) {
        if (state == null) return 16.0f;
        return Math.max(1.0f, state.specularPower);
    }

    /**
     * Mode 2 is additive: colour is src*alpha + dst, and alpha is summed. Mode 1 is standard alpha
     * blending, with output alpha = srcA + dstA*(1-srcA). Both stop depth writes, so translucent
     * meshes leave the depth buffer unchanged for meshes drawn after them.
     */
    private static void applyThumbnailBlendMode(int blendMode) {
        if (blendMode == 2) {
            GlStateManager._enableBlend(0);
            GL14.glBlendEquation(GL14.GL_FUNC_ADD);
            GL14.glBlendFuncSeparate(
                    GL11.GL_SRC_ALPHA,
                    GL11.GL_ONE,
                    GL11.GL_ONE,
                    GL11.GL_ONE);
            GlStateManager._depthMask(false);
            return;
        }

        if (blendMode == 1) {
            GlStateManager._enableBlend(0);
            GL14.glBlendEquation(GL14.GL_FUNC_ADD);
            GL14.glBlendFuncSeparate(
                    GL11.GL_SRC_ALPHA,
                    GL11.GL_ONE_MINUS_SRC_ALPHA,
                    GL11.GL_ONE,
                    GL11.GL_ONE_MINUS_SRC_ALPHA);
            GlStateManager._depthMask(false);
            return;
        }

        // Any other mode restores opaque drawing, undoing state left by an earlier blended mesh.
        GlStateManager._disableBlend(0);
        GlStateManager._depthMask(true);
    }
}
