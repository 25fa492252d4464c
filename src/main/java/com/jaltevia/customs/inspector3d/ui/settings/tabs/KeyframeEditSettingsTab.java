/*
 * Edits the value of the one keyframe selected in the timeline: render shows the track and key,
 * and handleAction applies a typed value, a fixed nudge or a re-set of the current value through
 * session.setSelectedKeyValue. Track and key are looked up from the session's selection on every
 * call, so both methods see whatever the timeline last selected. Each nudge amount is carried
 * inside its action id and parsed back when the button is clicked.
 */
package com.jaltevia.customs.inspector3d.ui.settings.tabs;

import com.jaltevia.customs.inspector3d.scene.InspectorSceneNode;
import com.jaltevia.customs.inspector3d.session.InspectorSession;
import com.jaltevia.customs.inspector3d.timeline.CurveKey;
import com.jaltevia.customs.inspector3d.timeline.EditableTrack;

import java.util.Locale;

import org.lwjgl.util.tinyfd.TinyFileDialogs;

public final class KeyframeEditSettingsTab implements InspectorSettingsTab {
    @Override
    public InspectorSettingsTabId id() {
        return InspectorSettingsTabId.KEYFRAME_EDIT;
    }

    @Override
    public void render(InspectorSettingsTabContext ctx, InspectorSession session, InspectorSceneNode selected) {
        ctx.title("Keyframe Edit");
        EditableTrack track = selectedTrack(session);
        CurveKey key = selectedKey(session, track);

        if (track == null) {
            ctx.muted("No track selected.");
            ctx.hint("Pick a track in timeline first.");
            return;
        }

        ctx.info("Track", track.name());
        ctx.info("Target", track.target());
        ctx.info("Channel", track.channel().label());

        // With a track but no valid key, only the track info is shown and no actions are
        // registered.
        if (key == null) {
            ctx.info("Keyframe", "(none)");
            ctx.hint("Select one keyframe to edit.");
            return;
        }

        ctx.info("Frame", String.valueOf(key.frame));
        ctx.info("Current Value", format(key.value));

        ctx.action("Set Value...", "ke.set");
        // The text after "ke.nudge." is the signed delta: "ke.nudge.-0.010" parses to -0.01.
        ctx.action("Nudge -0.100", "ke.nudge.-0.100");
        ctx.action("Nudge -0.010", "ke.nudge.-0.010");
        ctx.action("Nudge -0.001", "ke.nudge.-0.001");
        ctx.action("Nudge +0.001", "ke.nudge.0.001");
        ctx.action("Nudge +0.010", "ke.nudge.0.010");
        ctx.action("Nudge +0.100", "ke.nudge.0.100");
        ctx.action("Round to 0.001", "ke.round");
        ctx.hint("Precision: 0.001");
    }

    @Override
    public boolean handleAction(String actionId, InspectorSession session, InspectorSceneNode selected) {
        EditableTrack track = selectedTrack(session);
        CurveKey key = selectedKey(session, track);
        if (track == null || key == null) {
            return false;
        }

        if ("ke.set".equals(actionId)) {
            // Opens a native input box, prefilled with the current value to three decimals, and
            // waits for the user's input.
            String entered = TinyFileDialogs.tinyfd_inputBox(
                    "Keyframe Value",
                    "Enter new keyframe value (precision 0.001)",
                    format(key.value)
            );

            // Cancel (null) or empty input counts as handled, with no change.
            if (entered == null || entered.isBlank()) {
                return true;
            }
            try {
                // Malformed text such as "1,5" returns false and leaves the key unchanged.
                double value = Double.parseDouble(entered.trim());
                return session.setSelectedKeyValue(value);
            } catch (NumberFormatException ignored) {
                return false;
            }
        }

        if ("ke.round".equals(actionId)) {
            // Passes the unchanged value back, so the only change is whatever setSelectedKeyValue
            // does to any value it stores.
            return session.setSelectedKeyValue(key.value);
        }

        if (actionId != null && actionId.startsWith("ke.nudge.")) {
            String deltaRaw = actionId.substring("ke.nudge.".length());
            try {
                double delta = Double.parseDouble(deltaRaw);
                // The delta is added to the stored float: 1.250 with "ke.nudge.0.100" requests
                // 1.35.
                return session.setSelectedKeyValue(key.value + delta);
            } catch (NumberFormatException ignored) {
                return false;
            }
        }

        return false;
    }

    /**
     * Same lookup as InspectorSettingsTabUtils.selectedTrack, but it also accepts a null session.
     */
    private static EditableTrack selectedTrack(InspectorSession session) {
        if (session == null || session.editableClip() == null) {
            return null;
        }
        return session.editableClip().findTrack(session.selection().trackId()).orElse(null);
    }

    private static CurveKey selectedKey(InspectorSession session, EditableTrack track) {
        if (session == null || track == null) {
            return null;
        }
        int index = session.selection().keyIndex();
        // A negative index means no key is selected; an index past the end of the track's keys is
        // also treated as none.
        if (index < 0 || index >= track.keys().size()) {
            return null;
        }
        return track.keys().get(index);
    }

    private static String format(float value) {
        // Non-finite values such as NaN show as 0.000. Locale.ROOT keeps a dot as the decimal
        // separator, so the text parses back with Double.parseDouble.
        return String.format(Locale.ROOT, "%.3f", Float.isFinite(value) ? value : 0.0f);
    }
}
