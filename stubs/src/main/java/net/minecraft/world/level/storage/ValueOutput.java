package net.minecraft.world.level.storage;

import net.minecraft.nbt.CompoundTag;

/** Stand-in for Minecraft's save writer (not the real game): writes into a compound tag. */
public class ValueOutput {
    private final CompoundTag tag;

    public ValueOutput(CompoundTag tag) {
        this.tag = tag;
    }

    public void putString(String key, String value) {
        tag.putString(key, value);
    }
}
