/*
 * Serializable form of an animation clip: its identity, frame rate, length in frames and list of
 * tracks.
 */
package com.jaltevia.customs.inspector3d.persistence;

import java.util.ArrayList;
import java.util.List;

public final class EditableClipDto {
    public String id = "clip";
    public String name = "Clip";
    public int fps = 30;
    public int durationFrames = 240;
    public List<EditableTrackDto> tracks = new ArrayList<>();
}
