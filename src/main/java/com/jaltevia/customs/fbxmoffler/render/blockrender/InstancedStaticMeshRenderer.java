/*
 * Draws one preset's meshes once for every instance matrix through ShaderpackCompatMeshRenderer.
 * For each matrix it pushes the pose stack, multiplies in the matrix, renders the meshes with a
 * shared identity skin, the same cache key and a config converted from the block preset, then
 * pops. Cleanup is passed through to the mesh renderer.
 */
package com.jaltevia.customs.fbxmoffler.render.blockrender;

import com.jaltevia.customs.fbxmoffler.preset.ModelPresetConfig;
import com.jaltevia.customs.fbxmoffler.preset.blockrender.ActiveBlockRenderPreset;
import com.jaltevia.customs.fbxmoffler.preset.blockrender.BlockRenderPresetConfig;
import com.jaltevia.customs.fbxmoffler.render.ShaderpackCompatMeshRenderer;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;

import org.joml.Matrix4f;

public final class InstancedStaticMeshRenderer {

    /**
     * This one-element identity array is shared and passed as the skin on every draw, so the skin
     * adds no transform.
     */
    private static final Matrix4f[] IDENTITY_SKIN = new Matrix4f[] { new Matrix4f() };

    private final ShaderpackCompatMeshRenderer meshRenderer;

    public InstancedStaticMeshRenderer() {
        this.meshRenderer = new ShaderpackCompatMeshRenderer();
    }

    public void renderPresetInstances(
            ActiveBlockRenderPreset preset,
            List<Matrix4f> instanceModels,
            int light,
            PoseStack poseStack,
            SubmitNodeCollector collector) {
        if (preset == null || preset.model() == null || preset.model().meshes == null) {
            return;
        }
        // The guards make a call with nothing to draw, or nowhere to draw it, a no-op. A null
        // entry inside the list is still drawn, at the caller's current pose.
        if (instanceModels == null || instanceModels.isEmpty() || poseStack == null || collector == null) {
            return;
        }

        // The config is converted once per call, not once per instance, and every instance of the
        // preset uses the same prefixed cache key.
        ModelPresetConfig config = convertConfig(preset.config());
        String cacheKey = "blockrender:" + preset.id();
        for (Matrix4f instanceModel : instanceModels) {
            // Push and pop keep each instance matrix confined to its own draw and leave the
            // caller's pose stack unchanged afterwards.
            poseStack.pushPose();
            if (instanceModel != null) {
                poseStack.mulPose(instanceModel);
            }
            meshRenderer.render(
                    poseStack,
                    collector,
                    light,
                    0,
                    cacheKey,
                    preset.model().meshes,
                    IDENTITY_SKIN,
                    config,
                    preset.folder());
            poseStack.popPose();
        }
    }

    public void evictPreset(String presetId) {
        // No per-preset state is held here; nothing to evict.
    }

    public void cleanup() {
        meshRenderer.cleanup();
    }

    /**
     * Copies only the model file, texture file and texture overrides; the remaining fields keep
     * ModelPresetConfig defaults, and a null source yields a config made entirely of defaults.
     */
    private static ModelPresetConfig convertConfig(BlockRenderPresetConfig source) {
        ModelPresetConfig config = new ModelPresetConfig();
        if (source == null) {
            return config;
        }

        config.modelFile = source.modelFile;
        config.textureFile = source.textureFile;
        // Null overrides become an empty map; otherwise the overrides are copied into a new map,
        // so later changes to the source map do not reach this config.
        config.textureOverrides = source.textureOverrides == null
                ? new LinkedHashMap<>()
                : new LinkedHashMap<>(source.textureOverrides);
        return config;
    }
}
