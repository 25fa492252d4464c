package net.minecraft.client;

/** Stand-in for Minecraft's option value (not the real game): one setting's current value. */
public class OptionInstance<T> {
    private final T value;

    public OptionInstance(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }
}
