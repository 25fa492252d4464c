package net.minecraft.network.protocol.game;

/** Stand-in for Minecraft's client-side game packet listener (not the real game). */
public interface ClientGamePacketListener {
}
