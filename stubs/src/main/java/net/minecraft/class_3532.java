package net.minecraft;

import net.minecraft.util.Mth;

/** Stand-in for Minecraft's math helpers under their intermediary name (not the real game): Mojang's Mth. */
public final class class_3532 {
    private class_3532() {
    }

    public static double method_16436(double delta, double start, double end) {
        return Mth.lerp(delta, start, end);
    }
}
