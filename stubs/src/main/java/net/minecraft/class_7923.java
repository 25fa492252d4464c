package net.minecraft;

import java.util.Objects;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Stand-in for Minecraft's built-in registries under their intermediary name (not the real game). */
public class class_7923 extends BuiltInRegistries {
    public static final class_2378<class_3852> field_41195 = new class_2378<>(
        ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("minecraft", "villager_profession")),
        () -> Objects.requireNonNull(class_3852.NONE));

    protected class_7923() {
    }
}
