package net.minecraft.world.phys;

import net.minecraft.class_239;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/** Stand-in for Minecraft's block hit (not the real game): the point hit, the face and the block. */
public class BlockHitResult extends class_239 {
    private final Vec3 location;
    private final Direction direction;
    private final BlockPos blockPos;

    public BlockHitResult(Vec3 location, Direction direction, BlockPos blockPos, boolean inside) {
        this.location = location;
        this.direction = direction;
        this.blockPos = blockPos;
    }

    public Vec3 getLocation() {
        return location;
    }

    public Direction getDirection() {
        return direction;
    }

    public BlockPos getBlockPos() {
        return blockPos;
    }
}
