package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Stand-in for Fabric API's client block entity events (not the real API); the client level fires them. */
public final class ClientBlockEntityEvents {
    public static final Event<Unload> BLOCK_ENTITY_UNLOAD = new Event<>();

    private ClientBlockEntityEvents() {
    }

    @FunctionalInterface
    public interface Unload {
        void onUnload(BlockEntity blockEntity, ClientLevel level);
    }
}
