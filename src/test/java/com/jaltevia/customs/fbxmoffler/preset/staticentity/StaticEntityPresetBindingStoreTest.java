/*
 * Checks that static entity bindings match only the kind of target their selector mode names. One
 * preset holds a TYPE row for living entities. The other holds two vehicle rows and an ID row.
 * Entity lookups and vehicle lookups then show which rows each one consults and how vehicle names
 * are compared.
 */
package com.jaltevia.customs.fbxmoffler.preset.staticentity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.jaltevia.customs.fbxmoffler.preset.staticentity.StaticEntityPresetBindingStore.SelectorMode;
import com.jaltevia.customs.fbxmoffler.preset.staticentity.StaticEntityPresetBindingStore.StaticEntityPresetBinding;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StaticEntityPresetBindingStoreTest {
    private static StaticEntityPresetBinding row(SelectorMode mode, String selector) {
        StaticEntityPresetBinding row = new StaticEntityPresetBinding();
        row.mode = mode;
        row.selector = selector;
        row.presetId = "x";
        return row;
    }

    @Test
    void typeIdAndMtrVehicleBindingsEachMatchTheirOwnKind(@TempDir Path config) throws Exception {
        System.setProperty("fbxmoffler.configDir", config.toString());
        for (String id : new String[]{"bus", "cart"}) {
            Path folder = Files.createDirectories(StaticEntityPresetManager.getInstance().getPresetsRoot().resolve(id));
            Files.writeString(folder.resolve("preset.json"), "{\"name\":\"" + id + "\"}");
        }
        StaticEntityPresetManager.getInstance().reload();
        StaticEntityPresetBindingStore.replaceBindingsForPreset("cart", List.of(row(SelectorMode.TYPE, "living")));
        StaticEntityPresetBindingStore.replaceBindingsForPreset("bus", List.of(row(SelectorMode.MTR_VEHICLE, " Bus 01 "),
            row(SelectorMode.MTR_VEHICLE, "minecraft:zombie"), row(SelectorMode.ID, "minecraft:pig")));
        // Entities need a level to be created in, and the overworld of a fresh server provides
        // one.
        Level level = new MinecraftServer().overworld();

        // "BUS 01" finds the row saved as " Bus 01 ", so vehicle names are compared trimmed and
        // without regard to case.
        assertEquals("bus", StaticEntityPresetBindingStore.getMtrVehiclePresetId("BUS 01"));
        // "bus_01" finds nothing, because an underscore does not count as a space.
        assertEquals("", StaticEntityPresetBindingStore.getMtrVehiclePresetId("bus_01"));
        // A pig is living, so the cart TYPE row would also fit, but the ID row that names the pig
        // decides.
        assertEquals("bus", StaticEntityPresetBindingStore.resolvePresetId(EntityType.PIG.create(level)),
            "an ID row wins over an earlier TYPE row");
        assertEquals("cart", StaticEntityPresetBindingStore.resolvePresetId(EntityType.ZOMBIE.create(level)),
            "an MTR_VEHICLE row never matches an entity");
        assertEquals("", StaticEntityPresetBindingStore.getMtrVehiclePresetId("minecraft:pig"),
            "an ID row is no vehicle binding");
    }
}
