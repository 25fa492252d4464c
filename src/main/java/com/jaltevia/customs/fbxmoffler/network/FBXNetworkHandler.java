/*
 * Registers the mod's three custom payload types and handles the two client-to-server ones on the
 * server. A model selection is stored per player UUID in playerPresets and rebroadcast to every
 * online player as an S2CPlayerModelPacket. A decorator change must pass chunk, reach and
 * permission checks before it reaches a LuminaDecoratorBlockEntity. registerCommon sets up the
 * codecs that the receivers and send calls rely on, and getPresetId and onPlayerDisconnect read
 * and prune the shared map.
 */
package com.jaltevia.customs.fbxmoffler.network;

import com.jaltevia.customs.fbxmoffler.block.entity.LuminaDecoratorBlockEntity;
import com.jaltevia.customs.fbxmoffler.network.packets.C2SSelectModelPacket;
import com.jaltevia.customs.fbxmoffler.network.packets.C2SSetDecoratorPresetPacket;
import com.jaltevia.customs.fbxmoffler.network.packets.S2CPlayerModelPacket;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * 使用 CustomPayload 系统注册网络包
 */
public final class FBXNetworkHandler {

    /**
     * Holds only non-empty preset ids; an entry lasts until a blank selection or
     * onPlayerDisconnect removes it.
     */
    private static final Map<UUID, String> playerPresets = new HashMap<>();

    private FBXNetworkHandler() {
    }

    /**
     * 在公共入口注册所有网络包载荷类型 (Common Entrypoint)
     */
    public static void registerCommon() {
        PayloadTypeRegistry.serverboundPlay().register(C2SSelectModelPacket.ID, C2SSelectModelPacket.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(C2SSetDecoratorPresetPacket.ID, C2SSetDecoratorPresetPacket.CODEC);
        // Only the broadcast travels from server to client, so it alone is registered clientbound.
        PayloadTypeRegistry.clientboundPlay().register(S2CPlayerModelPacket.ID, S2CPlayerModelPacket.CODEC);
    }

    /**
     * 在服务端注册接收器 (Server Receivers)
     */
    public static void registerServerReceivers() {
        ServerPlayNetworking.registerGlobalReceiver(C2SSelectModelPacket.ID, (payload, context) -> {
            ServerPlayer sender = context.player();
            String presetId = payload.presetId();
            // A blank id removes the entry, so getPresetId falls back to "" exactly as if no
            // preset had ever been chosen.
            if (presetId.isEmpty()) playerPresets.remove(sender.getUUID());
            else playerPresets.put(sender.getUUID(), presetId);
            
            S2CPlayerModelPacket broadcast = new S2CPlayerModelPacket(sender.getUUID(), presetId);
            // The sender is in this list too, so it receives its own selection back along with
            // everyone else.
            for (ServerPlayer recipient : sender.level().getServer().getPlayerList().getPlayers()) {
                ServerPlayNetworking.send(recipient, broadcast);
            }
        });

        ServerPlayNetworking.registerGlobalReceiver(C2SSetDecoratorPresetPacket.ID, (payload, context) -> {
            ServerPlayer sender = context.player();
            ServerLevel world = sender.level();
            BlockPos pos = payload.pos();
            if (!world.hasChunkAt(pos)) return;
            if (!sender.canInteractWithBlock(pos, 4.0)) return;
            if (!world.mayInteract(sender, pos)) return;
            BlockEntity found = world.getBlockEntity(pos);
            // A position holding no block entity, or a block entity of another type, is ignored
            // without any reply.
            if (found instanceof LuminaDecoratorBlockEntity blockEntity) {
                blockEntity.setPresetId(payload.presetId());
            }
        });
    }

    public static String getPresetId(UUID uuid) { return playerPresets.getOrDefault(uuid, ""); }
    public static void onPlayerDisconnect(UUID uuid) { playerPresets.remove(uuid); }
}
