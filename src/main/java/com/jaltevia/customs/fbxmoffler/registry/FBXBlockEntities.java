/*
 * Registers one block entity type under the same identifier as the decorator block and keeps it in
 * a static field. The field stays null until register() runs. Building the type reads
 * FBXBlocks.QUAREREL_3D_DECORATOR, which loads that class and constructs the block first.
 */
package com.jaltevia.customs.fbxmoffler.registry;

import com.jaltevia.customs.fbxmoffler.block.entity.LuminaDecoratorBlockEntity;

import net.fabricmc.fabric.api.object.builder.v1.block.entity.FabricBlockEntityTypeBuilder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class FBXBlockEntities {
    public static BlockEntityType<LuminaDecoratorBlockEntity> LUMINA_DECORATOR;

    private FBXBlockEntities() {}

    public static void register() {
        LUMINA_DECORATOR = Registry.register(
                BuiltInRegistries.BLOCK_ENTITY_TYPE,
                Identifier.fromNamespaceAndPath("fbxmoffler", "quarerel_3d_decorator"),
                FabricBlockEntityTypeBuilder.create(
                        LuminaDecoratorBlockEntity::new,
                        new Block[]{FBXBlocks.QUAREREL_3D_DECORATOR}
                ).build()
        );
    }
}
