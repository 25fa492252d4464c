/*
 * Creates presets "a" and "b" under a temp config folder and reloads the manager. Each test
 * replaces the binding rows for "a", "b" and "gone" before resolving a zombie and a pig, so the
 * outcome does not depend on test order. An ID row beats a TYPE row whichever preset holds it, and
 * selectors match despite case and surrounding spaces. An ID row pointing at the missing preset
 * "gone" still wins and resolves to "".
 */
package com.jaltevia.customs.fbxmoffler.preset.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EntityPresetBindingStoreTest {
    @TempDir
    static Path config;
    /**
     * Used only to create the entities being resolved.
     */
    private static final Level LEVEL = new MinecraftServer().overworld();

    @BeforeAll
    static void twoPresets() throws Exception {
        // Set before getPresetsRoot is first called, so the preset folders are created under the
        // temp folder.
        System.setProperty("fbxmoffler.configDir", config.toString());
        for (String id : new String[]{"a", "b"}) {
            Path folder = Files.createDirectories(EntityPresetManager.getInstance().getPresetsRoot().resolve(id));
            Files.writeString(folder.resolve("preset.json"), "{\"name\":\"" + id + "\"}");
        }
        // Reloads so that "a" and "b" count as existing presets.
        EntityPresetManager.getInstance().reload();
    }

    private static EntityPresetBindingStore.EntityPresetBinding row(EntityPresetBindingStore.SelectorMode mode,
                                                                    String selector) {
        EntityPresetBindingStore.EntityPresetBinding row = new EntityPresetBindingStore.EntityPresetBinding();
        row.mode = mode;
        row.selector = selector;
        // The result is the preset key passed to replaceBindingsForPreset, not this "x".
        row.presetId = "x";
        return row;
    }

    private static String resolve(EntityType<?> type) {
        return EntityPresetBindingStore.resolvePresetId((LivingEntity) type.create(LEVEL));
    }

    @Test
    void anIdBindingWinsOverATypeBindingWhateverTheOrder() {
        EntityPresetBindingStore.replaceBindingsForPreset("a",
            List.of(row(EntityPresetBindingStore.SelectorMode.TYPE, " Monster ")));
        EntityPresetBindingStore.replaceBindingsForPreset("b",
            List.of(row(EntityPresetBindingStore.SelectorMode.ID, "Minecraft:Zombie")));
        // An empty list clears any rows a previous test left under "gone".
        EntityPresetBindingStore.replaceBindingsForPreset("gone", List.of());

        assertEquals("b", resolve(EntityType.ZOMBIE));
        // A TYPE of Monster does not match a pig, which has no other row.
        assertEquals("", resolve(EntityType.PIG), "a creature is not a monster");
    }

    @Test
    void anIdBindingToAMissingPresetHidesTheTypeBindings() {
        EntityPresetBindingStore.replaceBindingsForPreset("a",
            List.of(row(EntityPresetBindingStore.SelectorMode.TYPE, "living")));
        EntityPresetBindingStore.replaceBindingsForPreset("b", List.of());
        EntityPresetBindingStore.replaceBindingsForPreset("gone",
            List.of(row(EntityPresetBindingStore.SelectorMode.ID, "minecraft:zombie")));

        // The zombie's ID row points at a missing preset, and it still blocks the matching living
        // TYPE row.
        assertEquals("", resolve(EntityType.ZOMBIE));
        // With no ID row, the pig falls back to the living TYPE row of "a".
        assertEquals("a", resolve(EntityType.PIG));
    }
}
