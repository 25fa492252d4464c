/*
 * Serverbound payload that carries one preset id, written and read as a single UTF string; the
 * server treats an empty id as clearing the player's selection.
 */
package com.jaltevia.customs.fbxmoffler.network.packets;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Client to Server: Player selects a model preset.
 * The server broadcasts S2CPlayerModelPacket to all clients.
 */
public record C2SSelectModelPacket(String presetId) implements CustomPacketPayload {

    /**
     * Channel id fbxmoffler:select_model, registered serverbound by
     * FBXNetworkHandler.registerCommon.
     */
    public static final CustomPacketPayload.Type<C2SSelectModelPacket> ID = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("fbxmoffler", "select_model"));
    
    public static final StreamCodec<FriendlyByteBuf, C2SSelectModelPacket> CODEC = StreamCodec.ofMember(
        (value, buf) -> buf.writeUtf(value.presetId()),
        buf -> new C2SSelectModelPacket(buf.readUtf())
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
