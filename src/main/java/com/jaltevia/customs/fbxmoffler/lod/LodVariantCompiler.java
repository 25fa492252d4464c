/*
 * Builds a reduced-triangle level-of-detail copy of a preset's model and writes it beside the
 * preset. Both preset entry points decide whether the MMD runtime should read the model. They hand
 * the preset's folder, model file and UV flag to compileVariant, then return the file name of the
 * stored variant. compileVariant checks its inputs, loads the source model, simplifies its meshes
 * with LodMeshSimplifier at the given triangle percent, and saves them through LodVariantStore
 * under the stage index.
 */
package com.jaltevia.customs.fbxmoffler.lod;

import com.jaltevia.customs.fbxmoffler.core.FBXLoader;
import com.jaltevia.customs.fbxmoffler.core.FBXMesh;
import com.jaltevia.customs.fbxmoffler.core.FBXModel;
import com.jaltevia.customs.fbxmoffler.mmd.MmdRuntimeBundle;
import com.jaltevia.customs.fbxmoffler.mmd.MmdRuntimeModeResolver;
import com.jaltevia.customs.fbxmoffler.preset.ModelPreset;
import com.jaltevia.customs.fbxmoffler.preset.block.BlockModelPreset;
import com.jaltevia.customs.fbxmoffler.util.AssetFormatSupport;

import java.io.IOException;
import java.nio.file.Path;

public final class LodVariantCompiler {
    private LodVariantCompiler() {
    }

    public static String compileForModelPreset(final ModelPreset preset,
                                               final int stageIndex,
                                               final float trianglePercent) throws IOException {
        if (preset == null) {
            throw new IOException("Preset is null.");
        }
        // The resolver's answer only matters in loadSourceModel, and there only when the model
        // file is also an MMD model file; otherwise the generic loader reads the model whatever
        // this flag says.
        final boolean useMmdRuntime = MmdRuntimeModeResolver.useSabaNoPhysics(
                preset.config.modelFile,
                preset.config.mmdRuntimeMode
        );
        compileVariant(
                preset.folder,
                preset.config.modelFile,
                preset.config.flipUv,
                useMmdRuntime,
                stageIndex,
                trianglePercent
        );
        // The returned name is derived from the same folder, model file and stage that saveVariant
        // used, so it names the file just written.
        return LodVariantStore.describeVariant(preset.folder, preset.config.modelFile, stageIndex);
    }

    public static String compileForBlockPreset(final BlockModelPreset preset,
                                               final int stageIndex,
                                               final float trianglePercent) throws IOException {
        if (preset == null) {
            throw new IOException("Block preset is null.");
        }
        final boolean useMmdRuntime = MmdRuntimeModeResolver.useSabaNoPhysics(
                preset.config.modelFile,
                preset.config.mmdRuntimeMode
        );
        compileVariant(
                preset.folder,
                preset.config.modelFile,
                preset.config.flipUv,
                useMmdRuntime,
                stageIndex,
                trianglePercent
        );
        return LodVariantStore.describeVariant(preset.folder, preset.config.modelFile, stageIndex);
    }

    public static void compileVariant(final Path presetFolder,
                                      final String modelFile,
                                      final boolean flipUv,
                                      final boolean useMmdRuntime,
                                      final int stageIndex,
                                      final float trianglePercent) throws IOException {
        if (presetFolder == null) {
            throw new IOException("Preset folder is null.");
        }
        if (modelFile == null || modelFile.isBlank()) {
            throw new IOException("Model file is missing.");
        }
        final Path modelPath = presetFolder.resolve(modelFile);
        // Checked before loading so the error carries only the file name, not the full resolved
        // path.
        if (!modelPath.toFile().exists()) {
            throw new IOException("Model file not found: " + modelPath.getFileName());
        }

        final FBXModel source = loadSourceModel(modelPath, modelFile, flipUv, useMmdRuntime);
        final FBXMesh[] simplified = LodMeshSimplifier.simplifyMeshes(source.meshes, trianglePercent);
        LodVariantStore.saveVariant(presetFolder, modelFile, stageIndex, trianglePercent, simplified);
    }

    private static FBXModel loadSourceModel(final Path modelPath,
                                            final String modelFile,
                                            final boolean flipUv,
                                            final boolean useMmdRuntime) throws IOException {
        // On the MMD runtime path flipUv is passed through as given, while the generic path below
        // flips V only when flipUv is false, so the flag's sense differs between the two loaders.
        if (AssetFormatSupport.isMmdModelFile(modelFile) && useMmdRuntime) {
            final MmdRuntimeBundle runtime = MmdRuntimeBundle.load(modelPath);
            runtime.setFlipUv(flipUv);
            return runtime.baseModel();
        }
        final FBXModel model = FBXLoader.load(modelPath);
        if (!flipUv) {
            flipModelUv(model);
        }
        return model;
    }

    private static void flipModelUv(final FBXModel model) {
        if (model == null || model.meshes == null) {
            return;
        }
        for (FBXMesh mesh : model.meshes) {
            if (mesh == null || mesh.texCoords == null) {
                continue;
            }
            // Odd indices are treated as the V of interleaved U,V pairs, so only indices 1, 3, 5
            // and so on change and U is left alone. A V of 0.25 becomes 0.75, and a NaN or
            // infinite V becomes 0 instead of carrying through.
            for (int i = 1; i < mesh.texCoords.length; i += 2) {
                float v = mesh.texCoords[i];
                mesh.texCoords[i] = Float.isFinite(v) ? (1.0f - v) : 0.0f;
            }
        }
    }
}
