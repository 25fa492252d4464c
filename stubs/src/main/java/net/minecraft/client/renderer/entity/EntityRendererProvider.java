package net.minecraft.client.renderer.entity;

/** Stand-in for Minecraft's entity renderer factory (not the real game): only the context renderers are made with. */
public interface EntityRendererProvider {
    /** What an entity renderer is made with. */
    final class Context {
    }
}
