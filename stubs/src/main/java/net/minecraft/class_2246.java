package net.minecraft;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Stand-in for Minecraft's vanilla blocks under their intermediary name (not the real game): Mojang's Blocks, the
 * two blocks the overhaul repairs with and the jigsaw block, registered under their intermediary names (the stand-in
 * knows no other).
 */
public class class_2246 extends Blocks {
    /** Placed by repairs after raids and by default. */
    public static final Block field_10445 = register("field_10445");
    /** Placed by repairs of infrastructure and housing. */
    public static final Block field_10161 = register("field_10161");
    /** The jigsaw block, whose tag the structure mixins keep. */
    public static final Block field_16540 = register("field_16540");

    protected class_2246() {
    }

    private static Block register(String name) {
        return Registry.register(BuiltInRegistries.BLOCK, Identifier.fromNamespaceAndPath("minecraft", name),
            new Block(BlockBehaviour.Properties.of()));
    }
}
