package net.minecraft;

/** Stand-in for Minecraft's window under its intermediary name (not the real game): Mojang's Window extends it. */
public abstract class class_1041 {
    public abstract int getGuiScaledWidth();

    public int method_4486() {
        return getGuiScaledWidth();
    }
}
