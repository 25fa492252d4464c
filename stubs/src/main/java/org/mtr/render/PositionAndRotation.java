package org.mtr.render;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import org.mtr.core.data.VehicleCar;
import org.mtr.core.tool.Vector;

/** Stand-in for MTR's render pose (not the real mod): a centre point with yaw, pitch and roll in radians. */
public class PositionAndRotation {
    public final Vector position;
    public final double yaw;
    public final double pitch;
    public final double roll;

    /** The pose between two points: facing from the first to the second, rolled by the mean tilt. */
    public PositionAndRotation(Vector position1, Vector position2, double tiltAngle1, double tiltAngle2, boolean hasPitch) {
        this(position1, position2, centre(position1, position2), (tiltAngle1 + tiltAngle2) / 2.0D, hasPitch);
    }

    /** A car's pose from its bogies' poses: their mean point and roll, facing from the first bogie to the last. */
    public PositionAndRotation(ObjectArrayList<PositionAndRotation> bogiePositions, VehicleCar vehicleCar, boolean hasPitch) {
        this(bogiePositions.get(0).position, bogiePositions.get(bogiePositions.size() - 1).position,
            mean(bogiePositions), bogiePositions.stream().mapToDouble(p -> p.roll).average().orElse(0.0D), hasPitch);
    }

    private PositionAndRotation(Vector from, Vector to, Vector position, double roll, boolean hasPitch) {
        double dx = to.x() - from.x();
        double dy = to.y() - from.y();
        double dz = to.z() - from.z();
        this.position = position;
        this.yaw = Math.atan2(dx, dz);
        this.pitch = hasPitch ? Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)) : 0.0D;
        this.roll = roll;
    }

    private static Vector centre(Vector a, Vector b) {
        return new Vector((a.x() + b.x()) / 2.0D, (a.y() + b.y()) / 2.0D, (a.z() + b.z()) / 2.0D);
    }

    private static Vector mean(ObjectArrayList<PositionAndRotation> poses) {
        double x = 0.0D;
        double y = 0.0D;
        double z = 0.0D;
        for (PositionAndRotation pose : poses) {
            x += pose.position.x();
            y += pose.position.y();
            z += pose.position.z();
        }
        return new Vector(x / poses.size(), y / poses.size(), z / poses.size());
    }
}
