/*
 * Bakes an editable clip into an FBXAnimation by sampling every target's position, rotation and
 * scale tracks at each whole frame. Tracks are first grouped by target name into a TrackSet, then
 * each set becomes one BoneChannel whose position, rotation and scale keys share the same frame
 * times. Missing position and rotation tracks sample as 0 and missing scale tracks as 1. Rotation
 * tracks hold Euler degrees and are turned into quaternions per frame. Null is returned when the
 * model or clip is null or no track has a non-blank target.
 */
package com.jaltevia.customs.inspector3d.timeline;

import com.jaltevia.customs.fbxmoffler.core.FBXAnimation;
import com.jaltevia.customs.fbxmoffler.core.FBXModel;

import java.util.LinkedHashMap;
import java.util.Map;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class AssimpClipCompiler {
    private AssimpClipCompiler() {
    }

    public static FBXAnimation compile(FBXModel model, EditableClip clip) {
        if (model == null || clip == null) {
            return null;
        }

        // Collect tracks per named target.
        Map<String, TrackSet> perTarget = new LinkedHashMap<>();
        for (EditableTrack track : clip.tracks()) {
            // Targets are never null because the track constructor turns null into an empty
            // string, so a blank check alone drops untargeted tracks.
            if (track == null || track.target().isBlank()) {
                continue;
            }
            // LinkedHashMap keeps targets in first-seen order, so channels come out in the clip's
            // track order.
            TrackSet set = perTarget.computeIfAbsent(track.target(), ignored -> new TrackSet());
            set.apply(track);
        }
        if (perTarget.isEmpty()) {
            return null;
        }

        // A zero or negative duration is raised to 1, so every channel still gets two samples, at
        // frames 0 and 1.
        int durationFrames = Math.max(1, clip.durationFrames());
        // Times are counted in frames, so ticks per second is the frame rate and the duration in
        // ticks is the frame count; 60 frames at 30 fps gives 60 ticks, or 2 seconds.
        double ticksPerSecond = clip.fps();
        double durationTicks  = durationFrames;

        Map<String, FBXAnimation.BoneChannel> channels = new LinkedHashMap<>();

        for (Map.Entry<String, TrackSet> entry : perTarget.entrySet()) {
            String target = entry.getKey();
            TrackSet set  = entry.getValue();

            // Both ends are sampled: a 60-frame clip yields 61 samples at frames 0 through 60.
            int sampleCount = durationFrames + 1;
            double[]     times     = new double[sampleCount];
            Vector3f[]   positions = new Vector3f[sampleCount];
            Quaternionf[] rotations = new Quaternionf[sampleCount];
            Vector3f[]   scales    = new Vector3f[sampleCount];

            for (int f = 0; f < sampleCount; f++) {
                times[f] = f;

                // Position
                float px = set.posX == null ? 0f : set.posX.evaluate(f);
                float py = set.posY == null ? 0f : set.posY.evaluate(f);
                float pz = set.posZ == null ? 0f : set.posZ.evaluate(f);
                positions[f] = new Vector3f(px, py, pz);

                // Rotation (Euler degrees > Quaternion)
                float rx = set.rotX == null ? 0f : set.rotX.evaluate(f);
                float ry = set.rotY == null ? 0f : set.rotY.evaluate(f);
                float rz = set.rotZ == null ? 0f : set.rotZ.evaluate(f);
                // JOML's rotateXYZ composes the X, Y and Z angles in that order, after converting
                // each from degrees to radians.
                rotations[f] = new Quaternionf().rotateXYZ(
                        (float) Math.toRadians(rx),
                        (float) Math.toRadians(ry),
                        (float) Math.toRadians(rz));

                // Scale
                float sx = set.scaleX == null ? 1f : set.scaleX.evaluate(f);
                float sy = set.scaleY == null ? 1f : set.scaleY.evaluate(f);
                float sz = set.scaleZ == null ? 1f : set.scaleZ.evaluate(f);
                scales[f] = new Vector3f(sx, sy, sz);
            }

            // The rotation and scale keys get clones of the time array, so each key list owns its
            // own array.
            channels.put(target, new FBXAnimation.BoneChannel(
                    times, positions,
                    times.clone(),
                    rotations,
                    times.clone(),
                    scales));
        }

        return new FBXAnimation(clip.name(), durationTicks, ticksPerSecond, channels);
    }

    /** Holds whichever channel tracks were added for one target. */
    private static final class TrackSet {
        private EditableTrack posX, posY, posZ;
        private EditableTrack rotX, rotY, rotZ;
        private EditableTrack scaleX, scaleY, scaleZ;

        /**
         * A later track on the same channel replaces an earlier one; a null channel, or any
         * channel not listed below, leaves the set unchanged.
         */
        private void apply(EditableTrack track) {
            if (track == null || track.channel() == null) return;
            switch (track.channel()) {
                case POSITION_X  -> posX   = track;
                case POSITION_Y  -> posY   = track;
                case POSITION_Z  -> posZ   = track;
                case ROTATION_X  -> rotX   = track;
                case ROTATION_Y  -> rotY   = track;
                case ROTATION_Z  -> rotZ   = track;
                case SCALE_X     -> scaleX = track;
                case SCALE_Y     -> scaleY = track;
                case SCALE_Z     -> scaleZ = track;
                default          -> {}
            }
        }
    }
}
