package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/**
 * Stand-in for Minecraft's GUI draw collector (not the real game): a plain stand-in that draws nothing and records the
 * text drawn, so the host can print what the screen shows.
 */
public class GuiGraphicsExtractor {
    private final List<String> texts = new ArrayList<>();

    public void fill(int x1, int y1, int x2, int y2, int color) {
    }

    public void outline(int x, int y, int width, int height, int color) {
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
