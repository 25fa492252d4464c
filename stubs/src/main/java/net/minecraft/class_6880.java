package net.minecraft;

import java.util.Optional;

/** Stand-in for Minecraft's registry entry under its intermediary name (not the real game): an entry known by its key. */
public record class_6880<T>(class_5321<T> key) {
    public boolean method_40225(class_5321<T> other) {
        return key.equals(other);
    }

    public Optional<class_5321<T>> method_40230() {
        return Optional.of(key);
    }
}
