/*
 * A settings tab for the currently selected timeline track: it shows the track's name and
 * interpolation mode and offers three edits to that track. Both render and handleAction look up
 * the track through InspectorSettingsTabUtils.selectedTrack, so every action works on whatever is
 * selected at the moment it runs. handleAction switches on the same id strings that render shows.
 */
package com.jaltevia.customs.inspector3d.ui.settings.tabs;

import com.jaltevia.customs.inspector3d.scene.InspectorSceneNode;
import com.jaltevia.customs.inspector3d.session.InspectorSession;
import com.jaltevia.customs.inspector3d.timeline.EditableTrack;
import com.jaltevia.customs.inspector3d.timeline.InterpolationMode;

public final class ModifiersSettingsTab implements InspectorSettingsTab {
    @Override public InspectorSettingsTabId id() { return InspectorSettingsTabId.MODIFIERS; }

    @Override
    public void render(InspectorSettingsTabContext ctx, InspectorSession session, InspectorSceneNode sceneSelection) {
        // This can be null when no track is selected; both info rows then show placeholders
        // instead of calling methods on the track.
        EditableTrack track = InspectorSettingsTabUtils.selectedTrack(session);
        ctx.title("Modifiers");
        ctx.info("Track", track == null ? "(none)" : track.name());
        ctx.info("Interpolation", track == null ? "-" : track.interpolation().name());
        ctx.action("Cycle Interpolation", "mod.interp");
        ctx.action("Smooth Track", "mod.smooth");
        ctx.action("Duplicate Track", "mod.dup");
        ctx.hint("Per-track curve edits.");
    }

    @Override
    public boolean handleAction(String actionId, InspectorSession session, InspectorSceneNode sceneSelection) {
        switch (actionId) {
            case "mod.interp" -> {
                EditableTrack t = InspectorSettingsTabUtils.selectedTrack(session);
                // With no selected track the action is still reported as handled, but nothing
                // changes.
                if (t == null) return true;
                // Modes rotate BEZIER to LINEAR to STEP and back to BEZIER, so three presses
                // return to the start.
                InterpolationMode mode = switch (t.interpolation()) {
                    case BEZIER -> InterpolationMode.LINEAR;
                    case LINEAR -> InterpolationMode.STEP;
                    case STEP -> InterpolationMode.BEZIER;
                };
                t.setInterpolation(mode);
                // The clip is flagged dirty only after the new mode has been set, so the session
                // sees the change.
                session.markClipDirty();
            }
            case "mod.smooth" -> InspectorSettingsTabUtils.smoothSelectedTrack(session);
            case "mod.dup" -> InspectorSettingsTabUtils.duplicateSelectedTrack(session);
            default -> { return false; }
        }
        return true;
    }
}
