package net.minecraft.client.renderer.feature;

/** Stand-in for Minecraft's model feature renderer (not the real game): only its crumbling overlay type. */
public class ModelFeatureRenderer {
    /** The breaking overlay of a block being mined; this host mines nothing. */
    public static final class CrumblingOverlay {
    }
}
