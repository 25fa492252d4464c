package net.minecraft.world.item;

/** Stand-in for Minecraft's trident item (not the real game): a kind of item the mod tells apart by class. */
public class TridentItem extends Item {
    public TridentItem(Item.Properties properties) {
        super(properties);
    }
}
