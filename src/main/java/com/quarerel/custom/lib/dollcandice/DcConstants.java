/*
 * Holds the fixed values shared by the DollCandice classes: file names and extensions, format and
 * profile ids, header bytes, sizes and PBKDF2 iteration counts.
 */
package com.quarerel.custom.lib.dollcandice;

import java.nio.charset.StandardCharsets;

/**
 * Centralized format constants for DollCandice V4.
 */
public final class DcConstants {
    public static final String CONFIG_FILE_NAME = "config.dlcd";
    public static final String SIGNATURE_SUFFIX = ".dlcdsig";
    public static final String KEYSTORE_EXT = ".dckey";

    /**
     * DcExternalKeyStore writes FORMAT_ID into each new key entry and rejects any entry whose
     * format differs. Changing this value makes existing key files unreadable.
     */
    public static final String FORMAT_ID = "DOLLCANDICE_MARKER_V4";
    public static final String PROFILE_ID = "DollCandice-15M-Ultra-MultiAlgo";

    public static final byte[] FILE_MAGIC = new byte[]{'D', 'C', 'D', 'C', '4'};
    public static final int FILE_VERSION = 4;

    public static final int ALGORITHM_PASSES = 10;

    public static final int NONCE_LENGTH = 32;
    /**
     * DcExternalKeyStore also uses this length for the random salt of each new key entry.
     */
    public static final int FILE_SALT_LENGTH = 32;
    public static final int TAG_LENGTH = 64;
    public static final int MATERIAL_LENGTH = 4096;

    /**
     * deriveKeyMaterial uses this count. Changing it changes every key that is derived.
     */
    public static final int PBKDF2_PASSPHRASE_ITERS = 320_000;
    public static final int PBKDF2_MATERIAL_ITERS = 220_000;

    public static final byte[] APP_PEPPER = "DollCandice::Ultra15::ExternalKeyPassphraseSig".getBytes(StandardCharsets.UTF_8);

    private DcConstants() {
    }
}
