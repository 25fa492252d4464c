package net.minecraft;

import org.joml.Quaternionf;

/** Stand-in for Minecraft's camera under its intermediary name (not the real game): Mojang's Camera extends it. */
public abstract class class_4184 {
    protected abstract void setRotation(float yRot, float xRot);

    public abstract Quaternionf rotation();

    public Quaternionf method_23767() {
        return rotation();
    }
}
