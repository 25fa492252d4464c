package com.jaltevia.customs.fbxmoffler.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.joml.Matrix4f;

/**
 * Engine-agnostic model representation of a single {@code .fbx} file.
 *
 * <p>Wraps LWJGL Assimp's {@code aiScene} into plain Java structures —
 * no Minecraft types, no OpenGL handles, no Assimp types leak through.</p>
 */
public final class FBXModel {

    /** File name of the source model, e.g. {@code "character.fbx"} */
    public final String name;

    /** All meshes in the file */
    public final FBXMesh[] meshes;

    /** Skeleton — empty array if the file has no armature */
    public final Bone[] bones;

    /** Bone name → index in {@link #bones} */
    public final Map<String, Integer> boneIndexMap;

    /** Animation clips, keyed by the name declared inside the FBX */
    public final Map<String, FBXAnimation> animations;

    /**
     * Inverse of the scene root node's transformation.
     */
    public final Matrix4f globalInverseTransform;

    public FBXModel(String name,
             FBXMesh[] meshes,
             Bone[] bones,
             Map<String, FBXAnimation> animations,
             Matrix4f globalInverseTransform) {
        this.name   = name;
        this.meshes = meshes;
        this.bones  = bones;
        // This is a read-only view over the caller's map, so changes made to that map later still
        // show through.
        this.animations = Collections.unmodifiableMap(animations);
        this.globalInverseTransform = globalInverseTransform;

        // Rebuilt from bones; if two bones share a name, the later one's index wins.
        Map<String, Integer> map = new HashMap<>(bones.length * 2);
        for (Bone b : bones) map.put(b.name, b.index);
        this.boneIndexMap = Collections.unmodifiableMap(map);
    }

    /** Returns {@code true} if this model has at least one bone. */
    public boolean hasSkeleton() { return bones.length > 0; }

    /** Returns the animation clip with the given name, or {@code null}. */
    public FBXAnimation getAnimation(String animName) {
        // Returns null for names not present; names are matched exactly.
        return animations.get(animName);
    }

    @Override
    public String toString() {
        return "FBXModel{name='" + name
                + "', meshes=" + meshes.length
                + ", bones=" + bones.length
                + ", animations=" + animations.size() + "}";
    }
}
