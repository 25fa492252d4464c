/*
 * Edits a list of item hand overrides, each a mode (item type or item id), a selector and an X/Y/Z
 * scale and rotation, then hands a cleaned copy back to the parent ItemHandsScreen. The
 * constructor copies the seed rows into `working`, and the screen edits only that copy; Save
 * passes a fresh copy to `parent.onOverridesUpdated`, while Cancel or Escape returns without it.
 * The list shows one row per override with two dropdown cells, and the sliders below edit the
 * selected row. Each frame the slider positions are written back into the selected row before
 * drawing, so the sliders hold that row's live transform. `openRow` and `openField` together mark
 * the one open dropdown, and while it is open it takes every click, scroll and key.
 */
package com.jaltevia.customs.fbxmoffler.ui;

import com.jaltevia.customs.fbxmoffler.preset.ModelPresetConfig;
import com.jaltevia.customs.fbxmoffler.ui.commons.CyberSliderWidget;
import com.jaltevia.customs.fbxmoffler.util.HandItemTypeCatalog;

import java.util.ArrayList;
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

public final class ItemHandOverridesScreen extends Screen {
    /**
     * Layout constants in pixels: one list row is 22 high, and each dropdown option is 18 high,
     * with at most 10 shown before the option list scrolls.
     */
    private static final int ROW_H = 22;
    private static final int HEADER_H = 16;
    private static final int DROPDOWN_ROW_H = 18;
    private static final int DROPDOWN_MAX_VISIBLE = 10;

    private static final int COL_MODE_W = 78;
    private static final int COL_TARGET_W = 250;
    private static final int COL_SCALE_W = 128;
    private static final int COL_ROT_W = 128;

    private final ItemHandsScreen parent;
    /**
     * Rows being edited; this screen owns these objects, and the parent only receives copies made
     * by copyRows.
     */
    private final List<ModelPresetConfig.ItemHandOverrideConfig> working = new ArrayList<>();
    /**
     * Option lists read once at construction; the TARGET dropdown shows one or the other depending
     * on the row's mode.
     */
    private final List<String> typeOptions = new ArrayList<>();
    private final List<String> itemIdOptions = new ArrayList<>();

    private Button addBtn;
    private Button duplicateBtn;
    private Button removeBtn;
    private Button saveBtn;
    private Button cancelBtn;
    private ScaleAxisSlider scaleXSlider;
    private ScaleAxisSlider scaleYSlider;
    private ScaleAxisSlider scaleZSlider;
    private RotSlider rotXSlider;
    private RotSlider rotYSlider;
    private RotSlider rotZSlider;

    /**
     * Index into `working`, or -1 for no selection; every reader checks it against the list size
     * before use.
     */
    private int selectedRow = -1;
    /**
     * Vertical pixel offset of the row list, clamped to 0..maxScroll on render and on wheel input.
     */
    private int scroll = 0;

    /**
     * The open dropdown is identified by a row index plus a field; both must be set for a dropdown
     * to count as open.
     */
    private int openRow = -1;
    private SelectField openField = SelectField.NONE;
    /**
     * Index of the first option shown in the open dropdown; reset to 0 whenever a dropdown opens.
     */
    private int optionScroll = 0;

    private String status = "";
    private int statusColor = 0xFFFFFFFF;

    public ItemHandOverridesScreen(ItemHandsScreen parent, List<ModelPresetConfig.ItemHandOverrideConfig> seed) {
        super(Component.literal("Item Hand Overrides"));
        this.parent = parent;
        this.working.addAll(copyRows(seed));
        this.typeOptions.addAll(HandItemTypeCatalog.listTypeKeys());
        this.itemIdOptions.addAll(HandItemTypeCatalog.listItemIds());
    }

    @Override
    protected void init() {
        // Buttons sit 28 px above the bottom edge, placed relative to the horizontal centre, with
        // Add/Duplicate/Remove on the left and Save/Cancel on the right.
        int cx = width / 2;
        int y = height - 28;

        addBtn = Button.builder(Component.literal("Add"), b -> addRow()).bounds(cx - 182, y, 48, 20).build();
        duplicateBtn = Button.builder(Component.literal("Duplicate"), b -> duplicateSelected()).bounds(cx - 130, y, 64, 20).build();
        removeBtn = Button.builder(Component.literal("Remove"), b -> removeSelected()).bounds(cx - 62, y, 58, 20).build();
        saveBtn = Button.builder(Component.literal("Save"), b -> saveAndClose()).bounds(cx + 44, y, 48, 20).build();
        cancelBtn = Button.builder(Component.literal("Cancel"), b -> onClose()).bounds(cx + 96, y, 58, 20).build();

        addRenderableWidget(addBtn);
        addRenderableWidget(duplicateBtn);
        addRenderableWidget(removeBtn);
        addRenderableWidget(saveBtn);
        addRenderableWidget(cancelBtn);

        // Sliders start 140 px in from the list's left edge, which leaves room for the "Scale
        // (X/Y/Z)" and "Rotation (X/Y/Z)" labels; the rotation row sits 24 px below the scale row.
        int left = 14;
        int editorTop = editorTopY();
        int sliderX = left + 140;
        int sliderW = 80;
        int gap = 6;
        scaleXSlider = new ScaleAxisSlider(sliderX, editorTop + 2, sliderW, 18, "X");
        scaleYSlider = new ScaleAxisSlider(sliderX + sliderW + gap, editorTop + 2, sliderW, 18, "Y");
        scaleZSlider = new ScaleAxisSlider(sliderX + (sliderW + gap) * 2, editorTop + 2, sliderW, 18, "Z");
        rotXSlider = new RotSlider(sliderX, editorTop + 26, sliderW, 18, "X");
        rotYSlider = new RotSlider(sliderX + sliderW + gap, editorTop + 26, sliderW, 18, "Y");
        rotZSlider = new RotSlider(sliderX + (sliderW + gap) * 2, editorTop + 26, sliderW, 18, "Z");
        addRenderableWidget(scaleXSlider);
        addRenderableWidget(scaleYSlider);
        addRenderableWidget(scaleZSlider);
        addRenderableWidget(rotXSlider);
        addRenderableWidget(rotYSlider);
        addRenderableWidget(rotZSlider);

        // Each time init runs with rows present, the selection is set to the first row so the
        // sliders load real values.
        if (!working.isEmpty()) {
            selectedRow = 0;
        }
        updateEditorFromSelection();
        updateButtonStates();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        // Runs first so the scale and rotation columns drawn below already show the current slider
        // positions for the selected row.
        syncSelectedRowFromEditor();

        int left = 14;
        int right = width - 14;
        int top = 36;
        int listBottom = listBottomY();
        int editorTop = editorTopY();
        // Column x positions build on each other with 8 px gaps: modeX = 20, targetX = 106, scaleX
        // = 364, rotX = 500.
        int modeX = left + 6;
        int targetX = modeX + COL_MODE_W + 8;
        int scaleX = targetX + COL_TARGET_W + 8;
        int rotX = scaleX + COL_SCALE_W + 8;

        ctx.centeredText(font, title, width / 2, 8, 0xFFFFFFFF);
        ctx.centeredText(font, "Add overrides by item type or specific item id.", width / 2, 20, 0xFFAAAAAA);

        ctx.fill(left, top, right, listBottom, 0xAA111111);
        ctx.outline(left, top, right - left, listBottom - top, 0xFF555555);

        ctx.text(font, "Mode", modeX + 4, top + 3, 0xFFCCCCCC);
        ctx.text(font, "Selector", targetX + 4, top + 3, 0xFFCCCCCC);
        ctx.text(font, "Scale", scaleX + 4, top + 3, 0xFFCCCCCC);
        ctx.text(font, "Rotation", rotX + 4, top + 3, 0xFFCCCCCC);

        // Rows start below the 16 px header. With height 240, listBottom is 128 and the viewport
        // is 76 px, so 10 rows (220 px) give maxScroll 144.
        int rowsTop = top + HEADER_H;
        int rowsViewportH = listBottom - rowsTop;
        int maxScroll = Math.max(0, working.size() * ROW_H - rowsViewportH);
        if (scroll > maxScroll) {
            scroll = maxScroll;
        }

        // When the pointer is over the open dropdown panel or its select box, row and widget hover
        // effects are turned off so only the dropdown reacts.
        boolean blockUnderlyingHover = isMouseOnOpenDropdownUi(mouseX, mouseY, left, right, top, listBottom);
        ctx.enableScissor(left, rowsTop, right, listBottom);
        for (int i = 0; i < working.size(); i++) {
            int y = rowsTop + i * ROW_H - scroll;
            // Rows entirely above or below the viewport are skipped; partly visible rows are drawn
            // and cut off by the scissor.
            if (y + ROW_H < rowsTop || y > listBottom) {
                continue;
            }

            ModelPresetConfig.ItemHandOverrideConfig row = working.get(i);
            boolean selected = i == selectedRow;
            boolean hovered = !blockUnderlyingHover && inBox(mouseX, mouseY, left, y, right - left, ROW_H);
            if (selected) {
                ctx.fill(left, y, right, y + ROW_H, 0xFF005599);
            } else if (hovered) {
                ctx.fill(left, y, right, y + ROW_H, 0xFF2A2A2A);
            }

            boolean modeOpen = openRow == i && openField == SelectField.MODE;
            boolean targetOpen = openRow == i && openField == SelectField.TARGET;
            boolean modeHovered = !blockUnderlyingHover && inBox(mouseX, mouseY, modeX, y + 2, COL_MODE_W, 18);
            boolean targetHovered = !blockUnderlyingHover && inBox(mouseX, mouseY, targetX, y + 2, COL_TARGET_W, 18);

            drawSelectBox(ctx, modeX, y + 2, COL_MODE_W, 18, displayMode(row.mode), modeOpen, modeHovered);
            drawSelectBox(ctx, targetX, y + 2, COL_TARGET_W, 18, trim(displaySelector(row), COL_TARGET_W - 14), targetOpen, targetHovered);
            ctx.text(font, formatScale(row), scaleX + 4, y + 6, 0xFFD5FFD5);
            ctx.text(font, formatRotation(row), rotX + 4, y + 6, 0xFFFFE2A8);
        }
        ctx.disableScissor();

        // The editor panel spans from just above the sliders to 40 px above the bottom, just above
        // the buttons.
        ctx.fill(left, editorTop - 4, right, height - 40, 0x66111111);
        ctx.outline(left, editorTop - 4, right - left, (height - 40) - (editorTop - 4), 0xFF555555);
        ctx.text(font, "Selected Row Transform", left + 10, editorTop - 2, 0xFFEAEAEA);
        ctx.text(font, "Scale (X/Y/Z)", left + 10, editorTop + 8, 0xFFCCCCCC);
        ctx.text(font, "Rotation (X/Y/Z)", left + 10, editorTop + 32, 0xFFCCCCCC);
        if (selectedRow < 0 || selectedRow >= working.size()) {
            ctx.text(font, "Select a row to edit sliders.", left + 140, editorTop + 20, 0xFF888888);
        }

        if (!status.isEmpty()) {
            ctx.centeredText(font, status, width / 2, height - 50, statusColor);
        }

        // Move the mouse off-screen for widgets beneath an open dropdown so they don't show hover.
        int superMouseX = blockUnderlyingHover ? -10000 : mouseX;
        int superMouseY = blockUnderlyingHover ? -10000 : mouseY;
        super.extractRenderState(ctx, superMouseX, superMouseY, delta);

        // The dropdown is drawn after the widgets so its panel covers the sliders and rows it
        // overlaps.
        if (openField != SelectField.NONE && openRow >= 0 && openRow < working.size()) {
            ctx.pose().pushMatrix();
            renderDropdown(ctx, mouseX, mouseY, left, right, top, listBottom);
            ctx.pose().popMatrix();
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();

        // While a dropdown is open, every click goes to it and never reaches the buttons or rows.
        if (openField != SelectField.NONE && openRow >= 0) {
            return handleDropdownClick((int) mouseX, (int) mouseY);
        }

        // Buttons and sliders get the click first; the list only handles clicks they did not
        // consume.
        if (super.mouseClicked(event, doubleClick)) {
            return true;
        }

        int left = 14;
        int right = width - 14;
        int top = 36;
        int listBottom = listBottomY();
        int rowsTop = top + HEADER_H;
        if (mouseX < left || mouseX >= right || mouseY < rowsTop || mouseY >= listBottom) {
            return false;
        }

        // Maps the pointer to a row index through the scroll offset: mouseY 80, rowsTop 52 and
        // scroll 22 give (80 - 52 + 22) / 22 = 2.
        int idx = (int) ((mouseY - rowsTop + scroll) / ROW_H);
        if (idx < 0 || idx >= working.size()) {
            return false;
        }

        // Any click on a row selects it and loads its values into the sliders; a click on the mode
        // or selector cell also opens that cell's dropdown.
        selectedRow = idx;
        updateEditorFromSelection();
        int y = rowsTop + idx * ROW_H - scroll;
        int modeX = left + 6;
        int targetX = modeX + COL_MODE_W + 8;
        if (inBox((int) mouseX, (int) mouseY, modeX, y + 2, COL_MODE_W, 18)) {
            openRow = idx;
            openField = SelectField.MODE;
            optionScroll = 0;
        } else if (inBox((int) mouseX, (int) mouseY, targetX, y + 2, COL_TARGET_W, 18)) {
            openRow = idx;
            openField = SelectField.TARGET;
            optionScroll = 0;
        } else {
            openRow = -1;
            openField = SelectField.NONE;
        }
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // With a dropdown open, the wheel scrolls only its options, even if the pointer is over
        // the list.
        if (openField != SelectField.NONE && openRow >= 0) {
            return handleDropdownScroll((int) mouseX, (int) mouseY, verticalAmount);
        }

        int left = 14;
        int right = width - 14;
        int top = 36;
        int listBottom = listBottomY();
        if (mouseX < left || mouseX >= right || mouseY < top || mouseY >= listBottom) {
            return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
        }

        int rowsViewportH = listBottom - (top + HEADER_H);
        int maxScroll = Math.max(0, working.size() * ROW_H - rowsViewportH);
        // One wheel notch moves the list by one row height (22 px), clamped to 0..maxScroll.
        scroll = Math.max(0, Math.min(maxScroll, (int) (scroll - verticalAmount * ROW_H)));
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int keyCode = event.key();
        int scanCode = event.scancode();
        int modifiers = event.modifiers();
        // With a dropdown open, every key is consumed: Escape closes only the dropdown, not the
        // screen, and other keys do nothing.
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
        int keyCode = event.key();
        int scanCode = event.scancode();
        int modifiers = event.modifiers();
        // Key releases and typed characters are likewise swallowed while a dropdown is open.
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

    /**
     * Leaving through Cancel or Escape discards `working`; only saveAndClose reports edits to the
     * parent.
     */
    @Override
    public void onClose() {
        if (minecraft != null) {
            minecraft.gui.setScreen(parent);
        }
    }

    /**
     * New rows are type overrides with identity transforms (scale 1, rotation 0) and use the first
     * type key, or "tools" when the catalog lists none.
     */
    private void addRow() {
        ModelPresetConfig.ItemHandOverrideConfig row = new ModelPresetConfig.ItemHandOverrideConfig();
        row.mode = ModelPresetConfig.ItemHandOverrideMode.TYPE;
        row.selector = typeOptions.isEmpty() ? "tools" : typeOptions.get(0);
        row.scaleX = 1.0f;
        row.scaleY = 1.0f;
        row.scaleZ = 1.0f;
        row.rotX = 0.0f;
        row.rotY = 0.0f;
        row.rotZ = 0.0f;
        working.add(row);
        // Any open dropdown is closed because row positions and indices may no longer match.
        selectedRow = working.size() - 1;
        openRow = -1;
        openField = SelectField.NONE;
        optionScroll = 0;
        updateEditorFromSelection();
        updateButtonStates();
    }

    private void removeSelected() {
        if (selectedRow < 0 || selectedRow >= working.size()) {
            return;
        }
        working.remove(selectedRow);
        // Keeps the same index so the next row moves up into the selection; removing the last row
        // selects the new last row, and emptying the list gives -1, which disables the editor.
        selectedRow = Math.min(selectedRow, working.size() - 1);
        openRow = -1;
        openField = SelectField.NONE;
        optionScroll = 0;
        updateEditorFromSelection();
        updateButtonStates();
    }

    private void duplicateSelected() {
        if (selectedRow < 0 || selectedRow >= working.size()) {
            return;
        }
        // Writes the slider values into the source row first, so the copy gets what the user sees
        // and not the values from the previous frame.
        syncSelectedRowFromEditor();
        ModelPresetConfig.ItemHandOverrideConfig src = working.get(selectedRow);
        ModelPresetConfig.ItemHandOverrideConfig row = new ModelPresetConfig.ItemHandOverrideConfig();
        // Only the transform is copied; the duplicate is always a TYPE row with selector "any",
        // inserted directly after the source.
        row.mode = ModelPresetConfig.ItemHandOverrideMode.TYPE;
        row.selector = "any";
        row.scaleX = sanitizeScaleAxis(src.scaleX);
        row.scaleY = sanitizeScaleAxis(src.scaleY);
        row.scaleZ = sanitizeScaleAxis(src.scaleZ);
        row.rotX = sanitizeAngle(src.rotX);
        row.rotY = sanitizeAngle(src.rotY);
        row.rotZ = sanitizeAngle(src.rotZ);

        int insertAt = Math.min(working.size(), selectedRow + 1);
        working.add(insertAt, row);
        selectedRow = insertAt;
        openRow = -1;
        openField = SelectField.NONE;
        optionScroll = 0;
        setStatus("Override duplicated with selector 'any'.", 0xFF55FF55);
        updateEditorFromSelection();
        updateButtonStates();
    }

    private void saveAndClose() {
        // Pushes the sliders into the selected row before copying, so the last slider move is
        // kept. copyRows drops rows whose selector sanitizes to empty.
        syncSelectedRowFromEditor();
        parent.onOverridesUpdated(copyRows(working));
        if (minecraft != null) {
            minecraft.gui.setScreen(parent);
        }
    }

    private void updateButtonStates() {
        if (removeBtn != null) {
            // Remove, Duplicate and all six sliders are enabled only when `selectedRow` points at
            // an existing row.
            removeBtn.active = selectedRow >= 0 && selectedRow < working.size();
        }
        if (duplicateBtn != null) {
            duplicateBtn.active = selectedRow >= 0 && selectedRow < working.size();
        }
        boolean hasSelection = selectedRow >= 0 && selectedRow < working.size();
        setEditorActive(hasSelection);
    }

    private void setEditorActive(boolean active) {
        if (scaleXSlider != null) {
            scaleXSlider.active = active;
        }
        if (scaleYSlider != null) {
            scaleYSlider.active = active;
        }
        if (scaleZSlider != null) {
            scaleZSlider.active = active;
        }
        if (rotXSlider != null) {
            rotXSlider.active = active;
        }
        if (rotYSlider != null) {
            rotYSlider.active = active;
        }
        if (rotZSlider != null) {
            rotZSlider.active = active;
        }
    }

    /**
     * Loads the selected row into the sliders. The null checks cover calls made before init has
     * built the sliders.
     */
    private void updateEditorFromSelection() {
        if (selectedRow < 0 || selectedRow >= working.size()) {
            setEditorActive(false);
            return;
        }

        ModelPresetConfig.ItemHandOverrideConfig row = working.get(selectedRow);
        if (scaleXSlider != null) {
            scaleXSlider.setScale(sanitizeScaleAxis(row.scaleX));
        }
        if (scaleYSlider != null) {
            scaleYSlider.setScale(sanitizeScaleAxis(row.scaleY));
        }
        if (scaleZSlider != null) {
            scaleZSlider.setScale(sanitizeScaleAxis(row.scaleZ));
        }
        if (rotXSlider != null) {
            rotXSlider.setAngle(sanitizeAngle(row.rotX));
        }
        if (rotYSlider != null) {
            rotYSlider.setAngle(sanitizeAngle(row.rotY));
        }
        if (rotZSlider != null) {
            rotZSlider.setAngle(sanitizeAngle(row.rotZ));
        }
        setEditorActive(true);
        updateButtonStates();
    }

    /**
     * Assumes init has already created the sliders. Values pass through the same clamps as
     * copyRows, so the row holds scale in -1..1 and angles in -180..180.
     */
    private void syncSelectedRowFromEditor() {
        if (selectedRow < 0 || selectedRow >= working.size()) {
            return;
        }
        ModelPresetConfig.ItemHandOverrideConfig row = working.get(selectedRow);
        row.scaleX = sanitizeScaleAxis(scaleXSlider.getScale());
        row.scaleY = sanitizeScaleAxis(scaleYSlider.getScale());
        row.scaleZ = sanitizeScaleAxis(scaleZSlider.getScale());
        row.rotX = sanitizeAngle(rotXSlider.getAngle());
        row.rotY = sanitizeAngle(rotYSlider.getAngle());
        row.rotZ = sanitizeAngle(rotZSlider.getAngle());
    }

    /**
     * Draws the option panel over the list, with the current value highlighted in blue and the
     * hovered option in grey.
     */
    private void renderDropdown(GuiGraphicsExtractor ctx, int mouseX, int mouseY, int left, int right, int top, int listBottom) {
        DropdownGeometry g = dropdownGeometry(left, right, top, listBottom);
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
        // Only `visibleRows` slots are drawn, starting at `optionScroll`; slot i shows option i +
        // optionScroll.
        for (int i = 0; i < g.visibleRows; i++) {
            int optionIndex = i + optionScroll;
            if (optionIndex < 0 || optionIndex >= options.size()) {
                continue;
            }
            String value = options.get(optionIndex);
            int oy = g.panelY + 1 + i * DROPDOWN_ROW_H;
            boolean hovered = inBox(mouseX, mouseY, g.panelX + 1, oy, g.panelW - 2, DROPDOWN_ROW_H);
            boolean active = value.equals(selected);
            int bg = active ? 0xFF005599 : (hovered ? 0xFF454545 : 0x00000000);
            if (bg != 0x00000000) {
                ctx.fill(g.panelX + 1, oy, g.panelX + g.panelW - 1, oy + DROPDOWN_ROW_H, bg);
            }
            ctx.text(font, trim(displayOption(value), g.panelW - 10), g.panelX + 4, oy + 5, active ? 0xFFFFFFFF : 0xFFE6F3FF);
        }
        ctx.disableScissor();
    }

    /**
     * Any click closes the dropdown. A click inside the panel first applies the option under the
     * pointer, and a click outside only dismisses it.
     */
    private boolean handleDropdownClick(int mouseX, int mouseY) {
        int left = 14;
        int right = width - 14;
        int top = 36;
        int listBottom = listBottomY();
        DropdownGeometry g = dropdownGeometry(left, right, top, listBottom);
        if (g == null || g.optionCount <= 0) {
            openRow = -1;
            openField = SelectField.NONE;
            return true;
        }
        List<String> options = optionsForOpenField();
        if (inBox(mouseX, mouseY, g.panelX, g.panelY, g.panelW, g.panelH)) {
            // Subtracts the 1 px border before dividing: a click 40 px below panelY gives (40 - 1)
            // / 18 = slot 2.
            int local = mouseY - g.panelY - 1;
            int idx = local / DROPDOWN_ROW_H;
            if (idx >= 0 && idx < g.visibleRows) {
                int optionIndex = idx + optionScroll;
                if (optionIndex >= 0 && optionIndex < options.size()) {
                    applyOption(options.get(optionIndex));
                }
            }
        }
        openRow = -1;
        openField = SelectField.NONE;
        return true;
    }

    private boolean handleDropdownScroll(int mouseX, int mouseY, double verticalAmount) {
        int left = 14;
        int right = width - 14;
        int top = 36;
        int listBottom = listBottomY();
        DropdownGeometry g = dropdownGeometry(left, right, top, listBottom);
        // Scrolling is swallowed but has no effect when every option already fits in the panel or
        // the pointer is outside it.
        if (g == null || g.optionCount <= g.visibleRows) {
            return true;
        }
        if (!inBox(mouseX, mouseY, g.panelX, g.panelY, g.panelW, g.panelH)) {
            return true;
        }
        int max = Math.max(0, g.optionCount - g.visibleRows);
        // Unlike the list, one wheel notch moves one option rather than one row height.
        optionScroll = Math.max(0, Math.min(max, (int) (optionScroll - verticalAmount)));
        return true;
    }

    /**
     * Returns null when nothing is open. Also clamps `optionScroll` for the current option count,
     * so calling it from render keeps the scroll in range.
     */
    private DropdownGeometry dropdownGeometry(int left, int right, int top, int listBottom) {
        if (openField == SelectField.NONE || openRow < 0 || openRow >= working.size()) {
            return null;
        }
        int rowsTop = top + HEADER_H;
        int y = rowsTop + openRow * ROW_H - scroll;
        int modeX = left + 6;
        int targetX = modeX + COL_MODE_W + 8;
        int selectX = openField == SelectField.MODE ? modeX : targetX;
        int selectW = openField == SelectField.MODE ? COL_MODE_W : COL_TARGET_W;
        int selectY = y + 2;
        int selectH = 18;
        List<String> options = optionsForOpenField();
        int optionCount = options.size();
        // Shows between 1 and 10 options: the 2 mode options give a 38 px panel (2 * 18 + 2), and
        // 25 item ids give 10 rows and 182 px.
        int visibleRows = Math.max(1, Math.min(DROPDOWN_MAX_VISIBLE, Math.max(1, optionCount)));
        int panelH = visibleRows * DROPDOWN_ROW_H + 2;
        // The panel opens below the row; if it would pass 2 px above the list bottom it flips
        // above the row, and it is then pulled down so it never starts above the first row.
        int panelY = y + ROW_H;
        if (panelY + panelH > listBottom - 2) {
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

    /**
     * True when the pointer is over either the panel or the select box that opened it.
     */
    private boolean isMouseOnOpenDropdownUi(int mouseX, int mouseY, int left, int right, int top, int listBottom) {
        DropdownGeometry g = dropdownGeometry(left, right, top, listBottom);
        if (g == null) {
            return false;
        }
        return inBox(mouseX, mouseY, g.panelX, g.panelY, g.panelW, g.panelH)
                || inBox(mouseX, mouseY, g.selectX, g.selectY, g.selectW, g.selectH);
    }

    private void applyOption(String rawOption) {
        if (openRow < 0 || openRow >= working.size()) {
            return;
        }
        ModelPresetConfig.ItemHandOverrideConfig row = working.get(openRow);
        if (openField == SelectField.MODE) {
            // Any option other than "ID" (case-insensitive) selects TYPE mode.
            ModelPresetConfig.ItemHandOverrideMode mode = "ID".equalsIgnoreCase(rawOption)
                    ? ModelPresetConfig.ItemHandOverrideMode.ID
                    : ModelPresetConfig.ItemHandOverrideMode.TYPE;
            row.mode = mode;
            // On a mode change the old selector is kept only if it is valid in the new mode's
            // option list; otherwise the first option is taken, or "" when that list is empty.
            List<String> options = optionsForRowTarget(row);
            String sanitized = HandItemTypeCatalog.sanitizeSelector(row.selector, mode == ModelPresetConfig.ItemHandOverrideMode.ID);
            if (!sanitized.isEmpty() && options.contains(sanitized)) {
                row.selector = sanitized;
            } else {
                row.selector = options.isEmpty() ? "" : options.get(0);
            }
        } else if (openField == SelectField.TARGET) {
            // The chosen option is stored after sanitizing for the row's current mode.
            row.selector = HandItemTypeCatalog.sanitizeSelector(rawOption, row.mode == ModelPresetConfig.ItemHandOverrideMode.ID);
        }
        setStatus("Override updated.", 0xFF55FF55);
    }

    private List<String> optionsForOpenField() {
        if (openField == SelectField.MODE) {
            return List.of("TYPE", "ID");
        }
        if (openField == SelectField.TARGET && openRow >= 0 && openRow < working.size()) {
            return optionsForRowTarget(working.get(openRow));
        }
        return List.of();
    }

    /**
     * Returns the screen's own option lists, not copies, so callers must not change them.
     */
    private List<String> optionsForRowTarget(ModelPresetConfig.ItemHandOverrideConfig row) {
        if (row != null && row.mode == ModelPresetConfig.ItemHandOverrideMode.ID) {
            return itemIdOptions;
        }
        return typeOptions;
    }

    /**
     * Gives the value the dropdown highlights; selectors are sanitized the same way as when
     * stored, so stored and listed values compare equal.
     */
    private String selectedOptionForOpenField() {
        if (openRow < 0 || openRow >= working.size()) {
            return "";
        }
        ModelPresetConfig.ItemHandOverrideConfig row = working.get(openRow);
        if (openField == SelectField.MODE) {
            return row.mode == ModelPresetConfig.ItemHandOverrideMode.ID ? "ID" : "TYPE";
        }
        if (openField == SelectField.TARGET) {
            return HandItemTypeCatalog.sanitizeSelector(row.selector, row.mode == ModelPresetConfig.ItemHandOverrideMode.ID);
        }
        return "";
    }

    /**
     * Type keys are shown through the catalog's display form, while item ids are shown unchanged.
     */
    private String displayOption(String option) {
        if (openField == SelectField.TARGET && openRow >= 0 && openRow < working.size()) {
            ModelPresetConfig.ItemHandOverrideConfig row = working.get(openRow);
            if (row.mode == ModelPresetConfig.ItemHandOverrideMode.TYPE) {
                return HandItemTypeCatalog.displayType(option);
            }
            return option;
        }
        return option;
    }

    private String displayMode(ModelPresetConfig.ItemHandOverrideMode mode) {
        return mode == ModelPresetConfig.ItemHandOverrideMode.ID ? "ID" : "Type";
    }

    /**
     * Rows whose selector sanitizes to empty show "(none)" so the cell is never blank.
     */
    private String displaySelector(ModelPresetConfig.ItemHandOverrideConfig row) {
        if (row == null) {
            return "";
        }
        String selector = HandItemTypeCatalog.sanitizeSelector(row.selector, row.mode == ModelPresetConfig.ItemHandOverrideMode.ID);
        if (selector.isEmpty()) {
            return "(none)";
        }
        if (row.mode == ModelPresetConfig.ItemHandOverrideMode.TYPE) {
            return HandItemTypeCatalog.displayType(selector);
        }
        return selector;
    }

    private String formatScale(ModelPresetConfig.ItemHandOverrideConfig row) {
        return String.format(Locale.ROOT, "[%.2f, %.2f, %.2f]", row.scaleX, row.scaleY, row.scaleZ);
    }

    private String formatRotation(ModelPresetConfig.ItemHandOverrideConfig row) {
        // Rotation shows whole degrees and scale two decimals, both with Locale.ROOT so the
        // decimal mark is always a dot.
        return String.format(Locale.ROOT, "[%.0f, %.0f, %.0f]", row.rotX, row.rotY, row.rotZ);
    }

    private void drawSelectBox(GuiGraphicsExtractor ctx, int x, int y, int w, int h, String text, boolean open, boolean hovered) {
        ctx.fill(x, y, x + w, y + h, 0xFF1A1A1A);
        // The border is brightest when the dropdown is open, lighter when hovered, and plain grey
        // otherwise; the arrow points up while it is open.
        int border = open ? 0xFFEDEDED : (hovered ? 0xFF9A9A9A : 0xFF777777);
        ctx.outline(x, y, w, h, border);
        ctx.text(font, text, x + 4, y + 5, 0xFFE6F3FF);
        ctx.text(font, open ? "^" : "v", x + w - 8, y + 5, 0xFFAAAAAA);
    }

    private void setStatus(String message, int color) {
        status = message == null ? "" : message;
        statusColor = color;
    }

    /**
     * The list ends 112 px above the bottom, which leaves room for the editor panel, the status
     * line and the buttons.
     */
    private int listBottomY() {
        return height - 112;
    }

    private int editorTopY() {
        return listBottomY() + 12;
    }

    /**
     * Text wider than widthPx is cut so the kept part plus "..." fits, and the cut width is never
     * less than 0.
     */
    private String trim(String text, int widthPx) {
        if (text == null) {
            return "";
        }
        if (font.width(text) <= widthPx) {
            return text;
        }
        return font.plainSubstrByWidth(text, Math.max(0, widthPx - font.width("..."))) + "...";
    }

    /**
     * Non-finite values become 1.0 (no scaling); others are clamped to -1..1, so 2.5 becomes 1.0
     * and -3 becomes -1.0.
     */
    private static float sanitizeScaleAxis(float value) {
        if (!Float.isFinite(value)) {
            return 1.0f;
        }
        return Math.max(-1.0f, Math.min(1.0f, value));
    }

    /**
     * Non-finite values become 0; others are clamped to -180..180, so 270 becomes 180.
     */
    private static float sanitizeAngle(float value) {
        if (!Float.isFinite(value)) {
            return 0.0f;
        }
        return Math.max(-180.0f, Math.min(180.0f, value));
    }

    /**
     * Builds fresh row objects, skipping null rows, rows with no mode and rows whose selector
     * sanitizes to empty, and clamps every scale and angle.
     */
    private static List<ModelPresetConfig.ItemHandOverrideConfig> copyRows(List<ModelPresetConfig.ItemHandOverrideConfig> src) {
        List<ModelPresetConfig.ItemHandOverrideConfig> out = new ArrayList<>();
        if (src == null || src.isEmpty()) {
            return out;
        }
        for (ModelPresetConfig.ItemHandOverrideConfig row : src) {
            if (row == null || row.mode == null) {
                continue;
            }
            ModelPresetConfig.ItemHandOverrideConfig copy = new ModelPresetConfig.ItemHandOverrideConfig();
            copy.mode = row.mode;
            copy.selector = HandItemTypeCatalog.sanitizeSelector(row.selector, row.mode == ModelPresetConfig.ItemHandOverrideMode.ID);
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

    /**
     * The box is half-open: x == bx + bw or y == by + bh lies outside.
     */
    private static boolean inBox(int x, int y, int bx, int by, int bw, int bh) {
        return x >= bx && x < bx + bw && y >= by && y < by + bh;
    }

    /**
     * Maps the slider's 0..1 position onto scale -1..1; the initial position 1.0 gives scale 1.00.
     */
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
            float clamped = sanitizeScaleAxis(scale);
            // Inverse of getScale: scale 0.5 gives (0.5 + 1) / 2 = 0.75, and getScale(0.75)
            // returns -1 + 1.5 = 0.5.
            this.value = (clamped + 1.0f) / 2.0f;
            this.value = Math.max(0.0, Math.min(1.0, this.value));
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.literal(String.format(Locale.ROOT, "%s: %.2f", axis, getScale())));
        }

        @Override
        protected void applyValue() {
            updateMessage();
        }
    }

    /**
     * Maps the 0..1 position onto -180..180 degrees; the initial position 0.5 gives 0.
     */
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
            float clamped = sanitizeAngle(angle);
            // Angle 90 gives (90 + 180) / 360 = 0.75, and getAngle(0.75) returns -180 + 270 = 90.
            this.value = (clamped + 180.0f) / 360.0f;
            this.value = Math.max(0.0, Math.min(1.0, this.value));
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            // The label rounds to whole degrees to match the list column.
            setMessage(Component.literal(axis + ": " + Math.round(getAngle())));
        }

        @Override
        protected void applyValue() {
            updateMessage();
        }
    }

    /**
     * Holds the option panel bounds and the bounds of the select box that opened it, plus the
     * option count and how many option slots are visible.
     */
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
            int visibleRows) {
    }

    /**
     * Which cell of `openRow` has its dropdown open; NONE means no dropdown is open.
     */
    private enum SelectField {
        NONE,
        MODE,
        TARGET
    }
}
