/*
 * Forces a block face to be drawn whenever the neighbouring state on that side has a render
 * replacement; otherwise the vanilla decision stands.
 */
package com.jaltevia.customs.fbxmoffler.mixin;

import com.jaltevia.customs.fbxmoffler.preset.blockrender.BlockRenderPresetBindingStore;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2248;
import net.minecraft.class_2350;
import net.minecraft.class_2680;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_2248.class)
public final class BlockShouldDrawSideMixin {
    /**
     * Static because the target shouldDrawSide is static; the head injection decides before any
     * vanilla comparison of the two states runs.
     */
    @Inject(method = "shouldDrawSide", at = @At("HEAD"), cancellable = true)
    private static void fbxmoffler$forceFaceWhenNeighborIsReplaced(
            class_2680 state,
            class_2680 otherState,
            class_2350 side,
            CallbackInfoReturnable<Boolean> cir
    ) {
        if (otherState == null) {
            return;
        }

        if (!BlockRenderPresetBindingStore.hasReplacement(otherState)) {
            return;
        }

        // Setting the return value cancels the method, so vanilla culling never sees this pair.
        cir.setReturnValue(true);
    }
}
