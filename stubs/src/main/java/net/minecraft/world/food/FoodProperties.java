package net.minecraft.world.food;

/** Stand-in for Minecraft's food component (not the real game): what eating the item gives. */
public record FoodProperties(int nutrition, float saturation) {
}
