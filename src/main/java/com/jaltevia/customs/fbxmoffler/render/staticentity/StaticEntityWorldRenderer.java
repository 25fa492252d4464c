/*
 * Turns entities drawn with block render presets into camera-relative model matrices, groups them
 * by preset id, and hands each group to one InstancedStaticMeshRenderer per frame. Each frame is
 * expected to run beginFrame, then enqueueEntityInstance for each entity, then renderWorld, which
 * submits the batches, discards smoothing state for entities not enqueued that frame and clears
 * the queue. Smoothed position and rotation are kept per entity id across frames. Model sizes are
 * cached per preset id until evictPreset, onWorldJoin or cleanup.
 */
package com.jaltevia.customs.fbxmoffler.render.staticentity;

import com.jaltevia.customs.fbxmoffler.core.FBXMesh;
import com.jaltevia.customs.fbxmoffler.core.FBXModel;
import com.jaltevia.customs.fbxmoffler.preset.blockrender.ActiveBlockRenderPreset;
import com.jaltevia.customs.fbxmoffler.preset.blockrender.BlockRenderPresetConfig;
import com.jaltevia.customs.fbxmoffler.render.blockrender.InstancedStaticMeshRenderer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

import org.joml.Matrix4f;

/**
 * Submit-node renderer for entities drawn with block render presets.
 */
public final class StaticEntityWorldRenderer {
    /**
     * One batch per preset; keying by entity id means a second enqueue of the same entity in a
     * frame replaces its matrix instead of adding a duplicate instance.
     */
    private record QueuedBatch(
            ActiveBlockRenderPreset preset,
            Map<Integer, Matrix4f> instanceModelsByEntity
    ) {}

    private final InstancedStaticMeshRenderer ismRenderer = new InstancedStaticMeshRenderer();
    /**
     * Insertion order is first-enqueue order, which is the order renderWorld submits batches in.
     */
    private final Map<String, QueuedBatch> queuedByPreset = new LinkedHashMap<>();
    /**
     * Bounding-box extents per preset id, computed on first use and reused across frames.
     */
    private final Map<String, org.joml.Vector3f> modelSizeCache = new LinkedHashMap<>();
    /**
     * Outlives a frame so smoothing can continue; renderWorld removes ids that were not enqueued
     * in the frame just drawn.
     */
    private final Map<Integer, SmoothedTransform> smoothedByEntityId = new LinkedHashMap<>();
    /**
     * Ids enqueued in the current frame: this limits smoothing to one update per entity per frame
     * and decides what survives the pruning in renderWorld.
     */
    private final Set<Integer> seenEntityIds = new HashSet<>();

    // Per-entity smoothing of position and rotation to reduce jitter.
    // 0..1 per update: lower = smoother/laggier, higher = more responsive/noisier.
    private static final float POSITION_SMOOTH_ALPHA = 0.35f;
    private static final float ROTATION_SMOOTH_ALPHA = 0.35f;
    // If the jump is very large, snap immediately instead of smoothing.
    private static final double POSITION_SNAP_DISTANCE_SQ = 4.0d; // 2 blocks
    /**
     * Checked separately for yaw and pitch, so a 90 degree turn snaps while a 60 degree turn is
     * eased.
     */
    private static final float ROTATION_SNAP_DEGREES = 75.0f;

    /**
     * Only per-frame state is reset; smoothing and the size cache carry over.
     */
    public void beginFrame() {
        queuedByPreset.clear();
        seenEntityIds.clear();
    }

    /**
     * Clears everything, including smoothing, so no transform or model size from the previous
     * world carries into the new one.
     */
    public void onWorldJoin() {
        queuedByPreset.clear();
        modelSizeCache.clear();
        smoothedByEntityId.clear();
        seenEntityIds.clear();
    }

    public void enqueueEntityInstance(
            Entity entity,
            ActiveBlockRenderPreset preset,
            float tickDelta,
            double cameraX,
            double cameraY,
            double cameraZ
    ) {
        // A rejected entity is not marked as seen, so its smoothing state is dropped at the next
        // renderWorld.
        if (entity == null || preset == null || preset.model() == null || preset.config() == null) return;

        // Interpolate between the previous and current tick position.
        double worldX = Mth.lerp(tickDelta, entity.xOld, entity.getX());
        double worldY = Mth.lerp(tickDelta, entity.yOld, entity.getY());
        double worldZ = Mth.lerp(tickDelta, entity.zOld, entity.getZ());
        float rawYaw = entity.getYRot();
        float rawPitch = entity.getXRot();
        int entityId = entity.getId();
        // Set.add is true only for the first enqueue of this id in the frame, so smoothing
        // advances once per frame and a repeat call reuses the same smoothed values.
        boolean firstSeenThisFrame = seenEntityIds.add(entityId);
        SmoothedTransform smooth = smoothedByEntityId.computeIfAbsent(entityId, ignored -> new SmoothedTransform());
        if (firstSeenThisFrame) {
            smooth.update(worldX, worldY, worldZ, rawYaw, rawPitch);
        }
        // The camera position is subtracted in double before the cast to float, which keeps the
        // translation values small.
        double x = smooth.x - cameraX;
        double y = smooth.y - cameraY;
        double z = smooth.z - cameraZ;
        float yaw = smooth.yaw;
        float pitch = smooth.pitch;

        // JOML post-multiplies, so the later steps (scale, up-axis fix, preset rotations,
        // size-relative offset) act on the model before this entity rotation. With yaw 0 the model
        // is turned 180 degrees about Y.
        var model = new org.joml.Matrix4f()
                .translation((float) x, (float) y, (float) z)
                .rotateY((float) Math.toRadians(180.0f - yaw))
                .rotateZ((float) Math.toRadians(pitch));
        float s = resolveEffectiveScale(preset.config());
        model.scale(s, s, s);

        // Brings the model's up axis onto Y: Z-up models turn -90 degrees about X, X-up models
        // turn 90 degrees about Z.
        switch (preset.config().upAxis) {
            case Z -> model.rotateX((float) Math.toRadians(-90.0));
            case X -> model.rotateZ((float) Math.toRadians(90.0));
            case Y -> {}
        }

        if (preset.config().rotationX != 0.0f) {
            model.rotateX((float) Math.toRadians(preset.config().rotationX));
        }
        if (preset.config().rotationY != 0.0f) {
            model.rotateY((float) Math.toRadians(preset.config().rotationY));
        }
        if (preset.config().rotationZ != 0.0f) {
            model.rotateZ((float) Math.toRadians(preset.config().rotationZ));
        }

        // The offset is a fraction of the model's extent. translationY 0.5 on a model 2 units tall
        // moves it 1 model unit, which the earlier scale then multiplies by s.
        org.joml.Vector3f modelSize = modelSizeCache.computeIfAbsent(preset.id(), ignored -> computeModelSize(preset.model()));
        model.translate(
                preset.config().translationX * modelSize.x,
                preset.config().translationY * modelSize.y,
                preset.config().translationZ * modelSize.z
        );

        // put replaces any matrix already queued for this entity under the same preset.
        queuedByPreset
                .computeIfAbsent(preset.id(), ignored -> new QueuedBatch(preset, new LinkedHashMap<>()))
                .instanceModelsByEntity()
                .put(entityId, model);
    }

    public void renderWorld(LevelRenderContext context) {
        // Even with a null context, pruning and clearing below still run so per-frame state does
        // not build up.
        if (context != null && !queuedByPreset.isEmpty()) {
            for (QueuedBatch queued : queuedByPreset.values()) {
                if (queued == null || queued.preset() == null) continue;
                List<Matrix4f> instances = new ArrayList<>(queued.instanceModelsByEntity().values());
                if (instances.isEmpty() || queued.preset().model() == null) continue;

                ismRenderer.renderPresetInstances(
                        queued.preset(),
                        instances,
                        15728880,
                        context.poseStack(),
                        context.submitNodeCollector()
                );
            }
        }
        // An entity that is missing for one frame loses its smoothing; when it returns, its first
        // update copies the raw transform.
        smoothedByEntityId.keySet().removeIf(id -> !seenEntityIds.contains(id));
        seenEntityIds.clear();
        queuedByPreset.clear();
    }

    /**
     * Smoothing state is keyed by entity rather than preset, so it is left alone here.
     */
    public void evictPreset(String presetId) {
        if (presetId == null || presetId.isBlank()) return;
        queuedByPreset.remove(presetId);
        modelSizeCache.remove(presetId);
        ismRenderer.evictPreset(presetId);
    }

    /**
     * Also releases the instanced renderer's state, unlike onWorldJoin.
     */
    public void cleanup() {
        queuedByPreset.clear();
        modelSizeCache.clear();
        smoothedByEntityId.clear();
        seenEntityIds.clear();
        ismRenderer.cleanup();
    }

    /**
     * Reads vertices as flat x,y,z triples and returns the axis-aligned extents. Each axis has a
     * floor of 1e-4, so a flat model does not zero an offset. For example, x from -0.5 to 1.5
     * gives 2.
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

        // Infinite X bounds mean no vertex was read, so a unit size is used in its place.
        if (!Float.isFinite(minX) || !Float.isFinite(maxX)) {
            return new org.joml.Vector3f(1.0f, 1.0f, 1.0f);
        }
        return new org.joml.Vector3f(
                Math.max(1.0e-4f, maxX - minX),
                Math.max(1.0e-4f, maxY - minY),
                Math.max(1.0e-4f, maxZ - minZ)
        );
    }

    /**
     * A non-finite scale, or one within 1e-8 of zero, becomes 1, while a negative scale passes
     * through. A null policy counts as MANUAL. With scale 2, UE_CENTIMETERS gives 0.02, and MANUAL
     * with a multiplier of -3 gives 2, because the multiplier falls back to 1.
     */
    private static float resolveEffectiveScale(BlockRenderPresetConfig cfg) {
        if (cfg == null) return 1.0f;
        float baseScale = Float.isFinite(cfg.scale) ? cfg.scale : 1.0f;
        if (Math.abs(baseScale) < 1.0e-8f) {
            baseScale = 1.0f;
        }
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
     * Holds the last smoothed output, which each update moves a fraction of the way toward the raw
     * values.
     */
    private static final class SmoothedTransform {
        double x;
        double y;
        double z;
        float yaw;
        float pitch;
        boolean initialized;

        void update(double rawX, double rawY, double rawZ, float rawYaw, float rawPitch) {
            // The first update, or a non-finite position or yaw, copies raw values as they are.
            // Pitch is not checked here.
            if (!initialized || !isFinite(rawX, rawY, rawZ, rawYaw)) {
                x = rawX;
                y = rawY;
                z = rawZ;
                yaw = rawYaw;
                pitch = rawPitch;
                initialized = true;
                return;
            }

            double dx = rawX - x;
            double dy = rawY - y;
            double dz = rawZ - z;
            double distSq = dx * dx + dy * dy + dz * dz;
            // Example: a jump of 3 blocks (distSq 9 > 4) snaps, while a move of 1 block advances
            // 0.35 of the way this frame.
            if (distSq > POSITION_SNAP_DISTANCE_SQ) {
                x = rawX;
                y = rawY;
                z = rawZ;
            } else {
                x += dx * POSITION_SMOOTH_ALPHA;
                y += dy * POSITION_SMOOTH_ALPHA;
                z += dz * POSITION_SMOOTH_ALPHA;
            }

            // wrapDegrees takes the short way round. Going from yaw 170 to raw -170 gives a delta
            // of 20, so yaw eases to 177 instead of sweeping back through 0.
            float yawDelta = Mth.wrapDegrees(rawYaw - yaw);
            if (Math.abs(yawDelta) > ROTATION_SNAP_DEGREES) {
                yaw = rawYaw;
            } else {
                yaw = Mth.wrapDegrees(yaw + yawDelta * ROTATION_SMOOTH_ALPHA);
            }

            // Pitch is not wrapped, so its delta is a plain difference.
            float pitchDelta = rawPitch - pitch;
            if (Math.abs(pitchDelta) > ROTATION_SNAP_DEGREES) {
                pitch = rawPitch;
            } else {
                pitch += pitchDelta * ROTATION_SMOOTH_ALPHA;
            }
        }

        private static boolean isFinite(double x, double y, double z, float yaw) {
            return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z) && Float.isFinite(yaw);
        }
    }
}
