package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.Identifier;

/** Stand-in for Minecraft's render type (not the real game): a name, a texture, a vertex format and a mode. */
public record RenderType(String name, Identifier texture, VertexFormat format, VertexFormat.Mode mode) {
}
