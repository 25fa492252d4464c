package com.quarerel.custom.lib.dollcandice;

import java.io.IOException;

/**
 * Holds the session passphrase in memory only.
 */
public final class DcPassphraseVault {
    private static volatile String sessionPassphrase;

    private DcPassphraseVault() {
    }

    public static void setSessionPassphrase(String passphrase) {
        sessionPassphrase = passphrase;
    }

    public static void clearSessionPassphrase() {
        sessionPassphrase = null;
    }

    /**
     * The session passphrase wins when it is non-blank; otherwise the system property is used, read
     * the same way as the keystore folder override.
     */
    public static String resolveRequiredPassphrase() throws IOException {
        String session = sessionPassphrase;
        if (session != null && !session.isBlank()) {
            return session;
        }
        String override = System.getProperty("lumina.dollcandice.passphrase");
        if (override != null && !override.isBlank()) {
            return override;
        }
        throw new IOException("DollCandice passphrase is not set: set a session passphrase or the"
                + " lumina.dollcandice.passphrase system property.");
    }
}
