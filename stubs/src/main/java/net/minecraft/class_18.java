package net.minecraft;

import java.util.function.BiFunction;
import java.util.function.Supplier;

/** Stand-in for Minecraft's saved data under its intermediary name (not the real game): world data saved when dirty. */
public abstract class class_18 {
    private boolean dirty;

    /** Marks the data changed, so the next save writes it. */
    public void method_80() {
        dirty = true;
    }

    /** Host side: whether the data changed since it was last saved. */
    public boolean isDirty() {
        return dirty;
    }

    /** Host side: the data was saved. */
    public void setClean() {
        dirty = false;
    }

    /** Writes the data into the compound and returns it. */
    public abstract class_2487 method_75(class_2487 nbt, class_7225.class_7874 registries);

    /** How one kind of saved data is made new, read from its compound, and upgraded. */
    public record class_8645<T extends class_18>(Supplier<T> constructor,
                                                 BiFunction<class_2487, class_7225.class_7874, T> deserializer,
                                                 class_4284 dataFixType) {
    }
}
