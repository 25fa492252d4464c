package com.mojang.blaze3d.systems;

/** Stand-in for Minecraft's render pass (not the real game): open between creation and close; draws nothing. */
public class RenderPass implements AutoCloseable {
    @Override
    public void close() {
    }
}
