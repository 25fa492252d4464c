package com.mojang.blaze3d.platform;

import com.mojang.blaze3d.systems.RenderSystem;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import net.minecraft.class_1041;

/** Stand-in for Minecraft's window (not the real game): its size in pixels, the GUI scale and its GLFW window. */
public class Window extends class_1041 {
    private final int width;
    private final int height;
    private final int guiScale;
    private long handle;

    public Window(int width, int height, int guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getGuiScale() {
        return guiScale;
    }

    public int getGuiScaledWidth() {
        return width / guiScale;
    }

    public int getGuiScaledHeight() {
        return height / guiScale;
    }

    /** The GLFW window, 0 when there is none. */
    public long handle() {
        return handle;
    }

    /**
     * Host side: opens the GLFW window with an OpenGL core context (3.2 or later, forward compatible), hidden, makes
     * its context current and this thread the render thread. False, with no window, when there is no X display.
     */
    public boolean createGlContext() {
        if (System.getenv("DISPLAY") == null || !GLFW.glfwInit()) {
            return false;
        }
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 2);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        handle = GLFW.glfwCreateWindow(width, height, "Minecraft", 0L, 0L);
        if (handle == 0L) {
            return false;
        }
        GLFW.glfwMakeContextCurrent(handle);
        GL.createCapabilities();
        RenderSystem.initRenderThread();
        return true;
    }
}
