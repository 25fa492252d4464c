/*
 * Starts one host with stone bound to a "lamp" block-render preset, then calls each mixin's hook
 * directly through reflection with hand-made callback infos. The first test checks that faces
 * facing stone stay drawn and stone's own sides never turn invisible, while cobblestone pairs are
 * left uncancelled. The second places stone in the world and checks that its vanilla renderBlock
 * is cancelled while the stone is exposed. Once cobblestone covers all six faces, neither block is
 * cancelled. Both tests share the host and its world.
 */
package com.jaltevia.customs.fbxmoffler.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import com.jaltevia.customs.fbxmoffler.preset.blockrender.BlockRenderPresetBindingStore;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.client.Minecraft;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import standin.Launcher;

/** The block-render culling hooks as the block renderer runs them, with stone bound to a block-render preset. */
class BlockRenderCullingMixinsTest {
    private static final Launcher HOST = new Launcher();
    private static final class_2680 STONE = (class_2680) Blocks.STONE.defaultBlockState();
    private static final class_2680 COBBLE = (class_2680) Blocks.COBBLESTONE.defaultBlockState();

    @BeforeAll
    static void joinWithStoneBound() throws Exception {
        // The preset folder and its preset.json are written before HOST.start(), and the binding
        // is set only after the host runs.
        Path preset = FabricLoader.getInstance().getConfigDir().resolve("fbxmoffler/blockrender_presets/lamp");
        Files.createDirectories(preset);
        Files.writeString(preset.resolve("preset.json"), "{\"id\": \"lamp\", \"name\": \"Lamp\"}");
        HOST.start();
        BlockRenderPresetBindingStore.setBinding("minecraft:stone", "lamp");
    }

    @Test
    void facesAroundABoundBlockStayDrawn() throws Exception {
        // Cancellable, starting at true; the hook may replace the value.
        CallbackInfoReturnable<Boolean> towardStone = new CallbackInfoReturnable<>("shouldDrawSide", true);
        // A null target works only because this hook is static; Method.invoke throws
        // NullPointerException for an instance method.
        call(BlockShouldDrawSideMixin.class, null, COBBLE, STONE, Direction.UP, towardStone);
        assertEquals(Boolean.TRUE, towardStone.getReturnValue());
        CallbackInfoReturnable<Boolean> stoneSide = new CallbackInfoReturnable<>("isSideInvisible", true);
        call(BlockStateSideCullingMixin.class, new BlockStateSideCullingMixin(), STONE, Direction.UP, stoneSide);
        // Stone bound to a preset never reports a side as invisible.
        assertEquals(Boolean.FALSE, stoneSide.getReturnValue());

        CallbackInfoReturnable<Boolean> towardCobble = new CallbackInfoReturnable<>("shouldDrawSide", true);
        call(BlockShouldDrawSideMixin.class, null, STONE, COBBLE, Direction.UP, towardCobble);
        CallbackInfoReturnable<Boolean> cobbleSide = new CallbackInfoReturnable<>("isSideInvisible", true);
        call(BlockStateSideCullingMixin.class, new BlockStateSideCullingMixin(), COBBLE, Direction.UP, cobbleSide);
        // Neither hook cancels for cobblestone, whose faces are left to vanilla.
        assertFalse(towardCobble.isCancelled() || cobbleSide.isCancelled());
    }

    @Test
    void vanillaBlockGivesWayOnlyWhileItsReplacementShows() throws Exception {
        HOST.act("place 0 70 0 minecraft:stone");
        assertTrue(renderBlockCancelled(STONE, 0, 70, 0));

        // One cobblestone on each face; UP gives (0, 71, 0) and EAST gives (1, 70, 0).
        for (Direction side : Direction.values()) {
            HOST.act("place " + side.getStepX() + " " + (70 + side.getStepY()) + " " + side.getStepZ()
                + " minecraft:cobblestone");
        }
        // Fully enclosed, the bound stone no longer cancels its vanilla render.
        assertFalse(renderBlockCancelled(STONE, 0, 70, 0));
        assertFalse(renderBlockCancelled(COBBLE, 1, 70, 0));
    }

    private static boolean renderBlockCancelled(class_2680 state, int x, int y, int z) throws Exception {
        CallbackInfo ci = new CallbackInfo("renderBlock", true);
        // Only the state, position, level and the true flag are set; the other arguments are null.
        call(BlockRenderManagerCullingMixin.class, new BlockRenderManagerCullingMixin(), state, new class_2338(x, y, z),
            Minecraft.getInstance().field_1687, null, null, true, null, ci);
        return ci.isCancelled();
    }

    private static void call(Class<?> mixin, Object target, Object... args) throws Exception {
        // getDeclaredMethods returns methods in no fixed order, so each mixin must declare just
        // the one hook.
        Method hook = mixin.getDeclaredMethods()[0];
        // Lets the hook be called even when it is not public.
        hook.setAccessible(true);
        hook.invoke(target, args);
    }
}
