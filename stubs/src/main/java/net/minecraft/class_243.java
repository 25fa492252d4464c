package net.minecraft;

import net.minecraft.world.phys.Vec3;

/** Stand-in for Minecraft's double vector under its intermediary name (not the real game): a Mojang Vec3. */
public class class_243 extends Vec3 {
    public final double field_1352;
    public final double field_1351;
    public final double field_1350;

    public class_243(double x, double y, double z) {
        super(x, y, z);
        this.field_1352 = x;
        this.field_1351 = y;
        this.field_1350 = z;
    }

    /** Host side: the same vector under this name. */
    public static class_243 of(Vec3 vec) {
        return vec instanceof class_243 same ? same : new class_243(vec.x, vec.y, vec.z);
    }

    public class_243 method_1031(double dx, double dy, double dz) {
        return new class_243(x + dx, y + dy, z + dz);
    }
}
