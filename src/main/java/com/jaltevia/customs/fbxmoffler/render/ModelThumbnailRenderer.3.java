package com.jaltevia.customs.fbxmoffler.render;

import com.jaltevia.customs.fbxmoffler.mmd.MmdRuntimeBundle;
import com.jaltevia.customs.fbxmoffler.mmd.PMDFile;
import com.jaltevia.customs.fbxmoffler.mmd.PMXFile;
import com.mojang.blaze3d.platform.NativeImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

public final class ModelThumbnailRenderer {

    /**
     * Defaults describe an untextured opaque white material: no specular, power 16, no sphere, no
     * outline. These are the values for any field a loader leaves unset.
     */
    private static final class MmdMaterialState {
        float diffuseR = 1.0f;
        float diffuseG = 1.0f;
        float diffuseB = 1.0f;
        float diffuseA = 1.0f;
        float ambientR = 1.0f;
        float ambientG = 1.0f;
        float ambientB = 1.0f;
        float specularR = 0f;
        float specularG = 0f;
        float specularB = 0f;
        float specularPower = 16f;
        int sphereMode = 0;
        NativeImage toonTexture = null;
        NativeImage sphereTexture = null;
        Path toonTexturePath = null;
        Path sphereTexturePath = null;
        int blendMode = 0;
        boolean twoSided = false;
        boolean outlineEnabled = false;
        boolean trianglePrimitive = true;
        float edgeR = 0f;
        float edgeG = 0f;
        float edgeB = 0f;
        float edgeA = 1.0f;
        float edgeWidth = 0f;
    }

    private static final class MmdMaterialSet {
        final Map<Integer, MmdMaterialState> byMaterial = new HashMap<>();
        final List<NativeImage> owned = new ArrayList<>();

        MmdMaterialState stateForMaterial(int materialIndex) {
            return byMaterial.get(materialIndex);
        }

        /**
         * Each close failure is swallowed so the remaining images still get closed. Both
         * collections are emptied, so the set holds no images after this.
         */
        void close() {
            for (NativeImage image : owned) {
                try {
                    image.close();
                } catch (Exception ignored) {
                }
            }
            owned.clear();
            byMaterial.clear();
        }
    }

    private static final class SphereToken {
        /**
         * The shared "no sphere" value has a null ref and mode 0, and it resolves to no path.
         */
        static final SphereToken NONE = new SphereToken(null, 0);
        final String textureRef;
        final int mode;

        SphereToken(String textureRef, int mode) {
            this.textureRef = textureRef;
            this.mode = mode;
        }
    }

    private static final class LoadedTextureRef {
        final Path path;
        final NativeImage image;

        LoadedTextureRef(Path path, NativeImage image) {
            this.path = path;
            this.image = image;
        }
    }

    private static void buildPmxMmdMaterialSet(
            MmdMaterialSet out,
            Path folder,
            Path modelFolder,
            PMXFile file,
            Map<String, String> overrides,
            Map<Path, NativeImage> pathCache
    ) {
        if (file == null) {
            return;
        }
        List<String> textures = file.textures();
        List<PMXFile.Material> materials = file.materials();
        boolean hasToonFromModel = false;
        // Pre-scan for the fallback decision. Mode 0 counts only when its index picks a non-blank
        // texture entry. Mode 1 counts only for shared toon indices 0..9.
        for (PMXFile.Material mat : materials) {
            if (mat == null) {
                continue;
            }
            if (mat.toonMode == 0 && pickTextureEntry(textures, mat.toonTextureIndex) != null) {
                hasToonFromModel = true;
                break;
            }
            if (mat.toonMode == 1 && mat.toonTextureIndex >= 0 && mat.toonTextureIndex < 10) {
                hasToonFromModel = true;
                break;
            }
        }
        for (int i = 0; i < materials.size(); i++) {
            PMXFile.Material mat = materials.get(i);
            if (mat == null) {
                continue;
            }
            MmdMaterialState state = new MmdMaterialState();
            state.diffuseR = clamp01(mat.diffuseR);
            state.diffuseG = clamp01(mat.diffuseG);
            state.diffuseB = clamp01(mat.diffuseB);
            state.diffuseA = clamp01(mat.diffuseAlpha);
            state.ambientR = clamp01(mat.ambientR);
            state.ambientG = clamp01(mat.ambientG);
            state.ambientB = clamp01(mat.ambientB);
            state.specularR = clamp01(mat.specularR);
            state.specularG = clamp01(mat.specularG);
            state.specularB = clamp01(mat.specularB);
            // The specular power never drops below 1, so zero or negative reflection values still
            // give a usable exponent.
            state.specularPower = Math.max(1.0f, mat.reflection);
            state.sphereMode = sanitizeSphereMode(mat.sphereMode);
            state.blendMode = classifyPmxBlendMode(mat);
            state.twoSided = hasMaterialDrawFlag(mat.drawMode, 0x01);
            // Either bit 0x40 or bit 0x80 clears the triangle flag. This also turns the outline
            // off below.
            state.trianglePrimitive = !hasMaterialDrawFlag(mat.drawMode, 0x40) && !hasMaterialDrawFlag(mat.drawMode, 0x80);
            state.edgeR = clamp01(mat.edgeColorR);
            state.edgeG = clamp01(mat.edgeColorG);
            state.edgeB = clamp01(mat.edgeColorB);
            state.edgeA = clamp01(mat.edgeColorA);
            // An edge size of 1.0 becomes a width of 0.01. Negative sizes become 0. The next line
            // caps the width at 0.2, so a size of 50 gives 0.5, then 0.2.
            state.edgeWidth = clamp01(Math.max(0f, mat.edgeSize) * 0.01f);
            if (state.edgeWidth > 0.2f) state.edgeWidth = 0.2f;
            // The outline needs draw flag 0x10, a triangle primitive, a positive width and a
            // visible edge alpha. Clearing any one of these hides it.
            state.outlineEnabled = hasMaterialDrawFlag(mat.drawMode, 0x10) && state.trianglePrimitive && state.edgeWidth > 0f && state.edgeA > 0f;
            Path spherePath = resolveTextureReferenceNearModel(modelFolder, pickTextureEntry(textures, mat.sphereTextureIndex));
            state.sphereTexture = loadImage(spherePath, pathCache, out);
            // The path is recorded only when an image loaded, so the path and the image stay
            // paired.
            if (state.sphereTexture != null) state.sphereTexturePath = spherePath;
            List<String> toonRefs = new ArrayList<>();
            if (mat.toonMode == 0) {
                addCandidate(toonRefs, pickTextureEntry(textures, mat.toonTextureIndex));
            } else if (mat.toonMode == 1 && mat.toonTextureIndex >= 0 && mat.toonTextureIndex < 10) {
                addHardcodedToonCandidates(toonRefs, mat.toonTextureIndex);
            }
            // Hardcoded toon01..toon10 fallbacks are added only when no material in the whole
            // model names its own toon. Any model-supplied toon disables the fallbacks for every
            // material, including materials that have none.
            if (!hasToonFromModel) {
                addHardcodedToonFallbacks(toonRefs, -1);
            }

            // A per-material override takes precedence over the model's own toon refs. It is keyed
            // by the material's position, so materials skipped as null still keep the later
            // indices aligned.
            if (state.toonTexture == null) {
                Path toonOverride = resolveOverridePath(folder, overrides, i);
                state.toonTexture = loadImage(toonOverride, pathCache, out);
                if (state.toonTexture != null) state.toonTexturePath = toonOverride;
            }

            if (state.toonTexture == null) {
                LoadedTextureRef ref = loadFirstTextureByRefs(folder, toonRefs, pathCache, out);
                if (ref != null) {
                    state.toonTexture = ref.image;
                    state.toonTexturePath = ref.path;
                }
            }
            // States are keyed by the original material index. Null materials leave gaps, and
            // stateForMaterial returns null for those indices.
            out.byMaterial.put(i, state);
        }
    }

    private static void buildPmdMmdMaterialSet(
            MmdMaterialSet out,
            Path folder,
            Path modelFolder,
            PMDFile file,
            Map<String, String> overrides,
            Map<Path, NativeImage> pathCache
    ) {
        if (file == null) {
            return;
        }
        List<PMDFile.Material> materials = file.materials();
        List<String> toonTextureNames = file.toonTextureNames();
        boolean hasToonFromModel = false;
        for (PMDFile.Material mat : materials) {
            if (mat == null) {
                continue;
            }
            if (mat.toonIndex >= 0 && mat.toonIndex < toonTextureNames.size()) {
                String toon = toonTextureNames.get(mat.toonIndex);
                if (toon != null && !toon.isBlank()) {
                    hasToonFromModel = true;
                    break;
                }
            }
        }
        for (int i = 0; i < materials.size(); i++) {
            PMDFile.Material mat = materials.get(i);
            if (mat == null) {
                continue;
            }
            MmdMaterialState state = new MmdMaterialState();
            state.diffuseR = clamp01(mat.diffuseR);
            state.diffuseG = clamp01(mat.diffuseG);
            state.diffuseB = clamp01(mat.diffuseB);
            state.diffuseA = clamp01(mat.alpha);
            state.ambientR = clamp01(mat.ambientR);
            state.ambientG = clamp01(mat.ambientG);
            state.ambientB = clamp01(mat.ambientB);
            state.specularR = clamp01(mat.specularR);
            state.specularG = clamp01(mat.specularG);
            state.specularB = clamp01(mat.specularB);
            state.specularPower = Math.max(1.0f, mat.specularPower);
            state.blendMode = classifyPmdBlendMode(mat);
            // PMD has no per-material draw flags here, so every PMD material is two-sided and made
            // of triangles. An enabled edge is always opaque black with width 0.02.
            state.twoSided = true;
            state.trianglePrimitive = true;
            state.outlineEnabled = mat.edgeFlag != 0;
            state.edgeR = 0f;
            state.edgeG = 0f;
            state.edgeB = 0f;
            state.edgeA = 1.0f;
            state.edgeWidth = state.outlineEnabled ? 0.02f : 0f;
            // PMD packs textures into one name split by '*', as in "body.bmp*env.spa". The first
            // .spa token (mode 2) or .sph token (mode 1) wins.
            SphereToken sphere = parsePmdSphereToken(mat.textureName);
            state.sphereMode = sphere.mode;
            Path spherePath = resolveTextureReferenceNearModel(modelFolder, sphere.textureRef);
            state.sphereTexture = loadImage(spherePath, pathCache, out);
            if (state.sphereTexture != null) state.sphereTexturePath = spherePath;
            List<String> toonRefs = new ArrayList<>();
            if (mat.toonIndex >= 0 && mat.toonIndex < toonTextureNames.size()) {
                addCandidate(toonRefs, toonTextureNames.get(mat.toonIndex));
            }
            if (!hasToonFromModel) {
                addHardcodedToonFallbacks(toonRefs, -1);
            }

            if (state.toonTexture == null) {
                Path toonOverride = resolveOverridePath(folder, overrides, i);
                state.toonTexture = loadImage(toonOverride, pathCache, out);
                if (state.toonTexture != null) state.toonTexturePath = toonOverride;
            }

            if (state.toonTexture == null) {
                LoadedTextureRef ref = loadFirstTextureByRefs(folder, toonRefs, pathCache, out);
                if (ref != null) {
                    state.toonTexture = ref.image;
                    state.toonTexturePath = ref.path;
                }
            }
            out.byMaterial.put(i, state);
        }
    }

    /**
     * The list order is the priority order. The first ref that resolves to an existing file and
     * also yields an image is returned. Refs that fail to load are skipped, not fatal.
     */
    private static LoadedTextureRef loadFirstTextureByRefs(Path folder, List<String> refs, Map<Path, NativeImage> pathCache, MmdMaterialSet owner) {
        if (folder == null || refs == null || refs.isEmpty()) return null;
        for (String ref : refs) {
            Path resolved = resolveTexturePathNearPreset(folder, ref);
            if (resolved == null || !Files.isRegularFile(resolved)) continue;
            NativeImage img = loadImage(resolved, pathCache, owner);
            if (img != null) return new LoadedTextureRef(resolved, img);
        }
        return null;
    }

    private static Path resolveTexturePathNearPreset(Path presetFolder, String rawRef) {
        return resolveTextureReferenceInPreset(presetFolder, rawRef);
    }

    private static Path resolveModelFolder(Path modelPath) {
        if (modelPath == null) {
            return null;
        }
        Path parent = modelPath.toAbsolutePath().normalize().getParent();
        if (parent != null && Files.isDirectory(parent)) {
            return parent;
        }
        return null;
    }

    /**
     * The key is "__none__" when the source path is null and also on any failure along the chain,
     * including a null runtime or model.
     */
    private static String safeModelPathKey(MmdRuntimeBundle runtime) {
        try {
            Path p = runtime.model().sourcePath();
            if (p == null) {
                return "__none__";
            }
            return p.toAbsolutePath().normalize().toString();
        } catch (Throwable ignored) {
            return "__none__";
        }
    }

    private static int loadTextureNearModel(Path modelFolder, String rawRef, Map<Path, Integer> cache) {
        if (modelFolder == null || rawRef == null || rawRef.isBlank()) {
            return 0;
        }
        Path resolved = resolveTextureReferenceNearModel(modelFolder, rawRef);
        return loadTextureResolved(resolved, cache);
    }

    /**
     * Only positive ids are cached. A failed upload (0 or less) is retried the next time the same
     * path is asked for.
     */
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
     * The lookup order is: an absolute path, then a path relative to the model folder, then a
     * recursive search for a case-insensitive name match or a matching stem on an image file. The
     * search is unsorted, so with several matches the result follows directory walk order.
     */
    private static Path resolveTextureReferenceNearModel(Path modelFolder, String rawRef) {
        if (modelFolder == null || rawRef == null || rawRef.isBlank()) {
            return null;
        }
        String normalized = normalizeTextureRef(rawRef);
        if (normalized.isBlank()) {
            return null;
        }

        try {
            Path rawPath = Path.of(normalized).normalize();
            if (rawPath.isAbsolute() && Files.isRegularFile(rawPath)) {
                return rawPath;
            }
            Path candidate = modelFolder.resolve(rawPath).normalize();
            if (Files.isRegularFile(candidate)) {
                return candidate;
            }
        } catch (Throwable ignored) {
        }

        String fileName = fileNameOfRef(normalized);
        if (fileName.isBlank()) {
            return null;
        }
        String fileNameLower = fileName.toLowerCase(Locale.ROOT);
        String stemLower = stemOf(fileName).toLowerCase(Locale.ROOT);
        try (Stream<Path> walk = Files.walk(modelFolder)) {
            return walk
                    .filter(Files::isRegularFile)
                    .filter(path -> {
                        String name = path.getFileName().toString();
                        String lower = name.toLowerCase(Locale.ROOT);
                        if (lower.equals(fileNameLower)) {
                            return true;
                        }
                        // Fallback by stem and image extension (toon01 <-> toon01.bmp/png/jpg).
                        if (!isImageFile(lower)) {
                            return false;
                        }
                        return stemOf(name).equalsIgnoreCase(stemLower);
                    })
                    .findFirst()
                    .orElse(null);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static Path resolveTextureReferenceInPreset(Path presetFolder, String rawRef) {
        if (presetFolder == null || rawRef == null || rawRef.isBlank()) {
            return null;
        }
        String normalized = normalizeTextureRef(rawRef);
        if (normalized.isBlank()) {
            return null;
        }

        try {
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
        if (fileName.isBlank()) {
            return null;
        }
        // Files.walk would throw on a missing folder. This returns null before trying.
        if (!Files.isDirectory(presetFolder)) {
            return null;
        }
        String fileNameLower = fileName.toLowerCase(Locale.ROOT);
        String stemLower = stemOf(fileName).toLowerCase(Locale.ROOT);
        try (Stream<Path> walk = Files.walk(presetFolder)) {
            return walk
                    .filter(Files::isRegularFile)
                    .filter(candidate -> {
                        String name = candidate.getFileName().toString();
                        String lower = name.toLowerCase(Locale.ROOT);
                        if (lower.equals(fileNameLower)) {
                            return true;
                        }
                        if (!isImageFile(lower)) {
                            return false;
                        }
                        return stemOf(name).equalsIgnoreCase(stemLower);
                    })
                    .sorted(Comparator.comparingInt(candidate -> presetFolder.relativize(candidate).getNameCount()))
                    .findFirst()
                    .orElse(null);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * A value of "\"\\tex\\\\a.png\"" becomes "tex/a.png": the quotes are stripped, backslashes
     * turned to '/', "//" collapsed and leading slashes dropped. Dropping leading slashes means
     * rooted Unix-style refs resolve relative to the folder.
     */
    private static String normalizeTextureRef(String rawPath) {
        if (rawPath == null) {
            return "";
        }
        String out = rawPath.trim();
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
        int slash = Math.max(ref.lastIndexOf('/'), ref.lastIndexOf('\\'));
        // A ref that ends with a slash has no file part after the slash, so the whole ref is
        // returned.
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
        // The check is dot > 0, not >= 0, so a dotfile such as ".png" keeps its whole name as the
        // stem.
        if (dot > 0) {
            return fileName.substring(0, dot);
        }
        return fileName;
    }

    private static void addCandidate(List<String> out, String value) {
        if (out == null || value == null) {
            return;
        }
        String trimmed = value.trim();
        if (trimmed.isEmpty()) {
            return;
        }
        // Duplicates are found case-insensitively. The first spelling and insertion order are
        // kept, which preserves the priority order.
        for (String s : out) {
            if (s.equalsIgnoreCase(trimmed)) {
                return;
            }
        }
        out.add(trimmed);
    }

    /**
     * A preferred index from 0 to 9 is tried first, then all ten in order. An index of -1 means no
     * preference. Repeats are dropped by addCandidate.
     */
    private static void addHardcodedToonFallbacks(List<String> out, int preferredToonIndex) {
        if (preferredToonIndex >= 0 && preferredToonIndex < 10) {
            addHardcodedToonCandidates(out, preferredToonIndex);
        }
        for (int i = 0; i < 10; i++) {
            addHardcodedToonCandidates(out, i);
        }
    }

    private static void addHardcodedToonCandidates(List<String> out, int toonIndexZeroBased) {
        if (toonIndexZeroBased < 0 || toonIndexZeroBased >= 10) {
            return;
        }
        // Index 0 yields "toon01.bmp", "toon1.bmp", "toon01" and "toon1". Index 9 yields
        // "toon10.bmp" twice, and the second copy is dropped. The bare stems match other image
        // extensions through the stem search.
        String padded = String.format(Locale.ROOT, "toon%02d.bmp", toonIndexZeroBased + 1);
        String plain = String.format(Locale.ROOT, "toon%d.bmp", toonIndexZeroBased + 1);
        addCandidate(out, padded);
        addCandidate(out, plain);
        addCandidate(out, stemOf(padded));
        addCandidate(out, stemOf(plain));
    }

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
     * Returns the first token that is not a sphere map, or null when every token is blank or a
     * sphere.
     */
    private static String firstPmdTextureToken(String textureName) {
        if (textureName == null || textureName.isBlank()) {
            return null;
        }
        String[] tokens = textureName.split("\\*");
        for (String token : tokens) {
            if (token == null) {
                continue;
            }
            String trimmed = token.trim();
            String lower = trimmed.toLowerCase(Locale.ROOT);
            if (trimmed.isEmpty()) {
                continue;
            }
            if (lower.endsWith(".sph") || lower.endsWith(".spa")) {
                continue;
            }
            return trimmed;
        }
        return null;
    }

    private static SphereToken parsePmdSphereToken(String textureName) {
        if (textureName == null || textureName.isBlank()) {
            return SphereToken.NONE;
        }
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

    /**
     * Any value other than 1 or 2 (including negative or unknown modes) maps to 0, meaning no
     * sphere.
     */
    private static int sanitizeSphereMode(int raw) {
        if (raw == 1 || raw == 2) {
            return raw;
        }
        return 0;
    }

    private static int classifyPmxBlendMode(PMXFile.Material mat) {
        if (mat == null) {
            return 0;
        }
        // Additive sphere mode 2 outranks transparency and yields blend 2. Otherwise an alpha
        // below 0.98 yields blend 1, and anything else is opaque (0).
        if (sanitizeSphereMode(mat.sphereMode) == 2) {
            return 2;
        }
        if (mat.diffuseAlpha < 0.98f) {
            return 1;
        }
        return 0;
    }

    private static int classifyPmdBlendMode(PMDFile.Material mat) {
        if (mat == null) {
            return 0;
        }
        int mode = sanitizeSphereMode(parsePmdSphereToken(mat.textureName).mode);
        if (mode == 2) {
            return 2;
        }
        if (mat.alpha < 0.98f) {
            return 1;
        }
        return 0;
    }

    private static boolean hasMaterialDrawFlag(int drawMode, int flag) {
        return (drawMode & flag) != 0;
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
        // At most 8 operations are listed. For 10 operations the output has up to 8 entries
        // followed by "...+2". Null operations are skipped but still counted in the cap.
        int cap = Math.min(operations.length, 8);
        for (int i = 0; i < cap; i++) {
            MaterialMorphOperation op = operations[i];
            if (op == null) continue;
            String target = op.applyToAll ? "ALL" : String.valueOf(op.materialIndex);
            out.add((op.multiplyMode ? "MUL@" : "ADD@") + target);
        }
        if (operations.length > cap) {
            out.add("...+" + (operations.length - cap));
        }
        return out.toString();
    }

    /**
     * NaN and infinite components become 0 so they never reach the output arrays.
     */
    private static float[] vec4(float x, float y, float z, float w) {
        return new float[]{
                finiteOrDefault(x, 0f),
                finiteOrDefault(y, 0f),
                finiteOrDefault(z, 0f),
                finiteOrDefault(w, 0f)
        };
    }

    private static float finiteOrDefault(float value, float fallback) {
        return Float.isFinite(value) ? value : fallback;
    }

    /**
     * Each axis is compared separately with an absolute tolerance of 0.0001. No relative scaling
     * is applied.
     */
    private static boolean approx3(float ax, float ay, float az, float bx, float by, float bz) {
        return Math.abs(ax - bx) <= 0.0001f
                && Math.abs(ay - by) <= 0.0001f
                && Math.abs(az - bz) <= 0.0001f;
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
        // Slot 0 is filled even when materialCount is 0 or less. RGBA arrays need at least 4 x
        // max(1, count) entries, RGB arrays 3 x that, and scalar arrays 1 x that. The defaults
        // match those in MmdMaterialState.
        int count = Math.max(1, materialCount);
        for (int i = 0; i < count; i++) {
            int rgba = i * 4;
            int rgb = i * 3;
            baseDiffuse[rgba] = 1.0f;
            baseDiffuse[rgba + 1] = 1.0f;
            baseDiffuse[rgba + 2] = 1.0f;
            baseDiffuse[rgba + 3] = 1.0f;

            baseSpecular[rgb] = 0f;
            baseSpecular[rgb + 1] = 0f;
            baseSpecular[rgb + 2] = 0f;
            baseAmbient[rgb] = 1.0f;
            baseAmbient[rgb + 1] = 1.0f;
            baseAmbient[rgb + 2] = 1.0f;
            baseReflection[i] = 16.0f;

            edgeColor[rgba] = 0f;
            edgeColor[rgba + 1] = 0f;
            edgeColor[rgba + 2] = 0f;
            edgeColor[rgba + 3] = 1.0f;
            edgeSize[i] = 0f;
            twoSidedFlags[i] = false;
            edgeEnabledFlags[i] = false;
            trianglePrimitiveFlags[i] = true;
        }
    }

}
