package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_293;

/** Stand-in for Minecraft's vertex format (not the real game): its elements laid out one after another. */
public class VertexFormat extends class_293 {
    private final String name;
    private final List<VertexFormatElement> elements = new ArrayList<>();
    private final int vertexSize;

    /** Elements as name and byte size pairs, in order. */
    VertexFormat(String name, Object... namesAndSizes) {
        this.name = name;
        int offset = 0;
        for (int i = 0; i < namesAndSizes.length; i += 2) {
            int size = (Integer) namesAndSizes[i + 1];
            elements.add(new VertexFormatElement((String) namesAndSizes[i], offset, size));
            offset += size;
        }
        vertexSize = offset;
    }

    @Override
    public List<VertexFormatElement> getElements() {
        return elements;
    }

    public int getVertexSize() {
        return vertexSize;
    }

    /** The element's offset, or -1 when the format has no element of that name. */
    public int offsetOf(String elementName) {
        for (VertexFormatElement element : elements) {
            if (element.name().equals(elementName)) {
                return element.offset();
            }
        }
        return -1;
    }

    @Override
    public String toString() {
        return name + elements;
    }

    /** How vertices join into primitives. */
    public enum Mode implements class_293.class_5596 {
        DEBUG_LINES,
        TRIANGLES
    }
}
