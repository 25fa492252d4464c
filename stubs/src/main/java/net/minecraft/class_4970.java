package net.minecraft;

/** Stand-in for Minecraft's block behaviour under its intermediary name (not the real game): Mojang's BlockBehaviour extends it. */
public abstract class class_4970 {
    /** The block state's base under its intermediary name: Mojang's BlockState extends it. */
    public abstract static class class_4971 {
    }
}
