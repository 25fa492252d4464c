/*
 * Renders arrays of FBXMesh objects through Minecraft's submit pipeline, choosing per mesh between
 * handing transform-feedback skinning output straight to a GPU target, queuing a GPU-buffer
 * injection, bulk-copying packed vertex bytes into a buffer-builder writer found by reflection, or
 * emitting vertices one by one with optional CPU skinning. render resolves a texture and a cutout
 * render type per material, then submits a callback that runs emitMesh, which tries those routes
 * in that order and falls back to emitting each indexed triangle vertex by vertex. Texture files
 * come from preset overrides, the configured texture file, candidate names read from PMX/PMD
 * material tables, or a folder scan, and are decoded with NativeImage (then STB) and registered as
 * dynamic textures. The texture, render-type, candidate and scratch-buffer caches and the public
 * volatile switches are shared state, and cleanup releases the registered textures and empties
 * those caches together with the helper classes' state.
 */
package com.jaltevia.customs.fbxmoffler.render;

import com.jaltevia.customs.fbxmoffler.FBXMoffler;
import com.jaltevia.customs.fbxmoffler.core.FBXMesh;
import com.jaltevia.customs.fbxmoffler.mmd.PMDFile;
import com.jaltevia.customs.fbxmoffler.mmd.PMXFile;
import com.jaltevia.customs.fbxmoffler.preset.ModelPresetConfig;
import com.jaltevia.customs.fbxmoffler.render.CompatTransformFeedbackSkinner.SkinnedMeshSnapshot;
import com.jaltevia.customs.fbxmoffler.util.AssetFormatSupport;
import com.mojang.blaze3d.opengl.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.PoseStack.Pose;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.stb.STBImage;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Instance state lives in concurrent maps keyed by strings and in one identity map of scratch
 * buffers; nothing is evicted until cleanup runs.
 */
public final class ShaderpackCompatMeshRenderer {
    /**
     * Lower-case suffixes matched with endsWith against lower-cased file names, both in the folder
     * scans and in the stem search of resolveTextureReferenceInPreset.
     */
    private static final List<String> IMG_EXTS = Arrays.asList(".png", ".jpg", ".jpeg", ".tga", ".bmp");
    /**
     * Number of built-in toon slots; zero-based slots 0..9 become the names toon01.bmp..toon10.bmp
     * and toon1.bmp..toon10.bmp.
     */
    private static final int MMD_HARDCODED_TOON_COUNT = 10;
    /**
     * Threshold at or below which a bone-weight total, a squared normal length or a UV tilt angle
     * is treated as zero.
     */
    private static final float EPS = 1.0E-6F;

    /**
     * Public volatile switches are read on every emit, so a change made from another thread
     * applies from the next mesh; texel snapping is applied in the per-vertex paths and also
     * forwarded to the transform-feedback skinner.
     */
    public static volatile boolean ENABLE_UV_TEXEL_SNAPPING = false;
    /**
     * When set and the mesh has at least one UV pair per index entry, UVs are looked up by
     * index-buffer position rather than by vertex; it also rules out the bulk writer route.
     */
    public static volatile boolean use_uv_per_corner = false;
    /**
     * Selects emitting every vertex in array order through emitVertexGLCompat, ignoring the index
     * buffer.
     */
    public static volatile boolean useRawGL_acces_variant = false;
    /**
     * Rotation in degrees applied to each UV around the center of its unit tile; also passed to
     * the skinner.
     */
    public static volatile float uv_tilting = 0.0F;
    /**
     * Allows transform-feedback skinning on non-Vulkan backends when skin matrices are supplied.
     */
    public static volatile boolean USE_COMPAT_TF_SKINNING = true;
    /**
     * Allows drawing the skinned buffer object directly through IrisEntityGpuTarget while a shader
     * pack is active.
     */
    public static volatile boolean USE_DIRECT_IRIS_GPU_PATH = true;
    /**
     * Allows CompatLayerGpuInjection; emitMesh sets it back to false after a failed enqueue, so it
     * stays off until something sets it again.
     */
    public static volatile boolean USE_FLUSH_GPU_PATH = false;
    /**
     * Added to 10 to form the render-call interval for logging the bound program's active
     * attributes.
     */
    public static volatile int ACTIVE_ATTRIB_LOG_EVERY_N = 0;

    /**
     * Texture per "cacheKey|cfgKey|materialIndex"; filled with putIfAbsent so concurrent resolvers
     * end up returning one shared entry.
     */
    private final Map<String, TextureRef> materialCache = new ConcurrentHashMap<>();
    /**
     * Texture per absolute normalized file path, so materials and configs pointing at the same
     * file load and register it once.
     */
    private final Map<String, TextureRef> textureByPath = new ConcurrentHashMap<>();
    /**
     * MMD material texture candidate lists per config key, built lazily on the first render with
     * that key.
     */
    private final Map<String, Map<Integer, List<String>>> mmdMaterialCandidatesByCfg = new ConcurrentHashMap<>();
    /**
     * Render type per "tex|<texture id>" key, so every mesh using one texture shares one layer.
     */
    private final Map<String, RenderType> layerByKey = new ConcurrentHashMap<>();
    /**
     * Identifiers registered with the texture manager by loadTexture; cleanup releases exactly
     * these, so fallback textures are never released here.
     */
    private final Set<Identifier> ownedTextures = ConcurrentHashMap.newKeySet();
    /**
     * Log-once guards: out-of-range triangle keys and null-input reasons already warned about.
     */
    private final Set<String> warnedRangeTriangles = ConcurrentHashMap.newKeySet();
    private final Set<String> warnedNullInputs = ConcurrentHashMap.newKeySet();
    /**
     * Render-call number at which each bulk-path log key last printed, read by
     * logBulkPathThrottled.
     */
    private final Map<String, Integer> bulkPathLastLogCall = new ConcurrentHashMap<>();
    /**
     * Scratch buffer per mesh object (identity, not equals), reused across frames and replaced
     * only when a larger one is needed.
     */
    private final Map<FBXMesh, ByteBuffer> bulkOrderedByMesh = new IdentityHashMap<>();
    private final CompatTransformFeedbackSkinner tfSkinner = new CompatTransformFeedbackSkinner();
    /**
     * Source of unique suffixes for runtime texture ids, starting at 1 and written in base 36;
     * cleanup does not reset it, so ids are not reused.
     */
    private final AtomicInteger textureCounter = new AtomicInteger(1);
    /**
     * Incremented once per render call; throttled logging and attribute logging measure their
     * intervals in these calls.
     */
    private final AtomicInteger renderCallCounter = new AtomicInteger(0);
    private final Set<String> loggedFlushGpuFallbackReasons = ConcurrentHashMap.newKeySet();

    /**
     * Call number of the last attribute dump, preventing a second dump within the same call.
     */
    private volatile int lastAttribLogRenderCall = Integer.MIN_VALUE;
    /**
     * Last skinning path reported; null means nothing has been reported yet, so the first report
     * always prints.
     */
    private volatile Boolean lastTfPathUsed;

    /**
     * Submits one custom-geometry callback per usable mesh; vertex emission happens inside the
     * callback with the pose entry and consumer the collector supplies. A null stack, collector or
     * mesh array is warned about once and ends the call.
     */
    public void render(
        PoseStack matrices,
        SubmitNodeCollector vertexConsumers,
        int light,
        int overlay,
        String cacheKey,
        FBXMesh[] meshes,
        Matrix4f[] skinMatrices,
        ModelPresetConfig config,
        Path presetFolder
    ) {
        if (matrices == null || vertexConsumers == null || meshes == null) {
            if (this.warnedNullInputs.add("render:nullInputs")) {
                FBXMoffler.LOGGER.warn(
                    "[FBXMoffler][CompatRender] render skipped: matrices={}, vertexConsumers={}, meshes={}",
                    matrices != null,
                    vertexConsumers != null,
                    meshes != null
                );
            }

            return;
        }

        // The entry read here only guards against an empty stack; emitMesh receives the entry
        // handed to the callback instead.
        Pose entry = matrices.last();
        if (entry == null) {
            if (this.warnedNullInputs.add("render:nullEntry")) {
                FBXMoffler.LOGGER.warn("[FBXMoffler][CompatRender] render skipped: matrix stack entry is null.");
            }

            return;
        }

        // A null or blank key becomes "compat", so such callers share material-cache entries with
        // each other.
        String baseKey = cacheKey == null || cacheKey.isBlank() ? "compat" : cacheKey;
        // Any change to folder, model file, texture file or override map gives a new config key
        // and so fresh candidate lists and texture lookups; entries for old keys stay until
        // cleanup.
        String cfgKey = buildConfigKey(config, presetFolder);
        Map<Integer, List<String>> mmdMaterialCandidates = this.mmdMaterialCandidatesByCfg
            .computeIfAbsent(cfgKey, ignored -> buildMmdMaterialTextureCandidates(config, presetFolder));
        // Counter advanced before any mesh is processed, so throttled logs inside this call
        // already see the new number.
        int callIndex = this.renderCallCounter.incrementAndGet();
        if (FBXMoffler.LOGGER.isDebugEnabled()) {
            FBXMoffler.LOGGER
                .debug(
                    "[FBXMoffler][CompatRender] begin call#{} baseKey='{}' cfgKey='{}' meshes={} skinMatrices={} light={} overlay={} modelFile='{}' textureFile='{}' folder='{}'",
                    callIndex,
                    baseKey,
                    cfgKey,
                    meshes.length,
                    skinMatrices == null ? 0 : skinMatrices.length,
                    light,
                    overlay,
                    config == null ? "" : safe(config.modelFile),
                    config == null ? "" : safe(config.textureFile),
                    presetFolder == null ? "" : presetFolder.toAbsolutePath().normalize()
                );
        }

        int submittedMeshes = 0;
        int skippedMeshes = 0;
        int submittedTriangles = 0;
        int skippedNegativeIndexTriangles = 0;
        int skippedOutOfRangeTriangles = 0;
        for (FBXMesh mesh : meshes) {
            // Meshes without at least one full triangle of indices are counted as skipped and
            // trigger no texture or layer lookup.
            if (mesh == null || mesh.indices == null || mesh.indices.length < 3) {
                skippedMeshes++;
                continue;
            }

            // Resolution is cached per material key, so after the first frame this is a map
            // lookup.
            TextureRef tex = this.resolveTexture(baseKey, cfgKey, mesh.materialIndex, config, presetFolder, mmdMaterialCandidates);
            // Layers are keyed by texture id, so materials that resolve to the same file share one
            // render type.
            String layerKey = "tex|" + tex.id();
            RenderType layer = this.layerFor(layerKey, tex.id());
            // Gray level written to R, G and B of every emitted vertex, with alpha fixed at 255.
            int color = 255;
            EmitStats stats = new EmitStats(0, 0, 0);
            vertexConsumers.submitCustomGeometry(
                matrices,
                layer,
                (submittedEntry, vc) -> this.emitMesh(vc, submittedEntry, mesh, skinMatrices, light, overlay, color, tex, layer)
            );
            submittedMeshes++;
            submittedTriangles += stats.submittedTriangles();
            skippedNegativeIndexTriangles += stats.skippedNegativeIndexTriangles();
            skippedOutOfRangeTriangles += stats.skippedOutOfRangeTriangles();
            if (FBXMoffler.LOGGER.isDebugEnabled()) {
                FBXMoffler.LOGGER
                    .debug(
                        "[FBXMoffler][CompatRender] mesh='{}' matIdx={} vertices={} triangles={} submitted={} skippedNeg={} skippedRange={} textured={} tex='{}'",
                        safe(mesh.name),
                        mesh.materialIndex,
                        mesh.vertexCount(),
                        mesh.faceCount(),
                        stats.submittedTriangles(),
                        stats.skippedNegativeIndexTriangles(),
                        stats.skippedOutOfRangeTriangles(),
                        tex.textured(),
                        tex.id()
                    );
            }
        }

        if (FBXMoffler.LOGGER.isDebugEnabled()) {
            FBXMoffler.LOGGER
                .debug(
                    "[FBXMoffler][CompatRender] end call#{} submittedMeshes={} skippedMeshes={} submittedTriangles={} skippedNegTriangles={} skippedRangeTriangles={}",
                    callIndex,
                    submittedMeshes,
                    skippedMeshes,
                    submittedTriangles,
                    skippedNegativeIndexTriangles,
                    skippedOutOfRangeTriangles
                );
        }
    }

    /**
     * Releases every texture this instance registered (when the client instance exists), empties
     * all caches and log guards, resets the call counter and the logging state, then resets the
     * injection, GPU target and skinner helpers. The next render rebuilds candidates, textures and
     * layers from disk.
     */
    public void cleanup() {
        FBXMoffler.LOGGER
            .info(
                "[FBXMoffler][CompatRender] cleanup start: ownedTextures={} pathTextureCache={} materialCache={} layerCache={} renderCalls={}",
                this.ownedTextures.size(),
                this.textureByPath.size(),
                this.materialCache.size(),
                this.layerByKey.size(),
                this.renderCallCounter.get()
            );
        Minecraft mc = Minecraft.getInstance();
        if (mc != null) {
            TextureManager tm = mc.getTextureManager();

            // Only textures tracked in ownedTextures are released; the vanilla missing texture
            // used as fallback is never in that set.
            for (Identifier id : this.ownedTextures) {
                tm.release(id);
            }
        }

        this.ownedTextures.clear();
        this.textureByPath.clear();
        this.materialCache.clear();
        this.mmdMaterialCandidatesByCfg.clear();
        this.layerByKey.clear();
        this.warnedRangeTriangles.clear();
        this.warnedNullInputs.clear();
        this.bulkPathLastLogCall.clear();
        this.loggedFlushGpuFallbackReasons.clear();
        this.bulkOrderedByMesh.clear();
        // Resetting to 0 restarts throttling intervals; keys in bulkPathLastLogCall are cleared
        // above so old call numbers cannot suppress new logs.
        this.renderCallCounter.set(0);
        this.lastAttribLogRenderCall = Integer.MIN_VALUE;
        this.lastTfPathUsed = null;
        // Static helpers are reset after this instance's own state is cleared.
        CompatLayerGpuInjection.cleanup();
        IrisEntityGpuTarget.cleanup();
        this.tfSkinner.cleanup();
        FBXMoffler.LOGGER.info("[FBXMoffler][CompatRender] cleanup done.");
    }

    /**
     * Picks one route per mesh in this order: direct GPU draw of the transform-feedback result,
     * queued GPU injection, bulk copy of packed vertices, then per-vertex emission (raw array
     * order or indexed triangles). Returns the triangle counts of the route that ran.
     */
    private EmitStats emitMesh(
        VertexConsumer vc,
        Pose entry,
        FBXMesh mesh,
        Matrix4f[] skinMatrices,
        int light,
        int overlay,
        int color,
        TextureRef textureRef,
        RenderType layer
    ) {
        if (mesh == null) {
            return new EmitStats(0, 0, 0);
        }

        int vertexCount = mesh.vertexCount();
        // Fewer than three vertices cannot form a triangle, so nothing is emitted.
        if (vertexCount < 3) {
            return new EmitStats(0, 0, 0);
        }

        float[] vertices = mesh.vertices;
        float[] normals = mesh.normals;
        float[] uvs = mesh.texCoords;
        int[] ids = mesh.boneIds;
        float[] weights = mesh.boneWeights;
        int[] indices = mesh.indices;
        // Per-corner UVs need one UV pair per index entry; e.g. 36 indices need at least 72 floats
        // in texCoords, otherwise per-vertex lookup stays in force.
        int uvPairCount = uvs == null ? 0 : uvs.length / 2;
        boolean usePerCornerUv = use_uv_per_corner && indices != null && uvPairCount >= indices.length;
        // The writer is resolved once here and reused for injection and for the bulk copy; it is
        // not resolved for per-corner UVs because tryEmitTfBulkFormattedMesh rejects that case.
        BufferBuilderBulkWriter bulkWriterCandidate = indices != null && indices.length >= 3 && !usePerCornerUv
            ? resolveBulkWriter(vc)
            : null;
        // Flush injection needs the global switch, CompatLayerGpuInjection's approval for this
        // writer and layer, and a triangle index list.
        boolean canFlushInject = USE_FLUSH_GPU_PATH
            && CompatLayerGpuInjection.canUse(bulkWriterCandidate, layer)
            && indices != null
            && indices.length >= 3;
        // When a bulk writer was wanted but not found, the consumer class is logged once; the key
        // keeps later frames silent.
        if (indices != null && indices.length >= 3 && !usePerCornerUv && bulkWriterCandidate == null) {
            String reasonKey = "no-writer|" + (vc == null ? "null" : vc.getClass().getName());
            if (this.loggedFlushGpuFallbackReasons.add(reasonKey)) {
                FBXMoffler.LOGGER
                    .info(
                        "[FBXMoffler][CompatRender][flush-gpu] unavailable: could not resolve BufferBuilder writer for vcClass={}",
                        vc == null ? "null" : vc.getClass().getName()
                    );
            }
        }

        float[] skinnedPositions = null;
        float[] skinnedNormals = null;
        SkinnedMeshSnapshot tfSnapshot = null;
        // Transform-feedback skinning runs only off Vulkan, with the switch on and at least one
        // skin matrix; otherwise the snapshot stays null and the later paths skin on the CPU.
        if (!GraphicsBackendDetector.isVulkan() && USE_COMPAT_TF_SKINNING && skinMatrices != null && skinMatrices.length > 0) {
            // Packs the gray level into one int: the low byte of color is copied into each of the
            // three lower bytes, with the constant supplying the high bits; color 255 sets all
            // three lower bytes to 255.
            int argbColor = -16777216 | (color & 255) << 16 | (color & 255) << 8 | (color & 255);
            boolean hasIndexedTriangles = indices != null && indices.length >= 3;
            // Direct drawing takes priority whenever a shader pack is active, and canGpuInject is
            // then forced false, so at most one GPU route is attempted for the mesh.
            boolean canDirectIrisGpu = USE_DIRECT_IRIS_GPU_PATH
                && hasIndexedTriangles
                && ShaderpackCompatDetector.isShaderPackActive();
            boolean canGpuInject = !canDirectIrisGpu
                && hasIndexedTriangles
                && canFlushInject
                && bulkWriterCandidate != null
                && layer != null;
            // Only the direct route asks the skinner to keep its output GPU-only; triangle-ordered
            // (expanded) packed output is requested whenever any GPU or bulk consumer could take
            // it.
            boolean preferGpuOnlyExpandedOutput = canDirectIrisGpu;
            boolean requestExpandedPackedOutput = hasIndexedTriangles
                && (canDirectIrisGpu || canGpuInject || bulkWriterCandidate != null || canFlushInject);
            // The texture size goes to the skinner for its own texel snapping; a null texture
            // reference passes 0 by 0.
            tfSnapshot = this.tfSkinner
                .skinMesh(
                    mesh,
                    skinMatrices,
                    entry.pose(),
                    entry.normal(),
                    overlay,
                    light,
                    argbColor,
                    uv_tilting,
                    ENABLE_UV_TEXEL_SNAPPING,
                    textureRef == null ? 0 : textureRef.width(),
                    textureRef == null ? 0 : textureRef.height(),
                    requestExpandedPackedOutput,
                    preferGpuOnlyExpandedOutput
                );
            // Both GPU routes need a real buffer object and a positive vertex count from the
            // snapshot.
            if (tfSnapshot != null && tfSnapshot.gpuVboId() > 0 && tfSnapshot.packedVertexCount() > 0) {
                // If drawNow returns false, control falls through to injection when allowed and
                // then to the CPU-visible snapshot data.
                if (canDirectIrisGpu && IrisEntityGpuTarget.drawNow(tfSnapshot.gpuVboId(), tfSnapshot.packedVertexCount())) {
                    this.logTfPathUsage(true);
                    // Counts come from the skinner and are clamped to at least 0.
                    return new EmitStats(
                        Math.max(0, tfSnapshot.submittedTriangles()),
                        Math.max(0, tfSnapshot.skippedNegativeIndexTriangles()),
                        Math.max(0, tfSnapshot.skippedOutOfRangeTriangles())
                    );
                }

                if (canGpuInject) {
                    boolean enqueued = CompatLayerGpuInjection.enqueueFromGpuVbo(
                        bulkWriterCandidate,
                        layer,
                        tfSnapshot.gpuVboId(),
                        tfSnapshot.gpuStrideBytes(),
                        tfSnapshot.packedVertexCount()
                    );
                    if (enqueued) {
                        // When consumeLayerTrigger reports true for this layer, emitDummyTriangle
                        // writes three transparent zero-area vertices through the ordinary
                        // consumer alongside the injected geometry.
                        if (CompatLayerGpuInjection.consumeLayerTrigger(layer)) {
                            emitDummyTriangle(vc, entry, light, overlay);
                        }

                        this.logTfPathUsage(true);
                        return new EmitStats(
                            Math.max(0, tfSnapshot.submittedTriangles()),
                            Math.max(0, tfSnapshot.skippedNegativeIndexTriangles()),
                            Math.max(0, tfSnapshot.skippedOutOfRangeTriangles())
                        );
                    }

                    // A failed enqueue switches flush injection off globally, in this class and in
                    // CompatLayerGpuInjection, for all later meshes and calls.
                    if (!enqueued) {
                        USE_FLUSH_GPU_PATH = false;
                        CompatLayerGpuInjection.ENABLED = false;
                    }

                    // If the first pass left no packed CPU data, the skinner runs again with
                    // preferGpuOnlyExpandedOutput false; the bulk and per-vertex routes below read
                    // packedVertices, positions and normals from this snapshot.
                    if (tfSnapshot.packedVertices() == null) {
                        tfSnapshot = this.tfSkinner
                            .skinMesh(
                                mesh,
                                skinMatrices,
                                entry.pose(),
                                entry.normal(),
                                overlay,
                                light,
                                argbColor,
                                uv_tilting,
                                ENABLE_UV_TEXEL_SNAPPING,
                                textureRef == null ? 0 : textureRef.width(),
                                textureRef == null ? 0 : textureRef.height(),
                                requestExpandedPackedOutput,
                                false
                            );
                    }
                }
            }

            // Skinned positions and normals, when present, replace CPU skinning in emitVertex.
            if (tfSnapshot != null) {
                skinnedPositions = tfSnapshot.positions();
                skinnedNormals = tfSnapshot.normals();
            }

            // Reports the CPU path only when the skinner returned null; logTfPathUsage prints only
            // on a change of path.
            this.logTfPathUsage(tfSnapshot != null);
        }

        // The raw variant emits vertices 0..vertexCount-1 in array order, treating each
        // consecutive three as a triangle and ignoring indices; the reported count is vertexCount
        // / 3, e.g. 100 vertices report 33 triangles.
        if (useRawGL_acces_variant) {
            for (int i = 0; i < vertexCount; i++) {
                emitVertexGLCompat(
                    vc,
                    entry,
                    i,
                    vertexCount,
                    vertices,
                    normals,
                    uvs,
                    ids,
                    weights,
                    skinMatrices,
                    light,
                    overlay,
                    color,
                    textureRef,
                    skinnedPositions,
                    skinnedNormals
                );
            }

            return new EmitStats(vertexCount / 3, 0, 0);
        } else if (indices != null && indices.length >= 3) {
            // A null result means nothing was appended and drops to the per-triangle loop below; a
            // non-null result, even with zero triangles, ends emission for this mesh.
            EmitStats bulkStats = tryEmitTfBulkFormattedMesh(
                mesh, vc, bulkWriterCandidate, indices, vertexCount, usePerCornerUv, tfSnapshot, layer, false
            );
            if (bulkStats != null) {
                return bulkStats;
            }

            int submittedTriangles = 0;
            int skippedNegativeIndexTriangles = 0;
            int skippedOutOfRangeTriangles = 0;
            // The condition tri + 2 < length ignores a trailing partial triangle; e.g. 8 indices
            // give triangles at offsets 0 and 3 and leave the last 2 unused.
            for (int tri = 0; tri + 2 < indices.length; tri += 3) {
                int i0 = indices[tri];
                int i1 = indices[tri + 1];
                int i2 = indices[tri + 2];
                int i3 = tri + 3 < indices.length ? indices[tri + 3] : indices[tri + 2];
                // Triangles with a negative index are skipped silently; out-of-range ones are
                // skipped too but warned about once per mesh name, material index and triangle
                // offset.
                if (i0 < 0 || i1 < 0 || i2 < 0) {
                    skippedNegativeIndexTriangles++;
                    continue;
                }

                if (i0 >= vertexCount || i1 >= vertexCount || i2 >= vertexCount) {
                    skippedOutOfRangeTriangles++;
                    String triKey = safe(mesh.name) + "|" + mesh.materialIndex + "|" + tri;
                    if (this.warnedRangeTriangles.add(triKey)) {
                        FBXMoffler.LOGGER
                            .warn(
                                "[FBXMoffler][CompatRender] out-of-range triangle in mesh='{}' matIdx={} triOffset={} idx=({}, {}, {}) vertexCount={}",
                                safe(mesh.name),
                                mesh.materialIndex,
                                tri,
                                i0,
                                i1,
                                i2,
                                vertexCount
                            );
                    }
                } else {
                    // Each corner passes the vertex index for position, normal and bones, and with
                    // per-corner UVs the index-buffer position for the UV lookup.
                    emitVertex(
                        vc,
                        entry,
                        i0,
                        usePerCornerUv ? tri : i0,
                        vertexCount,
                        vertices,
                        normals,
                        uvs,
                        ids,
                        weights,
                        skinMatrices,
                        light,
                        overlay,
                        color,
                        textureRef,
                        skinnedPositions,
                        skinnedNormals
                    );
                    emitVertex(
                        vc,
                        entry,
                        i1,
                        usePerCornerUv ? tri + 1 : i1,
                        vertexCount,
                        vertices,
                        normals,
                        uvs,
                        ids,
                        weights,
                        skinMatrices,
                        light,
                        overlay,
                        color,
                        textureRef,
                        skinnedPositions,
                        skinnedNormals
                    );
                    emitVertex(
                        vc,
                        entry,
                        i2,
                        usePerCornerUv ? tri + 2 : i2,
                        vertexCount,
                        vertices,
                        normals,
                        uvs,
                        ids,
                        weights,
                        skinMatrices,
                        light,
                        overlay,
                        color,
                        textureRef,
                        skinnedPositions,
                        skinnedNormals
                    );
                    submittedTriangles++;
                }
            }

            return new EmitStats(submittedTriangles, skippedNegativeIndexTriangles, skippedOutOfRangeTriangles);
        }

        return new EmitStats(0, 0, 0);
    }

    /**
     * Writes the skinner's packed vertex bytes straight into the consumer's underlying buffer
     * writer instead of one addVertex chain per corner. Returns counts when vertices were
     * appended, or when there was nothing to append, and null on any failed precondition or
     * append, which makes emitMesh fall back to per-vertex emission. Each skip reason is logged at
     * most once per 120 render calls, each success once per 240.
     */
    private EmitStats tryEmitTfBulkFormattedMesh(
        FBXMesh mesh,
        VertexConsumer vc,
        BufferBuilderBulkWriter preResolvedBulkWriter,
        int[] indices,
        int vertexCount,
        boolean usePerCornerUv,
        SkinnedMeshSnapshot snapshot,
        RenderType layer,
        boolean canFlushInject
    ) {
        if (snapshot == null) {
            // Without skinner output there are no packed bytes to copy.
            this.logBulkPathThrottled("skip:no-snapshot", 120, "skip=no-snapshot");
            return null;
        }

        if (indices != null && indices.length >= 3) {
            if (usePerCornerUv) {
                this.logBulkPathThrottled("skip:per-corner-uv", 120, "skip=per-corner-uv");
                return null;
            } else {
                // Reuses the writer emitMesh already resolved and resolves again only when none
                // was passed.
                BufferBuilderBulkWriter bulkWriter = preResolvedBulkWriter != null ? preResolvedBulkWriter : resolveBulkWriter(vc);
                if (bulkWriter == null) {
                    this.logBulkPathThrottled("skip:no-writer", 120, "skip=no-writer vcClass={}", vc == null ? "null" : vc.getClass().getName());
                    return null;
                }

                // Expanded snapshots already hold vertices in triangle order and are appended as
                // they are; otherwise the packed per-vertex data is de-indexed below.
                if (snapshot.expandedFromIndices()) {
                    int verticesToAppend = Math.max(0, snapshot.packedVertexCount());
                    // Zero expanded vertices counts as success and returns the skinner's own
                    // triangle counts without touching the writer.
                    if (verticesToAppend <= 0) {
                        return new EmitStats(
                            Math.max(0, snapshot.submittedTriangles()),
                            Math.max(0, snapshot.skippedNegativeIndexTriangles()),
                            Math.max(0, snapshot.skippedOutOfRangeTriangles())
                        );
                    } else {
                        // Optional GPU-to-GPU enqueue from the snapshot's buffer object; when it
                        // fails the reason is logged and the CPU byte copy below is tried.
                        if (canFlushInject && layer != null) {
                            // The layer's vertex size is used only in the log lines and is clamped
                            // to at least 1.
                            int layerStride = Math.max(1, layer.format().getVertexSize());
                            if (snapshot.gpuVboId() > 0 && snapshot.gpuStrideBytes() > 0
                                && CompatLayerGpuInjection.enqueueFromGpuVbo(
                                bulkWriter, layer, snapshot.gpuVboId(), snapshot.gpuStrideBytes(), verticesToAppend
                            )) {
                                int submittedTriangles = Math.max(0, snapshot.submittedTriangles());
                                int skippedNeg = Math.max(0, snapshot.skippedNegativeIndexTriangles());
                                int skippedRange = Math.max(0, snapshot.skippedOutOfRangeTriangles());
                                this.logBulkPathThrottled(
                                    "ok-expanded-flush-gpu-direct",
                                    240,
                                    "ok-expanded-flush-gpu-direct tris={} verts={} srcStride={} layerStride={} skippedNeg={} skippedRange={} layer='{}'",
                                    submittedTriangles,
                                    verticesToAppend,
                                    snapshot.gpuStrideBytes(),
                                    layerStride,
                                    skippedNeg,
                                    skippedRange,
                                    layer
                                );
                                return new EmitStats(submittedTriangles, skippedNeg, skippedRange);
                            }

                            if (snapshot.gpuVboId() > 0 && snapshot.gpuStrideBytes() > 0) {
                                this.logBulkPathThrottled(
                                    "skip:flush-gpu-direct-failed",
                                    120,
                                    "skip=flush-gpu-direct-failed layerStride={} gpuStride={} verts={} layer='{}'",
                                    layerStride,
                                    snapshot.gpuStrideBytes(),
                                    verticesToAppend,
                                    layer
                                );
                            }
                        }

                        ByteBuffer packed = snapshot.packedVertices();
                        int srcStride = snapshot.packedStrideBytes();
                        // Address-based copying needs a direct buffer with a positive stride.
                        if (packed == null || srcStride <= 0 || !packed.isDirect()) {
                            this.logBulkPathThrottled(
                                "skip:expanded-no-packed-fallback",
                                120,
                                "skip=expanded-no-packed-fallback hasPacked={} stride={} gpuVbo={}",
                                packed != null,
                                srcStride,
                                snapshot.gpuVboId()
                            );
                            return null;
                        }

                        // The product is formed in long so large meshes do not overflow int; e.g.
                        // 2,000,000 vertices at 1,100 bytes exceed Integer.MAX_VALUE.
                        long requiredBytes = (long) verticesToAppend * (long) srcStride;
                        if (packed.limit() < requiredBytes) {
                            this.logBulkPathThrottled(
                                "skip:short-packed-expanded",
                                120,
                                "skip=short-packed-expanded packedLimit={} required={}",
                                packed.limit(),
                                requiredBytes
                            );
                            return null;
                        }

                        // A destination vertex narrower than the source is rejected, since the
                        // copy only pads and never drops bytes.
                        int dstStride = Math.max(1, bulkWriter.fbxmoffler$vertexSizeBytes());
                        if (dstStride < srcStride) {
                            this.logBulkPathThrottled(
                                "skip:dst-stride-too-small",
                                120,
                                "skip=dst-stride-too-small srcStride={} dstStride={}",
                                srcStride,
                                dstStride
                            );
                            return null;
                        }

                        // When strides match, a duplicate view of the packed buffer is used;
                        // otherwise the bytes are copied into this mesh's scratch buffer with zero
                        // padding.
                        ByteBuffer expanded = this.preparePackedForDestinationStride(mesh, packed, verticesToAppend, srcStride, dstStride);
                        if (expanded == null) {
                            this.logBulkPathThrottled(
                                "skip:prep-expanded-failed",
                                120,
                                "skip=prep-expanded-failed srcStride={} dstStride={} verts={}",
                                srcStride,
                                dstStride,
                                verticesToAppend
                            );
                            return null;
                        }

                        // Position and limit frame exactly verticesToAppend times dstStride bytes
                        // for the writer; e.g. 300 vertices at 32 bytes give a limit of 9,600.
                        expanded.position(0);
                        expanded.limit(verticesToAppend * dstStride);
                        // A false result leaves emission to the per-vertex path, and the writer's
                        // state is logged through reflection.
                        boolean appendedExpanded = bulkWriter.fbxmoffler$appendVerticesFromBuffer(expanded, verticesToAppend, dstStride);
                        if (!appendedExpanded) {
                            this.logBulkPathThrottled(
                                "skip:append-expanded-failed",
                                120,
                                "skip=append-expanded-failed writerClass={} vertices={} srcStride={} dstStride={} state={}",
                                bulkWriter.getClass().getName(),
                                verticesToAppend,
                                srcStride,
                                dstStride,
                                describeBulkWriterState(bulkWriter)
                            );
                            return null;
                        }

                        int submittedTriangles = Math.max(0, snapshot.submittedTriangles());
                        int skippedNeg = Math.max(0, snapshot.skippedNegativeIndexTriangles());
                        int skippedRange = Math.max(0, snapshot.skippedOutOfRangeTriangles());
                        this.logBulkPathThrottled(
                            "ok-expanded",
                            240,
                            "ok-expanded writerClass={} tris={} verts={} srcStride={} dstStride={} skippedNeg={} skippedRange={}",
                            bulkWriter.getClass().getName(),
                            submittedTriangles,
                            verticesToAppend,
                            srcStride,
                            dstStride,
                            skippedNeg,
                            skippedRange
                        );
                        return new EmitStats(submittedTriangles, skippedNeg, skippedRange);
                    }
                } else {
                    // Non-expanded data holds one packed vertex per mesh vertex, addressed by
                    // index below.
                    ByteBuffer packed = snapshot.packedVertices();
                    int srcStride = snapshot.packedStrideBytes();
                    if (packed == null || srcStride <= 0 || !packed.isDirect()) {
                        this.logBulkPathThrottled(
                            "skip:invalid-packed",
                            120,
                            "skip=invalid-packed stride={} direct={} hasPacked={}",
                            srcStride,
                            packed != null && packed.isDirect(),
                            packed != null
                        );
                        return null;
                    }

                    // The packed buffer must hold vertexCount full strides before any index is
                    // dereferenced.
                    long requiredBytes = (long) vertexCount * (long) srcStride;
                    if (packed.limit() < requiredBytes) {
                        this.logBulkPathThrottled(
                            "skip:short-packed",
                            120,
                            "skip=short-packed packedLimit={} required={}",
                            packed.limit(),
                            requiredBytes
                        );
                        return null;
                    }

                    int dstStride = Math.max(1, bulkWriter.fbxmoffler$vertexSizeBytes());
                    if (dstStride < srcStride) {
                        this.logBulkPathThrottled(
                            "skip:dst-stride-too-small",
                            120,
                            "skip=dst-stride-too-small srcStride={} dstStride={}",
                            srcStride,
                            dstStride
                        );
                        return null;
                    }

                    int submittedTriangles = 0;
                    int skippedNegativeIndexTriangles = 0;
                    int skippedOutOfRangeTriangles = 0;
                    // Room for every index as a full destination vertex; e.g. 300 indices at a
                    // 36-byte stride need 10,800 bytes, and skipped triangles leave the tail
                    // unused.
                    int orderedCapacity = indices.length * dstStride;
                    // This scratch buffer belongs to the mesh and is overwritten the next time the
                    // same mesh takes a bulk route.
                    ByteBuffer ordered = this.acquireOrderedBuffer(mesh, orderedCapacity);
                    long srcBase = MemoryUtil.memAddress(packed);
                    long dstBase = MemoryUtil.memAddress(ordered);
                    int dstPos = 0;
                    // Zero bytes appended after each source vertex to reach the destination
                    // stride; e.g. source 32 and destination 36 pad 4 bytes.
                    int padBytes = dstStride - srcStride;

                    // De-index the packed vertices into triangle order, zero-padding each vertex up to the destination stride.
                    for (int tri = 0; tri + 2 < indices.length; tri += 3) {
                        int i0 = indices[tri];
                        int i1 = indices[tri + 1];
                        int i2 = indices[tri + 2];
                        if (i0 < 0 || i1 < 0 || i2 < 0) {
                            skippedNegativeIndexTriangles++;
                            continue;
                        }

                        if (i0 >= vertexCount || i1 >= vertexCount || i2 >= vertexCount) {
                            skippedOutOfRangeTriangles++;
                            continue;
                        }

                        int o0 = i0 * srcStride;
                        int o1 = i1 * srcStride;
                        int o2 = i2 * srcStride;
                        // A second check on byte offsets keeps each copy inside the packed
                        // buffer's limit even when the index check passed.
                        if (o0 + srcStride > packed.limit() || o1 + srcStride > packed.limit() || o2 + srcStride > packed.limit()) {
                            skippedOutOfRangeTriangles++;
                            continue;
                        }

                        MemoryUtil.memCopy(srcBase + o0, dstBase + dstPos, srcStride);
                        if (padBytes > 0) {
                            MemoryUtil.memSet(dstBase + dstPos + srcStride, 0, padBytes);
                        }

                        dstPos += dstStride;
                        MemoryUtil.memCopy(srcBase + o1, dstBase + dstPos, srcStride);
                        if (padBytes > 0) {
                            MemoryUtil.memSet(dstBase + dstPos + srcStride, 0, padBytes);
                        }

                        dstPos += dstStride;
                        MemoryUtil.memCopy(srcBase + o2, dstBase + dstPos, srcStride);
                        if (padBytes > 0) {
                            MemoryUtil.memSet(dstBase + dstPos + srcStride, 0, padBytes);
                        }

                        dstPos += dstStride;
                        submittedTriangles++;
                    }

                    // No surviving triangle: counts are returned without calling the writer, and
                    // the non-null result prevents the per-vertex fallback.
                    if (dstPos <= 0) {
                        this.logBulkPathThrottled("skip:empty-after-filter", 120, "skip=empty-after-filter");
                        return new EmitStats(submittedTriangles, skippedNegativeIndexTriangles, skippedOutOfRangeTriangles);
                    }

                    // Three vertices per kept triangle; e.g. 10 kept triangles at 36 bytes give
                    // dstPos 1,080 and 30 vertices.
                    int verticesToAppend = dstPos / dstStride;
                    ordered.position(0);
                    ordered.limit(dstPos);
                    boolean appended = bulkWriter.fbxmoffler$appendVerticesFromBuffer(ordered, verticesToAppend, dstStride);
                    if (!appended) {
                        this.logBulkPathThrottled(
                            "skip:append-failed",
                            120,
                            "skip=append-failed writerClass={} vertices={} srcStride={} dstStride={} state={}",
                            bulkWriter.getClass().getName(),
                            verticesToAppend,
                            srcStride,
                            dstStride,
                            describeBulkWriterState(bulkWriter)
                        );
                        return null;
                    }

                    this.logBulkPathThrottled(
                        "ok",
                        240,
                        "ok writerClass={} tris={} verts={} srcStride={} dstStride={} skippedNeg={} skippedRange={}",
                        bulkWriter.getClass().getName(),
                        submittedTriangles,
                        verticesToAppend,
                        srcStride,
                        dstStride,
                        skippedNegativeIndexTriangles,
                        skippedOutOfRangeTriangles
                    );
                    return new EmitStats(submittedTriangles, skippedNegativeIndexTriangles, skippedOutOfRangeTriangles);
                }
            }
        } else {
            this.logBulkPathThrottled("skip:no-indices", 120, "skip=no-indices");
            return null;
        }
    }

    /**
     * Shorthand that pads to the destination stride without patching any extended attribute slots.
     */
    private ByteBuffer preparePackedForDestinationStride(
        FBXMesh mesh, ByteBuffer packed, int vertexCount, int srcStride, int dstStride
    ) {
        return this.preparePackedForDestinationStride(mesh, packed, vertexCount, srcStride, dstStride, null, false);
    }

    /**
     * Returns vertexCount vertices at dstStride: a duplicate of the packed buffer when strides
     * match, else a copy in the mesh's scratch buffer with each vertex zero-padded and, when
     * requested, the mc_midTexCoord and at_tangent slots filled. Returns null for non-positive
     * sizes, a narrower destination or a short source.
     */
    private ByteBuffer preparePackedForDestinationStride(
        FBXMesh mesh, ByteBuffer packed, int vertexCount, int srcStride, int dstStride, VertexFormat dstFormat, boolean patchIrisExtendedAttribs
    ) {
        if (packed != null && vertexCount > 0 && srcStride > 0 && dstStride > 0) {
            if (dstStride < srcStride) {
                return null;
            }

            // The source must hold vertexCount full strides; the product is compared in long.
            if (packed.limit() < (long) vertexCount * (long) srcStride) {
                return null;
            }

            if (dstStride == srcStride) {
                // duplicate shares the bytes but has its own position and limit, so the caller can
                // reframe it without moving the snapshot buffer's markers.
                return packed.duplicate();
            }

            int cap = vertexCount * dstStride;
            ByteBuffer out = this.acquireOrderedBuffer(mesh, cap);
            long srcBase = MemoryUtil.memAddress(packed);
            long dstBase = MemoryUtil.memAddress(out);
            int padBytes = dstStride - srcStride;
            // Offsets are resolved only when patching is requested; otherwise both are -1 and the
            // loop only copies and pads.
            IrisOffsets irisOffsets = patchIrisExtendedAttribs ? resolveIrisOffsets(dstFormat, dstStride) : IrisOffsets.NONE;
            int dstPos = 0;

            for (int i = 0; i < vertexCount; i++) {
                long srcV = srcBase + (long) i * (long) srcStride;
                long dstV = dstBase + (long) dstPos;
                MemoryUtil.memCopy(srcV, dstV, srcStride);
                if (padBytes > 0) {
                    MemoryUtil.memSet(dstV + srcStride, 0, padBytes);
                }

                // Copy the vertex UV (bytes 16..23) into the mid-texcoord slot.
                if (irisOffsets.midTexCoordOffset >= 0
                    && irisOffsets.midTexCoordOffset + 8 <= dstStride
                    && srcStride >= 24) {
                    float u = MemoryUtil.memGetFloat(dstV + 16L);
                    float v = MemoryUtil.memGetFloat(dstV + 20L);
                    MemoryUtil.memPutFloat(dstV + irisOffsets.midTexCoordOffset, u);
                    MemoryUtil.memPutFloat(dstV + irisOffsets.midTexCoordOffset + 4L, v);
                }

                // Writes the four floats 1, 0, 0, 1 into the tangent slot when all 16 bytes fit
                // inside the stride.
                if (irisOffsets.tangentOffset >= 0 && irisOffsets.tangentOffset + 16 <= dstStride) {
                    MemoryUtil.memPutFloat(dstV + irisOffsets.tangentOffset, 1.0F);
                    MemoryUtil.memPutFloat(dstV + irisOffsets.tangentOffset + 4L, 0.0F);
                    MemoryUtil.memPutFloat(dstV + irisOffsets.tangentOffset + 8L, 0.0F);
                    MemoryUtil.memPutFloat(dstV + irisOffsets.tangentOffset + 12L, 1.0F);
                }

                dstPos += dstStride;
            }

            out.position(0);
            out.limit(cap);
            return out;
        }

        return null;
    }

    /**
     * Matches element names case-insensitively by substring and takes their offsets; an exception
     * while reading elements is swallowed and leaves the fallbacks to decide. E.g. a 52-byte
     * vertex with no matching names gets offsets 36 and 44, a 40-byte vertex only 36.
     */
    private static IrisOffsets resolveIrisOffsets(VertexFormat format, int vertexSize) {
        if (format == null) {
            return IrisOffsets.NONE;
        } else {
            int midTex = -1;
            int tangent = -1;

            try {
                List<VertexFormatElement> elements = format.getElements();
                for (VertexFormatElement element : elements) {
                    String lower = element.name().toLowerCase(Locale.ROOT);
                    if (lower.contains("mc_midtexcoord")) {
                        midTex = element.offset();
                    } else if (lower.contains("at_tangent")) {
                        tangent = element.offset();
                    }
                }
            } catch (Throwable ignored) {
            }

            // Fall back to fixed offsets when the format does not name the extended attributes.
            if (midTex < 0 && vertexSize > 36) {
                midTex = 36;
            }

            if (tangent < 0 && vertexSize > 44) {
                tangent = 44;
            }

            return new IrisOffsets(midTex, tangent);
        }
    }

    /**
     * Returns a direct buffer of at least minBytes with position 0 and limit at full capacity.
     * Per-mesh buffers only grow: a request for 4,000 bytes after one for 10,000 reuses the
     * 10,000-byte buffer. A null mesh gets a fresh uncached buffer, and zero or negative sizes
     * still yield 1 byte.
     */
    private ByteBuffer acquireOrderedBuffer(FBXMesh mesh, int minBytes) {
        if (mesh == null) {
            ByteBuffer out = BufferUtils.createByteBuffer(Math.max(1, minBytes));
            out.clear();
            out.limit(out.capacity());
            return out;
        } else {
            ByteBuffer cached = this.bulkOrderedByMesh.get(mesh);
            if (cached == null || cached.capacity() < minBytes) {
                cached = BufferUtils.createByteBuffer(Math.max(1, minBytes));
                this.bulkOrderedByMesh.put(mesh, cached);
            }

            cached.clear();
            cached.limit(cached.capacity());
            return cached;
        }
    }

    /**
     * Logs at info level when this key has not printed within the last minCallGap render calls;
     * e.g. with a gap of 120, a key printed at call 5 can print again from call 125. The call
     * number is clamped to at least 1.
     */
    private void logBulkPathThrottled(String key, int minCallGap, String message, Object... args) {
        int call = Math.max(1, this.renderCallCounter.get());
        Integer prev = this.bulkPathLastLogCall.get(key);
        if (prev != null && call - prev < Math.max(1, minCallGap)) {
            return;
        }

        this.bulkPathLastLogCall.put(key, call);
        FBXMoffler.LOGGER.info("[FBXMoffler][CompatRender][bulk] " + message, args);
    }

    /**
     * Finds a BufferBuilderBulkWriter behind a consumer: the consumer itself, or one reached
     * through its fields by reflection.
     */
    private static BufferBuilderBulkWriter resolveBulkWriter(VertexConsumer vc) {
        if (vc == null) {
            return null;
        }

        if (vc instanceof BufferBuilderBulkWriter direct) {
            return direct;
        }

        return resolveBulkWriterRecursive(vc, new HashSet<>(), 0);
    }

    /**
     * Depth-limited walk (the consumer is depth 0, nodes beyond depth 6 are not examined) that
     * tries in order: the node itself, a field named delegate, fields named first and second, a
     * one-element delegates array, then every non-primitive field. The visited set stops cycles,
     * and a node already seen on any branch yields null.
     */
    private static BufferBuilderBulkWriter resolveBulkWriterRecursive(Object node, Set<Object> visited, int depth) {
        if (node != null && depth <= 6) {
            if (!visited.add(node)) {
                return null;
            }

            if (node instanceof BufferBuilderBulkWriter direct) {
                return direct;
            }

            BufferBuilderBulkWriter byDelegate = resolveFromField(node, "delegate", visited, depth);
            if (byDelegate != null) {
                return byDelegate;
            }

            BufferBuilderBulkWriter first = resolveFromField(node, "first", visited, depth);
            BufferBuilderBulkWriter second = resolveFromField(node, "second", visited, depth);
            // first and second are taken when exactly one yields a writer or both yield the same
            // object; two different writers are not returned, and since both nodes are now visited
            // the later generic field search cannot pick either.
            if (first != null && second != null && first == second) {
                return first;
            }

            if (first != null && second == null) {
                return first;
            }

            if (second != null && first == null) {
                return second;
            }

            Object delegates = reflectField(node, "delegates");
            // Only a one-element delegates array is followed; longer arrays would be ambiguous and
            // fall to the generic field search.
            if (delegates instanceof Object[] arr && arr.length == 1) {
                return resolveBulkWriterRecursive(arr[0], visited, depth + 1);
            }

            BufferBuilderBulkWriter generic = resolveFromAnyObjectField(node, visited, depth);
            if (generic != null) {
                return generic;
            }

            return null;
        } else {
            return null;
        }
    }

    private static BufferBuilderBulkWriter resolveFromField(Object node, String fieldName, Set<Object> visited, int depth) {
        Object value = reflectField(node, fieldName);
        if (value == null) {
            return null;
        }

        return resolveBulkWriterRecursive(value, visited, depth + 1);
    }

    /**
     * Looks up a declared field by name from the runtime class upward through superclasses and
     * makes it accessible; any failure other than a missing field, such as a module access denial,
     * ends the search with null, as does no match.
     */
    private static Object reflectField(Object obj, String name) {
        Class<?> type = obj.getClass();

        while (type != null) {
            try {
                Field f = type.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(obj);
            } catch (NoSuchFieldException ignored) {
                type = type.getSuperclass();
            } catch (Throwable ignored) {
                return null;
            }
        }

        return null;
    }

    /**
     * Tries every non-primitive field other than a self-reference declared on the class and its
     * superclasses, in the order getDeclaredFields returns them, and returns the first writer
     * found; per-field errors are ignored.
     */
    private static BufferBuilderBulkWriter resolveFromAnyObjectField(Object node, Set<Object> visited, int depth) {
        for (Class<?> type = node.getClass(); type != null; type = type.getSuperclass()) {
            Field[] fields = type.getDeclaredFields();

            for (Field field : fields) {
                try {
                    if (field.getType().isPrimitive()) {
                        continue;
                    }

                    field.setAccessible(true);
                    Object value = field.get(node);
                    if (value == null || value == node) {
                        continue;
                    }

                    BufferBuilderBulkWriter found = resolveBulkWriterRecursive(value, visited, depth + 1);
                    if (found != null) {
                        return found;
                    }
                } catch (Throwable ignored) {
                }
            }
        }

        return null;
    }

    /**
     * Diagnostic string built from writer fields read by name; any field that cannot be found
     * prints as null.
     */
    private static String describeBulkWriterState(BufferBuilderBulkWriter writer) {
        if (writer == null) {
            return "writer=null";
        } else {
            StringBuilder sb = new StringBuilder(96);
            Object obj = writer;
            sb.append("building=").append(reflectField(obj, "building"));
            sb.append(",drawMode=").append(reflectField(obj, "drawMode"));
            sb.append(",vertexSizeByte=").append(reflectField(obj, "vertexSizeByte"));
            sb.append(",currentMask=").append(reflectField(obj, "currentMask"));
            Object format = reflectField(obj, "format");
            sb.append(",format=").append(format == null ? "null" : format.toString());
            return sb.toString();
        }
    }

    /**
     * Cache lookup followed by putIfAbsent: when two threads create the same key, both return the
     * first stored layer and the other one is discarded.
     */
    private RenderType layerFor(String layerKey, Identifier textureId) {
        RenderType cached = this.layerByKey.get(layerKey);
        if (cached != null) {
            if (FBXMoffler.LOGGER.isDebugEnabled()) {
                FBXMoffler.LOGGER
                    .debug("[FBXMoffler][CompatRender] render layer cache HIT key='{}' texture='{}'", layerKey, textureId);
            }

            return cached;
        } else {
            RenderType created = createCompatEntityLayer(textureId);
            RenderType existing = this.layerByKey.putIfAbsent(layerKey, created);
            if (existing != null) {
                if (FBXMoffler.LOGGER.isDebugEnabled()) {
                    FBXMoffler.LOGGER
                        .debug("[FBXMoffler][CompatRender] render layer race reuse key='{}' texture='{}'", layerKey, textureId);
                }

                return existing;
            } else {
                FBXMoffler.LOGGER
                    .info("[FBXMoffler][CompatRender] render layer cache MISS -> created key='{}' texture='{}'", layerKey, textureId);
                return created;
            }
        }
    }

    /**
     * Every layer is the vanilla entity cutout type bound to the given texture.
     */
    private RenderType createCompatEntityLayer(Identifier textureId) {
        if (FBXMoffler.LOGGER.isDebugEnabled()) {
            FBXMoffler.LOGGER.debug("[FBXMoffler][CompatRender] creating TRIANGLES compat layer for texture '{}'", textureId);
        }

        return RenderTypes.entityCutout(textureId);
    }

    /**
     * When a shader pack is active, dumps the bound GL program's active attributes every
     * (ACTIVE_ATTRIB_LOG_EVERY_N + 10) render calls, e.g. every 10th call at the default of 0; it
     * queries GL directly, so it needs the GL context current on the calling thread.
     */
    private void maybeLogActiveAttribsForIrisCompat() {
        if (ShaderpackCompatDetector.isShaderPackActive()) {
            int callIndex = this.renderCallCounter.get();
            int interval = Math.max(1, ACTIVE_ATTRIB_LOG_EVERY_N + 10);
            if (callIndex > 0 && callIndex % interval == 0) {
                if (this.lastAttribLogRenderCall == callIndex) {
                    return;
                }

                this.lastAttribLogRenderCall = callIndex;
                int program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
                // A current-program value of 0 means no program is bound, so there is nothing to
                // list.
                if (program <= 0) {
                    return;
                }

                this.logActiveAttribs(program);
            }
        }
    }

    /**
     * Gives mc_midTexCoord the constant value (0.5, 0.5) for the bound program by disabling its
     * array and supplying a fixed attribute value.
     */
    private void applyCompatAttribDefaultsForCurrentProgram() {
        int program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        if (program <= 0) {
            return;
        }

        setVec2AttribConstant(program, "mc_midTexCoord", 0.5F, 0.5F);
    }

    private static void setVec2AttribConstant(int program, String attribName, float x, float y) {
        int location = GL20.glGetAttribLocation(program, attribName);
        // A location of -1 means the program has no such active attribute, and nothing is changed.
        if (location >= 0) {
            GL20.glDisableVertexAttribArray(location);
            GL20.glVertexAttrib2f(location, x, y);
        }
    }

    /**
     * Queries the attribute count, then each attribute's name, size, type and location; any
     * failure is logged as a warning and ends the listing.
     */
    private void logActiveAttribs(int program) {
        try {
            int attribCount = GL20.glGetProgrami(program, GL20.GL_ACTIVE_ATTRIBUTES);
            FBXMoffler.LOGGER.info("[FBXMoffler][CompatRender] active attribs for program {} (count={})", program, attribCount);

            for (int i = 0; i < attribCount; i++) {
                // A fresh stack frame per attribute releases the two small int buffers at the end
                // of each iteration.
                try (MemoryStack stack = MemoryStack.stackPush()) {
                    IntBuffer size = stack.mallocInt(1);
                    IntBuffer type = stack.mallocInt(1);
                    String name = GL20.glGetActiveAttrib(program, i, size, type);
                    int location = GL20.glGetAttribLocation(program, name);
                    FBXMoffler.LOGGER
                        .info(
                            "[FBXMoffler][CompatRender] attrib#{} location={} size={} type={} name='{}'",
                            i,
                            location,
                            size.get(0),
                            type.get(0),
                            name
                        );
                }
            }
        } catch (Throwable t) {
            FBXMoffler.LOGGER.warn("[FBXMoffler][CompatRender] logActiveAttribs failed for program {}: {}", program, t.getMessage());
        }
    }

    /**
     * Writes one vertex: position and normal from the skinner output when it covers this vertex,
     * otherwise from the mesh arrays with CPU skinning, then normal normalization, UV tilt,
     * optional texel snapping and one addVertex chain. Indices outside 0..vertexCount-1 write
     * nothing; missing or non-finite array entries fall back to 0, except the normal's y which
     * falls back to 1.
     */
    private static void emitVertex(
        VertexConsumer vc,
        Pose entry,
        int index,
        int uvLookupIndex,
        int vertexCount,
        float[] vertices,
        float[] normals,
        float[] uvs,
        int[] boneIds,
        float[] boneWeights,
        Matrix4f[] skinMatrices,
        int light,
        int overlay,
        int color,
        TextureRef textureRef,
        float[] skinnedPositions,
        float[] skinnedNormals
    ) {
        if (index < 0 || index >= vertexCount) {
            return;
        }

        // Three floats per position and normal, two per UV (addressed by uvLookupIndex), four bone
        // slots per vertex; e.g. vertex 5 reads position floats 15..17 and bone slots 20..23.
        int v3 = index * 3;
        int v2 = uvLookupIndex * 2;
        int v4 = index * 4;
        float px;
        float py;
        float pz;
        float nx;
        float ny;
        float nz;
        // Skinner output is used only when both arrays cover this vertex; otherwise the mesh rest
        // data is read.
        if (skinnedPositions != null && skinnedNormals != null && v3 + 2 < skinnedPositions.length && v3 + 2 < skinnedNormals.length) {
            px = skinnedPositions[v3];
            py = skinnedPositions[v3 + 1];
            pz = skinnedPositions[v3 + 2];
            nx = skinnedNormals[v3];
            ny = skinnedNormals[v3 + 1];
            nz = skinnedNormals[v3 + 2];
        } else {
            px = safeFloat(vertices, v3, 0.0F);
            py = safeFloat(vertices, v3 + 1, 0.0F);
            pz = safeFloat(vertices, v3 + 2, 0.0F);
            nx = safeFloat(normals, v3, 0.0F);
            ny = safeFloat(normals, v3 + 1, 1.0F);
            nz = safeFloat(normals, v3 + 2, 0.0F);
        }

        // CPU linear blend skinning over up to four bone influences.
        if (skinnedPositions == null && skinnedNormals == null && skinMatrices != null && skinMatrices.length > 0 && boneIds != null && boneWeights != null) {
            float sx = 0.0F;
            float sy = 0.0F;
            float sz = 0.0F;
            float snx = 0.0F;
            float sny = 0.0F;
            float snz = 0.0F;
            float total = 0.0F;

            for (int b = 0; b < 4; b++) {
                int bi = v4 + b;
                if (bi < 0 || bi >= boneIds.length || bi >= boneWeights.length) {
                    continue;
                }

                float w = boneWeights[bi];
                // Zero, negative, NaN or infinite weights are ignored; a bone id outside the
                // matrix array falls back to matrix 0.
                if (Float.isFinite(w) && !(w <= 0.0F)) {
                    int boneIndex = boneIds[bi];
                    if (boneIndex < 0 || boneIndex >= skinMatrices.length) {
                        boneIndex = 0;
                    }

                    Matrix4f m = skinMatrices[boneIndex];
                    if (m != null) {
                        // Uses JOML's column-row accessors, so m30..m32 add the translation to
                        // positions and are left out for normals.
                        float tx = m.m00() * px + m.m10() * py + m.m20() * pz + m.m30();
                        float ty = m.m01() * px + m.m11() * py + m.m21() * pz + m.m31();
                        float tz = m.m02() * px + m.m12() * py + m.m22() * pz + m.m32();
                        float tnx = m.m00() * nx + m.m10() * ny + m.m20() * nz;
                        float tny = m.m01() * nx + m.m11() * ny + m.m21() * nz;
                        float tnz = m.m02() * nx + m.m12() * ny + m.m22() * nz;
                        sx += tx * w;
                        sy += ty * w;
                        sz += tz * w;
                        snx += tnx * w;
                        sny += tny * w;
                        snz += tnz * w;
                        total += w;
                    }
                }
            }

            // Dividing by the weight total renormalizes; e.g. weights 0.6 and 0.2 total 0.8 and
            // each contribution is scaled by 1.25. A total at or below EPS keeps the rest pose.
            if (total > EPS) {
                float inv = 1.0F / total;
                px = sx * inv;
                py = sy * inv;
                pz = sz * inv;
                nx = snx * inv;
                ny = sny * inv;
                nz = snz * inv;
            }
        }

        // A degenerate normal (squared length at most EPS) is replaced by straight up, (0, 1, 0).
        float nLen2 = nx * nx + ny * ny + nz * nz;
        if (nLen2 > EPS) {
            float inv = (float) (1.0 / Math.sqrt(nLen2));
            nx *= inv;
            ny *= inv;
            nz *= inv;
        } else {
            nx = 0.0F;
            ny = 1.0F;
            nz = 0.0F;
        }

        float u = safeFloat(uvs, v2, 0.0F);
        float v = safeFloat(uvs, v2 + 1, 0.0F);
        float uvTiltDeg = uv_tilting;
        // Rotates the UV around the center of its integer tile; e.g. u 0.75, v 0.5 at 90 degrees:
        // center (0.5, 0.5), du 0.25, dv 0, giving about u 0.5, v 0.75.
        if (Float.isFinite(uvTiltDeg) && Math.abs(uvTiltDeg) > EPS) {
            float angleRad = (float) Math.toRadians(uvTiltDeg);
            float sin = (float) Math.sin(angleRad);
            float cos = (float) Math.cos(angleRad);
            float centerU = (float) Math.floor(u) + 0.5F;
            float centerV = (float) Math.floor(v) + 0.5F;
            float du = u - centerU;
            float dv = v - centerV;
            float rotatedU = centerU + (du * cos - dv * sin);
            float rotatedV = centerV + (du * sin + dv * cos);
            if (Float.isFinite(rotatedU)) {
                u = rotatedU;
            }

            if (Float.isFinite(rotatedV)) {
                v = rotatedV;
            }
        }

        if (ENABLE_UV_TEXEL_SNAPPING && textureRef != null && textureRef.width() > 0 && textureRef.height() > 0) {
            u = snapUvToNearestTexelCenter(u, textureRef.width());
            v = snapUvToNearestTexelCenter(v, textureRef.height());
        }

        // Gray color with full alpha; the pose entry passed to addVertex and setNormal applies the
        // submitted transform to position and normal.
        vc.addVertex(entry, px, py, pz).setColor(color, color, color, 255).setUv(u, v).setOverlay(overlay).setLight(light).setNormal(entry, nx, ny, nz);
    }

    // Emits a degenerate, fully transparent triangle.
    private static void emitDummyTriangle(VertexConsumer vc, Pose entry, int light, int overlay) {
        // All three corners sit at the origin with zero color and alpha, so the triangle has no
        // area.
        for (int i = 0; i < 3; i++) {
            vc.addVertex(entry, 0.0F, 0.0F, 0.0F).setColor(0, 0, 0, 0).setUv(0.0F, 0.0F).setOverlay(overlay).setLight(light).setNormal(entry, 0.0F, 1.0F, 0.0F);
        }
    }

    /**
     * Same math as emitVertex, but UVs are always looked up by vertex index and arrays are read
     * directly rather than through safeFloat, so the mesh arrays must cover each index: 3 floats
     * per vertex for positions and normals, 2 for UVs, and 4 bone slots whenever CPU skinning
     * runs.
     */
    private static void emitVertexGLCompat(
        VertexConsumer vc,
        Pose entry,
        int index,
        int vertexCount,
        float[] vertices,
        float[] normals,
        float[] uvs,
        int[] boneIds,
        float[] boneWeights,
        Matrix4f[] skinMatrices,
        int light,
        int overlay,
        int color,
        TextureRef textureRef,
        float[] skinnedPositions,
        float[] skinnedNormals
    ) {
        if (index >= 0 && index < vertexCount) {
            int v3 = index * 3;
            int v2 = index * 2;
            int v4 = index * 4;
            float px;
            float py;
            float pz;
            float nx;
            float ny;
            float nz;
            if (skinnedPositions != null && skinnedNormals != null && v3 + 2 < skinnedPositions.length && v3 + 2 < skinnedNormals.length) {
                px = skinnedPositions[v3];
                py = skinnedPositions[v3 + 1];
                pz = skinnedPositions[v3 + 2];
                nx = skinnedNormals[v3];
                ny = skinnedNormals[v3 + 1];
                nz = skinnedNormals[v3 + 2];
            } else {
                px = vertices[v3];
                py = vertices[v3 + 1];
                pz = vertices[v3 + 2];
                nx = normals[v3];
                ny = normals[v3 + 1];
                nz = normals[v3 + 2];
            }

            if (skinnedPositions == null && skinnedNormals == null && skinMatrices != null && skinMatrices.length > 0 && boneIds != null && boneWeights != null) {
                float sx = 0.0F;
                float sy = 0.0F;
                float sz = 0.0F;
                float snx = 0.0F;
                float sny = 0.0F;
                float snz = 0.0F;
                float total = 0.0F;

                for (int b = 0; b < 4; b++) {
                    int bi = v4 + b;
                    float w = boneWeights[bi];
                    if (Float.isFinite(w) && !(w <= 0.0F)) {
                        int boneIndex = boneIds[bi];
                        if (boneIndex < 0 || boneIndex >= skinMatrices.length) {
                            boneIndex = 0;
                        }

                        Matrix4f m = skinMatrices[boneIndex];
                        if (m != null) {
                            float tx = m.m00() * px + m.m10() * py + m.m20() * pz + m.m30();
                            float ty = m.m01() * px + m.m11() * py + m.m21() * pz + m.m31();
                            float tz = m.m02() * px + m.m12() * py + m.m22() * pz + m.m32();
                            float tnx = m.m00() * nx + m.m10() * ny + m.m20() * nz;
                            float tny = m.m01() * nx + m.m11() * ny + m.m21() * nz;
                            float tnz = m.m02() * nx + m.m12() * ny + m.m22() * nz;
                            sx += tx * w;
                            sy += ty * w;
                            sz += tz * w;
                            snx += tnx * w;
                            sny += tny * w;
                            snz += tnz * w;
                            total += w;
                        }
                    }
                }

                if (total > EPS) {
                    float inv = 1.0F / total;
                    px = sx * inv;
                    py = sy * inv;
                    pz = sz * inv;
                    nx = snx * inv;
                    ny = sny * inv;
                    nz = snz * inv;
                }
            }

            float nLen2 = nx * nx + ny * ny + nz * nz;
            if (nLen2 > EPS) {
                float inv = (float) (1.0 / Math.sqrt(nLen2));
                nx *= inv;
                ny *= inv;
                nz *= inv;
            } else {
                nx = 0.0F;
                ny = 1.0F;
                nz = 0.0F;
            }

            float u = uvs[v2];
            float v = uvs[v2 + 1];
            float uvTiltDeg = uv_tilting;
            if (Float.isFinite(uvTiltDeg) && Math.abs(uvTiltDeg) > EPS) {
                float angleRad = (float) Math.toRadians(uvTiltDeg);
                float sin = (float) Math.sin(angleRad);
                float cos = (float) Math.cos(angleRad);
                float centerU = (float) Math.floor(u) + 0.5F;
                float centerV = (float) Math.floor(v) + 0.5F;
                float du = u - centerU;
                float dv = v - centerV;
                float rotatedU = centerU + (du * cos - dv * sin);
                float rotatedV = centerV + (du * sin + dv * cos);
                if (Float.isFinite(rotatedU)) {
                    u = rotatedU;
                }

                if (Float.isFinite(rotatedV)) {
                    v = rotatedV;
                }
            }

            if (ENABLE_UV_TEXEL_SNAPPING && textureRef != null && textureRef.width() > 0 && textureRef.height() > 0) {
                u = snapUvToNearestTexelCenter(u, textureRef.width());
                v = snapUvToNearestTexelCenter(v, textureRef.height());
            }

            vc.addVertex(entry, px, py, pz).setColor(color, color, color, 255).setUv(u, v).setOverlay(overlay).setLight(light).setNormal(entry, nx, ny, nz);
        }
    }

    /**
     * Keeps the integer tile and moves the fractional part to the center of its texel; e.g. uv
     * 1.30 with size 16: base 1, local 0.30, texel floor(4.8) = 4, result 1 + 4.5/16 = 1.28125.
     * The clamp keeps the texel within 0..size-1, and non-finite input is returned unchanged.
     */
    private static float snapUvToNearestTexelCenter(float uv, int texSize) {
        if (!Float.isFinite(uv) || texSize <= 0) {
            return uv;
        }

        float base = (float) Math.floor(uv);
        float local = uv - base;
        int texel = Math.max(0, Math.min(texSize - 1, (int) Math.floor(local * texSize)));
        return base + (texel + 0.5F) / texSize;
    }

    /**
     * Two-level cache: per material key first, then per file path, so one file shared by several
     * materials or configs is decoded once. A material without a resolvable file gets the vanilla
     * missing texture at 16 by 16, and that result is cached too, so its warning prints once per
     * key until cleanup.
     */
    private TextureRef resolveTexture(String cacheKey, String cfgKey, int materialIndex, ModelPresetConfig config, Path presetFolder, Map<Integer, List<String>> mmdMaterialCandidates) {
        String materialKey = cacheKey + "|" + cfgKey + "|" + materialIndex;
        TextureRef cached = this.materialCache.get(materialKey);
        if (cached != null) {
            if (FBXMoffler.LOGGER.isDebugEnabled()) {
                FBXMoffler.LOGGER
                    .debug(
                        "[FBXMoffler][CompatRender] texture cache HIT materialKey='{}' tex='{}' textured={}",
                        materialKey,
                        cached.id(),
                        cached.textured()
                    );
            }

            return cached;
        } else {
            Path texturePath = resolveTexturePath(materialIndex, config, presetFolder, mmdMaterialCandidates);
            TextureRef resolved;
            if (texturePath == null) {
                Identifier fallback = Identifier.fromNamespaceAndPath("minecraft", "missingno");
                FBXMoffler.LOGGER
                    .warn(
                        "[FBXMoffler][CompatRender] texture resolve MISS for materialIndex={} model='{}' -> using fallback '{}'",
                        materialIndex,
                        config == null ? "" : safe(config.modelFile),
                        fallback
                    );
                resolved = new TextureRef(fallback, true, 16, 16);
            } else {
                // The absolute normalized path is the key, so relative and absolute spellings of
                // one file share an entry.
                String normalized = texturePath.toAbsolutePath().normalize().toString();
                TextureRef pathTex = this.textureByPath.get(normalized);
                if (pathTex != null) {
                    if (FBXMoffler.LOGGER.isDebugEnabled()) {
                        FBXMoffler.LOGGER
                            .debug(
                                "[FBXMoffler][CompatRender] texture path cache HIT path='{}' id='{}' ({}x{})",
                                normalized,
                                pathTex.id(),
                                pathTex.width(),
                                pathTex.height()
                            );
                    }
                } else {
                    pathTex = this.loadTexture(texturePath);
                    // If another thread stored this path first, its texture is kept; the one just
                    // loaded stays registered and owned and is released only by cleanup.
                    TextureRef existing = this.textureByPath.putIfAbsent(normalized, pathTex);
                    if (existing != null) {
                        pathTex = existing;
                    }

                    FBXMoffler.LOGGER
                        .info(
                            "[FBXMoffler][CompatRender] texture path cache MISS path='{}' -> id='{}' ({}x{})",
                            normalized,
                            pathTex.id(),
                            pathTex.width(),
                            pathTex.height()
                        );
                }

                resolved = pathTex;
            }

            TextureRef existing = this.materialCache.putIfAbsent(materialKey, resolved);
            return existing != null ? existing : resolved;
        }
    }

    /**
     * Reads the file, decodes it, wraps it in a DynamicTexture and registers it under
     * fbxmoffler:runtime/ plus the counter in base 36; e.g. counter 36 gives runtime/10. Any
     * exception yields the missing texture instead.
     */
    private TextureRef loadTexture(Path texturePath) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) {
            FBXMoffler.LOGGER
                .warn("[FBXMoffler][CompatRender] cannot load texture '{}': Minecraft is null. Using missing texture.", texturePath);
            return new TextureRef(Identifier.fromNamespaceAndPath("minecraft", "missingno"), true, 16, 16);
        } else {
            try {
                if (FBXMoffler.LOGGER.isDebugEnabled()) {
                    FBXMoffler.LOGGER.debug("[FBXMoffler][CompatRender] loading runtime texture from '{}'", texturePath);
                }

                byte[] bytes = Files.readAllBytes(texturePath);
                NativeImage img = decodeNativeImage(bytes, texturePath);
                DynamicTexture tex = new DynamicTexture(() -> "fbxmoffler-runtime", img);
                Identifier id = Identifier.fromNamespaceAndPath("fbxmoffler", "runtime/" + Integer.toUnsignedString(this.textureCounter.getAndIncrement(), 36));
                // GL unpack state is reset only off Vulkan, immediately before the texture manager
                // takes the image.
                if (!GraphicsBackendDetector.isVulkan()) {
                    normalizeUnpackState();
                }

                mc.getTextureManager().register(id, tex);
                // Tracked so cleanup releases it.
                this.ownedTextures.add(id);
                FBXMoffler.LOGGER
                    .info(
                        "[FBXMoffler][CompatRender] runtime texture loaded '{}' -> '{}' ({}x{}, bytes={})",
                        texturePath.getFileName(),
                        id,
                        img.getWidth(),
                        img.getHeight(),
                        bytes.length
                    );
                return new TextureRef(id, true, img.getWidth(), img.getHeight());
            } catch (Exception e) {
                FBXMoffler.LOGGER.warn("[FBXMoffler] Failed to load runtime texture {}: {}", texturePath, e.getMessage());
                return new TextureRef(Identifier.fromNamespaceAndPath("minecraft", "missingno"), true, 16, 16);
            }
        }
    }

    /**
     * Tries NativeImage first; on any exception retries with STB, and only if that also yields
     * nothing throws an IOException chaining the first failure.
     */
    private static NativeImage decodeNativeImage(byte[] bytes, Path texturePath) throws IOException {
        try {
            return NativeImage.read(bytes);
        } catch (Exception nativeDecodeFailure) {
            NativeImage stbDecoded = decodeNativeImageWithStb(bytes);
            if (stbDecoded != null) {
                FBXMoffler.LOGGER
                    .info(
                        "[FBXMoffler][CompatRender] NativeImage decode failed for '{}': {}. STB fallback succeeded.",
                        texturePath.getFileName(),
                        nativeDecodeFailure.getMessage()
                    );
                return stbDecoded;
            } else {
                throw new IOException("Failed to decode texture '" + texturePath.getFileName() + "' (NativeImage and STB fallback).", nativeDecodeFailure);
            }
        }
    }

    /**
     * Decodes with STB from a direct copy of the file bytes and copies the pixels into a new
     * NativeImage. Returns null for empty input, an STB failure, non-positive dimensions or any
     * exception; after a successful STB load its memory is freed on every path, and the
     * NativeImage is closed if copying throws.
     */
    private static NativeImage decodeNativeImageWithStb(byte[] bytes) {
        if (bytes != null && bytes.length != 0) {
            try {
                ByteBuffer fileBuf = BufferUtils.createByteBuffer(bytes.length);
                fileBuf.put(bytes).flip();
                NativeImage image;

                try (MemoryStack stack = MemoryStack.stackPush()) {
                    IntBuffer w = stack.mallocInt(1);
                    IntBuffer h = stack.mallocInt(1);
                    IntBuffer c = stack.mallocInt(1);
                    // Requesting 4 components makes STB return 4 bytes per pixel whatever the
                    // file's own channel count c, so each row is width * 4 bytes.
                    ByteBuffer rgba = STBImage.stbi_load_from_memory(fileBuf, w, h, c, 4);
                    if (rgba == null) {
                        return null;
                    }

                    int width = w.get(0);
                    int height = h.get(0);
                    if (width <= 0 || height <= 0) {
                        STBImage.stbi_image_free(rgba);
                        return null;
                    }

                    NativeImage out = new NativeImage(width, height, false);

                    try {
                        try {
                            int stride = width * 4;

                            // Repack STB's RGBA bytes into ARGB pixels.
                            for (int y = 0; y < height; y++) {
                                int row = y * stride;

                                for (int x = 0; x < width; x++) {
                                    int p = row + (x * 4);
                                    int r = rgba.get(p) & 255;
                                    int g = rgba.get(p + 1) & 255;
                                    int b = rgba.get(p + 2) & 255;
                                    int a = rgba.get(p + 3) & 255;
                                    out.setPixel(x, y, a << 24 | r << 16 | g << 8 | b);
                                }
                            }
                        } catch (Throwable t) {
                            out.close();
                            throw t;
                        }

                        image = out;
                    } finally {
                        STBImage.stbi_image_free(rgba);
                    }
                }

                return image;
            } catch (Exception ignored) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * For GLB models the order is: override for this material, then the first embedded_ image in
     * the folder. Otherwise: override, configured textureFile, MMD candidates for this material,
     * then the first image in the folder. Each step checks the file exists; a missing override or
     * textureFile is warned about and the next step tried. Null when textures are disabled or the
     * folder or config is absent.
     */
    private static Path resolveTexturePath(int matIdx, ModelPresetConfig config, Path presetFolder, Map<Integer, List<String>> mmdMaterialCandidates) {
        if (presetFolder != null && config != null) {
            if (!shouldUseTextures(config)) {
                if (FBXMoffler.LOGGER.isDebugEnabled()) {
                    FBXMoffler.LOGGER
                        .debug(
                            "[FBXMoffler][CompatRender] resolveTexturePath skipped: textures disabled for modelFile='{}'",
                            safe(config.modelFile)
                        );
                }

                return null;
            } else {
                boolean glbModel = isGlbModel(config);
                if (FBXMoffler.LOGGER.isDebugEnabled()) {
                    FBXMoffler.LOGGER
                        .debug(
                            "[FBXMoffler][CompatRender] resolveTexturePath matIdx={} glb={} modelFile='{}' textureFile='{}' folder='{}'",
                            matIdx,
                            glbModel,
                            safe(config.modelFile),
                            safe(config.textureFile),
                            presetFolder.toAbsolutePath().normalize()
                        );
                }

                if (glbModel) {
                    if (config.textureOverrides != null) {
                        // Overrides are keyed by the material index as a decimal string, e.g. "0"
                        // or "3".
                        String mapped = config.textureOverrides.get(String.valueOf(matIdx));
                        if (mapped != null && !mapped.isBlank()) {
                            Path p = presetFolder.resolve(mapped);
                            if (Files.exists(p)) {
                                if (FBXMoffler.LOGGER.isDebugEnabled()) {
                                    FBXMoffler.LOGGER
                                        .debug("[FBXMoffler][CompatRender] resolveTexturePath GLB override hit matIdx={} path='{}'", matIdx, p);
                                }

                                return p;
                            }

                            FBXMoffler.LOGGER
                                .warn(
                                    "[FBXMoffler][CompatRender] resolveTexturePath GLB override missing matIdx={} mapped='{}' path='{}'",
                                    matIdx,
                                    mapped,
                                    p
                                );
                        }
                    }

                    // GLB models skip textureFile and MMD candidates and go straight to the
                    // embedded-image scan.
                    Path embedded = scanFolderForEmbeddedTexture(presetFolder);
                    if (embedded != null) {
                        if (FBXMoffler.LOGGER.isDebugEnabled()) {
                            FBXMoffler.LOGGER
                                .debug("[FBXMoffler][CompatRender] resolveTexturePath GLB embedded fallback hit matIdx={} path='{}'", matIdx, embedded);
                        }
                    } else {
                        FBXMoffler.LOGGER
                            .warn(
                                "[FBXMoffler][CompatRender] resolveTexturePath GLB embedded fallback miss matIdx={} folder='{}'",
                                matIdx,
                                presetFolder
                            );
                    }

                    return embedded;
                } else {
                    if (config.textureOverrides != null) {
                        String mapped = config.textureOverrides.get(String.valueOf(matIdx));
                        if (mapped != null && !mapped.isBlank()) {
                            Path p = presetFolder.resolve(mapped);
                            if (Files.exists(p)) {
                                if (FBXMoffler.LOGGER.isDebugEnabled()) {
                                    FBXMoffler.LOGGER.debug("[FBXMoffler][CompatRender] resolveTexturePath override hit matIdx={} path='{}'", matIdx, p);
                                }

                                return p;
                            }

                            FBXMoffler.LOGGER
                                .warn(
                                    "[FBXMoffler][CompatRender] resolveTexturePath override missing matIdx={} mapped='{}' path='{}'",
                                    matIdx,
                                    mapped,
                                    p
                                );
                        }
                    }

                    if (config.textureFile != null && !config.textureFile.isBlank()) {
                        Path p = presetFolder.resolve(config.textureFile);
                        if (Files.exists(p)) {
                            if (FBXMoffler.LOGGER.isDebugEnabled()) {
                                FBXMoffler.LOGGER.debug("[FBXMoffler][CompatRender] resolveTexturePath textureFile hit path='{}'", p);
                            }

                            return p;
                        }

                        FBXMoffler.LOGGER.warn("[FBXMoffler][CompatRender] resolveTexturePath textureFile missing path='{}'", p);
                    }

                    // Candidates are tried in list order; the first that resolves to an existing
                    // file wins.
                    if (mmdMaterialCandidates != null && !mmdMaterialCandidates.isEmpty()) {
                        List<String> candidates = mmdMaterialCandidates.get(matIdx);
                        if (candidates != null) {
                            for (String ref : candidates) {
                                Path p = resolveTextureReferenceInPreset(presetFolder, ref);
                                if (p != null && Files.exists(p)) {
                                    if (FBXMoffler.LOGGER.isDebugEnabled()) {
                                        FBXMoffler.LOGGER
                                            .debug(
                                                "[FBXMoffler][CompatRender] resolveTexturePath MMD material candidate hit matIdx={} ref='{}' path='{}'",
                                                matIdx,
                                                ref,
                                                p
                                            );
                                    }

                                    return p;
                                }
                            }
                        }
                    }

                    // The folder-scan fallback returns the same file for every material that
                    // reaches it.
                    Path scanned = scanFolderForTexture(presetFolder);
                    if (scanned != null) {
                        if (FBXMoffler.LOGGER.isDebugEnabled()) {
                            FBXMoffler.LOGGER
                                .debug("[FBXMoffler][CompatRender] resolveTexturePath folder-scan fallback hit matIdx={} path='{}'", matIdx, scanned);
                        }
                    } else {
                        FBXMoffler.LOGGER
                            .warn("[FBXMoffler][CompatRender] resolveTexturePath folder-scan fallback miss matIdx={} folder='{}'", matIdx, presetFolder);
                    }

                    return scanned;
                }
            }
        } else {
            FBXMoffler.LOGGER.debug("[FBXMoffler][CompatRender] resolveTexturePath skipped: presetFolder={} config={}", presetFolder, config != null);
            return null;
        }
    }

    /**
     * Textures are used for GLB and PMX/PMD models always, and for other formats only when the
     * config has at least one override; e.g. a preset with an .fbx model and only textureFile set
     * resolves no texture and gets the missing texture.
     */
    private static boolean shouldUseTextures(ModelPresetConfig config) {
        if (isGlbModel(config)) {
            return true;
        } else if (isMmdModel(config)) {
            return true;
        } else {
            return config != null && config.textureOverrides != null && !config.textureOverrides.isEmpty();
        }
    }

    private static boolean isGlbModel(ModelPresetConfig config) {
        // Case-insensitive suffix test on the model file name.
        return config != null && config.modelFile != null && config.modelFile.toLowerCase(Locale.ROOT).endsWith(".glb");
    }

    /**
     * The extension from AssetFormatSupport.extensionOf is compared against ".pmx" and ".pmd",
     * with the leading dot.
     */
    private static boolean isMmdModel(ModelPresetConfig config) {
        if (config != null && config.modelFile != null && !config.modelFile.isBlank()) {
            String ext = AssetFormatSupport.extensionOf(config.modelFile);
            return ".pmx".equals(ext) || ".pmd".equals(ext);
        } else {
            return false;
        }
    }

    /**
     * Parses the model file once per config key and maps material index to ordered candidate
     * names; a non-MMD model, an absent file or any parse error (logged) yields an empty map,
     * which resolveTexturePath treats as no candidates.
     */
    private static Map<Integer, List<String>> buildMmdMaterialTextureCandidates(ModelPresetConfig config, Path presetFolder) {
        if (isMmdModel(config) && presetFolder != null) {
            Path modelPath = presetFolder.resolve(config.modelFile).normalize();
            if (!Files.isRegularFile(modelPath)) {
                return Collections.emptyMap();
            } else {
                String ext = AssetFormatSupport.extensionOf(config.modelFile);

                try {
                    return ".pmx".equals(ext) ? buildPmxMaterialTextureCandidates(PMXFile.read(modelPath)) : buildPmdMaterialTextureCandidates(PMDFile.read(modelPath));
                } catch (Throwable t) {
                    FBXMoffler.LOGGER
                        .warn("[FBXMoffler][CompatRender] Could not build MMD material candidates for '{}': {}", modelPath.getFileName(), t.getMessage());
                    return Collections.emptyMap();
                }
            }
        } else {
            return Collections.emptyMap();
        }
    }

    /**
     * Candidates per material: main texture, sphere texture, then the toon (a shared texture entry
     * for mode 0, or built-in toon names for mode 1 with slot 0..9). When no material in the model
     * has a usable toon, every material also gets all ten built-in toon names appended. Materials
     * left without candidates are not put in the map.
     */
    private static Map<Integer, List<String>> buildPmxMaterialTextureCandidates(PMXFile file) {
        if (file == null) {
            return Collections.emptyMap();
        } else {
            List<String> textures = file.textures();
            List<PMXFile.Material> materials = file.materials();
            boolean modelHasToonFromModel = false;

            // Stops at the first material whose toon the model supplies: a non-blank
            // shared-texture entry in mode 0, or an in-range built-in slot in mode 1.
            for (PMXFile.Material mat : materials) {
                if (mat == null) {
                    continue;
                }

                if (mat.toonMode == 0) {
                    if (pickTextureEntry(textures, mat.toonTextureIndex) == null) {
                        continue;
                    }

                    modelHasToonFromModel = true;
                    break;
                }

                if (mat.toonMode == 1 && mat.toonTextureIndex >= 0 && mat.toonTextureIndex < MMD_HARDCODED_TOON_COUNT) {
                    modelHasToonFromModel = true;
                    break;
                }
            }

            Map<Integer, List<String>> out = new LinkedHashMap<>();

            for (int matIndex = 0; matIndex < materials.size(); matIndex++) {
                PMXFile.Material mat = materials.get(matIndex);
                if (mat != null) {
                    List<String> ordered = new ArrayList<>();
                    addCandidate(ordered, pickTextureEntry(textures, mat.textureIndex));
                    addCandidate(ordered, pickTextureEntry(textures, mat.sphereTextureIndex));
                    if (mat.toonMode == 0) {
                        addCandidate(ordered, pickTextureEntry(textures, mat.toonTextureIndex));
                    } else if (mat.toonMode == 1 && mat.toonTextureIndex >= 0 && mat.toonTextureIndex < MMD_HARDCODED_TOON_COUNT) {
                        addHardcodedToonCandidates(ordered, mat.toonTextureIndex);
                    }

                    if (!modelHasToonFromModel) {
                        addHardcodedToonFallbacks(ordered, -1);
                    }

                    if (!ordered.isEmpty()) {
                        out.put(matIndex, ordered);
                    }
                }
            }

            return out;
        }
    }

    /**
     * Candidates per material: the first *-separated part of the texture field, then the
     * material's toon name from the model's toon list; built-in toon names are appended to every
     * material when no material points at a non-blank toon name.
     */
    private static Map<Integer, List<String>> buildPmdMaterialTextureCandidates(PMDFile file) {
        if (file == null) {
            return Collections.emptyMap();
        } else {
            List<PMDFile.Material> materials = file.materials();
            List<String> toonTextureNames = file.toonTextureNames();
            boolean modelHasToonFromModel = false;

            for (PMDFile.Material mat : materials) {
                if (mat != null && mat.toonIndex >= 0 && mat.toonIndex < toonTextureNames.size()) {
                    String toon = toonTextureNames.get(mat.toonIndex);
                    if (toon != null && !toon.isBlank()) {
                        modelHasToonFromModel = true;
                        break;
                    }
                }
            }

            Map<Integer, List<String>> out = new LinkedHashMap<>();

            for (int matIndex = 0; matIndex < materials.size(); matIndex++) {
                PMDFile.Material mat = materials.get(matIndex);
                if (mat != null) {
                    List<String> ordered = new ArrayList<>();
                    addCandidate(ordered, firstPmdTextureToken(mat.textureName));
                    if (mat.toonIndex >= 0 && mat.toonIndex < toonTextureNames.size()) {
                        addCandidate(ordered, toonTextureNames.get(mat.toonIndex));
                    }

                    if (!modelHasToonFromModel) {
                        addHardcodedToonFallbacks(ordered, -1);
                    }

                    if (!ordered.isEmpty()) {
                        out.put(matIndex, ordered);
                    }
                }
            }

            return out;
        }
    }

    /**
     * Adds the preferred slot first when valid, then all ten slots; addCandidate drops duplicates,
     * so the remaining slots follow in order 1..10. Callers here pass -1, meaning no preferred
     * slot.
     */
    private static void addHardcodedToonFallbacks(List<String> out, int preferredToonIndex) {
        if (preferredToonIndex >= 0 && preferredToonIndex < MMD_HARDCODED_TOON_COUNT) {
            addHardcodedToonCandidates(out, preferredToonIndex);
        }

        for (int i = 0; i < MMD_HARDCODED_TOON_COUNT; i++) {
            addHardcodedToonCandidates(out, i);
        }
    }

    /**
     * Zero-based slot to a one-based, two-digit name; e.g. slot 0 gives toon01.bmp and slot 9
     * gives toon10.bmp.
     */
    private static String hardcodedToonNameZeroPadded(int toonIndexZeroBased) {
        return toonIndexZeroBased >= 0 && toonIndexZeroBased < MMD_HARDCODED_TOON_COUNT
            ? String.format(Locale.ROOT, "toon%02d.bmp", toonIndexZeroBased + 1)
            : null;
    }

    private static String hardcodedToonNameNoPadding(int toonIndexZeroBased) {
        return toonIndexZeroBased >= 0 && toonIndexZeroBased < MMD_HARDCODED_TOON_COUNT
            ? String.format(Locale.ROOT, "toon%d.bmp", toonIndexZeroBased + 1)
            : null;
    }

    /**
     * Four spellings per slot, e.g. slot 2: toon03.bmp, toon3.bmp, toon03, toon3; for slot 9 both
     * formats give toon10.bmp, so only two distinct entries are added.
     */
    private static void addHardcodedToonCandidates(List<String> out, int toonIndexZeroBased) {
        if (toonIndexZeroBased >= 0 && toonIndexZeroBased < MMD_HARDCODED_TOON_COUNT) {
            String padded = hardcodedToonNameZeroPadded(toonIndexZeroBased);
            String plain = hardcodedToonNameNoPadding(toonIndexZeroBased);
            addCandidate(out, padded);
            addCandidate(out, plain);
            addCandidate(out, stemOf(padded));
            addCandidate(out, stemOf(plain));
        }
    }

    /**
     * Trimmed entry at index from the texture list; null for a missing list, an out-of-range index
     * such as -1, or a null or blank entry.
     */
    private static String pickTextureEntry(List<String> textures, int index) {
        if (textures != null && index >= 0 && index < textures.size()) {
            String value = textures.get(index);
            if (value == null) {
                return null;
            } else {
                String trimmed = value.trim();
                return trimmed.isEmpty() ? null : trimmed;
            }
        } else {
            return null;
        }
    }

    /**
     * Splits the PMD texture field on '*' and returns the first non-blank part; e.g. "
     * body.png*sph.spa" gives body.png.
     */
    private static String firstPmdTextureToken(String textureName) {
        if (textureName != null && !textureName.isBlank()) {
            String[] tokens = textureName.split("\\*");

            for (String token : tokens) {
                if (token != null) {
                    String trimmed = token.trim();
                    if (!trimmed.isEmpty()) {
                        return trimmed;
                    }
                }
            }

            return null;
        } else {
            return null;
        }
    }

    /**
     * Appends the trimmed value unless it is blank or already present ignoring case; the linear
     * scan keeps first-seen order.
     */
    private static void addCandidate(List<String> out, String value) {
        if (out != null && value != null) {
            String trimmed = value.trim();
            if (!trimmed.isEmpty()) {
                for (String existing : out) {
                    if (existing.equalsIgnoreCase(trimmed)) {
                        return;
                    }
                }

                out.add(trimmed);
            }
        }
    }

    /**
     * Resolves a texture reference: first as an existing absolute file, then relative to the
     * preset folder, and finally by walking the whole folder tree for a file with the same name or
     * an image with the same stem, both case-insensitive. Null when nothing matches or the walk
     * fails.
     */
    private static Path resolveTextureReferenceInPreset(Path presetFolder, String rawRef) {
        if (presetFolder != null && rawRef != null && !rawRef.isBlank()) {
            String normalized = normalizeTextureRef(rawRef);
            if (normalized.isBlank()) {
                return null;
            } else {
                try {
                    // Path.of can throw on characters the file system rejects; that is caught and
                    // the name search below still runs.
                    Path path = Path.of(normalized).normalize();
                    if (path.isAbsolute() && Files.isRegularFile(path)) {
                        return path;
                    }

                    Path rel = presetFolder.resolve(path).normalize();
                    if (Files.isRegularFile(rel)) {
                        return rel;
                    }
                } catch (Throwable ignored) {
                }

                String fileName = fileNameOfRef(normalized);
                if (!fileName.isBlank() && Files.isDirectory(presetFolder)) {
                    String fileNameLower = fileName.toLowerCase(Locale.ROOT);
                    String stemLower = stemOf(fileName).toLowerCase(Locale.ROOT);

                    // Search the preset folder for an exact file name match or an image with the same stem, shallowest first.
                    try (Stream<Path> walk = Files.walk(presetFolder)) {
                        return walk.filter(candidate -> Files.isRegularFile(candidate))
                            .filter(p -> {
                                String name = p.getFileName().toString();
                                String nameLower = name.toLowerCase(Locale.ROOT);
                                if (nameLower.equals(fileNameLower)) {
                                    return true;
                                } else {
                                    return IMG_EXTS.stream().anyMatch(nameLower::endsWith)
                                        ? stemOf(name).equalsIgnoreCase(stemLower)
                                        : false;
                                }
                            })
                            .sorted(Comparator.comparingInt(p -> presetFolder.relativize(p).getNameCount()))
                            .findFirst()
                            .orElse(null);
                    } catch (IOException ignored) {
                        return null;
                    }
                } else {
                    return null;
                }
            }
        } else {
            return null;
        }
    }

    /**
     * Trims, drops one pair of matching surrounding quotes, turns backslashes into forward
     * slashes, collapses repeated slashes and strips leading ./ and /; e.g. "./tex\a.png" in
     * double quotes becomes tex/a.png.
     */
    private static String normalizeTextureRef(String rawPath) {
        if (rawPath == null) {
            return "";
        } else {
            String out = rawPath.trim();
            if (out.isEmpty()) {
                return "";
            } else {
                if (out.startsWith("\"") && out.endsWith("\"") || out.startsWith("'") && out.endsWith("'")) {
                    out = out.substring(1, out.length() - 1).trim();
                }

                out = out.replace('\\', '/');

                while (out.contains("//")) {
                    out = out.replace("//", "/");
                }

                while (out.startsWith("./")) {
                    out = out.substring(2);
                }

                while (out.startsWith("/")) {
                    out = out.substring(1);
                }

                return out.trim();
            }
        }
    }

    /**
     * Returns the text after the last occurrence of either of the two characters searched for, or
     * the whole reference when neither occurs or it ends with one; blank input gives the empty
     * string.
     */
    private static String fileNameOfRef(String ref) {
        if (ref != null && !ref.isBlank()) {
            int slash = Math.max(ref.lastIndexOf(47), ref.lastIndexOf(92));
            return slash >= 0 && slash + 1 < ref.length() ? ref.substring(slash + 1) : ref;
        } else {
            return "";
        }
    }

    /**
     * Cuts at the last occurrence of the searched character when it is past position 0; otherwise
     * the name is returned unchanged, and null or blank input gives the empty string.
     */
    private static String stemOf(String fileName) {
        if (fileName != null && !fileName.isBlank()) {
            int dot = fileName.lastIndexOf(46);
            return dot > 0 ? fileName.substring(0, dot) : fileName;
        } else {
            return "";
        }
    }

    /**
     * Lists only the folder's direct entries, sorted by file name, and returns the first regular
     * file whose lower-cased name starts with embedded_ and ends with an image suffix; a listing
     * error is logged and gives null.
     */
    private static Path scanFolderForEmbeddedTexture(Path dir) {
        try (Stream<Path> stream = Files.list(dir)) {
            Path found = stream.filter(candidate -> Files.isRegularFile(candidate))
                .sorted(Comparator.comparing(p -> p.getFileName().toString()))
                .filter(p -> {
                    String name = p.getFileName().toString().toLowerCase(Locale.ROOT);
                    return !name.startsWith("embedded_") ? false : IMG_EXTS.stream().anyMatch(name::endsWith);
                })
                .findFirst()
                .orElse(null);
            if (FBXMoffler.LOGGER.isDebugEnabled()) {
                FBXMoffler.LOGGER.debug("[FBXMoffler][CompatRender] scanFolderForEmbeddedTexture dir='{}' -> '{}'", dir, found);
            }

            return found;
        } catch (IOException e) {
            FBXMoffler.LOGGER.warn("[FBXMoffler][CompatRender] scanFolderForEmbeddedTexture failed dir='{}': {}", dir, e.getMessage());
            return null;
        }
    }

    /**
     * Same listing as the embedded scan but accepts any image suffix, so the first image in
     * case-sensitive name order becomes the texture for every material reaching this fallback.
     */
    private static Path scanFolderForTexture(Path dir) {
        try (Stream<Path> stream = Files.list(dir)) {
            Path found = stream.filter(candidate -> Files.isRegularFile(candidate))
                .sorted(Comparator.comparing(p -> p.getFileName().toString()))
                .filter(p -> {
                    String name = p.getFileName().toString().toLowerCase(Locale.ROOT);
                    return IMG_EXTS.stream().anyMatch(name::endsWith);
                })
                .findFirst()
                .orElse(null);
            if (FBXMoffler.LOGGER.isDebugEnabled()) {
                FBXMoffler.LOGGER.debug("[FBXMoffler][CompatRender] scanFolderForTexture dir='{}' -> '{}'", dir, found);
            }

            return found;
        } catch (IOException e) {
            FBXMoffler.LOGGER.warn("[FBXMoffler][CompatRender] scanFolderForTexture failed dir='{}': {}", dir, e.getMessage());
            return null;
        }
    }

    /**
     * Joins the absolute folder path, model file, texture file and the override map's hashCode;
     * e.g. a null folder, model a.pmx, no texture file and no overrides give "|a.pmx||0".
     */
    private static String buildConfigKey(ModelPresetConfig config, Path presetFolder) {
        if (config == null) {
            return "cfg:null";
        } else {
            String folderKey = presetFolder == null ? "" : presetFolder.toAbsolutePath().normalize().toString();
            int overridesHash = config.textureOverrides == null ? 0 : config.textureOverrides.hashCode();
            return folderKey + "|" + safe(config.modelFile) + "|" + safe(config.textureFile) + "|" + overridesHash;
        }
    }

    private static String safe(String s) {
        return s == null ? "" : s;
    }

    /**
     * Reads arr[idx] when the array exists, the index is in range and the value is finite;
     * otherwise returns the fallback.
     */
    private static float safeFloat(float[] arr, int idx, float fallback) {
        if (arr != null && idx >= 0 && idx < arr.length) {
            float out = arr[idx];
            return Float.isFinite(out) ? out : fallback;
        } else {
            return fallback;
        }
    }

    /**
     * Prints only when the reported path differs from the last one; the flag is shared by all
     * meshes, so meshes taking different paths in one frame print on each switch.
     */
    private void logTfPathUsage(boolean tfUsed) {
        Boolean prev = this.lastTfPathUsed;
        if (prev == null || prev != tfUsed) {
            this.lastTfPathUsed = tfUsed;
            FBXMoffler.LOGGER.info("[FBXMoffler][CompatRender] Skinning path: {}", tfUsed ? "GPU Transform Feedback + readback" : "CPU fallback");
        }
    }

    // Resets GL_UNPACK_ALIGNMENT, ROW_LENGTH, SKIP_PIXELS and SKIP_ROWS before uploading a texture.
    private static void normalizeUnpackState() {
        // UNPACK_ALIGNMENT is set to 1, and ROW_LENGTH, SKIP_PIXELS and SKIP_ROWS to 0.
        GlStateManager._pixelStore(GL11.GL_UNPACK_ALIGNMENT, 1);
        GlStateManager._pixelStore(GL11.GL_UNPACK_ROW_LENGTH, 0);
        GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_PIXELS, 0);
        GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_ROWS, 0);
    }

    /**
     * Triangle counts returned by each emit route.
     */
    private record EmitStats(int submittedTriangles, int skippedNegativeIndexTriangles, int skippedOutOfRangeTriangles) {
    }

    /**
     * Byte offsets inside a destination vertex; -1 marks a slot that is absent and is not written.
     */
    private record IrisOffsets(int midTexCoordOffset, int tangentOffset) {
        private static final IrisOffsets NONE = new IrisOffsets(-1, -1);
    }

    /**
     * Texture id, the textured flag (true on every path here that builds one) and pixel size, used
     * for texel snapping and passed to the skinner; fallbacks report 16 by 16.
     */
    private record TextureRef(Identifier id, boolean textured, int width, int height) {
    }
}
