package net.minecraft;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

/** Stand-in for Minecraft's player render state under its intermediary name (not the real game): a Mojang living entity render state. */
public class class_10042 extends LivingEntityRenderState {
}
