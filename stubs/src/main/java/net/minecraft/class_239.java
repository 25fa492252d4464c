package net.minecraft;

/**
 * Stand-in for Minecraft's hit result under its intermediary name (not the real game): Mojang's BlockHitResult extends
 * it; a ray that meets no block gives a plain one.
 */
public class class_239 {
}
