package com.jaltevia.customs.fbxmoffler.mmd;

import java.text.Normalizer;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

final class MmdBoneNameMatching {
    private MmdBoneNameMatching() {
    }

    static String normalizeBoneName(String value) {
        if (value == null) {
            return "";
        }
        String normalized = Normalizer.normalize(value, Normalizer.Form.NFKC);
        normalized = normalized.replace("\u0000", "");
        normalized = normalized.trim().toLowerCase(Locale.ROOT);
        return normalized.replaceAll("\\s+", " ");
    }

    static String stripBonePath(String name) {
        if (name == null || name.isBlank()) {
            return "";
        }
        String s = name;
        int pipe = s.lastIndexOf('|');
        if (pipe >= 0 && pipe + 1 < s.length()) {
            s = s.substring(pipe + 1);
        }
        int slash = Math.max(s.lastIndexOf('/'), s.lastIndexOf('\\'));
        if (slash >= 0 && slash + 1 < s.length()) {
            s = s.substring(slash + 1);
        }
        int colon = s.lastIndexOf(':');
        if (colon >= 0 && colon + 1 < s.length()) {
            s = s.substring(colon + 1);
        }
        return s;
    }

    static String compactBoneName(String value) {
        String normalized = normalizeBoneName(value);
        if (normalized.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder(normalized.length());
        for (int i = 0; i < normalized.length(); i++) {
            char c = normalized.charAt(i);
            if (Character.isLetterOrDigit(c)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    static Set<String> canonicalKeys(String rawName) {
        Set<String> out = new LinkedHashSet<>();
        String normalized = normalizeBoneName(rawName);
        if (normalized.isEmpty()) {
            return out;
        }
        addCanonicalKeys(out, normalized);

        String stripped = normalizeBoneName(stripBonePath(normalized));
        if (!stripped.isEmpty() && !stripped.equals(normalized)) {
            addCanonicalKeys(out, stripped);
        }

        return out;
    }

    static int minContainsMatchLength(String compact) {
        if (compact == null || compact.isEmpty()) {
            return Integer.MAX_VALUE;
        }
        return hasNonAscii(compact) ? 2 : 4;
    }

    private static void addCanonicalKeys(Set<String> out, String normalizedName) {
        if (normalizedName == null || normalizedName.isBlank()) {
            return;
        }

        String compact = compactBoneName(normalizedName);

        if (equalsAny(normalizedName, "\u5168\u3066\u306e\u89AA") || equalsAny(compact, "root", "master", "allparent")) {
            out.add("root");
        }
        if (equalsAny(normalizedName, "\u64CD\u4F5C\u4E2D\u5FC3") || equalsAny(compact, "controlcenter", "operationcenter")) {
            out.add("control_center");
            out.add("center");
        }
        if (equalsAny(normalizedName, "\u30BB\u30F3\u30BF\u30FC") || equalsAny(compact, "center", "hips", "pelvis")) {
            out.add("center");
            out.add("hips");
        }
        if (containsAny(normalizedName, "\u30B0\u30EB\u30FC\u30D6") || equalsAny(compact, "groove")) {
            out.add("groove");
        }
        if (containsAny(normalizedName, "\u8170") || containsAny(compact, "waist")) {
            out.add("waist");
            out.add("hips");
        }
        if (containsAny(normalizedName, "\u4E0B\u534A\u8EAB") || containsAny(compact, "lowerbody")) {
            out.add("lower_body");
            out.add("hips");
        }
        if (containsAny(normalizedName, "\u4E0A\u534A\u8EAB2") || containsAny(compact, "upperbody2", "spine2", "chest2")) {
            out.add("upper_body_2");
            out.add("chest");
        } else if (containsAny(normalizedName, "\u4E0A\u534A\u8EAB") || containsAny(compact, "upperbody", "spine", "chest")) {
            out.add("upper_body");
            out.add("chest");
            out.add("spine");
        }
        if ((containsAny(normalizedName, "\u9996") && !containsAny(normalizedName, "\u8DB3\u9996", "\u624B\u9996"))
                || containsAny(compact, "neck")) {
            out.add("neck");
        }
        if (containsAny(normalizedName, "\u982D") || containsAny(compact, "head")) {
            out.add("head");
        }
        if (containsAny(normalizedName, "\u76EE") || containsAny(compact, "eye")) {
            out.add("eye");
        }

        SideInfo side = detectSide(normalizedName, compact);
        if (side == null || side.side == null || side.rest == null || side.rest.isBlank()) {
            return;
        }

        String sideId = side.side;
        String restNorm = normalizeBoneName(side.rest);
        String restCompact = compactBoneName(restNorm);

        boolean toe = containsAny(restNorm, "\u3064\u307E\u5148", "toe", "toebase")
                || containsAny(restCompact, "toe", "toebase");
        boolean ankle = containsAny(restNorm, "\u8DB3\u9996", "ankle", "foot")
                || containsAny(restCompact, "ankle", "foot");
        boolean knee = containsAny(restNorm, "\u3072\u3056", "\u819D", "knee", "calf", "lowerleg")
                || containsAny(restCompact, "knee", "calf", "lowerleg");
        boolean leg = containsAny(restNorm, "\u8DB3", "leg", "thigh", "upleg")
                || containsAny(restCompact, "leg", "thigh", "upleg");
        boolean shoulder = containsAny(restNorm, "\u80A9", "shoulder")
                || containsAny(restCompact, "shoulder");
        boolean arm = containsAny(restNorm, "\u8155", "arm", "upperarm")
                || containsAny(restCompact, "upperarm", "arm");
        boolean elbow = containsAny(restNorm, "\u3072\u3058", "\u8098", "elbow", "forearm", "lowerarm")
                || containsAny(restCompact, "elbow", "forearm", "lowerarm");
        boolean wrist = containsAny(restNorm, "\u624B\u9996", "wrist")
                || containsAny(restCompact, "wrist");
        boolean hand = containsAny(restNorm, "\u624B", "hand")
                || containsAny(restCompact, "hand");

        boolean thumb = containsAny(restNorm, "\u89AA\u6307", "thumb")
                || containsAny(restCompact, "thumb");
        boolean index = containsAny(restNorm, "\u4EBA\u6307", "index", "forefinger")
                || containsAny(restCompact, "index", "forefinger");
        boolean middle = containsAny(restNorm, "\u4E2D\u6307", "middle")
                || containsAny(restCompact, "middle");
        boolean ring = containsAny(restNorm, "\u85AC\u6307", "ring")
                || containsAny(restCompact, "ring");
        boolean pinky = containsAny(restNorm, "\u5C0F\u6307", "pinky", "little")
                || containsAny(restCompact, "pinky", "little");
        boolean chest = containsAny(restNorm, "\u80F8", "chest", "breast", "bust")
                || containsAny(restCompact, "chest", "breast", "bust");
        boolean eye = containsAny(restNorm, "\u76EE", "eye")
                || containsAny(restCompact, "eye");

        if (toe) {
            out.add(sideId + "_toe");
        }
        if (ankle) {
            out.add(sideId + "_ankle");
        }
        if (knee) {
            out.add(sideId + "_knee");
        }
        if (leg) {
            out.add(sideId + "_leg");
        }
        if (shoulder) {
            out.add(sideId + "_shoulder");
        }
        if (arm) {
            out.add(sideId + "_arm");
        }
        if (elbow) {
            out.add(sideId + "_elbow");
        }
        if (wrist) {
            out.add(sideId + "_wrist");
        }
        if (hand) {
            out.add(sideId + "_hand");
        }
        if (thumb) {
            out.add(sideId + "_thumb");
        }
        if (index) {
            out.add(sideId + "_index");
        }
        if (middle) {
            out.add(sideId + "_middle");
        }
        if (ring) {
            out.add(sideId + "_ring");
        }
        if (pinky) {
            out.add(sideId + "_pinky");
        }
        if (chest) {
            out.add(sideId + "_chest");
        }
        if (eye) {
            out.add(sideId + "_eye");
        }

        boolean isIk = containsAny(restNorm, "ik") || containsAny(restCompact, "ik");
        if (isIk) {
            out.add(sideId + "_ik");
            if (toe) {
                out.add(sideId + "_toe_ik");
            }
            if (ankle) {
                out.add(sideId + "_foot_ik");
            }
            if (leg || knee || ankle || toe) {
                out.add(sideId + "_leg_ik");
            }
            if (containsAny(restNorm, "\u89AA", "parent") || containsAny(restCompact, "parent")) {
                out.add(sideId + "_ik_parent");
                out.add(sideId + "_leg_ik_parent");
            }
        }

        if (containsAny(restNorm, "\u3082\u307F\u3042\u3052", "sidehair")
                || containsAny(restCompact, "sidehair")) {
            out.add(sideId + "_side_hair");
        }
    }

    private static SideInfo detectSide(String normalizedName, String compact) {
        if (normalizedName.startsWith("\u5DE6")) {
            return new SideInfo("left", normalizedName.substring(1));
        }
        if (normalizedName.startsWith("\u53F3")) {
            return new SideInfo("right", normalizedName.substring(1));
        }

        SideInfo tokenSide = detectTokenizedSide(normalizedName);
        if (tokenSide != null) {
            return tokenSide;
        }

        if (compact.startsWith("left")) {
            return new SideInfo("left", compact.substring(4));
        }
        if (compact.startsWith("right")) {
            return new SideInfo("right", compact.substring(5));
        }
        if (compact.endsWith("left") && compact.length() > 4) {
            return new SideInfo("left", compact.substring(0, compact.length() - 4));
        }
        if (compact.endsWith("right") && compact.length() > 5) {
            return new SideInfo("right", compact.substring(0, compact.length() - 5));
        }

        if (compact.startsWith("l") && compact.length() > 1) {
            return new SideInfo("left", compact.substring(1));
        }
        if (compact.startsWith("r") && compact.length() > 1) {
            return new SideInfo("right", compact.substring(1));
        }
        if (compact.endsWith("l") && compact.length() > 2) {
            return new SideInfo("left", compact.substring(0, compact.length() - 1));
        }
        if (compact.endsWith("r") && compact.length() > 2) {
            return new SideInfo("right", compact.substring(0, compact.length() - 1));
        }

        return null;
    }

    private static SideInfo detectTokenizedSide(String normalized) {
        String[] seps = {"_", "-", ".", " "};
        for (String sep : seps) {
            if (normalized.startsWith("left" + sep)) {
                return new SideInfo("left", normalized.substring(("left" + sep).length()));
            }
            if (normalized.startsWith("right" + sep)) {
                return new SideInfo("right", normalized.substring(("right" + sep).length()));
            }
            if (normalized.startsWith("l" + sep)) {
                return new SideInfo("left", normalized.substring(("l" + sep).length()));
            }
            if (normalized.startsWith("r" + sep)) {
                return new SideInfo("right", normalized.substring(("r" + sep).length()));
            }
            if (normalized.endsWith(sep + "left")) {
                return new SideInfo("left", normalized.substring(0, normalized.length() - (sep + "left").length()));
            }
            if (normalized.endsWith(sep + "right")) {
                return new SideInfo("right", normalized.substring(0, normalized.length() - (sep + "right").length()));
            }
            if (normalized.endsWith(sep + "l")) {
                return new SideInfo("left", normalized.substring(0, normalized.length() - (sep + "l").length()));
            }
            if (normalized.endsWith(sep + "r")) {
                return new SideInfo("right", normalized.substring(0, normalized.length() - (sep + "r").length()));
            }
        }
        return null;
    }

    private static boolean hasNonAscii(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) > 0x7f) {
                return true;
            }
        }
        return false;
    }

    private static boolean containsAny(String haystack, String... needles) {
        if (haystack == null || haystack.isBlank() || needles == null) {
            return false;
        }
        for (String n : needles) {
            if (n == null || n.isBlank()) {
                continue;
            }
            if (haystack.contains(n)) {
                return true;
            }
        }
        return false;
    }

    private static boolean equalsAny(String source, String... values) {
        if (source == null || source.isBlank() || values == null) {
            return false;
        }
        for (String v : values) {
            if (source.equals(v)) {
                return true;
            }
        }
        return false;
    }

    private record SideInfo(String side, String rest) {
    }
}
