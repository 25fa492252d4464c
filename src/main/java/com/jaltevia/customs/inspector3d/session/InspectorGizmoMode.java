/*
 * Transform modes the gizmo offers, each paired with its display label.
 */
package com.jaltevia.customs.inspector3d.session;

public enum InspectorGizmoMode {
    TRANSLATE("Translate"),
    ROTATE("Rotate"),
    SCALE("Scale");

    private final String label;

    InspectorGizmoMode(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }
}
