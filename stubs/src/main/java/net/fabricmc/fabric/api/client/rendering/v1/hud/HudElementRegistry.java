package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** Stand-in for Fabric API's HUD element registry (not the real API): the HUD's elements in drawing order. */
public final class HudElementRegistry {
    private static final Map<Identifier, HudElement> ELEMENTS = new LinkedHashMap<>();

    private HudElementRegistry() {
    }

    public static void addLast(Identifier id, HudElement element) {
        ELEMENTS.put(id, element);
    }

    /** Host side: the elements, first drawn first. */
    public static Map<Identifier, HudElement> elements() {
        return ELEMENTS;
    }
}
