/*
 * Enumerates the channels an editable track can drive, each with a short display label.
 */
package com.jaltevia.customs.inspector3d.timeline;

public enum TrackChannel {
    POSITION_X("Pos X"),
    POSITION_Y("Pos Y"),
    POSITION_Z("Pos Z"),
    ROTATION_X("Rot X"),
    ROTATION_Y("Rot Y"),
    ROTATION_Z("Rot Z"),
    SCALE_X("Scale X"),
    SCALE_Y("Scale Y"),
    SCALE_Z("Scale Z"),
    MORPH_WEIGHT("Morph"),
    IK_ENABLE("IK");

    /**
     * Human-readable text returned by label(), for example "Rot Y" for ROTATION_Y.
     */
    private final String label;

    TrackChannel(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }
}
