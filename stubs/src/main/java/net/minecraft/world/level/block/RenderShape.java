package net.minecraft.world.level.block;

/** Stand-in for Minecraft's block render shape (not the real game). */
public enum RenderShape {
    INVISIBLE,
    MODEL
}
