/*
 * Tests preset encryption at rest. encryptPreset encrypts the files of a preset folder in place,
 * and preparePresetForLoad decrypts them. Decryption must fail on a changed file or a wrong
 * passphrase. Encryption refuses when no passphrase is set, and falls back to a system property.
 * The path-based helpers encrypt only inside a managed preset. Each test gets its own temp folder,
 * session passphrase and key store location, all cleared afterwards.
 */
package com.quarerel.custom.lib;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DollCandiceTest {
    @TempDir
    Path temp;
    Path preset;

    @BeforeEach
    void setUp() throws IOException {
        // Points the key store at this test's temp folder, so no test sees another's keys.
        System.setProperty("lumina.dollcandice.keystore.dir", temp.resolve("keys").toString());
        DollCandice.setSessionPassphrase("test-pass");
        preset = Files.createDirectories(temp.resolve("preset"));
    }

    @AfterEach
    void tearDown() {
        // Clears both so later tests start without them, including the one that needs no
        // passphrase.
        DollCandice.clearSessionPassphrase();
        System.clearProperty("lumina.dollcandice.keystore.dir");
    }

    @Test
    void encryptedPresetIsEncryptedAtRestAndLoadsBack() throws IOException {
        Files.writeString(preset.resolve("preset.json"), "{\"id\":\"a\"}");
        Files.write(Files.createDirectories(preset.resolve("anim")).resolve("walk.bin"), new byte[]{1, 2, 3});

        // Afterwards the folder carries its preset config, and both the top-level file and the
        // nested one are encrypted in place under their own names.
        DollCandice.encryptPreset(preset);
        assertTrue(DollCandice.hasPresetConfig(preset));
        assertTrue(DollCandice.isEncryptedPayload(Files.readAllBytes(preset.resolve("preset.json"))));
        assertTrue(DollCandice.isEncryptedPayload(Files.readAllBytes(preset.resolve("anim/walk.bin"))));

        // Decrypts in place, restoring the exact text and bytes.
        DollCandice.preparePresetForLoad(preset);
        assertEquals("{\"id\":\"a\"}", Files.readString(preset.resolve("preset.json")));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(preset.resolve("anim/walk.bin")));
    }

    @Test
    void tamperedFileAndWrongPassphraseAreRejected() throws IOException {
        Path a = preset.resolve("a.txt");
        Path b = preset.resolve("b.txt");
        Files.writeString(a, "a");
        DollCandice.encryptPreset(preset);
        byte[] enc = Files.readAllBytes(a);
        // Flips one bit in the middle of the ciphertext; loading must throw an IOException instead
        // of returning altered data.
        enc[enc.length / 2] ^= 1;
        Files.write(a, enc);
        assertThrows(IOException.class, () -> DollCandice.preparePresetForLoad(preset));

        // b is added after encryption and encrypted alone; a is deleted, so the next failure can
        // only come from the wrong passphrase.
        Files.writeString(b, "b");
        DollCandice.encryptFileIfPresetManaged(b);
        Files.delete(a);
        DollCandice.setSessionPassphrase("other-pass");
        assertThrows(IOException.class, () -> DollCandice.preparePresetForLoad(preset));
    }

    @Test
    void passphraseFallsBackToPropertyAndIsRefusedWhenMissing() throws IOException {
        DollCandice.clearSessionPassphrase();
        // With no session passphrase and no property, encryption is refused with a message naming
        // the passphrase.
        IOException e = assertThrows(IOException.class, () -> DollCandice.encryptPreset(preset));
        assertTrue(e.getMessage().contains("passphrase"));

        // Cleared in finally, so the property cannot leak into other tests even if encryption
        // throws.
        System.setProperty("lumina.dollcandice.passphrase", "property-pass");
        try {
            DollCandice.encryptPreset(preset);
        } finally {
            System.clearProperty("lumina.dollcandice.passphrase");
        }
    }

    @Test
    void simPayloadIsEncryptedOnlyInsideAPreset() throws IOException {
        byte[] sim = "BSIM frames".getBytes(StandardCharsets.UTF_8);
        // Encrypting the empty folder makes it a managed preset, which the path check below relies
        // on.
        DollCandice.encryptPreset(preset);
        Path inside = preset.resolve("sim/idle.sim");

        byte[] enc = DollCandice.maybeEncryptPayloadForPath(inside, sim);
        assertTrue(DollCandice.isEncryptedPayload(enc));
        assertArrayEquals(sim, DollCandice.maybeDecryptPayloadForPath(inside, enc));
        // Outside a preset the very same array comes back, not a copy.
        assertSame(sim, DollCandice.maybeEncryptPayloadForPath(temp.resolve("loose.sim"), sim));
    }
}
