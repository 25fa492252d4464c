package com.jaltevia.customs.fbxmoffler.preset.item;

import com.jaltevia.customs.fbxmoffler.animation.AnimationState;
import com.jaltevia.customs.fbxmoffler.preset.ModelPresetConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class ItemAttachmentModeUtil {
    private static final AnimationState[] ATTACHMENT_STATE_POOL = new AnimationState[] {
            AnimationState.IDLE,
            AnimationState.WALKING,
            AnimationState.SPRINTING,
            AnimationState.SNEAKING,
            AnimationState.SNEAKING_WALKING,
            AnimationState.JUMPING,
            AnimationState.SWIMMING,
            AnimationState.SWIMMING_IDLE,
            AnimationState.IN_WATER,
            AnimationState.CLIMBING,
            AnimationState.RIDING,
            AnimationState.SLEEPING,
            AnimationState.ELYTRA_FLYING,
            AnimationState.FLYING,
            AnimationState.USING_ITEM,
            AnimationState.ATTACKING,
            AnimationState.DYING
    };

    private ItemAttachmentModeUtil() {
    }

    public static boolean isAttachmentMode(ModelPresetConfig cfg) {
        ensureStateConfig(cfg);
        return cfg != null && cfg.itemPresetMode == ModelPresetConfig.ItemPresetMode.ATTACHMENT;
    }

    public static void ensureStateConfig(ModelPresetConfig cfg) {
        if (cfg == null) return;
        if (cfg.itemPresetMode == null) {
            cfg.itemPresetMode = ModelPresetConfig.ItemPresetMode.HANDS;
        }
        if (cfg.itemAttachmentStates == null) {
            cfg.itemAttachmentStates = new ArrayList<>();
        }

        Map<AnimationState, ModelPresetConfig.ItemAttachmentStateConfig> byState = new LinkedHashMap<>();
        for (ModelPresetConfig.ItemAttachmentStateConfig row : cfg.itemAttachmentStates) {
            if (row == null) continue;
            AnimationState state = parseAnimState(row.stateKey);
            if (state == null) continue;
            String alias = sanitizeAlias(row.alias);
            if (alias.isEmpty()) {
                alias = "state_" + state.name().toLowerCase(Locale.ROOT);
            }
            ModelPresetConfig.ItemAttachmentStateConfig normalized = new ModelPresetConfig.ItemAttachmentStateConfig();
            normalized.alias = alias;
            normalized.stateKey = state.name();
            normalized.ownerPresetDomain = row.ownerPresetDomain == null
                    ? ModelPresetConfig.PresetDomain.PLAYER : row.ownerPresetDomain;
            normalized.ownerPresetId = sanitizePresetId(row.ownerPresetId);
            normalized.ownerBone = sanitizeBone(row.ownerBone);
            byState.putIfAbsent(state, normalized);
        }

        if (cfg.itemPresetMode == ModelPresetConfig.ItemPresetMode.ATTACHMENT) {
            ModelPresetConfig.ItemAttachmentStateConfig defaultRow = byState.get(AnimationState.IDLE);
            if (defaultRow == null) {
                defaultRow = new ModelPresetConfig.ItemAttachmentStateConfig();
                defaultRow.alias = "default";
                defaultRow.stateKey = AnimationState.IDLE.name();
                defaultRow.ownerPresetDomain = ModelPresetConfig.PresetDomain.PLAYER;
                defaultRow.ownerPresetId = "";
                defaultRow.ownerBone = "";
                byState.put(AnimationState.IDLE, defaultRow);
            } else {
                defaultRow.alias = "default";
                defaultRow.ownerPresetId = "";
                defaultRow.ownerBone = "";
            }
        }

        cfg.itemAttachmentStates = new ArrayList<>(byState.values());
    }

    public static List<AnimationState> editableStates(ModelPresetConfig cfg) {
        ensureStateConfig(cfg);
        if (!isAttachmentMode(cfg)) {
            List<AnimationState> out = new ArrayList<>();
            for (ItemAnimationState state : ItemAnimationState.values()) {
                out.add(state.mappedState());
            }
            return out;
        }

        List<AnimationState> out = new ArrayList<>();
        for (ModelPresetConfig.ItemAttachmentStateConfig row : cfg.itemAttachmentStates) {
            AnimationState mapped = parseAnimState(row == null ? null : row.stateKey);
            if (mapped == null || out.contains(mapped)) continue;
            out.add(mapped);
        }
        if (out.isEmpty()) {
            out.add(AnimationState.IDLE);
        }
        return out;
    }

    public static String stateKeyForState(ModelPresetConfig cfg, AnimationState state) {
        if (state == null) return AnimationState.IDLE.name();
        AnimationState canonical = canonical(state);
        ensureStateConfig(cfg);
        if (!isAttachmentMode(cfg)) {
            ItemAnimationState mapped = ItemAnimationState.fromConfigKey(canonical.name());
            return mapped == null ? AnimationState.IDLE.name() : mapped.configKey();
        }
        return canonical.name();
    }

    public static String displayNameForState(ModelPresetConfig cfg, AnimationState state) {
        if (state == null) return "";
        AnimationState canonical = canonical(state);
        ensureStateConfig(cfg);
        if (!isAttachmentMode(cfg)) {
            ItemAnimationState mapped = ItemAnimationState.fromConfigKey(canonical.name());
            return mapped == null ? canonical.name() : mapped.displayName();
        }
        for (ModelPresetConfig.ItemAttachmentStateConfig row : cfg.itemAttachmentStates) {
            if (row == null) continue;
            AnimationState parsed = parseAnimState(row.stateKey);
            if (parsed == canonical) {
                return row.alias == null || row.alias.isBlank() ? canonical.name() : row.alias;
            }
        }
        return canonical.name();
    }

    public static AnimationState parseUiState(ModelPresetConfig cfg, String raw) {
        ensureStateConfig(cfg);
        if (raw == null || raw.isBlank()) return AnimationState.IDLE;
        if (!isAttachmentMode(cfg)) {
            ItemAnimationState mapped = ItemAnimationState.fromConfigKey(raw);
            return mapped == null ? AnimationState.IDLE : mapped.mappedState();
        }

        String normalized = raw.trim();
        for (ModelPresetConfig.ItemAttachmentStateConfig row : cfg.itemAttachmentStates) {
            if (row == null) continue;
            String alias = sanitizeAlias(row.alias);
            if (alias.isEmpty()) continue;
            if (alias.equalsIgnoreCase(normalized)) {
                AnimationState state = parseAnimState(row.stateKey);
                if (state != null) return state;
            }
        }
        AnimationState parsed = parseAnimState(normalized);
        return parsed == null ? AnimationState.IDLE : parsed;
    }

    public static ModelPresetConfig.ItemAttachmentStateConfig addBoneState(ModelPresetConfig cfg,
                                                                            String ownerPresetId,
                                                                            ModelPresetConfig.PresetDomain domain,
                                                                            String ownerBone) {
        ensureStateConfig(cfg);
        if (!isAttachmentMode(cfg)) return null;

        String presetId = sanitizePresetId(ownerPresetId);
        String bone = sanitizeBone(ownerBone);
        if (presetId.isEmpty() || bone.isEmpty()) return null;

        String alias = "bone_" + sanitizeAliasToken(bone);
        if (alias.equals("bone_")) return null;

        ModelPresetConfig.PresetDomain ownerDomain = domain == null ? ModelPresetConfig.PresetDomain.PLAYER : domain;
        for (ModelPresetConfig.ItemAttachmentStateConfig row : cfg.itemAttachmentStates) {
            if (row == null) continue;
            ModelPresetConfig.PresetDomain rowDomain = row.ownerPresetDomain == null
                    ? ModelPresetConfig.PresetDomain.PLAYER : row.ownerPresetDomain;
            if (rowDomain == ownerDomain && sanitizePresetId(row.ownerPresetId).equals(presetId)
                    && sanitizeBone(row.ownerBone).equalsIgnoreCase(bone)) {
                row.ownerBone = bone;
                return row;
            }
        }

        for (ModelPresetConfig.ItemAttachmentStateConfig row : cfg.itemAttachmentStates) {
            if (row == null) continue;
            if (alias.equalsIgnoreCase(sanitizeAlias(row.alias)) && sanitizePresetId(row.ownerPresetId).isEmpty()) {
                row.ownerPresetDomain = domain == null ? ModelPresetConfig.PresetDomain.PLAYER : domain;
                row.ownerPresetId = presetId;
                row.ownerBone = bone;
                return row;
            }
        }

        LinkedHashSet<AnimationState> used = new LinkedHashSet<>();
        for (ModelPresetConfig.ItemAttachmentStateConfig row : cfg.itemAttachmentStates) {
            AnimationState mapped = parseAnimState(row == null ? null : row.stateKey);
            if (mapped != null) used.add(mapped);
        }

        AnimationState chosen = null;
        for (AnimationState candidate : ATTACHMENT_STATE_POOL) {
            if (!used.contains(candidate)) {
                chosen = candidate;
                break;
            }
        }
        if (chosen == null) return null;

        String baseAlias = alias;
        for (int n = 2; aliasInUse(cfg, alias); n++) {
            alias = baseAlias + "_" + n;
        }

        ModelPresetConfig.ItemAttachmentStateConfig created = new ModelPresetConfig.ItemAttachmentStateConfig();
        created.alias = alias;
        created.stateKey = chosen.name();
        created.ownerPresetDomain = domain == null ? ModelPresetConfig.PresetDomain.PLAYER : domain;
        created.ownerPresetId = presetId;
        created.ownerBone = bone;
        cfg.itemAttachmentStates.add(created);
        return created;
    }

    public static String resolveAttachmentStateKey(ModelPresetConfig cfg,
                                                   String ownerPresetId,
                                                   ModelPresetConfig.PresetDomain ownerDomain,
                                                   String ownerBone) {
        ensureStateConfig(cfg);
        if (!isAttachmentMode(cfg)) return AnimationState.IDLE.name();

        String presetId = sanitizePresetId(ownerPresetId);
        String bone = sanitizeBone(ownerBone);

        String fallback = AnimationState.IDLE.name();
        for (ModelPresetConfig.ItemAttachmentStateConfig row : cfg.itemAttachmentStates) {
            if (row == null) continue;
            AnimationState mapped = parseAnimState(row.stateKey);
            if (mapped == null) continue;
            String alias = sanitizeAlias(row.alias);
            if ("default".equals(alias)) {
                fallback = mapped.name();
                continue;
            }

            ModelPresetConfig.PresetDomain domain = row.ownerPresetDomain == null
                    ? ModelPresetConfig.PresetDomain.PLAYER : row.ownerPresetDomain;
            if (domain != (ownerDomain == null ? ModelPresetConfig.PresetDomain.PLAYER : ownerDomain)) continue;
            if (!sanitizePresetId(row.ownerPresetId).equals(presetId)) continue;
            if (sanitizeBone(row.ownerBone).equalsIgnoreCase(bone)) {
                return mapped.name();
            }
        }
        return fallback;
    }

    public static List<ModelPresetConfig.ItemAttachmentStateConfig> copyAttachmentStates(List<ModelPresetConfig.ItemAttachmentStateConfig> src) {
        List<ModelPresetConfig.ItemAttachmentStateConfig> out = new ArrayList<>();
        if (src == null || src.isEmpty()) return out;
        for (ModelPresetConfig.ItemAttachmentStateConfig row : src) {
            if (row == null) continue;
            AnimationState mapped = parseAnimState(row.stateKey);
            if (mapped == null) continue;
            ModelPresetConfig.ItemAttachmentStateConfig copy = new ModelPresetConfig.ItemAttachmentStateConfig();
            copy.alias = sanitizeAlias(row.alias);
            if (copy.alias.isEmpty()) {
                copy.alias = "state_" + mapped.name().toLowerCase(Locale.ROOT);
            }
            copy.stateKey = mapped.name();
            copy.ownerPresetDomain = row.ownerPresetDomain == null
                    ? ModelPresetConfig.PresetDomain.PLAYER : row.ownerPresetDomain;
            copy.ownerPresetId = sanitizePresetId(row.ownerPresetId);
            copy.ownerBone = sanitizeBone(row.ownerBone);
            out.add(copy);
        }
        return out;
    }

    private static boolean aliasInUse(ModelPresetConfig cfg, String alias) {
        for (ModelPresetConfig.ItemAttachmentStateConfig row : cfg.itemAttachmentStates) {
            if (row != null && alias.equalsIgnoreCase(sanitizeAlias(row.alias))) return true;
        }
        return false;
    }

    private static AnimationState parseAnimState(String raw) {
        if (raw == null || raw.isBlank()) return null;
        try {
            return canonical(AnimationState.valueOf(raw.trim().toUpperCase(Locale.ROOT)));
        } catch (Exception ignored) {
            return null;
        }
    }

    private static AnimationState canonical(AnimationState state) {
        if (state == null) return AnimationState.IDLE;
        return state == AnimationState.FALLING ? AnimationState.JUMPING : state;
    }

    private static String sanitizePresetId(String id) {
        if (id == null) return "";
        return id.trim();
    }

    private static String sanitizeBone(String bone) {
        if (bone == null) return "";
        String cleaned = bone.replace("\u0000", "").trim();
        if (cleaned.isEmpty() || "none".equalsIgnoreCase(cleaned)) return "";
        return cleaned;
    }

    private static String sanitizeAlias(String alias) {
        if (alias == null) return "";
        String cleaned = alias.replace("\u0000", "").trim();
        if (cleaned.isEmpty()) return "";
        return cleaned.toLowerCase(Locale.ROOT);
    }

    private static String sanitizeAliasToken(String raw) {
        if (raw == null) return "";
        String token = raw.replace("\u0000", "").trim().toLowerCase(Locale.ROOT);
        token = token.replaceAll("[^a-z0-9_\\- ]", "");
        token = token.replace(' ', '_').replace('-', '_');
        token = token.replaceAll("_+", "_").replaceAll("^_+|_+$", "");
        return token;
    }
}
