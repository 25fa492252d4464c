package net.fabricmc.fabric.api.networking.v1;

/** Stand-in for Fabric API's packet sender handle (not the real API); the mod only receives it. */
public interface PacketSender {
}
