/*
 * Decides whether a block's replacement model is drawn by examining its six face neighbours. Any
 * neighbour that is null, air, bound to a replacement itself, or not solid-rendering makes the
 * block visible. Only a block enclosed on all six sides is culled. The BlockPos overload forwards
 * to the coordinate form.
 */
package com.jaltevia.customs.fbxmoffler.render.blockrender;

import com.jaltevia.customs.fbxmoffler.preset.blockrender.BlockRenderPresetBindingStore;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/** Скрывает replacement, если все 6 соседей — полные рендерные блоки без replacement. */
public final class ReplacementVisibilityCulling {

    private ReplacementVisibilityCulling() {}

    public static boolean shouldRenderReplacement(
            BlockState state,
            BlockGetter world,
            int x,
            int y,
            int z) {
        // A null state or world is treated as hidden.
        if (state == null || world == null) {
            return false;
        }
        // One mutable position is reused for all six lookups.
        BlockPos.MutableBlockPos neighborPos = new BlockPos.MutableBlockPos();
        for (Direction side : Direction.values()) {
            neighborPos.set(x + side.getStepX(), y + side.getStepY(), z + side.getStepZ());
            BlockState neighbor = world.getBlockState(neighborPos);
            if (neighbor == null) {
                return true;
            }
            if (neighbor.isAir()) {
                return true;
            }
            // A neighbour with a replacement counts as exposing this face, even when its block is
            // solid.
            if (BlockRenderPresetBindingStore.hasReplacement(neighbor)) {
                return true;
            }
            if (!neighbor.isSolidRender()) {
                return true;
            }
        }
        return false;
    }

    public static boolean shouldRenderReplacement(BlockState state, BlockGetter world, BlockPos pos) {
        // A null position is treated as hidden, like the other null inputs.
        if (pos == null) {
            return false;
        }
        return shouldRenderReplacement(state, world, pos.getX(), pos.getY(), pos.getZ());
    }
}
