/*
 * Keeps a per-villager set of personality traits in memory, keyed by UUID, and saves and restores
 * it through NBT compound tags. On a villager's first resolveTraits call its traits are seeded
 * from bits of its UUID hash. Each later call adapts them to the villager's health ratio, the
 * night flag and its village's alert level, defence record, food and stability, and stores the
 * result when it changes. Both seeding and adaptation end by resolving contradictory pairs. The
 * static wrappers route save and load through the singleton.
 */
package com.jaltevia.customs.villagersoverhaul.ai;

import com.jaltevia.customs.villagersoverhaul.model.AlertLevel;
import com.jaltevia.customs.villagersoverhaul.model.PersonalityTrait;

import java.util.EnumSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.class_1646;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;

public final class VillagerPersonalityService {
    /**
     * Single shared instance behind a private constructor, so every caller, including the static
     * NBT wrappers, sees the same trait map.
     */
    public static final VillagerPersonalityService INSTANCE = new VillagerPersonalityService();

    private static final String NBT_ROOT = "VillagersOverhaulPersonality";
    private static final String NBT_TRAITS = "traits";

    /**
     * A ConcurrentHashMap tolerates concurrent access; stored EnumSets are not returned directly,
     * since callers always receive copies.
     */
    private final ConcurrentMap<UUID, EnumSet<PersonalityTrait>> traitsByVillager = new ConcurrentHashMap<>();

    private VillagerPersonalityService() {
    }

    public Set<PersonalityTrait> resolveTraits(class_1646 villager, VillageProfile village, long worldTick) {
        if (villager == null) {
            return Set.of();
        }
        UUID villagerId = villager.method_5667();
        // A new villager is seeded once from its UUID; the stored set is only read here, because
        // adaptTraits works on a copy.
        EnumSet<PersonalityTrait> traits = traitsByVillager.computeIfAbsent(
                villagerId,
                ignored -> generateBaseTraits(villagerId)
        );

        EnumSet<PersonalityTrait> adapted = adaptTraits(villager, village, traits, worldTick);
        // Write back only when adaptation changed something. For example, with no village, a
        // villager below 40% health gains FRAGILE and loses COURAGEOUS and RESILIENT, and the next
        // call starts from that set.
        if (!adapted.equals(traits)) {
            traitsByVillager.put(villagerId, adapted);
            traits = adapted;
        }
        return EnumSet.copyOf(traits);
    }

    public Set<PersonalityTrait> getTraits(class_1646 villager) {
        if (villager == null) {
            return Set.of();
        }
        EnumSet<PersonalityTrait> traits = traitsByVillager.get(villager.method_5667());
        // An unknown villager yields an immutable empty set rather than seeded traits; only
        // resolveTraits seeds.
        if (traits == null || traits.isEmpty()) {
            return Set.of();
        }
        return EnumSet.copyOf(traits);
    }

    public void setTraits(class_1646 villager, Set<PersonalityTrait> traits) {
        // A null or empty set is ignored rather than clearing the entry; clearTraits removes it.
        if (villager == null || traits == null || traits.isEmpty()) {
            return;
        }
        // Stored as a copy without contradiction checks, so the caller's later edits don't affect
        // it.
        traitsByVillager.put(villager.method_5667(), normalize(traits));
    }

    public void clearTraits(class_1646 villager) {
        if (villager == null) {
            return;
        }
        traitsByVillager.remove(villager.method_5667());
    }

    public void writeVillagerTraits(class_1646 villager, class_2487 nbt) {
        if (villager == null || nbt == null) {
            return;
        }
        Set<PersonalityTrait> traits = getTraits(villager);
        // Removing the root tag keeps stale traits from an earlier save from surviving; on load,
        // their absence clears the entry.
        if (traits.isEmpty()) {
            nbt.method_10551(NBT_ROOT);
            return;
        }

        class_2487 root = new class_2487();
        class_2499 traitList = new class_2499();
        for (PersonalityTrait trait : traits) {
            // Traits are saved by enum name, so a renamed constant is skipped when older saves
            // load.
            traitList.add(class_2519.method_23256(trait.name()));
        }
        root.method_10566(NBT_TRAITS, traitList);
        nbt.method_10566(NBT_ROOT, root);
    }

    public void readVillagerTraits(class_1646 villager, class_2487 nbt) {
        if (villager == null || nbt == null) {
            return;
        }
        // Without the root compound, the villager's entry is dropped, matching the empty-write
        // case above.
        if (!nbt.method_10573(NBT_ROOT, 10)) {
            clearTraits(villager);
            return;
        }

        class_2487 root = nbt.method_10562(NBT_ROOT);
        EnumSet<PersonalityTrait> traits = EnumSet.noneOf(PersonalityTrait.class);
        if (root.method_10573(NBT_TRAITS, 9)) {
            class_2499 traitList = root.method_10554(NBT_TRAITS, 8);
            for (int i = 0; i < traitList.size(); i++) {
                String raw = traitList.method_10608(i);
                try {
                    traits.add(PersonalityTrait.valueOf(raw));
                } catch (IllegalArgumentException ignored) {
                    // Skip unknown or malformed trait names.
                }
            }
        }

        // If nothing parsed, for example because every saved name is unknown, fall back to
        // UUID-seeded traits. Parsed names are stored as-is, without contradiction checks.
        if (traits.isEmpty()) {
            traits = generateBaseTraits(villager.method_5667());
        }
        traitsByVillager.put(villager.method_5667(), traits);
    }

    public static void writeVillagerTraitsToNbt(class_1646 villager, class_2487 nbt) {
        INSTANCE.writeVillagerTraits(villager, nbt);
    }

    public static void readVillagerTraitsFromNbt(class_1646 villager, class_2487 nbt) {
        INSTANCE.readVillagerTraits(villager, nbt);
    }

    /**
     * Seeds from the low six hash bits: bits 0–3 each pick one trait of a pair, and bits 4 and 5,
     * when clear, add DISCIPLINED and PANIC_PRONE. The same UUID always gives the same seed. For
     * hash 1, COURAGEOUS is picked alongside HARDWORKING, GENEROUS, RESILIENT, DISCIPLINED and
     * PANIC_PRONE, and sanitizing then drops COURAGEOUS.
     */
    private EnumSet<PersonalityTrait> generateBaseTraits(UUID villagerId) {
        int hash = villagerId == null ? 0 : villagerId.hashCode();
        EnumSet<PersonalityTrait> traits = EnumSet.noneOf(PersonalityTrait.class);

        traits.add((hash & 1) == 0 ? PersonalityTrait.PRUDENT : PersonalityTrait.COURAGEOUS);
        traits.add((hash & 2) == 0 ? PersonalityTrait.HARDWORKING : PersonalityTrait.SLOW);
        traits.add((hash & 4) == 0 ? PersonalityTrait.GENEROUS : PersonalityTrait.OPPORTUNISTIC);
        traits.add((hash & 8) == 0 ? PersonalityTrait.RESILIENT : PersonalityTrait.FRAGILE);

        if ((hash & 0x10) == 0) {
            traits.add(PersonalityTrait.DISCIPLINED);
        }
        if ((hash & 0x20) == 0) {
            traits.add(PersonalityTrait.PANIC_PRONE);
        }

        sanitizeContradictions(traits);
        return traits;
    }

    private EnumSet<PersonalityTrait> adaptTraits(
            class_1646 villager,
            VillageProfile village,
            Set<PersonalityTrait> current,
            long worldTick
    ) {
        // Works on a copy so the stored set stays untouched until resolveTraits replaces it.
        EnumSet<PersonalityTrait> next = normalize(current);
        if (villager == null) {
            return next;
        }

        // Max health is floored at 1 to avoid dividing by zero; for example, 6 of 20 health gives
        // 0.30, which is below the 0.40 threshold.
        float maxHealth = Math.max(1.0F, villager.method_6063());
        float healthRatio = villager.method_6032() / maxHealth;
        boolean night = villager.method_37908() != null && villager.method_37908().method_23886();

        if (healthRatio < 0.40F) {
            next.add(PersonalityTrait.FRAGILE);
            next.remove(PersonalityTrait.COURAGEOUS);
        } else if (healthRatio > 0.85F) {
            next.add(PersonalityTrait.RESILIENT);
        }

        if (night) {
            next.add(PersonalityTrait.PRUDENT);
        }

        if (village != null) {
            // Panic comes from a raid, or from failures exceeding successes by more than two (for
            // example, 5 against 2). Courage is stripped here only outside a raid, but sanitizing
            // removes it anyway if PANIC_PRONE remains.
            if (village.alertLevel().isAtLeast(AlertLevel.RAID)
                    || village.failedDefenses() > village.successfulDefenses() + 2) {
                next.add(PersonalityTrait.PANIC_PRONE);
                if (!village.alertLevel().isAtLeast(AlertLevel.RAID)) {
                    next.remove(PersonalityTrait.COURAGEOUS);
                }
            }
            // Runs after the panic check, so at least two more successes than failures cancels
            // panic, even one set by a raid.
            if (village.successfulDefenses() >= village.failedDefenses() + 2) {
                next.add(PersonalityTrait.COURAGEOUS);
                next.remove(PersonalityTrait.PANIC_PRONE);
            }

            // The food threshold is five per villager with a floor of 8; population 3 needs 15.
            // Below it, GENEROUS survives only at DANGER or above, and sanitizing then drops the
            // new OPPORTUNISTIC in its favour.
            if (village.storedFood() < Math.max(8, village.population() * 5)) {
                next.add(PersonalityTrait.OPPORTUNISTIC);
                if (!village.alertLevel().isAtLeast(AlertLevel.DANGER)) {
                    next.remove(PersonalityTrait.GENEROUS);
                }
            } else if (village.alertLevel() == AlertLevel.NORMAL && village.stabilityScore() >= 60) {
                next.add(PersonalityTrait.GENEROUS);
            }

            // This calm recovery only takes effect when resolveTraits is called on a tick
            // divisible by 400.
            if (village.stabilityScore() >= 65
                    && village.alertLevel() == AlertLevel.NORMAL
                    && worldTick % 400L == 0L) {
                next.remove(PersonalityTrait.PANIC_PRONE);
            }

            if (village.evolutionLevel().isAtLeast(com.jaltevia.customs.villagersoverhaul.model.VillageEvolutionLevel.LEVEL_3)) {
                next.add(PersonalityTrait.DISCIPLINED);
            }
        }

        sanitizeContradictions(next);
        return next;
    }

    private EnumSet<PersonalityTrait> normalize(Set<PersonalityTrait> traits) {
        if (traits == null || traits.isEmpty()) {
            return EnumSet.noneOf(PersonalityTrait.class);
        }
        return EnumSet.copyOf(traits);
    }

    /**
     * Resolves each conflicting pair in a fixed direction: FRAGILE beats RESILIENT, PANIC_PRONE
     * beats COURAGEOUS and GENEROUS beats OPPORTUNISTIC. HARDWORKING is added when neither
     * HARDWORKING nor SLOW is present.
     */
    private void sanitizeContradictions(EnumSet<PersonalityTrait> traits) {
        if (traits.contains(PersonalityTrait.FRAGILE) && traits.contains(PersonalityTrait.RESILIENT)) {
            traits.remove(PersonalityTrait.RESILIENT);
        }
        if (traits.contains(PersonalityTrait.COURAGEOUS) && traits.contains(PersonalityTrait.PANIC_PRONE)) {
            traits.remove(PersonalityTrait.COURAGEOUS);
        }
        if (traits.contains(PersonalityTrait.GENEROUS) && traits.contains(PersonalityTrait.OPPORTUNISTIC)) {
            traits.remove(PersonalityTrait.OPPORTUNISTIC);
        }
        if (!traits.contains(PersonalityTrait.HARDWORKING) && !traits.contains(PersonalityTrait.SLOW)) {
            traits.add(PersonalityTrait.HARDWORKING);
        }
    }
}
