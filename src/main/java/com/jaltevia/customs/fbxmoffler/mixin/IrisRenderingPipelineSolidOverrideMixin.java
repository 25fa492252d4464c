/*
 * Lets IrisRawGlSolidOverride make Iris's rendering pipeline report the terrain-solid phase from
 * getPhase while a raw OpenGL draw needs it. The injection returns that phase only when the
 * override is active, asks for the getPhase override, and can resolve the phase; otherwise
 * getPhase runs unchanged. Helpers here read Iris's shadow-pass state by reflection and read the
 * current framebuffer binding, in order to log the draw state.
 */
package com.jaltevia.customs.fbxmoffler.mixin;

import com.jaltevia.customs.fbxmoffler.FBXMoffler;
import com.jaltevia.customs.fbxmoffler.render.blockrender.IrisRawGlSolidOverride;

import java.lang.reflect.Method;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.pipeline.IrisRenderingPipeline", remap = false)
public abstract class IrisRenderingPipelineSolidOverrideMixin {
    private static final long LOG_INTERVAL_NANOS = 300_000_000L;
    private static volatile long fbxmoffler$lastLogNanos = 0L;
    private static volatile String fbxmoffler$lastPhaseName = "";
    private static volatile boolean fbxmoffler$lastShadow = false;
    /**
     * Starts at Integer.MIN_VALUE, which the binding query here never yields because it returns a
     * framebuffer name or -1, so the first comparison always counts as a change.
     */
    private static volatile int fbxmoffler$lastFbo = Integer.MIN_VALUE;

    /**
     * Reflection avoids a compile-time dependency on Iris's shadow class. Any failure, or a result
     * that is not a Boolean, counts as not being in a shadow pass.
     */
    private static boolean fbxmoffler$isShadowPassActive() {
        try {
            final Class<?> shadowStateClass = Class.forName("net.irisshaders.iris.shadows.ShadowRenderingState");
            final Method method = shadowStateClass.getMethod("areShadowsCurrentlyBeingRendered");
            final Object value = method.invoke(null);
            return (value instanceof Boolean b) && b;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static int fbxmoffler$currentFramebufferBinding() {
        try {
            return GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /**
     * Enum phases are logged by their constant name; anything else uses String.valueOf, which
     * gives the text null for a null phase. Each call overwrites the last-seen fields and logs at
     * info level.
     */
    private static void fbxmoffler$logPhaseState(final Object phase) {
        final String phaseName = phase instanceof Enum<?> e ? e.name() : String.valueOf(phase);
        final boolean shadow = fbxmoffler$isShadowPassActive();
        final int fbo = fbxmoffler$currentFramebufferBinding();
        final long now = System.nanoTime();
        final boolean changed = !phaseName.equals(fbxmoffler$lastPhaseName)
                || shadow != fbxmoffler$lastShadow
                || fbo != fbxmoffler$lastFbo;
        fbxmoffler$lastLogNanos = now;
        fbxmoffler$lastPhaseName = phaseName;
        fbxmoffler$lastShadow = shadow;
        fbxmoffler$lastFbo = fbo;
        FBXMoffler.LOGGER.info(
                "[FBXMoffler] SR_GL mixin draw-state phase={}, shadow={}, fbo={}",
                phaseName,
                shadow,
                fbo
        );
    }

    @Inject(
            method = "getPhase()Lnet/irisshaders/iris/pipeline/WorldRenderingPhase;",
            at = @At("HEAD"),
            cancellable = true,
            remap = false,
            require = 0
    )
    private void fbxmoffler$forceSolidPhaseForRawGlOverride(final CallbackInfoReturnable<Object> cir) {
        if (!IrisRawGlSolidOverride.isActive() || !IrisRawGlSolidOverride.shouldForceGetPhaseOverride()) {
            return;
        }

        final Object phase = IrisRawGlSolidOverride.terrainSolidPhaseOrNull();
        // A null phase falls through, so the original getPhase runs instead of returning null.
        if (phase != null) {
            cir.setReturnValue(phase);
        }
    }
}
