/*
 * Clientbound payload telling every client which preset id a player, identified by UUID, now uses;
 * an empty id means the selection was cleared.
 */
package com.jaltevia.customs.fbxmoffler.network.packets;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Server to Client: Broadcast which preset a player is using.
 */
public record S2CPlayerModelPacket(UUID playerUuid, String presetId) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<S2CPlayerModelPacket> ID = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("fbxmoffler", "player_model"));

    public static final StreamCodec<FriendlyByteBuf, S2CPlayerModelPacket> CODEC = StreamCodec.ofMember(
            (value, buf) -> {
                // The write order, UUID then string, must match the reader's readUUID then
                // readUtf.
                buf.writeUUID(value.playerUuid());
                buf.writeUtf(value.presetId());
            },
            buf -> new S2CPlayerModelPacket(buf.readUUID(), buf.readUtf())
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
