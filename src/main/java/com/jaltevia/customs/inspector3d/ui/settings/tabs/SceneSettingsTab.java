/*
 * A tab that shows the selected scene node and the selected track, and offers clearing the
 * selection or jumping to the first track. Clearing resets all three parts of the session
 * selection together.
 */
package com.jaltevia.customs.inspector3d.ui.settings.tabs;

import com.jaltevia.customs.inspector3d.scene.InspectorSceneNode;
import com.jaltevia.customs.inspector3d.session.InspectorSession;

public final class SceneSettingsTab implements InspectorSettingsTab {
    @Override public InspectorSettingsTabId id() { return InspectorSettingsTabId.SCENE; }

    @Override
    public void render(InspectorSettingsTabContext ctx, InspectorSession session, InspectorSceneNode sceneSelection) {
        ctx.title("Scene");
        // The raw node id is shown as it is.
        ctx.info("Selection", sceneSelection == null ? "(none)" : sceneSelection.id());
        ctx.info("Track", session.selection().trackId().isBlank() ? "(none)" : session.selection().trackId());
        ctx.action("Clear Selection", "scene.clear");
        ctx.action("Select First Track", "scene.first_track");
        ctx.hint("Scene + timeline linking.");
    }

    @Override
    public boolean handleAction(String actionId, InspectorSession session, InspectorSceneNode sceneSelection) {
        switch (actionId) {
            case "scene.clear" -> {
                // Empty strings are used instead of null because other tabs call isBlank on these
                // ids.
                session.selection().setSceneNodeId("");
                session.selection().setTrackId("");
                // -1 is the value for "no key", the same one the particles tab uses when it
                // changes track.
                session.selection().setKeyIndex(-1);
            }
            case "scene.first_track" -> InspectorSettingsTabUtils.selectFirstTrack(session);
            default -> { return false; }
        }
        return true;
    }
}
