package net.minecraft;

import net.minecraft.world.level.block.Block;

/** Stand-in for Minecraft's block under its intermediary name (not the real game): Mojang's Block implements it. */
public interface class_2248 {
    public default class_2680 method_9564() {
        return (class_2680) ((Block) this).defaultBlockState();
    }
}
