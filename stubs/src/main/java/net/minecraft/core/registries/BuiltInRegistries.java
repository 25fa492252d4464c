package net.minecraft.core.registries;

import java.util.Objects;

import net.minecraft.core.Registry;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** Stand-in for Minecraft's built-in registries (not the real game); the game's own content registers on first use. */
public class BuiltInRegistries {
    /**
     * Unknown ids give null from these registries; the game's block, item and entity type
     * registries are defaulted instead.
     */
    public static final Registry<Block> BLOCK = new Registry<>(Registries.BLOCK, () -> Objects.requireNonNull(Blocks.AIR));
    public static final Registry<Item> ITEM = new Registry<>(Registries.ITEM, () -> Objects.requireNonNull(Items.AIR));
    public static final Registry<EntityType<?>> ENTITY_TYPE =
        new Registry<>(Registries.ENTITY_TYPE, () -> Objects.requireNonNull(EntityType.PLAYER));
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = new Registry<>(Registries.BLOCK_ENTITY_TYPE);

    protected BuiltInRegistries() {
    }
}
