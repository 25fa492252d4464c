/*
 * Checks that InspectorStateStore writes an inspector state with a mapped clip and reads it back
 * unchanged, and that an unreadable file loads the default state. States are compared by
 * serializing both with a plain Gson, so every serialized field must match, including those of the
 * nested clip DTO.
 */
package com.jaltevia.customs.inspector3d.persistence;

import com.google.gson.Gson;
import com.jaltevia.customs.inspector3d.session.InspectorGizmoSpace;
import com.jaltevia.customs.inspector3d.timeline.EditableClip;
import com.jaltevia.customs.inspector3d.timeline.InterpolationMode;
import com.jaltevia.customs.inspector3d.timeline.TrackChannel;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class InspectorStateStoreTest {
    private static final Gson GSON = new Gson();

    /**
     * Each test gets a fresh folder that stands as the preset folder.
     */
    @TempDir
    Path preset;

    @Test
    void savedStateReadsBackEqualThroughTheMapper() {
        EditableClip clip = new EditableClip();
        clip.setName("Wave");
        // Track ids take the form bone::CHANNEL. The key at frame 12 holds 45 with an out tangent
        // of 0.5, and BEZIER interpolation below keeps that tangent meaningful in the saved clip.
        clip.ensureTrack("Arm::ROTATION_Z", "Arm", "Arm | Rot Z", TrackChannel.ROTATION_Z)
                .addOrUpdateKey(12, 45f).outTangent = 0.5f;
        clip.tracks().get(0).setInterpolation(InterpolationMode.BEZIER);
        InspectorStateDto dto = new InspectorStateDto();
        dto.gizmoSpace = InspectorGizmoSpace.WORLD;
        dto.selectedKeyIndex = 0;
        dto.expandedNodes.put("bone:3", true);
        dto.clip = InspectorStateMapper.toDto(clip);

        // save reports success as a boolean.
        assertTrue(InspectorStateStore.save(preset, dto));
        InspectorStateDto loaded = InspectorStateStore.load(preset);

        assertEquals(GSON.toJson(dto), GSON.toJson(loaded));
        // Maps the loaded clip to an EditableClip and back to a DTO, so the mapper must round-trip
        // without loss as well as the store.
        assertEquals(GSON.toJson(dto.clip),
                GSON.toJson(InspectorStateMapper.toDto(InspectorStateMapper.toEditableClip(loaded.clip))));
    }

    @Test
    void unreadableFileLoadsDefaults() throws IOException {
        // Writes broken JSON at the exact path the store uses; load must return a state equal to a
        // new InspectorStateDto instead of throwing.
        Files.writeString(InspectorStateStore.resolvePath(preset), "{ not json");
        assertEquals(GSON.toJson(new InspectorStateDto()), GSON.toJson(InspectorStateStore.load(preset)));
    }
}
