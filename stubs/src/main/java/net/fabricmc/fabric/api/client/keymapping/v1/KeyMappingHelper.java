package net.fabricmc.fabric.api.client.keymapping.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.KeyMapping;

/** Stand-in for Fabric API's key mapping registry (not the real API); the host feeds key presses to these. */
public final class KeyMappingHelper {
    private static final List<KeyMapping> MAPPINGS = new CopyOnWriteArrayList<>();

    private KeyMappingHelper() {
    }

    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        MAPPINGS.add(mapping);
        return mapping;
    }

    /** Host side: every registered mapping. */
    public static List<KeyMapping> mappings() {
        return MAPPINGS;
    }
}
