package net.minecraft;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Stand-in for Minecraft's server world under its intermediary name (not the real game): a Mojang ServerLevel with its
 * saved data (in the world folder's {@code data/}) and the points of interest its blocks make.
 */
public class class_3218 extends ServerLevel {
    private final class_4153 pointsOfInterest = new class_4153();
    private class_26 savedData;

    public class_3218(MinecraftServer server) {
        super(server);
    }

    public class_26 method_17983() {
        if (savedData == null) {
            savedData = new class_26(getServer().getWorldPath(LevelResource.ROOT).resolve("data"));
        }
        return savedData;
    }

    public class_4153 method_19494() {
        return pointsOfInterest;
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        boolean set = super.setBlock(pos, state, flags);
        if (set) {
            pointsOfInterest.set(pos.immutable(), class_7477.typeOf(state));
        }
        return set;
    }
}
