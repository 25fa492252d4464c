package net.minecraft.client.renderer.entity.state;

/** Stand-in for Minecraft's item entity render state (not the real game): one dropped item's frame snapshot. */
public class ItemEntityRenderState {
}
