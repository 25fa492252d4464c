/*
 * Draws MTR vehicles that have a preset binding as GPU instances of the preset's FBX model, in
 * place of MTR's own drawing. Each frame renderVehicles clears the static replacedVehicleIds set,
 * walks every client vehicle's smoothed cars, builds a camera-relative Matrix4f for each bound car
 * and groups the matrices by preset id. It then makes one InstancedStaticMeshRenderer call per
 * group. Model bounding-box sizes are cached per preset id, so evictPreset, onWorldJoin or cleanup
 * must run when a preset's model changes, or the old size keeps being used.
 */
package com.jaltevia.customs.fbxmoffler.render.mtr;

import com.jaltevia.customs.fbxmoffler.core.FBXMesh;
import com.jaltevia.customs.fbxmoffler.core.FBXModel;
import com.jaltevia.customs.fbxmoffler.preset.blockrender.ActiveBlockRenderPreset;
import com.jaltevia.customs.fbxmoffler.preset.blockrender.BlockRenderPresetConfig;
import com.jaltevia.customs.fbxmoffler.preset.staticentity.StaticEntityPresetBindingStore;
import com.jaltevia.customs.fbxmoffler.preset.staticentity.StaticEntityPresetManager;
import com.jaltevia.customs.fbxmoffler.render.blockrender.InstancedStaticMeshRenderer;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_243;
import net.minecraft.class_310;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.mtr.client.MinecraftClientData;
import org.mtr.core.data.VehicleCar;
import org.mtr.render.PositionAndRotation;

/**
 * GPU-instanced static-mesh renderer for MTR vehicles bound to a preset.
 * Builds one transform per car from its {@link PositionAndRotation}, applies
 * the preset's {@link BlockRenderPresetConfig} scale, rotation and
 * size-relative translation, and draws all instances of a preset through
 * {@link InstancedStaticMeshRenderer}.
 */
@Environment(EnvType.CLIENT)
public final class MtrVehiclesIsmRenderer {
    /**
     * Single shared renderer whose caches and ISM renderer persist across frames until
     * onWorldJoin, evictPreset or cleanup clears them.
     */
    private static final MtrVehiclesIsmRenderer INSTANCE = new MtrVehiclesIsmRenderer();

    private final InstancedStaticMeshRenderer ismRenderer = new InstancedStaticMeshRenderer();
    /**
     * Raw bounding-box size of each preset's model, keyed by preset id and filled lazily by the
     * first car drawn with that preset; config translations are multiplied by it.
     */
    private final Map<String, Vector3f> modelSizeCache = new LinkedHashMap<>();

    /**
     * MTR vehicle IDs that had a preset binding during the most recent
     * {@link #renderVehicles} call.
     */
    private static final Set<String> replacedVehicleIds = new LinkedHashSet<>();

    /**
     * Null until isMtrPresent first runs, then holds whether the MTR client class could be loaded,
     * so the class lookup happens only once.
     */
    private static Boolean mtrAvailable;

    public static MtrVehiclesIsmRenderer getInstance() {
        return INSTANCE;
    }

    /**
     * Returns {@code true} if {@code mtrVehicleId} was rendered by this
     * renderer on the most recent frame, or if it has a preset binding in the
     * persistent store.
     *
     * <p>The store fallback covers the first frame of a joined world, before
     * {@link #renderVehicles} has had a chance to populate
     * {@link #replacedVehicleIds}.</p>
     */
    public static boolean isReplaced(String mtrVehicleId) {
        if (mtrVehicleId == null) {
            return false;
        }
        // Fast path for ids recorded during the last renderVehicles pass; every id in the set had
        // a non-empty binding when it was added.
        if (replacedVehicleIds.contains(mtrVehicleId)) {
            return true;
        }
        return !StaticEntityPresetBindingStore.getMtrVehiclePresetId(mtrVehicleId).isEmpty();
    }

    /**
     * millisElapsed is handed to MTR to smooth car positions. Returns without drawing when MTR is
     * absent, the context is null, or method_1551, field_1687 or field_1724 yields null.
     */
    public void renderVehicles(WorldRenderContext context, long millisElapsed) {
        if (!isMtrPresent() || context == null) {
            return;
        }

        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1687 == null || mc.field_1724 == null) {
            return;
        }

        // These coordinates are subtracted from each car position below, so every instance matrix
        // holds camera-relative coordinates.
        class_243 camPos = context.camera().method_19326();
        double camX = camPos.field_1352;
        double camY = camPos.field_1351;
        double camZ = camPos.field_1350;

        // Rebuild the replacement set every frame so stale IDs do not linger.
        replacedVehicleIds.clear();
        // LinkedHashMap keeps presets in the order they are first met, so draw calls follow that
        // order each frame.
        Map<String, List<Matrix4f>> instancesByPreset = new LinkedHashMap<>();
        MinecraftClientData.getInstance().vehicles.forEach(vehicle -> vehicle.getSmoothedVehicleCarsAndPositions(millisElapsed)
                .forEach(vehicleCarAndPositions -> {
                    String mtrVehicleId = vehicleCarAndPositions.left().getVehicleId();
                    // Every vehicle id seen is registered, bound or not, before the binding check.
                    MtrVehicleCatalog.register(mtrVehicleId);
                    String presetId = StaticEntityPresetBindingStore.getMtrVehiclePresetId(mtrVehicleId);
                    if (presetId.isEmpty()) {
                        // No preset bound for this vehicle -- leave it to MTR's stock renderer.
                        return;
                    }
                    // Record this vehicle as replaced for the current frame.
                    replacedVehicleIds.add(mtrVehicleId);

                    final PositionAndRotation carPose;
                    // If building the pose throws, only this car is skipped; its id stays in
                    // replacedVehicleIds for this frame.
                    try {
                        // Each bogie becomes a PositionAndRotation built from the positions and
                        // tilt angles of its two ends. These are combined with the car into its
                        // pose, with the pitch flag true when the transport mode allows ascending
                        // or descending pitch.
                        ObjectArrayList<PositionAndRotation> bogiePositions = vehicleCarAndPositions.right().stream()
                                .map(bogiePos -> new PositionAndRotation(
                                        bogiePos.positionAndTiltAngle1().position(),
                                        bogiePos.positionAndTiltAngle2().position(),
                                        bogiePos.positionAndTiltAngle1().tiltAngle(),
                                        bogiePos.positionAndTiltAngle2().tiltAngle(),
                                        true))
                                .collect(Collectors.toCollection(ObjectArrayList::new));
                        carPose = new PositionAndRotation(
                                bogiePositions,
                                vehicleCarAndPositions.left(),
                                vehicle.getTransportMode().hasPitchAscending || vehicle.getTransportMode().hasPitchDescending
                        );
                    } catch (Exception exception) {
                        return;
                    }

                    // The difference is taken in double before the float cast, keeping precision
                    // far from the origin. Example: car x 105.5 and camera x 100.0 give 5.5.
                    double x = carPose.position.x() - camX;
                    double y = carPose.position.y() - camY;
                    double z = carPose.position.z() - camZ;

                    // JOML post-multiplies, so a vertex gets the calls in reverse order: negated
                    // roll first, then pitch, then yaw plus a half turn, then the translation.
                    Matrix4f model = new Matrix4f()
                            .translation((float) x, (float) y, (float) z)
                            .rotateY((float) (carPose.yaw + Math.PI))
                            .rotateX((float) carPose.pitch)
                            .rotateZ((float) -carPose.roll);

                    // A binding whose preset is not active, or lacks a model or config, drops the
                    // car for this frame.
                    ActiveBlockRenderPreset active = StaticEntityPresetManager.getInstance()
                            .getActivePreset(presetId);
                    if (active == null || active.model() == null || active.config() == null) {
                        return;
                    }

                    float s = resolveScale(active.config());
                    model.scale(s, s, s);

                    // Converts the model's up axis to Y: Z-up turns -90° about X and X-up turns
                    // 90° about Z, while any other value is left as is.
                    switch (active.config().upAxis) {
                        case Z -> model.rotateX((float) Math.toRadians(-90.0f));
                        case X -> model.rotateZ((float) Math.toRadians(90.0f));
                        default -> {
                        }
                    }
                    // Extra per-preset rotations in degrees, applied about X, then Y, then Z after
                    // the up-axis fix; zero values are skipped.
                    if (active.config().rotationX != 0.0f) model.rotateX((float) Math.toRadians(active.config().rotationX));
                    if (active.config().rotationY != 0.0f) model.rotateY((float) Math.toRadians(active.config().rotationY));
                    if (active.config().rotationZ != 0.0f) model.rotateZ((float) Math.toRadians(active.config().rotationZ));

                    // Translation is a fraction of the model's raw size and, being
                    // post-multiplied, acts in model units before the scale and rotations.
                    // Example: translationY 0.5 on a model 4 units tall shifts it 2 units, which
                    // at scale 0.01 is 0.02 blocks.
                    Vector3f modelSize = modelSizeCache.computeIfAbsent(presetId, ignored -> computeModelSize(active.model()));
                    model.translate(active.config().translationX * modelSize.x,
                            active.config().translationY * modelSize.y,
                            active.config().translationZ * modelSize.z);

                    instancesByPreset.computeIfAbsent(presetId, ignored -> new ArrayList<>()).add(model);
                }));

        // Puts 15 into bits 20–23 and bits 4–7, giving 15728880, and uses that one light value for
        // every instance.
        int packedLight = 15 << 20 | 15 << 4;
        for (Map.Entry<String, List<Matrix4f>> entry : instancesByPreset.entrySet()) {
            String presetId = entry.getKey();
            List<Matrix4f> instances = entry.getValue();
            if (instances.isEmpty()) {
                continue;
            }
            // The preset is looked up again at draw time, and a preset whose model is now null is
            // skipped.
            ActiveBlockRenderPreset active = StaticEntityPresetManager.getInstance().getActivePreset(presetId);
            if (active == null || active.model() == null) {
                continue;
            }
            ismRenderer.renderPresetInstances(active, instances, packedLight,
                    context.positionMatrix(), context.projectionMatrix());
        }
    }

    /**
     * Clears per-world state: cached sizes, replaced ids and the MtrVehicleCatalog entries.
     */
    public void onWorldJoin() {
        modelSizeCache.clear();
        replacedVehicleIds.clear();
        MtrVehicleCatalog.clear();
    }

    /**
     * Drops the cached size and the ISM data for one preset so the next frame rebuilds them; a
     * null id is ignored.
     */
    public void evictPreset(String presetId) {
        if (presetId == null) {
            return;
        }
        modelSizeCache.remove(presetId);
        ismRenderer.evictPreset(presetId);
    }

    /**
     * Unlike onWorldJoin, this also releases ismRenderer resources, but it leaves
     * MtrVehicleCatalog untouched.
     */
    public void cleanup() {
        modelSizeCache.clear();
        replacedVehicleIds.clear();
        ismRenderer.cleanup();
    }

    private static boolean isMtrPresent() {
        if (mtrAvailable == null) {
            try {
                Class.forName("org.mtr.client.MinecraftClientData");
                mtrAvailable = true;
            } catch (ClassNotFoundException unused) {
                mtrAvailable = false;
            }
        }
        return mtrAvailable.booleanValue();
    }

    /**
     * A non-finite or near-zero base scale falls back to 1, and a null policy counts as MANUAL.
     * Example: scale 2 with UE_CENTIMETERS gives 0.02. Scale NaN with MANUAL and a multiplier of
     * -3 gives 1, because the base becomes 1 and sanitize maps the negative multiplier to 1.
     */
    private static float resolveScale(BlockRenderPresetConfig cfg) {
        if (cfg == null) {
            return 1.0f;
        }
        float base = Float.isFinite(cfg.scale) ? cfg.scale : 1.0f;
        if (Math.abs(base) < 1.0E-8f) {
            base = 1.0f;
        }
        BlockRenderPresetConfig.ImportScalePolicy policy = cfg.importPolicy == null
                ? BlockRenderPresetConfig.ImportScalePolicy.MANUAL
                : cfg.importPolicy;
        return switch (policy) {
            case RAW, BLENDER_METERS -> base;
            case FBX_METADATA -> base * sanitize(cfg.unitScaleFactor);
            case MANUAL -> base * sanitize(cfg.manualScaleMultiplier);
            case UE_CENTIMETERS -> base * 0.01f;
        };
    }

    /**
     * Accepts only finite positive factors; zero, negatives, NaN and infinities become 1.
     */
    private static float sanitize(float v) {
        return Float.isFinite(v) && v > 0.0f ? v : 1.0f;
    }

    /**
     * Reads vertices as x,y,z triples, skipping null meshes and a trailing partial triple. With no
     * vertices the bounds stay infinite and 1,1,1 is returned; otherwise each extent is at least
     * 0.0001, so a flat model still gets a nonzero size. Example: x from -1 to 3 gives a width of
     * 4.
     */
    private static Vector3f computeModelSize(FBXModel model) {
        float minX = Float.POSITIVE_INFINITY, minY = Float.POSITIVE_INFINITY, minZ = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY, maxZ = Float.NEGATIVE_INFINITY;
        if (model != null && model.meshes != null) {
            for (FBXMesh mesh : model.meshes) {
                if (mesh == null || mesh.vertices == null) {
                    continue;
                }
                for (int i = 0; i + 2 < mesh.vertices.length; i += 3) {
                    float vx = mesh.vertices[i];
                    float vy = mesh.vertices[i + 1];
                    float vz = mesh.vertices[i + 2];
                    if (vx < minX) minX = vx;
                    if (vy < minY) minY = vy;
                    if (vz < minZ) minZ = vz;
                    if (vx > maxX) maxX = vx;
                    if (vy > maxY) maxY = vy;
                    if (vz > maxZ) maxZ = vz;
                }
            }
        }
        if (!Float.isFinite(minX) || !Float.isFinite(maxX)) {
            return new Vector3f(1.0f, 1.0f, 1.0f);
        }
        return new Vector3f(
                Math.max(0.0001f, maxX - minX),
                Math.max(0.0001f, maxY - minY),
                Math.max(0.0001f, maxZ - minZ)
        );
    }
}
