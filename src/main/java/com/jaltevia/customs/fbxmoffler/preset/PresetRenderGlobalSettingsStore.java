/*
 * Keeps one process-wide set of render settings, read from a JSON file in the config directory on
 * first access and written back only by save(). Every value read from the file or passed to
 * setSettings goes through sanitize, which clamps the numbers and checks the pass name and GL
 * mode. getSettings hands out a copy, so a caller's edits take effect only through setSettings and
 * last only after save(). All public methods synchronize on the class, so the static state is read
 * and replaced under one lock.
 */
package com.jaltevia.customs.fbxmoffler.preset;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jaltevia.customs.fbxmoffler.FBXMoffler;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Shared client settings used by preset rendering.
 *
 * <p>These values are built-in to FBXMoffler and persisted to a single file.
 */
public final class PresetRenderGlobalSettingsStore {

    public enum GlMode {
        GL_32_DEFAULT("3.2 default", false),
        GL_32_UBO_VAO("3.2 UBO/VAO", false),
        GL_45_SSBO("4.5 SSBO", true);

        private final String value;
        private final boolean requiresOpenGl45;

        GlMode(String value, boolean requiresOpenGl45) {
            this.value = value;
            this.requiresOpenGl45 = requiresOpenGl45;
        }

        public String value() {
            return value;
        }

        public boolean requiresOpenGl45() {
            return requiresOpenGl45;
        }

        /**
         * Trims the input and compares it to the display labels ignoring case, so " 4.5 ssbo "
         * gives GL_45_SSBO, while null, blank or unknown text gives GL_32_DEFAULT.
         */
        public static GlMode fromValue(String raw) {
            String value = raw == null ? "" : raw.trim();
            if (value.equalsIgnoreCase(GL_32_UBO_VAO.value)) return GL_32_UBO_VAO;
            if (value.equalsIgnoreCase(GL_45_SSBO.value)) return GL_45_SSBO;
            if (value.equalsIgnoreCase(GL_32_DEFAULT.value)) return GL_32_DEFAULT;
            // Unknown values fall back to 3.2 default.
            return GL_32_DEFAULT;
        }
    }

    /**
     * These are the fields Gson reads and writes; the initial values are what a missing file or a
     * null parse result yields. logsEnabled is boxed so that a null value can be seen, and
     * sanitize reads null as enabled.
     */
    public static final class Settings {
        public int maxDrawDistanceChunks = 12;
        public boolean useRawGlForShaders = true;
        public Boolean logsEnabled = Boolean.TRUE;
        public boolean useMmdCustomPlayerShader = true;
        public String shaderPass = "TERRAIN_SOLID";
        public int fboSelect = 1;
        public String glMode = GlMode.GL_45_SSBO.value();
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path FILE = FabricLoader.getInstance()
            .getConfigDir()
            .resolve("fbxmoffler")
            .resolve("preset_render_settings.json");
    /**
     * These names always follow any Iris phases in the pass list, so a stored pass name can still
     * be checked when Iris is absent.
     */
    private static final List<String> FALLBACK_PASSES = List.of(
            "NONE",
            "SKY",
            "SUNSET",
            "CUSTOM_SKY",
            "SUN",
            "MOON",
            "STARS",
            "VOID",
            "TERRAIN_SOLID",
            "TERRAIN_CUTOUT_MIPPED",
            "TERRAIN_CUTOUT",
            "ENTITIES",
            "BLOCK_ENTITIES",
            "DESTROY",
            "OUTLINE",
            "DEBUG",
            "HAND_SOLID",
            "TERRAIN_TRANSLUCENT",
            "TRIPWIRE",
            "PARTICLES",
            "CLOUDS",
            "RAIN_SNOW",
            "WORLD_BORDER",
            "HAND_TRANSLUCENT"
    );

    /**
     * Replaced as a whole object rather than edited in place; loaded makes the first access
     * trigger load().
     */
    private static Settings settings = new Settings();
    private static boolean loaded = false;

    private PresetRenderGlobalSettingsStore() {}

    public static synchronized void load() {
        // Defaults are restored before reading, so a missing or unreadable file leaves defaults
        // rather than earlier values. loaded is set first, so a failed read is not retried on
        // every later access.
        settings = new Settings();
        loaded = true;
        if (!Files.exists(FILE)) return;
        try (Reader reader = Files.newBufferedReader(FILE, StandardCharsets.UTF_8)) {
            // Gson returns null for an empty file; sanitize turns null into defaults.
            Settings parsed = GSON.fromJson(reader, Settings.class);
            settings = sanitize(parsed);
        } catch (Exception e) {
            FBXMoffler.LOGGER.warn("[FBXMoffler] Failed to load preset render settings: {}", e.getMessage());
        }
    }

    public static synchronized void save() {
        // Loading first means a save before any read writes the file's own values back rather than
        // bare defaults.
        ensureLoaded();
        try {
            Path parent = FILE.getParent();
            if (parent != null) Files.createDirectories(parent);
            try (Writer writer = Files.newBufferedWriter(FILE, StandardCharsets.UTF_8)) {
                GSON.toJson(settings, writer);
            }
        } catch (Exception e) {
            FBXMoffler.LOGGER.warn("[FBXMoffler] Failed to save preset render settings: {}", e.getMessage());
        }
    }

    public static synchronized Settings getSettings() {
        ensureLoaded();
        // Copied field by field, so the caller can change the result without touching the stored
        // settings.
        Settings out = new Settings();
        out.maxDrawDistanceChunks = settings.maxDrawDistanceChunks;
        out.useRawGlForShaders = settings.useRawGlForShaders;
        out.logsEnabled = settings.logsEnabled;
        out.useMmdCustomPlayerShader = settings.useMmdCustomPlayerShader;
        out.shaderPass = settings.shaderPass;
        out.fboSelect = settings.fboSelect;
        out.glMode = settings.glMode;
        return out;
    }

    public static synchronized void setSettings(Settings src) {
        ensureLoaded();
        settings = sanitize(src);
    }

    public static synchronized List<String> getAvailableShaderPasses() {
        // The LinkedHashSet keeps the Iris phases in their enum order, then adds fallback names
        // not already present, dropping duplicates.
        Set<String> all = new LinkedHashSet<>();
        all.addAll(readIrisPassesReflective());
        all.addAll(FALLBACK_PASSES);
        if (all.isEmpty()) all.add("TERRAIN_SOLID");
        return new ArrayList<>(all);
    }

    private static Settings sanitize(Settings src) {
        Settings out = new Settings();
        if (src == null) return out;
        // Clamped to 1..128, so 0 becomes 1 and 200 becomes 128; fboSelect below is clamped to
        // 1..40 the same way.
        out.maxDrawDistanceChunks = Math.max(1, Math.min(128, src.maxDrawDistanceChunks));
        out.useRawGlForShaders = src.useRawGlForShaders;
        // Only an explicit false turns logs off; a missing or null value counts as on.
        out.logsEnabled = (src.logsEnabled == null) || src.logsEnabled;
        out.useMmdCustomPlayerShader = src.useMmdCustomPlayerShader;
        out.shaderPass = sanitizePassName(src.shaderPass);
        out.fboSelect = Math.max(1, Math.min(40, src.fboSelect));
        // A missing or blank mode falls back to 4.5 SSBO, but a non-blank unknown value such as
        // "2.1" goes through fromValue and ends up as 3.2 default.
        if (src.glMode != null && !src.glMode.isBlank()) {
            out.glMode = GlMode.fromValue(src.glMode).value();
        } else {
            out.glMode = GlMode.GL_45_SSBO.value();
        }
        return out;
    }

    /**
     * Trims and upper-cases the input, so " entities " becomes "ENTITIES"; any name not in the
     * available list becomes TERRAIN_SOLID.
     */
    private static String sanitizePassName(String value) {
        String normalized = normalizePassName(value);
        for (String pass : getAvailableShaderPasses()) {
            if (pass.equals(normalized)) return pass;
        }
        return "TERRAIN_SOLID";
    }

    private static String normalizePassName(String value) {
        if (value == null) return "";
        return value.trim().toUpperCase(Locale.ROOT);
    }

    /**
     * Looks up the Iris phase enum by name at runtime, so there is no compile-time dependency on
     * it. Catching Throwable also covers a missing class or a linkage error, and either gives an
     * empty list.
     */
    private static List<String> readIrisPassesReflective() {
        try {
            Class<?> phaseClass = Class.forName("net.irisshaders.iris.pipeline.WorldRenderingPhase");
            Object[] constants = phaseClass.getEnumConstants();
            List<String> out = new ArrayList<>();
            if (constants == null) return out;
            for (Object c : constants) {
                if (c instanceof Enum<?> e) out.add(e.name());
            }
            return out;
        } catch (Throwable ignored) {
            return List.of();
        }
    }

    /**
     * Not synchronized itself; every caller (save, getSettings, setSettings) already holds the
     * class lock.
     */
    private static void ensureLoaded() {
        if (!loaded) load();
    }
}
