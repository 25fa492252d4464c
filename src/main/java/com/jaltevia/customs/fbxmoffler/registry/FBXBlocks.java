/*
 * Builds the decorator block and its item as static constants when the class loads. register()
 * then adds both to the game registries under one shared identifier and appends the item to the
 * functional blocks creative tab. The block key and the item key both derive from that identifier,
 * so the ids set in their properties match the names used at registration.
 */
package com.jaltevia.customs.fbxmoffler.registry;

import com.jaltevia.customs.fbxmoffler.block.LuminaDecoratorBlock;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

public final class FBXBlocks {
    public static final Identifier QUAREREL_3D_DECORATOR_ID =
            Identifier.fromNamespaceAndPath("fbxmoffler", "quarerel_3d_decorator");
    public static final ResourceKey<Block> QUAREREL_3D_DECORATOR_KEY = ResourceKey.create(Registries.BLOCK, QUAREREL_3D_DECORATOR_ID);
    public static final ResourceKey<Item> QUAREREL_3D_DECORATOR_ITEM_KEY = ResourceKey.create(Registries.ITEM, QUAREREL_3D_DECORATOR_ID);

    /**
     * Hardness is 2.0 and blast resistance is 6.0. noOcclusion means neighbouring faces are not
     * culled against this block.
     */
    public static final Block QUAREREL_3D_DECORATOR = new LuminaDecoratorBlock(BlockBehaviour.Properties.of()
            .setId(QUAREREL_3D_DECORATOR_KEY)
            .strength(2.0f, 6.0f)
            .mapColor(MapColor.METAL)
            .noOcclusion());

    public static final BlockItem QUAREREL_3D_DECORATOR_ITEM = new BlockItem(QUAREREL_3D_DECORATOR,
            new Item.Properties().setId(QUAREREL_3D_DECORATOR_ITEM_KEY));

    private FBXBlocks() {}

    public static void register() {
        Registry.register(BuiltInRegistries.BLOCK, QUAREREL_3D_DECORATOR_ID, QUAREREL_3D_DECORATOR);
        Registry.register(BuiltInRegistries.ITEM, QUAREREL_3D_DECORATOR_ID, QUAREREL_3D_DECORATOR_ITEM);

        // The listener runs whenever that tab's contents are built, so the item appears there
        // without changing any other tab.
        CreativeModeTabEvents
                .modifyOutputEvent(CreativeModeTabs.FUNCTIONAL_BLOCKS)
                .register(entries -> entries.accept(QUAREREL_3D_DECORATOR_ITEM));
    }
}
