package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** Stand-in for Minecraft's texture manager (not the real game): holds the textures registered by id until released. */
public class TextureManager {
    private final Map<Identifier, DynamicTexture> textures = new HashMap<>();

    public void register(Identifier id, DynamicTexture texture) {
        textures.put(id, texture);
    }

    public void release(Identifier id) {
        DynamicTexture texture = textures.remove(id);
        if (texture != null) {
            texture.close();
        }
    }
}
