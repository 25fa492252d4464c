package net.minecraft;

/** Stand-in for Minecraft's item entity renderer under its intermediary name (not the real game): draws nothing. */
public class class_916 {
}
