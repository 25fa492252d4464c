package net.minecraft;

/** Stand-in for Minecraft's window event handler under its intermediary name (not the real game). */
public interface class_3678 {
}
