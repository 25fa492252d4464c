package net.minecraft;

import com.mojang.math.Axis;

/** Stand-in for Minecraft's rotation axes under their intermediary name (not the real game): Mojang's Axis. */
public interface class_7833 extends Axis {
    Axis field_40716 = Axis.YP;
}
