/*
 * destroyBuffers only drops the references, whereas Minecraft's render target closes the GPU
 * textures it owns.
 */
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

/** Stand-in for Minecraft's render target (not the real game): a color and an optional depth texture, no pixels. */
public class RenderTarget {
    public final boolean useDepth;
    protected GpuTexture colorTexture;
    protected GpuTexture depthTexture;
    protected GpuTextureView colorTextureView;
    protected GpuTextureView depthTextureView;

    public RenderTarget(String label, boolean useDepth) {
        this.useDepth = useDepth;
        colorTexture = new GpuTexture(label + " / Color");
        colorTextureView = new GpuTextureView(colorTexture);
        if (useDepth) {
            depthTexture = new GpuTexture(label + " / Depth");
            depthTextureView = new GpuTextureView(depthTexture);
        }
    }

    public GpuTexture getColorTexture() {
        return colorTexture;
    }

    public GpuTexture getDepthTexture() {
        return depthTexture;
    }

    public GpuTextureView getColorTextureView() {
        return colorTextureView;
    }

    public GpuTextureView getDepthTextureView() {
        return depthTextureView;
    }

    public void destroyBuffers() {
        colorTexture = null;
        depthTexture = null;
        colorTextureView = null;
        depthTextureView = null;
    }
}
