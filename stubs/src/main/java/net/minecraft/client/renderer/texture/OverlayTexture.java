package net.minecraft.client.renderer.texture;

import net.minecraft.class_4608;

/** Stand-in for Minecraft's overlay texture (not the real game): the packed overlay coordinate for "no overlay". */
public final class OverlayTexture extends class_4608 {
    public static final int NO_OVERLAY = 0;

    private OverlayTexture() {
    }
}
