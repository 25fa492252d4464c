package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;

/**
 * Stand-in for Minecraft's server-side player (not the real game). Payloads sent to it are kept, and handed to the
 * client that plays as it when one is connected.
 */
public class ServerPlayer extends Player {
    private final List<CustomPacketPayload> received = new ArrayList<>();
    private Consumer<CustomPacketPayload> client = payload -> {
    };

    public ServerPlayer(ServerLevel level, UUID uuid) {
        super(level, uuid);
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) level;
    }

    /** Host side: a payload the server sent to this player's connection. */
    public void connectionReceive(CustomPacketPayload payload) {
        received.add(payload);
        client.accept(payload);
    }

    /** Host side: the payloads this player's connection has received. */
    public List<CustomPacketPayload> received() {
        return received;
    }

    /** Host side: the client that plays as this player. */
    public void setClient(Consumer<CustomPacketPayload> client) {
        this.client = client;
    }
}
