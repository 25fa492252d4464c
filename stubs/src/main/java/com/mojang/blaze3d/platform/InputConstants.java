package com.mojang.blaze3d.platform;

/** Stand-in for Minecraft's input constants (not the real game): GLFW key codes. */
public final class InputConstants {
    public static final int KEY_K = 75;
    public static final int KEY_F8 = 297;
    public static final int KEY_KP_1 = 321;
    public static final Key UNKNOWN = new Key(-1);

    private InputConstants() {
    }

    public enum Type {
        KEYSYM,
        SCANCODE,
        MOUSE
    }

    public record Key(int getValue) {
    }
}
