package com.mojang.blaze3d.textures;

/** Stand-in for Minecraft's GPU texture (not the real game): a labelled texture with no pixels. */
public class GpuTexture {
    private final String label;

    public GpuTexture(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
