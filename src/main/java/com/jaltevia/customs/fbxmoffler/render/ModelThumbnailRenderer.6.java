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

import com.jaltevia.customs.fbxmoffler.core.FBXMesh;
import com.jaltevia.customs.fbxmoffler.core.FBXModel;
import com.jaltevia.customs.fbxmoffler.preset.ModelPresetConfig;
import com.jaltevia.customs.fbxmoffler.preset.block.BlockPresetConfig;
import com.jaltevia.customs.fbxmoffler.preset.blockrender.BlockRenderPresetConfig;
import com.mojang.blaze3d.platform.NativeImage;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.system.MemoryUtil;

public final class ModelThumbnailRenderer {
    /**
     * The raw vector has length about 0.9975, so normalizing changes it only slightly and keeps
     * dot products true cosines.
     */
    private static final Vector3f LIGHT_DIR = new Vector3f(-0.45f, 0.70f, 0.55f).normalize();

    /**
     * The defaults are opaque white diffuse, no specular, no sphere (mode 0), and no toon, so
     * unset fields leave the texel color mostly unchanged apart from lighting.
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

    /**
     * Starts inverted so the first include sets both ends. isValid stays false until a point is
     * added. NaN coordinates fail every comparison and are ignored.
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

    /**
     * Returns 0 for a null path or one that is not a regular file. Paths are keyed in absolute
     * normalized form, so different spellings share one upload. A failed upload (0) is cached too
     * and not retried, and only nonzero ids enter uploadedTextures.
     */
    private static int uploadTextureCached(
        Path texturePath,
        Map<Path, Integer> cache,
        Set<Integer> uploadedTextures
    ) {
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

    /**
     * Always returns at least one matrix: a single identity when there are no bones. Each skin
     * matrix is copied, so later pose changes do not alter the capture.
     */
    private static Matrix4f[] captureSkinMatrices(FBXModel model) {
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

        // The product applies base first and preview second, so a vertex is scaled, up-axis
        // rotated, rotated X then Y then Z, translated, then moved by minus the center, yawed and
        // pitched. loadAndTransformPosition and computeViewBounds repeat this order by hand, so
        // all three must change together.
        return preview.mul(base);
    }

    private static void applyUpAxis(Matrix4f matrix, Object upAxis) {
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

    /**
     * A null or empty input gives an empty array. Null entries stay null in the same slots.
     */
    private static FBXMesh[] prepareMeshesForThumbnail(FBXMesh[] sourceMeshes, boolean flipUv) {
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
        if (source == null) {
            return null;
        }

        // V coordinates are inverted in a copy only when flipUv is not set.
        if (flipUv || source.texCoords == null || source.texCoords.length == 0) {
            return source;
        }

        // The copy leaves the source mesh's UVs untouched. A non-finite V becomes 0 instead of
        // propagating.
        float[] uv = Arrays.copyOf(source.texCoords, source.texCoords.length);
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
        // The floor of 4 keeps the allocation non-empty when width or height is zero.
        int totalBytes = Math.max(4, width * height * 4);
        ByteBuffer pixels = MemoryUtil.memAlloc(totalBytes);
        try {
            // Pack state is shared with the rest of the renderer, so it is saved here and put back
            // after the read.
            int prevPackAlignment = glGetInteger(GL_PACK_ALIGNMENT);
            int prevPackRowLength = glGetInteger(GL_PACK_ROW_LENGTH);
            int prevPackSkipPixels = glGetInteger(GL_PACK_SKIP_PIXELS);
            int prevPackSkipRows = glGetInteger(GL_PACK_SKIP_ROWS);
            int prevPixelPackBuffer = glGetInteger(GL_PIXEL_PACK_BUFFER_BINDING);

            // A bound pack buffer would make glReadPixels treat the client buffer as an offset
            // into that buffer, so it is unbound for the read and restored afterwards.
            glBindBuffer(GL_PIXEL_PACK_BUFFER, 0);

            // Tight rows with no skips keep the byte layout at exactly (y * width + x) * 4, which
            // the copy loop below relies on.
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
                // Source row y lands on row height - 1 - y, so row 0 of the read ends up as the
                // bottom row of the image.
                int dstY = height - 1 - y;
                for (int x = 0; x < width; x++) {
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
        // With no texture or no usable UVs, an opaque light fallback color is returned. The
        // interpolated u and v are wrapped later, so they need not lie in [0, 1].
        if (texture == null || !hasTexCoords(mesh)) {
            return 0xFFD6E2F0;
        }
        int t0 = index0 * 2;
        int t1 = index1 * 2;
        int t2 = index2 * 2;
        float u = mesh.texCoords[t0] * w0 + mesh.texCoords[t1] * w1 + mesh.texCoords[t2] * w2;
        float v = mesh.texCoords[t0 + 1] * w0 + mesh.texCoords[t1 + 1] * w1 + mesh.texCoords[t2 + 1] * w2;
        return sampleTexture(texture, u, v, flipUv);
    }

    private static int sampleTexture(NativeImage texture, float u, float v, boolean flipUv) {
        int texW = texture.getWidth();
        int texH = texture.getHeight();
        if (texW <= 0 || texH <= 0) {
            return 0xFFD6E2F0;
        }

        float uu = wrap01(u);
        float vv = wrap01(v);

        int x = clamp(Math.round(uu * (texW - 1)), 0, texW - 1);
        // With flipUv false, the row comes from 1 - v. For example, on a 256-high texture v = 0.25
        // gives row round(0.75 * 255) = 191.
        float vy = flipUv ? vv : (1.0f - vv);
        int y = clamp(Math.round(vy * (texH - 1)), 0, texH - 1);

        return texture.getPixel(x, y);
    }

    private static float wrap01(float value) {
        // This maps any finite value into [0, 1). For example, -0.25 becomes 0.75. A NaN or
        // infinite input stays NaN, and Math.round then gives 0, so column or row 0 is sampled.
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
        Bounds out = new Bounds();
        Vector3f p = new Vector3f();
        // model and model.meshes must be non-null here, unlike computeModelSize.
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
        return mesh.normals != null && mesh.normals.length >= mesh.vertexCount() * 3;
    }

    /**
     * The length check keeps index * 2 + 1 in range for every vertex index below vertexCount.
     */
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
        int base = vertexIndex * 3;
        out.set(mesh.normals[base], mesh.normals[base + 1], mesh.normals[base + 2]);
        // A zero-length normal becomes +Y so normalize cannot yield NaN. Normals get rotations
        // only, with no scale or translation, because they are directions.
        if (out.lengthSquared() < 1.0e-8f) {
            out.set(0.0f, 1.0f, 0.0f);
        }

        applyUpAxis(out, upAxis);
        out.rotateX((float) Math.toRadians(rotXDeg));
        out.rotateY((float) Math.toRadians(rotYDeg));
        out.rotateZ((float) Math.toRadians(rotZDeg));
        out.normalize();
    }

    /**
     * This must give the same rotations as the matrix overload. BlockRenderPresetConfig Z sits in
     * its own branch but does the same -90° X turn. Z up maps (0,0,1) to (0,1,0); X up maps
     * (1,0,0) to (0,1,0); any other value leaves the vector unchanged.
     */
    private static void applyUpAxis(Vector3f v, Object upAxis) {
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
        Bounds b = new Bounds();
        if (model != null && model.meshes != null) {
            for (FBXMesh mesh : model.meshes) {
                if (mesh == null || mesh.vertices == null) continue;
                // A trailing partial triple is skipped. An empty model gives size 1,1,1, and each
                // flat axis gets at least 0.0001 so the size is never zero.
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

    /**
     * Both windings count as inside, and points exactly on an edge count as inside too.
     */
    private static boolean insideTriangle(float w0, float w1, float w2) {
        return (w0 >= 0.0f && w1 >= 0.0f && w2 >= 0.0f)
            || (w0 <= 0.0f && w1 <= 0.0f && w2 <= 0.0f);
    }

    /**
     * This is the 2D cross product, whose sign tells which side of a->b the point lies on. For
     * example, a(0,0), b(1,0), p(0,1) gives -1.
     */
    private static float edge(float ax, float ay, float bx, float by, float px, float py) {
        return (px - ax) * (by - ay) - (py - ay) * (bx - ax);
    }

    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    private static float clamp01(float v) {
        // Infinities map to 0 as well, not to 1.
        if (!Float.isFinite(v)) return 0.0f;
        if (v < 0.0f) return 0.0f;
        if (v > 1.0f) return 1.0f;
        return v;
    }

    /**
     * A null state returns the texel unchanged. fragPos is used as a vector from the origin to the
     * fragment, and vz falls back to 1 when it is at the origin.
     */
    private static int shadeMmdPixel(int texArgb, Vector3f normal, Vector3f fragPos, MmdMaterialState state) {
        if (state == null) return texArgb;

        float nr = clamp01(((texArgb >>> 16) & 0xFF) / 255.0f);
        float ng = clamp01(((texArgb >>> 8) & 0xFF) / 255.0f);
        float nb = clamp01((texArgb & 0xFF) / 255.0f);
        float na = clamp01(((texArgb >>> 24) & 0xFF) / 255.0f);

        float nx = normal.x;
        float ny = normal.y;
        float nz = normal.z;

        float diffuse = clamp01(nx * LIGHT_DIR.x + ny * LIGHT_DIR.y + nz * LIGHT_DIR.z);
        float toonSample = diffuse;
        if (state.toonTexture != null) {
            // The toon ramp is indexed by N·L along u at mid height, and only its red channel is
            // used.
            int toonArgb = sampleTexture(state.toonTexture, diffuse, 0.5f, false);
            toonSample = clamp01(((toonArgb >>> 16) & 0xFF) / 255.0f);
        }

        float matR = nr;
        float matG = ng;
        float matB = nb;

        float fx = fragPos.x;
        float fy = fragPos.y;
        float fz = fragPos.z;
        float viewLen = (float) Math.sqrt(fx * fx + fy * fy + fz * fz);
        float vx = viewLen > 1.0e-6f ? (-fx / viewLen) : 0.0f;
        float vy = viewLen > 1.0e-6f ? (-fy / viewLen) : 0.0f;
        float vz = viewLen > 1.0e-6f ? (-fz / viewLen) : 1.0f;

        // Mode 1 multiplies and mode 2 adds; other modes are ignored. Added values may exceed 1
        // until the diffuse clamp below.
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
        // Fragments with alpha at or below 0.001 return fully transparent black, skipping
        // lighting.
        if (na <= 0.001f) {
            return 0x00000000;
        }

        float ambientR = clamp01(0.4f * Math.max(0.0f, state.ambientR));
        float ambientG = clamp01(0.4f * Math.max(0.0f, state.ambientG));
        float ambientB = clamp01(0.4f * Math.max(0.0f, state.ambientB));

        float lightR = clamp01(ambientR + toonSample);
        float lightG = clamp01(ambientG + toonSample);
        float lightB = clamp01(ambientB + toonSample);

        // This is the Blinn half vector. If light and view cancel out, the light direction is used
        // instead.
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
        // The exponent is floored at 1 so a zero or negative power cannot flatten the highlight.
        float specTerm = (float) Math.pow(specN, Math.max(1.0f, state.specularPower));
        float specR = Math.max(0.0f, state.specularR) * specTerm;
        float specG = Math.max(0.0f, state.specularG) * specTerm;
        float specB = Math.max(0.0f, state.specularB) * specTerm;

        float outR = clamp01(matR * lightR + specR);
        float outG = clamp01(matG * lightG + specG);
        float outB = clamp01(matB * lightB + specB);

        // Adding 0.5 rounds to the nearest value, so 0.5 becomes 128.
        int ia = clamp((int) (na * 255.0f + 0.5f), 0, 255);
        int ir = clamp((int) (outR * 255.0f + 0.5f), 0, 255);
        int ig = clamp((int) (outG * 255.0f + 0.5f), 0, 255);
        int ib = clamp((int) (outB * 255.0f + 0.5f), 0, 255);
        return (ia << 24) | (ir << 16) | (ig << 8) | ib;
    }

    /**
     * Returns powers of two in descending order up to requestedMax. For example, 10 gives [8, 4,
     * 2, 1], and anything below 1 gives [1].
     */
    private static int[] buildSampleCandidates(int requestedMax) {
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
}
