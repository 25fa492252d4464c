/*
 * A settings tab that links the selected scene node to timeline tracks. It shows the node's target
 * name and the selected track id, and offers picking a track for that target or adding a key on
 * the selected track. The target is worked out from the session and the scene selection each time
 * it is needed.
 */
package com.jaltevia.customs.inspector3d.ui.settings.tabs;

import com.jaltevia.customs.inspector3d.scene.InspectorSceneNode;
import com.jaltevia.customs.inspector3d.session.InspectorSession;

public final class ObjectDataSettingsTab implements InspectorSettingsTab {
    @Override public InspectorSettingsTabId id() { return InspectorSettingsTabId.OBJECT_DATA; }

    @Override
    public void render(InspectorSettingsTabContext ctx, InspectorSession session, InspectorSceneNode sceneSelection) {
        // The result is used with isBlank, so the helper is expected to return an empty string
        // rather than null when there is no target.
        String target = InspectorSettingsTabUtils.selectedTarget(session, sceneSelection);
        ctx.title("Object Data");
        ctx.info("Target", target.isBlank() ? "(none)" : target);
        ctx.info("Selected Track", session.selection().trackId().isBlank() ? "(none)" : session.selection().trackId());
        ctx.action("Pick Track For Target", "odata.pick_track");
        ctx.action("Add Key On Selected Track", "odata.key");
        ctx.hint("Bind selected scene node to timeline tracks.");
    }

    @Override
    public boolean handleAction(String actionId, InspectorSession session, InspectorSceneNode sceneSelection) {
        switch (actionId) {
            // The target is looked up again at click time, so it follows the current scene
            // selection and not the one that was rendered.
            case "odata.pick_track" -> InspectorSettingsTabUtils.selectTrackForTarget(session, InspectorSettingsTabUtils.selectedTarget(session, sceneSelection));
            case "odata.key" -> InspectorSettingsTabUtils.addKeyOnSelectedTrack(session);
            default -> { return false; }
        }
        return true;
    }
}
