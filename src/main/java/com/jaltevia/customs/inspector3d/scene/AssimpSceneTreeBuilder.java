/*
 * Builds a fixed tree of display nodes from an FBXModel for the inspector's scene view. The tree
 * has six branches: meshes, materials grouped by material index with a use count, bones nested by
 * parent index, animation clip names, and one placeholder entry each for cameras and lights. A
 * null model yields a bare root with no branches. A non-empty animations map passed by the caller
 * replaces the model's own clip map. Each call creates a new tree, and node ids are prefixed with
 * their kind so that ids stay distinct across branches.
 */
package com.jaltevia.customs.inspector3d.scene;

import com.jaltevia.customs.fbxmoffler.core.Bone;
import com.jaltevia.customs.fbxmoffler.core.FBXAnimation;
import com.jaltevia.customs.fbxmoffler.core.FBXMesh;
import com.jaltevia.customs.fbxmoffler.core.FBXModel;

import java.util.LinkedHashMap;
import java.util.Map;

public final class AssimpSceneTreeBuilder {
    private AssimpSceneTreeBuilder() {
    }

    public static InspectorSceneNode build(FBXModel model, Map<String, FBXAnimation> animations) {
        InspectorSceneNode root = new InspectorSceneNode("root", "Scene", InspectorSceneNode.NodeType.ROOT);
        if (model == null) {
            return root;
        }

        InspectorSceneNode meshes = new InspectorSceneNode("meshes", "Meshes", InspectorSceneNode.NodeType.MESH);
        InspectorSceneNode materials = new InspectorSceneNode("materials", "Materials", InspectorSceneNode.NodeType.MATERIAL);
        InspectorSceneNode armature = new InspectorSceneNode("armature", "Armature", InspectorSceneNode.NodeType.ARMATURE);
        InspectorSceneNode clips = new InspectorSceneNode("animations", "Animations", InspectorSceneNode.NodeType.ANIMATION);
        InspectorSceneNode cameras = new InspectorSceneNode("cameras", "Cameras", InspectorSceneNode.NodeType.CAMERA);
        InspectorSceneNode lights = new InspectorSceneNode("lights", "Lights", InspectorSceneNode.NodeType.LIGHT);

        // LinkedHashMap keeps materials in first-use order, so meshes with material indices 2, 0,
        // 2 produce "Material 2 (2 mesh)" and then "Material 0 (1 mesh)".
        Map<Integer, Integer> materialUseCount = new LinkedHashMap<>();
        for (int i = 0; i < model.meshes.length; i++) {
            FBXMesh mesh = model.meshes[i];
            // A null or blank name falls back to a positional label, such as "Mesh 3" for index 3;
            // a null mesh still gets a node but counts toward no material.
            String meshName = mesh != null && mesh.name != null && !mesh.name.isBlank()
                    ? mesh.name
                    : "Mesh " + i;
            meshes.addChild(new InspectorSceneNode("mesh:" + i, meshName, InspectorSceneNode.NodeType.MESH));
            if (mesh != null) {
                materialUseCount.put(mesh.materialIndex, materialUseCount.getOrDefault(mesh.materialIndex, 0) + 1);
            }
        }
        for (Map.Entry<Integer, Integer> e : materialUseCount.entrySet()) {
            materials.addChild(new InspectorSceneNode(
                    "material:" + e.getKey(),
                    "Material " + e.getKey() + " (" + e.getValue() + " mesh)",
                    InspectorSceneNode.NodeType.MATERIAL
            ));
        }

        // Every bone node is created before any is linked, so a bone can attach to a parent that
        // comes later in the array.
        InspectorSceneNode[] boneNodes = new InspectorSceneNode[model.bones.length];
        for (int i = 0; i < model.bones.length; i++) {
            Bone bone = model.bones[i];
            boneNodes[i] = new InspectorSceneNode(
                    "bone:" + i,
                    bone != null && bone.name != null && !bone.name.isBlank() ? bone.name : "Bone " + i,
                    InspectorSceneNode.NodeType.BONE
            );
        }
        for (int i = 0; i < model.bones.length; i++) {
            Bone bone = model.bones[i];
            int parentIndex = bone == null ? -1 : bone.parentIndex;
            // A negative, out-of-range or self-referencing parent index makes the bone a top-level
            // child of the Armature branch instead of a nested one.
            if (parentIndex < 0 || parentIndex >= boneNodes.length || parentIndex == i || boneNodes[parentIndex] == null) {
                armature.addChild(boneNodes[i]);
            } else {
                boneNodes[parentIndex].addChild(boneNodes[i]);
            }
        }

        // Caller-supplied clips win only when the map is non-empty. Clip ids are numbered in the
        // chosen map's key iteration order, so the labels follow that map's ordering.
        Map<String, FBXAnimation> source = animations != null && !animations.isEmpty()
                ? animations
                : model.animations;
        if (source != null) {
            int idx = 0;
            for (String name : source.keySet()) {
                clips.addChild(new InspectorSceneNode("clip:" + (idx++), name, InspectorSceneNode.NodeType.ANIMATION));
            }
        }

        // No camera or light data is read from the model, so each branch gets a single fixed
        // placeholder child.
        cameras.addChild(new InspectorSceneNode("camera:0", "(none imported)", InspectorSceneNode.NodeType.CAMERA));
        lights.addChild(new InspectorSceneNode("light:0", "(none imported)", InspectorSceneNode.NodeType.LIGHT));

        // The top-level branches always appear in this fixed order.
        root.addChild(meshes);
        root.addChild(materials);
        root.addChild(armature);
        root.addChild(clips);
        root.addChild(cameras);
        root.addChild(lights);
        return root;
    }
}
