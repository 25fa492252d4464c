package net.minecraft.world.level;

/** Stand-in for Minecraft's item-like marker (not the real game). */
public interface ItemLike {
}
