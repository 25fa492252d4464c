/*
 * Builds a tiny doll model with two bones and two joined rigid bodies, writes a three-key sway
 * clip, and plays it through MmdAnimationController one frame at a time with a bake request on the
 * first frame. Each test then looks in the preset folder. One test expects a single encrypted .sim
 * named after the idle state. The other, whose clip holds its last frame, expects no bake folder
 * at all. Setup points the DollCandice keystore at the temp folder and sets a session passphrase,
 * and teardown clears both because they live in process-wide state.
 */
package com.jaltevia.customs.fbxmoffler.animation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.jaltevia.customs.fbxmoffler.mmd.MmdBakedSimulation;
import com.jaltevia.customs.fbxmoffler.mmd.MmdBakedSimulationIO;
import com.jaltevia.customs.fbxmoffler.mmd.MmdRuntimeBundle;
import com.quarerel.custom.lib.DollCandice;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The bake (KP_1) path: a request captures the next full loop of the clip into baked_simulations/*.sim. */
class MmdAnimationControllerBakeTest {
    /**
     * A fresh folder for each test; it holds the keys, doll.pmx, sway.vmd and the preset folder.
     */
    @TempDir
    Path dir;
    /**
     * Passed to every controller.update call; baked output is written below it in
     * baked_simulations.
     */
    Path preset;
    /**
     * The loaded doll; the clip is loaded against it, so setup must run first.
     */
    MmdRuntimeBundle runtime;

    /** Little-endian bytes of a PMX 2.0 / VMD file. */
    private static final class Bytes {
        /**
         * Every builder method appends here and returns this, so calls chain in file order.
         */
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Bytes raw(byte[] b) {
            out.writeBytes(b);
            return this;
        }

        /**
         * ByteArrayOutputStream.write keeps only the low 8 bits of each value, so 0xFF is one
         * byte.
         */
        Bytes u8(int... values) {
            for (int v : values) {
                out.write(v);
            }
            return this;
        }

        /**
         * i32(1) appends 01 00 00 00.
         */
        Bytes i32(int... values) {
            ByteBuffer b = ByteBuffer.allocate(4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
            for (int v : values) {
                b.putInt(v);
            }
            return raw(b.array());
        }

        Bytes f32(float... values) {
            ByteBuffer b = ByteBuffer.allocate(4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
            for (float v : values) {
                b.putFloat(v);
            }
            return raw(b.array());
        }

        /**
         * The length prefix counts UTF-8 bytes, not chars; an empty string writes only a zero
         * length.
         */
        Bytes text(String s) {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            return i32(b.length).raw(b);
        }

        /**
         * Pads with zero bytes up to width, counting one byte per char. s must be no longer than
         * width, or the negative array size throws.
         */
        Bytes fixed(String s, int width) {
            return raw(s.getBytes(StandardCharsets.US_ASCII)).raw(new byte[width - s.length()]);
        }
    }

    /**
     * Bones "Hips" and "Skirt" below it; a kinematic body on Hips and a dynamic one on Skirt, joined. The clip turns
     * Hips over 30 frames and back.
     */
    @BeforeEach
    void loadDoll() throws IOException {
        // Keeps the keys DollCandice creates inside this test's temp folder.
        System.setProperty("lumina.dollcandice.keystore.dir", dir.resolve("keys").toString());
        DollCandice.setSessionPassphrase("test-pass");
        // Model name "doll", three empty texts, zero counts for the sections before the bones,
        // then a bone count of 2.
        Bytes pmx = new Bytes().fixed("PMX ", 4).f32(2.0f).u8(8, 1, 0, 4, 4, 4, 4, 4, 4)
            .text("doll").text("").text("").text("").i32(0, 0, 0, 0, 2);
        // Hips sits at y 1 with parent -1, so it is the root; Skirt below it at y 0.5 names parent
        // 0, which is Hips.
        pmx.text("Hips").text("").f32(0, 1, 0).i32(-1, 0).u8(0x1E, 0).f32(0, 0, 0);
        pmx.text("Skirt").text("").f32(0, 0.5f, 0).i32(0, 0).u8(0x1E, 0).f32(0, 0, 0);
        // Per the section order MmdTestFiles.pmxEnd uses, these are zero morphs, zero display
        // frames and two rigid bodies.
        pmx.i32(0, 0, 2);
        // This body and the skirt body differ only in bone index, the byte after it, y position
        // and the final byte.
        pmx.text("hips").text("").i32(0).u8(0).u8(0xFF, 0xFF).u8(0).f32(0.2f, 0.2f, 0.2f, 0, 1, 0, 0, 0, 0)
            .f32(1, 0.5f, 0.5f, 0, 0.5f).u8(0);
        pmx.text("skirt").text("").i32(1).u8(1).u8(0xFF, 0xFF).u8(0).f32(0.2f, 0.2f, 0.2f, 0, 0.5f, 0, 0, 0, 0)
            .f32(1, 0.5f, 0.5f, 0, 0.5f).u8(1);
        // One joint linking bodies 0 and 1, placed at y 0.75, midway between Hips at 1 and Skirt
        // at 0.5.
        pmx.i32(1).text("joint").text("").u8(0).i32(0, 1).f32(0, 0.75f, 0, 0, 0, 0)
            .f32(0, 0, 0, 0, 0, 0, -0.5f, 0, -0.5f, 0.5f, 0, 0.5f, 0, 0, 0, 0, 0, 0);
        runtime = MmdRuntimeBundle.load(Files.write(dir.resolve("doll.pmx"), pmx.out.toByteArray()));
        runtime.setClothingSimulationEnabled(true);
        preset = Files.createDirectories(dir.resolve("preset"));
    }

    @AfterEach
    void clearPassphrase() {
        DollCandice.clearSessionPassphrase();
        System.clearProperty("lumina.dollcandice.keystore.dir");
    }

    /** Plays the clip on IDLE for 2.5 s at 30 fps, with the bake requested on the first frame. */
    private void playWithBakeRequest(boolean holdAtEnd) throws IOException {
        // A 30-byte signature, a 20-byte model name, then 3 bone motions.
        Bytes vmd = new Bytes().fixed("Vocaloid Motion Data 0002", 30).fixed("doll", 20).i32(3);
        // Keys at frames 0, 15 and 30 with turn amounts 0, 1 and 0, so Hips swings out and back.
        for (int[] key : new int[][]{{0, 0}, {15, 1}, {30, 0}}) {
            // For the middle key, half is 0.4, and the quaternion (0, sin 0.4, 0, cos 0.4) turns
            // 0.8 rad about Y.
            float half = key[1] * 0.4f;
            vmd.fixed("Hips", 15).i32(key[0]).f32(0, 0, 0, 0, (float) Math.sin(half), 0, (float) Math.cos(half));
            // 16 copies of four bytes fill the 64 interpolation bytes of each key.
            for (int i = 0; i < 16; i++) {
                vmd.u8(20, 20, 107, 107);
            }
        }
        MmdStateAnimationEntry sway = MmdStateAnimationEntry.of(
            runtime.loadAnimation(Files.write(dir.resolve("sway.vmd"), vmd.out.toByteArray())), false, 1f, false,
            holdAtEnd);
        MmdAnimationController controller = new MmdAnimationController();
        // 75 steps of 1/30 s cover 2.5 s, so a loop that starts after the request can finish
        // within the run.
        for (int frame = 0; frame < 75; frame++) {
            // The bake flag is true only on frame 0, so there is exactly one request.
            controller.update(runtime, null, Map.of(AnimationState.IDLE, List.of(sway)), Map.of(), Map.of(), Map.of(),
                AnimationState.IDLE, List.of(), Map.of(), Map.of(), preset, frame == 0, 1 / 30.0);
        }
    }

    @Test
    void aRequestCapturesTheNextLoopIntoASimFileEncryptedInADollCandicePreset() throws IOException {
        // Encrypting the preset first is what makes the bake write an encrypted payload.
        DollCandice.encryptPreset(preset);

        playWithBakeRequest(false);

        List<Path> sims;
        try (Stream<Path> files = Files.list(preset.resolve("baked_simulations"))) {
            sims = files.toList();
        }
        // Exactly one file, even though the clip loops during the run.
        assertEquals(1, sims.size());
        assertTrue(sims.get(0).getFileName().toString().matches("idle_\\d+\\.sim"));
        assertTrue(DollCandice.isEncryptedPayload(Files.readAllBytes(sims.get(0))));
        MmdBakedSimulation baked = MmdBakedSimulationIO.read(sims.get(0));
        // Only one of the doll's two bodies is baked.
        assertEquals(1, baked.bodyCount());
        assertTrue(baked.frameCount() >= 2);
    }

    @Test
    void aRequestOnAClipThatHoldsItsLastFrameIsIgnored() throws IOException {
        playWithBakeRequest(true);

        // The request leaves no trace; not even the folder is created.
        assertFalse(Files.exists(preset.resolve("baked_simulations")));
    }
}
