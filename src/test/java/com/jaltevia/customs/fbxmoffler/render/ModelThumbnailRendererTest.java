/*
 * Renders thumbnails of tiny in-memory models and checks image size and pixel alpha. A framed quad
 * leaves the corner clear and fills the centre. An empty model yields a fully clear image no
 * smaller than eight pixels.
 */
package com.jaltevia.customs.fbxmoffler.render;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.Map;

import com.jaltevia.customs.fbxmoffler.core.Bone;
import com.jaltevia.customs.fbxmoffler.core.FBXMesh;
import com.jaltevia.customs.fbxmoffler.core.FBXModel;
import com.mojang.blaze3d.platform.NativeImage;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Without a render thread (no GL context in this JVM) thumbnails come from the renderer's own CPU rasterizer. */
class ModelThumbnailRendererTest {
    @TempDir
    Path preset;

    private static FBXModel model(FBXMesh... meshes) {
        return new FBXModel("m", meshes, new Bone[0], Map.of(), new Matrix4f());
    }

    @Test
    void theCpuRasterizerFramesTheModelOnATransparentBackground() {
        // A quad spanning x -1..1 and y 0..2 in the z=0 plane, facing +Z, drawn as two triangles.
        // The other arrays give each of its four vertices two UV floats and four bone slots.
        FBXMesh quad = new FBXMesh("quad", 0, new float[]{-1, 0, 0, 1, 0, 0, 1, 2, 0, -1, 2, 0},
            new float[]{0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1}, new float[8], new int[16], new float[16],
            new int[]{0, 1, 2, 0, 2, 3});

        NativeImage image = ModelThumbnailRenderer.renderForPlayerPreset(model(quad), null, preset, 64, 64);

        assertEquals(64, image.getWidth());
        // The top byte of a pixel is its alpha, so zero here means the corner is empty.
        assertEquals(0, image.getPixel(0, 0) >>> 24);
        assertEquals(255, image.getPixel(32, 32) >>> 24);
    }

    @Test
    void aModelWithoutMeshesGivesATransparentImageOfAtLeastEightPixels() {
        NativeImage image = ModelThumbnailRenderer.renderForPlayerPreset(model(), null, preset, 4, 4);

        // Asked for 4x4, the renderer raises both sides to 8.
        assertEquals(8, image.getWidth());
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                assertEquals(0, image.getPixel(x, y));
            }
        }
    }
}
