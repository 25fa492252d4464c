package net.minecraft;

import net.minecraft.resources.Identifier;

/** Stand-in for Minecraft's id under its intermediary name (not the real game): a Mojang Identifier (final, so held). */
public record class_2960(Identifier id) {
    public String method_12832() {
        return id.getPath();
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
