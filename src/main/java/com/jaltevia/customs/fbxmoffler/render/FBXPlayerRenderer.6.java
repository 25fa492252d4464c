package com.jaltevia.customs.fbxmoffler.render;

import com.jaltevia.customs.fbxmoffler.FBXMoffler;
import com.jaltevia.customs.fbxmoffler.core.Bone;
import com.jaltevia.customs.fbxmoffler.core.FBXModel;
import com.jaltevia.customs.fbxmoffler.mmd.MMDMorph;
import com.jaltevia.customs.fbxmoffler.mmd.MmdRuntimeBundle;
import com.jaltevia.customs.fbxmoffler.mmd.PMXRuntimeData;
import com.jaltevia.customs.fbxmoffler.render.blockrender.IrisRawGlSolidOverride;
import com.mojang.blaze3d.opengl.GlStateManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

public final class FBXPlayerRenderer {
    private static volatile boolean ENABLE_ALPHA_BLEND       = false;

    private final Map<String, PlayerMmdMaterialState> playerMmdMaterialStates = new ConcurrentHashMap<>();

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

    /** Sphere texture reference together with its sphere mode. */
    private static final class SphereToken {
        /**
         * NONE carries a null reference and mode 0, meaning no sphere texture.
         */
        private static final SphereToken NONE = new SphereToken(null, 0);

        private final String textureRef;
        private final int mode;

        private SphereToken(String textureRef, int mode) {
            this.textureRef = textureRef;
            this.mode = mode;
        }
    }

    private static final class MaterialMorphBinding {
        private final int morphIndex;
        private final String morphName;
        private final MaterialMorphOperation[] operations;

        private MaterialMorphBinding(int morphIndex, String morphName, MaterialMorphOperation[] operations) {
            this.morphIndex = morphIndex;
            // A blank or null name falls back to "morph#N" so the usage log always has a label.
            this.morphName = (morphName == null || morphName.isBlank()) ? "morph#" + morphIndex : morphName;
            // Null operations become an empty array, so the binding loop can read length without a
            // null check.
            this.operations = operations == null ? new MaterialMorphOperation[0] : operations;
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
            float raw = finiteOrDefault(edgeSize[idx], 0.0f) * 0.01f;
            if (!Float.isFinite(raw)) {
                return 0.0f;
            }
            return Math.min(0.20f, Math.max(0.0f, raw));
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
            boolean shouldLogUsedMorphs = now - lastMorphUsageLogNanos >= 1_000_000_000L;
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

}
