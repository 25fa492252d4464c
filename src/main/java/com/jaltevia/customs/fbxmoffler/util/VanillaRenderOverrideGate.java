/*
 * Decides whether the vanilla living-entity model should be skipped, by resolving a render state
 * back to an entity in the client level and asking FBXMofflerClient for an active preset. A UUID
 * from RenderStateUuidBridge is tried first, then an entity id from RenderStateEntityIdBridge. If
 * neither bridge holds the state, or no level is loaded, the answer is false and vanilla renders.
 */
package com.jaltevia.customs.fbxmoffler.util;

import com.jaltevia.customs.fbxmoffler.FBXMofflerClient;
import com.jaltevia.customs.fbxmoffler.preset.ActivePreset;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Centralizes logic for whether the vanilla living-entity model should be skipped.
 */
public final class VanillaRenderOverrideGate {
    private VanillaRenderOverrideGate() {
    }

    public static boolean shouldSuppressVanillaModel(LivingEntityRenderState state) {
        FBXMofflerClient client = FBXMofflerClient.getInstance();
        if (client == null || state == null) {
            return false;
        }

        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.level == null) {
            return false;
        }

        ActivePreset preset;
        UUID playerUuid = RenderStateUuidBridge.get(state);
        // Once a UUID is recorded, the entity-id path is never tried; a UUID that does not resolve
        // to a client player gives false.
        if (playerUuid != null) {
            Player worldPlayer = mc.level.getPlayerByUUID(playerUuid);
            if (worldPlayer instanceof AbstractClientPlayer player) {
                preset = client.getActivePresetFor(player);
                return preset != null;
            }
            return false;
        }

        Integer entityId = RenderStateEntityIdBridge.get(state);
        if (entityId == null) {
            return false;
        }

        Entity entity = mc.level.getEntity(entityId);
        if (entity instanceof AbstractClientPlayer player) {
            return client.getActivePresetFor(player) != null;
        }

        // Other Player types never use entity presets. Any other living entity needs both a preset
        // and a pass from canRenderEntityPreset.
        if (entity instanceof LivingEntity living) {
            if (living instanceof Player) {
                return false;
            }

            preset = client.getActivePresetForEntity(living);
            if (preset == null) {
                return false;
            }

            // Live option gate for entity presets.
            return client.canRenderEntityPreset(preset.id(), living);
        }

        return false;
    }
}
