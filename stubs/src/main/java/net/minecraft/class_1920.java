package net.minecraft;

import net.minecraft.world.level.BlockGetter;

/** Stand-in for Minecraft's block-and-tint reader under its intermediary name (not the real game): a world's blocks as drawn. */
public interface class_1920 extends BlockGetter {
}
