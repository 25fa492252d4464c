package net.minecraft;

/** Stand-in for Minecraft's status effect instance under its intermediary name (not the real game): an effect for a number of ticks. */
public record class_1293(class_6880<class_1291> effect, int duration, int amplifier) {
}
