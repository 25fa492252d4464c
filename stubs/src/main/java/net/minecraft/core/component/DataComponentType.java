package net.minecraft.core.component;

/** Stand-in for Minecraft's data component type (not the real game): the key of one kind of item data. */
public final class DataComponentType<T> {
    private final String name;

    public DataComponentType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
