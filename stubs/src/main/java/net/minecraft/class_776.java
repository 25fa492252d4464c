package net.minecraft;

/** Stand-in for Minecraft's block render dispatcher under its intermediary name (not the real game): draws nothing. */
public class class_776 {
}
