package net.minecraft.world;

/** Stand-in for Minecraft's interaction result (not the real game). */
public enum InteractionResult {
    SUCCESS,
    CONSUME,
    FAIL,
    PASS
}
