package com.mojang.blaze3d;

/** Stand-in for Minecraft's GPU texture formats (not the real game). */
public enum GpuFormat {
    RGBA8_UNORM
}
