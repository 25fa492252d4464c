package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2680;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

/** Stand-in for Minecraft's state definition (not the real game): the properties of a block's states. */
public final class StateDefinition<O, S> {
    private final Block owner;
    private final List<Property<?>> properties;

    private StateDefinition(Block owner, List<Property<?>> properties) {
        this.owner = owner;
        this.properties = List.copyOf(properties);
    }

    /** The property of this name, or null. */
    public Property<?> getProperty(String name) {
        for (Property<?> property : properties) {
            if (property.getName().equals(name)) {
                return property;
            }
        }
        return null;
    }

    /** A state with each property at its first allowed value. */
    public BlockState any() {
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> property : properties) {
            values.put(property, property.getPossibleValues().get(0));
        }
        // This state is built anew on each call, where Minecraft returns its first precomputed
        // state.
        return new class_2680(owner, values);
    }

    public static final class Builder<O, S> {
        private final Block owner;
        private final List<Property<?>> properties = new ArrayList<>();

        public Builder(Block owner) {
            this.owner = owner;
        }

        /**
         * There are no checks here; Minecraft rejects a duplicate property name and a property
         * with fewer than two values.
         */
        public Builder<O, S> add(Property<?>... added) {
            properties.addAll(List.of(added));
            return this;
        }

        public StateDefinition<O, S> create() {
            return new StateDefinition<>(owner, properties);
        }
    }
}
