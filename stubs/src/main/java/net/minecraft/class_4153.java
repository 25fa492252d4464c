package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;

/** Stand-in for Minecraft's point-of-interest storage under its intermediary name (not the real game): the level's POIs by position. */
public class class_4153 {
    private final Map<BlockPos, class_6880<class_4158>> points = new LinkedHashMap<>();

    /** The number of points of the matching types within the radius of the center. */
    public long method_20252(Predicate<class_6880<class_4158>> type, class_2338 center, int radius, class_4155 status) {
        return points.entrySet().stream()
            .filter(entry -> type.test(entry.getValue()))
            .filter(entry -> {
                double dx = entry.getKey().getX() - center.getX();
                double dy = entry.getKey().getY() - center.getY();
                double dz = entry.getKey().getZ() - center.getZ();
                return dx * dx + dy * dy + dz * dz <= (double) radius * radius;
            })
            .count();
    }

    /** Host side: the block at the position makes this point of interest, or none (null). */
    void set(BlockPos pos, class_6880<class_4158> type) {
        if (type == null) {
            points.remove(pos);
        } else {
            points.put(pos, type);
        }
    }

    /** Which points count by their occupation: any (the stand-in does not track who claims a point). */
    public enum class_4155 {
        field_18489
    }
}
