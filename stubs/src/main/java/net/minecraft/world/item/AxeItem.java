package net.minecraft.world.item;

/** Stand-in for Minecraft's axe item (not the real game): a kind of item the mod tells apart by class. */
public class AxeItem extends Item {
    public AxeItem(Item.Properties properties) {
        super(properties);
    }
}
