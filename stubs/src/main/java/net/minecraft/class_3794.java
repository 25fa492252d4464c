package net.minecraft;

/** Stand-in for Minecraft's jigsaw replacement processor under its intermediary name (not the real game). */
public class class_3794 extends class_3491 {
}
