package net.minecraft.world.item;

/** Stand-in for Minecraft's bow item (not the real game): a kind of item the mod tells apart by class. */
public class BowItem extends Item {
    public BowItem(Item.Properties properties) {
        super(properties);
    }
}
