package net.minecraft.client.multiplayer;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

/** Stand-in for Minecraft's client chunk cache (not the real game): every chunk of the flat world is loaded. */
public class ClientChunkCache {
    private final ClientLevel level;

    public ClientChunkCache(ClientLevel level) {
        this.level = level;
    }

    public LevelChunk getChunkNow(int x, int z) {
        return new LevelChunk(level, new ChunkPos(x, z));
    }
}
