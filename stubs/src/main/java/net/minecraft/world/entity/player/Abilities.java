package net.minecraft.world.entity.player;

/** Stand-in for Minecraft's player abilities (not the real game): whether the player is flying. */
public class Abilities {
    public boolean flying;
}
