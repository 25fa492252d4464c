package com.jaltevia.customs.fbxmoffler.util;

import com.jaltevia.customs.fbxmoffler.FBXMoffler;
import com.jaltevia.customs.fbxmoffler.core.Bone;
import com.jaltevia.customs.fbxmoffler.core.FBXAnimation;
import com.jaltevia.customs.fbxmoffler.core.FBXModel;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

public final class BoneDumpWriter {
    private static final DateTimeFormatter TS_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private BoneDumpWriter() {}

    public static void writeVmdDump(String presetId, String stateKey, Path clipPath, FBXModel model, FBXAnimation animation) {
        if (clipPath == null || animation == null || model == null || model.bones == null) return;
        String fileName = clipPath.getFileName().toString().toLowerCase(Locale.ROOT);
        if (!fileName.endsWith(".vmd")) return;

        try {
            Path debugRoot = FabricLoader.getInstance().getConfigDir()
                    .resolve("fbxmoffler")
                    .resolve("debug")
                    .resolve("vmd_bone_dumps");
            Files.createDirectories(debugRoot);

            String stem = sanitizeFileName(stripExt(clipPath.getFileName().toString()));
            String safePreset = sanitizeFileName(presetId == null || presetId.isBlank() ? "unknown" : presetId);
            String safeState = sanitizeFileName(stateKey == null || stateKey.isBlank() ? "unknown" : stateKey);
            Path out = debugRoot.resolve(safePreset + "__" + safeState + "__" + stem + ".txt");

            List<String> lines = new ArrayList<>(2048);
            lines.add("FBXMoffler VMD Bone Dump");
            lines.add("timestamp=" + LocalDateTime.now().format(TS_FORMAT));
            lines.add("presetId=" + safePreset);
            lines.add("state=" + safeState);
            lines.add("clipFile=" + clipPath.getFileName());
            lines.add("modelBoneCount=" + model.bones.length);
            lines.add("animChannelCount=" + animation.channels.size());
            lines.add("");
            lines.add("[model_bones]");

            for (int i = 0; i < model.bones.length; i++) {
                Bone b = model.bones[i];
                if (b == null) continue;
                String name = b.name == null ? "" : b.name;
                String normalized = normalize(name);
                String compact = compact(normalized);
                lines.add(String.format(Locale.ROOT,
                        "%04d | idx=%d | parent=%d | name=%s | normalized=%s | compact=%s",
                        i, b.index, b.parentIndex, name, normalized, compact));
            }

            lines.add("");
            lines.add("[animation_channels]");
            int channelIndex = 0;
            for (String key : animation.channels.keySet()) {
                String name = key == null ? "" : key;
                String normalized = normalize(name);
                String compact = compact(normalized);
                lines.add(String.format(Locale.ROOT,
                        "%04d | name=%s | normalized=%s | compact=%s",
                        channelIndex++, name, normalized, compact));
            }

            Map<String, List<String>> compactToAnim = new LinkedHashMap<>();
            for (String key : animation.channels.keySet()) {
                String compact = compact(normalize(key));
                if (compact.isEmpty()) continue;
                compactToAnim.computeIfAbsent(compact, k -> new ArrayList<>()).add(key);
            }

            lines.add("");
            lines.add("[model_to_anim_compact_matches]");
            for (int i = 0; i < model.bones.length; i++) {
                Bone b = model.bones[i];
                if (b == null || b.name == null) continue;
                String modelCompact = compact(normalize(b.name));
                if (modelCompact.isEmpty()) continue;
                List<String> direct = compactToAnim.get(modelCompact);
                if (direct == null || direct.isEmpty()) continue;
                lines.add(String.format(Locale.ROOT,
                        "%04d | model=%s | compact=%s | animMatches=%s",
                        i, b.name, modelCompact, String.join(", ", direct)));
            }

            lines.add("");
            lines.add("[unmatched_animation_compacts]");
            List<String> unmatched = new ArrayList<>();
            for (String key : animation.channels.keySet()) {
                String animCompact = compact(normalize(key));
                if (animCompact.isEmpty()) continue;
                boolean found = false;
                for (Bone b : model.bones) {
                    if (b == null || b.name == null) continue;
                    String modelCompact = compact(normalize(b.name));
                    if (animCompact.equals(modelCompact)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    unmatched.add(key + " -> " + animCompact);
                }
            }
            unmatched.sort(Comparator.naturalOrder());
            lines.addAll(unmatched);

            Files.write(out, lines, StandardCharsets.UTF_8);
            FBXMoffler.LOGGER.info("[FBXMoffler] VMD bone dump written: {}", out.toAbsolutePath());
        } catch (IOException e) {
            FBXMoffler.LOGGER.warn("[FBXMoffler] Failed writing VMD bone dump: {}", e.getMessage());
        }
    }

    private static String stripExt(String filename) {
        if (filename == null) return "";
        int dot = filename.lastIndexOf('.');
        return dot > 0 ? filename.substring(0, dot) : filename;
    }

    private static String sanitizeFileName(String s) {
        if (s == null || s.isBlank()) return "unknown";
        return s.replaceAll("[^a-zA-Z0-9._-]", "_");
    }

    private static String normalize(String s) {
        if (s == null) return "";
        String normalized = s.replace("\u0000", "").trim().toLowerCase(Locale.ROOT);
        return normalized.replaceAll("\\s+", " ");
    }

    private static String compact(String s) {
        if (s == null || s.isBlank()) return "";
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (Character.isLetterOrDigit(ch)) {
                sb.append(ch);
            }
        }
        return sb.toString();
    }
}
