package net.minecraft.world;

/** Stand-in for Minecraft's hand (not the real game). */
public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
