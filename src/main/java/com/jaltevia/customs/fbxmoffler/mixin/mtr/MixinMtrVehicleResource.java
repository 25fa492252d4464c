package com.jaltevia.customs.fbxmoffler.mixin.mtr;

import com.jaltevia.customs.fbxmoffler.render.mtr.MtrVehicleReplacer;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.mtr.resource.VehicleResource;
import org.mtr.resource.VehicleResourceCache;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Strips every model list from the {@link VehicleResourceCache} returned by
 * {@link VehicleResource#getCachedVehicleResource} for vehicles that have a
 * preset binding, so MTR draws nothing for them and the mod's FBX renderer
 * takes over.
 *
 * <p>The replacement cache keeps the original floors and doorways; only the
 * three model lists are replaced with empty lists.</p>
 */
@Environment(EnvType.CLIENT)
@Mixin(value = VehicleResource.class, remap = false)
public abstract class MixinMtrVehicleResource {

    @Shadow
    public abstract String getId();

    /**
     * Runs at RETURN with cancellable set so setReturnValue can swap the cache MTR built. Vehicles
     * without a binding keep their cache untouched.
     */
    @Inject(
            method = "getCachedVehicleResource",
            at = @At("RETURN"),
            cancellable = true
    )
    private void fbxmoffler$stripModelsForReplacedVehicle(
            int bogieIndex,
            int carIndex,
            CallbackInfoReturnable<VehicleResourceCache> cir
    ) {
        if (!MtrVehicleReplacer.isReplaced(getId())) {
            return;
        }
        VehicleResourceCache original = cir.getReturnValue();
        // A null cache is passed through unchanged.
        if (original == null) {
            return;
        }

        // New empty lists on every call, so no two replacement caches share a list instance.
        // Floors and doorways are copied over from the original.
        cir.setReturnValue(new VehicleResourceCache(
                new ObjectArrayList<>(),
                new ObjectArrayList<>(),
                new ObjectArrayList<>(),
                original.floors(),
                original.doorways()
        ));
    }
}
