package net.minecraft.client;

/** Stand-in for Minecraft's frame time tracker (not the real game): handed to HUD elements each frame. */
public class DeltaTracker {
}
