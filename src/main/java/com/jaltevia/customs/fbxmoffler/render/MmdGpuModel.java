/*
 * Holds one dynamic GPU mesh per frame mesh, built by upload() and refreshed in place by update()
 * with each new frame's meshes, matched by index, until delete() releases them on the render
 * thread.
 */
package com.jaltevia.customs.fbxmoffler.render;

import com.jaltevia.customs.fbxmoffler.core.FBXMesh;
import com.mojang.blaze3d.systems.RenderSystem;

/**
 * Modelo MMD com uma malha dinâmica por parte, atualizada a cada frame.
 */
public final class MmdGpuModel {

    public final GpuMesh[] meshes;

    private MmdGpuModel(GpuMesh[] meshes) {
        this.meshes = meshes;
    }

    public static MmdGpuModel upload(FBXMesh[] frameMeshes) {
        RenderSystem.assertOnRenderThread();
        // A null array yields a model with no meshes.
        GpuMesh[] out = new GpuMesh[frameMeshes == null ? 0 : frameMeshes.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = new GpuMesh();
            out[i].uploadDynamic(frameMeshes[i]);
        }
        return new MmdGpuModel(out);
    }

    public void update(FBXMesh[] frameMeshes) {
        if (frameMeshes == null) return;
        // Pairs by index up to the shorter array; extra entries on either side are ignored.
        for (int i = 0; i < meshes.length && i < frameMeshes.length; i++) {
            meshes[i].updateDynamic(frameMeshes[i]);
        }
    }

    public void delete() {
        RenderSystem.assertOnRenderThread();
        for (GpuMesh m : meshes) {
            // Null entries are skipped.
            if (m != null) m.delete();
        }
    }
}
