/*
 * Converts an animation clip between its editable runtime form and the DTO tree saved as JSON.
 * toEditableClip rebuilds tracks through ensureTrack and keys through addOrUpdateKey, skipping
 * null entries, and then derives the duration again from the keys. toDto copies every track and
 * key field by field into fresh DTOs. Both methods accept null and return an empty default object.
 */
package com.jaltevia.customs.inspector3d.persistence;

import com.jaltevia.customs.inspector3d.timeline.CurveKey;
import com.jaltevia.customs.inspector3d.timeline.EditableClip;
import com.jaltevia.customs.inspector3d.timeline.EditableTrack;

public final class InspectorStateMapper {

    private InspectorStateMapper() {}

    public static EditableClip toEditableClip(EditableClipDto dto) {
        EditableClip out = new EditableClip();
        // A null DTO yields a fresh clip with EditableClip's own defaults, not the DTO defaults.
        if (dto == null) return out;

        out.setId(dto.id);
        out.setName(dto.name);
        out.setFps(dto.fps);
        out.setDurationFrames(dto.durationFrames);

        if (dto.tracks != null) {
            for (EditableTrackDto td : dto.tracks) {
                // Tracks without a channel are dropped rather than passed to ensureTrack.
                if (td == null || td.channel == null) continue;
                EditableTrack track = out.ensureTrack(td.id, td.target, td.name, td.channel);
                track.setInterpolation(td.interpolation);
                if (td.keys != null) {
                    for (CurveKeyDto kd : td.keys) {
                        if (kd == null) continue;
                        CurveKey key = track.addOrUpdateKey(kd.frame, kd.value);
                        key.inTangent = kd.inTangent;
                        key.outTangent = kd.outTangent;
                    }
                }
            }
        }
        // This runs only after every track and key is in place, so the duration is derived from
        // the full key set rather than from a partial one.
        out.recomputeDurationFromKeys();
        return out;
    }

    public static EditableClipDto toDto(EditableClip clip) {
        EditableClipDto out = new EditableClipDto();
        if (clip == null) return out;

        out.id = clip.id();
        out.name = clip.name();
        out.fps = clip.fps();
        out.durationFrames = clip.durationFrames();

        // Tracks and keys are saved in the order tracks() and keys() return them.
        for (EditableTrack track : clip.tracks()) {
            EditableTrackDto td = new EditableTrackDto();
            td.id = track.id();
            td.target = track.target();
            td.name = track.name();
            td.channel = track.channel();
            td.interpolation = track.interpolation();
            for (CurveKey key : track.keys()) {
                CurveKeyDto kd = new CurveKeyDto();
                kd.frame = key.frame;
                kd.value = key.value;
                kd.inTangent = key.inTangent;
                kd.outTangent = key.outTangent;
                td.keys.add(kd);
            }
            out.tracks.add(td);
        }

        return out;
    }
}
