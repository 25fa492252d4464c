/*
 * Keeps the call surface of a GPU injection path while doing no work. Every query and enqueue
 * method returns false, and the draw and cleanup methods return at once. The two volatile flags
 * can be set from any thread, but no method here reads them.
 */
package com.jaltevia.customs.fbxmoffler.render;

import java.nio.ByteBuffer;

import net.minecraft.client.renderer.rendertype.RenderType;

/**
 * No-op compat-layer GPU injection: every entry point reports that it is unavailable.
 */
public final class CompatLayerGpuInjection {
    public static volatile boolean ENABLED = false;
    public static volatile boolean LOG_RUNTIME = false;

    private CompatLayerGpuInjection() {}

    public static boolean canUse(BufferBuilderBulkWriter writer, RenderType layer) {
        return false;
    }

    public static boolean enqueueForWriter(BufferBuilderBulkWriter writer, RenderType layer, ByteBuffer packed, int sourceStride, int vertexCount) {
        return false;
    }

    public static boolean enqueueFromGpuVbo(BufferBuilderBulkWriter writer, RenderType layer, int sourceVbo, int sourceStride, int vertexCount) {
        return false;
    }

    public static void drawQueued(Object writerKey, RenderType layer) {}

    public static void drawAllQueued(Object writerKey) {}

    /**
     * Always false, so a layer trigger is never reported as consumed.
     */
    public static boolean consumeLayerTrigger(RenderType layer) {
        return false;
    }

    public static void cleanup() {}
}
