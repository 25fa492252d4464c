package com.jaltevia.customs.fbxmoffler.render;

import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Locale;

/**
 * Detecção do backend gráfico ativo.
 */
public final class GraphicsBackendDetector {

    private GraphicsBackendDetector() {}

    /** Retorna {@code true} quando o backend ativo é Vulkan. */
    public static boolean isVulkan() {
        GpuDevice gpuDevice = RenderSystem.tryGetDevice();
        // Before a device exists, the backend description string is checked instead. The match is
        // a case-insensitive substring test for "vulkan".
        String backendName = gpuDevice == null
                ? RenderSystem.getBackendDescription()
                : gpuDevice.getDeviceInfo().backendName();
        return backendName != null
                && backendName.toLowerCase(Locale.ROOT).contains("vulkan");
    }
}
