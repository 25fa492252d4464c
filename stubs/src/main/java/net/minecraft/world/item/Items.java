package net.minecraft.world.item;

import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.food.FoodProperties;

/**
 * Stand-in for Minecraft's vanilla items (not the real game). Registered on first use of the item registry: air and
 * one item of each kind the hand item catalog tells apart (plain, food, axe,
 * shovel, hoe, bow, crossbow, trident, shield, fishing rod, shears), to list and to hold.
 */
public class Items {
    public static final Item AIR = register("air", Item::new, new Item.Properties());
    public static final Item DIAMOND = register("diamond", Item::new, new Item.Properties());
    public static final Item APPLE = register("apple", Item::new,
        new Item.Properties().component(DataComponents.FOOD, new FoodProperties(4, 2.4F)));
    public static final Item IRON_AXE = register("iron_axe", AxeItem::new, new Item.Properties());
    public static final Item IRON_SHOVEL = register("iron_shovel", ShovelItem::new, new Item.Properties());
    public static final Item IRON_HOE = register("iron_hoe", HoeItem::new, new Item.Properties());
    public static final Item BOW = register("bow", BowItem::new, new Item.Properties());
    public static final Item CROSSBOW = register("crossbow", CrossbowItem::new, new Item.Properties());
    public static final Item TRIDENT = register("trident", TridentItem::new, new Item.Properties());
    public static final Item SHIELD = register("shield", ShieldItem::new, new Item.Properties());
    public static final Item FISHING_ROD = register("fishing_rod", FishingRodItem::new, new Item.Properties());
    public static final Item SHEARS = register("shears", ShearsItem::new, new Item.Properties());

    protected Items() {
    }

    private static Item register(String name, Function<Item.Properties, Item> factory,
                                 Item.Properties properties) {
        Identifier id = Identifier.fromNamespaceAndPath("minecraft", name);
        return Registry.register(BuiltInRegistries.ITEM, id,
            factory.apply(properties.setId(ResourceKey.create(Registries.ITEM, id))));
    }
}
