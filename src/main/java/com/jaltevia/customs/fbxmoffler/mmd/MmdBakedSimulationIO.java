/*
 * Serializes a baked simulation to a big-endian binary file and parses it back. Write builds the
 * whole record in memory, passes the bytes through DollCandice.maybeEncryptPayloadForPath, then
 * writes them in one call. Read loads all bytes, applies the matching decrypt call, then checks
 * the header before parsing. The layout is magic, version, body count, the body indices, frame
 * count, then for each frame one progress float and its transform floats.
 */
package com.jaltevia.customs.fbxmoffler.mmd;

import com.quarerel.custom.lib.DollCandice;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class MmdBakedSimulationIO {
    private static final int MAGIC = 0x4253494D; // "BSIM"
    private static final int VERSION = 1;
    /**
     * Read checks these limits before allocating arrays, so a corrupt count such as -1 fails with
     * an IOException instead of causing a huge allocation; write does not check them.
     */
    private static final int MAX_BODY_COUNT = 8_192;
    private static final int MAX_FRAME_COUNT = 240_000;

    private MmdBakedSimulationIO() {
    }

    public static void write(Path path, MmdBakedSimulation simulation) throws IOException {
        if (path == null) {
            throw new IOException("Baked simulation path is null.");
        }

        // A null simulation is written as MmdBakedSimulation.empty() rather than rejected.
        MmdBakedSimulation sim = simulation == null ? MmdBakedSimulation.empty() : simulation;
        if (path.getParent() != null) {
            Files.createDirectories(path.getParent());
        }

        // Building the bytes in memory means the target file is touched only once the whole
        // payload exists.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(buffer))) {
            out.writeInt(MAGIC);
            out.writeInt(VERSION);

            int bodyCount = sim.bodyCount();
            int frameCount = sim.frameCount();
            out.writeInt(bodyCount);
            for (int i = 0; i < bodyCount; i++) {
                out.writeInt(sim.bodyIndexAt(i));
            }

            out.writeInt(frameCount);
            for (int frame = 0; frame < frameCount; frame++) {
                out.writeFloat(sim.frameProgressAt(frame));
                // Each array is written without a length prefix, so read can find frame boundaries
                // only if it holds exactly bodyCount * 7 floats; with 3 bodies that is 21 floats,
                // or 88 bytes per frame counting the progress float.
                float[] transforms = sim.frameTransformsUnsafe(frame);
                for (float component : transforms) {
                    out.writeFloat(component);
                }
            }
        }

        byte[] payload = buffer.toByteArray();
        payload = DollCandice.maybeEncryptPayloadForPath(path, payload);
        Files.write(path, payload);
    }

    public static MmdBakedSimulation read(Path path) throws IOException {
        // A null path, a directory and a missing file all raise the same IOException.
        if (path == null || !Files.isRegularFile(path)) {
            throw new IOException("Baked simulation file not found: " + path);
        }

        byte[] payload = Files.readAllBytes(path);
        payload = DollCandice.maybeDecryptPayloadForPath(path, payload);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new ByteArrayInputStream(payload)))) {
            int magic = in.readInt();
            if (magic != MAGIC) {
                throw new IOException("Invalid .sim magic for file: " + path.getFileName());
            }

            int version = in.readInt();
            if (version != VERSION) {
                throw new IOException("Unsupported .sim version " + version + " for file: " + path.getFileName());
            }

            int bodyCount = in.readInt();
            if (bodyCount < 0 || bodyCount > MAX_BODY_COUNT) {
                throw new IOException("Invalid .sim body count: " + bodyCount);
            }
            int[] bodyIndices = new int[bodyCount];
            for (int i = 0; i < bodyCount; i++) {
                bodyIndices[i] = in.readInt();
            }

            int frameCount = in.readInt();
            if (frameCount < 0 || frameCount > MAX_FRAME_COUNT) {
                throw new IOException("Invalid .sim frame count: " + frameCount);
            }

            float[] progresses = new float[frameCount];
            float[][] transforms = new float[frameCount][];
            // Seven packed floats per body in every frame.
            int packedLength = bodyCount * 7;
            for (int frame = 0; frame < frameCount; frame++) {
                progresses[frame] = in.readFloat();
                float[] packed = new float[packedLength];
                for (int i = 0; i < packedLength; i++) {
                    packed[i] = in.readFloat();
                }
                transforms[frame] = packed;
            }

            // A truncated payload fails earlier with an EOFException from readInt or readFloat.
            return new MmdBakedSimulation(bodyIndices, progresses, transforms);
        }
    }
}
