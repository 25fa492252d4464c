/*
 * Loads a two-bone model with a position morph "smile", then builds small VMD clips with
 * MmdTestFiles and evaluates them. The tests cover bone translation and rotation between keys,
 * holding after the last key, the later key's Bezier curve, weighted blending against a saved base
 * pose, morph weights and camera keys. The expected values show that file Z comes out negated, so
 * file +10 reads as -10.
 */
package com.jaltevia.customs.fbxmoffler.mmd;

import static com.jaltevia.customs.fbxmoffler.mmd.MmdTestFiles.LINEAR;
import static com.jaltevia.customs.fbxmoffler.mmd.MmdTestFiles.bone;
import static com.jaltevia.customs.fbxmoffler.mmd.MmdTestFiles.motion;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VMDAnimationTest {
    @TempDir
    Path dir;
    /**
     * Rebuilt before each test, so pose and base animation never carry over.
     */
    PMXModel model;

    /** "root" at the origin, "child" one unit above it, and a morph "smile". */
    @BeforeEach
    void loadTwoBoneModel() throws IOException {
        MmdTestFiles.Out pmx = MmdTestFiles.pmx(2);
        bone(pmx, "root", 0, 0, 0, -1, 0);
        bone(pmx, "child", 0, 1, 0, 0, 0);
        model = PMXModel.load(PMXFile.read(MmdTestFiles.pmxEnd(pmx, "smile").write(dir.resolve("two.pmx"))));
    }

    /**
     * create(model) runs before add(file), so keys are added after the clip is created against
     * this model; each call overwrites clip.vmd.
     */
    private VMDAnimation clip(MmdTestFiles.Out vmd) throws IOException {
        VMDFile file = VMDFile.read(vmd.write(dir.resolve("clip.vmd")));
        VMDAnimation animation = new VMDAnimation(file);
        animation.create(model);
        animation.add(file);
        return animation;
    }

    /** root moves 10 along file Z over frames 0..10 with the given curve on its second key. */
    private VMDAnimation rootSlide(int[] secondKeyCurve) throws IOException {
        MmdTestFiles.Out vmd = MmdTestFiles.vmd(2);
        motion(vmd, "root", 0, 0, 0, 0, new Quaternionf(), LINEAR);
        motion(vmd, "root", 10, 0, 0, 10, new Quaternionf(), secondKeyCurve);
        return clip(vmd);
    }

    @Test
    void vmdMovesTheChildBetweenKeysAndHoldsTheLastKey() throws IOException {
        MmdTestFiles.Out vmd = MmdTestFiles.vmd(4);
        motion(vmd, "root", 0, 0, 0, 0, new Quaternionf(), LINEAR);
        motion(vmd, "root", 10, 0, 0, 10, new Quaternionf(), LINEAR);
        motion(vmd, "child", 0, 0, 0, 0, new Quaternionf(), LINEAR);
        motion(vmd, "child", 10, 0, 0, 0, new Quaternionf().rotationZ((float) Math.toRadians(90)), LINEAR);
        VMDAnimation animation = clip(vmd);
        MMDNode child = model.getNode("child");

        // Frame 5 is half way from 0 to 10: file Z 10 gives -5, and the 90-degree Z turn gives 45
        // degrees.
        model.updateAllAnimation(animation, 5f, 0f);
        Matrix4f global = child.getGlobalTransform();
        // Half way: Z mirrored to -5, and 45 degrees about Z turns +X to (0.707, 0.707, 0).
        assertEquals(-5f, global.m32(), 1e-3f);
        Vector3f x = global.transformDirection(new Vector3f(1, 0, 0));
        assertEquals(Math.sqrt(0.5), x.x, 1e-3);
        assertEquals(Math.sqrt(0.5), x.y, 1e-3);

        // Frame 30 is past the last key at 10, so the clip holds -10 and a full 90 degrees, which
        // sends +X to +Y.
        model.updateAllAnimation(animation, 30f, 0f);
        global = child.getGlobalTransform();
        assertEquals(-10f, global.m32(), 1e-3f);
        assertEquals(1f, global.transformDirection(new Vector3f(1, 0, 0)).y, 1e-3f);
        // The duration ends at the last key frame, 10, and not at the frame 30 just evaluated.
        assertEquals(10.0, animation.durationTicks());
    }

    @Test
    void theCurveOfTheLaterKeyShapesTheSegment() throws IOException {
        // Control points (1, 0) and (1, 0) ease in hard: half the time gives under 1% of the way.
        VMDAnimation animation = rootSlide(new int[] {127, 0, 127, 0});
        // The bytes 127 scale to 1, giving control points (1, 0) and (1, 0).
        model.updateAllAnimation(animation, 5f, 0f);
        float z = model.getNode("root").getGlobalTransform().m32();
        // The check allows less than 2% of the -10 slide at half time.
        assertTrue(z < 0f && z > -0.2f, "z=" + z);
    }

    @Test
    void aWeightBelowOneBlendsFromTheSavedBase() throws IOException {
        VMDAnimation animation = rootSlide(LINEAR);
        MMDNode root = model.getNode("root");
        // Frame 10 at full weight sets root to -10, which saveBaseAnimation stores as the base.
        animation.evaluate(10f, 1f);
        model.saveBaseAnimation();
        animation.evaluate(0f, 0.25f);
        // From base -10 toward frame 0's value 0 at weight 0.25: -10 + 0.25 x 10 = -7.5.
        assertEquals(-7.5f, root.getAnimationTranslate().z, 1e-4f);

        model.clearBaseAnimation();
        // With the base cleared it starts from 0, so frame 10 at weight 0.25 gives 0.25 x -10 =
        // -2.5.
        animation.evaluate(10f, 0.25f);
        assertEquals(-2.5f, root.getAnimationTranslate().z, 1e-4f);
    }

    @Test
    void morphWeightFollowsItsKeys() throws IOException {
        // Zero bone motions, then 2 morph keys of name, frame and weight, with no curve bytes.
        MmdTestFiles.Out vmd = MmdTestFiles.vmd(0).i32(2);
        vmd.fixed("smile", 15).i32(0).f32(0f);
        vmd.fixed("smile", 15).i32(10).f32(1f);
        VMDAnimation animation = clip(vmd);

        model.updateAllAnimation(animation, 2.5f, 0f);
        // Frame 2.5 of 0..10 gives a quarter of the way from 0 to 1.
        assertEquals(0.25f, model.getMorph("smile").getWeight(), 1e-5f);
    }

    @Test
    void cameraInterpolatesBetweenKeys() throws IOException {
        // Zero bone motions, zero morph keys, then 2 camera keys.
        MmdTestFiles.Out vmd = MmdTestFiles.vmd(0).i32(0).i32(2);
        // Camera curves are stored x1, x2, y1, y2, six curves per key.
        int[] linear = new int[24];
        for (int i = 0; i < 24; i += 4) {
            linear[i] = 20;
            linear[i + 1] = 107;
            linear[i + 2] = 20;
            linear[i + 3] = 107;
        }
        // Key 0 has distance -10 and interest (0, 10, 0); key 10 has distance -30 and interest (0,
        // 10, 4).
        vmd.i32(0).f32(-10f).f32(0, 10, 0).f32(0, 0, 0).u8(linear).i32(30).u8(0);
        vmd.i32(10).f32(-30f).f32(0, 10, 4).f32(0, 0, 0).u8(linear).i32(30).u8(0);
        VMDCameraAnimation camera = new VMDCameraAnimation();
        assertTrue(camera.create(VMDFile.read(vmd.write(dir.resolve("camera.vmd")))));

        camera.evaluate(5f);
        assertEquals(-20f, camera.getCamera().distance, 1e-3f);
        // At frame 5 the distance is half way at -20; file interest Z 4 is negated to -4 and
        // halved to -2.
        assertEquals(-2f, camera.getCamera().interest.z, 1e-3f);
    }
}
