/*
 * Chooses how EditableTrack.evaluate fills frames between keys.
 */
package com.jaltevia.customs.inspector3d.timeline;

public enum InterpolationMode {
    BEZIER,
    LINEAR,
    STEP,
}
