package net.minecraft.world.level.redstone;

import net.minecraft.core.Direction;

/** Stand-in for Minecraft's redstone wire orientation (not the real game): the side an update came from. */
public record Orientation(Direction front) {
}
