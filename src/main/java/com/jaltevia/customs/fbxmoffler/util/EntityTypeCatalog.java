/*
 * Supplies entity filter keys and entity IDs for selection lists, and tests an entity against a
 * key. The keys are "living", "mob" and each MobCategory's serialized name in lowercase.
 * matchesType reads these same keys, and displayType turns them into labels.
 */
package com.jaltevia.customs.fbxmoffler.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;

public final class EntityTypeCatalog {
    private EntityTypeCatalog() {}

    public static List<String> listTypeKeys() {
        // The LinkedHashSet keeps insertion order and drops a category name that repeats an
        // earlier key.
        LinkedHashSet<String> out = new LinkedHashSet<>();
        out.add("living");
        out.add("mob");
        for (MobCategory spawnGroup : MobCategory.values()) {
            out.add(spawnGroup.getSerializedName().toLowerCase(Locale.ROOT));
        }
        return new ArrayList<>(out);
    }

    /**
     * For example, "water_creature" becomes "Water creature"; null or blank gives "(none)".
     */
    public static String displayType(String rawType) {
        if (rawType == null || rawType.isBlank()) return "(none)";
        String normalized = rawType.trim().toLowerCase(Locale.ROOT).replace('_', ' ');
        if (normalized.isEmpty()) return "(none)";
        return Character.toUpperCase(normalized.charAt(0)) + normalized.substring(1);
    }

    public static List<String> listEntityIds() {
        List<String> ids = new ArrayList<>();
        for (Identifier id : BuiltInRegistries.ENTITY_TYPE.keySet()) {
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(id);
            if (type == null) continue;
            ids.add(id.toString());
        }
        ids.sort(Comparator.naturalOrder());
        return ids;
    }

    public static boolean matchesType(Entity entity, String rawType) {
        if (entity == null || rawType == null || rawType.isBlank()) return false;
        // Spaces become underscores, reversing displayType, so the label "Water creature" matches
        // the category key water_creature.
        String type = rawType.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
        if (type.isEmpty()) return false;

        // These two keys are tested by class and never compared with the entity's category.
        if ("living".equals(type)) return entity instanceof LivingEntity;
        if ("mob".equals(type)) return entity instanceof Mob;

        String spawnGroup = entity.getType().getCategory().getSerializedName().toLowerCase(Locale.ROOT);
        return spawnGroup.equals(type);
    }
}
