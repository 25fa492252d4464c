package net.minecraft.world.item;

/** Stand-in for Minecraft's item display context (not the real game): where an item is drawn. */
public enum ItemDisplayContext {
    FIRST_PERSON_LEFT_HAND,
    THIRD_PERSON_LEFT_HAND,
    THIRD_PERSON_RIGHT_HAND
}
