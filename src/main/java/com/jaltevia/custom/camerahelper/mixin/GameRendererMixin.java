/*
 * Moves the point from which the crosshair target is found by a configurable translation. The
 * translation from CameraHelperSettings is rotated into world axes by the quaternion from
 * field_18765.method_23767(). It is then added both to the origin local that findCrosshairTarget
 * stores and to the start of the raycast that method makes. Both injections read the same settings
 * and bail out under the same conditions, so either both apply the offset or both keep vanilla
 * results.
 */
package com.jaltevia.custom.camerahelper.mixin;

import com.jaltevia.custom.camerahelper.CameraHelperSettings;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3959;
import net.minecraft.class_4184;
import net.minecraft.class_757;

import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;

@Environment(EnvType.CLIENT)
@Mixin(class_757.class)
public abstract class GameRendererMixin {

    @Shadow
    @Final
    private class_310 field_4015;

    @Shadow
    @Final
    private class_4184 field_18765;

    /**
     * Targets the first class_243 local stored in findCrosshairTarget; the parameters after origin
     * are that method's own arguments, which Mixin passes after the variable.
     */
    @ModifyVariable(
            method = "findCrosshairTarget",
            at = @At("STORE"),
            ordinal = 0
    )
    private class_243 cameraHelper$offsetInteractionOrigin(class_243 origin,
                                                           class_1297 cameraEntity,
                                                           double blockInteractionRange,
                                                           double entityInteractionRange,
                                                           float tickDelta) {
        // With no options object, or when method_31044().method_31034() is true, the vanilla
        // origin is kept.
        if (this.field_4015 == null || this.field_4015.field_1690 == null
                || this.field_4015.field_1690.method_31044().method_31034()) {
            return origin;
        }

        float tx = CameraHelperSettings.getTranslationX();
        float ty = CameraHelperSettings.getTranslationY();
        float tz = CameraHelperSettings.getTranslationZ();
        // A zero translation returns the origin untouched and skips the allocation and rotation.
        if (tx == 0.0F && ty == 0.0F && tz == 0.0F) {
            return origin;
        }

        // Example: a translation of (0.5, 0, 0) under an identity rotation moves an origin at (10,
        // 64, 10) to (10.5, 64, 10).
        Vector3f worldOffset = new Vector3f(tx, ty, tz).rotate(this.field_18765.method_23767());
        return origin.method_1031(worldOffset.x, worldOffset.y, worldOffset.z);
    }

    /**
     * Swaps the entity raycast inside findCrosshairTarget for a block raycast whose start carries
     * the same offset as the origin above.
     */
    @Redirect(
            method = "findCrosshairTarget",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/entity/Entity;raycast(DFZ)Lnet/minecraft/util/hit/HitResult;"
            )
    )
    private class_239 cameraHelper$raycastWithCorrectedOrigin(class_1297 cameraEntity,
                                                              double maxDistance,
                                                              float tickDelta,
                                                              boolean includeFluids) {
        if (this.field_4015 == null || this.field_4015.field_1690 == null
                || this.field_4015.field_1690.method_31044().method_31034()) {
            // Falls back to the same method_5745 call that the redirect replaced, so results match
            // vanilla.
            return cameraEntity.method_5745(maxDistance, tickDelta, includeFluids);
        }

        float tx = CameraHelperSettings.getTranslationX();
        float ty = CameraHelperSettings.getTranslationY();
        float tz = CameraHelperSettings.getTranslationZ();
        if (tx == 0.0F && ty == 0.0F && tz == 0.0F) {
            return cameraEntity.method_5745(maxDistance, tickDelta, includeFluids);
        }

        // Only the start moves; the direction still comes from the entity through method_5828.
        class_243 start = cameraEntity.method_5836(tickDelta);
        Vector3f worldOffset = new Vector3f(tx, ty, tz).rotate(this.field_18765.method_23767());
        start = start.method_1031(worldOffset.x, worldOffset.y, worldOffset.z);

        class_243 dir = cameraEntity.method_5828(tickDelta);
        // The end lies maxDistance along the direction: with direction (0, 0, 1) and maxDistance
        // 4.5, the end is start plus (0, 0, 4.5).
        class_243 end = start.method_1031(
                dir.field_1352 * maxDistance,
                dir.field_1351 * maxDistance,
                dir.field_1350 * maxDistance
        );

        // The fluid mode of the raycast context is chosen from includeFluids, and cameraEntity is
        // given as the context entity.
        return cameraEntity.method_37908().method_17742(
                new class_3959(
                        start,
                        end,
                        class_3959.class_3960.field_17559,
                        includeFluids ? class_3959.class_242.field_1347 : class_3959.class_242.field_1348,
                        cameraEntity
                )
        );
    }
}
