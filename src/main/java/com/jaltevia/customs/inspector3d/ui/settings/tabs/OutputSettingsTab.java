/*
 * A settings tab for the session as a whole. It shows the clip's source mode, the dirty flag and
 * the track count, and offers rebuilding the scene tree or reloading the editable clip. Both
 * actions call methods on the session directly.
 */
package com.jaltevia.customs.inspector3d.ui.settings.tabs;

import com.jaltevia.customs.inspector3d.scene.InspectorSceneNode;
import com.jaltevia.customs.inspector3d.session.InspectorSession;
import com.jaltevia.customs.inspector3d.timeline.EditableClip;

public final class OutputSettingsTab implements InspectorSettingsTab {
    @Override public InspectorSettingsTabId id() { return InspectorSettingsTabId.OUTPUT; }

    @Override
    public void render(InspectorSettingsTabContext ctx, InspectorSession session, InspectorSceneNode sceneSelection) {
        EditableClip clip = session.editableClip();
        ctx.title("Output");
        ctx.info("Source", InspectorSettingsTabUtils.sourceMode(session));
        ctx.info("Dirty", session.dirty() ? "Yes" : "No");
        // A session with no editable clip shows zero tracks.
        ctx.info("Tracks", String.valueOf(clip == null ? 0 : clip.tracks().size()));
        ctx.action("Rebuild Scene Tree", "output.rebuild");
        ctx.action("Reload Editable Clip", "output.reload_clip");
        ctx.hint("Session rebuild actions.");
    }

    @Override
    public boolean handleAction(String actionId, InspectorSession session, InspectorSceneNode sceneSelection) {
        switch (actionId) {
            case "output.rebuild" -> session.rebuildSceneTree();
            case "output.reload_clip" -> {
                // Sets the current animation name again through its setter, which is the only
                // reload step taken here. A blank name leaves the session unchanged, but the
                // action still reports as handled.
                if (!session.activeAnimationName().isBlank()) {
                    session.setActiveAnimationName(session.activeAnimationName());
                }
            }
            default -> { return false; }
        }
        return true;
    }
}
