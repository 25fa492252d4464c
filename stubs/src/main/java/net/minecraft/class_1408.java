package net.minecraft;

/**
 * Stand-in for Minecraft's mob navigation under its intermediary name (not the real game): walks the mob in a straight
 * line to its target (the flat world has nothing in the way), a quarter block a tick at speed 1.
 */
public class class_1408 {
    private static final double BLOCKS_PER_TICK = 0.25D;

    private final class_1308 mob;
    private double targetX;
    private double targetY;
    private double targetZ;
    private double speed;
    private boolean moving;

    public class_1408(class_1308 mob) {
        this.mob = mob;
    }

    public boolean method_6337(double x, double y, double z, double speed) {
        this.targetX = x;
        this.targetY = y;
        this.targetZ = z;
        this.speed = speed;
        this.moving = true;
        return true;
    }

    public void method_6340() {
        moving = false;
    }

    public boolean method_6357() {
        return !moving;
    }

    /** Host side: one tick of walking; the mob faces its way and stops on the target. */
    public void tick() {
        if (!moving) {
            return;
        }
        double dx = targetX - mob.getX();
        double dy = targetY - mob.getY();
        double dz = targetZ - mob.getZ();
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        double step = speed * BLOCKS_PER_TICK;
        if (distance <= step) {
            mob.setPos(targetX, targetY, targetZ);
            moving = false;
            return;
        }
        mob.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
        mob.setPos(mob.getX() + dx / distance * step, mob.getY() + dy / distance * step, mob.getZ() + dz / distance * step);
    }
}
