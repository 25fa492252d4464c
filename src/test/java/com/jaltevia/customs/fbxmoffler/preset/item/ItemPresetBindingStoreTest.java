/*
 * Exercises item preset lookups against real preset folders in a temporary config directory. The
 * first test writes three presets and binds the iron axe under four rows of differing scope. It
 * checks which preset each player or entity lookup returns, then shows a world item binding taking
 * the axe away from held-item lookups. The second test checks that a bindings file which failed to
 * parse stays untouched on disk after a save.
 */
package com.jaltevia.customs.fbxmoffler.preset.item;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ItemPresetBindingStoreTest {
    private static ItemPresetBindingStore.ItemPresetBinding row(String itemId, String player, String entity) {
        ItemPresetBindingStore.ItemPresetBinding row = new ItemPresetBindingStore.ItemPresetBinding();
        row.itemId = itemId;
        row.itemPresetId = "x";
        row.playerPresetId = player;
        row.entityPresetId = entity;
        return row;
    }

    @Test
    void aScopedRowBeatsTheGenericOneInItsOwnContextAndAWorldItemBindingTakesTheItem(@TempDir Path config)
            throws Exception {
        // Points the config directory at this test's temp folder, so the preset folders and
        // bindings files below sit there.
        System.setProperty("fbxmoffler.configDir", config.toString());
        for (String id : new String[]{"generic", "for_p1", "for_e1"}) {
            Path folder = Files.createDirectories(ItemPresetManager.getInstance().getPresetsRoot().resolve(id));
            Files.writeString(folder.resolve("preset.json"), "{\"name\":\"" + id + "\"}");
        }
        ItemPresetManager.getInstance().reload();
        ItemPresetBindingStore.replaceBindingsForPreset("for_p1", List.of(row("minecraft:iron_axe", "p1", "")));
        // Spaces and capitals around the id do not stop this row from matching, as the entity
        // lookup for e1 below shows.
        ItemPresetBindingStore.replaceBindingsForPreset("for_e1", List.of(row(" Minecraft:Iron_Axe ", "", "e1")));
        ItemPresetBindingStore.replaceBindingsForPreset("generic", List.of(row("minecraft:iron_axe", "", "")));
        // No folder was written for "gone", so this row points at a preset that does not exist.
        ItemPresetBindingStore.replaceBindingsForPreset("gone", List.of(row("minecraft:iron_axe", "p2", "")));
        ItemStack axe = new ItemStack(Items.IRON_AXE);

        assertEquals("for_p1", ItemPresetBindingStore.resolveForPlayerItem(axe, "p1"));
        assertEquals("generic", ItemPresetBindingStore.resolveForPlayerItem(axe, "p2"), "a missing preset is skipped");
        assertEquals("for_e1", ItemPresetBindingStore.resolveForEntityItem(axe, "e1"));
        // This is an entity lookup for p1, so the player-scoped row for p1 is not considered and
        // the generic row answers.
        assertEquals("generic", ItemPresetBindingStore.resolveForEntityItem(axe, "p1"), "player rows stay out");
        assertEquals("", ItemPresetBindingStore.resolveForPlayerItem(new ItemStack(Items.BOW), "p1"));

        WorldItemPresetBindingStore.WorldItemBinding world = new WorldItemPresetBindingStore.WorldItemBinding();
        world.itemId = "minecraft:iron_axe";
        world.presetId = "generic";
        WorldItemPresetBindingStore.replaceBindingsForPreset("generic", List.of(world));
        assertEquals("generic", WorldItemPresetBindingStore.resolvePresetId(axe));
        // With the world binding in place, the held-item lookup returns empty even though the p1
        // row still exists.
        assertEquals("", ItemPresetBindingStore.resolveForPlayerItem(axe, "p1"));
    }

    @Test
    void aBindingsFileThatCannotBeReadIsNotOverwrittenBySaving(@TempDir Path config) throws Exception {
        System.setProperty("fbxmoffler.configDir", config.toString());
        Path file = Files.createDirectories(ItemPresetManager.getInstance().getPresetsRoot().getParent())
            .resolve("item_bindings.json");
        // The JSON array is left open, so load cannot parse the file.
        Files.writeString(file, "{\"bindings\": [");
        ItemPresetBindingStore.load();
        ItemPresetBindingStore.replaceBindingsForPreset("generic", List.of(row("minecraft:bow", "", "")));
        ItemPresetBindingStore.save();
        assertEquals("{\"bindings\": [", Files.readString(file));
    }
}
