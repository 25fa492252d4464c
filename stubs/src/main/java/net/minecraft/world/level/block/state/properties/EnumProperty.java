package net.minecraft.world.level.block.state.properties;

import java.util.List;

/** Stand-in for Minecraft's enum block state property (not the real game). */
public final class EnumProperty<T extends Enum<T>> extends Property<T> {
    private EnumProperty(String name, List<T> values) {
        super(name, values);
    }

    @SafeVarargs
    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> type, T... values) {
        return new EnumProperty<>(name, values.length == 0 ? List.of(type.getEnumConstants()) : List.of(values));
    }
}
