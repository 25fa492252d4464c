package net.minecraft.world.entity;

/** Stand-in for Minecraft's arm side (not the real game). */
public enum HumanoidArm {
    LEFT,
    RIGHT
}
