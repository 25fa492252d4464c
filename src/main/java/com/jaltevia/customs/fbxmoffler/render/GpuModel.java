package com.jaltevia.customs.fbxmoffler.render;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.HashSet;
import java.util.Set;

import org.lwjgl.opengl.GL11;

/**
 * Grupo de malhas GPU com texturas e metadados de material.
 */
public final class GpuModel {

    /**
     * Values stored per mesh in blendModes.
     */
    public static final int BLEND_OPAQUE   = 0;
    public static final int BLEND_ALPHA    = 1;
    public static final int BLEND_ADDITIVE = 2;

    /** Malhas GPU do modelo. */
    public final GpuMesh[] meshes;

    /** GL texture IDs por mesh (0 = sem textura). */
    public final int[] textures;

    /** Toon textures por mesh (0 = sem toon). */
    public final int[] toonTextures;

    /** Modo de blend por mesh: BLEND_OPAQUE / BLEND_ALPHA / BLEND_ADDITIVE. */
    public final int[] blendModes;

    /** Ordem de desenho dos meshes. */
    public final int[] renderOrder;

    /** Textura padrão do modelo. */
    public final int defaultTexture;

    public GpuModel(GpuMesh[] meshes, int[] textures, int[] toonTextures, int[] blendModes,
                    int[] renderOrder, int defaultTexture) {
        this.meshes         = meshes;
        this.textures       = textures;
        this.toonTextures   = toonTextures;
        this.blendModes     = blendModes;
        this.renderOrder    = renderOrder;
        this.defaultTexture = defaultTexture;
    }

    /** Libera recursos GPU do modelo. Deve ser chamado na render thread. */
    public void delete() {
        RenderSystem.assertOnRenderThread();
        for (GpuMesh m : meshes) m.delete();
        // A texture ID can appear in several mesh or toon slots; the set makes each ID get deleted
        // only once.
        Set<Integer> deleted = new HashSet<>();
        for (int t : textures) {
            if (t != 0 && deleted.add(t)) GL11.glDeleteTextures(t);
        }
        for (int t : toonTextures) {
            if (t != 0 && deleted.add(t)) GL11.glDeleteTextures(t);
        }
        // The default texture is skipped if a mesh or toon slot already held the same ID.
        if (deleted.add(defaultTexture)) GL11.glDeleteTextures(defaultTexture);
    }
}
