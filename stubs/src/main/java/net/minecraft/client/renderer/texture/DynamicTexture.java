package net.minecraft.client.renderer.texture;

import java.util.function.Supplier;

import com.mojang.blaze3d.platform.NativeImage;

/** Stand-in for Minecraft's dynamic texture (not the real game): a labelled texture that owns its image. */
public class DynamicTexture {
    private final Supplier<String> label;
    private final NativeImage pixels;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.label = label;
        this.pixels = pixels;
    }

    public void close() {
        pixels.close();
    }
}
