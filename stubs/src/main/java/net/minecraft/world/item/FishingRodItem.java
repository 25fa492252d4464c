package net.minecraft.world.item;

/** Stand-in for Minecraft's fishing rod item (not the real game): a kind of item the mod tells apart by class. */
public class FishingRodItem extends Item {
    public FishingRodItem(Item.Properties properties) {
        super(properties);
    }
}
