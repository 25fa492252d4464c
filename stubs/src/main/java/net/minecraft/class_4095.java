package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/** Stand-in for Minecraft's brain under its intermediary name (not the real game): the memories an entity holds; no vanilla behaviour runs. */
public class class_4095<E> {
    private final Map<class_4140<?>, Object> memories = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <U> Optional<U> method_18904(class_4140<U> type) {
        return Optional.ofNullable((U) memories.get(type));
    }

    /** Forgets the memory. */
    public void method_18875(class_4140<?> type) {
        memories.remove(type);
    }

    /** Host side: the entity remembers the value. */
    public <U> void setMemory(class_4140<U> type, U value) {
        memories.put(type, value);
    }

    /** The brain's tick: the stand-in has no vanilla behaviours to run. */
    public void method_19542(class_3218 world, class_1309 entity) {
    }
}
