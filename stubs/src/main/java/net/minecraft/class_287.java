package net.minecraft;

/** Stand-in for Minecraft's buffer builder under its intermediary name (not the real game): Mojang's BufferBuilder extends it. */
public abstract class class_287 {
}
