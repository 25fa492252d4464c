/*
 * Holds the current selection: a scene node id, a track id and a key index. Null ids are stored as
 * empty strings, and the key index starts at -1 and is stored unchecked.
 */
package com.jaltevia.customs.inspector3d.session;

public final class InspectorSelectionState {
    private String sceneNodeId = "";
    private String trackId = "";
    private int keyIndex = -1;

    public String sceneNodeId() {
        return sceneNodeId;
    }

    public void setSceneNodeId(String sceneNodeId) {
        this.sceneNodeId = sceneNodeId == null ? "" : sceneNodeId;
    }

    public String trackId() {
        return trackId;
    }

    public void setTrackId(String trackId) {
        this.trackId = trackId == null ? "" : trackId;
    }

    public int keyIndex() {
        return keyIndex;
    }

    public void setKeyIndex(int keyIndex) {
        this.keyIndex = keyIndex;
    }
}
