package com.mojang.blaze3d.systems;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

/**
 * Stand-in for Minecraft's render system (not the real game). The render thread is the thread that made the
 * window's GL context current; without one there is no render thread and no device, and fenced tasks wait.
 */
public final class RenderSystem {
    public static GpuTextureView outputColorTextureOverride;
    public static GpuTextureView outputDepthTextureOverride;

    private static final Queue<Runnable> FENCED_TASKS = new ConcurrentLinkedQueue<>();
    private static final Matrix4fStack MODEL_VIEW = new Matrix4fStack(16);
    private static final SamplerCache SAMPLERS = new SamplerCache();
    private static Thread renderThread;
    private static GpuDevice device;
    private static Matrix4f projection = new Matrix4f();
    private static Matrix4f savedProjection = projection;

    private RenderSystem() {
    }

    /** Host side: the calling thread, whose GL context is current, becomes the render thread with its device. */
    public static void initRenderThread() {
        renderThread = Thread.currentThread();
        device = new GpuDevice();
    }

    public static boolean isOnRenderThread() {
        return Thread.currentThread() == renderThread;
    }

    public static void assertOnRenderThread() {
        if (!isOnRenderThread()) {
            throw new IllegalStateException("Rendersystem called from wrong thread");
        }
    }

    public static GpuDevice getDevice() {
        if (device == null) {
            throw new IllegalStateException("Can't getDevice() before it was initialized");
        }
        return device;
    }

    public static GpuDevice tryGetDevice() {
        return device;
    }

    public static String getBackendDescription() {
        return device == null ? "none" : device.getDeviceInfo().backendName();
    }

    /** Runs on the render thread at the next frame. */
    public static void queueFencedTask(Runnable task) {
        FENCED_TASKS.add(task);
    }

    /** Host side: runs the queued fenced tasks; call on the render thread. */
    public static void executePendingTasks() {
        Runnable task;
        while ((task = FENCED_TASKS.poll()) != null) {
            task.run();
        }
    }

    public static Matrix4fStack getModelViewStack() {
        return MODEL_VIEW;
    }

    public static Matrix4f getModelViewMatrixCopy() {
        return new Matrix4f(MODEL_VIEW);
    }

    public static void setProjectionMatrix(Matrix4f matrix, ProjectionType type) {
        projection = new Matrix4f(matrix);
    }

    public static void backupProjectionMatrix() {
        savedProjection = projection;
    }

    public static void restoreProjectionMatrix() {
        projection = savedProjection;
    }

    public static SamplerCache getSamplerCache() {
        return SAMPLERS;
    }

    /** The samplers by address mode and filter. */
    public static final class SamplerCache {
        public GpuSampler getClampToEdge(FilterMode filter) {
            return new GpuSampler(filter);
        }
    }
}
