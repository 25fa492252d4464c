/*
 * Parses a PMX model file into an in-memory model holding its header, info texts, vertices, face
 * indices, texture paths, materials and bones. read loads the whole file and walks it with one
 * little-endian Reader cursor. Sections are read strictly in file order because each record's
 * length depends on earlier values, above all the text encoding and the per-kind index sizes from
 * the header. After the materials are read, the texture references are logged. Reading ends after
 * the bone section, and any bytes after it are left unread.
 */
package com.jaltevia.customs.fbxmoffler.mmd;

import com.jaltevia.customs.fbxmoffler.FBXMoffler;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class PMXFile {
    /**
     * The code read for each vertex selects which bone-index, weight and SDEF fields follow in
     * that vertex record.
     */
    public enum WeightType {
        BDEF1(0),
        BDEF2(1),
        BDEF4(2),
        SDEF(3),
        QDEF(4);

        private final int code;

        WeightType(int code) {
            this.code = code;
        }

        /**
         * Does a linear scan over the five constants. An unknown code throws, which stops the
         * parse, because the rest of that vertex record has no known length.
         */
        public static WeightType fromCode(int code) throws IOException {
            for (WeightType t : values()) {
                if (t.code == code) {
                    return t;
                }
            }
            throw new IOException("Unsupported PMX vertex weight type: " + code);
        }
    }

    /**
     * Raw header values as read. The six index sizes are 1, 2 or 4 once read has validated them.
     * An encode value of 0 selects UTF-16LE text and 1 selects UTF-8. dataSize is the length of
     * the globals block, of which only the first eight bytes are interpreted.
     */
    public static final class Header {
        public final String magic;
        public final float version;
        public final int dataSize;
        public final int encode;
        public final int addUvNum;
        public final int vertexIndexSize;
        public final int textureIndexSize;
        public final int materialIndexSize;
        public final int boneIndexSize;
        public final int morphIndexSize;
        public final int rigidBodyIndexSize;

        private Header(String magic, float version, int dataSize, int encode, int addUvNum, int vertexIndexSize,
                       int textureIndexSize, int materialIndexSize, int boneIndexSize, int morphIndexSize,
                       int rigidBodyIndexSize) {
            this.magic = magic;
            this.version = version;
            this.dataSize = dataSize;
            this.encode = encode;
            this.addUvNum = addUvNum;
            this.vertexIndexSize = vertexIndexSize;
            this.textureIndexSize = textureIndexSize;
            this.materialIndexSize = materialIndexSize;
            this.boneIndexSize = boneIndexSize;
            this.morphIndexSize = morphIndexSize;
            this.rigidBodyIndexSize = rigidBodyIndexSize;
        }
    }

    /**
     * Holds the four header texts in file order, each passed through readText and so sanitized by
     * MMDFileString.
     */
    public static final class Info {
        public final String modelName;
        public final String englishModelName;
        public final String comment;
        public final String englishComment;

        private Info(String modelName, String englishModelName, String comment, String englishComment) {
            this.modelName = modelName;
            this.englishModelName = englishModelName;
            this.comment = comment;
            this.englishComment = englishComment;
        }
    }

    /**
     * boneIndices and boneWeights always have four slots; slots the weight type does not use stay
     * -1 and 0. The SDEF fields stay zero unless weightType is SDEF. Additional UVs are skipped
     * and so are not held here.
     */
    public static final class Vertex {
        public final float px;
        public final float py;
        public final float pz;
        public final float nx;
        public final float ny;
        public final float nz;
        public final float u;
        public final float v;
        public final WeightType weightType;
        public final int[] boneIndices;
        public final float[] boneWeights;
        public final float sdefCx;
        public final float sdefCy;
        public final float sdefCz;
        public final float sdefR0x;
        public final float sdefR0y;
        public final float sdefR0z;
        public final float sdefR1x;
        public final float sdefR1y;
        public final float sdefR1z;
        public final float edgeMag;

        private Vertex(float px, float py, float pz,
                       float nx, float ny, float nz,
                       float u, float v,
                       WeightType weightType,
                       int[] boneIndices, float[] boneWeights,
                       float sdefCx, float sdefCy, float sdefCz,
                       float sdefR0x, float sdefR0y, float sdefR0z,
                       float sdefR1x, float sdefR1y, float sdefR1z,
                       float edgeMag) {
            this.px = px;
            this.py = py;
            this.pz = pz;
            this.nx = nx;
            this.ny = ny;
            this.nz = nz;
            this.u = u;
            this.v = v;
            this.weightType = weightType;
            this.boneIndices = boneIndices;
            this.boneWeights = boneWeights;
            this.sdefCx = sdefCx;
            this.sdefCy = sdefCy;
            this.sdefCz = sdefCz;
            this.sdefR0x = sdefR0x;
            this.sdefR0y = sdefR0y;
            this.sdefR0z = sdefR0z;
            this.sdefR1x = sdefR1x;
            this.sdefR1y = sdefR1y;
            this.sdefR1z = sdefR1z;
            this.edgeMag = edgeMag;
        }
    }

    /**
     * Index fields use -1 for none when a 1- or 2-byte all-ones index was read. How
     * toonTextureIndex is read depends on toonMode. faceVertexCount is stored as read and is not
     * checked against the face index array.
     */
    public static final class Material {
        public final String name;
        public final String englishName;
        public final float diffuseR;
        public final float diffuseG;
        public final float diffuseB;
        public final float diffuseAlpha;
        public final float specularR;
        public final float specularG;
        public final float specularB;
        public final float reflection;
        public final float ambientR;
        public final float ambientG;
        public final float ambientB;
        public final int drawMode;
        public final float edgeColorR;
        public final float edgeColorG;
        public final float edgeColorB;
        public final float edgeColorA;
        public final float edgeSize;
        public final int textureIndex;
        public final int sphereTextureIndex;
        public final int sphereMode;
        public final int toonMode;
        public final int toonTextureIndex;
        public final String memo;
        public final int faceVertexCount;

        private Material(String name, String englishName, float diffuseR, float diffuseG, float diffuseB,
                         float diffuseAlpha, float specularR, float specularG, float specularB,
                         float reflection, float ambientR, float ambientG, float ambientB,
                         int drawMode, float edgeColorR, float edgeColorG, float edgeColorB, float edgeColorA,
                         float edgeSize, int textureIndex, int sphereTextureIndex, int sphereMode,
                         int toonMode, int toonTextureIndex, String memo, int faceVertexCount) {
            this.name = name;
            this.englishName = englishName;
            this.diffuseR = diffuseR;
            this.diffuseG = diffuseG;
            this.diffuseB = diffuseB;
            this.diffuseAlpha = diffuseAlpha;
            this.specularR = specularR;
            this.specularG = specularG;
            this.specularB = specularB;
            this.reflection = reflection;
            this.ambientR = ambientR;
            this.ambientG = ambientG;
            this.ambientB = ambientB;
            this.drawMode = drawMode;
            this.edgeColorR = edgeColorR;
            this.edgeColorG = edgeColorG;
            this.edgeColorB = edgeColorB;
            this.edgeColorA = edgeColorA;
            this.edgeSize = edgeSize;
            this.textureIndex = textureIndex;
            this.sphereTextureIndex = sphereTextureIndex;
            this.sphereMode = sphereMode;
            this.toonMode = toonMode;
            this.toonTextureIndex = toonTextureIndex;
            this.memo = memo;
            this.faceVertexCount = faceVertexCount;
        }
    }

    /**
     * appendBoneIndex is -1 and appendWeight is 0 unless flag bit 0x0100 or 0x0200 is set. Tail,
     * the blocks behind flags 0x0400, 0x0800 and 0x2000, and IK data are consumed but not kept.
     */
    public static final class Bone {
        public final String name;
        public final String englishName;
        public final float x;
        public final float y;
        public final float z;
        public final int parentBoneIndex;
        public final int deformDepth;
        public final int boneFlag;
        public final int appendBoneIndex;
        public final float appendWeight;

        private Bone(String name, String englishName, float x, float y, float z, int parentBoneIndex,
                     int deformDepth, int boneFlag,
                     int appendBoneIndex, float appendWeight) {
            this.name = name;
            this.englishName = englishName;
            this.x = x;
            this.y = y;
            this.z = z;
            this.parentBoneIndex = parentBoneIndex;
            this.deformDepth = deformDepth;
            this.boneFlag = boneFlag;
            this.appendBoneIndex = appendBoneIndex;
            this.appendWeight = appendWeight;
        }
    }

    /**
     * Set by read to the absolute, normalized form of the given path.
     */
    private final Path path;
    private final Header header;
    private final Info info;
    private final List<Vertex> vertices;
    private final int[] faceVertexIndices;
    private final List<String> textures;
    private final List<Material> materials;
    private final List<Bone> bones;

    /**
     * List.copyOf gives unmodifiable lists. The face index array is stored without a copy, so
     * faceVertexIndices returns the same array.
     */
    private PMXFile(Path path, Header header, Info info,
                    List<Vertex> vertices, int[] faceVertexIndices,
                    List<String> textures, List<Material> materials, List<Bone> bones) {
        this.path = path;
        this.header = header;
        this.info = info;
        this.vertices = List.copyOf(vertices);
        this.faceVertexIndices = faceVertexIndices;
        this.textures = List.copyOf(textures);
        this.materials = List.copyOf(materials);
        this.bones = List.copyOf(bones);
    }

    public Path path() {
        return path;
    }

    public Header header() {
        return header;
    }

    public Info info() {
        return info;
    }

    public List<Vertex> vertices() {
        return vertices;
    }

    public int[] faceVertexIndices() {
        return faceVertexIndices;
    }

    public List<String> textures() {
        return textures;
    }

    public List<Material> materials() {
        return materials;
    }

    public List<Bone> bones() {
        return bones;
    }

    /**
     * Any failure, whether bad input, truncation or an I/O error, surfaces as IOException, and no
     * partial model is returned.
     */
    public static PMXFile read(Path path) throws IOException {
        if (path == null) {
            throw new IOException("PMX path is null.");
        }

        // The extension check ignores case, so "Model.PMX" passes. The name is checked before the
        // file is touched.
        String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
        if (!name.endsWith(".pmx")) {
            throw new IOException("Not a PMX file: " + path.getFileName());
        }

        if (!Files.exists(path)) {
            throw new IOException("PMX file does not exist: " + path);
        }

        // Loads the whole file into memory. Files under 32 bytes are rejected before any field is
        // parsed.
        byte[] raw = Files.readAllBytes(path);
        if (raw.length < 32) {
            throw new IOException("PMX file too small: " + path.getFileName());
        }

        Reader r = new Reader(raw);

        // The magic is read before it is validated so that the Header can be built first; the
        // check comes after the globals block is read.
        String magic = r.readAscii(4);
        float version = r.readFloat();
        // dataSize is a single unsigned byte, from 0 to 255. Values below 8 are rejected because
        // eight globals are taken from the block. Any bytes beyond those eight are still consumed
        // here, which keeps the main cursor at the start of the info texts.
        int dataSize = r.readU8();
        if (dataSize < 8) {
            throw new IOException("Invalid PMX header data-size: " + dataSize);
        }

        byte[] dataBytes = r.readBytes(dataSize);
        // A separate buffer over the block means bytes past the first eight cannot shift the main
        // cursor.
        ByteBuffer hb = ByteBuffer.wrap(dataBytes).order(ByteOrder.LITTLE_ENDIAN);
        int encode = Byte.toUnsignedInt(hb.get());
        int addUvNum = Byte.toUnsignedInt(hb.get());
        int vertexIndexSize = Byte.toUnsignedInt(hb.get());
        int textureIndexSize = Byte.toUnsignedInt(hb.get());
        int materialIndexSize = Byte.toUnsignedInt(hb.get());
        int boneIndexSize = Byte.toUnsignedInt(hb.get());
        int morphIndexSize = Byte.toUnsignedInt(hb.get());
        int rigidBodyIndexSize = Byte.toUnsignedInt(hb.get());

        Header header = new Header(
                magic, version, dataSize, encode, addUvNum,
                vertexIndexSize, textureIndexSize, materialIndexSize, boneIndexSize, morphIndexSize, rigidBodyIndexSize
        );

        // startsWith accepts any four-byte magic beginning with "PMX", such as "PMX ".
        if (!magic.startsWith("PMX")) {
            throw new IOException("Invalid PMX magic: " + magic);
        }
        // Checked before any text is read, since readText relies on this value.
        if (encode != 0 && encode != 1) {
            throw new IOException("Unsupported PMX text encoding: " + encode);
        }

        // Every index size is validated up front, so a bad size fails here rather than partway
        // through a record.
        validateIndexSize("vertex", vertexIndexSize);
        validateIndexSize("texture", textureIndexSize);
        validateIndexSize("material", materialIndexSize);
        validateIndexSize("bone", boneIndexSize);
        validateIndexSize("morph", morphIndexSize);
        validateIndexSize("rigidbody", rigidBodyIndexSize);

        Info info = new Info(
                readText(r, encode),
                readText(r, encode),
                readText(r, encode),
                readText(r, encode)
        );

        // Every section count follows the same pattern: reject negative values, then bound the
        // count by the remaining bytes before allocating a list of that capacity.
        int vertexCount = r.readInt();
        if (vertexCount < 0) {
            throw new IOException("Negative PMX vertex count.");
        }
        // 38 is the smallest vertex record: 32 bytes of position, normal and UV floats, one
        // weight-type byte, at least one 1-byte bone index, and the 4-byte edge float. With 1000
        // bytes left, at most 26 vertices pass (1000 / 38 = 26).
        requireCountFits(r, vertexCount, 38, "vertex");

        List<Vertex> vertices = new ArrayList<>(vertexCount);
        for (int i = 0; i < vertexCount; i++) {
            float px = r.readFloat();
            float py = r.readFloat();
            float pz = r.readFloat();
            float nx = r.readFloat();
            float ny = r.readFloat();
            float nz = r.readFloat();
            float u = r.readFloat();
            float v = r.readFloat();

            // Additional UVs are four floats each and are not kept.
            for (int add = 0; add < addUvNum; add++) {
                // addUvNum is at most 255, so up to 4080 bytes are skipped per vertex.
                r.skip(16);
            }

            WeightType weightType = WeightType.fromCode(r.readU8());
            // Defaults cover the slots a weight type leaves unset.
            int[] boneIndices = new int[]{-1, -1, -1, -1};
            float[] boneWeights = new float[]{0f, 0f, 0f, 0f};
            float sdefCx = 0f;
            float sdefCy = 0f;
            float sdefCz = 0f;
            float sdefR0x = 0f;
            float sdefR0y = 0f;
            float sdefR0z = 0f;
            float sdefR1x = 0f;
            float sdefR1y = 0f;
            float sdefR1z = 0f;

            switch (weightType) {
                case BDEF1 -> {
                    boneIndices[0] = r.readSignedIndex(boneIndexSize);
                    boneWeights[0] = 1f;
                }
                case BDEF2 -> {
                    boneIndices[0] = r.readSignedIndex(boneIndexSize);
                    boneIndices[1] = r.readSignedIndex(boneIndexSize);
                    // The weight is clamped, and the second bone gets the complement. For example,
                    // 1.3 becomes 1 and 0, and NaN becomes 0 and 1.
                    boneWeights[0] = clamp01(r.readFloat());
                    boneWeights[1] = 1f - boneWeights[0];
                }
                case BDEF4 -> {
                    boneIndices[0] = r.readSignedIndex(boneIndexSize);
                    boneIndices[1] = r.readSignedIndex(boneIndexSize);
                    boneIndices[2] = r.readSignedIndex(boneIndexSize);
                    boneIndices[3] = r.readSignedIndex(boneIndexSize);
                    // BDEF4 weights are kept as read, without clamping or normalizing.
                    boneWeights[0] = r.readFloat();
                    boneWeights[1] = r.readFloat();
                    boneWeights[2] = r.readFloat();
                    boneWeights[3] = r.readFloat();
                }
                case SDEF -> {
                    boneIndices[0] = r.readSignedIndex(boneIndexSize);
                    boneIndices[1] = r.readSignedIndex(boneIndexSize);
                    boneWeights[0] = clamp01(r.readFloat());
                    boneWeights[1] = 1f - boneWeights[0];
                    // The three SDEF vectors follow the weight in C, R0, R1 order, as three floats
                    // each.
                    sdefCx = r.readFloat();
                    sdefCy = r.readFloat();
                    sdefCz = r.readFloat();
                    sdefR0x = r.readFloat();
                    sdefR0y = r.readFloat();
                    sdefR0z = r.readFloat();
                    sdefR1x = r.readFloat();
                    sdefR1y = r.readFloat();
                    sdefR1z = r.readFloat();
                }
                case QDEF -> {
                    // QDEF has the same layout as BDEF4, and its weights are also kept unclamped.
                    boneIndices[0] = r.readSignedIndex(boneIndexSize);
                    boneIndices[1] = r.readSignedIndex(boneIndexSize);
                    boneIndices[2] = r.readSignedIndex(boneIndexSize);
                    boneIndices[3] = r.readSignedIndex(boneIndexSize);
                    boneWeights[0] = r.readFloat();
                    boneWeights[1] = r.readFloat();
                    boneWeights[2] = r.readFloat();
                    boneWeights[3] = r.readFloat();
                }
            }

            // The edge float comes after the variable-length weight block, so it can only be read
            // once the weight type's fields have been consumed.
            float edgeMag = r.readFloat();
            vertices.add(new Vertex(
                    px, py, pz, nx, ny, nz, u, v,
                    weightType, boneIndices, boneWeights,
                    sdefCx, sdefCy, sdefCz,
                    sdefR0x, sdefR0y, sdefR0z,
                    sdefR1x, sdefR1y, sdefR1z,
                    edgeMag
            ));
        }

        int faceVertexCount = r.readInt();
        if (faceVertexCount < 0) {
            throw new IOException("Negative PMX face-vertex count.");
        }
        // Each face entry is exactly vertexIndexSize bytes, so this bound is exact. For example,
        // 300 bytes left with 2-byte indices allows at most 150 entries.
        requireCountFits(r, faceVertexCount, vertexIndexSize, "face-vertex");
        int[] faceVertexIndices = new int[faceVertexCount];
        for (int i = 0; i < faceVertexCount; i++) {
            // Read unsigned, so 1- and 2-byte all-ones values stay as 255 or 65535 and never
            // become -1.
            faceVertexIndices[i] = r.readUnsignedIndex(vertexIndexSize);
        }

        int textureCount = r.readInt();
        if (textureCount < 0) {
            throw new IOException("Negative PMX texture count.");
        }
        // 4 is the text length prefix, the least a texture entry can take.
        requireCountFits(r, textureCount, 4, "texture");
        List<String> textures = new ArrayList<>(textureCount);
        for (int i = 0; i < textureCount; i++) {
            textures.add(readText(r, encode));
        }

        int materialCount = r.readInt();
        if (materialCount < 0) {
            throw new IOException("Negative PMX material count.");
        }
        // 4 is only a lower bound on a material record; each later read still checks for EOF
        // through Reader.require.
        requireCountFits(r, materialCount, 4, "material");
        List<Material> materials = new ArrayList<>(materialCount);
        for (int i = 0; i < materialCount; i++) {
            String matName = readText(r, encode);
            String matEnglishName = readText(r, encode);

            float diffuseR = r.readFloat();
            float diffuseG = r.readFloat();
            float diffuseB = r.readFloat();
            float diffuseAlpha = r.readFloat();
            float specularR = r.readFloat();
            float specularG = r.readFloat();
            float specularB = r.readFloat();
            float reflection = r.readFloat();
            float ambientR = r.readFloat();
            float ambientG = r.readFloat();
            float ambientB = r.readFloat();
            // Stored as the raw byte value without further interpretation.
            int drawMode = r.readU8();
            float edgeColorR = r.readFloat();
            float edgeColorG = r.readFloat();
            float edgeColorB = r.readFloat();
            float edgeColorA = r.readFloat();
            float edgeSize = r.readFloat();
            // Texture references read through readSignedIndex, so a 1- or 2-byte all-ones value is
            // stored as -1.
            int textureIndex = r.readSignedIndex(textureIndexSize);
            int sphereTextureIndex = r.readSignedIndex(textureIndexSize);
            int sphereMode = r.readU8();
            int toonMode = r.readU8();

            // Mode 0 references a texture slot, mode 1 a shared built-in toon index.
            int toonTextureIndex;
            if (toonMode == 0) {
                toonTextureIndex = r.readSignedIndex(textureIndexSize);
            } else if (toonMode == 1) {
                // Mode 1 always uses a single byte, whatever textureIndexSize is.
                toonTextureIndex = r.readU8();
            } else {
                throw new IOException("Unsupported PMX toon mode: " + toonMode);
            }

            String memo = readText(r, encode);
            // Stored as read, even if negative.
            int matFaceVertexCount = r.readInt();

            materials.add(new Material(
                    matName, matEnglishName,
                    diffuseR, diffuseG, diffuseB, diffuseAlpha,
                    specularR, specularG, specularB,
                    reflection,
                    ambientR, ambientG, ambientB,
                    drawMode,
                    edgeColorR, edgeColorG, edgeColorB, edgeColorA,
                    edgeSize,
                    textureIndex, sphereTextureIndex, sphereMode,
                    toonMode, toonTextureIndex,
                    memo,
                    matFaceVertexCount
            ));
        }

        // Runs between the material and bone sections because it needs both texture and material
        // lists. It only logs and does not change the returned model.
        logDetectedTextures(path, textures, materials);

        int boneCount = r.readInt();
        if (boneCount < 0) {
            throw new IOException("Negative PMX bone count.");
        }
        requireCountFits(r, boneCount, 4, "bone");

        List<Bone> bones = new ArrayList<>(boneCount);
        for (int i = 0; i < boneCount; i++) {
            String boneName = readText(r, encode);
            String boneEnglishName = readText(r, encode);

            float x = r.readFloat();
            float y = r.readFloat();
            float z = r.readFloat();
            // A 1- or 2-byte all-ones value yields -1, and a 4-byte index is used as the signed
            // value read.
            int parentBoneIndex = r.readSignedIndex(boneIndexSize);
            int deformDepth = r.readInt();
            // The flags are a 16-bit unsigned value; the bit tests below decide which optional
            // fields follow in this bone record.
            int boneFlag = r.readU16();

            // Tail is either a position offset or a target bone index.
            if ((boneFlag & 0x0001) == 0) {
                // A position offset is three floats, 12 bytes. Otherwise a bone index of
                // boneIndexSize bytes is read and discarded.
                r.skip(12);
            } else {
                r.readSignedIndex(boneIndexSize);
            }

            int appendBoneIndex = -1;
            float appendWeight = 0f;
            // Either flag bit brings the same pair of fields, a bone index and a float weight.
            if ((boneFlag & 0x0100) != 0 || (boneFlag & 0x0200) != 0) {
                appendBoneIndex = r.readSignedIndex(boneIndexSize);
                appendWeight = r.readFloat();
            }

            // The optional blocks are consumed in this fixed order by byte count only, to keep the
            // cursor aligned with the next field.
            if ((boneFlag & 0x0400) != 0) {
                r.skip(12);
            }

            if ((boneFlag & 0x0800) != 0) {
                r.skip(24);
            }

            if ((boneFlag & 0x2000) != 0) {
                r.skip(4);
            }

            // IK data is read only to advance past it.
            if ((boneFlag & 0x0020) != 0) {
                // Reads and discards a target bone index, a 32-bit integer and a float.
                r.readSignedIndex(boneIndexSize);
                r.readInt();
                r.readFloat();

                // A negative count is rejected. A large count is not pre-bounded, but each link
                // read still fails with IOException once the data runs out.
                int linkCount = r.readInt();
                if (linkCount < 0) {
                    throw new IOException("Negative PMX IK link count.");
                }

                for (int lk = 0; lk < linkCount; lk++) {
                    r.readSignedIndex(boneIndexSize);
                    int enableLimit = r.readU8();
                    // A nonzero byte means 24 more bytes follow for this link, two three-float
                    // vectors.
                    if (enableLimit != 0) {
                        r.skip(24);
                    }
                }
            }

            bones.add(new Bone(
                    boneName, boneEnglishName,
                    x, y, z,
                    parentBoneIndex,
                    deformDepth,
                    boneFlag,
                    appendBoneIndex, appendWeight
            ));
        }

        // The stored path is absolute and normalized, so it may differ from the argument passed
        // in.
        return new PMXFile(path.toAbsolutePath().normalize(), header, info, vertices, faceVertexIndices, textures, materials, bones);
    }

    /**
     * Divides rather than multiplies, so a count near Integer.MAX_VALUE cannot overflow. With 100
     * bytes left and 4 bytes minimum, 25 passes and 26 throws. Passing only rules out counts that
     * cannot possibly fit.
     */
    private static void requireCountFits(Reader r, int count, int minElementBytes, String what) throws IOException {
        if (count > r.remaining() / minElementBytes) {
            throw new IOException("PMX " + what + " count exceeds remaining file data: " + count);
        }
    }

    /**
     * Non-finite input (NaN or infinity) becomes 0, and finite input is pinned to the range 0 to
     * 1. For example, -0.2 gives 0, 1.5 gives 1, and 0.4 stays 0.4.
     */
    private static float clamp01(float v) {
        if (!Float.isFinite(v)) {
            return 0f;
        }
        if (v < 0f) {
            return 0f;
        }
        if (v > 1f) {
            return 1f;
        }
        return v;
    }

    /**
     * The LinkedHashSet removes duplicates and keeps first-seen order. All non-blank texture
     * entries are added first, so index lookups mostly repeat them; the new entries are built-in
     * toon names. Toon index 0 maps to "toon01.bmp" and index 9 to "toon10.bmp", while indices
     * outside 0 to 9 add nothing.
     */
    private static void logDetectedTextures(Path path, List<String> textures, List<Material> materials) {
        Set<String> detected = new LinkedHashSet<>();

        for (String tex : textures) {
            if (tex != null && !tex.isBlank()) {
                detected.add(tex);
            }
        }

        for (Material mat : materials) {
            addTextureByIndex(detected, textures, mat.textureIndex);
            addTextureByIndex(detected, textures, mat.sphereTextureIndex);

            if (mat.toonMode == 0) {
                addTextureByIndex(detected, textures, mat.toonTextureIndex);
            } else if (mat.toonMode == 1 && mat.toonTextureIndex >= 0 && mat.toonTextureIndex < 10) {
                detected.add(String.format(Locale.ROOT, "toon%02d.bmp", mat.toonTextureIndex + 1));
            }
        }

        if (detected.isEmpty()) {
            FBXMoffler.LOGGER.info("[FBXMoffler] PMX texture scan '{}': no texture references found.", path.getFileName());
        } else {
            FBXMoffler.LOGGER.info(
                    "[FBXMoffler] PMX texture scan '{}': {} texture reference(s) -> {}",
                    path.getFileName(), detected.size(), detected
            );
        }
    }

    /**
     * Negative indices, including -1 for none, and indices past the list end are ignored rather
     * than thrown on.
     */
    private static void addTextureByIndex(Set<String> out, List<String> textures, int index) {
        if (index < 0 || index >= textures.size()) {
            return;
        }
        String tex = textures.get(index);
        if (tex != null && !tex.isBlank()) {
            out.add(tex);
        }
    }

    /**
     * Index sizes of 1, 2 and 4 bytes are the only ones accepted; each readers' switch has a case
     * for exactly these sizes.
     */
    private static void validateIndexSize(String label, int indexSize) throws IOException {
        if (indexSize != 1 && indexSize != 2 && indexSize != 4) {
            throw new IOException("Unsupported PMX " + label + " index size: " + indexSize);
        }
    }

    /**
     * Reads a 32-bit byte length and then that many bytes. A length of 0 returns "" without
     * calling sanitize. A negative length throws before any bytes are read.
     */
    private static String readText(Reader r, int encode) throws IOException {
        int len = r.readInt();
        if (len < 0) {
            throw new IOException("Negative PMX text length.");
        }
        if (len == 0) {
            return "";
        }

        byte[] bytes = r.readBytes(len);
        String value;
        if (encode == 0) {
            value = new String(bytes, StandardCharsets.UTF_16LE);
        } else if (encode == 1) {
            value = new String(bytes, StandardCharsets.UTF_8);
        } else {
            throw new IOException("Unsupported PMX text encoding: " + encode);
        }
        return MMDFileString.sanitize(value);
    }

    /**
     * A single forward cursor over the whole file. Every read calls require first, so truncated
     * data raises IOException with the field kind rather than a BufferUnderflowException.
     */
    private static final class Reader {
        private final ByteBuffer bb;

        Reader(byte[] bytes) {
            this.bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        }

        int remaining() {
            return bb.remaining();
        }

        /**
         * Negative counts are rejected as well, so a negative length from the file cannot move the
         * position backwards.
         */
        void require(int byteCount, String what) throws IOException {
            if (byteCount < 0 || bb.remaining() < byteCount) {
                throw new IOException("Unexpected EOF while reading PMX " + what + ".");
            }
        }

        /**
         * Moves the position forward without reading, after the same remaining-bytes check as a
         * read.
         */
        void skip(int byteCount) throws IOException {
            require(byteCount, "section");
            bb.position(bb.position() + byteCount);
        }

        byte[] readBytes(int byteCount) throws IOException {
            require(byteCount, "bytes");
            byte[] out = new byte[byteCount];
            bb.get(out);
            return out;
        }

        String readAscii(int byteCount) throws IOException {
            return new String(readBytes(byteCount), StandardCharsets.US_ASCII);
        }

        int readU8() throws IOException {
            require(1, "u8");
            return Byte.toUnsignedInt(bb.get());
        }

        int readU16() throws IOException {
            require(2, "u16");
            return Short.toUnsignedInt(bb.getShort());
        }

        int readInt() throws IOException {
            require(4, "i32");
            return bb.getInt();
        }

        float readFloat() throws IOException {
            require(4, "f32");
            return bb.getFloat();
        }

        // The all-ones value of 1- and 2-byte indices means "none" (-1).
        int readSignedIndex(int indexSize) throws IOException {
            return switch (indexSize) {
                case 1 -> {
                    int v = readU8();
                    yield v == 0xFF ? -1 : v;
                }
                case 2 -> {
                    int v = readU16();
                    yield v == 0xFFFF ? -1 : v;
                }
                case 4 -> readInt();
                default -> throw new IOException("Invalid PMX index-size: " + indexSize);
            };
        }

        /**
         * For 1- and 2-byte sizes the full unsigned range is kept, so 255 is a valid vertex index.
         * The 4-byte size is read as a signed int.
         */
        int readUnsignedIndex(int indexSize) throws IOException {
            return switch (indexSize) {
                case 1 -> readU8();
                case 2 -> readU16();
                case 4 -> readInt();
                default -> throw new IOException("Invalid PMX index-size: " + indexSize);
            };
        }
    }
}
