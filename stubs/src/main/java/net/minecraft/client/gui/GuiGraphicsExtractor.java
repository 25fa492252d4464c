package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

import org.joml.Matrix3x2fStack;

import net.minecraft.class_332;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Stand-in for Minecraft's GUI draw collector (not the real game): a plain stand-in that draws nothing and records the
 * text drawn, so the host can print what the screen shows.
 */
public class GuiGraphicsExtractor extends class_332 {
    private final List<String> texts = new ArrayList<>();
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);

    public Matrix3x2fStack pose() {
        return pose;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
    }

    public void outline(int x, int y, int width, int height, int color) {
    }

    public void horizontalLine(int x1, int x2, int y, int color) {
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
    }

    public void disableScissor() {
    }

    public void blit(Identifier texture, int x1, int y1, int x2, int y2, float u0, float u1, float v0, float v1) {
    }

    public void blit(GpuTextureView texture, GpuSampler sampler, int x1, int y1, int x2, int y2, float u0, float u1,
        float v0, float v1) {
    }

    public void text(Font font, String text, int x, int y, int color) {
        texts.add(text);
    }

    public void text(Font font, Component text, int x, int y, int color) {
        texts.add(text.getString());
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        texts.add(text.getString());
    }

    public void centeredText(Font font, String text, int x, int y, int color) {
        texts.add(text);
    }

    /** Host side: the text drawn so far, in order. */
    public List<String> texts() {
        return texts;
    }
}
