/*
 * A tab labelled Particles that works only on morph-weight tracks. It counts those tracks, steps
 * the selection through them, and adds a key on the selected track or on one from that channel.
 * The list of tracks is fetched fresh on each render and each action.
 */
package com.jaltevia.customs.inspector3d.ui.settings.tabs;

import com.jaltevia.customs.inspector3d.scene.InspectorSceneNode;
import com.jaltevia.customs.inspector3d.session.InspectorSession;
import com.jaltevia.customs.inspector3d.timeline.EditableTrack;
import com.jaltevia.customs.inspector3d.timeline.TrackChannel;

import java.util.List;

public final class ParticlesSettingsTab implements InspectorSettingsTab {
    @Override public InspectorSettingsTabId id() { return InspectorSettingsTabId.PARTICLES; }

    @Override
    public void render(InspectorSettingsTabContext ctx, InspectorSession session, InspectorSceneNode sceneSelection) {
        // Only the size is used here, so the element type is left open.
        List<?> morphTracks = InspectorSettingsTabUtils.tracksByChannel(session, TrackChannel.MORPH_WEIGHT);
        ctx.title("Particles");
        ctx.info("Morph Tracks", String.valueOf(morphTracks.size()));
        ctx.action("Select Next Morph Track", "part.next");
        ctx.action("Add Morph Key At Frame", "part.key");
        ctx.hint("Mapped to morph-weight channels.");
    }

    @Override
    public boolean handleAction(String actionId, InspectorSession session, InspectorSceneNode sceneSelection) {
        switch (actionId) {
            case "part.next" -> {
                List<EditableTrack> tracks = InspectorSettingsTabUtils.tracksByChannel(session, TrackChannel.MORPH_WEIGHT);
                // With no morph tracks the action is handled but does nothing.
                if (tracks.isEmpty()) return true;
                String current = session.selection().trackId();
                int idx = -1;
                // The loop keeps the last match; if the selected track is not a morph track, idx
                // stays -1 and the next step picks index 0.
                for (int i = 0; i < tracks.size(); i++) if (tracks.get(i).id().equals(current)) idx = i;
                // Adding the size keeps the operand positive before the modulo. With three tracks
                // and idx 2, (2+1+3)%3 is 0, so the selection wraps to the first track.
                session.selection().setTrackId(tracks.get((idx + 1 + tracks.size()) % tracks.size()).id());
                // The key index is reset so that no key index from the previous track carries over
                // to the new one.
                session.selection().setKeyIndex(-1);
            }
            case "part.key" -> InspectorSettingsTabUtils.addKeyToSelectedOrChannelTrack(session, TrackChannel.MORPH_WEIGHT);
            default -> { return false; }
        }
        return true;
    }
}
