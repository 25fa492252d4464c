/*
 * Provides the in-place, keyed byte primitives that DcLayerEngine combines. Per-byte operations
 * choose key bytes with an index formula modulo the key length, so byte i sees the same key byte
 * in both directions. The shuffles and the keystream instead hash the key through DcCrypto into
 * SplittableRandom seeds or counter blocks. This deterministic derivation is what lets a reverse
 * call rebuild the exact permutation, substitution table or stream that the forward call used.
 */
package com.quarerel.custom.lib.dollcandice;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.SplittableRandom;

public final class DcLayerOps {
    private DcLayerOps() {
    }

    /**
     * XOR with an identical keystream cancels out, so the same call both applies and removes this
     * layer.
     */
    public static void xorWithKeystream(byte[] data, byte[] stageKey, byte[] nonce, String tag) throws GeneralSecurityException {
        byte[] ks = keystream(stageKey, nonce, tag, data.length);
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (data[i] ^ ks[i]);
        }
    }

    public static void rotateBits(byte[] data, byte[] stageKey, boolean reverse) {
        for (int i = 0; i < data.length; i++) {
            int x = data[i] & 0xFF;
            // The shift is 1 to 8. A key byte whose low three bits are 7 gives 8, which the mask
            // turns into 0, leaving that byte unchanged.
            int shift = 1 + (stageKey[(i * 17 + 3) % stageKey.length] & 0x07);
            shift &= 7;
            if (shift == 0) {
                continue;
            }
            int rotated = reverse ? rotr8(x, shift) : rotl8(x, shift);
            data[i] = (byte) rotated;
        }
    }

    /**
     * Forward gathers values with out[i] = data[perm[i]] inside each block; reverse scatters them
     * back with out[perm[i]] = data[i], which applies the inverse permutation. Buffers shorter
     * than 2 bytes are left as they are.
     */
    public static void permuteInBlocks(byte[] data, byte[] stageKey, int blockSize, boolean reverse, int domain) throws GeneralSecurityException {
        if (data.length < 2) {
            return;
        }
        byte[] out = new byte[data.length];
        int blockIndex = 0;
        for (int base = 0; base < data.length; base += blockSize, blockIndex++) {
            int len = Math.min(blockSize, data.length - base);
            // A one-byte block, such as the tail of a 98-byte buffer with blockSize 97, has
            // nothing to shuffle and is copied as is.
            if (len <= 1) {
                out[base] = data[base];
                continue;
            }
            int[] perm = buildPermutation(len, stageKey, blockIndex, domain);
            if (!reverse) {
                for (int i = 0; i < len; i++) {
                    out[base + i] = data[base + perm[i]];
                }
            } else {
                for (int i = 0; i < len; i++) {
                    out[base + perm[i]] = data[base + i];
                }
            }
        }
        // The result is built in a separate buffer because gathering in place would read bytes
        // that were already overwritten.
        System.arraycopy(out, 0, data, 0, data.length);
    }

    public static void addDelta(byte[] data, byte[] stageKey, boolean reverse) {
        for (int i = 0; i < data.length; i++) {
            int b = data[i] & 0xFF;
            // The delta is 1 to 32, and the byte cast wraps modulo 256. Example: 250 + 10 stores
            // 4, and on reverse 4 - 10 = -6 casts back to 250.
            int d = 1 + (stageKey[(i * 13 + 11) % stageKey.length] & 0x1F);
            int out = reverse ? (b - d) : (b + d);
            data[i] = (byte) out;
        }
    }

    public static void substituteBytes(byte[] data, byte[] stageKey, boolean reverse) throws GeneralSecurityException {
        int[] sbox = new int[256];
        for (int i = 0; i < 256; i++) {
            sbox[i] = i;
        }

        // The block index and domain are fixed, so the table depends only on the key; the
        // Fisher-Yates loop below yields a permutation of 0 to 255.
        long seed = seedFrom(stageKey, 1911, 51);
        SplittableRandom rnd = new SplittableRandom(seed);
        for (int i = 255; i > 0; i--) {
            int j = rnd.nextInt(i + 1);
            int tmp = sbox[i];
            sbox[i] = sbox[j];
            sbox[j] = tmp;
        }

        if (!reverse) {
            for (int i = 0; i < data.length; i++) {
                int x = data[i] & 0xFF;
                data[i] = (byte) sbox[x];
            }
            return;
        }

        // Since sbox is a permutation, inv[sbox[i]] = i fills every entry exactly once.
        int[] inv = new int[256];
        for (int i = 0; i < 256; i++) {
            inv[sbox[i]] = i;
        }
        for (int i = 0; i < data.length; i++) {
            int x = data[i] & 0xFF;
            data[i] = (byte) inv[x];
        }
    }

    public static void reverseWindows(byte[] data, byte[] stageKey) {
        // The window size is 13 to 44, taken from the low five bits of the first key byte; the
        // last window may be shorter.
        int size = 13 + (stageKey[0] & 0x1F);
        if (size <= 1) {
            return;
        }
        for (int start = 0; start < data.length; start += size) {
            int l = start;
            int r = Math.min(start + size, data.length) - 1;
            while (l < r) {
                byte t = data[l];
                data[l] = data[r];
                data[r] = t;
                l++;
                r--;
            }
        }
    }

    /**
     * Forward swaps nibbles, then XORs the mask; reverse XORs, then swaps. Swapping twice is the
     * identity, so the two directions cancel.
     */
    public static void nibbleTwist(byte[] data, byte[] stageKey, boolean reverse) {
        for (int i = 0; i < data.length; i++) {
            int mask = stageKey[(i * 7 + 5) % stageKey.length] & 0xFF;
            int x = data[i] & 0xFF;
            int out;
            if (!reverse) {
                out = nibbleSwap(x) ^ mask;
            } else {
                out = nibbleSwap(x ^ mask);
            }
            data[i] = (byte) out;
        }
    }

    private static int[] buildPermutation(int n, byte[] stageKey, int blockIndex, int domain) throws GeneralSecurityException {
        int[] idx = new int[n];
        for (int i = 0; i < n; i++) {
            idx[i] = i;
        }

        long seed = seedFrom(stageKey, blockIndex, domain);
        SplittableRandom rnd = new SplittableRandom(seed);
        for (int i = n - 1; i > 0; i--) {
            int j = rnd.nextInt(i + 1);
            int t = idx[i];
            idx[i] = idx[j];
            idx[j] = t;
        }
        return idx;
    }

    /**
     * Packs the first 8 digest bytes, most significant first, into the seed.
     */
    private static long seedFrom(byte[] stageKey, int blockIndex, int domain) throws GeneralSecurityException {
        byte[] material = DcCrypto.concat(stageKey, DcCrypto.intBytes(blockIndex), DcCrypto.intBytes(domain));
        byte[] digest = DcCrypto.sha512(material);
        long out = 0L;
        for (int i = 0; i < 8; i++) {
            out = (out << 8) | (digest[i] & 0xFFL);
        }
        return out;
    }

    /**
     * Hashes key, nonce, tag and an incrementing counter for each block, appends the blocks, and
     * truncates the last one to fit length; a length of 0 returns an empty array.
     */
    private static byte[] keystream(byte[] stageKey, byte[] nonce, String tag, int length) throws GeneralSecurityException {
        byte[] out = new byte[length];
        int written = 0;
        int counter = 0;
        byte[] tagBytes = tag.getBytes(StandardCharsets.UTF_8);

        while (written < length) {
            byte[] block = DcCrypto.sha512(DcCrypto.concat(stageKey, nonce, tagBytes, DcCrypto.intBytes(counter++)));
            int n = Math.min(block.length, length - written);
            System.arraycopy(block, 0, out, written, n);
            written += n;
        }
        return out;
    }

    private static int nibbleSwap(int v) {
        return ((v & 0xF) << 4) | ((v >>> 4) & 0xF);
    }

    /**
     * Meant for shifts of 1 to 7, since rotateBits skips 0.
     */
    private static int rotl8(int v, int shift) {
        return ((v << shift) | (v >>> (8 - shift))) & 0xFF;
    }

    private static int rotr8(int v, int shift) {
        return ((v >>> shift) | (v << (8 - shift))) & 0xFF;
    }
}
