/*
 * Shows a scrolling list of a model preset's materials and lets the user set, browse for or clear
 * a texture override for each one. rebuildRows builds one row per material index, taken from the
 * model's meshes and from existing numeric override keys. Drawing, clicks and scrolling all take
 * their coordinates from layout(), so hit tests line up with the drawn rows. One EditBox is reused
 * for inline editing: a double-click opens it on a row, and Enter, a click elsewhere or a scroll
 * commits it, while Escape cancels. Edits stay in the rows until save() writes them into
 * preset.config.textureOverrides, saves the preset, evicts the renderer's entry and returns to the
 * parent screen.
 */
package com.jaltevia.customs.fbxmoffler.ui;

import com.jaltevia.customs.fbxmoffler.FBXMofflerClient;
import com.jaltevia.customs.fbxmoffler.core.FBXMesh;
import com.jaltevia.customs.fbxmoffler.core.FBXModel;
import com.jaltevia.customs.fbxmoffler.preset.ModelPreset;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.PointerBuffer;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

public class TextureOverrideScreen extends Screen {

    /**
     * Row height in pixels; row i is drawn at rowsTop + i * ROW_H - scroll.
     */
    private static final int ROW_H = 20;
    /**
     * Used both as the column header strip height and as the height of the Browse and Clear boxes.
     */
    private static final int HEADER_H = 16;
    /**
     * Two clicks on the same row's override cell within this many milliseconds count as a
     * double-click.
     */
    private static final int DOUBLE_CLICK_MS = 280;

    private static final int ACTION_BROWSE_W = 48;
    private static final int ACTION_CLEAR_W = 42;
    private static final int ACTION_GAP = 4;

    private final Screen parent;
    private final ModelPreset preset;

    /**
     * Order follows buildMaterialLabels: mesh order first, then indices that only appear as
     * override keys.
     */
    private final List<MatRow> rows = new ArrayList<>();

    /**
     * A single editor shared by all rows; while no row is being edited it is hidden and parked at
     * y -1000.
     */
    private EditBox inlineEditor;

    private Button autoReloadBtn;
    private Button saveBtn;
    private Button cancelBtn;

    /**
     * -1 means no row is selected; editingRow uses -1 the same way for "no edit in progress".
     */
    private int selectedRow = -1;
    private int editingRow = -1;
    /**
     * Pixel offset into the list, kept within 0 and rows * ROW_H minus the viewport height.
     */
    private int scroll = 0;

    /**
     * Previous override-cell click, used by mouseClicked to detect a double-click.
     */
    private int lastClickRow = -1;
    private long lastClickTimeMs = 0L;

    private String statusMsg = "";
    private int statusColor = 0xFFFFFFFF;

    /**
     * After construction overrideName is never null, and a blank value means no override; a blank
     * label falls back to "Material n".
     */
    private static final class MatRow {
        final int matIdx;
        final String label;
        String overrideName;

        MatRow(int matIdx, String label, String overrideName) {
            this.matIdx = matIdx;
            this.label = (label != null && !label.isBlank()) ? label : ("Material " + matIdx);
            this.overrideName = overrideName == null ? "" : overrideName;
        }
    }

    public TextureOverrideScreen(Screen parent, ModelPreset preset) {
        super(Component.literal("Texture Overrides - " + preset.config.name));
        this.parent = parent;
        this.preset = preset;
    }

    @Override
    protected void init() {
        // init runs again when the screen is resized, so text typed into the old editor is
        // committed before the editor is replaced, and existing rows are kept so unsaved edits
        // survive.
        if (inlineEditor != null) commitInlineEdit();
        if (rows.isEmpty()) rebuildRows();

        ListLayout l = layout();

        // Created off-screen and disabled; placeInlineEditor moves it onto the editing row during
        // rendering.
        inlineEditor = new EditBox(this.font, l.overrideX + 1, -1000, Math.max(40, l.overrideW - 2), 18, Component.literal("Override"));
        inlineEditor.setMaxLength(256);
        inlineEditor.setEditable(false);
        inlineEditor.setVisible(false);
        inlineEditor.active = false;
        addRenderableWidget(inlineEditor);

        // Buttons sit around the centre: Auto Reload spans cx-150 to cx-58, Save cx-54 to cx-2,
        // Cancel cx+4 to cx+62.
        int cx = this.width / 2;
        int y = this.height - 28;

        autoReloadBtn = Button.builder(Component.literal("Auto Reload"), b -> autoReloadTextures())
                .bounds(cx - 150, y, 92, 20)
                .build();

        saveBtn = Button.builder(Component.literal("Save"), b -> save())
                .bounds(cx - 54, y, 52, 20)
                .build();

        cancelBtn = Button.builder(Component.literal("Cancel"), b -> onClose())
                .bounds(cx + 4, y, 58, 20)
                .build();

        addRenderableWidget(autoReloadBtn);
        addRenderableWidget(saveBtn);
        addRenderableWidget(cancelBtn);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        ListLayout l = layout();

        // If the row being edited has scrolled out of view, its edit is committed so the editor
        // never floats outside the list.
        if (editingRow >= 0 && editingRow < rows.size()) {
            int editY = l.rowsTop + editingRow * ROW_H - scroll;
            if (editY + ROW_H < l.rowsTop || editY > l.bottom) {
                commitInlineEdit();
            }
        }

        g.centeredText(this.font, this.title, this.width / 2, 8, 0xFFFFFFFF);
        g.centeredText(this.font, "Linked model preset: " + preset.id, this.width / 2, 20, 0xFFAAAAAA);

        g.fill(l.left, l.top, l.right, l.bottom, 0xAA111111);
        g.outline(l.left, l.top, l.right - l.left, l.bottom - l.top, 0xFF555555);

        g.text(this.font, "Material", l.matX, l.top + 3, 0xFFCCCCCC);
        g.text(this.font, "Override Texture", l.overrideX, l.top + 3, 0xFFCCCCCC);
        g.text(this.font, "Actions", l.actionsX + 4, l.top + 3, 0xFFCCCCCC);

        int viewportH = l.bottom - l.rowsTop;
        // Clamped again here because rows can shrink after an auto reload or a resize; e.g. 10
        // rows (200 px) in a 150 px viewport give maxScroll 50.
        int maxScroll = Math.max(0, rows.size() * ROW_H - viewportH);
        if (scroll > maxScroll) scroll = maxScroll;

        // Records whether the editing row was visible and received the editor during this pass.
        boolean editorPlaced = false;

        // The scissor clips rows that are only partly inside the list area.
        g.enableScissor(l.left, l.rowsTop, l.right, l.bottom);
        for (int i = 0; i < rows.size(); i++) {
            int y = l.rowsTop + i * ROW_H - scroll;
            if (y + ROW_H < l.rowsTop || y > l.bottom) continue;

            MatRow row = rows.get(i);
            boolean selected = (i == selectedRow);
            boolean hovered = inBox(mouseX, mouseY, l.left, y, l.right - l.left, ROW_H);

            if (selected) {
                g.fill(l.left, y, l.right, y + ROW_H, 0xFF005599);
            } else if (hovered) {
                g.fill(l.left, y, l.right, y + ROW_H, 0xFF2A2A2A);
            }

            // These offsets must match the ones in mouseClicked, or clicks would miss the drawn
            // buttons.
            int browseX = l.actionsX + 3;
            int clearX = browseX + ACTION_BROWSE_W + ACTION_GAP;
            int actionY = y + 2;

            boolean browseHovered = inBox(mouseX, mouseY, browseX, actionY, ACTION_BROWSE_W, HEADER_H);
            boolean clearHovered = inBox(mouseX, mouseY, clearX, actionY, ACTION_CLEAR_W, HEADER_H);

            // The label may use the gap between the material and override columns, less 12 px of
            // padding.
            String label = trim(row.label, l.overrideX - l.matX - 12);
            g.text(this.font, label, l.matX, y + 5, 0xFFFFFFFF);

            if (i == editingRow) {
                placeInlineEditor(l.overrideX + 1, y + 1);
                editorPlaced = true;
            } else {
                String value = row.overrideName.isBlank() ? "(none)" : row.overrideName;
                int valueColor = row.overrideName.isBlank() ? 0xFF888888 : 0xFF55FF55;
                g.text(this.font, trim(value, l.overrideW - 8), l.overrideX + 2, y + 5, valueColor);
            }

            drawActionButton(g, browseX, actionY, ACTION_BROWSE_W, HEADER_H, "Browse", browseHovered);
            drawActionButton(g, clearX, actionY, ACTION_CLEAR_W, HEADER_H, "Clear", clearHovered);
        }
        g.disableScissor();

        // Hides the editor when no visible row placed it this frame.
        if (!editorPlaced) {
            hideInlineEditorWidgetOnly();
        }

        // An empty list means either the model has no materials or it has not finished loading.
        if (rows.isEmpty()) {
            String msg = preset.getLoadStatus() == ModelPreset.LoadStatus.LOADED
                    ? "No materials found in this model."
                    : "Model is still loading - try again shortly.";
            g.centeredText(this.font, msg, this.width / 2, l.rowsTop + 12, 0xFFAAAAAA);
        } else {
            g.text(this.font, "Double-click an override value to edit. Press Enter to apply.", l.left, l.bottom + 8, 0xFFAAAAAA);
        }

        if (!statusMsg.isEmpty()) {
            g.centeredText(this.font, statusMsg, this.width / 2, this.height - 50, statusColor);
        }

        // Widgets are drawn after the custom list, so the editor and buttons appear on top of it.
        super.extractRenderState(g, mouseX, mouseY, delta);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mx = event.x();
        double my = event.y();
        int button = event.button();

        // Any click outside the visible editor commits the current edit before the click is
        // handled.
        if (editingRow >= 0 && inlineEditor != null) {
            boolean onEditor = inlineEditor.isVisible() && inBox(mx, my, inlineEditor.getX(), inlineEditor.getY(), inlineEditor.getWidth(), inlineEditor.getHeight());
            if (!onEditor) {
                commitInlineEdit();
            }
        }

        // Widgets such as the editor and the bottom buttons get the click first.
        if (super.mouseClicked(event, doubleClick)) return true;

        ListLayout l = layout();
        // Only clicks inside the rows area, below the header strip, reach the row logic.
        if (mx < l.left || mx >= l.right || my < l.rowsTop || my >= l.bottom) return false;

        // Example: rowsTop 52, scroll 30 and a click at y 95 give (95 - 52 + 30) / 20 = 3, the
        // fourth row.
        int idx = (int) ((my - l.rowsTop + scroll) / ROW_H);
        if (idx < 0 || idx >= rows.size()) return false;

        selectedRow = idx;
        int y = l.rowsTop + idx * ROW_H - scroll;

        int browseX = l.actionsX + 3;
        int clearX = browseX + ACTION_BROWSE_W + ACTION_GAP;
        int actionY = y + 2;

        if (inBox(mx, my, browseX, actionY, ACTION_BROWSE_W, HEADER_H)) {
            browseTextureForRow(idx);
            return true;
        }

        if (inBox(mx, my, clearX, actionY, ACTION_CLEAR_W, HEADER_H)) {
            clearOverrideForRow(idx);
            return true;
        }

        boolean inOverride = inBox(mx, my, l.overrideX, y, l.overrideW, ROW_H);
        if (inOverride) {
            long now = System.currentTimeMillis();
            // Double-clicks are timed here from the row index and the clock, not from the
            // doubleClick argument.
            boolean isDoubleClick = (idx == lastClickRow) && ((now - lastClickTimeMs) <= DOUBLE_CLICK_MS);

            lastClickRow = idx;
            lastClickTimeMs = now;

            if (isDoubleClick) {
                startInlineEdit(idx);
            }
            return true;
        }

        // A click elsewhere in a row only selects it, and the event is still consumed.
        return true;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        ListLayout l = layout();
        if (mx >= l.left && mx < l.right && my >= l.top && my < l.bottom) {
            // The edit is committed first because the editor's position would no longer match its
            // row.
            commitInlineEdit();
            int viewportH = l.bottom - l.rowsTop;
            int maxScroll = Math.max(0, rows.size() * ROW_H - viewportH);
            // Each notch moves the list by one row; e.g. scroll 40 with sy 1 becomes 20, and the
            // result is clamped to the valid range.
            scroll = Math.max(0, Math.min(maxScroll, (int) (scroll - sy * ROW_H)));
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int keyCode = event.key();
        int scanCode = event.scancode();
        int modifiers = event.modifiers();

        // Enter and Escape are taken over only while a row is being edited; otherwise keys go to
        // the base screen.
        if (editingRow >= 0) {
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                commitInlineEdit();
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                cancelInlineEdit();
                return true;
            }
        }
        return super.keyPressed(event);
    }

    @Override
    public void onClose() {
        // Leaving this way does not write the rows into the config, so unsaved edits are
        // discarded.
        if (minecraft != null) {
            minecraft.gui.setScreen(parent);
        }
    }

    /**
     * Loads the row's value into the editor and gives it focus; its position is set on the next
     * render by placeInlineEditor.
     */
    private void startInlineEdit(int rowIndex) {
        if (rowIndex < 0 || rowIndex >= rows.size() || inlineEditor == null) return;
        selectedRow = rowIndex;
        editingRow = rowIndex;

        MatRow row = rows.get(rowIndex);
        inlineEditor.setValue(row.overrideName == null ? "" : row.overrideName);
        inlineEditor.setEditable(true);
        inlineEditor.active = true;
        inlineEditor.setVisible(true);
        inlineEditor.setFocused(true);
        setFocused(inlineEditor);
    }

    /**
     * Stores the trimmed editor text in the row, then always clears editingRow and hides the
     * editor, even when no edit was active.
     */
    private void commitInlineEdit() {
        if (editingRow >= 0 && editingRow < rows.size() && inlineEditor != null) {
            rows.get(editingRow).overrideName = inlineEditor.getValue().trim();
        }
        editingRow = -1;
        hideInlineEditorWidgetOnly();
    }

    /**
     * Leaves the row's value unchanged and discards the editor text.
     */
    private void cancelInlineEdit() {
        editingRow = -1;
        hideInlineEditorWidgetOnly();
    }

    /**
     * Parks the editor at y -1000, the same position init uses, so it sits off-screen while
     * unused.
     */
    private void hideInlineEditorWidgetOnly() {
        if (inlineEditor == null) return;
        inlineEditor.setFocused(false);
        inlineEditor.active = false;
        inlineEditor.setEditable(false);
        inlineEditor.setVisible(false);
        inlineEditor.setY(-1000);
    }

    /**
     * Called every frame for the editing row, so the editor follows the row as the list scrolls.
     */
    private void placeInlineEditor(int x, int y) {
        if (inlineEditor == null) return;
        inlineEditor.setX(x);
        inlineEditor.setY(y);
        inlineEditor.setVisible(true);
        inlineEditor.active = true;
        inlineEditor.setEditable(true);
    }

    private void browseTextureForRow(int rowIndex) {
        if (rowIndex < 0 || rowIndex >= rows.size()) return;
        selectedRow = rowIndex;

        String filePath;
        // The filter strings live on the LWJGL memory stack and are freed when this block exits;
        // the dialog returns the chosen path, or null when cancelled.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            PointerBuffer filters = stack.mallocPointer(5);
            filters.put(stack.UTF8("*.png"));
            filters.put(stack.UTF8("*.jpg"));
            filters.put(stack.UTF8("*.jpeg"));
            filters.put(stack.UTF8("*.tga"));
            filters.put(stack.UTF8("*.bmp"));
            // flip sets the buffer limit to the five patterns written above, so the native call
            // sees exactly those.
            filters.flip();
            filePath = TinyFileDialogs.tinyfd_openFileDialog("Select Texture",
                    System.getProperty("user.home"), filters, "Image Files (*.png, *.jpg, *.tga, *.bmp)", false);
        }

        if (filePath == null || filePath.isBlank()) return;

        Path source = Paths.get(filePath);
        if (!Files.exists(source)) {
            setStatus("File not found.", 0xFFFF5555);
            return;
        }

        // The picked file is copied into the preset folder straight away, replacing any file of
        // the same name, and the row keeps only the file name; the copy stays even if the user
        // later cancels.
        try {
            String fileName = source.getFileName().toString();
            Path dest = preset.folder.resolve(fileName);
            Files.copy(source, dest, StandardCopyOption.REPLACE_EXISTING);

            rows.get(rowIndex).overrideName = fileName;
            // Keeps an open editor in step, otherwise committing it would restore the old text.
            if (editingRow == rowIndex && inlineEditor != null) {
                inlineEditor.setValue(fileName);
            }
            setStatus("Copied: " + fileName, 0xFF55FF55);
        } catch (IOException ex) {
            setStatus("Copy failed: " + ex.getMessage(), 0xFFFF5555);
        }
    }

    private void clearOverrideForRow(int rowIndex) {
        if (rowIndex < 0 || rowIndex >= rows.size()) return;
        selectedRow = rowIndex;
        rows.get(rowIndex).overrideName = "";
        // Same as in browseTextureForRow: an open editor is cleared so a later commit does not
        // bring the old value back.
        if (editingRow == rowIndex && inlineEditor != null) inlineEditor.setValue("");
        setStatus("Override cleared.", 0xFF55FF55);
    }

    /**
     * rebuildRows reads override values from preset.config, so row edits that were never saved are
     * replaced by what the config now holds.
     */
    private void autoReloadTextures() {
        commitInlineEdit();
        try {
            int mapped = preset.autoReloadTextureOverridesFromModel();
            rebuildRows();
            scroll = 0;
            setStatus("Auto-reload mapped " + mapped + " material texture(s). Click Save to persist.", 0xFF55FF55);
        } catch (IOException ex) {
            setStatus("Auto-reload failed: " + ex.getMessage(), 0xFFFF5555);
        }
    }

    private void save() {
        commitInlineEdit();

        // The map is created on demand; a LinkedHashMap keeps keys in insertion order.
        if (preset.config.textureOverrides == null) {
            preset.config.textureOverrides = new LinkedHashMap<>();
        }

        // Blank values remove the key and others set it; keys that are not numbers never become
        // rows, so they are left as they are.
        for (MatRow row : rows) {
            String key = String.valueOf(row.matIdx);
            String val = row.overrideName == null ? "" : row.overrideName.trim();
            if (val.isBlank()) {
                preset.config.textureOverrides.remove(key);
            } else {
                preset.config.textureOverrides.put(key, val);
            }
        }

        try {
            preset.save();
            // Runs only after the preset saved successfully, so the renderer's entry for this
            // preset is evicted only when the save has succeeded.
            FBXMofflerClient.getInstance().getRenderer().evictPreset(preset.id);
            setStatus("Saved!", 0xFF55FF55);
            // The screen is closed only on success; on failure it stays open and shows the error.
            if (minecraft != null) minecraft.gui.setScreen(parent);
        } catch (IOException ex) {
            setStatus("Save failed: " + ex.getMessage(), 0xFFFF5555);
        }
    }

    /**
     * Existing overrides are looked up by the decimal string of the material index, the same key
     * format save() writes.
     */
    private void rebuildRows() {
        rows.clear();

        Map<Integer, String> matLabels = buildMaterialLabels(preset.getModel());
        for (Map.Entry<Integer, String> e : matLabels.entrySet()) {
            int matIdx = e.getKey();
            String existing = "";

            if (preset.config.textureOverrides != null) {
                String byField = preset.config.textureOverrides.get(String.valueOf(matIdx));
                if (byField != null) {
                    existing = byField;
                }
            }

            rows.add(new MatRow(matIdx, e.getValue(), existing));
        }

        // A selection that is still in range is kept; otherwise the first row is selected, or none
        // if the list is empty.
        if (rows.isEmpty()) {
            selectedRow = -1;
        } else if (selectedRow < 0 || selectedRow >= rows.size()) {
            selectedRow = 0;
        }

        editingRow = -1;
    }

    /**
     * The first mesh seen for each material index supplies its label; e.g. meshes "Body"(0),
     * "Arm"(0) and ""(1) give {0: "Body", 1: "Material 1"}. Override keys such as "3" then add
     * "Material 3", and keys that are not numbers are skipped.
     */
    private Map<Integer, String> buildMaterialLabels(FBXModel model) {
        Map<Integer, String> labels = new LinkedHashMap<>();
        if (model != null) {
            for (FBXMesh mesh : model.meshes) {
                String name = (mesh.name != null && !mesh.name.isBlank()) ? mesh.name : ("Material " + mesh.materialIndex);
                labels.putIfAbsent(mesh.materialIndex, name);
            }
        }

        if (preset.config.textureOverrides != null) {
            for (String key : preset.config.textureOverrides.keySet()) {
                try {
                    int idx = Integer.parseInt(key);
                    labels.putIfAbsent(idx, "Material " + idx);
                } catch (NumberFormatException ignored) {}
            }
        }

        return labels;
    }

    private void drawActionButton(GuiGraphicsExtractor g, int x, int y, int w, int h, String label, boolean hovered) {
        int fill = hovered ? 0xFF3A3A3A : 0xFF1F1F1F;
        int border = hovered ? 0xFFBBBBBB : 0xFF777777;
        g.fill(x, y, x + w, y + h, fill);
        g.outline(x, y, w, h, border);

        // Centres the label horizontally in the box using the font's measured width.
        int tx = x + (w - this.font.width(label)) / 2;
        g.text(this.font, label, tx, y + 4, 0xFFE6F3FF);
    }

    /**
     * Example at width 640: right 626, actionsX 626 - 94 - 8 = 524, overrideX 234, overrideW 524 -
     * 234 - 8 = 282; overrideW never drops below 80.
     */
    private ListLayout layout() {
        int left = 14;
        int right = this.width - 14;
        int top = 36;
        int bottom = this.height - 92;

        int rowsTop = top + HEADER_H;

        int matX = left + 8;
        int actionsX = right - (ACTION_BROWSE_W + ACTION_GAP + ACTION_CLEAR_W) - 8;
        int overrideX = left + 220;
        int overrideW = Math.max(80, actionsX - overrideX - 8);

        return new ListLayout(left, right, top, bottom, rowsTop, matX, overrideX, overrideW, actionsX);
    }

    private void setStatus(String text, int color) {
        statusMsg = text == null ? "" : text;
        statusColor = color;
    }

    /**
     * Text that fits is returned as is; otherwise it is cut so that the text plus "..." fits
     * within maxWidth.
     */
    private String trim(String text, int maxWidth) {
        if (text == null) return "";
        if (this.font.width(text) <= maxWidth) return text;
        return this.font.plainSubstrByWidth(text, Math.max(0, maxWidth - this.font.width("..."))) + "...";
    }

    /**
     * Bounds are half-open: a point on the right or bottom edge is outside.
     */
    private static boolean inBox(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * Column and edge positions computed by layout() for a single render or input call.
     */
    private record ListLayout(int left, int right, int top, int bottom,
                              int rowsTop,
                              int matX, int overrideX, int overrideW,
                              int actionsX) {}
}
