/*
 * Imports an OBJ quad as the block preset "Crate Deco", then places the decorator block and uses
 * it. It checks that the quick-select screen opens, that Apply closes it, and that the chosen
 * preset id lands in the block entity on both server and client. The test owns its temp directory
 * and host, and sets the config directory before starting it.
 */
package com.jaltevia.customs.fbxmoffler.ui.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;

import com.jaltevia.customs.fbxmoffler.block.entity.LuminaDecoratorBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

class BlockQuickSelectJobTest {
    @Test
    void usingTheDecoratorPicksABlockPresetForIt(@TempDir Path run) throws Exception {
        System.setProperty("fbxmoffler.configDir", run.resolve("config").toString());
        // Four vertices and one four-sided face indexed from 1.
        Path obj = Files.writeString(run.resolve("crate.obj"),
            "v 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 0\nf 1 2 3 4\n");
        Launcher host = new Launcher();
        host.start();
        for (String action : new String[]{"key K", "mouse 20 136", "click Import", "type 0 " + obj,
            "type 1 Crate Deco", "click Import", "key ESCAPE", "key ESCAPE",
            "place 2 64 0 fbxmoffler:quarerel_3d_decorator", "use 2 64 0"}) {
            host.act(action);
        }
        // Using the placed decorator opens the quick-select screen rather than the full library.
        assertInstanceOf(BlockQuickSelectScreen.class, Minecraft.getInstance().gui.screen());
        host.act("mouse 60 150");
        host.act("click Apply");
        // Apply closes the screen and leaves the game view.
        assertNull(Minecraft.getInstance().gui.screen());

        BlockPos pos = new BlockPos(2, 64, 0);
        // Checks the server-side block entity first and then the client-side one, so the id must
        // be held on both.
        assertEquals("crate_deco",
            ((LuminaDecoratorBlockEntity) host.server().overworld().getBlockEntity(pos)).getPresetId());
        assertEquals("crate_deco", ((LuminaDecoratorBlockEntity) Minecraft.getInstance().level.getBlockEntity(pos))
            .getPresetId());
    }
}
