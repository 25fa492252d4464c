package net.minecraft.world.level.chunk;

import java.util.function.Predicate;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for Minecraft's chunk section (not the real game): the 16x16x16 block states of one chunk slice. */
public class LevelChunkSection {
    private final BlockState[] states = new BlockState[4096];
    private int nonAir;

    public BlockState getBlockState(int x, int y, int z) {
        BlockState state = states[index(x, y, z)];
        return state != null ? state : Blocks.AIR.defaultBlockState();
    }

    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        BlockState old = getBlockState(x, y, z);
        nonAir += (state.isAir() ? 0 : 1) - (old.isAir() ? 0 : 1);
        states[index(x, y, z)] = state.isAir() ? null : state;
        return old;
    }

    public boolean hasOnlyAir() {
        return nonAir == 0;
    }

    /** Whether any state in the section (air included) passes the test. */
    public boolean maybeHas(Predicate<BlockState> test) {
        if (nonAir < states.length && test.test(Blocks.AIR.defaultBlockState())) {
            return true;
        }
        for (BlockState state : states) {
            if (state != null && test.test(state)) {
                return true;
            }
        }
        return false;
    }

    private static int index(int x, int y, int z) {
        return (y & 15) << 8 | (z & 15) << 4 | (x & 15);
    }
}
