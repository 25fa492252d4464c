package com.mojang.blaze3d.opengl;

import com.mojang.blaze3d.textures.GpuTexture;

/**
 * Stand-in for Minecraft's OpenGL texture (not the real game): a GPU texture with a GL name. This host's render
 * targets hold plain {@link GpuTexture}s, so code that needs a GL texture takes its other path.
 */
public class GlTexture extends GpuTexture {
    private final int glId;

    public GlTexture(String label, int glId) {
        super(label);
        this.glId = glId;
    }

    public int glId() {
        return glId;
    }
}
