/*
 * Skips the vanilla render of a block only when BlockRenderPresetBindingStore has a replacement
 * for its state and ReplacementVisibilityCulling says that replacement should render at this
 * position.
 */
package com.jaltevia.customs.fbxmoffler.mixin;

import com.jaltevia.customs.fbxmoffler.preset.blockrender.BlockRenderPresetBindingStore;
import com.jaltevia.customs.fbxmoffler.render.blockrender.ReplacementVisibilityCulling;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1920;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_5819;
import net.minecraft.class_776;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_776.class)
public final class BlockRenderManagerCullingMixin {
    /**
     * Runs at the head of renderBlock; every early return lets vanilla draw the block as usual.
     */
    @Inject(method = "renderBlock", at = @At("HEAD"), cancellable = true)
    private void fbxmoffler$cancelVanillaRenderOnlyWhenReplacementIsVisible(
            class_2680 state,
            class_2338 pos,
            class_1920 world,
            class_4587 matrices,
            class_4588 vertexConsumer,
            boolean cull,
            class_5819 random,
            CallbackInfo ci
    ) {
        // Without a state, position and world the checks below cannot run, so vanilla keeps
        // drawing.
        if (state == null || pos == null || world == null) {
            return;
        }
        if (!BlockRenderPresetBindingStore.hasReplacement(state)) {
            return;
        }
        // When the replacement is not to be rendered here, vanilla still draws the block.
        if (!ReplacementVisibilityCulling.shouldRenderReplacement(state, world, pos)) {
            return;
        }

        ci.cancel();
    }
}
