package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.class_2769;

/** Stand-in for Minecraft's block state property (not the real game): a name and its allowed values. */
public abstract class Property<T extends Comparable<T>> extends class_2769<T> {
    private final String name;
    private final List<T> values;

    protected Property(String name, List<T> values) {
        this.name = name;
        this.values = List.copyOf(values);
    }

    public String getName() {
        return name;
    }

    public List<T> getPossibleValues() {
        return values;
    }

    /** The value as saved: an enum constant's lower-case name, else the value as text. */
    public String getName(T value) {
        return value instanceof Enum<?> e ? e.name().toLowerCase(Locale.ROOT) : String.valueOf(value);
    }

    /** The allowed value saved under this name, if any. */
    public Optional<T> getValue(String name) {
        return values.stream().filter(value -> getName(value).equals(name)).findFirst();
    }

    @Override
    public String toString() {
        return name;
    }
}
