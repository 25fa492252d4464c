package net.minecraft;

import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** Stand-in for Minecraft's block state under its intermediary name (not the real game): a Mojang BlockState; every state is one. */
public class class_2680 extends BlockState {
    public class_2680(Block owner, Map<Property<?>, Comparable<?>> values) {
        super(owner, values);
    }

    public boolean method_26215() {
        return isAir();
    }

    /** Whether a block placed here replaces this one: only air does (the flat world has no plants or fluids). */
    public boolean method_45474() {
        return isAir();
    }

    public class_2248 method_26204() {
        return getBlock();
    }
}
