/*
 * Imports a one-bone PMX model through the UI as a preset, places a decorator block, and binds the
 * preset to the block with the client packet. It then reads the renderer's private per-block GPU
 * cache by reflection. It ticks until one entry appears, then checks that replacing the block with
 * air empties the cache.
 */
package com.jaltevia.customs.fbxmoffler.render.block;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Map;

import com.jaltevia.customs.fbxmoffler.mmd.MmdTestFiles;
import com.jaltevia.customs.fbxmoffler.network.packets.C2SSetDecoratorPresetPacket;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

class LuminaDecoratorBlockEntityRendererTest {
    @Test
    void breakingAnMmdDecoratorBlockFreesItsBuffers(@TempDir Path run) throws Exception {
        System.setProperty("fbxmoffler.configDir", run.resolve("config").toString());
        MmdTestFiles.Out pmx = MmdTestFiles.pmx(1);
        MmdTestFiles.bone(pmx, "root", 0, 0, 0, -1, 0);
        Path model = MmdTestFiles.pmxEnd(pmx).write(run.resolve("lamp.pmx"));
        Launcher host = new Launcher();
        host.start();
        for (String action : new String[]{"key K", "mouse 20 136", "click Import", "type 0 " + model,
            "type 1 Lamp Block", "click Import", "key ESCAPE", "key ESCAPE",
            "place 0 64 3 fbxmoffler:quarerel_3d_decorator"}) {
            host.act(action);
        }
        // "lamp_block" is the preset id that the import derives from the typed name "Lamp Block".
        ClientPlayNetworking.send(new C2SSetDecoratorPresetPacket(new BlockPos(0, 64, 3), "lamp_block"));
        host.act("tick");
        Field field = LuminaDecoratorBlockEntityRenderer.class.getDeclaredField("mmdGpuCache");
        field.setAccessible(true);
        Map<?, ?> perBlockBuffers = (Map<?, ?>) field.get(LuminaDecoratorBlockEntityRenderer.getInstance());
        // The entry appears only after later ticks, so this loop polls and gives up after 1000.
        for (int i = 0; i < 1000 && perBlockBuffers.isEmpty(); i++) {
            host.act("tick");
        }
        assertEquals(1, perBlockBuffers.size());

        host.act("place 0 64 3 minecraft:air");
        // No tick runs between removing the block and this check, so the block change itself frees
        // the buffers.
        assertEquals(0, perBlockBuffers.size());
    }
}
