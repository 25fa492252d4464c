package net.minecraft.client.model;

/** Stand-in for Minecraft's entity model (not the real game): a model posed from render states of type S. */
public abstract class EntityModel<S> {
}
