/*
 * Flat, Gson-friendly snapshot of the inspector session: orbit camera and grid, selection and
 * scroll positions, preview and gizmo modes, the edited clip, imported animation files and
 * per-node expansion flags. The field initializers act as defaults for any key missing from the
 * JSON.
 */
package com.jaltevia.customs.inspector3d.persistence;

import com.jaltevia.customs.inspector3d.session.InspectorGizmoMode;
import com.jaltevia.customs.inspector3d.session.InspectorGizmoSpace;
import com.jaltevia.customs.inspector3d.session.InspectorPreviewSubjectMode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class InspectorStateDto {
    public int schemaVersion = 1;

    /**
     * The camera defaults match InspectorCameraController's starting yaw, pitch and distance and
     * its target (0, 1, 0).
     */
    public float camYaw = 180f;
    public float camPitch = 12f;
    public float camDistance = 3f;
    public float camTargetX = 0f;
    public float camTargetY = 1f;
    public float camTargetZ = 0f;
    public boolean camOrtho = false;
    public boolean showGrid = true;

    public String selectedSceneNodeId = "";
    public String selectedTrackId = "";
    /**
     * Defaults to -1, which is below any valid list index.
     */
    public int selectedKeyIndex = -1;
    public int timelineScroll = 0;
    public int sceneScroll = 0;
    public String activeAnimationName = "";

    public InspectorPreviewSubjectMode previewSubjectMode = InspectorPreviewSubjectMode.MANNEQUIN;
    public InspectorGizmoMode gizmoMode = InspectorGizmoMode.TRANSLATE;
    public InspectorGizmoSpace gizmoSpace = InspectorGizmoSpace.LOCAL;

    public EditableClipDto clip = new EditableClipDto();
    public List<String> importedAnimationFiles = new ArrayList<>();
    public Map<String, Boolean> expandedNodes = new LinkedHashMap<>();
}
