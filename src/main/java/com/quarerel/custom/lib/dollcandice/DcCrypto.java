/*
 * Static wrappers over the JDK's MessageDigest, Mac, SecretKeyFactory and Cipher providers for
 * hashing, HMAC, key derivation and authenticated encryption, plus two byte helpers. Each call
 * looks up a fresh provider instance, so the methods share no state and can be called in any
 * order. hkdfExpand chains HMAC-SHA512 blocks, the pbkdf2 variants stretch a password by
 * HMAC-SHA512 or HMAC-SHA256, and concat builds both the HMAC block inputs and the associated data
 * fed to the two AEAD ciphers.
 */
package com.quarerel.custom.lib.dollcandice;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

/**
 * Thin wrappers over the JDK providers. Every checked failure surfaces as GeneralSecurityException.
 */
public final class DcCrypto {
    /**
     * Private so the class is used only through its static methods.
     */
    private DcCrypto() {
    }

    public static byte[] sha256(byte[] data) throws GeneralSecurityException {
        // A new MessageDigest per call, since one instance must not be shared across threads.
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    public static byte[] sha512(byte[] data) throws GeneralSecurityException {
        return MessageDigest.getInstance("SHA-512").digest(data);
    }

    public static byte[] hmacSha256(byte[] key, byte[] data) throws GeneralSecurityException {
        return hmac("HmacSHA256", key, data);
    }

    public static byte[] hmacSha512(byte[] key, byte[] data) throws GeneralSecurityException {
        return hmac("HmacSHA512", key, data);
    }

    /**
     * HKDF-Expand (RFC 5869) over HMAC-SHA512, so at most 255 * 64 bytes.
     */
    public static byte[] hkdfExpand(byte[] prk, byte[] info, int length) throws GeneralSecurityException {
        // The output is sized up front: a length of zero returns an empty array without any HMAC
        // call, and a negative length throws NegativeArraySizeException.
        byte[] out = new byte[length];
        // The first block starts from an empty previous block, so round one hashes only info and
        // the counter byte.
        byte[] block = new byte[0];
        for (int written = 0, counter = 1; written < length; counter++) {
            // Each block is HMAC(prk, previous block, info, counter), so every round depends on
            // the one before it.
            block = hmacSha512(prk, concat(block, info, new byte[]{(byte) counter}));
            // Only the last block is trimmed: for length 100, round one copies 64 bytes and round
            // two copies the first 36 of its 64.
            int n = Math.min(block.length, length - written);
            System.arraycopy(block, 0, out, written, n);
            written += n;
        }
        return out;
    }

    /**
     * PBKDF2 with HMAC-SHA512; length is in bytes.
     */
    public static byte[] pbkdf2(String password, byte[] salt, int iterations, int length) throws GeneralSecurityException {
        return pbkdf2("PBKDF2WithHmacSHA512", password, salt, iterations, length);
    }

    /**
     * Same as pbkdf2 but over HMAC-SHA256, with length in bytes.
     */
    public static byte[] pbkdf2Sha256(String password, byte[] salt, int iterations, int length) throws GeneralSecurityException {
        return pbkdf2("PBKDF2WithHmacSHA256", password, salt, iterations, length);
    }

    /**
     * Joins the parts in argument order; empty parts add nothing, and no arguments give an empty
     * array.
     */
    public static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }

    /**
     * Big-endian, four bytes.
     */
    public static byte[] intBytes(int value) {
        // ByteBuffer defaults to big-endian, so 1 becomes 0, 0, 0, 1.
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    /**
     * AES-GCM with a 128-bit tag. The nonce and the aad string together form the associated data,
     * so both must match on decryption or it fails with AEADBadTagException.
     */
    public static byte[] aesGcm(boolean encrypt, byte[] input, byte[] key, byte[] nonce, byte[] iv, String aad)
            throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The key must be 16, 24 or 32 bytes for AES. Encryption returns the cipher text with the
        // 16-byte tag appended, and decryption expects that same layout.
        cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        // The associated data must be supplied before doFinal; the nonce comes first, then the
        // UTF-8 bytes of aad.
        cipher.updateAAD(concat(nonce, aad.getBytes(StandardCharsets.UTF_8)));
        return cipher.doFinal(input);
    }

    /**
     * Same contract as aesGcm; needs a 32-byte key and a 12-byte iv.
     */
    public static byte[] chacha20Poly1305(boolean encrypt, byte[] input, byte[] key, byte[] nonce, byte[] iv, String aad)
            throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("ChaCha20-Poly1305");
        // The 12-byte iv goes in as an IvParameterSpec, and the output again carries a 16-byte
        // Poly1305 tag after the cipher text.
        cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "ChaCha20"), new IvParameterSpec(iv));
        cipher.updateAAD(concat(nonce, aad.getBytes(StandardCharsets.UTF_8)));
        return cipher.doFinal(input);
    }

    private static byte[] hmac(String algorithm, byte[] key, byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance(algorithm);
        // The key spec is tagged with the Mac algorithm name; an empty key array makes
        // SecretKeySpec throw IllegalArgumentException.
        mac.init(new SecretKeySpec(key, algorithm));
        return mac.doFinal(data);
    }

    private static byte[] pbkdf2(String algorithm, String password, byte[] salt, int iterations, int length)
            throws GeneralSecurityException {
        // PBEKeySpec takes the key length in bits, so 64 bytes are requested as 512.
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, length * 8);
        return SecretKeyFactory.getInstance(algorithm).generateSecret(spec).getEncoded();
    }
}
