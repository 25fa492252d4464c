package net.minecraft;

/** Stand-in for Minecraft's jigsaw structure under its intermediary name (not the real game). */
public class class_5434 {
}
