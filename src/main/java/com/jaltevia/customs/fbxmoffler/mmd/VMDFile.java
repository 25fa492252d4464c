/*
 * Parses a binary VMD motion file into immutable lists of bone, morph, camera, light, shadow and
 * IK keyframes. read checks the path, loads all bytes and walks them once through a little-endian
 * Reader. It calls the section readers in a fixed order, because each one starts where the
 * previous one stopped. The header and bone section are required; a later section is read only if
 * bytes remain, and otherwise it becomes an empty list. Every section starts with a count, and a
 * shortfall of bytes inside a section raises an IOException instead of returning a partial result.
 */
package com.jaltevia.customs.fbxmoffler.mmd;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class VMDFile {
    public record Header(
            String header,
            String modelName) {
    }

    /**
     * interpolation holds the 64 raw unsigned bytes of the record, unconverted.
     */
    public record Motion(
            String boneName,
            int frame,
            Vector3f translate,
            Quaternionf quaternion,
            int[] interpolation) {
    }

    public record Morph(
            String blendShapeName,
            int frame,
            float weight) {
    }

    /**
     * interpolation holds 24 raw bytes, which VMDCameraAnimation splits into six curves of four
     * bytes; viewAngleDegrees and isPerspective are stored as read.
     */
    public record CameraMotion(
            int frame,
            float distance,
            Vector3f interest,
            Vector3f rotate,
            int[] interpolation,
            int viewAngleDegrees,
            int isPerspective) {
    }

    public record Light(
            int frame,
            Vector3f color,
            Vector3f position) {
    }

    public record Shadow(
            int frame,
            int shadowType,
            float distance) {
    }

    public record IkInfo(
            String name,
            boolean enable) {
    }

    public record IkKey(
            int frame,
            int show,
            List<IkInfo> infos) {
    }

    private final Path path;
    private final Header header;
    private final List<Motion> motions;
    private final List<Morph> morphs;
    private final List<CameraMotion> cameras;
    private final List<Light> lights;
    private final List<Shadow> shadows;
    private final List<IkKey> iks;

    private VMDFile(
            Path path,
            Header header,
            List<Motion> motions,
            List<Morph> morphs,
            List<CameraMotion> cameras,
            List<Light> lights,
            List<Shadow> shadows,
            List<IkKey> iks) {
        this.path = path;
        this.header = header;
        // List.copyOf yields unmodifiable lists, but the records inside them, with their arrays
        // and vectors, are shared, not copied.
        this.motions = List.copyOf(motions);
        this.morphs = List.copyOf(morphs);
        this.cameras = List.copyOf(cameras);
        this.lights = List.copyOf(lights);
        this.shadows = List.copyOf(shadows);
        this.iks = List.copyOf(iks);
    }

    public Path path() {
        return path;
    }

    public Header header() {
        return header;
    }

    public List<Motion> motions() {
        return motions;
    }

    public List<Morph> morphs() {
        return morphs;
    }

    public List<CameraMotion> cameras() {
        return cameras;
    }

    public List<Light> lights() {
        return lights;
    }

    public List<Shadow> shadows() {
        return shadows;
    }

    public List<IkKey> iks() {
        return iks;
    }

    public static VMDFile read(Path path) throws IOException {
        if (path == null) {
            throw new IOException("VMD path is null.");
        }

        // The extension check ignores case, so MOTION.VMD is accepted; it runs before the
        // existence check.
        String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
        if (!name.endsWith(".vmd")) {
            throw new IOException("Not a VMD file: " + path.getFileName());
        }
        if (!Files.exists(path)) {
            throw new IOException("VMD file does not exist: " + path);
        }

        final byte[] raw = Files.readAllBytes(path);
        // 50 bytes is exactly the 30-byte header plus the 20-byte model name that readHeader
        // consumes.
        if (raw.length < 50) {
            throw new IOException("VMD file too small: " + path.getFileName());
        }

        Reader r = new Reader(raw);
        Header header = readHeader(r);
        List<Motion> motions = readMotions(r);
        // A file that ends right after the bone section is valid and yields empty lists for every
        // later section; a section that starts but is cut short still fails.
        List<Morph> morphs = r.remaining() > 0 ? readMorphs(r) : List.of();
        List<CameraMotion> cameras = r.remaining() > 0 ? readCameras(r) : List.of();
        List<Light> lights = r.remaining() > 0 ? readLights(r) : List.of();
        List<Shadow> shadows = r.remaining() > 0 ? readShadows(r) : List.of();
        List<IkKey> iks = r.remaining() > 0 ? readIks(r) : List.of();

        // The stored path is absolute and normalized, so it can differ from the path the caller
        // passed.
        return new VMDFile(path.toAbsolutePath().normalize(), header, motions, morphs, cameras, lights, shadows, iks);
    }

    private static Header readHeader(Reader r) throws IOException {
        String header = MMDFileString.sanitize(SjisToUnicode.decode(r.readBytes(30)));
        String modelName = MMDFileString.sanitize(SjisToUnicode.decode(r.readBytes(20)));

        // Only these two signatures are accepted, compared after the 30 bytes are decoded and
        // sanitized.
        if (!"Vocaloid Motion Data 0002".equals(header) && !"Vocaloid Motion Data".equals(header)) {
            throw new IOException("VMD header mismatch.");
        }

        return new Header(header, modelName);
    }

    private static List<Motion> readMotions(Reader r) throws IOException {
        int count = r.readUInt32();
        // Capacity is capped by the bytes left, so a large count cannot preallocate a huge list;
        // the loop then fails with an EOF error once the data runs out.
        List<Motion> out = new ArrayList<>(Math.min(count, r.remaining()));
        for (int i = 0; i < count; i++) {
            // Each bone record takes 111 bytes: 15 name, 4 frame, 12 translation, 16 quaternion
            // and 64 interpolation.
            String boneName = MMDFileString.sanitize(SjisToUnicode.decode(r.readBytes(15)));
            int frame = r.readUInt32();
            Vector3f translate = new Vector3f(r.readFloat(), r.readFloat(), r.readFloat());
            // Components are read in x, y, z, w order, matching the Quaternionf constructor.
            Quaternionf quaternion = new Quaternionf(r.readFloat(), r.readFloat(), r.readFloat(), r.readFloat());
            int[] interp = new int[64];
            for (int j = 0; j < 64; j++) {
                interp[j] = r.readU8();
            }
            out.add(new Motion(boneName, frame, translate, quaternion, interp));
        }
        return out;
    }

    private static List<Morph> readMorphs(Reader r) throws IOException {
        int count = r.readUInt32();
        List<Morph> out = new ArrayList<>(Math.min(count, r.remaining()));
        for (int i = 0; i < count; i++) {
            // Each morph record is 23 bytes: 15 name, 4 frame, 4 weight.
            String name = MMDFileString.sanitize(SjisToUnicode.decode(r.readBytes(15)));
            int frame = r.readUInt32();
            float weight = r.readFloat();
            out.add(new Morph(name, frame, weight));
        }
        return out;
    }

    private static List<CameraMotion> readCameras(Reader r) throws IOException {
        int count = r.readUInt32();
        List<CameraMotion> out = new ArrayList<>(Math.min(count, r.remaining()));
        for (int i = 0; i < count; i++) {
            // Each camera record is 61 bytes: 4 frame, 4 distance, 12 interest, 12 rotation, 24
            // interpolation, 4 view angle and 1 perspective byte.
            int frame = r.readUInt32();
            float distance = r.readFloat();
            Vector3f interest = new Vector3f(r.readFloat(), r.readFloat(), r.readFloat());
            Vector3f rotate = new Vector3f(r.readFloat(), r.readFloat(), r.readFloat());
            int[] interp = new int[24];
            for (int j = 0; j < 24; j++) {
                interp[j] = r.readU8();
            }
            int viewAngle = r.readUInt32();
            int perspective = r.readU8();
            out.add(new CameraMotion(frame, distance, interest, rotate, interp, viewAngle, perspective));
        }
        return out;
    }

    private static List<Light> readLights(Reader r) throws IOException {
        int count = r.readUInt32();
        List<Light> out = new ArrayList<>(Math.min(count, r.remaining()));
        for (int i = 0; i < count; i++) {
            // Each light record is 28 bytes: a frame plus two three-float vectors.
            int frame = r.readUInt32();
            Vector3f color = new Vector3f(r.readFloat(), r.readFloat(), r.readFloat());
            Vector3f position = new Vector3f(r.readFloat(), r.readFloat(), r.readFloat());
            out.add(new Light(frame, color, position));
        }
        return out;
    }

    private static List<Shadow> readShadows(Reader r) throws IOException {
        int count = r.readUInt32();
        List<Shadow> out = new ArrayList<>(Math.min(count, r.remaining()));
        for (int i = 0; i < count; i++) {
            // Each shadow record is 9 bytes, with the one-byte type read before the float
            // distance.
            int frame = r.readUInt32();
            int shadowType = r.readU8();
            float distance = r.readFloat();
            out.add(new Shadow(frame, shadowType, distance));
        }
        return out;
    }

    private static List<IkKey> readIks(Reader r) throws IOException {
        int count = r.readUInt32();
        List<IkKey> out = new ArrayList<>(Math.min(count, r.remaining()));
        for (int i = 0; i < count; i++) {
            // IK keys vary in size: 9 bytes of frame, show flag and inner count, then 21 bytes per
            // entry (20 name, 1 flag).
            int frame = r.readUInt32();
            int show = r.readU8();
            int infoCount = r.readUInt32();
            List<IkInfo> infos = new ArrayList<>(Math.min(infoCount, r.remaining()));
            for (int j = 0; j < infoCount; j++) {
                String name = MMDFileString.sanitize(SjisToUnicode.decode(r.readBytes(20)));
                // Any nonzero byte counts as enabled.
                boolean enable = r.readU8() != 0;
                infos.add(new IkInfo(name, enable));
            }
            out.add(new IkKey(frame, show, infos));
        }
        return out;
    }

    /**
     * Cursor over the whole file buffer; each read checks the remaining length first, so
     * truncation surfaces as an IOException rather than a buffer underflow.
     */
    private static final class Reader {
        private final ByteBuffer bb;

        Reader(byte[] raw) {
            this.bb = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
        }

        int remaining() {
            return bb.remaining();
        }

        void require(int byteCount, String what) throws IOException {
            // A negative count is rejected too, which keeps readBytes from trying to allocate a
            // negative-sized array.
            if (byteCount < 0 || bb.remaining() < byteCount) {
                throw new IOException("Unexpected EOF while reading VMD " + what + ".");
            }
        }

        byte[] readBytes(int byteCount) throws IOException {
            require(byteCount, "bytes");
            byte[] out = new byte[byteCount];
            bb.get(out);
            return out;
        }

        int readU8() throws IOException {
            require(1, "u8");
            return Byte.toUnsignedInt(bb.get());
        }

        int readUInt32() throws IOException {
            require(4, "u32");
            long value = Integer.toUnsignedLong(bb.getInt());
            // Counts and frames are returned as int, so unsigned values above Integer.MAX_VALUE,
            // such as a stored 4294967295, are rejected instead of turning negative.
            if (value > Integer.MAX_VALUE) {
                throw new IOException("VMD value too large.");
            }
            return (int) value;
        }

        float readFloat() throws IOException {
            require(4, "f32");
            return bb.getFloat();
        }
    }
}
