package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

/** Stand-in for Minecraft's font (not the real game): every glyph 6 pixels wide, lines 9 high. */
public class Font {
    public static final int GLYPH_WIDTH = 6;
    public final int lineHeight = 9;

    public int width(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * GLYPH_WIDTH;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        int chars = Math.max(0, maxWidth / GLYPH_WIDTH);
        return text.length() <= chars ? text : text.substring(0, chars);
    }
}
