/*
 * Holds one process-wide Settings object for blockrender presets. It is read lazily from
 * global_settings.json under the Fabric config directory and written back only by save(). All
 * public methods are synchronized on the class, and getSettings, setSettings and save call
 * ensureLoaded first, so the first of them triggers load(). Values parsed from disk or passed to
 * setSettings go through sanitize, which clamps the chunk distance and maps the pass name onto
 * getAvailableShaderPasses. setSettings changes memory only, so a caller follows it with save() to
 * persist.
 */
package com.jaltevia.customs.fbxmoffler.preset.blockrender;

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
 * Global settings specific to blockrender presets.
 */
public final class BlockRenderGlobalSettingsStore {

    /**
     * Gson-mapped shape of the JSON file. The field initializers are the defaults, and they stay
     * for keys absent from the file because Gson builds the object through its no-arg constructor.
     */
    public static final class Settings {
        public int maxDrawDistanceChunks = 12;
        public boolean useRawGlForShaders = true;
        public String shaderPass = "TERRAIN_SOLID";
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path ROOT = FabricLoader.getInstance().getConfigDir()
            .resolve("fbxmoffler")
            .resolve("blockrender_presets");
    private static final Path FILE = ROOT.resolve("global_settings.json");
    /**
     * Pass names offered even when the WorldRenderingPhase enum cannot be found. They are appended
     * after any reflected names, so the available list is never empty.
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
            "HAND_TRANSLUCENT");

    private static Settings settings = new Settings();
    /**
     * Set before the file is read, so ensureLoaded does not call load again even when reading
     * failed and the defaults were kept.
     */
    private static boolean loaded = false;

    private BlockRenderGlobalSettingsStore() {
    }

    public static synchronized void load() {
        // Resetting first means a missing or unreadable file leaves defaults, not the previous
        // in-memory values.
        settings = new Settings();
        loaded = true;
        if (!Files.exists(FILE)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(FILE, StandardCharsets.UTF_8)) {
            Settings parsed = GSON.fromJson(reader, Settings.class);
            settings = sanitize(parsed);
        } catch (Exception e) {
            FBXMoffler.LOGGER.warn("[FBXMoffler] Failed to load blockrender global settings: {}", e.getMessage());
        }
    }

    public static synchronized void save() {
        ensureLoaded();
        try {
            Files.createDirectories(ROOT);
            try (Writer writer = Files.newBufferedWriter(FILE, StandardCharsets.UTF_8)) {
                GSON.toJson(settings, writer);
            }
        } catch (Exception e) {
            FBXMoffler.LOGGER.warn("[FBXMoffler] Failed to save blockrender global settings: {}", e.getMessage());
        }
    }

    public static synchronized Settings getSettings() {
        ensureLoaded();
        // Returns a copy, so callers can edit the result without touching the shared instance;
        // hand it back through setSettings to apply it.
        Settings out = new Settings();
        out.maxDrawDistanceChunks = settings.maxDrawDistanceChunks;
        out.useRawGlForShaders = settings.useRawGlForShaders;
        out.shaderPass = settings.shaderPass;
        return out;
    }

    public static synchronized void setSettings(Settings src) {
        ensureLoaded();
        settings = sanitize(src);
    }

    public static synchronized List<String> getAvailableShaderPasses() {
        Set<String> all = new LinkedHashSet<>();
        // The LinkedHashSet keeps reflected names first and drops fallback duplicates, so
        // TERRAIN_SOLID appears once even if both sources list it.
        all.addAll(readIrisPassesReflective());
        all.addAll(FALLBACK_PASSES);
        if (all.isEmpty()) {
            all.add("TERRAIN_SOLID");
        }
        return new ArrayList<>(all);
    }

    private static Settings sanitize(Settings src) {
        Settings out = new Settings();
        if (src == null) {
            return out;
        }
        // Clamps to 1..128: 0 becomes 1, 200 becomes 128, 12 stays 12.
        out.maxDrawDistanceChunks = Math.max(1, Math.min(128, src.maxDrawDistanceChunks));
        // The raw GL path is always switched off after sanitizing.
        out.useRawGlForShaders = false;
        out.shaderPass = sanitizePassName(src.shaderPass);
        return out;
    }

    private static String sanitizePassName(String value) {
        // Matching is case-insensitive after trimming: " terrain_cutout " becomes TERRAIN_CUTOUT
        // and is kept, while an unknown or null name falls back to TERRAIN_SOLID.
        String normalized = normalizePassName(value);
        for (String pass : getAvailableShaderPasses()) {
            if (pass.equals(normalized)) {
                return pass;
            }
        }
        return "TERRAIN_SOLID";
    }

    private static String normalizePassName(String value) {
        if (value == null) {
            return "";
        }
        return value.trim().toUpperCase(Locale.ROOT);
    }

    private static List<String> readIrisPassesReflective() {
        try {
            // The enum is looked up by name, so the class is optional. Any Throwable, including a
            // missing class, yields an empty list, and only the fallback passes are used.
            Class<?> phaseClass = Class.forName("net.irisshaders.iris.pipeline.WorldRenderingPhase");
            Object[] constants = phaseClass.getEnumConstants();
            List<String> out = new ArrayList<>();
            if (constants == null) {
                return out;
            }
            for (Object c : constants) {
                if (c instanceof Enum<?> e) {
                    out.add(e.name());
                }
            }
            return out;
        } catch (Throwable ignored) {
            return List.of();
        }
    }

    private static void ensureLoaded() {
        if (!loaded) {
            load();
        }
    }
}
