/*
 * Tree node for the inspector scene view. It holds a fixed id, label and type, an ordered list of
 * children that can only grow through addChild, and a UI expanded flag that starts as true.
 */
package com.jaltevia.customs.inspector3d.scene;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class InspectorSceneNode {
    public enum NodeType {
        ROOT,
        MESH,
        MATERIAL,
        ARMATURE,
        BONE,
        ANIMATION,
        MORPH,
        IK,
        CAMERA,
        LIGHT
    }

    private final String id;
    private final String label;
    private final NodeType type;
    private final List<InspectorSceneNode> children = new ArrayList<>();
    private boolean expanded = true;

    public InspectorSceneNode(String id, String label, NodeType type) {
        // A null id becomes the empty string and a null or blank label becomes "(unnamed)"; the
        // type is stored as given and may be null.
        this.id = id == null ? "" : id;
        this.label = label == null || label.isBlank() ? "(unnamed)" : label;
        this.type = type;
    }

    public String id() {
        return id;
    }

    public String label() {
        return label;
    }

    public NodeType type() {
        return type;
    }

    /**
     * Returns a read-only view of the live list, so children added later are visible through a
     * view taken earlier.
     */
    public List<InspectorSceneNode> children() {
        return Collections.unmodifiableList(children);
    }

    /**
     * Null children are ignored and duplicates are kept; returning this allows chained calls.
     */
    public InspectorSceneNode addChild(InspectorSceneNode child) {
        if (child != null) {
            children.add(child);
        }
        return this;
    }

    public boolean expanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public boolean hasChildren() {
        return !children.isEmpty();
    }
}
