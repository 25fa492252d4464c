/*
 * Links each item-entity render state object to the entity id and partial tick recorded when it
 * was filled, so later code holding only the state can recover them. Keys are weak, so an entry
 * goes away once its state object is no longer referenced.
 */
package com.jaltevia.customs.fbxmoffler.util;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.entity.state.ItemEntityRenderState;

/**
 * Soft mapping between ItemEntityRenderState and source entityId for the current frame.
 */
public final class RenderStateItemEntityBridge {

    public record Snapshot(int entityId, float tickDelta) {}

    private static final Map<ItemEntityRenderState, Snapshot> STATE_ITEM_ENTITY =
        Collections.synchronizedMap(new WeakHashMap<>());

    private RenderStateItemEntityBridge() {
    }

    public static void put(ItemEntityRenderState state, int entityId, float tickDelta) {
        if (state == null) {
            return;
        }

        STATE_ITEM_ENTITY.put(state, new Snapshot(entityId, tickDelta));
    }

    /**
     * Returns null for objects of another type and for states never recorded.
     */
    public static Snapshot get(Object state) {
        if (state instanceof ItemEntityRenderState rs) {
            return STATE_ITEM_ENTITY.get(rs);
        }
        return null;
    }
}
