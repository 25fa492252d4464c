/*
 * Encrypts and decrypts a file payload as a stack of numbered passes. Encryption applies them in
 * ascending order and decryption undoes them in descending order. Each pass draws a fresh random
 * nonce and salt and derives its own material from the key material, the marker profile and the
 * relative path tagged with the pass number. It then runs four keyed sub-layers and a core of two
 * AEAD passes, with a keyed byte transform between them for ids 5 to 10. The result is wrapped in
 * an envelope signed with HMAC-SHA-512. Decryption decodes each envelope, checks its pass number
 * and tag, then reverses the core and the sub-layers, so both sides must supply the same relative
 * path and key material.
 */
package com.quarerel.custom.lib.dollcandice;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

public final class DcFileCryptoService {
    /**
     * Shared by every pass as the source of the per-pass nonce and file salt.
     */
    private static final SecureRandom RNG = new SecureRandom();

    private DcFileCryptoService() {
    }

    public static byte[] encryptPayload(
            DcMarkerConfig marker,
            DcKeyMaterial keyMaterial,
            String relativePath,
            byte[] plain
    ) throws IOException {
        // The copy leaves the caller's array untouched whatever the passes do to their working
        // buffers.
        byte[] current = Arrays.copyOf(plain, plain.length);
        // Ids run upward, so each pass wraps the previous pass's envelope and the outermost
        // envelope carries the highest id.
        for (int algorithmId = 1; algorithmId <= DcConstants.ALGORITHM_PASSES; algorithmId++) {
            current = encryptAlgorithmPass(marker, keyMaterial, relativePath, current, algorithmId);
        }
        return current;
    }

    public static byte[] decryptPayload(
            DcMarkerConfig marker,
            DcKeyMaterial keyMaterial,
            String relativePath,
            byte[] payload
    ) throws IOException {
        byte[] current = Arrays.copyOf(payload, payload.length);
        // Envelopes are peeled from the outside in. The outermost must carry the highest id, and
        // any id out of order aborts with an IOException before that layer is decrypted.
        for (int algorithmId = DcConstants.ALGORITHM_PASSES; algorithmId >= 1; algorithmId--) {
            DcPayloadEnvelope env = DcPayloadFormat.decode(current);
            if (env.algorithmId() != algorithmId) {
                throw new IOException(
                        "Unexpected DollCandice algorithm layer order. Expected "
                                + algorithmId
                                + " but got "
                                + env.algorithmId()
                );
            }
            // A pass's output is the inner envelope for the next lower id, or the plaintext once
            // id 1 is undone.
            current = decryptAlgorithmPass(marker, keyMaterial, relativePath, env, algorithmId);
        }
        return current;
    }

    private static byte[] encryptAlgorithmPass(
            DcMarkerConfig marker,
            DcKeyMaterial keyMaterial,
            String relativePath,
            byte[] input,
            int algorithmId
    ) throws IOException {
        try {
            // Nonce and salt are random for each pass and stored in the envelope. Encrypting the
            // same bytes twice therefore gives different output, and decryption reads them back
            // rather than regenerating them.
            byte[] nonce = randomBytes(DcConstants.NONCE_LENGTH);
            byte[] fileSalt = randomBytes(DcConstants.FILE_SALT_LENGTH);

            // Appending the pass id makes each pass derive different material from the same path.
            // Decryption must build the identical string.
            String algPath = relativePath + "|ALG" + algorithmId;
            byte[] material = DcMaterialFactory.deriveMaterial(keyMaterial, marker.profile, algPath, nonce, fileSalt);

            // Each algorithm owns four consecutive sub-layer steps
            int startStep = ((algorithmId - 1) * 4) + 1;
            // For pass 3 this gives steps 9 to 12, keyed by material slots 8 to 11. Decryption
            // repeats this arithmetic and runs the steps in reverse.
            int endStep = startStep + 3;

            // The sub-layer call returns nothing and works on the array itself, so it gets a copy
            // of the input.
            byte[] work = Arrays.copyOf(input, input.length);
            for (int step = startStep; step <= endStep; step++) {
                DcLayerEngine.applyUniqueSubLayer(work, DcMaterialFactory.key64(material, step - 1), nonce, step, false);
            }

            // The core runs after the sub-layers here, so decryption undoes it before them.
            work = applyAlgorithmCoreEncrypt(work, material, nonce, relativePath, algorithmId);

            // Encode with a placeholder tag, then strip it to obtain the region covered by the MAC
            byte[] signedRegion = DcPayloadFormat.encode(algorithmId, nonce, fileSalt, work, new byte[DcConstants.TAG_LENGTH]);
            signedRegion = Arrays.copyOf(signedRegion, signedRegion.length - DcConstants.TAG_LENGTH);
            // The tag key comes from base slot 62, which passKey64 wraps to slot 2. Decryption
            // derives the same key and checks this tag before touching the ciphertext.
            byte[] tag = DcCrypto.hmacSha512(
                    passKey64(material, 62, algorithmId, 0, "TAG"),
                    signedRegion
            );

            // This encoding must differ from the placeholder encoding only in its last TAG_LENGTH
            // bytes. Otherwise the region verified during decryption would not match the region
            // signed here.
            return DcPayloadFormat.encode(algorithmId, nonce, fileSalt, work, tag);
        } catch (GeneralSecurityException e) {
            // Crypto failures, including an unsupported core id, surface as IOException naming the
            // pass.
            throw new IOException("DollCandice encryption failed on algorithm " + algorithmId + ": " + e.getMessage(), e);
        }
    }

    private static byte[] decryptAlgorithmPass(
            DcMarkerConfig marker,
            DcKeyMaterial keyMaterial,
            String relativePath,
            DcPayloadEnvelope env,
            int algorithmId
    ) throws IOException {
        try {
            String algPath = relativePath + "|ALG" + algorithmId;
            byte[] material = DcMaterialFactory.deriveMaterial(keyMaterial, marker.profile, algPath, env.nonce(), env.fileSalt());

            // The tag is checked before any decryption step, so a tampered envelope or wrong key
            // fails here with the pass number.
            byte[] expectedTag = DcCrypto.hmacSha512(
                    passKey64(material, 62, algorithmId, 0, "TAG"),
                    env.signedRegion()
            );
            // isEqual returns false for arrays of different length as well as differing contents.
            if (!MessageDigest.isEqual(expectedTag, env.tag())) {
                throw new IOException("DollCandice integrity check failed on algorithm " + algorithmId + ".");
            }

            byte[] work = Arrays.copyOf(env.cipherText(), env.cipherText().length);
            // The core is undone first because encryption applied it last.
            work = applyAlgorithmCoreDecrypt(work, material, env.nonce(), relativePath, algorithmId);

            int startStep = ((algorithmId - 1) * 4) + 1;
            int endStep = startStep + 3;
            // Steps run from the highest down with the inverse flag set, mirroring the ascending
            // loop of encryption.
            for (int step = endStep; step >= startStep; step--) {
                DcLayerEngine.applyUniqueSubLayer(work, DcMaterialFactory.key64(material, step - 1), env.nonce(), step, true);
            }
            return work;
        } catch (GeneralSecurityException e) {
            throw new IOException("DollCandice decryption failed on algorithm " + algorithmId + ": " + e.getMessage(), e);
        }
    }

    /**
     * Runs the core of one pass: two AEAD passes labelled phase 1 and phase 2, each with its own
     * suite, key slot and IV slot. For ids 5 to 10 a keyed in-place transform runs between them
     * with the inverse flag false. Any other id throws GeneralSecurityException. The suite and
     * slots chosen for each phase here must be mirrored exactly in applyAlgorithmCoreDecrypt, or
     * authentication fails on decryption.
     */
    private static byte[] applyAlgorithmCoreEncrypt(
            byte[] input,
            byte[] material,
            byte[] nonce,
            String relativePath,
            int algorithmId
    ) throws GeneralSecurityException {
        byte[] work = Arrays.copyOf(input, input.length);
        // ctx goes into the AAD, binding each ciphertext to its path and pass id.
        String ctx = relativePath + "|ALGCORE|" + algorithmId;
        switch (algorithmId) {
            case 1 -> {
                work = aeadPass(true, AeadSuite.AES_GCM, work, material, nonce, ctx, algorithmId, 1, 44, 45);
                work = aeadPass(true, AeadSuite.AES_GCM, work, material, nonce, ctx, algorithmId, 2, 46, 47);
            }
            case 2 -> {
                work = aeadPass(true, AeadSuite.CHACHA20_POLY1305, work, material, nonce, ctx, algorithmId, 1, 46, 47);
                work = aeadPass(true, AeadSuite.CHACHA20_POLY1305, work, material, nonce, ctx, algorithmId, 2, 44, 45);
            }
            case 3 -> {
                work = aeadPass(true, AeadSuite.AES_GCM, work, material, nonce, ctx, algorithmId, 1, 44, 45);
                work = aeadPass(true, AeadSuite.CHACHA20_POLY1305, work, material, nonce, ctx, algorithmId, 2, 46, 47);
            }
            case 4 -> {
                work = aeadPass(true, AeadSuite.CHACHA20_POLY1305, work, material, nonce, ctx, algorithmId, 1, 44, 45);
                work = aeadPass(true, AeadSuite.AES_GCM, work, material, nonce, ctx, algorithmId, 2, 46, 47);
            }
            case 5 -> {
                work = aeadPass(true, AeadSuite.AES_GCM, work, material, nonce, ctx, algorithmId, 1, 46, 47);
                // XOR with the same keystream undoes itself, so the decrypt side repeats this call
                // unchanged.
                DcLayerOps.xorWithKeystream(work, passKey64(material, 50, algorithmId, 1, "ALG5-X"), nonce, "ALG5-X");
                work = aeadPass(true, AeadSuite.CHACHA20_POLY1305, work, material, nonce, ctx, algorithmId, 2, 44, 45);
            }
            case 6 -> {
                work = aeadPass(true, AeadSuite.CHACHA20_POLY1305, work, material, nonce, ctx, algorithmId, 1, 46, 47);
                // The trailing flag selects the direction; decryption passes true to reverse the
                // delta.
                DcLayerOps.addDelta(work, passKey64(material, 51, algorithmId, 1, "ALG6-D"), false);
                work = aeadPass(true, AeadSuite.AES_GCM, work, material, nonce, ctx, algorithmId, 2, 44, 45);
            }
            case 7 -> {
                work = aeadPass(true, AeadSuite.AES_GCM, work, material, nonce, ctx, algorithmId, 1, 44, 45);
                DcLayerOps.substituteBytes(work, passKey64(material, 52, algorithmId, 1, "ALG7-S"), false);
                work = aeadPass(true, AeadSuite.CHACHA20_POLY1305, work, material, nonce, ctx, algorithmId, 2, 46, 47);
            }
            case 8 -> {
                work = aeadPass(true, AeadSuite.CHACHA20_POLY1305, work, material, nonce, ctx, algorithmId, 1, 44, 45);
                // The values 73 and 8073 are passed through as given and must be identical on the
                // decrypt side.
                DcLayerOps.permuteInBlocks(work, passKey64(material, 53, algorithmId, 1, "ALG8-P"), 73, false, 8073);
                work = aeadPass(true, AeadSuite.AES_GCM, work, material, nonce, ctx, algorithmId, 2, 46, 47);
            }
            case 9 -> {
                work = aeadPass(true, AeadSuite.AES_GCM, work, material, nonce, ctx, algorithmId, 1, 46, 47);
                DcLayerOps.rotateBits(work, passKey64(material, 54, algorithmId, 1, "ALG9-R"), false);
                work = aeadPass(true, AeadSuite.CHACHA20_POLY1305, work, material, nonce, ctx, algorithmId, 2, 44, 45);
            }
            case 10 -> {
                work = aeadPass(true, AeadSuite.CHACHA20_POLY1305, work, material, nonce, ctx, algorithmId, 1, 44, 45);
                DcLayerOps.nibbleTwist(work, passKey64(material, 55, algorithmId, 1, "ALG10-N"), false);
                work = aeadPass(true, AeadSuite.AES_GCM, work, material, nonce, ctx, algorithmId, 2, 46, 47);
            }
            default -> throw new GeneralSecurityException("Unsupported algorithm core id: " + algorithmId);
        }
        return work;
    }

    /**
     * Undoes applyAlgorithmCoreEncrypt. Phase 2 is opened first with the suite and slots it was
     * sealed with, then the middle transform runs with the inverse flag true, then phase 1 is
     * opened. For example, id 3 opens ChaCha20-Poly1305 with slots 46 and 47, then AES-GCM with
     * slots 44 and 45.
     */
    private static byte[] applyAlgorithmCoreDecrypt(
            byte[] input,
            byte[] material,
            byte[] nonce,
            String relativePath,
            int algorithmId
    ) throws GeneralSecurityException {
        byte[] work = Arrays.copyOf(input, input.length);
        String ctx = relativePath + "|ALGCORE|" + algorithmId;
        switch (algorithmId) {
            case 1 -> {
                work = aeadPass(false, AeadSuite.AES_GCM, work, material, nonce, ctx, algorithmId, 2, 46, 47);
                work = aeadPass(false, AeadSuite.AES_GCM, work, material, nonce, ctx, algorithmId, 1, 44, 45);
            }
            case 2 -> {
                work = aeadPass(false, AeadSuite.CHACHA20_POLY1305, work, material, nonce, ctx, algorithmId, 2, 44, 45);
                work = aeadPass(false, AeadSuite.CHACHA20_POLY1305, work, material, nonce, ctx, algorithmId, 1, 46, 47);
            }
            case 3 -> {
                work = aeadPass(false, AeadSuite.CHACHA20_POLY1305, work, material, nonce, ctx, algorithmId, 2, 46, 47);
                work = aeadPass(false, AeadSuite.AES_GCM, work, material, nonce, ctx, algorithmId, 1, 44, 45);
            }
            case 4 -> {
                work = aeadPass(false, AeadSuite.AES_GCM, work, material, nonce, ctx, algorithmId, 2, 46, 47);
                work = aeadPass(false, AeadSuite.CHACHA20_POLY1305, work, material, nonce, ctx, algorithmId, 1, 44, 45);
            }
            case 5 -> {
                work = aeadPass(false, AeadSuite.CHACHA20_POLY1305, work, material, nonce, ctx, algorithmId, 2, 44, 45);
                DcLayerOps.xorWithKeystream(work, passKey64(material, 50, algorithmId, 1, "ALG5-X"), nonce, "ALG5-X");
                work = aeadPass(false, AeadSuite.AES_GCM, work, material, nonce, ctx, algorithmId, 1, 46, 47);
            }
            case 6 -> {
                work = aeadPass(false, AeadSuite.AES_GCM, work, material, nonce, ctx, algorithmId, 2, 44, 45);
                DcLayerOps.addDelta(work, passKey64(material, 51, algorithmId, 1, "ALG6-D"), true);
                work = aeadPass(false, AeadSuite.CHACHA20_POLY1305, work, material, nonce, ctx, algorithmId, 1, 46, 47);
            }
            case 7 -> {
                work = aeadPass(false, AeadSuite.CHACHA20_POLY1305, work, material, nonce, ctx, algorithmId, 2, 46, 47);
                DcLayerOps.substituteBytes(work, passKey64(material, 52, algorithmId, 1, "ALG7-S"), true);
                work = aeadPass(false, AeadSuite.AES_GCM, work, material, nonce, ctx, algorithmId, 1, 44, 45);
            }
            case 8 -> {
                work = aeadPass(false, AeadSuite.AES_GCM, work, material, nonce, ctx, algorithmId, 2, 46, 47);
                DcLayerOps.permuteInBlocks(work, passKey64(material, 53, algorithmId, 1, "ALG8-P"), 73, true, 8073);
                work = aeadPass(false, AeadSuite.CHACHA20_POLY1305, work, material, nonce, ctx, algorithmId, 1, 44, 45);
            }
            case 9 -> {
                work = aeadPass(false, AeadSuite.CHACHA20_POLY1305, work, material, nonce, ctx, algorithmId, 2, 44, 45);
                DcLayerOps.rotateBits(work, passKey64(material, 54, algorithmId, 1, "ALG9-R"), true);
                work = aeadPass(false, AeadSuite.AES_GCM, work, material, nonce, ctx, algorithmId, 1, 46, 47);
            }
            case 10 -> {
                work = aeadPass(false, AeadSuite.AES_GCM, work, material, nonce, ctx, algorithmId, 2, 46, 47);
                DcLayerOps.nibbleTwist(work, passKey64(material, 55, algorithmId, 1, "ALG10-N"), true);
                work = aeadPass(false, AeadSuite.CHACHA20_POLY1305, work, material, nonce, ctx, algorithmId, 1, 44, 45);
            }
            default -> throw new GeneralSecurityException("Unsupported algorithm core id: " + algorithmId);
        }
        return work;
    }

    /**
     * Derives a 32-byte key and a 12-byte IV from the given slots, both through passKey64 with the
     * suite name in the domain. The AAD is built from ctx, phase and suite name. A change in any
     * of these between encryption and decryption makes authentication fail.
     */
    private static byte[] aeadPass(
            boolean encrypt,
            AeadSuite suite,
            byte[] input,
            byte[] material,
            byte[] nonce,
            String ctx,
            int algorithmId,
            int phase,
            int keySlot,
            int ivSlot
    ) throws GeneralSecurityException {
        byte[] key = passKey32(material, keySlot, algorithmId, phase, "AEAD|" + suite.name() + "|KEY");
        byte[] iv = passKey12(material, ivSlot, algorithmId, phase, "AEAD|" + suite.name() + "|IV");
        String aad = ctx + "|P" + phase + "|" + suite.name();
        return switch (suite) {
            case AES_GCM -> DcCrypto.aesGcm(encrypt, input, key, nonce, iv, aad);
            case CHACHA20_POLY1305 -> DcCrypto.chacha20Poly1305(encrypt, input, key, nonce, iv, aad);
        };
    }

    /**
     * Turns a material slot into a 64-byte pass key. The slot wraps modulo 60, so 62 becomes 2
     * while 44 to 55 are used as given. The seed appends the pass id, the phase and the UTF-8
     * domain to the slot key. The pass id then picks the derivation, and ids outside 1 to 10 fall
     * back to plain SHA-512.
     */
    private static byte[] passKey64(byte[] material, int baseSlot, int algorithmId, int phase, String domain)
            throws GeneralSecurityException {
        int slot = Math.floorMod(baseSlot, 60);
        byte[] base = DcMaterialFactory.key64(material, slot);
        byte[] seed = DcCrypto.concat(
                base,
                DcCrypto.intBytes(algorithmId),
                DcCrypto.intBytes(phase),
                domain.getBytes(StandardCharsets.UTF_8)
        );
        return switch (algorithmId) {
            case 1 -> DcCrypto.sha512(seed);
            case 2 -> DcCrypto.hmacSha512(base, seed);
            case 3 -> DcCrypto.sha512(DcCrypto.sha256(seed));
            case 4 -> to64(DcCrypto.hmacSha256(base, seed), seed);
            case 5 -> DcCrypto.hkdfExpand(DcCrypto.hmacSha512(base, seed), seed, 64);
            case 6 -> DcCrypto.hkdfExpand(to64(DcCrypto.hmacSha256(base, seed), seed), seed, 64);
            // Cases 7 and 8 run 4096 PBKDF2 iterations and case 10 runs 2048, so these passes cost
            // noticeably more per derived key.
            case 7 -> DcCrypto.pbkdf2Sha256(Base64.getEncoder().encodeToString(seed), DcCrypto.sha256(seed), 4096, 64);
            case 8 -> DcCrypto.pbkdf2(Base64.getEncoder().encodeToString(seed), DcCrypto.sha512(seed), 4096, 64);
            case 9 -> DcCrypto.hmacSha512(DcCrypto.sha256(seed), DcCrypto.sha512(seed));
            case 10 -> {
                byte[] pbkdf = DcCrypto.pbkdf2Sha256(Base64.getEncoder().encodeToString(base), DcCrypto.sha256(seed), 2048, 32);
                yield DcCrypto.hmacSha512(pbkdf, seed);
            }
            default -> DcCrypto.sha512(seed);
        };
    }

    /**
     * Stretches a short HMAC result by hashing it together with the seed. copyOf fixes the
     * returned length at 64.
     */
    private static byte[] to64(byte[] shortKey, byte[] seed) throws GeneralSecurityException {
        byte[] digest = DcCrypto.sha512(DcCrypto.concat(shortKey, seed));
        return Arrays.copyOf(digest, 64);
    }

    private static byte[] passKey32(byte[] material, int baseSlot, int algorithmId, int phase, String domain)
            throws GeneralSecurityException {
        // Keeps the first 32 bytes, which become the AEAD key.
        return Arrays.copyOf(passKey64(material, baseSlot, algorithmId, phase, domain), 32);
    }

    private static byte[] passKey12(byte[] material, int baseSlot, int algorithmId, int phase, String domain)
            throws GeneralSecurityException {
        // Keeps the first 12 bytes, which become the AEAD IV.
        return Arrays.copyOf(passKey64(material, baseSlot, algorithmId, phase, domain), 12);
    }

    /**
     * Returns n fresh bytes from the shared generator.
     */
    private static byte[] randomBytes(int n) {
        byte[] out = new byte[n];
        RNG.nextBytes(out);
        return out;
    }

    /**
     * The constant names are written into key domains and AAD strings. Renaming one changes the
     * derived keys and AAD and leaves existing payloads undecryptable.
     */
    private enum AeadSuite {
        AES_GCM,
        CHACHA20_POLY1305
    }
}
