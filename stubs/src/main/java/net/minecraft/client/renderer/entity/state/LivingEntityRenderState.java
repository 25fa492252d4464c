package net.minecraft.client.renderer.entity.state;

/** Stand-in for Minecraft's living entity render state (not the real game): one living entity's frame snapshot. */
public class LivingEntityRenderState {
}
