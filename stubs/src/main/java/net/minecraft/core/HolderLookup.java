package net.minecraft.core;

/** Stand-in for Minecraft's registry lookup (not the real game); the mod only passes it on. */
public interface HolderLookup {
    interface Provider {
    }
}
