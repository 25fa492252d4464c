package net.minecraft.client.renderer.feature;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.Tesselator;

import net.minecraft.client.renderer.SubmitNodeStorage;

/**
 * Stand-in for Minecraft's feature render dispatcher (not the real game): has each submit write its vertices into a
 * buffer of its render type's format, then drops them; nothing is drawn.
 */
public class FeatureRenderDispatcher {
    public void renderAllFeatures(SubmitNodeStorage storage) {
        for (SubmitNodeStorage.CustomGeometry submit : storage.customGeometry()) {
            BufferBuilder builder = Tesselator.getInstance().begin(submit.renderType().mode(), submit.renderType().format());
            submit.renderer().render(submit.pose(), builder);
            builder.build();
        }
        storage.clear();
    }
}
