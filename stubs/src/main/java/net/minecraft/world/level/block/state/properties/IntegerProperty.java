package net.minecraft.world.level.block.state.properties;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Minecraft's integer block state property (not the real game): the values min..max. */
public final class IntegerProperty extends Property<Integer> {
    private IntegerProperty(String name, List<Integer> values) {
        super(name, values);
    }

    public static IntegerProperty create(String name, int min, int max) {
        List<Integer> values = new ArrayList<>();
        for (int i = min; i <= max; i++) {
            values.add(i);
        }
        return new IntegerProperty(name, values);
    }
}
