/*
 * Checks that one host start registers the decorator block, its item and its block entity type
 * under a single id, and the three network payload types, with server receivers for the two
 * serverbound ones.
 */
package com.jaltevia.customs.fbxmoffler;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltevia.customs.fbxmoffler.network.packets.C2SSelectModelPacket;
import com.jaltevia.customs.fbxmoffler.network.packets.C2SSetDecoratorPresetPacket;
import com.jaltevia.customs.fbxmoffler.network.packets.S2CPlayerModelPacket;
import com.jaltevia.customs.fbxmoffler.registry.FBXBlockEntities;
import com.jaltevia.customs.fbxmoffler.registry.FBXBlocks;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.registries.BuiltInRegistries;

import org.junit.jupiter.api.Test;

import standin.Launcher;

class FBXMofflerStartTest {
    @Test
    void startRegistersBlockItemBlockEntityAndPayloads() throws Exception {
        new Launcher().start();

        // assertSame demands that the registry holds these exact instances, not merely equal ones.
        assertSame(FBXBlocks.QUAREREL_3D_DECORATOR, BuiltInRegistries.BLOCK.getValue(FBXBlocks.QUAREREL_3D_DECORATOR_ID));
        assertSame(FBXBlocks.QUAREREL_3D_DECORATOR_ITEM, BuiltInRegistries.ITEM.getValue(FBXBlocks.QUAREREL_3D_DECORATOR_ID));
        assertSame(FBXBlockEntities.LUMINA_DECORATOR,
            BuiltInRegistries.BLOCK_ENTITY_TYPE.getValue(FBXBlocks.QUAREREL_3D_DECORATOR_ID));
        // The block entity type must accept the decorator block's default state, or the block
        // could not carry it.
        assertTrue(FBXBlockEntities.LUMINA_DECORATOR.isValid(FBXBlocks.QUAREREL_3D_DECORATOR.defaultBlockState()));

        assertTrue(PayloadTypeRegistry.serverboundPlay().isRegistered(C2SSelectModelPacket.ID));
        assertTrue(PayloadTypeRegistry.serverboundPlay().isRegistered(C2SSetDecoratorPresetPacket.ID));
        // The clientbound payload is only checked as registered; no server receiver is expected
        // for it.
        assertTrue(PayloadTypeRegistry.clientboundPlay().isRegistered(S2CPlayerModelPacket.ID));
        assertTrue(ServerPlayNetworking.hasReceiver(C2SSelectModelPacket.ID));
        assertTrue(ServerPlayNetworking.hasReceiver(C2SSetDecoratorPresetPacket.ID));
    }
}
