package com.jaltevia.customs.fbxmoffler.ui;

import com.jaltevia.customs.fbxmoffler.core.Bone;
import com.jaltevia.customs.fbxmoffler.core.FBXLoader;
import com.jaltevia.customs.fbxmoffler.core.FBXMesh;
import com.jaltevia.customs.fbxmoffler.core.FBXModel;
import com.jaltevia.customs.fbxmoffler.mmd.MmdRuntimeBundle;
import com.jaltevia.customs.fbxmoffler.preset.ModelPreset;
import com.jaltevia.customs.fbxmoffler.preset.ModelPresetConfig;
import com.jaltevia.customs.fbxmoffler.preset.PresetManager;
import com.jaltevia.customs.fbxmoffler.preset.entity.EntityPresetManager;
import com.jaltevia.customs.fbxmoffler.util.AssetFormatSupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class ItemAttachmentStateCreateScreen extends Screen {
    private final ItemAnimationMappingScreen parent;
    private final ModelPreset itemPreset;

    private ModelPresetConfig.PresetDomain selectedDomain = ModelPresetConfig.PresetDomain.PLAYER;
    private final List<ModelPreset> presetOptions = new ArrayList<>();
    private int selectedPresetIndex = -1;
    private final List<String> boneOptions = new ArrayList<>();
    private int selectedBoneIndex = -1;

    private Button domainBtn;
    private Button presetBtn;
    private Button boneBtn;
    private String status = "";
    private int statusColor = 0xFFFFFFFF;

    ItemAttachmentStateCreateScreen(ItemAnimationMappingScreen parent, ModelPreset itemPreset) {
        super(Component.literal("Add Attachment State - " + itemPreset.config.name));
        this.parent = parent;
        this.itemPreset = itemPreset;
    }

    @Override
    protected void init() {
        int cx = this.width / 2;
        int y = this.height / 2 - 36;

        domainBtn = Button.builder(domainLabel(), b -> cycleDomain())
                .bounds(cx - 140, y, 280, 20)
                .build();
        presetBtn = Button.builder(Component.literal("Preset: (none)"), b -> cyclePreset())
                .bounds(cx - 140, y + 26, 280, 20)
                .build();
        boneBtn = Button.builder(Component.literal("Bone: (none)"), b -> cycleBone())
                .bounds(cx - 140, y + 52, 280, 20)
                .build();

        Button createBtn = Button.builder(Component.literal("Create"), b -> createState())
                .bounds(cx - 72, y + 88, 68, 20)
                .build();
        Button cancelBtn = Button.builder(Component.literal("Cancel"), b -> onClose())
                .bounds(cx + 6, y + 88, 68, 20)
                .build();

        this.addRenderableWidget(domainBtn);
        this.addRenderableWidget(presetBtn);
        this.addRenderableWidget(boneBtn);
        this.addRenderableWidget(createBtn);
        this.addRenderableWidget(cancelBtn);

        reloadPresetOptions();
        refreshButtons();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        ctx.centeredText(this.font, this.title, this.width / 2, this.height / 2 - 62, 0xFFFFFFFF);
        ctx.centeredText(this.font,
                "Pick owner preset + bone to create state alias bone_<name>.",
                this.width / 2,
                this.height / 2 - 50,
                0xFFAAAAAA);
        if (!status.isEmpty()) {
            ctx.centeredText(this.font, status, this.width / 2, this.height / 2 + 58, statusColor);
        }
        super.extractRenderState(ctx, mouseX, mouseY, delta);
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }

    private void cycleDomain() {
        selectedDomain = selectedDomain == ModelPresetConfig.PresetDomain.PLAYER
                ? ModelPresetConfig.PresetDomain.ENTITY
                : ModelPresetConfig.PresetDomain.PLAYER;
        reloadPresetOptions();
        refreshButtons();
    }

    private void cyclePreset() {
        if (presetOptions.isEmpty()) return;
        selectedPresetIndex = (selectedPresetIndex + 1) % presetOptions.size();
        reloadBones();
        refreshButtons();
    }

    private void cycleBone() {
        if (boneOptions.isEmpty()) return;
        selectedBoneIndex = (selectedBoneIndex + 1) % boneOptions.size();
        refreshButtons();
    }

    private void createState() {
        ModelPreset owner = selectedPreset();
        String bone = selectedBone();
        if (owner == null) {
            setStatus("Select an owner preset.", 0xFFFF5555);
            return;
        }
        if (bone.isEmpty()) {
            setStatus("Select a bone.", 0xFFFF5555);
            return;
        }
        parent.onAttachmentStateCreated(owner.id, selectedDomain, bone);
        if (minecraft != null) {
            minecraft.gui.setScreen(parent);
        }
    }

    private void reloadPresetOptions() {
        presetOptions.clear();
        if (selectedDomain == ModelPresetConfig.PresetDomain.PLAYER) {
            presetOptions.addAll(PresetManager.getInstance().getAllPresets());
        } else {
            presetOptions.addAll(EntityPresetManager.getInstance().getAllPresets());
        }
        if (presetOptions.isEmpty()) {
            selectedPresetIndex = -1;
            boneOptions.clear();
            selectedBoneIndex = -1;
            return;
        }
        if (selectedPresetIndex < 0 || selectedPresetIndex >= presetOptions.size()) {
            selectedPresetIndex = 0;
        }
        reloadBones();
    }

    private void reloadBones() {
        boneOptions.clear();
        selectedBoneIndex = -1;
        ModelPreset owner = selectedPreset();
        if (owner == null) {
            return;
        }
        LinkedHashSet<String> names = new LinkedHashSet<>();
        FBXModel model = owner.getModel();
        if (model == null) {
            model = tryLoadOwnerModel(owner);
        }
        if (model != null && model.bones != null) {
            for (Bone bone : model.bones) {
                if (bone == null || bone.name == null) continue;
                String normalized = sanitizeBone(bone.name);
                if (!normalized.isEmpty()) {
                    names.add(normalized);
                }
            }
        }
        boneOptions.addAll(names);
        if (!boneOptions.isEmpty()) {
            selectedBoneIndex = 0;
        }
    }

    private FBXModel tryLoadOwnerModel(ModelPreset owner) {
        if (owner == null || owner.config == null || owner.folder == null) {
            return null;
        }
        if (owner.config.modelFile == null || owner.config.modelFile.isBlank()) {
            return null;
        }
        Path modelPath = owner.folder.resolve(owner.config.modelFile);
        if (!Files.isRegularFile(modelPath)) {
            return null;
        }
        try {
            if (AssetFormatSupport.isMmdModelFile(owner.config.modelFile)) {
                MmdRuntimeBundle runtime = MmdRuntimeBundle.load(modelPath);
                runtime.setFlipUv(owner.config.flipUv);
                return runtime.baseModel();
            }
            FBXModel model = FBXLoader.load(modelPath);
            // Invert V coordinates unless the preset has flipUv set
            if (!owner.config.flipUv && model != null && model.meshes != null) {
                for (FBXMesh mesh : model.meshes) {
                    if (mesh == null || mesh.texCoords == null) continue;
                    for (int i = 1; i < mesh.texCoords.length; i += 2) {
                        float v = mesh.texCoords[i];
                        mesh.texCoords[i] = Float.isFinite(v) ? 1.0f - v : 0.0f;
                    }
                }
            }
            return model;
        } catch (Exception ignored) {
            return null;
        }
    }

    private ModelPreset selectedPreset() {
        if (selectedPresetIndex < 0 || selectedPresetIndex >= presetOptions.size()) {
            return null;
        }
        return presetOptions.get(selectedPresetIndex);
    }

    private String selectedBone() {
        if (selectedBoneIndex < 0 || selectedBoneIndex >= boneOptions.size()) {
            return "";
        }
        return sanitizeBone(boneOptions.get(selectedBoneIndex));
    }

    private void refreshButtons() {
        if (domainBtn != null) {
            domainBtn.setMessage(domainLabel());
        }
        if (presetBtn != null) {
            ModelPreset owner = selectedPreset();
            String label = owner == null ? "(none)" : trimLabel(owner.config.name + " [" + owner.id + "]", 34);
            presetBtn.setMessage(Component.literal("Preset: " + label));
            presetBtn.active = !presetOptions.isEmpty();
        }
        if (boneBtn != null) {
            String bone = selectedBone();
            boneBtn.setMessage(Component.literal("Bone: " + (bone.isEmpty() ? "(none)" : trimLabel(bone, 36))));
            boneBtn.active = !boneOptions.isEmpty();
        }
    }

    private Component domainLabel() {
        return Component.literal("Owner Domain: " +
                (selectedDomain == ModelPresetConfig.PresetDomain.PLAYER ? "Player Preset" : "Entity Preset"));
    }

    private void setStatus(String msg, int color) {
        this.status = msg == null ? "" : msg;
        this.statusColor = color;
    }

    private static String sanitizeBone(String raw) {
        if (raw == null) return "";
        String out = raw.replace("\u0000", "").trim();
        return (out.isEmpty() || "none".equalsIgnoreCase(out)) ? "" : out;
    }

    private static String trimLabel(String text, int maxChars) {
        if (text == null) return "";
        if (text.length() <= maxChars) return text;
        return text.substring(0, Math.max(0, maxChars - 3)) + "...";
    }
}
