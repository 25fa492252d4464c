package net.minecraft.world.item;

/** Stand-in for Minecraft's shovel item (not the real game): a kind of item the mod tells apart by class. */
public class ShovelItem extends Item {
    public ShovelItem(Item.Properties properties) {
        super(properties);
    }
}
