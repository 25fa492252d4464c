package net.minecraft.world.item;

/** Stand-in for Minecraft's creative tab (not the real game); only its key is used. */
public final class CreativeModeTab {
    private CreativeModeTab() {
    }
}
