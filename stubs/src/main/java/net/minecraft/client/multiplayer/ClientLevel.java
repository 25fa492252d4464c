package net.minecraft.client.multiplayer;

import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's client level (not the real game): the client's copy of the world. */
public class ClientLevel extends Level {
    public ClientLevel() {
        super(true);
    }
}
