package net.minecraft.world.item;

/** Stand-in for Minecraft's crossbow item (not the real game): a kind of item the mod tells apart by class. */
public class CrossbowItem extends Item {
    public CrossbowItem(Item.Properties properties) {
        super(properties);
    }
}
