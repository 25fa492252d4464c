/*
 * Saves and loads editor clips as pretty-printed JSON in a container marked with a fixed magic
 * string, and writes VMD binary motion files. Loading returns null on any problem instead of
 * throwing. The VMD writer builds the whole file in memory and writes it in one call. The file
 * starts with a fixed-width Shift_JIS header and model name. Six sections follow (motions, morphs,
 * cameras, lights, shadows, IK), each led by a little-endian int32 count taken from the list size.
 * Non-finite floats become 0, single-byte fields are clamped to 0..255, and strings are truncated
 * or zero-padded to fixed byte widths.
 */
package com.jaltevia.customs.inspector3d.timeline;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jaltevia.customs.fbxmoffler.mmd.VMDAnimation;
import com.jaltevia.customs.fbxmoffler.mmd.VMDFile;
import com.jaltevia.customs.inspector3d.persistence.EditableClipDto;
import com.jaltevia.customs.inspector3d.persistence.InspectorStateMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class InspectorAnimationFileIo {
    private static final Gson GSON =
            new GsonBuilder().setPrettyPrinting().create();

    private static final Charset SHIFT_JIS = Charset.forName("Shift_JIS");
    private static final String ASSIMP_MAGIC = "lumina_inspector_assimp_anim";

    private InspectorAnimationFileIo() {}

    /**
     * Null arguments throw IOException before anything is written. The clip goes through
     * InspectorStateMapper into the DTO, and parent directories are created so a new folder path
     * works.
     */
    public static void saveAssimpClip(Path path, EditableClip clip, String modelExtension) throws IOException {
        if (path == null) throw new IOException("Animation path is null.");
        if (clip == null) throw new IOException("Editable clip is null.");

        AssimpAnimFileDto dto = new AssimpAnimFileDto();
        dto.magic = ASSIMP_MAGIC;
        dto.schemaVersion = 1;
        dto.modelExtension = normalizeExtension(modelExtension);
        dto.clip = InspectorStateMapper.toDto(clip);

        if (path.getParent() != null) {
            Files.createDirectories(path.getParent());
        }
        // Files.writeString encodes in UTF-8 and replaces any existing file.
        Files.writeString(path, GSON.toJson(dto));
    }

    public static EditableClip tryLoadAssimpClip(Path path) {
        // A missing file, a null or mismatched magic, malformed JSON, or a mapper exception all
        // end in null.
        if (path == null || !Files.exists(path)) return null;
        try {
            String raw = Files.readString(path);
            AssimpAnimFileDto dto = GSON.fromJson(raw, AssimpAnimFileDto.class);
            if (dto == null || dto.magic == null) return null;
            // The magic is trimmed and compared ignoring case.
            if (!ASSIMP_MAGIC.equalsIgnoreCase(dto.magic.trim())) return null;
            return InspectorStateMapper.toEditableClip(dto.clip);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Throws when the animation or its compiled file is absent, then delegates to writeVmd.
     */
    public static void saveVmd(Path path, VMDAnimation animation) throws IOException {
        if (path == null) throw new IOException("Animation path is null.");
        if (animation == null || animation.file() == null) {
            throw new IOException("VMD animation is not compiled.");
        }
        writeVmd(path, animation.file());
    }

    public static void writeVmd(Path path, VMDFile file) throws IOException {
        if (path == null) throw new IOException("Animation path is null.");
        if (file == null) throw new IOException("VMD file is null.");

        if (path.getParent() != null) {
            Files.createDirectories(path.getParent());
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream(64 * 1024);
        // A file without a header gets a built-in header and model name.
        VMDFile.Header header = file.header() == null
                ? new VMDFile.Header("Vocaloid Motion Data 0002", "LuminaInspector")
                : file.header();

        // The header is 30 bytes wide and the model name 20.
        writeFixedSjis(out, header.header(), 30);
        writeFixedSjis(out, header.modelName(), 20);

        List<VMDFile.Motion> motions = safeList(file.motions());
        writeI32LE(out, motions.size());
        for (VMDFile.Motion motion : motions) {
            if (motion == null) continue;
            // Each motion record has a 15-byte bone name and a frame clamped to at least 0. A
            // missing translation writes zeros and a missing quaternion writes the identity (0, 0,
            // 0, 1).
            writeFixedSjis(out, motion.boneName(), 15);
            writeI32LE(out, Math.max(0, motion.frame()));
            writeF32LE(out, safeFloat(motion.translate() == null ? 0f : motion.translate().x));
            writeF32LE(out, safeFloat(motion.translate() == null ? 0f : motion.translate().y));
            writeF32LE(out, safeFloat(motion.translate() == null ? 0f : motion.translate().z));
            writeF32LE(out, safeFloat(motion.quaternion() == null ? 0f : motion.quaternion().x));
            writeF32LE(out, safeFloat(motion.quaternion() == null ? 0f : motion.quaternion().y));
            writeF32LE(out, safeFloat(motion.quaternion() == null ? 0f : motion.quaternion().z));
            writeF32LE(out, safeFloat(motion.quaternion() == null ? 1f : motion.quaternion().w));

            int[] interp = motion.interpolation();
            // Exactly 64 interpolation bytes are written; a missing or short array is padded with
            // 20, and each byte is clamped to 0..255.
            for (int i = 0; i < 64; i++) {
                int value = interp == null || i >= interp.length ? 20 : interp[i];
                out.write(Math.max(0, Math.min(255, value)));
            }
        }

        List<VMDFile.Morph> morphs = safeList(file.morphs());
        writeI32LE(out, morphs.size());
        for (VMDFile.Morph morph : morphs) {
            if (morph == null) continue;
            writeFixedSjis(out, morph.blendShapeName(), 15);
            writeI32LE(out, Math.max(0, morph.frame()));
            writeF32LE(out, safeFloat(morph.weight()));
        }

        List<VMDFile.CameraMotion> cameras = safeList(file.cameras());
        writeI32LE(out, cameras.size());
        for (VMDFile.CameraMotion camera : cameras) {
            if (camera == null) continue;
            writeI32LE(out, Math.max(0, camera.frame()));
            writeF32LE(out, safeFloat(camera.distance()));
            writeF32LE(out, safeFloat(camera.interest() == null ? 0f : camera.interest().x));
            writeF32LE(out, safeFloat(camera.interest() == null ? 0f : camera.interest().y));
            writeF32LE(out, safeFloat(camera.interest() == null ? 0f : camera.interest().z));
            writeF32LE(out, safeFloat(camera.rotate() == null ? 0f : camera.rotate().x));
            writeF32LE(out, safeFloat(camera.rotate() == null ? 0f : camera.rotate().y));
            writeF32LE(out, safeFloat(camera.rotate() == null ? 0f : camera.rotate().z));

            int[] interp = camera.interpolation();
            // Camera records carry 24 interpolation bytes, padded and clamped the same way as
            // motion records.
            for (int i = 0; i < 24; i++) {
                int value = interp == null || i >= interp.length ? 20 : interp[i];
                out.write(Math.max(0, Math.min(255, value)));
            }
            // The view angle is written as a raw int, unlike the clamped byte fields around it.
            writeI32LE(out, camera.viewAngleDegrees());
            out.write(Math.max(0, Math.min(255, camera.isPerspective())));
        }

        List<VMDFile.Light> lights = safeList(file.lights());
        writeI32LE(out, lights.size());
        for (VMDFile.Light light : lights) {
            if (light == null) continue;
            writeI32LE(out, Math.max(0, light.frame()));
            writeF32LE(out, safeFloat(light.color() == null ? 0f : light.color().x));
            writeF32LE(out, safeFloat(light.color() == null ? 0f : light.color().y));
            writeF32LE(out, safeFloat(light.color() == null ? 0f : light.color().z));
            writeF32LE(out, safeFloat(light.position() == null ? 0f : light.position().x));
            writeF32LE(out, safeFloat(light.position() == null ? 0f : light.position().y));
            writeF32LE(out, safeFloat(light.position() == null ? 0f : light.position().z));
        }

        List<VMDFile.Shadow> shadows = safeList(file.shadows());
        writeI32LE(out, shadows.size());
        for (VMDFile.Shadow shadow : shadows) {
            if (shadow == null) continue;
            writeI32LE(out, Math.max(0, shadow.frame()));
            out.write(Math.max(0, Math.min(255, shadow.shadowType())));
            writeF32LE(out, safeFloat(shadow.distance()));
        }

        List<VMDFile.IkKey> iks = safeList(file.iks());
        writeI32LE(out, iks.size());
        for (VMDFile.IkKey ik : iks) {
            if (ik == null) continue;
            writeI32LE(out, Math.max(0, ik.frame()));
            // Each IK key has a show byte and its own count of IK entries. Each entry is a 20-byte
            // name plus one enable byte of 1 or 0.
            out.write(Math.max(0, Math.min(255, ik.show())));
            List<VMDFile.IkInfo> infos = safeList(ik.infos());
            writeI32LE(out, infos.size());
            for (VMDFile.IkInfo info : infos) {
                if (info == null) continue;
                writeFixedSjis(out, info.name(), 20);
                out.write(info.enable() ? 1 : 0);
            }
        }

        // The buffered bytes replace any existing file in one write.
        Files.write(path, out.toByteArray());
    }

    /**
     * "ABC" at width 15 becomes 3 encoded bytes plus 12 zeros. Encodings longer than the width are
     * cut at that byte count, and null or blank values write all zeros.
     */
    private static void writeFixedSjis(ByteArrayOutputStream out, String value, int fixedLen) {
        byte[] dst = new byte[Math.max(0, fixedLen)];
        if (fixedLen <= 0 || value == null || value.isBlank()) {
            out.writeBytes(dst);
            return;
        }
        byte[] encoded = value.getBytes(SHIFT_JIS);
        int n = Math.min(encoded.length, fixedLen);
        System.arraycopy(encoded, 0, dst, 0, n);
        out.writeBytes(dst);
    }

    /**
     * Low byte first: 0x01020304 is written as 04 03 02 01.
     */
    private static void writeI32LE(ByteArrayOutputStream out, int value) {
        out.write(value & 0xFF);
        out.write((value >>> 8) & 0xFF);
        out.write((value >>> 16) & 0xFF);
        out.write((value >>> 24) & 0xFF);
    }

    /**
     * Writes the raw IEEE-754 bits; callers pass values through safeFloat first so NaN and
     * infinity never reach the file.
     */
    private static void writeF32LE(ByteArrayOutputStream out, float value) {
        int bits = Float.floatToIntBits(value);
        writeI32LE(out, bits);
    }

    private static float safeFloat(float value) {
        return Float.isFinite(value) ? value : 0f;
    }

    private static <T> List<T> safeList(List<T> in) {
        return in == null ? Collections.emptyList() : in;
    }

    /**
     * Trims, lower-cases and adds a leading dot: " FBX" becomes ".fbx" and "glb" becomes ".glb";
     * null or blank falls back to ".fbx".
     */
    private static String normalizeExtension(String ext) {
        if (ext == null || ext.isBlank()) {
            return ".fbx";
        }
        String cleaned = ext.trim().toLowerCase(Locale.ROOT);
        if (!cleaned.startsWith(".")) {
            return "." + cleaned;
        }
        return cleaned;
    }

    /**
     * Gson builds this through its no-arg constructor, so fields absent from the JSON keep these
     * initial values; the magic has none, so a file without it is not taken as this container.
     */
    private static final class AssimpAnimFileDto {
        String magic;
        int schemaVersion = 1;
        String modelExtension = ".fbx";
        EditableClipDto clip = new EditableClipDto();
    }
}
