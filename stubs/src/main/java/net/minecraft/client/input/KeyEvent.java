package net.minecraft.client.input;

/** Stand-in for Minecraft's key event (not the real game): GLFW key code, scancode and modifier bits. */
public record KeyEvent(int key, int scancode, int modifiers) {
}
