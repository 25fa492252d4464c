package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;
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

    public boolean method_27852(class_2248 block) {
        return getBlock() == block;
    }

    public Collection<class_2769<?>> method_28501() {
        return new ArrayList<>(getValues().keySet());
    }

    /** Every property is a Mojang Property. */
    public <T extends Comparable<T>> T method_11654(class_2769<T> property) {
        return getValue((Property<T>) property);
    }

    public <T extends Comparable<T>, V extends T> class_2680 method_11657(class_2769<T> property, V value) {
        return (class_2680) setValue((Property<T>) property, value);
    }
}
