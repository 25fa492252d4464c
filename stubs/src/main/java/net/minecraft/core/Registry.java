package net.minecraft.core;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Stand-in for Minecraft's registry (not the real game): holds what is registered, by id and by value. */
public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, T> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> byValue = new LinkedHashMap<>();
    private Runnable bootstrap;

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /** A registry whose game content registers itself (the bootstrap runs) the first time the registry is read. */
    public Registry(ResourceKey<? extends Registry<T>> key, Runnable bootstrap) {
        this.key = key;
        this.bootstrap = bootstrap;
    }

    public static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        if (registry.byId.containsKey(id)) {
            throw new IllegalStateException("Duplicate registration of " + id + " in " + registry.key.identifier());
        }
        registry.byId.put(id, value);
        registry.byValue.put(value, id);
        return value;
    }

    public T getValue(Identifier id) {
        bootstrap();
        return byId.get(id);
    }

    public Identifier getKey(T value) {
        bootstrap();
        return byValue.get(value);
    }

    public boolean containsKey(Identifier id) {
        bootstrap();
        return byId.containsKey(id);
    }

    public Set<Identifier> keySet() {
        bootstrap();
        return byId.keySet();
    }

    @Override
    public Iterator<T> iterator() {
        bootstrap();
        return byId.values().iterator();
    }

    /**
     * Runs the bootstrap once, on the first read, and clears it before running so that reads made
     * inside the bootstrap do not start it again; the game fills its registries at startup
     * instead.
     */
    private void bootstrap() {
        Runnable pending = bootstrap;
        if (pending != null) {
            bootstrap = null;
            pending.run();
        }
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }
}
