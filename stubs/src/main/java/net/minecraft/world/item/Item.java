package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ItemLike;

/** Stand-in for Minecraft's item (not the real game). */
public class Item implements ItemLike {
    protected final Properties properties;

    public Item(Properties properties) {
        this.properties = properties;
    }

    /** The value of a data component that every stack of this item has, or null. */
    @SuppressWarnings("unchecked")
    <T> T defaultComponent(DataComponentType<T> type) {
        return (T) properties.components.get(type);
    }

    public static class Properties {
        ResourceKey<Item> id;
        final Map<DataComponentType<?>, Object> components = new HashMap<>();

        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.put(type, value);
            return this;
        }
    }
}
