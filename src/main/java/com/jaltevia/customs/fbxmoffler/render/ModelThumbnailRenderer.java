package com.jaltevia.customs.fbxmoffler.render;

import com.jaltevia.customs.fbxmoffler.FBXMoffler;
import com.jaltevia.customs.fbxmoffler.core.FBXMesh;
import com.jaltevia.customs.fbxmoffler.core.FBXModel;
import com.jaltevia.customs.fbxmoffler.preset.ModelPresetConfig;
import com.jaltevia.customs.fbxmoffler.preset.block.BlockPresetConfig;
import com.jaltevia.customs.fbxmoffler.preset.blockrender.BlockRenderPresetConfig;
import com.jaltevia.customs.fbxmoffler.util.AssetFormatSupport;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import org.joml.Vector3f;

/**
 * Renderer for preset preview thumbnails.
 *
 * 描画されるもの:
 *   - preset の model スケール / UpAxis / 回転 / flipUv / 翻訳 を反映したモデル本体
 *   - プリセットテクスチャ (textureOverrides + textureFile) のテクスチャリング
 *
 * 実装メモ:
 *   - 結果は NativeImage(RGBA) として返す
 *   - MMD モデルは PMX/PMD マテリアルからテクスチャを解決する
 */
public final class ModelThumbnailRenderer {

    private ModelThumbnailRenderer() {}

    // ベースカラー
    private static final int BASE_R = 214, BASE_G = 226, BASE_B = 240;
    /**
     * Packs opaque alpha with the base colour: 214, 226 and 240 give 0xFFD6E2F0.
     */
    private static final int BASE_ARGB = (0xff << 24) | (BASE_R << 16) | (BASE_G << 8) | BASE_B;
    // MMD 環境光係数
    private static final float MMD_AMBIENT = 0.4f;
    private static final float PREVIEW_YAW_RAD = (float) Math.toRadians(35.0);
    private static final float PREVIEW_PITCH_RAD = (float) Math.toRadians(-20.0);
    /**
     * Normalized, so the light direction has unit length whatever the literal components are.
     */
    private static final Vector3f LIGHT_DIR = new Vector3f(-0.45f, 0.70f, 0.55f).normalize();
    private static final float THUMB_LIGHT_LEVEL = 1.0f;
    private static final float THUMB_SUN_ANGLE_13H = 0.03f;

    private static final long MATERIAL_MORPH_USAGE_LOG_INTERVAL_NANOS = 1_000_000_000L;
    private static final int MMD_HARDCODED_TOON_COUNT = 10;
    private static final float MMD_ALPHA_BLEND_THRESHOLD = 0.98f;
    /**
     * Each draw flag is a distinct bit, so a material's flags can be tested with a bitwise AND.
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
    private static final float PMX_EDGE_WIDTH_MAX = 0.20f;
    private static final List<String> IMG_EXTS = Arrays.asList(".png", ".jpg", ".jpeg", ".tga", ".bmp");
    private static final int THUMB_SSAA_SCALE = 2;
    private static final int THUMB_REQUESTED_MSAA_SAMPLES = 16;
    private static final class TextureSet {
        /**
         * Several material indices may map to the same image. Only owned holds each image once,
         * and only owned images are closed.
         */
        final Map<Integer, NativeImage> byMaterial = new HashMap<>();
        /** materialIndex -> source path */
        final Map<Integer, Path> pathByMaterial = new HashMap<>();
        final List<NativeImage> owned = new ArrayList<>();

        void close() {
            for (NativeImage image : owned) {
                // A failure closing one image is swallowed so the remaining images are still
                // closed.
                try { image.close(); } catch (Exception ignored) {}
            }
            owned.clear();
            byMaterial.clear();
            pathByMaterial.clear();
        }
    }

    public static final class LivePreviewAssets implements AutoCloseable {
        private final TextureSet textureSet;
        private final MmdMaterialSet mmdMaterials;
        private boolean closed;

        private LivePreviewAssets(TextureSet textureSet, MmdMaterialSet mmdMaterials) {
            this.textureSet = textureSet;
            this.mmdMaterials = mmdMaterials;
        }

        @Override
        public void close() {
            // close() can be called more than once, and only the first call releases anything.
            if (closed) return;
            closed = true;
            textureSet.close();
            // mmdMaterials may be null, in which case only the texture set is released.
            if (mmdMaterials != null) mmdMaterials.close();
        }
    }

    private static final class MmdMaterialSet {
        final Map<Integer, MmdMaterialState> byMaterial = new HashMap<>();
        final List<NativeImage> owned = new ArrayList<>();

        MmdMaterialState stateForMaterial(int materialIndex) {
            // Returns null for a material index that has no MMD state.
            return byMaterial.get(materialIndex);
        }

        void close() {
            for (NativeImage image : owned) {
                try { image.close(); } catch (Exception ignored) {}
            }
            owned.clear();
            byMaterial.clear();
        }
    }

    /** Area-weighted downsample that averages colors weighted by alpha. Returns src itself if sizes match. */
    private static NativeImage downsamplePremultiplied(NativeImage src, int dstW, int dstH) {
        // Averages in premultiplied form, so fully transparent pixels add coverage but no colour,
        // and edges against empty background keep their hue instead of darkening. When sizes
        // already match, the source itself is returned, so the caller must not close both src and
        // the result as if they were separate images.
        int srcW = src.getWidth();
        int srcH = src.getHeight();
        if (srcW == dstW && srcH == dstH) return src;
        NativeImage out = new NativeImage(dstW, dstH, true);
        for (int y = 0; y < dstH; y++) {
            float srcY0 = (float) (y * srcH) / dstH;
            float srcY1 = (float) ((y + 1) * srcH) / dstH;
            // Each output pixel covers the source span [srcY0, srcY1). The loop bounds are the
            // first and last rows that span touches. For example, srcH 5 and dstH 2 give row y 0
            // the span 0 to 2.5, so iy0 is 0 and iy1 is 2, and row 2 gets weight 0.5.
            int iy0 = Math.max(0, (int) Math.floor(srcY0));
            // The ceil minus one excludes a row that starts exactly at srcY1. That row belongs to
            // the next output pixel.
            int iy1 = Math.min(srcH - 1, (int) Math.ceil(srcY1) - 1);
            for (int x = 0; x < dstW; x++) {
                float srcX0 = (float) (x * srcW) / dstW;
                float srcX1 = (float) ((x + 1) * srcW) / dstW;
                int ix0 = Math.max(0, (int) Math.floor(srcX0));
                int ix1 = Math.min(srcW - 1, (int) Math.ceil(srcX1) - 1);
                float sumR = 0f;
                float sumG = 0f;
                float sumB = 0f;
                float sumA = 0f;
                float totalWeight = 0f;
                for (int sy = iy0; sy <= iy1; sy++) {
                    float py0 = Math.max(srcY0, sy);
                    float py1 = Math.min(srcY1, sy + 1.0f);
                    float wy = py1 - py0;
                    // Partial rows at the span edges get fractional weights, and rows with no
                    // overlap are skipped.
                    if (wy <= 0f) continue;
                    for (int sx = ix0; sx <= ix1; sx++) {
                        float px0 = Math.max(srcX0, sx);
                        float px1 = Math.min(srcX1, sx + 1.0f);
                        float wx = px1 - px0;
                        if (wx <= 0f) continue;
                        float weight = wx * wy;
                        int argb = src.getPixel(sx, sy);
                        float a = (argb >>> 24 & 0xff) / 255.0f;
                        float r = (argb >>> 16 & 0xff) / 255.0f;
                        float g = (argb >>> 8 & 0xff) / 255.0f;
                        float b = (argb & 0xff) / 255.0f;
                        sumR += r * a * weight;
                        sumG += g * a * weight;
                        sumB += b * a * weight;
                        sumA += a * weight;
                        totalWeight += weight;
                    }
                }
                int outA;
                int outR;
                int outG;
                int outB;
                // Colours are divided by summed alpha, while alpha is divided by total area. An
                // opaque red pixel next to a transparent black one averages to red at alpha 0.5,
                // not dark red. With no covered area or no alpha, the result is transparent black.
                if (!(totalWeight <= 1e-8f) && !(sumA <= 1e-8f)) {
                    float a = sumA / totalWeight;
                    float r = sumR / sumA;
                    float g = sumG / sumA;
                    float b = sumB / sumA;
                    outA = clamp((int) (a * 255.0f + 0.5f), 0, 255);
                    outR = clamp((int) (r * 255.0f + 0.5f), 0, 255);
                    outG = clamp((int) (g * 255.0f + 0.5f), 0, 255);
                    outB = clamp((int) (b * 255.0f + 0.5f), 0, 255);
                } else {
                    outA = 0;
                    outR = 0;
                    outG = 0;
                    outB = 0;
                }
                out.setPixel(x, y, outA << 24 | outR << 16 | outG << 8 | outB);
            }
        }
        return out;
    }

    public static NativeImage renderForPlayerPreset(FBXModel model, ModelPresetConfig cfg,
                                                    Path presetFolder, int width, int height) {
        float scale = cfg == null ? 1.0f : cfg.effectiveScale();
        ModelPresetConfig.UpAxis upAxis = cfg == null ? ModelPresetConfig.UpAxis.Y : cfg.upAxis;
        // With a null cfg the pose flag is true, but every rotation still falls back to 0. Player
        // thumbnails never apply a translation.
        boolean applyThumbnailPose = cfg == null || cfg.thumbnailFromCurrentSettings;
        float rotX = (cfg == null || !applyThumbnailPose) ? 0f : cfg.rotationX;
        float rotY = (cfg == null || !applyThumbnailPose) ? 0f : cfg.rotationY;
        float rotZ = (cfg == null || !applyThumbnailPose) ? 0f : cfg.rotationZ;
        boolean flipUv = cfg != null && cfg.thumbnailFlipUv;
        TextureSet textureSet = loadPlayerTextures(model, cfg, presetFolder);
        MmdMaterialSet mmdMaterials = loadMmdMaterialSet(presetFolder,
            cfg == null ? null : cfg.modelFile,
            cfg == null ? null : cfg.textureOverrides);
        // Both sets are loaded just for this call and nothing else holds them. So the final
        // argument is true, the same value the live path passes as ownsAssets when it loads its
        // own sets.
        return render(model, width, height, scale, upAxis, presetFolder,
            cfg == null ? null : cfg.modelFile,
            cfg == null ? null : cfg.textureFile,
            cfg == null ? null : cfg.textureOverrides,
            rotX, rotY, rotZ, 0f, 0f, 0f, flipUv, textureSet, mmdMaterials,
            true, false,
            THUMB_SSAA_SCALE, 1.0f, PREVIEW_YAW_RAD, PREVIEW_PITCH_RAD, true);
    }

    public static NativeImage renderForPlayerLivePreview(FBXModel model, ModelPresetConfig cfg,
                                                         Path presetFolder, int width, int height,
                                                         float spinYawDegrees) {
        // The assets are closed here in finally. They are passed in non-null, so the inner call
        // sees ownsAssets false and does not treat them as its own.
        LivePreviewAssets assets = preparePlayerLivePreviewAssets(model, cfg, presetFolder);
        try {
            return renderForPlayerLivePreview(model, cfg, presetFolder, width, height, spinYawDegrees, assets);
        } finally {
            assets.close();
        }
    }

    /**
     * Loads textures and MMD materials once, so repeated live frames can reuse them. The caller
     * must close the returned object.
     */
    public static LivePreviewAssets preparePlayerLivePreviewAssets(FBXModel model, ModelPresetConfig cfg,
                                                                   Path presetFolder) {
        return new LivePreviewAssets(loadPlayerTextures(model, cfg, presetFolder),
            loadMmdMaterialSet(presetFolder,
                cfg == null ? null : cfg.modelFile,
                cfg == null ? null : cfg.textureOverrides));
    }

    public static NativeImage renderForPlayerLivePreview(FBXModel model, ModelPresetConfig cfg,
                                                         Path presetFolder, int width, int height,
                                                         float spinYawDegrees,
                                                         LivePreviewAssets assets) {
        float scale = cfg == null ? 1.0f : cfg.effectiveScale();
        ModelPresetConfig.UpAxis upAxis = cfg == null ? ModelPresetConfig.UpAxis.Y : cfg.upAxis;
        float rotX = cfg == null ? 0f : cfg.rotationX;
        // Unlike the static thumbnail, the live preview always applies the configured rotations
        // and ignores thumbnailFromCurrentSettings. The spin is added in degrees on top of
        // rotationY.
        float rotY = (cfg == null ? 0f : cfg.rotationY) + spinYawDegrees;
        float rotZ = cfg == null ? 0f : cfg.rotationZ;
        boolean flipUv = cfg != null && cfg.thumbnailFlipUv;
        // When no assets are given, this call loads its own sets and reports ownership through the
        // final render argument.
        boolean ownsAssets = assets == null;
        TextureSet textureSet = ownsAssets ? loadPlayerTextures(model, cfg, presetFolder) : assets.textureSet;
        MmdMaterialSet mmdMaterials = ownsAssets
            ? loadMmdMaterialSet(presetFolder,
                cfg == null ? null : cfg.modelFile,
                cfg == null ? null : cfg.textureOverrides)
            : assets.mmdMaterials;
        return render(model, width, height, scale, upAxis, presetFolder,
            cfg == null ? null : cfg.modelFile,
            cfg == null ? null : cfg.textureFile,
            cfg == null ? null : cfg.textureOverrides,
            rotX, rotY, rotZ, 0f, 0f, 0f, flipUv, textureSet, mmdMaterials,
            false, true,
            THUMB_SSAA_SCALE, 2.0f, 0.0f, 0.0f, ownsAssets);
    }

    /** Render a block-preset preview. */
    public static NativeImage renderForBlockPreset(FBXModel model, BlockPresetConfig cfg,
                                                   Path presetFolder, int width, int height) {
        float scale = cfg == null ? 1.0f : cfg.effectiveScale();
        BlockPresetConfig.UpAxis upAxis = cfg == null ? BlockPresetConfig.UpAxis.Y : cfg.upAxis;
        boolean applyThumbnailPose = cfg == null || cfg.thumbnailFromCurrentSettings;
        float rotX = (cfg == null || !applyThumbnailPose) ? 0f : cfg.rotationX;
        float rotY = (cfg == null || !applyThumbnailPose) ? 0f : cfg.rotationY;
        float rotZ = (cfg == null || !applyThumbnailPose) ? 0f : cfg.rotationZ;
        boolean flipUv = cfg != null && cfg.thumbnailFlipUv;
        float tx = 0f;
        float ty = 0f;
        float tz = 0f;
        if (cfg != null && applyThumbnailPose) {
            // Translation is stored as a fraction of the model's extent on each axis. For example,
            // translationX 0.5 on a model 2 units wide gives tx 1.0.
            Vector3f size = computeModelSize(model);
            tx = cfg.translationX * size.x;
            ty = cfg.translationY * size.y;
            tz = cfg.translationZ * size.z;
        }
        TextureSet textureSet = loadBlockTextures(model, cfg, presetFolder);
        MmdMaterialSet mmdMaterials = loadMmdMaterialSet(presetFolder,
            cfg == null ? null : cfg.modelFile,
            cfg == null ? null : cfg.textureOverrides);
        return render(model, width, height, scale, upAxis, presetFolder,
            cfg == null ? null : cfg.modelFile,
            cfg == null ? null : cfg.textureFile,
            cfg == null ? null : cfg.textureOverrides,
            rotX, rotY, rotZ, tx, ty, tz,
            flipUv, textureSet, mmdMaterials,
            true, false,
            THUMB_SSAA_SCALE, 1.0f, PREVIEW_YAW_RAD, PREVIEW_PITCH_RAD, true);
    }

    public static NativeImage renderForBlockRenderPreset(FBXModel model, BlockRenderPresetConfig cfg,
                                                         Path presetFolder, int width, int height) {
        float scale = cfg == null ? 1.0f : cfg.effectiveScale();
        BlockRenderPresetConfig.UpAxis upAxis = cfg == null ? BlockRenderPresetConfig.UpAxis.Y : cfg.upAxis;
        boolean applyThumbnailPose = cfg == null || cfg.thumbnailFromCurrentSettings;
        float rotX = (cfg == null || !applyThumbnailPose) ? 0f : cfg.rotationX;
        float rotY = (cfg == null || !applyThumbnailPose) ? 0f : cfg.rotationY;
        float rotZ = (cfg == null || !applyThumbnailPose) ? 0f : cfg.rotationZ;
        boolean flipUv = cfg != null && cfg.thumbnailFlipUv;
        float tx = 0f;
        float ty = 0f;
        float tz = 0f;
        if (cfg != null && applyThumbnailPose) {
            Vector3f size = computeModelSize(model);
            tx = cfg.translationX * size.x;
            ty = cfg.translationY * size.y;
            tz = cfg.translationZ * size.z;
        }
        TextureSet textureSet = loadBlockRenderTextures(model, cfg, presetFolder);
        MmdMaterialSet mmdMaterials = loadMmdMaterialSet(presetFolder,
            cfg == null ? null : cfg.modelFile,
            cfg == null ? null : cfg.textureOverrides);
        return render(model, width, height, scale, upAxis, presetFolder,
            cfg == null ? null : cfg.modelFile,
            cfg == null ? null : cfg.textureFile,
            cfg == null ? null : cfg.textureOverrides,
            rotX, rotY, rotZ, tx, ty, tz,
            flipUv, textureSet, mmdMaterials,
            true, false,
            THUMB_SSAA_SCALE, 1.0f, PREVIEW_YAW_RAD, PREVIEW_PITCH_RAD, true);
    }

    private static TextureSet loadPlayerTextures(FBXModel model, ModelPresetConfig cfg, Path folder) {
        String modelFile = cfg == null ? null : cfg.modelFile;
        String textureFile = cfg == null ? null : cfg.textureFile;
        Map<String, String> overrides = cfg == null ? null : cfg.textureOverrides;
        return loadTextures(model, folder, modelFile, textureFile, overrides);
    }

    private static TextureSet loadBlockTextures(FBXModel model, BlockPresetConfig cfg, Path folder) {
        String modelFile = cfg == null ? null : cfg.modelFile;
        String textureFile = cfg == null ? null : cfg.textureFile;
        Map<String, String> overrides = cfg == null ? null : cfg.textureOverrides;
        return loadTextures(model, folder, modelFile, textureFile, overrides);
    }

    private static TextureSet loadBlockRenderTextures(FBXModel model, BlockRenderPresetConfig cfg, Path folder) {
        String modelFile = cfg == null ? null : cfg.modelFile;
        String textureFile = cfg == null ? null : cfg.textureFile;
        Map<String, String> overrides = cfg == null ? null : cfg.textureOverrides;
        return loadTextures(model, folder, modelFile, textureFile, overrides);
    }

    private static TextureSet loadTextures(FBXModel model, Path folder,
                                           String modelFile, String textureFile,
                                           Map<String, String> overrides) {
        TextureSet out = new TextureSet();
        // A null model, null mesh list or missing folder yields an empty set. Every material then
        // renders without a texture.
        if (model == null || model.meshes == null) return out;
        if (folder == null || !Files.isDirectory(folder)) return out;

        boolean glbModel = isGlbModel(modelFile);
        boolean mmdModel = isMmdModel(modelFile);
        // GLB models look only for extracted embedded_* images. Other formats fall back to the
        // first image file in the folder.
        Path embeddedFallback = glbModel ? scanFolderForEmbeddedTexture(folder) : null;
        Path scannedFallback = glbModel ? null : scanFolderForTexture(folder);
        Map<Integer, List<String>> mmdMaterialCandidates = mmdModel
            ? loadMmdMaterialTextureCandidates(folder, modelFile)
            : Map.of();
        Path globalTexture = null;
        // textureFile is ignored for GLB models, and it is kept only if the file exists.
        if (!glbModel && textureFile != null && !textureFile.isBlank()) {
            Path p = folder.resolve(textureFile).normalize();
            if (Files.exists(p)) globalTexture = p;
        }

        // Several meshes can share a material, so indices are deduplicated before any loading.
        Set<Integer> materialIndices = new HashSet<>();
        for (FBXMesh mesh : model.meshes) if (mesh != null) materialIndices.add(mesh.materialIndex);

        // One decoded image is shared by all materials that resolve to the same path, so it is
        // read and owned only once.
        Map<Path, NativeImage> pathCache = new HashMap<>();
        for (int materialIndex : materialIndices) {
            Path resolved = resolveTexturePathForMaterial(materialIndex, folder, overrides,
                glbModel, globalTexture, embeddedFallback, scannedFallback, mmdMaterialCandidates);
            NativeImage img = loadImage(resolved, pathCache, out);
            // Materials whose texture failed to resolve or decode are left out of both maps.
            if (img != null) {
                out.byMaterial.put(materialIndex, img);
                out.pathByMaterial.put(materialIndex, resolved);
            }
        }
        return out;
    }

    private static Path resolveTexturePathForMaterial(int materialIndex,
                                                      Path folder,
                                                      Map<String, String> overrides,
                                                      boolean glbModel,
                                                      Path globalTexture,
                                                      Path embeddedFallback,
                                                      Path scannedFallback,
                                                      Map<Integer, List<String>> mmdMaterialCandidates) {
        // Resolution order for GLB is override, then embedded fallback. For other formats it is
        // override, then the global textureFile, then MMD material references, then the first
        // image in the folder. A global textureFile therefore wins over per-material MMD textures.
        if (glbModel) {
            Path override = resolveOverridePath(folder, overrides, materialIndex);
            if (override != null) return override;
            return embeddedFallback; // may be null
        }
        Path override = resolveOverridePath(folder, overrides, materialIndex);
        if (override != null) return override;
        if (globalTexture != null) return globalTexture;
        Path mmdCandidate = resolveMmdMaterialTexturePath(folder, mmdMaterialCandidates, materialIndex);
        if (mmdCandidate != null) return mmdCandidate;
        return scannedFallback;
    }

    private static Path resolveOverridePath(Path folder, Map<String, String> overrides, int materialIndex) {
        if (overrides == null || overrides.isEmpty()) return null;
        // Override keys are the material index as a decimal string, for example "3".
        String rel = overrides.get(String.valueOf(materialIndex));
        if (rel == null || rel.isBlank()) return null;
        Path p = folder.resolve(rel).normalize();
        // A missing override file returns null, so resolution continues down the fallback chain
        // instead of failing.
        return Files.exists(p) ? p : null;
    }

    private static boolean isGlbModel(String modelFile) {
        // The extension check ignores case, so ".GLB" also counts.
        return modelFile != null && modelFile.toLowerCase(Locale.ROOT).endsWith(".glb");
    }

    private static boolean isMmdModel(String modelFile) {
        String ext = AssetFormatSupport.extensionOf(modelFile);
        return ".pmx".equals(ext) || ".pmd".equals(ext);
    }

    private static Path resolveMmdMaterialTexturePath(Path folder,
                                                      Map<Integer, List<String>> mmdMaterialCandidates,
                                                      int materialIndex) {
        if (folder == null || mmdMaterialCandidates == null || mmdMaterialCandidates.isEmpty()) return null;
        List<String> refs = mmdMaterialCandidates.get(materialIndex);
        if (refs == null || refs.isEmpty()) return null;
        // Candidates are tried in list order, and the first one that resolves to a regular file
        // wins.
        for (String ref : refs) {
            Path resolved = resolveTextureReferenceInPreset(folder, ref);
            if (resolved != null && Files.isRegularFile(resolved)) return resolved;
        }
        return null;
    }

    /** Return the first embedded_* image file in the folder (sorted by name), if any. */
    private static Path scanFolderForEmbeddedTexture(Path dir) {
        // Sorting by file name makes the choice repeatable, because directory listing order is
        // unspecified. Any I/O error means no fallback.
        try (Stream<Path> stream = Files.list(dir)) {
            return stream.filter(Files::isRegularFile)
                .sorted(Comparator.comparing(p -> p.getFileName().toString()))
                .filter(p -> {
                    String name = p.getFileName().toString().toLowerCase(Locale.ROOT);
                    return name.startsWith("embedded_") && isImageFile(name);
                })
                .findFirst().orElse(null);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static Path scanFolderForTexture(Path dir) {
        try (Stream<Path> stream = Files.list(dir)) {
            return stream.filter(Files::isRegularFile)
                .sorted(Comparator.comparing(p -> p.getFileName().toString()))
                .filter(p -> isImageFile(p.getFileName().toString().toLowerCase(Locale.ROOT)))
                .findFirst().orElse(null);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Expects an already lower-cased name, because IMG_EXTS holds only lower-case extensions.
     */
    private static boolean isImageFile(String nameLowerCase) {
        for (String ext : IMG_EXTS) {
            if (nameLowerCase.endsWith(ext)) return true;
        }
        return false;
    }

    private static NativeImage loadImage(Path path, Map<Path, NativeImage> pathCache, TextureSet owner) {
        if (path == null) return null;
        NativeImage cached = pathCache.get(path);
        // A cache hit returns the shared instance without adding it to owned again, so close()
        // never closes one image twice.
        if (cached != null) return cached;
        try (InputStream in = Files.newInputStream(path)) {
            NativeImage image = NativeImage.read(in);
            pathCache.put(path, image);
            owner.owned.add(image);
            return image;
        } catch (Exception ex) {
            FBXMoffler.LOGGER.warn("[FBXMoffler] Failed to load thumbnail texture '{}': {}",
                path.getFileName(), ex.getMessage());
            return null;
        }
    }

    private static NativeImage loadImage(Path path, Map<Path, NativeImage> pathCache, MmdMaterialSet owner) {
        if (path == null) return null;
        NativeImage cached = pathCache.get(path);
        // Same caching and ownership rules as the TextureSet overload, but loaded images are owned
        // by the MMD set.
        if (cached != null) return cached;
        try (InputStream in = Files.newInputStream(path)) {
            NativeImage image = NativeImage.read(in);
            pathCache.put(path, image);
            owner.owned.add(image);
            return image;
        } catch (Exception ex) {
            FBXMoffler.LOGGER.warn("[FBXMoffler] Failed to load thumbnail MMD texture '{}': {}",
                path.getFileName(), ex.getMessage());
            return null;
        }
    }
}
