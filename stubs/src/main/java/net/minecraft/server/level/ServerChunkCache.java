package net.minecraft.server.level;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;

/** Stand-in for Minecraft's server chunk cache (not the real game): passes changed blocks on to the clients. */
public class ServerChunkCache {
    private Consumer<BlockPos> clientSync = pos -> {
    };

    public void blockChanged(BlockPos pos) {
        clientSync.accept(pos);
    }

    /** Host side: what sends a changed block to the clients. */
    public void setClientSync(Consumer<BlockPos> clientSync) {
        this.clientSync = clientSync;
    }
}
