/*
 * Writes a flat 16 x 16 quad grid as OBJ, loads it through FBXLoader and counts faces over all
 * meshes. Simplifying at 25 must keep some faces but fewer than the original, and simplifying at
 * NaN must leave the first mesh with the full count. That last check compares one mesh against the
 * total, so it expects the grid to load as a single mesh.
 */
package com.jaltevia.customs.fbxmoffler.lod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.jaltevia.customs.fbxmoffler.core.FBXLoader;
import com.jaltevia.customs.fbxmoffler.core.FBXMesh;
import com.jaltevia.customs.fbxmoffler.core.FBXModel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LodMeshSimplifierTest {
    /** A flat 16 x 16 grid of quads as an OBJ file: 512 triangles once Assimp triangulates it. */
    private static Path writeGridObj(Path dir) throws Exception {
        StringBuilder obj = new StringBuilder();
        // 17 x 17 = 289 vertices, and 256 quads that split into 512 triangles.
        int n = 16;
        for (int z = 0; z <= n; z++) {
            for (int x = 0; x <= n; x++) {
                obj.append("v ").append(x * 0.1F).append(" 0 ").append(z * 0.1F).append('\n');
            }
        }
        for (int z = 0; z < n; z++) {
            for (int x = 0; x < n; x++) {
                // OBJ indices start at 1 and rows are n + 1 = 17 apart; at x 0, z 0 this gives a =
                // 1 and the face 1 2 19 18.
                int a = z * (n + 1) + x + 1;
                obj.append("f ").append(a).append(' ').append(a + 1).append(' ')
                    .append(a + n + 2).append(' ').append(a + n + 1).append('\n');
            }
        }
        Path file = dir.resolve("grid.obj");
        Files.writeString(file, obj);
        return file;
    }

    @Test
    void objLoadsThroughAssimpAndSimplifierLowersTriangles(@TempDir Path dir) throws Exception {
        FBXModel model = FBXLoader.load(writeGridObj(dir));
        int faces = 0;
        for (FBXMesh mesh : model.meshes) {
            faces += mesh.faceCount();
        }
        assertEquals(512, faces);

        FBXMesh[] lod = LodMeshSimplifier.simplifyMeshes(model.meshes, 25.0F);
        int lodFaces = 0;
        for (FBXMesh mesh : lod) {
            lodFaces += mesh.faceCount();
        }
        assertTrue(lodFaces > 0 && lodFaces < faces, "LOD kept " + lodFaces + " of " + faces);
        // NaN must keep the face count unchanged.
        assertEquals(faces, LodMeshSimplifier.simplifyMeshes(model.meshes, Float.NaN)[0].faceCount());
    }
}
