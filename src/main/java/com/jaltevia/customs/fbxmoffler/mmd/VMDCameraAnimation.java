/*
 * Turns the camera keyframes of a parsed VMDFile into a camera state for any frame time. create
 * converts each CameraMotion into a key: it negates the interest point's z, turns the view angle
 * into radians and splits the 24 interpolation bytes into six Bezier curves. It then sorts the
 * keys by frame. evaluate asks the private controller to fill its own MMDCamera for time t and
 * copies that state into the outer camera, which getCamera returns. evaluate has an effect only
 * after a successful create; after destroy or a failed create it leaves the outer camera as it
 * was.
 */
package com.jaltevia.customs.fbxmoffler.mmd;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.joml.Vector3f;

/**
 * Camera VMD evaluator returning an {@link MMDCamera} snapshot.
 */
public final class VMDCameraAnimation {
    private VMDCameraController cameraController;

    /**
     * One keyframe; its curves shape the segment that starts at this key, because evaluate reads
     * the curves of the earlier key of each pair.
     */
    public static final class VMDCameraAnimationKey {
        int time;

        final Vector3f interest = new Vector3f();
        final Vector3f rotate = new Vector3f();
        float distance;
        float fov;

        final VMDAnimation.VMDBezier ixBezier = new VMDAnimation.VMDBezier();
        final VMDAnimation.VMDBezier iyBezier = new VMDAnimation.VMDBezier();
        final VMDAnimation.VMDBezier izBezier = new VMDAnimation.VMDBezier();
        final VMDAnimation.VMDBezier rotateBezier = new VMDAnimation.VMDBezier();
        final VMDAnimation.VMDBezier distanceBezier = new VMDAnimation.VMDBezier();
        final VMDAnimation.VMDBezier fovBezier = new VMDAnimation.VMDBezier();
    }

    private static final class VMDCameraController {
        private final List<VMDCameraAnimationKey> keys = new ArrayList<>();
        private final MMDCamera camera = new MMDCamera();
        /**
         * Index of the last bound key found, passed back to findBoundKeyIndex as the starting
         * point of the next search; it is not updated when the search returns a negative index.
         */
        private int startKeyIndex = 0;


        void addKey(VMDCameraAnimationKey key) {
            keys.add(key);
        }


        void sortKeys() {
            keys.sort(Comparator.comparingInt(k -> k.time));
        }


        MMDCamera getCamera() {
            return camera;
        }


        void evaluate(float t) {
            if (keys.isEmpty()) {
                return;
            }

            // t is truncated to whole frames only for the search; the fractional part of t is
            // still used in the interpolation below.
            int boundIndex = VMDAnimationCommon.findBoundKeyIndex(keys, (int) t, startKeyIndex, k -> k.time);
            // A negative result is handled by holding the last key's values.
            if (boundIndex < 0) {
                VMDCameraAnimationKey selectKey = keys.get(keys.size() - 1);
                camera.interest.set(selectKey.interest);
                camera.rotate.set(selectKey.rotate);
                camera.distance = selectKey.distance;
                camera.fovRadians = selectKey.fov;
                return;
            }

            VMDCameraAnimationKey selectKey = keys.get(boundIndex);
            camera.interest.set(selectKey.interest);
            camera.rotate.set(selectKey.rotate);
            camera.distance = selectKey.distance;
            camera.fovRadians = selectKey.fov;

            // At index 0 there is no earlier key, so the first key's values copied above stand.
            if (boundIndex == 0) {
                return;
            }

            VMDCameraAnimationKey key0 = keys.get(boundIndex - 1);
            VMDCameraAnimationKey key1 = keys.get(boundIndex);
            // Keys one frame apart or less, including duplicates with equal times, skip
            // interpolation and hold key0; this also avoids dividing by a zero range.
            if (key1.time - key0.time > 1) {
                float timeRange = key1.time - key0.time;
                // Example: key0 at frame 10, key1 at frame 30 and t = 15 give timeRange 20 and
                // time 0.25, which each channel's curve then reshapes before it weights the blend.
                float time = (t - key0.time) / timeRange;

                float ixX = key0.ixBezier.findBezierX(time);
                float iyX = key0.iyBezier.findBezierX(time);
                float izX = key0.izBezier.findBezierX(time);
                float rotateX = key0.rotateBezier.findBezierX(time);
                float distanceX = key0.distanceBezier.findBezierX(time);
                float fovX = key0.fovBezier.findBezierX(time);

                float ixY = key0.ixBezier.evalY(ixX);
                float iyY = key0.iyBezier.evalY(iyX);
                float izY = key0.izBezier.evalY(izX);
                float rotateY = key0.rotateBezier.evalY(rotateX);
                float distanceY = key0.distanceBezier.evalY(distanceX);
                float fovY = key0.fovBezier.evalY(fovX);

                camera.interest.set(
                        key0.interest.x + (key1.interest.x - key0.interest.x) * ixY,
                        key0.interest.y + (key1.interest.y - key0.interest.y) * iyY,
                        key0.interest.z + (key1.interest.z - key0.interest.z) * izY);

                // All three rotation axes share one curve weight, while the interest point has a
                // separate curve for each axis.
                camera.rotate.set(
                        key0.rotate.x + (key1.rotate.x - key0.rotate.x) * rotateY,
                        key0.rotate.y + (key1.rotate.y - key0.rotate.y) * rotateY,
                        key0.rotate.z + (key1.rotate.z - key0.rotate.z) * rotateY);

                camera.distance = key0.distance + (key1.distance - key0.distance) * distanceY;
                camera.fovRadians = key0.fov + (key1.fov - key0.fov) * fovY;
            } else {
                camera.interest.set(key0.interest);
                camera.rotate.set(key0.rotate);
                camera.distance = key0.distance;
                camera.fovRadians = key0.fov;
            }

            startKeyIndex = boundIndex;
        }
    }

    private final MMDCamera camera = new MMDCamera();


    public boolean create(VMDFile vmd) {
        // Clearing first means a null or camera-less file leaves no controller behind, so evaluate
        // becomes a no-op.
        destroy();
        if (vmd == null || vmd.cameras().isEmpty()) {
            return false;
        }

        cameraController = new VMDCameraController();
        for (VMDFile.CameraMotion cam : vmd.cameras()) {
            VMDCameraAnimationKey key = new VMDCameraAnimationKey();
            key.time = cam.frame();
            // Only z is negated: an interest of (1, 2, 3) is stored as (1, 2, -3).
            key.interest.set(cam.interest()).mul(1f, 1f, -1f);
            key.rotate.set(cam.rotate());
            key.distance = cam.distance();
            // Example: a view angle of 30 degrees is stored as about 0.5236 radians.
            key.fov = (float) Math.toRadians(cam.viewAngleDegrees());

            // The 24 bytes are read in groups of four per channel: x interest, y interest, z
            // interest, rotation, distance, field of view. Each group is passed as x0, x1, y0, y1.
            int[] ip = cam.interpolation();
            setBezier(key.ixBezier, ip[0], ip[1], ip[2], ip[3]);
            setBezier(key.iyBezier, ip[4], ip[5], ip[6], ip[7]);
            setBezier(key.izBezier, ip[8], ip[9], ip[10], ip[11]);
            setBezier(key.rotateBezier, ip[12], ip[13], ip[14], ip[15]);
            setBezier(key.distanceBezier, ip[16], ip[17], ip[18], ip[19]);
            setBezier(key.fovBezier, ip[20], ip[21], ip[22], ip[23]);

            cameraController.addKey(key);
        }

        // evaluate needs keys ordered by frame, and the order of CameraMotion entries in the file
        // is not assumed to be sorted.
        cameraController.sortKeys();
        return true;
    }


    public void destroy() {
        cameraController = null;
    }


    public void evaluate(float t) {
        if (cameraController == null) {
            return;
        }

        cameraController.evaluate(t);
        // The controller's camera is copied field by field, so the outer camera keeps its last
        // values when the controller is dropped or replaced.
        MMDCamera c = cameraController.getCamera();
        camera.interest.set(c.interest);
        camera.rotate.set(c.rotate);
        camera.distance = c.distance;
        camera.fovRadians = c.fovRadians;
    }


    public MMDCamera getCamera() {
        return camera;
    }

    private static void setBezier(VMDAnimation.VMDBezier bezier, int x0, int x1, int y0, int y1) {
        // Both control points are divided by 127: a byte of 20 gives about 0.157 and 127 gives
        // 1.0.
        bezier.cp1.set(x0 / 127.0f, y0 / 127.0f);
        bezier.cp2.set(x1 / 127.0f, y1 / 127.0f);
    }
}
