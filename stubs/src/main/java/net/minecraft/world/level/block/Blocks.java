package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Stand-in for Minecraft's vanilla blocks (not the real game): the few the flat stand-in world is made of (air, the
 * redstone block that powers the decorator, stone and cobblestone to list and bind).
 */
public class Blocks {
    public static final Block AIR = register("air", new Block(BlockBehaviour.Properties.of()));
    public static final Block REDSTONE_BLOCK = register("redstone_block", new Block(BlockBehaviour.Properties.of()) {
        @Override
        public int getSignal() {
            return 15;
        }
    });
    public static final Block STONE = register("stone", new Block(BlockBehaviour.Properties.of()));
    public static final Block COBBLESTONE = register("cobblestone", new Block(BlockBehaviour.Properties.of()));
    /** A point of interest: the villages count their beds. */
    public static final Block WHITE_BED = register("white_bed", new Block(BlockBehaviour.Properties.of()));

    protected Blocks() {
    }

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, Identifier.fromNamespaceAndPath("minecraft", name), block);
    }
}
