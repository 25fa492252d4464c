package net.minecraft;

/** Stand-in for Minecraft's monitor tracker under its intermediary name (not the real game). */
public interface class_323 {
}
