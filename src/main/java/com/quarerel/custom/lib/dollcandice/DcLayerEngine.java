/*
 * Applies one of forty numbered, keyed transforms to a byte buffer in place, chosen by step, each
 * built from one to three DcLayerOps primitives. Each primitive gets its own key from stepKey,
 * which hashes the label together with the step and a part number. Because of that, the forward
 * and reverse runs of the same step derive identical keys. With reverse true, a step undoes its
 * forward run by calling each primitive's inverse in the opposite order. The XOR keystream and
 * window reversal undo themselves, so they are called the same way in both directions. To invert,
 * the caller must pass the same label, nonce and step; the nonce is used only by the keystream
 * primitive.
 */
package com.quarerel.custom.lib.dollcandice;

import java.security.GeneralSecurityException;

public final class DcLayerEngine {
    private DcLayerEngine() {
    }

    /**
     * Running a step with reverse false, then the same step with reverse true on the result (same
     * label and nonce), restores the original bytes. This works because every primitive used here
     * can be inverted. Steps 2, 3, 7, 10 and 14 use a single primitive and pass reverse straight
     * through. Steps 1 and 4 ignore reverse, since applying the same XOR stream or window reversal
     * twice cancels out. A step outside 1 to 40 throws before data is touched.
     */
    public static void applyUniqueSubLayer(byte[] data, byte[] label, byte[] nonce, int step, boolean reverse) throws GeneralSecurityException {
        switch (step) {
            case 1 -> {
                // The tag is hashed into the keystream, and each keystream call site has its own
                // tag.
                DcLayerOps.xorWithKeystream(data, stepKey(label, step, 1), nonce, "USL-1A");
            }
            case 2 -> {
                // Each byte's shift comes from a key byte chosen by its index, so the reverse call
                // picks the same shift for the same position and rotates the other way.
                DcLayerOps.rotateBits(data, stepKey(label, step, 1), reverse);
            }
            case 3 -> {
                // Adds a keyed 1 to 32 to each byte modulo 256; reverse subtracts the same amount.
                DcLayerOps.addDelta(data, stepKey(label, step, 1), reverse);
            }
            case 4 -> {
                // No reverse argument: reversing the same windows a second time puts every byte
                // back.
                DcLayerOps.reverseWindows(data, stepKey(label, step, 1));
            }
            case 5 -> {
                // Reverse pipeline: [A,B] -> [B^-1,A^-1]
                if (!reverse) {
                    // Shuffles blocks of 97 bytes, with domain 501 as an extra seed input. A
                    // 200-byte buffer splits into blocks of 97, 97 and 6, and each block gets its
                    // own permutation seeded by its block index.
                    DcLayerOps.permuteInBlocks(data, stepKey(label, step, 1), 97, false, 501);
                    DcLayerOps.addDelta(data, stepKey(label, step, 2), false);
                } else {
                    // Order matters here. The delta was added after the permutation moved the
                    // bytes, so it has to be subtracted at the permuted positions before the
                    // permutation is inverted. Swapping these two calls would subtract each delta
                    // from the wrong byte.
                    DcLayerOps.addDelta(data, stepKey(label, step, 2), true);
                    DcLayerOps.permuteInBlocks(data, stepKey(label, step, 1), 97, true, 501);
                }
            }
            case 6 -> {
                // Reverse pipeline: [A,B] -> [B^-1,A^-1]
                if (!reverse) {
                    // Example of the forward twist: byte 0x3C with mask 0x0F is nibble-swapped to
                    // 0xC3, then XORed with the mask to give 0xCC.
                    DcLayerOps.nibbleTwist(data, stepKey(label, step, 1), false);
                    DcLayerOps.xorWithKeystream(data, stepKey(label, step, 2), nonce, "USL-6B");
                } else {
                    DcLayerOps.xorWithKeystream(data, stepKey(label, step, 2), nonce, "USL-6B");
                    // Reverse XORs first and swaps second: 0xCC XOR 0x0F gives 0xC3, and swapping
                    // the nibbles gives back 0x3C.
                    DcLayerOps.nibbleTwist(data, stepKey(label, step, 1), true);
                }
            }
            case 7 -> {
                // The part 1 key seeds a 256-entry substitution table; reverse rebuilds the same
                // table and maps each byte through its inverse.
                DcLayerOps.substituteBytes(data, stepKey(label, step, 1), reverse);
            }
            case 8 -> {
                // Reverse pipeline: [A,B] -> [B^-1,A^-1]
                if (!reverse) {
                    // Rotate and delta both pick key bytes by position, so each byte sees the same
                    // pair of key bytes when undone.
                    DcLayerOps.rotateBits(data, stepKey(label, step, 1), false);
                    DcLayerOps.addDelta(data, stepKey(label, step, 2), false);
                } else {
                    DcLayerOps.addDelta(data, stepKey(label, step, 2), true);
                    DcLayerOps.rotateBits(data, stepKey(label, step, 1), true);
                }
            }
            case 9 -> {
                // Reverse pipeline: [A,B] -> [B^-1,A^-1]
                if (!reverse) {
                    // The delta is added before XOR; reverse must remove the XOR stream first, or
                    // it would subtract from keystream-masked values.
                    DcLayerOps.addDelta(data, stepKey(label, step, 1), false);
                    DcLayerOps.xorWithKeystream(data, stepKey(label, step, 2), nonce, "USL-9B");
                } else {
                    DcLayerOps.xorWithKeystream(data, stepKey(label, step, 2), nonce, "USL-9B");
                    DcLayerOps.addDelta(data, stepKey(label, step, 1), true);
                }
            }
            case 10 -> {
                // Uses blocks of 89 with domain 1001. Example: a 100-byte buffer gives one 89-byte
                // block and an 11-byte tail block, each shuffled separately.
                DcLayerOps.permuteInBlocks(data, stepKey(label, step, 1), 89, reverse, 1001);
            }
            case 11 -> {
                // Reverse pipeline: [A,B] -> [B^-1,A^-1]
                if (!reverse) {
                    // The table lookup comes first, so reverse un-rotates before applying the
                    // inverse table.
                    DcLayerOps.substituteBytes(data, stepKey(label, step, 1), false);
                    DcLayerOps.rotateBits(data, stepKey(label, step, 2), false);
                } else {
                    DcLayerOps.rotateBits(data, stepKey(label, step, 2), true);
                    DcLayerOps.substituteBytes(data, stepKey(label, step, 1), true);
                }
            }
            case 12 -> {
                // Reverse pipeline: [A,B] -> [B^-1,A^-1]
                if (!reverse) {
                    // The window size comes only from the first byte of the part 1 key, so the
                    // reverse branch reproduces the same windows.
                    DcLayerOps.reverseWindows(data, stepKey(label, step, 1));
                    DcLayerOps.addDelta(data, stepKey(label, step, 2), false);
                } else {
                    DcLayerOps.addDelta(data, stepKey(label, step, 2), true);
                    DcLayerOps.reverseWindows(data, stepKey(label, step, 1));
                }
            }
            case 13 -> {
                // Reverse pipeline: [A,B] -> [B^-1,A^-1]
                if (!reverse) {
                    // The XOR stream is applied before substitution; reverse must map back through
                    // the inverse table before XORing, since the stream was applied to the
                    // pre-substitution bytes.
                    DcLayerOps.xorWithKeystream(data, stepKey(label, step, 1), nonce, "USL-13A");
                    DcLayerOps.substituteBytes(data, stepKey(label, step, 2), false);
                } else {
                    DcLayerOps.substituteBytes(data, stepKey(label, step, 2), true);
                    DcLayerOps.xorWithKeystream(data, stepKey(label, step, 1), nonce, "USL-13A");
                }
            }
            case 14 -> {
                // Part 1 key bytes act as per-position masks, chosen by index formula.
                DcLayerOps.nibbleTwist(data, stepKey(label, step, 1), reverse);
            }
            case 15 -> {
                // Reverse pipeline: [A,B] -> [B^-1,A^-1]
                if (!reverse) {
                    DcLayerOps.rotateBits(data, stepKey(label, step, 1), false);
                    // Block size 83 and domain 1501. Across every permuting step, domain equals
                    // step times 100 plus 1, and block sizes are distinct primes from 97 down to
                    // 53.
                    DcLayerOps.permuteInBlocks(data, stepKey(label, step, 2), 83, false, 1501);
                } else {
                    DcLayerOps.permuteInBlocks(data, stepKey(label, step, 2), 83, true, 1501);
                    DcLayerOps.rotateBits(data, stepKey(label, step, 1), true);
                }
            }
            case 16 -> {
                // Reverse pipeline: [A,B] -> [B^-1,A^-1]
                if (!reverse) {
                    DcLayerOps.addDelta(data, stepKey(label, step, 1), false);
                    // The windows reverse after the delta is added. On reverse they are flipped
                    // back first, so each delta is subtracted at the position it was added to.
                    DcLayerOps.reverseWindows(data, stepKey(label, step, 2));
                } else {
                    DcLayerOps.reverseWindows(data, stepKey(label, step, 2));
                    DcLayerOps.addDelta(data, stepKey(label, step, 1), true);
                }
            }
            case 17 -> {
                // Reverse pipeline: [A,B] -> [B^-1,A^-1]
                if (!reverse) {
                    // Block size 79, domain 1701. The keystream is XORed after shuffling, so
                    // reverse XORs the shuffled layout before unshuffling.
                    DcLayerOps.permuteInBlocks(data, stepKey(label, step, 1), 79, false, 1701);
                    DcLayerOps.xorWithKeystream(data, stepKey(label, step, 2), nonce, "USL-17B");
                } else {
                    DcLayerOps.xorWithKeystream(data, stepKey(label, step, 2), nonce, "USL-17B");
                    DcLayerOps.permuteInBlocks(data, stepKey(label, step, 1), 79, true, 1701);
                }
            }
            case 18 -> {
                // Reverse pipeline: [A,B] -> [B^-1,A^-1]
                if (!reverse) {
                    // The nibble mask is chosen by position; the table lookup is not, so only the
                    // twist depends on where a byte sits.
                    DcLayerOps.substituteBytes(data, stepKey(label, step, 1), false);
                    DcLayerOps.nibbleTwist(data, stepKey(label, step, 2), false);
                } else {
                    DcLayerOps.nibbleTwist(data, stepKey(label, step, 2), true);
                    DcLayerOps.substituteBytes(data, stepKey(label, step, 1), true);
                }
            }
            case 19 -> {
                // Reverse pipeline: [A,B] -> [B^-1,A^-1]
                if (!reverse) {
                    // The part 1 stream is tagged USL-19A and the rotation uses the part 2 key;
                    // reverse un-rotates before XORing.
                    DcLayerOps.xorWithKeystream(data, stepKey(label, step, 1), nonce, "USL-19A");
                    DcLayerOps.rotateBits(data, stepKey(label, step, 2), false);
                } else {
                    DcLayerOps.rotateBits(data, stepKey(label, step, 2), true);
                    DcLayerOps.xorWithKeystream(data, stepKey(label, step, 1), nonce, "USL-19A");
                }
            }
            case 20 -> {
                // Reverse pipeline: [A,B] -> [B^-1,A^-1]
                if (!reverse) {
                    // Each byte gets a delta and then a table lookup; reverse uses the inverse
                    // table and then subtracts.
                    DcLayerOps.addDelta(data, stepKey(label, step, 1), false);
                    DcLayerOps.substituteBytes(data, stepKey(label, step, 2), false);
                } else {
                    DcLayerOps.substituteBytes(data, stepKey(label, step, 2), true);
                    DcLayerOps.addDelta(data, stepKey(label, step, 1), true);
                }
            }
            case 21 -> {
                // Reverse pipeline: [A,B] -> [B^-1,A^-1]
                if (!reverse) {
                    // The windows move bytes before the position-keyed nibble masks are applied;
                    // reverse removes the masks in the final layout, then restores the windows.
                    DcLayerOps.reverseWindows(data, stepKey(label, step, 1));
                    DcLayerOps.nibbleTwist(data, stepKey(label, step, 2), false);
                } else {
                    DcLayerOps.nibbleTwist(data, stepKey(label, step, 2), true);
                    DcLayerOps.reverseWindows(data, stepKey(label, step, 1));
                }
            }
            case 22 -> {
                // Reverse pipeline: [A,B] -> [B^-1,A^-1]
                if (!reverse) {
                    // A three-part step: shuffle with blocks of 73 and domain 2201, then add a
                    // delta, then rotate, using keys from parts 1, 2 and 3.
                    DcLayerOps.permuteInBlocks(data, stepKey(label, step, 1), 73, false, 2201);
                    DcLayerOps.addDelta(data, stepKey(label, step, 2), false);
                    DcLayerOps.rotateBits(data, stepKey(label, step, 3), false);
                } else {
                    // The inverse starts from part 3 and ends with part 1. Each part keeps the
                    // same primitive in both branches; pairing a primitive with another part's key
                    // would undo it with the wrong key.
                    DcLayerOps.rotateBits(data, stepKey(label, step, 3), true);
                    DcLayerOps.addDelta(data, stepKey(label, step, 2), true);
                    DcLayerOps.permuteInBlocks(data, stepKey(label, step, 1), 73, true, 2201);
                }
            }
            case 23 -> {
                // Reverse pipeline: [A,B] -> [B^-1,A^-1]
                if (!reverse) {
                    // Nibble masking comes before window reversal; undoing the windows first moves
                    // each byte back under its original mask position.
                    DcLayerOps.nibbleTwist(data, stepKey(label, step, 1), false);
                    DcLayerOps.reverseWindows(data, stepKey(label, step, 2));
                } else {
                    DcLayerOps.reverseWindows(data, stepKey(label, step, 2));
                    DcLayerOps.nibbleTwist(data, stepKey(label, step, 1), true);
                }
            }
            case 24 -> {
                // Reverse pipeline: [A,B] -> [B^-1,A^-1]
                if (!reverse) {
                    // The part 1 stream is tagged USL-24A; reverse subtracts the part 2 deltas
                    // before removing the stream.
                    DcLayerOps.xorWithKeystream(data, stepKey(label, step, 1), nonce, "USL-24A");
                    DcLayerOps.addDelta(data, stepKey(label, step, 2), false);
                } else {
                    DcLayerOps.addDelta(data, stepKey(label, step, 2), true);
                    DcLayerOps.xorWithKeystream(data, stepKey(label, step, 1), nonce, "USL-24A");
                }
            }
            case 25 -> {
                // Reverse pipeline: [A,B] -> [B^-1,A^-1]
                if (!reverse) {
                    // Rotation comes before substitution, so reverse applies the inverse table
                    // first and then rotates the other way.
                    DcLayerOps.rotateBits(data, stepKey(label, step, 1), false);
                    DcLayerOps.substituteBytes(data, stepKey(label, step, 2), false);
                } else {
                    DcLayerOps.substituteBytes(data, stepKey(label, step, 2), true);
                    DcLayerOps.rotateBits(data, stepKey(label, step, 1), true);
                }
            }
            case 26 -> {
                // Reverse pipeline: [A,B] -> [B^-1,A^-1]
                if (!reverse) {
                    DcLayerOps.addDelta(data, stepKey(label, step, 1), false);
                    // Block size 71 and domain 2601; the delta is applied before shuffling, so
                    // reverse unshuffles before subtracting.
                    DcLayerOps.permuteInBlocks(data, stepKey(label, step, 2), 71, false, 2601);
                } else {
                    DcLayerOps.permuteInBlocks(data, stepKey(label, step, 2), 71, true, 2601);
                    DcLayerOps.addDelta(data, stepKey(label, step, 1), true);
                }
            }
            case 27 -> {
                // Reverse pipeline: [A,B] -> [B^-1,A^-1]
                if (!reverse) {
                    // Both directions use the part 2 stream tagged USL-27B around the part 1
                    // table.
                    DcLayerOps.substituteBytes(data, stepKey(label, step, 1), false);
                    DcLayerOps.xorWithKeystream(data, stepKey(label, step, 2), nonce, "USL-27B");
                } else {
                    DcLayerOps.xorWithKeystream(data, stepKey(label, step, 2), nonce, "USL-27B");
                    DcLayerOps.substituteBytes(data, stepKey(label, step, 1), true);
                }
            }
            case 28 -> {
                // Reverse pipeline: [A,B] -> [B^-1,A^-1]
                if (!reverse) {
                    // The window size comes from the part 1 key and the rotation shifts from part
                    // 2; reverse rotates back before restoring windows.
                    DcLayerOps.reverseWindows(data, stepKey(label, step, 1));
                    DcLayerOps.rotateBits(data, stepKey(label, step, 2), false);
                } else {
                    DcLayerOps.rotateBits(data, stepKey(label, step, 2), true);
                    DcLayerOps.reverseWindows(data, stepKey(label, step, 1));
                }
            }
            case 29 -> {
                // Reverse pipeline: [A,B] -> [B^-1,A^-1]
                if (!reverse) {
                    // Reverse subtracts the deltas, then un-twists with the part 1 masks.
                    DcLayerOps.nibbleTwist(data, stepKey(label, step, 1), false);
                    DcLayerOps.addDelta(data, stepKey(label, step, 2), false);
                } else {
                    DcLayerOps.addDelta(data, stepKey(label, step, 2), true);
                    DcLayerOps.nibbleTwist(data, stepKey(label, step, 1), true);
                }
            }
            case 30 -> {
                // Reverse pipeline: [A,B] -> [B^-1,A^-1]
                if (!reverse) {
                    // Block size 67 and domain 3001. The permutation runs first; reverse applies
                    // the inverse table to the permuted layout before unshuffling.
                    DcLayerOps.permuteInBlocks(data, stepKey(label, step, 1), 67, false, 3001);
                    DcLayerOps.substituteBytes(data, stepKey(label, step, 2), false);
                } else {
                    DcLayerOps.substituteBytes(data, stepKey(label, step, 2), true);
                    DcLayerOps.permuteInBlocks(data, stepKey(label, step, 1), 67, true, 3001);
                }
            }
            case 31 -> {
                // Reverse pipeline: [A,B] -> [B^-1,A^-1]
                if (!reverse) {
                    // The stream is applied before the window reversal, so reverse flips the
                    // windows back and then XORs the same stream.
                    DcLayerOps.xorWithKeystream(data, stepKey(label, step, 1), nonce, "USL-31A");
                    DcLayerOps.reverseWindows(data, stepKey(label, step, 2));
                } else {
                    DcLayerOps.reverseWindows(data, stepKey(label, step, 2));
                    DcLayerOps.xorWithKeystream(data, stepKey(label, step, 1), nonce, "USL-31A");
                }
            }
            case 32 -> {
                // Reverse pipeline: [A,B] -> [B^-1,A^-1]
                if (!reverse) {
                    // Rotation, then nibble twist; reverse un-twists, then rotates right by the
                    // same per-position shift.
                    DcLayerOps.rotateBits(data, stepKey(label, step, 1), false);
                    DcLayerOps.nibbleTwist(data, stepKey(label, step, 2), false);
                } else {
                    DcLayerOps.nibbleTwist(data, stepKey(label, step, 2), true);
                    DcLayerOps.rotateBits(data, stepKey(label, step, 1), true);
                }
            }
            case 33 -> {
                // Reverse pipeline: [A,B,C] -> [C^-1,B^-1,A^-1]
                if (!reverse) {
                    // A three-part step: add, rotate, then XOR with the stream tagged USL-33C from
                    // the part 3 key.
                    DcLayerOps.addDelta(data, stepKey(label, step, 1), false);
                    DcLayerOps.rotateBits(data, stepKey(label, step, 2), false);
                    DcLayerOps.xorWithKeystream(data, stepKey(label, step, 3), nonce, "USL-33C");
                } else {
                    DcLayerOps.xorWithKeystream(data, stepKey(label, step, 3), nonce, "USL-33C");
                    DcLayerOps.rotateBits(data, stepKey(label, step, 2), true);
                    DcLayerOps.addDelta(data, stepKey(label, step, 1), true);
                }
            }
            case 34 -> {
                // Reverse pipeline: [A,B] -> [B^-1,A^-1]
                if (!reverse) {
                    DcLayerOps.substituteBytes(data, stepKey(label, step, 1), false);
                    // Block size 61 and domain 3401; substitution happens first, so reverse
                    // unshuffles and then applies the inverse table.
                    DcLayerOps.permuteInBlocks(data, stepKey(label, step, 2), 61, false, 3401);
                } else {
                    DcLayerOps.permuteInBlocks(data, stepKey(label, step, 2), 61, true, 3401);
                    DcLayerOps.substituteBytes(data, stepKey(label, step, 1), true);
                }
            }
            case 35 -> {
                // Reverse pipeline: [A,B,C] -> [C^-1,B^-1,A^-1]
                if (!reverse) {
                    // Windows, delta, then twist; reverse runs twist, delta and windows with keys
                    // from parts 3, 2 and 1.
                    DcLayerOps.reverseWindows(data, stepKey(label, step, 1));
                    DcLayerOps.addDelta(data, stepKey(label, step, 2), false);
                    DcLayerOps.nibbleTwist(data, stepKey(label, step, 3), false);
                } else {
                    DcLayerOps.nibbleTwist(data, stepKey(label, step, 3), true);
                    DcLayerOps.addDelta(data, stepKey(label, step, 2), true);
                    DcLayerOps.reverseWindows(data, stepKey(label, step, 1));
                }
            }
            case 36 -> {
                // Reverse pipeline: [A,B,C] -> [C^-1,B^-1,A^-1]
                if (!reverse) {
                    // XOR, then rotate, then shuffle in blocks of 59 with domain 3601.
                    DcLayerOps.xorWithKeystream(data, stepKey(label, step, 1), nonce, "USL-36A");
                    DcLayerOps.rotateBits(data, stepKey(label, step, 2), false);
                    DcLayerOps.permuteInBlocks(data, stepKey(label, step, 3), 59, false, 3601);
                } else {
                    DcLayerOps.permuteInBlocks(data, stepKey(label, step, 3), 59, true, 3601);
                    DcLayerOps.rotateBits(data, stepKey(label, step, 2), true);
                    DcLayerOps.xorWithKeystream(data, stepKey(label, step, 1), nonce, "USL-36A");
                }
            }
            case 37 -> {
                // Reverse pipeline: [A,B,C] -> [C^-1,B^-1,A^-1]
                if (!reverse) {
                    // Rotate, then substitute, then shuffle in blocks of 53 with domain 3701.
                    DcLayerOps.rotateBits(data, stepKey(label, step, 1), false);
                    DcLayerOps.substituteBytes(data, stepKey(label, step, 2), false);
                    DcLayerOps.permuteInBlocks(data, stepKey(label, step, 3), 53, false, 3701);
                } else {
                    DcLayerOps.permuteInBlocks(data, stepKey(label, step, 3), 53, true, 3701);
                    DcLayerOps.substituteBytes(data, stepKey(label, step, 2), true);
                    DcLayerOps.rotateBits(data, stepKey(label, step, 1), true);
                }
            }
            case 38 -> {
                // Reverse pipeline: [A,B,C] -> [C^-1,B^-1,A^-1]
                if (!reverse) {
                    // The keystream is applied between the two position-keyed steps; reverse
                    // removes the deltas, then the stream, then the twist.
                    DcLayerOps.nibbleTwist(data, stepKey(label, step, 1), false);
                    DcLayerOps.xorWithKeystream(data, stepKey(label, step, 2), nonce, "USL-38B");
                    DcLayerOps.addDelta(data, stepKey(label, step, 3), false);
                } else {
                    DcLayerOps.addDelta(data, stepKey(label, step, 3), true);
                    DcLayerOps.xorWithKeystream(data, stepKey(label, step, 2), nonce, "USL-38B");
                    DcLayerOps.nibbleTwist(data, stepKey(label, step, 1), true);
                }
            }
            case 39 -> {
                // Reverse pipeline: [A,B,C] -> [C^-1,B^-1,A^-1]
                if (!reverse) {
                    // The same primitives as step 38, but the XOR comes first and uses the part 1
                    // key with tag USL-39A.
                    DcLayerOps.xorWithKeystream(data, stepKey(label, step, 1), nonce, "USL-39A");
                    DcLayerOps.nibbleTwist(data, stepKey(label, step, 2), false);
                    DcLayerOps.addDelta(data, stepKey(label, step, 3), false);
                } else {
                    DcLayerOps.addDelta(data, stepKey(label, step, 3), true);
                    DcLayerOps.nibbleTwist(data, stepKey(label, step, 2), true);
                    DcLayerOps.xorWithKeystream(data, stepKey(label, step, 1), nonce, "USL-39A");
                }
            }
            case 40 -> {
                // Reverse pipeline: [A,B,C] -> [C^-1,B^-1,A^-1]
                if (!reverse) {
                    // Substitute, reverse windows, then XOR with the part 3 stream tagged USL-40C.
                    DcLayerOps.substituteBytes(data, stepKey(label, step, 1), false);
                    DcLayerOps.reverseWindows(data, stepKey(label, step, 2));
                    DcLayerOps.xorWithKeystream(data, stepKey(label, step, 3), nonce, "USL-40C");
                } else {
                    DcLayerOps.xorWithKeystream(data, stepKey(label, step, 3), nonce, "USL-40C");
                    DcLayerOps.reverseWindows(data, stepKey(label, step, 2));
                    DcLayerOps.substituteBytes(data, stepKey(label, step, 1), true);
                }
            }
            // Catches step 0, negative steps and any step above 40; the buffer is left unchanged.
            default -> throw new GeneralSecurityException("Unsupported unique sub-layer step: " + step);
        }
    }

    /**
     * Hashes baseLabel followed by intBytes(step) and intBytes(part), so each step and each slot
     * within a step gets a distinct key. The result is deterministic, which lets the reverse
     * branch recreate the exact key the forward branch used.
     */
    private static byte[] stepKey(byte[] baseLabel, int step, int part) throws GeneralSecurityException {
        return DcCrypto.sha512(DcCrypto.concat(baseLabel, DcCrypto.intBytes(step), DcCrypto.intBytes(part)));
    }
}
