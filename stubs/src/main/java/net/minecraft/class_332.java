package net.minecraft;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

/**
 * Stand-in for Minecraft's GUI draw context under its intermediary name (not the real game): Mojang's
 * GuiGraphicsExtractor extends it, so a HUD's draw context is one; each method draws with its Mojang twin.
 */
public abstract class class_332 {
    public abstract void fill(int x1, int y1, int x2, int y2, int color);

    public abstract void outline(int x, int y, int width, int height, int color);

    public abstract void text(Font font, Component text, int x, int y, int color);

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        fill(x1, y1, x2, y2, color);
    }

    public void method_49601(int x, int y, int width, int height, int color) {
        outline(x, y, width, height, color);
    }

    public void method_27535(class_327 font, Component text, int x, int y, int color) {
        text(font, text, x, y, color);
    }
}
