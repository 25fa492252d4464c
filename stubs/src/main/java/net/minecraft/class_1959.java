package net.minecraft;

/** Stand-in for Minecraft's biome under its intermediary name (not the real game): known by its key. */
public final class class_1959 {
    private class_1959() {
    }
}
