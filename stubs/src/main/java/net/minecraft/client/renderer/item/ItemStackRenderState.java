package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;

/** Stand-in for Minecraft's item stack render state (not the real game): this host has no item models, so it submits nothing. */
public class ItemStackRenderState {
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int packedLight, int packedOverlay, int seed) {
    }
}
