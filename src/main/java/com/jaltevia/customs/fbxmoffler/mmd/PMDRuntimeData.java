/*
 * Parses a PMD model file into only the data kept at runtime: vertex count, bones, IK chains and
 * morphs. read checks the path, loads the whole file, checks magic and version, then walks the
 * sections in file order, skipping vertex, face and material records by fixed sizes so later
 * sections line up. A private little-endian Reader does every read and throws IOException when
 * fewer bytes remain than a read needs, so a truncated file fails instead of yielding partial
 * data. The stored lists are unmodifiable, but the Bone, IK and Morph objects in them keep public
 * mutable fields.
 */
package com.jaltevia.customs.fbxmoffler.mmd;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joml.Vector3f;

public final class PMDRuntimeData {
    public static final class Bone {
        public String name = "";
        /**
         * read overwrites this with the raw unsigned 16-bit value, so it ranges 0 to 65535 and is
         * not checked against the bone count.
         */
        public int parent = 0xFFFF;
        public final Vector3f position = new Vector3f();
    }

    public static final class IK {
        public int ikNode = 0;
        public int ikTarget = 0;
        public int numIteration = 0;
        public float rotateLimit = 0.0f;
        /**
         * Bone indices read as u16; at most 255 entries, since the chain count is a single byte.
         */
        public final List<Integer> chains = new ArrayList<>();
    }

    public enum MorphType {
        BASE,
        EYEBROW,
        EYE,
        LIP,
        OTHER
    }

    public static final class MorphVertex {
        public int vertexIndex = 0;
        public final Vector3f position = new Vector3f();
    }

    public static final class Morph {
        public String name = "";
        public MorphType morphType = MorphType.OTHER;
        public final List<MorphVertex> vertices = new ArrayList<>();
    }

    private final Path path;
    private final int vertexCount;
    private final List<Bone> bones;
    private final List<IK> iks;
    private final List<Morph> morphs;

    private PMDRuntimeData(Path path, int vertexCount, List<Bone> bones, List<IK> iks, List<Morph> morphs) {
        this.path = path;
        this.vertexCount = vertexCount;
        // List.copyOf gives unmodifiable copies, so later changes to the builder lists in read do
        // not reach this object.
        this.bones = List.copyOf(bones);
        this.iks = List.copyOf(iks);
        this.morphs = List.copyOf(morphs);
    }

    public Path path() {
        return path;
    }

    public int vertexCount() {
        return vertexCount;
    }

    public List<Bone> bones() {
        return bones;
    }

    public List<IK> iks() {
        return iks;
    }

    public List<Morph> morphs() {
        return morphs;
    }

    public static PMDRuntimeData read(Path path) throws IOException {
        if (path == null) {
            throw new IOException("PMD runtime path is null.");
        }
        // Lowercasing with Locale.ROOT makes the extension check case-insensitive and independent
        // of the default locale, so "MODEL.PMD" passes.
        String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
        if (!name.endsWith(".pmd")) {
            throw new IOException("Not a PMD file: " + path.getFileName());
        }
        if (!Files.exists(path)) {
            throw new IOException("PMD file does not exist: " + path);
        }

        // The whole file is held in memory; the Reader's buffer position is the only parse cursor.
        Reader r = new Reader(Files.readAllBytes(path));
        String magic = r.readAscii(3);
        float version = r.readFloat();
        // Magic and version are both consumed before either is checked.
        if (!"Pmd".equals(magic)) {
            throw new IOException("Invalid PMD magic in runtime parser.");
        }
        if (Math.abs(version - 1.0f) > 1.0e-6f) {
            throw new IOException("Unsupported PMD version.");
        }

        // Decoded and discarded only to advance past the 276-byte name and comment fields.
        r.readFixedSjis(20); // name
        r.readFixedSjis(256); // comment

        int vertexCount = r.readUInt32();
        if (vertexCount < 0) {
            throw new IOException("Negative PMD vertex count.");
        }
        // Multiplying in long keeps large counts from overflowing int; 1000 vertices skip 38000
        // bytes, and require rejects a skip past the end.
        r.skip(vertexCount * 38L);

        int faceVertexCount = r.readUInt32();
        if (faceVertexCount < 0) {
            throw new IOException("Negative PMD face count.");
        }
        // Two bytes per face index.
        r.skip(faceVertexCount * 2L);

        int materialCount = r.readUInt32();
        if (materialCount < 0) {
            throw new IOException("Negative PMD material count.");
        }
        r.skip(materialCount * 70L);

        // The bone section count is 16-bit, unlike the 32-bit counts above.
        int boneCount = r.readU16();
        List<Bone> bones = new ArrayList<>(boneCount);
        for (int i = 0; i < boneCount; i++) {
            Bone bone = new Bone();
            bone.name = r.readFixedSjis(20);
            bone.parent = r.readU16();
            // Each bone record is 39 bytes: 20 name, 2 parent, 2 tail, 1 type, 2 ik, 12 position;
            // the unused fields are read only to advance.
            r.readU16(); // tail
            r.readU8(); // type
            r.readU16(); // ik
            bone.position.set(r.readFloat(), r.readFloat(), r.readFloat());
            bones.add(bone);
        }

        int ikCount = r.readU16();
        List<IK> iks = new ArrayList<>(ikCount);
        for (int i = 0; i < ikCount; i++) {
            IK ik = new IK();
            ik.ikNode = r.readU16();
            ik.ikTarget = r.readU16();
            // The chain count comes before iteration and limit, but the chain indices follow them,
            // so this read order must match the layout.
            int numChain = r.readU8();
            ik.numIteration = r.readU16();
            ik.rotateLimit = r.readFloat();
            for (int c = 0; c < numChain; c++) {
                ik.chains.add(r.readU16());
            }
            iks.add(ik);
        }

        int morphCount = r.readU16();
        List<Morph> morphs = new ArrayList<>(morphCount);
        for (int i = 0; i < morphCount; i++) {
            Morph morph = new Morph();
            morph.name = r.readFixedSjis(20);
            int morphVertexCount = r.readUInt32();
            int morphType = r.readU8();
            MorphType type;
            switch (morphType) {
                case 0 -> type = MorphType.BASE;
                case 1 -> type = MorphType.EYEBROW;
                case 2 -> type = MorphType.EYE;
                case 3 -> type = MorphType.LIP;
                case 4 -> type = MorphType.OTHER;
                // Type values above 4 map to OTHER, so an unknown type does not fail parsing.
                default -> type = MorphType.OTHER;
            }
            morph.morphType = type;
            for (int mv = 0; mv < morphVertexCount; mv++) {
                MorphVertex vertex = new MorphVertex();
                // Read as signed 32-bit and not checked against vertexCount.
                vertex.vertexIndex = r.readInt();
                vertex.position.set(r.readFloat(), r.readFloat(), r.readFloat());
                morph.vertices.add(vertex);
            }
            morphs.add(morph);
        }

        // The stored path is absolute and normalized, whatever form the caller passed.
        return new PMDRuntimeData(path.toAbsolutePath().normalize(), vertexCount, bones, iks, morphs);
    }

    private static final class Reader {
        private final ByteBuffer bb;

        Reader(byte[] raw) {
            this.bb = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
        }

        /**
         * Rejects negative counts and any read past the end; with 10 bytes left, require(12)
         * throws.
         */
        void require(long byteCount, String what) throws IOException {
            if (byteCount < 0 || bb.remaining() < byteCount) {
                throw new IOException("Unexpected EOF while reading PMD runtime " + what + ".");
            }
        }

        void skip(long byteCount) throws IOException {
            require(byteCount, "skip");
            // The int cast is in range because require has ensured the new position does not
            // exceed the buffer limit.
            bb.position((int) (bb.position() + byteCount));
        }

        String readAscii(int bytes) throws IOException {
            byte[] data = readBytes(bytes);
            return MMDFileString.sanitize(new String(data, StandardCharsets.US_ASCII));
        }

        String readFixedSjis(int bytes) throws IOException {
            // The full fixed-width field is consumed whatever the decoded text holds, keeping the
            // cursor aligned.
            return MMDFileString.sanitize(SjisToUnicode.decode(readBytes(bytes)));
        }

        byte[] readBytes(int bytes) throws IOException {
            require(bytes, "bytes");
            byte[] out = new byte[bytes];
            bb.get(out);
            return out;
        }

        int readU8() throws IOException {
            require(1, "u8");
            return Byte.toUnsignedInt(bb.get());
        }

        int readU16() throws IOException {
            require(2, "u16");
            return Short.toUnsignedInt(bb.getShort());
        }

        int readUInt32() throws IOException {
            require(4, "u32");
            // Read unsigned; values above Integer.MAX_VALUE, such as 0x80000000, throw instead of
            // wrapping to a negative int.
            long v = Integer.toUnsignedLong(bb.getInt());
            if (v > Integer.MAX_VALUE) {
                throw new IOException("PMD runtime u32 overflow.");
            }
            return (int) v;
        }

        int readInt() throws IOException {
            require(4, "i32");
            return bb.getInt();
        }

        float readFloat() throws IOException {
            require(4, "f32");
            return bb.getFloat();
        }
    }
}
