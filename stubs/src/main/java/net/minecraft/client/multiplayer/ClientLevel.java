package net.minecraft.client.multiplayer;

import net.minecraft.class_1937;

/** Stand-in for Minecraft's client level (not the real game): the client's copy of the world. */
public class ClientLevel extends class_1937 {
    private final ClientChunkCache chunkSource = new ClientChunkCache(this);

    public ClientLevel() {
        super(true);
    }

    public ClientChunkCache getChunkSource() {
        return chunkSource;
    }
}
