/*
 * Each time the prepared frame's executeSolid finishes, runs DeferredRawGlRenderQueue's solid
 * pass, so model draws queued for raw OpenGL happen after the frame's own solid features.
 */
package com.jaltevia.customs.fbxmoffler.mixin;

import com.jaltevia.customs.fbxmoffler.render.DeferredRawGlRenderQueue;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.client.renderer.feature.FeatureRenderDispatcher$PreparedFrame")
public class FeatureRenderDispatcherPreparedFrameMixin {
    @Inject(method = "executeSolid", at = @At("TAIL"))
    private void fbxmoffler$drawDeferredOpenGlModels(final CallbackInfo ci) {
        DeferredRawGlRenderQueue.executeSolidPass();
    }
}
