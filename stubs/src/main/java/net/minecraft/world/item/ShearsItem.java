package net.minecraft.world.item;

/** Stand-in for Minecraft's shears item (not the real game): a kind of item the mod tells apart by class. */
public class ShearsItem extends Item {
    public ShearsItem(Item.Properties properties) {
        super(properties);
    }
}
