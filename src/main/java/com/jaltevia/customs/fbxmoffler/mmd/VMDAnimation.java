package com.jaltevia.customs.fbxmoffler.mmd;

import com.jaltevia.customs.fbxmoffler.core.FBXAnimation;
import com.jaltevia.customs.fbxmoffler.core.VmdLoader;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToIntFunction;

import org.joml.Quaternionf;
import org.joml.Vector2f;
import org.joml.Vector3f;

/**
 * A VMD motion bound to one MMD model. create binds the model, and add then keeps the keys of
 * every bone, morph and IK solver the model has by name; other names are dropped. evaluate writes
 * the pose at a frame into the model's animated values, and touches only what the clip keys.
 */
public final class VMDAnimation {
    private static final double TICKS_PER_SECOND = 30.0;

    /**
     * A curve from (0,0) to (1,1) with control points in [0,1]. The math is FBXAnimation's.
     */
    static final class VMDBezier {
        final Vector2f cp1 = new Vector2f();
        final Vector2f cp2 = new Vector2f();

        float evalY(float t) {
            return curve().evalY(t);
        }

        float findBezierX(float time) {
            return curve().findBezierX(time);
        }

        private FBXAnimation.VmdBezier curve() {
            return new FBXAnimation.VmdBezier(cp1.x, cp1.y, cp2.x, cp2.y);
        }
    }

    /**
     * translate and rotate are already Z-mirrored. The curves shape the segment that ends at this
     * key, as in MMD.
     */
    private record NodeKey(int time, Vector3f translate, Quaternionf rotate,
                           FBXAnimation.VmdBezier txBezier, FBXAnimation.VmdBezier tyBezier,
                           FBXAnimation.VmdBezier tzBezier, FBXAnimation.VmdBezier rotBezier) {
    }

    private record MorphKey(int time, float weight) {
    }

    private record IkKey(int time, boolean enable) {
    }

    /**
     * Keys sorted by frame, plus the search hint kept between evaluations.
     */
    private static final class Track<K> {
        final List<K> keys = new ArrayList<>();
        int startKeyIndex = 0;

        int findBound(float t, ToIntFunction<K> timeOf) {
            int bound = VMDAnimationCommon.findBoundKeyIndex(keys, (int) t, startKeyIndex, timeOf);
            if (bound > 0) {
                startKeyIndex = bound;
            }
            return bound;
        }
    }

    private final VMDFile file;
    private final String name;
    private MMDModel model;
    private final Map<MMDNode, Track<NodeKey>> nodeTracks = new LinkedHashMap<>();
    private final Map<MMDMorph, Track<MorphKey>> morphTracks = new LinkedHashMap<>();
    private final Map<MMDIkSolver, Track<IkKey>> ikTracks = new LinkedHashMap<>();
    private double durationTicks = 0.0;

    /**
     * The name is the file name without its extension: "dance.vmd" gives "dance".
     */
    public VMDAnimation(VMDFile file) {
        this.file = file;
        String fileName = file.path().getFileName().toString();
        int dot = fileName.lastIndexOf('.');
        this.name = dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    public VMDFile file() {
        return file;
    }

    public String name() {
        return name;
    }

    public double ticksPerSecond() {
        return TICKS_PER_SECOND;
    }

    /**
     * The last key frame of any motion, morph or IK key added, bound or not. A clip whose keys all
     * sit on frame 0 has duration 0.
     */
    public double durationTicks() {
        return durationTicks;
    }

    /**
     * Binds the model and drops any keys added before.
     */
    public void create(MMDModel model) {
        this.model = model;
        nodeTracks.clear();
        morphTracks.clear();
        ikTracks.clear();
        durationTicks = 0.0;
    }

    public void add(VMDFile vmd) {
        for (VMDFile.Motion motion : vmd.motions()) {
            durationTicks = Math.max(durationTicks, motion.frame());
            MMDNode node = model.getNode(motion.boneName());
            if (node == null) {
                continue;
            }
            byte[] interpolation = new byte[motion.interpolation().length];
            for (int i = 0; i < interpolation.length; i++) {
                interpolation[i] = (byte) motion.interpolation()[i];
            }
            nodeTracks.computeIfAbsent(node, ignored -> new Track<>()).keys.add(new NodeKey(
                    motion.frame(),
                    new Vector3f(motion.translate()).mul(1.0f, 1.0f, -1.0f),
                    VmdLoader.convertInvZRotation(motion.quaternion()),
                    VmdLoader.readVmdBezier(interpolation, 0),
                    VmdLoader.readVmdBezier(interpolation, 1),
                    VmdLoader.readVmdBezier(interpolation, 2),
                    VmdLoader.readVmdBezier(interpolation, 3)));
        }
        for (VMDFile.Morph morph : vmd.morphs()) {
            durationTicks = Math.max(durationTicks, morph.frame());
            MMDMorph target = model.getMorph(morph.blendShapeName());
            if (target != null) {
                morphTracks.computeIfAbsent(target, ignored -> new Track<>()).keys.add(new MorphKey(morph.frame(), morph.weight()));
            }
        }
        for (VMDFile.IkKey ik : vmd.iks()) {
            durationTicks = Math.max(durationTicks, ik.frame());
            for (VMDFile.IkInfo info : ik.infos()) {
                MMDIkSolver solver = model.getIkSolver(info.name());
                if (solver != null) {
                    ikTracks.computeIfAbsent(solver, ignored -> new Track<>()).keys.add(new IkKey(ik.frame(), info.enable()));
                }
            }
        }
        // List.sort is stable, so keys sharing a frame keep file order.
        nodeTracks.values().forEach(track -> track.keys.sort(Comparator.comparingInt(NodeKey::time)));
        morphTracks.values().forEach(track -> track.keys.sort(Comparator.comparingInt(MorphKey::time)));
        ikTracks.values().forEach(track -> track.keys.sort(Comparator.comparingInt(IkKey::time)));
    }

    /**
     * Before the first key the first key holds, after the last key the last one holds, and between
     * two keys bones follow the curves and morphs move linearly. A weight below 1 blends from the
     * saved base animation towards the clip: translation and morph weight linearly, rotation by
     * slerp. IK switches take the clip's value once the weight reaches 0.5 and the base one below.
     */
    public void evaluate(float t, float weight) {
        for (Map.Entry<MMDNode, Track<NodeKey>> entry : nodeTracks.entrySet()) {
            MMDNode node = entry.getKey();
            List<NodeKey> keys = entry.getValue().keys;
            int bound = entry.getValue().findBound(t, NodeKey::time);
            NodeKey key1 = keys.get(bound < 0 ? keys.size() - 1 : bound);
            Vector3f translate = new Vector3f(key1.translate());
            Quaternionf rotate = new Quaternionf(key1.rotate());
            if (bound > 0) {
                NodeKey key0 = keys.get(bound - 1);
                float s = (t - key0.time()) / (key1.time() - key0.time());
                translate.set(
                        lerp(key0.translate().x, key1.translate().x, ease(key1.txBezier(), s)),
                        lerp(key0.translate().y, key1.translate().y, ease(key1.tyBezier(), s)),
                        lerp(key0.translate().z, key1.translate().z, ease(key1.tzBezier(), s)));
                rotate.set(key0.rotate()).slerp(key1.rotate(), ease(key1.rotBezier(), s));
            }
            if (weight < 1.0f) {
                translate = node.getBaseAnimationTranslate().lerp(translate, weight);
                rotate = node.getBaseAnimationRotate().slerp(rotate, weight);
            }
            node.setAnimationTranslate(translate);
            node.setAnimationRotate(rotate);
        }

        for (Map.Entry<MMDMorph, Track<MorphKey>> entry : morphTracks.entrySet()) {
            MMDMorph morph = entry.getKey();
            List<MorphKey> keys = entry.getValue().keys;
            int bound = entry.getValue().findBound(t, MorphKey::time);
            MorphKey key1 = keys.get(bound < 0 ? keys.size() - 1 : bound);
            float value = key1.weight();
            if (bound > 0) {
                MorphKey key0 = keys.get(bound - 1);
                value = lerp(key0.weight(), key1.weight(), (t - key0.time()) / (key1.time() - key0.time()));
            }
            morph.setWeight(lerp(morph.getBaseWeight(), value, weight));
        }

        for (Map.Entry<MMDIkSolver, Track<IkKey>> entry : ikTracks.entrySet()) {
            MMDIkSolver solver = entry.getKey();
            List<IkKey> keys = entry.getValue().keys;
            int bound = entry.getValue().findBound(t, IkKey::time);
            IkKey key = keys.get(bound < 0 ? keys.size() - 1 : Math.max(0, bound - 1));
            solver.enable(weight >= 0.5f ? key.enable() : solver.baseAnimationEnabled());
        }
    }

    /**
     * Maps the time fraction to the curve parameter, then reads the eased fraction from it.
     */
    private static float ease(FBXAnimation.VmdBezier bezier, float s) {
        return bezier.evalY(bezier.findBezierX(s));
    }

    private static float lerp(float a, float b, float s) {
        return a + (b - a) * s;
    }
}
