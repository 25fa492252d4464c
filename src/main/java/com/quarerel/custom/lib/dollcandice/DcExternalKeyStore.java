/*
 * Keeps one JSON key entry per preset folder under a key store directory. Each entry is turned,
 * together with the session passphrase, into an encryption root and a signature root. loadOrCreate
 * writes a new entry with random salt and device secret when no file exists, while loadForRead
 * requires the file to be there. Both validate the entry through readEntry and derive through
 * deriveKeyMaterial. The file name comes from a hash of the preset's absolute normalized path, so
 * a moved or renamed preset folder looks up a different entry.
 */
package com.quarerel.custom.lib.dollcandice;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

public final class DcExternalKeyStore {
    /**
     * Pretty printing only changes how the entry JSON is laid out on disk.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final SecureRandom RNG = new SecureRandom();

    private DcExternalKeyStore() {
    }

    public static DcKeyMaterial loadOrCreate(Path presetRoot) throws IOException {
        try {
            String presetId = presetId(presetRoot);
            Path file = keyStoreRoot().resolve(presetId + DcConstants.KEYSTORE_EXT);
            KeyStoreEntry entry;
            // Only a missing file triggers generation, so a malformed existing file throws instead
            // of being replaced.
            if (Files.isRegularFile(file)) {
                entry = readEntry(file, presetId);
            } else {
                // Parent directories are created first so the first write under a fresh key store
                // root has a place to go.
                Files.createDirectories(file.getParent());
                entry = new KeyStoreEntry();
                entry.format = DcConstants.FORMAT_ID;
                entry.profile = DcConstants.PROFILE_ID;
                entry.presetId = presetId;
                entry.createdAtEpochMs = System.currentTimeMillis();
                entry.saltB64 = b64(randomBytes(DcConstants.FILE_SALT_LENGTH));
                // The device secret is 48 random bytes, a size set here rather than in
                // DcConstants.
                entry.deviceSecretB64 = b64(randomBytes(48));
                writeEntry(file, entry);
            }
            return deriveKeyMaterial(entry, presetId);
        } catch (GeneralSecurityException e) {
            throw new IOException("DollCandice keystore failed: " + e.getMessage(), e);
        }
    }

    public static DcKeyMaterial loadForRead(Path presetRoot) throws IOException {
        try {
            String presetId = presetId(presetRoot);
            Path file = keyStoreRoot().resolve(presetId + DcConstants.KEYSTORE_EXT);
            // Unlike loadOrCreate, this never creates an entry, so a preset without a key file
            // fails here.
            if (!Files.isRegularFile(file)) {
                throw new IOException("Missing DollCandice external key for preset: " + presetId);
            }
            KeyStoreEntry entry = readEntry(file, presetId);
            return deriveKeyMaterial(entry, presetId);
        } catch (GeneralSecurityException e) {
            throw new IOException("DollCandice keystore failed: " + e.getMessage(), e);
        }
    }

    private static DcKeyMaterial deriveKeyMaterial(KeyStoreEntry entry, String presetId) throws GeneralSecurityException, IOException {
        // The passphrase is resolved on every call and nothing derived is cached.
        String passphrase = DcPassphraseVault.resolveRequiredPassphrase();
        byte[] salt = b64d(entry.saltB64);
        byte[] device = b64d(entry.deviceSecretB64);
        // The passphrase and stored salt give a 64-byte key. That key runs hmacSha512 over the
        // device secret followed by the preset id bytes. Two 64-byte roots are then expanded from
        // the result with different labels, so the encryption and signature roots differ.
        byte[] passKey = DcCrypto.pbkdf2(passphrase, salt, DcConstants.PBKDF2_PASSPHRASE_ITERS, 64);
        byte[] base = DcCrypto.hmacSha512(passKey, DcCrypto.concat(device, presetId.getBytes(StandardCharsets.UTF_8)));
        byte[] encRoot = DcCrypto.hkdfExpand(base, "ENC_ROOT_V3".getBytes(StandardCharsets.UTF_8), 64);
        byte[] sigRoot = DcCrypto.hkdfExpand(base, "SIG_ROOT_V3".getBytes(StandardCharsets.UTF_8), 64);
        return new DcKeyMaterial(encRoot, sigRoot);
    }

    private static KeyStoreEntry readEntry(Path file, String expectedPresetId) throws IOException {
        String json = Files.readString(file, StandardCharsets.UTF_8);
        KeyStoreEntry entry = GSON.fromJson(json, KeyStoreEntry.class);
        if (entry == null) {
            throw new IOException("Invalid external key store file: " + file);
        }
        if (!DcConstants.FORMAT_ID.equals(entry.format)) {
            throw new IOException("Unsupported external key store format: " + file);
        }
        // A blank profile is filled with the default, while a wrong format, presetId, salt or
        // secret throws.
        if (entry.profile == null || entry.profile.isBlank()) {
            entry.profile = DcConstants.PROFILE_ID;
        }
        // This check ties the file's contents to the path it was looked up by.
        if (!expectedPresetId.equals(entry.presetId)) {
            throw new IOException("External key store presetId mismatch: " + file);
        }
        // Only blankness is checked here, and invalid Base64 surfaces later in b64d as
        // IllegalArgumentException.
        if (entry.saltB64 == null || entry.saltB64.isBlank()) {
            throw new IOException("Missing salt in external key store: " + file);
        }
        if (entry.deviceSecretB64 == null || entry.deviceSecretB64.isBlank()) {
            throw new IOException("Missing secret in external key store: " + file);
        }
        return entry;
    }

    private static void writeEntry(Path file, KeyStoreEntry entry) throws IOException {
        String json = GSON.toJson(entry);
        // Files.writeString with default options creates the file or truncates an existing one.
        Files.writeString(file, json, StandardCharsets.UTF_8);
    }

    private static String presetId(Path presetRoot) throws GeneralSecurityException {
        String canonical = presetRoot.toAbsolutePath().normalize().toString();
        byte[] hash = DcCrypto.sha512(canonical.getBytes(StandardCharsets.UTF_8));
        // Keeps the first 18 of the 64 hash bytes. 18 bytes are 144 bits, which encode to exactly
        // 24 URL-safe Base64 characters with no padding.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(Arrays.copyOf(hash, 18));
    }

    private static Path keyStoreRoot() {
        // A non-blank system property replaces the default directory,
        // user.home/.lumina/dollcandice/keystore.
        String override = System.getProperty("lumina.dollcandice.keystore.dir");
        if (override != null && !override.isBlank()) {
            return Path.of(override).toAbsolutePath().normalize();
        }
        return Path.of(System.getProperty("user.home"), ".lumina", "dollcandice", "keystore").toAbsolutePath().normalize();
    }

    private static byte[] randomBytes(int n) {
        byte[] out = new byte[n];
        RNG.nextBytes(out);
        return out;
    }

    private static String b64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static byte[] b64d(String value) {
        return Base64.getDecoder().decode(value);
    }

    /**
     * Gson maps these field names directly to JSON keys, so renaming one stops existing key files
     * from reading into it.
     */
    private static final class KeyStoreEntry {
        String format = DcConstants.FORMAT_ID;
        String profile = DcConstants.PROFILE_ID;
        String presetId = "";
        long createdAtEpochMs = 0L;
        String saltB64 = "";
        String deviceSecretB64 = "";
    }
}
