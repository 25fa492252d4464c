package com.mojang.blaze3d.textures;

/** Stand-in for Minecraft's texture filter modes (not the real game). */
public enum FilterMode {
    LINEAR
}
