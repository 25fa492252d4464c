package net.minecraft;

/** Stand-in for Minecraft's NBT element under its intermediary name (not the real game): a value with a type id. */
public interface class_2520 {
    /** Host side: the type id (8 string, 9 list, 10 compound). */
    byte getId();
}
