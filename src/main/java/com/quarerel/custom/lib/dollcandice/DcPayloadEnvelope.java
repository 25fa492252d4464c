package com.quarerel.custom.lib.dollcandice;

/**
 * One decoded layer. signedRegion is the encoded bytes without the trailing tag, which is what the
 * tag covers.
 */
public record DcPayloadEnvelope(
        int algorithmId,
        byte[] nonce,
        byte[] fileSalt,
        byte[] cipherText,
        byte[] tag,
        byte[] signedRegion
) {
}
