package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.fabricmc.fabric.api.event.Event;

/** Stand-in for Fabric API's level render events (not the real API); the host fires them in this order each frame. */
public final class LevelRenderEvents {
    public static final Event<Listener> START_MAIN = new Event<>();
    public static final Event<Listener> AFTER_SOLID_FEATURES = new Event<>();
    public static final Event<Listener> BEFORE_GIZMOS = new Event<>();

    private LevelRenderEvents() {
    }

    @FunctionalInterface
    public interface Listener {
        void onRender(LevelRenderContext context);
    }
}
