package net.minecraft;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.food.FoodProperties;

/** Stand-in for Minecraft's data component types under their intermediary name (not the real game): Mojang's DataComponents. */
public class class_9334 extends DataComponents {
    /** What makes an item food. */
    public static final DataComponentType<FoodProperties> field_50075 = FOOD;

    protected class_9334() {
    }
}
