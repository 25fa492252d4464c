package com.jaltevia.customs.fbxmoffler.core;

import java.text.Normalizer;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

final class BoneNameMatching {
    private BoneNameMatching() {}

    private record SideInfo(String side, String rest) {}

    static String normalizeBoneName(String s) {
        if (s == null) {
            return "";
        }
        String normalized = Normalizer.normalize(s, Normalizer.Form.NFKC);
        normalized = normalized.replace("\u0000", "").trim().toLowerCase(Locale.ROOT);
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

    static String compactBoneName(String s) {
        String normalized = normalizeBoneName(s);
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

    static Set<String> canonicalKeys(String name) {
        Set<String> out = new LinkedHashSet<>();
        String normalized = normalizeBoneName(name);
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
        boolean nonAscii = hasNonAscii(compact);
        return nonAscii ? 2 : 4;
    }

    private static void addCanonicalKeys(Set<String> out, String normalizedName) {
        if (normalizedName == null || normalizedName.isBlank()) {
            return;
        }
        String compact = compactBoneName(normalizedName);
        if (equalsAny(normalizedName, "全ての親") || equalsAny(compact, "root", "master", "allparent")) {
            out.add("root");
        }
        if (equalsAny(normalizedName, "操作中心") || equalsAny(compact, "controlcenter", "operationcenter")) {
            out.add("control_center");
            out.add("center");
        }
        if (equalsAny(normalizedName, "センター") || equalsAny(compact, "center", "hips", "pelvis")) {
            out.add("center");
            out.add("hips");
        }
        if (containsAny(normalizedName, "グルーブ") || equalsAny(compact, "groove")) {
            out.add("groove");
        }
        if (containsAny(normalizedName, "腰") || containsAny(compact, "waist")) {
            out.add("waist");
            out.add("hips");
        }
        if (containsAny(normalizedName, "下半身") || containsAny(compact, "lowerbody")) {
            out.add("lower_body");
            out.add("hips");
        }
        if (containsAny(normalizedName, "上半身2") || containsAny(compact, "upperbody2", "spine2", "chest2")) {
            out.add("upper_body_2");
            out.add("chest");
        } else if (containsAny(normalizedName, "上半身") || containsAny(compact, "upperbody", "spine", "chest")) {
            out.add("upper_body");
            out.add("chest");
            out.add("spine");
        }
        if ((containsAny(normalizedName, "首") && !containsAny(normalizedName, "足首", "手首"))
            || containsAny(compact, "neck")) {
            out.add("neck");
        }
        if (containsAny(normalizedName, "頭") || containsAny(compact, "head")) {
            out.add("head");
        }
        if (containsAny(normalizedName, "目") || containsAny(compact, "eye")) {
            out.add("eye");
        }

        SideInfo side = detectSide(normalizedName, compact);
        if (side == null || side.side == null || side.rest == null || side.rest.isBlank()) {
            return;
        }
        String sideId = side.side;
        String restNorm = normalizeBoneName(side.rest);
        String restCompact = compactBoneName(restNorm);

        boolean toe = containsAny(restNorm, "つま先", "toe", "toebase")
            || containsAny(restCompact, "toe", "toebase");
        boolean ankle = containsAny(restNorm, "足首", "ankle", "foot")
            || containsAny(restCompact, "ankle", "foot");
        boolean knee = containsAny(restNorm, "ひざ", "膝", "knee", "calf", "lowerleg")
            || containsAny(restCompact, "knee", "calf", "lowerleg");
        boolean leg = containsAny(restNorm, "足", "leg", "thigh", "upleg")
            || containsAny(restCompact, "leg", "thigh", "upleg");
        boolean shoulder = containsAny(restNorm, "肩", "shoulder")
            || containsAny(restCompact, "shoulder");
        boolean arm = containsAny(restNorm, "腕", "arm", "upperarm")
            || containsAny(restCompact, "upperarm", "arm");
        boolean elbow = containsAny(restNorm, "ひじ", "肘", "elbow", "forearm", "lowerarm")
            || containsAny(restCompact, "elbow", "forearm", "lowerarm");
        boolean wrist = containsAny(restNorm, "手首", "wrist")
            || containsAny(restCompact, "wrist");
        boolean hand = containsAny(restNorm, "手", "hand")
            || containsAny(restCompact, "hand");
        boolean thumb = containsAny(restNorm, "親指", "thumb")
            || containsAny(restCompact, "thumb");
        boolean index = containsAny(restNorm, "人指", "index", "forefinger")
            || containsAny(restCompact, "index", "forefinger");
        boolean middle = containsAny(restNorm, "中指", "middle")
            || containsAny(restCompact, "middle");
        boolean ring = containsAny(restNorm, "薬指", "ring")
            || containsAny(restCompact, "ring");
        boolean pinky = containsAny(restNorm, "小指", "pinky", "little")
            || containsAny(restCompact, "pinky", "little");
        boolean chest = containsAny(restNorm, "胸", "chest", "breast", "bust")
            || containsAny(restCompact, "chest", "breast", "bust");
        boolean eye = containsAny(restNorm, "目", "eye")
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
            if (containsAny(restNorm, "親", "parent")
                || containsAny(restCompact, "parent")) {
                out.add(sideId + "_ik_parent");
                out.add(sideId + "_leg_ik_parent");
            }
        }

        if (containsAny(restNorm, "もみあげ", "sidehair")
            || containsAny(restCompact, "sidehair")) {
            out.add(sideId + "_side_hair");
        }
    }

    private static SideInfo detectSide(String normalizedName, String compact) {
        if (normalizedName.startsWith("左")) {
            return new SideInfo("left", normalizedName.substring(1));
        }
        if (normalizedName.startsWith("右")) {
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
        String[] seps = new String[] { "_", "-", ".", " " };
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
            if (s.charAt(i) > 0x7F) {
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
}
