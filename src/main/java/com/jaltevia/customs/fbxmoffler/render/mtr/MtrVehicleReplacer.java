package com.jaltevia.customs.fbxmoffler.render.mtr;

import com.jaltevia.customs.fbxmoffler.preset.staticentity.StaticEntityPresetBindingStore;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Thin query facade for "should this MTR vehicle be rendered with the mod's FBX
 * instanced pipeline?". Used by
 * {@link com.jaltevia.customs.fbxmoffler.mixin.mtr.MixinMtrVehicleResource} to
 * strip MTR's own models for bound vehicles.
 *
 * <p>Live state is kept in {@link StaticEntityPresetBindingStore}; this class
 * adds no caching of its own.</p>
 */
@Environment(EnvType.CLIENT)
public final class MtrVehicleReplacer {
    private MtrVehicleReplacer() {
    }

    /**
     * An empty preset ID from the binding store means no binding. A null ID is never replaced. The
     * store is read on every call.
     */
    public static boolean isReplaced(String mtrVehicleId) {
        if (mtrVehicleId == null) {
            return false;
        }
        return !StaticEntityPresetBindingStore.getMtrVehiclePresetId(mtrVehicleId).isEmpty();
    }
}
