/*
 * Contains two tests of block render presets. The first imports a crate OBJ as a preset bound to
 * minecraft:stone, changes the global render settings and checks the saved bindings, the resolver
 * and global_settings.json. The second calls BlockRenderWorldRenderer's private static
 * applyBlockStateRotation by reflection with states of two unregistered blocks. It checks where
 * the resulting matrix sends the north and east axes.
 */
package com.jaltevia.customs.fbxmoffler.ui.blockrender;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jaltevia.customs.fbxmoffler.preset.blockrender.BlockRenderPresetBindingStore;
import com.jaltevia.customs.fbxmoffler.render.blockrender.BlockRenderWorldRenderer;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.RailShape;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

class BlockRenderPresetsJobTest {
    @Test
    void importBindAndSetUpABlockRenderPreset(@TempDir Path run) throws Exception {
        System.setProperty("fbxmoffler.configDir", run.resolve("config").toString());
        Path obj = Files.writeString(run.resolve("crate.obj"),
            "v 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 0\nf 1 2 3 4\n");
        Launcher host = new Launcher();
        host.start();
        for (String action : new String[]{"key K", "mouse 20 164", "click Import", "type 0 " + obj,
            "type 1 Crate Block", "click Import", "mouse 60 150", "click Set Blocks", "type 0 minecraft:stone",
            "click Add", "click Save", "click Settings", "click >", "mouse 156 102", "click Save"}) {
            host.act(action);
        }

        Path root = run.resolve("config/fbxmoffler/blockrender_presets");
        assertEquals(true, Files.exists(root.resolve("crate_block/preset.json")));
        JsonObject binding = JsonParser.parseString(Files.readString(root.resolve("block_bindings.json")))
            .getAsJsonObject().getAsJsonArray("bindings").get(0).getAsJsonObject();
        assertEquals("minecraft:stone", binding.get("blockId").getAsString());
        // Only stone was bound, so cobblestone resolves to the empty string, meaning no preset.
        assertEquals("crate_block", BlockRenderPresetBindingStore.resolvePresetId(Blocks.STONE.defaultBlockState()));
        assertEquals("", BlockRenderPresetBindingStore.resolvePresetId(Blocks.COBBLESTONE.defaultBlockState()));
        JsonObject settings = JsonParser.parseString(Files.readString(root.resolve("global_settings.json")))
            .getAsJsonObject();
        // The values expected after the Settings screen edits, made with the > click and the click
        // at (156, 102).
        assertEquals("TERRAIN_CUTOUT_MIPPED", settings.get("shaderPass").getAsString());
        assertEquals(1, settings.get("maxDrawDistanceChunks").getAsInt());
    }

    /** The model's front faces north and its rail curve joins north and east, as the unturned states show. */
    @Test
    void facingAndRailCurveStatesTurnTheModelTheirWay() throws Exception {
        // Each anonymous block declares a single property, FACING or RAIL_SHAPE, so each state
        // handed to the rotation carries just that one property.
        Block facing = new Block(BlockBehaviour.Properties.of()) {
            @Override
            protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
                builder.add(BlockStateProperties.FACING);
            }
        };
        Block rail = new Block(BlockBehaviour.Properties.of()) {
            @Override
            protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
                builder.add(BlockStateProperties.RAIL_SHAPE);
            }
        };
        // North is -Z and east is +X on the game's axes.
        Vector3f north = new Vector3f(0, 0, -1);
        Vector3f east = new Vector3f(1, 0, 0);

        // FACING UP tips the model's north-facing front straight up to (0, 1, 0); DOWN sends it to
        // (0, -1, 0).
        BlockState up = facing.defaultBlockState().setValue(BlockStateProperties.FACING, Direction.UP);
        assertEquals(new Vector3f(0, 1, 0), turned(up, north));
        BlockState down = facing.defaultBlockState().setValue(BlockStateProperties.FACING, Direction.DOWN);
        assertEquals(new Vector3f(0, -1, 0), turned(down, north));
        // SOUTH_EAST sends north to east and east to south (0, 0, 1), so the model's north-east
        // curve comes to join east and south.
        BlockState southEast = rail.defaultBlockState().setValue(BlockStateProperties.RAIL_SHAPE, RailShape.SOUTH_EAST);
        assertEquals(east, turned(southEast, north));
        assertEquals(new Vector3f(0, 0, 1), turned(southEast, east));
        // NORTH_WEST sends north to west and east to north, so the curve joins west and north.
        BlockState northWest = rail.defaultBlockState().setValue(BlockStateProperties.RAIL_SHAPE, RailShape.NORTH_WEST);
        assertEquals(new Vector3f(-1, 0, 0), turned(northWest, north));
        assertEquals(north, turned(northWest, east));
    }

    /**
     * Looks up the private static method each call and invokes it with a null receiver on an
     * identity matrix. It turns a copy of the direction, so the caller's vector is left unchanged.
     * Each component is then rounded, so sin/cos error such as 1e-8 becomes 0 and -0.0 becomes
     * +0.0, letting assertEquals compare exact vectors.
     */
    private static Vector3f turned(BlockState state, Vector3f direction) throws Exception {
        Method rotation = BlockRenderWorldRenderer.class.getDeclaredMethod("applyBlockStateRotation", Matrix4f.class,
            BlockState.class);
        rotation.setAccessible(true);
        Matrix4f mat = new Matrix4f();
        rotation.invoke(null, mat, state);
        Vector3f out = mat.transformDirection(new Vector3f(direction));
        return new Vector3f(Math.round(out.x), Math.round(out.y), Math.round(out.z));
    }
}
