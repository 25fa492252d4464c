package com.jaltevia.customs.fbxmoffler.render;

import com.jaltevia.customs.fbxmoffler.FBXMoffler;
import com.jaltevia.customs.fbxmoffler.core.FBXMesh;
import com.jaltevia.customs.fbxmoffler.mmd.PMDFile;
import com.jaltevia.customs.fbxmoffler.mmd.PMDModel;
import com.jaltevia.customs.fbxmoffler.mmd.PMXFile;
import com.jaltevia.customs.fbxmoffler.mmd.PMXModel;
import com.jaltevia.customs.fbxmoffler.mmd.PMXRuntimeData;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

public final class FBXPlayerRenderer {

    /**
     * A sphere reference with its mode. NONE is shared for the no-sphere case.
     */
    private static final class SphereToken {
        private static final SphereToken NONE = new SphereToken(null, 0);
        private final String textureRef;
        private final int mode; // 1=sph, 2=spa, 0=none

        private SphereToken(String textureRef, int mode) {
            this.textureRef = textureRef;
            this.mode = mode;
        }
    }

    /**
     * Ties one runtime morph, by its index in the morph list, to the material operations it
     * applies.
     */
    private static final class MaterialMorphBinding {
        private final int morphIndex;
        private final String morphName;
        private final MaterialMorphOperation[] operations;

        private MaterialMorphBinding(int morphIndex, String morphName, MaterialMorphOperation[] operations) {
            this.morphIndex = morphIndex;
            // A blank or null name falls back to "morph#" plus the index, and null operations
            // become an empty array.
            this.morphName = (morphName == null || morphName.isBlank()) ? ("morph#" + morphIndex) : morphName;
            this.operations = operations == null ? new MaterialMorphOperation[0] : operations;
        }
    }

    /**
     * Builds per-material arrays indexed by PMX material order. A missing source file yields the
     * empty state with at least one slot.
     */
    private PlayerMmdMaterialState buildPlayerMmdMaterialStateFromPmx(PMXModel pmxModel, String modelPathKey, int fallbackMaterialCount) {
        PMXFile file = pmxModel.sourceFile();
        if (file == null) {
            return PlayerMmdMaterialState.empty(modelPathKey, Math.max(1, fallbackMaterialCount));
        }

        // At least 1, and never fewer slots than the fallback count or the file's materials. Slots
        // beyond the file's list keep the defaults.
        int materialCount = Math.max(Math.max(1, fallbackMaterialCount), file.materials().size());
        int[] sphereModes = new int[materialCount];
        int[] sphereTextureIds = new int[materialCount];
        float[] baseDiffuse = new float[materialCount * 4];
        float[] baseSpecular = new float[materialCount * 3];
        float[] baseAmbient = new float[materialCount * 3];
        float[] baseReflection = new float[materialCount];
        float[] edgeColor = new float[materialCount * 4];
        float[] edgeSize = new float[materialCount];
        boolean[] twoSidedFlags = new boolean[materialCount];
        boolean[] edgeEnabledFlags = new boolean[materialCount];
        boolean[] trianglePrimitiveFlags = new boolean[materialCount];

        // Must run before the loop. Null materials are skipped and extra slots are never visited,
        // so those slots rely on these defaults.
        initializeDefaultMaterialProperties(
            materialCount,
            baseDiffuse,
            baseSpecular,
            baseAmbient,
            baseReflection,
            edgeColor,
            edgeSize,
            twoSidedFlags,
            edgeEnabledFlags,
            trianglePrimitiveFlags
        );

        // Keyed by resolved path, so materials sharing a sphere file get one upload. Insertion
        // order is kept, and the values become the texture-id list handed to the returned state.
        Map<Path, Integer> loadedTextureCache = new LinkedHashMap<>();
        Path modelFolder = resolveModelFolder(file.path());
        List<String> textures = file.textures();
        List<PMXFile.Material> materials = file.materials();
        for (int i = 0; i < materials.size(); i++) {
            PMXFile.Material mat = materials.get(i);
            if (mat == null) {
                continue;
            }
            // The sphere texture is resolved and loaded even when the mode sanitizes to 0.
            sphereModes[i] = sanitizeSphereMode(mat.sphereMode);
            String sphereRef = pickTextureEntry(textures, mat.sphereTextureIndex);
            Path resolvedSphere = resolveTextureReferenceNearModel(modelFolder, sphereRef);
            // Only positive ids are cached, so a failed upload returns 0 here and is tried again
            // the next time the same path comes up in this build.
            sphereTextureIds[i] = loadTextureResolved(resolvedSphere, loadedTextureCache);

            boolean twoSide = hasMaterialDrawFlag(mat.drawMode, 0x01);
            boolean groundShadow = hasMaterialDrawFlag(mat.drawMode, 0x02);
            boolean selfShadowMap = hasMaterialDrawFlag(mat.drawMode, 0x04);
            boolean selfShadow = hasMaterialDrawFlag(mat.drawMode, 0x08);
            boolean edgeOn = hasMaterialDrawFlag(mat.drawMode, 0x10);
            boolean vColor = hasMaterialDrawFlag(mat.drawMode, 0x20);
            boolean drawPoint = hasMaterialDrawFlag(mat.drawMode, 0x40);
            boolean drawLine = hasMaterialDrawFlag(mat.drawMode, 0x80);
            // Points and lines both count as non-triangle. Either bit clears the triangle flag,
            // and with it edge drawing.
            boolean drawTri = !drawPoint && !drawLine;
            // Computed only for the log line below; it does not affect the stored state.
            boolean syncDiffAmb = approx3(mat.diffuseR, mat.diffuseG, mat.diffuseB, mat.ambientR, mat.ambientG, mat.ambientB);

            int rgbaBase = i * 4;
            int rgbBase = i * 3;
            baseDiffuse[rgbaBase] = clamp01(mat.diffuseR);
            baseDiffuse[rgbaBase + 1] = clamp01(mat.diffuseG);
            baseDiffuse[rgbaBase + 2] = clamp01(mat.diffuseB);
            baseDiffuse[rgbaBase + 3] = clamp01(mat.diffuseAlpha);
            baseSpecular[rgbBase] = clamp01(mat.specularR);
            baseSpecular[rgbBase + 1] = clamp01(mat.specularG);
            baseSpecular[rgbBase + 2] = clamp01(mat.specularB);
            // A NaN or infinite reflection becomes 16, and anything below 1 is raised to 1. For
            // example, 0.5 becomes 1.
            baseReflection[i] = Math.max(1f, finiteOrDefault(mat.reflection, 16f));
            baseAmbient[rgbBase] = clamp01(mat.ambientR);
            baseAmbient[rgbBase + 1] = clamp01(mat.ambientG);
            baseAmbient[rgbBase + 2] = clamp01(mat.ambientB);
            edgeColor[rgbaBase] = clamp01(mat.edgeColorR);
            edgeColor[rgbaBase + 1] = clamp01(mat.edgeColorG);
            edgeColor[rgbaBase + 2] = clamp01(mat.edgeColorB);
            edgeColor[rgbaBase + 3] = clamp01(mat.edgeColorA);
            edgeSize[i] = Math.max(0f, finiteOrDefault(mat.edgeSize, 0f));
            twoSidedFlags[i] = twoSide;
            trianglePrimitiveFlags[i] = drawTri;
            // Edges are enabled only when all four hold: the edge bit is set, the material draws
            // triangles, the size after sanitizing is above 0, and the clamped edge alpha is above
            // 0.
            edgeEnabledFlags[i] = edgeOn && drawTri && edgeSize[i] > 0f && edgeColor[rgbaBase + 3] > 0f;

            // These logs print the raw file values, not the clamped ones stored above.
            FBXMoffler.LOGGER.info(
                "[FBXMoffler] PMX material[{}] '{}' flags: 2-SIDE={} G-SHAD={} S-MAP={} S-SHAD={} V-Color={} Tri={} EdgeOn={} EdgeSize={} EdgeColor=({},{},{},{}) alpha={}",
                i,
                (mat.name == null || mat.name.isBlank()) ? ("material#" + i) : mat.name,
                twoSide,
                groundShadow,
                selfShadowMap,
                selfShadow,
                vColor,
                drawTri,
                edgeOn,
                String.format(Locale.ROOT, "%.3f", mat.edgeSize),
                String.format(Locale.ROOT, "%.3f", mat.edgeColorR),
                String.format(Locale.ROOT, "%.3f", mat.edgeColorG),
                String.format(Locale.ROOT, "%.3f", mat.edgeColorB),
                String.format(Locale.ROOT, "%.3f", mat.edgeColorA),
                String.format(Locale.ROOT, "%.3f", mat.diffuseAlpha)
            );
            FBXMoffler.LOGGER.info(
                "[FBXMoffler] PMX material[{}] color: Diffuse=({},{},{}) Opaque={} Specular=({},{},{}) Reflection={} Ambient=({},{},{}) SyncDiffAmb={}",
                i,
                String.format(Locale.ROOT, "%.3f", mat.diffuseR),
                String.format(Locale.ROOT, "%.3f", mat.diffuseG),
                String.format(Locale.ROOT, "%.3f", mat.diffuseB),
                String.format(Locale.ROOT, "%.3f", mat.diffuseAlpha),
                String.format(Locale.ROOT, "%.3f", mat.specularR),
                String.format(Locale.ROOT, "%.3f", mat.specularG),
                String.format(Locale.ROOT, "%.3f", mat.specularB),
                String.format(Locale.ROOT, "%.3f", mat.reflection),
                String.format(Locale.ROOT, "%.3f", mat.ambientR),
                String.format(Locale.ROOT, "%.3f", mat.ambientG),
                String.format(Locale.ROOT, "%.3f", mat.ambientB),
                syncDiffAmb
            );

            // Sphere details are logged only when a reference exists. A nonzero mode without a
            // reference is logged separately.
            if (sphereRef != null && !sphereRef.isBlank()) {
                FBXMoffler.LOGGER.info(
                    "[FBXMoffler] PMX material[{}] sphere found: mode={} ref='{}' resolved='{}' texId={} primitive={}",
                    i,
                    sphereModes[i],
                    sphereRef,
                    resolvedSphere == null ? "none" : resolvedSphere.getFileName(),
                    sphereTextureIds[i],
                    drawPoint ? "POINT" : (drawLine ? "LINE" : "TRI")
                );
            } else if (sphereModes[i] > 0) {
                FBXMoffler.LOGGER.info(
                    "[FBXMoffler] PMX material[{}] sphere mode={} but no sphere texture ref",
                    i,
                    sphereModes[i]
                );
            }
        }

        List<MaterialMorphBinding> bindings = new ArrayList<>();
        PMXRuntimeData runtimeData = pmxModel.runtimeData();
        if (runtimeData != null) {
            List<PMXRuntimeData.Morph> morphs = runtimeData.morphs();
            for (int morphIndex = 0; morphIndex < morphs.size(); morphIndex++) {
                PMXRuntimeData.Morph morph = morphs.get(morphIndex);
                if (morph == null || morph.materialMorph.isEmpty()) {
                    continue;
                }
                List<MaterialMorphOperation> operations = new ArrayList<>();
                for (PMXRuntimeData.MaterialMorph mm : morph.materialMorph) {
                    // Operations that from() rejects are dropped. A morph left with none gets no
                    // binding, so stored morphIndex values keep their position in the runtime list
                    // and may have gaps.
                    MaterialMorphOperation op = MaterialMorphOperation.from(mm, materialCount);
                    if (op != null) {
                        operations.add(op);
                    }
                }
                if (!operations.isEmpty()) {
                    bindings.add(new MaterialMorphBinding(morphIndex, safeMorphName(morph.name, morphIndex), operations.toArray(new MaterialMorphOperation[0])));
                }
            }
        }

        if (bindings.isEmpty()) {
            FBXMoffler.LOGGER.info("[FBXMoffler] PMX material morphs found: model='{}' none", file.path().getFileName());
        } else {
            // Counts operations across all bindings for the summary log.
            int totalOps = 0;
            for (MaterialMorphBinding b : bindings) {
                if (b != null && b.operations != null) {
                    totalOps += b.operations.length;
                }
            }
            FBXMoffler.LOGGER.info(
                "[FBXMoffler] PMX material morphs found: model='{}' bindings={} operations={}",
                file.path().getFileName(),
                bindings.size(),
                totalOps
            );
            for (MaterialMorphBinding b : bindings) {
                if (b == null) {
                    continue;
                }
                FBXMoffler.LOGGER.info(
                    "[FBXMoffler]   materialMorph idx={} name='{}' ops={} targets={}",
                    b.morphIndex,
                    b.morphName,
                    b.operations.length,
                    summarizeMorphTargets(b.operations)
                );
            }
        }

        // The last argument holds every texture id uploaded and cached during this build.
        return new PlayerMmdMaterialState(
            modelPathKey,
            materialCount,
            sphereModes,
            sphereTextureIds,
            baseDiffuse,
            baseSpecular,
            baseAmbient,
            baseReflection,
            edgeColor,
            edgeSize,
            twoSidedFlags,
            edgeEnabledFlags,
            trianglePrimitiveFlags,
            bindings.toArray(new MaterialMorphBinding[0]),
            loadedTextureCache.values().stream().mapToInt(Integer::intValue).toArray()
        );
    }

    /**
     * Only sphere mode and sphere texture come from the PMD file. Colors, edges and flags stay at
     * the defaults, and no material morph bindings are produced.
     */
    private PlayerMmdMaterialState buildPlayerMmdMaterialStateFromPmd(PMDModel pmdModel, String modelPathKey, int fallbackMaterialCount) {
        PMDFile file = pmdModel.sourceFile();
        if (file == null) {
            return PlayerMmdMaterialState.empty(modelPathKey, Math.max(1, fallbackMaterialCount));
        }

        int materialCount = Math.max(Math.max(1, fallbackMaterialCount), file.materials().size());
        int[] sphereModes = new int[materialCount];
        int[] sphereTextureIds = new int[materialCount];
        float[] baseDiffuse = new float[materialCount * 4];
        float[] baseSpecular = new float[materialCount * 3];
        float[] baseAmbient = new float[materialCount * 3];
        float[] baseReflection = new float[materialCount];
        float[] edgeColor = new float[materialCount * 4];
        float[] edgeSize = new float[materialCount];
        boolean[] twoSidedFlags = new boolean[materialCount];
        boolean[] edgeEnabledFlags = new boolean[materialCount];
        boolean[] trianglePrimitiveFlags = new boolean[materialCount];

        initializeDefaultMaterialProperties(
            materialCount,
            baseDiffuse,
            baseSpecular,
            baseAmbient,
            baseReflection,
            edgeColor,
            edgeSize,
            twoSidedFlags,
            edgeEnabledFlags,
            trianglePrimitiveFlags
        );

        Map<Path, Integer> loadedTextureCache = new LinkedHashMap<>();
        Path modelFolder = resolveModelFolder(file.path());
        List<PMDFile.Material> materials = file.materials();
        for (int i = 0; i < materials.size(); i++) {
            PMDFile.Material mat = materials.get(i);
            if (mat == null) {
                continue;
            }

            // The PMD texture-name field carries the sphere reference alongside the base texture.
            SphereToken token = parsePmdSphereToken(mat.textureName);
            sphereModes[i] = token.mode;
            sphereTextureIds[i] = loadTextureNearModel(modelFolder, token.textureRef, loadedTextureCache);
        }

        return new PlayerMmdMaterialState(
            modelPathKey,
            materialCount,
            sphereModes,
            sphereTextureIds,
            baseDiffuse,
            baseSpecular,
            baseAmbient,
            baseReflection,
            edgeColor,
            edgeSize,
            twoSidedFlags,
            edgeEnabledFlags,
            trianglePrimitiveFlags,
            new MaterialMorphBinding[0],
            loadedTextureCache.values().stream().mapToInt(Integer::intValue).toArray()
        );
    }

    /**
     * Highest materialIndex plus one, never below 1. Indices 0 and 3 give 4; null, empty or
     * all-negative input gives 1.
     */
    private static int estimateMaterialCount(FBXMesh[] meshes) {
        int max = -1;
        if (meshes != null) {
            for (FBXMesh m : meshes) {
                if (m != null && m.materialIndex > max) {
                    max = m.materialIndex;
                }
            }
        }
        return Math.max(1, max + 1);
    }

    /**
     * Any value other than 1 or 2 becomes 0.
     */
    private static int sanitizeSphereMode(int raw) {
        if (raw == 1 || raw == 2) {
            return raw;
        }
        return 0;
    }

    /**
     * Returns null for an out-of-range index (including negative), a null entry, or an entry that
     * is blank after trimming.
     */
    private static String pickTextureEntry(List<String> textures, int index) {
        if (textures == null || index < 0 || index >= textures.size()) {
            return null;
        }
        String value = textures.get(index);
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Returns null when the parent is missing or not an existing directory. Every texture lookup
     * then yields null or 0.
     */
    private static Path resolveModelFolder(Path modelPath) {
        if (modelPath == null) {
            return null;
        }
        Path parent = modelPath.toAbsolutePath().normalize().getParent();
        if (parent == null || !Files.isDirectory(parent)) {
            return null;
        }
        return parent;
    }

    private static int loadTextureNearModel(Path modelFolder, String rawRef, Map<Path, Integer> cache) {
        if (modelFolder == null || rawRef == null || rawRef.isBlank()) {
            return 0;
        }
        Path resolved = resolveTextureReferenceNearModel(modelFolder, rawRef);
        return loadTextureResolved(resolved, cache);
    }

    private static int loadTextureResolved(Path resolved, Map<Path, Integer> cache) {
        if (resolved == null || !Files.isRegularFile(resolved)) {
            return 0;
        }
        Integer existing = cache.get(resolved);
        if (existing != null && existing > 0) {
            return existing;
        }
        int id = GpuModelCache.uploadTexture(resolved);
        if (id > 0) {
            cache.put(resolved, id);
        }
        return id;
    }

    /**
     * Lookup order: an existing absolute path, then a path relative to the model folder, then a
     * recursive search by file name.
     */
    private static Path resolveTextureReferenceNearModel(Path modelFolder, String rawRef) {
        if (modelFolder == null || rawRef == null || rawRef.isBlank()) {
            return null;
        }
        String normalized = normalizeTextureRef(rawRef);
        if (normalized.isBlank()) {
            return null;
        }

        // 1) Direct path first (absolute, then relative to the model folder).
        try {
            // Path.of can throw on characters the file system rejects. That is caught below and
            // falls through to the name search.
            Path rawPath = Path.of(normalized).normalize();
            // Leading slashes were stripped during normalization, so only a root of another form,
            // such as a Windows drive letter, can still be absolute here.
            if (rawPath.isAbsolute() && Files.isRegularFile(rawPath)) {
                return rawPath;
            }
            Path candidate = modelFolder.resolve(rawPath).normalize();
            if (Files.isRegularFile(candidate)) {
                return candidate;
            }
        } catch (Throwable ignored) {
            // Fall back to recursive filename search.
        }

        // 2) Flat fallback: search recursively by exact filename or stem+image ext.
        String fileName = fileNameOfRef(normalized);
        if (fileName.isBlank()) {
            return null;
        }
        String fileNameLower = fileName.toLowerCase(Locale.ROOT);
        String stemLower = stemOf(fileName).toLowerCase(Locale.ROOT);
        // Matches are case-insensitive: either the exact file name, or any image file with the
        // same stem. For example, "Face.DDS" can match "face.png". The first match in walk order
        // wins. Try-with-resources closes the walk stream.
        try (Stream<Path> walk = Files.walk(modelFolder)) {
            return walk
                .filter(Files::isRegularFile)
                .filter(path -> {
                    String name = path.getFileName().toString();
                    String lower = name.toLowerCase(Locale.ROOT);
                    if (lower.equals(fileNameLower)) {
                        return true;
                    }
                    if (!isImageFile(lower)) {
                        return false;
                    }
                    return stemOf(name).equalsIgnoreCase(stemLower);
                })
                .findFirst()
                .orElse(null);
        } catch (IOException ignored) {
            // An I/O failure during the walk is treated as no match.
            return null;
        }
    }

    /**
     * Strips surrounding quotes, turns backslashes into '/', collapses repeated slashes, and
     * removes leading "./" and "/". For example, "\".\\tex\\\\a.png\"" becomes "tex/a.png".
     */
    private static String normalizeTextureRef(String value) {
        if (value == null) {
            return "";
        }
        String out = value.trim();
        if (out.isEmpty()) {
            return "";
        }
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
        while (out.startsWith("/")) {
            out = out.substring(1);
        }
        return out.trim();
    }

    private static String fileNameOfRef(String ref) {
        if (ref == null || ref.isBlank()) {
            return "";
        }
        // Checks both separators so raw refs work too. A ref ending in a separator is returned
        // whole.
        int slash = Math.max(ref.lastIndexOf('/'), ref.lastIndexOf('\\'));
        if (slash >= 0 && slash + 1 < ref.length()) {
            return ref.substring(slash + 1);
        }
        return ref;
    }

    /**
     * Cuts at the last dot only when it is not the first character. "a.b.png" gives "a.b", and
     * ".png" stays ".png".
     */
    private static String stemOf(String fileName) {
        if (fileName == null || fileName.isBlank()) {
            return "";
        }
        int dot = fileName.lastIndexOf('.');
        if (dot > 0) {
            return fileName.substring(0, dot);
        }
        return fileName;
    }

    private static String safeMorphName(String name, int index) {
        if (name == null || name.isBlank()) {
            return "morph#" + index;
        }
        return name;
    }

    private static String summarizeMorphTargets(MaterialMorphOperation[] operations) {
        if (operations == null || operations.length == 0) {
            return "[]";
        }
        List<String> out = new ArrayList<>();
        // Lists at most 8 targets and appends the remainder count. Eleven operations give eight
        // entries plus "...+3".
        int cap = Math.min(operations.length, 8);
        for (int i = 0; i < cap; i++) {
            MaterialMorphOperation op = operations[i];
            if (op == null) {
                continue;
            }
            String target = op.applyToAll ? "ALL" : String.valueOf(op.materialIndex);
            out.add((op.multiplyMode ? "MUL@" : "ADD@") + target);
        }
        if (operations.length > cap) {
            out.add("...+" + (operations.length - cap));
        }
        return out.toString();
    }

    /**
     * Each channel must agree within 0.0001.
     */
    private static boolean approx3(float ax, float ay, float az, float bx, float by, float bz) {
        return Math.abs(ax - bx) <= 0.0001f
            && Math.abs(ay - by) <= 0.0001f
            && Math.abs(az - bz) <= 0.0001f;
    }

    /**
     * NaN and both infinities map to 0, so +Infinity gives 0, not 1.
     */
    private static float clamp01(float value) {
        if (!Float.isFinite(value)) {
            return 0f;
        }
        if (value < 0f) {
            return 0f;
        }
        if (value > 1f) {
            return 1f;
        }
        return value;
    }

    private static void initializeDefaultMaterialProperties(
        int materialCount,
        float[] baseDiffuse,
        float[] baseSpecular,
        float[] baseAmbient,
        float[] baseReflection,
        float[] edgeColor,
        float[] edgeSize,
        boolean[] twoSidedFlags,
        boolean[] edgeEnabledFlags,
        boolean[] trianglePrimitiveFlags
    ) {
        // Arrays must hold at least this many entries: count*4 for RGBA arrays and count*3 for RGB
        // arrays.
        int count = Math.max(1, materialCount);
        for (int i = 0; i < count; i++) {
            int rgba = i * 4;
            int rgb = i * 3;
            baseDiffuse[rgba] = 1f;
            baseDiffuse[rgba + 1] = 1f;
            baseDiffuse[rgba + 2] = 1f;
            baseDiffuse[rgba + 3] = 1f;
            baseSpecular[rgb] = 0f;
            baseSpecular[rgb + 1] = 0f;
            baseSpecular[rgb + 2] = 0f;
            baseAmbient[rgb] = 1f;
            baseAmbient[rgb + 1] = 1f;
            baseAmbient[rgb + 2] = 1f;
            baseReflection[i] = 16f;
            edgeColor[rgba] = 0f;
            edgeColor[rgba + 1] = 0f;
            edgeColor[rgba + 2] = 0f;
            edgeColor[rgba + 3] = 1f;
            edgeSize[i] = 0f;
            twoSidedFlags[i] = false;
            edgeEnabledFlags[i] = false;
            trianglePrimitiveFlags[i] = true;
        }
    }

    private static boolean isImageFile(String lowerName) {
        return lowerName.endsWith(".png")
            || lowerName.endsWith(".jpg")
            || lowerName.endsWith(".jpeg")
            || lowerName.endsWith(".bmp")
            || lowerName.endsWith(".tga");
    }

    private static boolean hasMaterialDrawFlag(int drawMode, int bit) {
        return (drawMode & bit) != 0;
    }

    /**
     * The first '*'-separated token ending in ".spa" (mode 2) or ".sph" (mode 1) wins, and other
     * tokens are ignored. "body.png*shine.sph" gives ("shine.sph", 1).
     */
    private static SphereToken parsePmdSphereToken(String textureName) {
        if (textureName == null || textureName.isBlank()) {
            return SphereToken.NONE;
        }

        // PMD material texture slot can carry "baseTexture*sphere.sph" or "baseTexture*sphere.spa".
        String[] tokens = textureName.split("\\*");
        for (String token : tokens) {
            if (token == null) {
                continue;
            }
            String trimmed = token.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            String lower = trimmed.toLowerCase(Locale.ROOT);
            if (lower.endsWith(".spa")) {
                return new SphereToken(trimmed, 2);
            }
            if (lower.endsWith(".sph")) {
                return new SphereToken(trimmed, 1);
            }
        }
        return SphereToken.NONE;
    }

}
