package net.minecraft.world.entity;

import net.minecraft.class_1542;
import net.minecraft.class_1588;
import net.minecraft.class_1646;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Stand-in for Minecraft's entity type (not the real game): a category and a factory. Registered on first use of the
 * entity type registry: the player and the dropped item (which the game makes itself), and a handful of mobs to list,
 * bind and spawn (villager, zombie, pig, bat, squid, cod: one of each category).
 */
public class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = register("player", null, MobCategory.MISC);
    public static final EntityType<ItemEntity> ITEM = register("item", class_1542::new, MobCategory.MISC);
    public static final EntityType<Mob> VILLAGER = register("villager", class_1646::new, MobCategory.MISC);
    public static final EntityType<Mob> ZOMBIE = register("zombie", class_1588::new, MobCategory.MONSTER);
    public static final EntityType<Mob> PIG = register("pig", Mob::new, MobCategory.CREATURE);
    public static final EntityType<Mob> BAT = register("bat", Mob::new, MobCategory.AMBIENT);
    public static final EntityType<Mob> SQUID = register("squid", Mob::new, MobCategory.WATER_CREATURE);
    public static final EntityType<Mob> COD = register("cod", Mob::new, MobCategory.WATER_AMBIENT);

    private final EntityFactory<T> factory;
    private final MobCategory category;

    public EntityType(EntityFactory<T> factory, MobCategory category) {
        this.factory = factory;
        this.category = category;
    }

    private static <T extends Entity> EntityType<T> register(String name, EntityFactory<T> factory, MobCategory category) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("minecraft", name),
            new EntityType<>(factory, category));
    }

    public MobCategory getCategory() {
        return category;
    }

    /** A new entity of this type in the level, or null for a type that is not made this way (the player). */
    public T create(Level level) {
        return factory == null ? null : factory.create(this, level);
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(this));
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
