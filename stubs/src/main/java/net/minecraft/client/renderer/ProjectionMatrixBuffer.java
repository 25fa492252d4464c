package net.minecraft.client.renderer;

import org.joml.Matrix4f;

/** Stand-in for Minecraft's projection matrix buffer (not the real game): hands back a copy of the matrix. */
public class ProjectionMatrixBuffer implements AutoCloseable {
    public ProjectionMatrixBuffer(String label) {
    }

    public Matrix4f getBuffer(Matrix4f projection) {
        return new Matrix4f(projection);
    }

    @Override
    public void close() {
    }
}
