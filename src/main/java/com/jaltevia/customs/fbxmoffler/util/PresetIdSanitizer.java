package com.jaltevia.customs.fbxmoffler.util;

import java.lang.reflect.Method;
import java.text.Normalizer;
import java.util.Locale;
import java.util.Set;

/**
 * Sanitizes preset IDs for use in filesystem paths.
 *
 * <p>Transliterates other scripts into Latin letters where possible and
 * collapses everything to a safe ASCII identifier for folder names.</p>
 */
public final class PresetIdSanitizer {

    /**
     * Checked after lowercasing. A match gets "_" appended, so "com1" becomes "com1_".
     */
    private static final java.util.Set<String> WINDOWS_RESERVED_NAMES = java.util.Set.of(
        "con",
        "prn",
        "aux",
        "nul",
        "com1",
        "com2",
        "com3",
        "com4",
        "com5",
        "com6",
        "com7",
        "com8",
        "com9",
        "lpt1",
        "lpt2",
        "lpt3",
        "lpt4",
        "lpt5",
        "lpt6",
        "lpt7",
        "lpt8",
        "lpt9"
    );

    /**
     * Written only once, under the class lock. volatile lets other threads see the result without
     * taking the lock.
     */
    private static volatile boolean icuInitialized = false;
    private static volatile Object icuTransliterator = null;
    private static volatile Method icuTransliterateMethod = null;

    private PresetIdSanitizer() {}

    public static String sanitizePresetId(String value) {
        // 1) Transliterate to Latin (best-effort)
        String out = transliterateToLatinAscii(value);

        // 2) Keep only safe ID chars
        out = toAsciiIdStream(out);
        out = out.replaceAll("[^A-Za-z0-9_]+", "_");
        // Collapses runs of underscores and trims underscores or dots at both ends. For example,
        // "__My--Preset__" ends up as "my_preset".
        out = out.replaceAll("_+", "_").replaceAll("^[_\\.]+|[_\\.]+$", "");
        out = out.toLowerCase(Locale.ROOT);

        // 3) Defend against pathological cases
        if (out.isBlank()) {
            // Keeps the id non-empty when nothing usable survives, e.g. for null or
            // punctuation-only input.
            out = "preset";
        }

        // Avoid Windows reserved names as folder ids.
        if (WINDOWS_RESERVED_NAMES.contains(out)) {
            out = out + "_";
        }

        return out;
    }

    private static String transliterateToLatinAscii(String value) {
        String out = (value == null) ? "" : value.trim();
        if (out.isBlank()) {
            return "";
        }

        // Normalize compatibility forms first (full-width digits/latin etc.).
        out = Normalizer.normalize(out, Normalizer.Form.NFKC);

        // Transliterate non-Latin scripts (kana/kanji/etc.) into Latin where possible.
        out = transliterateWithIcu(out);

        // If something slipped through as accented Latin, strip accents.
        out = Normalizer.normalize(out, Normalizer.Form.NFKD);
        // NFKD splits accented letters into base letter plus combining marks; removing the marks
        // turns "é" into "e".
        out = out.replaceAll("\\p{M}+", "");

        return out;
    }

    private static String toAsciiIdStream(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }

        // When we still have non-[A-Za-z0-9_] characters, preserve some information
        // by encoding codepoints as hex tokens rather than just discarding them.
        StringBuilder out = new StringBuilder(value.length());
        // Steps by code point so a surrogate pair yields one token, not two.
        for (int i = 0; i < value.length(); ) {
            int cp = value.codePointAt(i);
            i += Character.charCount(cp);

            if (cp < 128 && Character.isLetterOrDigit(cp)) {
                out.append((char) cp);
                continue;
            }

            if (cp == '_' || cp == '-' || Character.isWhitespace(cp)) {
                out.append('_');
                continue;
            }

            // Keep some identifying information without emitting raw non-ASCII.
            if (cp < 128) {
                out.append('_');
            } else if (Character.isLetterOrDigit(cp)) {
                // Hex is lowercase with no separator: code point 0x4e2d becomes "u4e2d", and
                // adjacent tokens run together.
                out.append('u').append(Integer.toHexString(cp));
            } else {
                out.append('_');
            }
        }
        return out.toString();
    }

    private static String transliterateWithIcu(String input) {
        if (input == null || input.isEmpty()) {
            return "";
        }

        ensureIcuInitialized();
        if (icuTransliterator == null || icuTransliterateMethod == null) {
            return input;
        }

        try {
            // ICU is called through reflection so it stays optional. Any failure, or a null
            // result, returns the input unchanged.
            Object out = icuTransliterateMethod.invoke(icuTransliterator, input);
            return (out == null) ? input : String.valueOf(out);
        } catch (Throwable ignored) {
            return input;
        }
    }

    private static void ensureIcuInitialized() {
        if (icuInitialized) {
            return;
        }

        // Double-checked locking: only the first caller performs the lookup.
        synchronized (PresetIdSanitizer.class) {
            if (icuInitialized) {
                return;
            }

            try {
                Class<?> transliteratorClass = Class.forName("com.ibm.icu.text.Transliterator");
                Method getInstance = transliteratorClass.getMethod("getInstance", String.class);
                Object transliterator = getInstance.invoke(null, "Any-Latin; Latin-ASCII");
                Method transliterate = transliteratorClass.getMethod("transliterate", String.class);

                icuTransliterator = transliterator;
                icuTransliterateMethod = transliterate;
            } catch (Throwable ignored) {
                // Optional dependency; fall back to no transliteration.
                icuTransliterator = null;
                icuTransliterateMethod = null;
            } finally {
                // Set in finally, so a failed lookup is never retried and later calls skip
                // transliteration.
                icuInitialized = true;
            }
        }
    }
}
