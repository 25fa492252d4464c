package net.minecraft;

/** Stand-in for Minecraft's random source under its intermediary name (not the real game). */
public interface class_5819 {
}
