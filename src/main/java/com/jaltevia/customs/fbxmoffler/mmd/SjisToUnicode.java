package com.jaltevia.customs.fbxmoffler.mmd;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Shift_JIS to Unicode decoder for MMD text fields.
 */
public final class SjisToUnicode {
    private static final Charset SHIFT_JIS = Charset.forName("Shift_JIS");

    private SjisToUnicode() {
    }

    /**
     * Decodes bytes as Shift_JIS and stops at the first C-string null.
     */
    public static String decode(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return "";
        }

        // Only bytes before the first 0 are decoded. Anything after it is ignored, and a leading 0
        // yields "".
        int end = 0;
        while (end < bytes.length && bytes[end] != 0) {
            end++;
        }

        if (end <= 0) {
            return "";
        }

        return new String(bytes, 0, end, SHIFT_JIS);
    }

    /**
     * Reads up to {@code byteCount} bytes from the buffer and decodes them with
     * {@link #decode(byte[])}.
     */
    public static String decode(ByteBuffer bb, int byteCount) {
        if (bb == null || byteCount <= 0) {
            return "";
        }

        // The buffer advances by the whole field, even past an early 0, so the next field starts
        // in the right place. A short buffer yields fewer bytes rather than an exception.
        int readable = Math.min(byteCount, bb.remaining());
        byte[] raw = new byte[readable];
        bb.get(raw);
        return decode(raw);
    }

    /**
     * Decodes bytes as UTF-8 and stops at the first C-string null.
     */
    public static String decodeUtf8Fallback(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return "";
        }

        int end = 0;
        while (end < bytes.length && bytes[end] != 0) {
            end++;
        }

        if (end <= 0) {
            return "";
        }

        return new String(bytes, 0, end, StandardCharsets.UTF_8);
    }
}
