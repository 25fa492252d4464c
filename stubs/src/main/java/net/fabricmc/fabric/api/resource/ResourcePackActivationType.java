package net.fabricmc.fabric.api.resource;

/** Stand-in for Fabric API's built-in pack activation types (not the real API). */
public enum ResourcePackActivationType {
    ALWAYS_ENABLED
}
