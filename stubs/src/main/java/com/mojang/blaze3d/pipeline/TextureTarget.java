package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.GpuFormat;

/** Stand-in for Minecraft's offscreen texture target (not the real game): a render target of one format. */
public class TextureTarget extends RenderTarget {
    public TextureTarget(String label, int width, int height, boolean useDepth, GpuFormat format) {
        super(label, useDepth);
    }
}
