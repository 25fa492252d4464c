/*
 * Needs a real GL context, so it runs only where a display exists. The first test compiles each
 * shader manager, including the MMD one with its old-mat4 option. The second runs one weighted
 * vertex through the transform-feedback skinner. It checks both the mesh-space snapshot and the
 * world-space bytes of the packed vertex.
 */
package com.jaltevia.customs.fbxmoffler.render;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import com.jaltevia.customs.fbxmoffler.core.FBXMesh;
import com.jaltevia.customs.fbxmoffler.render.blockrender.InstancedStaticShaderManager;

import net.minecraft.client.Minecraft;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The shipped shaders compile and link through the mod's own shader managers, on the host's GL context. */
class ShaderManagersTest {
    @BeforeAll
    static void openGlContext() {
        // assumeTrue skips the class, rather than failing it, when DISPLAY is unset.
        assumeTrue(System.getenv("DISPLAY") != null, "no display, so no GL context");
        assertTrue(Minecraft.getInstance().getWindow().createGlContext());
    }

    @Test
    void everyShaderCompilesAndLinks() {
        ShaderManager skinned = new ShaderManager();
        skinned.compile();
        assertTrue(skinned.isReady());

        MmdShaderManager mmd = new MmdShaderManager();
        mmd.compile();
        assertTrue(mmd.isReady());
        MmdShaderManager mmdLegacy = new MmdShaderManager();
        mmdLegacy.setUseOldMat4(true);
        mmdLegacy.compile();
        assertTrue(mmdLegacy.isReady());

        InstancedStaticShaderManager instanced = new InstancedStaticShaderManager();
        instanced.compile();
        assertTrue(instanced.isReady());
    }

    /**
     * One vertex weighted (0.5, unnormalized) to bone 1, which turns 90 degrees about Z and moves +10 on X; the
     * model matrix lifts it 5. The skinner captures it in world space and hands it back in mesh space.
     */
    @Test
    void transformFeedbackSkinsThroughTheBonePalette() {
        FBXMesh mesh = new FBXMesh("one", 0, new float[]{1, 2, 3}, new float[]{1, 0, 0}, new float[]{0.25F, 0.75F},
            new int[]{1, 0, 0, 0}, new float[]{0.5F, 0, 0, 0}, new int[0]);
        // JOML applies the rotation first, so (1,2,3) turned 90 degrees about Z is (-2,1,3), and
        // +10 on X gives (8,1,3).
        Matrix4f[] bones = {new Matrix4f(), new Matrix4f().translation(10, 0, 0).rotateZ((float) Math.toRadians(90))};

        CompatTransformFeedbackSkinner.SkinnedMeshSnapshot snapshot = new CompatTransformFeedbackSkinner().skinMesh(
            mesh, bones, new Matrix4f().translation(0, 5, 0), new Matrix3f(), 0x000A0000, 0x00F000F0, 0xFF112233,
            0.0F, false, 16, 16, false, false);

        assertNotNull(snapshot);
        // The result shows the lone 0.5 weight counting in full.
        assertArrayEquals(new float[]{8, 1, 3}, snapshot.positions(), 1.0E-4F);
        // The +X normal turns to +Y under the same rotation.
        assertArrayEquals(new float[]{0, 1, 0}, snapshot.normals(), 1.0E-2F);
        ByteBuffer packed = snapshot.packedVertices().order(ByteOrder.nativeOrder());
        // Byte 4 holds the world-space Y: 1 from skinning plus the model matrix's lift of 5.
        assertEquals(6.0F, packed.getFloat(4), 1.0E-4F);
        // The colour passed in as 0xFF112233 reads back here as 0xFF332211, with its red and blue
        // bytes swapped.
        assertEquals(0xFF332211, packed.getInt(12));
        // Bytes 16 and 20 hold the UV, so byte 20 is the V of 0.75. Byte 28 below holds the light
        // value unchanged.
        assertEquals(0.75F, packed.getFloat(20));
        assertEquals(0x00F000F0, packed.getInt(28));
    }
}
