/*
 * Builds the inspector's scene tree from the model in an MMD runtime bundle. Bones are nested by
 * their parent node, morph and IK solver names are listed, clip names come only from the caller's
 * map, and camera and light branches each hold one placeholder label. Unlike the FBX tree, it has
 * no mesh or material branches. A null bundle or null model yields a bare root.
 */
package com.jaltevia.customs.inspector3d.scene;

import com.jaltevia.customs.fbxmoffler.mmd.MMDIkSolver;
import com.jaltevia.customs.fbxmoffler.mmd.MMDModel;
import com.jaltevia.customs.fbxmoffler.mmd.MMDMorph;
import com.jaltevia.customs.fbxmoffler.mmd.MMDNode;
import com.jaltevia.customs.fbxmoffler.mmd.MmdRuntimeBundle;
import com.jaltevia.customs.fbxmoffler.mmd.VMDAnimation;

import java.util.Map;

public final class MmdSceneTreeBuilder {
    private MmdSceneTreeBuilder() {
    }

    public static InspectorSceneNode build(MmdRuntimeBundle runtime, Map<String, VMDAnimation> animations) {
        InspectorSceneNode root = new InspectorSceneNode("root", "Scene", InspectorSceneNode.NodeType.ROOT);
        if (runtime == null || runtime.model() == null) {
            return root;
        }

        MMDModel model = runtime.model();
        InspectorSceneNode armature = new InspectorSceneNode("armature", "Armature", InspectorSceneNode.NodeType.ARMATURE);
        InspectorSceneNode clips = new InspectorSceneNode("animations", "Animations", InspectorSceneNode.NodeType.ANIMATION);
        InspectorSceneNode morphs = new InspectorSceneNode("morphs", "Morphs", InspectorSceneNode.NodeType.MORPH);
        InspectorSceneNode ik = new InspectorSceneNode("ik", "IK", InspectorSceneNode.NodeType.IK);
        InspectorSceneNode cameras = new InspectorSceneNode("cameras", "Cameras", InspectorSceneNode.NodeType.CAMERA);
        InspectorSceneNode lights = new InspectorSceneNode("lights", "Lights", InspectorSceneNode.NodeType.LIGHT);

        // Slots are addressed by each node's own index, not by list position; nodes whose index
        // falls outside 0 to count-1 are skipped in both passes and do not appear in the tree.
        int nodeCount = model.nodes().size();
        InspectorSceneNode[] boneNodes = new InspectorSceneNode[nodeCount];
        for (MMDNode node : model.nodes()) {
            int idx = node.getIndex();
            if (idx < 0 || idx >= nodeCount) {
                continue;
            }
            boneNodes[idx] = new InspectorSceneNode("bone:" + idx, node.getName(), InspectorSceneNode.NodeType.BONE);
        }
        for (MMDNode node : model.nodes()) {
            int idx = node.getIndex();
            if (idx < 0 || idx >= nodeCount) {
                continue;
            }
            InspectorSceneNode sceneBone = boneNodes[idx];
            if (sceneBone == null) {
                continue;
            }
            MMDNode parent = node.getParent();
            int parentIdx = parent == null ? -1 : parent.getIndex();
            // A parent that is missing, out of range, the node itself or without a scene node
            // sends the bone to the top of the Armature branch.
            if (parentIdx < 0 || parentIdx >= nodeCount || parentIdx == idx || boneNodes[parentIdx] == null) {
                armature.addChild(sceneBone);
            } else {
                boneNodes[parentIdx].addChild(sceneBone);
            }
        }

        for (MMDMorph morph : model.morphs()) {
            // Morph ids are built from the name, so two morphs with the same name get the same id;
            // the same holds for IK solvers below.
            morphs.addChild(new InspectorSceneNode("morph:" + morph.getName(), morph.getName(), InspectorSceneNode.NodeType.MORPH));
        }
        for (MMDIkSolver solver : model.ikSolvers()) {
            ik.addChild(new InspectorSceneNode("ik:" + solver.getName(), solver.getName(), InspectorSceneNode.NodeType.IK));
        }

        // A null map leaves the Animations branch empty, but the branch is still added to the
        // root.
        if (animations != null) {
            int idx = 0;
            for (String name : animations.keySet()) {
                clips.addChild(new InspectorSceneNode("clip:" + (idx++), name, InspectorSceneNode.NodeType.ANIMATION));
            }
        }
        // These are fixed labels; no VMD camera or light data is read here.
        cameras.addChild(new InspectorSceneNode("camera:0", "(VMD camera tracks)", InspectorSceneNode.NodeType.CAMERA));
        lights.addChild(new InspectorSceneNode("light:0", "(VMD light tracks)", InspectorSceneNode.NodeType.LIGHT));

        root.addChild(armature);
        root.addChild(clips);
        root.addChild(morphs);
        root.addChild(ik);
        root.addChild(cameras);
        root.addChild(lights);
        return root;
    }
}
