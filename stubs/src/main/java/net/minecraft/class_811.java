package net.minecraft;

import net.minecraft.world.item.ItemDisplayContext;

/**
 * Stand-in for Minecraft's item display context under its intermediary name (not the real game): Mojang's
 * ItemDisplayContext implements it, and these are its constants.
 */
public interface class_811 {
    ItemDisplayContext field_4318 = ItemDisplayContext.GROUND;
    ItemDisplayContext field_4320 = ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
    ItemDisplayContext field_4321 = ItemDisplayContext.FIRST_PERSON_LEFT_HAND;
    ItemDisplayContext field_4322 = ItemDisplayContext.FIRST_PERSON_RIGHT_HAND;
    ItemDisplayContext field_4323 = ItemDisplayContext.THIRD_PERSON_LEFT_HAND;
}
