/*
 * Takes over the brain tick of villagers while the overhaul is enabled, running
 * VillagersOverhaulBootstrap.onVillagerTick instead of the vanilla brain logic; other entities,
 * and every entity while the overhaul is disabled, keep the vanilla tick.
 */
package com.jaltevia.customs.fbxmoffler.mixin;

import com.jaltevia.customs.villagersoverhaul.VillagersOverhaulBootstrap;

import net.minecraft.class_1309;
import net.minecraft.class_1646;
import net.minecraft.class_3218;
import net.minecraft.class_4095;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_4095.class)
public abstract class BrainVillagerOverhaulMixin {
    /**
     * With require = 0 the game still loads if tick is not found, and villagers then keep the
     * vanilla brain.
     */
    @Inject(
        method = "tick",
        at = @At("HEAD"),
        cancellable = true,
        require = 0
    )
    private void fbxmoffler$overrideVanillaVillagerBrainTick(class_3218 world, class_1309 entity, CallbackInfo ci) {
        if (!VillagersOverhaulBootstrap.isEnabled()) {
            return;
        }

        if (!((Object) entity instanceof class_1646 villager)) {
            return;
        }

        // Here the vanilla tick is still cancelled but the overhaul is not run, so the brain does
        // nothing this tick.
        if (world == null || world.field_9236 || villager.method_31481()) {
            ci.cancel();
            return;
        }

        VillagersOverhaulBootstrap.onVillagerTick(villager);
        ci.cancel();
    }
}
