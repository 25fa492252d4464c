package net.minecraft;

/** Stand-in for Minecraft's vertex consumer provider under its intermediary name (not the real game): hands out nothing. */
public interface class_4597 {
}
