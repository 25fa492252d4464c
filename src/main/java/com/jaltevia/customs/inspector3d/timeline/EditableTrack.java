/*
 * Holds one animated scalar channel as a list of CurveKeys ordered by frame, and samples it at
 * whole frames. addOrUpdateKey keeps one key per frame and re-sorts after each insert. Code that
 * edits keys() directly must call sortKeys before evaluate, because the search in evaluate assumes
 * ascending frames. evaluate clamps to the first and last key and blends neighbours according to
 * the interpolation mode.
 */
package com.jaltevia.customs.inspector3d.timeline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class EditableTrack {
    private final String id;
    private final String target;
    private final String name;
    private final TrackChannel channel;
    private final List<CurveKey> keys = new ArrayList<>();
    private InterpolationMode interpolation = InterpolationMode.LINEAR;

    public EditableTrack(String id, String target, String name, TrackChannel channel) {
        // Null id, target and name become empty strings, so their getters never return null.
        this.id     = id     == null ? "" : id;
        this.target = target == null ? "" : target;
        this.name   = name   == null ? "" : name;
        this.channel = channel;
    }

    public String id()     { return id; }
    public String target() { return target; }
    public String name()   { return name; }
    public TrackChannel channel() { return channel; }
    public InterpolationMode interpolation() { return interpolation; }
    public void setInterpolation(InterpolationMode mode) {
        this.interpolation = mode == null ? InterpolationMode.LINEAR : mode;
    }
    public List<CurveKey> keys() { return keys; }

    /**
     * An existing key keeps its tangents; only its value changes.
     */
    public CurveKey addOrUpdateKey(int frame, float value) {
        CurveKey existing = keyAtFrame(frame);
        if (existing != null) {
            existing.value = value;
            return existing;
        }
        CurveKey key = new CurveKey(frame, value);
        keys.add(key);
        Collections.sort(keys);
        return key;
    }

    public CurveKey keyAtFrame(int frame) {
        for (CurveKey key : keys) {
            if (key.frame == frame) return key;
        }
        return null;
    }

    public void removeKey(CurveKey key) {
        keys.remove(key);
    }

    public void sortKeys() {
        Collections.sort(keys);
    }

    /**
     * Frames before the first key or after the last return that key's value, and an empty track
     * returns the channel default.
     */
    public float evaluate(int frame) {
        if (keys.isEmpty()) {
            return defaultValue();
        }
        if (keys.size() == 1) {
            return keys.get(0).value;
        }
        if (frame <= keys.get(0).frame) {
            return keys.get(0).value;
        }
        CurveKey last = keys.get(keys.size() - 1);
        if (frame >= last.frame) {
            return last.value;
        }

        // Find surrounding keys
        CurveKey k0 = keys.get(0);
        CurveKey k1 = keys.get(1);
        // Because the frame lies strictly between the first and last keys, this loop always finds
        // the first key at or after it.
        for (int i = 1; i < keys.size(); i++) {
            if (frame <= keys.get(i).frame) {
                k1 = keys.get(i);
                k0 = keys.get(i - 1);
                break;
            }
        }

        if (interpolation == InterpolationMode.STEP) {
            return k0.value;
        }

        // The divisor is at least 1, which guards against two keys sharing a frame. For example,
        // with keys (10, 0) and (20, 5), frame 14 gives t = 0.4, and linear mode returns 2.0.
        float t = (float)(frame - k0.frame) / Math.max(1, k1.frame - k0.frame);

        if (interpolation == InterpolationMode.LINEAR) {
            return k0.value + (k1.value - k0.value) * t;
        }

        // Bezier (Hermite)
        float t2 = t * t;
        float t3 = t2 * t;
        float h00 =  2f*t3 - 3f*t2 + 1f;
        float h10 =      t3 - 2f*t2 + t;
        float h01 = -2f*t3 + 3f*t2;
        float h11 =      t3 -   t2;
        float dt = Math.max(1f, k1.frame - k0.frame);
        return h00 * k0.value
             + h10 * (k0.outTangent * dt)
             + h01 * k1.value
             + h11 * (k1.inTangent  * dt);
    }

    /**
     * Scale and IK_ENABLE default to 1; every other channel defaults to 0.
     */
    private float defaultValue() {
        return switch (channel) {
            case SCALE_X, SCALE_Y, SCALE_Z -> 1f;
            case IK_ENABLE -> 1f;
            default -> 0f;
        };
    }
}
