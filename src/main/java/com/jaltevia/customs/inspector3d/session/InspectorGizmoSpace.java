package com.jaltevia.customs.inspector3d.session;

/**
 * Axes the viewport gizmo follows: the selected bone's own axes or the world axes. Stored by name
 * in inspector_state.json. The short label is the one-letter text on the toolbar button.
 */
public enum InspectorGizmoSpace {
    LOCAL("Local", "L"),
    WORLD("World", "W");

    private final String label;
    private final String shortLabel;

    InspectorGizmoSpace(String label, String shortLabel) {
        this.label = label;
        this.shortLabel = shortLabel;
    }

    public String label() {
        return label;
    }

    public String shortLabel() {
        return shortLabel;
    }
}
