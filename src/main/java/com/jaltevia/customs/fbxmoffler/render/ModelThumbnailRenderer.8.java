package com.jaltevia.customs.fbxmoffler.render;

import com.jaltevia.customs.fbxmoffler.FBXMoffler;
import com.jaltevia.customs.fbxmoffler.mmd.MMDMorph;
import com.jaltevia.customs.fbxmoffler.mmd.MmdRuntimeBundle;
import com.mojang.blaze3d.platform.NativeImage;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import org.lwjgl.opengl.GL11;

public final class ModelThumbnailRenderer {
    /**
     * Cap on outline width after edge size is scaled by 0.01. An edge size of 30 gives 0.3, which
     * is clamped to 0.2.
     */
    private static final float MAX_MORPH_OUTLINE_WIDTH = 0.2F;
    /**
     * Morph usage is logged at most once per second (1e9 ns).
     */
    private static final long MORPH_USAGE_LOG_INTERVAL_NANOS = 1_000_000_000L;

    /**
     * Ties a morph, by its index in the runtime model's morph list, to the material operations it
     * drives.
     */
    private static final class MaterialMorphBinding {
        private final int morphIndex;
        private final String morphName;
        private final MaterialMorphOperation[] operations;

        private MaterialMorphBinding(int morphIndex, String morphName, MaterialMorphOperation[] operations) {
            this.morphIndex = morphIndex;
            // A null or blank name becomes a placeholder used only in log output. Index 7 with a
            // blank name gives "morph#7".
            this.morphName = morphName == null || morphName.isBlank() ? "morph#" + morphIndex : morphName;
            // A null operation list becomes empty, so computeFrameFactors skips this binding.
            this.operations = operations == null ? new MaterialMorphOperation[0] : operations;
        }
    }

    /**
     * Per-material arrays with fixed strides: 4 floats per material for diffuse, edge color and
     * every factor array; 3 for specular and ambient; 1 for reflection, edge size and each flag.
     */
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
            // A null key is stored as the sentinel "__none__", so the key is never null.
            this.modelPathKey = modelPathKey == null ? "__none__" : modelPathKey;
            // At least one material slot always exists, even for a count of zero or less.
            this.materialCount = Math.max(1, materialCount);
            // Non-null arrays are kept as passed, with no length check. Callers must size them to
            // materialCount times the stride.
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
            // Always fresh, so each state logs a material's sphere use at most once.
            this.sphereUsageLogged = new boolean[this.materialCount];
            this.morphBindings = morphBindings == null ? new MaterialMorphBinding[0] : morphBindings;
            this.ownedTextureIds = ownedTextureIds == null ? new int[0] : ownedTextureIds;

            // Material 2 owns factor slots 8 through 11.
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
            // Must run after the factor arrays exist. Newly allocated floats are 0, which would
            // zero out every multiply factor.
            this.resetFactors();
        }

        /**
         * No morph bindings and no owned textures, so computeFrameFactors returns early and
         * deleteTextures does nothing.
         */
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
            initializeDefaultMaterialProperties(count, baseDiffuse, baseSpecular, baseAmbient, baseReflection, edgeColor, edgeSize, twoSided, edgeEnabled, trianglePrimitive);
            return new PlayerMmdMaterialState(modelPathKey, count, new int[count], new int[count], baseDiffuse, baseSpecular, baseAmbient, baseReflection, edgeColor, edgeSize, twoSided, edgeEnabled, trianglePrimitive, new MaterialMorphBinding[0], new int[0]);
        }

        /**
         * Identity values: multiply by 1 and add 0. applyMultiply and applyAdd accumulate, so this
         * must run before each frame's pass.
         */
        private void resetFactors() {
            Arrays.fill(this.textureMul, 1.0F);
            Arrays.fill(this.textureAdd, 0.0F);
            Arrays.fill(this.toonMul, 1.0F);
            Arrays.fill(this.toonAdd, 0.0F);
            Arrays.fill(this.sphereMul, 1.0F);
            Arrays.fill(this.sphereAdd, 0.0F);
            Arrays.fill(this.materialMul, 1.0F);
            Arrays.fill(this.materialAdd, 0.0F);
        }

        private int sphereModeForMaterial(int materialIndex) {
            int idx = this.clampMaterialIndex(materialIndex);
            if (idx < 0) {
                return 0;
            }
            int mode = this.sphereModes[idx];
            // Only modes 1 and 2 pass through. Any other stored value reads as 0, meaning no
            // sphere.
            return mode == 1 || mode == 2 ? mode : 0;
        }

        private int sphereTextureForMaterial(int materialIndex) {
            int idx = this.clampMaterialIndex(materialIndex);
            if (idx < 0) {
                return 0;
            }
            int textureId = this.sphereTextureIds[idx];
            // Non-positive ids read as 0.
            return textureId > 0 ? textureId : 0;
        }

        private int factorOffsetForMaterial(int materialIndex) {
            int idx = this.clampMaterialIndex(materialIndex);
            // An out-of-range index falls back to material 0's offset rather than failing. Index
            // -1 gives offset 0.
            return Math.max(0, idx) * 4;
        }

        private int diffuseOffsetForMaterial(int materialIndex) {
            return this.factorOffsetForMaterial(materialIndex);
        }

        private int rgb3OffsetForMaterial(int materialIndex) {
            int idx = this.clampMaterialIndex(materialIndex);
            // Same fallback with a stride of 3. Index -1 gives offset 0.
            return Math.max(0, idx) * 3;
        }

        private int edgeOffsetForMaterial(int materialIndex) {
            return this.factorOffsetForMaterial(materialIndex);
        }

        private float reflectionForMaterial(int materialIndex) {
            int idx = this.clampMaterialIndex(materialIndex);
            if (idx < 0 || idx >= this.baseReflection.length) {
                // Out-of-range materials get a specular power of 16. In-range values are never
                // below 1.
                return 16.0F;
            }
            return Math.max(1.0F, finiteOrDefault(this.baseReflection[idx], 16.0F));
        }

        private boolean twoSidedForMaterial(int materialIndex) {
            int idx = this.clampMaterialIndex(materialIndex);
            return idx >= 0 && idx < this.twoSidedFlags.length && this.twoSidedFlags[idx];
        }

        private boolean outlineEnabledForMaterial(int materialIndex) {
            int idx = this.clampMaterialIndex(materialIndex);
            if (idx < 0 || idx >= this.edgeEnabledFlags.length) {
                return false;
            }
            return this.edgeEnabledFlags[idx];
        }

        private boolean isTrianglePrimitiveForMaterial(int materialIndex) {
            int idx = this.clampMaterialIndex(materialIndex);
            if (idx < 0 || idx >= this.trianglePrimitiveFlags.length) {
                // Unknown materials default to triangles, matching
                // MmdMaterialState.trianglePrimitive.
                return true;
            }
            return this.trianglePrimitiveFlags[idx];
        }

        private float outlineWidthForMaterial(int materialIndex) {
            int idx = this.clampMaterialIndex(materialIndex);
            if (idx < 0 || idx >= this.edgeSize.length) {
                return 0.0F;
            }
            // Edge size is scaled by 0.01. Size 1.0 gives 0.01, size 25 gives 0.25, clamped to
            // 0.2. Negative results become 0.
            float raw = finiteOrDefault(this.edgeSize[idx], 0.0F) * 0.01F;
            if (!Float.isFinite(raw)) {
                return 0.0F;
            }
            return Math.min(MAX_MORPH_OUTLINE_WIDTH, Math.max(0.0F, raw));
        }

        /**
         * The flag is set only when a sphere is actually in use. Materials without one are
         * rechecked on every call.
         */
        private void logSphereUseIfNeeded(int materialIndex, int sphereMode, int sphereTextureId) {
            int idx = this.clampMaterialIndex(materialIndex);
            if (idx < 0 || idx >= this.sphereUsageLogged.length || this.sphereUsageLogged[idx]) {
                return;
            }
            if (sphereMode <= 0 || sphereTextureId <= 0) {
                return;
            }
            this.sphereUsageLogged[idx] = true;
            FBXMoffler.LOGGER.info(
                    "[FBXMoffler] PMX material[{}] sphere used in draw: mode={} texId={}",
                    idx,
                    sphereMode,
                    sphereTextureId
            );
        }

        /**
         * Returns -1 for any out-of-range index. Each caller picks its own fallback for -1.
         */
        private int clampMaterialIndex(int materialIndex) {
            return materialIndex < 0 || materialIndex >= this.materialCount ? -1 : materialIndex;
        }

        /**
         * Rebuilds all factors from identity on each call, then folds in every active morph's
         * weighted operations.
         */
        private void computeFrameFactors(MmdRuntimeBundle runtime) {
            this.resetFactors();
            if (runtime == null || this.morphBindings.length == 0) {
                return;
            }

            List<MMDMorph> modelMorphs = runtime.model().morphs();
            if (modelMorphs == null || modelMorphs.isEmpty()) {
                return;
            }

            long now = System.nanoTime();
            // The timestamp moves only when something is logged, so frames without active morphs
            // never push back the next log.
            boolean shouldLogUsedMorphs = (now - this.lastMorphUsageLogNanos) >= MORPH_USAGE_LOG_INTERVAL_NANOS;
            List<String> usedMorphs = shouldLogUsedMorphs ? new ArrayList<>() : null;

            for (MaterialMorphBinding binding : this.morphBindings) {
                if (binding == null || binding.operations.length == 0) {
                    continue;
                }
                // Bindings whose index falls outside the current model's morph list are skipped.
                if (binding.morphIndex < 0 || binding.morphIndex >= modelMorphs.size()) {
                    continue;
                }
                MMDMorph morph = modelMorphs.get(binding.morphIndex);
                if (morph == null) {
                    continue;
                }
                float weight = morph.getWeight();
                // Weights that are non-finite or within 0.0001 of zero are skipped. Negative
                // weights are still applied.
                if (!Float.isFinite(weight) || Math.abs(weight) < 0.0001F) {
                    continue;
                }
                int appliedOps = 0;

                for (MaterialMorphOperation op : binding.operations) {
                    if (op == null) {
                        continue;
                    }
                    // An operation that applies to all materials counts once in appliedOps,
                    // however many materials it touches.
                    if (op.applyToAll) {
                        for (int mat = 0; mat < this.materialCount; ++mat) {
                            this.applyOperation(mat, op, weight);
                        }
                        appliedOps++;
                    } else if (op.materialIndex >= 0 && op.materialIndex < this.materialCount) {
                        this.applyOperation(op.materialIndex, op, weight);
                        appliedOps++;
                    }
                }

                if (shouldLogUsedMorphs && appliedOps > 0) {
                    usedMorphs.add(String.format(
                            Locale.ROOT,
                            "#%d '%s' w=%.3f ops=%d",
                            binding.morphIndex,
                            binding.morphName,
                            weight,
                            appliedOps
                    ));
                }
            }

            if (shouldLogUsedMorphs && !usedMorphs.isEmpty()) {
                this.lastMorphUsageLogNanos = now;
                FBXMoffler.LOGGER.info("[FBXMoffler] PMX material morphs used: {}", usedMorphs);
            }
        }

        /**
         * The caller keeps materialIndex in range, because base is used unclamped. Each operation
         * writes only the multiply set or only the add set.
         */
        private void applyOperation(int materialIndex, MaterialMorphOperation op, float weight) {
            int base = materialIndex * 4;

            if (op.multiplyMode) {
                applyMultiply(this.textureMul, base, op.textureFactor, weight);
                applyMultiply(this.toonMul, base, op.toonFactor, weight);
                applyMultiply(this.sphereMul, base, op.sphereFactor, weight);
                applyMultiply(this.materialMul, base, op.materialFactor, weight);
            } else {
                applyAdd(this.textureAdd, base, op.textureFactor, weight);
                applyAdd(this.toonAdd, base, op.toonFactor, weight);
                applyAdd(this.sphereAdd, base, op.sphereFactor, weight);
                applyAdd(this.materialAdd, base, op.materialFactor, weight);
            }
        }

        /**
         * With factor 0.5 and weight 0.5, the slot is scaled by 0.75. Several operations compose
         * as a product, so the order does not matter.
         */
        private static void applyMultiply(float[] target, int base, float[] factor, float weight) {
            for (int i = 0; i < 4; ++i) {
                float desired = factor[i];
                // Blend from identity (1.0) toward the desired factor by the morph weight.
                target[base + i] *= 1.0F + (desired - 1.0F) * weight;
            }
        }

        /**
         * With factor 0.2 and weight 0.5, the slot gains 0.1. Several operations sum.
         */
        private static void applyAdd(float[] target, int base, float[] factor, float weight) {
            for (int i = 0; i < 4; ++i) {
                target[base + i] += factor[i] * weight;
            }
        }

        /**
         * Deletes each positive id once, even if it is listed twice. GL11 calls need a current
         * OpenGL context on the calling thread.
         */
        private void deleteTextures() {
            if (this.ownedTextureIds.length == 0) {
                return;
            }
            Set<Integer> deleted = new HashSet<>();
            for (int textureId : this.ownedTextureIds) {
                if (textureId <= 0 || !deleted.add(textureId)) {
                    continue;
                }
                GL11.glDeleteTextures(textureId);
            }
        }
    }

    /**
     * Defaults are white diffuse and ambient, no specular, power 16, no sphere, no outline,
     * triangles.
     */
    private static final class MmdMaterialState {
        float diffuseR = 1.0F;
        float diffuseG = 1.0F;
        float diffuseB = 1.0F;
        float diffuseA = 1.0F;
        float ambientR = 1.0F;
        float ambientG = 1.0F;
        float ambientB = 1.0F;
        float specularR = 0.0F;
        float specularG = 0.0F;
        float specularB = 0.0F;
        float specularPower = 16.0F;
        int sphereMode = 0;
        NativeImage toonTexture = null;
        NativeImage sphereTexture = null;
        Path toonTexturePath = null;
        Path sphereTexturePath = null;
        int blendMode = 0;
        boolean twoSided = false;
        boolean outlineEnabled = false;
        boolean trianglePrimitive = true;
        float edgeR = 0.0F;
        float edgeG = 0.0F;
        float edgeB = 0.0F;
        float edgeA = 1.0F;
        float edgeWidth = 0.0F;
    }

    private static final class MmdMaterialSet {
        final Map<Integer, MmdMaterialState> byMaterial = new HashMap<>();
        final List<NativeImage> owned = new ArrayList<>();

        /**
         * Returns null for materials with no entry.
         */
        MmdMaterialState stateForMaterial(int materialIndex) {
            return this.byMaterial.get(materialIndex);
        }

        void close() {
            for (NativeImage image : this.owned) {
                // A failing close is ignored so the remaining images still close. Both collections
                // are cleared, so a repeated close does nothing.
                try {
                    image.close();
                } catch (Exception ignored) {
                }
            }
            this.owned.clear();
            this.byMaterial.clear();
        }
    }

    private static final class SphereToken {
        /**
         * Shared "no sphere" value with a null texture reference and mode 0.
         */
        static final SphereToken NONE = new SphereToken(null, 0);
        final String textureRef;
        final int mode;

        SphereToken(String textureRef, int mode) {
            this.textureRef = textureRef;
            this.mode = mode;
        }
    }

    private static final class LoadedTextureRef {
        final Path path;
        final NativeImage image;

        LoadedTextureRef(Path path, NativeImage image) {
            this.path = path;
            this.image = image;
        }
    }

    /**
     * Starts inverted at plus and minus infinity. isValid stays false until a finite point is
     * included. NaN coordinates fail every comparison and are never recorded.
     */
    private static final class Bounds {
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float minZ = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        float maxZ = Float.NEGATIVE_INFINITY;

        void include(float x, float y, float z) {
            if (x < minX) minX = x;
            if (y < minY) minY = y;
            if (z < minZ) minZ = z;
            if (x > maxX) maxX = x;
            if (y > maxY) maxY = y;
            if (z > maxZ) maxZ = z;
        }

        boolean isValid() {
            return Float.isFinite(minX)
                    && Float.isFinite(minY)
                    && Float.isFinite(minZ)
                    && Float.isFinite(maxX)
                    && Float.isFinite(maxY)
                    && Float.isFinite(maxZ);
        }
    }
}
