/*
 * Picks an OpenGL feature profile for preset rendering from a requested mode string and the
 * running context's capabilities, then publishes the choice in static volatile flags that
 * renderers read through the use accessors. applyRequestedMode is the only writer of the mode and
 * the feature flags; it is synchronized, while readers take the volatile values without locking.
 * Capabilities come from LWJGL's GLCapabilities, with the GL_VERSION string as a fallback. Until
 * the first apply, the mode is GL_32_DEFAULT and every feature is off.
 */
package com.jaltevia.customs.fbxmoffler.render;

import com.jaltevia.customs.fbxmoffler.FBXMoffler;
import com.jaltevia.customs.fbxmoffler.preset.PresetRenderGlobalSettingsStore;

import java.lang.reflect.Field;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GLCapabilities;

public final class PresetRenderGlProfile {
    private static volatile PresetRenderGlobalSettingsStore.GlMode activeMode =
            PresetRenderGlobalSettingsStore.GlMode.GL_32_DEFAULT;

    private static volatile boolean stateSortEnabled = false;
    private static volatile boolean instanceBufferOrphaningEnabled = false;
    private static volatile boolean persistentInstanceUploadEnabled = false;
    private static volatile boolean tripleBufferedPersistentUploadEnabled = false;
    private static volatile boolean ssboMaterialsEnabled = false;
    private static volatile boolean mdiEnabled = false;
    private static volatile boolean bindlessTexturesEnabled = false;
    private static volatile boolean gpuCullEnabled = false;
    private static volatile boolean openGl45Supported = false;

    private PresetRenderGlProfile() {
    }

    /**
     * Returns the mode actually applied. The only downgrade is GL_45_SSBO on a context without
     * OpenGL 4.5, which becomes GL_32_DEFAULT with every feature off.
     */
    public static synchronized PresetRenderGlobalSettingsStore.GlMode applyRequestedMode(String rawMode) {
        PresetRenderGlobalSettingsStore.GlMode requested = PresetRenderGlobalSettingsStore.GlMode.fromValue(rawMode);
        RuntimeCaps caps = readRuntimeCaps();
        openGl45Supported = caps.openGl45;

        PresetRenderGlobalSettingsStore.GlMode effective = requested;
        if (requested == PresetRenderGlobalSettingsStore.GlMode.GL_45_SSBO && !caps.openGl45) {
            effective = PresetRenderGlobalSettingsStore.GlMode.GL_32_DEFAULT;
        }

        // Every feature starts off, so GL_32_DEFAULT and any other mode not matched below leave
        // them all disabled.
        boolean nextStateSort = false;
        boolean nextOrphaning = false;
        boolean nextPersistent = false;
        boolean nextTripleBuffer = false;
        boolean nextSsboMaterials = false;
        boolean nextMdi = false;
        boolean nextBindless = false;
        boolean nextGpuCull = false;

        switch (effective) {
            case GL_32_UBO_VAO -> {
                nextStateSort = true;
                nextOrphaning = true;
            }
            // Within this mode, each feature is gated separately. Persistent upload needs 4.4 and
            // brings triple buffering with it; without 4.4, orphaning is used instead. SSBO
            // materials, MDI and GPU culling need 4.3, and bindless needs the ARB extension. For
            // example, a 4.5 context without bindless gets everything except bindless.
            case GL_45_SSBO -> {
                nextStateSort = true;
                nextPersistent = caps.openGl44;
                nextTripleBuffer = nextPersistent;
                nextOrphaning = !nextPersistent;
                nextSsboMaterials = caps.openGl43;
                nextMdi = caps.openGl43;
                nextBindless = caps.bindlessTexture;
                nextGpuCull = caps.openGl43;
            }
            default -> {
            }
        }

        // The flags are written one by one, so a concurrent reader can briefly see a mix of old
        // and new values.
        activeMode = effective;
        stateSortEnabled = nextStateSort;
        instanceBufferOrphaningEnabled = nextOrphaning;
        persistentInstanceUploadEnabled = nextPersistent;
        tripleBufferedPersistentUploadEnabled = nextTripleBuffer;
        ssboMaterialsEnabled = nextSsboMaterials;
        mdiEnabled = nextMdi;
        bindlessTexturesEnabled = nextBindless;
        gpuCullEnabled = nextGpuCull;

        if (requested != effective) {
            FBXMoffler.LOGGER.warn("[FBXMoffler][GL] Requested mode '{}' downgraded to '{}' (OpenGL 4.5 not available).",
                    requested.value(), effective.value());
        }
        FBXMoffler.LOGGER.info("[FBXMoffler][GL] Active mode='{}' features: stateSort={} orphaning={} persistent={} tripleBuffer={} ssbo={} mdi={} bindless={} gpuCull={}",
                effective.value(),
                stateSortEnabled,
                instanceBufferOrphaningEnabled,
                persistentInstanceUploadEnabled,
                tripleBufferedPersistentUploadEnabled,
                ssboMaterialsEnabled,
                mdiEnabled,
                bindlessTexturesEnabled,
                gpuCullEnabled);
        return effective;
    }

    public static PresetRenderGlobalSettingsStore.GlMode activeMode() {
        return activeMode;
    }

    public static boolean useStateSort() {
        return stateSortEnabled;
    }

    public static boolean useInstanceBufferOrphaning() {
        return instanceBufferOrphaningEnabled;
    }

    public static boolean usePersistentInstanceUpload() {
        return persistentInstanceUploadEnabled;
    }

    public static boolean useTripleBufferedPersistentUpload() {
        return tripleBufferedPersistentUploadEnabled;
    }

    public static boolean useSsboMaterials() {
        return ssboMaterialsEnabled;
    }

    public static boolean useMdi() {
        return mdiEnabled;
    }

    public static boolean useBindlessTextures() {
        return bindlessTexturesEnabled;
    }

    public static boolean useGpuCull() {
        return gpuCullEnabled;
    }

    /**
     * Probes the context again on every call instead of returning a value stored earlier.
     */
    public static boolean supportsOpenGl45() {
        RuntimeCaps caps = readRuntimeCaps();
        openGl45Supported = caps.openGl45;
        return caps.openGl45;
    }

    /**
     * Runs two independent probes that each swallow failures. The version string can only raise
     * flags that GLCapabilities left false, and bindless comes only from the capability field.
     * With no usable context, everything stays false.
     */
    private static RuntimeCaps readRuntimeCaps() {
        RuntimeCaps out = new RuntimeCaps();
        try {
            GLCapabilities caps = GL.getCapabilities();
            if (caps != null) {
                out.openGl43 = caps.OpenGL43;
                out.openGl44 = caps.OpenGL44;
                out.openGl45 = caps.OpenGL45;
                // The extension flag is read by name through reflection, so a GLCapabilities
                // without that field simply reports false.
                out.bindlessTexture = readCapabilityField(caps, "GL_ARB_bindless_texture");
            }
        } catch (Throwable ignored) {
        }
        try {
            String rawVersion = GL11.glGetString(GL11.GL_VERSION);
            if (!out.openGl43 && isVersionAtLeast(rawVersion, 4, 3)) {
                out.openGl43 = true;
            }
            if (!out.openGl44 && isVersionAtLeast(rawVersion, 4, 4)) {
                out.openGl44 = true;
            }
            if (!out.openGl45 && isVersionAtLeast(rawVersion, 4, 5)) {
                out.openGl45 = true;
            }
        } catch (Throwable ignored) {
        }
        return out;
    }

    private static boolean readCapabilityField(GLCapabilities caps, String fieldName) {
        if (caps == null || fieldName == null || fieldName.isBlank()) {
            return false;
        }
        try {
            Field field = GLCapabilities.class.getField(fieldName);
            Object value = field.get(caps);
            // Counts only a Boolean true value.
            return value instanceof Boolean b && b;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Skips leading non-digits, takes the first run of digits as the major version, and reads a
     * minor version only from digits right after a dot, defaulting to 0. For example, "4.6.0 …"
     * passes for 4.5, "OpenGL ES 3.2" gives 3.2, and "4" counts as 4.0. A major version that
     * overflows int returns false.
     */
    private static boolean isVersionAtLeast(String rawVersion, int requiredMajor, int requiredMinor) {
        if (rawVersion == null) {
            return false;
        }
        String v = rawVersion.trim();
        int i = 0;
        while (i < v.length() && !Character.isDigit(v.charAt(i))) {
            i++;
        }
        if (i >= v.length()) {
            return false;
        }

        int j = i;
        while (j < v.length() && Character.isDigit(v.charAt(j))) {
            j++;
        }
        int major;
        try {
            major = Integer.parseInt(v.substring(i, j));
        } catch (NumberFormatException ignored) {
            return false;
        }

        int minor = 0;
        if (j < v.length() && v.charAt(j) == '.') {
            int k = j + 1;
            int l = k;
            while (l < v.length() && Character.isDigit(v.charAt(l))) {
                l++;
            }
            if (l > k) {
                try {
                    minor = Integer.parseInt(v.substring(k, l));
                } catch (NumberFormatException ignored) {
                    minor = 0;
                }
            }
        }

        if (major > requiredMajor) {
            return true;
        }
        if (major < requiredMajor) {
            return false;
        }
        return minor >= requiredMinor;
    }

    /**
     * Every flag defaults to false, meaning the feature is absent or could not be detected.
     */
    private static final class RuntimeCaps {
        boolean openGl43;
        boolean openGl44;
        boolean openGl45;
        boolean bindlessTexture;
    }
}
