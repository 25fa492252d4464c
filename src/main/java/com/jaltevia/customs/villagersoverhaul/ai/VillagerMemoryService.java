/*
 * Keeps each villager's memory record in memory and converts it to and from NBT compounds. Records
 * live in a concurrent map keyed by the UUID from method_5667(), with INSTANCE shared by the
 * static wrappers. On save, writeVillagerMemory puts a compound under NBT_ROOT holding one
 * sub-compound per known position plus a sorted, comma-joined flag string. On load,
 * readVillagerMemory rebuilds the record from that compound, or clears the entry when the key is
 * absent. Any lookup that finds nothing returns VillagerMemoryRecord.empty().
 */
package com.jaltevia.customs.villagersoverhaul.ai;

import com.jaltevia.customs.villagersoverhaul.model.VillagerMemoryRecord;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.class_1646;
import net.minecraft.class_2338;
import net.minecraft.class_2487;

public final class VillagerMemoryService {
    public static final VillagerMemoryService INSTANCE = new VillagerMemoryService();

    private static final String NBT_ROOT = "VillagersOverhaulMemory";
    private static final String NBT_POS_X = "X";
    private static final String NBT_POS_Y = "Y";
    private static final String NBT_POS_Z = "Z";
    private static final String NBT_FLAGS = "Flags";

    /**
     * Concurrent so that lookups and updates from different threads do not corrupt the map.
     * Entries stay until clearMemory or a load without NBT_ROOT removes them.
     */
    private final Map<UUID, VillagerMemoryRecord> memoryByVillager = new ConcurrentHashMap<>();

    public VillagerMemoryRecord getMemory(class_1646 villager) {
        if (villager == null) {
            return VillagerMemoryRecord.empty();
        }

        return this.memoryByVillager.getOrDefault(villager.method_5667(), VillagerMemoryRecord.empty());
    }

    public VillagerMemoryRecord getMemory(UUID villagerId) {
        if (villagerId == null) {
            return VillagerMemoryRecord.empty();
        }

        return this.memoryByVillager.getOrDefault(villagerId, VillagerMemoryRecord.empty());
    }

    public void setMemory(class_1646 villager, VillagerMemoryRecord memory) {
        // A null record is ignored rather than stored, so removing an entry needs clearMemory.
        if (villager == null || memory == null) {
            return;
        }

        this.memoryByVillager.put(villager.method_5667(), memory);
    }

    public void clearMemory(class_1646 villager) {
        if (villager == null) {
            return;
        }

        this.memoryByVillager.remove(villager.method_5667());
    }

    public VillagerMemoryRecord readFromNbt(class_2487 nbt) {
        // Empty input yields the empty record; otherwise each position key is read on its own, and
        // a missing key becomes an empty Optional.
        if (nbt == null || nbt.method_33133()) {
            return VillagerMemoryRecord.empty();
        }

        return new VillagerMemoryRecord(
            readPos(nbt, "safePos"),
            readPos(nbt, "lastAttackPos"),
            readPos(nbt, "knownFoodPos"),
            readPos(nbt, "workPos"),
            readPos(nbt, "homePos"),
            readPos(nbt, "blockedPathPos"),
            readPos(nbt, "lastThreatPos"),
            readPos(nbt, "allyInDangerPos"),
            readFlags(nbt)
        );
    }

    /**
     * Only present positions and a non-empty flag string are written. Keys already in nbt for
     * absent positions are left as they are.
     */
    public void writeToNbt(class_2487 nbt, VillagerMemoryRecord record) {
        if (nbt == null || record == null) {
            return;
        }

        writePos(nbt, "safePos", record.safePos());
        writePos(nbt, "lastAttackPos", record.lastAttackPos());
        writePos(nbt, "knownFoodPos", record.knownFoodPos());
        writePos(nbt, "workPos", record.workPos());
        writePos(nbt, "homePos", record.homePos());
        writePos(nbt, "blockedPathPos", record.blockedPathPos());
        writePos(nbt, "lastThreatPos", record.lastThreatPos());
        writePos(nbt, "allyInDangerPos", record.allyInDangerPos());
        writeFlags(nbt, record);
    }

    public class_2487 toNbt(VillagerMemoryRecord record) {
        class_2487 nbt = new class_2487();
        writeToNbt(nbt, record);
        return nbt;
    }

    public void writeVillagerMemory(class_1646 villager, class_2487 nbt) {
        if (villager == null || nbt == null) {
            return;
        }

        VillagerMemoryRecord record = getMemory(villager);
        // An empty record is not written; method_10551 is called with NBT_ROOT instead, so nothing
        // is saved for a villager with no memory.
        if (record.equals(VillagerMemoryRecord.empty())) {
            nbt.method_10551(NBT_ROOT);
            return;
        }

        class_2487 root = new class_2487();
        writeToNbt(root, record);

        // Attaches root only when method_33133() reports it has content.
        if (!root.method_33133()) {
            nbt.method_10566(NBT_ROOT, root);
        }
    }

    public void readVillagerMemory(class_1646 villager, class_2487 nbt) {
        if (villager == null || nbt == null) {
            return;
        }

        // Without a compound of type 10 under NBT_ROOT, the entry is cleared so no memory from
        // earlier is left for this villager.
        if (!nbt.method_10573(NBT_ROOT, 10)) {
            clearMemory(villager);
            return;
        }

        class_2487 root = nbt.method_10562(NBT_ROOT);
        VillagerMemoryRecord record = readFromNbt(root);
        setMemory(villager, record);
    }

    public static void writeVillagerMemoryToNbt(class_1646 villager, class_2487 nbt) {
        INSTANCE.writeVillagerMemory(villager, nbt);
    }

    public static void readVillagerMemoryFromNbt(class_1646 villager, class_2487 nbt) {
        INSTANCE.readVillagerMemory(villager, nbt);
    }

    /**
     * Missing coordinate keys inside the sub-compound are read through method_10550 as they are;
     * no check is made per coordinate.
     */
    private static Optional<class_2338> readPos(class_2487 nbt, String key) {
        if (!nbt.method_10573(key, 10)) {
            return Optional.empty();
        }

        class_2487 pos = nbt.method_10562(key);
        return Optional.of(new class_2338(
            pos.method_10550(NBT_POS_X),
            pos.method_10550(NBT_POS_Y),
            pos.method_10550(NBT_POS_Z)
        ));
    }

    /**
     * Each position is stored as a sub-compound with separate X, Y and Z integers under its own
     * key.
     */
    private static void writePos(class_2487 nbt, String key, Optional<class_2338> pos) {
        if (pos == null || pos.isEmpty()) {
            return;
        }

        class_2487 value = new class_2487();
        value.method_10569(NBT_POS_X, pos.get().method_10263());
        value.method_10569(NBT_POS_Y, pos.get().method_10264());
        value.method_10569(NBT_POS_Z, pos.get().method_10260());
        nbt.method_10566(key, value);
    }

    /**
     * A missing or blank flag string gives an empty set. Otherwise the string is split on commas,
     * tokens are trimmed, and empty tokens are dropped. Names that valueOf rejects are skipped, so
     * "A, ,B" where only A is a constant yields {A}.
     */
    private static EnumSet<VillagerMemoryRecord.VillagerMemoryFlag> readFlags(class_2487 nbt) {
        if (!nbt.method_10545(NBT_FLAGS)) {
            return EnumSet.noneOf(VillagerMemoryRecord.VillagerMemoryFlag.class);
        }

        String raw = nbt.method_10558(NBT_FLAGS);
        if (raw.isBlank()) {
            return EnumSet.noneOf(VillagerMemoryRecord.VillagerMemoryFlag.class);
        }

        return Arrays.stream(raw.split(","))
            .map(String::trim)
            .filter(token -> !token.isEmpty())
            .flatMap(token -> {
                try {
                    return Stream.of(VillagerMemoryRecord.VillagerMemoryFlag.valueOf(token));
                } catch (IllegalArgumentException ignored) {
                    return Stream.empty();
                }
            })
            .collect(Collectors.toCollection(() -> EnumSet.noneOf(VillagerMemoryRecord.VillagerMemoryFlag.class)));
    }

    /**
     * Names are sorted, so the same set always produces the same string. An empty set writes no
     * key, which readFlags then reads back as an empty set.
     */
    private static void writeFlags(class_2487 nbt, VillagerMemoryRecord record) {
        String raw = record.memoryFlags().stream()
            .map(Enum::name)
            .sorted()
            .collect(Collectors.joining(","));

        if (!raw.isBlank()) {
            nbt.method_10582(NBT_FLAGS, raw);
        }
    }
}
