package net.minecraft.world.item;

import net.minecraft.class_811;

/** Stand-in for Minecraft's item display context (not the real game): where an item is drawn. */
public enum ItemDisplayContext implements class_811 {
    FIRST_PERSON_LEFT_HAND,
    FIRST_PERSON_RIGHT_HAND,
    THIRD_PERSON_LEFT_HAND,
    THIRD_PERSON_RIGHT_HAND,
    GROUND
}
