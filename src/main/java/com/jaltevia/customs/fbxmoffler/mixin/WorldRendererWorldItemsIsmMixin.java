/*
 * A head injection on renderEntity of class_761 handles class_1542 entities by resolving a preset
 * id from WorldItemPresetBindingStore, with a per-entity cache as fallback, and then fetching the
 * loaded preset from ItemPresetManager. Presets whose model file AssetFormatSupport recognises as
 * MMD are drawn at once through renderStandaloneItemPreset, with a bob and a spin applied. Any
 * other preset is queued on WorldItemIsmRenderer. The target is cancelled only after a successful
 * draw or an enqueue, so every other outcome leaves the entity to the target body.
 */
package com.jaltevia.customs.fbxmoffler.mixin;

import com.jaltevia.customs.fbxmoffler.FBXMofflerClient;
import com.jaltevia.customs.fbxmoffler.preset.ActivePreset;
import com.jaltevia.customs.fbxmoffler.preset.item.ItemPresetManager;
import com.jaltevia.customs.fbxmoffler.preset.item.WorldItemPresetBindingStore;
import com.jaltevia.customs.fbxmoffler.render.worlditem.WorldItemIsmRenderer;
import com.jaltevia.customs.fbxmoffler.util.AssetFormatSupport;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1542;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_761;
import net.minecraft.class_7833;
import net.minecraft.class_811;
import net.minecraft.client.renderer.SubmitNodeCollector;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Renders dropped item entities that have an item preset: MMD presets are drawn directly,
 * other presets are queued on the world item renderer.
 */
@Environment(EnvType.CLIENT)
@Mixin(value = class_761.class, priority = 1200)
public final class WorldRendererWorldItemsIsmMixin {

    /**
     * Remembers the last non-blank preset id for each class_1542; weak keys let entries disappear
     * once an entity is otherwise unreachable, and the synchronized wrapper guards each single
     * get, put or remove.
     */
    @Unique
    private static final Map<class_1542, String> fbxmoffler$lastPresetByEntity =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Returns the live binding for the entity's method_6983() stack and caches it. With no
     * binding, it returns the cached id only when method_6983().method_7960() is true; otherwise
     * it drops the cache entry and returns an empty string, which the caller treats as no preset.
     */
    @Unique
    private static String fbxmoffler$resolvePresetIdForRender(class_1542 itemEntity) {
        if (itemEntity == null) {
            return "";
        }
        String livePresetId = WorldItemPresetBindingStore.resolvePresetId(itemEntity.method_6983());
        if (!livePresetId.isBlank()) {
            fbxmoffler$lastPresetByEntity.put(itemEntity, livePresetId);
            return livePresetId;
        }

        // An empty stack falls back to the last preset resolved for this entity.
        if (itemEntity.method_6983().method_7960()) {
            // A missing cache entry yields an empty string rather than null, so the caller can
            // call isBlank() on the result directly.
            String cachedPresetId = fbxmoffler$lastPresetByEntity.get(itemEntity);
            return cachedPresetId == null ? "" : cachedPresetId;
        }
        fbxmoffler$lastPresetByEntity.remove(itemEntity);
        return "";
    }

    @Inject(
            method = "renderEntity",
            at = @At("HEAD"),
            cancellable = true,
            require = 0
    )
    private void fbxmoffler$queueWorldItemPreset(class_1297 entity,
                                                 double cameraX,
                                                 double cameraY,
                                                 double cameraZ,
                                                 float tickDelta,
                                                 class_4587 matrices,
                                                 SubmitNodeCollector vertexConsumers,
                                                 CallbackInfo ci) {
        if (!(entity instanceof class_1542 itemEntity)) {
            return;
        }
        FBXMofflerClient owner = FBXMofflerClient.getInstance();
        if (owner == null) {
            return;
        }

        String presetId = fbxmoffler$resolvePresetIdForRender(itemEntity);
        if (presetId.isBlank()) {
            return;
        }
        ActivePreset preset = ItemPresetManager.getInstance().getActivePresetById(presetId);
        // An unloaded or incomplete preset triggers ensureLoaded and falls back to the target body
        // for this call; a later call may find the preset ready.
        if (preset == null || preset.model() == null || preset.config() == null) {
            ItemPresetManager.getInstance().ensureLoaded(presetId);
            return;
        }
        boolean mmdItemPreset = AssetFormatSupport.isMmdModelFile(preset.config().modelFile);
        if (mmdItemPreset) {
            if (owner.getRenderer() == null) {
                return;
            }
            double worldX = class_3532.method_16436(tickDelta, itemEntity.field_6038, itemEntity.method_23317());
            double worldY = class_3532.method_16436(tickDelta, itemEntity.field_5971, itemEntity.method_23318());
            double worldZ = class_3532.method_16436(tickDelta, itemEntity.field_5989, itemEntity.method_23321());
            float age = itemEntity.field_6012 + tickDelta;
            // bob stays within 0.1 ± 0.06, and for age 0 with method_5628() & 0xF equal to 0 it is
            // exactly 0.1; those low bits give each entity a different phase.
            float bob = (float) (Math.sin((age + (itemEntity.method_5628() & 0xF)) * 0.2f) * 0.06f + 0.1f);
            // Worked example: age 10 and a method_5628() of 33 give 33 & 31 = 1, so the spin is 10
            // × 2.5 + 1 × 7 = 32 degrees.
            float spinDeg = age * 2.5f + (itemEntity.method_5628() & 31) * 7f;
            matrices.method_22903();
            matrices.method_22904(worldX - cameraX, worldY - cameraY + bob, worldZ - cameraZ);
            matrices.method_22907(class_7833.field_40716.rotationDegrees(spinDeg));
            boolean rendered = owner.getRenderer().renderStandaloneItemPreset(
                    null,
                    itemEntity.method_6983(),
                    class_811.field_4318,
                    false,
                    matrices,
                    vertexConsumers,
                    15728880,
                    class_4608.field_21444,
                    presetId
            );
            matrices.method_22909();
            // If the draw reports false, the target body still renders the entity.
            if (rendered) {
                ci.cancel();
            }
            return;
        }
        WorldItemIsmRenderer renderer = owner.getWorldItemIsmRenderer();
        if (renderer == null) {
            return;
        }
        // Unlike the MMD branch, cancellation here does not depend on a result from the renderer.
        renderer.enqueueItemEntityInstance(itemEntity, preset, tickDelta, cameraX, cameraY, cameraZ);
        ci.cancel();
    }
}
