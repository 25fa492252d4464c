/*
 * Represents one blockrender preset kept as a folder with preset.json, the model file, copied
 * textures and a thumbnail. load reads an existing folder's config. create builds a new folder by
 * copying a source model and its referenced textures, rendering a preview and writing the config
 * last. Neither reads geometry: loadAsync parses the model on one shared daemon thread, moving the
 * status from PENDING through LOADING to LOADED or FAILED, and reloadAsync resets to PENDING to
 * start over. Model and error are published under the instance monitor, while loadStatus is
 * volatile for polling.
 */
package com.jaltevia.customs.fbxmoffler.preset.blockrender;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jaltevia.customs.fbxmoffler.FBXMoffler;
import com.jaltevia.customs.fbxmoffler.core.FBXLoader;
import com.jaltevia.customs.fbxmoffler.core.FBXMesh;
import com.jaltevia.customs.fbxmoffler.core.FBXModel;
import com.jaltevia.customs.fbxmoffler.render.ModelThumbnailRenderer;
import com.jaltevia.customs.fbxmoffler.util.AssetFormatSupport;
import com.jaltevia.customs.fbxmoffler.util.PresetIdSanitizer;
import com.quarerel.custom.lib.DollCandice;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

/**
 * A loaded FBXMoffler blockrender model preset.
 */
public final class BlockRenderModelPreset {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String CONFIG_FILE = "preset.json";
    private static final Set<String> WINDOWS_RESERVED_NAMES = Set.of(
            "con", "prn", "aux", "nul",
            "com1", "com2", "com3", "com4", "com5", "com6", "com7", "com8", "com9",
            "lpt1", "lpt2", "lpt3", "lpt4", "lpt5", "lpt6", "lpt7", "lpt8", "lpt9");

    /**
     * One daemon worker means preset models load one at a time in submission order, and the thread
     * does not keep the JVM alive at shutdown.
     */
    private static final ExecutorService ASSET_LOAD_EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "fbxmoffler-blockrender-asset-loader");
        t.setDaemon(true);
        return t;
    });

    /**
     * Lifecycle of the background model load; only PENDING lets loadAsync submit work.
     */
    public enum LoadStatus {
        PENDING,
        LOADING,
        LOADED,
        FAILED
    }

    public final String id;
    public final Path folder;
    public final BlockRenderPresetConfig config;

    /**
     * Null until a load succeeds, and null again after reloadAsync; read it through the
     * synchronized getModel.
     */
    private FBXModel model;
    private volatile LoadStatus loadStatus = LoadStatus.PENDING;
    private String loadError = null;

    /**
     * Fills null config fields with defaults in place, so the config object passed in is itself
     * changed and any caller holding it sees those defaults.
     */
    private BlockRenderModelPreset(String id, Path folder, BlockRenderPresetConfig config) {
        this.id = id;
        this.folder = folder;
        this.config = config;
        if (this.config.textureOverrides == null) {
            this.config.textureOverrides = new LinkedHashMap<>();
        }
        if (this.config.importPolicy == null) {
            this.config.importPolicy = BlockRenderPresetConfig.ImportScalePolicy.MANUAL;
        }
        if (this.config.upAxis == null) {
            this.config.upAxis = BlockRenderPresetConfig.UpAxis.Y;
        }
        if (this.config.thumbnailFile == null || this.config.thumbnailFile.isBlank()) {
            this.config.thumbnailFile = "thumbnail.png";
        }
        if (this.config.modelFile == null) {
            this.config.modelFile = "";
        }
        if (this.config.textureFile == null) {
            this.config.textureFile = "";
        }
    }

    public static BlockRenderModelPreset load(Path folder) throws IOException {
        // Runs before preset.json is checked or read; loadAsync repeats the same call before
        // reading the model file.
        DollCandice.preparePresetForLoad(folder);
        Path configPath = folder.resolve(CONFIG_FILE);
        if (!Files.exists(configPath)) {
            throw new IOException("Missing " + CONFIG_FILE + " in: " + folder);
        }

        try (Reader r = Files.newBufferedReader(configPath, StandardCharsets.UTF_8)) {
            BlockRenderPresetConfig cfg = GSON.fromJson(r, BlockRenderPresetConfig.class);
            if (cfg == null) {
                throw new IOException("Invalid " + CONFIG_FILE + " in: " + folder);
            }
            // A missing or blank id falls back to the folder name as it stands; a given id goes
            // through PresetIdSanitizer.
            if (cfg.id == null || cfg.id.isBlank()) {
                cfg.id = folder.getFileName().toString();
            } else {
                cfg.id = sanitizePresetId(cfg.id);
            }
            return new BlockRenderModelPreset(cfg.id, folder, cfg);
        }
    }

    public static BlockRenderModelPreset create(Path presetsRoot, Path sourceModel,
            BlockRenderPresetConfig cfg) throws IOException {
        // A blank id is derived from cfg.name. Either way, the sanitized id also becomes the new
        // folder's name under presetsRoot.
        if (cfg.id == null || cfg.id.isBlank()) {
            cfg.id = sanitizePresetId(cfg.name);
        } else {
            cfg.id = sanitizePresetId(cfg.id);
        }
        if (cfg.textureOverrides == null) {
            cfg.textureOverrides = new LinkedHashMap<>();
        }
        if (cfg.modelFile == null || cfg.modelFile.isBlank()) {
            cfg.modelFile = sourceModel.getFileName().toString();
        }
        if (cfg.thumbnailFile == null || cfg.thumbnailFile.isBlank()) {
            cfg.thumbnailFile = "thumbnail.png";
        }
        if (cfg.importPolicy == null) {
            cfg.importPolicy = BlockRenderPresetConfig.ImportScalePolicy.MANUAL;
        }
        if (cfg.upAxis == null) {
            cfg.upAxis = BlockRenderPresetConfig.UpAxis.Y;
        }
        // The format check runs before any directory is created, so a rejected model leaves
        // nothing on disk.
        if (AssetFormatSupport.isMmdModelFile(cfg.modelFile)) {
            throw new IOException("MMD models are not supported in blockrender_presets.");
        }

        Path folder = presetsRoot.resolve(cfg.id);
        Files.createDirectories(folder);

        Path dest = folder.resolve(cfg.modelFile);
        // Skips the copy when the source already is the destination, as when a preset is
        // re-created from its own folder.
        if (!dest.equals(sourceModel)) {
            Files.copy(sourceModel, dest, StandardCopyOption.REPLACE_EXISTING);
        }

        cfg.unitScaleFactor = FBXLoader.readUnitScaleFactor(sourceModel);

        Path sourceDir = sourceModel.getParent();
        // Textures are keyed by material index. Each one found near the source is copied flat into
        // the preset folder and recorded as index string to file name, e.g. "2" -> "wood.png". A
        // failed copy is logged, and that material simply gets no override.
        Map<Integer, String> matTextures = FBXLoader.extractMaterialTextures(sourceModel);
        for (Map.Entry<Integer, String> e : matTextures.entrySet()) {
            Path texSrc = resolveTexturePath(sourceDir, e.getValue());
            if (texSrc != null && Files.exists(texSrc)) {
                String texFileName = texSrc.getFileName().toString();
                try {
                    Files.copy(texSrc, folder.resolve(texFileName), StandardCopyOption.REPLACE_EXISTING);
                    cfg.textureOverrides.put(String.valueOf(e.getKey()), texFileName);
                } catch (IOException ex) {
                    FBXMoffler.LOGGER.warn("[FBXMoffler] Could not copy blockrender texture '{}': {}",
                            texSrc.getFileName(), ex.getMessage());
                }
            }
        }

        // Embedded GLB textures are written into the folder and merged after the external ones, so
        // for a shared material index the embedded entry replaces the external mapping.
        if (isGlbFile(sourceModel)) {
            Map<Integer, String> embedded = FBXLoader.extractEmbeddedMaterialTextures(sourceModel, folder);
            for (Map.Entry<Integer, String> e : embedded.entrySet()) {
                cfg.textureOverrides.put(String.valueOf(e.getKey()), e.getValue());
            }
        }

        // The preview is rendered before preset.json exists, from the model already copied into
        // the folder, using cfg directly.
        generatePreviewPng(folder, cfg);

        Path cfgPath = folder.resolve(CONFIG_FILE);
        try (Writer w = Files.newBufferedWriter(cfgPath, StandardCharsets.UTF_8)) {
            GSON.toJson(cfg, w);
        }

        // The returned preset is still PENDING; call loadAsync to get geometry.
        return new BlockRenderModelPreset(cfg.id, folder, cfg);
    }

    public void loadAsync() {
        // Only a PENDING preset schedules work, so repeat calls while loading or after finishing
        // do nothing; reloadAsync is the way to load again.
        if (loadStatus != LoadStatus.PENDING) {
            return;
        }
        loadStatus = LoadStatus.LOADING;
        ASSET_LOAD_EXECUTOR.execute(() -> {
            try {
                DollCandice.preparePresetForLoad(folder);
                if (AssetFormatSupport.isMmdModelFile(config.modelFile)) {
                    throw new IOException("MMD models are not supported in blockrender_presets.");
                }
                Path modelPath = folder.resolve(config.modelFile);
                FBXMoffler.LOGGER.info("[FBXMoffler] Loading blockrender preset '{}': {}", id, modelPath);
                // Parsing runs on the loader thread, and the V flip is applied before the model is
                // assigned, so getModel returns only flipped coordinates.
                FBXModel loaded = FBXLoader.load(modelPath);
                applyConfiguredUvFlip(loaded, config.flipUv);
                // Model and status change together under the same instance lock that getModel
                // takes.
                synchronized (BlockRenderModelPreset.this) {
                    model = loaded;
                    loadStatus = LoadStatus.LOADED;
                }
                FBXMoffler.LOGGER.info("[FBXMoffler] Blockrender preset '{}' loaded OK.", id);
            } catch (Exception e) {
                FBXMoffler.LOGGER.error("[FBXMoffler] Blockrender preset '{}' failed to load: {}", id, e.getMessage(), e);
                synchronized (BlockRenderModelPreset.this) {
                    // On failure the model stays null, and only the message is kept for
                    // getLoadError.
                    loadError = e.getMessage();
                    loadStatus = LoadStatus.FAILED;
                }
            }
        });
    }

    public void reloadAsync() {
        // Clearing under the lock and setting PENDING lets the following loadAsync submit a fresh
        // load.
        synchronized (this) {
            loadStatus = LoadStatus.PENDING;
            loadError = null;
            model = null;
        }
        loadAsync();
    }

    public void save() throws IOException {
        // Rejects MMD models before anything is written, then restores the constructor's defaults
        // for fields that may have been nulled since.
        if (AssetFormatSupport.isMmdModelFile(config.modelFile)) {
            throw new IOException("MMD models are not supported in blockrender_presets.");
        }
        if (config.textureOverrides == null) {
            config.textureOverrides = new LinkedHashMap<>();
        }
        if (config.importPolicy == null) {
            config.importPolicy = BlockRenderPresetConfig.ImportScalePolicy.MANUAL;
        }
        if (config.upAxis == null) {
            config.upAxis = BlockRenderPresetConfig.UpAxis.Y;
        }
        if (config.thumbnailFile == null || config.thumbnailFile.isBlank()) {
            config.thumbnailFile = "thumbnail.png";
        }
        Path cfgPath = folder.resolve(CONFIG_FILE);
        try (Writer w = Files.newBufferedWriter(cfgPath, StandardCharsets.UTF_8)) {
            GSON.toJson(config, w);
        }
        // The writer is closed before this call, so it receives the complete file.
        DollCandice.encryptFileIfPresetManaged(cfgPath);
    }

    public synchronized FBXModel getModel() {
        return model;
    }

    public LoadStatus getLoadStatus() {
        return loadStatus;
    }

    public String getLoadError() {
        return loadError;
    }

    /**
     * Configured file names are resolved relative to the preset folder.
     */
    public Path modelFilePath() {
        return folder.resolve(config.modelFile);
    }

    public Path thumbnailFilePath() {
        return folder.resolve(config.thumbnailFile);
    }

    private static String sanitizePresetId(String value) {
        return PresetIdSanitizer.sanitizePresetId(value);
    }

    private static boolean isGlbFile(Path source) {
        String name = source.getFileName().toString().toLowerCase(Locale.ROOT);
        return name.endsWith(".glb");
    }

    /**
     * Subfolders probed next to the source model. The empty entry is skipped in the probing loop
     * because bare names are already tried before it.
     */
    private static final String[] TEX_SUBDIRS = {
            "",
            "Textures", "textures",
            "Texture", "texture",
            "Images", "images"
    };

    /**
     * Extension order decides which same-stem image wins when several exist.
     */
    private static final String[] TEX_EXTS = { ".png", ".jpg", ".jpeg", ".tga", ".bmp" };

    private static Path resolveTexturePath(Path sourceDir, String rawPath) {
        String normalizedRef = normalizeTextureRef(rawPath);
        if (normalizedRef.isBlank()) {
            return null;
        }

        // Embedded textures are handled separately via index-based mapping.
        if (normalizedRef.startsWith("*")) {
            return null;
        }

        String fileName = fileNameOfRef(normalizedRef);
        if (fileName.isBlank()) {
            return null;
        }
        String stem = stemOf(fileName);

        // Example: reference C:\Art\wood.tga normalizes to C:/Art/wood.tga, giving fileName
        // wood.tga and stem wood. Candidates are that path, its separator variant, wood.tga,
        // wood.png, wood.jpg, wood.jpeg and wood.bmp (the repeated wood.tga is dropped by the
        // set). Then come Textures/wood.tga, Textures/wood.png and so on for each subfolder, all
        // tried in insertion order.
        LinkedHashSet<String> candidates = new LinkedHashSet<>();

        // Exact textual references first.
        candidates.add(normalizedRef);
        candidates.add(normalizedRef.replace('/', File.separatorChar));

        // Common fallbacks by file name only.
        candidates.add(fileName);
        for (String ext : TEX_EXTS) {
            candidates.add(stem + ext);
        }

        // Search in common subdirectories.
        for (String sub : TEX_SUBDIRS) {
            if (sub.isEmpty()) {
                continue;
            }
            candidates.add(sub + "/" + fileName);
            for (String ext : TEX_EXTS) {
                candidates.add(sub + "/" + stem + ext);
            }
        }

        for (String candidate : candidates) {
            Path hit = tryResolveTextureCandidate(sourceDir, candidate);
            if (hit != null) {
                return hit;
            }
        }

        // Final fallback: recursive scan for exact filename match.
        if (sourceDir != null && Files.isDirectory(sourceDir)) {
            // As a last resort, walks the whole tree under sourceDir and takes the first regular
            // file whose name matches case-insensitively. Walk order decides between several
            // matches, and an IOException ends the search with null.
            try (Stream<Path> walk = Files.walk(sourceDir)) {
                String preferred = fileName.toLowerCase(Locale.ROOT);
                return walk.filter(Files::isRegularFile)
                        .filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).equals(preferred))
                        .findFirst()
                        .orElse(null);
            } catch (IOException ignored) {
            }
        }

        return null;
    }

    private static String normalizeTextureRef(String rawPath) {
        if (rawPath == null) {
            return "";
        }
        String out = rawPath.trim();
        if (out.isEmpty()) {
            return "";
        }
        // Example: a quoted ./tex\\wood.png loses the quotes, turns backslashes into slashes,
        // collapses the double slash and drops the leading ./, giving tex/wood.png.
        if ((out.startsWith("\"") && out.endsWith("\"")) || (out.startsWith("'") && out.endsWith("'"))) {
            out = out.substring(1, out.length() - 1).trim();
        }
        out = out.replace('\\', '/');
        while (out.contains("//")) {
            out = out.replace("//", "/");
        }
        while (out.startsWith("./")) {
            out = out.substring(2);
        }
        // Leading slashes are removed, so a rooted reference is tried relative to the source
        // folder.
        while (out.startsWith("/")) {
            out = out.substring(1);
        }
        return out.trim();
    }

    private static String fileNameOfRef(String ref) {
        if (ref == null || ref.isBlank()) {
            return "";
        }
        int slash = Math.max(ref.lastIndexOf('/'), ref.lastIndexOf('\\'));
        // A trailing slash leaves the whole ref as the file name, e.g. "tex/" stays "tex/".
        if (slash >= 0 && slash + 1 < ref.length()) {
            return ref.substring(slash + 1);
        }
        return ref;
    }

    private static String stemOf(String fileName) {
        if (fileName == null || fileName.isBlank()) {
            return "";
        }
        int dot = fileName.lastIndexOf('.');
        // dot > 0 keeps names like .png whole, and only the last dot splits, so a.b.png gives a.b.
        if (dot > 0) {
            return fileName.substring(0, dot);
        }
        return fileName;
    }

    private static Path tryResolveTextureCandidate(Path sourceDir, String candidate) {
        if (candidate == null || candidate.isBlank()) {
            return null;
        }
        try {
            // Path.of can throw on characters the file system rejects; that and any other
            // exception make the candidate a miss.
            Path path = Path.of(candidate).normalize();
            if (sourceDir == null) {
                return null;
            }
            Path base = sourceDir.normalize();
            Path rel = base.resolve(path).normalize();
            // After normalizing, a candidate must stay under sourceDir, so ../x.png or an absolute
            // path elsewhere is rejected.
            if (!rel.startsWith(base)) {
                return null;
            }
            if (Files.isRegularFile(rel)) {
                return rel;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Shared by the background load and the preview renderer, so both get the same coordinates.
     */
    private static void applyConfiguredUvFlip(FBXModel model, boolean flipUv) {
        // The V flip is applied only when flipUv is not set.
        if (flipUv) {
            return;
        }
        flipModelUv(model);
    }

    private static void flipModelUv(FBXModel model) {
        if (model == null || model.meshes == null) {
            return;
        }
        for (FBXMesh mesh : model.meshes) {
            if (mesh == null || mesh.texCoords == null) {
                continue;
            }
            // texCoords holds interleaved u,v pairs, so odd indices are V. For example, 0.25
            // becomes 0.75, while NaN or infinite values become 0.
            for (int i = 1; i < mesh.texCoords.length; i += 2) {
                float v = mesh.texCoords[i];
                mesh.texCoords[i] = Float.isFinite(v) ? (1.0f - v) : 0.0f;
            }
        }
    }

    private static void generatePreviewPng(Path folder, BlockRenderPresetConfig cfg) {
        Path thumb = folder.resolve(cfg.thumbnailFile);
        // An existing thumbnail, such as one already in the folder, is kept and no render is done.
        if (Files.exists(thumb)) {
            return;
        }
        final int size = 1024;
        try {
            Path modelPath = folder.resolve(cfg.modelFile);
            // Loads its own copy of the model synchronously instead of using loadAsync, and
            // applies the same flip so the preview matches the loaded preset.
            FBXModel model = FBXLoader.load(modelPath);
            applyConfiguredUvFlip(model, cfg.flipUv);
            try (NativeImage image =
                    ModelThumbnailRenderer.renderForBlockRenderPreset(
                            model,
                            cfg,
                            folder,
                            size,
                            size)) {
                image.writeToFile(thumb);
            }
        } catch (Exception e) {
            // A failed render is only logged, so create still goes on to write preset.json.
            FBXMoffler.LOGGER.warn(
                    "[FBXMoffler] Could not write blockrender preview image for preset '{}': {}",
                    cfg.id,
                    e.getMessage());
        }
    }
}
