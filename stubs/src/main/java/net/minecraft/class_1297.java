package net.minecraft;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Stand-in for Minecraft's entity under its intermediary name (not the real game): a Mojang Entity, which the living
 * entities and dropped items extend. Its box is 0.6 wide and 1.8 high. Each tick copies the last position and the
 * age into the fields of their older names.
 */
public abstract class class_1297 extends Entity {
    public double field_6038;
    public double field_5971;
    public double field_5989;
    public int field_6012;
    private boolean removed;

    protected class_1297(Level level, UUID uuid) {
        super(level, uuid);
    }

    protected class_1297(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Override
    public void tick() {
        super.tick();
        field_6038 = xOld;
        field_5971 = yOld;
        field_5989 = zOld;
        field_6012 = tickCount;
    }

    public int method_5628() {
        return getId();
    }

    public double method_23317() {
        return getX();
    }

    public double method_23318() {
        return getY();
    }

    public double method_23321() {
        return getZ();
    }

    public class_243 method_5836(float partialTick) {
        return class_243.of(getEyePosition(partialTick));
    }

    /** The unit vector the entity looks along: yaw 0 looks to +Z, positive pitch looks down. */
    public class_243 method_5828(float partialTick) {
        double yaw = Math.toRadians(getYRot());
        double pitch = Math.toRadians(getXRot());
        return new class_243(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    /** The block the eyes look at within the distance. */
    public class_239 method_5745(double distance, float partialTick, boolean includeFluids) {
        class_243 start = method_5836(partialTick);
        class_243 look = method_5828(partialTick);
        class_243 end = start.method_1031(look.x * distance, look.y * distance, look.z * distance);
        return method_37908().method_17742(new class_3959(start, end, class_3959.class_3960.field_17559,
            includeFluids ? class_3959.class_242.field_1347 : class_3959.class_242.field_1348, this));
    }

    public UUID method_5667() {
        return getUUID();
    }

    public String method_5845() {
        return getUUID().toString();
    }

    public class_2338 method_24515() {
        return class_2338.of(blockPosition());
    }

    public class_1937 method_37908() {
        return (class_1937) level();
    }

    public boolean method_31481() {
        return removed;
    }

    /** Removes the entity from its level. */
    public void method_31472() {
        removed = true;
        level().entities().remove(this);
    }

    public boolean method_5805() {
        return !removed;
    }

    public class_238 method_5829() {
        return new class_238(getX() - 0.3D, getY(), getZ() - 0.3D, getX() + 0.3D, getY() + 1.8D, getZ() + 0.3D);
    }

    public double method_5858(class_1297 other) {
        return distanceToSqr(other.getX(), other.getY(), other.getZ());
    }

    public double method_5649(double x, double y, double z) {
        return distanceToSqr(x, y, z);
    }
}
