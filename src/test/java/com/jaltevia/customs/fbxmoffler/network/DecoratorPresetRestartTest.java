/*
 * Points the config folder at a temp folder, starts the host, places a decorator and sets its
 * preset through the client packet. Stopping the host writes world/block_entities.json. The test
 * then reads the JSON for PresetId and loads the file into a brand-new ServerLevel, where the
 * decorator must again report "lamp".
 */
package com.jaltevia.customs.fbxmoffler.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonParser;
import com.jaltevia.customs.fbxmoffler.block.entity.LuminaDecoratorBlockEntity;
import com.jaltevia.customs.fbxmoffler.network.packets.C2SSetDecoratorPresetPacket;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

class DecoratorPresetRestartTest {
    @Test
    void quitSavesTheDecoratorPresetAndTheWorldLoadsItBack(@TempDir Path run) throws Exception {
        // Set before the Launcher starts so that config and saves land inside the temp folder.
        System.setProperty("fbxmoffler.configDir", run.resolve("config").toString());
        Launcher host = new Launcher();
        host.start();
        host.act("place 2 64 0 fbxmoffler:quarerel_3d_decorator");
        ClientPlayNetworking.send(new C2SSetDecoratorPresetPacket(new BlockPos(2, 64, 0), "lamp"));
        // Stopping the host is what writes the save file read below.
        host.stop();

        Path saved = run.resolve("world/block_entities.json");
        // The file is a JSON array; its first entry holds a blockEntity object with a PresetId
        // string.
        assertEquals("lamp", JsonParser.parseString(Files.readString(saved)).getAsJsonArray().get(0).getAsJsonObject()
            .getAsJsonObject("blockEntity").get("PresetId").getAsString());

        // A new server and level, so only the saved file can supply the preset.
        ServerLevel fresh = new ServerLevel(new MinecraftServer());
        fresh.loadBlockEntities(saved);
        assertEquals("lamp", ((LuminaDecoratorBlockEntity) fresh.getBlockEntity(new BlockPos(2, 64, 0))).getPresetId());
    }
}
