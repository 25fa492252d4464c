package net.minecraft.world.level.storage;

import net.minecraft.nbt.CompoundTag;

/** Stand-in for Minecraft's save reader (not the real game): reads from a compound tag. */
public class ValueInput {
    private final CompoundTag tag;

    public ValueInput(CompoundTag tag) {
        this.tag = tag;
    }

    public String getStringOr(String key, String fallback) {
        return tag.getStringOr(key, fallback);
    }
}
