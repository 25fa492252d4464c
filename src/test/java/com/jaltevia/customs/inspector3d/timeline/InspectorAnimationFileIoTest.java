/*
 * Tests the inspector's animation file I/O on a fresh temporary folder per test. A VMD file
 * written by writeVmd must read back through VMDFile's own reader with every field intact. A clip
 * saved in the JSON container must load back equal to the saved one, compared as the Gson JSON of
 * both clips' DTOs. Files with a different magic, text that is not JSON, and JSON of another kind
 * must load as null instead of throwing.
 */
package com.jaltevia.customs.inspector3d.timeline;

import com.jaltevia.customs.fbxmoffler.mmd.VMDFile;
import com.jaltevia.customs.inspector3d.persistence.InspectorStateMapper;
import com.google.gson.Gson;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class InspectorAnimationFileIoTest {
    @TempDir
    Path dir;

    @Test
    void writtenVmdReadsBackThroughVmdFile() throws Exception {
        // A 64-entry interpolation table, zero but for one entry, so a write or read that resets
        // or shifts the table fails the array comparison.
        int[] interp = new int[64];
        interp[8] = 107;
        // VMDFile's constructor is private; MmdClipCompiler builds its files the same way.
        Constructor<VMDFile> ctor = VMDFile.class.getDeclaredConstructor(Path.class, VMDFile.Header.class,
                List.class, List.class, List.class, List.class, List.class, List.class);
        // The constructor is private, so without this newInstance throws IllegalAccessException.
        ctor.setAccessible(true);
        // The source path is null because the file exists only in memory; the three middle lists
        // stay empty, while one motion, one morph and one IK key carry values. The non-ASCII names
        // check that text encoding survives the round trip.
        VMDFile written = ctor.newInstance(null, new VMDFile.Header("Vocaloid Motion Data 0002", "Miku"),
                List.of(new VMDFile.Motion("センター", 12, new Vector3f(1f, 2f, 3f), new Quaternionf(0f, 0.6f, 0f, 0.8f), interp)),
                List.of(new VMDFile.Morph("あ", 4, 0.75f)),
                List.of(), List.of(), List.of(),
                List.of(new VMDFile.IkKey(7, 1, List.of(new VMDFile.IkInfo("左足ＩＫ", false)))));
        Path path = dir.resolve("out.vmd");

        InspectorAnimationFileIo.writeVmd(path, written);
        // Reading goes through VMDFile's own reader, so the written bytes must match the layout it
        // expects.
        VMDFile read = VMDFile.read(path);

        assertEquals("Miku", read.header().modelName());
        VMDFile.Motion motion = read.motions().get(0);
        assertEquals("センター", motion.boneName());
        assertEquals(12, motion.frame());
        assertEquals(new Vector3f(1f, 2f, 3f), motion.translate());
        assertEquals(new Quaternionf(0f, 0.6f, 0f, 0.8f), motion.quaternion());
        assertArrayEquals(interp, motion.interpolation());
        assertEquals(new VMDFile.Morph("あ", 4, 0.75f), read.morphs().get(0));
        assertEquals(7, read.iks().get(0).frame());
        assertEquals(new VMDFile.IkInfo("左足ＩＫ", false), read.iks().get(0).infos().get(0));
    }

    @Test
    void jsonContainerRoundTripsTheClip() throws Exception {
        EditableClip clip = new EditableClip();
        clip.setName("Wave");
        clip.setFps(24);
        // The in tangent is set after the key is made, so the round trip covers tangents as well
        // as frame and value.
        clip.ensureTrack("Arm::ROTATION_Z", "Arm", "Arm | Rot Z", TrackChannel.ROTATION_Z)
                .addOrUpdateKey(12, 45f).inTangent = -0.5f;
        // The sub folder does not exist yet, so saving must create the missing parent folders.
        Path path = dir.resolve("sub").resolve("wave.json");

        InspectorAnimationFileIo.saveAssimpClip(path, clip, "GLB");
        EditableClip loaded = InspectorAnimationFileIo.tryLoadAssimpClip(path);

        Gson gson = new Gson();
        assertEquals(gson.toJson(InspectorStateMapper.toDto(clip)), gson.toJson(InspectorStateMapper.toDto(loaded)));
    }

    @Test
    void fileWithoutTheContainerMagicIsNotLoaded() throws Exception {
        Path other = Files.writeString(dir.resolve("other.json"), "{\"magic\":\"something_else\",\"clip\":{}}");
        Path broken = Files.writeString(dir.resolve("broken.json"), "not json");
        Path gltf = Files.writeString(dir.resolve("clip.gltf"), "{\"asset\":{\"version\":\"2.0\"}}");
        // Three rejections: a different magic, text that is not JSON, and valid JSON with no
        // container (a glTF asset).
        assertNull(InspectorAnimationFileIo.tryLoadAssimpClip(other));
        assertNull(InspectorAnimationFileIo.tryLoadAssimpClip(broken));
        assertNull(InspectorAnimationFileIo.tryLoadAssimpClip(gltf));
    }
}
