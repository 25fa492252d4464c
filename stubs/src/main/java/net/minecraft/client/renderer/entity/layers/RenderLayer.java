package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;

/** Stand-in for Minecraft's entity render layer (not the real game): extra geometry submitted after the model. */
public abstract class RenderLayer<S, M extends EntityModel<? super S>> {
    protected RenderLayer(RenderLayerParent<S, M> parent) {
    }

    public abstract void submit(PoseStack poseStack, SubmitNodeCollector collector, int packedLight, S state,
                                float yRot, float xRot);
}
