package net.fabricmc.fabric.api.client.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * Stand-in for Fabric API's client networking (not the real API). A payload sent by the client is encoded and decoded
 * with its serverbound codec and handed to the server receiver with the player this client plays as.
 */
public final class ClientPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();
    private static ServerPlayer serverSide;

    private ClientPlayNetworking() {
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                                 PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    public static void send(CustomPacketPayload payload) {
        if (serverSide == null) {
            throw new IllegalStateException("Cannot send a payload while not connected to a server");
        }
        ServerPlayNetworking.receive(serverSide, PayloadTypeRegistry.transferServerbound(payload));
    }

    /** Host side: connects this client to the server as the given player (null disconnects). */
    public static void connect(ServerPlayer player) {
        serverSide = player;
    }

    /** Host side: hands a payload that arrived from the server to its receiver. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void receive(T payload) {
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.type().id());
        Minecraft client = Minecraft.getInstance();
        if (handler != null) {
            handler.receive(payload, new Context(client, client.player));
        }
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(Minecraft client, LocalPlayer player) {
    }
}
