/*
 * Tests the file operations of InspectorSession on sessions opened on raw model files. It covers
 * exporting the current animation, as a VMD for a PMX model or as a file read back by
 * tryLoadAssimpClip for an OBJ, and saving a raw model as a preset. The class shares one temp
 * directory and one triangle OBJ. The config directory points inside that temp directory, so
 * created presets are written there.
 */
package com.jaltevia.customs.inspector3d.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.jaltevia.customs.fbxmoffler.mmd.MmdTestFiles;
import com.jaltevia.customs.fbxmoffler.mmd.VMDFile;
import com.jaltevia.customs.fbxmoffler.preset.ModelPreset;
import com.jaltevia.customs.inspector3d.persistence.InspectorStateMapper;
import com.jaltevia.customs.inspector3d.persistence.InspectorStateStore;
import com.jaltevia.customs.inspector3d.timeline.InspectorAnimationFileIo;
import com.jaltevia.customs.inspector3d.timeline.TrackChannel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Save Animation As and Save As Preset on raw-model sessions. */
class InspectorSessionFilesTest {
    @TempDir
    static Path dir;
    static Path obj;

    @BeforeAll
    static void writeModels() throws Exception {
        System.setProperty("fbxmoffler.configDir", dir.resolve("config").toString());
        obj = Files.writeString(dir.resolve("tri.obj"), "v 0 0 0\nv 1 0 0\nv 0 1 0\nf 1 2 3\n");
    }

    @Test
    void exportWritesAVmdForAnMmdModelAndTheJsonClipContainerOtherwise() throws Exception {
        // A PMX with one bone, Root, at the origin.
        Path pmx = MmdTestFiles.pmxEnd(MmdTestFiles.bone(MmdTestFiles.pmx(1), "Root", 0, 0, 0, -1, 0))
            .write(dir.resolve("doll.pmx"));
        InspectorSession mmd = InspectorSession.open(InspectorSourceRef.raw(pmx));
        // Setting a value at frame 12 creates a key there, which the exported VMD must carry as a
        // Root motion at frame 12.
        mmd.setBoneChannelValueAtFrame("Root", TrackChannel.POSITION_Y, 12, 2.0);
        mmd.exportCurrentAnimation(dir.resolve("doll.vmd"));
        assertTrue(VMDFile.read(dir.resolve("doll.vmd")).motions().stream()
            .anyMatch(motion -> motion.boneName().equals("Root") && motion.frame() == 12));

        InspectorSession assimp = InspectorSession.open(InspectorSourceRef.raw(obj));
        // The triangle OBJ is edited the same way; the export is read back as track
        // Root::POSITION_Y, key 12, value 2.
        assimp.setBoneChannelValueAtFrame("Root", TrackChannel.POSITION_Y, 12, 2.0);
        assimp.exportCurrentAnimation(dir.resolve("tri.fbx"));
        assertEquals(2f, InspectorAnimationFileIo.tryLoadAssimpClip(dir.resolve("tri.fbx"))
            .findTrack("Root::POSITION_Y").orElseThrow().keyAtFrame(12).value);
    }

    @Test
    void aRawModelSavedAsPresetIsImportedWithItsClipsAndEditedStateAndTheSessionMovesToIt() throws Exception {
        InspectorSession session = InspectorSession.open(InspectorSourceRef.raw(obj));
        session.setBoneChannelValueAtFrame("Root", TrackChannel.POSITION_Y, 12, 2.0);
        session.exportCurrentAnimation(dir.resolve("lift.fbx"));
        // Importing the exported file gives the session a clip that comes from a file. The later
        // edit at frame 24 exists only in the session and must reach the preset's saved inspector
        // state.
        session.importAnimation(dir.resolve("lift.fbx"));
        session.setBoneChannelValueAtFrame("Root", TrackChannel.POSITION_Y, 24, 3.0);

        ModelPreset created = session.saveRawAsPreset("Tri");

        // The name "Tri" becomes the id tri, and the model and the imported clip are copied into
        // the new folder, the clip under animations/.
        assertEquals("tri", created.id);
        assertTrue(Files.exists(created.folder.resolve("tri.obj")));
        assertTrue(Files.exists(created.folder.resolve("animations/lift.fbx")));
        assertEquals(3f, InspectorStateMapper.toEditableClip(InspectorStateStore.load(created.folder).clip)
            .findTrack("Root::POSITION_Y").orElseThrow().keyAtFrame(24).value);
        assertEquals(InspectorSourceRef.SourceMode.PRESET, session.sourceRef().mode());
        // The session now points at the preset, not a raw model, so a second save as preset
        // returns null.
        assertNull(session.saveRawAsPreset("Again"));
    }
}
