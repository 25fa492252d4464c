package com.jaltevia.customs.fbxmoffler.mmd;

import org.joml.Vector3f;

/**
 * One camera pose as VMD stores it: the point looked at, Euler rotation in radians, distance from
 * the interest point and field of view in radians.
 */
public final class MMDCamera {
    public final Vector3f interest = new Vector3f();
    public final Vector3f rotate = new Vector3f();
    public float distance;
    public float fovRadians;
}
