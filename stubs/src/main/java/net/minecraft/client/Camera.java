package net.minecraft.client;

import net.minecraft.class_4184;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** Stand-in for Minecraft's camera (not the real game): at an entity's eyes, looking where it looks. */
public class Camera extends class_4184 {
    private Vec3 position = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private final Matrix4f projection = new Matrix4f();

    /**
     * Host side: places the camera for a frame drawn with this projection, at the entity's eyes or, detached (third
     * person), 4 blocks behind them.
     */
    public void setup(Entity entity, boolean detached, Matrix4f projection) {
        yRot = entity.getYRot();
        xRot = entity.getXRot();
        double yaw = Math.toRadians(yRot);
        double pitch = Math.toRadians(xRot);
        double back = detached ? 4.0D : 0.0D;
        Vec3 eyes = entity.getEyePosition();
        position = new Vec3(eyes.x + back * Math.sin(yaw) * Math.cos(pitch), eyes.y + back * Math.sin(pitch),
            eyes.z - back * Math.cos(yaw) * Math.cos(pitch));
        this.projection.set(projection);
    }

    public Vec3 position() {
        return position;
    }

    @Override
    protected void setRotation(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
    }

    /** Turns the camera's axes onto the world's: its +Z is the way it looks. */
    @Override
    public Quaternionf rotation() {
        return new Quaternionf().rotationYXZ((float) Math.toRadians(-yRot), (float) Math.toRadians(xRot), 0.0F);
    }

    /** Projection times the view rotation (no translation): yaw 0 looks to +Z, positive pitch looks down. */
    public Matrix4f getViewRotationProjectionMatrix(Matrix4f dest) {
        double yaw = Math.toRadians(yRot);
        double pitch = Math.toRadians(xRot);
        float dx = (float) (-Math.sin(yaw) * Math.cos(pitch));
        float dy = (float) -Math.sin(pitch);
        float dz = (float) (Math.cos(yaw) * Math.cos(pitch));
        return dest.set(projection).lookAlong(dx, dy, dz, 0.0F, 1.0F, 0.0F);
    }
}
