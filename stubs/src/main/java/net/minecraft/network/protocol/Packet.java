package net.minecraft.network.protocol;

/** Stand-in for Minecraft's packet (not the real game): a packet for a listener of type T. */
public interface Packet<T> {
}
