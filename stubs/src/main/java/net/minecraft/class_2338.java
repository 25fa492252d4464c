package net.minecraft;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;

/** Stand-in for Minecraft's block position under its intermediary name (not the real game): a Mojang BlockPos. */
public class class_2338 extends BlockPos {
    public static final class_2338 field_10980 = new class_2338(0, 0, 0);

    public class_2338(int x, int y, int z) {
        super(x, y, z);
    }

    /** Host side: the same position under this name. */
    public static class_2338 of(BlockPos pos) {
        return pos instanceof class_2338 same ? same : new class_2338(pos.getX(), pos.getY(), pos.getZ());
    }

    public int method_10263() {
        return getX();
    }

    public int method_10264() {
        return getY();
    }

    public int method_10260() {
        return getZ();
    }

    /** This position kept (it never changes). */
    public class_2338 method_10062() {
        return this;
    }

    public long method_10063() {
        return asLong();
    }

    public static class_2338 method_10092(long packed) {
        return of(BlockPos.of(packed));
    }

    public class_2338 method_10081(class_2338 other) {
        return method_10069(other.getX(), other.getY(), other.getZ());
    }

    public class_2338 method_10069(int dx, int dy, int dz) {
        return new class_2338(getX() + dx, getY() + dy, getZ() + dz);
    }

    /** Whether the other position lies closer than the distance. */
    public boolean method_19771(class_2338 other, double distance) {
        double dx = getX() - other.getX();
        double dy = getY() - other.getY();
        double dz = getZ() - other.getZ();
        return dx * dx + dy * dy + dz * dz < distance * distance;
    }

    /** Every position of the box around the center, those fewest steps away first. */
    public static Iterable<class_2338> method_25996(class_2338 center, int rangeX, int rangeY, int rangeZ) {
        List<class_2338> positions = new ArrayList<>();
        for (int dx = -rangeX; dx <= rangeX; dx++) {
            for (int dy = -rangeY; dy <= rangeY; dy++) {
                for (int dz = -rangeZ; dz <= rangeZ; dz++) {
                    positions.add(center.method_10069(dx, dy, dz));
                }
            }
        }
        positions.sort(Comparator.comparingInt(pos -> Math.abs(pos.getX() - center.getX())
            + Math.abs(pos.getY() - center.getY()) + Math.abs(pos.getZ() - center.getZ())));
        return positions;
    }
}
