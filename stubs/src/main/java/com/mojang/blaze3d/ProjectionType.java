package com.mojang.blaze3d;

/** Stand-in for Minecraft's projection kinds (not the real game). */
public enum ProjectionType {
    ORTHOGRAPHIC
}
