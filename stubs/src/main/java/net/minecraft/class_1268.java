package net.minecraft;

/** Stand-in for Minecraft's hand under its intermediary name (not the real game): the main hand (Mojang's InteractionHand is an enum). */
public enum class_1268 {
    field_5808
}
