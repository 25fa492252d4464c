/*
 * Edits a block preset's level-of-detail stage list in a scrollable table, with input fields and
 * buttons for the selected row. The constructor copies and sanitizes the preset's stages into a
 * working list, and every edit changes only that list. Save writes a sanitized copy back to the
 * preset config, persists it, evicts the preset from the block renderer and returns to the parent
 * screen. Compile applies the field values first, then builds a triangle-reduced variant for the
 * selected stage and evicts the renderer's cached preset. The selected index ties the table, the
 * fields, the mode button and button enablement together.
 */
package com.jaltevia.customs.fbxmoffler.ui.block;

import com.jaltevia.customs.fbxmoffler.lod.LodConfigSanitizer;
import com.jaltevia.customs.fbxmoffler.lod.LodVariantCompiler;
import com.jaltevia.customs.fbxmoffler.preset.block.BlockModelPreset;
import com.jaltevia.customs.fbxmoffler.preset.block.BlockPresetConfig;
import com.jaltevia.customs.fbxmoffler.render.block.LuminaDecoratorBlockEntityRenderer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public final class BlockLodPresetScreen extends Screen {
    private final Screen parent;
    private final BlockModelPreset preset;

    /**
     * Detached copies of the preset's stages; the preset itself changes only in save(), so Cancel
     * discards all edits.
     */
    private final List<BlockPresetConfig.LodStageConfig> workingStages = new ArrayList<>();
    /**
     * Index into workingStages of the row the fields edit. It is kept in range by init,
     * removeStage and isSelectionValid checks.
     */
    private int selectedIndex = 0;
    /**
     * Vertical pixel offset of the table rows, in the range 0 to the maxScroll computed in
     * mouseScrolled.
     */
    private int scroll = 0;

    /**
     * Message drawn above the fields; empty means nothing is drawn.
     */
    private String status = "";
    private int statusColor = 0xFFFFFFFF;

    private EditBox distanceField;
    private EditBox triangleField;
    private Button modeBtn;

    private Button addBtn;
    private Button removeBtn;
    private Button updateBtn;
    private Button compileBtn;
    private Button saveBtn;
    private Button cancelBtn;

    private static final int ROW_H = 20;

    public BlockLodPresetScreen(Screen parent, BlockModelPreset preset) {
        super(Component.literal("LOD Preset - " + preset.config.name));
        this.parent = parent;
        this.preset = preset;
        // Rows are copied before sanitizing, so whatever the sanitizer changes never touches the
        // preset's own list.
        this.workingStages.addAll(LodConfigSanitizer.sanitizeBlockStages(copyStages(preset.config.lodStages)));
    }

    @Override
    protected void init() {
        int cx = this.width / 2;
        // Fields sit 56 px above the bottom and buttons 28 px above it, both below the table,
        // which ends 64 px above the bottom.
        int y = this.height - 56;

        distanceField = new EditBox(this.font, cx - 146, y, 90, 20, Component.literal("Start"));
        distanceField.setMaxLength(10);

        triangleField = new EditBox(this.font, cx - 52, y, 90, 20, Component.literal("Triangles"));
        triangleField.setMaxLength(10);

        modeBtn = Button.builder(Component.literal("Mode"), b -> cycleMode())
                .bounds(cx + 42, y, 98, 20)
                .build();

        this.addRenderableWidget(distanceField);
        this.addRenderableWidget(triangleField);
        this.addRenderableWidget(modeBtn);

        int by = this.height - 28;
        // Buttons are laid out left to right, and each advance is the button width plus a 4 px
        // gap: Add at cx-212 is 42 wide, so Remove starts at cx-166.
        int x = cx - 212;
        addBtn = Button.builder(Component.literal("Add"), b -> addStage())
                .bounds(x, by, 42, 20)
                .build();
        x += 46;

        removeBtn = Button.builder(Component.literal("Remove"), b -> removeStage())
                .bounds(x, by, 58, 20)
                .build();
        x += 62;

        updateBtn = Button.builder(Component.literal("Update"), b -> updateSelectedFromFields())
                .bounds(x, by, 56, 20)
                .build();
        x += 60;

        compileBtn = Button.builder(Component.literal("Compile"), b -> compileSelected())
                .bounds(x, by, 56, 20)
                .build();
        x += 60;

        saveBtn = Button.builder(Component.literal("Save"), b -> save())
                .bounds(x, by, 46, 20)
                .build();
        x += 50;

        cancelBtn = Button.builder(Component.literal("Cancel"), b -> onClose())
                .bounds(x, by, 56, 20)
                .build();

        this.addRenderableWidget(addBtn);
        this.addRenderableWidget(removeBtn);
        this.addRenderableWidget(updateBtn);
        this.addRenderableWidget(compileBtn);
        this.addRenderableWidget(saveBtn);
        this.addRenderableWidget(cancelBtn);

        // init runs again on every resize, so the selection is clamped to the list. For an empty
        // list max(0, -1) gives 0, which isSelectionValid then rejects.
        selectedIndex = Math.max(0, Math.min(selectedIndex, workingStages.size() - 1));
        loadFieldsFromSelected();
        updateButtons();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        ctx.centeredText(this.font, this.title, this.width / 2, 8, 0xFFFFFFFF);
        ctx.centeredText(this.font, "Preset: " + preset.id, this.width / 2, 20, 0xFFAAAAAA);

        int left = 14;
        int right = this.width - 14;
        int top = 36;
        int bottom = this.height - 64;

        ctx.fill(left, top, right, bottom, 0xAA111111);
        ctx.outline(left, top, right - left, bottom - top, 0xFF555555);

        ctx.text(this.font, "Stage", left + 6, top + 3, 0xFFCCCCCC);
        ctx.text(this.font, "Start Dist", left + 118, top + 3, 0xFFCCCCCC);
        ctx.text(this.font, "Triangles %", left + 230, top + 3, 0xFFCCCCCC);
        ctx.text(this.font, "Mode", left + 352, top + 3, 0xFFCCCCCC);

        // Rows partly past the header or bottom edge are clipped here, while the loop skips rows
        // that are wholly outside.
        ctx.enableScissor(left, top + 16, right, bottom);
        for (int i = 0; i < workingStages.size(); i++) {
            BlockPresetConfig.LodStageConfig stage = workingStages.get(i);
            // Rows start 16 px below the table top, under the header, so with scroll 40 row 3
            // lands at 36+16+60-40 = 72.
            int rowY = top + 16 + i * ROW_H - scroll;
            if (rowY + ROW_H < top + 16 || rowY > bottom) continue;

            boolean hovered = mouseX >= left && mouseX < right && mouseY >= rowY && mouseY < rowY + ROW_H;
            boolean selected = i == selectedIndex;
            // A zero background means a plain row, so the fill is skipped and the panel shows
            // through.
            int bg = selected ? 0xFF005599 : (hovered ? 0xFF333333 : 0x00000000);
            if (bg != 0) ctx.fill(left, rowY, right, rowY + ROW_H, bg);

            // A blank or null id falls back to a position-based label; a null mode is shown as
            // RUNTIME.
            String sid = stage.id != null && !stage.id.isBlank() ? stage.id : "LOD" + i;
            String dist = String.format(Locale.ROOT, "%.2f", stage.startDistanceBlocks);
            String tri = String.format(Locale.ROOT, "%.2f", stage.trianglePercent);
            String mode = stage.mode == null ? "RUNTIME" : stage.mode.name();
            ctx.text(this.font, sid, left + 6, rowY + 5, 0xFFFFFFFF);
            ctx.text(this.font, dist, left + 118, rowY + 5, 0xFFFFFFFF);
            ctx.text(this.font, tri, left + 230, rowY + 5, 0xFFFFFFFF);
            ctx.text(this.font, mode, left + 352, rowY + 5, 0xFFFFFFFF);
        }
        ctx.disableScissor();

        ctx.text(this.font, "Start Distance (blocks)", this.width / 2 - 146, this.height - 67, 0xFFAAAAAA);
        ctx.text(this.font, "Triangle %", this.width / 2 - 52, this.height - 67, 0xFFAAAAAA);

        if (!status.isEmpty()) {
            ctx.centeredText(this.font, status, this.width / 2, this.height - 90, statusColor);
        }
        super.extractRenderState(ctx, mouseX, mouseY, delta);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mx = event.x();
        double my = event.y();
        int button = event.button();
        int left = 14;
        int right = this.width - 14;
        int top = 36;
        int bottom = this.height - 64;
        if (mx >= left && mx < right && my >= top + 16 && my < bottom) {
            // Inverts the row layout from the renderer: with top 36, a click at y=80 and scroll 20
            // gives (80-36-16+20)/20 = 2, the third row.
            int idx = (int) ((my - top - 16 + scroll) / ROW_H);
            if (idx >= 0 && idx < workingStages.size()) {
                selectedIndex = idx;
                loadFieldsFromSelected();
                updateButtons();
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // One wheel notch moves one row (20 px). Scroll is floored at 0 so the first row cannot
        // move below the header, and capped so the last row stays in view.
        int maxScroll = Math.max(0, workingStages.size() * ROW_H - (this.height - 64 - 36 - 16));
        // With a table body of 124 px and 10 rows, maxScroll is 200-124 = 76. A wheel delta of 1
        // lowers scroll by 20.
        scroll = Math.max(0, Math.min(maxScroll, (int) (scroll - verticalAmount * ROW_H)));
        return true;
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this one; any unsaved working stages are dropped.
        if (this.minecraft != null) this.minecraft.gui.setScreen(parent);
    }

    /**
     * New stages are appended as RUNTIME at 50% triangles, 16 blocks past the last stage's start,
     * and become the selection.
     */
    private void addStage() {
        int idx = workingStages.size();
        BlockPresetConfig.LodStageConfig stage = new BlockPresetConfig.LodStageConfig();
        stage.id = "LOD" + idx;
        // Reads the last row of the working list, so the list must hold at least one stage here.
        BlockPresetConfig.LodStageConfig prev = workingStages.get(workingStages.size() - 1);
        stage.startDistanceBlocks = Math.max(0f, prev.startDistanceBlocks + 16f);
        stage.trianglePercent = 50f;
        stage.mode = BlockPresetConfig.LodMode.RUNTIME;
        workingStages.add(stage);
        selectedIndex = workingStages.size() - 1;
        loadFieldsFromSelected();
        updateButtons();
    }

    private void removeStage() {
        // Index 0 is the base stage and is never removed; an index out of range gets the same
        // message.
        if (selectedIndex <= 0 || selectedIndex >= workingStages.size()) {
            setStatus("LOD0 cannot be removed.", 0xFFFF5555);
            return;
        }
        workingStages.remove(selectedIndex);
        // After removing the last row, the selection moves to the new last row. Otherwise the next
        // row slides into the same index.
        if (selectedIndex >= workingStages.size()) selectedIndex = workingStages.size() - 1;
        // Renumbers the ids so they match the new positions, e.g. removing LOD1 of three turns the
        // old LOD2 into LOD1.
        normalizeIds();
        loadFieldsFromSelected();
        updateButtons();
    }

    private void cycleMode() {
        if (!isSelectionValid()) return;
        BlockPresetConfig.LodStageConfig s = workingStages.get(selectedIndex);
        // Toggles between the two modes. A null mode, shown as RUNTIME, becomes STATIC on the
        // first press.
        s.mode = s.mode == BlockPresetConfig.LodMode.STATIC ? BlockPresetConfig.LodMode.RUNTIME : BlockPresetConfig.LodMode.STATIC;
        loadFieldsFromSelected();
    }

    private void updateSelectedFromFields() {
        if (!isSelectionValid()) return;
        BlockPresetConfig.LodStageConfig s = workingStages.get(selectedIndex);
        // Text that does not parse leaves the stage's current value, which is still passed through
        // the sanitizer.
        s.startDistanceBlocks = parseDistance(distanceField.getValue(), s.startDistanceBlocks);
        s.trianglePercent = parseTriangle(triangleField.getValue(), s.trianglePercent);
        // The first stage is pinned to distance 0 and id LOD0, whatever was typed.
        if (selectedIndex == 0) {
            s.startDistanceBlocks = 0f;
            s.id = "LOD0";
        }
        setStatus("Stage updated.", 0xFF55FF55);
        // Refills the fields so they show the sanitized, two-decimal values actually stored.
        loadFieldsFromSelected();
    }

    private void compileSelected() {
        if (!isSelectionValid()) return;
        // Applies the field text first, so the compile uses the triangle percent the user typed
        // rather than the last stored value.
        updateSelectedFromFields();
        BlockPresetConfig.LodStageConfig selected = workingStages.get(selectedIndex);
        try {
            String generated = LodVariantCompiler.compileForBlockPreset(preset, selectedIndex, selected.trianglePercent);
            LuminaDecoratorBlockEntityRenderer renderer = LuminaDecoratorBlockEntityRenderer.getInstance();
            // Evicts the preset from the renderer so the next render picks up the new variant. No
            // renderer instance means nothing is cached.
            if (renderer != null) renderer.evictPreset(preset.id);
            // Replaces the "Stage updated." message set by updateSelectedFromFields.
            setStatus("Compiled " + generated, 0xFF55FF55);
        } catch (IOException e) {
            setStatus("Compile failed: " + e.getMessage(), 0xFFFF5555);
        }
    }

    private void save() {
        // Pending field edits are applied and ids renumbered before the copy, so the saved list
        // matches what the table shows.
        updateSelectedFromFields();
        normalizeIds();
        // Stores a fresh sanitized copy, so later edits on this screen cannot reach the saved
        // config.
        preset.config.lodStages = LodConfigSanitizer.sanitizeBlockStages(copyStages(workingStages));
        try {
            preset.save();
            LuminaDecoratorBlockEntityRenderer renderer = LuminaDecoratorBlockEntityRenderer.getInstance();
            if (renderer != null) renderer.evictPreset(preset.id);
            setStatus("LOD preset saved.", 0xFF55FF55);
            // The screen closes only on success. On IOException it stays open with the error, and
            // preset.config already holds the new stages.
            onClose();
        } catch (IOException e) {
            setStatus("Save failed: " + e.getMessage(), 0xFFFF5555);
        }
    }

    private void loadFieldsFromSelected() {
        if (!isSelectionValid()) return;
        BlockPresetConfig.LodStageConfig s = workingStages.get(selectedIndex);
        // Values are formatted with Locale.ROOT so the decimal point is always '.', which
        // Float.parseFloat accepts on read-back.
        distanceField.setValue(String.format(Locale.ROOT, "%.2f", s.startDistanceBlocks));
        triangleField.setValue(String.format(Locale.ROOT, "%.2f", s.trianglePercent));
        String mode = s.mode == null ? "RUNTIME" : s.mode.name();
        modeBtn.setMessage(Component.literal("Mode: " + mode));
    }

    /**
     * Guards every method that reads workingStages at selectedIndex, including the empty-list
     * case.
     */
    private boolean isSelectionValid() {
        return selectedIndex >= 0 && selectedIndex < workingStages.size();
    }

    private void normalizeIds() {
        for (int i = 0; i < workingStages.size(); i++) {
            BlockPresetConfig.LodStageConfig s = workingStages.get(i);
            // Null rows keep their position index, so later rows are still numbered by their
            // position.
            if (s == null) continue;
            s.id = "LOD" + i;
            if (i == 0) s.startDistanceBlocks = 0f;
        }
    }

    private void updateButtons() {
        boolean valid = isSelectionValid();
        // Remove stays disabled on LOD0, matching the check in removeStage.
        removeBtn.active = valid && selectedIndex > 0;
        updateBtn.active = valid;
        compileBtn.active = valid;
        modeBtn.active = valid;
    }

    private void setStatus(String msg, int color) {
        status = msg;
        statusColor = color;
    }

    /**
     * Float.parseFloat throws on null, empty or malformed text, and the catch then returns the
     * sanitized fallback. For example, "abc" with fallback 32 gives sanitizeDistance(32).
     */
    private static float parseDistance(String text, float fallback) {
        try {
            return LodConfigSanitizer.sanitizeDistance(Float.parseFloat(text));
        } catch (Exception e) {
            return LodConfigSanitizer.sanitizeDistance(fallback);
        }
    }

    /**
     * Same parse-or-fallback rule as parseDistance, but clamped by the triangle-percent sanitizer.
     */
    private static float parseTriangle(String text, float fallback) {
        try {
            return LodConfigSanitizer.sanitizeTrianglePercent(Float.parseFloat(text));
        } catch (Exception e) {
            return LodConfigSanitizer.sanitizeTrianglePercent(fallback);
        }
    }

    /**
     * A null source gives an empty list. A null row becomes a default LodStageConfig, so the
     * result has no null entries and has the same length as the source.
     */
    private static List<BlockPresetConfig.LodStageConfig> copyStages(List<BlockPresetConfig.LodStageConfig> src) {
        List<BlockPresetConfig.LodStageConfig> out = new ArrayList<>();
        if (src == null) return out;
        for (BlockPresetConfig.LodStageConfig row : src) {
            BlockPresetConfig.LodStageConfig c = new BlockPresetConfig.LodStageConfig();
            if (row != null) {
                c.id = row.id;
                c.startDistanceBlocks = row.startDistanceBlocks;
                c.trianglePercent = row.trianglePercent;
                c.mode = row.mode;
            }
            out.add(c);
        }
        return out;
    }
}
