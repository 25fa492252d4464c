/*
 * Gives callers one static entry point for preset config encryption. Every method forwards
 * straight to DcPassphraseVault, DcPresetCryptoService or DcPayloadFormat and adds no logic of its
 * own. setSessionPassphrase stores the passphrase in the vault. DcExternalKeyStore later asks the
 * vault for that passphrase each time it derives keys, so the passphrase has to be set before key
 * derivation and can be dropped with clearSessionPassphrase.
 */
package com.quarerel.custom.lib;

import com.quarerel.custom.lib.dollcandice.DcConstants;
import com.quarerel.custom.lib.dollcandice.DcPassphraseVault;
import com.quarerel.custom.lib.dollcandice.DcPayloadFormat;
import com.quarerel.custom.lib.dollcandice.DcPresetCryptoService;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Facade for DollCandice V4 preset config encryption.
 */
public final class DollCandice {
    /**
     * Re-exported so callers can get the config file name without importing DcConstants.
     */
    public static final String CONFIG_FILE_NAME = DcConstants.CONFIG_FILE_NAME;

    /**
     * The private constructor blocks instantiation, since the class holds only static forwarders.
     */
    private DollCandice() {
    }

    public static void setSessionPassphrase(String passphrase) {
        DcPassphraseVault.setSessionPassphrase(passphrase);
    }

    public static void clearSessionPassphrase() {
        DcPassphraseVault.clearSessionPassphrase();
    }

    public static boolean hasPresetConfig(Path presetFolder) {
        return DcPresetCryptoService.hasPresetConfig(presetFolder);
    }

    public static void preparePresetForLoad(Path presetFolder) throws IOException {
        DcPresetCryptoService.preparePresetForLoad(presetFolder);
    }

    public static void encryptPreset(Path presetFolder) throws IOException {
        DcPresetCryptoService.encryptPreset(presetFolder);
    }

    public static void encryptFileIfPresetManaged(Path file) throws IOException {
        DcPresetCryptoService.encryptFileIfPresetManaged(file);
    }

    /**
     * For both path-based payload methods, DcPresetCryptoService decides whether the bytes for a
     * path are transformed or returned as they are.
     */
    public static byte[] maybeEncryptPayloadForPath(Path file, byte[] plainPayload) throws IOException {
        return DcPresetCryptoService.maybeEncryptPayloadForPath(file, plainPayload);
    }

    public static byte[] maybeDecryptPayloadForPath(Path file, byte[] payload) throws IOException {
        return DcPresetCryptoService.maybeDecryptPayloadForPath(file, payload);
    }

    /**
     * Decides from the byte content alone, with no path involved.
     */
    public static boolean isEncryptedPayload(byte[] payload) {
        return DcPayloadFormat.isEncryptedPayload(payload);
    }
}
