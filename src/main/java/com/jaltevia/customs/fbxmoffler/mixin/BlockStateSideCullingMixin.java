/*
 * Makes isSideInvisible report false for any state that has a render replacement, so none of its
 * faces is treated as hidden by a neighbour.
 */
package com.jaltevia.customs.fbxmoffler.mixin;

import com.jaltevia.customs.fbxmoffler.preset.blockrender.BlockRenderPresetBindingStore;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_4970;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_4970.class_4971.class)
public final class BlockStateSideCullingMixin {
    /**
     * Only the state argument passed to isSideInvisible is checked, not the instance this mixin is
     * applied to.
     */
    @Inject(method = "isSideInvisible", at = @At("HEAD"), cancellable = true)
    private void fbxmoffler$keepFacesVisibleAroundBlockRenderReplacements(
            class_2680 state,
            class_2350 direction,
            CallbackInfoReturnable<Boolean> cir
    ) {
        if (state == null) {
            return;
        }
        // States without a replacement fall through to the vanilla test.
        if (!BlockRenderPresetBindingStore.hasReplacement(state)) {
            return;
        }
        cir.setReturnValue(false);
    }
}
