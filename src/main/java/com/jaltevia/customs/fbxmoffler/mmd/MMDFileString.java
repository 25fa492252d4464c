package com.jaltevia.customs.fbxmoffler.mmd;

/**
 * Cleans names and header text read from MMD files.
 */
public final class MMDFileString {
    private MMDFileString() {
    }

    /**
     * Keeps the text before the first NUL and trims it, so a fixed-width field such as
     * "Pmd\0\0" or " 右足ＩＫ \0xyz" gives "Pmd" or "右足ＩＫ".
     */
    public static String sanitize(String value) {
        int nul = value.indexOf('\0');
        return (nul >= 0 ? value.substring(0, nul) : value).trim();
    }
}
