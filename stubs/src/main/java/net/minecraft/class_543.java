package net.minecraft;

/** Stand-in for Minecraft's window settings under its intermediary name (not the real game). */
public interface class_543 {
}
