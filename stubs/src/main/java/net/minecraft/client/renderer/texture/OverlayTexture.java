package net.minecraft.client.renderer.texture;

/** Stand-in for Minecraft's overlay texture (not the real game): the packed overlay coordinate for "no overlay". */
public final class OverlayTexture {
    public static final int NO_OVERLAY = 0;

    private OverlayTexture() {
    }
}
