/*
 * Starts one host for all tests, places decorators at separate positions and sends client packets
 * through ClientPlayNetworking. The tests then read the server level, the saved tag, the client
 * level or the players' received packets. They cover trimming of the preset id, ignoring a
 * decorator out of reach, the POWERED state following a neighbouring redstone block, and a model
 * choice echoed to every player and cleared by an empty id.
 */
package com.jaltevia.customs.fbxmoffler.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltevia.customs.fbxmoffler.block.LuminaDecoratorBlock;
import com.jaltevia.customs.fbxmoffler.block.entity.LuminaDecoratorBlockEntity;
import com.jaltevia.customs.fbxmoffler.network.packets.C2SSelectModelPacket;
import com.jaltevia.customs.fbxmoffler.network.packets.C2SSetDecoratorPresetPacket;
import com.jaltevia.customs.fbxmoffler.network.packets.S2CPlayerModelPacket;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Launcher;

class FBXNetworkHandlerTest {
    /**
     * Shared by all tests, which use different block positions so they do not touch each other.
     */
    private static Launcher host;

    @BeforeAll
    static void start() throws Exception {
        host = new Launcher();
        host.start();
    }

    @Test
    void decoratorPresetPacketReachesServerBlockEntityItsSaveAndTheClient() {
        BlockPos pos = new BlockPos(2, 64, 0);
        host.act("place 2 64 0 fbxmoffler:quarerel_3d_decorator");
        // The padded id is stored trimmed, as "lamp".
        ClientPlayNetworking.send(new C2SSetDecoratorPresetPacket(pos, "  lamp  "));

        ServerLevel level = host.server().overworld();
        LuminaDecoratorBlockEntity server = (LuminaDecoratorBlockEntity) level.getBlockEntity(pos);
        assertEquals("lamp", server.getPresetId());
        // getStringOr defaults to null here, so a missing PresetId fails the check instead of
        // passing.
        assertEquals("lamp", server.saveCustomOnly(null).getStringOr("PresetId", null));
        // The client-side block entity shows the same id, so the change reaches the client as
        // well.
        assertEquals("lamp", ((LuminaDecoratorBlockEntity) Minecraft.getInstance().level.getBlockEntity(pos)).getPresetId());
    }

    @Test
    void decoratorOutOfReachIgnoresThePacket() {
        // 40 blocks along X; the empty id means the preset stayed unset.
        BlockPos far = new BlockPos(40, 64, 0);
        host.act("place 40 64 0 fbxmoffler:quarerel_3d_decorator");
        ClientPlayNetworking.send(new C2SSetDecoratorPresetPacket(far, "lamp"));
        assertEquals("", ((LuminaDecoratorBlockEntity) host.server().overworld().getBlockEntity(far)).getPresetId());
    }

    @Test
    void redstoneNextToTheDecoratorPowersIt() {
        BlockPos pos = new BlockPos(0, 70, 3);
        host.act("place 0 70 3 fbxmoffler:quarerel_3d_decorator");
        ServerLevel level = host.server().overworld();
        assertFalse(level.getBlockState(pos).getValue(LuminaDecoratorBlock.POWERED));
        // A redstone block beside the decorator sets POWERED, and replacing it with air clears it
        // again.
        host.act("place 1 70 3 minecraft:redstone_block");
        assertTrue(level.getBlockState(pos).getValue(LuminaDecoratorBlock.POWERED));
        host.act("place 1 70 3 minecraft:air");
        assertFalse(level.getBlockState(pos).getValue(LuminaDecoratorBlock.POWERED));
    }

    @Test
    void selectModelIsEchoedToEveryPlayerAndEmptyClearsIt() {
        // The first listed player is the one the client packets come from.
        ServerPlayer self = host.server().getPlayerList().getPlayers().get(0);
        // A second player added straight to the list shows that the echo goes beyond the sender.
        ServerPlayer other = new ServerPlayer(host.server().overworld(), java.util.UUID.randomUUID());
        host.server().getPlayerList().getPlayers().add(other);

        ClientPlayNetworking.send(new C2SSelectModelPacket("miku"));
        S2CPlayerModelPacket expected = new S2CPlayerModelPacket(self.getUUID(), "miku");
        // Checks the newest packet each player received and relies on S2CPlayerModelPacket
        // equality.
        assertEquals(expected, self.received().get(self.received().size() - 1));
        assertEquals(expected, other.received().get(other.received().size() - 1));
        assertEquals("miku", FBXNetworkHandler.getPresetId(self.getUUID()));

        ClientPlayNetworking.send(new C2SSelectModelPacket(""));
        // An empty choice is stored as "".
        assertEquals("", FBXNetworkHandler.getPresetId(self.getUUID()));
    }
}
