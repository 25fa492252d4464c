package com.mojang.blaze3d.systems;

/** Stand-in for Minecraft's GPU device (not the real game): this host's one backend is OpenGL. */
public class GpuDevice {
    private final DeviceInfo info = new DeviceInfo("OpenGL", false);

    public CommandEncoder createCommandEncoder() {
        return new CommandEncoder();
    }

    public DeviceInfo getDeviceInfo() {
        return info;
    }

    /** The backend's name and whether its clip space depth runs from 0 to 1 (OpenGL's runs from -1). */
    public record DeviceInfo(String backendName, boolean isZZeroToOne) {
    }
}
