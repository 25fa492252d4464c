package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Stand-in for Minecraft's entity (not the real game): a type, ids, a level, a position and a facing, its motion and
 * the flags the game sets from the world around it (none of water, ladders or vehicles exist in the flat world, so
 * those stay false unless a subclass sets them; entities stand on its ground).
 */
public abstract class Entity {
    private static int lastId;

    private UUID uuid;
    private int id = ++lastId;
    private EntityType<?> type;
    protected Level level;
    private double x;
    private double y;
    private double z;
    private float yRot;
    protected float xRot;
    public double xOld;
    public double yOld;
    public double zOld;
    public int tickCount;
    protected Vec3 deltaMovement = Vec3.ZERO;
    protected boolean onGround = true;
    protected boolean wasTouchingWater;
    protected boolean underWater;
    protected boolean swimming;
    protected boolean shiftKeyDown;
    protected boolean sprinting;
    protected Entity vehicle;

    protected Entity(Level level, UUID uuid) {
        this.level = level;
        this.uuid = uuid;
    }

    protected Entity(EntityType<?> type, Level level) {
        this(level, UUID.randomUUID());
        this.type = type;
    }

    public EntityType<?> getType() {
        return type;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    /** The number the game knows the entity by in this session (the client's copy gets the server's). */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /** One game tick: the position before it is kept as the old position. */
    public void tick() {
        xOld = x;
        yOld = y;
        zOld = z;
        tickCount++;
    }

    public Level level() {
        return level;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = this.x - x;
        double dy = this.y - y;
        double dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 deltaMovement) {
        this.deltaMovement = deltaMovement;
    }

    public boolean onGround() {
        return onGround;
    }

    public boolean isInWater() {
        return wasTouchingWater;
    }

    public boolean isUnderWater() {
        return underWater;
    }

    public boolean isSwimming() {
        return swimming;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public boolean isSprinting() {
        return sprinting;
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    public BlockPos blockPosition() {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    /** The body's yaw as drawn; an entity without a separate body turns as a whole. */
    public float getVisualRotationYInDegrees() {
        return yRot;
    }

    public Vec3 getEyePosition() {
        return new Vec3(x, y + 1.62D, z);
    }

    /** The eye position between the last tick's and this tick's position. */
    public Vec3 getEyePosition(float partialTick) {
        return new Vec3(xOld + (x - xOld) * partialTick, yOld + (y - yOld) * partialTick + 1.62D,
            zOld + (z - zOld) * partialTick);
    }
}
