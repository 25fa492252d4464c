/*
 * Loads or creates a JSON settings file named config.dlcd inside a given directory, using a
 * pretty-printing Gson instance. loadOrCreate reads the file if a regular file is already there;
 * otherwise it creates the directory, stamps the creation time and writes the defaults. read
 * rejects a file whose format differs from the expected string and restores the default profile
 * when the stored one is missing or blank.
 */
package com.quarerel.custom.lib.dollcandice;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class DcMarkerConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public String format = "DOLLCANDICE_MARKER_V4";
    public String profile = "DollCandice-15M-Ultra-MultiAlgo";
    public long createdAtEpochMs;

    public static DcMarkerConfig loadOrCreate(Path configDir) throws IOException {
        Path cfgPath = configDir.resolve("config.dlcd");
        if (Files.isRegularFile(cfgPath)) {
            return read(cfgPath);
        }

        Files.createDirectories(configDir);
        DcMarkerConfig cfg = new DcMarkerConfig();
        cfg.createdAtEpochMs = System.currentTimeMillis();
        write(cfgPath, cfg);
        return cfg;
    }

    public static DcMarkerConfig read(Path cfgPath) throws IOException {
        String json = Files.readString(cfgPath, StandardCharsets.UTF_8);
        DcMarkerConfig cfg = GSON.fromJson(json, DcMarkerConfig.class);
        // Gson returns null for an empty file, which is reported as invalid rather than returned.
        if (cfg == null) {
            throw new IOException("Invalid config.dlcd in " + cfgPath.getParent());
        }
        if (!"DOLLCANDICE_MARKER_V4".equals(cfg.format)) {
            throw new IOException("Unsupported config.dlcd format in " + cfgPath.getParent());
        }
        if (cfg.profile == null || cfg.profile.isBlank()) {
            cfg.profile = "DollCandice-15M-Ultra-MultiAlgo";
        }
        return cfg;
    }

    public static void write(Path cfgPath, DcMarkerConfig cfg) throws IOException {
        String json = GSON.toJson(cfg);
        Files.writeString(cfgPath, json, StandardCharsets.UTF_8);
    }
}
