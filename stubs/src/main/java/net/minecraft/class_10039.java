package net.minecraft;

import net.minecraft.client.renderer.entity.state.ItemEntityRenderState;

/** Stand-in for Minecraft's item entity render state under its intermediary name (not the real game): a Mojang one. */
public class class_10039 extends ItemEntityRenderState {
}
