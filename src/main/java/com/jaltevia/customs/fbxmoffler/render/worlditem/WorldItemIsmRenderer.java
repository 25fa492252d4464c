/*
 * Draws item entities that have a model preset as spinning, bobbing instances through an
 * InstancedStaticMeshRenderer. The first time a preset is enqueued in a frame, its ActivePreset is
 * copied into an ActiveBlockRenderPreset, so matrices are built from the same block-preset fields
 * and passed to the same instanced renderer. Each frame is expected to run beginFrame, then
 * enqueueItemEntityInstance for each item, then renderWorld, which submits and clears the batches.
 * Only the per-preset model size cache lasts across frames; there is no per-entity smoothing.
 */
package com.jaltevia.customs.fbxmoffler.render.worlditem;

import com.jaltevia.customs.fbxmoffler.core.FBXMesh;
import com.jaltevia.customs.fbxmoffler.core.FBXModel;
import com.jaltevia.customs.fbxmoffler.preset.ActivePreset;
import com.jaltevia.customs.fbxmoffler.preset.ModelPresetConfig;
import com.jaltevia.customs.fbxmoffler.preset.blockrender.ActiveBlockRenderPreset;
import com.jaltevia.customs.fbxmoffler.preset.blockrender.BlockRenderPresetConfig;
import com.jaltevia.customs.fbxmoffler.render.blockrender.InstancedStaticMeshRenderer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.item.ItemEntity;

import org.joml.Matrix4f;

/**
 * Renders item entities through an InstancedStaticMeshRenderer.
 */
public final class WorldItemIsmRenderer {
    /**
     * Batch keyed by entity id, so enqueueing the same item twice in a frame replaces its matrix.
     */
    private record QueuedBatch(
            ActiveBlockRenderPreset preset,
            Map<Integer, Matrix4f> instanceModelsByEntity
    ) {}

    private final InstancedStaticMeshRenderer ismRenderer = new InstancedStaticMeshRenderer();
    /**
     * Cleared every frame, so the preset conversion runs again each frame a preset is used.
     */
    private final Map<String, QueuedBatch> queuedByPreset = new LinkedHashMap<>();
    /**
     * Extents per preset id; they outlive frames until evictPreset, onWorldJoin or cleanup.
     */
    private final Map<String, org.joml.Vector3f> modelSizeCache = new LinkedHashMap<>();

    public void beginFrame() {
        queuedByPreset.clear();
    }

    public void onWorldJoin() {
        queuedByPreset.clear();
        modelSizeCache.clear();
    }

    public void enqueueItemEntityInstance(
            ItemEntity itemEntity,
            ActivePreset preset,
            float tickDelta,
            double cameraX,
            double cameraY,
            double cameraZ
    ) {
        // Items that fail these checks are skipped for the frame.
        if (itemEntity == null || preset == null || preset.model() == null || preset.config() == null) return;

        // The converted preset is built only when this preset id is first seen in the frame; later
        // items reuse it.
        QueuedBatch queued = queuedByPreset.computeIfAbsent(
                preset.id(),
                ignored -> new QueuedBatch(toStaticPreset(preset), new LinkedHashMap<>())
        );
        ActiveBlockRenderPreset staticPreset = queued.preset();
        BlockRenderPresetConfig cfg = staticPreset.config();

        double worldX = Mth.lerp(tickDelta, itemEntity.xOld, itemEntity.getX());
        double worldY = Mth.lerp(tickDelta, itemEntity.yOld, itemEntity.getY());
        double worldZ = Mth.lerp(tickDelta, itemEntity.zOld, itemEntity.getZ());

        // Partial-tick age gives smooth motion between ticks. The id's low bits shift each item's
        // phase, so items dropped together do not move in step.
        float age = itemEntity.tickCount + tickDelta;
        // Height stays between 0.04 and 0.16 above the item's position; at 0.2 radians per tick,
        // one bob takes about 31 ticks.
        float bob = (float) (Math.sin((age + (itemEntity.getId() & 15)) * 0.2f) * 0.06f + 0.10f);
        // Turns 2.5 degrees per tick from a start angle of up to 31 × 7 = 217 degrees, taken from
        // the id.
        float spinDeg = (age * 2.5f) + ((itemEntity.getId() & 31) * 7.0f);

        // JOML post-multiplies, so scale, up-axis fix, preset rotations and offset act on the
        // model before the spin and bob.
        org.joml.Matrix4f model = new org.joml.Matrix4f()
                .translation((float) (worldX - cameraX), (float) (worldY - cameraY + bob), (float) (worldZ - cameraZ))
                .rotateY((float) Math.toRadians(spinDeg));

        float s = resolveEffectiveScale(cfg);
        model.scale(s, s, s);

        // Brings the model's up axis onto Y, as in the block preset setup.
        switch (cfg.upAxis) {
            case Z -> model.rotateX((float) Math.toRadians(-90.0));
            case X -> model.rotateZ((float) Math.toRadians(90.0));
            case Y -> {}
        }

        // Zero angles skip the rotation.
        if (cfg.rotationX != 0.0f) {
            model.rotateX((float) Math.toRadians(cfg.rotationX));
        }
        if (cfg.rotationY != 0.0f) {
            model.rotateY((float) Math.toRadians(cfg.rotationY));
        }
        if (cfg.rotationZ != 0.0f) {
            model.rotateZ((float) Math.toRadians(cfg.rotationZ));
        }

        // The offset is a fraction of the model's extent, measured in model units before scaling.
        org.joml.Vector3f modelSize = modelSizeCache.computeIfAbsent(staticPreset.id(), ignored -> computeModelSize(staticPreset.model()));
        model.translate(
                cfg.translationX * modelSize.x,
                cfg.translationY * modelSize.y,
                cfg.translationZ * modelSize.z
        );

        // Replaces any matrix already queued for this item id.
        queued.instanceModelsByEntity().put(itemEntity.getId(), model);
    }

    public void renderWorld(LevelRenderContext context) {
        if (context != null && !queuedByPreset.isEmpty()) {
            for (QueuedBatch queued : queuedByPreset.values()) {
                // Batches without a converted preset or model are skipped, not submitted.
                if (queued == null || queued.preset() == null || queued.preset().model() == null) continue;
                List<Matrix4f> instances = new ArrayList<>(queued.instanceModelsByEntity().values());
                if (instances.isEmpty()) continue;
                ismRenderer.renderPresetInstances(
                        queued.preset(),
                        instances,
                        15728880,
                        context.poseStack(),
                        context.submitNodeCollector()
                );
            }
        }

        // Clears even when context is null, so stale matrices never reach the next frame.
        queuedByPreset.clear();
    }

    /**
     * Clears both the queued batch and cached size, then forwards the eviction to the instanced
     * renderer.
     */
    public void evictPreset(String presetId) {
        if (presetId == null || presetId.isBlank()) {
            return;
        }
        queuedByPreset.remove(presetId);
        modelSizeCache.remove(presetId);
        ismRenderer.evictPreset(presetId);
    }

    /**
     * Unlike onWorldJoin, also releases the instanced renderer's state.
     */
    public void cleanup() {
        queuedByPreset.clear();
        modelSizeCache.clear();
        ismRenderer.cleanup();
    }

    /**
     * Copies the item preset's fields into a fresh block-render config under the same id, model
     * and folder. If the config is null, only the id is set and every other field keeps its
     * default.
     */
    private static ActiveBlockRenderPreset toStaticPreset(ActivePreset preset) {
        ModelPresetConfig src = preset.config();
        BlockRenderPresetConfig dst = new BlockRenderPresetConfig();

        dst.id = preset.id();
        if (src != null) {
            dst.name = src.name;
            dst.author = src.author;
            dst.description = src.description;
            dst.version = src.version;
            dst.modelFile = src.modelFile;
            dst.textureFile = src.textureFile;
            dst.thumbnailFile = src.thumbnailFile;
            dst.thumbnailFlipUv = src.thumbnailFlipUv;
            dst.thumbnailFromCurrentSettings = src.thumbnailFromCurrentSettings;
            dst.flipUv = src.flipUv;
            // The scale comes from effectiveScale rather than a raw field.
            dst.scale = src.effectiveScale();
            // A null up axis is treated as Y.
            dst.upAxis = switch (src.upAxis == null ? ModelPresetConfig.UpAxis.Y : src.upAxis) {
                case X -> BlockRenderPresetConfig.UpAxis.X;
                case Y -> BlockRenderPresetConfig.UpAxis.Y;
                case Z -> BlockRenderPresetConfig.UpAxis.Z;
            };
            dst.rotationX = src.rotationX;
            dst.rotationY = src.rotationY;
            dst.rotationZ = src.rotationZ;
            // RAW makes resolveEffectiveScale use the copied scale as is. The multiplier and unit
            // factor below are still copied but are not applied.
            dst.importPolicy = BlockRenderPresetConfig.ImportScalePolicy.RAW;
            dst.manualScaleMultiplier = src.manualScaleMultiplier;
            dst.unitScaleFactor = src.unitScaleFactor;
            // Overrides are added to the new config's map, not swapped in as the source map.
            if (src.textureOverrides != null) {
                dst.textureOverrides.putAll(src.textureOverrides);
            }
        }

        return new ActiveBlockRenderPreset(preset.id(), preset.model(), dst, preset.folder());
    }

    /**
     * A non-finite or near-zero scale becomes 1, and a null policy counts as MANUAL. Configs built
     * by toStaticPreset are RAW, so for them the copied scale is returned unchanged.
     */
    private static float resolveEffectiveScale(BlockRenderPresetConfig cfg) {
        if (cfg == null) return 1.0f;
        float baseScale = Float.isFinite(cfg.scale) ? cfg.scale : 1.0f;
        if (Math.abs(baseScale) < 1.0e-8f) baseScale = 1.0f;

        BlockRenderPresetConfig.ImportScalePolicy policy = cfg.importPolicy == null
                ? BlockRenderPresetConfig.ImportScalePolicy.MANUAL
                : cfg.importPolicy;

        return switch (policy) {
            case RAW, BLENDER_METERS -> baseScale;
            case UE_CENTIMETERS -> baseScale * 0.01f;
            case FBX_METADATA -> baseScale * sanitizePositive(cfg.unitScaleFactor);
            case MANUAL -> baseScale * sanitizePositive(cfg.manualScaleMultiplier);
        };
    }

    /**
     * NaN, infinite, zero and negative values all become 1.
     */
    private static float sanitizePositive(float value) {
        return (!Float.isFinite(value) || value <= 0.0f) ? 1.0f : value;
    }

    /**
     * Scans vertices as flat x,y,z triples for axis-aligned extents, with each axis floored at
     * 1e-4. With no vertices the result is 1,1,1.
     */
    private static org.joml.Vector3f computeModelSize(FBXModel model) {
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float minZ = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        float maxZ = Float.NEGATIVE_INFINITY;

        if (model != null && model.meshes != null) {
            for (FBXMesh mesh : model.meshes) {
                if (mesh == null || mesh.vertices == null) continue;
                // A trailing group of fewer than three floats is ignored.
                for (int i = 0; i + 2 < mesh.vertices.length; i += 3) {
                    float x = mesh.vertices[i];
                    float y = mesh.vertices[i + 1];
                    float z = mesh.vertices[i + 2];
                    if (x < minX) minX = x;
                    if (y < minY) minY = y;
                    if (z < minZ) minZ = z;
                    if (x > maxX) maxX = x;
                    if (y > maxY) maxY = y;
                    if (z > maxZ) maxZ = z;
                }
            }
        }

        // Infinite X bounds mean no vertex was read.
        if (!Float.isFinite(minX) || !Float.isFinite(maxX)) {
            return new org.joml.Vector3f(1.0f, 1.0f, 1.0f);
        }
        return new org.joml.Vector3f(
                Math.max(1.0e-4f, maxX - minX),
                Math.max(1.0e-4f, maxY - minY),
                Math.max(1.0e-4f, maxZ - minZ)
        );
    }
}
