/*
 * Converts an editable clip into a VMD animation for a given model. compile sorts the clip's
 * tracks by channel. Position and rotation tracks are grouped per bone into a TrackSet, while
 * morph-weight and IK-enable tracks are kept one per target. Bone groups are sampled at every
 * keyed frame into motion keys, morph keys are copied as they stand, and IK keys are merged per
 * frame. The three lists are passed to a VMDFile built through its declared constructor and
 * wrapped in a VMDAnimation, and null input or any exception during the build gives null.
 */
package com.jaltevia.customs.inspector3d.timeline;

import com.jaltevia.customs.fbxmoffler.mmd.MMDModel;
import com.jaltevia.customs.fbxmoffler.mmd.VMDAnimation;
import com.jaltevia.customs.fbxmoffler.mmd.VMDFile;

import java.lang.reflect.Constructor;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class MmdClipCompiler {
    /**
     * Shared template of 64 interpolation values; each motion receives its own clone, so no key
     * can alter the template or another key's array.
     */
    private static final int[] DEFAULT_MOTION_INTERP = defaultMotionInterp();

    private MmdClipCompiler() {
    }

    /**
     * Returns null when either argument is null or when any step below throws, so callers must
     * treat null as failure.
     */
    public static VMDAnimation compile(MMDModel model, EditableClip clip) {
        if (model == null || clip == null) {
            return null;
        }
        try {
            Map<String, TrackSet> boneTracks = new LinkedHashMap<>();
            Map<String, EditableTrack> morphTracks = new LinkedHashMap<>();
            Map<String, EditableTrack> ikTracks = new LinkedHashMap<>();

            // Tracks with a blank target are skipped. Within each map, a later track for the same
            // target and channel replaces an earlier one.
            for (EditableTrack track : clip.tracks()) {
                if (track == null || track.target().isBlank()) {
                    continue;
                }
                switch (track.channel()) {
                    // Scale tracks are stored in the TrackSet as well, but only position and
                    // rotation are sampled below.
                    case POSITION_X, POSITION_Y, POSITION_Z,
                         ROTATION_X, ROTATION_Y, ROTATION_Z,
                         SCALE_X, SCALE_Y, SCALE_Z ->
                        boneTracks.computeIfAbsent(track.target(), ignored -> new TrackSet()).apply(track);
                    case MORPH_WEIGHT -> morphTracks.put(track.target(), track);
                    case IK_ENABLE -> ikTracks.put(track.target(), track);
                }
            }

            List<VMDFile.Motion> motions = new ArrayList<>();
            for (Map.Entry<String, TrackSet> entry : boneTracks.entrySet()) {
                String boneName = entry.getKey();
                TrackSet set = entry.getValue();
                // Frames are the union of keyed frames over the six sampled channels, in
                // first-seen order. For example, posX keyed at 0 and 10 and rotY keyed at 5 yield
                // frames 0, 10, 5, and every channel is evaluated at each of them.
                Set<Integer> frames = collectFrames(set);
                // A bone with no sampled keys, for instance one with only scale tracks, still gets
                // one key at frame 0 with zero offset and identity rotation.
                if (frames.isEmpty()) {
                    frames.add(0);
                }
                for (int frame : frames) {
                    // A missing channel defaults to 0, so an absent rotation axis contributes no
                    // turn.
                    float px = set.posX == null ? 0f : set.posX.evaluate(frame);
                    float py = set.posY == null ? 0f : set.posY.evaluate(frame);
                    float pz = set.posZ == null ? 0f : set.posZ.evaluate(frame);
                    float rx = set.rotX == null ? 0f : set.rotX.evaluate(frame);
                    float ry = set.rotY == null ? 0f : set.rotY.evaluate(frame);
                    float rz = set.rotZ == null ? 0f : set.rotZ.evaluate(frame);
                    // Rotation tracks hold degrees, which are converted to radians and composed by
                    // JOML's rotateXYZ in X, Y, Z order. For example, rx=90 with ry=rz=0 gives a
                    // quarter turn about X.
                    Quaternionf q = new Quaternionf()
                        .rotateXYZ((float) Math.toRadians(rx), (float) Math.toRadians(ry), (float) Math.toRadians(rz));
                    motions.add(new VMDFile.Motion(boneName, frame, new Vector3f(px, py, pz), q, DEFAULT_MOTION_INTERP.clone()));
                }
            }

            List<VMDFile.Morph> morphs = new ArrayList<>();
            for (Map.Entry<String, EditableTrack> entry : morphTracks.entrySet()) {
                EditableTrack track = entry.getValue();
                if (track == null || track.keys().isEmpty()) {
                    continue;
                }
                // Morph keys are copied one to one with the key's raw value, with no sampling
                // between keys.
                for (CurveKey key : track.keys()) {
                    morphs.add(new VMDFile.Morph(entry.getKey(), key.frame, key.value));
                }
            }

            // Keyed by frame in first-seen order, so IK tracks that share a frame end up in a
            // single IkKey.
            Map<Integer, List<VMDFile.IkInfo>> ikFrames = new LinkedHashMap<>();
            for (Map.Entry<String, EditableTrack> entry : ikTracks.entrySet()) {
                String ikName = entry.getKey();
                EditableTrack track = entry.getValue();
                if (track == null || track.keys().isEmpty()) {
                    continue;
                }
                for (CurveKey key : track.keys()) {
                    // A key value of 0.5 or more means enabled: 0.4 gives false and 0.5 gives
                    // true.
                    ikFrames.computeIfAbsent(key.frame, ignored -> new ArrayList<>())
                        .add(new VMDFile.IkInfo(ikName, key.value >= 0.5f));
                }
            }
            List<VMDFile.IkKey> ikKeys = new ArrayList<>();
            for (Map.Entry<Integer, List<VMDFile.IkInfo>> e : ikFrames.entrySet()) {
                // List.copyOf gives each IkKey an unmodifiable snapshot of its per-frame list.
                ikKeys.add(new VMDFile.IkKey(e.getKey(), 1, List.copyOf(e.getValue())));
            }

            // Scale values never reach the file, and the three empty lists passed inside fill the
            // remaining constructor slots.
            VMDFile file = instantiateSyntheticFile(motions, morphs, ikKeys);
            // create receives the model and add receives the same file the animation was
            // constructed with; a throw from either falls to the catch below.
            VMDAnimation anim = new VMDAnimation(file);
            anim.create(model);
            anim.add(file);
            return anim;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Looks up VMDFile's declared constructor that takes a path, a header and six lists, and makes
     * it accessible. A missing or different signature throws, which compile turns into null.
     */
    private static VMDFile instantiateSyntheticFile(List<VMDFile.Motion> motions, List<VMDFile.Morph> morphs, List<VMDFile.IkKey> ikKeys) throws Exception {
        Constructor<VMDFile> ctor = VMDFile.class.getDeclaredConstructor(
            Path.class,
            VMDFile.Header.class,
            List.class,
            List.class,
            List.class,
            List.class,
            List.class,
            List.class
        );
        ctor.setAccessible(true);
        // A fixed name is passed as the file path for every compiled clip.
        Path syntheticPath = Paths.get("synthetic_inspector.vmd");
        VMDFile.Header header = new VMDFile.Header("Vocaloid Motion Data 0002", "LuminaInspector");
        // Arguments match the constructor by position: motions, morphs and IK keys go in the
        // first, second and last list slots.
        return ctor.newInstance(
            syntheticPath,
            header,
            motions,
            morphs,
            List.of(),
            List.of(),
            List.of(),
            ikKeys
        );
    }

    private static Set<Integer> collectFrames(TrackSet set) {
        Set<Integer> out = new LinkedHashSet<>();
        addFrames(out, set.posX);
        addFrames(out, set.posY);
        addFrames(out, set.posZ);
        addFrames(out, set.rotX);
        addFrames(out, set.rotY);
        addFrames(out, set.rotZ);
        return out;
    }

    /**
     * Adds every key frame of the track; the set drops duplicates, so a frame keyed on several
     * axes appears once.
     */
    private static void addFrames(Set<Integer> out, EditableTrack track) {
        if (track == null) {
            return;
        }
        for (CurveKey key : track.keys()) {
            out.add(key.frame);
        }
    }

    /**
     * All 64 slots start at 20, and only slots 8 and 12 end up with a different value.
     */
    private static int[] defaultMotionInterp() {
        int[] cp = new int[64];
        for (int i = 0; i < cp.length; i++) {
            cp[i] = 20;
        }
        // Control points (20, 20) and (107, 107) in slots 0/4/8/12.
        cp[0] = 20;
        cp[4] = 20;
        cp[8] = 107;
        cp[12] = 107;
        return cp;
    }

    /**
     * Per-bone holder of up to nine axis tracks, filled by apply as compile walks the clip.
     */
    private static final class TrackSet {
        private EditableTrack posX;
        private EditableTrack posY;
        private EditableTrack posZ;
        private EditableTrack rotX;
        private EditableTrack rotY;
        private EditableTrack rotZ;
        private EditableTrack scaleX;
        private EditableTrack scaleY;
        private EditableTrack scaleZ;

        private void apply(EditableTrack track) {
            // Null tracks and null channels are ignored, and morph and IK channels fall through
            // the default branch without changing the set.
            if (track == null || track.channel() == null) {
                return;
            }
            switch (track.channel()) {
                case POSITION_X -> posX = track;
                case POSITION_Y -> posY = track;
                case POSITION_Z -> posZ = track;
                case ROTATION_X -> rotX = track;
                case ROTATION_Y -> rotY = track;
                case ROTATION_Z -> rotZ = track;
                case SCALE_X -> scaleX = track;
                case SCALE_Y -> scaleY = track;
                case SCALE_Z -> scaleZ = track;
                default -> {
                }
            }
        }
    }
}
