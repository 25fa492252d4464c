package com.quarerel.custom.lib.dollcandice;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

/**
 * Applies DcFileCryptoService to preset folders. A folder holding config.dlcd is a managed preset;
 * each file's path relative to that folder, '/'-separated, is bound into its encryption.
 */
public final class DcPresetCryptoService {
    private DcPresetCryptoService() {
    }

    public static boolean hasPresetConfig(Path presetFolder) {
        return Files.isRegularFile(presetFolder.resolve(DcConstants.CONFIG_FILE_NAME));
    }

    /**
     * Writes the marker, creates the external key and encrypts every other file in place.
     */
    public static void encryptPreset(Path presetFolder) throws IOException {
        Path root = presetFolder.toAbsolutePath().normalize();
        DcMarkerConfig marker = DcMarkerConfig.loadOrCreate(root);
        DcKeyMaterial keys = DcExternalKeyStore.loadOrCreate(root);
        for (Path file : presetFiles(root)) {
            byte[] plain = Files.readAllBytes(file);
            Files.write(file, DcFileCryptoService.encryptPayload(marker, keys, relativePath(root, file), plain));
        }
    }

    /**
     * Decrypts the preset's encrypted files in place so plain readers can open them. Files already
     * plain are left alone, and the key is only derived once an encrypted file is found.
     */
    public static void preparePresetForLoad(Path presetFolder) throws IOException {
        if (!hasPresetConfig(presetFolder)) {
            return;
        }
        Path root = presetFolder.toAbsolutePath().normalize();
        DcMarkerConfig marker = DcMarkerConfig.read(root.resolve(DcConstants.CONFIG_FILE_NAME));
        DcKeyMaterial keys = null;
        for (Path file : presetFiles(root)) {
            byte[] payload = Files.readAllBytes(file);
            if (!DcPayloadFormat.isEncryptedPayload(payload)) {
                continue;
            }
            if (keys == null) {
                keys = DcExternalKeyStore.loadForRead(root);
            }
            Files.write(file, DcFileCryptoService.decryptPayload(marker, keys, relativePath(root, file), payload));
        }
    }

    public static void encryptFileIfPresetManaged(Path file) throws IOException {
        Path root = findPresetRoot(file);
        if (root != null) {
            Files.write(file, encrypt(root, file, Files.readAllBytes(file)));
        }
    }

    /**
     * Returns the payload unchanged unless the file lies inside a managed preset.
     */
    public static byte[] maybeEncryptPayloadForPath(Path file, byte[] plainPayload) throws IOException {
        Path root = findPresetRoot(file);
        return root == null ? plainPayload : encrypt(root, file, plainPayload);
    }

    public static byte[] maybeDecryptPayloadForPath(Path file, byte[] payload) throws IOException {
        Path root = findPresetRoot(file);
        if (root == null || !DcPayloadFormat.isEncryptedPayload(payload)) {
            return payload;
        }
        DcMarkerConfig marker = DcMarkerConfig.read(root.resolve(DcConstants.CONFIG_FILE_NAME));
        return DcFileCryptoService.decryptPayload(marker, DcExternalKeyStore.loadForRead(root), relativePath(root, file), payload);
    }

    private static byte[] encrypt(Path root, Path file, byte[] plain) throws IOException {
        DcMarkerConfig marker = DcMarkerConfig.read(root.resolve(DcConstants.CONFIG_FILE_NAME));
        return DcFileCryptoService.encryptPayload(marker, DcExternalKeyStore.loadOrCreate(root), relativePath(root, file), plain);
    }

    /**
     * The nearest folder above the file that holds the marker, or null.
     */
    private static Path findPresetRoot(Path file) {
        for (Path dir = file.toAbsolutePath().normalize().getParent(); dir != null; dir = dir.getParent()) {
            if (hasPresetConfig(dir)) {
                return dir;
            }
        }
        return null;
    }

    private static List<Path> presetFiles(Path root) throws IOException {
        Path marker = root.resolve(DcConstants.CONFIG_FILE_NAME);
        try (Stream<Path> walk = Files.walk(root)) {
            return walk.filter(Files::isRegularFile).filter(p -> !p.equals(marker)).toList();
        }
    }

    private static String relativePath(Path root, Path file) {
        return root.relativize(file.toAbsolutePath().normalize()).toString().replace('\\', '/');
    }
}
