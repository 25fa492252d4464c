package com.jaltevia.customs.fbxmoffler.render;
import com.jaltevia.customs.fbxmoffler.animation.AnimationController;
import com.jaltevia.customs.fbxmoffler.animation.AnimationState;
import com.jaltevia.customs.fbxmoffler.animation.MmdAnimationController;
import com.jaltevia.customs.fbxmoffler.core.Bone;
import com.jaltevia.customs.fbxmoffler.core.FBXMesh;
import com.jaltevia.customs.fbxmoffler.core.FBXModel;
import com.jaltevia.customs.fbxmoffler.lod.LodRuntimeModelResolver;
import com.jaltevia.customs.fbxmoffler.mmd.MmdRuntimeBundle;
import com.jaltevia.customs.fbxmoffler.preset.ActivePreset;
import com.jaltevia.customs.fbxmoffler.preset.ModelPresetConfig;
import com.jaltevia.customs.fbxmoffler.preset.item.ItemAttachmentModeUtil;
import com.jaltevia.customs.fbxmoffler.preset.item.ItemPresetManager;
import com.jaltevia.customs.fbxmoffler.util.HandItemTypeCatalog;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix4f;

public final class FBXPlayerRenderer {
    private static final Matrix4f[] IDENTITY_BONE_PALETTE = new Matrix4f[] {
        new Matrix4f().identity()
    };

    private final ShaderManager shaderManager = new ShaderManager();
    private final ShaderpackCompatMeshRenderer compatMeshRenderer = new ShaderpackCompatMeshRenderer();
    private final Map<UUID, AnimationController> controllers = new ConcurrentHashMap<>();
    private final Map<UUID, MmdAnimationController> mmdControllers = new ConcurrentHashMap<>();
    private final Map<Integer, AnimationController> entityControllers = new ConcurrentHashMap<>();
    private final Map<Integer, MmdAnimationController> mmdEntityControllers = new ConcurrentHashMap<>();
    private final Map<String, AnimationController> itemControllers = new ConcurrentHashMap<>();
    private final Map<String, MmdAnimationController> mmdItemControllers = new ConcurrentHashMap<>();
    private final Map<String, Long> itemLastFrameNanos = new ConcurrentHashMap<>();
    private final Map<UUID, MmdGpuModel> mmdPlayerGpu = new ConcurrentHashMap<>();
    private final Map<Integer, MmdGpuModel> mmdEntityGpu = new ConcurrentHashMap<>();
    private final Map<String, MmdGpuModel> mmdItemGpu = new ConcurrentHashMap<>();
    private final Map<String, LivePreviewMmdGeometry> mmdLivePreviewGpu = new ConcurrentHashMap<>();
    private final GpuModelCache gpuCache = new GpuModelCache();
    private final LodRuntimeModelResolver lodResolver = new LodRuntimeModelResolver();
    private final Map<UUID, Long> lastFrameNanos = new HashMap<>();
    private final Map<Integer, Long> entityLastFrameNanos = new HashMap<>();
    private final Set<String> warnedBoneOverflowPresets = ConcurrentHashMap.newKeySet();

    private record LivePreviewMmdGeometry(
        FBXModel model,
        MmdRuntimeBundle runtime,
        FBXMesh[] meshes,
        MmdGpuModel gpu,
        Matrix4f[] skinMatrices
    ) {}

    private boolean renderAttachedItemPreset(
        LivingEntity holder,
        PoseStack matrices,
        SubmitNodeCollector vertexConsumers,
        int light,
        ActivePreset ownerPreset,
        Matrix4f ownerBonePose,
        String ownerBoneName,
        HumanoidArm arm,
        float rotX,
        float rotY,
        float rotZ,
        float scaleX,
        float scaleY,
        float scaleZ,
        boolean mainHand,
        boolean playerContext,
        boolean featureSpace,
        String itemPresetId,
        boolean applyHandAnchor,
        AnimationState ownerMainState
    ) {
        if (itemPresetId == null || itemPresetId.isBlank()) {
            return false;
        }
        ActivePreset itemPreset = ItemPresetManager.getInstance().getActivePresetById(itemPresetId);
        if (itemPreset == null) {
            ItemPresetManager.getInstance().ensureLoaded(itemPresetId);
            return false;
        }
        FBXModel itemModel = itemPreset.model();
        if (itemModel == null) {
            return false;
        }

        String runtimeKey = itemRuntimeKey(holder, itemPreset.id(), mainHand);
        AnimationState heldItemState = detectHeldItemState(holder, mainHand);
        if (ItemAttachmentModeUtil.isAttachmentMode(itemPreset.config())) {
            String resolvedStateKey = ItemAttachmentModeUtil.resolveAttachmentStateKey(
                itemPreset.config(),
                ownerPreset == null ? "" : ownerPreset.id(),
                playerContext ? ModelPresetConfig.PresetDomain.PLAYER : ModelPresetConfig.PresetDomain.ENTITY,
                ownerBoneName
            );
            heldItemState = ItemAttachmentModeUtil.parseUiState(itemPreset.config(), resolvedStateKey);
        }
        if (heldItemState == null) {
            heldItemState = ownerMainState == null ? AnimationState.IDLE : ownerMainState;
        }
        double deltaSeconds = computeItemDeltaSeconds(runtimeKey);
        MmdRuntimeBundle itemRuntime = itemPreset.mmdRuntime();

        if (itemRuntime != null) {
            itemRuntime.setClothingSimulationEnabled(itemPreset.config().mmdClothingSimulation);
            MmdAnimationController controller = mmdItemControllers.computeIfAbsent(runtimeKey, k -> new MmdAnimationController());
                controller.update(
                    itemRuntime,
                    itemPreset.animationMapping(),
                    itemPreset.mmdStateAnimations(),
                    itemPreset.lockInPlaceMap(),
                    itemPreset.stateTransitions(),
                    itemPreset.directedTransitionAnimations(),
                    heldItemState,
                    List.of(),
                    itemPreset.additiveStateConfigs(),
                    itemPreset.stateBakedSimulationFiles(),
                    itemPreset.folder(),
                    false,
                    deltaSeconds
                );
                Set<String> blockedBones = controller.activeBlockedBones();
                applyBlockedBonesToModel(itemModel, blockedBones);

            String itemCacheKey = itemCacheKey(itemPreset.id());
            boolean compatPath = mustUseBackendGeometryPath();
            matrices.pushPose();
            float holderYaw = holder instanceof AbstractClientPlayer p
                ? p.getVisualRotationYInDegrees()
                : holder.getYRot();
            applyPresetTransform(matrices, holderYaw, ownerPreset, featureSpace);
            matrices.mulPose(ownerBonePose);
            if (applyHandAnchor) {
                applyVanillaHeldItemAnchorTransform(matrices, arm);
            }
            applyItemRotationFix(matrices, rotX, rotY, rotZ);
            matrices.scale(scaleX, scaleY, scaleZ);
            applyPresetCustomTransform(matrices, itemPreset);

            if (compatPath) {
                Matrix4f[] skinMatrices = captureSkinMatrixRefs(itemModel);
                LodRuntimeModelResolver.Resolved lod = lodResolver.resolve(itemCacheKey, itemModel, itemPreset.config(), itemPreset.folder(), distanceToCamera(holder));
                FBXModel drawModel = lod.model() != null ? lod.model() : itemModel;
                compatMeshRenderer.render(matrices, vertexConsumers, light, OverlayTexture.NO_OVERLAY, itemCacheKey, drawModel.meshes, skinMatrices, itemPreset.config(), itemPreset.folder());
                matrices.popPose();
                return true;
            }

            boolean useGpuSkinningInUboVao = useMmdUboVaoGpuSkinningPath();
            boolean geometryDirty = true;
            if (useGpuSkinningInUboVao) {
                itemRuntime.deformCurrentPoseForGpuSkinning();
                geometryDirty = itemRuntime.consumeGpuSkinningGeometryDirty();
            } else {
                itemRuntime.deformCurrentPose();
            }
            FBXMesh[] frameMeshes = itemRuntime.deformedMeshes();
            if (frameMeshes == null || frameMeshes.length == 0) {
                matrices.popPose();
                return false;
            }
            MmdGpuModel dynamic = getOrCreateItemMmdGpu(runtimeKey, frameMeshes, geometryDirty);
            GpuModel texturedModel = gpuCache.get(
                mmdItemCacheKey(itemPreset.id()),
                itemModel,
                shaderManager,
                itemPreset.config(),
                itemPreset.folder()
            );
            drawWithShaderAtCurrentTransform(
                matrices,
                light,
                texturedModel,
                dynamic.meshes,
                frameMeshes,
                useGpuSkinningInUboVao ? captureSkinMatrixRefs(itemModel) : IDENTITY_BONE_PALETTE,
                true
            );
            matrices.popPose();
            return true;
        }

        AnimationController controller = itemControllers.computeIfAbsent(runtimeKey, k -> new AnimationController());
        controller.update(
            itemModel,
            itemPreset.animationMapping(),
            itemPreset.stateAnimations(),
            itemPreset.lockInPlaceMap(),
            itemPreset.stateTransitions(),
            itemPreset.directedTransitionAnimations(),
            heldItemState,
            List.of(),
            itemPreset.additiveStateConfigs(),
            deltaSeconds
        );
        Set<String> blockedBones = controller.activeBlockedBones();
        Matrix4f[] skinMatrices = captureSkinMatrices(itemModel);
        applyBlockedBonesToSkinMatrices(itemModel, skinMatrices, blockedBones);

        String itemCacheKey = itemCacheKey(itemPreset.id());
        LodRuntimeModelResolver.Resolved lod = lodResolver.resolve(itemCacheKey, itemModel, itemPreset.config(), itemPreset.folder(), distanceToCamera(holder));
        FBXModel drawModel = lod.model() != null ? lod.model() : itemModel;
        boolean compatPath = mustUseBackendGeometryPath();
        boolean useCompatPath = compatPath || shouldUseCompatForBoneOverflow(skinMatrices, itemCacheKey);
        // Full-bright packed light when falling back to the compat path only because of bone overflow
        int compatLight = (!compatPath && useCompatPath) ? 15728880 : light;

        matrices.pushPose();
        float holderYaw = holder instanceof AbstractClientPlayer p
            ? p.getVisualRotationYInDegrees()
            : holder.getYRot();
        applyPresetTransform(matrices, holderYaw, ownerPreset, featureSpace);
        matrices.mulPose(ownerBonePose);
        if (applyHandAnchor) {
            applyVanillaHeldItemAnchorTransform(matrices, arm);
        }
        applyItemRotationFix(matrices, rotX, rotY, rotZ);
        matrices.scale(scaleX, scaleY, scaleZ);
        applyPresetCustomTransform(matrices, itemPreset);

        if (useCompatPath) {
            compatMeshRenderer.render(matrices, vertexConsumers, compatLight, OverlayTexture.NO_OVERLAY, itemCacheKey, drawModel.meshes, skinMatrices, itemPreset.config(), itemPreset.folder());
        } else {
            GpuModel texturedModel = gpuCache.get(itemCacheKey, drawModel, shaderManager, itemPreset.config(), itemPreset.folder());
            drawWithShaderAtCurrentTransform(matrices, light, texturedModel, texturedModel.meshes, drawModel.meshes, skinMatrices);
        }
        matrices.popPose();
        return true;
    }

    private static void applyPresetTransform(PoseStack matrices, float yaw, ActivePreset preset, boolean featureSpace) {
        if (featureSpace) {
            matrices.translate(0.0f, 1.501f, 0.0f);
            matrices.scale(-1.0f, -1.0f, 1.0f);
            applyPresetCustomTransform(matrices, preset);
        } else {
            matrices.mulPose(Axis.YP.rotationDegrees(180.0f - yaw));
            applyPresetCustomTransform(matrices, preset);
        }
    }

    private static void applyPresetCustomTransform(PoseStack matrices, ActivePreset preset) {
        float s = preset.config().effectiveScale();
        matrices.scale(s, s, s);
        switch (preset.config().upAxis) {
            case Z -> matrices.mulPose(Axis.XP.rotationDegrees(-90.0f));
            case X -> matrices.mulPose(Axis.ZP.rotationDegrees(90.0f));
            default -> {
            }
        }
        if (preset.config().rotationX != 0.0f) {
            matrices.mulPose(Axis.XP.rotationDegrees(preset.config().rotationX));
        }
        if (preset.config().rotationY != 0.0f) {
            matrices.mulPose(Axis.YP.rotationDegrees(preset.config().rotationY));
        }
        if (preset.config().rotationZ != 0.0f) {
            matrices.mulPose(Axis.ZP.rotationDegrees(preset.config().rotationZ));
        }
    }

    private static void applyVanillaHeldItemAnchorTransform(PoseStack matrices, HumanoidArm arm) {
        matrices.mulPose(Axis.XP.rotationDegrees(-90.0f));
        matrices.mulPose(Axis.YP.rotationDegrees(180.0f));
        boolean left = arm == HumanoidArm.LEFT;
        matrices.translate((left ? -1.0f : 1.0f) / 16.0f, 0.125f, -0.625f);
    }

    private static void applyItemRotationFix(PoseStack matrices, float rotX, float rotY, float rotZ) {
        float x = sanitizeAngle(rotX);
        float y = sanitizeAngle(rotY);
        float z = sanitizeAngle(rotZ);
        if (x != 0.0f) matrices.mulPose(Axis.XP.rotationDegrees(x));
        if (y != 0.0f) matrices.mulPose(Axis.YP.rotationDegrees(y));
        if (z != 0.0f) matrices.mulPose(Axis.ZP.rotationDegrees(z));
    }

    private static ModelPresetConfig.ItemHandOverrideConfig findMatchingItemOverride(
        ModelPresetConfig.ItemHoldingConfig holding,
        ItemStack stack
    ) {
        if (holding == null || holding.itemOverrides == null || holding.itemOverrides.isEmpty()) {
            return null;
        }
        String stackId = "";
        if (stack != null && !stack.isEmpty()) {
            stackId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        }
        ModelPresetConfig.ItemHandOverrideConfig firstTypeMatch = null;
        for (ModelPresetConfig.ItemHandOverrideConfig row : holding.itemOverrides) {
            if (row == null || row.mode == null) {
                continue;
            }
            String selector = sanitizeOverrideSelector(row.selector, row.mode);
            if (selector.isEmpty()) {
                continue;
            }
            if (row.mode == ModelPresetConfig.ItemHandOverrideMode.ID) {
                if (selector.equals(stackId)) {
                    return row;
                }
                continue;
            }
            if (firstTypeMatch == null && HandItemTypeCatalog.matchesType(stack, selector)) {
                firstTypeMatch = row;
            }
        }
        return firstTypeMatch;
    }

    private static String sanitizeOverrideSelector(String value, ModelPresetConfig.ItemHandOverrideMode mode) {
        if (value == null) {
            return "";
        }
        String trimmed = value.trim();
        if (trimmed.isEmpty()) {
            return "";
        }
        if (mode == ModelPresetConfig.ItemHandOverrideMode.ID) {
            return trimmed.toLowerCase(Locale.ROOT);
        }
        return trimmed.toLowerCase(Locale.ROOT).replace(' ', '_');
    }

    private static int findBoneIndex(FBXModel model, String targetName) {
        if (model == null || model.bones == null || targetName == null || targetName.isBlank()) {
            return -1;
        }
        String exact = normalizeBoneName(targetName);
        for (int i = 0; i < model.bones.length; i++) {
            Bone bone = model.bones[i];
            if (bone == null || bone.name == null) {
                continue;
            }
            if (exact.equals(normalizeBoneName(bone.name))) {
                return i;
            }
        }
        return -1;
    }

    private static Matrix4f resolveBonePoseMatrix(FBXModel model, int boneIndex) {
        Bone bone = model.bones[boneIndex];
        Matrix4f invGlobalInverse = new Matrix4f(model.globalInverseTransform).invert();
        Matrix4f invOffset = new Matrix4f(bone.offsetMatrix).invert();
        return invGlobalInverse.mul(new Matrix4f(bone.skinMatrix)).mul(invOffset);
    }

    private static String sanitizeBoneSelection(String value) {
        if (value == null) {
            return "";
        }
        String trimmed = value.replace("\u0000", "").trim();
        if (trimmed.isEmpty() || "none".equalsIgnoreCase(trimmed)) {
            return "";
        }
        return trimmed;
    }

    private static String normalizeBoneName(String value) {
        if (value == null) {
            return "";
        }
        String cleaned = value.replace("\u0000", "").trim().toLowerCase(Locale.ROOT);
        return cleaned.replaceAll("\\s+", " ");
    }

    private static float sanitizePositiveScale(float value) {
        return Float.isFinite(value) && value > 0.0f ? value : 1.0f;
    }

    private static float sanitizeScaleAxis(float value) {
        if (!Float.isFinite(value)) {
            return 1.0f;
        }
        return Math.max(-1.0f, Math.min(1.0f, value));
    }

    private static float sanitizeAngle(float value) {
        if (!Float.isFinite(value)) {
            return 0.0f;
        }
        return Math.max(-180.0f, Math.min(180.0f, value));
    }

    private static float inverseSafeScale(float scale) {
        if (!Float.isFinite(scale)) {
            return 1.0f;
        }
        float abs = Math.abs(scale);
        if (abs < 1.0e-4f) {
            return 1.0f;
        }
        return 1.0f / abs;
    }

    private static boolean isFinite(Matrix4f matrix) {
        return Float.isFinite(matrix.m00())
            && Float.isFinite(matrix.m01())
            && Float.isFinite(matrix.m02())
            && Float.isFinite(matrix.m03())
            && Float.isFinite(matrix.m10())
            && Float.isFinite(matrix.m11())
            && Float.isFinite(matrix.m12())
            && Float.isFinite(matrix.m13())
            && Float.isFinite(matrix.m20())
            && Float.isFinite(matrix.m21())
            && Float.isFinite(matrix.m22())
            && Float.isFinite(matrix.m23())
            && Float.isFinite(matrix.m30())
            && Float.isFinite(matrix.m31())
            && Float.isFinite(matrix.m32())
            && Float.isFinite(matrix.m33());
    }

    public void removePlayer(java.util.UUID uuid) {
        controllers.remove(uuid);
        mmdControllers.remove(uuid);
        lastFrameNanos.remove(uuid);
        String prefix = "p:" + uuid + "|";
        itemControllers.keySet().removeIf(key -> key.startsWith(prefix));
        mmdItemControllers.keySet().removeIf(key -> key.startsWith(prefix));
        itemLastFrameNanos.keySet().removeIf(key -> key.startsWith(prefix));
        mmdItemGpu.entrySet().removeIf(entry -> {
            if (!entry.getKey().startsWith(prefix)) {
                return false;
            }
            MmdGpuModel itemGpu = entry.getValue();
            if (itemGpu != null) {
                itemGpu.delete();
            }
            return true;
        });
        MmdGpuModel gpu = mmdPlayerGpu.remove(uuid);
        if (gpu != null) {
            gpu.delete();
        }
    }

    public void removeEntity(int entityId) {
        entityControllers.remove(entityId);
        mmdEntityControllers.remove(entityId);
        entityLastFrameNanos.remove(entityId);
        String prefix = "e:" + entityId + "|";
        itemControllers.keySet().removeIf(key -> key.startsWith(prefix));
        mmdItemControllers.keySet().removeIf(key -> key.startsWith(prefix));
        itemLastFrameNanos.keySet().removeIf(key -> key.startsWith(prefix));
        mmdItemGpu.entrySet().removeIf(entry -> {
            if (!entry.getKey().startsWith(prefix)) {
                return false;
            }
            MmdGpuModel itemGpu = entry.getValue();
            if (itemGpu != null) {
                itemGpu.delete();
            }
            return true;
        });
        MmdGpuModel gpu = mmdEntityGpu.remove(entityId);
        if (gpu != null) {
            gpu.delete();
        }
    }

    /** Evict cached GPU data for a given preset. */
    public void evictPreset(String presetId) {
        if (!RenderSystem.isOnRenderThread()) {
            RenderSystem.queueFencedTask(() -> evictPreset(presetId));
            return;
        }
        gpuCache.evict(presetId);
        gpuCache.evict(mmdCacheKey(presetId));
        lodResolver.evictPreset(presetId);
        warnedBoneOverflowPresets.remove(presetId);
        evictPlayerMmdMaterialState(presetId);
        LivePreviewMmdGeometry previewGeometry = mmdLivePreviewGpu.remove(presetId);
        if (previewGeometry != null) {
            previewGeometry.gpu().delete();
        }
    }

    /** Evict cached GPU data for a given item preset. */
    public void evictItemPreset(String presetId) {
        if (!RenderSystem.isOnRenderThread()) {
            RenderSystem.queueFencedTask(() -> evictItemPreset(presetId));
            return;
        }
        String key = itemCacheKey(presetId);
        gpuCache.evict(key);
        gpuCache.evict(mmdItemCacheKey(presetId));
        lodResolver.evictPreset(key);
        warnedBoneOverflowPresets.remove(key);
        String suffix = "|" + presetId;
        itemControllers.keySet().removeIf(runtimeKey -> runtimeKey.endsWith(suffix));
        mmdItemControllers.keySet().removeIf(runtimeKey -> runtimeKey.endsWith(suffix));
        itemLastFrameNanos.keySet().removeIf(runtimeKey -> runtimeKey.endsWith(suffix));
        mmdItemGpu.entrySet().removeIf(entry -> {
            if (!entry.getKey().endsWith(suffix)) {
                return false;
            }
            MmdGpuModel itemGpu = entry.getValue();
            if (itemGpu != null) {
                itemGpu.delete();
            }
            return true;
        });
    }
}
