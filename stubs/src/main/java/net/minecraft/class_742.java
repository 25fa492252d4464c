package net.minecraft;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;

/**
 * Stand-in for Minecraft's client-side player under its intermediary name (not the real game): a Mojang
 * AbstractClientPlayer, which the local player extends.
 */
public abstract class class_742 extends AbstractClientPlayer {
    protected class_742(ClientLevel level, UUID uuid) {
        super(level, uuid);
    }
}
