package com.mojang.blaze3d.vertex;

import net.minecraft.class_296;

/** Stand-in for Minecraft's vertex format element (not the real game): a named attribute at a byte offset. */
public record VertexFormatElement(String name, int offset, int byteSize) implements class_296 {
}
