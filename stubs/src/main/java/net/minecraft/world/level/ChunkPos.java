package net.minecraft.world.level;

/** Stand-in for Minecraft's chunk position (not the real game): the column of 16x16 blocks at chunk x, z. */
public record ChunkPos(int x, int z) {
}
