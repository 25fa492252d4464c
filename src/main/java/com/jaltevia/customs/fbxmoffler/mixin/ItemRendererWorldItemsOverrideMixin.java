/*
 * Routes item rendering through a world item preset when one is bound to the stack, across two
 * renderItem overloads. The overload that takes a living entity handles only the modes isHandMode
 * accepts and passes the entity and handedness on. The other overload handles every remaining
 * mode, with no entity and not left-handed. Each injection cancels vanilla only when
 * renderStandaloneItemPreset returns true, so an unbound stack, a missing renderer or a failed
 * render all fall through to vanilla.
 */
package com.jaltevia.customs.fbxmoffler.mixin;

import com.jaltevia.customs.fbxmoffler.FBXMofflerClient;
import com.jaltevia.customs.fbxmoffler.preset.item.WorldItemPresetBindingStore;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_4587;
import net.minecraft.class_811;
import net.minecraft.class_918;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.ItemDisplayContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(value = class_918.class, priority = 1200)
public final class ItemRendererWorldItemsOverrideMixin {
    /**
     * Head injection with require = 0, so the game still loads if this signature is not found.
     */
    @Inject(
        method = "renderItem(Lnet/minecraft/entity/LivingEntity;Lnet/minecraft/item/ItemStack;Lnet/minecraft/item/ModelTransformationMode;ZLnet/minecraft/client/util/math/MatrixStack;Lnet/minecraft/client/render/VertexConsumerProvider;Lnet/minecraft/world/World;III)V",
        at = @At("HEAD"),
        cancellable = true,
        require = 0
    )
    private void fbxmoffler$renderWorldItemPresetOverride(
        class_1309 entity,
        class_1799 stack,
        class_811 mode,
        boolean leftHanded,
        class_4587 matrices,
        SubmitNodeCollector vertexConsumers,
        class_1937 world,
        int light,
        int overlay,
        int seed,
        CallbackInfo ci
    ) {
        // Other modes return here and are taken by the second injection.
        if (!isHandMode(mode)) {
            return;
        }
        if (stack == null || stack.method_7960()) {
            return;
        }

        // A blank id means no preset is bound, and vanilla draws the item.
        String presetId = WorldItemPresetBindingStore.resolvePresetId(stack);
        if (presetId.isBlank()) {
            return;
        }

        FBXMofflerClient owner = FBXMofflerClient.getInstance();
        if (owner == null || owner.getRenderer() == null) {
            return;
        }

        // The class_811 mode is cast to ItemDisplayContext for the renderer call.
        boolean rendered = owner.getRenderer().renderStandaloneItemPreset(
            entity,
            stack,
            (ItemDisplayContext) mode,
            leftHanded,
            matrices,
            vertexConsumers,
            light,
            overlay,
            presetId
        );
        if (rendered) {
            ci.cancel();
        }
    }

    @Inject(
        method = "renderItem(Lnet/minecraft/item/ItemStack;Lnet/minecraft/item/ModelTransformationMode;IILnet/minecraft/client/util/math/MatrixStack;Lnet/minecraft/client/render/VertexConsumerProvider;Lnet/minecraft/world/World;I)V",
        at = @At("HEAD"),
        cancellable = true,
        require = 0
    )
    private void fbxmoffler$renderWorldItemPresetOverrideGui(
        class_1799 stack,
        class_811 mode,
        int light,
        int overlay,
        class_4587 matrices,
        SubmitNodeCollector vertexConsumers,
        class_1937 world,
        int seed,
        CallbackInfo ci
    ) {
        // The opposite filter to the overload above: hand modes are skipped, and a null mode goes
        // on because isHandMode returns false for null.
        if (isHandMode(mode)) {
            return;
        }
        if (stack == null || stack.method_7960()) {
            return;
        }

        String presetId = WorldItemPresetBindingStore.resolvePresetId(stack);
        if (presetId.isBlank()) {
            return;
        }

        FBXMofflerClient owner = FBXMofflerClient.getInstance();
        if (owner == null || owner.getRenderer() == null) {
            return;
        }

        // This overload has no entity, so null and false are passed for the holder and handedness.
        boolean rendered = owner.getRenderer().renderStandaloneItemPreset(
            null,
            stack,
            (ItemDisplayContext) mode,
            false,
            matrices,
            vertexConsumers,
            light,
            overlay,
            presetId
        );
        if (rendered) {
            ci.cancel();
        }
    }

    /**
     * True only for the four class_811 constants listed; null yields false.
     */
    private static boolean isHandMode(class_811 mode) {
        if (mode == null) {
            return false;
        }

        return mode == class_811.field_4321
            || mode == class_811.field_4322
            || mode == class_811.field_4323
            || mode == class_811.field_4320;
    }
}
