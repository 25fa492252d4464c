package net.minecraft;

/** Stand-in for Minecraft's direction under its intermediary name (not the real game): Mojang's Direction implements it. */
public interface class_2350 {
}
