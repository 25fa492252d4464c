package net.minecraft.client.input;

/** Stand-in for Minecraft's typed character event (not the real game). */
public record CharacterEvent(int codepoint, int modifiers) {
}
