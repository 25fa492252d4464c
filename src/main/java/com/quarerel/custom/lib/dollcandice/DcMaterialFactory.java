package com.quarerel.custom.lib.dollcandice;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;

/**
 * Builds the per-pass key material and slices it into 64-byte keys.
 */
public final class DcMaterialFactory {
    private DcMaterialFactory() {
    }

    /**
     * Returns MATERIAL_LENGTH bytes, 64 slots of 64 bytes. Both roots, the profile, the path, the
     * nonce and the salt feed the result, so a change in any of them gives unrelated material.
     */
    public static byte[] deriveMaterial(DcKeyMaterial keyMaterial, String profile, String path, byte[] nonce, byte[] salt)
            throws GeneralSecurityException {
        byte[] context = DcCrypto.concat(
                profile.getBytes(StandardCharsets.UTF_8),
                path.getBytes(StandardCharsets.UTF_8),
                nonce,
                salt
        );
        byte[] password = DcCrypto.hmacSha512(keyMaterial.encRootKey(), context);
        byte[] pbkdfSalt = DcCrypto.hmacSha512(keyMaterial.sigRootKey(), context);
        byte[] stretched = DcCrypto.pbkdf2(
                Base64.getEncoder().encodeToString(password),
                pbkdfSalt,
                DcConstants.PBKDF2_MATERIAL_ITERS,
                64
        );
        return DcCrypto.hkdfExpand(stretched, context, DcConstants.MATERIAL_LENGTH);
    }

    public static byte[] key64(byte[] material, int slot) {
        return Arrays.copyOfRange(material, slot * 64, (slot + 1) * 64);
    }
}
