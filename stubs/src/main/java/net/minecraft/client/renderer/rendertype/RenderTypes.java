package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.Identifier;

/** Stand-in for Minecraft's render type factory (not the real game). */
public final class RenderTypes {
    private RenderTypes() {
    }

    public static RenderType entityCutout(Identifier texture) {
        return new RenderType("entity_cutout", texture, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.TRIANGLES);
    }
}
