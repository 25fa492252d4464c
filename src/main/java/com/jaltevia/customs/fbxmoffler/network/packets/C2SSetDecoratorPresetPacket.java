/*
 * Serverbound payload naming a block position and the preset id to apply there; the server acts on
 * it only after its chunk, reach and permission checks.
 */
package com.jaltevia.customs.fbxmoffler.network.packets;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Client to Server: Player changes the preset of a Lumina Decorator Block.
 */
public record C2SSetDecoratorPresetPacket(BlockPos pos, String presetId) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<C2SSetDecoratorPresetPacket> ID = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("fbxmoffler", "set_decorator_preset"));
    
    public static final StreamCodec<FriendlyByteBuf, C2SSetDecoratorPresetPacket> CODEC = StreamCodec.ofMember(
        (value, buf) -> {
            // The reader below takes the position and then the string, so these two writes must
            // stay in this order.
            buf.writeBlockPos(value.pos());
            buf.writeUtf(value.presetId());
        },
        buf -> new C2SSetDecoratorPresetPacket(buf.readBlockPos(), buf.readUtf())
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
