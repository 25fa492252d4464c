package net.minecraft;

import net.minecraft.client.gui.Font;

/** Stand-in for Minecraft's text renderer under its intermediary name (not the real game): a Mojang Font. */
public class class_327 extends Font {
    public int method_1727(String text) {
        return width(text);
    }
}
