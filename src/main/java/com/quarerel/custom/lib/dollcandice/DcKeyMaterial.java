/*
 * Carries the encryption and signature root keys passed into material derivation.
 */
package com.quarerel.custom.lib.dollcandice;

public record DcKeyMaterial(byte[] encRootKey, byte[] sigRootKey) {
}
