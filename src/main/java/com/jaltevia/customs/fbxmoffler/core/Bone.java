package com.jaltevia.customs.fbxmoffler.core;

import org.joml.Matrix4f;

/**
 * Represents a single bone in the skeleton hierarchy.
 * 
 * Each Bone stores:
 * - A name for matching during animation
 * - An index used for looking up transformations in arrays
 * - The offset matrix (transforms from model space to bone space)
 * - A parent index to build the skeleton hierarchy (-1 means root)
 * - Local and skinning matrices filled during animation
 */
public final class Bone {

    public final String name;
    public final int index;
    public final Matrix4f offsetMatrix;
    /**
     * Not final, so the parent can be set after construction; it stays -1 for a root.
     */
    public int parentIndex;

    // These get filled in during animation calculations
    public final Matrix4f localTransform = new Matrix4f();
    public final Matrix4f skinMatrix = new Matrix4f();

    /**
     * Stores the given matrix rather than a copy, so later changes the caller makes to it show up
     * in this bone.
     */
    public Bone(String name, int index, Matrix4f offsetMatrix) {
        this.name = name;
        this.index = index;
        this.offsetMatrix = offsetMatrix;
        this.parentIndex = -1;
    }

    @Override
    public String toString() {
        return "Bone{" +
                "name='" + name + '\'' +
                ", index=" + index +
                ", parent=" + parentIndex +
                '}';
    }
}
