package com.jaltevia.customs.inspector3d.timeline;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * The live, mutable form of EditableClipDto, with the same defaults. tracks() returns the live
 * list in insertion order.
 */
public final class EditableClip {
    private String id = "clip";
    private String name = "Clip";
    private int fps = 30;
    private int durationFrames = 240;
    private final List<EditableTrack> tracks = new ArrayList<>();

    public String id() { return id; }
    public void setId(String id) { this.id = id; }
    public String name() { return name; }
    public void setName(String name) { this.name = name; }
    public int fps() { return fps; }
    /**
     * Kept within 1..240, the same range as InspectorPlaybackState.setFps.
     */
    public void setFps(int fps) { this.fps = Math.max(1, Math.min(240, fps)); }
    public int durationFrames() { return durationFrames; }
    public void setDurationFrames(int durationFrames) { this.durationFrames = durationFrames; }
    public List<EditableTrack> tracks() { return tracks; }

    public Optional<EditableTrack> findTrack(String trackId) {
        for (EditableTrack track : tracks) {
            if (track.id().equals(trackId)) return Optional.of(track);
        }
        return Optional.empty();
    }

    /**
     * Returns the track with this id, or appends a new one built from the arguments.
     */
    public EditableTrack ensureTrack(String trackId, String target, String name, TrackChannel channel) {
        return findTrack(trackId).orElseGet(() -> {
            EditableTrack track = new EditableTrack(trackId, target, name, channel);
            tracks.add(track);
            return track;
        });
    }

    /**
     * Only ever lengthens the clip, to the last key of any track; it never shortens it.
     */
    public void recomputeDurationFromKeys() {
        for (EditableTrack track : tracks) {
            for (CurveKey key : track.keys()) {
                durationFrames = Math.max(durationFrames, key.frame);
            }
        }
    }
}
