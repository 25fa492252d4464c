package net.minecraft;

/** Stand-in for Minecraft's global position under its intermediary name (not the real game): the block position it holds. */
public record class_4208(class_2338 comp_2208) {
}
