/*
 * Stores simplified LOD meshes as pretty-printed JSON files in the preset folder and reads them
 * back into FBXMesh arrays. variantPath turns a model file name and a stage index into the file
 * path. saveVariant, loadVariant and describeVariant all go through it, so a variant written for a
 * model and stage is found again by the same pair. Null mesh arrays become empty arrays both when
 * writing and when reading.
 */
package com.jaltevia.customs.fbxmoffler.lod;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jaltevia.customs.fbxmoffler.core.FBXMesh;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class LodVariantStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String EXT = ".fbxm_lod.json";

    private LodVariantStore() {
    }

    /**
     * The name is the model file's stem plus the stage and extension, so knight.fbx at stage 2
     * gives knight_lod2.fbxm_lod.json. A null or blank name uses model, and a negative stage
     * becomes 0. A name whose only dot is at index 0, such as .hidden, keeps its whole text as the
     * stem.
     */
    public static Path variantPath(final Path presetFolder, final String modelFileName, final int stageIndex) {
        final String safeModel = modelFileName == null || modelFileName.isBlank() ? "model" : modelFileName.trim();
        final int dot = safeModel.lastIndexOf('.');
        final String stem = dot > 0 ? safeModel.substring(0, dot) : safeModel;
        final String file = stem + "_lod" + Math.max(0, stageIndex) + EXT;
        return presetFolder.resolve(file);
    }

    public static void saveVariant(final Path presetFolder,
                                   final String modelFileName,
                                   final int stageIndex,
                                   final float trianglePercent,
                                   final FBXMesh[] meshes) throws IOException {
        final Path out = variantPath(presetFolder, modelFileName, stageIndex);
        // The parent is usually the preset folder, but a model file name with a directory part,
        // such as models/a.fbx, makes it a subfolder, which this creates when needed.
        Files.createDirectories(out.getParent());

        final VariantFile dto = new VariantFile();
        dto.sourceModelFile = modelFileName == null ? "" : modelFileName;
        dto.stageIndex = Math.max(0, stageIndex);
        dto.trianglePercent = LodConfigSanitizer.sanitizeTrianglePercent(trianglePercent);
        dto.meshes = new ArrayList<>();

        if (meshes != null) {
            for (FBXMesh mesh : meshes) {
                // Null meshes are dropped, so the saved list can be shorter than the input array
                // and later meshes move to lower positions.
                if (mesh == null) {
                    continue;
                }
                final MeshDto m = new MeshDto();
                m.name = mesh.name == null ? "" : mesh.name;
                m.materialIndex = mesh.materialIndex;
                m.vertices = mesh.vertices == null ? new float[0] : mesh.vertices;
                m.normals = mesh.normals == null ? new float[0] : mesh.normals;
                m.texCoords = mesh.texCoords == null ? new float[0] : mesh.texCoords;
                m.boneIds = mesh.boneIds == null ? new int[0] : mesh.boneIds;
                m.boneWeights = mesh.boneWeights == null ? new float[0] : mesh.boneWeights;
                m.indices = mesh.indices == null ? new int[0] : mesh.indices;
                dto.meshes.add(m);
            }
        }

        // With no open options the writer creates the file or truncates an existing one, so saving
        // the same stage again replaces the earlier variant.
        try (Writer w = Files.newBufferedWriter(out, StandardCharsets.UTF_8)) {
            GSON.toJson(dto, w);
        }
    }

    public static FBXMesh[] loadVariant(final Path presetFolder,
                                        final String modelFileName,
                                        final int stageIndex) throws IOException {
        final Path in = variantPath(presetFolder, modelFileName, stageIndex);
        // A missing file yields null rather than an exception. So does a file that parses to
        // nothing or has no meshes, so callers get null whenever there is no usable variant.
        if (!Files.exists(in)) {
            return null;
        }
        try (Reader r = Files.newBufferedReader(in, StandardCharsets.UTF_8)) {
            final VariantFile dto = GSON.fromJson(r, VariantFile.class);
            if (dto == null || dto.meshes == null || dto.meshes.isEmpty()) {
                return null;
            }
            final FBXMesh[] meshes = new FBXMesh[dto.meshes.size()];
            for (int i = 0; i < dto.meshes.size(); i++) {
                final MeshDto m = dto.meshes.get(i);
                // A null entry in the JSON list leaves a null slot in the returned array, unlike
                // saveVariant, which skips null meshes.
                if (m == null) {
                    continue;
                }
                meshes[i] = new FBXMesh(
                        m.name == null ? "" : m.name,
                        m.materialIndex,
                        m.vertices == null ? new float[0] : m.vertices,
                        m.normals == null ? new float[0] : m.normals,
                        m.texCoords == null ? new float[0] : m.texCoords,
                        m.boneIds == null ? new int[0] : m.boneIds,
                        m.boneWeights == null ? new float[0] : m.boneWeights,
                        m.indices == null ? new int[0] : m.indices
                );
            }
            return meshes;
        }
    }

    public static String describeVariant(final Path presetFolder, final String modelFileName, final int stageIndex) {
        return variantPath(presetFolder, modelFileName, stageIndex).getFileName().toString();
    }

    /**
     * Gson builds this through its implicit no-argument constructor, so keys absent from a file
     * keep these defaults. The version field is written into each file, but loadVariant never
     * checks it.
     */
    private static final class VariantFile {
        String version = "1";
        String sourceModelFile = "";
        int stageIndex = 0;
        float trianglePercent = 100.0f;
        List<MeshDto> meshes = new ArrayList<>();
    }

    private static final class MeshDto {
        String name = "";
        int materialIndex = 0;
        float[] vertices = new float[0];
        float[] normals = new float[0];
        float[] texCoords = new float[0];
        int[] boneIds = new int[0];
        float[] boneWeights = new float[0];
        int[] indices = new int[0];
    }
}
