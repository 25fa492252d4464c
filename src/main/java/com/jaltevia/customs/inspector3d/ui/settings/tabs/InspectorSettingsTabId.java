/*
 * Fixed set of settings tabs, each with a full title and a two-letter label for compact display.
 * Declaration order is the order values() returns, so reordering the constants changes any
 * iteration over them.
 */
package com.jaltevia.customs.inspector3d.ui.settings.tabs;

public enum InspectorSettingsTabId {
    TOOL("Tool", "TL"),
    RENDER("Render", "RN"),
    OUTPUT("Output", "OP"),
    VIEW_LAYER("View Layer", "VL"),
    SCENE("Scene", "SC"),
    WORLD("World", "WD"),
    OBJECT("Object", "OB"),
    MODIFIERS("Modifiers", "MD"),
    PARTICLES("Particles", "PT"),
    PHYSICS("Physics", "PH"),
    CONSTRAINTS("Constraints", "CT"),
    OBJECT_DATA("Object Data", "OD"),
    KEYFRAME_EDIT("Keyframe Edit", "KE"),
    MATERIAL("Material", "MT"),
    TEXTURE("Texture", "TX");

    private final String title;
    private final String shortLabel;

    InspectorSettingsTabId(String title, String shortLabel) {
        this.title = title;
        this.shortLabel = shortLabel;
    }

    public String title() {
        return title;
    }

    public String shortLabel() {
        return shortLabel;
    }
}
