package net.minecraft;

/** Stand-in for Minecraft's level renderer under its intermediary name (not the real game): draws nothing. */
public class class_761 {
    private final class_898 field_4109 = new class_898();
}
