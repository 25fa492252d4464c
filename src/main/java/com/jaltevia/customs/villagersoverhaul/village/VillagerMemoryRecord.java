/*
 * Mutable per-villager memory made of eight optional positions and an insertion-ordered set of
 * string flags, with writeNbt and fromNbt converting it to and from nbt. Positions are written
 * under fixed keys only when set, so a null position is simply absent and reads back as null.
 * Flags are written as a list under memory_flags and added back in list order.
 */
package com.jaltevia.customs.villagersoverhaul.village;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;

/**
 * Position memory and transient flags for a villager.
 */
public final class VillagerMemoryRecord {
    private class_2338 lastSafePos;
    private class_2338 lastAttackPos;
    private class_2338 knownFoodPos;
    private class_2338 workPos;
    private class_2338 homePos;
    private class_2338 blockedPathPos;
    private class_2338 lastThreatPos;
    private class_2338 allyInDangerPos;
    /**
     * LinkedHashSet keeps insertion order and drops duplicate flags, so the written order matches
     * the order in which flags were first added.
     */
    private final Set<String> memoryFlags = new LinkedHashSet<>();

    public class_2338 getLastSafePos() {
        return lastSafePos;
    }

    public void setLastSafePos(class_2338 lastSafePos) {
        this.lastSafePos = lastSafePos;
    }

    public class_2338 getLastAttackPos() {
        return lastAttackPos;
    }

    public void setLastAttackPos(class_2338 lastAttackPos) {
        this.lastAttackPos = lastAttackPos;
    }

    public class_2338 getKnownFoodPos() {
        return knownFoodPos;
    }

    public void setKnownFoodPos(class_2338 knownFoodPos) {
        this.knownFoodPos = knownFoodPos;
    }

    public class_2338 getWorkPos() {
        return workPos;
    }

    public void setWorkPos(class_2338 workPos) {
        this.workPos = workPos;
    }

    public class_2338 getHomePos() {
        return homePos;
    }

    public void setHomePos(class_2338 homePos) {
        this.homePos = homePos;
    }

    public class_2338 getBlockedPathPos() {
        return blockedPathPos;
    }

    public void setBlockedPathPos(class_2338 blockedPathPos) {
        this.blockedPathPos = blockedPathPos;
    }

    public class_2338 getLastThreatPos() {
        return lastThreatPos;
    }

    public void setLastThreatPos(class_2338 lastThreatPos) {
        this.lastThreatPos = lastThreatPos;
    }

    public class_2338 getAllyInDangerPos() {
        return allyInDangerPos;
    }

    public void setAllyInDangerPos(class_2338 allyInDangerPos) {
        this.allyInDangerPos = allyInDangerPos;
    }

    /**
     * Returns the live set, not a copy. Edits made through it show up in the next writeNbt.
     */
    public Set<String> getMemoryFlags() {
        return memoryFlags;
    }

    public class_2487 writeNbt() {
        class_2487 nbt = new class_2487();
        writePos(nbt, "last_safe_pos", lastSafePos);
        writePos(nbt, "last_attack_pos", lastAttackPos);
        writePos(nbt, "known_food_pos", knownFoodPos);
        writePos(nbt, "work_pos", workPos);
        writePos(nbt, "home_pos", homePos);
        writePos(nbt, "blocked_path_pos", blockedPathPos);
        writePos(nbt, "last_threat_pos", lastThreatPos);
        writePos(nbt, "ally_in_danger_pos", allyInDangerPos);

        // The flag list is written even when empty, so memory_flags is always present in the
        // output.
        class_2499 flags = new class_2499();
        for (String flag : memoryFlags) {
            flags.add(class_2519.method_23256(flag));
        }
        nbt.method_10566("memory_flags", flags);
        return nbt;
    }

    public static VillagerMemoryRecord fromNbt(class_2487 nbt) {
        VillagerMemoryRecord record = new VillagerMemoryRecord();
        // A null tag gives an empty record with every position null and no flags.
        if (nbt == null) {
            return record;
        }

        // Each of the eight fields is read on its own, so a tag holding only some keys leaves the
        // rest null.
        record.lastSafePos = readPos(nbt, "last_safe_pos");
        record.lastAttackPos = readPos(nbt, "last_attack_pos");
        record.knownFoodPos = readPos(nbt, "known_food_pos");
        record.workPos = readPos(nbt, "work_pos");
        record.homePos = readPos(nbt, "home_pos");
        record.blockedPathPos = readPos(nbt, "blocked_path_pos");
        record.lastThreatPos = readPos(nbt, "last_threat_pos");
        record.allyInDangerPos = readPos(nbt, "ally_in_danger_pos");

        // 8 is the NBT string tag type
        class_2499 flags = nbt.method_10554("memory_flags", 8);
        for (int i = 0; i < flags.size(); i++) {
            // Duplicate flags in stored data collapse into a single entry.
            record.memoryFlags.add(flags.method_10608(i));
        }
        return record;
    }

    private static void writePos(class_2487 nbt, String key, class_2338 pos) {
        // Skipping null leaves the key absent, which is how readPos tells an unset position from a
        // stored one.
        if (pos != null) {
            nbt.method_10544(key, pos.method_10063());
        }
    }

    private static class_2338 readPos(class_2487 nbt, String key) {
        // The key check makes an absent entry read back as null, mirroring writePos.
        return nbt.method_10545(key) ? class_2338.method_10092(nbt.method_10537(key)) : null;
    }
}
