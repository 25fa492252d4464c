package net.minecraft.client.multiplayer;

/** Stand-in for Minecraft's client connection handler (not the real game); the mod only receives it. */
public class ClientPacketListener {
}
