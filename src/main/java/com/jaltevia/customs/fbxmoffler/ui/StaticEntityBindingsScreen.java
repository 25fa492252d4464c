/*
 * Provides a client screen for editing the static-entity bindings of one preset. Each row pairs a
 * selector mode (entity type, exact entity id or MTR vehicle id) with a selector string picked
 * from a dropdown. The constructor copies the stored bindings into a working list and snapshots
 * the three option catalogs; edits change only that list until Save sanitizes it, hands it to
 * StaticEntityPresetBindingStore and persists it. At most one dropdown is open at a time, tracked
 * by openRow and openField, and while it is open clicks, scrolls and keys go to it first. Every
 * handler recomputes the same fixed layout margins, so drawing and hit-testing must change
 * together.
 */
package com.jaltevia.customs.fbxmoffler.ui;

import com.jaltevia.customs.fbxmoffler.preset.staticentity.StaticEntityPresetBindingStore;
import com.jaltevia.customs.fbxmoffler.preset.staticentity.StaticEntityPresetBindingStore.SelectorMode;
import com.jaltevia.customs.fbxmoffler.preset.staticentity.StaticEntityPresetBindingStore.StaticEntityPresetBinding;
import com.jaltevia.customs.fbxmoffler.preset.staticentity.StaticEntityPresetManager;
import com.jaltevia.customs.fbxmoffler.render.mtr.MtrVehicleCatalog;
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

public final class StaticEntityBindingsScreen extends Screen {
    /**
     * Pixel height of one list row. Scroll limits and the click-to-row mapping both multiply or
     * divide by it.
     */
    private static final int ROW_H = 22;
    private static final int HEADER_H = 16;
    private static final int DROPDOWN_ROW_H = 18;
    /**
     * Caps the rows an open dropdown panel shows; longer option lists scroll through optionScroll
     * instead.
     */
    private static final int DROPDOWN_MAX_VISIBLE = 10;
    private static final int COL_MODE_W = 88;
    private static final int COL_SELECTOR_W = 360;

    private final Screen parent;
    private final String presetId;
    private final String presetLabel;
    /**
     * Rows being edited. Selectors here may still be unsanitized or empty until copyRows runs on
     * save.
     */
    private final List<StaticEntityPresetBinding> working = new ArrayList<>();
    private final List<String> typeOptions = new ArrayList<>();
    private final List<String> entityIdOptions = new ArrayList<>();
    private final List<String> mtrVehicleIdOptions = new ArrayList<>();

    private Button addBtn;
    private Button duplicateBtn;
    private Button removeBtn;
    private Button saveBtn;
    private Button cancelBtn;

    /**
     * Minus one means no selection, which disables Duplicate and Remove.
     */
    private int selectedRow = -1;
    /**
     * Pixel offset of the row list, clamped against the content height on every frame.
     */
    private int scroll = 0;
    /**
     * Together with openField this names the open dropdown; the handlers treat it as open only
     * when openField is not NONE and openRow is not negative.
     */
    private int openRow = -1;
    private SelectField openField = SelectField.NONE;
    /**
     * Offset in option indices, not pixels, into the open dropdown's option list.
     */
    private int optionScroll = 0;
    private String status = "";
    private int statusColor = 0xFFFFFFFF;

    public StaticEntityBindingsScreen(Screen parent, String presetId) {
        super(Component.literal("Set Static Entities"));
        this.parent = parent;
        // The label falls back to the bare id when the manager has no preset with that id.
        this.presetId = sanitizePresetId(presetId);
        this.presetLabel = StaticEntityPresetManager.getInstance()
                .getById(this.presetId)
                .map(p -> p.config.name + " (" + this.presetId + ")")
                .orElse(this.presetId);
        // copyRows builds new binding objects, so edits never touch the objects the store
        // returned, and rows with empty selectors are dropped before they are shown.
        this.working.addAll(copyRows(StaticEntityPresetBindingStore.getBindingsForPreset(this.presetId), this.presetId));
        // Option lists are read once here, so catalog changes made while the screen is open are
        // not seen.
        this.typeOptions.addAll(EntityTypeCatalog.listTypeKeys());
        this.entityIdOptions.addAll(EntityTypeCatalog.listEntityIds());
        this.mtrVehicleIdOptions.addAll(MtrVehicleCatalog.listVehicleIds());
    }

    @Override
    protected void init() {
        // Buttons sit 28 px above the bottom edge: Add, Duplicate and Remove left of centre, Save
        // and Cancel right of it.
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

        addRenderableWidget(addBtn);
        addRenderableWidget(duplicateBtn);
        addRenderableWidget(removeBtn);
        addRenderableWidget(saveBtn);
        addRenderableWidget(cancelBtn);

        // Each call to init moves the selection to the first row when any rows exist.
        if (!working.isEmpty()) selectedRow = 0;
        updateButtonStates();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        // These margins are repeated in mouseClicked, mouseScrolled and the dropdown handlers;
        // changing one here without the others breaks hit-testing.
        int left = 14;
        int right = this.width - 14;
        int top = 42;
        int listBottom = this.height - 56;
        int modeX = left + 6;
        int selectorX = modeX + COL_MODE_W + 8;

        ctx.centeredText(this.font, this.title, this.width / 2, 10, 0xFFFFFFFF);
        ctx.centeredText(this.font, Component.literal("Preset: " + presetLabel), this.width / 2, 22, 0xFFB5E2FF);
        ctx.centeredText(this.font, "Bind this preset to entity type or exact entity id.", this.width / 2, 32, 0xFFAAAAAA);

        ctx.fill(left, top, right, listBottom, 0xAA111111);
        ctx.outline(left, top, right - left, listBottom - top, 0xFF555555);
        ctx.text(this.font, "Mode", modeX + 4, top + 3, 0xFFCCCCCC);
        ctx.text(this.font, "Selector", selectorX + 4, top + 3, 0xFFCCCCCC);

        int rowsTop = top + HEADER_H;
        int rowsViewportH = listBottom - rowsTop;
        // Example: 20 rows fill 440 px; with a 300 px screen the viewport is 244 - 58 = 186 px, so
        // maxScroll is 254.
        int maxScroll = Math.max(0, working.size() * ROW_H - rowsViewportH);
        // Re-clamps after rows are removed or the window shrinks, which would otherwise leave
        // blank space below the last row.
        if (scroll > maxScroll) scroll = maxScroll;
        // Computed before the rows are drawn so rows under the open panel or its select box get no
        // hover highlight.
        boolean blockUnderlyingHover = isMouseOnOpenDropdownUi(mouseX, mouseY, left, right, top, listBottom);

        // Clips rows that are only partly inside the list box.
        ctx.enableScissor(left, rowsTop, right, listBottom);
        for (int i = 0; i < working.size(); i++) {
            int y = rowsTop + i * ROW_H - scroll;
            // Rows wholly above or below the viewport are skipped.
            if (y + ROW_H < rowsTop || y > listBottom) continue;
            StaticEntityPresetBinding row = working.get(i);
            boolean selected = i == selectedRow;
            boolean hovered = !blockUnderlyingHover && inBox(mouseX, mouseY, left, y, right - left, ROW_H);
            if (selected) ctx.fill(left, y, right, y + ROW_H, 0xFF005599);
            else if (hovered) ctx.fill(left, y, right, y + ROW_H, 0xFF2A2A2A);

            boolean modeOpen = openRow == i && openField == SelectField.MODE;
            boolean selectorOpen = openRow == i && openField == SelectField.SELECTOR;
            boolean modeHovered = !blockUnderlyingHover && inBox(mouseX, mouseY, modeX, y + 2, COL_MODE_W, DROPDOWN_ROW_H);
            boolean selectorHovered = !blockUnderlyingHover && inBox(mouseX, mouseY, selectorX, y + 2, COL_SELECTOR_W, DROPDOWN_ROW_H);

            drawSelectBox(ctx, modeX, y + 2, COL_MODE_W, DROPDOWN_ROW_H, displayMode(row.mode), modeOpen, modeHovered);
            // Reserves 14 px of the box for padding and the arrow glyph.
            drawSelectBox(ctx, selectorX, y + 2, COL_SELECTOR_W, DROPDOWN_ROW_H, trim(displaySelector(row), COL_SELECTOR_W - 14), selectorOpen, selectorHovered);
        }
        ctx.disableScissor();

        if (!status.isEmpty()) {
            ctx.centeredText(this.font, status, this.width / 2, this.height - 50, statusColor);
        }

        // Move the cursor off-screen for widgets while it is over the open dropdown
        int superMouseX = blockUnderlyingHover ? -10000 : mouseX;
        int superMouseY = blockUnderlyingHover ? -10000 : mouseY;
        super.extractRenderState(ctx, superMouseX, superMouseY, delta);
        // The panel is drawn after the widgets so it paints over the buttons.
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
        // While a dropdown is open every click goes to it and is consumed, so the buttons cannot
        // be pressed until it closes.
        if (openField != SelectField.NONE && openRow >= 0) {
            return handleDropdownClick((int) mouseX, (int) mouseY);
        }
        // Widgets get the click before the list does.
        if (super.mouseClicked(event, doubleClick)) return true;

        int left = 14;
        int right = this.width - 14;
        int top = 42;
        int listBottom = this.height - 56;
        int rowsTop = top + HEADER_H;
        if (mouseX < left || mouseX >= right || mouseY < rowsTop || mouseY >= listBottom) return false;

        // Example: mouseY 100, rowsTop 58 and scroll 30 give (100 - 58 + 30) / 22 = 3, the fourth
        // row.
        int idx = (int) ((mouseY - rowsTop + scroll) / ROW_H);
        if (idx < 0 || idx >= working.size()) return false;

        selectedRow = idx;
        int y = rowsTop + idx * ROW_H - scroll;
        int modeX = left + 6;
        int selectorX = modeX + COL_MODE_W + 8;
        if (inBox((int) mouseX, (int) mouseY, modeX, y + 2, COL_MODE_W, DROPDOWN_ROW_H)) {
            openRow = idx;
            openField = SelectField.MODE;
            optionScroll = 0;
        } else if (inBox((int) mouseX, (int) mouseY, selectorX, y + 2, COL_SELECTOR_W, DROPDOWN_ROW_H)) {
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
        // An open dropdown takes every scroll, even outside its panel, so the list never scrolls
        // under it.
        if (openField != SelectField.NONE && openRow >= 0) {
            return handleDropdownScroll((int) mouseX, (int) mouseY, verticalAmount);
        }
        int left = 14;
        int right = this.width - 14;
        int top = 42;
        int listBottom = this.height - 56;
        if (mouseX < left || mouseX >= right || mouseY < top || mouseY >= listBottom) {
            return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
        }
        int rowsViewportH = listBottom - (top + HEADER_H);
        int maxScroll = Math.max(0, working.size() * ROW_H - rowsViewportH);
        // One notch moves one row; example: scroll 44 and amount 1 give 22, and the result is kept
        // within 0 to maxScroll.
        scroll = Math.max(0, Math.min(maxScroll, (int) (scroll - verticalAmount * ROW_H)));
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int keyCode = event.key();
        int scanCode = event.scancode();
        int modifiers = event.modifiers();

        // Escape closes only the dropdown, not the screen; every other key is swallowed while it
        // is open.
        if (openField != SelectField.NONE && openRow >= 0) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                openRow = -1;
                openField = SelectField.NONE;
            }
            return true;
        }
        if (super.keyPressed(event)) return true;
        return false;
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
        int keyCode = event.key();
        int scanCode = event.scancode();
        int modifiers = event.modifiers();
        // Releases and typed characters are swallowed as well, so widgets get no stray input while
        // a dropdown is open.
        if (openField != SelectField.NONE && openRow >= 0) return true;
        return super.keyReleased(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        char chr = (char) event.codepoint();
        int modifiers = 0;
        if (openField != SelectField.NONE && openRow >= 0) return true;
        return super.charTyped(event);
    }

    @Override
    public void onClose() {
        // Returns without saving, so working edits are discarded.
        if (minecraft != null) minecraft.gui.setScreen(parent);
    }

    private void addRow() {
        StaticEntityPresetBinding row = new StaticEntityPresetBinding();
        row.mode = SelectorMode.TYPE;
        // New rows start in TYPE mode with the first type key, or "living" when the type catalog
        // is empty.
        row.selector = typeOptions.isEmpty() ? "living" : typeOptions.get(0);
        row.presetId = presetId;
        working.add(row);
        // The new row is selected, but the list is not scrolled to show it.
        selectedRow = working.size() - 1;
        openRow = -1;
        openField = SelectField.NONE;
        optionScroll = 0;
        updateButtonStates();
    }

    private void removeSelected() {
        if (selectedRow < 0 || selectedRow >= working.size()) return;
        working.remove(selectedRow);
        // Selection keeps its index or moves to the new last row, and becomes -1 when the list
        // empties.
        selectedRow = Math.min(selectedRow, working.size() - 1);
        openRow = -1;
        openField = SelectField.NONE;
        optionScroll = 0;
        updateButtonStates();
    }

    private void duplicateSelected() {
        if (selectedRow < 0 || selectedRow >= working.size()) return;
        StaticEntityPresetBinding src = working.get(selectedRow);
        StaticEntityPresetBinding row = new StaticEntityPresetBinding();
        row.mode = src.mode == null ? SelectorMode.TYPE : src.mode;
        // The copy gets a sanitized selector; an empty one stays in the list until save drops it.
        row.selector = sanitizeSelector(src.selector, row.mode);
        row.presetId = presetId;
        // Inserts directly below the source row.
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
        // Sanitizes again because rows may hold raw or empty selectors; copyRows drops empty ones.
        List<StaticEntityPresetBinding> sanitized = copyRows(working, presetId);
        StaticEntityPresetBindingStore.replaceBindingsForPreset(presetId, sanitized);
        // The store's bindings for the preset are replaced before the store is written.
        StaticEntityPresetBindingStore.save();
        if (minecraft != null) minecraft.gui.setScreen(parent);
    }

    private void updateButtonStates() {
        boolean hasSelection = selectedRow >= 0 && selectedRow < working.size();
        // The buttons are null until init creates them.
        if (removeBtn != null) removeBtn.active = hasSelection;
        if (duplicateBtn != null) duplicateBtn.active = hasSelection;
    }

    private void renderDropdown(GuiGraphicsExtractor ctx, int mouseX, int mouseY, int left, int right, int top, int listBottom) {
        DropdownGeometry g = dropdownGeometry(left, right, top, listBottom);
        // Geometry is null when no dropdown is open or openRow is stale.
        if (g == null || g.optionCount <= 0) return;
        List<String> options = optionsForOpenField();
        if (options.isEmpty()) return;

        ctx.fill(g.panelX, g.panelY, g.panelX + g.panelW, g.panelY + g.panelH, 0xFF0F0F0F);
        ctx.outline(g.panelX, g.panelY, g.panelW, g.panelH, 0xFFCCCCCC);
        // The clip is inset by one pixel so the options never cover the outline.
        ctx.enableScissor(g.panelX + 1, g.panelY + 1, g.panelX + g.panelW - 1, g.panelY + g.panelH - 1);
        String selected = selectedOptionForOpenField();
        for (int i = 0; i < g.visibleRows; i++) {
            // Panel row i shows option i + optionScroll.
            int optionIndex = i + optionScroll;
            if (optionIndex < 0 || optionIndex >= options.size()) continue;
            String value = options.get(optionIndex);
            int oy = g.panelY + 1 + i * DROPDOWN_ROW_H;
            boolean hovered = inBox(mouseX, mouseY, g.panelX + 1, oy, g.panelW - 2, DROPDOWN_ROW_H);
            boolean active = value.equals(selected);
            // A transparent background is skipped, so only the active or hovered option gets
            // filled.
            int bg = active ? 0xFF005599 : hovered ? 0xFF454545 : 0x00000000;
            if (bg != 0) ctx.fill(g.panelX + 1, oy, g.panelX + g.panelW - 1, oy + DROPDOWN_ROW_H, bg);
            // The label shown may differ from value, but value is what applyOption receives.
            ctx.text(this.font, trim(displayOption(value), g.panelW - 10), g.panelX + 4, oy + 5, active ? 0xFFFFFFFF : 0xFFE6F3FF);
        }
        ctx.disableScissor();
    }

    private boolean handleDropdownClick(int mouseX, int mouseY) {
        int left = 14;
        int right = this.width - 14;
        int top = 42;
        int listBottom = this.height - 56;
        DropdownGeometry g = dropdownGeometry(left, right, top, listBottom);
        // Stale or empty dropdown state is closed and the click consumed.
        if (g == null || g.optionCount <= 0) {
            openRow = -1;
            openField = SelectField.NONE;
            return true;
        }
        List<String> options = optionsForOpenField();
        // A click outside the panel, including on the select box itself, just closes it.
        if (!inBox(mouseX, mouseY, g.panelX, g.panelY, g.panelW, g.panelH)) {
            openRow = -1;
            openField = SelectField.NONE;
            return true;
        }
        // Minus one skips the top border. Example: panelY 100 and mouseY 140 give localY 39 and
        // index 39 / 18 = 2.
        int localY = mouseY - g.panelY - 1;
        int idx = localY / DROPDOWN_ROW_H;
        if (idx >= 0 && idx < g.visibleRows) {
            int optionIndex = idx + optionScroll;
            if (optionIndex >= 0 && optionIndex < options.size()) {
                applyOption(options.get(optionIndex));
            }
        }
        // Any click inside the panel closes it, even one on the border or below the last option.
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
        // Returns true even when every option fits, so the scroll still goes no further.
        if (g == null || g.optionCount <= g.visibleRows) return true;
        if (!inBox(mouseX, mouseY, g.panelX, g.panelY, g.panelW, g.panelH)) return true;
        int max = Math.max(0, g.optionCount - g.visibleRows);
        // One notch moves one option, unlike the list, which moves by ROW_H pixels.
        optionScroll = Math.max(0, Math.min(max, (int) (optionScroll - verticalAmount)));
        return true;
    }

    private DropdownGeometry dropdownGeometry(int left, int right, int top, int listBottom) {
        if (openField == SelectField.NONE || openRow < 0 || openRow >= working.size()) return null;
        int rowsTop = top + HEADER_H;
        int y = rowsTop + openRow * ROW_H - scroll;
        int modeX = left + 6;
        int selectorX = modeX + COL_MODE_W + 8;
        // The panel takes the x and width of the field that opened it.
        int selectX = openField == SelectField.MODE ? modeX : selectorX;
        int selectW = openField == SelectField.MODE ? COL_MODE_W : COL_SELECTOR_W;
        int selectY = y + 2;
        int selectH = DROPDOWN_ROW_H;
        List<String> options = optionsForOpenField();
        int optionCount = options.size();
        // Between 1 and 10 rows; example: three mode options give three rows and a panel height of
        // 3 * 18 + 2 = 56.
        int visibleRows = Math.max(1, Math.min(DROPDOWN_MAX_VISIBLE, Math.max(1, optionCount)));
        int panelH = (visibleRows * DROPDOWN_ROW_H) + 2;
        // Opens below the row, flips above it when it would pass listBottom - 2, and is then
        // clamped to rowsTop, so it may cover the row.
        int panelY = y + ROW_H;
        if (panelY + panelH > listBottom - 2) panelY = y - panelH;
        if (panelY < rowsTop) panelY = rowsTop;

        int max = Math.max(0, optionCount - visibleRows);
        // Side effect: clamps optionScroll, and every dropdown consumer calls this before reading
        // it.
        if (optionScroll > max) optionScroll = max;
        return new DropdownGeometry(selectX, panelY, selectW, panelH, selectX, selectY, selectW, selectH, optionCount, visibleRows);
    }

    private boolean isMouseOnOpenDropdownUi(int mouseX, int mouseY, int left, int right, int top, int listBottom) {
        DropdownGeometry g = dropdownGeometry(left, right, top, listBottom);
        if (g == null) return false;
        // The select box counts too, so hovering it does not highlight the row underneath.
        return inBox(mouseX, mouseY, g.panelX, g.panelY, g.panelW, g.panelH)
                || inBox(mouseX, mouseY, g.selectX, g.selectY, g.selectW, g.selectH);
    }

    private void applyOption(String rawOption) {
        if (openRow < 0 || openRow >= working.size()) return;
        StaticEntityPresetBinding row = working.get(openRow);
        if (openField == SelectField.MODE) {
            // Maps the labels back to modes; any other string falls back to TYPE.
            SelectorMode mode = "ID".equalsIgnoreCase(rawOption) ? SelectorMode.ID
                    : ("MTR".equalsIgnoreCase(rawOption) ? SelectorMode.MTR_VEHICLE : SelectorMode.TYPE);
            row.mode = mode;
            List<String> options = optionsForRowSelector(row);
            String sanitized = sanitizeSelector(row.selector, mode);
            // Keeps the old selector only if the new mode's list contains it, otherwise takes the
            // first option or empty.
            if (sanitized.isEmpty() || !options.contains(sanitized)) {
                row.selector = options.isEmpty() ? "" : options.get(0);
            } else {
                row.selector = sanitized;
            }
        } else if (openField == SelectField.SELECTOR) {
            // The selector is sanitized for the row's current mode.
            row.selector = sanitizeSelector(rawOption, row.mode);
        }
        row.presetId = presetId;
        setStatus("Binding updated.", 0xFF55FF55);
    }

    private List<String> optionsForOpenField() {
        // These labels must match the strings in applyOption and selectedOptionForOpenField, or
        // choices and highlights stop matching.
        if (openField == SelectField.MODE) return List.of("TYPE", "ID", "MTR");
        if (openField == SelectField.SELECTOR && openRow >= 0 && openRow < working.size()) {
            return optionsForRowSelector(working.get(openRow));
        }
        return List.of();
    }

    private List<String> optionsForRowSelector(StaticEntityPresetBinding row) {
        // Returns the screen's own lists, not copies, so callers must not modify them.
        if (row == null) return typeOptions;
        if (row.mode == SelectorMode.ID) return entityIdOptions;
        if (row.mode == SelectorMode.MTR_VEHICLE) return mtrVehicleIdOptions;
        return typeOptions;
    }

    private String selectedOptionForOpenField() {
        if (openRow < 0 || openRow >= working.size()) return "";
        StaticEntityPresetBinding row = working.get(openRow);
        if (openField == SelectField.MODE) {
            return row.mode == SelectorMode.ID ? "ID" : (row.mode == SelectorMode.MTR_VEHICLE ? "MTR" : "TYPE");
        }
        if (openField == SelectField.SELECTOR) {
            // Sanitized so it compares with the lowercase catalog options and the current value is
            // highlighted.
            return sanitizeSelector(row.selector, row.mode);
        }
        return "";
    }

    private String displayOption(String option) {
        if (openField == SelectField.SELECTOR && openRow >= 0 && openRow < working.size()) {
            StaticEntityPresetBinding row = working.get(openRow);
            // Only type options get a display name; id and vehicle options show raw.
            if (row.mode == SelectorMode.TYPE) return EntityTypeCatalog.displayType(option);
        }
        return option;
    }

    private String displayMode(SelectorMode mode) {
        if (mode == SelectorMode.ID) return "ID";
        if (mode == SelectorMode.MTR_VEHICLE) return "MTR";
        // A null mode also displays as "Type", matching the TYPE fallback used elsewhere.
        return "Type";
    }

    private String displaySelector(StaticEntityPresetBinding row) {
        if (row == null) return "";
        String selector = sanitizeSelector(row.selector, row.mode);
        // Rows with empty selectors show "(none)"; save will drop them.
        if (selector.isEmpty()) return "(none)";
        if (row.mode == SelectorMode.TYPE) return EntityTypeCatalog.displayType(selector);
        return selector;
    }

    private void drawSelectBox(GuiGraphicsExtractor ctx, int x, int y, int w, int h, String text, boolean open, boolean hovered) {
        ctx.fill(x, y, x + w, y + h, 0xFF1A1A1A);
        // Border is brightest when open and lighter when hovered.
        int border = open ? 0xFFEDEDED : (hovered ? 0xFF9A9A9A : 0xFF777777);
        ctx.outline(x, y, w, h, border);
        ctx.text(this.font, text, x + 4, y + 5, 0xFFE6F3FF);
        ctx.text(this.font, open ? "^" : "v", x + w - 8, y + 5, 0xFFAAAAAA);
    }

    private void setStatus(String message, int color) {
        this.status = message == null ? "" : message;
        this.statusColor = color;
    }

    private String trim(String text, int widthPx) {
        if (text == null) return "";
        // Text that fits is returned unchanged; otherwise it is cut so that text plus "..." fits
        // widthPx.
        if (this.font.width(text) <= widthPx) return text;
        return this.font.plainSubstrByWidth(text, Math.max(0, widthPx - this.font.width("..."))) + "...";
    }

    private static String sanitizePresetId(String value) {
        if (value == null) return "";
        return value.trim();
    }

    private static String sanitizeSelector(String value, SelectorMode mode) {
        if (value == null) return "";
        // Every mode is trimmed and lowercased with Locale.ROOT; only TYPE also turns spaces into
        // underscores, so " Living Entity " becomes "living_entity".
        String trimmed = value.trim().toLowerCase(Locale.ROOT);
        if (trimmed.isEmpty()) return "";
        if (mode == SelectorMode.ID) return trimmed;
        if (mode == SelectorMode.MTR_VEHICLE) return trimmed;
        return trimmed.replace(' ', '_');
    }

    private static List<StaticEntityPresetBinding> copyRows(List<StaticEntityPresetBinding> src, String presetId) {
        List<StaticEntityPresetBinding> out = new ArrayList<>();
        // Returns a new empty list rather than null, so callers can use it directly.
        if (src == null || src.isEmpty()) return out;
        String normalizedPresetId = sanitizePresetId(presetId);
        for (StaticEntityPresetBinding row : src) {
            if (row == null) continue;
            // A null mode is stored as TYPE, matching how it is displayed.
            SelectorMode mode = row.mode == null ? SelectorMode.TYPE : row.mode;
            String selector = sanitizeSelector(row.selector, mode);
            if (selector.isEmpty()) continue;
            StaticEntityPresetBinding copy = new StaticEntityPresetBinding();
            copy.mode = mode;
            copy.selector = selector;
            copy.presetId = normalizedPresetId;
            out.add(copy);
        }
        return out;
    }

    private static boolean inBox(int x, int y, int bx, int by, int bw, int bh) {
        // Half-open bounds: the right and bottom edges are outside, so adjacent boxes never both
        // match.
        return x >= bx && x < bx + bw && y >= by && y < by + bh;
    }

    /**
     * Which control of openRow has its dropdown open.
     */
    private enum SelectField {
        NONE,
        MODE,
        SELECTOR
    }

    /**
     * Panel rectangle, select box rectangle and option counts, built by dropdownGeometry for
     * drawing, clicks, scrolling and hover blocking alike.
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
            int visibleRows
    ) {
    }
}
