package net.minecraft;

/** Stand-in for Minecraft's point-of-interest type under its intermediary name (not the real game): known by its key. */
public final class class_4158 {
    private class_4158() {
    }
}
