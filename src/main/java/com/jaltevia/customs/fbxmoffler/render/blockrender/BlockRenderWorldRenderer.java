/*
 * Replaces blocks that have a preset binding with instanced preset models in the client world.
 * Each frame, renderWorld resets all state when the dimension changes and marks the cache dirty
 * when the player enters a new chunk. When shouldRebuild agrees, it rescans nearby loaded chunks
 * into per-preset lists of instance matrices, then hands each non-empty list and its active preset
 * to InstancedStaticMeshRenderer. rebuildCache maps bound blocks to ready presets, culls each
 * match through ReplacementVisibilityCulling, and builds one matrix per block from block-state
 * rotation, scale, up-axis correction, manual rotation and a size-relative offset. The instance
 * and model-size caches are shared state cleared by onWorldJoin, cleanup and evictPreset.
 */
package com.jaltevia.customs.fbxmoffler.render.blockrender;

import com.jaltevia.customs.fbxmoffler.core.FBXMesh;
import com.jaltevia.customs.fbxmoffler.core.FBXModel;
import com.jaltevia.customs.fbxmoffler.preset.blockrender.ActiveBlockRenderPreset;
import com.jaltevia.customs.fbxmoffler.preset.blockrender.BlockRenderGlobalSettingsStore;
import com.jaltevia.customs.fbxmoffler.preset.blockrender.BlockRenderModelPreset;
import com.jaltevia.customs.fbxmoffler.preset.blockrender.BlockRenderPresetBindingStore;
import com.jaltevia.customs.fbxmoffler.preset.blockrender.BlockRenderPresetManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class BlockRenderWorldRenderer {

    /**
     * When nothing forces a rebuild, a rescan happens only once this many game ticks have passed
     * since the last one.
     */
    private static final int REBUILD_INTERVAL_TICKS = 20;

    private final InstancedStaticMeshRenderer ismRenderer = new InstancedStaticMeshRenderer();
    /**
     * Preset id to world-space instance matrices, replaced wholesale by each rebuild; insertion
     * order is the order presets are drawn in.
     */
    private final Map<String, List<Matrix4f>> cachedInstancesByPreset = new LinkedHashMap<String, List<Matrix4f>>();
    /**
     * Bounding-box size per preset id, filled lazily by buildInstanceMatrix; unlike the instance
     * lists it survives rebuilds and is cleared only on world change, join, cleanup or eviction.
     */
    private final Map<String, Vector3f> modelSizeCache = new LinkedHashMap<String, Vector3f>();

    /**
     * Long.MIN_VALUE means no rebuild has happened yet, which makes shouldRebuild return true.
     */
    private long lastRebuildTick = Long.MIN_VALUE;
    private String lastWorldKey = "";
    /**
     * The MIN_VALUE sentinels make the first frame always see a chunk change.
     */
    private int lastCameraChunkX = Integer.MIN_VALUE;
    private int lastCameraChunkZ = Integer.MIN_VALUE;
    /**
     * Set when a bound preset is still pending or loading, so shouldRebuild retries on every new
     * tick until the model is ready.
     */
    private boolean awaitingPresetLoad = false;
    private boolean dirty = true;

    /**
     * Draws the cached instances, rebuilding the cache first when needed; it does nothing until
     * the client has a level and a player.
     */
    public void renderWorld(LevelRenderContext context) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.level == null || mc.player == null || context == null) {
            return;
        }

        ClientLevel world = mc.level;
        // The dimension key identifies the world, so moving between dimensions discards every
        // cached matrix and size.
        String worldKey = world.dimension().toString();
        long tick = world.getGameTime();

        if (!worldKey.equals(lastWorldKey)) {
            cachedInstancesByPreset.clear();
            modelSizeCache.clear();
            lastRebuildTick = Long.MIN_VALUE;
            lastWorldKey = worldKey;
            lastCameraChunkX = Integer.MIN_VALUE;
            lastCameraChunkZ = Integer.MIN_VALUE;
            awaitingPresetLoad = false;
            dirty = true;
        }

        // An arithmetic right shift by 4 floors block coordinates to chunk coordinates: x = 31
        // gives 1 and x = -1 gives -1.
        ChunkPos cameraChunk = new ChunkPos(mc.player.getBlockX() >> 4, mc.player.getBlockZ() >> 4);
        if (cameraChunk.x() != lastCameraChunkX || cameraChunk.z() != lastCameraChunkZ) {
            lastCameraChunkX = cameraChunk.x();
            lastCameraChunkZ = cameraChunk.z();
            dirty = true;
        }

        // lastRebuildTick is stored only after a rebuild, so the interval counts from the last
        // actual scan.
        if (shouldRebuild(tick)) {
            rebuildCache(mc, world);
            lastRebuildTick = tick;
            dirty = false;
        }

        if (cachedInstancesByPreset.isEmpty()) {
            return;
        }

        for (Map.Entry<String, List<Matrix4f>> e : cachedInstancesByPreset.entrySet()) {
            String presetId = e.getKey();
            List<Matrix4f> instances = e.getValue();
            if (instances == null || instances.isEmpty()) {
                continue;
            }

            // The active preset is fetched again each frame, so a preset whose model is gone since
            // the rebuild is skipped rather than drawn.
            ActiveBlockRenderPreset active = BlockRenderPresetManager.getInstance().getActivePreset(presetId);
            if (active == null || active.model() == null) {
                continue;
            }

            // Every instance gets the same constant packed light value instead of light sampled at
            // its block.
            ismRenderer.renderPresetInstances(active, instances, 0x00F000F0, context.poseStack(), context.submitNodeCollector());
        }
    }

    /**
     * Resets to the never-built state; lastWorldKey becomes empty, so the next renderWorld also
     * takes the world-change branch. Unlike cleanup, GPU-side renderer state is kept.
     */
    public void onWorldJoin() {
        cachedInstancesByPreset.clear();
        modelSizeCache.clear();
        lastRebuildTick = Long.MIN_VALUE;
        lastWorldKey = "";
        lastCameraChunkX = Integer.MIN_VALUE;
        lastCameraChunkZ = Integer.MIN_VALUE;
        awaitingPresetLoad = false;
        dirty = true;
    }

    /**
     * Drops a preset's matrices and cached size and marks the cache dirty; if the preset is still
     * bound, the next rebuild brings it back. Null or blank ids are ignored.
     */
    public void evictPreset(String presetId) {
        if (presetId == null || presetId.isBlank()) {
            return;
        }
        cachedInstancesByPreset.remove(presetId);
        modelSizeCache.remove(presetId);
        ismRenderer.evictPreset(presetId);
        dirty = true;
    }

    public void markDirty() {
        dirty = true;
    }

    /**
     * Same reset as onWorldJoin, and it also releases the instanced renderer's resources.
     */
    public void cleanup() {
        cachedInstancesByPreset.clear();
        modelSizeCache.clear();
        lastRebuildTick = Long.MIN_VALUE;
        lastWorldKey = "";
        lastCameraChunkX = Integer.MIN_VALUE;
        lastCameraChunkZ = Integer.MIN_VALUE;
        awaitingPresetLoad = false;
        dirty = true;
        ismRenderer.cleanup();
    }

    /**
     * Rebuilds the instance lists in three stages: bindings to a block-to-preset map, that map to
     * ready active presets, then a scan of loaded chunk sections around the player.
     */
    private void rebuildCache(Minecraft mc, ClientLevel world) {
        // Clearing first means every early return below leaves an empty cache, so renderWorld
        // draws nothing.
        cachedInstancesByPreset.clear();
        awaitingPresetLoad = false;

        List<BlockRenderPresetBindingStore.BlockRenderBinding> bindings = BlockRenderPresetBindingStore.getAllBindings();
        if (bindings.isEmpty()) {
            return;
        }

        // When two bindings name the same block, the later one wins because put overwrites. Rows
        // with blank or unknown preset ids, unparsable block ids, or ids resolving to air are
        // dropped.
        Map<Block, String> blockToPreset = new LinkedHashMap<Block, String>();
        for (BlockRenderPresetBindingStore.BlockRenderBinding row : bindings) {
            if (row == null) {
                continue;
            }

            String presetId = sanitizePresetId(row.presetId);
            if (presetId.isEmpty()) {
                continue;
            }

            BlockRenderModelPreset preset = BlockRenderPresetManager.getInstance().getById(presetId).orElse(null);
            if (preset == null) {
                continue;
            }

            try {
                // Identifier.parse throws on a malformed id; the catch below skips that row
                // without affecting the others.
                Block block = BuiltInRegistries.BLOCK.getValue(Identifier.parse(row.blockId));
                if (block != null && block != Blocks.AIR) {
                    blockToPreset.put(block, presetId);
                }
            } catch (Exception ignored) {
                // Invalid block ids are skipped.
            }
        }

        if (blockToPreset.isEmpty()) {
            return;
        }

        Map<String, ActiveBlockRenderPreset> activePresets = new LinkedHashMap<String, ActiveBlockRenderPreset>();
        // The set removes duplicates, so each preset is looked up once, however many blocks share
        // it.
        for (String presetId : new LinkedHashSet<String>(blockToPreset.values())) {
            BlockRenderModelPreset source = BlockRenderPresetManager.getInstance().getById(presetId).orElse(null);
            ActiveBlockRenderPreset active = BlockRenderPresetManager.getInstance().getActivePreset(presetId);
            if (active != null && active.model() != null) {
                activePresets.put(presetId, active);
                continue;
            }
            // Only PENDING and LOADING set the retry flag; a preset in any other state without a
            // model waits for the next dirty mark or interval.
            if (source != null) {
                BlockRenderModelPreset.LoadStatus status = source.getLoadStatus();
                if (status == BlockRenderModelPreset.LoadStatus.PENDING
                        || status == BlockRenderModelPreset.LoadStatus.LOADING) {
                    awaitingPresetLoad = true;
                }
            }
        }

        if (activePresets.isEmpty()) {
            return;
        }

        // The scan radius is in chunks; the loops below cover a square of (2r+1)² chunks, for
        // example 17 × 17 = 289 for r = 8.
        int viewDistanceChunks = resolveViewDistanceChunks(mc);
        ChunkPos cameraChunk = new ChunkPos(mc.player.getBlockX() >> 4, mc.player.getBlockZ() >> 4);
        int minY = world.getMinY();
        // The world height range is [minY, minY + height), so maxY is the last valid block row.
        int worldTopExclusive = world.getMinY() + world.getHeight();
        int maxY = worldTopExclusive - 1;

        for (int cx = cameraChunk.x() - viewDistanceChunks; cx <= cameraChunk.x() + viewDistanceChunks; cx++) {
            for (int cz = cameraChunk.z() - viewDistanceChunks; cz <= cameraChunk.z() + viewDistanceChunks; cz++) {
                // getChunkNow returns only chunks already loaded on the client; null ones are
                // skipped, not loaded.
                LevelChunk chunk = world.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) {
                    continue;
                }

                int baseX = cx << 4;
                int baseZ = cz << 4;
                LevelChunkSection[] sections = chunk.getSections();
                if (sections == null) {
                    continue;
                }

                for (int sectionIndex = 0; sectionIndex < sections.length; sectionIndex++) {
                    LevelChunkSection section = sections[sectionIndex];
                    if (section == null || section.hasOnlyAir()) {
                        continue;
                    }

                    // Section index to section Y coordinate, then to block Y: a section coordinate
                    // of -4 covers blocks -64 to -49.
                    int sectionCoord = world.getSectionYFromSectionIndex(sectionIndex);
                    int sectionMinY = sectionCoord << 4;
                    int sectionMaxY = sectionMinY + 15;
                    if (sectionMaxY < minY || sectionMinY > maxY) {
                        continue;
                    }
                    // A cheap palette test that rejects sections holding no bound block; it can
                    // report false positives, so each block is still checked below.
                    if (!section.maybeHas(s -> blockToPreset.containsKey(s.getBlock()))) {
                        continue;
                    }

                    // Clamps the local Y range to the world height; for a section fully inside the
                    // world it is 0 to 15.
                    int fromY = Math.max(0, minY - sectionMinY);
                    int toY = Math.min(15, maxY - sectionMinY);
                    for (int ly = fromY; ly <= toY; ly++) {
                        int wy = sectionMinY + ly;
                        for (int lx = 0; lx < 16; lx++) {
                            int wx = baseX + lx;
                            for (int lz = 0; lz < 16; lz++) {
                                BlockState state = section.getBlockState(lx, ly, lz);
                                if (state == null) {
                                    continue;
                                }
                                String presetId = blockToPreset.get(state.getBlock());
                                if (presetId == null || presetId.isBlank()) {
                                    continue;
                                }

                                int wz = baseZ + lz;
                                // Blocks that fail the visibility check get no instance.
                                if (!ReplacementVisibilityCulling.shouldRenderReplacement(state, world, wx, wy, wz)) {
                                    continue;
                                }

                                ActiveBlockRenderPreset active = activePresets.get(presetId);
                                if (active == null || active.model() == null) {
                                    continue;
                                }

                                Matrix4f model = buildInstanceMatrix(active, wx, wy, wz, state);
                                // Lists are created on first use, so presets with no visible block
                                // get no entry and cost nothing at draw time.
                                cachedInstancesByPreset.computeIfAbsent(presetId, ignored -> new ArrayList<Matrix4f>()).add(model);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * JOML methods post-multiply, so a vertex is transformed in reverse order of the calls: size
     * offset, then Z, Y and X manual rotations, then up-axis fix, scale, block-state rotation, and
     * finally placement at the block's bottom center.
     */
    private Matrix4f buildInstanceMatrix(ActiveBlockRenderPreset active, int x, int y, int z, BlockState state) {
        // Anchor every replacement model to its block center (bottom-aligned).
        Matrix4f out = new Matrix4f().translation(x + 0.5f, y, z + 0.5f);
        // The block-state turn comes before scaling in the call order, so it pivots around the
        // block's bottom center whatever the scale.
        applyBlockStateRotation(out, state);
        float s = active.config().effectiveScale();
        out.scale(s, s, s);

        // Correct the source model's up axis.
        switch (active.config().upAxis) {
            // rotateX(-90°) maps +Z to +Y, and for the X case rotateZ(90°) maps +X to +Y, making
            // the source up axis point up.
            case Z:
                out.rotateX((float) Math.toRadians(-90.0));
                break;
            case X:
                out.rotateZ((float) Math.toRadians(90.0));
                break;
            default:
                break;
        }

        // Manual rotation adjustments.
        if (active.config().rotationX != 0.0f) {
            out.rotateX((float) Math.toRadians(active.config().rotationX));
        }
        if (active.config().rotationY != 0.0f) {
            out.rotateY((float) Math.toRadians(active.config().rotationY));
        }
        if (active.config().rotationZ != 0.0f) {
            out.rotateZ((float) Math.toRadians(active.config().rotationZ));
        }

        // Translation offsets are multiples of the model size.
        Vector3f modelSize = modelSizeCache.computeIfAbsent(active.id(), ignored -> computeModelSize(active.model()));
        out.translate(
                active.config().translationX * modelSize.x,
                active.config().translationY * modelSize.y,
                active.config().translationZ * modelSize.z);
        return out;
    }

    /**
     * The first property found wins, in this order: FACING, HORIZONTAL_FACING, AXIS, ROTATION_16,
     * RAIL_SHAPE, RAIL_SHAPE_STRAIGHT. North, the Y axis and rotation 0 leave the matrix
     * unchanged, so models are expected to face north, that is -Z.
     */
    private static void applyBlockStateRotation(Matrix4f mat, BlockState state) {
        if (state == null) {
            return;
        }

        if (state.hasProperty(BlockStateProperties.FACING)) {
            Direction facing = state.getValue(BlockStateProperties.FACING);
            // Each case turns the model's -Z onto the facing: rotateY(90°) maps (0,0,-1) to
            // (-1,0,0), west, and rotateX(90°) maps it to (0,1,0), up.
            switch (facing) {
                case SOUTH:
                    mat.rotateY((float) Math.toRadians(180.0));
                    break;
                case WEST:
                    mat.rotateY((float) Math.toRadians(90.0));
                    break;
                case EAST:
                    mat.rotateY((float) Math.toRadians(-90.0));
                    break;
                case UP:
                    mat.rotateX((float) Math.toRadians(90.0));
                    break;
                case DOWN:
                    mat.rotateX((float) Math.toRadians(-90.0));
                    break;
                case NORTH:
                default:
                    break;
            }
            return;
        }

        if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            Direction facing = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
            switch (facing) {
                case SOUTH:
                    mat.rotateY((float) Math.toRadians(180.0));
                    break;
                case WEST:
                    mat.rotateY((float) Math.toRadians(90.0));
                    break;
                case EAST:
                    mat.rotateY((float) Math.toRadians(-90.0));
                    break;
                case NORTH:
                default:
                    break;
            }
            return;
        }

        if (state.hasProperty(BlockStateProperties.AXIS)) {
            Direction.Axis axis = state.getValue(BlockStateProperties.AXIS);
            // Lays the model's vertical axis along the block axis: rotateZ(90°) maps +Y to -X, and
            // rotateX(90°) maps +Y to +Z.
            switch (axis) {
                case X:
                    mat.rotateZ((float) Math.toRadians(90.0));
                    break;
                case Z:
                    mat.rotateX((float) Math.toRadians(90.0));
                    break;
                case Y:
                default:
                    break;
            }
            return;
        }

        if (state.hasProperty(BlockStateProperties.ROTATION_16)) {
            int rot = state.getValue(BlockStateProperties.ROTATION_16);
            // Sixteen steps of 22.5° with a negative sign: rot 4 gives -90°, the same turn used
            // for EAST, and rot 8 gives 180°.
            mat.rotateY((float) Math.toRadians(-rot * 22.5));
            return;
        }

        if (state.hasProperty(BlockStateProperties.RAIL_SHAPE)) {
            RailShape shape = state.getValue(BlockStateProperties.RAIL_SHAPE);
            applyRailRotation(mat, shape);
            return;
        }

        if (state.hasProperty(BlockStateProperties.RAIL_SHAPE_STRAIGHT)) {
            RailShape shape = state.getValue(BlockStateProperties.RAIL_SHAPE_STRAIGHT);
            applyRailRotation(mat, shape);
        }
    }

    /**
     * NORTH_SOUTH is the unrotated pose. Ascending shapes raise the model by half a block, shift
     * it 1/8 toward the raised side, tilt it 45° so that side goes up, and stretch it along its
     * local Z.
     */
    private static void applyRailRotation(Matrix4f mat, RailShape shape) {
        if (shape == null) {
            return;
        }

        switch (shape) {
            case EAST_WEST:
                mat.rotateY((float) Math.toRadians(90.0));
                break;
            case ASCENDING_NORTH:
                // Lift and offset the tilted rail.
                mat.translate(0.0f, 0.5f, -0.125f);
                // rotateX(45°) sends the model's north end (0,0,-1) to about y = 0.707, so the
                // rail rises toward the north.
                mat.rotateX((float) Math.toRadians(45.0));
                // Stretch along the slope.
                mat.scale(1.0f, 1.0f, 1.35f);
                break;
            case ASCENDING_SOUTH:
                mat.translate(0.0f, 0.5f, 0.125f);
                mat.rotateX((float) Math.toRadians(-45.0));
                mat.scale(1.0f, 1.0f, 1.35f);
                break;
            case ASCENDING_EAST:
                mat.translate(0.125f, 0.5f, 0.0f);
                // Since the calls apply in reverse, the tilt acts first (raising the +Z end), then
                // rotateY(90°) swings that end to +X, east.
                mat.rotateY((float) Math.toRadians(90.0));
                mat.rotateX((float) Math.toRadians(-45.0));
                mat.scale(1.0f, 1.0f, 1.35f);
                break;
            case ASCENDING_WEST:
                mat.translate(-0.125f, 0.5f, 0.0f);
                mat.rotateY((float) Math.toRadians(90.0));
                mat.rotateX((float) Math.toRadians(45.0));
                mat.scale(1.0f, 1.0f, 1.35f);
                break;
            case SOUTH_EAST:
                mat.rotateY((float) Math.toRadians(270.0));
                break;
            case SOUTH_WEST:
                mat.rotateY((float) Math.toRadians(180.0));
                break;
            case NORTH_WEST:
                mat.rotateY((float) Math.toRadians(90.0));
                break;
            case NORTH_SOUTH:
            default:
                break;
        }
    }

    /**
     * The user limit is clamped to 1..128 chunks and then capped by the client's render distance:
     * a limit of 32 with a client setting of 12 gives 12. If reading the option throws, 6 is used,
     * still capped by the user limit.
     */
    private static int resolveViewDistanceChunks(Minecraft mc) {
        int userLimit = BlockRenderGlobalSettingsStore.getSettings().maxDrawDistanceChunks;
        userLimit = Math.max(1, Math.min(128, userLimit));
        try {
            int configured = mc.options.renderDistance().get();
            return Math.max(1, Math.min(configured, userLimit));
        } catch (Exception ignored) {
            return Math.min(6, userLimit);
        }
    }

    /**
     * Forced cases come first: never built, clock went backwards, dirty, or a preset still
     * loading. Otherwise the interval decides.
     */
    private boolean shouldRebuild(long tick) {
        if (lastRebuildTick == Long.MIN_VALUE) {
            return true;
        }
        if (tick < lastRebuildTick) {
            // Game time went backwards.
            return true;
        }
        if (dirty) {
            return true;
        }
        // The tick comparison stops a loading preset from causing more than one rebuild per tick
        // when several frames share a tick.
        if (awaitingPresetLoad && tick != lastRebuildTick) {
            return true;
        }
        // With the last rebuild at tick 100, tick 119 gives false and tick 120 gives true.
        return tick - lastRebuildTick >= REBUILD_INTERVAL_TICKS;
    }

    /**
     * Null becomes empty and whitespace is trimmed, so the caller's isEmpty check rejects both
     * null and blank ids.
     */
    private static String sanitizePresetId(String value) {
        if (value == null) {
            return "";
        }
        return value.trim();
    }

    /**
     * Returns the axis-aligned bounding-box size over every mesh's flat x, y, z triples in raw
     * model space. A trailing incomplete triple is ignored. Each extent is at least 0.0001, so a
     * flat model still has a nonzero size: x values from -0.5 to 1.5 give 2.0.
     */
    private static Vector3f computeModelSize(FBXModel model) {
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float minZ = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        float maxZ = Float.NEGATIVE_INFINITY;

        if (model != null && model.meshes != null) {
            for (FBXMesh mesh : model.meshes) {
                if (mesh == null || mesh.vertices == null) {
                    continue;
                }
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

        // With no vertices read, the bounds stay infinite and a unit size is returned, so offsets
        // then count in plain model units.
        if (!Float.isFinite(minX) || !Float.isFinite(maxX)) {
            return new Vector3f(1.0f, 1.0f, 1.0f);
        }
        return new Vector3f(
                Math.max(0.0001f, maxX - minX),
                Math.max(0.0001f, maxY - minY),
                Math.max(0.0001f, maxZ - minZ));
    }
}
