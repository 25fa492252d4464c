package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

/** Stand-in for Minecraft's built mesh (not the real game): the vertex bytes and their count. */
public final class MeshData implements AutoCloseable {
    private final ByteBuffer vertexBuffer;
    private final DrawState drawState;

    MeshData(ByteBuffer vertexBuffer, DrawState drawState) {
        this.vertexBuffer = vertexBuffer;
        this.drawState = drawState;
    }

    public ByteBuffer vertexBuffer() {
        return vertexBuffer;
    }

    public DrawState drawState() {
        return drawState;
    }

    @Override
    public void close() {
    }

    /** How many vertices to draw. */
    public record DrawState(int vertexCount) {
    }
}
