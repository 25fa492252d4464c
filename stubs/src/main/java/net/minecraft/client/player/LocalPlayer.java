package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.class_742;
import net.minecraft.client.multiplayer.ClientLevel;

/** Stand-in for Minecraft's local player (not the real game): the player this client plays as. */
public class LocalPlayer extends class_742 {
    public LocalPlayer(ClientLevel level, UUID uuid) {
        super(level, uuid);
    }
}
