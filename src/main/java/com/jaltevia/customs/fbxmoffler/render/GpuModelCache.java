/*
 * Uploads a model's meshes and the textures its materials point to into OpenGL once per preset ID,
 * and keeps the resulting GpuModel in a concurrent map until it is evicted or everything is
 * deleted. The upload path builds a draw order, a blend mode, and a color and a toon texture ID
 * for each mesh; for PMX and PMD models these come from re-reading the model file, while GLB and
 * other formats use config overrides and images found in the preset folder. Texture names go
 * through a chain of lookups: exact path, path relative to the preset folder, then a recursive
 * search by file name or stem. Toon images fall back further to numbered toon file names and a
 * folder scan. All GL work must run on the render thread, and each image or procedural upload
 * saves and restores the active texture unit, the unit-0 binding and the unpack values it changes.
 */
package com.jaltevia.customs.fbxmoffler.render;

import com.jaltevia.customs.fbxmoffler.FBXMoffler;
import com.jaltevia.customs.fbxmoffler.core.FBXMesh;
import com.jaltevia.customs.fbxmoffler.core.FBXModel;
import com.jaltevia.customs.fbxmoffler.mmd.PMDFile;
import com.jaltevia.customs.fbxmoffler.mmd.PMXFile;
import com.jaltevia.customs.fbxmoffler.preset.ModelPresetConfig;
import com.jaltevia.customs.fbxmoffler.util.AssetFormatSupport;
import com.mojang.blaze3d.opengl.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.stb.STBImage;
import org.lwjgl.system.MemoryStack;

/**
 * Per-preset GPU upload cache. For each preset ID, we upload model meshes once
 * and bind the corresponding material texture per mesh. Evict on preset reload.
 *
 * <p>Texture upload is defensive: we validate image dimensions (must be at least 1
 * and at most {@code glGetInteger(GL_MAX_TEXTURE_SIZE)} per axis) before calling
 * {@code glTexImage2D}. Any failure (unreadable file, decode error, oversized
 * image) logs a warning and falls back to a checkerboard — a broken
 * texture must never take down the render loop. We also save and restore
 * the GL unpack state and texture bindings around each upload.</p>
 */
public final class GpuModelCache {
    /**
     * Keyed by preset ID; each value holds GL names, so removal and deletion happen only through
     * evict and deleteAll, which assert the render thread.
     */
    private final Map<String, GpuModel> cache = new ConcurrentHashMap<>();
    /**
     * Extensions are matched with endsWith against lower-cased file names, so "Skin.PNG" counts as
     * an image while "skin.webp" does not.
     */
    private static final List<String> IMG_EXTS = Arrays.asList(".png", ".jpg", ".jpeg", ".tga", ".bmp");
    /**
     * Number of built-in toon slots; zero-based slots 0..9 map to the names toon01..toon10, and to
     * toon1..toon10 without padding.
     */
    private static final int MMD_HARDCODED_TOON_COUNT = 10;
    /**
     * A PMX diffuse alpha or PMD alpha strictly below this value makes a material blend mode 1,
     * e.g. 0.97 gives 1 while 0.98 and 1.0 give 0.
     */
    private static final float MMD_ALPHA_BLEND_THRESHOLD = 0.98f;

    /**
     * Returns the {@link GpuModel} for this preset, uploading the CPU model
     * on first access.
     */
    public GpuModel get(String presetId, FBXModel model, ShaderManager shader,
                        ModelPresetConfig config, Path presetFolder) {
        // The model, config and folder are read only when the preset is missing; later calls
        // return the cached GpuModel even if other arguments are passed, until evict removes it.
        // If upload throws, computeIfAbsent stores no mapping, so the next call retries. The
        // upload runs inside the mapping function, so the first call for a preset must come from
        // the render thread.
        return cache.computeIfAbsent(presetId, id -> upload(model, config, presetFolder));
    }

    /** Explicit invalidation (call this from the reload handler). */
    public void evict(String presetId) {
        RenderSystem.assertOnRenderThread();
        // Removing before deleting means a later get uploads afresh instead of receiving a model
        // whose GL resources are gone.
        GpuModel g = cache.remove(presetId);
        if (g != null) g.delete();
    }

    /** Dispose every GPU resource. */
    public void deleteAll() {
        RenderSystem.assertOnRenderThread();
        // Deletes the GL resources of every cached model, then empties the map so get cannot
        // return stale IDs.
        cache.values().forEach(GpuModel::delete);
        cache.clear();
    }

    /**
     * Builds one GpuModel from a CPU model: meshes are uploaded first, then the per-mesh draw
     * order and blend modes, and finally color and toon texture IDs, where 0 in either array means
     * that mesh has no texture of that kind. One path-to-ID map is shared by both texture passes,
     * so a file used both as a color and as a toon image is uploaded once.
     */
    private static GpuModel upload(FBXModel model, ModelPresetConfig config, Path presetFolder) {
        RenderSystem.assertOnRenderThread();
        GpuMesh[] gpuMeshes = new GpuMesh[model.meshes.length];
        for (int i = 0; i < model.meshes.length; i++) {
            gpuMeshes[i] = new GpuMesh();
            gpuMeshes[i].upload(model.meshes[i]);
        }
        // defaultTex is always a fresh checkerboard handed to the GpuModel, separate from any
        // checkerboards returned for image files that failed to load.
        int defaultTex = createCheckerboardTexture();
        int[] materialIndices = extractMaterialIndices(model.meshes);
        // For PMX and PMD models meshes are drawn grouped by material index; other formats keep
        // their mesh order.
        int[] renderOrder = buildMmdRenderOrder(materialIndices, isMmdModel(config));
        // Blend modes come only from an MMD file; any other format yields an empty map, so every
        // mesh gets mode 0.
        Map<Integer, Integer> mmdBlendModes = buildMmdMaterialBlendModes(config, presetFolder);
        int[] blendModes = buildMeshBlendModes(materialIndices, mmdBlendModes);

        // Blend modes and draw order are computed before this check, so a model without textures
        // still keeps its MMD ordering; the two empty texture arrays tell the GpuModel that no
        // per-mesh textures exist.
        if (!shouldUseTextures(config)) {
            return new GpuModel(gpuMeshes, new int[0], new int[0], blendModes, renderOrder, defaultTex);
        }

        Map<Integer, List<String>> mmdMaterialCandidates = buildMmdMaterialTextureCandidates(config, presetFolder);
        Map<Integer, List<String>> mmdToonCandidates = buildMmdToonTextureCandidates(config, presetFolder);
        // Keyed by absolute normalized path and alive only for this upload, so different presets
        // never share texture IDs through it.
        Map<Path, Integer> uploadedTextureCache = new LinkedHashMap<>();
        boolean glbModel = isGlbModel(config);

        // Both fallbacks are uploaded before the per-mesh loop: GLB presets look for top-level
        // embedded_* images, other presets take the first top-level image file. A value of 0 means
        // nothing was found or there is no preset folder.
        int embeddedFallback = 0;
        int scannedFallback = 0;
        if (presetFolder != null) {
            if (glbModel) {
                embeddedFallback = scanFolderForEmbeddedTexture(presetFolder);
            } else {
                scannedFallback = scanFolderForTexture(presetFolder);
            }
        }

        int[] textures = new int[model.meshes.length];
        boolean anyLoaded = false;
        for (int i = 0; i < model.meshes.length; i++) {
            // Each mesh gets the ID that resolveTexture picks for its material index; meshes that
            // share a material or a file share one ID through uploadedTextureCache.
            int texId = resolveTexture(model.meshes[i].materialIndex, config, presetFolder,
                    glbModel, embeddedFallback, scannedFallback, mmdMaterialCandidates, uploadedTextureCache);
            textures[i] = texId;
            // A failed image load returns a checkerboard ID rather than 0, so it still counts as
            // loaded here; only a mesh with no source at all yields 0.
            if (texId != 0) anyLoaded = true;
        }
        // The folder fallback is uploaded directly and not through uploadedTextureCache, so when
        // no mesh ended up with its ID nothing else refers to it and it is deleted here.
        int folderFallback = glbModel ? embeddedFallback : scannedFallback;
        if (folderFallback != 0 && Arrays.stream(textures).noneMatch(t -> t == folderFallback)) {
            GL11.glDeleteTextures(folderFallback);
        }

        int[] toonTextures = new int[model.meshes.length];
        boolean anyToonLoaded = false;
        for (int i = 0; i < model.meshes.length; i++) {
            // Toon IDs use the same path cache, so a toon file already uploaded as a color texture
            // reuses that ID.
            int toonId = resolveToonTexture(model.meshes[i].materialIndex, presetFolder, mmdToonCandidates, uploadedTextureCache);
            toonTextures[i] = toonId;
            if (toonId != 0) anyToonLoaded = true;
        }

        // Each array is passed only if at least one mesh got a non-zero ID; otherwise an empty
        // array signals that the model has none of that kind.
        return new GpuModel(
                gpuMeshes,
                anyLoaded ? textures : new int[0],
                anyToonLoaded ? toonTextures : new int[0],
                blendModes,
                renderOrder,
                defaultTex
        );
    }

    /**
     * GLB and MMD models always try textures; other formats do so only when textureOverrides has
     * at least one entry, so a config with only textureFile set gets no per-mesh textures.
     */
    private static boolean shouldUseTextures(ModelPresetConfig config) {
        if (isGlbModel(config)) return true;
        if (isMmdModel(config)) return true;
        return config != null && config.textureOverrides != null && !config.textureOverrides.isEmpty();
    }

    private static int[] extractMaterialIndices(FBXMesh[] meshes) {
        // Null or empty input gives an empty array, which in turn yields an empty render order and
        // an empty blend-mode array.
        if (meshes == null || meshes.length == 0) return new int[0];
        int[] out = new int[meshes.length];
        for (int i = 0; i < meshes.length; i++) {
            FBXMesh mesh = meshes[i];
            // A null mesh entry takes its own position as its material index, e.g. a null at
            // position 3 is treated as material 3.
            out[i] = mesh == null ? i : mesh.materialIndex;
        }
        return out;
    }

    private static int[] buildMmdRenderOrder(int[] materialIndices, boolean mmdModel) {
        int count = materialIndices == null ? 0 : materialIndices.length;
        int[] order = new int[count];
        for (int i = 0; i < count; i++) order[i] = i;
        // Identity order is returned for non-MMD models and for zero or one mesh, where sorting
        // cannot change anything.
        if (!mmdModel || count <= 1) return order;

        Integer[] boxed = new Integer[count];
        for (int i = 0; i < count; i++) boxed[i] = i;
        // Sorts mesh positions by material index, with ties broken by position; e.g. material
        // indices [2, 0, 2, 1] give the order [1, 3, 0, 2].
        Arrays.sort(boxed, Comparator
                .comparingInt((Integer i) -> materialIndices[i])
                .thenComparingInt(i -> i));
        for (int i = 0; i < count; i++) order[i] = boxed[i];
        return order;
    }

    private static int[] buildMeshBlendModes(int[] materialIndices, Map<Integer, Integer> byMaterial) {
        int count = materialIndices == null ? 0 : materialIndices.length;
        int[] out = new int[count];
        for (int i = 0; i < count; i++) {
            int matIndex = materialIndices[i];
            // A material missing from the map, or a null map, gets mode 0; only materials
            // classified as 1 or 2 are stored in the map.
            int mode = byMaterial == null ? 0 : byMaterial.getOrDefault(matIndex, 0);
            out[i] = mode;
        }
        return out;
    }

    private static Map<Integer, Integer> buildMmdMaterialBlendModes(ModelPresetConfig config, Path presetFolder) {
        // A missing config, folder or model name, a non-MMD extension or a missing file all yield
        // an empty map, so every mesh falls back to mode 0.
        if (config == null || presetFolder == null || config.modelFile == null || config.modelFile.isBlank()) {
            return Collections.emptyMap();
        }
        String ext = AssetFormatSupport.extensionOf(config.modelFile);
        if (!".pmx".equals(ext) && !".pmd".equals(ext)) return Collections.emptyMap();

        Path modelPath = presetFolder.resolve(config.modelFile).normalize();
        if (!Files.isRegularFile(modelPath)) return Collections.emptyMap();

        // Any Throwable from parsing is logged and turned into an empty map, so a malformed model
        // still renders with default blending.
        try {
            if (".pmx".equals(ext)) {
                return buildPmxMaterialBlendModes(PMXFile.read(modelPath));
            }
            return buildPmdMaterialBlendModes(PMDFile.read(modelPath));
        } catch (Throwable t) {
            FBXMoffler.LOGGER.warn("[FBXMoffler] Could not build MMD material blend modes for '{}': {}",
                    modelPath.getFileName(), t.getMessage());
            return Collections.emptyMap();
        }
    }

    private static Map<Integer, Integer> buildPmxMaterialBlendModes(PMXFile file) {
        if (file == null) return Collections.emptyMap();
        List<PMXFile.Material> materials = file.materials();
        Map<Integer, Integer> out = new LinkedHashMap<>();
        // The key is the material's position in the file's list, and it is later matched against
        // each mesh's materialIndex.
        for (int i = 0; i < materials.size(); i++) {
            PMXFile.Material mat = materials.get(i);
            int mode = classifyPmxBlendMode(mat);
            if (mode != 0) out.put(i, mode);
        }
        return out;
    }

    private static Map<Integer, Integer> buildPmdMaterialBlendModes(PMDFile file) {
        if (file == null) return Collections.emptyMap();
        List<PMDFile.Material> materials = file.materials();
        Map<Integer, Integer> out = new LinkedHashMap<>();
        for (int i = 0; i < materials.size(); i++) {
            PMDFile.Material mat = materials.get(i);
            int mode = classifyPmdBlendMode(mat);
            if (mode != 0) out.put(i, mode);
        }
        return out;
    }

    private static int classifyPmxBlendMode(PMXFile.Material mat) {
        if (mat == null) return 0;
        // sphereMode 2 is checked before alpha, so it wins: a material with sphereMode 2 and
        // diffuseAlpha 0.5 is mode 2, while one with sphereMode 0 and alpha 0.5 is mode 1.
        if (mat.sphereMode == 2) return 2;
        if (mat.diffuseAlpha < MMD_ALPHA_BLEND_THRESHOLD) return 1;
        return 0;
    }

    private static int classifyPmdBlendMode(PMDFile.Material mat) {
        if (mat == null) return 0;
        // PMD names the sphere map inside textureName rather than in a separate field, so this
        // token check takes the place of the PMX sphereMode test.
        if (hasPmdAdditiveSphereToken(mat.textureName)) return 2;
        if (mat.alpha < MMD_ALPHA_BLEND_THRESHOLD) return 1;
        return 0;
    }

    private static boolean hasPmdAdditiveSphereToken(String textureName) {
        if (textureName == null || textureName.isBlank()) return false;
        // PMD packs several file names into one field separated by '*'; any piece ending in
        // ".spa", in any case, returns true, e.g. "body.bmp*Glow.SPA" is true while
        // "body.bmp*shine.sph" is false.
        String[] tokens = textureName.split("\\*");
        for (String token : tokens) {
            if (token == null) continue;
            String trimmed = token.trim().toLowerCase(Locale.ROOT);
            if (trimmed.endsWith(".spa")) return true;
        }
        return false;
    }

    private static boolean isGlbModel(ModelPresetConfig config) {
        if (config == null || config.modelFile == null) return false;
        // Detection uses only the lower-cased suffix, so "Model.GLB" counts as GLB.
        return config.modelFile.toLowerCase(Locale.ROOT).endsWith(".glb");
    }

    private static boolean isMmdModel(ModelPresetConfig config) {
        if (config == null || config.modelFile == null) return false;
        // Unlike isGlbModel, this goes through AssetFormatSupport.extensionOf and compares the
        // result with ".pmx" and ".pmd".
        String ext = AssetFormatSupport.extensionOf(config.modelFile);
        return ".pmx".equals(ext) || ".pmd".equals(ext);
    }

    /**
     * Picks a color texture ID for one material index. GLB presets consult only non-blank
     * textureOverrides entries and then the embedded fallback. All other presets try, in order,
     * textureOverrides, the single textureFile shared by every material, the MMD candidate names
     * and finally the scanned folder fallback, returning 0 when none of these applies.
     */
    private static int resolveTexture(int matIdx, ModelPresetConfig config, Path presetFolder,
                                      boolean glbModel, int embeddedFallback, int scannedFallback,
                                      Map<Integer, List<String>> mmdMaterialCandidates,
                                      Map<Path, Integer> uploadedTextureCache) {
        if (glbModel) {
            if (config != null && presetFolder != null && config.textureOverrides != null) {
                // Override keys are the material index written as a decimal string, e.g. "0" or
                // "12".
                String name = config.textureOverrides.get(String.valueOf(matIdx));
                if (name != null && !name.isBlank()) {
                    // When the override file is absent on disk, the GLB path drops to the embedded
                    // fallback instead of trying any other name.
                    Path p = presetFolder.resolve(name);
                    if (Files.exists(p)) return uploadTextureCached(p, uploadedTextureCache);
                }
            }
            if (embeddedFallback != 0) return embeddedFallback;
            return 0;
        }

        if (config != null && presetFolder != null) {
            List<String> candidates = mmdMaterialCandidates == null ? null : mmdMaterialCandidates.get(matIdx);

            if (config.textureOverrides != null) {
                String name = config.textureOverrides.get(String.valueOf(matIdx));
                if (name != null) {
                    Path p = presetFolder.resolve(name);
                    if (Files.exists(p)) return uploadTextureCached(p, uploadedTextureCache);
                }
            }

            // Once textureFile exists on disk, every material returns it, so the MMD candidate
            // list below is reached only when textureFile is unset or missing.
            if (config.textureFile != null && !config.textureFile.isBlank()) {
                Path p = presetFolder.resolve(config.textureFile);
                if (Files.exists(p)) return uploadTextureCached(p, uploadedTextureCache);
            }

            // Candidates are tried in the order the candidate builders produced (diffuse, sphere,
            // then toon names); the first one that resolves to an existing file wins.
            if (candidates != null) {
                for (String ref : candidates) {
                    Path p = resolveTextureReferenceInPreset(presetFolder, ref);
                    if (p != null && Files.exists(p)) return uploadTextureCached(p, uploadedTextureCache);
                }
            }
        }

        // Also reached when config or presetFolder is null; scannedFallback is 0 for presets
        // without a folder.
        return scannedFallback;
    }

    /**
     * Picks a toon texture ID for one material index, returning 0 when there is no folder, no toon
     * map or no entry for this material. The chain is the material's own toon candidates, then the
     * ten built-in toon names, then a recursive folder scan that prefers the numbers named in the
     * candidates.
     */
    private static int resolveToonTexture(int matIdx, Path presetFolder, Map<Integer, List<String>> mmdToonCandidates,
                                          Map<Path, Integer> uploadedTextureCache) {
        if (presetFolder == null || mmdToonCandidates == null || mmdToonCandidates.isEmpty()) return 0;

        List<String> candidates = mmdToonCandidates.get(matIdx);
        // Materials without an entry stop here, so the broader fallbacks below are tried only for
        // materials that had at least one toon name.
        if (candidates == null || candidates.isEmpty()) return 0;

        for (String ref : candidates) {
            // The first candidate that resolves wins; it is logged only when its stem looks like a
            // toon name.
            Path p = resolveTextureReferenceInPreset(presetFolder, ref);
            if (p != null && Files.exists(p)) {
                logUsedToonIfApplicable(matIdx, ref, p);
                return uploadTextureCached(p, uploadedTextureCache);
            }
        }

        // Expanded fallback: try the hardcoded toon01..toon10 names, then scan
        // the preset folder for any toon image.
        List<String> hardcodedFallback = new ArrayList<>();
        // Passing -1 skips the preferred slot, so the list holds all ten slots in their padded,
        // plain and stem-only forms, deduplicated.
        addHardcodedToonFallbacks(hardcodedFallback, -1);
        for (String ref : hardcodedFallback) {
            Path p = resolveTextureReferenceInPreset(presetFolder, ref);
            if (p != null && Files.exists(p)) {
                logUsedToonIfApplicable(matIdx, ref, p);
                return uploadTextureCached(p, uploadedTextureCache);
            }
        }

        // The material's own candidates are passed so that their toon numbers can steer which
        // scanned file is chosen.
        Path scannedToon = resolveToonByDirectFolderScan(presetFolder, candidates);
        if (scannedToon != null && Files.exists(scannedToon)) {
            FBXMoffler.LOGGER.info("[FBXMoffler] materialIndex={} fallback toon scan matched '{}'",
                    matIdx, scannedToon.getFileName());
            return uploadTextureCached(scannedToon, uploadedTextureCache);
        }

        FBXMoffler.LOGGER.info("[FBXMoffler] materialIndex={} toon(s) unresolved (no candidate file matched). candidates={}",
                matIdx, candidates);
        // Returning 0 means no toon texture; upload stores it as the mesh's toon ID and drops the
        // toon array entirely when every mesh got 0.
        return 0;
    }

    /**
     * Uploads an image once per absolute normalized path and returns the stored ID on later
     * requests, e.g. "tex/a.png" and "tex/../tex/a.png" under the same folder share one ID. The
     * stored value may be a checkerboard from a failed load, so a broken file costs one fallback
     * texture per model upload, not one per material. With a null map, every call uploads anew.
     */
    private static int uploadTextureCached(Path imagePath, Map<Path, Integer> uploadedTextureCache) {
        if (imagePath == null) return 0;
        if (uploadedTextureCache == null) return uploadTexture(imagePath);

        Path normalized = imagePath.toAbsolutePath().normalize();
        Integer cached = uploadedTextureCache.get(normalized);
        if (cached != null) return cached;

        int texId = uploadTexture(normalized);
        uploadedTextureCache.put(normalized, texId);
        return texId;
    }

    /**
     * Builds ordered color candidate names for each material from the PMX or PMD file, with the
     * same guards as the blend-mode builder; a parse failure logs a warning and yields no
     * candidates.
     */
    private static Map<Integer, List<String>> buildMmdMaterialTextureCandidates(ModelPresetConfig config, Path presetFolder) {
        if (config == null || presetFolder == null || config.modelFile == null || config.modelFile.isBlank()) {
            return Collections.emptyMap();
        }
        String ext = AssetFormatSupport.extensionOf(config.modelFile);
        if (!".pmx".equals(ext) && !".pmd".equals(ext)) {
            return Collections.emptyMap();
        }
        Path modelPath = presetFolder.resolve(config.modelFile).normalize();
        if (!Files.isRegularFile(modelPath)) {
            return Collections.emptyMap();
        }

        try {
            if (".pmx".equals(ext)) {
                return buildPmxMaterialTextureCandidates(PMXFile.read(modelPath));
            }
            return buildPmdMaterialTextureCandidates(PMDFile.read(modelPath));
        } catch (Throwable t) {
            FBXMoffler.LOGGER.warn("[FBXMoffler] Could not build MMD toon candidates for '{}': {}",
                    modelPath.getFileName(), t.getMessage());
            return Collections.emptyMap();
        }
    }

    /**
     * Same guards and error handling as the color candidate builder, but the lists hold only toon
     * names.
     */
    private static Map<Integer, List<String>> buildMmdToonTextureCandidates(ModelPresetConfig config, Path presetFolder) {
        if (config == null || presetFolder == null || config.modelFile == null || config.modelFile.isBlank()) {
            return Collections.emptyMap();
        }
        String ext = AssetFormatSupport.extensionOf(config.modelFile);
        if (!".pmx".equals(ext) && !".pmd".equals(ext)) {
            return Collections.emptyMap();
        }
        Path modelPath = presetFolder.resolve(config.modelFile).normalize();
        if (!Files.isRegularFile(modelPath)) {
            return Collections.emptyMap();
        }

        try {
            if (".pmx".equals(ext)) {
                return buildPmxToonTextureCandidates(PMXFile.read(modelPath));
            }
            return buildPmdToonTextureCandidates(PMDFile.read(modelPath));
        } catch (Throwable t) {
            FBXMoffler.LOGGER.warn("[FBXMoffler] Could not build MMD toon-only candidates for '{}': {}",
                    modelPath.getFileName(), t.getMessage());
            return Collections.emptyMap();
        }
    }

    private static Map<Integer, List<String>> buildPmxToonTextureCandidates(PMXFile file) {
        if (file == null) return Collections.emptyMap();
        List<String> textures = file.textures();
        List<PMXFile.Material> materials = file.materials();

        // True when any material declares a toon, either as a valid entry in the texture table
        // (toonMode 0) or as a built-in slot 0..9 (toonMode 1); it decides whether every material
        // receives the full list of built-in toon names.
        boolean modelHasToonFromModel = false;
        for (PMXFile.Material mat : materials) {
            if (mat == null) continue;
            if (mat.toonMode == 0 && pickTextureEntry(textures, mat.toonTextureIndex) != null) {
                modelHasToonFromModel = true;
                break;
            }
            if (mat.toonMode == 1 && mat.toonTextureIndex >= 0 && mat.toonTextureIndex < MMD_HARDCODED_TOON_COUNT) {
                modelHasToonFromModel = true;
                break;
            }
        }

        Map<Integer, List<String>> out = new LinkedHashMap<>();
        // Null materials are skipped and leave no entry for their index.
        for (int matIndex = 0; matIndex < materials.size(); matIndex++) {
            PMXFile.Material mat = materials.get(matIndex);
            if (mat == null) continue;

            List<String> toonOnly = new ArrayList<>();
            // toonMode 0 reads the shared texture table, while toonMode 1 selects built-in names;
            // e.g. toonTextureIndex 2 adds "toon03.bmp", "toon3.bmp", "toon03" and "toon3".
            if (mat.toonMode == 0) {
                addCandidate(toonOnly, pickTextureEntry(textures, mat.toonTextureIndex));
            } else if (mat.toonMode == 1 && mat.toonTextureIndex >= 0 && mat.toonTextureIndex < MMD_HARDCODED_TOON_COUNT) {
                addHardcodedToonCandidates(toonOnly, mat.toonTextureIndex);
            }

            // If the model has no toon declarations at all, broaden to all hardcoded toon names.
            if (!modelHasToonFromModel) {
                // Applied to every material when the model declares no toon anywhere, giving each
                // non-null material 38 distinct names: four forms for each of toon01..toon09 and
                // two for toon10, whose padded and plain forms are the same.
                addHardcodedToonFallbacks(toonOnly, -1);
            }

            // A material without a toon, in a model that declares toons elsewhere, gets no entry,
            // and resolveToonTexture returns 0 for it.
            if (!toonOnly.isEmpty()) out.put(matIndex, toonOnly);
        }
        return out;
    }

    private static Map<Integer, List<String>> buildPmdToonTextureCandidates(PMDFile file) {
        if (file == null) return Collections.emptyMap();
        List<PMDFile.Material> materials = file.materials();
        List<String> toonTextureNames = file.toonTextureNames();

        // PMD materials point into the file's toon name table; a non-blank name at a valid index
        // counts as a declaration.
        boolean modelHasToonFromModel = false;
        for (PMDFile.Material mat : materials) {
            if (mat == null) continue;
            if (mat.toonIndex >= 0 && mat.toonIndex < toonTextureNames.size()) {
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
            if (mat == null) continue;

            List<String> toonOnly = new ArrayList<>();
            // A negative or out-of-range toonIndex adds nothing for this material.
            if (mat.toonIndex >= 0 && mat.toonIndex < toonTextureNames.size()) {
                addCandidate(toonOnly, toonTextureNames.get(mat.toonIndex));
            }

            // Expanded fallback for toon-only resolution in PMD.
            if (!modelHasToonFromModel) {
                addHardcodedToonFallbacks(toonOnly, -1);
            }

            if (!toonOnly.isEmpty()) out.put(matIndex, toonOnly);
        }
        return out;
    }

    /**
     * Builds, for each PMX material, an ordered color candidate list: diffuse texture, sphere
     * texture, then the toon texture or the built-in toon names. Because toon names are part of
     * this list, resolveTexture may settle on a toon image when neither the diffuse nor the sphere
     * file resolves.
     */
    private static Map<Integer, List<String>> buildPmxMaterialTextureCandidates(PMXFile file) {
        if (file == null) return Collections.emptyMap();
        List<String> textures = file.textures();
        List<PMXFile.Material> materials = file.materials();
        boolean modelHasToonFromModel = false;
        for (PMXFile.Material mat : materials) {
            if (mat == null) continue;
            if (mat.toonMode == 0 && pickTextureEntry(textures, mat.toonTextureIndex) != null) {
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
            if (mat == null) continue;
            List<String> ordered = new ArrayList<>();

            // pickTextureEntry returns null for index -1 or an out-of-range index, and
            // addCandidate ignores null, so a material without a diffuse texture starts with its
            // sphere name.
            addCandidate(ordered, pickTextureEntry(textures, mat.textureIndex));
            addCandidate(ordered, pickTextureEntry(textures, mat.sphereTextureIndex));

            if (mat.toonMode == 0) {
                addCandidate(ordered, pickTextureEntry(textures, mat.toonTextureIndex));
            } else if (mat.toonMode == 1 && mat.toonTextureIndex >= 0 && mat.toonTextureIndex < MMD_HARDCODED_TOON_COUNT) {
                addHardcodedToonCandidates(ordered, mat.toonTextureIndex);
            }

            // Expanded fallback for full-material resolution:
            // if the model declares no toon at all, allow the hardcoded toonNN names.
            if (!modelHasToonFromModel) {
                addHardcodedToonFallbacks(ordered, -1);
            }

            if (!ordered.isEmpty()) out.put(matIndex, ordered);
        }
        return out;
    }

    /**
     * PMD version of the color candidate list: the first '*'-separated token of textureName, then
     * the material's toon table name, then all built-in toon names when the model declares none.
     * For "body.bmp*sph.spa" the first candidate is "body.bmp".
     */
    private static Map<Integer, List<String>> buildPmdMaterialTextureCandidates(PMDFile file) {
        if (file == null) return Collections.emptyMap();
        List<PMDFile.Material> materials = file.materials();
        List<String> toonTextureNames = file.toonTextureNames();
        boolean modelHasToonFromModel = false;
        for (PMDFile.Material mat : materials) {
            if (mat == null) continue;
            if (mat.toonIndex >= 0 && mat.toonIndex < toonTextureNames.size()) {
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
            if (mat == null) continue;
            List<String> ordered = new ArrayList<>();

            addCandidate(ordered, firstPmdTextureToken(mat.textureName));
            if (mat.toonIndex >= 0 && mat.toonIndex < toonTextureNames.size()) {
                addCandidate(ordered, toonTextureNames.get(mat.toonIndex));
            }

            // Expanded fallback for full-material resolution in PMD.
            if (!modelHasToonFromModel) {
                addHardcodedToonFallbacks(ordered, -1);
            }

            if (!ordered.isEmpty()) out.put(matIndex, ordered);
        }
        return out;
    }

    /**
     * Puts the preferred slot's names first when the slot is in 0..9, then adds all ten slots in
     * order; addCandidate drops the preferred slot's repeats.
     */
    private static void addHardcodedToonFallbacks(List<String> out, int preferredToonIndex) {
        if (preferredToonIndex >= 0 && preferredToonIndex < MMD_HARDCODED_TOON_COUNT) {
            addHardcodedToonCandidates(out, preferredToonIndex);
        }
        for (int i = 0; i < MMD_HARDCODED_TOON_COUNT; i++) {
            addHardcodedToonCandidates(out, i);
        }
    }

    private static String hardcodedToonNameZeroPadded(int toonIndexZeroBased) {
        if (toonIndexZeroBased < 0 || toonIndexZeroBased >= MMD_HARDCODED_TOON_COUNT) return null;
        // Slots are zero-based but names are one-based: slot 0 gives "toon01.bmp" and slot 9 gives
        // "toon10.bmp".
        return String.format(Locale.ROOT, "toon%02d.bmp", toonIndexZeroBased + 1);
    }

    private static String hardcodedToonNameNoPadding(int toonIndexZeroBased) {
        if (toonIndexZeroBased < 0 || toonIndexZeroBased >= MMD_HARDCODED_TOON_COUNT) return null;
        // Slot 0 gives "toon1.bmp"; for slot 9 both forms are equal and addCandidate keeps one of
        // them.
        return String.format(Locale.ROOT, "toon%d.bmp", toonIndexZeroBased + 1);
    }

    private static void addHardcodedToonCandidates(List<String> out, int toonIndexZeroBased) {
        if (toonIndexZeroBased < 0 || toonIndexZeroBased >= MMD_HARDCODED_TOON_COUNT) return;
        String padded = hardcodedToonNameZeroPadded(toonIndexZeroBased);
        String plain = hardcodedToonNameNoPadding(toonIndexZeroBased);
        // Keep both explicit file names and stem-only variants so resolver can
        // match whichever extension exists on disk (for example .bmp / .png).
        addCandidate(out, padded);
        addCandidate(out, plain);
        // For slot 2 the four additions are "toon03.bmp", "toon3.bmp", "toon03" and "toon3".
        addCandidate(out, stemOf(padded));
        addCandidate(out, stemOf(plain));
    }

    /**
     * Returns the trimmed entry, or null for a null table, an index outside 0..size-1 or a blank
     * entry; e.g. index -1 gives null.
     */
    private static String pickTextureEntry(List<String> textures, int index) {
        if (textures == null || index < 0 || index >= textures.size()) return null;
        String value = textures.get(index);
        if (value == null) return null;
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Returns the first non-blank trimmed piece, e.g. " *face.png*x.spa" gives "face.png"; returns
     * null when every piece is blank.
     */
    private static String firstPmdTextureToken(String textureName) {
        if (textureName == null || textureName.isBlank()) return null;
        String[] tokens = textureName.split("\\*");
        for (String token : tokens) {
            if (token == null) continue;
            String trimmed = token.trim();
            if (!trimmed.isEmpty()) return trimmed;
        }
        return null;
    }

    /**
     * Trims the value and skips null or blank ones, keeping only the first spelling of names that
     * are equal ignoring case; e.g. adding "Toon01.bmp" after "toon01.bmp" changes nothing. List
     * order is the lookup priority.
     */
    private static void addCandidate(List<String> out, String value) {
        if (out == null || value == null) return;
        String trimmed = value.trim();
        if (trimmed.isEmpty()) return;
        for (String existing : out) {
            if (existing.equalsIgnoreCase(trimmed)) return;
        }
        out.add(trimmed);
    }
    /**
     * Maps a texture reference to an existing regular file: first as an absolute path, then
     * relative to the preset folder, otherwise by searching the whole preset tree for the
     * shallowest file with the same name, or the same stem and an image extension, ignoring case.
     * Returns null when nothing matches or the search fails.
     */
    private static Path resolveTextureReferenceInPreset(Path presetFolder, String rawRef) {
        if (presetFolder == null || rawRef == null || rawRef.isBlank()) return null;
        String normalized = normalizeTextureRef(rawRef);
        if (normalized.isBlank()) return null;

        try {
            Path path = Path.of(normalized).normalize();
            // An absolute reference that names a regular file is returned directly.
            if (path.isAbsolute() && Files.isRegularFile(path)) return path;

            Path rel = presetFolder.resolve(path).normalize();
            if (Files.isRegularFile(rel)) return rel;
        } catch (Throwable ignored) {}

        // From here on only the last path segment is compared, so "old/dir/Body.png" can match
        // "tex/body.png".
        String fileName = fileNameOfRef(normalized);
        if (fileName.isBlank() || !Files.isDirectory(presetFolder)) return null;

        String fileNameLower = fileName.toLowerCase(Locale.ROOT);
        String stemLower = stemOf(fileName).toLowerCase(Locale.ROOT);
        try (Stream<Path> walk = Files.walk(presetFolder)) {
            return walk
                    .filter(Files::isRegularFile)
                    .filter(p -> {
                        String name = p.getFileName().toString();
                        String nameLower = name.toLowerCase(Locale.ROOT);
                        if (nameLower.equals(fileNameLower)) return true;
                        // A non-image file matches only by exact name, while an image file also
                        // matches on its stem; e.g. the reference "toon01.bmp" accepts
                        // "Toon01.png".
                        if (IMG_EXTS.stream().anyMatch(nameLower::endsWith)) {
                            // Accept same stem with a different image extension (e.g. toon01.bmp -> toon01.png).
                            return stemOf(name).equalsIgnoreCase(stemLower);
                        }
                        return false;
                    })
                    .sorted(Comparator.comparingInt(p -> presetFolder.relativize(p).getNameCount()))
                    .findFirst()
                    .orElse(null);
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * Strips one pair of matching quotes, turns backslashes into slashes, collapses repeated
     * slashes and removes leading "./" and "/" runs; e.g. a quoted .\tex\\a.png becomes
     * ./tex//a.png, then ./tex/a.png, then tex/a.png.
     */
    private static String normalizeTextureRef(String rawPath) {
        if (rawPath == null) return "";
        String out = rawPath.trim();
        if (out.isEmpty()) return "";

        if ((out.startsWith("\"") && out.endsWith("\"")) || (out.startsWith("'") && out.endsWith("'"))) {
            out = out.substring(1, out.length() - 1).trim();
        }
        out = out.replace('\\', '/');
        while (out.contains("//")) out = out.replace("//", "/");
        while (out.startsWith("./")) out = out.substring(2);
        while (out.startsWith("/")) out = out.substring(1);
        return out.trim();
    }

    private static String fileNameOfRef(String ref) {
        if (ref == null || ref.isBlank()) return "";
        // Either separator counts; a reference that ends in a separator has no name after it and
        // is returned whole, e.g. "dir/" stays "dir/".
        int slash = Math.max(ref.lastIndexOf('/'), ref.lastIndexOf('\\'));
        if (slash >= 0 && slash + 1 < ref.length()) return ref.substring(slash + 1);
        return ref;
    }

    private static String stemOf(String fileName) {
        if (fileName == null || fileName.isBlank()) return "";
        int dot = fileName.lastIndexOf('.');
        // The dot must be past position 0, so "toon01.bmp" gives "toon01", "a.b.png" gives "a.b"
        // and ".bmp" is kept whole.
        if (dot > 0) return fileName.substring(0, dot);
        return fileName;
    }

    private static void logUsedToonIfApplicable(int materialIndex, String ref, Path resolvedPath) {
        // Logs only refs whose stem is "toon" or "toon" followed by digits only; e.g. "toon03.bmp"
        // is logged but "skin.png" is not.
        if (!looksLikeToonRef(ref) || resolvedPath == null) return;
        FBXMoffler.LOGGER.info("[FBXMoffler] materialIndex={} used toon(s): ref='{}' resolved='{}'",
                materialIndex, ref, resolvedPath.getFileName());
    }

    private static boolean looksLikeToonRef(String ref) {
        if (ref == null || ref.isBlank()) return false;
        String normalized = normalizeTextureRef(ref).toLowerCase(Locale.ROOT);
        String file = fileNameOfRef(normalized).toLowerCase(Locale.ROOT);
        String stem = stemOf(file).toLowerCase(Locale.ROOT);
        if (!stem.startsWith("toon")) return false;
        if (stem.length() == 4) return true;
        for (int i = 4; i < stem.length(); i++) {
            if (!Character.isDigit(stem.charAt(i))) return false;
        }
        return true;
    }

    /**
     * Searches the whole preset tree for image files whose stem is "toon" plus optional digits,
     * and orders them by depth and then by lower-cased name. It returns the first file whose
     * number matches a preferred number, trying preferences in order, or else the first file
     * overall. Returns null when there is no folder, no toon file or an I/O error.
     */
    private static Path resolveToonByDirectFolderScan(Path presetFolder, List<String> preferredRefs) {
        if (presetFolder == null || !Files.isDirectory(presetFolder)) return null;

        List<Integer> preferredToonNumbers = extractPreferredToonNumbers(preferredRefs);
        try (Stream<Path> walk = Files.walk(presetFolder)) {
            List<Path> toonFiles = walk
                    .filter(Files::isRegularFile)
                    .filter(p -> {
                        String name = p.getFileName().toString();
                        String lower = name.toLowerCase(Locale.ROOT);
                        if (!IMG_EXTS.stream().anyMatch(lower::endsWith)) return false;
                        return isToonStem(stemOf(lower));
                    })
                    .sorted(Comparator
                            .comparingInt((Path p) -> presetFolder.relativize(p).getNameCount())
                            .thenComparing(p -> p.getFileName().toString().toLowerCase(Locale.ROOT)))
                    .toList();

            if (toonFiles.isEmpty()) return null;

            // Preference beats depth: with preferred [3] and the files "toon01.bmp" and
            // "sub/toon3.png", the deeper "sub/toon3.png" is returned.
            for (int wanted : preferredToonNumbers) {
                Path match = findToonByNumber(toonFiles, wanted);
                if (match != null) return match;
            }

            // Fallback: even if references did not declare a particular toonNN,
            // still use the first discovered toon file under the preset directory.
            return toonFiles.get(0);
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * Keeps each positive number once, in first-seen order; e.g. ["toon03.bmp", "toon3",
     * "body.png", "toon01"] gives [3, 1].
     */
    private static List<Integer> extractPreferredToonNumbers(List<String> refs) {
        if (refs == null || refs.isEmpty()) return Collections.emptyList();
        LinkedHashSet<Integer> ordered = new LinkedHashSet<>();
        for (String ref : refs) {
            int n = parseToonNumber(ref);
            if (n > 0) ordered.add(n);
        }
        return new ArrayList<>(ordered);
    }

    /**
     * Compares numerically, so "toon03" and "toon3" both match 3; a plain "toon" parses to -1 and
     * never matches.
     */
    private static Path findToonByNumber(List<Path> toonFiles, int wantedNumber) {
        if (toonFiles == null || toonFiles.isEmpty() || wantedNumber <= 0) return null;
        for (Path p : toonFiles) {
            String stem = stemOf(p.getFileName().toString().toLowerCase(Locale.ROOT));
            int n = parseToonNumber(stem);
            if (n == wantedNumber) return p;
        }
        return null;
    }

    /**
     * Same rule as looksLikeToonRef, applied to a stem that has already been extracted.
     */
    private static boolean isToonStem(String stem) {
        if (stem == null || stem.isBlank()) return false;
        String lower = stem.toLowerCase(Locale.ROOT);
        if (!lower.startsWith("toon")) return false;
        if (lower.length() == 4) return true;
        for (int i = 4; i < lower.length(); i++) {
            if (!Character.isDigit(lower.charAt(i))) return false;
        }
        return true;
    }

    /**
     * Requires at least one digit after "toon" and nothing else; e.g. "toon07.bmp" gives 7, while
     * "toon" and "toonA" give -1. Digits too long for an int, such as "toon99999999999", also give
     * -1 through the caught exception.
     */
    private static int parseToonNumber(String value) {
        if (value == null || value.isBlank()) return -1;
        String normalized = normalizeTextureRef(value).toLowerCase(Locale.ROOT);
        String file = fileNameOfRef(normalized);
        String stem = stemOf(file).toLowerCase(Locale.ROOT);
        if (!stem.startsWith("toon") || stem.length() <= 4) return -1;
        for (int i = 4; i < stem.length(); i++) {
            if (!Character.isDigit(stem.charAt(i))) return -1;
        }
        try {
            return Integer.parseInt(stem.substring(4));
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }
    /**
     * Looks only at direct children, because Files.list does not recurse. It sorts by file name so
     * the pick is repeatable and uploads the first "embedded_" image; the sort is case-sensitive,
     * so "embedded_B.png" comes before "embedded_a.png".
     */
    private static int scanFolderForEmbeddedTexture(Path dir) {
        try (Stream<Path> stream = Files.list(dir)) {
            return stream
                    .filter(Files::isRegularFile)
                    .sorted(Comparator.comparing(p -> p.getFileName().toString()))
                    .filter(p -> {
                        String name = p.getFileName().toString().toLowerCase(Locale.ROOT);
                        if (!name.startsWith("embedded_")) return false;
                        return IMG_EXTS.stream().anyMatch(name::endsWith);
                    })
                    .findFirst()
                    .map(GpuModelCache::uploadTexture)
                    .orElse(0);
        } catch (IOException e) {
            // An I/O failure yields 0, which upload treats as having no embedded fallback.
            FBXMoffler.LOGGER.warn("[FBXMoffler] Could not scan embedded textures in {}: {}", dir, e.getMessage());
            return 0;
        }
    }

    /**
     * Takes the first direct child with an image extension in directory listing order, since no
     * sort is applied here.
     */
    private static int scanFolderForTexture(Path dir) {
        try (Stream<Path> stream = Files.list(dir)) {
            return stream
                    .filter(p -> {
                        String name = p.getFileName().toString().toLowerCase(Locale.ROOT);
                        return IMG_EXTS.stream().anyMatch(name::endsWith);
                    })
                    .findFirst()
                    .map(GpuModelCache::uploadTexture)
                    .orElse(0);
        } catch (IOException e) {
            FBXMoffler.LOGGER.warn("[FBXMoffler] Could not scan preset folder for textures: {}", e.getMessage());
            return 0;
        }
    }

    /**
     * Load an image file, validate its dimensions, and upload it to a new
     * GL texture with mipmapless linear filtering. Returns a checkerboard
     * texture on any failure (unreadable or empty file, decode error,
     * oversized, invalid dims).
     */
    public static int uploadTexture(Path imagePath) {
        // GL calls follow, so a caller off the render thread fails here before any file is read.
        RenderSystem.assertOnRenderThread();

        try {
            // The whole file is read onto the heap and then copied into a direct buffer, because
            // LWJGL's STB binding reads from a direct buffer.
            byte[] raw = Files.readAllBytes(imagePath);
            if (raw.length == 0) {
                FBXMoffler.LOGGER.warn("[FBXMoffler] Texture is empty: {}", imagePath.getFileName());
                return createCheckerboardTexture();
            }
            ByteBuffer fileBuf = BufferUtils.createByteBuffer(raw.length);
            // flip sets the limit to the byte count, which is the length STB decodes.
            fileBuf.put(raw).flip();
            return decodeAndUpload(fileBuf, imagePath.getFileName().toString());
        } catch (IOException e) {
            FBXMoffler.LOGGER.warn("[FBXMoffler] Could not load texture {}: {}", imagePath, e.getMessage());
            return createCheckerboardTexture();
        }
    }

    /**
     * Upload an encoded image (PNG/JPEG/TGA/BMP) already in memory.
     * Returns a checkerboard texture on any failure.
     */
    static int uploadTextureFromBytes(byte[] bytes, String debugName) {
        RenderSystem.assertOnRenderThread();

        // Null or empty input gives a new checkerboard without calling STB.
        if (bytes == null || bytes.length == 0) return createCheckerboardTexture();
        ByteBuffer fileBuf = BufferUtils.createByteBuffer(bytes.length);
        fileBuf.put(bytes).flip();
        return decodeAndUpload(fileBuf, debugName);
    }

    /**
     * Decodes with STB into 8-bit RGBA, checks the size against the driver limit and creates a
     * linear-filtered texture; each failure path returns a new checkerboard and frees the decoded
     * pixels when they exist. The scratch IntBuffers live on LWJGL's thread-local stack and are
     * released when the try block ends.
     */
    private static int decodeAndUpload(ByteBuffer fileBuf, String debugName) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer w = stack.mallocInt(1);
            IntBuffer h = stack.mallocInt(1);
            IntBuffer c = stack.mallocInt(1);
            // Requesting 4 channels makes STB expand grey, grey-alpha or RGB sources to RGBA,
            // which matches the GL_RGBA upload below.
            ByteBuffer imgData = STBImage.stbi_load_from_memory(fileBuf, w, h, c, 4);
            if (imgData == null) {
                FBXMoffler.LOGGER.warn("[FBXMoffler] STBImage failed for {}: {}",
                        debugName, STBImage.stbi_failure_reason());
                return createCheckerboardTexture();
            }

            int width  = w.get(0);
            int height = h.get(0);

            // Queried on each upload; e.g. with a limit of 16384, a 20000x512 image is rejected.
            int maxTexSize = GL11.glGetInteger(GL11.GL_MAX_TEXTURE_SIZE);
            if (width <= 0 || height <= 0 || width > maxTexSize || height > maxTexSize) {
                FBXMoffler.LOGGER.warn("[FBXMoffler] Rejecting texture {} ({}x{}, GL max={})",
                        debugName, width, height, maxTexSize);
                STBImage.stbi_image_free(imgData);
                return createCheckerboardTexture();
            }

            // A texture name is created only after validation, so a rejected image allocates
            // nothing besides its checkerboard.
            int id = GL11.glGenTextures();

            // Save current GL state so we never leak binder/unpack-alignment
            // modifications into vanilla rendering.
            int prevActiveTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
            // Unit 0 is made active before its binding is read, so prevTexture0 records unit 0's
            // binding and the upload happens on unit 0.
            GlStateManager._activeTexture(GL13.GL_TEXTURE0);
            int prevTexture0 = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            GlStateManager._bindTexture(id);

            // All four unpack values are captured so that the restore below returns exactly what
            // the surrounding code had set.
            int prevAlignment   = GL11.glGetInteger(GL11.GL_UNPACK_ALIGNMENT);
            int prevRowLength   = GL11.glGetInteger(GL11.GL_UNPACK_ROW_LENGTH);
            int prevSkipPixels  = GL11.glGetInteger(GL11.GL_UNPACK_SKIP_PIXELS);
            int prevSkipRows    = GL11.glGetInteger(GL11.GL_UNPACK_SKIP_ROWS);

            // Tightly packed RGBA rows, no row padding.
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
            // Zeroing row length and skips makes GL read the STB buffer from its first byte with
            // rows exactly width*4 bytes apart, e.g. 1024 bytes for a 256-pixel-wide image.
            GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);

            // Only level 0 is uploaded and no mipmaps are generated.
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA,
                    width, height, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, imgData);

            // Restore unpack state and texture bindings.
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, prevAlignment);
            GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, prevRowLength);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, prevSkipPixels);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, prevSkipRows);

            // Set while the new texture is still bound; GL's default minification filter samples
            // mipmaps, which this single-level texture lacks, so without this line the texture
            // would be incomplete.
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);

            // The binding is restored while unit 0 is still active, and only then is the previous
            // unit reactivated; swapping these two calls would put prevTexture0 on the wrong unit.
            GlStateManager._bindTexture(prevTexture0);
            GlStateManager._activeTexture(prevActiveTexture);

            // glTexImage2D has read the client pixels by the time it returns, so the STB buffer
            // can be freed only now.
            STBImage.stbi_image_free(imgData);
            return id;
        }
    }

    /**
     * Create a 16x16 magenta/black checkerboard texture. Saves and restores GL
     * pixel-unpack state to keep vanilla rendering stable.
     */
    public static int createCheckerboardTexture() {
        final int SIZE = 16;
        final int CELL = 4; // 16/4 = 4 cells per axis
        // 16*16 pixels times 4 bytes gives 1024 bytes of RGBA.
        byte[] data = new byte[SIZE * SIZE * 4];
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                // Cells whose 4-pixel column and row indices add up to an even number get R=B=255
                // (magenta), the rest black; e.g. pixel (5, 6) lies in cell (1, 1), sum 2,
                // magenta, while (5, 2) lies in cell (1, 0), sum 1, black.
                boolean white = ((x / CELL) + (y / CELL)) % 2 == 0;
                int p = (y * SIZE + x) * 4;
                data[p]     = (byte)(white ? 0xFF : 0x00); // R
                data[p + 1] = 0;                            // G
                data[p + 2] = (byte)(white ? 0xFF : 0x00); // B
                data[p + 3] = (byte) 0xFF;                 // alpha
            }
        }
        ByteBuffer buf = BufferUtils.createByteBuffer(data.length);
        buf.put(data).flip();
        // Uses the same unit-0 save and restore as image uploads; only alignment and row length
        // are saved, the two unpack values this upload changes.
        int id = GL11.glGenTextures();

        int prevActiveTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        int prevTexture0 = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        GlStateManager._bindTexture(id);

        int prevAlignment  = GL11.glGetInteger(GL11.GL_UNPACK_ALIGNMENT);
        int prevRowLength  = GL11.glGetInteger(GL11.GL_UNPACK_ROW_LENGTH);
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
        GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);

        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA,
                SIZE, SIZE, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, buf);

        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, prevAlignment);
        GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, prevRowLength);

        // Nearest filtering keeps the cell edges sharp when the small texture is stretched over a
        // mesh, and it needs no mipmaps.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);

        GlStateManager._bindTexture(prevTexture0);
        GlStateManager._activeTexture(prevActiveTexture);
        // Each call makes a new texture ID that the caller must delete.
        return id;
    }

    /**
     * Create a 32x1 default toon ramp texture (linear grayscale quantized into 4 bands).
     */
    public static int createDefaultToonRampTexture() {
        final int WIDTH = 32;
        final int HEIGHT = 1;
        byte[] data = new byte[WIDTH * HEIGHT * 4];

        for (int x = 0; x < WIDTH; x++) {
            // t runs from 0 at x=0 to 1 at x=31 in steps of 1/31.
            float t = (float) x / (float) (WIDTH - 1);
            float v;
            // Each band covers 8 texels: x 0..7 (t below 0.25) gives 0.25, 8..15 gives 0.45,
            // 16..23 gives 0.70 and 24..31 gives 1.0; e.g. x=7 has t of about 0.226 and x=8 about
            // 0.258.
            if (t < 0.25f) v = 0.25f;
            else if (t < 0.5f) v = 0.45f;
            else if (t < 0.75f) v = 0.70f;
            else v = 1.0f;

            // Levels are scaled to bytes and rounded, e.g. 0.25 gives 64 and 1.0 gives 255; none
            // of the four levels is changed by the clamp.
            int c = Math.max(0, Math.min(255, Math.round(v * 255.0f)));
            int p = x * 4;
            data[p] = (byte) c;
            data[p + 1] = (byte) c;
            data[p + 2] = (byte) c;
            data[p + 3] = (byte) 0xFF;
        }

        ByteBuffer buf = BufferUtils.createByteBuffer(data.length);
        buf.put(data).flip();

        // Same unit-0 save, bind and restore sequence as the other uploads, again saving only
        // alignment and row length.
        int id = GL11.glGenTextures();

        int prevActiveTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        int prevTexture0 = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        GlStateManager._bindTexture(id);

        int prevAlignment = GL11.glGetInteger(GL11.GL_UNPACK_ALIGNMENT);
        int prevRowLength = GL11.glGetInteger(GL11.GL_UNPACK_ROW_LENGTH);
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
        GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);

        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA,
                WIDTH, HEIGHT, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, buf);

        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, prevAlignment);
        GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, prevRowLength);

        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        // Clamping to the edge keeps linear filtering at either end of the ramp from mixing in
        // texels from the opposite end.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);

        GlStateManager._bindTexture(prevTexture0);
        GlStateManager._activeTexture(prevActiveTexture);
        return id;
    }
}
