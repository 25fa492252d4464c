package com.mojang.blaze3d.textures;

/** Stand-in for Minecraft's GPU texture view (not the real game): a view of one texture. */
public record GpuTextureView(GpuTexture texture) {
}
