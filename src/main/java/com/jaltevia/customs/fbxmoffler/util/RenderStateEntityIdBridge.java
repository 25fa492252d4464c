package com.jaltevia.customs.fbxmoffler.util;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

/**
 * Keeps a soft, non-persistent mapping between a LivingEntityRenderState instance and
 * the source entityId for the current render phases.
 */
public final class RenderStateEntityIdBridge {

    /**
     * Weak keys let a render state be collected without explicit removal. The synchronized wrapper
     * serializes puts and gets.
     */
    private static final Map<LivingEntityRenderState, Integer> STATE_ENTITY_ID =
        Collections.synchronizedMap(new WeakHashMap<>());

    private RenderStateEntityIdBridge() {
    }

    public static void put(LivingEntityRenderState state, int entityId) {
        STATE_ENTITY_ID.put(state, entityId);
    }

    /**
     * Accepts any object. Returns null for other types or for a state that was never put.
     */
    public static Integer get(Object state) {
        if (state instanceof LivingEntityRenderState rs) {
            return STATE_ENTITY_ID.get(rs);
        }
        return null;
    }
}
