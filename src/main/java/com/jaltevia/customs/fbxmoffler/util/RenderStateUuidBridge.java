package com.jaltevia.customs.fbxmoffler.util;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

/**
 * Keeps a soft, non-persistent mapping between a LivingEntityRenderState instance and
 * the source UUID for the current render phases.
 */
public final class RenderStateUuidBridge {

    /**
     * Weak keys drop entries once the render state is unreachable. Access is synchronized.
     */
    private static final Map<LivingEntityRenderState, UUID> STATE_UUID =
        Collections.synchronizedMap(new WeakHashMap<>());

    private RenderStateUuidBridge() {
    }

    public static void put(LivingEntityRenderState state, UUID uuid) {
        STATE_UUID.put(state, uuid);
    }

    /**
     * Null means another state type or no UUID recorded for this state.
     */
    public static UUID get(Object state) {
        if (state instanceof LivingEntityRenderState rs) {
            return STATE_UUID.get(rs);
        }
        return null;
    }
}
