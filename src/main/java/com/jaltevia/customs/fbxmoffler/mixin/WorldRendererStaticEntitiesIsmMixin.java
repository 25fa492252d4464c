/*
 * One cancellable head injection on renderEntity of class_761 hands qualifying entities that are
 * not class_1657 to StaticEntityWorldRenderer.enqueueEntityInstance, along with the call's
 * tickDelta and camera position, and then cancels the target. Each failed precondition returns
 * before ci.cancel(), which leaves the entity to the target body.
 */
package com.jaltevia.customs.fbxmoffler.mixin;

import com.jaltevia.customs.fbxmoffler.FBXMofflerClient;
import com.jaltevia.customs.fbxmoffler.preset.blockrender.ActiveBlockRenderPreset;
import com.jaltevia.customs.fbxmoffler.render.staticentity.StaticEntityWorldRenderer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_4587;
import net.minecraft.class_761;
import net.minecraft.client.renderer.SubmitNodeCollector;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Queues non-player entities that have a static-entity preset on the static entity world renderer
 * and cancels their vanilla render.
 */
@Environment(EnvType.CLIENT)
@Mixin(value = class_761.class, priority = 1100)
public final class WorldRendererStaticEntitiesIsmMixin {

    /**
     * cancellable = true is what permits ci.cancel() below, and require = 0 keeps the mixin
     * applying when the target is not found.
     */
    @Inject(
            method = "renderEntity",
            at = @At("HEAD"),
            cancellable = true,
            require = 0
    )
    private void fbxmoffler$queueStaticEntityPreset(class_1297 entity,
                                                    double cameraX,
                                                    double cameraY,
                                                    double cameraZ,
                                                    float tickDelta,
                                                    class_4587 matrices,
                                                    SubmitNodeCollector vertexConsumers,
                                                    CallbackInfo ci) {
        if (entity == null || entity instanceof class_1657) {
            return;
        }
        FBXMofflerClient owner = FBXMofflerClient.getInstance();
        if (owner == null) {
            return;
        }
        ActiveBlockRenderPreset preset = owner.getActiveStaticEntityPresetForEntity(entity);
        if (preset == null) {
            return;
        }
        // The budget request comes before the renderer lookup, and a refused request leaves the
        // entity to the target body for this call.
        if (!owner.tryConsumeStaticEntityRenderBudget(preset.id(), entity)) {
            return;
        }
        StaticEntityWorldRenderer renderer = owner.getStaticEntityWorldRenderer();
        if (renderer == null) {
            return;
        }
        // Enqueue first, then cancel: the entity is drawn later by the static entity renderer
        // instead of in this call, using the camera values captured here.
        renderer.enqueueEntityInstance(entity, preset, tickDelta, cameraX, cameraY, cameraZ);
        ci.cancel();
    }
}
