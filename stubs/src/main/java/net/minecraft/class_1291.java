package net.minecraft;

/** Stand-in for Minecraft's status effect under its intermediary name (not the real game): known by its key; an entity only holds it. */
public final class class_1291 {
    private class_1291() {
    }
}
