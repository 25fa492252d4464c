/*
 * Two injections wrap renderEntity of class_761, and both act only while IrisRawGlSolidOverride
 * reports the entities special path enabled and the entity is a class_1309. The head hook pushes
 * the matrix stack and moves it to the entity's offset from the camera. It then draws a class_742
 * through getRenderer().render, or any other class_1309 through renderEntity after a budget check,
 * and records the success under entity.method_5628(). It never cancels, so the target body still
 * runs afterwards. The tail hook consumes that record and repeats the same lookup and draw only
 * for entities the head hook did not record, so the mark kept in IrisRawGlSolidOverride is the
 * state both hooks share.
 */
package com.jaltevia.customs.fbxmoffler.mixin;

import com.jaltevia.customs.fbxmoffler.FBXMofflerClient;
import com.jaltevia.customs.fbxmoffler.preset.ActivePreset;
import com.jaltevia.customs.fbxmoffler.render.blockrender.IrisRawGlSolidOverride;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_742;
import net.minecraft.class_761;
import net.minecraft.class_898;
import net.minecraft.client.renderer.SubmitNodeCollector;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Renders preset-driven living entities directly when the Iris raw-GL entity path is enabled.
 * The head hook marks entities it rendered; the tail hook renders only those left unmarked.
 */
@Environment(EnvType.CLIENT)
@Mixin(value = class_761.class, priority = 900)
public final class WorldRendererEntitiesRawGlMixin {

    /**
     * Shadowed from class_761; its method_23839(entity, tickDelta) supplies the light value that
     * both hooks hand to the renderer.
     */
    @Shadow
    @Final
    private class_898 field_4109;

    /**
     * require = 0 lets the mixin still apply if the renderEntity target is not found, instead of
     * failing.
     */
    @Inject(method = "renderEntity", at = @At("HEAD"), require = 0)
    private void fbxmoffler$preIrisEntityRender(class_1297 entity,
            double cameraX,
            double cameraY,
            double cameraZ,
            float tickDelta,
            class_4587 matrices,
            SubmitNodeCollector vertexConsumers,
            CallbackInfo ci) {
        if (!IrisRawGlSolidOverride.isEntitiesSpecialPathEnabled()) {
            return;
        }
        if (!(entity instanceof class_1309 living)) {
            return;
        }

        FBXMofflerClient owner = FBXMofflerClient.getInstance();
        // Without a client instance or renderer there is nothing to draw, and returning here
        // leaves no mark, so the tail hook repeats these same checks.
        if (owner == null || owner.getRenderer() == null) {
            return;
        }

        int light = field_4109.method_23839(entity, tickDelta);

        // The push comes before the try so that the pop in finally balances it on every exit,
        // including each early return below.
        matrices.method_22903(); // push
        fbxmoffler$translateToEntityRenderOrigin(entity, tickDelta, cameraX, cameraY, cameraZ, matrices);
        try {
            if (living instanceof class_1657) {
                // A class_1657 that is not a class_742 is neither drawn nor marked here; the tail
                // hook skips it too, through its own class_742 test.
                if (!(living instanceof class_742 player)) {
                    return;
                }
                ActivePreset preset = owner.getActivePresetFor(player);
                if (preset == null) {
                    return;
                }
                owner.getRenderer().render(player, matrices, vertexConsumers, light, preset);
            } else {
                ActivePreset preset = owner.getActivePresetForEntity(living);
                if (preset == null) {
                    return;
                }
                // When the budget refuses, the entity stays unmarked, so the tail hook makes its
                // own budget request for the same preset id and entity.
                if (!owner.tryConsumeEntityRenderBudget(preset.id(), living)) {
                    return;
                }
                owner.getRenderer().renderEntity(living, matrices, vertexConsumers, light, preset);
            }
            // Reached only after a draw call returns normally, so every early return in this block
            // skips the mark.
            IrisRawGlSolidOverride.markFeatureEntityRendered(entity.method_5628());
        } finally {
            matrices.method_22909(); // pop
        }
    }

    @Inject(method = "renderEntity", at = @At("TAIL"), require = 0)
    private void fbxmoffler$renderPresetEntityDirect(class_1297 entity,
            double cameraX,
            double cameraY,
            double cameraZ,
            float tickDelta,
            class_4587 matrices,
            SubmitNodeCollector vertexConsumers,
            CallbackInfo ci) {
        if (!IrisRawGlSolidOverride.isEntitiesSpecialPathEnabled()) {
            return;
        }
        if (!(entity instanceof class_1309 living)) {
            return;
        }
        // Checked before any lookup, so an entity the head hook already drew is not drawn a second
        // time in the same renderEntity call.
        if (IrisRawGlSolidOverride.consumeFeatureEntityRenderedMark(entity.method_5628())) {
            return;
        }

        FBXMofflerClient owner = FBXMofflerClient.getInstance();
        if (owner == null || owner.getRenderer() == null) {
            return;
        }

        int light = field_4109.method_23839(entity, tickDelta);

        matrices.method_22903(); // push
        fbxmoffler$translateToEntityRenderOrigin(entity, tickDelta, cameraX, cameraY, cameraZ, matrices);
        try {
            if (living instanceof class_1657) {
                if (living instanceof class_742 player) {
                    ActivePreset preset = owner.getActivePresetFor(player);
                    if (preset == null) {
                        return;
                    }
                    owner.getRenderer().render(player, matrices, vertexConsumers, light, preset);
                }
            } else {
                ActivePreset preset = owner.getActivePresetForEntity(living);
                if (preset == null) {
                    return;
                }
                if (!owner.tryConsumeEntityRenderBudget(preset.id(), living)) {
                    return;
                }
                owner.getRenderer().renderEntity(living, matrices, vertexConsumers, light, preset);
            }
        } finally {
            matrices.method_22909(); // pop
        }
    }

    /**
     * Translates by the entity position minus the camera position, each axis taken from
     * class_3532.method_16436 with tickDelta, the field_ value and the current method value; for
     * example a result of (102, 65, 99) with the camera at (100, 64, 100) translates by (2, 1,
     * -1).
     */
    @Unique
    private static void fbxmoffler$translateToEntityRenderOrigin(class_1297 entity,
            float tickDelta,
            double cameraX,
            double cameraY,
            double cameraZ,
            class_4587 matrices) {
        double x = class_3532.method_16436(tickDelta, entity.field_6038, entity.method_23317()) - cameraX;
        double y = class_3532.method_16436(tickDelta, entity.field_5971, entity.method_23318()) - cameraY;
        double z = class_3532.method_16436(tickDelta, entity.field_5989, entity.method_23321()) - cameraZ;
        matrices.method_22904(x, y, z);
    }
}
