package net.minecraft;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Stand-in for Minecraft's registry key under its intermediary name (not the real game): a Mojang ResourceKey (a record, so held). */
public record class_5321<T>(ResourceKey<T> key) {
    /** Host side: the key of the id in the registry of that name. */
    static <T> class_5321<T> of(String registry, String id) {
        return new class_5321<>(ResourceKey.create(ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("minecraft", registry)),
            Identifier.fromNamespaceAndPath("minecraft", id)));
    }

    public class_2960 method_29177() {
        return new class_2960(key.identifier());
    }
}
