package net.minecraft;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;

/**
 * Stand-in for Minecraft's villager profession under its intermediary name (not the real game). Registered on first use
 * of the profession registry: none, the profession a villager has until it takes a job site (none exist here).
 */
public final class class_3852 {
    static final class_3852 NONE = Registry.register(class_7923.field_41195,
        Identifier.fromNamespaceAndPath("minecraft", "none"), new class_3852());
}
