/*
 * Renders preset preview pictures of an FBXModel as ARGB NativeImages, textured from the preset
 * folder and shaded MMD-style when the model file is PMX or PMD. Each public entry point turns its
 * preset config into scale, up axis, rotation, translation and a UV-flip flag, loads a TextureSet
 * and an MmdMaterialSet, and passes everything to render. On the render thread, render first tries
 * an OpenGL pass into an offscreen multisampled framebuffer; otherwise, or if that pass fails, a
 * software rasterizer with its own depth buffer draws the model. Both paths draw at
 * THUMB_SSAA_SCALE times the requested size and then use an alpha-weighted downsample when the
 * sizes differ. The GL path saves the caller's GL state and restores it afterwards, and it deletes
 * the buffers and textures it created. Image assets are closed by render unless a
 * LivePreviewAssets object owns them across frames.
 */
package com.jaltevia.customs.fbxmoffler.render;

import static org.lwjgl.opengl.GL11.GL_PACK_ALIGNMENT;
import static org.lwjgl.opengl.GL11.GL_PACK_ROW_LENGTH;
import static org.lwjgl.opengl.GL11.GL_PACK_SKIP_PIXELS;
import static org.lwjgl.opengl.GL11.GL_PACK_SKIP_ROWS;
import static org.lwjgl.opengl.GL11.GL_RGBA;
import static org.lwjgl.opengl.GL11.GL_UNSIGNED_BYTE;
import static org.lwjgl.opengl.GL11.glGetInteger;
import static org.lwjgl.opengl.GL11.glPixelStorei;
import static org.lwjgl.opengl.GL11.glReadBuffer;
import static org.lwjgl.opengl.GL11.glReadPixels;
import static org.lwjgl.opengl.GL15.glBindBuffer;
import static org.lwjgl.opengl.GL21.GL_PIXEL_PACK_BUFFER;
import static org.lwjgl.opengl.GL21.GL_PIXEL_PACK_BUFFER_BINDING;
import static org.lwjgl.opengl.GL30.GL_COLOR_ATTACHMENT0;

import com.jaltevia.customs.fbxmoffler.FBXMoffler;
import com.jaltevia.customs.fbxmoffler.core.FBXMesh;
import com.jaltevia.customs.fbxmoffler.core.FBXModel;
import com.jaltevia.customs.fbxmoffler.mmd.MMDMorph;
import com.jaltevia.customs.fbxmoffler.mmd.MmdRuntimeBundle;
import com.jaltevia.customs.fbxmoffler.mmd.PMDFile;
import com.jaltevia.customs.fbxmoffler.mmd.PMDModel;
import com.jaltevia.customs.fbxmoffler.mmd.PMXFile;
import com.jaltevia.customs.fbxmoffler.mmd.PMXModel;
import com.jaltevia.customs.fbxmoffler.mmd.PMXRuntimeData;
import com.jaltevia.customs.fbxmoffler.preset.ModelPresetConfig;
import com.jaltevia.customs.fbxmoffler.preset.block.BlockPresetConfig;
import com.jaltevia.customs.fbxmoffler.preset.blockrender.BlockRenderPresetConfig;
import com.jaltevia.customs.fbxmoffler.util.AssetFormatSupport;
import com.mojang.blaze3d.opengl.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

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

    /**
     * Private constructor: the class only offers static helpers and nested types, so it is never
     * instantiated.
     */
    private ModelThumbnailRenderer() {}

    // ベースカラー
    private static final int BASE_R = 214, BASE_G = 226, BASE_B = 240;
    /**
     * Opaque colour packed as ARGB from the three components above. sampleSurfaceColor and
     * sampleTexture return it for meshes without a texture, without complete UVs, or with a
     * zero-sized texture, so such surfaces still draw opaque instead of vanishing.
     */
    private static final int BASE_ARGB = (0xff << 24) | (BASE_R << 16) | (BASE_G << 8) | BASE_B;
    // MMD 環境光係数
    private static final float MMD_AMBIENT = 0.4f;
    /**
     * Fixed camera for still thumbnails: 35° yaw and -20° pitch, applied after the model has been
     * moved to its pivot. Live preview frames pass 0 for both instead.
     */
    private static final float PREVIEW_YAW_RAD = (float) Math.toRadians(35.0);
    private static final float PREVIEW_PITCH_RAD = (float) Math.toRadians(-20.0);
    /**
     * Directional light used only by the software path, for the Lambert term, the Blinn half
     * vector and the MMD toon coordinate. It is normalized once here, so dot products with unit
     * normals stay within -1..1.
     */
    private static final Vector3f LIGHT_DIR = new Vector3f(-0.45f, 0.70f, 0.55f).normalize();
    /**
     * Light level and sun angle pushed into the GPU shaders, through setLightLevel and through
     * applyFixedDayUniformsForCurrentProgram, so each GPU thumbnail is lit with the same fixed
     * values.
     */
    private static final float THUMB_LIGHT_LEVEL = 1.0f;
    private static final float THUMB_SUN_ANGLE_13H = 0.03f;

    private static final long MATERIAL_MORPH_USAGE_LOG_INTERVAL_NANOS = 1_000_000_000L;
    /**
     * Shared MMD toon textures are addressed by zero-based indices 0..9 here.
     * addHardcodedToonCandidates turns index i into toon names numbered i+1, and indices outside
     * this range add nothing.
     */
    private static final int MMD_HARDCODED_TOON_COUNT = 10;
    /**
     * A PMX or PMD material whose diffuse alpha is below this value is classified as alpha-blended
     * (mode 1), unless its sphere mode already makes it additive. For example, alpha 0.97 gives
     * mode 1 and alpha 0.98 gives mode 0.
     */
    private static final float MMD_ALPHA_BLEND_THRESHOLD = 0.98f;
    /**
     * Bits of the PMX material drawMode, tested with hasMaterialDrawFlag. If POINT or LINE is set,
     * the material is not treated as triangles, and that also turns its outline off.
     */
    private static final int PMX_DRAWFLAG_TWO_SIDE = 0x01;
    private static final int PMX_DRAWFLAG_GROUND_SHADOW = 0x02;
    private static final int PMX_DRAWFLAG_SELF_SHADOW_MAP = 0x04;
    private static final int PMX_DRAWFLAG_SELF_SHADOW = 0x08;
    private static final int PMX_DRAWFLAG_EDGE = 0x10;
    private static final int PMX_DRAWFLAG_VERTEX_COLOR = 0x20;
    private static final int PMX_DRAWFLAG_POINT = 0x40;
    private static final int PMX_DRAWFLAG_LINE = 0x80;
    /**
     * PMX edge sizes are multiplied by this factor to become outline widths, which are then capped
     * at PMX_EDGE_WIDTH_MAX. Edge size 1.0 gives 0.01; edge size 50 would give 0.5 and is cut to
     * 0.20.
     */
    private static final float PMX_EDGE_WIDTH_SCALE = 0.01f;
    private static final float PMX_EDGE_WIDTH_MAX = 0.20f;
    /**
     * Lower-case suffixes that isImageFile accepts. The folder scans use them, and so does the
     * stem fallback that resolves extensionless texture references.
     */
    private static final List<String> IMG_EXTS = Arrays.asList(".png", ".jpg", ".jpeg", ".tga", ".bmp");
    /**
     * Both render paths draw at twice the requested width and height, and downsamplePremultiplied
     * then averages each 2x2 block. A 128x128 request is therefore drawn at 256x256.
     */
    private static final int THUMB_SSAA_SCALE = 2;
    /**
     * Upper bound for MSAA samples. ThumbnailAaFbo.create lowers it to the driver's
     * GL_MAX_SAMPLES, then tries 16, 8, 4 and 2 until a multisampled framebuffer is complete.
     */
    private static final int THUMB_REQUESTED_MSAA_SAMPLES = 16;
    /**
     * Textures resolved per material index for one render. byMaterial holds decoded images for the
     * software rasterizer, and pathByMaterial holds the file each came from so the GPU passes can
     * upload it. owned lists each decoded image once even when several materials share it, so
     * close frees each image exactly one time.
     */
    private static final class TextureSet {
        final Map<Integer, NativeImage> byMaterial = new HashMap<>();
        /** materialIndex -> source path */
        final Map<Integer, Path> pathByMaterial = new HashMap<>();
        final List<NativeImage> owned = new ArrayList<>();

        /**
         * Closes every owned image and swallows failures, so one bad image does not stop the rest.
         * The maps are then emptied, so later lookups find nothing rather than a closed image.
         */
        void close() {
            for (NativeImage image : owned) {
                try { image.close(); } catch (Exception ignored) {}
            }
            owned.clear();
            byMaterial.clear();
            pathByMaterial.clear();
        }
    }

    /**
     * Texture and MMD material images loaded once for a live preview, so a spinning preview can
     * draw many frames without rereading files. render is told not to close these assets, so the
     * caller must close this object when the preview ends.
     */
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
            // The closed flag makes a second close a no-op, so an explicit close and a try/finally
            // can both run without closing the images twice.
            if (closed) return;
            closed = true;
            textureSet.close();
            if (mmdMaterials != null) mmdMaterials.close();
        }
    }

    /**
     * Per-material MMD shading data, keyed by material index. The software rasterizer uses it, and
     * so does the fallback branch of the GPU MMD pass. owned keeps each toon and sphere image once
     * so close can free it.
     */
    private static final class MmdMaterialSet {
        final Map<Integer, MmdMaterialState> byMaterial = new HashMap<>();
        final List<NativeImage> owned = new ArrayList<>();

        /**
         * Returns null for materials the PMX or PMD file did not describe; callers treat that as
         * plain shading for the mesh.
         */
        MmdMaterialState stateForMaterial(int materialIndex) {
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
        // Each destination pixel covers the source span from x*srcW/dstW to (x+1)*srcW/dstW
        // horizontally, and likewise vertically. Source pixels are weighted by how much of them
        // lies inside that span, so non-integer size ratios still conserve coverage.
        int srcW = src.getWidth();
        int srcH = src.getHeight();
        // When the sizes already match, the same object is returned. Callers therefore compare the
        // result with the input before closing the input.
        if (srcW == dstW && srcH == dstH) return src;
        NativeImage out = new NativeImage(dstW, dstH, true);
        for (int y = 0; y < dstH; y++) {
            float srcY0 = (float) (y * srcH) / dstH;
            float srcY1 = (float) ((y + 1) * srcH) / dstH;
            // Integer range of source rows touching this destination row. For example, going from
            // 256 to 128 gives row 3 the span 6.0..8.0, so iy0 = 6 and iy1 = ceil(8) - 1 = 7.
            int iy0 = Math.max(0, (int) Math.floor(srcY0));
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
                    // Fractional overlap of source row sy with the span. Rows that only touch the
                    // boundary get zero weight and are skipped.
                    float wy = py1 - py0;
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
                        // Colour is accumulated premultiplied by alpha, while alpha is accumulated
                        // plainly. Fully transparent texels therefore add no colour and cannot
                        // darken the edges of the result.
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
                // The output alpha is the coverage-weighted mean alpha, and the colour is divided
                // by the summed alpha to undo the premultiply. Example: a 2x2 block with two
                // opaque red texels and two transparent black ones gives sumA = 2 and totalWeight
                // = 4, so alpha = 0.5 (128) and red = 2/2 = 1.0 (255). The edge stays pure red at
                // half opacity.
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
        // With a null cfg the model is drawn unscaled, Y-up and unrotated, without a UV flip, and
        // with no model file, texture file or overrides.
        float scale = cfg == null ? 1.0f : cfg.effectiveScale();
        ModelPresetConfig.UpAxis upAxis = cfg == null ? ModelPresetConfig.UpAxis.Y : cfg.upAxis;
        // thumbnailFromCurrentSettings decides whether the preset rotation is baked into the
        // thumbnail; when it is false, the model is shown in its raw pose. Player presets never
        // pass a translation.
        boolean applyThumbnailPose = cfg == null || cfg.thumbnailFromCurrentSettings;
        float rotX = (cfg == null || !applyThumbnailPose) ? 0f : cfg.rotationX;
        float rotY = (cfg == null || !applyThumbnailPose) ? 0f : cfg.rotationY;
        float rotZ = (cfg == null || !applyThumbnailPose) ? 0f : cfg.rotationZ;
        boolean flipUv = cfg != null && cfg.thumbnailFlipUv;
        // Both asset sets are loaded here and closed inside render, because the final
        // closeRenderAssets argument is true.
        TextureSet textureSet = loadPlayerTextures(model, cfg, presetFolder);
        MmdMaterialSet mmdMaterials = loadMmdMaterialSet(presetFolder,
            cfg == null ? null : cfg.modelFile);
        // Still thumbnails allow the GPU path and pivot around the bounding-box centre. They use
        // zoom 1 and the fixed 35°/-20° camera.
        return render(model, width, height, scale, upAxis, presetFolder,
            cfg == null ? null : cfg.modelFile,
            cfg == null ? null : cfg.textureFile,
            cfg == null ? null : cfg.textureOverrides,
            rotX, rotY, rotZ, 0f, 0f, 0f, flipUv, textureSet, mmdMaterials,
            true, false,
            THUMB_SSAA_SCALE, 1.0f, PREVIEW_YAW_RAD, PREVIEW_PITCH_RAD, true);
    }

    /**
     * Convenience overload for a single live frame: the assets are prepared before the call and
     * released after it. For continuous spinning, call preparePlayerLivePreviewAssets once and use
     * the overload that takes LivePreviewAssets, so files are not reloaded each frame.
     */
    public static NativeImage renderForPlayerLivePreview(FBXModel model, ModelPresetConfig cfg,
                                                         Path presetFolder, int width, int height,
                                                         float spinYawDegrees) {
        LivePreviewAssets assets = preparePlayerLivePreviewAssets(model, cfg, presetFolder);
        try {
            return renderForPlayerLivePreview(model, cfg, presetFolder, width, height, spinYawDegrees, assets);
        } finally {
            // The inner call receives non-null assets, so render leaves them open; this finally is
            // what frees them.
            assets.close();
        }
    }

    /**
     * Loads the same texture and MMD material sets as a still render. The caller owns the returned
     * object until it closes it.
     */
    public static LivePreviewAssets preparePlayerLivePreviewAssets(FBXModel model, ModelPresetConfig cfg,
                                                                   Path presetFolder) {
        return new LivePreviewAssets(loadPlayerTextures(model, cfg, presetFolder),
            loadMmdMaterialSet(presetFolder,
                cfg == null ? null : cfg.modelFile));
    }

    /**
     * Renders one frame of the spinning preview. Unlike thumbnails, the preset rotation is always
     * applied, and spinYawDegrees is added to its Y rotation; for example, rotationY 90 with a
     * spin of 45 renders at 135°.
     */
    public static NativeImage renderForPlayerLivePreview(FBXModel model, ModelPresetConfig cfg,
                                                         Path presetFolder, int width, int height,
                                                         float spinYawDegrees,
                                                         LivePreviewAssets assets) {
        float scale = cfg == null ? 1.0f : cfg.effectiveScale();
        ModelPresetConfig.UpAxis upAxis = cfg == null ? ModelPresetConfig.UpAxis.Y : cfg.upAxis;
        float rotX = cfg == null ? 0f : cfg.rotationX;
        float rotY = (cfg == null ? 0f : cfg.rotationY) + spinYawDegrees;
        float rotZ = cfg == null ? 0f : cfg.rotationZ;
        boolean flipUv = cfg != null && cfg.thumbnailFlipUv;
        // With null assets, this call loads its own and lets render close them. With supplied
        // assets, render must not close them, which is why closeRenderAssets follows ownsAssets.
        boolean ownsAssets = assets == null;
        TextureSet textureSet = ownsAssets ? loadPlayerTextures(model, cfg, presetFolder) : assets.textureSet;
        MmdMaterialSet mmdMaterials = ownsAssets
            ? loadMmdMaterialSet(presetFolder,
                cfg == null ? null : cfg.modelFile)
            : assets.mmdMaterials;
        // Live frames skip the GPU path (allowRuntimeShaders is false) and pivot around the model
        // root. They zoom 2x and look straight on, with zero camera yaw and pitch.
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
        // Same config mapping as the player thumbnail, plus a translation that only block presets
        // carry.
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
        // Block translations are stored as fractions of the model's raw bounding-box size. For
        // example, translationX 0.5 on a model 2 units wide moves it by 1 unit. When no pose is
        // applied, the translation stays zero.
        if (cfg != null && applyThumbnailPose) {
            Vector3f size = computeModelSize(model);
            tx = cfg.translationX * size.x;
            ty = cfg.translationY * size.y;
            tz = cfg.translationZ * size.z;
        }
        // As for player thumbnails, these assets are closed by render itself.
        TextureSet textureSet = loadBlockTextures(model, cfg, presetFolder);
        MmdMaterialSet mmdMaterials = loadMmdMaterialSet(presetFolder,
            cfg == null ? null : cfg.modelFile);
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
        // Block render presets use exactly the same mapping as block presets; only the config type
        // and the texture loader differ.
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
            cfg == null ? null : cfg.modelFile);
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
        // The three per-type loaders only unpack modelFile, textureFile and textureOverrides from
        // their config (a null cfg gives nulls) and delegate to loadTextures.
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
        // Resolves one texture per distinct material index used by the meshes. GLB models only
        // consider overrides and an embedded_* image. Other models try an override, then the
        // preset textureFile, then PMX/PMD material references, then the first image in the
        // folder.
        TextureSet out = new TextureSet();
        // A missing model, mesh array or preset folder yields an empty set, so every surface gets
        // the base colour.
        if (model == null || model.meshes == null) return out;
        if (folder == null || !Files.isDirectory(folder)) return out;

        boolean glbModel = isGlbModel(modelFile);
        boolean mmdModel = isMmdModel(modelFile);
        // Only one of the two folder scans runs, chosen by model type, and it runs once here
        // rather than once per material.
        Path embeddedFallback = glbModel ? scanFolderForEmbeddedTexture(folder) : null;
        Path scannedFallback = glbModel ? null : scanFolderForTexture(folder);
        Map<Integer, List<String>> mmdMaterialCandidates = mmdModel
            ? loadMmdMaterialTextureCandidates(folder, modelFile)
            : Map.of();
        Path globalTexture = null;
        // The global textureFile is ignored for GLB models, and it is only used if the resolved
        // file exists.
        if (!glbModel && textureFile != null && !textureFile.isBlank()) {
            Path p = folder.resolve(textureFile).normalize();
            if (Files.exists(p)) globalTexture = p;
        }

        // Collects distinct material indices so each material is resolved once; null meshes are
        // skipped.
        Set<Integer> materialIndices = new HashSet<>();
        for (FBXMesh mesh : model.meshes) if (mesh != null) materialIndices.add(mesh.materialIndex);

        // Shared for this call, so materials that resolve to the same file reuse one decoded
        // image, and that image appears once in out.owned.
        Map<Path, NativeImage> pathCache = new HashMap<>();
        for (int materialIndex : materialIndices) {
            Path resolved = resolveTexturePathForMaterial(materialIndex, folder, overrides,
                glbModel, globalTexture, embeddedFallback, scannedFallback, mmdMaterialCandidates);
            NativeImage img = loadImage(resolved, pathCache, out);
            // Materials whose image failed to load get no entry, so render uses the base colour
            // for them.
            if (img != null) {
                out.byMaterial.put(materialIndex, img);
                out.pathByMaterial.put(materialIndex, resolved);
            }
        }
        return out;
    }

    /**
     * Priority order for one material's texture. Example for a PMX model with overrides {"2":
     * "skin.png"} and no textureFile: material 2 gets skin.png if it exists. Material 0 gets the
     * first existing file among its PMX candidates. A material with no usable candidate gets the
     * first image in the folder.
     */
    private static Path resolveTexturePathForMaterial(int materialIndex,
                                                      Path folder,
                                                      Map<String, String> overrides,
                                                      boolean glbModel,
                                                      Path globalTexture,
                                                      Path embeddedFallback,
                                                      Path scannedFallback,
                                                      Map<Integer, List<String>> mmdMaterialCandidates) {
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

    /**
     * Override keys are material indices written as decimal strings. A missing or blank entry, or
     * a path that does not exist, means no override.
     */
    private static Path resolveOverridePath(Path folder, Map<String, String> overrides, int materialIndex) {
        if (overrides == null || overrides.isEmpty()) return null;
        String rel = overrides.get(String.valueOf(materialIndex));
        if (rel == null || rel.isBlank()) return null;
        // Relative override paths resolve against the preset folder and are normalized, so
        // "tex/../a.png" becomes folder/a.png.
        Path p = folder.resolve(rel).normalize();
        return Files.exists(p) ? p : null;
    }

    /**
     * Case-insensitive suffix test; a null model file is not GLB.
     */
    private static boolean isGlbModel(String modelFile) {
        return modelFile != null && modelFile.toLowerCase(Locale.ROOT).endsWith(".glb");
    }

    private static boolean isMmdModel(String modelFile) {
        String ext = AssetFormatSupport.extensionOf(modelFile);
        return ".pmx".equals(ext) || ".pmd".equals(ext);
    }

    /**
     * Tries one material's candidate names in order against the preset folder and returns the
     * first that resolves to a regular file. The builders order the names as main texture, sphere,
     * own toon, then shared toon names.
     */
    private static Path resolveMmdMaterialTexturePath(Path folder,
                                                      Map<Integer, List<String>> mmdMaterialCandidates,
                                                      int materialIndex) {
        if (folder == null || mmdMaterialCandidates == null || mmdMaterialCandidates.isEmpty()) return null;
        List<String> refs = mmdMaterialCandidates.get(materialIndex);
        if (refs == null || refs.isEmpty()) return null;
        for (String ref : refs) {
            Path resolved = resolveTextureReferenceInPreset(folder, ref);
            if (resolved != null && Files.isRegularFile(resolved)) return resolved;
        }
        return null;
    }

    /** Return the first embedded_* image file in the folder (sorted by name), if any. */
    private static Path scanFolderForEmbeddedTexture(Path dir) {
        // Files are sorted by name before filtering, so the choice does not depend on directory
        // listing order. Any I/O failure simply means there is no embedded fallback.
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

    /**
     * Returns the first image file, by case-sensitive name order, directly in the folder;
     * subfolders are not searched. It serves as the last-resort texture for non-GLB models.
     */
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
     * Expects a name that is already lower case. "Face.PNG" must be lowered first, or it will not
     * match ".png".
     */
    private static boolean isImageFile(String nameLowerCase) {
        for (String ext : IMG_EXTS) {
            if (nameLowerCase.endsWith(ext)) return true;
        }
        return false;
    }

    /**
     * Decodes each path at most once per call. A cache hit returns the same object; a fresh decode
     * is registered with owner, so owner.close frees it. Read failures are logged and return null,
     * which leaves the material untextured.
     */
    private static NativeImage loadImage(Path path, Map<Path, NativeImage> pathCache, TextureSet owner) {
        if (path == null) return null;
        NativeImage cached = pathCache.get(path);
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

    /**
     * Same caching and ownership rules as the TextureSet overload, except that the image is owned
     * by an MMD material set and the log text differs.
     */
    private static NativeImage loadImage(Path path, Map<Path, NativeImage> pathCache, MmdMaterialSet owner) {
        if (path == null) return null;
        NativeImage cached = pathCache.get(path);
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

    /**
     * Sphere reference taken from a PMD texture name. Mode 1 comes from .sph and is multiplied in
     * shadeMmdPixel; mode 2 comes from .spa and is added. NONE carries no reference and mode 0.
     */
    private static final class SphereToken {
        static final SphereToken NONE = new SphereToken(null, 0);
        final String textureRef;
        final int mode;

        SphereToken(String textureRef, int mode) {
            this.textureRef = textureRef;
            this.mode = mode;
        }
    }

    /**
     * Reads the PMX or PMD file named by modelFile and lists, per material index, texture names
     * worth trying. Any parse failure is logged and yields an empty map, so texture resolution
     * continues with the later fallbacks.
     */
    private static Map<Integer, List<String>> loadMmdMaterialTextureCandidates(Path folder, String modelFile) {
        if (folder == null || modelFile == null || modelFile.isBlank()) {
            return Map.of();
        }
        String ext = AssetFormatSupport.extensionOf(modelFile);
        if (!".pmx".equals(ext) && !".pmd".equals(ext)) {
            return Map.of();
        }
        Path modelPath = folder.resolve(modelFile).normalize();
        if (!Files.isRegularFile(modelPath)) {
            return Map.of();
        }
        try {
            if (".pmx".equals(ext)) {
                return buildPmxMaterialTextureCandidates(PMXFile.read(modelPath));
            }
            return buildPmdMaterialTextureCandidates(PMDFile.read(modelPath));
        } catch (Throwable t) {
            FBXMoffler.LOGGER.warn("[FBXMoffler] Failed to read MMD texture refs for thumbnail '{}': {}",
                    modelPath.getFileName(), t.getMessage());
            return Map.of();
        }
    }

    private static Map<Integer, List<String>> buildPmxMaterialTextureCandidates(PMXFile file) {
        if (file == null) {
            return Map.of();
        }
        List<String> textures = file.textures();
        List<PMXFile.Material> materials = file.materials();
        // First scan: does any material name a toon, either a model texture (toonMode 0 with a
        // valid index) or a shared toon (toonMode 1 with index 0..9)? If none does, every
        // material's list gets all shared toon names appended as a last resort.
        boolean hasToonFromModel = false;
        for (PMXFile.Material mat : materials) {
            if (mat == null) {
                continue;
            }
            if (mat.toonMode == 0 && pickTextureEntry(textures, mat.toonTextureIndex) != null) {
                hasToonFromModel = true;
                break;
            }
            if (mat.toonMode == 1 && mat.toonTextureIndex >= 0 && mat.toonTextureIndex < MMD_HARDCODED_TOON_COUNT) {
                hasToonFromModel = true;
                break;
            }
        }
        Map<Integer, List<String>> out = new HashMap<>();
        for (int matIndex = 0; matIndex < materials.size(); matIndex++) {
            PMXFile.Material mat = materials.get(matIndex);
            if (mat == null) {
                continue;
            }
            // Per material, the order is main texture, sphere texture, then the material's toon.
            // addCandidate drops blanks and case-insensitive duplicates. If the main texture is
            // missing on disk, resolution moves on to the next name in this list.
            List<String> ordered = new ArrayList<>();
            addCandidate(ordered, pickTextureEntry(textures, mat.textureIndex));
            addCandidate(ordered, pickTextureEntry(textures, mat.sphereTextureIndex));
            if (mat.toonMode == 0) {
                addCandidate(ordered, pickTextureEntry(textures, mat.toonTextureIndex));
            } else if (mat.toonMode == 1 && mat.toonTextureIndex >= 0 && mat.toonTextureIndex < MMD_HARDCODED_TOON_COUNT) {
                addHardcodedToonCandidates(ordered, mat.toonTextureIndex);
            }
            if (!hasToonFromModel) {
                addHardcodedToonFallbacks(ordered, -1);
            }
            // Materials without candidates get no entry, which resolveMmdMaterialTexturePath reads
            // as nothing to try.
            if (!ordered.isEmpty()) {
                out.put(matIndex, ordered);
            }
        }
        return out;
    }

    private static Map<Integer, List<String>> buildPmdMaterialTextureCandidates(PMDFile file) {
        if (file == null) {
            return Map.of();
        }
        // PMD variant: the main and sphere names come from the single texture name split on '*',
        // and the toon comes from the model's toon name table at toonIndex.
        List<PMDFile.Material> materials = file.materials();
        List<String> toonTextureNames = file.toonTextureNames();
        boolean hasToonFromModel = false;
        // Same check for model-supplied toons as in the PMX builder, here requiring a non-blank
        // entry in the toon table.
        for (PMDFile.Material mat : materials) {
            if (mat == null || mat.toonIndex < 0 || mat.toonIndex >= toonTextureNames.size()) {
                continue;
            }
            String toon = toonTextureNames.get(mat.toonIndex);
            if (toon != null && !toon.isBlank()) {
                hasToonFromModel = true;
                break;
            }
        }
        Map<Integer, List<String>> out = new HashMap<>();
        for (int matIndex = 0; matIndex < materials.size(); matIndex++) {
            PMDFile.Material mat = materials.get(matIndex);
            if (mat == null) {
                continue;
            }
            List<String> ordered = new ArrayList<>();
            // For example, textureName "body.bmp*body.sph" adds body.bmp first and then body.sph.
            addCandidate(ordered, firstPmdTextureToken(mat.textureName));
            SphereToken sphere = parsePmdSphereToken(mat.textureName);
            addCandidate(ordered, sphere.textureRef);
            if (mat.toonIndex >= 0 && mat.toonIndex < toonTextureNames.size()) {
                addCandidate(ordered, toonTextureNames.get(mat.toonIndex));
            }
            if (!hasToonFromModel) {
                addHardcodedToonFallbacks(ordered, -1);
            }
            if (!ordered.isEmpty()) {
                out.put(matIndex, ordered);
            }
        }
        return out;
    }

    private static MmdMaterialSet loadMmdMaterialSet(Path folder, String modelFile) {
        // Builds the MmdMaterialSet used for software MMD shading and as the fallback in the GPU
        // MMD pass. For non-MMD or unreadable models it stays empty, and render then uses ordinary
        // shading.
        MmdMaterialSet out = new MmdMaterialSet();
        if (folder == null || modelFile == null || modelFile.isBlank() || !Files.isDirectory(folder)) {
            return out;
        }
        String ext = AssetFormatSupport.extensionOf(modelFile);
        if (!".pmx".equals(ext) && !".pmd".equals(ext)) {
            return out;
        }
        Path modelPath = folder.resolve(modelFile).normalize();
        if (!Files.isRegularFile(modelPath)) {
            return out;
        }
        Map<Path, NativeImage> pathCache = new HashMap<>();
        // Sphere textures are searched beside the model file and toon textures in the preset
        // folder. For a model that sits in the preset folder, both are the same directory.
        Path modelFolder = resolveModelFolder(modelPath);
        try {
            if (".pmx".equals(ext)) {
                buildPmxMmdMaterialSet(out, folder, modelFolder, PMXFile.read(modelPath), pathCache);
            } else {
                buildPmdMmdMaterialSet(out, folder, modelFolder, PMDFile.read(modelPath), pathCache);
            }
        } catch (Throwable t) {
            FBXMoffler.LOGGER.warn("[FBXMoffler] Could not load MMD thumbnail material set for '{}': {}",
                    modelPath.getFileName(), t.getMessage());
        }
        return out;
    }

    private static MmdRuntimeBundle loadMmdRuntimeForThumbnail(Path folder, String modelFile, boolean flipUv) {
        // Loads the MMD runtime model for the GPU path, applies the UV flip and deforms the model
        // to its current pose. It returns null for non-MMD files or on any failure, and the GPU
        // MMD pass then relies on the preset-side MmdMaterialSet.
        if (folder == null || modelFile == null || modelFile.isBlank()) {
            return null;
        }
        String ext = AssetFormatSupport.extensionOf(modelFile);
        if (!".pmx".equals(ext) && !".pmd".equals(ext)) {
            return null;
        }
        Path modelPath = folder.resolve(modelFile).normalize();
        if (!Files.isRegularFile(modelPath)) {
            return null;
        }
        try {
            MmdRuntimeBundle runtime = MmdRuntimeBundle.load(modelPath);
            runtime.setFlipUv(flipUv);
            runtime.deformCurrentPoseForGpuSkinning();
            return runtime;
        } catch (Throwable t) {
            FBXMoffler.LOGGER.warn("[FBXMoffler] Could not load MMD runtime for thumbnail '{}': {}",
                    modelPath.getFileName(), t.getMessage());
            return null;
        }
    }

    private static PlayerMmdMaterialState buildPlayerMmdMaterialState(MmdRuntimeBundle runtime, FBXMesh[] sourceMeshes) {
        // Chooses the PMX or PMD builder from the runtime model's type. Any other model type gets
        // default materials sized to the mesh material count.
        if (runtime == null || runtime.model() == null) {
            return null;
        }
        String modelPathKey = safeModelPathKey(runtime);
        // Material arrays are sized to at least the meshes' highest material index plus one, so
        // per-mesh lookups stay in range even when the file lists fewer materials.
        int fallbackMaterialCount = estimateMaterialCount(sourceMeshes);
        if (runtime.model() instanceof PMXModel pmxModel) {
            return buildPlayerMmdMaterialStateFromPmx(pmxModel, modelPathKey, fallbackMaterialCount);
        }
        if (runtime.model() instanceof PMDModel pmdModel) {
            return buildPlayerMmdMaterialStateFromPmd(pmdModel, modelPathKey, fallbackMaterialCount);
        }
        return PlayerMmdMaterialState.empty(modelPathKey, Math.max(1, fallbackMaterialCount));
    }

    private static PlayerMmdMaterialState buildPlayerMmdMaterialStateFromPmx(
            PMXModel pmxModel,
            String modelPathKey,
            int fallbackMaterialCount
    ) {
        // Flattens PMX material properties into parallel arrays indexed by material: stride 4 for
        // RGBA, 3 for RGB and 1 for scalars. It also uploads sphere textures and collects material
        // morphs, so the GPU MMD pass can read everything by offset.
        PMXFile file = pmxModel.sourceFile();
        if (file == null) {
            return PlayerMmdMaterialState.empty(modelPathKey, Math.max(1, fallbackMaterialCount));
        }
        // Example: meshes up to index 7 give a fallback of 8, and a file with 10 materials makes
        // the count 10. Slots beyond the file's list keep the defaults written by
        // initializeDefaultMaterialProperties.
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
        initializeDefaultMaterialProperties(materialCount, baseDiffuse, baseSpecular, baseAmbient, baseReflection, edgeColor, edgeSize, twoSidedFlags, edgeEnabledFlags, trianglePrimitiveFlags);
        // Insertion-ordered map from resolved path to GL texture id. Its values become
        // ownedTextureIds, which deleteTextures frees after the draw.
        Map<Path, Integer> loadedTextureCache = new LinkedHashMap<>();
        Path modelFolder = resolveModelFolder(file.path());
        List<String> textures = file.textures();
        List<PMXFile.Material> materials = file.materials();
        for (int i = 0; i < materials.size(); i++) {
            PMXFile.Material mat = materials.get(i);
            if (mat == null) {
                continue;
            }

            // Modes other than 1 and 2 become 0. The sphere file is resolved beside the model and
            // uploaded; an id of 0 means no sphere.
            sphereModes[i] = sanitizeSphereMode(mat.sphereMode);
            String sphereRef = pickTextureEntry(textures, mat.sphereTextureIndex);
            Path resolvedSphere = resolveTextureReferenceNearModel(modelFolder, sphereRef);
            sphereTextureIds[i] = loadTextureResolved(resolvedSphere, loadedTextureCache);

            boolean twoSide = hasMaterialDrawFlag(mat.drawMode, PMX_DRAWFLAG_TWO_SIDE);
            boolean groundShadow = hasMaterialDrawFlag(mat.drawMode, PMX_DRAWFLAG_GROUND_SHADOW);
            boolean selfShadowMap = hasMaterialDrawFlag(mat.drawMode, PMX_DRAWFLAG_SELF_SHADOW_MAP);
            boolean selfShadow = hasMaterialDrawFlag(mat.drawMode, PMX_DRAWFLAG_SELF_SHADOW);
            boolean edgeOn = hasMaterialDrawFlag(mat.drawMode, PMX_DRAWFLAG_EDGE);
            boolean vColor = hasMaterialDrawFlag(mat.drawMode, PMX_DRAWFLAG_VERTEX_COLOR);
            boolean drawPoint = hasMaterialDrawFlag(mat.drawMode, PMX_DRAWFLAG_POINT);
            boolean drawLine = hasMaterialDrawFlag(mat.drawMode, PMX_DRAWFLAG_LINE);
            // A material drawn as points or lines does not count as a triangle material.
            // syncDiffAmb only feeds the log line below.
            boolean drawTri = !drawPoint && !drawLine;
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
            // Reflection (the specular power) falls back to 16 when it is not finite and is raised
            // to at least 1.
            baseReflection[i] = Math.max(1.0f, finiteOrDefault(mat.reflection, 16.0f));
            baseAmbient[rgbBase] = clamp01(mat.ambientR);
            baseAmbient[rgbBase + 1] = clamp01(mat.ambientG);
            baseAmbient[rgbBase + 2] = clamp01(mat.ambientB);
            edgeColor[rgbaBase] = clamp01(mat.edgeColorR);
            edgeColor[rgbaBase + 1] = clamp01(mat.edgeColorG);
            edgeColor[rgbaBase + 2] = clamp01(mat.edgeColorB);
            edgeColor[rgbaBase + 3] = clamp01(mat.edgeColorA);
            edgeSize[i] = Math.max(0.0f, finiteOrDefault(mat.edgeSize, 0.0f));
            twoSidedFlags[i] = twoSide;
            trianglePrimitiveFlags[i] = drawTri;
            // The outline is on only when the edge flag is set, the material draws triangles, and
            // both the edge size and the edge alpha are positive. An edge flag with size 0
            // therefore leaves it off.
            edgeEnabledFlags[i] = edgeOn && drawTri && edgeSize[i] > 0.0f && edgeColor[rgbaBase + 3] > 0.0f;

            // Diagnostic lines at info level, written for every PMX material each time a GPU
            // thumbnail state is built.
            FBXMoffler.LOGGER.info(
                    "[FBXMoffler] PMX material[{}] '{}' flags: 2-SIDE={} G-SHAD={} S-MAP={} S-SHAD={} V-Color={} Tri={} EdgeOn={} EdgeSize={} EdgeColor=({},{},{},{}) alpha={}",
                    i,
                    mat.name == null || mat.name.isBlank() ? ("material#" + i) : mat.name,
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

        // Only morphs that carry material-morph data produce bindings. Operations aimed at a
        // material index outside materialCount are dropped by MaterialMorphOperation.from.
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
        // Logging only; computeFrameFactors is what consumes the bindings.
        if (bindings.isEmpty()) {
            FBXMoffler.LOGGER.info("[FBXMoffler] PMX material morphs found: model='{}' none", file.path().getFileName());
        } else {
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

        // The uploaded texture ids are handed over as ownedTextureIds, so this state deletes the
        // sphere textures it uploaded.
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

    private static PlayerMmdMaterialState buildPlayerMmdMaterialStateFromPmd(
            PMDModel pmdModel,
            String modelPathKey,
            int fallbackMaterialCount
    ) {
        // PMD variant: only the sphere mode and texture come from the file. Colours, edges and
        // flags keep their defaults, and no material morphs are built.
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
        initializeDefaultMaterialProperties(materialCount, baseDiffuse, baseSpecular, baseAmbient, baseReflection, edgeColor, edgeSize, twoSidedFlags, edgeEnabledFlags, trianglePrimitiveFlags);
        Map<Path, Integer> loadedTextureCache = new LinkedHashMap<>();
        Path modelFolder = resolveModelFolder(file.path());
        List<PMDFile.Material> materials = file.materials();
        for (int i = 0; i < materials.size(); i++) {
            PMDFile.Material mat = materials.get(i);
            if (mat == null) {
                continue;
            }
            // The PMD sphere reference sits inside the material's '*'-separated texture name;
            // loadTextureNearModel returns 0 when there is none.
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

    private static int estimateMaterialCount(FBXMesh[] meshes) {
        // Returns the highest material index plus one, with a minimum of 1. Indices 0, 3 and 1
        // give 4; no meshes gives 1.
        int max = -1;
        if (meshes != null) {
            for (FBXMesh mesh : meshes) {
                if (mesh != null && mesh.materialIndex > max) {
                    max = mesh.materialIndex;
                }
            }
        }
        return Math.max(1, max + 1);
    }

    /**
     * The material operations of one PMX morph, kept with the morph index so its current weight
     * can be read from the runtime model each frame. A blank name falls back to "morph#" plus the
     * index.
     */
    private static final class MaterialMorphBinding {
        private final int morphIndex;
        private final String morphName;
        private final MaterialMorphOperation[] operations;

        private MaterialMorphBinding(int morphIndex, String morphName, MaterialMorphOperation[] operations) {
            this.morphIndex = morphIndex;
            this.morphName = morphName == null || morphName.isBlank() ? ("morph#" + morphIndex) : morphName;
            this.operations = operations == null ? new MaterialMorphOperation[0] : operations;
        }
    }

    /**
     * Software-side MMD material. Colours are clamped to 0..1 at load. Sphere and toon images are
     * stored with their paths, because the GPU fallback re-uploads them from those paths. The
     * defaults describe a white, non-specular, single-sided triangle material without an outline.
     */
    private static final class MmdMaterialState {
        float diffuseR = 1.0f;
        float diffuseG = 1.0f;
        float diffuseB = 1.0f;
        float diffuseA = 1.0f;
        float ambientR = 1.0f;
        float ambientG = 1.0f;
        float ambientB = 1.0f;
        float specularR = 0f;
        float specularG = 0f;
        float specularB = 0f;
        float specularPower = 16f;
        int sphereMode = 0;
        NativeImage toonTexture = null;
        NativeImage sphereTexture = null;
        Path toonTexturePath = null;
        Path sphereTexturePath = null;
        int blendMode = 0;
        boolean twoSided = false;
        boolean outlineEnabled = false;
        boolean trianglePrimitive = true;
        float edgeR = 0f;
        float edgeG = 0f;
        float edgeB = 0f;
        float edgeA = 1.0f;
        float edgeWidth = 0f;
    }

    /**
     * Pairs a decoded image with the path it came from, so the toon path can be kept for a later
     * GPU upload.
     */
    private static final class LoadedTextureRef {
        final Path path;
        final NativeImage image;

        LoadedTextureRef(Path path, NativeImage image) {
            this.path = path;
            this.image = image;
        }
    }

    private static void buildPmxMmdMaterialSet(
            MmdMaterialSet out,
            Path folder,
            Path modelFolder,
            PMXFile file,
            Map<Path, NativeImage> pathCache
    ) {
        // Builds software MMD states for each non-null PMX material. The sphere is resolved beside
        // the model file, while toon candidates are searched in the preset folder.
        if (file == null) {
            return;
        }
        List<String> textures = file.textures();
        List<PMXFile.Material> materials = file.materials();
        // Same check for model-supplied toons as in the candidate builder. If no material supplies
        // one, every material also tries all shared toon names.
        boolean hasToonFromModel = false;
        for (PMXFile.Material mat : materials) {
            if (mat == null) {
                continue;
            }
            if (mat.toonMode == 0 && pickTextureEntry(textures, mat.toonTextureIndex) != null) {
                hasToonFromModel = true;
                break;
            }
            if (mat.toonMode == 1 && mat.toonTextureIndex >= 0 && mat.toonTextureIndex < MMD_HARDCODED_TOON_COUNT) {
                hasToonFromModel = true;
                break;
            }
        }
        for (int i = 0; i < materials.size(); i++) {
            PMXFile.Material mat = materials.get(i);
            if (mat == null) {
                continue;
            }
            MmdMaterialState state = new MmdMaterialState();
            state.diffuseR = clamp01(mat.diffuseR);
            state.diffuseG = clamp01(mat.diffuseG);
            state.diffuseB = clamp01(mat.diffuseB);
            state.diffuseA = clamp01(mat.diffuseAlpha);
            state.ambientR = clamp01(mat.ambientR);
            state.ambientG = clamp01(mat.ambientG);
            state.ambientB = clamp01(mat.ambientB);
            state.specularR = clamp01(mat.specularR);
            state.specularG = clamp01(mat.specularG);
            state.specularB = clamp01(mat.specularB);
            state.specularPower = Math.max(1.0f, mat.reflection);
            state.sphereMode = sanitizeSphereMode(mat.sphereMode);
            // Blend class: additive for sphere mode 2, alpha-blended below alpha 0.98, otherwise
            // opaque.
            state.blendMode = classifyPmxBlendMode(mat);
            state.twoSided = hasMaterialDrawFlag(mat.drawMode, PMX_DRAWFLAG_TWO_SIDE);
            state.trianglePrimitive = !hasMaterialDrawFlag(mat.drawMode, PMX_DRAWFLAG_POINT) && !hasMaterialDrawFlag(mat.drawMode, PMX_DRAWFLAG_LINE);
            state.edgeR = clamp01(mat.edgeColorR);
            state.edgeG = clamp01(mat.edgeColorG);
            state.edgeB = clamp01(mat.edgeColorB);
            state.edgeA = clamp01(mat.edgeColorA);
            // Edge width is edge size × 0.01, clamped to 0..1 and then to at most 0.20. Edge size
            // 5 gives 0.05.
            state.edgeWidth = clamp01(Math.max(0f, mat.edgeSize) * PMX_EDGE_WIDTH_SCALE);
            if (state.edgeWidth > PMX_EDGE_WIDTH_MAX) state.edgeWidth = PMX_EDGE_WIDTH_MAX;
            // Same outline rule as the GPU state builder, but applied to the scaled width.
            state.outlineEnabled = hasMaterialDrawFlag(mat.drawMode, PMX_DRAWFLAG_EDGE) && state.trianglePrimitive && state.edgeWidth > 0f && state.edgeA > 0f;
            Path spherePath = resolveTextureReferenceNearModel(modelFolder, pickTextureEntry(textures, mat.sphereTextureIndex));
            state.sphereTexture = loadImage(spherePath, pathCache, out);
            if (state.sphereTexture != null) state.sphereTexturePath = spherePath;
            // Toon candidates: the material's own toon first, then the shared toons when the model
            // supplies none. loadFirstTextureByRefs keeps the first one that decodes.
            List<String> toonRefs = new ArrayList<>();
            if (mat.toonMode == 0) {
                addCandidate(toonRefs, pickTextureEntry(textures, mat.toonTextureIndex));
            } else if (mat.toonMode == 1 && mat.toonTextureIndex >= 0 && mat.toonTextureIndex < MMD_HARDCODED_TOON_COUNT) {
                addHardcodedToonCandidates(toonRefs, mat.toonTextureIndex);
            }
            if (!hasToonFromModel) {
                addHardcodedToonFallbacks(toonRefs, -1);
            }

            if (state.toonTexture == null) {
                LoadedTextureRef ref = loadFirstTextureByRefs(folder, toonRefs, pathCache, out);
                if (ref != null) {
                    state.toonTexture = ref.image;
                    state.toonTexturePath = ref.path;
                }
            }
            // Stored under the PMX material index, the same key render and the MMD pass look up
            // with mesh.materialIndex.
            out.byMaterial.put(i, state);
        }
    }

    private static void buildPmdMmdMaterialSet(
            MmdMaterialSet out,
            Path folder,
            Path modelFolder,
            PMDFile file,
            Map<Path, NativeImage> pathCache
    ) {
        // PMD version of the software states. These PMD materials carry no culling flag or edge
        // colour here, so each one is two-sided triangles with a black outline 0.02 wide whenever
        // edgeFlag is non-zero.
        if (file == null) {
            return;
        }
        List<PMDFile.Material> materials = file.materials();
        List<String> toonTextureNames = file.toonTextureNames();
        boolean hasToonFromModel = false;
        for (PMDFile.Material mat : materials) {
            if (mat == null) {
                continue;
            }
            if (mat.toonIndex >= 0 && mat.toonIndex < toonTextureNames.size()) {
                String toon = toonTextureNames.get(mat.toonIndex);
                if (toon != null && !toon.isBlank()) {
                    hasToonFromModel = true;
                    break;
                }
            }
        }
        for (int i = 0; i < materials.size(); i++) {
            PMDFile.Material mat = materials.get(i);
            if (mat == null) {
                continue;
            }
            MmdMaterialState state = new MmdMaterialState();
            state.diffuseR = clamp01(mat.diffuseR);
            state.diffuseG = clamp01(mat.diffuseG);
            state.diffuseB = clamp01(mat.diffuseB);
            state.diffuseA = clamp01(mat.alpha);
            state.ambientR = clamp01(mat.ambientR);
            state.ambientG = clamp01(mat.ambientG);
            state.ambientB = clamp01(mat.ambientB);
            state.specularR = clamp01(mat.specularR);
            state.specularG = clamp01(mat.specularG);
            state.specularB = clamp01(mat.specularB);
            state.specularPower = Math.max(1.0f, mat.specularPower);
            state.blendMode = classifyPmdBlendMode(mat);
            state.twoSided = true;
            state.trianglePrimitive = true;
            state.outlineEnabled = mat.edgeFlag != 0;
            state.edgeR = 0f;
            state.edgeG = 0f;
            state.edgeB = 0f;
            state.edgeA = 1.0f;
            state.edgeWidth = state.outlineEnabled ? 0.02f : 0f;
            // Sphere reference and mode come from the '*'-separated texture name. For example,
            // "a.bmp*a.spa" gives a.spa with additive mode 2.
            SphereToken sphere = parsePmdSphereToken(mat.textureName);
            state.sphereMode = sphere.mode;
            Path spherePath = resolveTextureReferenceNearModel(modelFolder, sphere.textureRef);
            state.sphereTexture = loadImage(spherePath, pathCache, out);
            if (state.sphereTexture != null) state.sphereTexturePath = spherePath;
            List<String> toonRefs = new ArrayList<>();
            if (mat.toonIndex >= 0 && mat.toonIndex < toonTextureNames.size()) {
                addCandidate(toonRefs, toonTextureNames.get(mat.toonIndex));
            }
            if (!hasToonFromModel) {
                addHardcodedToonFallbacks(toonRefs, -1);
            }

            if (state.toonTexture == null) {
                LoadedTextureRef ref = loadFirstTextureByRefs(folder, toonRefs, pathCache, out);
                if (ref != null) {
                    state.toonTexture = ref.image;
                    state.toonTexturePath = ref.path;
                }
            }
            out.byMaterial.put(i, state);
        }
    }

    private static LoadedTextureRef loadFirstTextureByRefs(Path folder, List<String> refs, Map<Path, NativeImage> pathCache, MmdMaterialSet owner) {
        // Tries each reference in order against the preset folder. References that do not resolve
        // or fail to decode are skipped, and the first decoded image wins.
        if (folder == null || refs == null || refs.isEmpty()) return null;
        for (String ref : refs) {
            Path resolved = resolveTexturePathNearPreset(folder, ref);
            if (resolved == null || !Files.isRegularFile(resolved)) continue;
            NativeImage img = loadImage(resolved, pathCache, owner);
            if (img != null) return new LoadedTextureRef(resolved, img);
        }
        return null;
    }

    private static Path resolveTexturePathNearPreset(Path presetFolder, String rawRef) {
        // Plain alias over resolveTextureReferenceInPreset, used for toon lookups.
        return resolveTextureReferenceInPreset(presetFolder, rawRef);
    }

    private static Path resolveModelFolder(Path modelPath) {
        // Absolute parent directory of the model file, or null when it cannot be found. A null
        // result makes every near-model lookup return nothing.
        if (modelPath == null) {
            return null;
        }
        Path parent = modelPath.toAbsolutePath().normalize().getParent();
        if (parent != null && Files.isDirectory(parent)) {
            return parent;
        }
        return null;
    }

    private static String safeModelPathKey(MmdRuntimeBundle runtime) {
        // Absolute, normalized source path used as the state's key. It is "__none__" when the path
        // is missing or reading it throws.
        try {
            Path p = runtime.model().sourcePath();
            if (p == null) {
                return "__none__";
            }
            return p.toAbsolutePath().normalize().toString();
        } catch (Throwable ignored) {
            return "__none__";
        }
    }

    private static int loadTextureNearModel(Path modelFolder, String rawRef, Map<Path, Integer> cache) {
        // Returns 0 when there is no folder or reference; 0 is the "no texture" id used by the
        // draw passes.
        if (modelFolder == null || rawRef == null || rawRef.isBlank()) {
            return 0;
        }
        Path resolved = resolveTextureReferenceNearModel(modelFolder, rawRef);
        return loadTextureResolved(resolved, cache);
    }

    private static int loadTextureResolved(Path resolved, Map<Path, Integer> cache) {
        // Uploads a file through GpuModelCache.uploadTexture and reuses an earlier positive id for
        // the same path. A failed upload (id <= 0) is not cached, so the next material that names
        // the file tries again.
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

    private static Path resolveTextureReferenceNearModel(Path modelFolder, String rawRef) {
        // Resolves a texture reference beside the model. It tries an existing absolute path first,
        // then the path relative to the model folder, then a recursive search below that folder.
        if (modelFolder == null || rawRef == null || rawRef.isBlank()) {
            return null;
        }
        String normalized = normalizeTextureRef(rawRef);
        if (normalized.isBlank()) {
            return null;
        }

        try {
            // Path.of can throw on characters the file system rejects; that failure and any other
            // fall through to the search by name.
            Path rawPath = Path.of(normalized).normalize();
            if (rawPath.isAbsolute() && Files.isRegularFile(rawPath)) {
                return rawPath;
            }
            Path candidate = modelFolder.resolve(rawPath).normalize();
            if (Files.isRegularFile(candidate)) {
                return candidate;
            }
        } catch (Throwable ignored) {
        }

        // The search compares only file names, case-insensitively. A file with the same stem and
        // any image extension also matches, so "toon01" finds toon01.bmp. The first match in walk
        // order wins.
        String fileName = fileNameOfRef(normalized);
        if (fileName.isBlank()) {
            return null;
        }
        String fileNameLower = fileName.toLowerCase(Locale.ROOT);
        String stemLower = stemOf(fileName).toLowerCase(Locale.ROOT);
        try (Stream<Path> walk = Files.walk(modelFolder)) {
            return walk
                    .filter(Files::isRegularFile)
                    .filter(path -> {
                        String name = path.getFileName().toString();
                        String lower = name.toLowerCase(Locale.ROOT);
                        if (lower.equals(fileNameLower)) {
                            return true;
                        }
                        // Fallback by stem and image extension (toon01 <-> toon01.bmp/png/jpg).
                        if (!isImageFile(lower)) {
                            return false;
                        }
                        return stemOf(name).equalsIgnoreCase(stemLower);
                    })
                    .findFirst()
                    .orElse(null);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static Path resolveTextureReferenceInPreset(Path presetFolder, String rawRef) {
        // Same resolution against the preset folder, except that the recursive search prefers the
        // shallowest match.
        if (presetFolder == null || rawRef == null || rawRef.isBlank()) {
            return null;
        }
        String normalized = normalizeTextureRef(rawRef);
        if (normalized.isBlank()) {
            return null;
        }

        try {
            Path path = Path.of(normalized).normalize();
            if (path.isAbsolute() && Files.isRegularFile(path)) {
                return path;
            }
            Path rel = presetFolder.resolve(path).normalize();
            if (Files.isRegularFile(rel)) {
                return rel;
            }
        } catch (Throwable ignored) {
        }

        String fileName = fileNameOfRef(normalized);
        if (fileName.isBlank()) {
            return null;
        }
        // The walk needs an existing directory; a missing one gives no result.
        if (!Files.isDirectory(presetFolder)) {
            return null;
        }
        String fileNameLower = fileName.toLowerCase(Locale.ROOT);
        String stemLower = stemOf(fileName).toLowerCase(Locale.ROOT);
        // Matches are sorted by their depth below the preset folder, so a top-level a.png beats
        // sub/a.png. Matches at the same depth keep walk order.
        try (Stream<Path> walk = Files.walk(presetFolder)) {
            return walk
                    .filter(Files::isRegularFile)
                    .filter(candidate -> {
                        String name = candidate.getFileName().toString();
                        String lower = name.toLowerCase(Locale.ROOT);
                        if (lower.equals(fileNameLower)) {
                            return true;
                        }
                        if (!isImageFile(lower)) {
                            return false;
                        }
                        return stemOf(name).equalsIgnoreCase(stemLower);
                    })
                    .sorted(Comparator.comparingInt(candidate -> presetFolder.relativize(candidate).getNameCount()))
                    .findFirst()
                    .orElse(null);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static String normalizeTextureRef(String rawPath) {
        // Cleans a reference read from a model file. It trims, strips one pair of surrounding
        // quotes, turns backslashes into slashes, collapses repeated slashes, and removes leading
        // "./" and "/". For example, "./tex\a.png" with quotes becomes tex/a.png; null or blank
        // input gives an empty string.
        if (rawPath == null) {
            return "";
        }
        String out = rawPath.trim();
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
        // Removing leading slashes turns "/tex/a.png" into a relative reference, so it is resolved
        // inside the folder.
        while (out.startsWith("/")) {
            out = out.substring(1);
        }
        return out.trim();
    }

    private static String fileNameOfRef(String ref) {
        // Returns the text after the last slash or backslash. A reference that ends in a slash is
        // returned unchanged.
        if (ref == null || ref.isBlank()) {
            return "";
        }
        int slash = Math.max(ref.lastIndexOf('/'), ref.lastIndexOf('\\'));
        if (slash >= 0 && slash + 1 < ref.length()) {
            return ref.substring(slash + 1);
        }
        return ref;
    }

    private static String stemOf(String fileName) {
        // Returns the text before the last dot. A name with no dot, or whose only dot comes first
        // (".png"), is returned whole.
        if (fileName == null || fileName.isBlank()) {
            return "";
        }
        int dot = fileName.lastIndexOf('.');
        if (dot > 0) {
            return fileName.substring(0, dot);
        }
        return fileName;
    }

    private static void addCandidate(List<String> out, String value) {
        // Appends the trimmed value unless it is null, blank or already present ignoring case,
        // keeping first-seen order. Adding "Toon01.bmp" after "toon01.bmp" changes nothing.
        if (out == null || value == null) {
            return;
        }
        String trimmed = value.trim();
        if (trimmed.isEmpty()) {
            return;
        }
        for (String s : out) {
            if (s.equalsIgnoreCase(trimmed)) {
                return;
            }
        }
        out.add(trimmed);
    }

    private static void addHardcodedToonFallbacks(List<String> out, int preferredToonIndex) {
        // Adds the preferred shared toon first when its index is valid, then all ten; -1 means no
        // preference. After duplicates are removed this appends 38 names, because index 9 yields
        // only toon10.bmp and toon10.
        if (preferredToonIndex >= 0 && preferredToonIndex < MMD_HARDCODED_TOON_COUNT) {
            addHardcodedToonCandidates(out, preferredToonIndex);
        }
        for (int i = 0; i < MMD_HARDCODED_TOON_COUNT; i++) {
            addHardcodedToonCandidates(out, i);
        }
    }

    private static void addHardcodedToonCandidates(List<String> out, int toonIndexZeroBased) {
        // Index 0 adds toon01.bmp, toon1.bmp, toon01 and toon1. The extensionless forms rely on
        // the stem match in the resolvers.
        if (toonIndexZeroBased < 0 || toonIndexZeroBased >= MMD_HARDCODED_TOON_COUNT) {
            return;
        }
        String padded = String.format(Locale.ROOT, "toon%02d.bmp", toonIndexZeroBased + 1);
        String plain = String.format(Locale.ROOT, "toon%d.bmp", toonIndexZeroBased + 1);
        addCandidate(out, padded);
        addCandidate(out, plain);
        addCandidate(out, stemOf(padded));
        addCandidate(out, stemOf(plain));
    }

    private static String pickTextureEntry(List<String> textures, int index) {
        // Safe lookup in the PMX texture table. Out-of-range indices such as -1, and null or blank
        // entries, return null.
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

    private static String firstPmdTextureToken(String textureName) {
        // Main texture from a PMD texture name, skipping tokens ending in .sph or .spa.
        // "a.sph*b.bmp" gives b.bmp, and "a.sph" alone gives null.
        if (textureName == null || textureName.isBlank()) {
            return null;
        }
        String[] tokens = textureName.split("\\*");
        for (String token : tokens) {
            if (token == null) {
                continue;
            }
            String trimmed = token.trim();
            String lower = trimmed.toLowerCase(Locale.ROOT);
            if (trimmed.isEmpty()) {
                continue;
            }
            if (lower.endsWith(".sph") || lower.endsWith(".spa")) {
                continue;
            }
            return trimmed;
        }
        return null;
    }

    private static SphereToken parsePmdSphereToken(String textureName) {
        // The first token ending in .spa or .sph decides: .spa gives additive mode 2, .sph gives
        // multiplicative mode 1. Otherwise the result is NONE.
        if (textureName == null || textureName.isBlank()) {
            return SphereToken.NONE;
        }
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

    private static int sanitizeSphereMode(int raw) {
        // Only 1 and 2 are kept as sphere modes; any other value, such as 3, becomes 0.
        if (raw == 1 || raw == 2) {
            return raw;
        }
        return 0;
    }

    private static int classifyPmxBlendMode(PMXFile.Material mat) {
        // Returns 2 for an additive sphere, 1 for a translucent diffuse and 0 for opaque, checked
        // in that order.
        if (mat == null) {
            return 0;
        }
        if (sanitizeSphereMode(mat.sphereMode) == 2) {
            return 2;
        }
        if (mat.diffuseAlpha < MMD_ALPHA_BLEND_THRESHOLD) {
            return 1;
        }
        return 0;
    }

    private static int classifyPmdBlendMode(PMDFile.Material mat) {
        // PMD equivalent: it reads the sphere mode from the texture name and the alpha from
        // mat.alpha.
        if (mat == null) {
            return 0;
        }
        int mode = sanitizeSphereMode(parsePmdSphereToken(mat.textureName).mode);
        if (mode == 2) {
            return 2;
        }
        if (mat.alpha < MMD_ALPHA_BLEND_THRESHOLD) {
            return 1;
        }
        return 0;
    }

    private static boolean hasMaterialDrawFlag(int drawMode, int flag) {
        return (drawMode & flag) != 0;
    }

    private static String safeMorphName(String name, int index) {
        if (name == null || name.isBlank()) {
            return "morph#" + index;
        }
        return name;
    }

    private static String summarizeMorphTargets(MaterialMorphOperation[] operations) {
        // Builds log text such as [ADD@3, MUL@ALL], listing at most eight operations. Ten
        // operations end with "...+2".
        if (operations == null || operations.length == 0) {
            return "[]";
        }
        List<String> out = new ArrayList<>();
        int cap = Math.min(operations.length, 8);
        for (int i = 0; i < cap; i++) {
            MaterialMorphOperation op = operations[i];
            if (op == null) continue;
            String target = op.applyToAll ? "ALL" : String.valueOf(op.materialIndex);
            out.add((op.multiplyMode ? "MUL@" : "ADD@") + target);
        }
        if (operations.length > cap) {
            out.add("...+" + (operations.length - cap));
        }
        return out.toString();
    }

    private static float[] vec4(float x, float y, float z, float w) {
        // Copies four components into a new array, replacing non-finite ones with 0.
        return new float[]{
                finiteOrDefault(x, 0f),
                finiteOrDefault(y, 0f),
                finiteOrDefault(z, 0f),
                finiteOrDefault(w, 0f)
        };
    }

    private static float finiteOrDefault(float value, float fallback) {
        return Float.isFinite(value) ? value : fallback;
    }

    private static boolean approx3(float ax, float ay, float az, float bx, float by, float bz) {
        // Component-wise equality within 0.0001, used only for the log output.
        return Math.abs(ax - bx) <= 0.0001f
                && Math.abs(ay - by) <= 0.0001f
                && Math.abs(az - bz) <= 0.0001f;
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
        // Writes neutral defaults into each slot: white diffuse and ambient at full alpha, black
        // specular, power 16, an opaque black edge of size 0, single-sided, no outline, triangles.
        // Every array must hold at least max(1, materialCount) slots of its stride.
        int count = Math.max(1, materialCount);
        for (int i = 0; i < count; i++) {
            int rgba = i * 4;
            int rgb = i * 3;
            baseDiffuse[rgba] = 1.0f;
            baseDiffuse[rgba + 1] = 1.0f;
            baseDiffuse[rgba + 2] = 1.0f;
            baseDiffuse[rgba + 3] = 1.0f;

            baseSpecular[rgb] = 0f;
            baseSpecular[rgb + 1] = 0f;
            baseSpecular[rgb + 2] = 0f;
            baseAmbient[rgb] = 1.0f;
            baseAmbient[rgb + 1] = 1.0f;
            baseAmbient[rgb + 2] = 1.0f;
            baseReflection[i] = 16.0f;

            edgeColor[rgba] = 0f;
            edgeColor[rgba + 1] = 0f;
            edgeColor[rgba + 2] = 0f;
            edgeColor[rgba + 3] = 1.0f;
            edgeSize[i] = 0f;
            twoSidedFlags[i] = false;
            edgeEnabledFlags[i] = false;
            trianglePrimitiveFlags[i] = true;
        }
    }

    /**
     * Axis-aligned box grown by include. It starts inverted at ±infinity, so isValid stays false
     * until at least one finite point has been added. A NaN coordinate fails every comparison and
     * is ignored.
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
            return Float.isFinite(minX) && Float.isFinite(minY) && Float.isFinite(minZ)
                    && Float.isFinite(maxX) && Float.isFinite(maxY) && Float.isFinite(maxZ);
        }
    }

    private static NativeImage render(FBXModel model, int width, int height, float scale, Object upAxis,
                                      Path presetFolder, String modelFile, String textureFile, Map<String, String> textureOverrides,
                                      float rotXDeg, float rotYDeg, float rotZDeg,
                                      float tx, float ty, float tz,
                                      boolean flipUv,
                                      TextureSet textureSet, MmdMaterialSet mmdMaterialSet, boolean allowRuntimeShaders,
                                      boolean rotateAroundRoot,
                                      int supersampleScale, float previewZoom,
                                      float cameraYawRad, float cameraPitchRad,
                                      boolean closeRenderAssets) {
        // Shared core of all entry points. Sizes are clamped to at least 8 and multiplied by
        // supersampleScale: a 100x60 request at scale 2 rasterizes at 200x120, and a 4x4 request
        // is treated as 8x8. The GPU path runs first when allowed; otherwise a software rasterizer
        // draws depth-tested, textured triangles.
        int w = Math.max(8, width);
        int h = Math.max(8, height);
        int rasterScale = Math.max(1, supersampleScale);
        int renderW = Math.max(8, w * rasterScale);
        int renderH = Math.max(8, h * rasterScale);
        NativeImage image = new NativeImage(renderW, renderH, true);
        // Starts fully transparent, so uncovered pixels stay see-through in the final image.
        clearTransparent(image);
        // With no geometry, the transparent image is returned, downsampled when needed and with
        // the large one closed.
        if (model == null || model.meshes == null || model.meshes.length == 0) {
            try {
                NativeImage out = (renderW == w && renderH == h) ? image : downsamplePremultiplied(image, w, h);
                if (out != image) {
                    image.close();
                }
                return out;
            } finally {
                if (closeRenderAssets) {
                    textureSet.close();
                    if (mmdMaterialSet != null) {
                        mmdMaterialSet.close();
                    }
                }
            }
        }

        try {
            if (allowRuntimeShaders) {
                // The GPU result is drawn at renderW x renderH, so with scale 2 it always goes
                // through the downsample. A null result means the GPU path could not run or drew
                // nothing, and the software path continues with the untouched image.
                NativeImage gpuImage = renderWithRuntimeShaders(model, renderW, renderH,
                        scale, upAxis, presetFolder, modelFile, textureFile, textureOverrides,
                        rotXDeg, rotYDeg, rotZDeg,
                        tx, ty, tz,
                        flipUv,
                        textureSet, mmdMaterialSet);
                if (gpuImage != null) {
                    image.close();
                    if (gpuImage.getWidth() == w && gpuImage.getHeight() == h) {
                        return gpuImage;
                    }
                    NativeImage out = downsamplePremultiplied(gpuImage, w, h);
                    gpuImage.close();
                    return out;
                }
            }

            // The bounding box after the preset transform gives the model's centre, which ordinary
            // thumbnails use as pivot.
            Bounds transformedBounds = computeTransformedBounds(model, scale, upAxis,
                    rotXDeg, rotYDeg, rotZDeg,
                    tx, ty, tz);
            // A model whose transformed vertices form no finite box yields the transparent image.
            if (!transformedBounds.isValid()) {
                NativeImage out = (renderW == w && renderH == h) ? image : downsamplePremultiplied(image, w, h);
                if (out != image) {
                    image.close();
                }
                return out;
            }

            float centerX = 0.5f * (transformedBounds.minX + transformedBounds.maxX);
            float centerY = 0.5f * (transformedBounds.minY + transformedBounds.maxY);
            float centerZ = 0.5f * (transformedBounds.minZ + transformedBounds.maxZ);
            // Live preview (rotateAroundRoot) pivots around the translated origin, so the model
            // spins about its root rather than about its box centre.
            float pivotX = rotateAroundRoot ? tx : centerX;
            float pivotY = rotateAroundRoot ? ty : centerY;
            float pivotZ = rotateAroundRoot ? tz : centerZ;

            // Bounds in camera space, after pivoting and applying camera yaw and pitch, decide the
            // zoom.
            Bounds viewBounds = computeViewBounds(model, scale, upAxis,
                    rotXDeg, rotYDeg, rotZDeg,
                    tx, ty, tz,
                    pivotX, pivotY, pivotZ,
                    cameraYawRad, cameraPitchRad);
            if (!viewBounds.isValid()) {
                NativeImage out = (renderW == w && renderH == h) ? image : downsamplePremultiplied(image, w, h);
                if (out != image) {
                    image.close();
                }
                return out;
            }

            // Around the root, spans are made symmetric about 0 so the framing stays stable
            // through a full spin. For x in -1..3 this gives spanX 6 instead of 4.
            float spanX = rotateAroundRoot
                    ? Math.max(1.0e-4f, 2.0f * Math.max(Math.abs(viewBounds.minX), Math.abs(viewBounds.maxX)))
                    : Math.max(1.0e-4f, viewBounds.maxX - viewBounds.minX);
            float spanY = rotateAroundRoot
                    ? Math.max(1.0e-4f, 2.0f * Math.max(Math.abs(viewBounds.minY), Math.abs(viewBounds.maxY)))
                    : Math.max(1.0e-4f, viewBounds.maxY - viewBounds.minY);
            // Fits the larger relative span into 82% of the raster. At 256x256 with spanX 2 and
            // spanY 4: 0.82 × min(127.5, 63.75) ≈ 52.3 pixels per unit. That value is then
            // multiplied by previewZoom, floored at 0.01.
            float viewScale = 0.82f * Math.min((renderW - 1) / spanX, (renderH - 1) / spanY);
            viewScale *= Math.max(0.01f, previewZoom);
            float viewCenterX = rotateAroundRoot ? 0.0f : 0.5f * (viewBounds.minX + viewBounds.maxX);
            float viewCenterY = rotateAroundRoot ? 0.0f : 0.5f * (viewBounds.minY + viewBounds.maxY);
            // Around the root, the pivot lands 62% of the way down the image, so a model standing
            // on its root fills the upper part.
            float screenCenterY = rotateAroundRoot ? renderH * 0.62f : renderH * 0.5f;

            // Per-pixel depth where a larger z means nearer; starting at -infinity lets the first
            // covering fragment win.
            float[] depth = new float[renderW * renderH];
            Arrays.fill(depth, Float.NEGATIVE_INFINITY);

            Vector3f p0 = new Vector3f();
            Vector3f p1 = new Vector3f();
            Vector3f p2 = new Vector3f();
            Vector3f n0 = new Vector3f();
            Vector3f n1 = new Vector3f();
            Vector3f n2 = new Vector3f();
            Vector3f blendedNormal = new Vector3f();
            Vector3f fragPos = new Vector3f();

            for (FBXMesh mesh : model.meshes) {
                if (mesh == null || mesh.indices == null || mesh.indices.length < 3) {
                    continue;
                }
                int vertexCount = mesh.vertexCount();
                if (vertexCount <= 0) {
                    continue;
                }

                NativeImage meshTexture = textureSet.byMaterial.get(mesh.materialIndex);
                MmdMaterialState mmdState = mmdMaterialSet == null ? null : mmdMaterialSet.stateForMaterial(mesh.materialIndex);

                // Indices are read as a triangle list. Any triangle with an index outside the
                // mesh's vertices is skipped rather than throwing.
                for (int i = 0; i + 2 < mesh.indices.length; i += 3) {
                    int i0 = mesh.indices[i];
                    int i1 = mesh.indices[i + 1];
                    int i2 = mesh.indices[i + 2];
                    if (i0 < 0 || i1 < 0 || i2 < 0 || i0 >= vertexCount || i1 >= vertexCount || i2 >= vertexCount) {
                        continue;
                    }

                    loadAndTransformPosition(mesh, i0, scale, upAxis, rotXDeg, rotYDeg, rotZDeg, tx, ty, tz, p0);
                    loadAndTransformPosition(mesh, i1, scale, upAxis, rotXDeg, rotYDeg, rotZDeg, tx, ty, tz, p1);
                    loadAndTransformPosition(mesh, i2, scale, upAxis, rotXDeg, rotYDeg, rotZDeg, tx, ty, tz, p2);
                    // Same pivot and camera rotation as computeViewBounds, so the positions and
                    // the framing agree.
                    p0.sub(pivotX, pivotY, pivotZ).rotateY(cameraYawRad).rotateX(cameraPitchRad);
                    p1.sub(pivotX, pivotY, pivotZ).rotateY(cameraYawRad).rotateX(cameraPitchRad);
                    p2.sub(pivotX, pivotY, pivotZ).rotateY(cameraYawRad).rotateX(cameraPitchRad);

                    // Screen x grows to the right and screen y grows downward, hence viewCenterY
                    // minus p.y.
                    float sx0 = (p0.x - viewCenterX) * viewScale + renderW * 0.5f;
                    float sy0 = (viewCenterY - p0.y) * viewScale + screenCenterY;
                    float sx1 = (p1.x - viewCenterX) * viewScale + renderW * 0.5f;
                    float sy1 = (viewCenterY - p1.y) * viewScale + screenCenterY;
                    float sx2 = (p2.x - viewCenterX) * viewScale + renderW * 0.5f;
                    float sy2 = (viewCenterY - p2.y) * viewScale + screenCenterY;

                    // Twice the signed screen area. Degenerate or edge-on triangles with near-zero
                    // area are dropped before anything is divided by it.
                    float area = edge(sx0, sy0, sx1, sy1, sx2, sy2);
                    if (Math.abs(area) < 1.0e-5f) {
                        continue;
                    }

                    // Pixel bounding box of the triangle, clipped to the raster.
                    int minX = clamp((int) Math.floor(Math.min(sx0, Math.min(sx1, sx2))), 0, renderW - 1);
                    int maxX = clamp((int) Math.ceil(Math.max(sx0, Math.max(sx1, sx2))), 0, renderW - 1);
                    int minY = clamp((int) Math.floor(Math.min(sy0, Math.min(sy1, sy2))), 0, renderH - 1);
                    int maxY = clamp((int) Math.ceil(Math.max(sy0, Math.max(sy1, sy2))), 0, renderH - 1);

                    // Without complete normals, the face normal from the cross product of the two
                    // triangle edges is shared by all three corners, which gives flat shading.
                    if (hasNormals(mesh)) {
                        loadAndTransformNormal(mesh, i0, upAxis, rotXDeg, rotYDeg, rotZDeg, n0);
                        loadAndTransformNormal(mesh, i1, upAxis, rotXDeg, rotYDeg, rotZDeg, n1);
                        loadAndTransformNormal(mesh, i2, upAxis, rotXDeg, rotYDeg, rotZDeg, n2);
                    } else {
                        p1.sub(p0, n1);
                        p2.sub(p0, n2);
                        n1.cross(n2, n0).normalize();
                        n1.set(n0);
                        n2.set(n0);
                    }
                    // Normals get the same camera rotation as positions, so lighting is computed
                    // in view space.
                    n0.rotateY(cameraYawRad).rotateX(cameraPitchRad).normalize();
                    n1.rotateY(cameraYawRad).rotateX(cameraPitchRad).normalize();
                    n2.rotateY(cameraYawRad).rotateX(cameraPitchRad).normalize();

                    for (int py = minY; py <= maxY; py++) {
                        // Samples are taken at pixel centres. Dividing the edge values by area
                        // makes the three weights sum to one and stay non-negative inside the
                        // triangle for either winding, so nothing is back-face culled here.
                        float y = py + 0.5f;
                        for (int px = minX; px <= maxX; px++) {
                            float x = px + 0.5f;
                            float w0 = edge(sx1, sy1, sx2, sy2, x, y) / area;
                            float w1 = edge(sx2, sy2, sx0, sy0, x, y) / area;
                            float w2 = edge(sx0, sy0, sx1, sy1, x, y) / area;
                            if (!insideTriangle(w0, w1, w2)) {
                                continue;
                            }

                            float z = w0 * p0.z + w1 * p1.z + w2 * p2.z;
                            int depthIndex = py * renderW + px;
                            // Depth test: a fragment is kept only if it is nearer than what is
                            // stored for that pixel.
                            if (z <= depth[depthIndex]) {
                                continue;
                            }

                            // Texture colour at the interpolated UV, or the opaque base colour
                            // when there is no texture.
                            int texArgb = sampleSurfaceColor(meshTexture, mesh, i0, i1, i2, w0, w1, w2, flipUv);
                            int alpha = (texArgb >>> 24) & 0xFF;
                            // Alpha cutout: texels below 8/255 count as holes, and neither colour
                            // nor depth is written for them.
                            if (alpha < 8) {
                                continue;
                            }

                            blendedNormal.set(
                                    n0.x * w0 + n1.x * w1 + n2.x * w2,
                                    n0.y * w0 + n1.y * w1 + n2.y * w2,
                                    n0.z * w0 + n1.z * w1 + n2.z * w2
                            ).normalize();

                            int shadedArgb;
                            // Materials with MMD data get toon, sphere and specular shading; all
                            // others get a simple Lambert term.
                            if (mmdState != null) {
                                fragPos.set(
                                        p0.x * w0 + p1.x * w1 + p2.x * w2,
                                        p0.y * w0 + p1.y * w1 + p2.y * w2,
                                        z
                                );
                                shadedArgb = shadeMmdPixel(texArgb, blendedNormal, fragPos, mmdState);
                            } else {
                                // shade = 0.25 + 0.7 × Lambert + 0.18 × (1 - |nz|)^2. A normal
                                // facing the camera, (0,0,1), has Lambert ≈ 0.55 and no rim term,
                                // giving shade ≈ 0.64.
                                float diffuse = Math.max(0.0f, blendedNormal.dot(LIGHT_DIR));
                                float rim = (float) Math.pow(1.0f - Math.abs(blendedNormal.z), 2.0) * 0.18f;
                                float shade = clamp01(0.25f + 0.7f * diffuse + rim);
                                int r = clamp((int) (((texArgb >>> 16) & 0xFF) * shade), 0, 255);
                                int g = clamp((int) (((texArgb >>> 8) & 0xFF) * shade), 0, 255);
                                int b = clamp((int) ((texArgb & 0xFF) * shade), 0, 255);
                                shadedArgb = (alpha << 24) | (r << 16) | (g << 8) | b;
                            }
                            // MMD shading can lower alpha through the material diffuse alpha, so
                            // the cutout is checked again after shading.
                            if (((shadedArgb >>> 24) & 0xFF) < 8) {
                                continue;
                            }
                            // Later fragments overwrite earlier ones without blending, so a
                            // translucent pixel replaces whatever was behind it.
                            depth[depthIndex] = z;
                            image.setPixel(px, py, shadedArgb);
                        }
                    }
                }
            }

            // The downsample is skipped when the scale is 1 and the requested size was already at
            // least 8.
            if (renderW == w && renderH == h) {
                return image;
            }
            NativeImage out = downsamplePremultiplied(image, w, h);
            image.close();
            return out;
        } finally {
            // The assets are released on every exit, including early returns and exceptions, but
            // only when this call owns them.
            if (closeRenderAssets) {
                textureSet.close();
                if (mmdMaterialSet != null) {
                    mmdMaterialSet.close();
                }
            }
        }
    }

    private static NativeImage renderWithRuntimeShaders(FBXModel model, int width, int height, float scale,
                                                        Object upAxis, Path presetFolder, String modelFile, String textureFile,
                                                        Map<String, String> textureOverrides,
                                                        float rotXDeg, float rotYDeg, float rotZDeg,
                                                        float tx, float ty, float tz,
                                                        boolean flipUv,
                                                        TextureSet textureSet, MmdMaterialSet mmdMaterialSet) {
        // Renders with OpenGL. It builds a model matrix and an orthographic projection matching
        // the software framing, always with a centre pivot and the fixed thumbnail camera. It then
        // uploads the meshes, runs the MMD or standard shader pass into an offscreen framebuffer,
        // resolves it and reads it back. It returns null when GL calls cannot be made here, or
        // when nothing was drawn.
        if (!RenderSystem.isOnRenderThread() || model == null || model.meshes == null || model.meshes.length == 0) {
            return null;
        }

        Bounds transformedBounds = computeTransformedBounds(model, scale, upAxis, rotXDeg, rotYDeg, rotZDeg, tx, ty, tz);
        if (!transformedBounds.isValid()) {
            return null;
        }

        float centerX = 0.5f * (transformedBounds.minX + transformedBounds.maxX);
        float centerY = 0.5f * (transformedBounds.minY + transformedBounds.maxY);
        float centerZ = 0.5f * (transformedBounds.minZ + transformedBounds.maxZ);
        Bounds viewBounds = computeViewBounds(model, scale, upAxis, rotXDeg, rotYDeg, rotZDeg, tx, ty, tz,
                centerX, centerY, centerZ, PREVIEW_YAW_RAD, PREVIEW_PITCH_RAD);
        if (!viewBounds.isValid()) {
            return null;
        }

        float spanX = Math.max(1.0e-4f, viewBounds.maxX - viewBounds.minX);
        float spanY = Math.max(1.0e-4f, viewBounds.maxY - viewBounds.minY);
        // Same 82% fit as the software path. A non-finite or non-positive scale aborts; for
        // example, width 1 yields 0.
        float viewScale = 0.82f * Math.min((width - 1) / spanX, (height - 1) / spanY);
        if (!Float.isFinite(viewScale) || viewScale <= 0.0f) {
            return null;
        }

        float viewCenterX = 0.5f * (viewBounds.minX + viewBounds.maxX);
        float viewCenterY = 0.5f * (viewBounds.minY + viewBounds.maxY);
        // Half extents of the orthographic view in model units, so the view maps exactly onto the
        // raster. 256 pixels at 52.3 pixels per unit gives ±2.45 units.
        float halfW = Math.max(1.0e-4f, width / (2.0f * viewScale));
        float halfH = Math.max(1.0e-4f, height / (2.0f * viewScale));
        // Near and far lie at least one unit beyond the model's depth range, so no part is
        // clipped. A depth span of 2 gives zPad 2.
        float zPad = Math.max(1.0f, 0.5f * (viewBounds.maxZ - viewBounds.minZ) + 1.0f);
        float near = viewBounds.minZ - zPad;
        float far = viewBounds.maxZ + zPad;

        Matrix4f modelMatrix = buildThumbnailModelMatrix(scale, upAxis, rotXDeg, rotYDeg, rotZDeg, tx, ty, tz,
                centerX, centerY, centerZ, PREVIEW_YAW_RAD, PREVIEW_PITCH_RAD);
        Matrix4f viewProjection = new Matrix4f().ortho(
                viewCenterX - halfW, viewCenterX + halfW,
                viewCenterY - halfH, viewCenterY + halfH,
                near, far
        );
        // The inverse transpose keeps normals perpendicular to surfaces under non-uniform scaling.
        Matrix3f normalMatrix = new Matrix3f(modelMatrix).invert().transpose();
        Matrix4f[] skinMatrices = captureSkinMatrices(model);

        // The UV-adjusted meshes from prepareMeshForThumbnail are what get uploaded; the source
        // meshes still supply material indices.
        FBXMesh[] drawMeshes = prepareMeshesForThumbnail(model.meshes, flipUv);
        // The caller's GL state is captured before anything is bound, so finally can restore it
        // whatever happens.
        ThumbnailGlState savedState = ThumbnailGlState.capture();
        ThumbnailAaFbo fbo = null;
        GpuModel runtimeGpuTextures = null;
        MmdRuntimeBundle runtimeMmd = null;
        PlayerMmdMaterialState runtimeMmdMaterialState = null;
        GpuMesh[] gpuMeshes = new GpuMesh[drawMeshes.length];
        // Texture ids created by uploadTextureCached during the passes; finally deletes them.
        Set<Integer> uploadedTextures = new HashSet<>();
        Map<Path, Integer> textureCache = new HashMap<>();

        try {
            fbo = ThumbnailAaFbo.create(width, height, THUMB_REQUESTED_MSAA_SAMPLES);
            // Draws into the multisampled framebuffer when one exists, otherwise straight into the
            // resolve framebuffer.
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo.drawFboId());
            GL11.glViewport(0, 0, width, height);
            // Transparent clear, so the read-back image has alpha 0 wherever no mesh was drawn.
            GL11.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
            GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
            GlStateManager._depthMask(true);
            GlStateManager._enableDepthTest();
            GL11.glDepthFunc(GL11.GL_LEQUAL);
            GlStateManager._enableCull();
            GlStateManager._disableBlend(0);

            for (int i = 0; i < drawMeshes.length; i++) {
                FBXMesh mesh = drawMeshes[i];
                if (mesh == null || mesh.indices == null || mesh.indices.length < 3) {
                    continue;
                }
                // One GpuMesh per usable mesh, at the same index as its mesh. Skipped slots stay
                // null, and both passes skip them.
                GpuMesh gpu = new GpuMesh();
                gpu.upload(mesh);
                gpuMeshes[i] = gpu;
            }

            // Textures and per-mesh data from the GpuModelCache pipeline are tried first. Each
            // result may be null, in which case the passes fall back to the preset TextureSet and
            // MmdMaterialSet.
            runtimeGpuTextures = buildRuntimeGpuTextures(model, presetFolder, modelFile, textureFile, textureOverrides);
            runtimeMmd = loadMmdRuntimeForThumbnail(presetFolder, modelFile, flipUv);
            runtimeMmdMaterialState = buildPlayerMmdMaterialState(runtimeMmd, model.meshes);
            if (runtimeMmdMaterialState != null) {
                // Turns the runtime model's current morph weights into per-material factors before
                // drawing.
                runtimeMmdMaterialState.computeFrameFactors(runtimeMmd);
            }

            // The MMD shader is used when either the runtime or the preset folder provides MMD
            // material data.
            boolean hasMmdMaterials = runtimeMmdMaterialState != null
                    || (mmdMaterialSet != null && !mmdMaterialSet.byMaterial.isEmpty());

            boolean drew;
            if (hasMmdMaterials) {
                drew = drawThumbnailMmdPass(drawMeshes, gpuMeshes, runtimeGpuTextures, textureSet,
                        runtimeMmdMaterialState, mmdMaterialSet,
                        modelMatrix, viewProjection, normalMatrix, skinMatrices,
                        textureCache, uploadedTextures);
            } else {
                drew = drawThumbnailStandardPass(drawMeshes, gpuMeshes, runtimeGpuTextures, textureSet,
                        modelMatrix, viewProjection, normalMatrix, skinMatrices,
                        textureCache, uploadedTextures);
            }

            // If nothing was drawn (the shader was not ready, or no mesh was uploaded), the GPU
            // path counts as failed.
            if (!drew) {
                return null;
            }

            // The multisample resolve must happen before the read-back, which reads colour
            // attachment 0 of the resolve framebuffer.
            fbo.resolve(width, height);
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo.resolveFboId);
            return readCurrentFboToNativeImage(width, height);
        } catch (Throwable t) {
            // Any GL or loading error is logged at debug level and becomes a software fallback.
            FBXMoffler.LOGGER.debug("[FBXMoffler] GPU thumbnail fallback to CPU: {}", t.getMessage());
            return null;
        } finally {
            // Each cleanup step is guarded independently. The saved GL state is restored last, so
            // the caller finds its own framebuffer, program and bindings again.
            if (runtimeMmdMaterialState != null) {
                try {
                    runtimeMmdMaterialState.deleteTextures();
                } catch (Exception ignored) {
                }
            }
            if (runtimeGpuTextures != null) {
                try {
                    runtimeGpuTextures.delete();
                } catch (Exception ignored) {
                }
            }
            for (GpuMesh mesh : gpuMeshes) {
                if (mesh != null) {
                    try {
                        mesh.delete();
                    } catch (Exception ignored) {
                    }
                }
            }
            for (int texId : uploadedTextures) {
                if (texId != 0) {
                    GL11.glDeleteTextures(texId);
                }
            }
            if (fbo != null) {
                fbo.delete();
            }
            savedState.restore();
        }
    }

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
        // Draws each mesh with ShaderManager, binding its main texture to unit 0 and a toon
        // texture to unit 3. Blending is set per mesh, and lighting uses the fixed thumbnail
        // values. A new program is compiled for each call and deleted in finally. Returns whether
        // at least one mesh was drawn.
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
            // Same light direction and ambient that applyFixedDayUniformsForCurrentProgram sets by
            // name, so both uniform routes agree.
            shader.setLightDir(-0.2f, -1.0f, -0.5f);
            shader.setAmbient(0.4f, 0.4f, 0.4f);
            shader.setLightLevel(THUMB_LIGHT_LEVEL);
            shader.setOverlayColor(0f, 0f, 0f, 0f);
            shader.setCameraPos(0.0f, 0.0f, 0.0f);
            applyFixedDayUniformsForCurrentProgram();

            // The runtime render order is used when it covers exactly every mesh; otherwise meshes
            // are drawn in array order.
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
                // Without a runtime texture for this mesh, the preset-resolved file for its
                // material is uploaded. The shader samples only if that upload produced an id.
                if (texId == 0) {
                    Path materialTexture = textureSet.pathByMaterial.get(sourceMesh.materialIndex);
                    texId = uploadTextureCached(materialTexture, textureCache, uploadedTextures);
                    shader.setUseTexture(texId != 0);
                } else {
                    shader.setUseTexture(useRuntimeTextureFlag);
                }
                // Unit 0 is made active again after binding unit 3, so later texture calls affect
                // the main slot.
                GlStateManager._activeTexture(GL13.GL_TEXTURE0);
                GlStateManager._bindTexture(texId);
                GlStateManager._activeTexture(GL13.GL_TEXTURE3);
                GlStateManager._bindTexture(toonTexId);
                GlStateManager._activeTexture(GL13.GL_TEXTURE0);
                shader.setUseToonTexture(toonTexId != 0);
                // Blend state comes from the runtime model's per-mesh modes; without that data
                // every mesh draws opaque.
                int blendMode = resolveRuntimeBlendMode(runtimeGpuTextures, meshIndex);
                applyThumbnailBlendMode(blendMode);

                drawMesh.draw();
                drewAny = true;
            }

            shader.unbind();
            return drewAny;
        } finally {
            try {
                // The program is deleted on every exit, including when compilation failed.
                shader.delete();
            } catch (Exception ignored) {
            }
        }
    }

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
        // MMD pass. For each mesh it gathers sphere, toon and material data, either from the
        // runtime PlayerMmdMaterialState (offset-based arrays with morph factors) or from the
        // preset MmdMaterialSet. It draws the mesh opaque with per-material culling, then draws an
        // outline shell when the material allows one.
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
            // Before any mesh is drawn, the uniforms are set to: no textures, sphere mode 0, null
            // factor and property arrays, reflection 16 and no outline.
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
            shader.setLightLevel(THUMB_LIGHT_LEVEL);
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

                // Same texture fallback as in the standard pass.
                if (texId == 0) {
                    Path materialTexture = textureSet.pathByMaterial.get(materialIndex);
                    texId = uploadTextureCached(materialTexture, textureCache, uploadedTextures);
                    shader.setUseTexture(texId != 0);
                } else {
                    shader.setUseTexture(useRuntimeTextureFlag);
                }
                float reflection;
                // The runtime state supplies offsets into its flattened arrays: material 5 uses
                // offset 20 in stride-4 arrays and 15 in stride-3 arrays. Out-of-range materials
                // read slot 0.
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
                    // Fallback without the runtime: values come from the preset-side material
                    // state, and its sphere is re-uploaded from the stored path. A missing state
                    // means no sphere, single-sided, no outline and reflection 16.
                    sphereMode = mappedMaterial == null ? 0 : sanitizeSphereMode(mappedMaterial.sphereMode);
                    sphereTex = mappedMaterial == null ? 0 : uploadTextureCached(mappedMaterial.sphereTexturePath, textureCache, uploadedTextures);
                    twoSided = mappedMaterial != null && mappedMaterial.twoSided;
                    outlineAllowed = mappedMaterial != null && mappedMaterial.outlineEnabled && mappedMaterial.trianglePrimitive;
                    edgeWidth = mappedMaterial == null ? 0.0f : mappedMaterial.edgeWidth;
                    reflection = materialReflection(mappedMaterial);
                }

                // When the runtime has no toon for this mesh, the preset-side toon file is
                // uploaded instead.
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

                // Two-sided materials turn culling off; all others cull back faces.
                if (twoSided) {
                    GlStateManager._disableCull();
                } else {
                    GlStateManager._enableCull();
                    GL11.glCullFace(GL11.GL_BACK);
                }

                // MMD meshes always draw opaque with depth writes in this pass.
                GlStateManager._disableBlend(0);
                GlStateManager._depthMask(true);

                shader.setUseToonTexture(toonTex != 0);
                // Sphere sampling needs both a texture and a mode of 1 or 2. Without a texture,
                // the mode sent is 0.
                shader.setUseSphereTexture(sphereTex != 0 && sphereMode > 0);
                shader.setSphereMode(sphereTex != 0 ? sphereMode : 0);
                if (runtimeMaterialState != null) {
                    // The morph-adjusted multiply and add factors and the base properties are
                    // passed as array plus offset for this material.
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
                    // The fallback passes fresh arrays from the preset state; a missing state gets
                    // white diffuse, black specular and white ambient.
                    shader.setMaterialProperties(materialDiffuse(mappedMaterial),
                            materialSpecular(mappedMaterial),
                            materialAmbient(mappedMaterial),
                            reflection);
                }
                // Reset after any previous outline draw, so the main surface is never drawn
                // expanded.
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
                    // The shell is drawn in flat edge colour with all textures off. Depth writes
                    // are off, so the shell's depth is not stored.
                    shader.setUseTexture(false);
                    shader.setUseToonTexture(false);
                    shader.setUseSphereTexture(false);
                    shader.setSphereMode(0);
                    GlStateManager._enableCull();
                    GL11.glCullFace(GL11.GL_FRONT);
                    GlStateManager._depthMask(false);
                    drawMesh.draw();
                    // Restores depth writes, the per-mesh texture uniforms and the culling mode,
                    // so the next mesh starts from the same state as this one did.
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

            // Leaves depth writes on and back-face culling enabled before unbinding;
            // ThumbnailGlState.restore later puts back the caller's values.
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

    private static int[] buildMmdRenderOrder(FBXMesh[] meshes) {
        // Returns mesh indices grouped by material index, keeping array order within a group; a
        // null mesh sorts by its own index. Material indices [2, 0, 2, 1] give the order [1, 3, 0,
        // 2].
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

    private static GpuModel buildRuntimeGpuTextures(FBXModel model,
                                                    Path modelRoot,
                                                    String modelFile,
                                                    String textureFile,
                                                    Map<String, String> textureOverrides) {
        // Runs GpuModelCache on a throwaway preset config holding only the model file, the texture
        // file and a copy of the overrides. The returned GpuModel provides per-mesh textures, toon
        // textures, blend modes and render order to the passes, and renderWithRuntimeShaders
        // deletes it in finally. Any failure returns null.
        if (model == null
            || model.meshes == null
            || model.meshes.length == 0) {
            return null;
        }
        // Without a model file, the pipeline has nothing to resolve textures against.
        if (modelRoot == null || modelFile == null || modelFile.isBlank()) {
            return null;
        }

        try {
            ModelPresetConfig tempConfig = new ModelPresetConfig();
            tempConfig.id = "__thumbnail_runtime__";
            tempConfig.name = "__thumbnail_runtime__";
            tempConfig.modelFile = modelFile;
            tempConfig.textureFile = textureFile == null ? "" : textureFile;
            // A new map, so the cache works on a copy instead of the caller's override map.
            tempConfig.textureOverrides = new HashMap<>();
            if (textureOverrides != null) {
                tempConfig.textureOverrides.putAll(textureOverrides);
            }

            // A new GpuModelCache instance and ShaderManager are created for each call.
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

    private static int[] resolveRuntimeRenderOrder(GpuModel runtimeGpuTextures, int meshCount) {
        // Identity order 0..meshCount-1, unless the runtime model supplies an order of exactly
        // that length.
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

    private static int resolveRuntimeTextureId(GpuModel runtimeGpuTextures, int meshIndex) {
        // Per-mesh runtime texture, falling back to the model's default texture when the slot is 0
        // or missing. An overall 0 tells the caller to try the preset textures.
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

    private static int resolveRuntimeToonTextureId(GpuModel runtimeGpuTextures, int meshIndex) {
        // Returns 0 when the runtime has no toon texture for this mesh.
        if (runtimeGpuTextures == null
                || runtimeGpuTextures.toonTextures == null
                || meshIndex < 0
                || meshIndex >= runtimeGpuTextures.toonTextures.length) {
            return 0;
        }
        return runtimeGpuTextures.toonTextures[meshIndex];
    }

    private static int resolveRuntimeBlendMode(GpuModel runtimeGpuTextures, int meshIndex) {
        // Only 1 (alpha blend) and 2 (additive) are kept; any other value draws opaque.
        if (runtimeGpuTextures == null
                || runtimeGpuTextures.blendModes == null
                || meshIndex < 0
                || meshIndex >= runtimeGpuTextures.blendModes.length) {
            return 0;
        }
        int mode = runtimeGpuTextures.blendModes[meshIndex];
        return mode == 1 || mode == 2 ? mode : 0;
    }

    private static void applyFixedDayUniformsForCurrentProgram() {
        // Sets uniforms by name on the currently bound program, including shadow-map and sun-angle
        // values the shader managers have no setters for. Shadow mapping is switched off. Without
        // a bound program, nothing is set.
        int programId = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        if (programId <= 0) {
            return;
        }

        setUniform1i(programId, "uUseShadowMap", 0);
        setUniform1f(programId, "uSunAngle", THUMB_SUN_ANGLE_13H);
        setUniform3f(programId, "uLightDir", -0.2f, -1.0f, -0.5f);
        setUniform3f(programId, "uAmbient", 0.4f, 0.4f, 0.4f);
        setUniform1f(programId, "uLightLevel", THUMB_LIGHT_LEVEL);
    }

    private static void setUniform1i(int programId, String uniformName, int value) {
        // Uniform setters that skip names whose location is -1, so programs lacking a uniform are
        // left unchanged.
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

    private static float[] materialDiffuse(MmdMaterialState state) {
        // Fallback colour arrays for the MMD shader. Without a state, diffuse is white at full
        // alpha; otherwise the state's clamped values are used.
        if (state == null) return new float[] {1.0f, 1.0f, 1.0f, 1.0f};
        return new float[] {
                state.diffuseR,
                state.diffuseG,
                state.diffuseB,
                state.diffuseA
        };
    }

    private static float[] materialSpecular(MmdMaterialState state) {
        // Black specular without a state, so no highlight is added.
        if (state == null) return new float[] {0.0f, 0.0f, 0.0f};
        return new float[] {
            state.specularR,
            state.specularG,
            state.specularB
        };
    }

    private static float[] materialAmbient(MmdMaterialState state) {
        // White ambient without a state, so ambient adds no tint.
        if (state == null) return new float[] {1.0f, 1.0f, 1.0f};
        return new float[] {
                state.ambientR,
                state.ambientG,
                state.ambientB
        };
    }

    private static float materialReflection(MmdMaterialState state) {
        // Specular power of at least 1, defaulting to 16 without a state.
        if (state == null) return 16.0f;
        return Math.max(1.0f, state.specularPower);
    }

    private static void applyThumbnailBlendMode(int blendMode) {
        // Mode 2 is additive: source colour scaled by alpha is added onto the destination, and
        // alpha is summed. Mode 1 is ordinary alpha blending. Both turn depth writes off, so
        // translucent surfaces do not hide what is drawn after them. Any other value draws opaque
        // with depth writes.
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

        GlStateManager._disableBlend(0);
        GlStateManager._depthMask(true);
    }

    private static int uploadTextureCached(
        Path texturePath,
        Map<Path, Integer> cache,
        Set<Integer> uploadedTextures
    ) {
        // Uploads each file at most once per GPU render, keyed by its absolute normalized path. A
        // failed upload caches 0, so it is not retried in the same render, and only non-zero ids
        // are recorded for deletion.
        if (texturePath == null) return 0;
        if (!Files.isRegularFile(texturePath)) return 0;
        Path normalized = texturePath.toAbsolutePath().normalize();
        Integer cached = cache.get(normalized);
        if (cached != null) return cached;
        int texId = GpuModelCache.uploadTexture(normalized);
        cache.put(normalized, texId);
        if (texId != 0) {
            uploadedTextures.add(texId);
        }
        return texId;
    }

    private static Matrix4f[] captureSkinMatrices(FBXModel model) {
        // Copies the current skin matrix of each bone. A model without bones gets a single
        // identity matrix, so the shader always receives at least one.
        if (model == null || model.bones == null || model.bones.length == 0) {
            return new Matrix4f[] { new Matrix4f().identity() };
        }
        Matrix4f[] out = new Matrix4f[model.bones.length];
        for (int i = 0; i < model.bones.length; i++) {
            out[i] = new Matrix4f(model.bones[i].skinMatrix);
        }
        return out;
    }

    private static Matrix4f buildThumbnailModelMatrix(
        float scale,
        Object upAxis,
        float rotXDeg,
        float rotYDeg,
        float rotZDeg,
        float tx,
        float ty,
        float tz,
        float centerX,
        float centerY,
        float centerZ,
        float cameraYawRad,
        float cameraPitchRad
    ) {
        // GPU counterpart of loadAndTransformPosition followed by the camera step. JOML
        // post-multiplies, so a vertex is scaled, corrected for the up axis, rotated about X, Y
        // and then Z, translated, shifted by -centre, yawed and finally pitched, matching the
        // software order.
        Matrix4f base = new Matrix4f().identity();
        base.translate(tx, ty, tz);
        base.rotateZ((float) Math.toRadians(rotZDeg));
        base.rotateY((float) Math.toRadians(rotYDeg));
        base.rotateX((float) Math.toRadians(rotXDeg));
        applyUpAxis(base, upAxis);
        base.scale(scale);

        Matrix4f preview = new Matrix4f().identity();
        preview.rotateX(cameraPitchRad);
        preview.rotateY(cameraYawRad);
        preview.translate(-centerX, -centerY, -centerZ);

        return preview.mul(base);
    }

    private static void applyUpAxis(Matrix4f matrix, Object upAxis) {
        // Z-up content is rotated -90° about X, and X-up content 90° about Z, which makes both
        // Y-up: (0,0,1) maps to (0,1,0), and so does (1,0,0). Y-up and unknown values leave the
        // matrix unchanged. upAxis is an Object so the enum types of all three preset kinds are
        // accepted.
        if (matrix == null) return;
        if (upAxis == ModelPresetConfig.UpAxis.Z
            || upAxis == BlockPresetConfig.UpAxis.Z
            || upAxis == BlockRenderPresetConfig.UpAxis.Z) {
            matrix.rotateX((float) Math.toRadians(-90.0));
        } else if (upAxis == ModelPresetConfig.UpAxis.X
            || upAxis == BlockPresetConfig.UpAxis.X
            || upAxis == BlockRenderPresetConfig.UpAxis.X) {
            matrix.rotateZ((float) Math.toRadians(90.0));
        }
    }

    private static FBXMesh[] prepareMeshesForThumbnail(FBXMesh[] sourceMeshes, boolean flipUv) {
        // Prepared copies at the same indices as the input, with null entries kept as null.
        if (sourceMeshes == null || sourceMeshes.length == 0) {
            return new FBXMesh[0];
        }

        FBXMesh[] out = new FBXMesh[sourceMeshes.length];
        for (int i = 0; i < sourceMeshes.length; i++) {
            out[i] = prepareMeshForThumbnail(sourceMeshes[i], flipUv);
        }
        return out;
    }

    private static FBXMesh prepareMeshForThumbnail(FBXMesh source, boolean flipUv) {
        // Returns the source mesh itself when nothing changes. Otherwise it builds a new FBXMesh
        // from the source's other fields and a freshly copied UV array.
        if (source == null) {
            return null;
        }

        // V coordinates are inverted in a copy only when flipUv is not set.
        if (flipUv || source.texCoords == null || source.texCoords.length == 0) {
            return source;
        }

        float[] uv = Arrays.copyOf(source.texCoords, source.texCoords.length);
        // Odd slots hold V: 0.25 becomes 0.75, and a non-finite V becomes 0.
        for (int i = 1; i < uv.length; i += 2) {
            float v = uv[i];
            uv[i] = Float.isFinite(v) ? (1.0f - v) : 0.0f;
        }

        return new FBXMesh(
            source.name,
            source.materialIndex,
            source.vertices,
            source.normals,
            uv,
            source.boneIds,
            source.boneWeights,
            source.indices
        );
    }

    private static NativeImage readCurrentFboToNativeImage(int width, int height) {
        // Reads colour attachment 0 of the bound framebuffer as RGBA bytes into native memory and
        // converts them to an ARGB NativeImage. The pixel pack state is saved before the read and
        // restored after it.
        int totalBytes = Math.max(4, width * height * 4);
        ByteBuffer pixels = MemoryUtil.memAlloc(totalBytes);
        try {
            int prevPackAlignment = glGetInteger(GL_PACK_ALIGNMENT);
            int prevPackRowLength = glGetInteger(GL_PACK_ROW_LENGTH);
            int prevPackSkipPixels = glGetInteger(GL_PACK_SKIP_PIXELS);
            int prevPackSkipRows = glGetInteger(GL_PACK_SKIP_ROWS);
            int prevPixelPackBuffer = glGetInteger(GL_PIXEL_PACK_BUFFER_BINDING);

            // A bound pixel pack buffer would make glReadPixels write into that buffer instead of
            // client memory, so it is unbound for the read and rebound afterwards.
            glBindBuffer(GL_PIXEL_PACK_BUFFER, 0);

            // Tight packing, so row y starts exactly at y × width × 4 bytes, as the loop below
            // assumes.
            glPixelStorei(GL_PACK_ALIGNMENT, 1);
            glPixelStorei(GL_PACK_ROW_LENGTH, 0);
            glPixelStorei(GL_PACK_SKIP_PIXELS, 0);
            glPixelStorei(GL_PACK_SKIP_ROWS, 0);

            glReadBuffer(GL_COLOR_ATTACHMENT0);
            glReadPixels(0, 0, width, height, GL_RGBA, GL_UNSIGNED_BYTE, pixels);

            glPixelStorei(GL_PACK_ALIGNMENT, prevPackAlignment);
            glPixelStorei(GL_PACK_ROW_LENGTH, prevPackRowLength);
            glPixelStorei(GL_PACK_SKIP_PIXELS, prevPackSkipPixels);
            glPixelStorei(GL_PACK_SKIP_ROWS, prevPackSkipRows);
            glBindBuffer(GL_PIXEL_PACK_BUFFER, prevPixelPackBuffer);

            // GL rows run bottom-up; write them top-down as ARGB.
            NativeImage out = new NativeImage(width, height, true);
            for (int y = 0; y < height; y++) {
                int dstY = height - 1 - y;
                for (int x = 0; x < width; x++) {
                    // At width 256, pixel (10, 0) starts at byte 40, and because GL row 0 is the
                    // bottom it goes to the image's last row.
                    int idx = (y * width + x) * 4;
                    int r = pixels.get(idx) & 0xFF;
                    int g = pixels.get(idx + 1) & 0xFF;
                    int b = pixels.get(idx + 2) & 0xFF;
                    int alpha = pixels.get(idx + 3) & 0xFF;
                    int argb = (alpha << 24) | (r << 16) | (g << 8) | b;
                    out.setPixel(x, dstY, argb);
                }
            }

            return out;
        } finally {
            MemoryUtil.memFree(pixels);
        }
    }

    private static int sampleSurfaceColor(
        NativeImage texture,
        FBXMesh mesh,
        int index0,
        int index1,
        int index2,
        float w0,
        float w1,
        float w2,
        boolean flipUv
    ) {
        // Interpolates the three vertex UVs with the barycentric weights and samples the texture
        // there. Without a texture or complete UVs it returns the opaque base colour.
        if (texture == null || !hasTexCoords(mesh)) {
            return BASE_ARGB;
        }
        int t0 = index0 * 2;
        int t1 = index1 * 2;
        int t2 = index2 * 2;
        float u = mesh.texCoords[t0] * w0 + mesh.texCoords[t1] * w1 + mesh.texCoords[t2] * w2;
        float v = mesh.texCoords[t0 + 1] * w0 + mesh.texCoords[t1 + 1] * w1 + mesh.texCoords[t2 + 1] * w2;
        return sampleTexture(texture, u, v, flipUv);
    }

    private static int sampleTexture(NativeImage texture, float u, float v, boolean flipUv) {
        // Nearest-neighbour lookup with UVs wrapped into 0..1. V is flipped unless flipUv is set;
        // for example, v 0.25 on a 5-pixel-high texture reads row round(0.75 × 4) = 3.
        int texW = texture.getWidth();
        int texH = texture.getHeight();
        if (texW <= 0 || texH <= 0) {
            return BASE_ARGB;
        }

        float uu = wrap01(u);
        float vv = wrap01(v);

        int x = clamp(Math.round(uu * (texW - 1)), 0, texW - 1);
        float vy = flipUv ? vv : (1.0f - vv);
        int y = clamp(Math.round(vy * (texH - 1)), 0, texH - 1);

        return texture.getPixel(x, y);
    }

    private static float wrap01(float value) {
        // Fractional part in 0..1: 1.25 gives 0.25, and -0.25 gives 0.75. The extra check guards
        // against floating-point rounding.
        float wrapped = value - (float) Math.floor(value);
        if (wrapped < 0.0f) wrapped += 1.0f;
        return wrapped;
    }

    private static void clearTransparent(NativeImage image) {
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setPixel(x, y, 0x00000000);
            }
        }
    }

    private static Bounds computeTransformedBounds(
        FBXModel model,
        float scale,
        Object upAxis,
        float rotXDeg,
        float rotYDeg,
        float rotZDeg,
        float tx,
        float ty,
        float tz
    ) {
        // Bounding box of all vertices after the preset transform, without the camera. Meshes
        // without vertices are skipped, so an empty model gives an invalid box.
        Bounds out = new Bounds();
        Vector3f p = new Vector3f();
        for (FBXMesh mesh : model.meshes) {
            if (mesh == null || mesh.vertices == null) continue;
            int vc = mesh.vertexCount();
            for (int i = 0; i < vc; i++) {
                loadAndTransformPosition(mesh, i, scale, upAxis, rotXDeg, rotYDeg, rotZDeg, tx, ty, tz, p);
                out.include(p.x, p.y, p.z);
            }
        }
        return out;
    }

    private static Bounds computeViewBounds(
        FBXModel model,
        float scale,
        Object upAxis,
        float rotXDeg,
        float rotYDeg,
        float rotZDeg,
        float tx,
        float ty,
        float tz,
        float centerX,
        float centerY,
        float centerZ,
        float cameraYawRad,
        float cameraPitchRad
    ) {
        // Same box in camera space: each transformed vertex is shifted by -centre, then yawed and
        // pitched.
        Bounds out = new Bounds();
        Vector3f p = new Vector3f();
        for (FBXMesh mesh : model.meshes) {
            if (mesh == null || mesh.vertices == null) continue;
            int vc = mesh.vertexCount();
            for (int i = 0; i < vc; i++) {
                loadAndTransformPosition(mesh, i, scale, upAxis, rotXDeg, rotYDeg, rotZDeg, tx, ty, tz, p);
                p.sub(centerX, centerY, centerZ)
                    .rotateY(cameraYawRad)
                    .rotateX(cameraPitchRad);
                out.include(p.x, p.y, p.z);
            }
        }
        return out;
    }

    private static void loadAndTransformPosition(
        FBXMesh mesh,
        int vertexIndex,
        float scale,
        Object upAxis,
        float rotXDeg,
        float rotYDeg,
        float rotZDeg,
        float tx,
        float ty,
        float tz,
        Vector3f out
    ) {
        // Object space to preset space: scale, up-axis correction, rotations in degrees about X
        // then Y then Z, then translation. buildThumbnailModelMatrix encodes the same order.
        int base = vertexIndex * 3;
        out.set(mesh.vertices[base], mesh.vertices[base + 1], mesh.vertices[base + 2]);
        out.mul(scale);
        applyUpAxis(out, upAxis);
        out.rotateX((float) Math.toRadians(rotXDeg));
        out.rotateY((float) Math.toRadians(rotYDeg));
        out.rotateZ((float) Math.toRadians(rotZDeg));
        out.add(tx, ty, tz);
    }

    private static boolean hasNormals(FBXMesh mesh) {
        // Normals and UVs count as present only when they cover every vertex, so indexing them by
        // vertex cannot run past the arrays.
        return mesh.normals != null && mesh.normals.length >= mesh.vertexCount() * 3;
    }

    private static boolean hasTexCoords(FBXMesh mesh) {
        return mesh.texCoords != null && mesh.texCoords.length >= mesh.vertexCount() * 2;
    }

    private static void loadAndTransformNormal(
        FBXMesh mesh,
        int vertexIndex,
        Object upAxis,
        float rotXDeg,
        float rotYDeg,
        float rotZDeg,
        Vector3f out
    ) {
        // Normals only get the rotations, with no scale or translation. A near-zero normal is
        // replaced with straight up, so normalize has a direction to work with.
        int base = vertexIndex * 3;
        out.set(mesh.normals[base], mesh.normals[base + 1], mesh.normals[base + 2]);
        if (out.lengthSquared() < 1.0e-8f) {
            out.set(0.0f, 1.0f, 0.0f);
        }

        applyUpAxis(out, upAxis);
        out.rotateX((float) Math.toRadians(rotXDeg));
        out.rotateY((float) Math.toRadians(rotYDeg));
        out.rotateZ((float) Math.toRadians(rotZDeg));
        out.normalize();
    }

    private static void applyUpAxis(Vector3f v, Object upAxis) {
        // Vector form of the up-axis correction, giving the same result as the matrix version for
        // each enum value.
        if (upAxis == ModelPresetConfig.UpAxis.Z || upAxis == BlockPresetConfig.UpAxis.Z) {
            v.rotateX((float) Math.toRadians(-90.0));
        } else if (upAxis == ModelPresetConfig.UpAxis.X
            || upAxis == BlockPresetConfig.UpAxis.X
            || upAxis == BlockRenderPresetConfig.UpAxis.X) {
            v.rotateZ((float) Math.toRadians(90.0));
        } else if (upAxis == BlockRenderPresetConfig.UpAxis.Z) {
            v.rotateX((float) Math.toRadians(-90.0));
        }
    }

    private static Vector3f computeModelSize(FBXModel model) {
        // Per-axis size of the untransformed model, at least 0.0001, or 1×1×1 when there are no
        // vertices. Block translations are multiplied by it.
        Bounds b = new Bounds();
        if (model != null && model.meshes != null) {
            for (FBXMesh mesh : model.meshes) {
                if (mesh == null || mesh.vertices == null) continue;
                for (int i = 0; i + 2 < mesh.vertices.length; i += 3) {
                    b.include(mesh.vertices[i], mesh.vertices[i + 1], mesh.vertices[i + 2]);
                }
            }
        }
        if (!b.isValid()) {
            return new Vector3f(1.0f, 1.0f, 1.0f);
        }
        return new Vector3f(
            Math.max(0.0001f, b.maxX - b.minX),
            Math.max(0.0001f, b.maxY - b.minY),
            Math.max(0.0001f, b.maxZ - b.minZ)
        );
    }

    private static boolean insideTriangle(float w0, float w1, float w2) {
        // Accepts weights that all share one sign; zeros on an edge count for either sign.
        return (w0 >= 0.0f && w1 >= 0.0f && w2 >= 0.0f)
            || (w0 <= 0.0f && w1 <= 0.0f && w2 <= 0.0f);
    }

    private static float edge(float ax, float ay, float bx, float by, float px, float py) {
        // 2D cross product of (b - a) and (p - a); its sign tells which side of the edge p lies
        // on. For a (0,0), b (4,0), p (0,3) it gives -12, twice that triangle's signed area.
        return (px - ax) * (by - ay) - (py - ay) * (bx - ax);
    }

    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    private static float clamp01(float v) {
        // NaN and infinities map to 0, so bad file values become black or transparent instead of
        // propagating.
        if (!Float.isFinite(v)) return 0.0f;
        if (v < 0.0f) return 0.0f;
        if (v > 1.0f) return 1.0f;
        return v;
    }

    private static int shadeMmdPixel(int texArgb, Vector3f normal, Vector3f fragPos, MmdMaterialState state) {
        // Software MMD shading for one pixel: toon-ramped diffuse, an optional sphere map, the
        // material diffuse tint, ambient and Blinn-Phong specular. Returns ARGB.
        if (state == null) return texArgb;

        float nr = clamp01(((texArgb >>> 16) & 0xFF) / 255.0f);
        float ng = clamp01(((texArgb >>> 8) & 0xFF) / 255.0f);
        float nb = clamp01((texArgb & 0xFF) / 255.0f);
        float na = clamp01(((texArgb >>> 24) & 0xFF) / 255.0f);

        float nx = normal.x;
        float ny = normal.y;
        float nz = normal.z;

        // Lambert term clamped to 0..1, which also serves as the toon ramp coordinate.
        float diffuse = clamp01(nx * LIGHT_DIR.x + ny * LIGHT_DIR.y + nz * LIGHT_DIR.z);
        float toonSample = diffuse;
        // The toon ramp is sampled horizontally at the Lambert value across its middle row, and
        // only the red channel is used as light strength.
        if (state.toonTexture != null) {
            int toonArgb = sampleTexture(state.toonTexture, diffuse, 0.5f, false);
            toonSample = clamp01(((toonArgb >>> 16) & 0xFF) / 255.0f);
        }

        float matR = nr;
        float matG = ng;
        float matB = nb;

        float fx = fragPos.x;
        float fy = fragPos.y;
        float fz = fragPos.z;
        // The camera sits at the view-space origin, so the view direction points from the fragment
        // back to the origin. A fragment at the origin looks along +z.
        float viewLen = (float) Math.sqrt(fx * fx + fy * fy + fz * fz);
        float vx = viewLen > 1.0e-6f ? (-fx / viewLen) : 0.0f;
        float vy = viewLen > 1.0e-6f ? (-fy / viewLen) : 0.0f;
        float vz = viewLen > 1.0e-6f ? (-fz / viewLen) : 1.0f;

        // Sphere mapping reflects the incoming direction about the normal and maps its x and -y
        // from -1..1 to 0..1. A reflection with x = y = 0 samples the centre of the sphere
        // texture.
        if (state.sphereTexture != null && state.sphereMode > 0) {
            float ix = -vx;
            float iy = -vy;
            float iz = -vz;
            float ndoti = nx * ix + ny * iy + nz * iz;
            float rx = ix - 2.0f * ndoti * nx;
            float ry = iy - 2.0f * ndoti * ny;

            float sphereU = rx * 0.5f + 0.5f;
            float sphereV = -ry * 0.5f + 0.5f;
            int sphereArgb = sampleTexture(state.sphereTexture, sphereU, sphereV, false);
            float sr = clamp01(((sphereArgb >>> 16) & 0xFF) / 255.0f);
            float sg = clamp01(((sphereArgb >>> 8) & 0xFF) / 255.0f);
            float sb = clamp01((sphereArgb & 0xFF) / 255.0f);

            // Mode 1 multiplies the surface colour by the sphere colour; mode 2 adds it, and the
            // sum is clamped below.
            if (state.sphereMode == 1) {
                matR *= sr;
                matG *= sg;
                matB *= sb;
            } else if (state.sphereMode == 2) {
                matR += sr;
                matG += sg;
                matB += sb;
            }
        }

        matR = clamp01(matR * state.diffuseR);
        matG = clamp01(matG * state.diffuseG);
        matB = clamp01(matB * state.diffuseB);
        na = clamp01(na * state.diffuseA);
        // A fully transparent material yields a transparent pixel, which render then discards.
        if (na <= 0.001f) {
            return 0x00000000;
        }

        // Ambient is 40% of the material ambient.
        float ambientR = clamp01(0.4f * Math.max(0.0f, state.ambientR));
        float ambientG = clamp01(0.4f * Math.max(0.0f, state.ambientG));
        float ambientB = clamp01(0.4f * Math.max(0.0f, state.ambientB));

        // Light per channel is ambient plus toon strength, capped at 1. Ambient 1.0 contributes
        // 0.4, so a toon value of 0.5 gives 0.9.
        float lightR = clamp01(ambientR + toonSample);
        float lightG = clamp01(ambientG + toonSample);
        float lightB = clamp01(ambientB + toonSample);

        // Half vector between the light and the view direction. When the two cancel out, the light
        // direction is used in its place.
        float hx = LIGHT_DIR.x + vx;
        float hy = LIGHT_DIR.y + vy;
        float hz = LIGHT_DIR.z + vz;
        float hLen = (float) Math.sqrt(hx * hx + hy * hy + hz * hz);
        if (hLen > 1.0e-6f) {
            hx /= hLen;
            hy /= hLen;
            hz /= hLen;
        } else {
            hx = LIGHT_DIR.x;
            hy = LIGHT_DIR.y;
            hz = LIGHT_DIR.z;
        }

        float specN = Math.max(0.0f, nx * hx + ny * hy + nz * hz);
        // Blinn-Phong: N·H raised to the specular power (at least 1), scaled by the specular
        // colour and added after lighting.
        float specTerm = (float) Math.pow(specN, Math.max(1.0f, state.specularPower));
        float specR = Math.max(0.0f, state.specularR) * specTerm;
        float specG = Math.max(0.0f, state.specularG) * specTerm;
        float specB = Math.max(0.0f, state.specularB) * specTerm;

        float outR = clamp01(matR * lightR + specR);
        float outG = clamp01(matG * lightG + specG);
        float outB = clamp01(matB * lightB + specB);

        int ia = clamp((int) (na * 255.0f + 0.5f), 0, 255);
        int ir = clamp((int) (outR * 255.0f + 0.5f), 0, 255);
        int ig = clamp((int) (outG * 255.0f + 0.5f), 0, 255);
        int ib = clamp((int) (outB * 255.0f + 0.5f), 0, 255);
        return (ia << 24) | (ir << 16) | (ig << 8) | ib;
    }

    private static int[] buildSampleCandidates(int requestedMax) {
        // Preferred MSAA sample counts from high to low that do not exceed requestedMax, with 1
        // always present. 8 gives [8, 4, 2, 1], 6 gives [4, 2, 1], and 0 gives [1].
        List<Integer> out = new ArrayList<>();
        int[] preferred = new int[] { 16, 8, 4, 2, 1 };
        for (int value : preferred) {
            if (value <= requestedMax && !out.contains(value)) {
                out.add(value);
            }
        }
        if (out.isEmpty()) {
            out.add(1);
        }

        int[] arr = new int[out.size()];
        for (int i = 0; i < out.size(); i++) {
            arr[i] = out.get(i);
        }
        return arr;
    }

    /**
     * Offscreen render target. A multisampled framebuffer with colour and depth renderbuffers is
     * used for drawing, and a single-sample framebuffer with an RGBA8 texture receives the resolve
     * and is read back. msaaFboId 0 means drawing goes straight to the resolve framebuffer.
     */
    private static final class ThumbnailAaFbo {
        final int msaaFboId;
        final int msaaColorRbId;
        final int msaaDepthRbId;
        final int resolveFboId;
        final int resolveColorTexId;
        final int samples;

        ThumbnailAaFbo(int msaaFboId, int msaaColorRbId, int msaaDepthRbId,
                int resolveFboId, int resolveColorTexId, int samples) {
            this.msaaFboId = msaaFboId;
            this.msaaColorRbId = msaaColorRbId;
            this.msaaDepthRbId = msaaDepthRbId;
            this.resolveFboId = resolveFboId;
            this.resolveColorTexId = resolveColorTexId;
            this.samples = samples;
        }

        int drawFboId() {
            return msaaFboId != 0 ? msaaFboId : resolveFboId;
        }

        static ThumbnailAaFbo create(int width, int height, int requestedSamples) {
            // Creates the resolve framebuffer, then tries each sample count until a multisampled
            // framebuffer is complete. The previous framebuffer, texture and renderbuffer bindings
            // are restored on every outcome. On an exception, everything created so far is deleted
            // and an IllegalStateException is thrown.
            int prevFbo = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
            int prevTex = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            int prevRb = GL11.glGetInteger(GL30.GL_RENDERBUFFER_BINDING);

            int resolveFbo = 0;
            int resolveTex = 0;
            int msaaFbo = 0;
            int msaaColorRb = 0;
            int msaaDepthRb = 0;
            try {
                resolveFbo = GL30.glGenFramebuffers();
                GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, resolveFbo);

                resolveTex = GL11.glGenTextures();
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, resolveTex);
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8,
                        width, height, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
                GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                        GL11.GL_TEXTURE_2D, resolveTex, 0);
                int resolveStatus = GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER);
                if (resolveStatus != GL30.GL_FRAMEBUFFER_COMPLETE) {
                    throw new IllegalStateException("Resolve FBO incomplete: 0x" + Integer.toHexString(resolveStatus));
                }

                int maxSamples = GL11.glGetInteger(GL30.GL_MAX_SAMPLES);
                // The request is capped by the driver's GL_MAX_SAMPLES; with a maximum of 8, the
                // tiers tried are 8, 4 and 2.
                int[] candidates = buildSampleCandidates(Math.max(1, Math.min(requestedSamples, maxSamples)));
                for (int candidate : candidates) {
                    if (candidate <= 1) break; // reached the non-MSAA tier

                    msaaFbo = GL30.glGenFramebuffers();
                    GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, msaaFbo);

                    msaaColorRb = GL30.glGenRenderbuffers();
                    GL30.glBindRenderbuffer(GL30.GL_RENDERBUFFER, msaaColorRb);
                    GL30.glRenderbufferStorageMultisample(GL30.GL_RENDERBUFFER, candidate,
                            GL11.GL_RGBA8, width, height);
                    GL30.glFramebufferRenderbuffer(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                            GL30.GL_RENDERBUFFER, msaaColorRb);

                    msaaDepthRb = GL30.glGenRenderbuffers();
                    GL30.glBindRenderbuffer(GL30.GL_RENDERBUFFER, msaaDepthRb);
                    GL30.glRenderbufferStorageMultisample(GL30.GL_RENDERBUFFER, candidate,
                            GL14.GL_DEPTH_COMPONENT24, width, height);
                    GL30.glFramebufferRenderbuffer(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT,
                            GL30.GL_RENDERBUFFER, msaaDepthRb);

                    int status = GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER);
                    if (status == GL30.GL_FRAMEBUFFER_COMPLETE) {
                        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, prevFbo);
                        GL11.glBindTexture(GL11.GL_TEXTURE_2D, prevTex);
                        GL30.glBindRenderbuffer(GL30.GL_RENDERBUFFER, prevRb);
                        return new ThumbnailAaFbo(msaaFbo, msaaColorRb, msaaDepthRb,
                                resolveFbo, resolveTex, candidate);
                    }
                    // This sample tier failed; release and try the next lower one.
                    GL30.glDeleteRenderbuffers(msaaColorRb);
                    GL30.glDeleteRenderbuffers(msaaDepthRb);
                    GL30.glDeleteFramebuffers(msaaFbo);
                    msaaFbo = 0;
                    msaaColorRb = 0;
                    msaaDepthRb = 0;
                }

                // All MSAA tiers failed (or no samples > 1); fall back to non-MSAA resolve FBO.
                GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, prevFbo);
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, prevTex);
                GL30.glBindRenderbuffer(GL30.GL_RENDERBUFFER, prevRb);
                return new ThumbnailAaFbo(0, 0, 0, resolveFbo, resolveTex, 1);
            } catch (Throwable t) {
                if (msaaColorRb != 0) GL30.glDeleteRenderbuffers(msaaColorRb);
                if (msaaDepthRb != 0) GL30.glDeleteRenderbuffers(msaaDepthRb);
                if (msaaFbo != 0) GL30.glDeleteFramebuffers(msaaFbo);
                if (resolveTex != 0) GL11.glDeleteTextures(resolveTex);
                if (resolveFbo != 0) GL30.glDeleteFramebuffers(resolveFbo);
                GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, prevFbo);
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, prevTex);
                GL30.glBindRenderbuffer(GL30.GL_RENDERBUFFER, prevRb);
                throw new IllegalStateException("Thumbnail AA FBO creation failed: " + t.getMessage(), t);
            }
        }

        void resolve(int width, int height) {
            // Copies the multisampled colour into the resolve texture at the same size. Either
            // way, the resolve framebuffer ends up bound for reading.
            if (msaaFboId != 0 && samples > 1) {
                GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, msaaFboId);
                GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, resolveFboId);
                GL30.glBlitFramebuffer(0, 0, width, height, 0, 0, width, height,
                        GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
                GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, resolveFboId);
                return;
            }
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, resolveFboId);
        }

        void delete() {
            // Deletes whatever was created, skipping zero ids.
            if (msaaDepthRbId != 0) GL30.glDeleteRenderbuffers(msaaDepthRbId);
            if (msaaColorRbId != 0) GL30.glDeleteRenderbuffers(msaaColorRbId);
            if (msaaFboId != 0) GL30.glDeleteFramebuffers(msaaFboId);
            if (resolveColorTexId != 0) GL11.glDeleteTextures(resolveColorTexId);
            if (resolveFboId != 0) GL30.glDeleteFramebuffers(resolveFboId);
        }
    }

    /**
     * Snapshot of the GL state the GPU path changes, so restore can put the caller's rendering
     * back afterwards. It covers the framebuffer, viewport, program, active texture, textures on
     * units 0, 3 and 4, and the depth, cull and blend settings.
     */
    private static final class ThumbnailGlState {
        final int prevFbo;
        final int viewportX, viewportY, viewportW, viewportH;
        final int prevProgram;
        final int prevActiveTexture;
        final int prevTex0, prevTex3, prevTex4;
        final boolean depthTestWas;
        final boolean cullFaceWas;
        final boolean blendWas;
        final boolean depthMaskWas;
        final int depthFunc;
        final int cullFaceMode;
        final int blendEquationRgb;
        final int blendEquationAlpha;
        final int blendSrcRgb;
        final int blendDstRgb;
        final int blendSrcAlpha;
        final int blendDstAlpha;

        ThumbnailGlState(int prevFbo,
                int viewportX, int viewportY, int viewportW, int viewportH,
                int prevProgram, int prevActiveTexture,
                int prevTex0, int prevTex3, int prevTex4,
                boolean depthTestWas, boolean cullFaceWas, boolean blendWas, boolean depthMaskWas,
                int depthFunc, int cullFaceMode,
                int blendEquationRgb, int blendEquationAlpha,
                int blendSrcRgb, int blendDstRgb, int blendSrcAlpha, int blendDstAlpha) {
            this.prevFbo = prevFbo;
            this.viewportX = viewportX;
            this.viewportY = viewportY;
            this.viewportW = viewportW;
            this.viewportH = viewportH;
            this.prevProgram = prevProgram;
            this.prevActiveTexture = prevActiveTexture;
            this.prevTex0 = prevTex0;
            this.prevTex3 = prevTex3;
            this.prevTex4 = prevTex4;
            this.depthTestWas = depthTestWas;
            this.cullFaceWas = cullFaceWas;
            this.blendWas = blendWas;
            this.depthMaskWas = depthMaskWas;
            this.depthFunc = depthFunc;
            this.cullFaceMode = cullFaceMode;
            this.blendEquationRgb = blendEquationRgb;
            this.blendEquationAlpha = blendEquationAlpha;
            this.blendSrcRgb = blendSrcRgb;
            this.blendDstRgb = blendDstRgb;
            this.blendSrcAlpha = blendSrcAlpha;
            this.blendDstAlpha = blendDstAlpha;
        }

        static ThumbnailGlState capture() {
            // Reading per-unit bindings requires switching the active texture, so the original
            // active unit is recorded first and unit 0 is left active.
            int prevFbo = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
            IntBuffer viewport = BufferUtils.createIntBuffer(4);
            GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
            int prevProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
            int prevActiveTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
            GlStateManager._activeTexture(GL13.GL_TEXTURE0);
            int prevTex0 = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            GlStateManager._activeTexture(GL13.GL_TEXTURE3);
            int prevTex3 = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            GlStateManager._activeTexture(GL13.GL_TEXTURE4);
            int prevTex4 = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            GlStateManager._activeTexture(GL13.GL_TEXTURE0);
            return new ThumbnailGlState(prevFbo,
                    viewport.get(0), viewport.get(1), viewport.get(2), viewport.get(3),
                    prevProgram, prevActiveTexture,
                    prevTex0, prevTex3, prevTex4,
                    GL11.glIsEnabled(GL11.GL_DEPTH_TEST),
                    GL11.glIsEnabled(GL11.GL_CULL_FACE),
                    GL11.glIsEnabled(GL11.GL_BLEND),
                    GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK),
                    GL11.glGetInteger(GL11.GL_DEPTH_FUNC),
                    GL11.glGetInteger(GL11.GL_CULL_FACE_MODE),
                    GL11.glGetInteger(GL20.GL_BLEND_EQUATION_RGB),
                    GL11.glGetInteger(GL20.GL_BLEND_EQUATION_ALPHA),
                    GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB),
                    GL11.glGetInteger(GL14.GL_BLEND_DST_RGB),
                    GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA),
                    GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA));
        }

        void restore() {
            // Units are rebound 4, 3 and then 0, and the original active unit is selected last, so
            // later texture calls go to the unit the caller had active.
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, prevFbo);
            GL11.glViewport(viewportX, viewportY, viewportW, viewportH);
            GlStateManager._glUseProgram(prevProgram);
            GL20.glBlendEquationSeparate(blendEquationRgb, blendEquationAlpha);
            GL14.glBlendFuncSeparate(blendSrcRgb, blendDstRgb, blendSrcAlpha, blendDstAlpha);
            if (depthTestWas) {
                GlStateManager._enableDepthTest();
            } else {
                GlStateManager._disableDepthTest();
            }
            if (cullFaceWas) {
                GlStateManager._enableCull();
                GL11.glCullFace(cullFaceMode);
            } else {
                GlStateManager._disableCull();
            }
            if (blendWas) {
                GlStateManager._enableBlend(0);
            } else {
                GlStateManager._disableBlend(0);
            }
            GlStateManager._depthMask(depthMaskWas);
            GL11.glDepthFunc(depthFunc);
            GlStateManager._activeTexture(GL13.GL_TEXTURE4);
            GlStateManager._bindTexture(prevTex4);
            GlStateManager._activeTexture(GL13.GL_TEXTURE3);
            GlStateManager._bindTexture(prevTex3);
            GlStateManager._activeTexture(GL13.GL_TEXTURE0);
            GlStateManager._bindTexture(prevTex0);
            GlStateManager._activeTexture(prevActiveTexture);
        }
    }

    /**
     * One PMX material morph operation. It holds four RGBA factors (texture, sphere, toon and
     * diffuse) and targets either one material or all of them. It uses multiply mode when opType
     * is 0 and add mode otherwise.
     */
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
                float[] materialFactor) {
            this.materialIndex = materialIndex;
            this.applyToAll = applyToAll;
            this.multiplyMode = multiplyMode;
            this.textureFactor = textureFactor;
            this.sphereFactor = sphereFactor;
            this.toonFactor = toonFactor;
            this.materialFactor = materialFactor;
        }

        private static MaterialMorphOperation from(PMXRuntimeData.MaterialMorph op, int materialCount) {
            // A negative material index means every material. A non-negative index outside
            // materialCount makes the operation invalid, and null is returned. Non-finite factor
            // components become 0.
            if (op == null || materialCount <= 0) {
                return null;
            }

            boolean applyToAll = op.materialIndex < 0;
            int target = applyToAll ? -1 : op.materialIndex;
            if (!applyToAll && (target < 0 || target >= materialCount)) {
                return null;
            }

            boolean multiplyMode = op.opType == 0;
            return new MaterialMorphOperation(
                    target,
                    applyToAll,
                    multiplyMode,
                    vec4(op.textureFactor.x, op.textureFactor.y, op.textureFactor.z, op.textureFactor.w),
                    vec4(op.sphereTextureFactor.x, op.sphereTextureFactor.y, op.sphereTextureFactor.z, op.sphereTextureFactor.w),
                    vec4(op.toonTextureFactor.x, op.toonTextureFactor.y, op.toonTextureFactor.z, op.toonTextureFactor.w),
                    vec4(op.diffuse.x, op.diffuse.y, op.diffuse.z, op.diffuse.w));
        }
    }

    /**
     * Upper limit for outline widths from outlineWidthForMaterial, equal to PMX_EDGE_WIDTH_MAX.
     */
    private static final float MAX_MORPH_OUTLINE_WIDTH = 0.2F;

    /**
     * Minimum time between "material morphs used" log lines from computeFrameFactors: one second.
     */
    private static final long MORPH_USAGE_LOG_INTERVAL_NANOS = 1_000_000_000L;

    /**
     * GPU-side MMD data for the MMD pass. It holds flattened base properties, the sphere textures
     * it owns, morph bindings, and multiply/add factor arrays (stride 4) recomputed from morph
     * weights. Indices outside 0..materialCount-1 read defaults or slot 0 through
     * clampMaterialIndex.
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
            // Null arrays are replaced with zero-filled ones of the matching size, and
            // materialCount is at least 1, so the accessors never see null.
            this.modelPathKey = modelPathKey == null ? "__none__" : modelPathKey;
            this.materialCount = Math.max(1, materialCount);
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
            this.sphereUsageLogged = new boolean[this.materialCount];
            this.morphBindings = morphBindings == null ? new MaterialMorphBinding[0] : morphBindings;
            this.ownedTextureIds = ownedTextureIds == null ? new int[0] : ownedTextureIds;

            // Factor arrays hold one RGBA slot per material and start neutral, with multipliers at
            // 1 and addends at 0.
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
            this.resetFactors();
        }

        private static PlayerMmdMaterialState empty(String modelPathKey, int materialCount) {
            // Defaults-only state for models without readable material data; it owns no textures
            // and has no morphs.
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
            // Returns 0 for out-of-range materials and for modes other than 1 and 2.
            int idx = this.clampMaterialIndex(materialIndex);
            if (idx < 0) {
                return 0;
            }
            int mode = this.sphereModes[idx];
            return mode == 1 || mode == 2 ? mode : 0;
        }

        private int sphereTextureForMaterial(int materialIndex) {
            int idx = this.clampMaterialIndex(materialIndex);
            if (idx < 0) {
                return 0;
            }
            int textureId = this.sphereTextureIds[idx];
            return textureId > 0 ? textureId : 0;
        }

        private int factorOffsetForMaterial(int materialIndex) {
            // Offset into stride-4 arrays; material 5 gives 20, and out-of-range materials map to
            // 0, material 0's slot.
            int idx = this.clampMaterialIndex(materialIndex);
            return Math.max(0, idx) * 4;
        }

        private int diffuseOffsetForMaterial(int materialIndex) {
            return this.factorOffsetForMaterial(materialIndex);
        }

        private int rgb3OffsetForMaterial(int materialIndex) {
            // Offset into the stride-3 specular and ambient arrays; material 5 gives 15.
            int idx = this.clampMaterialIndex(materialIndex);
            return Math.max(0, idx) * 3;
        }

        private int edgeOffsetForMaterial(int materialIndex) {
            return this.factorOffsetForMaterial(materialIndex);
        }

        private float reflectionForMaterial(int materialIndex) {
            int idx = this.clampMaterialIndex(materialIndex);
            if (idx < 0 || idx >= this.baseReflection.length) {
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
                return true;
            }
            return this.trianglePrimitiveFlags[idx];
        }

        private float outlineWidthForMaterial(int materialIndex) {
            // Edge size × 0.01, clamped to 0..0.2. Edge size 30 gives 0.3, which is cut to 0.2.
            int idx = this.clampMaterialIndex(materialIndex);
            if (idx < 0 || idx >= this.edgeSize.length) {
                return 0.0F;
            }
            float raw = finiteOrDefault(this.edgeSize[idx], 0.0F) * PMX_EDGE_WIDTH_SCALE;
            if (!Float.isFinite(raw)) {
                return 0.0F;
            }
            return Math.min(MAX_MORPH_OUTLINE_WIDTH, Math.max(0.0F, raw));
        }

        private void logSphereUseIfNeeded(int materialIndex, int sphereMode, int sphereTextureId) {
            // Logs at most once per material, the first time a sphere is actually bound in a draw.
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

        private int clampMaterialIndex(int materialIndex) {
            // -1 signals out of range; callers turn it into defaults or slot 0.
            return materialIndex < 0 || materialIndex >= this.materialCount ? -1 : materialIndex;
        }

        private void computeFrameFactors(MmdRuntimeBundle runtime) {
            // Recomputes the factors from scratch on each call: reset to neutral, then apply the
            // operations of every binding whose current weight is non-zero. Multiply results
            // compound across morphs and addends sum. Usage is logged at most once per second, and
            // the timestamp only advances when a line was actually logged.
            this.resetFactors();
            if (runtime == null || this.morphBindings.length == 0) {
                return;
            }

            List<MMDMorph> modelMorphs = runtime.model().morphs();
            if (modelMorphs == null || modelMorphs.isEmpty()) {
                return;
            }

            long now = System.nanoTime();
            boolean shouldLogUsedMorphs = (now - this.lastMorphUsageLogNanos) >= MORPH_USAGE_LOG_INTERVAL_NANOS;
            List<String> usedMorphs = shouldLogUsedMorphs ? new ArrayList<>() : null;

            for (MaterialMorphBinding binding : this.morphBindings) {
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
                // Non-finite weights and weights below 0.0001 in magnitude are treated as
                // inactive.
                if (!Float.isFinite(weight) || Math.abs(weight) < 0.0001F) {
                    continue;
                }
                int appliedOps = 0;

                for (MaterialMorphOperation op : binding.operations) {
                    if (op == null) {
                        continue;
                    }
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

        private void applyOperation(int materialIndex, MaterialMorphOperation op, float weight) {
            // Applies the four factor groups of one operation to one material's RGBA slot.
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

        private static void applyMultiply(float[] target, int base, float[] factor, float weight) {
            // At desired 0.5 and weight 0.5 the slot is multiplied by 1 + (0.5 - 1) × 0.5 = 0.75;
            // at weight 0 it is unchanged.
            for (int i = 0; i < 4; ++i) {
                float desired = factor[i];
                // Blend from identity (1.0) toward the desired factor by the morph weight.
                target[base + i] *= 1.0F + (desired - 1.0F) * weight;
            }
        }

        private static void applyAdd(float[] target, int base, float[] factor, float weight) {
            // A factor of 0.2 at weight 0.5 adds 0.1.
            for (int i = 0; i < 4; ++i) {
                target[base + i] += factor[i] * weight;
            }
        }

        private void deleteTextures() {
            // Deletes each owned texture id once, skipping non-positive and repeated ids.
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
}
