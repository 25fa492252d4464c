/*
 * create only holds the factory and blocks; build copies the blocks with Set.of, which throws on a
 * duplicate or null block.
 */
package net.fabricmc.fabric.api.object.builder.v1.block.entity;

import java.util.Set;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** Stand-in for Fabric API's block entity type builder (not the real API). */
public final class FabricBlockEntityTypeBuilder<T extends BlockEntity> {
    private final BlockEntityType.Factory<? extends T> factory;
    private final Block[] blocks;

    private FabricBlockEntityTypeBuilder(BlockEntityType.Factory<? extends T> factory, Block[] blocks) {
        this.factory = factory;
        this.blocks = blocks;
    }

    public static <T extends BlockEntity> FabricBlockEntityTypeBuilder<T> create(BlockEntityType.Factory<? extends T> factory,
                                                                                 Block... blocks) {
        return new FabricBlockEntityTypeBuilder<>(factory, blocks);
    }

    public BlockEntityType<T> build() {
        return new BlockEntityType<>(factory, Set.of(blocks));
    }
}
