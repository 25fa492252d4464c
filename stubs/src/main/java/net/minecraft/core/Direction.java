package net.minecraft.core;

import net.minecraft.class_2350;

/** Stand-in for Minecraft's direction (not the real game). */
public enum Direction implements class_2350 {
    DOWN(0, -1, 0),
    UP(0, 1, 0),
    NORTH(0, 0, -1),
    SOUTH(0, 0, 1),
    WEST(-1, 0, 0),
    EAST(1, 0, 0);

    private final int stepX;
    private final int stepY;
    private final int stepZ;

    Direction(int stepX, int stepY, int stepZ) {
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
    }

    public int getStepX() {
        return stepX;
    }

    public int getStepY() {
        return stepY;
    }

    public int getStepZ() {
        return stepZ;
    }

    public Direction getOpposite() {
        return switch (this) {
            case DOWN -> UP;
            case UP -> DOWN;
            case NORTH -> SOUTH;
            case SOUTH -> NORTH;
            case WEST -> EAST;
            case EAST -> WEST;
        };
    }

    /** The yaw in degrees that looks towards this direction (the inverse of {@link #fromYRot}; 0 for up and down). */
    public float toYRot() {
        return switch (this) {
            case SOUTH -> 0.0F;
            case WEST -> 90.0F;
            case NORTH -> 180.0F;
            case EAST -> 270.0F;
            default -> 0.0F;
        };
    }

    /** The horizontal direction a yaw in degrees looks towards (0 = south, 90 = west). */
    public static Direction fromYRot(double yaw) {
        int quarter = (int) Math.floor(yaw / 90.0D + 0.5D) & 3;
        return new Direction[]{SOUTH, WEST, NORTH, EAST}[quarter];
    }

    /** Stand-in for Minecraft's direction axis. */
    public enum Axis {
        X,
        Y,
        Z
    }
}
