package net.minecraft;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Stand-in for Minecraft's registry under its intermediary name (not the real game): a Mojang Registry. */
public class class_2378<T> extends Registry<T> {
    public class_2378(ResourceKey<? extends Registry<T>> key, Runnable bootstrap) {
        super(key, bootstrap);
    }

    /** The value's id, or null for a value not registered. */
    public class_2960 method_10221(T value) {
        Identifier id = getKey(value);
        return id == null ? null : new class_2960(id);
    }
}
