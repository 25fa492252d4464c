package com.jaltevia.customs.fbxmoffler.ui;

import com.jaltevia.customs.fbxmoffler.animation.AnimationState;
import com.jaltevia.customs.fbxmoffler.core.Bone;
import com.jaltevia.customs.fbxmoffler.core.FBXLoader;
import com.jaltevia.customs.fbxmoffler.core.FBXModel;
import com.jaltevia.customs.fbxmoffler.mmd.MmdRuntimeBundle;
import com.jaltevia.customs.fbxmoffler.preset.ModelPreset;
import com.jaltevia.customs.fbxmoffler.preset.ModelPresetConfig;
import com.jaltevia.customs.fbxmoffler.ui.commons.CyberSliderWidget;
import com.jaltevia.customs.fbxmoffler.util.AssetFormatSupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public final class ItemHandsScreen extends Screen {
    private static final int ROW_H = 24;
    private static final int PANEL_H = 186;
    private static final int DROPDOWN_ROW_H = 18;
    private static final int DROPDOWN_MAX_VISIBLE = 10;
    private static final int AUTO_MIN_SCORE = 700;

    private final AnimationMappingScreen parent;
    private final ModelPreset preset;
    private final ModelPresetConfig.ItemHoldingConfig working;
    private final List<String> boneOptions = new ArrayList<>();

    private Button autoBtn;
    private Button overridesBtn;
    private Button showBtn;
    private Button saveBtn;
    private Button cancelBtn;
    private ScaleAxisSlider scaleXSlider;
    private ScaleAxisSlider scaleYSlider;
    private ScaleAxisSlider scaleZSlider;
    private RotSlider mainRotXSlider;
    private RotSlider mainRotYSlider;
    private RotSlider mainRotZSlider;
    private RotSlider offRotXSlider;
    private RotSlider offRotYSlider;
    private RotSlider offRotZSlider;

    private int openRow = -1;
    private int optionScroll = 0;
    private String status = "";
    private int statusColor = 0xFFFFFFFF;

    public ItemHandsScreen(AnimationMappingScreen parent, ModelPreset preset, ModelPresetConfig.ItemHoldingConfig seed) {
        super(Component.literal("Item Hands - " + preset.config.name));
        this.parent = parent;
        this.preset = preset;
        this.working = copyConfig(seed);
    }

    @Override
    protected void init() {
        int cx = this.width / 2;
        this.autoBtn = Button.builder(Component.literal("Auto Fill"), b -> autoFillHandBones())
                .bounds(cx - 208, 34, 90, 20)
                .build();
        this.overridesBtn = Button.builder(Component.literal("Overrides"), b -> openOverridesEditor())
                .bounds(cx + 118, 34, 90, 20)
                .build();
        this.showBtn = Button.builder(showLabel(), b -> toggleShow())
                .bounds(cx - 110, 34, 220, 20)
                .build();
        addRenderableWidget(this.autoBtn);
        addRenderableWidget(this.overridesBtn);
        addRenderableWidget(this.showBtn);

        int px = this.width / 2 - 190;
        int py = 64;
        int pw = 380;

        int ctrlX = px + 170;
        int scaleY = py + 10 + 50;
        int scaleW = (pw - 180 - 8) / 3;
        int scaleGap = 4;
        this.scaleXSlider = new ScaleAxisSlider(ctrlX, scaleY, scaleW, 18, "X");
        this.scaleYSlider = new ScaleAxisSlider(ctrlX + scaleW + scaleGap, scaleY, scaleW, 18, "Y");
        this.scaleZSlider = new ScaleAxisSlider(ctrlX + (scaleW + scaleGap) * 2, scaleY, scaleW, 18, "Z");
        this.scaleXSlider.setScale(sanitizeScaleAxis(working.itemScaleX));
        this.scaleYSlider.setScale(sanitizeScaleAxis(working.itemScaleY));
        this.scaleZSlider.setScale(sanitizeScaleAxis(working.itemScaleZ));
        addRenderableWidget(this.scaleXSlider);
        addRenderableWidget(this.scaleYSlider);
        addRenderableWidget(this.scaleZSlider);

        int rotYMain = py + 84;
        int rotYOff = py + 116;
        int rotW = (pw - 180 - 8) / 3;
        int rotGap = 4;
        this.mainRotXSlider = new RotSlider(ctrlX, rotYMain, rotW, 18, "X");
        this.mainRotYSlider = new RotSlider(ctrlX + rotW + rotGap, rotYMain, rotW, 18, "Y");
        this.mainRotZSlider = new RotSlider(ctrlX + (rotW + rotGap) * 2, rotYMain, rotW, 18, "Z");
        this.offRotXSlider = new RotSlider(ctrlX, rotYOff, rotW, 18, "X");
        this.offRotYSlider = new RotSlider(ctrlX + rotW + rotGap, rotYOff, rotW, 18, "Y");
        this.offRotZSlider = new RotSlider(ctrlX + (rotW + rotGap) * 2, rotYOff, rotW, 18, "Z");
        this.mainRotXSlider.setAngle(sanitizeAngle(working.mainHandRotX));
        this.mainRotYSlider.setAngle(sanitizeAngle(working.mainHandRotY));
        this.mainRotZSlider.setAngle(sanitizeAngle(working.mainHandRotZ));
        this.offRotXSlider.setAngle(sanitizeAngle(working.offHandRotX));
        this.offRotYSlider.setAngle(sanitizeAngle(working.offHandRotY));
        this.offRotZSlider.setAngle(sanitizeAngle(working.offHandRotZ));
        addRenderableWidget(this.mainRotXSlider);
        addRenderableWidget(this.mainRotYSlider);
        addRenderableWidget(this.mainRotZSlider);
        addRenderableWidget(this.offRotXSlider);
        addRenderableWidget(this.offRotYSlider);
        addRenderableWidget(this.offRotZSlider);
        setTransformWidgetsActive(working.showHandItems);

        int y = this.height - 28;
        this.saveBtn = Button.builder(Component.literal("Save"), b -> saveAndClose())
                .bounds(cx - 72, y, 68, 20)
                .build();
        this.cancelBtn = Button.builder(Component.literal("Cancel"), b -> onClose())
                .bounds(cx + 6, y, 68, 20)
                .build();
        addRenderableWidget(this.saveBtn);
        addRenderableWidget(this.cancelBtn);

        loadBoneOptions();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        int px = this.width / 2 - 190;
        int py = 64;
        int pw = 380;
        int ph = PANEL_H;

        int labelX = px + 10;
        int selectX = px + 170;
        int selectW = pw - 180;

        ctx.centeredText(this.font, this.title, this.width / 2, 10, 0xFFFFFFFF);
        ctx.centeredText(this.font, "Attach main/offhand items to model bones.", this.width / 2, 22, 0xFFAAAAAA);

        ctx.fill(px, py, px + pw, py + ph, 0xAA111111);
        ctx.outline(px, py, pw, ph, 0xFF555555);

        for (int row = 0; row < 2; row++) {
            int y = py + 10 + row * ROW_H;
            String label = row == 0 ? "Main Hand Bone" : "Secondary Hand Bone";
            int labelColor = working.showHandItems ? 0xFFEAEAEA : 0xFF888888;
            ctx.text(this.font, label, labelX, y + 6, labelColor);

            String selected = boneForRow(row);
            boolean open = openRow == row;
            boolean hovered = working.showHandItems && inBox(mouseX, mouseY, selectX, y + 2, selectW, 18);
            drawSelectBox(ctx, selectX, y + 2, selectW, 18, displayBone(selected), open, hovered, working.showHandItems);
        }

        int scaleY = py + 10 + 48;
        int labelColor = working.showHandItems ? 0xFFEAEAEA : 0xFF888888;
        ctx.text(this.font, "Item Scale (X/Y/Z)", labelX, scaleY + 6, labelColor);

        int mainRotY = py + 84;
        int offRotY = py + 116;
        ctx.text(this.font, "Main Rot (X/Y/Z)", labelX, mainRotY + 6, labelColor);
        ctx.text(this.font, "Secondary Rot (X/Y/Z)", labelX, offRotY + 6, labelColor);
        setTransformWidgetsActive(working.showHandItems);

        if (!status.isEmpty()) {
            ctx.centeredText(this.font, status, this.width / 2, py + ph + 12, statusColor);
        }

        // Move the mouse off-screen for the widgets below an open dropdown so they don't show hover.
        int superMouseX = isMouseOnOpenDropdownUi(mouseX, mouseY, px, py, pw) ? -10000 : mouseX;
        int superMouseY = isMouseOnOpenDropdownUi(mouseX, mouseY, px, py, pw) ? -10000 : mouseY;
        super.extractRenderState(ctx, superMouseX, superMouseY, delta);

        if (openRow >= 0 && openRow < 2 && working.showHandItems) {
            ctx.pose().pushMatrix();
            renderDropdown(ctx, mouseX, mouseY, px, py, pw, ph);
            ctx.pose().popMatrix();
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();
        int mx = (int) mouseX;
        int my = (int) mouseY;

        if (openRow >= 0) {
            return handleDropdownClick(mx, my);
        }

        if (super.mouseClicked(event, doubleClick)) {
            return true;
        }

        if (!working.showHandItems) {
            return false;
        }

        int px = this.width / 2 - 190;
        int py = 64;
        int pw = 380;
        int selectX = px + 170;
        int selectW = pw - 180;

        for (int row = 0; row < 2; row++) {
            int y = py + 10 + row * ROW_H;
            if (inBox(mx, my, selectX, y + 2, selectW, 18)) {
                openRow = row;
                optionScroll = 0;
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (openRow >= 0 && working.showHandItems) {
            return handleDropdownScroll((int) mouseX, (int) mouseY, verticalAmount);
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int keyCode = event.key();
        int scanCode = event.scancode();
        int modifiers = event.modifiers();
        if (openRow >= 0) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                openRow = -1;
            }
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
        int keyCode = event.key();
        int scanCode = event.scancode();
        int modifiers = event.modifiers();
        if (openRow >= 0) {
            return true;
        }
        return super.keyReleased(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        char chr = (char) event.codepoint();
        int modifiers = 0;
        if (openRow >= 0) {
            return true;
        }
        return super.charTyped(event);
    }

    @Override
    public void onClose() {
        if (minecraft != null) {
            minecraft.gui.setScreen(parent);
        }
    }

    private void toggleShow() {
        working.showHandItems = !working.showHandItems;
        openRow = -1;
        setTransformWidgetsActive(working.showHandItems);
        this.showBtn.setMessage(showLabel());
    }

    private Component showLabel() {
        return Component.literal("Show hand items: " + (working.showHandItems ? "ON" : "OFF"));
    }

    private void saveAndClose() {
        working.itemScaleMultiplier = 1.0f;
        working.itemScaleX = scaleXSlider == null ? 1.0f : sanitizeScaleAxis(scaleXSlider.getScale());
        working.itemScaleY = scaleYSlider == null ? 1.0f : sanitizeScaleAxis(scaleYSlider.getScale());
        working.itemScaleZ = scaleZSlider == null ? 1.0f : sanitizeScaleAxis(scaleZSlider.getScale());
        working.mainHandRotX = mainRotXSlider == null ? 0.0f : sanitizeAngle(mainRotXSlider.getAngle());
        working.mainHandRotY = mainRotYSlider == null ? 0.0f : sanitizeAngle(mainRotYSlider.getAngle());
        working.mainHandRotZ = mainRotZSlider == null ? 0.0f : sanitizeAngle(mainRotZSlider.getAngle());
        working.offHandRotX = offRotXSlider == null ? 0.0f : sanitizeAngle(offRotXSlider.getAngle());
        working.offHandRotY = offRotYSlider == null ? 0.0f : sanitizeAngle(offRotYSlider.getAngle());
        working.offHandRotZ = offRotZSlider == null ? 0.0f : sanitizeAngle(offRotZSlider.getAngle());
        parent.onItemHandsUpdated(copyConfig(working));
        if (minecraft != null) {
            minecraft.gui.setScreen(parent);
        }
    }

    private void openOverridesEditor() {
        if (minecraft == null) {
            return;
        }
        minecraft.gui.setScreen(new ItemHandOverridesScreen(this, copyOverrides(working.itemOverrides)));
    }

    void onOverridesUpdated(List<ModelPresetConfig.ItemHandOverrideConfig> overrides) {
        working.itemOverrides = copyOverrides(overrides);
        setStatus("Hand-item overrides updated: " + working.itemOverrides.size() + " row(s).", 0xFF55FF55);
    }

    private void autoFillHandBones() {
        openRow = -1;
        List<BoneCandidate> candidates = collectBoneCandidates();
        if (candidates.isEmpty()) {
            setStatus("No model bones available for auto fill.", 0xFFFF5555);
            return;
        }

        BoneCandidate main = pickBestCandidate(candidates, "right", null, AUTO_MIN_SCORE);
        BoneCandidate off = pickBestCandidate(candidates, "left", main == null ? null : main.name, AUTO_MIN_SCORE);

        if (main == null) {
            main = pickBestCandidate(candidates, "right", off == null ? null : off.name, 0);
        }
        if (off == null) {
            off = pickBestCandidate(candidates, "left", main == null ? null : main.name, 0);
        }
        if (off == null && main != null) {
            off = pickBestCandidate(candidates, "left", null, 0);
        }

        int assigned = 0;
        if (main != null) {
            working.mainHandBone = sanitizeBoneSelection(main.name);
            assigned++;
        }
        if (off != null) {
            working.offHandBone = sanitizeBoneSelection(off.name);
            assigned++;
        }

        if (assigned <= 0) {
            setStatus("Auto fill could not find hand-like bones.", 0xFFFF5555);
            return;
        }

        String mainLabel = displayBone(working.mainHandBone);
        String offLabel = displayBone(working.offHandBone);
        setStatus("Auto filled " + assigned + " hand bone(s): main=" + mainLabel + ", secondary=" + offLabel, 0xFF55FF55);
    }

    private List<BoneCandidate> collectBoneCandidates() {
        List<BoneCandidate> out = new ArrayList<>();
        for (String option : boneOptions) {
            String name = sanitizeBoneSelection(option);
            if (name.isEmpty()) {
                continue;
            }
            out.add(buildCandidate(name));
        }
        return out;
    }

    private static BoneCandidate pickBestCandidate(List<BoneCandidate> candidates, String targetSide, String excludedName, int minScore) {
        BoneCandidate best = null;
        int bestScore = Integer.MIN_VALUE;
        for (BoneCandidate candidate : candidates) {
            if (candidate == null) {
                continue;
            }
            if (excludedName != null && excludedName.equals(candidate.name)) {
                continue;
            }
            int score = autoScore(candidate, targetSide);
            if (score > bestScore) {
                bestScore = score;
                best = candidate;
            }
        }
        return bestScore >= minScore ? best : null;
    }

    private static int autoScore(BoneCandidate candidate, String targetSide) {
        if (candidate == null) {
            return Integer.MIN_VALUE;
        }

        int score = 0;
        if (candidate.wrist) {
            score += 3600;
        }
        if (candidate.hand) {
            score += 3000;
        }
        if (candidate.itemLike) {
            score += 1900;
        }
        if (candidate.forearm) {
            score += 1300;
        }
        if (candidate.arm) {
            score += 900;
        }
        if (candidate.shoulder) {
            score += 300;
        }

        if (candidate.finger) {
            score -= 1800;
        }
        if (candidate.tip) {
            score -= 600;
        }
        if (candidate.twist) {
            score -= 700;
        }
        if (candidate.ik) {
            score -= 650;
        }
        if (candidate.helper) {
            score -= 450;
        }

        if (targetSide != null && !targetSide.isBlank()) {
            if (targetSide.equals(candidate.side)) {
                score += 720;
            } else if (candidate.side != null && !candidate.side.isBlank()) {
                score -= 980;
            }
        }

        return score;
    }

    private static BoneCandidate buildCandidate(String boneName) {
        String normalized = normalizeName(boneName);
        String compact = compactName(boneName);
        String side = detectSide(normalized, compact);
        boolean wrist = containsAny(normalized, "wrist", "\u624b\u9996") || containsAny(compact, "wrist");
        boolean hand = containsAny(normalized, " hand", "hand", "\u624b", "\u638c") || containsAny(compact, "hand");
        boolean itemLike = containsAny(normalized, "weapon", "item", "grip", "hold", "attach", "socket", "slot", "\u6b66\u5668", "\u88c5\u5099")
                || containsAny(compact, "weapon", "item", "grip", "hold", "attach", "socket", "slot");
        boolean forearm = containsAny(normalized, "forearm", "lowerarm", "elbow", "\u8098", "\u3072\u3058")
                || containsAny(compact, "forearm", "lowerarm", "elbow");
        boolean arm = containsAny(normalized, "upperarm", " arm", "arm", "\u8155") || containsAny(compact, "upperarm", "arm");
        boolean shoulder = containsAny(normalized, "shoulder", "clavicle", "\u80a9") || containsAny(compact, "shoulder", "clavicle");
        boolean finger = containsAny(normalized, "thumb", "index", "middle", "ring", "pinky", "little", "finger", "\u6307",
                "\u89aa\u6307", "\u4eba\u6307", "\u4e2d\u6307", "\u85ac\u6307", "\u5c0f\u6307")
                || containsAny(compact, "thumb", "index", "middle", "ring", "pinky", "little", "finger");
        boolean tip = containsAny(normalized, "tip", "end", "\u5148") || containsAny(compact, "tip", "end");
        boolean twist = containsAny(normalized, "twist", "roll", "\u6369", "\u306d\u3058") || containsAny(compact, "twist", "roll");
        boolean ik = containsAny(normalized, "ik") || containsAny(compact, "ik");
        boolean helper = containsAny(normalized, "dummy", "null", "target", "controller", "control", "aim", "pole", "helper")
                || containsAny(compact, "dummy", "null", "target", "controller", "control", "aim", "pole", "helper");
        return new BoneCandidate(boneName, normalized, compact, side, wrist, hand, itemLike, forearm, arm, shoulder, finger, tip, twist, ik, helper);
    }

    private void loadBoneOptions() {
        boneOptions.clear();
        boneOptions.add("");
        try {
            FBXModel model = preset.getModel();
            if (model == null) {
                Path modelPath = preset.folder.resolve(preset.config.modelFile).normalize().toAbsolutePath();
                if (Files.exists(modelPath)) {
                    if (AssetFormatSupport.isMmdModelFile(preset.config.modelFile)) {
                        model = MmdRuntimeBundle.load(modelPath).baseModel();
                    } else {
                        model = FBXLoader.load(modelPath);
                    }
                }
            }
            LinkedHashSet<String> unique = new LinkedHashSet<>();
            if (model != null && model.bones != null) {
                for (Bone bone : model.bones) {
                    if (bone == null || bone.name == null) {
                        continue;
                    }
                    String name = bone.name.trim();
                    if (!name.isEmpty()) {
                        unique.add(name);
                    }
                }
            }
            boneOptions.addAll(unique);
            addMissingSelection(working.mainHandBone);
            addMissingSelection(working.offHandBone);
            setStatus("Loaded " + Math.max(0, boneOptions.size() - 1) + " bone option(s).", 0xFF55FF55);
            updateAutoButtonState();
        } catch (Exception e) {
            addMissingSelection(working.mainHandBone);
            addMissingSelection(working.offHandBone);
            setStatus("Could not load model bones: " + e.getMessage(), 0xFFFF5555);
            updateAutoButtonState();
        }
    }

    private void updateAutoButtonState() {
        if (this.autoBtn != null) {
            this.autoBtn.active = boneOptions.size() > 1;
        }
    }

    private void addMissingSelection(String boneName) {
        String sanitized = sanitizeBoneSelection(boneName);
        if (sanitized.isEmpty()) {
            return;
        }
        if (!boneOptions.contains(sanitized)) {
            boneOptions.add(sanitized);
        }
    }

    private String boneForRow(int row) {
        return row == 0 ? sanitizeBoneSelection(working.mainHandBone) : sanitizeBoneSelection(working.offHandBone);
    }

    private void setBoneForRow(int row, String value) {
        String sanitized = sanitizeBoneSelection(value);
        if (row == 0) {
            working.mainHandBone = sanitized;
        } else {
            working.offHandBone = sanitized;
        }
    }

    private void renderDropdown(GuiGraphicsExtractor ctx, int mouseX, int mouseY, int px, int py, int pw, int ph) {
        DropdownGeometry g = dropdownGeometry(px, py, pw, ph);
        if (g == null) {
            return;
        }

        int optionCount = boneOptions.size();
        if (optionCount <= 0) {
            return;
        }

        if (optionCount > g.visibleRows) {
            int max = optionCount - g.visibleRows;
            if (optionScroll > max) {
                optionScroll = max;
            }
        } else {
            optionScroll = 0;
        }

        ctx.fill(g.panelX, g.panelY, g.panelX + g.panelW, g.panelY + g.panelH, 0xFF0F0F0F);
        ctx.outline(g.panelX, g.panelY, g.panelW, g.panelH, 0xFFCCCCCC);

        String selected = boneForRow(openRow);
        ctx.enableScissor(g.panelX + 1, g.panelY + 1, g.panelX + g.panelW - 1, g.panelY + g.panelH - 1);
        for (int i = 0; i < g.visibleRows; i++) {
            int optionIndex = i + optionScroll;
            if (optionIndex < 0 || optionIndex >= optionCount) {
                continue;
            }

            String value = boneOptions.get(optionIndex);
            int oy = g.panelY + 1 + i * DROPDOWN_ROW_H;
            boolean hovered = inBox(mouseX, mouseY, g.panelX + 1, oy, g.panelW - 2, DROPDOWN_ROW_H);
            boolean isSelected = value.equals(selected);
            int bg = isSelected ? 0xFF005599 : (hovered ? 0xFF444444 : 0);
            if (bg != 0) {
                ctx.fill(g.panelX + 1, oy, g.panelX + g.panelW - 1, oy + DROPDOWN_ROW_H, bg);
            }
            ctx.text(this.font, trim(displayBone(value), g.panelW - 10), g.panelX + 4, oy + 5, isSelected ? 0xFFFFFFFF : 0xFFE6F3FF);
        }
        ctx.disableScissor();
    }

    private boolean handleDropdownClick(int mouseX, int mouseY) {
        int px = this.width / 2 - 190;
        int py = 64;
        int pw = 380;
        int ph = PANEL_H;

        DropdownGeometry g = dropdownGeometry(px, py, pw, ph);
        if (g == null) {
            openRow = -1;
            return true;
        }

        if (inBox(mouseX, mouseY, g.panelX, g.panelY, g.panelW, g.panelH)) {
            int local = mouseY - g.panelY - 1;
            int idx = local / DROPDOWN_ROW_H;
            if (idx >= 0 && idx < g.visibleRows) {
                int optionIndex = idx + optionScroll;
                if (optionIndex >= 0 && optionIndex < boneOptions.size()) {
                    setBoneForRow(openRow, boneOptions.get(optionIndex));
                }
            }
            openRow = -1;
            return true;
        }

        openRow = -1;
        return true;
    }

    private boolean handleDropdownScroll(int mouseX, int mouseY, double verticalAmount) {
        int px = this.width / 2 - 190;
        int py = 64;
        int pw = 380;
        int ph = PANEL_H;

        DropdownGeometry g = dropdownGeometry(px, py, pw, ph);
        if (g == null) {
            return true;
        }
        if (!inBox(mouseX, mouseY, g.panelX, g.panelY, g.panelW, g.panelH)) {
            return true;
        }

        int optionCount = boneOptions.size();
        if (optionCount <= g.visibleRows) {
            return true;
        }

        int max = optionCount - g.visibleRows;
        optionScroll = Math.max(0, Math.min(max, (int) (optionScroll - verticalAmount)));
        return true;
    }

    private DropdownGeometry dropdownGeometry(int px, int py, int pw, int ph) {
        if (openRow < 0 || openRow > 1 || !working.showHandItems) {
            return null;
        }

        int selectX = px + 170;
        int selectW = pw - 180;
        int rowY = py + 10 + openRow * ROW_H;
        int selectY = rowY + 2;
        int selectH = 18;

        int optionCount = Math.max(1, boneOptions.size());
        int dropY = rowY + ROW_H;
        int panelBottom = py + ph - 1;
        int availableBelow = Math.max(0, panelBottom - dropY);
        int maxRowsBelow = Math.max(1, (availableBelow - 2) / DROPDOWN_ROW_H);
        int visibleRows = Math.max(1, Math.min(Math.min(DROPDOWN_MAX_VISIBLE, optionCount), maxRowsBelow));
        int dropH = visibleRows * DROPDOWN_ROW_H + 2;

        return new DropdownGeometry(selectX, dropY, selectW, dropH, selectX, selectY, selectW, selectH, visibleRows);
    }

    private boolean isMouseOnOpenDropdownUi(int mouseX, int mouseY, int px, int py, int pw) {
        DropdownGeometry g = dropdownGeometry(px, py, pw, PANEL_H);
        if (g == null) {
            return false;
        }
        return inBox(mouseX, mouseY, g.panelX, g.panelY, g.panelW, g.panelH)
                || inBox(mouseX, mouseY, g.selectX, g.selectY, g.selectW, g.selectH);
    }

    private void drawSelectBox(GuiGraphicsExtractor ctx, int x, int y, int w, int h, String text, boolean open, boolean hovered, boolean enabled) {
        int bg = enabled ? 0xFF1A1A1A : 0xFF141414;
        int border = enabled ? (open ? 0xFFEDEDED : (hovered ? 0xFF9A9A9A : 0xFF777777)) : 0xFF555555;
        int color = enabled ? 0xFFE6F3FF : 0xFF888888;
        ctx.fill(x, y, x + w, y + h, bg);
        ctx.outline(x, y, w, h, border);
        ctx.text(this.font, trim(text, w - 16), x + 4, y + 5, color);
        ctx.text(this.font, open ? "^" : "v", x + w - 8, y + 5, enabled ? 0xFFAAAAAA : 0xFF666666);
    }

    private String displayBone(String value) {
        return sanitizeBoneSelection(value).isEmpty() ? "(none)" : value;
    }

    private String trim(String text, int widthPx) {
        if (text == null) {
            return "";
        }
        if (this.font.width(text) <= widthPx) {
            return text;
        }
        return this.font.plainSubstrByWidth(text, Math.max(0, widthPx - this.font.width("..."))) + "...";
    }

    private void setStatus(String message, int color) {
        this.status = message == null ? "" : message;
        this.statusColor = color;
    }

    private static boolean inBox(int x, int y, int bx, int by, int bw, int bh) {
        return x >= bx && x < bx + bw && y >= by && y < by + bh;
    }

    private static String sanitizeBoneSelection(String value) {
        if (value == null) {
            return "";
        }
        String trimmed = value.trim();
        if (trimmed.isEmpty()) {
            return "";
        }
        if ("none".equalsIgnoreCase(trimmed)) {
            return "";
        }
        return trimmed;
    }

    private static ModelPresetConfig.ItemHoldingConfig copyConfig(ModelPresetConfig.ItemHoldingConfig src) {
        ModelPresetConfig.ItemHoldingConfig out = new ModelPresetConfig.ItemHoldingConfig();
        if (src == null) {
            return out;
        }
        out.showHandItems = src.showHandItems;
        out.mainHandBone = sanitizeBoneSelection(src.mainHandBone);
        out.offHandBone = sanitizeBoneSelection(src.offHandBone);
        out.itemScaleMultiplier = sanitizePositive(src.itemScaleMultiplier);
        out.itemScaleX = sanitizeScaleAxis(src.itemScaleX);
        out.itemScaleY = sanitizeScaleAxis(src.itemScaleY);
        out.itemScaleZ = sanitizeScaleAxis(src.itemScaleZ);
        out.mainHandRotX = sanitizeAngle(src.mainHandRotX);
        out.mainHandRotY = sanitizeAngle(src.mainHandRotY);
        out.mainHandRotZ = sanitizeAngle(src.mainHandRotZ);
        out.offHandRotX = sanitizeAngle(src.offHandRotX);
        out.offHandRotY = sanitizeAngle(src.offHandRotY);
        out.offHandRotZ = sanitizeAngle(src.offHandRotZ);
        out.itemOverrides = copyOverrides(src.itemOverrides);
        out.attachments = copyAttachments(src.attachments);
        return out;
    }

    private static float sanitizePositive(float value) {
        return Float.isFinite(value) && value > 0.0f ? value : 1.0f;
    }

    private static float sanitizeScaleAxis(float value) {
        if (!Float.isFinite(value)) {
            return 1.0f;
        }
        return Math.max(-1.0f, Math.min(1.0f, value));
    }

    private static float sanitizeAngle(float value) {
        if (!Float.isFinite(value)) {
            return 0.0f;
        }
        return Math.max(-180.0f, Math.min(180.0f, value));
    }

    private void setTransformWidgetsActive(boolean active) {
        if (this.scaleXSlider != null) {
            this.scaleXSlider.active = active;
        }
        if (this.scaleYSlider != null) {
            this.scaleYSlider.active = active;
        }
        if (this.scaleZSlider != null) {
            this.scaleZSlider.active = active;
        }
        if (this.mainRotXSlider != null) {
            this.mainRotXSlider.active = active;
        }
        if (this.mainRotYSlider != null) {
            this.mainRotYSlider.active = active;
        }
        if (this.mainRotZSlider != null) {
            this.mainRotZSlider.active = active;
        }
        if (this.offRotXSlider != null) {
            this.offRotXSlider.active = active;
        }
        if (this.offRotYSlider != null) {
            this.offRotYSlider.active = active;
        }
        if (this.offRotZSlider != null) {
            this.offRotZSlider.active = active;
        }
    }

    private static List<ModelPresetConfig.ItemHandOverrideConfig> copyOverrides(List<ModelPresetConfig.ItemHandOverrideConfig> src) {
        List<ModelPresetConfig.ItemHandOverrideConfig> out = new ArrayList<>();
        if (src == null || src.isEmpty()) {
            return out;
        }
        for (ModelPresetConfig.ItemHandOverrideConfig row : src) {
            if (row == null) {
                continue;
            }
            ModelPresetConfig.ItemHandOverrideConfig copy = new ModelPresetConfig.ItemHandOverrideConfig();
            copy.mode = row.mode == null ? ModelPresetConfig.ItemHandOverrideMode.TYPE : row.mode;
            copy.selector = sanitizeOverrideSelector(row.selector, copy.mode);
            if (copy.selector.isEmpty()) {
                continue;
            }
            copy.scaleX = sanitizeScaleAxis(row.scaleX);
            copy.scaleY = sanitizeScaleAxis(row.scaleY);
            copy.scaleZ = sanitizeScaleAxis(row.scaleZ);
            copy.rotX = sanitizeAngle(row.rotX);
            copy.rotY = sanitizeAngle(row.rotY);
            copy.rotZ = sanitizeAngle(row.rotZ);
            out.add(copy);
        }
        return out;
    }

    private static List<ModelPresetConfig.ItemAttachmentBindingConfig> copyAttachments(List<ModelPresetConfig.ItemAttachmentBindingConfig> src) {
        List<ModelPresetConfig.ItemAttachmentBindingConfig> out = new ArrayList<>();
        if (src == null || src.isEmpty()) {
            return out;
        }
        for (ModelPresetConfig.ItemAttachmentBindingConfig row : src) {
            if (row == null) {
                continue;
            }
            String presetId = row.itemPresetId == null ? "" : row.itemPresetId.trim();
            String bone = sanitizeBoneSelection(row.targetBone);
            if (presetId.isEmpty() || bone.isEmpty()) {
                continue;
            }
            ModelPresetConfig.ItemAttachmentBindingConfig copy = new ModelPresetConfig.ItemAttachmentBindingConfig();
            copy.itemPresetId = presetId;
            copy.targetBone = bone;
            copy.onState = sanitizeAttachmentState(row.onState);
            out.add(copy);
        }
        return out;
    }

    private static String sanitizeAttachmentState(String raw) {
        if (raw == null || raw.isBlank()) {
            return "";
        }
        try {
            AnimationState state = AnimationState.valueOf(raw.trim().toUpperCase(Locale.ROOT));
            if (state == AnimationState.FALLING) {
                state = AnimationState.JUMPING;
            }
            return state.name();
        } catch (Exception ignored) {
            return "";
        }
    }

    private static String sanitizeOverrideSelector(String value, ModelPresetConfig.ItemHandOverrideMode mode) {
        if (value == null) {
            return "";
        }
        String trimmed = value.trim();
        if (trimmed.isEmpty()) {
            return "";
        }
        if (mode == ModelPresetConfig.ItemHandOverrideMode.ID) {
            return trimmed.toLowerCase(Locale.ROOT);
        }
        return trimmed.toLowerCase(Locale.ROOT).replace(' ', '_');
    }

    private static String normalizeName(String value) {
        if (value == null) {
            return "";
        }
        String normalized = Normalizer.normalize(value, Normalizer.Form.NFKC)
                .replace("\u0000", "")
                .trim()
                .toLowerCase(Locale.ROOT);
        return normalized.replaceAll("\\s+", " ");
    }

    private static String compactName(String value) {
        String normalized = normalizeName(value);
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

    private static String detectSide(String normalized, String compact) {
        if (normalized == null) {
            normalized = "";
        }
        if (compact == null) {
            compact = "";
        }

        if (normalized.startsWith("\u5de6")) {
            return "left";
        }
        if (normalized.startsWith("\u53f3")) {
            return "right";
        }

        String tokenized = normalized
                .replace('_', ' ')
                .replace('-', ' ')
                .replace('.', ' ')
                .replace('/', ' ')
                .replace('\\', ' ')
                .replace(':', ' ')
                .trim();
        if (!tokenized.isEmpty()) {
            String[] parts = tokenized.split("\\s+");
            if (parts.length > 0) {
                String first = parts[0];
                String last = parts[parts.length - 1];
                if (isLeftToken(first) || isLeftToken(last)) {
                    return "left";
                }
                if (isRightToken(first) || isRightToken(last)) {
                    return "right";
                }
            }
        }

        if (compact.startsWith("left") || compact.endsWith("left")
                || compact.contains("lefthand") || compact.contains("leftwrist")) {
            return "left";
        }
        if (compact.startsWith("right") || compact.endsWith("right")
                || compact.contains("righthand") || compact.contains("rightwrist")) {
            return "right";
        }
        if (compact.endsWith("l") && compact.length() > 2
                && (compact.contains("hand") || compact.contains("wrist") || compact.contains("arm"))) {
            return "left";
        }
        if (compact.endsWith("r") && compact.length() > 2
                && (compact.contains("hand") || compact.contains("wrist") || compact.contains("arm"))) {
            return "right";
        }

        return null;
    }

    private static boolean isLeftToken(String token) {
        if (token == null || token.isBlank()) {
            return false;
        }
        return "left".equals(token) || "l".equals(token) || "lhs".equals(token) || "\u5de6".equals(token);
    }

    private static boolean isRightToken(String token) {
        if (token == null || token.isBlank()) {
            return false;
        }
        return "right".equals(token) || "r".equals(token) || "rhs".equals(token) || "\u53f3".equals(token);
    }

    private static boolean containsAny(String source, String... values) {
        if (source == null || source.isBlank() || values == null) {
            return false;
        }
        for (String value : values) {
            if (value == null || value.isBlank()) {
                continue;
            }
            if (source.contains(value.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    private record DropdownGeometry(int panelX, int panelY, int panelW, int panelH,
                                    int selectX, int selectY, int selectW, int selectH,
                                    int visibleRows) {
    }

    private record BoneCandidate(String name, String normalized, String compact, String side,
                                 boolean wrist, boolean hand, boolean itemLike,
                                 boolean forearm, boolean arm, boolean shoulder,
                                 boolean finger, boolean tip, boolean twist,
                                 boolean ik, boolean helper) {
    }

    private static final class ScaleAxisSlider extends CyberSliderWidget {
        private final String axis;

        ScaleAxisSlider(int x, int y, int w, int h, String axis) {
            super(x, y, w, h, Component.literal(axis + ": 1.00"), 1.0);
            this.axis = axis;
            configureLinearStepping(-1.0, 1.0, 0.01f);
            updateMessage();
        }

        float getScale() {
            return -1.0f + (float) this.value * 2.0f;
        }

        void setScale(float scale) {
            float clamped = ItemHandsScreen.sanitizeScaleAxis(scale);
            this.value = (clamped + 1.0f) / 2.0f;
            this.value = Math.max(0.0, Math.min(1.0, this.value));
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            this.setMessage(Component.literal(String.format(Locale.ROOT, "%s: %.2f", axis, getScale())));
        }

        @Override
        protected void applyValue() {
            updateMessage();
        }
    }

    private static final class RotSlider extends CyberSliderWidget {
        private final String axis;

        RotSlider(int x, int y, int w, int h, String axis) {
            super(x, y, w, h, Component.literal(axis + ": 0"), 0.5);
            this.axis = axis;
            configureLinearStepping(-180.0, 180.0, 1.0);
            updateMessage();
        }

        float getAngle() {
            return -180.0f + (float) this.value * 360.0f;
        }

        void setAngle(float angle) {
            float clamped = ItemHandsScreen.sanitizeAngle(angle);
            this.value = (clamped + 180.0f) / 360.0f;
            this.value = Math.max(0.0, Math.min(1.0, this.value));
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            this.setMessage(Component.literal(axis + ": " + Math.round(getAngle())));
        }

        @Override
        protected void applyValue() {
            updateMessage();
        }
    }
}
