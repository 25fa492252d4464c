/*
 * Lets an item entity render through a world item preset instead of the vanilla item model.
 * updateRenderState attaches the entity id and tickDelta to its render state. Render then reads
 * that snapshot, finds the entity in the client world by id and picks a preset. It cancels vanilla
 * drawing only when the preset renderer reports success. A per-entity cache keeps the last preset
 * seen, for use while the stack reads as empty.
 */
package com.jaltevia.customs.fbxmoffler.mixin;

import com.jaltevia.customs.fbxmoffler.FBXMofflerClient;
import com.jaltevia.customs.fbxmoffler.preset.item.WorldItemPresetBindingStore;
import com.jaltevia.customs.fbxmoffler.util.RenderStateItemEntityBridge;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10039;
import net.minecraft.class_1297;
import net.minecraft.class_1542;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_811;
import net.minecraft.class_916;
import net.minecraft.client.renderer.SubmitNodeCollector;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(value = class_916.class, priority = 1200)
public final class ItemEntityRendererWorldItemsIsmMixin {
    /**
     * Weak keys let an entry go once the entity is no longer referenced elsewhere; the
     * synchronized wrapper guards access from more than one thread.
     */
    @Unique
    private static final Map<class_1542, String> fbxmoffler$lastPresetByEntity =
        Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Returns "" when no preset applies; a non-blank id is returned only when it comes from the
     * live stack or the cache.
     */
    @Unique
    private static String fbxmoffler$resolvePresetIdForRender(class_1542 itemEntity) {
        if (itemEntity == null) {
            return "";
        }

        // A non-blank live preset always wins and refreshes the cache entry.
        String livePresetId = WorldItemPresetBindingStore.resolvePresetId(itemEntity.method_6983());
        if (!livePresetId.isBlank()) {
            fbxmoffler$lastPresetByEntity.put(itemEntity, livePresetId);
            return livePresetId;
        }

        // While the stack is empty, fall back to the last preset seen for this entity.
        if (itemEntity.method_6983().method_7960()) {
            String cachedPresetId = fbxmoffler$lastPresetByEntity.get(itemEntity);
            return cachedPresetId == null ? "" : cachedPresetId;
        }

        // Example: a stack switches from a bound item to an unbound one; the next render finds no
        // live id and a non-empty stack, so the cached id is dropped rather than reused.
        fbxmoffler$lastPresetByEntity.remove(itemEntity);
        return "";
    }

    @Inject(
        method = "updateRenderState(Lnet/minecraft/entity/ItemEntity;Lnet/minecraft/client/render/entity/state/ItemEntityRenderState;F)V",
        at = @At("RETURN"),
        require = 0
    )
    private void fbxmoffler$captureItemEntityState(
        class_1542 itemEntity,
        class_10039 state,
        float tickDelta,
        CallbackInfo ci
    ) {
        // Runs at RETURN, after the state is filled, so the snapshot is attached to the state that
        // render will receive.
        RenderStateItemEntityBridge.put(state, itemEntity.method_5628(), tickDelta);
    }

    @Inject(
        method = "render(Lnet/minecraft/client/render/entity/state/ItemEntityRenderState;Lnet/minecraft/client/util/math/MatrixStack;Lnet/minecraft/client/render/VertexConsumerProvider;I)V",
        at = @At("HEAD"),
        cancellable = true,
        require = 0
    )
    private void fbxmoffler$renderWorldItemPresetDuringItemRendererPath(
        class_10039 state,
        class_4587 matrices,
        SubmitNodeCollector vertexConsumers,
        int light,
        CallbackInfo ci
    ) {
        // A state that never passed through the capture above has no snapshot and renders as
        // vanilla.
        RenderStateItemEntityBridge.Snapshot snapshot = RenderStateItemEntityBridge.get(state);
        if (snapshot == null) {
            return;
        }

        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1687 == null) {
            return;
        }

        // If the id no longer maps to an item entity in the current client world, vanilla
        // rendering goes ahead.
        class_1297 rawEntity = mc.field_1687.method_8469(snapshot.entityId());
        if (!(rawEntity instanceof class_1542 itemEntity)) {
            return;
        }

        FBXMofflerClient owner = FBXMofflerClient.getInstance();
        if (owner == null || owner.getRenderer() == null) {
            return;
        }

        String presetId = fbxmoffler$resolvePresetIdForRender(itemEntity);
        if (presetId.isBlank()) {
            return;
        }

        // No holding entity is passed; the mode is fixed to class_811.field_4318, not left-handed,
        // with class_4608.field_21444 as overlay and the incoming light.
        boolean rendered = owner.getRenderer().renderStandaloneItemPreset(
            null,
            itemEntity.method_6983(),
            class_811.field_4318,
            false,
            matrices,
            vertexConsumers,
            light,
            class_4608.field_21444,
            presetId
        );
        // A false result leaves vanilla rendering in place.
        if (rendered) {
            ci.cancel();
        }
    }
}
