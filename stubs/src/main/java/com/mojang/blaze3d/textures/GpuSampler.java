package com.mojang.blaze3d.textures;

/** Stand-in for Minecraft's GPU sampler (not the real game): its filter mode; samples nothing. */
public record GpuSampler(FilterMode filter) {
}
