package net.minecraft;

/** Stand-in for Minecraft's data fixer types under their intermediary name (not the real game); nothing is upgraded. */
public enum class_4284 {
    /** The one saved data is read with. */
    field_45077
}
