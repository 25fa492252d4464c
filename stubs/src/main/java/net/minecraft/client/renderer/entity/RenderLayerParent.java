package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.EntityModel;

/** Stand-in for Minecraft's render layer parent (not the real game): the renderer a layer belongs to. */
public interface RenderLayerParent<S, M extends EntityModel<? super S>> {
}
