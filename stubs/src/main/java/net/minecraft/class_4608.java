package net.minecraft;

import net.minecraft.client.renderer.texture.OverlayTexture;

/** Stand-in for Minecraft's overlay texture under its intermediary name (not the real game): Mojang's OverlayTexture extends it. */
public abstract class class_4608 {
    public static final int field_21444 = OverlayTexture.NO_OVERLAY;
}
