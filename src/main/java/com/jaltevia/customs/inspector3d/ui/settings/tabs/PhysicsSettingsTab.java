/*
 * A tab for inverse kinematics (IK). It counts the IK-enable tracks, reports whether an MMD
 * runtime is attached, and offers toggling the selected IK track at the current frame or running
 * the solver once. The solve action works directly on the session's runtime and marks the session
 * dirty.
 */
package com.jaltevia.customs.inspector3d.ui.settings.tabs;

import com.jaltevia.customs.inspector3d.scene.InspectorSceneNode;
import com.jaltevia.customs.inspector3d.session.InspectorSession;
import com.jaltevia.customs.inspector3d.timeline.TrackChannel;

public final class PhysicsSettingsTab implements InspectorSettingsTab {
    @Override public InspectorSettingsTabId id() { return InspectorSettingsTabId.PHYSICS; }

    @Override
    public void render(InspectorSettingsTabContext ctx, InspectorSession session, InspectorSceneNode sceneSelection) {
        ctx.title("Physics");
        ctx.info("IK Tracks", String.valueOf(InspectorSettingsTabUtils.tracksByChannel(session, TrackChannel.IK_ENABLE).size()));
        ctx.info("MMD Runtime", session.mmdRuntime() == null ? "No" : "Yes");
        ctx.action("Toggle Selected IK @ Frame", "phys.toggle");
        ctx.action("Solve MMD IK Now", "phys.solve");
        ctx.hint("IK enable + solver utilities.");
    }

    @Override
    public boolean handleAction(String actionId, InspectorSession session, InspectorSceneNode sceneSelection) {
        switch (actionId) {
            case "phys.toggle" -> InspectorSettingsTabUtils.toggleSelectedIkTrack(session);
            case "phys.solve" -> {
                // Both the runtime and its model must be present; otherwise the action is a
                // handled no-op.
                if (session.mmdRuntime() != null && session.mmdRuntime().model() != null) {
                    // IK is solved before the pose is deformed, so the deformed pose already
                    // includes the solved joints.
                    session.mmdRuntime().model().runIk();
                    session.mmdRuntime().deformCurrentPose();
                    // The session is marked dirty only when the solve actually ran.
                    session.setDirty(true);
                }
            }
            default -> { return false; }
        }
        return true;
    }
}
