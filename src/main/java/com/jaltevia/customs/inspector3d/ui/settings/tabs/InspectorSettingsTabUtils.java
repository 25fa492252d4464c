/*
 * Shared helpers that the settings tabs use to read and change the inspector session: naming the
 * active clip, finding and editing animation tracks and keys, cycling through clips and materials,
 * navigating bones, toggling the UV flip and managing texture override slots. Scene selection is
 * stored as prefixed string ids such as "bone:" and "material:", which the parse methods turn back
 * into indices, with -1 meaning none. Methods that change clip data end with
 * session.markClipDirty, while those that change render config or mesh data call
 * session.setDirty(true). Most of the methods that change state return quietly when the clip,
 * model or config they need is null.
 */
package com.jaltevia.customs.inspector3d.ui.settings.tabs;

import com.jaltevia.customs.fbxmoffler.core.Bone;
import com.jaltevia.customs.fbxmoffler.core.FBXMesh;
import com.jaltevia.customs.fbxmoffler.core.FBXModel;
import com.jaltevia.customs.fbxmoffler.preset.ModelPresetConfig;
import com.jaltevia.customs.inspector3d.scene.InspectorSceneNode;
import com.jaltevia.customs.inspector3d.session.InspectorSession;
import com.jaltevia.customs.inspector3d.timeline.CurveKey;
import com.jaltevia.customs.inspector3d.timeline.EditableClip;
import com.jaltevia.customs.inspector3d.timeline.EditableTrack;
import com.jaltevia.customs.inspector3d.timeline.InterpolationMode;
import com.jaltevia.customs.inspector3d.timeline.TrackChannel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

final class InspectorSettingsTabUtils {
    private InspectorSettingsTabUtils() {
    }

    static String clipName(InspectorSession session) {
        String name = session.activeAnimationName();
        // Null and blank names both read as "(none)".
        return name == null || name.isBlank() ? "(none)" : name;
    }

    static String sourceMode(InspectorSession session) {
        if (session.sourceRef() == null) {
            return "Unknown";
        }
        return session.sourceRef().mode().name();
    }

    static EditableTrack selectedTrack(InspectorSession session) {
        EditableClip clip = session.editableClip();
        if (clip == null) {
            return null;
        }
        // Matches the selection's track id against the clip; an id with no matching track gives
        // null.
        return clip.findTrack(session.selection().trackId()).orElse(null);
    }

    static List<EditableTrack> tracksByChannel(InspectorSession session, TrackChannel channel) {
        List<EditableTrack> out = new ArrayList<>();
        EditableClip clip = session.editableClip();
        if (clip == null) {
            return out;
        }
        for (EditableTrack track : clip.tracks()) {
            if (track.channel() == channel) {
                out.add(track);
            }
        }
        return out;
    }

    static void cycleClip(InspectorSession session, int delta) {
        // The candidate list is the assimp animation names followed by any mmd names not already
        // present, so a name found in both appears once, at its assimp position.
        List<String> names = new ArrayList<>(session.assimpAnimations().keySet());
        for (String name : session.mmdAnimations().keySet()) {
            if (!names.contains(name)) {
                names.add(name);
            }
        }
        if (names.isEmpty()) {
            return;
        }

        int idx = names.indexOf(session.activeAnimationName());
        // An active name missing from the list is treated as position 0 before the step, so with
        // names [a, b, c] and delta 1 an unknown name lands on b, not a.
        if (idx < 0) {
            idx = 0;
        }

        // floorMod wraps in both directions: from index 0 with delta -1 over 3 names it gives 2.
        idx = Math.floorMod(idx + delta, names.size());
        session.setActiveAnimationName(names.get(idx));
    }

    static void toggleFlipUv(InspectorSession session) {
        ModelPresetConfig cfg = session.renderConfig();
        if (cfg == null) {
            return;
        }

        cfg.flipUv = !cfg.flipUv;
        // With an mmd runtime the flip is handed to it; otherwise the loaded model's UVs are
        // changed in place.
        if (session.mmdRuntime() != null) {
            session.mmdRuntime().setFlipUv(cfg.flipUv);
        } else {
            FBXModel model = session.model();
            if (model != null && model.meshes != null) {
                for (FBXMesh mesh : model.meshes) {
                    if (mesh == null || mesh.texCoords == null) {
                        continue;
                    }
                    // texCoords is read as interleaved u,v pairs, so odd indices are v values;
                    // each becomes 1 - v (0.25 becomes 0.75), and a second toggle restores the
                    // values up to float rounding.
                    for (int i = 1; i < mesh.texCoords.length; i += 2) {
                        mesh.texCoords[i] = 1.0f - mesh.texCoords[i];
                    }
                }
            }
        }
        // The session is marked dirty in the mmd branch as well.
        session.setDirty(true);
    }

    static int countNodes(InspectorSceneNode node) {
        if (node == null) {
            return 0;
        }
        // Counts the node and all of its descendants; a null node counts as 0.
        int total = 1;
        for (InspectorSceneNode child : node.children()) {
            total += countNodes(child);
        }
        return total;
    }

    static InspectorSceneNode findFirstNode(InspectorSceneNode node, InspectorSceneNode.NodeType type) {
        if (node == null) {
            return null;
        }
        // Depth-first pre-order search: the node is checked before its children, and earlier
        // children win.
        if (node.type() == type) {
            return node;
        }
        for (InspectorSceneNode child : node.children()) {
            InspectorSceneNode found = findFirstNode(child, type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static void toggleExpandedTree(InspectorSceneNode node) {
        if (node == null) {
            return;
        }
        // The root's current state decides, so a partly expanded subtree ends up fully expanded or
        // fully collapsed, the opposite of the root.
        setExpandedRecursive(node, !node.expanded());
    }

    private static void setExpandedRecursive(InspectorSceneNode node, boolean expanded) {
        if (node == null) {
            return;
        }
        node.setExpanded(expanded);
        for (InspectorSceneNode child : node.children()) {
            setExpandedRecursive(child, expanded);
        }
    }

    static void selectFirstTrack(InspectorSession session) {
        EditableClip clip = session.editableClip();
        if (clip == null || clip.tracks().isEmpty()) {
            return;
        }
        session.selection().setTrackId(clip.tracks().get(0).id());
        // Key index -1 means no key is selected, so the selection does not point into another
        // track's keys.
        session.selection().setKeyIndex(-1);
    }

    static void smoothSelectedTrack(InspectorSession session) {
        EditableTrack track = selectedTrack(session);
        // With fewer than three keys there is no interior key to smooth.
        if (track == null || track.keys().size() < 3) {
            return;
        }

        // Original values are copied first so each average uses unsmoothed neighbours, not values
        // already changed in this pass.
        List<Float> copy = new ArrayList<>();
        for (CurveKey key : track.keys()) {
            copy.add(key.value);
        }

        // Three-point mean over interior keys only; the first and last keys keep their values.
        // Values 0, 3, 6, 0 become 0, 3, 3, 0.
        for (int i = 1; i < track.keys().size() - 1; i++) {
            track.keys().get(i).value = (copy.get(i - 1) + copy.get(i) + copy.get(i + 1)) / 3.0f;
        }
        session.markClipDirty();
    }

    static void duplicateSelectedTrack(InspectorSession session) {
        EditableTrack src = selectedTrack(session);
        EditableClip clip = session.editableClip();
        if (src == null || clip == null) {
            return;
        }

        // The first free id is used: for source "t", that is "t_copy", then "t_copy_2", "t_copy_3"
        // and so on.
        String id = src.id() + "_copy";
        int i = 2;
        while (clip.findTrack(id).isPresent()) {
            id = src.id() + "_copy_" + (i++);
        }
        EditableTrack copy = new EditableTrack(id, src.target(), src.name() + " Copy", src.channel());
        copy.setInterpolation(src.interpolation());
        // Each key is rebuilt as a new CurveKey with its frame, value and tangents, so later edits
        // to the copy leave the source's keys alone.
        for (CurveKey key : src.keys()) {
            CurveKey dup = new CurveKey(key.frame, key.value);
            dup.inTangent = key.inTangent;
            dup.outTangent = key.outTangent;
            copy.keys().add(dup);
        }
        // The copy is appended at the end of the clip and becomes the selected track.
        clip.tracks().add(copy);
        session.selection().setTrackId(copy.id());
        session.selection().setKeyIndex(-1);
        session.markClipDirty();
    }

    static void addKeyOnSelectedTrack(InspectorSession session) {
        EditableTrack track = selectedTrack(session);
        if (track == null) {
            return;
        }
        int frame = session.playback().currentFrame();
        // Keys the current frame with the value track.evaluate gives for that frame, so adding the
        // key alone does not move the curve there.
        track.addOrUpdateKey(frame, track.evaluate(frame));
        session.markClipDirty();
    }

    static void addKeyToSelectedOrChannelTrack(InspectorSession session, TrackChannel channel) {
        EditableTrack track = selectedTrack(session);
        // When no track is selected, or the selected one is on another channel, the first track of
        // the requested channel in clip order is selected instead and its key selection is
        // cleared.
        if (track == null || track.channel() != channel) {
            List<EditableTrack> tracks = tracksByChannel(session, channel);
            if (tracks.isEmpty()) {
                return;
            }
            track = tracks.get(0);
            session.selection().setTrackId(track.id());
            session.selection().setKeyIndex(-1);
        }

        int frame = session.playback().currentFrame();
        track.addOrUpdateKey(frame, track.evaluate(frame));
        session.markClipDirty();
    }

    static void toggleSelectedIkTrack(InspectorSession session) {
        EditableTrack track = selectedTrack(session);
        if (track == null || track.channel() != TrackChannel.IK_ENABLE) {
            return;
        }
        int frame = session.playback().currentFrame();
        // Values at or above 0.5 count as on: an evaluated 0.7 is keyed to 0.0, and 0.3 is keyed
        // to 1.0.
        track.addOrUpdateKey(frame, track.evaluate(frame) >= 0.5f ? 0.0f : 1.0f);
        // STEP is set on the whole track, not only on the new key.
        track.setInterpolation(InterpolationMode.STEP);
        session.markClipDirty();
    }

    /**
     * Parses the number after "bone:": "bone:12" gives 12, while null, another prefix or "bone:x"
     * gives -1. "bone:-3" parses to -3, which callers reject through their index < 0 checks.
     */
    static int parseBoneIndex(String id) {
        if (id == null || !id.startsWith("bone:")) {
            return -1;
        }
        try {
            return Integer.parseInt(id.substring("bone:".length()));
        } catch (Exception ignored) {
            return -1;
        }
    }

    /**
     * Same rule as parseBoneIndex, for the "material:" prefix.
     */
    static int parseMaterialIndex(String id) {
        if (id == null || !id.startsWith("material:")) {
            return -1;
        }
        try {
            return Integer.parseInt(id.substring("material:".length()));
        } catch (Exception ignored) {
            return -1;
        }
    }

    /**
     * Name used to match tracks: the bone's name for a valid bone node, otherwise the id without
     * its "morph:" or "ik:" prefix, otherwise an empty string.
     */
    static String selectedTarget(InspectorSession session, InspectorSceneNode selected) {
        if (selected == null) {
            return "";
        }
        if (selected.type() == InspectorSceneNode.NodeType.BONE) {
            int index = parseBoneIndex(selected.id());
            FBXModel model = session.model();
            if (index >= 0 && model != null && model.bones != null && index < model.bones.length && model.bones[index] != null) {
                return model.bones[index].name;
            }
        }
        // A bone node whose index is out of range also reaches these prefix checks.
        if (selected.id().startsWith("morph:")) {
            return selected.id().substring("morph:".length());
        }
        if (selected.id().startsWith("ik:")) {
            return selected.id().substring("ik:".length());
        }
        return "";
    }

    static void selectTrackForTarget(InspectorSession session, String target) {
        if (target == null || target.isBlank()) {
            return;
        }
        EditableClip clip = session.editableClip();
        if (clip == null) {
            return;
        }
        // The first track in clip order with an equal target wins; with no match the selection
        // stays as it was.
        for (EditableTrack track : clip.tracks()) {
            if (target.equals(track.target())) {
                session.selection().setTrackId(track.id());
                session.selection().setKeyIndex(-1);
                return;
            }
        }
    }

    /**
     * Non-bone selections, unparsable ids and indices outside the bones array all give the
     * sentinel relation (-1, -1, empty list).
     */
    static BoneRelation boneRelation(InspectorSession session, InspectorSceneNode selected) {
        int index = parseBoneIndex(selected == null ? "" : selected.id());
        FBXModel model = session.model();
        if (index < 0 || model == null || model.bones == null || index >= model.bones.length) {
            return new BoneRelation(-1, -1, List.of());
        }

        // A null bone entry keeps its index but reports parent -1, which the Constraints tab shows
        // as root.
        int parent = model.bones[index] == null ? -1 : model.bones[index].parentIndex;
        List<Integer> children = new ArrayList<>();
        // Children are found by scanning every bone for this parent index, so they come out in
        // ascending index order.
        for (int i = 0; i < model.bones.length; i++) {
            Bone bone = model.bones[i];
            if (bone != null && bone.parentIndex == index) {
                children.add(i);
            }
        }
        return new BoneRelation(index, parent, children);
    }

    static List<Integer> materialIndices(FBXModel model) {
        // TreeSet drops duplicates and sorts in ascending order, and negative indices are skipped:
        // mesh materials 2, 0, 2, -1 give [0, 2].
        Set<Integer> ids = new TreeSet<>();
        if (model == null || model.meshes == null) {
            return new ArrayList<>();
        }
        for (FBXMesh mesh : model.meshes) {
            if (mesh != null && mesh.materialIndex >= 0) {
                ids.add(mesh.materialIndex);
            }
        }
        return new ArrayList<>(ids);
    }

    static void cycleMaterialSelection(InspectorSession session, int delta) {
        List<Integer> ids = materialIndices(session.model());
        if (ids.isEmpty()) {
            return;
        }
        // A selection that is not a material, or is a material that no mesh uses, starts from
        // position 0 before the step, as in cycleClip.
        int idx = ids.indexOf(parseMaterialIndex(session.selection().sceneNodeId()));
        if (idx < 0) {
            idx = 0;
        }
        idx = Math.floorMod(idx + delta, ids.size());
        session.selection().setSceneNodeId("material:" + ids.get(idx));
    }

    static void clearTextureOverrides(InspectorSession session) {
        ModelPresetConfig cfg = session.renderConfig();
        if (cfg == null) {
            return;
        }
        if (cfg.textureOverrides == null) {
            // A null map is replaced with an empty LinkedHashMap, which keeps later entries in
            // insertion order.
            cfg.textureOverrides = new LinkedHashMap<>();
        }
        cfg.textureOverrides.clear();
        session.setDirty(true);
    }

    static void seedMissingTextureSlots(InspectorSession session) {
        ModelPresetConfig cfg = session.renderConfig();
        if (cfg == null) {
            return;
        }
        if (cfg.textureOverrides == null) {
            cfg.textureOverrides = new LinkedHashMap<>();
        }
        for (Integer id : materialIndices(session.model())) {
            // Keys are material indices written as strings; putIfAbsent adds an empty path only
            // for missing slots and keeps existing overrides.
            cfg.textureOverrides.putIfAbsent(String.valueOf(id), "");
        }
        session.setDirty(true);
    }

    static void trimUnusedTextureSlots(InspectorSession session) {
        ModelPresetConfig cfg = session.renderConfig();
        if (cfg == null || cfg.textureOverrides == null) {
            return;
        }

        Set<String> keep = new TreeSet<>();
        for (Integer id : materialIndices(session.model())) {
            keep.add(String.valueOf(id));
        }
        // Drops slots for materials that no mesh uses: keys "0" and "5" with materials [0, 2]
        // leave only "0". Non-numeric keys are removed too.
        cfg.textureOverrides.entrySet().removeIf(e -> !keep.contains(e.getKey()));
        // Marked dirty even when nothing was removed.
        session.setDirty(true);
    }

    /**
     * -1 in boneIndex or parentIndex means none; childIndices lists the bone indices whose parent
     * is boneIndex.
     */
    record BoneRelation(int boneIndex, int parentIndex, List<Integer> childIndices) {
    }
}
