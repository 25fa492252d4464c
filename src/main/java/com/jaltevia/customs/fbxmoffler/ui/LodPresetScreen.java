/*
 * Edits a model preset's level-of-detail stages as a scrollable table with an edit row below it.
 * Each stage is copied from the preset and sanitized into a working list, and all edits change
 * only that list. Clicking a row selects it and loads its values into the text fields and mode
 * button. Update writes the typed values back into the selected stage. Compile and Save also apply
 * those fields first; Save then writes a sanitized copy into the preset config, persists it,
 * evicts the renderer's cached preset and returns to the parent screen.
 */
package com.jaltevia.customs.fbxmoffler.ui;

import com.jaltevia.customs.fbxmoffler.FBXMofflerClient;
import com.jaltevia.customs.fbxmoffler.lod.LodConfigSanitizer;
import com.jaltevia.customs.fbxmoffler.lod.LodVariantCompiler;
import com.jaltevia.customs.fbxmoffler.preset.ModelPreset;
import com.jaltevia.customs.fbxmoffler.preset.ModelPresetConfig;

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

public final class LodPresetScreen extends Screen {
    private final Screen parent;
    private final ModelPreset preset;
    /**
     * Working copy of the stages, edited in place. The preset's own list stays untouched until
     * save() replaces it.
     */
    private final List<ModelPresetConfig.LodStageConfig> workingStages = new ArrayList<>();

    /**
     * Index into workingStages of the highlighted row, whose values the edit fields show. Index 0
     * is LOD0, which is pinned to start distance 0 and cannot be removed.
     */
    private int selectedIndex = 0;
    /**
     * Vertical list offset in pixels, subtracted from each row's y position when drawing and added
     * back when mapping clicks to rows.
     */
    private int scroll = 0;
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

    public LodPresetScreen(Screen parent, ModelPreset preset) {
        super(Component.literal("LOD Preset - " + preset.config.name));
        this.parent = parent;
        this.preset = preset;
        // Copies before sanitizing, so that any change the sanitizer makes to the stage objects
        // cannot reach the preset's stored stages.
        this.workingStages.addAll(LodConfigSanitizer.sanitizeModelStages(copyStages(preset.config.lodStages)));
    }

    @Override
    protected void init() {
        int cx = width / 2;
        int y = height - 56;
        distanceField = new EditBox(this.font, cx - 146, y, 90, 20, Component.literal("Start"));
        distanceField.setMaxLength(10);
        triangleField = new EditBox(this.font, cx - 52, y, 90, 20, Component.literal("Triangles"));
        triangleField.setMaxLength(10);
        modeBtn = Button.builder(Component.literal("Mode"), b -> cycleMode())
                .bounds(cx + 42, y, 98, 20).build();

        addRenderableWidget(distanceField);
        addRenderableWidget(triangleField);
        addRenderableWidget(modeBtn);

        int by = height - 28;
        int x = cx - 212;
        addBtn = Button.builder(Component.literal("Add"), b -> addStage()).bounds(x, by, 42, 20).build();
        x += 46;
        removeBtn = Button.builder(Component.literal("Remove"), b -> removeStage()).bounds(x, by, 58, 20).build();
        x += 62;
        updateBtn = Button.builder(Component.literal("Update"), b -> updateSelectedFromFields()).bounds(x, by, 56, 20).build();
        x += 60;
        compileBtn = Button.builder(Component.literal("Compile"), b -> compileSelected()).bounds(x, by, 56, 20).build();
        x += 60;
        saveBtn = Button.builder(Component.literal("Save"), b -> save()).bounds(x, by, 46, 20).build();
        x += 50;
        cancelBtn = Button.builder(Component.literal("Cancel"), b -> onClose()).bounds(x, by, 56, 20).build();

        addRenderableWidget(addBtn);
        addRenderableWidget(removeBtn);
        addRenderableWidget(updateBtn);
        addRenderableWidget(compileBtn);
        addRenderableWidget(saveBtn);
        addRenderableWidget(cancelBtn);

        // Clamps the kept selection into range. With an empty list, min gives -1 and max lifts it
        // to 0, which isSelectionValid still rejects, so the loads and button states that follow
        // treat it as no selection.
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

        // Rows start below the 16 px header. The scissor clips rows that are only partly inside
        // the panel, so the skip test below only needs to drop rows that are wholly outside it.
        ctx.enableScissor(left, top + 16, right, bottom);
        for (int i = 0; i < workingStages.size(); i++) {
            ModelPresetConfig.LodStageConfig stage = workingStages.get(i);
            int rowY = top + 16 + (i * ROW_H) - scroll;
            if (rowY + ROW_H < top + 16 || rowY > bottom) continue;

            boolean hovered = mouseX >= left && mouseX < right && mouseY >= rowY && mouseY < rowY + ROW_H;
            boolean selected = i == selectedIndex;
            int bg = selected ? 0xFF005599 : (hovered ? 0xFF333333 : 0x00000000);
            if (bg != 0) {
                ctx.fill(left, rowY, right, rowY + ROW_H, bg);
            }

            // A blank or null id is shown as its positional name, but the stage itself is not
            // changed.
            String sid = stage.id != null && !stage.id.isBlank() ? stage.id : ("LOD" + i);
            String dist = String.format(Locale.ROOT, "%.2f", stage.startDistanceBlocks);
            String tri = String.format(Locale.ROOT, "%.2f", stage.trianglePercent);
            String mode = stage.mode == null ? "RUNTIME" : stage.mode.name();
            ctx.text(this.font, sid, left + 6, rowY + 5, 0xFFFFFFFF);
            ctx.text(this.font, dist, left + 118, rowY + 5, 0xFFFFFFFF);
            ctx.text(this.font, tri, left + 230, rowY + 5, 0xFFFFFFFF);
            ctx.text(this.font, mode, left + 352, rowY + 5, 0xFFFFFFFF);
        }
        ctx.disableScissor();

        ctx.text(this.font, "Start Distance (blocks)", (this.width / 2) - 146, this.height - 67, 0xFFAAAAAA);
        ctx.text(this.font, "Triangle %", (this.width / 2) - 52, this.height - 67, 0xFFAAAAAA);

        if (!status.isEmpty()) {
            ctx.centeredText(this.font, status, this.width / 2, this.height - 90, statusColor);
        }
        super.extractRenderState(ctx, mouseX, mouseY, delta);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();
        int left = 14;
        int right = this.width - 14;
        int top = 36;
        int bottom = this.height - 64;
        if (mouseX >= left && mouseX < right && mouseY >= top + 16 && mouseY < bottom) {
            // Maps screen y to a row by undoing the header offset and the scroll. With top + 16 =
            // 52, mouseY 95 and scroll 20, (95 - 52 + 20) / 20 = 3.15, which truncates to row 3.
            // Clicks below the last row give an index past the list and fall through to the
            // widgets.
            int idx = (int) ((mouseY - (top + 16) + scroll) / ROW_H);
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
        // One wheel notch of 1.0 moves one row, which is 20 px. Scroll is floored at zero and
        // capped so the last row stays in view.
        int maxScroll = Math.max(0, workingStages.size() * ROW_H - (this.height - 64 - 36 - 16));
        // A notch toward the user reports -1.0, so the offset grows by 20 and the list moves up.
        scroll = Math.max(0, Math.min(maxScroll, (int) (scroll - verticalAmount * ROW_H)));
        return true;
    }

    @Override
    public void onClose() {
        if (minecraft != null) minecraft.gui.setScreen(parent);
    }

    private void addStage() {
        int idx = workingStages.size();
        ModelPresetConfig.LodStageConfig stage = new ModelPresetConfig.LodStageConfig();
        stage.id = "LOD" + idx;
        // The new stage is seeded from the current last stage, 16 blocks further out at 50%
        // triangles. Its id is its position, so it matches the names that normalizeIds assigns.
        ModelPresetConfig.LodStageConfig prev = workingStages.get(workingStages.size() - 1);
        stage.startDistanceBlocks = Math.max(0f, prev.startDistanceBlocks + 16f);
        stage.trianglePercent = 50f;
        stage.mode = ModelPresetConfig.LodMode.RUNTIME;
        workingStages.add(stage);
        selectedIndex = workingStages.size() - 1;
        loadFieldsFromSelected();
        updateButtons();
    }

    private void removeStage() {
        // Guards LOD0 as well as a selection outside the list, using the same message for both.
        if (selectedIndex <= 0 || selectedIndex >= workingStages.size()) {
            setStatus("LOD0 cannot be removed.", 0xFFFF5555);
            return;
        }
        workingStages.remove(selectedIndex);
        // After the last row is removed, the selection moves to the new last row; otherwise it
        // stays on the stage that slid into the freed index.
        if (selectedIndex >= workingStages.size()) {
            selectedIndex = workingStages.size() - 1;
        }
        normalizeIds();
        loadFieldsFromSelected();
        updateButtons();
    }

    private void cycleMode() {
        if (!isSelectionValid()) return;
        ModelPresetConfig.LodStageConfig stage = workingStages.get(selectedIndex);
        // Only STATIC becomes RUNTIME. Any other value, including null (which the table shows as
        // RUNTIME), becomes STATIC.
        stage.mode = stage.mode == ModelPresetConfig.LodMode.STATIC
                ? ModelPresetConfig.LodMode.RUNTIME
                : ModelPresetConfig.LodMode.STATIC;
        // Refreshes the button label, but this also resets both text fields to the stored values,
        // so typed edits not yet applied with Update are dropped.
        loadFieldsFromSelected();
    }

    private void updateSelectedFromFields() {
        if (!isSelectionValid()) return;
        ModelPresetConfig.LodStageConfig stage = workingStages.get(selectedIndex);
        // Text that fails to parse keeps the stage's current value. Either way the result goes
        // through the sanitizer's range rules.
        stage.startDistanceBlocks = parseDistance(distanceField.getValue(), stage.startDistanceBlocks);
        stage.trianglePercent = parseTriangle(triangleField.getValue(), stage.trianglePercent);
        // Stage 0 is always forced back to distance 0 and id LOD0, whatever was typed.
        if (selectedIndex == 0) {
            stage.startDistanceBlocks = 0f;
            stage.id = "LOD0";
        }
        setStatus("Stage updated.", 0xFF55FF55);
        // Reloading shows the stored, sanitized value at two decimals, so a clamped entry is
        // visible right away.
        loadFieldsFromSelected();
    }

    private void compileSelected() {
        if (!isSelectionValid()) return;
        // Applies the fields first, so the compile uses the triangle percent just typed instead of
        // the previously stored one.
        updateSelectedFromFields();
        ModelPresetConfig.LodStageConfig stage = workingStages.get(selectedIndex);
        try {
            String variant = LodVariantCompiler.compileForModelPreset(preset, selectedIndex, stage.trianglePercent);
            // Evicting the preset from the renderer makes it drop cached data for this preset, so
            // the new variant can be picked up. Only IOException is turned into a status message;
            // other exceptions are not caught here.
            FBXMofflerClient.getInstance().getRenderer().evictPreset(preset.id);
            setStatus("Compiled " + variant, 0xFF55FF55);
        } catch (IOException ex) {
            setStatus("Compile failed: " + ex.getMessage(), 0xFFFF5555);
        }
    }

    private void save() {
        // Applies the selected stage's fields and renumbers ids before copying. The config list is
        // replaced before writing, so after a failed save the in-memory preset already holds the
        // edited stages while the screen stays open with the error.
        updateSelectedFromFields();
        normalizeIds();
        preset.config.lodStages = LodConfigSanitizer.sanitizeModelStages(copyStages(workingStages));
        try {
            preset.save();
            FBXMofflerClient.getInstance().getRenderer().evictPreset(preset.id);
            setStatus("LOD preset saved.", 0xFF55FF55);
            onClose();
        } catch (IOException ex) {
            setStatus("Save failed: " + ex.getMessage(), 0xFFFF5555);
        }
    }

    private void loadFieldsFromSelected() {
        if (!isSelectionValid()) return;
        ModelPresetConfig.LodStageConfig stage = workingStages.get(selectedIndex);
        distanceField.setValue(String.format(Locale.ROOT, "%.2f", stage.startDistanceBlocks));
        triangleField.setValue(String.format(Locale.ROOT, "%.2f", stage.trianglePercent));
        String mode = stage.mode == null ? "RUNTIME" : stage.mode.name();
        modeBtn.setMessage(Component.literal("Mode: " + mode));
    }

    private boolean isSelectionValid() {
        return selectedIndex >= 0 && selectedIndex < workingStages.size();
    }

    /**
     * Ids are purely positional. Removing LOD1 from LOD0, LOD1, LOD2 renames the old LOD2 to LOD1.
     * Null entries keep their slot and are skipped.
     */
    private void normalizeIds() {
        for (int i = 0; i < workingStages.size(); i++) {
            ModelPresetConfig.LodStageConfig stage = workingStages.get(i);
            if (stage == null) continue;
            stage.id = "LOD" + i;
            if (i == 0) stage.startDistanceBlocks = 0f;
        }
    }

    private void updateButtons() {
        boolean valid = isSelectionValid();
        // Remove is enabled only for a real stage other than LOD0, matching the guard in
        // removeStage.
        removeBtn.active = valid && selectedIndex > 0;
        updateBtn.active = valid;
        compileBtn.active = valid;
        modeBtn.active = valid;
    }

    private void setStatus(String msg, int color) {
        this.status = msg;
        this.statusColor = color;
    }

    private static float parseDistance(String text, float fallback) {
        try {
            return LodConfigSanitizer.sanitizeDistance(Float.parseFloat(text));
        } catch (Exception ignored) {
            return LodConfigSanitizer.sanitizeDistance(fallback);
        }
    }

    private static float parseTriangle(String text, float fallback) {
        try {
            return LodConfigSanitizer.sanitizeTrianglePercent(Float.parseFloat(text));
        } catch (Exception ignored) {
            return LodConfigSanitizer.sanitizeTrianglePercent(fallback);
        }
    }

    /**
     * Builds fresh stage objects field by field, so edits to the result never touch the source
     * list. A null list gives an empty result, and a null entry becomes a default stage rather
     * than being dropped.
     */
    private static List<ModelPresetConfig.LodStageConfig> copyStages(List<ModelPresetConfig.LodStageConfig> src) {
        List<ModelPresetConfig.LodStageConfig> out = new ArrayList<>();
        if (src == null) return out;
        for (ModelPresetConfig.LodStageConfig row : src) {
            ModelPresetConfig.LodStageConfig c = new ModelPresetConfig.LodStageConfig();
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
