/*
 * Writes each attribute at the vertex's start plus its element's offset in a native-order direct
 * buffer, which doubles when the next vertex would not fit.
 */
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.minecraft.class_287;

/**
 * Stand-in for Minecraft's buffer builder (not the real game): writes each vertex's attributes into a native buffer
 * in its format's layout; attributes the format lacks are dropped.
 */
public class BufferBuilder extends class_287 implements VertexConsumer {
    private final VertexFormat format;
    private ByteBuffer buffer;
    private int vertexCount;
    private int vertexStart = -1;

    /**
     * The mode is ignored here, and nothing checks that every element of a vertex was set, unlike
     * Minecraft, which throws for missing elements.
     */
    public BufferBuilder(VertexFormat.Mode mode, VertexFormat format) {
        this.format = format;
        buffer = ByteBuffer.allocateDirect(format.getVertexSize() * 64).order(ByteOrder.nativeOrder());
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        int size = format.getVertexSize();
        vertexStart = vertexCount * size;
        if (vertexStart + size > buffer.capacity()) {
            ByteBuffer bigger = ByteBuffer.allocateDirect(buffer.capacity() * 2).order(ByteOrder.nativeOrder());
            bigger.put(buffer.clear());
            buffer = bigger;
        }
        vertexCount++;
        int at = at("Position");
        if (at >= 0) {
            buffer.putFloat(at, x).putFloat(at + 4, y).putFloat(at + 8, z);
        }
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        int at = at("Color");
        if (at >= 0) {
            buffer.put(at, (byte) red).put(at + 1, (byte) green).put(at + 2, (byte) blue).put(at + 3, (byte) alpha);
        }
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        int at = at("UV0");
        if (at >= 0) {
            buffer.putFloat(at, u).putFloat(at + 4, v);
        }
        return this;
    }

    @Override
    public VertexConsumer setOverlay(int packedOverlay) {
        return putShorts("UV1", packedOverlay);
    }

    @Override
    public VertexConsumer setLight(int packedLight) {
        return putShorts("UV2", packedLight);
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        int at = at("Normal");
        if (at >= 0) {
            buffer.put(at, (byte) (x * 127.0F)).put(at + 1, (byte) (y * 127.0F)).put(at + 2, (byte) (z * 127.0F));
        }
        return this;
    }

    /** The vertices added so far, or null when there are none. */
    public MeshData build() {
        if (vertexCount == 0) {
            return null;
        }
        ByteBuffer vertices = buffer.duplicate().order(ByteOrder.nativeOrder()).limit(vertexCount * format.getVertexSize());
        return new MeshData(vertices, new MeshData.DrawState(vertexCount));
    }

    private VertexConsumer putShorts(String element, int packed) {
        int at = at(element);
        if (at >= 0) {
            buffer.putShort(at, (short) (packed & 0xFFFF)).putShort(at + 2, (short) (packed >>> 16));
        }
        return this;
    }

    /** Where the current vertex's element starts, or -1 when the format lacks it. */
    private int at(String element) {
        int offset = format.offsetOf(element);
        return offset < 0 || vertexStart < 0 ? -1 : vertexStart + offset;
    }
}
