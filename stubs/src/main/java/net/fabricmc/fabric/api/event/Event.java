package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for Fabric API's event (not the real API): holds listeners in registration order. */
public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();

    public void register(T listener) {
        listeners.add(listener);
    }

    /** Host side: the listeners to call, in order. */
    public List<T> listeners() {
        return listeners;
    }
}
