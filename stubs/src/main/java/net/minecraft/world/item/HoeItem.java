package net.minecraft.world.item;

/** Stand-in for Minecraft's hoe item (not the real game): a kind of item the mod tells apart by class. */
public class HoeItem extends Item {
    public HoeItem(Item.Properties properties) {
        super(properties);
    }
}
