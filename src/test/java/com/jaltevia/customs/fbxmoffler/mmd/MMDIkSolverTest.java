package com.jaltevia.customs.fbxmoffler.mmd;

import static com.jaltevia.customs.fbxmoffler.mmd.MmdTestFiles.bone;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MMDIkSolverTest {
    private static final int IK = 0x0020;

    @TempDir
    Path dir;

    /**
     * A hip-knee-ankle leg two units long, hanging from (0, 2, 0), and an IK bone at goal that
     * pulls the ankle through the knee and the hip. With kneeLimit the knee may only bend about X.
     */
    private PMXModel leg(Vector3f goal, boolean kneeLimit) throws IOException {
        MmdTestFiles.Out pmx = MmdTestFiles.pmx(4);
        bone(pmx, "hip", 0, 2, 0, -1, 0);
        bone(pmx, "knee", 0, 1, 0, 0, 0);
        bone(pmx, "ankle", 0, 0, 0, 1, 0);
        bone(pmx, "legIK", goal.x, goal.y, goal.z, -1, IK).i32(2).i32(40).f32(2f).i32(2);
        if (kneeLimit) {
            // File-space limits; the runtime mirrors them to X in [0.5, 180] degrees.
            pmx.i32(1).u8(1).f32((float) -Math.PI, 0, 0).f32((float) Math.toRadians(-0.5), 0, 0);
        } else {
            pmx.i32(1).u8(0);
        }
        pmx.i32(0).u8(0);
        return PMXModel.load(PMXFile.read(MmdTestFiles.pmxEnd(pmx).write(dir.resolve("leg.pmx"))));
    }

    private static float ankleToGoal(PMXModel model) {
        Vector3f ankle = model.getNode("ankle").getGlobalTransform().getTranslation(new Vector3f());
        return ankle.distance(model.getNode("legIK").getGlobalTransform().getTranslation(new Vector3f()));
    }

    @Test
    void ikChainReachesItsTarget() throws IOException {
        PMXModel model = leg(new Vector3f(0.5f, 0.6f, 0f), false);
        model.updateAllAnimation(null, 0f, 0f);
        assertEquals(0f, ankleToGoal(model), 1e-2f);
    }

    @Test
    void kneeLimitBendsAStraightLegAboutXOnly() throws IOException {
        // The goal lies on the straight leg, where unlimited CCD finds no turn at all.
        PMXModel model = leg(new Vector3f(0f, 0.5f, 0f), true);
        model.updateAllAnimation(null, 0f, 0f);
        assertEquals(0f, ankleToGoal(model), 1e-2f);
        Quaternionf knee = model.getNode("knee").getIKRotate();
        assertTrue(knee.x > 0.1f, "knee=" + knee);
        assertEquals(0f, knee.y, 1e-4f);
        assertEquals(0f, knee.z, 1e-4f);
    }

    @Test
    void ikKeyOffLeavesTheChainAlone() throws IOException {
        PMXModel model = leg(new Vector3f(0.5f, 0.6f, 0f), false);
        MmdTestFiles.Out vmd = MmdTestFiles.vmd(0).i32(0).i32(0).i32(0).i32(0).i32(1);
        vmd.i32(0).u8(1).i32(1).fixed("legIK", 20).u8(0);
        VMDFile file = VMDFile.read(vmd.write(dir.resolve("off.vmd")));
        VMDAnimation animation = new VMDAnimation(file);
        animation.create(model);
        animation.add(file);

        model.updateAllAnimation(animation, 0f, 0f);
        assertEquals(0f, model.getNode("ankle").getGlobalTransform().m31(), 1e-5f);
    }
}
