package com.jaltevia.customs.fbxmoffler.render;

import com.jaltevia.customs.fbxmoffler.FBXMoffler;
import com.jaltevia.customs.fbxmoffler.animation.AnimationState;
import com.jaltevia.customs.fbxmoffler.core.Bone;
import com.jaltevia.customs.fbxmoffler.core.FBXModel;
import com.jaltevia.customs.fbxmoffler.preset.ActivePreset;
import com.jaltevia.customs.fbxmoffler.preset.ModelPresetConfig;
import com.jaltevia.customs.fbxmoffler.preset.PresetRenderGlobalSettingsStore;
import com.jaltevia.customs.fbxmoffler.preset.item.ItemPresetBindingStore;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;

/**
 * Renders FBX preset models for players and entities, together with their held items and bone
 * attachments.
 */
public final class FBXPlayerRenderer {

    private final ShaderManager shaderManager = new ShaderManager();
    /**
     * Time of the last frame per item runtime key, used to compute animation deltas.
     */
    private final Map<String, Long> itemLastFrameNanos = new ConcurrentHashMap<>();
    /** Warn when shader caps are lower than preset skeleton size (per preset id). */
    private final Set<String> warnedBoneOverflowPresets = ConcurrentHashMap.newKeySet();

    /** Zeroes the skin matrices of blocked bones so their geometry collapses. */
    private static void applyBlockedBonesToSkinMatrices(FBXModel model, Matrix4f[] skinMatrices, Set<String> blockedBones) {
        if (model == null || model.bones == null || skinMatrices == null || skinMatrices.length == 0) {
            return;
        }
        Set<String> normalized = normalizeBlockedBones(blockedBones);
        if (normalized.isEmpty()) {
            return;
        }
        // Only indices present in both arrays are touched, so a skeleton longer than the matrix
        // array, or the reverse, is never indexed out of range.
        int count = Math.min(model.bones.length, skinMatrices.length);
        for (int i = 0; i < count; i++) {
            Bone bone = model.bones[i];
            // Bone names are matched trimmed and case-insensitively, the same way the blocked set
            // is normalized.
            if (bone != null && bone.name != null && normalized.contains(bone.name.trim().toLowerCase(Locale.ROOT))) {
                skinMatrices[i].zero();
            }
        }
    }

    private static Set<String> normalizeBlockedBones(Iterable<String> blockedBones) {
        if (blockedBones == null) return Set.of();
        // Insertion order is kept, and duplicates that differ only in case or padding collapse
        // into one entry.
        LinkedHashSet<String> out = new LinkedHashSet<>();
        for (String raw : blockedBones) {
            if (raw == null) {
                continue;
            }
            String bone = raw.trim().toLowerCase(Locale.ROOT);
            if (!bone.isEmpty()) {
                out.add(bone);
            }
        }
        // An input with only nulls or blanks gives the same empty set as a null input.
        if (out.isEmpty()) return Set.of();
        return out;
    }

    private boolean shouldUseCompatForBoneOverflow(Matrix4f[] skinMatrices, String presetId) {
        if (skinMatrices == null || skinMatrices.length == 0) {
            return false;
        }
        int maxBones = shaderManager.getMaxBones();
        // A cap of zero or below counts as unlimited. Only an actual excess forces the CPU path.
        if (maxBones > 0 && skinMatrices.length > maxBones) {
            String warnKey = (presetId == null || presetId.isBlank()) ? "__unknown__" : presetId;
            // The warning is logged once per preset id. Presets with blank ids share one key and
            // so share one warning.
            if (warnedBoneOverflowPresets.add(warnKey)) {
                FBXMoffler.LOGGER.warn("[FBXMoffler] Preset '{}' uses {} bones but shader supports {}. Falling back to CPU skinning path to keep deformation correct.",
                    new Object[]{warnKey, skinMatrices.length, maxBones});
            }
            return true;
        }
        return false;
    }

    private static float distanceToCamera(LivingEntity entity) {
        if (entity == null) return 0f;
        Minecraft mc = Minecraft.getInstance();
        // With no entity or camera the distance is 0, so the entity counts as nearest.
        if (mc == null || mc.gameRenderer == null || mc.gameRenderer.mainCamera() == null) return 0f;
        Vec3 cam = mc.gameRenderer.mainCamera().position();
        return (float) entity.position().distanceTo(cam);
    }

    private static boolean isWithinGlobalChunkDistance(Vec3 targetPos) {
        // A missing target position or missing player counts as in range, so rendering is never
        // culled for lack of data.
        if (targetPos == null) return true;

        PresetRenderGlobalSettingsStore.Settings settings = PresetRenderGlobalSettingsStore.getSettings();
        // The limit is at least one chunk, even if the setting is zero or negative.
        int maxChunks = Math.max(1, settings.maxDrawDistanceChunks);
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.player == null) return true;

        Vec3 cameraPos = mc.gameRenderer != null && mc.gameRenderer.mainCamera() != null
            ? mc.gameRenderer.mainCamera().position()
            : mc.player.position();
        // Flooring before the shift keeps negative coordinates in the right chunk: x = -0.5 floors
        // to -1, and -1 >> 4 is chunk -1, not 0.
        int camChunkX = Mth.floor(cameraPos.x) >> 4;
        int camChunkZ = Mth.floor(cameraPos.z) >> 4;
        int targetChunkX = Mth.floor(targetPos.x) >> 4;
        int targetChunkZ = Mth.floor(targetPos.z) >> 4;

        int dx = Math.abs(targetChunkX - camChunkX);
        int dz = Math.abs(targetChunkZ - camChunkZ);
        // Each axis is compared separately, which gives a square of chunks around the camera
        // rather than a circle.
        return dx <= maxChunks && dz <= maxChunks;
    }

    private static String itemCacheKey(String presetId) {
        // Blank ids map to "__unknown__". The "item|" prefix keeps item keys apart from other
        // cache keys.
        String base = (presetId == null || presetId.isBlank()) ? "__unknown__" : presetId;
        return "item|" + base;
    }

    private static String itemRuntimeKey(LivingEntity holder, String itemPresetId, boolean mainHand) {
        String holderKey;
        if (holder instanceof AbstractClientPlayer player) {
            // Players are keyed by UUID and other entities by runtime id. The holder must be
            // non-null here.
            holderKey = "p:" + player.getUUID();
        } else {
            holderKey = "e:" + holder.getId();
        }
        return holderKey + "|" + (mainHand ? "main" : "off") + "|" + itemPresetId;
    }

    private static String standaloneItemRuntimeKey(LivingEntity holder, ItemDisplayContext mode, boolean leftHanded, String itemPresetId) {
        String ownerKey;
        if (holder instanceof AbstractClientPlayer player) {
            ownerKey = "p:" + player.getUUID();
        } else if (holder != null) {
            ownerKey = "e:" + holder.getId();
        } else {
            // With no holder, every caller shares a single "global" owner key.
            ownerKey = "global";
        }
        String modeKey = mode == null ? "none" : mode.name().toLowerCase(Locale.ROOT);
        return ownerKey + "|" + modeKey + "|" + (leftHanded ? "left" : "right") + "|" + itemPresetId;
    }

    private double computeItemDeltaSeconds(String runtimeKey) {
        long nowNanos = System.nanoTime();
        // A key seen for the first time defaults to now, so its first frame gets a delta of 0.
        long lastNanos = itemLastFrameNanos.getOrDefault(runtimeKey, nowNanos);
        double deltaSeconds = (nowNanos - lastNanos) / 1_000_000_000.0;
        // The gap is clamped to 0 to 0.1 seconds, so a 250 ms stall advances the item animation by
        // only 0.1 s, and a backwards clock gives 0.
        deltaSeconds = Mth.clamp(deltaSeconds, 0.0, 0.1);
        itemLastFrameNanos.put(runtimeKey, nowNanos);
        return deltaSeconds;
    }

    private static AnimationState detectHeldItemState(LivingEntity holder, boolean mainHand) {
        if (holder == null) return AnimationState.IDLE;
        if (holder.isUsingItem()) {
            InteractionHand activeHand = holder.getUsedItemHand();
            if (activeHand == InteractionHand.MAIN_HAND && mainHand) return AnimationState.USING_ITEM;
            if (activeHand == InteractionHand.OFF_HAND && !mainHand) return AnimationState.USING_ITEM;
        }
        if (holder.getAttackAnim(1.0f) > 0.0f) return AnimationState.ATTACKING;
        // When neither hand is in use or swinging, the main hand reports IDLE and the off hand
        // reports WALKING.
        return mainHand ? AnimationState.IDLE : AnimationState.WALKING;
    }

    private static AnimationState canonicalState(AnimationState state) {
        // A null state is treated as IDLE.
        if (state == null) return AnimationState.IDLE;
        return state == AnimationState.FALLING ? AnimationState.JUMPING : state;
    }

    private void renderAttachedHandItems(
        AbstractClientPlayer player,
        PoseStack matrices,
        SubmitNodeCollector vertexConsumers,
        int light,
        ActivePreset preset,
        FBXModel model,
        boolean featureSpace,
        AnimationState ownerMainState
    ) {
        ModelPresetConfig.ItemHoldingConfig itemHolding = preset.itemHolding();
        if (itemHolding == null) {
            return;
        }

        // The hand-item toggle gates only the two hand slots. Configured attachments below render
        // either way.
        if (itemHolding.showHandItems) {
            renderAttachedHandItem(
                player,
                matrices,
                vertexConsumers,
                light,
                preset,
                model,
                itemHolding.mainHandBone,
                itemHolding.mainHandRotX,
                itemHolding.mainHandRotY,
                itemHolding.mainHandRotZ,
                true,
                true,
                featureSpace,
                ownerMainState);
            renderAttachedHandItem(
                player,
                matrices,
                vertexConsumers,
                light,
                preset,
                model,
                itemHolding.offHandBone,
                itemHolding.offHandRotX,
                itemHolding.offHandRotY,
                itemHolding.offHandRotZ,
                false,
                true,
                featureSpace,
                ownerMainState);
        }

        // Configured attachment bindings are rendered independently from the hand item toggle.
        renderConfiguredAttachments(player, matrices, vertexConsumers, light, preset, model, true, featureSpace, ownerMainState);
    }

    private void renderAttachedHandItemsForEntity(
        LivingEntity entity,
        PoseStack matrices,
        SubmitNodeCollector vertexConsumers,
        int light,
        ActivePreset preset,
        FBXModel model,
        boolean featureSpace,
        AnimationState ownerMainState
    ) {
        ModelPresetConfig.ItemHoldingConfig itemHolding = preset.itemHolding();
        if (itemHolding == null) {
            return;
        }

        // Same as the player path, but with the entity binding resolver.
        if (itemHolding.showHandItems) {
            renderAttachedHandItem(
                entity,
                matrices,
                vertexConsumers,
                light,
                preset,
                model,
                itemHolding.mainHandBone,
                itemHolding.mainHandRotX,
                itemHolding.mainHandRotY,
                itemHolding.mainHandRotZ,
                true,
                false,
                featureSpace,
                ownerMainState);
            renderAttachedHandItem(
                entity,
                matrices,
                vertexConsumers,
                light,
                preset,
                model,
                itemHolding.offHandBone,
                itemHolding.offHandRotX,
                itemHolding.offHandRotY,
                itemHolding.offHandRotZ,
                false,
                false,
                featureSpace,
                ownerMainState);
        }

        renderConfiguredAttachments(entity, matrices, vertexConsumers, light, preset, model, false, featureSpace, ownerMainState);
    }

    private void renderAttachedHandItem(
        LivingEntity holder,
        PoseStack matrices,
        SubmitNodeCollector vertexConsumers,
        int light,
        ActivePreset preset,
        FBXModel model,
        String selectedBone,
        float rotX,
        float rotY,
        float rotZ,
        boolean mainHand,
        boolean playerContext,
        boolean featureSpace,
        AnimationState ownerMainState
    ) {
        String boneName = sanitizeBoneSelection(selectedBone);
        if (boneName.isEmpty()) {
            return;
        }

        ItemStack stack = mainHand ? holder.getMainHandItem() : holder.getOffhandItem();
        if (stack == null || stack.isEmpty()) {
            return;
        }

        int boneIndex = findBoneIndex(model, boneName);
        if (boneIndex < 0) {
            return;
        }

        Matrix4f bonePose = resolveBonePoseMatrix(model, boneIndex);
        if (!isFinite(bonePose)) {
            return;
        }

        HumanoidArm mainArm = holder.getMainArm();
        // The off hand is the arm opposite the main arm. The display context follows the arm, not
        // the hand, so a left-handed main hand uses the left-hand context.
        HumanoidArm arm = mainHand ? mainArm : (mainArm == HumanoidArm.LEFT ? HumanoidArm.RIGHT : HumanoidArm.LEFT);
        ItemDisplayContext mode = (arm == HumanoidArm.LEFT)
            ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND
            : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;

        Minecraft mc = Minecraft.getInstance();
        if (mc == null || holder.level() == null) {
            return;
        }

        ModelPresetConfig.ItemHoldingConfig itemHolding = preset.itemHolding();
        if (itemHolding == null) {
            return;
        }

        // A matched override replaces both rotation and per-axis scale outright, instead of
        // combining with the base values.
        ModelPresetConfig.ItemHandOverrideConfig matchedOverride = findMatchingItemOverride(itemHolding, stack);
        float finalRotX = matchedOverride == null ? rotX : matchedOverride.rotX;
        float finalRotY = matchedOverride == null ? rotY : matchedOverride.rotY;
        float finalRotZ = matchedOverride == null ? rotZ : matchedOverride.rotZ;
        float scaleX = matchedOverride == null ? itemHolding.itemScaleX : matchedOverride.scaleX;
        float scaleY = matchedOverride == null ? itemHolding.itemScaleY : matchedOverride.scaleY;
        float scaleZ = matchedOverride == null ? itemHolding.itemScaleZ : matchedOverride.scaleZ;

        float legacyScale = sanitizePositiveScale(itemHolding.itemScaleMultiplier);
        float neutralizer = inverseSafeScale(preset.config().effectiveScale());
        // Final scale per axis = axis value × legacy multiplier × a factor derived from the
        // preset's effective scale.
        float sx = sanitizeScaleAxis(scaleX) * legacyScale * neutralizer;
        float sy = sanitizeScaleAxis(scaleY) * legacyScale * neutralizer;
        float sz = sanitizeScaleAxis(scaleZ) * legacyScale * neutralizer;

        // Player and entity holders look up bindings in separate resolvers of the binding store.
        String boundItemPresetId = playerContext
            ? ItemPresetBindingStore.resolveForPlayerItem(stack, preset.id())
            : ItemPresetBindingStore.resolveForEntityItem(stack, preset.id());
        if (!boundItemPresetId.isBlank()) {
            boolean renderedItemPreset = renderAttachedItemPreset(
                holder,
                matrices,
                vertexConsumers,
                light,
                preset,
                bonePose,
                boneName,
                arm,
                finalRotX,
                finalRotY,
                finalRotZ,
                sx,
                sy,
                sz,
                mainHand,
                playerContext,
                featureSpace,
                boundItemPresetId,
                true,
                ownerMainState);
            // The vanilla item is drawn only when no item preset is bound, or when the bound
            // preset did not render.
            if (renderedItemPreset) {
                return;
            }
        }

        // Order matters: preset space, then bone pose, then vanilla anchor, then rotation, then
        // scale. Each step applies in the space set up by the ones before it.
        matrices.pushPose();
        // Players use their visual body yaw. Other entities use their raw Y rotation.
        float holderYaw = holder instanceof AbstractClientPlayer p ? p.getVisualRotationYInDegrees() : holder.getYRot();
        applyPresetTransform(matrices, holderYaw, preset, featureSpace);
        matrices.mulPose(bonePose);
        applyVanillaHeldItemAnchorTransform(matrices, arm);
        applyItemRotationFix(matrices, finalRotX, finalRotY, finalRotZ);
        matrices.scale(sx, sy, sz);

        // The hands get different seeds: id × 31 + 1 for main, + 2 for off.
        int seed = holder.getId() * 31 + (mainHand ? 1 : 2);
        ItemStackRenderState itemState = new ItemStackRenderState();
        mc.getItemModelResolver().updateForLiving(itemState, stack, mode, holder);
        itemState.submit(matrices, vertexConsumers, light, OverlayTexture.NO_OVERLAY, seed);

        matrices.popPose();
    }

    private void renderConfiguredAttachments(
        LivingEntity holder,
        PoseStack matrices,
        SubmitNodeCollector vertexConsumers,
        int light,
        ActivePreset ownerPreset,
        FBXModel ownerModel,
        boolean playerContext,
        boolean featureSpace,
        AnimationState ownerMainState
    ) {
        if (ownerPreset == null || ownerPreset.config() == null || ownerModel == null) {
            return;
        }

        ModelPresetConfig.ItemHoldingConfig holding = ownerPreset.itemHolding();
        if (holding == null || holding.attachments == null || holding.attachments.isEmpty()) {
            return;
        }

        for (ModelPresetConfig.ItemAttachmentBindingConfig row : holding.attachments) {
            if (row == null) {
                continue;
            }
            String itemPresetId = row.itemPresetId == null ? "" : row.itemPresetId.trim();
            String targetBone = sanitizeBoneSelection(row.targetBone);
            // Rows with no item preset id or no target bone are skipped without rendering.
            if (itemPresetId.isEmpty() || targetBone.isEmpty()) {
                continue;
            }
            if (!attachmentConditionMatches(row.onState, ownerMainState)) {
                continue;
            }

            // An unknown bone or a non-finite pose skips only this row. The remaining rows still
            // render.
            int boneIndex = findBoneIndex(ownerModel, targetBone);
            if (boneIndex < 0) {
                continue;
            }

            Matrix4f bonePose = resolveBonePoseMatrix(ownerModel, boneIndex);
            if (!isFinite(bonePose)) {
                continue;
            }

            // Attachments always use the holder's main arm, identity rotation, unit scale and the
            // main-hand slot, whatever hand holds an item.
            HumanoidArm arm = holder.getMainArm();
            renderAttachedItemPreset(
                holder,
                matrices,
                vertexConsumers,
                light,
                ownerPreset,
                bonePose,
                targetBone,
                arm,
                0.0f,
                0.0f,
                0.0f,
                1.0f,
                1.0f,
                1.0f,
                true,
                playerContext,
                featureSpace,
                itemPresetId,
                false,
                ownerMainState);
        }
    }

    private static boolean attachmentConditionMatches(String configuredState, AnimationState currentState) {
        // A row with no state condition always renders.
        if (configuredState == null || configuredState.isBlank()) {
            return true;
        }
        AnimationState current = canonicalState(currentState);
        try {
            // FALLING and JUMPING both canonicalize to JUMPING, so a row set to either one matches
            // both states. A name that is not a valid constant is caught below and treated as a
            // match.
            AnimationState wanted = canonicalState(AnimationState.valueOf(configuredState.trim().toUpperCase(Locale.ROOT)));
            return wanted == current;
        } catch (Exception ignored) {
            return true;
        }
    }

}
