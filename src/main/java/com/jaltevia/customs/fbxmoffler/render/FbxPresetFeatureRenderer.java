/*
 * Runs as an extra layer for each rendered living entity and hands the model swap to the client
 * renderer when that entity has an active preset. The entity is found from the render state in two
 * ways: a stored player UUID is tried first, and without one a stored entity id is looked up,
 * which can yield a player or another living entity. Players use the player preset lookup. Other
 * living entities use the entity preset lookup and must also be granted a per-preset render
 * budget. When the Iris special path is on, each entity id is marked on its first draw and later
 * submits for a marked id are skipped.
 */
package com.jaltevia.customs.fbxmoffler.render;

import com.jaltevia.customs.fbxmoffler.FBXMofflerClient;
import com.jaltevia.customs.fbxmoffler.preset.ActivePreset;
import com.jaltevia.customs.fbxmoffler.render.blockrender.IrisRawGlSolidOverride;
import com.jaltevia.customs.fbxmoffler.util.RenderStateEntityIdBridge;
import com.jaltevia.customs.fbxmoffler.util.RenderStateUuidBridge;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Vanilla feature layer: draws active FBX swaps for players and living entities
 * in the same world pass as entity submits.
 */
public final class FbxPresetFeatureRenderer<S extends LivingEntityRenderState, M extends EntityModel<? super S>>
        extends RenderLayer<S, M> {

    public FbxPresetFeatureRenderer(RenderLayerParent<S, M> context) {
        super(context);
    }

    @Override
    public void submit(PoseStack matrices, SubmitNodeCollector vertexConsumers, int light, S state, float yawDegrees, float pitch) {
        FBXMofflerClient client = FBXMofflerClient.getInstance();
        // Without the client instance or a loaded level nothing can be resolved, so the layer
        // draws nothing.
        if (client == null) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.level == null) {
            return;
        }

        UUID playerUuid = RenderStateUuidBridge.get(state);
        if (playerUuid != null) {
            Player worldPlayer = mc.level.getPlayerByUUID(playerUuid);
            // A UUID that maps to no client player ends the call. The entity id path is not tried
            // as a fallback.
            if (!(worldPlayer instanceof AbstractClientPlayer player)) {
                return;
            }
            ActivePreset preset = client.getActivePresetFor(player);
            if (preset == null) {
                return;
            }
            // The mark is checked before it is set, so only one submit for the same id draws while
            // the mark is held.
            if (IrisRawGlSolidOverride.isEntitiesSpecialPathEnabled()) {
                if (IrisRawGlSolidOverride.isFeatureEntityMarked(player.getId())) {
                    return;
                }
                IrisRawGlSolidOverride.markFeatureEntityRendered(player.getId());
            }
            client.getRenderer().renderFromFeature(player, matrices, vertexConsumers, light, preset);
            return;
        }

        Integer entityId = RenderStateEntityIdBridge.get(state);
        if (entityId == null) {
            return;
        }

        Entity entity = mc.level.getEntity(entityId);
        // Reached only when the state carries no UUID, so a player can still be drawn through its
        // entity id.
        if (entity instanceof AbstractClientPlayer player) {
            ActivePreset preset = client.getActivePresetFor(player);
            if (preset == null) {
                return;
            }
            if (IrisRawGlSolidOverride.isEntitiesSpecialPathEnabled()) {
                if (IrisRawGlSolidOverride.isFeatureEntityMarked(player.getId())) {
                    return;
                }
                IrisRawGlSolidOverride.markFeatureEntityRendered(player.getId());
            }
            client.getRenderer().renderFromFeature(player, matrices, vertexConsumers, light, preset);
            return;
        }

        if (entity instanceof LivingEntity living) {
            // Players that are not client players are skipped rather than given an entity preset.
            if (living instanceof Player) {
                return;
            }
            ActivePreset preset = client.getActivePresetForEntity(living);
            if (preset == null) {
                return;
            }
            // The budget is requested before the Iris mark check, so an entity that is denied the
            // budget is never marked.
            if (!client.tryConsumeEntityRenderBudget(preset.id(), living)) {
                return;
            }
            if (IrisRawGlSolidOverride.isEntitiesSpecialPathEnabled()) {
                if (IrisRawGlSolidOverride.isFeatureEntityMarked(living.getId())) {
                    return;
                }
                IrisRawGlSolidOverride.markFeatureEntityRendered(living.getId());
            }
            client.getRenderer().renderEntityFromFeature(living, matrices, vertexConsumers, light, preset);
        }
    }
}
