/*
 * Orbit camera for the 3D inspector: yaw, pitch and distance place the eye on a sphere around a
 * movable target, and the view and projection matrices are built from that state. orbit, pan and
 * dolly apply mouse-style deltas, clamping pitch and distance. The setters and eyePosition turn
 * non-finite values into the defaults (yaw 180, pitch 12, distance 3, target 0, 1, 0). Ortho mode
 * reuses distance as the half-height of the view volume.
 */
package com.jaltevia.customs.inspector3d.render;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class InspectorCameraController {

    /**
     * By default the eye sits at yaw 180 and 12 degrees up, 3 units from the target; reset
     * restores these values.
     */
    private float yawDeg = 180f;
    private float pitchDeg = 12f;
    private float distance = 3.0f;
    private boolean ortho = false;

    private final Vector3f target = new Vector3f(0f, 1f, 0f);

    public void orbit(float dx, float dy) {
        if (!Float.isFinite(dx) || !Float.isFinite(dy)) return;
        // Yaw changes by 0.4 degrees per unit and is unbounded, so dx 10 turns it by -4. Pitch is
        // clamped to ±89 so the eye never reaches a pole, where the world up vector given to
        // lookAt would be parallel to the view direction.
        yawDeg -= dx * 0.4f;
        pitchDeg = clamp(pitchDeg + dy * 0.35f, -89f, 89f);
    }

    public void pan(float dx, float dy) {
        if (!Float.isFinite(dx) || !Float.isFinite(dy)) return;
        // Builds a camera basis from the current eye: right is forward crossed with world up, and
        // up is right crossed with forward, so the pan stays in the view plane.
        Vector3f eye = eyePosition();
        Vector3f forward = new Vector3f(target).sub(eye).normalize();
        Vector3f right = forward.cross(0f, 1f, 0f, new Vector3f()).normalize();
        Vector3f up = right.cross(forward, new Vector3f()).normalize();

        // Pan speed grows with distance: at distance 3 the scale is 0.0105, so dx 100 moves the
        // target 1.05 against right, while dy moves it along up. The 0.001 floor keeps the factor
        // positive.
        float scale = Math.max(0.001f, distance) * 0.0035f;
        target.fma(-dx * scale, right);
        target.fma(dy * scale, up);
    }

    public void dolly(float amount) {
        if (!Float.isFinite(amount)) return;
        // Each unit of amount changes distance by 0.2 within 0.1 to 64, so amount -5 from distance
        // 3 gives 2.
        distance = clamp(distance + amount * 0.2f, 0.1f, 64f);
    }

    /**
     * Unlike the view presets, which change only the angles, reset also switches back to
     * perspective and recenters the target.
     */
    public void reset() {
        yawDeg = 180f;
        pitchDeg = 12f;
        distance = 3f;
        ortho = false;
        target.set(0f, 1f, 0f);
    }

    /** Vista frontale semplificata. */
    public void setFrontView() {
        yawDeg = 180f;
        pitchDeg = 0f;
    }

    /** Vista laterale semplificata (asse X). */
    public void setRightView() {
        yawDeg = 90f;
        pitchDeg = 0f;
    }

    /** Vista dall'alto semplificata (asse Y). */
    public void setTopView() {
        yawDeg = 180f;
        // 89 rather than 90 matches the pitch limit that orbit uses.
        pitchDeg = 89f;
    }

    public Matrix4f buildViewMatrix() {
        Vector3f eye = eyePosition();
        // If the eye or target is non-finite, this falls back to a front view that looks at (0, 1,
        // 0) from (0, 1, 3).
        if (!isFinite(eye) || !isFinite(target)) {
            return new Matrix4f().lookAt(
                    new Vector3f(0f, 1f, 3f),
                    new Vector3f(0f, 1f, 0f),
                    new Vector3f(0f, 1f, 0f));
        }
        return new Matrix4f().lookAt(eye, target, new Vector3f(0f, 1f, 0f));
    }

    public Matrix4f buildProjectionMatrix(float aspectRatio) {
        // Aspect ratios below 0.01 are raised to 0.01 so the frustum width never collapses.
        float aspect = Math.max(0.01f, aspectRatio);
        if (ortho) {
            // The ortho half-height is the distance (at least 0.2), so dolly also zooms ortho
            // views; at distance 3 and aspect 1.5 the volume spans ±4.5 by ±3.
            float h = Math.max(0.2f, distance);
            float w = h * aspect;
            return new Matrix4f().ortho(-w, w, -h, h, 0.01f, 256f);
        }
        // Perspective uses a fixed 60 degree vertical field of view and the same 0.01 to 256 clip
        // range as ortho.
        return new Matrix4f().perspective((float) Math.toRadians(60.0), aspect, 0.01f, 256f);
    }

    public Vector3f eyePosition() {
        // Each field is checked again here, and distance is clamped again, so the eye is computed
        // only from finite values.
        float safeYawDeg = Float.isFinite(yawDeg) ? yawDeg : 180f;
        float safePitchDeg = Float.isFinite(pitchDeg) ? pitchDeg : 12f;
        float safeDistance = Float.isFinite(distance) ? clamp(distance, 0.1f, 64f) : 3f;

        float yaw = (float) Math.toRadians(safeYawDeg);
        float pitch = (float) Math.toRadians(safePitchDeg);
        float cp = (float) Math.cos(pitch);

        // Converts spherical to Cartesian coordinates, with yaw measured about Y from +Z and pitch
        // lifting toward +Y. At yaw 180, pitch 0 and distance 3 the offset is (0, 0, -3), which
        // puts the eye at (0, 1, -3) for the default target.
        Vector3f offset = new Vector3f(
                (float) (Math.sin(yaw) * cp),
                (float) Math.sin(pitch),
                (float) (Math.cos(yaw) * cp))
                .mul(safeDistance);
        // Adding the offset to a copy leaves the stored target unchanged.
        Vector3f safeTarget = isFinite(target) ? new Vector3f(target) : new Vector3f(0f, 1f, 0f);
        return safeTarget.add(offset);
    }

    public float yawDeg() { return yawDeg; }
    /**
     * Like orbit and dolly, the setters clamp pitch to ±89 and distance to 0.1 to 64, and they
     * replace non-finite input with the defaults.
     */
    public void setYawDeg(float yawDeg) { this.yawDeg = Float.isFinite(yawDeg) ? yawDeg : 180f; }

    public float pitchDeg() { return pitchDeg; }
    public void setPitchDeg(float pitchDeg) { this.pitchDeg = Float.isFinite(pitchDeg) ? clamp(pitchDeg, -89f, 89f) : 12f; }

    public float distance() { return distance; }
    public void setDistance(float distance) { this.distance = Float.isFinite(distance) ? clamp(distance, 0.1f, 64f) : 3f; }

    public boolean ortho() { return ortho; }
    public void setOrtho(boolean ortho) { this.ortho = ortho; }

    /**
     * Returns a copy, so callers can change the target only through setTarget.
     */
    public Vector3f target() { return new Vector3f(target); }
    public void setTarget(Vector3f target) {
        // A null vector is ignored, while a vector with any non-finite component resets the target
        // to (0, 1, 0).
        if (target == null) return;
        if (Float.isFinite(target.x) && Float.isFinite(target.y) && Float.isFinite(target.z)) {
            this.target.set(target);
        } else {
            this.target.set(0f, 1f, 0f);
        }
    }

    private static float clamp(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }

    private static boolean isFinite(Vector3f v) {
        return v != null && Float.isFinite(v.x) && Float.isFinite(v.y) && Float.isFinite(v.z);
    }
}
