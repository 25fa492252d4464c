/*
 * At the start of Iris's GbufferPrograms.beginEntities, records the currently bound framebuffer as
 * the entity framebuffer for IrisRawGlSolidOverride. Pseudo and require = 0 let the mod load
 * without failure when Iris or this method is absent, and in that case nothing is captured.
 */
package com.jaltevia.customs.fbxmoffler.mixin;

import com.jaltevia.customs.fbxmoffler.render.blockrender.IrisRawGlSolidOverride;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.layer.GbufferPrograms", remap = false)
public abstract class GbufferProgramsMixin {
    @Inject(
            method = "beginEntities",
            at = @At("HEAD"),
            remap = false,
            require = 0
    )
    private static void fbxmoffler$captureEntityFramebuffer(final CallbackInfo ci) {
        IrisRawGlSolidOverride.captureCurrentFboAsEntityFbo();
    }
}
