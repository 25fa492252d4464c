package com.jaltevia.customs.inspector3d.timeline;

/**
 * A single keyframe on a {@link EditableTrack} curve.
 * Tangent fields are stored but currently only used for BEZIER evaluation.
 */
public final class CurveKey implements Comparable<CurveKey> {
    public int   frame;
    public float value;
    public float inTangent  = 0f;
    public float outTangent = 0f;

    public CurveKey() {}

    public CurveKey(int frame, float value) {
        this.frame = frame;
        this.value = value;
    }

    /**
     * Orders by frame only, so two keys on the same frame compare as equal.
     */
    @Override public int compareTo(CurveKey other) {
        return Integer.compare(frame, other.frame);
    }
}
