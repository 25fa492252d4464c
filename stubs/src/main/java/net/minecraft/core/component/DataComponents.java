package net.minecraft.core.component;

import net.minecraft.world.food.FoodProperties;

/** Stand-in for Minecraft's data component types (not the real game): the few the mod reads. */
public class DataComponents {
    public static final DataComponentType<FoodProperties> FOOD = new DataComponentType<>("minecraft:food");

    protected DataComponents() {
    }
}
