package net.minecraft;

/** Stand-in for Minecraft's player renderer under its intermediary name (not the real game): draws nothing. */
public class class_922 {
}
