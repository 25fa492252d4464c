package net.minecraft.world.item;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ItemLike;

/** Stand-in for Minecraft's item (not the real game). */
public class Item implements ItemLike {
    protected final Properties properties;

    public Item(Properties properties) {
        this.properties = properties;
    }

    public static class Properties {
        ResourceKey<Item> id;

        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }
    }
}
