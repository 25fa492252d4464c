package com.jaltevia.customs.fbxmoffler.render;

import com.jaltevia.customs.fbxmoffler.FBXMoffler;
import com.jaltevia.customs.fbxmoffler.core.FBXMesh;
import com.jaltevia.customs.fbxmoffler.core.FBXModel;
import com.jaltevia.customs.fbxmoffler.mmd.MmdRuntimeBundle;
import com.mojang.blaze3d.opengl.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public final class ModelThumbnailRenderer {

    private static final float PREVIEW_YAW_RAD = (float) Math.toRadians(35.0);
    private static final float PREVIEW_PITCH_RAD = (float) Math.toRadians(-20.0);
    /**
     * The light direction is normalized so its dot product with a unit normal is the cosine of the
     * angle between them.
     */
    private static final Vector3f LIGHT_DIR = new Vector3f(-0.45f, 0.7f, 0.55f).normalize();

    private static final class TextureSet {
        final Map<Integer, NativeImage> byMaterial = new HashMap<>();
        final Map<Integer, Path> pathByMaterial = new HashMap<>();
        final List<NativeImage> owned = new ArrayList<>();

        /**
         * Only images in owned are closed; byMaterial may point at them, and the maps are only
         * cleared. A failing close does not stop the rest.
         */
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
     * Bounds start inverted, so isValid is false until a finite point is included. NaN coordinates
     * never pass the comparisons.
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
        // The output is at least 8x8, and the raster is the output times the supersample factor.
        // For example, 64x64 at factor 2 rasterizes 128x128 and is then downsampled back to 64x64.
        int w = Math.max(8, width);
        int h = Math.max(8, height);
        int rasterScale = Math.max(1, supersampleScale);
        int renderW = Math.max(8, w * rasterScale);
        int renderH = Math.max(8, h * rasterScale);
        NativeImage image = new NativeImage(renderW, renderH, true);
        clearTransparent(image);
        // A model with no meshes yields a fully transparent image of the requested size, and
        // assets are still closed if requested.
        if (model == null || model.meshes == null || model.meshes.length == 0) {
            try {
                // Without supersampling the raster is returned as is; otherwise the downsampled
                // copy replaces it and the raster is closed.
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
                // The GPU image is rendered at raster size and downsampled like the CPU result. A
                // null result falls through to the CPU rasterizer below.
                NativeImage gpuImage = renderWithRuntimeShaders(model, renderW, renderH,
                        scale, upAxis, presetFolder, modelFile, textureFile, textureOverrides,
                        rotXDeg, rotYDeg, rotZDeg,
                        tx, ty, tz,
                        flipUv,
                        textureSet, mmdMaterialSet);
                if (gpuImage != null) {
                    if (gpuImage.getWidth() == w && gpuImage.getHeight() == h) {
                        return gpuImage;
                    }
                    NativeImage out = downsamplePremultiplied(gpuImage, w, h);
                    gpuImage.close();
                    return out;
                }
            }

            Bounds transformedBounds = computeTransformedBounds(model, scale, upAxis,
                    rotXDeg, rotYDeg, rotZDeg,
                    tx, ty, tz);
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
            // With rotateAroundRoot, the model turns about its translation point rather than its
            // bounds center.
            float pivotX = rotateAroundRoot ? tx : centerX;
            float pivotY = rotateAroundRoot ? ty : centerY;
            float pivotZ = rotateAroundRoot ? tz : centerZ;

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

            // Around the root, the span is made symmetric about the pivot so the pivot stays on
            // the screen's horizontal center. For example, minX -1 and maxX 3 give a span of 6,
            // not 4. The 1e-4 floor stops a flat or single-point model from dividing by zero.
            float spanX = rotateAroundRoot
                    ? Math.max(1.0e-4f, 2.0f * Math.max(Math.abs(viewBounds.minX), Math.abs(viewBounds.maxX)))
                    : Math.max(1.0e-4f, viewBounds.maxX - viewBounds.minX);
            float spanY = rotateAroundRoot
                    ? Math.max(1.0e-4f, 2.0f * Math.max(Math.abs(viewBounds.minY), Math.abs(viewBounds.maxY)))
                    : Math.max(1.0e-4f, viewBounds.maxY - viewBounds.minY);
            // The 0.82 factor leaves a margin around the model. For example, a 128-pixel raster
            // with a span of 2 gives 0.82 * 127 / 2 ≈ 52.1 pixels per unit.
            float viewScale = 0.82f * Math.min((renderW - 1) / spanX, (renderH - 1) / spanY);
            viewScale *= Math.max(0.01f, previewZoom);
            float viewCenterX = rotateAroundRoot ? 0.0f : 0.5f * (viewBounds.minX + viewBounds.maxX);
            float viewCenterY = rotateAroundRoot ? 0.0f : 0.5f * (viewBounds.minY + viewBounds.maxY);
            // In root mode, the pivot sits 62% of the way down the image, leaving more room above
            // it than below.
            float screenCenterY = rotateAroundRoot ? renderH * 0.62f : renderH * 0.5f;

            // Depth starts at negative infinity so the first covering fragment always passes.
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

                for (int i = 0; i + 2 < mesh.indices.length; i += 3) {
                    int i0 = mesh.indices[i];
                    int i1 = mesh.indices[i + 1];
                    int i2 = mesh.indices[i + 2];
                    // A triangle with any index outside the vertex range is skipped, not clamped.
                    if (i0 < 0 || i1 < 0 || i2 < 0 || i0 >= vertexCount || i1 >= vertexCount || i2 >= vertexCount) {
                        continue;
                    }

                    loadAndTransformPosition(mesh, i0, scale, upAxis, rotXDeg, rotYDeg, rotZDeg, tx, ty, tz, p0);
                    loadAndTransformPosition(mesh, i1, scale, upAxis, rotXDeg, rotYDeg, rotZDeg, tx, ty, tz, p1);
                    loadAndTransformPosition(mesh, i2, scale, upAxis, rotXDeg, rotYDeg, rotZDeg, tx, ty, tz, p2);
                    // Order matters here: subtract the pivot first, then yaw, then pitch.
                    p0.sub(pivotX, pivotY, pivotZ).rotateY(cameraYawRad).rotateX(cameraPitchRad);
                    p1.sub(pivotX, pivotY, pivotZ).rotateY(cameraYawRad).rotateX(cameraPitchRad);
                    p2.sub(pivotX, pivotY, pivotZ).rotateY(cameraYawRad).rotateX(cameraPitchRad);

                    float sx0 = (p0.x - viewCenterX) * viewScale + renderW * 0.5f;
                    // Screen y is flipped because image rows grow downward.
                    float sy0 = (viewCenterY - p0.y) * viewScale + screenCenterY;
                    float sx1 = (p1.x - viewCenterX) * viewScale + renderW * 0.5f;
                    float sy1 = (viewCenterY - p1.y) * viewScale + screenCenterY;
                    float sx2 = (p2.x - viewCenterX) * viewScale + renderW * 0.5f;
                    float sy2 = (viewCenterY - p2.y) * viewScale + screenCenterY;

                    // The signed area divides the barycentric weights, so either winding
                    // rasterizes. Near-degenerate triangles are skipped so the division cannot
                    // blow up.
                    float area = edge(sx0, sy0, sx1, sy1, sx2, sy2);
                    if (Math.abs(area) < 1.0e-5f) {
                        continue;
                    }

                    int minX = clamp((int) Math.floor(Math.min(sx0, Math.min(sx1, sx2))), 0, renderW - 1);
                    int maxX = clamp((int) Math.ceil(Math.max(sx0, Math.max(sx1, sx2))), 0, renderW - 1);
                    int minY = clamp((int) Math.floor(Math.min(sy0, Math.min(sy1, sy2))), 0, renderH - 1);
                    int maxY = clamp((int) Math.ceil(Math.max(sy0, Math.max(sy1, sy2))), 0, renderH - 1);

                    if (hasNormals(mesh)) {
                        loadAndTransformNormal(mesh, i0, upAxis, rotXDeg, rotYDeg, rotZDeg, n0);
                        loadAndTransformNormal(mesh, i1, upAxis, rotXDeg, rotYDeg, rotZDeg, n1);
                        loadAndTransformNormal(mesh, i2, upAxis, rotXDeg, rotYDeg, rotZDeg, n2);
                    } else {
                        // Without normals, one face normal is built from the edge vectors, using
                        // n1 and n2 as scratch before both receive a copy of it. Its direction
                        // follows the triangle winding.
                        p1.sub(p0, n1);
                        p2.sub(p0, n2);
                        n1.cross(n2, n0).normalize();
                        n1.set(n0);
                        n2.set(n0);
                    }
                    // Normals get only the camera rotation; the pivot shift does not apply to
                    // directions.
                    n0.rotateY(cameraYawRad).rotateX(cameraPitchRad).normalize();
                    n1.rotateY(cameraYawRad).rotateX(cameraPitchRad).normalize();
                    n2.rotateY(cameraYawRad).rotateX(cameraPitchRad).normalize();

                    for (int py = minY; py <= maxY; py++) {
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
                            // A larger z counts as nearer. An equal depth is rejected, so on ties
                            // the triangle drawn first keeps the pixel.
                            if (z <= depth[depthIndex]) {
                                continue;
                            }

                            int texArgb = sampleSurfaceColor(meshTexture, mesh, i0, i1, i2, w0, w1, w2, flipUv);
                            int alpha = (texArgb >>> 24) & 0xFF;
                            // Nearly transparent texels are treated as cutouts. They write neither
                            // colour nor depth, so geometry behind them can still show through.
                            if (alpha < 8) {
                                continue;
                            }

                            blendedNormal.set(
                                    n0.x * w0 + n1.x * w1 + n2.x * w2,
                                    n0.y * w0 + n1.y * w1 + n2.y * w2,
                                    n0.z * w0 + n1.z * w1 + n2.z * w2
                            ).normalize();

                            int shadedArgb;
                            if (mmdState != null) {
                                fragPos.set(
                                        p0.x * w0 + p1.x * w1 + p2.x * w2,
                                        p0.y * w0 + p1.y * w1 + p2.y * w2,
                                        z
                                );
                                shadedArgb = shadeMmdPixel(texArgb, blendedNormal, fragPos, mmdState);
                            } else {
                                float diffuse = Math.max(0.0f, blendedNormal.dot(LIGHT_DIR));
                                // The rim term peaks at 0.18 where the normal faces sideways.
                                // Shade ranges from 0.25 (unlit, facing the view) up to 1.13,
                                // which is clamped to 1.
                                float rim = (float) Math.pow(1.0f - Math.abs(blendedNormal.z), 2.0) * 0.18f;
                                float shade = clamp01(0.25f + 0.7f * diffuse + rim);
                                int r = clamp((int) (((texArgb >>> 16) & 0xFF) * shade), 0, 255);
                                int g = clamp((int) (((texArgb >>> 8) & 0xFF) * shade), 0, 255);
                                int b = clamp((int) ((texArgb & 0xFF) * shade), 0, 255);
                                shadedArgb = (alpha << 24) | (r << 16) | (g << 8) | b;
                            }
                            // MMD shading can lower alpha, so the cutout test is repeated on the
                            // shaded colour.
                            if (((shadedArgb >>> 24) & 0xFF) < 8) {
                                continue;
                            }
                            depth[depthIndex] = z;
                            image.setPixel(px, py, shadedArgb);
                        }
                    }
                }
            }

            if (renderW == w && renderH == h) {
                return image;
            }
            NativeImage out = downsamplePremultiplied(image, w, h);
            image.close();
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

    private static NativeImage renderWithRuntimeShaders(FBXModel model, int width, int height, float scale,
                                                        Object upAxis, Path presetFolder, String modelFile, String textureFile,
                                                        Map<String, String> textureOverrides,
                                                        float rotXDeg, float rotYDeg, float rotZDeg,
                                                        float tx, float ty, float tz,
                                                        boolean flipUv,
                                                        TextureSet textureSet, MmdMaterialSet mmdMaterialSet) {
        // GL calls are only valid on the render thread. Returning null elsewhere makes the caller
        // use the CPU path.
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
        // The GPU path always frames the model from the fixed preview yaw and pitch, pivoting on
        // the bounds center. The camera angles, previewZoom and rotateAroundRoot passed to render
        // affect only the CPU rasterizer, so the two paths can frame the same model differently.
        Bounds viewBounds = computeViewBounds(model, scale, upAxis, rotXDeg, rotYDeg, rotZDeg, tx, ty, tz,
                centerX, centerY, centerZ, PREVIEW_YAW_RAD, PREVIEW_PITCH_RAD);
        if (!viewBounds.isValid()) {
            return null;
        }

        float spanX = Math.max(1.0e-4f, viewBounds.maxX - viewBounds.minX);
        float spanY = Math.max(1.0e-4f, viewBounds.maxY - viewBounds.minY);
        float viewScale = 0.82f * Math.min((width - 1) / spanX, (height - 1) / spanY);
        if (!Float.isFinite(viewScale) || viewScale <= 0.0f) {
            return null;
        }

        float viewCenterX = 0.5f * (viewBounds.minX + viewBounds.maxX);
        float viewCenterY = 0.5f * (viewBounds.minY + viewBounds.maxY);
        // These ortho half-extents reproduce the same pixels-per-unit as viewScale. For example,
        // width 128 at viewScale 52 gives halfW ≈ 1.23.
        float halfW = Math.max(1.0e-4f, width / (2.0f * viewScale));
        float halfH = Math.max(1.0e-4f, height / (2.0f * viewScale));
        // Near and far extend beyond the depth range by half that range plus 1, and never by less
        // than 1. For example, z from -2 to 2 gives a pad of 3.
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
        // The inverse-transpose keeps normals perpendicular to surfaces under non-uniform scale.
        Matrix3f normalMatrix = new Matrix3f(modelMatrix).invert().transpose();
        Matrix4f[] skinMatrices = captureSkinMatrices(model);

        FBXMesh[] drawMeshes = prepareMeshesForThumbnail(model.meshes, flipUv);
        // GL state is captured before any bind and restored last in the finally block, so the
        // caller's state survives even a failed draw.
        ThumbnailGlState savedState = ThumbnailGlState.capture();
        ThumbnailAaFbo fbo = null;
        GpuModel runtimeGpuTextures = null;
        MmdRuntimeBundle runtimeMmd = null;
        PlayerMmdMaterialState runtimeMmdMaterialState = null;
        // Slots for skipped meshes stay null; the cleanup loop skips them.
        GpuMesh[] gpuMeshes = new GpuMesh[drawMeshes.length];
        Set<Integer> uploadedTextures = new HashSet<>();
        Map<Path, Integer> textureCache = new HashMap<>();

        try {
            fbo = ThumbnailAaFbo.create(width, height, 16);
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo.drawFboId());
            GL11.glViewport(0, 0, width, height);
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
                GpuMesh gpu = new GpuMesh();
                gpu.upload(mesh);
                gpuMeshes[i] = gpu;
            }

            runtimeGpuTextures = buildRuntimeGpuTextures(model, presetFolder, modelFile, textureFile, textureOverrides);
            runtimeMmd = loadMmdRuntimeForThumbnail(presetFolder, modelFile, flipUv);
            runtimeMmdMaterialState = buildPlayerMmdMaterialState(runtimeMmd, model.meshes);
            if (runtimeMmdMaterialState != null) {
                runtimeMmdMaterialState.computeFrameFactors(runtimeMmd);
            }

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

            // If no pass drew anything, null is returned so the CPU path produces the thumbnail
            // instead.
            if (!drew) {
                return null;
            }

            // The draw framebuffer is resolved into the resolve framebuffer, and pixels are read
            // from the latter.
            fbo.resolve(width, height);
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo.resolveFboId);
            return readCurrentFboToNativeImage(width, height);
        } catch (Throwable t) {
            FBXMoffler.LOGGER.debug("[FBXMoffler] GPU thumbnail fallback to CPU: {}", t.getMessage());
            return null;
        } finally {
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
            // Id 0 is skipped because it names no texture.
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

}
