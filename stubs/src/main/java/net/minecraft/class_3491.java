package net.minecraft;

/** Stand-in for Minecraft's structure processor under its intermediary name (not the real game). */
public abstract class class_3491 {
}
