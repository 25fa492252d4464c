package net.minecraft;

/** Stand-in for Minecraft's server level accessor under its intermediary name (not the real game). */
public interface class_5425 {
}
