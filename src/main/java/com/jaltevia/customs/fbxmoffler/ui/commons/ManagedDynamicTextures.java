/*
 * Tracks dynamic textures registered with the client texture manager under caller-chosen keys, so
 * a UI scope can swap or drop them as a group. register releases any texture already held for a
 * key before adding the new one, and clear or close releases all of them. get returns null for
 * keys that were never registered or have been released.
 */
package com.jaltevia.customs.fbxmoffler.ui.commons;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * Keeps dynamic textures unique per UI scope and explicitly releases them before
 * replacing them or when closed.
 */
public final class ManagedDynamicTextures implements AutoCloseable {
    /**
     * Shared by all instances, so every registered path is unique across scopes. Ids are written
     * in base 36, so id 36 becomes "10".
     */
    private static final AtomicLong NEXT_TEXTURE_ID = new AtomicLong();

    private final String scope;
    private final Map<String, Identifier> textureIds = new HashMap<>();

    public ManagedDynamicTextures(String scope) {
        this.scope = scope;
    }

    public Identifier get(String key) {
        return textureIds.get(key);
    }

    public Identifier register(String key, NativeImage image) {
        return register(key, new DynamicTexture(() -> "fbxmoffler-" + scope, image));
    }

    /**
     * Releasing first makes re-registering a key replace its texture, and each registration takes
     * a fresh id, so the new texture never reuses the old identifier.
     */
    public Identifier register(String key, DynamicTexture texture) {
        release(key);
        Identifier textureId = Identifier.fromNamespaceAndPath(
                "fbxmoffler",
                "dynamic_ui/" + scope + "/" + Long.toUnsignedString(NEXT_TEXTURE_ID.incrementAndGet(), 36)
        );
        Minecraft.getInstance().getTextureManager().register(textureId, texture);
        textureIds.put(key, textureId);
        return textureId;
    }

    public void release(String key) {
        Identifier textureId = textureIds.remove(key);
        if (textureId != null) {
            Minecraft.getInstance().getTextureManager().release(textureId);
        }
    }

    /**
     * Releases every tracked identifier with the texture manager before emptying the map, so later
     * get calls return null.
     */
    public void clear() {
        for (Identifier textureId : textureIds.values()) {
            Minecraft.getInstance().getTextureManager().release(textureId);
        }
        textureIds.clear();
    }

    @Override
    public void close() {
        clear();
    }
}
