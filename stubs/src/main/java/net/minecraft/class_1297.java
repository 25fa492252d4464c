package net.minecraft;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Stand-in for Minecraft's entity under its intermediary name (not the real game): a Mojang Entity, which the living
 * entities and dropped items extend. Its box is 0.6 wide and 1.8 high.
 */
public abstract class class_1297 extends Entity {
    private boolean removed;

    protected class_1297(Level level, UUID uuid) {
        super(level, uuid);
    }

    protected class_1297(EntityType<?> type, Level level) {
        super(type, level);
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
