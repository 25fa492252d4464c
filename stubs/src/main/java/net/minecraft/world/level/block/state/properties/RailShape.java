package net.minecraft.world.level.block.state.properties;

/** Stand-in for Minecraft's rail shape (not the real game): the ways a rail can lie. */
public enum RailShape {
    NORTH_SOUTH,
    EAST_WEST,
    ASCENDING_EAST,
    ASCENDING_WEST,
    ASCENDING_NORTH,
    ASCENDING_SOUTH,
    SOUTH_EAST,
    SOUTH_WEST,
    NORTH_WEST
}
