/*
 * Compile-time switches for each preset kind and for GL preset changes. All are static final
 * constants set to true, so readers see fixed values that cannot change at runtime.
 */
package com.jaltevia.customs.fbxmoffler.build;

/**
 * Build-time feature toggles for presets.
 */
public final class PresetBuildFlags {
    public static final boolean ENABLE_PLAYER_PRESETS = true;
    public static final boolean ENABLE_ENTITY_PRESETS = true;
    public static final boolean ENABLE_BLOCK_RENDER_PRESETS = true;
    public static final boolean ENABLE_STATIC_ENTITY_PRESETS = true;

    public static final boolean ALLOW_GL_PRESET_CHANGE = true;
    public static final boolean ALLOW_SET_RAW_GL = true;

    private PresetBuildFlags() {}
}
