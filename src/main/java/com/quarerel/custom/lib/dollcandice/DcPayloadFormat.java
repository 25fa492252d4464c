/*
 * Writes and parses one encrypted layer as a fixed header followed by the cipher text and the tag,
 * with every integer big-endian. encode puts the fields in layout order; decode first runs the
 * isEncryptedPayload check, then reads the same order back and rejects a declared cipher length
 * that does not match the bytes present. The envelope it returns also carries the bytes the tag
 * covers, so a caller can check the tag before decrypting.
 */
package com.quarerel.custom.lib.dollcandice;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Layout of one layer: magic, version, algorithm id, nonce, salt, cipher text length, cipher text
 * and the tag last. Lengths other than the cipher text's are fixed by DcConstants.
 */
public final class DcPayloadFormat {
    /**
     * The magic, 4 bytes each for version and algorithm id, the nonce and salt, and 4 bytes for
     * the cipher text length.
     */
    private static final int HEADER_LENGTH = DcConstants.FILE_MAGIC.length + 4 + 4
            + DcConstants.NONCE_LENGTH + DcConstants.FILE_SALT_LENGTH + 4;

    private DcPayloadFormat() {
    }

    public static byte[] encode(int algorithmId, byte[] nonce, byte[] fileSalt, byte[] cipherText, byte[] tag) {
        // The nonce and salt lengths are not checked here, so callers must pass the DcConstants
        // lengths for decode to read the fields back.
        return ByteBuffer.allocate(HEADER_LENGTH + cipherText.length + tag.length)
                .put(DcConstants.FILE_MAGIC)
                .putInt(DcConstants.FILE_VERSION)
                .putInt(algorithmId)
                .put(nonce)
                .put(fileSalt)
                .putInt(cipherText.length)
                .put(cipherText)
                .put(tag)
                .array();
    }

    public static DcPayloadEnvelope decode(byte[] payload) throws IOException {
        if (!isEncryptedPayload(payload)) {
            throw new IOException("Not a DollCandice payload.");
        }
        // Skips the magic and version, which isEncryptedPayload has already checked.
        ByteBuffer in = ByteBuffer.wrap(payload).position(DcConstants.FILE_MAGIC.length + 4);
        int algorithmId = in.getInt();
        byte[] nonce = new byte[DcConstants.NONCE_LENGTH];
        byte[] fileSalt = new byte[DcConstants.FILE_SALT_LENGTH];
        in.get(nonce).get(fileSalt);
        int cipherLength = in.getInt();
        // The declared length must equal what is left between header and tag: a payload 10 bytes
        // longer than header plus tag needs cipherLength 10. This also rejects negative lengths
        // before any array is allocated.
        if (cipherLength != payload.length - HEADER_LENGTH - DcConstants.TAG_LENGTH) {
            throw new IOException("Truncated or malformed DollCandice payload.");
        }
        byte[] cipherText = new byte[cipherLength];
        byte[] tag = new byte[DcConstants.TAG_LENGTH];
        in.get(cipherText).get(tag);
        // The header and the cipher text, which is what the tag is computed over.
        byte[] signedRegion = Arrays.copyOf(payload, payload.length - DcConstants.TAG_LENGTH);
        return new DcPayloadEnvelope(algorithmId, nonce, fileSalt, cipherText, tag, signedRegion);
    }

    /**
     * True when the payload is long enough for a header and starts with the magic and version.
     */
    public static boolean isEncryptedPayload(byte[] payload) {
        // Null or short input is reported as not encrypted instead of throwing, so callers can
        // pass plain files through.
        if (payload == null || payload.length < HEADER_LENGTH + DcConstants.TAG_LENGTH) {
            return false;
        }
        // The version is read as a big-endian int directly after the magic.
        return Arrays.equals(payload, 0, DcConstants.FILE_MAGIC.length, DcConstants.FILE_MAGIC, 0, DcConstants.FILE_MAGIC.length)
                && ByteBuffer.wrap(payload, DcConstants.FILE_MAGIC.length, 4).getInt() == DcConstants.FILE_VERSION;
    }
}
