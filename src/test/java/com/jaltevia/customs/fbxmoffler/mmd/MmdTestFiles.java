package com.jaltevia.customs.fbxmoffler.mmd;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.joml.Quaternionf;

/**
 * Writes tiny PMX and VMD files in the byte layouts PMXFile, PMXRuntimeData and VMDFile read.
 */
public final class MmdTestFiles {
    /** Bezier bytes x1, y1, x2, y2 of a straight line. */
    public static final int[] LINEAR = {20, 20, 107, 107};

    private MmdTestFiles() {
    }

    /** Little-endian byte sink. */
    public static final class Out {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        Out u8(int... values) {
            for (int v : values) {
                bytes.write(v);
            }
            return this;
        }

        Out i32(int v) {
            return u8(v, v >>> 8, v >>> 16, v >>> 24);
        }

        Out f32(float... values) {
            for (float v : values) {
                i32(Float.floatToIntBits(v));
            }
            return this;
        }

        Out text(String s) {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            i32(b.length);
            bytes.writeBytes(b);
            return this;
        }

        Out fixed(String s, int width) {
            byte[] b = s.getBytes(Charset.forName("Shift_JIS"));
            bytes.writeBytes(b);
            bytes.writeBytes(new byte[width - b.length]);
            return this;
        }

        public Path write(Path file) throws IOException {
            return Files.write(file, bytes.toByteArray());
        }
    }

    /** UTF-8 PMX 2.0 with 4-byte indices and no vertices, faces, textures or materials. */
    public static Out pmx(int boneCount) {
        return new Out().fixed("PMX ", 4).f32(2.0f).u8(8, 1, 0, 4, 4, 4, 4, 4, 4)
                .text("").text("").text("").text("").i32(0).i32(0).i32(0).i32(0).i32(boneCount);
    }

    public static Out bone(Out o, String name, float x, float y, float z, int parent, int flag) {
        return o.text(name).text("").f32(x, y, z).i32(parent).i32(0).u8(flag, flag >>> 8).f32(0, 0, 0);
    }

    /** Bone lists, then the morph count; display frames, rigid bodies and joints are empty. */
    public static Out pmxEnd(Out o, String... positionMorphs) {
        o.i32(positionMorphs.length);
        for (String name : positionMorphs) {
            o.text(name).text("").u8(4, 1).i32(0);
        }
        return o.i32(0).i32(0).i32(0);
    }

    public static Out vmd(int motionCount) {
        return new Out().fixed("Vocaloid Motion Data 0002", 30).fixed("test", 20).i32(motionCount);
    }

    /** The same curve for translation x, y, z and rotation. */
    public static Out motion(Out o, String bone, int frame, float tx, float ty, float tz, Quaternionf q, int[] curve) {
        o.fixed(bone, 15).i32(frame).f32(tx, ty, tz).f32(q.x, q.y, q.z, q.w);
        int[] interpolation = new int[64];
        for (int c = 0; c < 4; c++) {
            for (int p = 0; p < 4; p++) {
                interpolation[c + 4 * p] = curve[p];
            }
        }
        return o.u8(interpolation);
    }
}
