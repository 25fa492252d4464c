package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.LivingEntity;

/** Stand-in for Minecraft's living entity renderer (not the real game): a model and its layers. */
public abstract class LivingEntityRenderer<T extends LivingEntity, S extends LivingEntityRenderState, M extends EntityModel<? super S>>
    implements RenderLayerParent<S, M> {
    protected final List<RenderLayer<S, M>> layers = new ArrayList<>();

    /**
     * Ignores all three arguments, unlike Minecraft, which keeps the model and the shadow radius.
     */
    protected LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
    }

    protected final boolean addLayer(RenderLayer<S, M> layer) {
        return layers.add(layer);
    }
}
