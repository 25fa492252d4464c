package net.minecraft.world.item;

/** Stand-in for Minecraft's shield item (not the real game): a kind of item the mod tells apart by class. */
public class ShieldItem extends Item {
    public ShieldItem(Item.Properties properties) {
        super(properties);
    }
}
