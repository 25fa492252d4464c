package net.minecraft.world.entity;

/** Stand-in for Minecraft's equipment slot (not the real game): the hands and the armour slots. */
public enum EquipmentSlot {
    MAINHAND,
    OFFHAND,
    FEET,
    LEGS,
    CHEST,
    HEAD
}
