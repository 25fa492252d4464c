package com.jaltevia.customs.fbxmoffler.ui;

import com.jaltevia.customs.fbxmoffler.core.Bone;
import com.jaltevia.customs.fbxmoffler.core.FBXAnimation;
import com.jaltevia.customs.fbxmoffler.core.FBXLoader;
import com.jaltevia.customs.fbxmoffler.core.FBXModel;
import com.jaltevia.customs.fbxmoffler.mmd.MmdRuntimeBundle;
import com.jaltevia.customs.fbxmoffler.mmd.VMDFile;
import com.jaltevia.customs.fbxmoffler.preset.ModelPreset;
import com.jaltevia.customs.fbxmoffler.util.AssetFormatSupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

public final class AnimationRetargetScreen extends Screen {
    private static final int ROW_H = 22;
    private static final int HEADER_H = 18;
    private static final int DROPDOWN_ROW_H = 18;
    private static final int DROPDOWN_MAX_VISIBLE = 9;

    private final AnimationImportScreen parent;
    private final ModelPreset preset;
    private final Path animationPath;
    private final Map<String, String> seedMap;

    private final List<String> animationBones = new ArrayList<>();
    private final List<String> modelBones = new ArrayList<>();
    private final Map<String, String> workingMap = new LinkedHashMap<>();
    private FBXModel targetModel;
    private FBXModel sourceModel;
    private final Map<String, BoneMetadata> targetBoneMetadata = new HashMap<>();
    private final Map<String, BoneMetadata> sourceBoneMetadata = new HashMap<>();
    private final Map<String, String> sourceCanonicalToBone = new HashMap<>();
    private int targetMaxDepth = 0;
    private int sourceMaxDepth = 0;
    private boolean bonesLoaded = false;

    private Button autoBtn;
    private Button clearBtn;
    private Button saveBtn;
    private Button cancelBtn;

    private int rowScroll = 0;
    private int optionScroll = 0;
    private int selectedRow = -1;
    private int openRow = -1;

    private String status = "";
    private int statusColor = 0xFFFFFFFF;

    public AnimationRetargetScreen(AnimationImportScreen parent, ModelPreset preset, Path animationPath, Map<String, String> seedMap) {
        super(Component.literal("Retarget Animation Bones"));
        this.parent = parent;
        this.preset = preset;
        this.animationPath = animationPath;
        this.seedMap = sanitizeMap(seedMap);
    }

    @Override
    protected void init() {
        int cx = this.width / 2;
        int y = this.height - 28;

        autoBtn = Button.builder(Component.literal("Auto"), b -> autoRetarget())
                .bounds(cx - 136, y, 56, 20).build();
        clearBtn = Button.builder(Component.literal("Clear"), b -> clearRetarget())
                .bounds(cx - 76, y, 56, 20).build();
        saveBtn = Button.builder(Component.literal("Save"), b -> saveAndClose())
                .bounds(cx - 16, y, 56, 20).build();
        cancelBtn = Button.builder(Component.literal("Cancel"), b -> onClose())
                .bounds(cx + 44, y, 64, 20).build();

        addRenderableWidget(autoBtn);
        addRenderableWidget(clearBtn);
        addRenderableWidget(saveBtn);
        addRenderableWidget(cancelBtn);

        if (!bonesLoaded) {
            loadBones();
            bonesLoaded = true;
        }
        updateButtonStates();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        final boolean blockUnderlyingHover = isMouseOnOpenDropdownUi(mouseX, mouseY);
        ctx.centeredText(this.font, this.title, this.width / 2, 8, 0xFFFFFFFF);
        ctx.centeredText(
                this.font,
                "File: " + animationPath.getFileName() + " | Anim bones: " + animationBones.size() + " | Model bones: " + modelBones.size(),
                this.width / 2,
                20,
                0xFFAAAAAA
        );

        final int left = 14;
        final int right = this.width - 14;
        final int top = 36;
        final int bottom = this.height - 40;
        final int innerLeft = left + 4;
        final int contentW = (right - left) - 8;
        final int colW = (contentW - 10) / 2;
        final int animX = innerLeft;
        final int modelX = innerLeft + colW + 10;

        ctx.fill(left, top, right, bottom, 0xAA111111);
        ctx.outline(left, top, right - left, bottom - top, 0xFF555555);
        ctx.text(this.font, "Animation Bone", animX + 4, top + 4, 0xFFCCCCCC);
        ctx.text(this.font, "Model Bone (Select)", modelX + 4, top + 4, 0xFFCCCCCC);

        final int rowsTop = top + HEADER_H;
        final int rowsHeight = bottom - rowsTop;
        final int maxScroll = Math.max(0, (animationBones.size() * ROW_H) - rowsHeight);
        if (rowScroll > maxScroll) rowScroll = maxScroll;

        ctx.enableScissor(left, rowsTop, right, bottom);
        for (int i = 0; i < animationBones.size(); i++) {
            final int y = rowsTop + (i * ROW_H) - rowScroll;
            if (y + ROW_H < rowsTop || y >= bottom) continue;

            final String animBone = animationBones.get(i);
            final boolean selected = i == selectedRow;
            final boolean open = i == openRow;
            final boolean hovered = !blockUnderlyingHover
                    && mouseX >= left && mouseX < right && mouseY >= y && mouseY < (y + ROW_H);
            final boolean selectHovered = !blockUnderlyingHover
                    && mouseX >= modelX && mouseX < (modelX + colW) && mouseY >= (y + 2) && mouseY < (y + 2 + DROPDOWN_ROW_H);

            final int bg = selected ? 0xFF005599 : (hovered ? 0xFF2A2A2A : 0x00000000);
            if (bg != 0) ctx.fill(left + 1, y, right - 1, y + ROW_H, bg);

            final String mapped = workingMap.getOrDefault(animBone, "");
            drawSelectBox(ctx, modelX, y + 2, colW, DROPDOWN_ROW_H, mapped.isBlank() ? "(none)" : mapped, open, selectHovered);

            final String leftLabel = trim(animBone, colW - 8);
            ctx.text(this.font, leftLabel, animX + 4, y + 6, 0xFFE8E8E8);
        }
        ctx.disableScissor();

        if (!status.isEmpty()) {
            ctx.centeredText(this.font, status, this.width / 2, this.height - 50, statusColor);
        }

        final int superMouseX = blockUnderlyingHover ? -10000 : mouseX;
        final int superMouseY = blockUnderlyingHover ? -10000 : mouseY;
        super.extractRenderState(ctx, superMouseX, superMouseY, delta);

        if (openRow >= 0 && openRow < animationBones.size()) {
            ctx.pose().pushMatrix();
            renderOpenDropdown(ctx, mouseX, mouseY, left, right, top, bottom, modelX, colW);
            ctx.pose().popMatrix();
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        final double mouseX = event.x();
        final double mouseY = event.y();
        final int button = event.button();
        if (openRow >= 0) {
            return handleDropdownClick((int) mouseX, (int) mouseY);
        }

        if (super.mouseClicked(event, doubleClick)) return true;

        final int left = 14;
        final int right = this.width - 14;
        final int top = 36;
        final int bottom = this.height - 40;
        final int rowsTop = top + HEADER_H;
        final int rowsHeight = bottom - rowsTop;
        final int contentW = (right - left) - 8;
        final int colW = (contentW - 10) / 2;
        final int modelX = left + 4 + colW + 10;

        if (mouseX < left || mouseX >= right || mouseY < rowsTop || mouseY >= bottom) {
            openRow = -1;
            return false;
        }
        if (animationBones.isEmpty()) {
            openRow = -1;
            return true;
        }

        final int maxScroll = Math.max(0, (animationBones.size() * ROW_H) - rowsHeight);
        if (rowScroll > maxScroll) rowScroll = maxScroll;
        final int idx = (int) ((mouseY - rowsTop + rowScroll) / ROW_H);
        if (idx < 0 || idx >= animationBones.size()) {
            openRow = -1;
            return true;
        }

        selectedRow = idx;
        final int rowY = rowsTop + (idx * ROW_H) - rowScroll;
        final boolean inSelect = mouseX >= modelX && mouseX < (modelX + colW)
                && mouseY >= (rowY + 2) && mouseY < (rowY + 2 + DROPDOWN_ROW_H);
        if (inSelect) {
            if (openRow == idx) {
                openRow = -1;
            } else {
                openRow = idx;
                optionScroll = 0;
            }
        } else {
            openRow = -1;
        }
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (openRow >= 0) {
            return handleDropdownScroll((int) mouseX, (int) mouseY, verticalAmount);
        }

        final int top = 36;
        final int bottom = this.height - 40;
        final int rowsTop = top + HEADER_H;
        final int rowsHeight = bottom - rowsTop;
        final int maxScroll = Math.max(0, (animationBones.size() * ROW_H) - rowsHeight);
        rowScroll = Math.max(0, Math.min(maxScroll, (int) (rowScroll - (verticalAmount * ROW_H))));
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        final int keyCode = event.key();
        final int scanCode = event.scancode();
        final int modifiers = event.modifiers();
        if (openRow >= 0) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) openRow = -1;
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
        final int keyCode = event.key();
        final int scanCode = event.scancode();
        final int modifiers = event.modifiers();
        if (openRow >= 0) return true;
        return super.keyReleased(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        final char chr = (char) event.codepoint();
        final int modifiers = 0;
        if (openRow >= 0) return true;
        return super.charTyped(event);
    }

    @Override
    public void onClose() {
        if (minecraft != null) {
            minecraft.gui.setScreen(parent);
        }
    }

    private void loadBones() {
        animationBones.clear();
        modelBones.clear();
        workingMap.clear();
        targetBoneMetadata.clear();
        sourceBoneMetadata.clear();
        sourceCanonicalToBone.clear();
        targetModel = null;
        sourceModel = null;
        targetMaxDepth = 0;
        sourceMaxDepth = 0;
        selectedRow = -1;
        openRow = -1;
        rowScroll = 0;
        optionScroll = 0;

        try {
            FBXModel targetModel = preset.getModel();
            if (targetModel == null) {
                Path modelPath = preset.folder.resolve(preset.config.modelFile).normalize().toAbsolutePath();
                if (Files.exists(modelPath)) {
                    targetModel = AssetFormatSupport.isMmdModelFile(preset.config.modelFile)
                            ? MmdRuntimeBundle.load(modelPath).baseModel()
                            : FBXLoader.load(modelPath);
                }
            }
            this.targetModel = targetModel;
            if (targetModel != null) {
                targetMaxDepth = buildBoneMetadata(targetModel, targetBoneMetadata);
            }
            if (targetModel != null && targetModel.bones != null) {
                LinkedHashSet<String> unique = new LinkedHashSet<>();
                for (Bone bone : targetModel.bones) {
                    if (bone == null || bone.name == null || bone.name.isBlank()) continue;
                    unique.add(bone.name);
                }
                modelBones.addAll(unique);
            }

            LoadedAnimationData loaded = loadAnimationClipForUi(animationPath);
            sourceModel = loaded == null ? null : loaded.sourceModel;
            if (sourceModel != null) {
                sourceMaxDepth = buildBoneMetadata(sourceModel, sourceBoneMetadata);
                for (BoneMetadata meta : sourceBoneMetadata.values()) {
                    for (String key : meta.aliases) {
                        sourceCanonicalToBone.putIfAbsent(key, meta.name);
                    }
                }
            }
            List<String> sourceChannels = loaded == null ? Collections.emptyList() : loaded.sourceChannels;
            if (!sourceChannels.isEmpty()) {
                for (String bone : sourceChannels) {
                    if (bone == null || bone.isBlank()) continue;
                    animationBones.add(bone);
                }
            }
            FBXAnimation clip = loaded == null ? null : loaded.clip;
            if (animationBones.isEmpty() && clip != null && clip.channels != null) {
                for (String bone : clip.channels.keySet()) {
                    if (bone == null || bone.isBlank()) continue;
                    animationBones.add(bone);
                }
            }

            for (String animBone : animationBones) {
                String mapped = seedMap.get(animBone);
                if (mapped == null || mapped.isBlank()) continue;
                if (!modelBones.contains(mapped)) continue;
                workingMap.put(animBone, mapped);
            }

            if (animationBones.isEmpty()) {
                setStatus("No animation channels found.", 0xFFFF5555);
            } else if (modelBones.isEmpty()) {
                setStatus("Target model has no bones.", 0xFFFF5555);
            } else {
                setStatus("Retarget ready.", 0xFF55FF55);
            }
        } catch (Exception e) {
            setStatus("Retarget load failed: " + e.getMessage(), 0xFFFF5555);
        }
    }

    private void autoRetarget() {
        if (animationBones.isEmpty() || modelBones.isEmpty()) {
            setStatus("Need animation and model bones first.", 0xFFFF5555);
            return;
        }
        List<BoneDescriptor> animDescriptors = new ArrayList<>(animationBones.size());
        for (String name : animationBones) {
            BoneMetadata sourceMeta = resolveSourceMetadataForChannel(name);
            animDescriptors.add(BoneDescriptor.of(name, sourceMeta, sourceMaxDepth));
        }

        List<BoneDescriptor> modelDescriptors = new ArrayList<>(modelBones.size());
        for (String name : modelBones) {
            BoneMetadata targetMeta = targetBoneMetadata.get(name);
            modelDescriptors.add(BoneDescriptor.of(name, targetMeta, targetMaxDepth));
        }

        List<AutoCandidate> candidates = new ArrayList<>();
        for (int ai = 0; ai < animDescriptors.size(); ai++) {
            BoneDescriptor animDesc = animDescriptors.get(ai);
            for (int mi = 0; mi < modelDescriptors.size(); mi++) {
                BoneDescriptor modelDesc = modelDescriptors.get(mi);
                int score = autoScore(animDesc, modelDesc);
                if (score > 0) candidates.add(new AutoCandidate(ai, mi, score));
            }
        }
        candidates.sort(Comparator.comparingInt(AutoCandidate::score).reversed());

        // Greedy assignment: best-scoring pairs first, each bone used at most once.
        Map<Integer, Integer> assigned = new HashMap<>();
        Set<Integer> usedModel = new HashSet<>();
        int minScore = 700;
        for (AutoCandidate c : candidates) {
            if (c.score < minScore) break;
            if (assigned.containsKey(c.animIndex) || usedModel.contains(c.modelIndex)) continue;
            assigned.put(c.animIndex, c.modelIndex);
            usedModel.add(c.modelIndex);
        }

        int mapped = 0;
        workingMap.clear();
        for (Map.Entry<Integer, Integer> e : assigned.entrySet()) {
            String animBone = animationBones.get(e.getKey());
            String modelBone = modelBones.get(e.getValue());
            if (animBone == null || animBone.isBlank() || modelBone == null || modelBone.isBlank()) continue;
            workingMap.put(animBone, modelBone);
            mapped++;
        }
        openRow = -1;
        setStatus("Auto retarget mapped " + mapped + " / " + animationBones.size() + " bones.", 0xFF55FF55);
    }

    private void clearRetarget() {
        workingMap.clear();
        openRow = -1;
        setStatus("Retarget mapping cleared.", 0xFFAAAAAA);
    }

    private void saveAndClose() {
        parent.onRetargetMappingsUpdated(workingMap);
        if (minecraft != null) {
            minecraft.gui.setScreen(parent);
        }
    }

    private void updateButtonStates() {
        boolean hasRows = !animationBones.isEmpty();
        boolean hasModel = !modelBones.isEmpty();
        if (autoBtn != null) autoBtn.active = hasRows && hasModel;
        if (clearBtn != null) clearBtn.active = hasRows;
        if (saveBtn != null) saveBtn.active = true;
    }

    private void setStatus(String message, int color) {
        this.status = message == null ? "" : message;
        this.statusColor = color;
    }

    private String trim(String text, int widthPx) {
        if (text == null) return "";
        if (this.font.width(text) <= widthPx) return text;
        return this.font.plainSubstrByWidth(text, Math.max(0, widthPx - this.font.width("..."))) + "...";
    }

    private void drawSelectBox(GuiGraphicsExtractor ctx, int x, int y, int w, int h, String text, boolean open, boolean hovered) {
        ctx.fill(x, y, x + w, y + h, 0xFF1A1A1A);
        final int border = open ? 0xFFEDEDED : (hovered ? 0xFF9A9A9A : 0xFF777777);
        ctx.outline(x, y, w, h, border);
        ctx.text(this.font, trim(text, w - 16), x + 4, y + 5, 0xFFE6F3FF);
        ctx.text(this.font, open ? "^" : "v", x + w - 8, y + 5, 0xFFAAAAAA);
    }

    private void renderOpenDropdown(GuiGraphicsExtractor ctx, int mouseX, int mouseY, int left, int right, int top, int bottom, int modelX, int colW) {
        if (openRow < 0 || openRow >= animationBones.size()) return;

        final int rowsTop = top + HEADER_H;
        final int rowY = rowsTop + (openRow * ROW_H) - rowScroll;
        if (rowY + ROW_H < rowsTop || rowY >= bottom) return;

        final List<String> options = optionsForRow(openRow);
        final int total = options.size();
        if (total <= 0) return;

        final int visible = Math.min(DROPDOWN_MAX_VISIBLE, total);
        final int panelH = (visible * DROPDOWN_ROW_H) + 2;
        // Open below the row; flip above it when the panel would run past the bottom.
        int panelY = rowY + ROW_H;
        if (panelY + panelH > bottom - 2) {
            panelY = rowY - panelH;
        }
        if (panelY < rowsTop) panelY = rowsTop;
        final int panelX = modelX;
        final int panelW = colW;

        final int maxOptionScroll = Math.max(0, total - visible);
        if (optionScroll > maxOptionScroll) optionScroll = maxOptionScroll;

        ctx.fill(panelX, panelY, panelX + panelW, panelY + panelH, 0xFF0F0F0F);
        ctx.outline(panelX, panelY, panelW, panelH, 0xFFCCCCCC);
        ctx.enableScissor(panelX + 1, panelY + 1, panelX + panelW - 1, panelY + panelH - 1);

        final String selected = workingMap.getOrDefault(animationBones.get(openRow), "");
        for (int i = 0; i < visible; i++) {
            final int optionIndex = i + optionScroll;
            if (optionIndex < 0 || optionIndex >= total) continue;
            final String value = options.get(optionIndex);
            final String label = value.isBlank() ? "(none)" : value;
            final int oy = panelY + 1 + (i * DROPDOWN_ROW_H);
            final boolean hovered = mouseX >= panelX + 1 && mouseX < panelX + panelW - 1
                    && mouseY >= oy && mouseY < oy + DROPDOWN_ROW_H;
            final boolean active = value.equals(selected);

            int bg = active ? 0xFF005599 : (hovered ? 0xFF454545 : 0x00000000);
            if (bg != 0) ctx.fill(panelX + 1, oy, panelX + panelW - 1, oy + DROPDOWN_ROW_H, bg);
            if (hovered) ctx.outline(panelX + 1, oy, panelW - 2, DROPDOWN_ROW_H, 0xFF9A9A9A);
            ctx.text(this.font, trim(label, panelW - 10), panelX + 4, oy + 5, active ? 0xFFFFFFFF : 0xFFE0E0E0);
        }
        ctx.disableScissor();
    }

    private boolean handleDropdownClick(int mouseX, int mouseY) {
        if (openRow < 0 || openRow >= animationBones.size()) return false;

        final OpenDropdownGeometry g = openDropdownGeometry();
        if (g == null || g.optionCount <= 0) {
            openRow = -1;
            return true;
        }

        final List<String> options = optionsForRow(openRow);
        final int total = options.size();
        final boolean inPanel = inRect(mouseX, mouseY, g.panelX, g.panelY, g.panelW, g.panelH);

        if (!inPanel) {
            openRow = -1;
            return true;
        }

        final int local = mouseY - g.panelY - 1;
        final int idx = local / DROPDOWN_ROW_H;
        if (idx < 0 || idx >= Math.min(DROPDOWN_MAX_VISIBLE, total)) {
            return true;
        }
        final int optionIndex = idx + optionScroll;
        if (optionIndex < 0 || optionIndex >= total) {
            return true;
        }
        final String selected = options.get(optionIndex);
        final String animBone = animationBones.get(openRow);
        if (selected.isBlank()) workingMap.remove(animBone);
        else workingMap.put(animBone, selected);
        openRow = -1;
        return true;
    }

    private boolean handleDropdownScroll(int mouseX, int mouseY, double verticalAmount) {
        if (openRow < 0 || openRow >= animationBones.size()) return false;
        final OpenDropdownGeometry g = openDropdownGeometry();
        if (g == null || g.optionCount <= 0) return true;
        if (!inRect(mouseX, mouseY, g.panelX, g.panelY, g.panelW, g.panelH)) return true;
        if (g.optionCount <= DROPDOWN_MAX_VISIBLE) return true;
        final int visible = Math.min(DROPDOWN_MAX_VISIBLE, g.optionCount);
        final int maxOptionScroll = Math.max(0, g.optionCount - visible);
        optionScroll = Math.max(0, Math.min(maxOptionScroll, (int) (optionScroll - verticalAmount)));
        return true;
    }

    private record OpenDropdownGeometry(
            int panelX, int panelY, int panelW, int panelH,
            int selectX, int selectY, int selectW, int selectH,
            int optionCount
    ) {}

    private boolean isMouseOnOpenDropdownUi(int mouseX, int mouseY) {
        final OpenDropdownGeometry g = openDropdownGeometry();
        if (g == null) return false;
        return inRect(mouseX, mouseY, g.panelX, g.panelY, g.panelW, g.panelH)
                || inRect(mouseX, mouseY, g.selectX, g.selectY, g.selectW, g.selectH);
    }

    private OpenDropdownGeometry openDropdownGeometry() {
        if (openRow < 0 || openRow >= animationBones.size()) return null;
        final int left = 14;
        final int right = this.width - 14;
        final int top = 36;
        final int bottom = this.height - 40;
        final int rowsTop = top + HEADER_H;
        final int contentW = (right - left) - 8;
        final int colW = (contentW - 10) / 2;
        final int modelX = left + 4 + colW + 10;
        final int rowY = rowsTop + (openRow * ROW_H) - rowScroll;
        final List<String> options = optionsForRow(openRow);
        final int total = options.size();
        final int visible = Math.max(1, Math.min(DROPDOWN_MAX_VISIBLE, Math.max(1, total)));
        final int panelH = (visible * DROPDOWN_ROW_H) + 2;
        // Open below the row; flip above it when the panel would run past the bottom.
        int panelY = rowY + ROW_H;
        if (panelY + panelH > bottom - 2) {
            panelY = rowY - panelH;
        }
        if (panelY < rowsTop) panelY = rowsTop;
        return new OpenDropdownGeometry(
                modelX, panelY, colW, panelH,
                modelX, rowY + 2, colW, DROPDOWN_ROW_H,
                total
        );
    }

    private static boolean inRect(int x, int y, int rx, int ry, int rw, int rh) {
        return x >= rx && x < rx + rw && y >= ry && y < ry + rh;
    }

    private List<String> optionsForRow(int rowIndex) {
        final List<String> options = new ArrayList<>(modelBones.size() + 2);
        options.add("");
        options.addAll(modelBones);
        if (rowIndex >= 0 && rowIndex < animationBones.size()) {
            String current = trimString(workingMap.get(animationBones.get(rowIndex)));
            if (!current.isEmpty() && !options.contains(current)) options.add(current);
        }
        return options;
    }

    private BoneMetadata resolveSourceMetadataForChannel(String channelName) {
        if (channelName == null || channelName.isBlank() || sourceBoneMetadata.isEmpty()) {
            return null;
        }
        BoneMetadata direct = sourceBoneMetadata.get(channelName);
        if (direct != null) return direct;

        String normalized = normalize(channelName);
        String stripped = normalize(stripPath(channelName));
        String compact = compact(channelName);
        for (String key : canonicalKeys(channelName)) {
            String mappedBone = sourceCanonicalToBone.get(key);
            if (mappedBone == null) continue;
            BoneMetadata candidate = sourceBoneMetadata.get(mappedBone);
            if (candidate != null) {
                return candidate;
            }
        }

        BoneMetadata best = null;
        int bestScore = -1;
        boolean tie = false;
        for (BoneMetadata meta : sourceBoneMetadata.values()) {
            if (meta == null) continue;
            int score = 0;
            if (meta.normalized.equals(normalized)) score = Math.max(score, 1000);
            if (meta.stripped.equals(stripped)) score = Math.max(score, 960);
            if (!compact.isEmpty() && meta.compact.equals(compact)) score = Math.max(score, 900);
            int sharedAlias = sharedCount(canonicalKeys(channelName), meta.aliases);
            score += sharedAlias * 120;
            if (score > bestScore) {
                bestScore = score;
                best = meta;
                tie = false;
            } else if (score == bestScore && score > 0) {
                tie = true;
            }
        }
        return tie || bestScore <= 0 ? null : best;
    }

    private static int buildBoneMetadata(FBXModel model, Map<String, BoneMetadata> out) {
        if (model == null || model.bones == null || out == null) {
            return 0;
        }
        out.clear();
        Bone[] bones = model.bones;
        int count = bones.length;
        int[] childCount = new int[count];
        for (Bone bone : bones) {
            if (bone == null) continue;
            int p = bone.parentIndex;
            if (p >= 0 && p < count) childCount[p]++;
        }
        int[] depth = new int[count];
        int maxDepth = 0;
        for (int i = 0; i < count; i++) {
            int d = 0;
            int guard = 0;
            for (int p = (bones[i] == null ? -1 : bones[i].parentIndex); p >= 0 && p < count && guard < count; p = (bones[p] == null ? -1 : bones[p].parentIndex), guard++) {
                d++;
            }
            depth[i] = d;
            if (d > maxDepth) maxDepth = d;
        }
        for (int i = 0; i < count; i++) {
            Bone b = bones[i];
            if (b == null || b.name == null || b.name.isBlank()) continue;
            String parentName = "";
            int parent = b.parentIndex;
            if (parent >= 0 && parent < count) {
                Bone pb = bones[parent];
                if (pb != null && pb.name != null) {
                    parentName = pb.name;
                }
            }
            Vector3f localPos = b.localTransform.getTranslation(new Vector3f());
            float localLen = localPos.length();
            Vector3f localDir = localLen > 1e-6f ? new Vector3f(localPos).div(localLen) : new Vector3f(0f, 0f, 0f);
            Set<String> aliases = canonicalKeys(b.name);
            aliases.addAll(canonicalKeys(stripPath(b.name)));
            Set<String> tokens = tokenSet(b.name);
            Set<String> roles = classifyRoles(aliases, tokens, b.name);
            BoneMetadata meta = new BoneMetadata(
                    b.name,
                    parentName,
                    normalize(b.name),
                    normalize(stripPath(b.name)),
                    compact(b.name),
                    depth[i],
                    childCount[i],
                    parent < 0,
                    childCount[i] == 0,
                    detectSide(normalize(b.name), compact(b.name)),
                    containsAny(normalize(b.name), "ik") || containsAny(compact(b.name), "ik"),
                    localLen,
                    localDir,
                    aliases,
                    tokens,
                    roles
            );
            out.put(b.name, meta);
        }
        return maxDepth;
    }

    private static Set<String> classifyRoles(Set<String> aliases, Set<String> tokens, String rawName) {
        Set<String> out = new LinkedHashSet<>();
        if (aliases != null) {
            for (String key : aliases) {
                if (key == null) continue;
                String k = key.toLowerCase(Locale.ROOT);
                if (k.contains("root")) out.add("root");
                if (k.contains("center") || k.contains("hips") || k.contains("waist") || k.contains("pelvis")) out.add("hips");
                if (k.contains("spine") || k.contains("chest") || k.contains("upper_body") || k.contains("lower_body")) out.add("spine");
                if (k.contains("neck")) out.add("neck");
                if (k.contains("head")) out.add("head");
                if (k.contains("arm") || k.contains("shoulder") || k.contains("elbow") || k.contains("wrist")) out.add("arm_chain");
                if (k.contains("hand")) out.add("hand");
                if (k.contains("leg") || k.contains("knee") || k.contains("ankle") || k.contains("toe")) out.add("leg_chain");
                if (k.contains("foot") || k.contains("ankle")) out.add("foot");
                if (k.contains("toe")) out.add("toe");
                if (k.contains("eye")) out.add("eye");
                if (k.contains("ik")) out.add("ik");
            }
        }
        if (tokens != null) {
            for (String t : tokens) {
                if (t == null || t.isBlank()) continue;
                if (t.contains("root") || t.contains("master")) out.add("root");
                if (t.contains("pelvis") || t.contains("hips") || t.contains("waist") || t.contains("center")) out.add("hips");
                if (t.contains("spine") || t.contains("chest")) out.add("spine");
                if (t.contains("neck")) out.add("neck");
                if (t.contains("head")) out.add("head");
                if (t.contains("shoulder") || t.contains("arm") || t.contains("elbow") || t.contains("wrist")) out.add("arm_chain");
                if (t.contains("hand")) out.add("hand");
                if (t.contains("leg") || t.contains("thigh") || t.contains("knee") || t.contains("calf")) out.add("leg_chain");
                if (t.contains("foot") || t.contains("ankle")) out.add("foot");
                if (t.contains("toe")) out.add("toe");
                if (t.contains("ik")) out.add("ik");
            }
        }
        String n = normalize(rawName);
        if (containsAny(n, "センター", "腰", "下半身")) out.add("hips");
        if (containsAny(n, "上半身", "胸")) out.add("spine");
        if (containsAny(n, "首") && !containsAny(n, "足首", "手首")) out.add("neck");
        if (containsAny(n, "頭")) out.add("head");
        if (containsAny(n, "腕", "肩", "ひじ", "手首", "手")) out.add("arm_chain");
        if (containsAny(n, "手")) out.add("hand");
        if (containsAny(n, "足", "ひざ", "膝", "足首")) out.add("leg_chain");
        if (containsAny(n, "足首")) out.add("foot");
        if (containsAny(n, "つま先")) out.add("toe");
        return out;
    }

    private static LoadedAnimationData loadAnimationClipForUi(Path animPath) throws Exception {
        String ext = AssetFormatSupport.extensionOf(animPath.getFileName().toString());
        if (".vmd".equals(ext)) {
            VMDFile vmd = VMDFile.read(animPath);
            LinkedHashSet<String> channels = new LinkedHashSet<>();
            for (VMDFile.Motion motion : vmd.motions()) {
                if (motion == null || motion.boneName() == null) continue;
                String boneName = motion.boneName().trim();
                if (boneName.isEmpty()) continue;
                channels.add(boneName);
            }
            return new LoadedAnimationData(null, null, List.copyOf(channels));
        }
        FBXModel animModel = FBXLoader.load(animPath);
        if (animModel == null || animModel.animations == null || animModel.animations.isEmpty()) {
            return new LoadedAnimationData(null, animModel, Collections.emptyList());
        }
        String fileName = animPath.getFileName().toString();
        int dot = fileName.lastIndexOf('.');
        String stem = dot > 0 ? fileName.substring(0, dot) : fileName;
        FBXAnimation named = animModel.animations.get(stem);
        FBXAnimation clip = named != null ? named : animModel.animations.values().iterator().next();
        return new LoadedAnimationData(clip, animModel, Collections.emptyList());
    }

    private static String trimString(String s) {
        return s == null ? "" : s.trim();
    }

    private static Map<String, String> sanitizeMap(Map<String, String> src) {
        Map<String, String> out = new LinkedHashMap<>();
        if (src == null || src.isEmpty()) return out;
        for (Map.Entry<String, String> e : src.entrySet()) {
            if (e == null) continue;
            String key = trimString(e.getKey());
            String value = trimString(e.getValue());
            if (key.isEmpty() || value.isEmpty()) continue;
            out.put(key, value);
        }
        return out;
    }

    private static int autoScore(BoneDescriptor anim, BoneDescriptor model) {
        int score = 0;
        if (anim.normalized.equals(model.normalized)) score += 6000;
        if (anim.stripped.equals(model.stripped)) score += 5600;
        if (!anim.compact.isEmpty() && anim.compact.equals(model.compact)) score += 5200;

        int sharedCanonical = sharedCount(anim.canonical, model.canonical);
        score += sharedCanonical * 1300;

        int sharedTokens = sharedCount(anim.tokens, model.tokens);
        score += sharedTokens * 260;

        if (!anim.compact.isEmpty() && !model.compact.isEmpty()) {
            int minLen = Math.min(anim.compact.length(), model.compact.length());
            if (minLen >= 4 && (anim.compact.contains(model.compact) || model.compact.contains(anim.compact))) {
                score += 650 + (minLen * 12);
            }
            if (anim.compact.startsWith(model.compact) || model.compact.startsWith(anim.compact)) {
                score += 380;
            }
            if (anim.compact.endsWith(model.compact) || model.compact.endsWith(anim.compact)) {
                score += 280;
            }
        }

        if (anim.side != null && model.side != null) {
            if (anim.side.equals(model.side)) score += 340;
            else score -= 820;
        }
        if (anim.ik != model.ik) {
            score -= 180;
        }
        if (anim.depth >= 0 && model.depth >= 0) {
            int depthDiff = Math.abs(anim.depth - model.depth);
            score += Math.max(0, 420 - (depthDiff * 75));
        }
        if (anim.childCount >= 0 && model.childCount >= 0) {
            int childDiff = Math.abs(anim.childCount - model.childCount);
            score += Math.max(0, 180 - (childDiff * 45));
        }
        if (anim.root == model.root) score += 260;
        if (anim.leaf == model.leaf) score += 140;

        if (anim.dirFromParent != null && model.dirFromParent != null) {
            float dot = anim.dirFromParent.dot(model.dirFromParent);
            if (Float.isFinite(dot)) {
                float alignment = (dot + 1f) * 0.5f;
                score += Math.round(alignment * 260f);
            }
        }
        if (anim.localLength > 1e-6f && model.localLength > 1e-6f) {
            float min = Math.min(anim.localLength, model.localLength);
            float max = Math.max(anim.localLength, model.localLength);
            float ratio = max > 1e-6f ? (min / max) : 0f;
            score += Math.round(ratio * 220f);
        }

        int sharedRoles = sharedCount(anim.roles, model.roles);
        score += sharedRoles * 170;
        boolean animEnd = anim.roles.contains("hand") || anim.roles.contains("foot") || anim.roles.contains("toe");
        boolean modelEnd = model.roles.contains("hand") || model.roles.contains("foot") || model.roles.contains("toe");
        if (animEnd == modelEnd) score += 120;
        if (anim.roles.contains("ik") == model.roles.contains("ik")) score += 140;
        boolean animRootish = anim.roles.contains("root") || anim.roles.contains("hips");
        boolean modelRootish = model.roles.contains("root") || model.roles.contains("hips");
        if (animRootish && modelRootish) score += 300;
        else if (animRootish != modelRootish) score -= 260;
        return score;
    }

    private static int sharedCount(Set<String> a, Set<String> b) {
        if (a == null || b == null || a.isEmpty() || b.isEmpty()) return 0;
        int c = 0;
        for (String v : a) {
            if (b.contains(v)) c++;
        }
        return c;
    }

    private static String normalize(String name) {
        if (name == null) return "";
        String n = Normalizer.normalize(name, Normalizer.Form.NFKC)
                .replace("\u0000", "")
                .trim()
                .toLowerCase(Locale.ROOT);
        return n.replaceAll("\\s+", " ");
    }

    private static String stripPath(String name) {
        if (name == null || name.isBlank()) return "";
        String s = name;
        int pipe = s.lastIndexOf('|');
        if (pipe >= 0 && pipe + 1 < s.length()) s = s.substring(pipe + 1);
        int slash = Math.max(s.lastIndexOf('/'), s.lastIndexOf('\\'));
        if (slash >= 0 && slash + 1 < s.length()) s = s.substring(slash + 1);
        int colon = s.lastIndexOf(':');
        if (colon >= 0 && colon + 1 < s.length()) s = s.substring(colon + 1);
        return s;
    }

    private static String compact(String name) {
        String n = normalize(name);
        if (n.isEmpty()){
            return"";
        }
        StringBuilder sb = new StringBuilder(n.length());
        for (int i = 0; i < n.length(); i++) {
            char c = n.charAt(i);
            if (Character.isLetterOrDigit(c)) sb.append(c);
        }
        return sb.toString();
    }

    private static Set<String> canonicalKeys(String raw) {
        String n = normalize(raw);
        String c = compact(raw);
        Set<String> out = new LinkedHashSet<>();
        if (n.isBlank() && c.isBlank()) return out;

        if (containsAny(n, "全ての親") || containsAny(c, "root", "master", "allparent")) out.add("root");
        if (containsAny(n, "センター", "操作中心") || containsAny(c, "center", "hips", "pelvis", "controlcenter")) {
            out.add("center");
            out.add("hips");
        }
        if (containsAny(n, "腰") || containsAny(c, "waist")) out.add("waist");
        if (containsAny(n, "上半身") || containsAny(c, "upperbody", "spine", "chest")) out.add("spine");
        if (containsAny(n, "下半身") || containsAny(c, "lowerbody")) out.add("lower_body");
        if ((containsAny(n, "首") && !containsAny(n, "足首", "手首")) || containsAny(c, "neck")) out.add("neck");
        if (containsAny(n, "頭") || containsAny(c, "head")) out.add("head");
        if (containsAny(n, "目") || containsAny(c, "eye")) out.add("eye");

        if (containsAny(n, "足", "leg", "thigh", "upleg") || containsAny(c, "leg", "thigh", "upleg")) out.add("leg");
        if (containsAny(n, "ひざ", "膝", "knee", "calf", "lowerleg") || containsAny(c, "knee", "calf", "lowerleg")) out.add("knee");
        if (containsAny(n, "足首", "ankle", "foot") || containsAny(c, "ankle", "foot")) out.add("ankle");
        if (containsAny(n, "つま先", "toe") || containsAny(c, "toe", "toebase")) out.add("toe");

        if (containsAny(n, "肩", "shoulder") || containsAny(c, "shoulder")) out.add("shoulder");
        if (containsAny(n, "腕", "arm", "upperarm") || containsAny(c, "arm", "upperarm")) out.add("arm");
        if (containsAny(n, "ひじ", "肘", "elbow", "forearm", "lowerarm") || containsAny(c, "elbow", "forearm", "lowerarm")) out.add("elbow");
        if (containsAny(n, "手首", "wrist", "hand") || containsAny(c, "wrist", "hand")) out.add("wrist");

        if (containsAny(n, "ik") || containsAny(c, "ik")) out.add("ik");

        String side = detectSide(n, c);
        if (side != null) {
            Set<String> sideBase = new LinkedHashSet<>(out);
            for (String k : sideBase) {
                out.add(side + "_" + k);
            }
        }
        return out;
    }

    private static String detectSide(String normalized, String compact) {
        if (normalized.startsWith("左")) return "left";
        if (normalized.startsWith("右")) return "right";
        if (normalized.startsWith("left") || normalized.startsWith("l_") || normalized.startsWith("l ")) return "left";
        if (normalized.startsWith("right") || normalized.startsWith("r_") || normalized.startsWith("r ")) return "right";
        if (normalized.endsWith("left") || normalized.endsWith("_l") || normalized.endsWith(" l")) return "left";
        if (normalized.endsWith("right") || normalized.endsWith("_r") || normalized.endsWith(" r")) return "right";
        if (compact.startsWith("left") || (compact.startsWith("l") && compact.length() > 1 && !Character.isLetterOrDigit(normalized.charAt(1)))) return "left";
        if (compact.startsWith("right") || (compact.startsWith("r") && compact.length() > 1 && !Character.isLetterOrDigit(normalized.charAt(1)))) return "right";
        if (compact.endsWith("left") || (compact.endsWith("l") && compact.length() > 2 && !Character.isLetterOrDigit(normalized.charAt(normalized.length() - 2)))) return "left";
        if (compact.endsWith("right") || (compact.endsWith("r") && compact.length() > 2 && !Character.isLetterOrDigit(normalized.charAt(normalized.length() - 2)))) return "right";
        return null;
    }

    private static Set<String> tokenSet(String raw) {
        String normalized = normalize(stripPath(raw));
        if (normalized.isBlank()) return Collections.emptySet();
        Set<String> out = new LinkedHashSet<>();
        String[] parts = normalized.split("[\\s_\\-./:|\\\\]+");
        for (String part : parts) {
            String c = compact(part);
            if (!c.isBlank()) out.add(c);
        }
        out.addAll(canonicalKeys(raw));
        return out;
    }

    private static boolean containsAny(String source, String... values) {
        if (source == null || source.isBlank() || values == null) return false;
        for (String v : values) {
            if (v == null || v.isBlank()) continue;
            if (source.contains(v)) return true;
        }
        return false;
    }

    private record AutoCandidate(int animIndex, int modelIndex, int score) {}

    private record LoadedAnimationData(FBXAnimation clip, FBXModel sourceModel, List<String> sourceChannels) {}

    private record BoneMetadata(
            String name,
            String parentName,
            String normalized,
            String stripped,
            String compact,
            int depth,
            int childCount,
            boolean root,
            boolean leaf,
            String side,
            boolean ik,
            float localLength,
            Vector3f dirFromParent,
            Set<String> aliases,
            Set<String> tokens,
            Set<String> roles
    ) {}

    private record BoneDescriptor(
            String raw,
            String normalized,
            String stripped,
            String compact,
            String side,
            boolean ik,
            Set<String> canonical,
            Set<String> tokens,
            int depth,
            int childCount,
            boolean root,
            boolean leaf,
            float localLength,
            Vector3f dirFromParent,
            Set<String> roles
    ) {
        static BoneDescriptor of(String raw, BoneMetadata metadata, int maxDepth) {
            String normalized = AnimationRetargetScreen.normalize(raw);
            String strippedRaw = AnimationRetargetScreen.stripPath(raw);
            String stripped = AnimationRetargetScreen.normalize(strippedRaw);
            String compact = AnimationRetargetScreen.compact(raw);
            String side = AnimationRetargetScreen.detectSide(normalized, compact);
            boolean ik = AnimationRetargetScreen.containsAny(normalized, "ik") || AnimationRetargetScreen.containsAny(compact, "ik");
            Set<String> canonical = AnimationRetargetScreen.canonicalKeys(raw);
            Set<String> tokens = AnimationRetargetScreen.tokenSet(raw);
            Set<String> roles = new LinkedHashSet<>(AnimationRetargetScreen.classifyRoles(canonical, tokens, raw));
            int depth = -1;
            int childCount = -1;
            boolean root = false;
            boolean leaf = false;
            float localLength = 0f;
            Vector3f dirFromParent = null;
            if (metadata != null) {
                depth = metadata.depth;
                childCount = metadata.childCount;
                root = metadata.root;
                leaf = metadata.leaf;
                localLength = metadata.localLength;
                if (metadata.dirFromParent != null) {
                    dirFromParent = new Vector3f(metadata.dirFromParent);
                }
                roles.addAll(metadata.roles);
                canonical.addAll(metadata.aliases);
                tokens.addAll(metadata.tokens);
                if (side == null && metadata.side != null) {
                    side = metadata.side;
                }
                if (!ik && metadata.ik) {
                    ik = true;
                }
            } else if (maxDepth > 0) {
                // Without hierarchy data, estimate depth from the bone's role.
                if (roles.contains("root") || roles.contains("hips")) depth = 0;
                else if (roles.contains("spine")) depth = Math.max(1, maxDepth / 3);
                else if (roles.contains("neck") || roles.contains("head")) depth = Math.max(2, (maxDepth * 2) / 3);
                else if (roles.contains("leg_chain") || roles.contains("arm_chain")) depth = Math.max(1, maxDepth / 2);
                childCount = -1;
            }
            return new BoneDescriptor(raw, normalized, stripped, compact, side, ik, canonical, tokens, depth, childCount, root, leaf, localLength, dirFromParent, roles);
        }
    }
}
