package com.mojang.blaze3d.systems;

import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;

import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import org.joml.Vector4f;

/** Stand-in for Minecraft's GPU command encoder (not the real game): passes and clears that draw nothing. */
public class CommandEncoder {
    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView color, Optional<Vector4f> clearColor,
                                       GpuTextureView depth, OptionalDouble clearDepth) {
        return new RenderPass();
    }

    public void clearColorAndDepthTextures(GpuTexture color, Vector4f clearColor, GpuTexture depth, double clearDepth) {
    }
}
