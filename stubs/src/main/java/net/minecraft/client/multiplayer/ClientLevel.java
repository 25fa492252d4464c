package net.minecraft.client.multiplayer;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientBlockEntityEvents;
import net.minecraft.class_1937;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Stand-in for Minecraft's client level (not the real game): the client's copy of the world. */
public class ClientLevel extends class_1937 {
    private final ClientChunkCache chunkSource = new ClientChunkCache(this);

    public ClientLevel() {
        super(true);
    }

    public ClientChunkCache getChunkSource() {
        return chunkSource;
    }

    @Override
    protected void blockEntityRemoved(BlockEntity blockEntity) {
        ClientBlockEntityEvents.BLOCK_ENTITY_UNLOAD.listeners().forEach(l -> l.onUnload(blockEntity, this));
    }
}
