package com.jaltevia.customs.fbxmoffler.ui;

import com.jaltevia.customs.fbxmoffler.animation.AnimationState;
import com.jaltevia.customs.fbxmoffler.core.Bone;
import com.jaltevia.customs.fbxmoffler.core.FBXLoader;
import com.jaltevia.customs.fbxmoffler.core.FBXModel;
import com.jaltevia.customs.fbxmoffler.mmd.MmdRuntimeBundle;
import com.jaltevia.customs.fbxmoffler.preset.ModelPreset;
import com.jaltevia.customs.fbxmoffler.preset.ModelPresetConfig;
import com.jaltevia.customs.fbxmoffler.preset.item.ItemPresetManager;
import com.jaltevia.customs.fbxmoffler.ui.commons.CyberUiCommons;
import com.jaltevia.customs.fbxmoffler.util.AssetFormatSupport;

import java.nio.file.Files;
import java.nio.file.Path;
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

final class ItemAttachmentsScreen extends Screen {

    private static final int HEADER_H = 16;
    private static final int ROW_H = 20;
    private static final int COL_ITEM_W = 154;
    private static final int COL_BONE_W = 154;
    private static final int DROPDOWN_ROW_H = 18;
    private static final int DROPDOWN_MAX_VISIBLE = 8;

    private final AnimationMappingScreen parent;
    private final ModelPreset ownerPreset;

    private final List<ModelPresetConfig.ItemAttachmentBindingConfig> rows = new ArrayList<>();
    private final List<String> itemPresetOptions = new ArrayList<>();
    private final List<String> boneOptions = new ArrayList<>();
    private final List<String> stateOptions = new ArrayList<>();

    private int scroll = 0;
    private int selectedRow = -1;

    private int openRow = -1;
    private SelectField openField = SelectField.NONE;
    private int optionScroll = 0;

    private String status = "";
    private int statusColor = 0xFFFFFFFF;

    ItemAttachmentsScreen(AnimationMappingScreen parent,
                          ModelPreset ownerPreset,
                          ModelPresetConfig.ItemHoldingConfig seed) {
        super(Component.literal("Attachments - " + ownerPreset.config.name));
        this.parent = parent;
        this.ownerPreset = ownerPreset;

        rows.addAll(copyRows(seed == null ? null : seed.attachments));
    }

    @Override
    protected void init() {
        int cx = this.width / 2;
        int y = this.height - 28;

        this.addRenderableWidget(Button.builder(Component.literal("+ Row"), b -> this.addRow())
                .bounds(cx - 128, y, 58, 20)
                .build());
        this.addRenderableWidget(Button.builder(Component.literal("- Row"), b -> this.removeSelected())
                .bounds(cx - 66, y, 58, 20)
                .build());
        this.addRenderableWidget(Button.builder(Component.literal("Save"), b -> this.saveAndClose())
                .bounds(cx + 8, y, 58, 20)
                .build());
        this.addRenderableWidget(Button.builder(Component.literal("Cancel"), b -> this.onClose())
                .bounds(cx + 70, y, 68, 20)
                .build());

        rebuildItemPresetOptions();
        rebuildBoneOptions();
        rebuildStateOptions();
        clampScroll();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        int left = 14;
        int right = this.width - 14;
        int top = 34;
        int bottom = this.height - 36;

        int itemX = left + 6;
        int boneX = itemX + COL_ITEM_W + 6;
        int stateX = boneX + COL_BONE_W + 6;
        int stateW = (right - stateX) - 8;

        ctx.centeredText(this.font, this.title, this.width / 2, 8, 0xFFFFFFFF);
        ctx.centeredText(this.font, "Use selector lists to configure item preset attachments. State condition can be (any).",
            this.width / 2, 20, 0xFFAAAAAA);

        ctx.fill(left, top, right, bottom, 0xAA111111);
        ctx.outline(left, top, right - left, bottom - top, 0xFF555555);

        ctx.text(this.font, "Item Preset", itemX, top + 3, 0xFFCCCCCC);
        ctx.text(this.font, "Target Bone", boneX, top + 3, 0xFFCCCCCC);
        ctx.text(this.font, "On State", stateX, top + 3, 0xFFCCCCCC);

        int listTop = top + HEADER_H;
        int listH = bottom - listTop;
        int maxScroll = Math.max(0, rows.size() * ROW_H - listH);
        if (scroll > maxScroll) {
            scroll = maxScroll;
        }

        boolean blockUnderlyingHover = isMouseOnOpenDropdownUi(mouseX, mouseY, left, right, top, bottom);

        ctx.enableScissor(left, listTop, right, bottom);
        for (int i = 0; i < rows.size(); i++) {
            int y = listTop + i * ROW_H - scroll;
            if (y + ROW_H < listTop || y > bottom) {
                continue;
            }

            ModelPresetConfig.ItemAttachmentBindingConfig row = rows.get(i);
            boolean selected = i == selectedRow;
            boolean hovered = !blockUnderlyingHover &&
                mouseX >= left && mouseX < right && mouseY >= y && mouseY < y + ROW_H;

            int bg = selected ? 0xFF005599 : (hovered ? 0xFF2E2E2E : 0x00000000);
            if (bg != 0) {
                ctx.fill(left, y, right, y + ROW_H, bg);
            }

            boolean itemOpen = openRow == i && openField == SelectField.ITEM_PRESET;
            boolean boneOpen = openRow == i && openField == SelectField.TARGET_BONE;
            boolean stateOpen = openRow == i && openField == SelectField.ON_STATE;
            boolean itemHovered = !blockUnderlyingHover && inBox(mouseX, mouseY, itemX, y + 2, COL_ITEM_W, 16);
            boolean boneHovered = !blockUnderlyingHover && inBox(mouseX, mouseY, boneX, y + 2, COL_BONE_W, 16);
            boolean stateHovered = !blockUnderlyingHover && inBox(mouseX, mouseY, stateX, y + 2, stateW, 16);

            drawSelectBox(ctx, itemX, y + 2, COL_ITEM_W, 16, trim(displayPreset(row.itemPresetId), COL_ITEM_W - 14), itemOpen, itemHovered);
            drawSelectBox(ctx, boneX, y + 2, COL_BONE_W, 16, trim(displayBone(row.targetBone), COL_BONE_W - 14), boneOpen, boneHovered);
            drawSelectBox(ctx, stateX, y + 2, stateW, 16, trim(displayState(row.onState), stateW - 14), stateOpen, stateHovered);
        }
        ctx.disableScissor();

        if (!status.isEmpty()) {
            ctx.centeredText(this.font, status, this.width / 2, this.height - 50, statusColor);
        }

        // Keep widgets from reacting to hover while the mouse is over the open dropdown
        int superMouseX = blockUnderlyingHover ? -10000 : mouseX;
        int superMouseY = blockUnderlyingHover ? -10000 : mouseY;
        super.extractRenderState(ctx, superMouseX, superMouseY, delta);

        if (openField != SelectField.NONE && openRow >= 0 && openRow < rows.size()) {
            ctx.pose().pushMatrix();
            renderDropdown(ctx, mouseX, mouseY, left, right, top, bottom);
            ctx.pose().popMatrix();
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mouseX = event.x();
        double mouseY = event.y();
        event.button();
        if (openField != SelectField.NONE && openRow >= 0) {
            return handleDropdownClick((int) mouseX, (int) mouseY);
        }

        if (super.mouseClicked(event, doubleClick)) {
            return true;
        }

        int left = 14;
        int right = this.width - 14;
        int top = 34;
        int bottom = this.height - 36;

        int listTop = top + HEADER_H;
        if (mouseX < left || mouseX >= right || mouseY < listTop || mouseY >= bottom) {
            return false;
        }

        int idx = (int) ((mouseY - listTop + scroll) / ROW_H);
        if (idx < 0 || idx >= rows.size()) {
            return false;
        }
        selectedRow = idx;

        int itemX = left + 6;
        int boneX = itemX + COL_ITEM_W + 6;
        int stateX = boneX + COL_BONE_W + 6;
        int stateW = (right - stateX) - 8;
        int y = listTop + idx * ROW_H - scroll;

        if (inBox((int) mouseX, (int) mouseY, itemX, y + 2, COL_ITEM_W, 16)) {
            openRow = idx;
            openField = SelectField.ITEM_PRESET;
            optionScroll = 0;
        } else if (inBox((int) mouseX, (int) mouseY, boneX, y + 2, COL_BONE_W, 16)) {
            openRow = idx;
            openField = SelectField.TARGET_BONE;
            optionScroll = 0;
        } else if (inBox((int) mouseX, (int) mouseY, stateX, y + 2, stateW, 16)) {
            openRow = idx;
            openField = SelectField.ON_STATE;
            optionScroll = 0;
        } else {
            openRow = -1;
            openField = SelectField.NONE;
        }

        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (openField != SelectField.NONE && openRow >= 0) {
            return handleDropdownScroll((int) mouseX, (int) mouseY, verticalAmount);
        }

        int left = 14;
        int right = this.width - 14;
        int top = 34;
        int bottom = this.height - 36;

        if (mouseX >= left && mouseX < right && mouseY >= top && mouseY < bottom) {
            scroll = (int) (scroll - verticalAmount * ROW_H);
            clampScroll();
            return true;
        }

        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int keyCode = event.key();
        event.scancode();
        event.modifiers();

        if (openField != SelectField.NONE && openRow >= 0) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                openRow = -1;
                openField = SelectField.NONE;
            }
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
        event.key();
        event.scancode();
        event.modifiers();

        if (openField != SelectField.NONE && openRow >= 0) {
            return true;
        }
        return super.keyReleased(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        char chr = (char) event.codepoint();
        int modifiers = 0;

        if (openField != SelectField.NONE && openRow >= 0) {
            return true;
        }
        return super.charTyped(event);
    }

    @Override
    public void onClose() {
        if (this.minecraft != null) {
            this.minecraft.gui.setScreen(parent);
        }
    }

    private void addRow() {
        if (itemPresetOptions.isEmpty() || boneOptions.isEmpty()) {
            setStatus("Need at least one item preset and one owner bone.", 0xFFFF5555);
            return;
        }

        ModelPresetConfig.ItemAttachmentBindingConfig row = new ModelPresetConfig.ItemAttachmentBindingConfig();
        row.itemPresetId = itemPresetOptions.get(0);
        row.targetBone = boneOptions.get(0);
        row.onState = "";
        rows.add(row);
        selectedRow = rows.size() - 1;
        openRow = -1;
        openField = SelectField.NONE;
        optionScroll = 0;
        clampScroll();
    }

    private void removeSelected() {
        if (selectedRow < 0 || selectedRow >= rows.size()) {
            return;
        }
        rows.remove(selectedRow);
        if (rows.isEmpty()) {
            selectedRow = -1;
        } else {
            selectedRow = Math.min(selectedRow, rows.size() - 1);
        }
        openRow = -1;
        openField = SelectField.NONE;
        optionScroll = 0;
        clampScroll();
    }

    private void saveAndClose() {
        parent.onAttachmentsUpdated(copyRows(rows));
        if (this.minecraft != null) {
            this.minecraft.gui.setScreen(parent);
        }
    }

    private void rebuildItemPresetOptions() {
        itemPresetOptions.clear();
        for (ModelPreset p : ItemPresetManager.getInstance().getAllPresets()) {
            if (p == null || p.id == null || p.id.isBlank()) {
                continue;
            }
            itemPresetOptions.add(p.id.trim());
        }
    }

    private void rebuildBoneOptions() {
        boneOptions.clear();
        LinkedHashSet<String> names = new LinkedHashSet<>();

        FBXModel model = ownerPreset.getModel();
        if (model == null) {
            model = tryLoadModel(ownerPreset);
        }
        if (model != null && model.bones != null) {
            for (Bone bone : model.bones) {
                if (bone == null || bone.name == null) {
                    continue;
                }
                String b = sanitizeBone(bone.name);
                if (!b.isEmpty()) {
                    names.add(b);
                }
            }
        }

        boneOptions.addAll(names);
    }

    private void rebuildStateOptions() {
        stateOptions.clear();
        stateOptions.add("");

        LinkedHashSet<String> unique = new LinkedHashSet<>();
        for (AnimationState state : AnimationState.values()) {
            AnimationState canonical = state == AnimationState.FALLING ? AnimationState.JUMPING : state;
            unique.add(canonical.name());
        }
        stateOptions.addAll(unique);
    }

    private FBXModel tryLoadModel(ModelPreset preset) {
        if (preset == null || preset.config == null || preset.folder == null) {
            return null;
        }
        if (preset.config.modelFile == null || preset.config.modelFile.isBlank()) {
            return null;
        }
        Path modelPath = preset.folder.resolve(preset.config.modelFile);
        if (!Files.isRegularFile(modelPath)) {
            return null;
        }

        try {
            if (AssetFormatSupport.isMmdModelFile(preset.config.modelFile)) {
                MmdRuntimeBundle runtime = MmdRuntimeBundle.load(modelPath);
                runtime.setFlipUv(preset.config.flipUv);
                return runtime.baseModel();
            }
            return FBXLoader.load(modelPath);
        } catch (Exception ignored) {
            return null;
        }
    }

    private void clampScroll() {
        int top = 34;
        int bottom = this.height - 36;
        int listTop = top + HEADER_H;
        int max = Math.max(0, rows.size() * ROW_H - (bottom - listTop));
        scroll = Math.max(0, Math.min(scroll, max));
    }

    private void renderDropdown(GuiGraphicsExtractor ctx, int mouseX, int mouseY, int left, int right, int top, int bottom) {
        DropdownGeometry g = dropdownGeometry(left, right, top, bottom);
        if (g == null || g.optionCount <= 0) {
            return;
        }

        List<String> options = optionsForOpenField();
        if (options.isEmpty()) {
            return;
        }

        ctx.fill(g.panelX, g.panelY, g.panelX + g.panelW, g.panelY + g.panelH, 0xFF0F0F0F);
        ctx.outline(g.panelX, g.panelY, g.panelW, g.panelH, 0xFFCCCCCC);
        ctx.enableScissor(g.panelX + 1, g.panelY + 1, g.panelX + g.panelW - 1, g.panelY + g.panelH - 1);

        String selected = selectedOptionForOpenField();
        for (int i = 0; i < g.visibleRows; i++) {
            int optionIndex = i + optionScroll;
            if (optionIndex < 0 || optionIndex >= options.size()) {
                continue;
            }

            String value = options.get(optionIndex);
            int oy = g.panelY + 1 + i * DROPDOWN_ROW_H;
            boolean hovered = inBox(mouseX, mouseY, g.panelX + 1, oy, g.panelW - 2, DROPDOWN_ROW_H);
            boolean active = value.equalsIgnoreCase(selected);

            int bg = active ? 0xFF005599 : (hovered ? 0xFF454545 : 0x00000000);
            if (bg != 0) {
                ctx.fill(g.panelX + 1, oy, g.panelX + g.panelW - 1, oy + DROPDOWN_ROW_H, bg);
            }
            ctx.text(this.font, trim(displayOption(value), g.panelW - 10), g.panelX + 4, oy + 5,
                active ? 0xFFFFFFFF : 0xFFE6F3FF);
        }

        ctx.disableScissor();
    }

    private boolean handleDropdownClick(int mouseX, int mouseY) {
        int left = 14;
        int right = this.width - 14;
        int top = 34;
        int bottom = this.height - 36;

        DropdownGeometry g = dropdownGeometry(left, right, top, bottom);
        if (g == null || g.optionCount <= 0) {
            openRow = -1;
            openField = SelectField.NONE;
            return true;
        }

        List<String> options = optionsForOpenField();
        if (!inBox(mouseX, mouseY, g.panelX, g.panelY, g.panelW, g.panelH)) {
            openRow = -1;
            openField = SelectField.NONE;
            return true;
        }

        int local = mouseY - g.panelY - 1;
        int idx = local / DROPDOWN_ROW_H;
        if (idx >= 0 && idx < g.visibleRows) {
            int optionIndex = idx + optionScroll;
            if (optionIndex >= 0 && optionIndex < options.size()) {
                applyOption(options.get(optionIndex));
            }
        }

        openRow = -1;
        openField = SelectField.NONE;
        return true;
    }

    private boolean handleDropdownScroll(int mouseX, int mouseY, double verticalAmount) {
        int left = 14;
        int right = this.width - 14;
        int top = 34;
        int bottom = this.height - 36;

        DropdownGeometry g = dropdownGeometry(left, right, top, bottom);
        if (g == null || g.optionCount <= g.visibleRows) {
            return true;
        }

        if (!inBox(mouseX, mouseY, g.panelX, g.panelY, g.panelW, g.panelH)) {
            return true;
        }

        int max = Math.max(0, g.optionCount - g.visibleRows);
        optionScroll = Math.max(0, Math.min(max, (int) (optionScroll - verticalAmount)));
        return true;
    }

    private DropdownGeometry dropdownGeometry(int left, int right, int top, int bottom) {
        if (openField == SelectField.NONE || openRow < 0 || openRow >= rows.size()) {
            return null;
        }

        int rowsTop = top + HEADER_H;
        int y = rowsTop + openRow * ROW_H - scroll;

        int itemX = left + 6;
        int boneX = itemX + COL_ITEM_W + 6;
        int stateX = boneX + COL_BONE_W + 6;
        int stateW = (right - stateX) - 8;

        int selectX = switch (openField) {
            case ITEM_PRESET -> itemX;
            case TARGET_BONE -> boneX;
            case ON_STATE -> stateX;
            default -> itemX;
        };
        int selectW = switch (openField) {
            case ITEM_PRESET -> COL_ITEM_W;
            case TARGET_BONE -> COL_BONE_W;
            case ON_STATE -> stateW;
            default -> COL_ITEM_W;
        };

        int selectY = y + 2;
        int selectH = 16;

        List<String> options = optionsForOpenField();
        int optionCount = options.size();
        int visibleRows = Math.max(1, Math.min(DROPDOWN_MAX_VISIBLE, Math.max(1, optionCount)));
        int panelH = visibleRows * DROPDOWN_ROW_H + 2;
        int panelY = y + ROW_H;
        if (panelY + panelH > bottom - 2) {
            panelY = y - panelH;
        }
        if (panelY < rowsTop) {
            panelY = rowsTop;
        }

        int max = Math.max(0, optionCount - visibleRows);
        if (optionScroll > max) {
            optionScroll = max;
        }

        return new DropdownGeometry(selectX, panelY, selectW, panelH, selectX, selectY, selectW, selectH, optionCount, visibleRows);
    }

    private boolean isMouseOnOpenDropdownUi(int mouseX, int mouseY, int left, int right, int top, int bottom) {
        DropdownGeometry g = dropdownGeometry(left, right, top, bottom);
        if (g == null) {
            return false;
        }

        return inBox(mouseX, mouseY, g.panelX, g.panelY, g.panelW, g.panelH)
            || inBox(mouseX, mouseY, g.selectX, g.selectY, g.selectW, g.selectH);
    }

    private void applyOption(String rawOption) {
        if (openRow < 0 || openRow >= rows.size()) {
            return;
        }

        ModelPresetConfig.ItemAttachmentBindingConfig row = rows.get(openRow);
        switch (openField) {
            case ITEM_PRESET -> row.itemPresetId = rawOption == null ? "" : rawOption.trim();
            case TARGET_BONE -> row.targetBone = sanitizeBone(rawOption);
            case ON_STATE -> row.onState = sanitizeState(rawOption);
            default -> {
            }
        }
        setStatus("Attachment updated.", 0xFF55FF55);
    }

    private List<String> optionsForOpenField() {
        return switch (openField) {
            case ITEM_PRESET -> itemPresetOptions;
            case TARGET_BONE -> boneOptions;
            case ON_STATE -> stateOptions;
            default -> List.of();
        };
    }

    private String selectedOptionForOpenField() {
        if (openRow < 0 || openRow >= rows.size()) {
            return "";
        }

        ModelPresetConfig.ItemAttachmentBindingConfig row = rows.get(openRow);
        return switch (openField) {
            case ITEM_PRESET -> row.itemPresetId == null ? "" : row.itemPresetId.trim();
            case TARGET_BONE -> sanitizeBone(row.targetBone);
            case ON_STATE -> sanitizeState(row.onState);
            default -> "";
        };
    }

    private String displayOption(String option) {
        return switch (openField) {
            case ITEM_PRESET -> displayPreset(option);
            case TARGET_BONE -> displayBone(option);
            case ON_STATE -> displayState(option);
            default -> option;
        };
    }

    private void drawSelectBox(GuiGraphicsExtractor ctx, int x, int y, int w, int h, String text, boolean open, boolean hovered) {
        CyberUiCommons.drawSelectBox(ctx, this.font, x, y, w, h, text, open, hovered);
    }

    private static boolean inBox(double x, double y, int bx, int by, int bw, int bh) {
        return x >= bx && x < bx + bw && y >= by && y < by + bh;
    }

    private String displayPreset(String presetId) {
        String id = presetId == null ? "" : presetId.trim();
        if (id.isEmpty()) {
            return "(none)";
        }
        return id;
    }

    private String displayBone(String bone) {
        String b = sanitizeBone(bone);
        return b.isEmpty() ? "(none)" : b;
    }

    private String displayState(String state) {
        String s = sanitizeState(state);
        return s.isEmpty() ? "(any)" : s;
    }

    private String trim(String text, int px) {
        if (text == null) {
            return "";
        }
        if (this.font.width(text) <= px) {
            return text;
        }
        return this.font.plainSubstrByWidth(text, Math.max(0, px - this.font.width("..."))) + "...";
    }

    private void setStatus(String message, int color) {
        this.status = message == null ? "" : message;
        this.statusColor = color;
    }

    private static String sanitizeBone(String raw) {
        if (raw == null) {
            return "";
        }
        String out = raw.replace("\u0000", "").trim();
        if (out.isEmpty() || "none".equalsIgnoreCase(out)) {
            return "";
        }
        return out;
    }

    private static String sanitizeState(String raw) {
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

    private static List<ModelPresetConfig.ItemAttachmentBindingConfig> copyRows(
            List<ModelPresetConfig.ItemAttachmentBindingConfig> src) {
        List<ModelPresetConfig.ItemAttachmentBindingConfig> out = new ArrayList<>();
        if (src == null || src.isEmpty()) {
            return out;
        }

        for (ModelPresetConfig.ItemAttachmentBindingConfig row : src) {
            if (row == null) {
                continue;
            }
            String presetId = row.itemPresetId == null ? "" : row.itemPresetId.trim();
            String bone = sanitizeBone(row.targetBone);
            if (presetId.isEmpty() || bone.isEmpty()) {
                continue;
            }

            ModelPresetConfig.ItemAttachmentBindingConfig copy = new ModelPresetConfig.ItemAttachmentBindingConfig();
            copy.itemPresetId = presetId;
            copy.targetBone = bone;
            copy.onState = sanitizeState(row.onState);
            out.add(copy);
        }
        return out;
    }

    private enum SelectField {
        NONE,
        ITEM_PRESET,
        TARGET_BONE,
        ON_STATE
    }

    private record DropdownGeometry(
        int panelX,
        int panelY,
        int panelW,
        int panelH,
        int selectX,
        int selectY,
        int selectW,
        int selectH,
        int optionCount,
        int visibleRows
    ) {
    }
}
