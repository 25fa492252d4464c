/*
 * Parses a Shift_JIS text VPD pose file into immutable lists of bone poses and morph weights. read
 * checks the path and decodes the file, and normalizeLines strips '//' comments and surrounding
 * whitespace. A single index then walks the lines, and skipEmpty runs before each later line it
 * expects, so blank lines after the header are tolerated. The header line, a skipped parent
 * filename line and the bone count come first, then exactly that many bone blocks, then morph
 * blocks until the lines run out. Any missing or malformed line raises an IOException naming the
 * part that failed.
 */
package com.jaltevia.customs.fbxmoffler.mmd;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class VPDFile {
    public record BonePose(
            String boneName,
            Vector3f translate,
            Quaternionf quaternion) {
    }

    public record MorphPose(
            String morphName,
            float weight) {
    }

    private final Path path;
    private final List<BonePose> bones;
    private final List<MorphPose> morphs;

    private VPDFile(Path path, List<BonePose> bones, List<MorphPose> morphs) {
        this.path = path;
        this.bones = List.copyOf(bones);
        this.morphs = List.copyOf(morphs);
    }

    public Path path() {
        return path;
    }

    public List<BonePose> bones() {
        return bones;
    }

    public List<MorphPose> morphs() {
        return morphs;
    }

    public static VPDFile read(Path path) throws IOException {
        if (path == null) {
            throw new IOException("VPD path is null.");
        }

        // The extension test ignores case, so POSE.VPD passes.
        String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
        if (!name.endsWith(".vpd")) {
            throw new IOException("Not a VPD file: " + path.getFileName());
        }
        if (!Files.exists(path)) {
            throw new IOException("VPD file does not exist: " + path);
        }

        String raw = Files.readString(path, Charset.forName("Shift_JIS"));
        List<String> lines = normalizeLines(raw);
        // The header is compared before any blank lines are skipped, so it must be the very first
        // line after comment removal and trimming.
        if (lines.isEmpty() || !lines.get(0).equals("Vocaloid Pose Data file")) {
            throw new IOException("VPD header mismatch.");
        }

        int idx = 1;
        idx = skipEmpty(lines, idx);
        if (idx >= lines.size())
            throw new IOException("VPD parse error: parent filename.");
        // The line's content is not kept; exactly one non-empty line is consumed.
        idx++; // parent filename line

        idx = skipEmpty(lines, idx);
        if (idx >= lines.size())
            throw new IOException("VPD parse error: bone count.");
        // Example: a line '3;' yields 3 bones; a negative count makes the loop below run zero
        // times.
        int numBones = parseIntBeforeSemicolon(lines.get(idx));
        idx++;

        // Capacity is clamped between 0 and the number of lines left, so neither a negative nor a
        // huge count leads to a bad allocation.
        List<BonePose> bones = new ArrayList<>(Math.max(0, Math.min(numBones, lines.size() - idx)));
        for (int boneCount = 0; boneCount < numBones; boneCount++) {
            idx = skipEmpty(lines, idx);
            if (idx >= lines.size())
                throw new IOException("VPD parse error: missing bone block.");

            String head = lines.get(idx++);
            int brace = head.indexOf('{');
            if (brace < 0)
                throw new IOException("VPD parse error: malformed bone head.");
            // The name is whatever follows the first brace: 'Bone0{Head' gives 'Head'.
            String boneName = MMDFileString.sanitize(head.substring(brace + 1));

            idx = skipEmpty(lines, idx);
            if (idx >= lines.size())
                throw new IOException("VPD parse error: bone translation.");
            Vector3f translate = parseVec3(lines.get(idx++));
            idx = skipEmpty(lines, idx);
            if (idx >= lines.size())
                throw new IOException("VPD parse error: bone quaternion.");
            Quaternionf quaternion = parseQuat(lines.get(idx++));

            idx = skipEmpty(lines, idx);
            // The closing line only has to contain a brace somewhere; any other text on it is
            // ignored.
            if (idx >= lines.size() || !lines.get(idx).contains("}"))
                throw new IOException("VPD parse error: missing bone close.");
            idx++;

            bones.add(new BonePose(boneName, translate, quaternion));
        }

        List<MorphPose> morphs = new ArrayList<>();
        // Every remaining non-empty line must start a morph block, so stray text after the bones
        // fails instead of being skipped.
        for (idx = skipEmpty(lines, idx); idx < lines.size(); idx = skipEmpty(lines, idx)) {
            String head = lines.get(idx++);
            // The head is accepted if 'Morph' appears anywhere in it and the line also contains a
            // brace.
            if (!head.contains("Morph"))
                throw new IOException("VPD parse error: malformed morph head.");
            int brace = head.indexOf('{');
            if (brace < 0)
                throw new IOException("VPD parse error: malformed morph head.");
            String morphName = MMDFileString.sanitize(head.substring(brace + 1));

            idx = skipEmpty(lines, idx);
            if (idx >= lines.size())
                throw new IOException("VPD parse error: morph weight.");
            float weight = parseFloatBeforeSemicolon(lines.get(idx++));

            idx = skipEmpty(lines, idx);
            if (idx >= lines.size() || !lines.get(idx).contains("}"))
                throw new IOException("VPD parse error: missing morph close.");
            idx++;

            morphs.add(new MorphPose(morphName, weight));
        }

        return new VPDFile(path.toAbsolutePath().normalize(), bones, morphs);
    }

    private static List<String> normalizeLines(String text) {
        List<String> out = new ArrayList<>();
        // All line endings become LF first, so CRLF, CR and LF files split the same way.
        String[] lines = text.replace("\r\n", "\n").replace('\r', '\n').split("\n");
        for (String line : lines) {
            // Everything from the first '//' onward is dropped, even inside a name.
            int commentPos = line.indexOf("//");
            if (commentPos >= 0) {
                line = line.substring(0, commentPos);
            }
            out.add(line.trim());
        }
        return out;
    }

    private static int skipEmpty(List<String> lines, int idx) {
        while (idx < lines.size() && lines.get(idx).isEmpty()) {
            idx++;
        }
        return idx;
    }

    private static int parseIntBeforeSemicolon(String line) throws IOException {
        int semicolon = line.indexOf(';');
        // Text after the first semicolon is ignored; without a semicolon the whole line is parsed.
        String token = semicolon >= 0 ? line.substring(0, semicolon) : line;
        try {
            return Integer.parseInt(token.trim());
        } catch (Exception e) {
            throw new IOException("VPD parse error: integer value.");
        }
    }

    private static float parseFloatBeforeSemicolon(String line) throws IOException {
        int semicolon = line.indexOf(';');
        String token = semicolon >= 0 ? line.substring(0, semicolon) : line;
        try {
            return Float.parseFloat(token.trim());
        } catch (Exception e) {
            throw new IOException("VPD parse error: float value.");
        }
    }

    private static Vector3f parseVec3(String line) throws IOException {
        // All semicolons are removed and tokens beyond the third are ignored: '1.0,2.0,3.0;' gives
        // (1, 2, 3).
        line = line.replace(";", "");
        String[] tokens = line.split(",");
        if (tokens.length < 3) {
            throw new IOException("VPD parse error: vec3.");
        }
        try {
            return new Vector3f(
                    Float.parseFloat(tokens[0].trim()),
                    Float.parseFloat(tokens[1].trim()),
                    Float.parseFloat(tokens[2].trim()));
        } catch (Exception e) {
            throw new IOException("VPD parse error: vec3 values.");
        }
    }

    private static Quaternionf parseQuat(String line) throws IOException {
        line = line.replace(";", "");
        String[] tokens = line.split(",");
        if (tokens.length < 4) {
            throw new IOException("VPD parse error: quaternion.");
        }
        try {
            // Values map in x, y, z, w order onto the Quaternionf constructor.
            return new Quaternionf(
                    Float.parseFloat(tokens[0].trim()),
                    Float.parseFloat(tokens[1].trim()),
                    Float.parseFloat(tokens[2].trim()),
                    Float.parseFloat(tokens[3].trim()));
        } catch (Exception e) {
            throw new IOException("VPD parse error: quaternion values.");
        }
    }
}
