/*
 * Calls LWJGL on every call; unlike Minecraft's manager, which caches GL state and skips unchanged
 * settings, it keeps no state.
 */
package com.mojang.blaze3d.opengl;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/** Stand-in for Minecraft's GL state manager (not the real game): each call goes straight to LWJGL's OpenGL. */
public final class GlStateManager {
    private GlStateManager() {
    }

    public static void _glUseProgram(int program) {
        GL20.glUseProgram(program);
    }

    public static void _activeTexture(int texture) {
        GL13.glActiveTexture(texture);
    }

    public static void _bindTexture(int texture) {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
    }

    /** Bits 1, 2, 4, 8: red, green, blue, alpha. */
    public static void _colorMask(int mask) {
        GL11.glColorMask((mask & 1) != 0, (mask & 2) != 0, (mask & 4) != 0, (mask & 8) != 0);
    }

    public static void _depthMask(boolean flag) {
        GL11.glDepthMask(flag);
    }

    public static void _enableBlend(int drawBuffer) {
        GL30.glEnablei(GL11.GL_BLEND, drawBuffer);
    }

    public static void _disableBlend(int drawBuffer) {
        GL30.glDisablei(GL11.GL_BLEND, drawBuffer);
    }

    public static void _enableCull() {
        GL11.glEnable(GL11.GL_CULL_FACE);
    }

    public static void _disableCull() {
        GL11.glDisable(GL11.GL_CULL_FACE);
    }

    public static void _enableDepthTest() {
        GL11.glEnable(GL11.GL_DEPTH_TEST);
    }

    public static void _disableDepthTest() {
        GL11.glDisable(GL11.GL_DEPTH_TEST);
    }

    public static void _pixelStore(int name, int value) {
        GL11.glPixelStorei(name, value);
    }
}
