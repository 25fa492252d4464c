/*
 * Serializable form of one animated track, pairing a target and channel with an interpolation mode
 * and its keys; by default the strings are empty, the channel is POSITION_X and interpolation is
 * LINEAR.
 */
package com.jaltevia.customs.inspector3d.persistence;

import com.jaltevia.customs.inspector3d.timeline.InterpolationMode;
import com.jaltevia.customs.inspector3d.timeline.TrackChannel;

import java.util.ArrayList;
import java.util.List;

public final class EditableTrackDto {
    public String id = "";
    public String target = "";
    public String name = "";
    public TrackChannel channel = TrackChannel.POSITION_X;
    public InterpolationMode interpolation = InterpolationMode.LINEAR;
    public List<CurveKeyDto> keys = new ArrayList<>();
}
