package net.minecraft.client.input;

/** Stand-in for Minecraft's mouse button event (not the real game): GUI position, GLFW button and modifiers. */
public record MouseButtonEvent(double x, double y, int button, int modifiers) {
}
