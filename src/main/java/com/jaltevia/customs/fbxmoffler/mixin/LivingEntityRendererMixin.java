/*
 * Hooks every living-entity renderer in three ways. Construction adds an FbxPresetFeatureRenderer
 * layer, and render-state extraction records which entity the state came from. getRenderType
 * yields null when VanillaRenderOverrideGate says the vanilla model should be suppressed. The two
 * bridge classes key the recorded ids and UUIDs by the state object.
 */
package com.jaltevia.customs.fbxmoffler.mixin;

import com.jaltevia.customs.fbxmoffler.render.FbxPresetFeatureRenderer;
import com.jaltevia.customs.fbxmoffler.util.RenderStateEntityIdBridge;
import com.jaltevia.customs.fbxmoffler.util.RenderStateUuidBridge;
import com.jaltevia.customs.fbxmoffler.util.VanillaRenderOverrideGate;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntityRenderer.class)
public abstract class LivingEntityRendererMixin<S extends LivingEntityRenderState, M extends EntityModel<? super S>> {
    @Shadow
    protected abstract boolean addLayer(RenderLayer<S, M> layer);

    /**
     * Injected at TAIL so the renderer's layer list is initialized before addLayer runs. Subclass
     * constructors finish afterwards, so any layers they add come after this one.
     */
    @Inject(method = "<init>", at = @At("TAIL"))
    private void fbxmoffler$attachPresetFeatureRenderer(final EntityRendererProvider.Context context, final M model, final float shadowRadius, final CallbackInfo ci) {
        // The double cast is needed because the mixin class itself does not implement
        // RenderLayerParent, while the LivingEntityRenderer it is applied to does.
        final RenderLayerParent<S, M> self = (RenderLayerParent<S, M>) (Object) this;
        this.addLayer(new FbxPresetFeatureRenderer<>(self));
    }

    /**
     * Later render phases receive only the state, so the entity it was extracted from is recorded
     * for it: a player's UUID, and every entity's id.
     */
    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void fbxmoffler$recordSourceEntity(final LivingEntity entity, final S state, final float partialTick, final CallbackInfo ci) {
        if (entity instanceof Player) {
            RenderStateUuidBridge.put(state, entity.getUUID());
        }
        RenderStateEntityIdBridge.put(state, entity.getId());
    }

    @Inject(method = "getRenderType", at = @At("HEAD"), cancellable = true)
    private void fbxmoffler$suppressVanillaModelWhenPresetActive(final S state, final boolean showBody, final boolean translucent, final boolean showOutline, final CallbackInfoReturnable<RenderType> cir) {
        if (!VanillaRenderOverrideGate.shouldSuppressVanillaModel(state)) {
            return;
        }
        // Vanilla skips drawing the body model when the render type is null, while its render
        // layers, including the preset layer, still run.
        cir.setReturnValue(null);
    }
}
