/*
 * Reads and writes the inspector state as pretty-printed UTF-8 JSON in a fixed file inside a
 * preset folder. load returns a default InspectorStateDto when the folder is null, the file is
 * missing, the content is empty or reading or parsing fails. save creates the folder if needed and
 * reports success as a boolean instead of throwing.
 */
package com.jaltevia.customs.inspector3d.persistence;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class InspectorStateStore {

    private static final String FILE_NAME = "inspector_state.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private InspectorStateStore() {}

    public static Path resolvePath(Path presetFolder) {
        return presetFolder.resolve(FILE_NAME);
    }

    public static InspectorStateDto load(Path presetFolder) {
        if (presetFolder == null) return new InspectorStateDto();
        Path p = resolvePath(presetFolder);
        if (!Files.exists(p)) return new InspectorStateDto();
        try (Reader r = Files.newBufferedReader(p, StandardCharsets.UTF_8)) {
            InspectorStateDto dto = GSON.fromJson(r, InspectorStateDto.class);
            // Gson returns null for empty input, and that null is replaced by defaults.
            return dto == null ? new InspectorStateDto() : dto;
        } catch (Exception ignored) {
            return new InspectorStateDto();
        }
    }

    public static boolean save(Path presetFolder, InspectorStateDto dto) {
        if (presetFolder == null || dto == null) return false;
        try {
            // Creating the folder first lets save work for a preset whose folder does not exist
            // yet.
            Files.createDirectories(presetFolder);
            Path p = resolvePath(presetFolder);
            // The writer closes inside the outer try, so a flush or close error also returns
            // false.
            try (Writer w = Files.newBufferedWriter(p, StandardCharsets.UTF_8)) {
                GSON.toJson(dto, w);
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }
}
