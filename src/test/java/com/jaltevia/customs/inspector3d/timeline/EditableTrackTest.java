/*
 * Checks how an editable track evaluates a frame: by step, linear or Bezier interpolation between
 * two keys, by holding the first or last key's value outside them, and by a per-channel default
 * when the track has no keys.
 */
package com.jaltevia.customs.inspector3d.timeline;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class EditableTrackTest {
    private static EditableTrack track(InterpolationMode mode) {
        EditableTrack track = new EditableTrack("t", "Hips", "Hips", TrackChannel.POSITION_X);
        track.addOrUpdateKey(10, 0f);
        track.addOrUpdateKey(20, 10f);
        // Without this out tangent, Bezier would give the same 5 as linear, so the third assertion
        // depends on it.
        track.keyAtFrame(10).outTangent = 1f;
        track.setInterpolation(mode);
        return track;
    }

    @Test
    void evaluatesBetweenKeysByInterpolationMode() {
        // At frame 15, t is 0.5: step keeps the earlier key's 0, and linear gives the midpoint 5.
        assertEquals(0f, track(InterpolationMode.STEP).evaluate(15), 1e-5f);
        assertEquals(5f, track(InterpolationMode.LINEAR).evaluate(15), 1e-5f);
        // Hermite at t = 0.5: 0.5 * 10 from the end key plus 0.125 * (1 per frame * 10 frames).
        assertEquals(6.25f, track(InterpolationMode.BEZIER).evaluate(15), 1e-5f);
    }

    @Test
    void holdsEndValuesOutsideKeysAndEmptyTrackGivesChannelDefault() {
        EditableTrack linear = track(InterpolationMode.LINEAR);
        assertEquals(0f, linear.evaluate(0), 1e-5f);
        assertEquals(10f, linear.evaluate(99), 1e-5f);
        // A scale channel with no keys gives 1, not 0.
        assertEquals(1f, new EditableTrack("s", "Hips", "Hips", TrackChannel.SCALE_Y).evaluate(5), 1e-5f);
    }
}
