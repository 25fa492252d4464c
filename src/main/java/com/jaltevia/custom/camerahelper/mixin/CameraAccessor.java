package com.jaltevia.custom.camerahelper.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4184;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Accessor mixin for Camera to invoke the protected setRotation method.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_4184.class)
public interface CameraAccessor {
    /**
     * Mixin implements this on the target class; callers cast an instance of it to this interface
     * to reach setRotation.
     */
    @Invoker("setRotation")
    void cameraHelper$invokeSetRotation(float yaw, float pitch);
}
