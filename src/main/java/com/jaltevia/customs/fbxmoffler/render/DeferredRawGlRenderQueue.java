/*
 * Lets code on any thread submit GL draw callbacks and replays them later on the calling thread
 * inside one render pass on the main framebuffer. The queue is concurrent, so submitting needs no
 * lock while executeSolidPass drains it. A thread-local flag makes a nested call from inside a
 * draw return at once instead of opening a second pass. When no renderer or colour target exists,
 * the queued draws are discarded rather than kept for a later frame.
 */
package com.jaltevia.customs.fbxmoffler.render;

import com.jaltevia.customs.fbxmoffler.FBXMoffler;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.Optional;
import java.util.OptionalDouble;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.Minecraft;

public final class DeferredRawGlRenderQueue {
    private static final Queue<Runnable> PENDING_DRAWS = new ConcurrentLinkedQueue<>();
    private static final ThreadLocal<Boolean> EXECUTING = ThreadLocal.withInitial(() -> false);

    private DeferredRawGlRenderQueue() {}

    public static boolean isExecuting() {
        return EXECUTING.get();
    }

    public static void submit(Runnable draw) {
        // Null draws are dropped here, so the drain loop never has to check for them.
        if (draw != null) {
            PENDING_DRAWS.add(draw);
        }
    }

    public static void executeSolidPass() {
        if (isExecuting()) {
            return;
        }

        EXECUTING.set(true);
        try {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft == null || minecraft.gameRenderer == null) {
                PENDING_DRAWS.clear();
                return;
            }

            RenderTarget target = minecraft.gameRenderer.mainRenderTarget();
            GpuTextureView colorTarget = RenderSystem.outputColorTextureOverride != null
                ? RenderSystem.outputColorTextureOverride
                : target.getColorTextureView();
            // Depth is attached only when the main target has a depth buffer, with the override
            // taking precedence. On a target without depth the pass runs without a depth
            // attachment.
            GpuTextureView depthTarget = target.useDepth
                ? (RenderSystem.outputDepthTextureOverride != null
                    ? RenderSystem.outputDepthTextureOverride
                    : target.getDepthTextureView())
                : null;

            if (colorTarget == null) {
                PENDING_DRAWS.clear();
                return;
            }

            // Both empty optionals mean the pass clears neither colour nor depth, so the draws
            // land on top of what the frame already holds.
            try (RenderPass ignored = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                () -> "FBXMoffler raw OpenGL models",
                colorTarget,
                Optional.empty(),
                depthTarget,
                OptionalDouble.empty()
            )) {
                Runnable draw;
                // Polling until the queue is empty also runs draws submitted while the loop is
                // running. A failing draw is logged and the remaining draws still run.
                while ((draw = PENDING_DRAWS.poll()) != null) {
                    try {
                        draw.run();
                    } catch (Throwable t) {
                        FBXMoffler.LOGGER.error("[FBXMoffler] Deferred raw OpenGL draw failed", t);
                    }
                }
            }
        } finally {
            EXECUTING.set(false);
        }
    }

    public static void clear() {
        PENDING_DRAWS.clear();
    }
}
