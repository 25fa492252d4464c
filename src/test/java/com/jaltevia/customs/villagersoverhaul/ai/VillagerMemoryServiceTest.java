/*
 * Round-trips a villager's memory record and personality traits through one NBT compound. The
 * memory is filled by one AI tick, and the traits are replaced with a single trait. Both are
 * written, then the in-memory copies are cleared, then both are read back from the compound and
 * compared with the values from before the write. The villager lives on a bare server, with no
 * host started.
 */
package com.jaltevia.customs.villagersoverhaul.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.jaltevia.customs.villagersoverhaul.model.PersonalityTrait;
import com.jaltevia.customs.villagersoverhaul.model.VillagerMemoryRecord;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.class_1646;
import net.minecraft.class_2487;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.EntityType;

import org.junit.jupiter.api.Test;

class VillagerMemoryServiceTest {
    @Test
    void memoryAndTraitsTravelInTheVillagersNbt() {
        MinecraftServer server = new MinecraftServer();
        class_1646 villager = (class_1646) EntityType.VILLAGER.create(server.overworld());
        server.overworld().addFreshEntity(villager);
        // One AI tick gives the villager a memory that differs from the empty record, so the round
        // trip has content to carry.
        VillagerAiCoordinator.onVillagerTick(villager);
        VillagerMemoryRecord memory = VillagerMemoryService.INSTANCE.getMemory(villager);
        assertNotEquals(VillagerMemoryRecord.empty(), memory);
        // A trait the villager was not born with, so a lost list (which falls back to those) shows.
        Set<PersonalityTrait> traits = EnumSet.complementOf(EnumSet.copyOf(VillagerPersonalityService.INSTANCE.getTraits(villager)));
        // Keeps only the first trait of the complement in enum declaration order, the order
        // EnumSet iterates in; a villager with every trait would make next() throw here.
        traits.retainAll(Set.of(traits.iterator().next()));
        VillagerPersonalityService.INSTANCE.setTraits(villager, traits);

        class_2487 nbt = new class_2487();
        // Both services write into the same compound, so neither may overwrite the other's data.
        VillagerMemoryService.writeVillagerMemoryToNbt(villager, nbt);
        VillagerPersonalityService.writeVillagerTraitsToNbt(villager, nbt);
        // Clearing first means the compared values can only come back through the NBT.
        VillagerMemoryService.INSTANCE.clearMemory(villager);
        VillagerPersonalityService.INSTANCE.clearTraits(villager);
        VillagerMemoryService.readVillagerMemoryFromNbt(villager, nbt);
        VillagerPersonalityService.readVillagerTraitsFromNbt(villager, nbt);

        assertEquals(memory, VillagerMemoryService.INSTANCE.getMemory(villager));
        assertEquals(traits, VillagerPersonalityService.INSTANCE.getTraits(villager));
    }
}
