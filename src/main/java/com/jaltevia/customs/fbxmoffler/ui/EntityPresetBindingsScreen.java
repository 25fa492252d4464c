/*
 * Edits the entity bindings of one preset as a list of rows. Each row has a mode (TYPE or ID) and
 * a selector picked from a dropdown. The constructor loads a normalized copy of the store's
 * bindings into the working list, and Add, Duplicate, Remove and the two dropdowns change only
 * that list. Save writes a normalized copy back through replaceBindingsForPreset and then save;
 * Cancel returns to the parent without writing. The rows, the selection, the open dropdown
 * (openRow plus openField) and both scroll offsets are shared state that rendering and every input
 * handler read, and an open dropdown captures all clicks, wheel and key input until it closes.
 */
package com.jaltevia.customs.fbxmoffler.ui;

import com.jaltevia.customs.fbxmoffler.preset.entity.EntityPresetBindingStore;
import com.jaltevia.customs.fbxmoffler.preset.entity.EntityPresetManager;
import com.jaltevia.customs.fbxmoffler.util.EntityTypeCatalog;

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

/**
 * Bindings editor for one preset:
 * Mode / Selector with add/remove/duplicate CRUD.
 */
public final class EntityPresetBindingsScreen extends Screen {

    /**
     * Row height used both to draw rows and to turn a click's y into a row index, so drawing and
     * hit-testing stay aligned only while both use this value.
     */
    private static final int ROW_H = 22;
    /**
     * Height of the "Mode"/"Selector" header strip; rows start this far below the list top.
     */
    private static final int HEADER_H = 16;
    /**
     * Dropdown option height; a panel is visibleRows * 18 + 2 px tall, so 10 rows give 182 px
     * including the 1 px borders.
     */
    private static final int DROPDOWN_ROW_H = 18;
    private static final int DROPDOWN_MAX_VISIBLE = 10;

    /**
     * Column widths; the selector column starts at modeX + 88 + 8, leaving an 8 px gap after the
     * mode box.
     */
    private static final int COL_MODE_W = 88;
    private static final int COL_SELECTOR_W = 360;

    private final Screen parent;
    private final String presetId;
    private final String presetLabel;
    /**
     * Editable rows; the store is only replaced from this list in saveAndClose, so Cancel discards
     * every change.
     */
    private final List<EntityPresetBindingStore.EntityPresetBinding> working = new ArrayList<>();
    /**
     * Option lists read once from the catalog here; optionsForRowSelector hands out these lists
     * themselves.
     */
    private final List<String> typeOptions = new ArrayList<>();
    private final List<String> entityIdOptions = new ArrayList<>();

    private Button addBtn;
    private Button duplicateBtn;
    private Button removeBtn;
    private Button saveBtn;
    private Button cancelBtn;

    /**
     * Index into working, or -1 for no selection, which disables Remove and Duplicate.
     */
    private int selectedRow = -1;
    /**
     * Pixel offset of the rows, kept within 0..maxScroll by the render pass and the wheel handler.
     */
    private int scroll = 0;
    /**
     * A dropdown counts as open only when openField is not NONE and openRow is at least 0; the
     * handlers check both before routing input to it.
     */
    private int openRow = -1;
    private SelectField openField = SelectField.NONE;
    /**
     * Index of the first option shown in the open dropdown; reset to 0 whenever a dropdown opens.
     */
    private int optionScroll = 0;
    /**
     * Message drawn above the buttons; an empty string hides it.
     */
    private String status = "";
    private int statusColor = 0xFFFFFFFF;

    private enum SelectField {
        NONE,
        MODE,
        SELECTOR
    }

    public EntityPresetBindingsScreen(Screen parent, String presetId) {
        super(Component.literal("Set Entities"));
        this.parent = parent;
        // A null id becomes "" and surrounding spaces are dropped, so lookups and saved rows use
        // the same key.
        this.presetId = sanitizePresetId(presetId);
        // Label is "name (id)" when the manager knows the preset, otherwise just the id.
        this.presetLabel = EntityPresetManager.getInstance().getById(this.presetId)
                .map(p -> p.config.name + " (" + this.presetId + ")")
                .orElse(this.presetId);
        // copyRows drops null rows and rows whose selector is empty after normalizing, so editing
        // starts from clean rows.
        this.working.addAll(copyRows(EntityPresetBindingStore.getBindingsForPreset(this.presetId), this.presetId));
        this.typeOptions.addAll(EntityTypeCatalog.listTypeKeys());
        this.entityIdOptions.addAll(EntityTypeCatalog.listEntityIds());
    }

    @Override
    protected void init() {
        // Buttons sit 28 px above the bottom, placed relative to the center: Add, Duplicate and
        // Remove left of it, Save and Cancel right of it.
        int cx = this.width / 2;
        int y = this.height - 28;

        this.addBtn = Button.builder(Component.literal("Add"), b -> addRow())
                .bounds(cx - 182, y, 48, 20).build();
        this.duplicateBtn = Button.builder(Component.literal("Duplicate"), b -> duplicateSelected())
                .bounds(cx - 130, y, 64, 20).build();
        this.removeBtn = Button.builder(Component.literal("Remove"), b -> removeSelected())
                .bounds(cx - 62, y, 58, 20).build();
        this.saveBtn = Button.builder(Component.literal("Save"), b -> saveAndClose())
                .bounds(cx + 44, y, 48, 20).build();
        this.cancelBtn = Button.builder(Component.literal("Cancel"), b -> onClose())
                .bounds(cx + 96, y, 58, 20).build();

        this.addRenderableWidget(addBtn);
        this.addRenderableWidget(duplicateBtn);
        this.addRenderableWidget(removeBtn);
        this.addRenderableWidget(saveBtn);
        this.addRenderableWidget(cancelBtn);

        // Each run of init puts the selection back on the first row when rows exist.
        if (!working.isEmpty()) {
            selectedRow = 0;
        }
        updateButtonStates();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor gfx, int mouseX, int mouseY, float delta) {
        // These layout values are repeated in mouseClicked, mouseScrolled, handleDropdownClick and
        // handleDropdownScroll; they must change together or clicks stop matching what is drawn.
        int left = 14;
        int right = this.width - 14;
        int top = 42;
        int listBottom = this.height - 56;
        int modeX = left + 6;
        int selectorX = modeX + COL_MODE_W + 8;

        gfx.centeredText(this.font, this.title, this.width / 2, 10, 0xFFFFFFFF);
        gfx.centeredText(this.font, Component.literal("Preset: " + presetLabel), this.width / 2, 22, 0xFFB5E2FF);
        gfx.centeredText(this.font, "Bind this preset to entity type or exact entity id.", this.width / 2, 32, 0xFFAAAAAA);

        gfx.fill(left, top, right, listBottom, 0xAA111111);
        gfx.outline(left, top, right - left, listBottom - top, 0xFF555555);

        gfx.text(this.font, "Mode", modeX + 4, top + 3, 0xFFCCCCCC);
        gfx.text(this.font, "Selector", selectorX + 4, top + 3, 0xFFCCCCCC);

        int rowsTop = top + HEADER_H;
        int rowsViewportH = listBottom - rowsTop;
        // Example: 10 rows take 220 px; with height 240 the viewport is 240 - 56 - 58 = 126 px, so
        // scrolling stops at 94.
        int maxScroll = Math.max(0, working.size() * ROW_H - rowsViewportH);
        // Clamps a scroll left too large after rows were removed or the window shrank.
        if (scroll > maxScroll) {
            scroll = maxScroll;
        }
        // While the pointer is over the open panel or its select box, row and box hover highlights
        // are suppressed so the layers underneath do not light up.
        boolean blockUnderlyingHover = isMouseOnOpenDropdownUi(mouseX, mouseY, left, right, top, listBottom);

        // Clips rows that are only partly inside the list area.
        gfx.enableScissor(left, rowsTop, right, listBottom);
        for (int i = 0; i < working.size(); i++) {
            int y = rowsTop + i * ROW_H - scroll;
            // Skips rows lying wholly above or below the viewport.
            if (y + ROW_H < rowsTop || y > listBottom) {
                continue;
            }

            EntityPresetBindingStore.EntityPresetBinding row = working.get(i);
            boolean selected = i == selectedRow;
            boolean hovered = !blockUnderlyingHover && inBox(mouseX, mouseY, left, y, right - left, ROW_H);

            // The selection fill takes precedence over the hover fill.
            if (selected) {
                gfx.fill(left, y, right, y + ROW_H, 0xFF005599);
            } else if (hovered) {
                gfx.fill(left, y, right, y + ROW_H, 0xFF2A2A2A);
            }

            boolean modeOpen = openRow == i && openField == SelectField.MODE;
            boolean selectorOpen = openRow == i && openField == SelectField.SELECTOR;
            boolean modeHovered = !blockUnderlyingHover && inBox(mouseX, mouseY, modeX, y + 2, COL_MODE_W, 18);
            boolean selectorHovered = !blockUnderlyingHover && inBox(mouseX, mouseY, selectorX, y + 2, COL_SELECTOR_W, 18);

            drawSelectBox(gfx, modeX, y + 2, COL_MODE_W, 18, displayMode(row.mode), modeOpen, modeHovered);
            drawSelectBox(gfx, selectorX, y + 2, COL_SELECTOR_W, 18,
                    trim(displaySelector(row), COL_SELECTOR_W - 14), selectorOpen, selectorHovered);
        }
        gfx.disableScissor();

        if (!status.isEmpty()) {
            gfx.centeredText(this.font, status, this.width / 2, this.height - 50, statusColor);
        }

        // Far off-screen coordinates keep the buttons from showing hover while the pointer is on
        // the dropdown.
        int superMouseX = blockUnderlyingHover ? -10_000 : mouseX;
        int superMouseY = blockUnderlyingHover ? -10_000 : mouseY;
        super.extractRenderState(gfx, superMouseX, superMouseY, delta);

        // The dropdown is drawn after super so it covers buttons and rows; the push/pop keeps any
        // pose change inside this block.
        if (openField != SelectField.NONE && openRow >= 0 && openRow < working.size()) {
            gfx.pose().pushMatrix();
            renderDropdown(gfx, mouseX, mouseY, left, right, top, listBottom);
            gfx.pose().popMatrix();
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();
        // An open dropdown takes every click: inside the panel it applies an option, elsewhere it
        // just closes; either way buttons and rows never see the click.
        if (openField != SelectField.NONE && openRow >= 0) {
            return handleDropdownClick((int) mouseX, (int) mouseY);
        }
        // Buttons get the click before the rows.
        if (super.mouseClicked(event, doubleClick)) {
            return true;
        }

        int left = 14;
        int right = this.width - 14;
        int top = 42;
        int listBottom = this.height - 56;
        int rowsTop = top + HEADER_H;
        // Clicks outside the row area, including the header strip, are not handled.
        if (mouseX < left || mouseX >= right || mouseY < rowsTop || mouseY >= listBottom) {
            return false;
        }

        // Example: a click 50 px below rowsTop with scroll 0 gives row 2 (50 / 22); with scroll 30
        // it gives 80 / 22 = row 3.
        int idx = (int) ((mouseY - rowsTop + scroll) / ROW_H);
        if (idx < 0 || idx >= working.size()) {
            return false;
        }

        // Any click on a row selects it; a click on its mode or selector box also opens that
        // dropdown, and a click elsewhere in the row closes any open one.
        selectedRow = idx;
        int y = rowsTop + idx * ROW_H - scroll;
        int modeX = left + 6;
        int selectorX = modeX + COL_MODE_W + 8;
        if (inBox((int) mouseX, (int) mouseY, modeX, y + 2, COL_MODE_W, 18)) {
            openRow = idx;
            openField = SelectField.MODE;
            optionScroll = 0;
        } else if (inBox((int) mouseX, (int) mouseY, selectorX, y + 2, COL_SELECTOR_W, 18)) {
            openRow = idx;
            openField = SelectField.SELECTOR;
            optionScroll = 0;
        } else {
            openRow = -1;
            openField = SelectField.NONE;
        }
        updateButtonStates();
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // While a dropdown is open, the wheel scrolls only its options, wherever the pointer is.
        if (openField != SelectField.NONE && openRow >= 0) {
            return handleDropdownScroll((int) mouseX, (int) mouseY, verticalAmount);
        }
        int left = 14;
        int right = this.width - 14;
        int top = 42;
        int listBottom = this.height - 56;
        // This bounds test includes the header strip, so wheeling over the header also scrolls the
        // rows.
        if (mouseX < left || mouseX >= right || mouseY < top || mouseY >= listBottom) {
            return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
        }
        int rowsViewportH = listBottom - (top + HEADER_H);
        int maxScroll = Math.max(0, working.size() * ROW_H - rowsViewportH);
        // One notch moves one row; a positive amount lowers the offset, e.g. scroll 44 with amount
        // 1 becomes 22.
        scroll = Math.max(0, Math.min(maxScroll, (int) (scroll - verticalAmount * ROW_H)));
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int keyCode = event.key();
        int scanCode = event.scancode();
        int modifiers = event.modifiers();
        // With a dropdown open, Escape closes only the dropdown, not the screen, and every other
        // key is swallowed.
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
        // Key releases are swallowed while a dropdown is open, matching keyPressed.
        if (openField != SelectField.NONE && openRow >= 0) {
            return true;
        }
        return super.keyReleased(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        char chr = (char) event.codepoint();
        int modifiers = 0;
        // Typed characters are swallowed while a dropdown is open.
        if (openField != SelectField.NONE && openRow >= 0) {
            return true;
        }
        return super.charTyped(event);
    }

    @Override
    public void onClose() {
        // Returns to the parent without writing working back, so unsaved edits are lost.
        if (minecraft != null) minecraft.gui.setScreen(parent);
    }

    private void addRow() {
        EntityPresetBindingStore.EntityPresetBinding row = new EntityPresetBindingStore.EntityPresetBinding();
        row.mode = EntityPresetBindingStore.SelectorMode.TYPE;
        // New rows default to TYPE with the first type key, or "living" when the catalog lists
        // none.
        row.selector = typeOptions.isEmpty() ? "living" : typeOptions.get(0);
        row.presetId = presetId;
        working.add(row);
        // The new row becomes selected and any open dropdown closes.
        selectedRow = working.size() - 1;
        openRow = -1;
        openField = SelectField.NONE;
        optionScroll = 0;
        updateButtonStates();
    }

    private void removeSelected() {
        if (selectedRow < 0 || selectedRow >= working.size()) {
            return;
        }
        working.remove(selectedRow);
        // Selection moves to the row that slid into the removed slot, or to the new last row; it
        // becomes -1 when the list empties, disabling Remove and Duplicate.
        selectedRow = Math.min(selectedRow, working.size() - 1);
        openRow = -1;
        openField = SelectField.NONE;
        optionScroll = 0;
        updateButtonStates();
    }

    private void duplicateSelected() {
        if (selectedRow < 0 || selectedRow >= working.size()) {
            return;
        }
        EntityPresetBindingStore.EntityPresetBinding src = working.get(selectedRow);
        EntityPresetBindingStore.EntityPresetBinding row = new EntityPresetBindingStore.EntityPresetBinding();
        // A missing mode falls back to TYPE, as in copyRows.
        row.mode = src.mode == null ? EntityPresetBindingStore.SelectorMode.TYPE : src.mode;
        row.selector = sanitizeSelector(src.selector, row.mode);
        row.presetId = presetId;
        // The copy goes directly after its source and becomes the selection.
        int insertAt = Math.min(working.size(), selectedRow + 1);
        working.add(insertAt, row);
        selectedRow = insertAt;
        openRow = -1;
        openField = SelectField.NONE;
        optionScroll = 0;
        setStatus("Binding duplicated.", 0xFF55FF55);
        updateButtonStates();
    }

    private void saveAndClose() {
        // Rows with an empty selector are dropped here, e.g. an ID row left with "" because the id
        // list was empty; the store is replaced before save so save writes the new rows.
        List<EntityPresetBindingStore.EntityPresetBinding> sanitized = copyRows(working, presetId);
        EntityPresetBindingStore.replaceBindingsForPreset(presetId, sanitized);
        EntityPresetBindingStore.save();
        if (minecraft != null) {
            minecraft.gui.setScreen(parent);
        }
    }

    private void updateButtonStates() {
        // The null checks cover calls made before init has created the buttons.
        boolean hasSelection = selectedRow >= 0 && selectedRow < working.size();
        if (removeBtn != null) removeBtn.active = hasSelection;
        if (duplicateBtn != null) duplicateBtn.active = hasSelection;
    }

    private void renderDropdown(GuiGraphicsExtractor gfx, int mouseX, int mouseY, int left, int right, int top, int listBottom) {
        // dropdownGeometry also clamps optionScroll, so the loop below starts at a valid offset.
        DropdownGeometry g = dropdownGeometry(left, right, top, listBottom);
        if (g == null || g.optionCount <= 0) {
            return;
        }
        List<String> options = optionsForOpenField();
        if (options.isEmpty()) {
            return;
        }
        gfx.fill(g.panelX, g.panelY, g.panelX + g.panelW, g.panelY + g.panelH, 0xFF0F0F0F);
        gfx.outline(g.panelX, g.panelY, g.panelW, g.panelH, 0xFFCCCCCC);

        gfx.enableScissor(g.panelX + 1, g.panelY + 1, g.panelX + g.panelW - 1, g.panelY + g.panelH - 1);
        String selected = selectedOptionForOpenField();
        // Draws at most visibleRows options, starting from optionScroll.
        for (int i = 0; i < g.visibleRows; i++) {
            int optionIndex = i + optionScroll;
            if (optionIndex < 0 || optionIndex >= options.size()) {
                continue;
            }
            String value = options.get(optionIndex);
            int oy = g.panelY + 1 + i * DROPDOWN_ROW_H;
            boolean hovered = inBox(mouseX, mouseY, g.panelX + 1, oy, g.panelW - 2, DROPDOWN_ROW_H);
            boolean active = value.equals(selected);
            // The current value's highlight wins over hover; a zero (transparent) background skips
            // the fill.
            int bg = active ? 0xFF005599 : (hovered ? 0xFF454545 : 0x00000000);
            if (bg != 0) {
                gfx.fill(g.panelX + 1, oy, g.panelX + g.panelW - 1, oy + DROPDOWN_ROW_H, bg);
            }
            gfx.text(this.font, trim(displayOption(value), g.panelW - 10), g.panelX + 4, oy + 5, active ? 0xFFFFFFFF : 0xFFE6F3FF);
        }
        gfx.disableScissor();
    }

    private boolean handleDropdownClick(int mouseX, int mouseY) {
        int left = 14;
        int right = this.width - 14;
        int top = 42;
        int listBottom = this.height - 56;
        DropdownGeometry g = dropdownGeometry(left, right, top, listBottom);
        // Without usable geometry the dropdown simply closes.
        if (g == null || g.optionCount <= 0) {
            openRow = -1;
            openField = SelectField.NONE;
            return true;
        }
        List<String> options = optionsForOpenField();
        // A click outside the panel, including on the select box itself, closes the dropdown
        // without changes, so clicking an open box toggles it shut.
        if (!inBox(mouseX, mouseY, g.panelX, g.panelY, g.panelW, g.panelH)) {
            openRow = -1;
            openField = SelectField.NONE;
            return true;
        }

        // The 1 subtracted is the top border; e.g. a click 40 px below panelY gives local 39 and
        // row 2.
        int local = mouseY - g.panelY - 1;
        int idx = local / DROPDOWN_ROW_H;
        if (idx >= 0 && idx < g.visibleRows) {
            int optionIndex = idx + optionScroll;
            if (optionIndex >= 0 && optionIndex < options.size()) {
                applyOption(options.get(optionIndex));
            }
        }
        // The dropdown closes after any click inside the panel, even one on the border that picks
        // no option.
        openRow = -1;
        openField = SelectField.NONE;
        return true;
    }

    private boolean handleDropdownScroll(int mouseX, int mouseY, double verticalAmount) {
        int left = 14;
        int right = this.width - 14;
        int top = 42;
        int listBottom = this.height - 56;
        DropdownGeometry g = dropdownGeometry(left, right, top, listBottom);
        // Nothing to scroll when every option fits; the wheel is still consumed.
        if (g == null || g.optionCount <= g.visibleRows) {
            return true;
        }
        // The wheel outside the panel is consumed but ignored.
        if (!inBox(mouseX, mouseY, g.panelX, g.panelY, g.panelW, g.panelH)) {
            return true;
        }
        int max = Math.max(0, g.optionCount - g.visibleRows);
        // One notch moves one option, kept within 0..optionCount - visibleRows.
        optionScroll = Math.max(0, Math.min(max, (int) (optionScroll - verticalAmount)));
        return true;
    }

    private DropdownGeometry dropdownGeometry(int left, int right, int top, int listBottom) {
        if (openField == SelectField.NONE || openRow < 0 || openRow >= working.size()) {
            return null;
        }
        int rowsTop = top + HEADER_H;
        // Screen y of the open row, using the same formula as the render loop.
        int y = rowsTop + openRow * ROW_H - scroll;
        int modeX = left + 6;
        int selectorX = modeX + COL_MODE_W + 8;
        int selectX = openField == SelectField.MODE ? modeX : selectorX;
        int selectW = openField == SelectField.MODE ? COL_MODE_W : COL_SELECTOR_W;
        int selectY = y + 2;
        int selectH = 18;

        List<String> options = optionsForOpenField();
        int optionCount = options.size();
        // Between 1 and 10 rows; an empty option list still gets a one-row panel.
        int visibleRows = Math.max(1, Math.min(DROPDOWN_MAX_VISIBLE, Math.max(1, optionCount)));
        int panelH = visibleRows * DROPDOWN_ROW_H + 2;
        // By default the panel starts right below the open row.
        int panelY = y + ROW_H;
        // Open upwards when the panel would run past the list bottom
        if (panelY + panelH > listBottom - 2) {
            panelY = y - panelH;
        }
        // Example: listBottom 184 and a row at y 150 with a 182 px panel would overflow, so panelY
        // becomes 150 - 182 = -32 and is raised to rowsTop here, letting the panel cover the row.
        if (panelY < rowsTop) {
            panelY = rowsTop;
        }
        // Clamps a stale offset, e.g. after a mode switch swapped in a shorter option list.
        int max = Math.max(0, optionCount - visibleRows);
        if (optionScroll > max) {
            optionScroll = max;
        }
        // The panel shares the select box's x and width, so it lines up under or over the box.
        return new DropdownGeometry(selectX, panelY, selectW, panelH, selectX, selectY, selectW, selectH, optionCount, visibleRows);
    }

    private boolean isMouseOnOpenDropdownUi(int mouseX, int mouseY, int left, int right, int top, int listBottom) {
        DropdownGeometry g = dropdownGeometry(left, right, top, listBottom);
        if (g == null) {
            return false;
        }
        // The select box counts as dropdown UI too, so the row under it shows no hover.
        return inBox(mouseX, mouseY, g.panelX, g.panelY, g.panelW, g.panelH)
                || inBox(mouseX, mouseY, g.selectX, g.selectY, g.selectW, g.selectH);
    }

    private void applyOption(String rawOption) {
        if (openRow < 0 || openRow >= working.size()) {
            return;
        }
        EntityPresetBindingStore.EntityPresetBinding row = working.get(openRow);
        if (openField == SelectField.MODE) {
            // Any option other than "ID" (case-insensitive) maps to TYPE.
            EntityPresetBindingStore.SelectorMode mode =
                    "ID".equalsIgnoreCase(rawOption)
                            ? EntityPresetBindingStore.SelectorMode.ID
                            : EntityPresetBindingStore.SelectorMode.TYPE;
            row.mode = mode;
            // After a mode change the selector is kept only if it appears in the new mode's list;
            // otherwise it becomes the first option, or "" when the list is empty.
            List<String> options = optionsForRowSelector(row);
            String sanitized = sanitizeSelector(row.selector, mode);
            if (sanitized.isEmpty() || !options.contains(sanitized)) {
                row.selector = options.isEmpty() ? "" : options.get(0);
            } else {
                row.selector = sanitized;
            }
        } else if (openField == SelectField.SELECTOR) {
            // The picked selector is normalized for the row's current mode.
            row.selector = sanitizeSelector(rawOption, row.mode);
        }
        // Every edited row is tied to this screen's preset.
        row.presetId = presetId;
        setStatus("Binding updated.", 0xFF55FF55);
    }

    private List<String> optionsForOpenField() {
        if (openField == SelectField.MODE) {
            // These strings must match the "ID" test in applyOption and the values
            // selectedOptionForOpenField returns, or the highlight and mode switch break.
            return List.of("TYPE", "ID");
        }
        if (openField == SelectField.SELECTOR) {
            if (openRow < 0 || openRow >= working.size()) {
                return List.of();
            }
            return optionsForRowSelector(working.get(openRow));
        }
        return List.of();
    }

    private List<String> optionsForRowSelector(EntityPresetBindingStore.EntityPresetBinding row) {
        // A null row or any mode other than ID, including a null mode, gets the type keys.
        if (row == null || row.mode != EntityPresetBindingStore.SelectorMode.ID) {
            return typeOptions;
        }
        return entityIdOptions;
    }

    private String selectedOptionForOpenField() {
        if (openRow < 0 || openRow >= working.size()) {
            return "";
        }
        EntityPresetBindingStore.EntityPresetBinding row = working.get(openRow);
        if (openField == SelectField.MODE) {
            // A null mode is shown as TYPE, matching how the row is saved.
            return row.mode == EntityPresetBindingStore.SelectorMode.ID ? "ID" : "TYPE";
        }
        if (openField == SelectField.SELECTOR) {
            return sanitizeSelector(row.selector, row.mode);
        }
        return "";
    }

    private String displayOption(String option) {
        // Only selector options of a TYPE row go through the catalog's display names; mode options
        // and ids show as they are.
        if (openField == SelectField.SELECTOR && openRow >= 0 && openRow < working.size()) {
            EntityPresetBindingStore.EntityPresetBinding row = working.get(openRow);
            if (row.mode == EntityPresetBindingStore.SelectorMode.TYPE) {
                return EntityTypeCatalog.displayType(option);
            }
        }
        return option;
    }

    private String displayMode(EntityPresetBindingStore.SelectorMode mode) {
        return mode == EntityPresetBindingStore.SelectorMode.ID ? "ID" : "Type";
    }

    private String displaySelector(EntityPresetBindingStore.EntityPresetBinding row) {
        if (row == null) {
            return "";
        }
        String selector = sanitizeSelector(row.selector, row.mode);
        // An empty selector shows "(none)"; copyRows drops such rows on save.
        if (selector.isEmpty()) {
            return "(none)";
        }
        if (row.mode == EntityPresetBindingStore.SelectorMode.TYPE) {
            return EntityTypeCatalog.displayType(selector);
        }
        return selector;
    }

    private void drawSelectBox(GuiGraphicsExtractor gfx, int x, int y, int w, int h, String text, boolean open, boolean hovered) {
        gfx.fill(x, y, x + w, y + h, 0xFF1A1A1A);
        // The border is brightest while open, lighter on hover, and dim otherwise.
        int border = open ? 0xFFEDEDED : (hovered ? 0xFF9A9A9A : 0xFF777777);
        gfx.outline(x, y, w, h, border);
        gfx.text(this.font, text, x + 4, y + 5, 0xFFE6F3FF);
        // The arrow sits 8 px inside the right edge, which is why row text is trimmed 14 px short.
        gfx.text(this.font, open ? "^" : "v", x + w - 8, y + 5, 0xFFAAAAAA);
    }

    private void setStatus(String message, int color) {
        this.status = message == null ? "" : message;
        this.statusColor = color;
    }

    private String trim(String text, int widthPx) {
        if (text == null) {
            return "";
        }
        if (this.font.width(text) <= widthPx) {
            return text;
        }
        // Keeps as much text as fits in the width minus the ellipsis width, then appends "...", so
        // the result stays within widthPx.
        return this.font.plainSubstrByWidth(text, Math.max(0, widthPx - this.font.width("..."))) + "...";
    }

    private static String sanitizePresetId(String value) {
        if (value == null) {
            return "";
        }
        return value.trim();
    }

    private static String sanitizeSelector(String value, EntityPresetBindingStore.SelectorMode mode) {
        if (value == null) {
            return "";
        }
        // Lowercases with Locale.ROOT so results do not depend on the user's locale; e.g. " Living
        // Entity " becomes "living_entity" in TYPE mode and "living entity" in ID mode.
        String trimmed = value.trim().toLowerCase(Locale.ROOT);
        if (trimmed.isEmpty()) {
            return "";
        }
        if (mode == EntityPresetBindingStore.SelectorMode.ID) {
            return trimmed;
        }
        return trimmed.replace(' ', '_');
    }

    private static List<EntityPresetBindingStore.EntityPresetBinding> copyRows(List<EntityPresetBindingStore.EntityPresetBinding> src, String presetId) {
        List<EntityPresetBindingStore.EntityPresetBinding> out = new ArrayList<>();
        // Returns a fresh empty list for null or empty input.
        if (src == null || src.isEmpty()) {
            return out;
        }
        String normalizedPresetId = sanitizePresetId(presetId);
        for (EntityPresetBindingStore.EntityPresetBinding row : src) {
            if (row == null) {
                continue;
            }
            // A missing mode falls back to TYPE before normalizing the selector.
            EntityPresetBindingStore.SelectorMode mode = row.mode == null ? EntityPresetBindingStore.SelectorMode.TYPE : row.mode;
            String selector = sanitizeSelector(row.selector, mode);
            // Rows whose normalized selector is empty are not kept.
            if (selector.isEmpty()) {
                continue;
            }
            EntityPresetBindingStore.EntityPresetBinding copy = new EntityPresetBindingStore.EntityPresetBinding();
            copy.mode = mode;
            copy.selector = selector;
            // Every copy takes the normalized preset id given here, whatever id the source row
            // held.
            copy.presetId = normalizedPresetId;
            out.add(copy);
        }
        return out;
    }

    private static boolean inBox(int x, int y, int bx, int by, int bw, int bh) {
        // Half-open bounds: a point at bx + bw or by + bh is outside, so adjacent boxes never both
        // match.
        return x >= bx && x < bx + bw && y >= by && y < by + bh;
    }

    /**
     * Screen-pixel bounds of the option panel and of the select box it belongs to, plus the option
     * count and the number of rows the panel shows.
     */
    private record DropdownGeometry(int panelX, int panelY, int panelW, int panelH, int selectX, int selectY, int selectW, int selectH, int optionCount, int visibleRows) {}
}
