package net.minecraft;

import java.util.Optional;

/** Stand-in for Minecraft's block state property under its intermediary name (not the real game): Mojang's Property extends it. */
public abstract class class_2769<T extends Comparable<T>> {
    public abstract String getName();

    public abstract String getName(T value);

    public abstract Optional<T> getValue(String name);

    public String method_11899() {
        return getName();
    }

    public String method_11901(T value) {
        return getName(value);
    }

    public Optional<T> method_11900(String name) {
        return getValue(name);
    }
}
