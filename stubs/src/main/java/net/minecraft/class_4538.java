package net.minecraft;

/** Stand-in for Minecraft's level reader under its intermediary name (not the real game). */
public interface class_4538 {
}
