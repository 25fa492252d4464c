/*
 * Edits the bindings between one item preset and item ids, where each row picks an item id plus
 * optional player-preset and entity-preset scopes through custom dropdowns drawn over the row
 * list. The constructor copies the stored bindings for the preset into a working list and builds
 * the three option lists. Every edit changes only that list until Save, which writes normalized
 * copies back to the binding store and persists them. The open-dropdown state (openRow, openField,
 * optionScroll) is shared by rendering, mouse, scroll and key handling: while a dropdown is open,
 * it takes every click, scroll and key first. Each handler recomputes the layout from the same
 * constants, so drawing and hit-testing stay aligned only while those numbers match in every
 * place.
 */
package com.jaltevia.customs.fbxmoffler.ui;

import com.jaltevia.customs.fbxmoffler.preset.ModelPreset;
import com.jaltevia.customs.fbxmoffler.preset.PresetManager;
import com.jaltevia.customs.fbxmoffler.preset.entity.EntityPresetManager;
import com.jaltevia.customs.fbxmoffler.preset.item.ItemPresetBindingStore;
import com.jaltevia.customs.fbxmoffler.preset.item.ItemPresetManager;
import com.jaltevia.customs.fbxmoffler.util.HandItemTypeCatalog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * Lets the user add, duplicate, remove and re-scope bindings, then either save them or leave the
 * stored bindings unchanged.
 */
public final class ItemPresetBindingsScreen extends Screen {
    /**
     * Each row is 22px tall, and its select boxes sit 2px below the row top with a height of 18px.
     */
    private static final int ROW_H = 22;
    private static final int HEADER_H = 16;
    /**
     * Dropdown options are 18px tall, and no more than 10 are visible at once, with the rest
     * reached by scrolling.
     */
    private static final int DROPDOWN_ROW_H = 18;
    private static final int DROPDOWN_MAX_VISIBLE = 10;

    /**
     * With the list's left edge at 14, the columns start at x=20 (item), 20+332+8=360 (player) and
     * 360+180+8=548 (entity), so the entity column ends at x=728.
     */
    private static final int COL_ITEM_W = 332;
    private static final int COL_PLAYER_W = 180;
    private static final int COL_ENTITY_W = 180;

    /**
     * Names the column whose dropdown is open, and NONE means no dropdown is open.
     */
    private enum SelectField {
        NONE,
        ITEM_ID,
        PLAYER_SCOPE,
        ENTITY_SCOPE
    }

    /**
     * Holds the panel rectangle, the select box it belongs to, and the option and visible-row
     * counts. It is built fresh by dropdownGeometry on every call.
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

    private final Screen parent;
    private final String presetId;
    private final String presetLabel;

    /**
     * Edited copy of the stored bindings; nothing reaches the store until saveAndClose.
     */
    private final List<ItemPresetBindingStore.ItemPresetBinding> working = new ArrayList<>();
    private final List<String> itemIdOptions = new ArrayList<>();
    /**
     * The player and entity lists start with an empty string, which means "any preset" and is
     * shown as "(Any ... Preset)".
     */
    private final List<String> playerPresetOptions = new ArrayList<>();
    private final List<String> entityPresetOptions = new ArrayList<>();
    /**
     * Maps a preset id to its "name (id)" label for display; ids missing here are shown as raw
     * text.
     */
    private final Map<String, String> playerPresetLabels = new LinkedHashMap<>();
    private final Map<String, String> entityPresetLabels = new LinkedHashMap<>();

    private Button addBtn;
    private Button duplicateBtn;
    private Button removeBtn;
    private Button saveBtn;
    private Button cancelBtn;

    /**
     * -1 means no row is selected; it is kept within working's bounds so Remove and Duplicate act
     * on a real row.
     */
    private int selectedRow = -1;
    private int scroll = 0;
    /**
     * A dropdown counts as open only when openField is not NONE and openRow is 0 or more; both are
     * reset together on every close.
     */
    private int openRow = -1;
    private SelectField openField = SelectField.NONE;
    /**
     * Index of the first visible option in the open dropdown; it resets to 0 whenever a dropdown
     * opens.
     */
    private int optionScroll = 0;

    private String status = "";
    private int statusColor = 0xFFFFFFFF;

    public ItemPresetBindingsScreen(Screen parent, String presetId) {
        super(Component.literal("Set Items"));
        this.parent = parent;
        // Only trims the id, so a null id becomes an empty string.
        this.presetId = sanitizePresetId(presetId);
        // If no item preset has this id, the header shows the bare id instead of "name (id)".
        this.presetLabel = ItemPresetManager.getInstance().getById(this.presetId)
                .map(preset -> preset.config.name + " (" + this.presetId + ")")
                .orElse(this.presetId);

        // copyRows drops null rows and rows with blank item ids, and normalizes the rest, so the
        // working list starts clean.
        this.working.addAll(copyRows(ItemPresetBindingStore.getBindingsForPreset(this.presetId), this.presetId));

        this.itemIdOptions.addAll(HandItemTypeCatalog.listItemIds());

        // The empty "any" option is inserted before the real presets so it always appears first in
        // the scope dropdowns.
        this.playerPresetOptions.add("");
        this.entityPresetOptions.add("");
        for (ModelPreset p : PresetManager.getInstance().getAllPresets()) {
            this.playerPresetOptions.add(p.id);
            this.playerPresetLabels.put(p.id, p.config.name + " (" + p.id + ")");
        }
        for (ModelPreset p : EntityPresetManager.getInstance().getAllPresets()) {
            this.entityPresetOptions.add(p.id);
            this.entityPresetLabels.put(p.id, p.config.name + " (" + p.id + ")");
        }

        // Adds ids used by existing rows that the catalogs lack, so a row's current value still
        // appears in its dropdown. Blank ids are skipped because the "any" entry already covers
        // them.
        for (ItemPresetBindingStore.ItemPresetBinding row : working) {
            ensureOptionContains(itemIdOptions, sanitizeItemId(row.itemId));
            ensureOptionContains(playerPresetOptions, sanitizePresetId(row.playerPresetId));
            ensureOptionContains(entityPresetOptions, sanitizePresetId(row.entityPresetId));
        }
    }

    @Override
    protected void init() {
        int cx = this.width / 2;
        // The action buttons sit in one row 28px above the bottom edge, below the status line at
        // height-50 and the list that ends at height-56.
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

        this.addRenderableWidget(this.addBtn);
        this.addRenderableWidget(this.duplicateBtn);
        this.addRenderableWidget(this.removeBtn);
        this.addRenderableWidget(this.saveBtn);
        this.addRenderableWidget(this.cancelBtn);

        // Selects the first row whenever init runs and rows exist, so Remove and Duplicate are
        // usable at once.
        if (!working.isEmpty()) selectedRow = 0;
        updateButtonStates();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        // These layout numbers are repeated in mouseClicked, mouseScrolled, handleDropdownClick
        // and handleDropdownScroll, and must match those copies for clicks to land on what is
        // drawn.
        int left = 14;
        int right = this.width - 14;
        int top = 42;
        int listBottom = this.height - 56;

        int itemX = left + 6;
        int playerX = itemX + COL_ITEM_W + 8;
        int entityX = playerX + COL_PLAYER_W + 8;

        ctx.centeredText(this.font, this.title, this.width / 2, 10, 0xFFFFFFFF);
        ctx.centeredText(this.font, Component.literal("Preset: " + this.presetLabel), this.width / 2, 22, 0xFFB5E2FF);
        ctx.centeredText(this.font, "Bind this item preset to item ids with optional player/entity scope.", this.width / 2, 32, 0xFFAAAAAA);

        ctx.fill(left, top, right, listBottom, 0xAA111111);
        ctx.outline(left, top, right - left, listBottom - top, 0xFF555555);

        ctx.text(this.font, "Item Id", itemX + 4, top + 3, 0xFFCCCCCC);
        ctx.text(this.font, "Player Preset Scope", playerX + 4, top + 3, 0xFFCCCCCC);
        ctx.text(this.font, "Entity Preset Scope", entityX + 4, top + 3, 0xFFCCCCCC);

        int rowsTop = top + HEADER_H;
        int rowsViewportH = listBottom - rowsTop;
        // Clamps the scroll after rows are removed or the window shrinks. For example, 10 rows use
        // 220px; with height 300 the viewport is 244-58=186px, so maxScroll is 34.
        int maxScroll = Math.max(0, working.size() * ROW_H - rowsViewportH);
        if (scroll > maxScroll) scroll = maxScroll;

        // When the mouse is over the open dropdown or its select box, rows beneath it must not
        // show a hover highlight.
        boolean blockUnderlyingHover = isMouseOnOpenDropdownUi(mouseX, mouseY, left, right, top, listBottom);
        // Clips rows scrolled partly past the header or the list bottom.
        ctx.enableScissor(left, rowsTop, right, listBottom);
        for (int i = 0; i < working.size(); i++) {
            int y = rowsTop + i * ROW_H - scroll;
            // Skips rows that are wholly outside the viewport, so long lists draw only the visible
            // part.
            if (y + ROW_H < rowsTop || y > listBottom) continue;

            ItemPresetBindingStore.ItemPresetBinding row = working.get(i);
            boolean selected = i == selectedRow;
            boolean hovered = !blockUnderlyingHover && inBox(mouseX, mouseY, left, y, right - left, ROW_H);

            // The selection colour takes precedence over the hover colour.
            if (selected) {
                ctx.fill(left, y, right, y + ROW_H, 0xFF005599);
            } else if (hovered) {
                ctx.fill(left, y, right, y + ROW_H, 0xFF2A2A2A);
            }

            boolean itemOpen = openRow == i && openField == SelectField.ITEM_ID;
            boolean playerOpen = openRow == i && openField == SelectField.PLAYER_SCOPE;
            boolean entityOpen = openRow == i && openField == SelectField.ENTITY_SCOPE;
            boolean itemHovered = !blockUnderlyingHover && inBox(mouseX, mouseY, itemX, y + 2, COL_ITEM_W, 18);
            boolean playerHovered = !blockUnderlyingHover && inBox(mouseX, mouseY, playerX, y + 2, COL_PLAYER_W, 18);
            boolean entityHovered = !blockUnderlyingHover && inBox(mouseX, mouseY, entityX, y + 2, COL_ENTITY_W, 18);

            // Each text is trimmed to 14px less than the box width, leaving room for the arrow
            // drawn at x+w-8.
            drawSelectBox(ctx, itemX, y + 2, COL_ITEM_W, 18,
                    trim(row.itemId, COL_ITEM_W - 14), itemOpen, itemHovered);
            drawSelectBox(ctx, playerX, y + 2, COL_PLAYER_W, 18,
                    trim(displayPlayerScope(row.playerPresetId), COL_PLAYER_W - 14), playerOpen, playerHovered);
            drawSelectBox(ctx, entityX, y + 2, COL_ENTITY_W, 18,
                    trim(displayEntityScope(row.entityPresetId), COL_ENTITY_W - 14), entityOpen, entityHovered);
        }
        ctx.disableScissor();

        if (!status.isEmpty()) {
            ctx.centeredText(this.font, status, this.width / 2, this.height - 50, statusColor);
        }

        // Suppress normal widget hover highlighting when the mouse is over the open dropdown.
        int superMouseX = blockUnderlyingHover ? -10000 : mouseX;
        int superMouseY = blockUnderlyingHover ? -10000 : mouseY;
        super.extractRenderState(ctx, superMouseX, superMouseY, delta);

        // Checks openRow against the list size, so a dropdown on a row that no longer exists is
        // not drawn.
        if (openField != SelectField.NONE && openRow >= 0 && openRow < working.size()) {
            // Draw the open dropdown after the widgets so it sits on top of them.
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

        // Any click while a dropdown is open goes to handleDropdownClick, which always closes it
        // and consumes the click. A click outside the panel therefore only closes the dropdown and
        // does not press a button under the mouse.
        if (openField != SelectField.NONE && openRow >= 0) {
            return handleDropdownClick((int) mouseX, (int) mouseY);
        }

        // Buttons get the click before the row list does.
        if (super.mouseClicked(event, doubleClick)) return true;

        int left = 14;
        int right = this.width - 14;
        int top = 42;
        int listBottom = this.height - 56;
        int rowsTop = top + HEADER_H;

        if (mouseX < left || mouseX >= right || mouseY < rowsTop || mouseY >= listBottom) return false;

        // Converts the click to a row index by adding the scroll offset. For example, mouseY 100
        // with rowsTop 58 and scroll 0 gives 42/22 = row 1.
        int idx = (int) ((mouseY - rowsTop + scroll) / ROW_H);
        if (idx < 0 || idx >= working.size()) return false;

        // Clicking anywhere on a row selects it; the checks below decide whether one of its
        // dropdowns opens as well.
        selectedRow = idx;
        int y = rowsTop + idx * ROW_H - scroll;
        int itemX = left + 6;
        int playerX = itemX + COL_ITEM_W + 8;
        int entityX = playerX + COL_PLAYER_W + 8;

        // Opening a select box resets optionScroll, so every dropdown opens at its first option. A
        // click on the row outside the boxes closes any dropdown.
        if (inBox((int) mouseX, (int) mouseY, itemX, y + 2, COL_ITEM_W, 18)) {
            openRow = idx;
            openField = SelectField.ITEM_ID;
            optionScroll = 0;
        } else if (inBox((int) mouseX, (int) mouseY, playerX, y + 2, COL_PLAYER_W, 18)) {
            openRow = idx;
            openField = SelectField.PLAYER_SCOPE;
            optionScroll = 0;
        } else if (inBox((int) mouseX, (int) mouseY, entityX, y + 2, COL_ENTITY_W, 18)) {
            openRow = idx;
            openField = SelectField.ENTITY_SCOPE;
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
        // While a dropdown is open, the wheel scrolls only its options, even when the mouse is
        // elsewhere.
        if (openField != SelectField.NONE && openRow >= 0) {
            return handleDropdownScroll((int) mouseX, (int) mouseY, verticalAmount);
        }

        int left = 14;
        int right = this.width - 14;
        int top = 42;
        int listBottom = this.height - 56;
        // Scrolling outside the list area is passed to the base screen.
        if (mouseX < left || mouseX >= right || mouseY < top || mouseY >= listBottom) {
            return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
        }

        int rowsViewportH = listBottom - (top + HEADER_H);
        int maxScroll = Math.max(0, working.size() * ROW_H - rowsViewportH);
        // One notch moves one row height, and a positive amount scrolls up. For example, scroll 34
        // with amount 1 gives 34-22=12; the result is clamped to 0..maxScroll.
        scroll = Math.max(0, Math.min(maxScroll, (int) (scroll - (verticalAmount * ROW_H))));
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int keyCode = event.key();
        int scanCode = event.scancode();
        int modifiers = event.modifiers();
        // While a dropdown is open, every key is consumed so nothing reaches the base screen.
        // Escape closes the dropdown instead of the screen.
        if (openField != SelectField.NONE && openRow >= 0) {
            // 256 = Escape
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
        // Typed characters are swallowed while a dropdown is open, matching keyPressed.
        if (openField != SelectField.NONE && openRow >= 0) {
            return true;
        }
        return super.charTyped(event);
    }

    @Override
    public void onClose() {
        // Returns to the parent without saving, so the working edits are discarded.
        if (this.minecraft != null) {
            this.minecraft.gui.setScreen(this.parent);
        }
    }

    private void addRow() {
        // The item option list is empty only when the catalog returned no ids and no existing row
        // supplied one.
        if (itemIdOptions.isEmpty()) {
            setStatus("No item ids are available.", 0xFFFF5555);
            return;
        }
        // A new row uses the first item option, is tied to this preset, has both scopes set to
        // "any", and becomes the selected row.
        ItemPresetBindingStore.ItemPresetBinding row = new ItemPresetBindingStore.ItemPresetBinding();
        row.itemId = itemIdOptions.get(0);
        row.itemPresetId = this.presetId;
        row.playerPresetId = "";
        row.entityPresetId = "";
        working.add(row);
        selectedRow = working.size() - 1;
        openRow = -1;
        openField = SelectField.NONE;
        optionScroll = 0;
        updateButtonStates();
    }

    private void removeSelected() {
        if (selectedRow < 0 || selectedRow >= working.size()) return;
        working.remove(selectedRow);
        // Keeps the selection on the same index, or moves it to the new last row. For example,
        // removing index 2 of 3 selects index 1, and removing the only row leaves -1.
        selectedRow = Math.min(selectedRow, working.size() - 1);
        openRow = -1;
        openField = SelectField.NONE;
        optionScroll = 0;
        updateButtonStates();
    }

    private void duplicateSelected() {
        if (selectedRow < 0 || selectedRow >= working.size()) return;
        // The copy is normalized the same way as loaded rows, and is always tied to this screen's
        // preset.
        ItemPresetBindingStore.ItemPresetBinding src = working.get(selectedRow);
        ItemPresetBindingStore.ItemPresetBinding row = new ItemPresetBindingStore.ItemPresetBinding();
        row.itemId = sanitizeItemId(src.itemId);
        row.itemPresetId = this.presetId;
        row.playerPresetId = sanitizePresetId(src.playerPresetId);
        row.entityPresetId = sanitizePresetId(src.entityPresetId);
        // Inserts the copy directly below its source and selects it.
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
        // Rows are normalized again before saving, so rows with blank item ids are dropped and
        // item ids are lowercased. The store's bindings for this preset are replaced first and
        // then persisted.
        List<ItemPresetBindingStore.ItemPresetBinding> sanitized = copyRows(working, this.presetId);
        ItemPresetBindingStore.replaceBindingsForPreset(this.presetId, sanitized);
        ItemPresetBindingStore.save();
        if (this.minecraft != null) this.minecraft.gui.setScreen(this.parent);
    }

    private void updateButtonStates() {
        boolean hasSelection = selectedRow >= 0 && selectedRow < working.size();
        // The buttons are null until init runs, so this can be called before then without failing.
        if (removeBtn != null) removeBtn.active = hasSelection;
        if (duplicateBtn != null) duplicateBtn.active = hasSelection;
    }

    private void renderDropdown(GuiGraphicsExtractor ctx, int mouseX, int mouseY, int left, int right, int top, int listBottom) {
        DropdownGeometry g = dropdownGeometry(left, right, top, listBottom);
        // No dropdown is drawn when nothing is open or the open row no longer exists.
        if (g == null || g.optionCount <= 0) return;

        List<String> options = optionsForOpenField();
        if (options.isEmpty()) return;

        ctx.fill(g.panelX, g.panelY, g.panelX + g.panelW, g.panelY + g.panelH, 0xFF0F0F0F);
        ctx.outline(g.panelX, g.panelY, g.panelW, g.panelH, 0xFFCCCCCC);

        // The scissor is one pixel inside the outline, so option highlights never cover the
        // border.
        ctx.enableScissor(g.panelX + 1, g.panelY + 1, g.panelX + g.panelW - 1, g.panelY + g.panelH - 1);
        String selected = selectedOptionForOpenField();
        // Draws only the visibleRows options starting at optionScroll.
        for (int i = 0; i < g.visibleRows; i++) {
            int optionIndex = i + optionScroll;
            if (optionIndex < 0 || optionIndex >= options.size()) continue;
            String value = options.get(optionIndex);
            int oy = g.panelY + 1 + i * DROPDOWN_ROW_H;
            boolean hovered = inBox(mouseX, mouseY, g.panelX + 1, oy, g.panelW - 2, DROPDOWN_ROW_H);
            boolean active = value.equals(selected);
            // The current value's highlight takes precedence over the hover highlight; other rows
            // get no fill.
            int bg = active ? 0xFF005599 : hovered ? 0xFF454545 : 0x00000000;
            if (bg != 0x00000000) {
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
        int top = 42;
        int listBottom = this.height - 56;
        DropdownGeometry g = dropdownGeometry(left, right, top, listBottom);
        if (g == null || g.optionCount <= 0) {
            openRow = -1;
            openField = SelectField.NONE;
            return true;
        }

        List<String> options = optionsForOpenField();
        if (inBox(mouseX, mouseY, g.panelX, g.panelY, g.panelW, g.panelH)) {
            // Subtracts the 1px top border before dividing. For example, a click at panelY+40
            // gives 39/18 = visible row 2, which is option optionScroll+2.
            int local = mouseY - g.panelY - 1;
            int idx = local / DROPDOWN_ROW_H;
            // A click on the bottom border can produce idx equal to visibleRows, and that case is
            // ignored.
            if (idx >= 0 && idx < g.visibleRows) {
                int optionIndex = idx + optionScroll;
                if (optionIndex >= 0 && optionIndex < options.size()) {
                    applyOption(options.get(optionIndex));
                }
            }
            // A click inside the panel closes the dropdown whether or not it picked an option.
            openRow = -1;
            openField = SelectField.NONE;
            return true;
        }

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
        // Scrolling does nothing when every option already fits, or when the mouse is outside the
        // panel, but the event is still consumed.
        if (g == null || g.optionCount <= g.visibleRows) return true;
        if (!inBox(mouseX, mouseY, g.panelX, g.panelY, g.panelW, g.panelH)) return true;

        int max = Math.max(0, g.optionCount - g.visibleRows);
        // Unlike the row list, each notch moves one option rather than a pixel amount. The result
        // is clamped to 0..optionCount-visibleRows.
        optionScroll = Math.max(0, Math.min(max, (int) (optionScroll - verticalAmount)));
        return true;
    }

    private DropdownGeometry dropdownGeometry(int left, int right, int top, int listBottom) {
        // Returns null when no dropdown is open, and callers treat null as "nothing to draw or
        // hit".
        if (openField == SelectField.NONE || openRow < 0 || openRow >= working.size()) return null;

        int rowsTop = top + HEADER_H;
        int y = rowsTop + openRow * ROW_H - scroll;
        int itemX = left + 6;
        int playerX = itemX + COL_ITEM_W + 8;
        int entityX = playerX + COL_PLAYER_W + 8;

        int selectX = switch (openField) {
            case ITEM_ID -> itemX;
            case PLAYER_SCOPE -> playerX;
            case ENTITY_SCOPE -> entityX;
            default -> itemX;
        };
        int selectW = switch (openField) {
            case ITEM_ID -> COL_ITEM_W;
            case PLAYER_SCOPE -> COL_PLAYER_W;
            case ENTITY_SCOPE -> COL_ENTITY_W;
            default -> COL_ITEM_W;
        };
        int selectY = y + 2;
        int selectH = 18;

        List<String> options = optionsForOpenField();
        int optionCount = options.size();
        // Shows between 1 and 10 rows. For example, 25 options give 10 rows and a panel height of
        // 10*18+2=182, while 3 options give 3 rows and a height of 56.
        int visibleRows = Math.max(1, Math.min(DROPDOWN_MAX_VISIBLE, Math.max(1, optionCount)));
        int panelH = visibleRows * DROPDOWN_ROW_H + 2;
        // The panel opens just below the row, and moves above the row when it would pass the list
        // bottom.
        int panelY = y + ROW_H;
        if (panelY + panelH > listBottom - 2) {
            panelY = y - panelH;
        }
        // When neither below nor above fits, the panel is pinned to the top of the rows and may
        // cover the open row.
        if (panelY < rowsTop) panelY = rowsTop;

        int max = Math.max(0, optionCount - visibleRows);
        // Keeps optionScroll valid if the option count drops below the previous scroll position.
        if (optionScroll > max) optionScroll = max;

        // The panel shares the select box's x position and width, so it lines up with its column.
        return new DropdownGeometry(selectX, panelY, selectW, panelH, selectX, selectY, selectW, selectH, optionCount, visibleRows);
    }

    private boolean isMouseOnOpenDropdownUi(int mouseX, int mouseY, int left, int right, int top, int listBottom) {
        DropdownGeometry g = dropdownGeometry(left, right, top, listBottom);
        if (g == null) return false;
        // Includes the select box as well as the panel, so the box stays un-hovered in the rows
        // beneath it.
        return inBox(mouseX, mouseY, g.panelX, g.panelY, g.panelW, g.panelH)
                || inBox(mouseX, mouseY, g.selectX, g.selectY, g.selectW, g.selectH);
    }

    private void applyOption(String rawOption) {
        if (openRow < 0 || openRow >= working.size()) return;
        ItemPresetBindingStore.ItemPresetBinding row = working.get(openRow);
        switch (openField) {
            // The chosen value is normalized like loaded rows: item ids are trimmed and
            // lowercased, and preset ids are trimmed.
            case ITEM_ID -> row.itemId = sanitizeItemId(rawOption);
            case PLAYER_SCOPE -> row.playerPresetId = sanitizePresetId(rawOption);
            case ENTITY_SCOPE -> row.entityPresetId = sanitizePresetId(rawOption);
            default -> {
            }
        }
        // Re-tying the row to this preset keeps every edited row attached to the screen's preset.
        row.itemPresetId = this.presetId;
        setStatus("Binding updated.", 0xFF55FF55);
    }

    private List<String> optionsForOpenField() {
        return switch (openField) {
            // Returns the screen's own lists, so the options offered always match those drawn and
            // hit-tested.
            case ITEM_ID -> itemIdOptions;
            case PLAYER_SCOPE -> playerPresetOptions;
            case ENTITY_SCOPE -> entityPresetOptions;
            default -> List.of();
        };
    }

    private String selectedOptionForOpenField() {
        if (openRow < 0 || openRow >= working.size()) return "";
        ItemPresetBindingStore.ItemPresetBinding row = working.get(openRow);
        return switch (openField) {
            // Values are normalized before being compared with the options, so differences in case
            // or spaces still highlight the right entry.
            case ITEM_ID -> sanitizeItemId(row.itemId);
            case PLAYER_SCOPE -> sanitizePresetId(row.playerPresetId);
            case ENTITY_SCOPE -> sanitizePresetId(row.entityPresetId);
            default -> "";
        };
    }

    /**
     * Item ids are shown as they are; scope ids are shown by label.
     */
    private String displayOption(String option) {
        return switch (openField) {
            case PLAYER_SCOPE -> displayPlayerScope(option);
            case ENTITY_SCOPE -> displayEntityScope(option);
            default -> option;
        };
    }

    private String displayPlayerScope(String presetScopeId) {
        String id = sanitizePresetId(presetScopeId);
        // An empty scope means "any"; ids without a known label (for example ones added from
        // existing rows) are shown raw.
        if (id.isEmpty()) return "(Any Player Preset)";
        return playerPresetLabels.getOrDefault(id, id);
    }

    private String displayEntityScope(String presetScopeId) {
        String id = sanitizePresetId(presetScopeId);
        if (id.isEmpty()) return "(Any Entity Preset)";
        return entityPresetLabels.getOrDefault(id, id);
    }

    private void drawSelectBox(GuiGraphicsExtractor ctx, int x, int y, int w, int h, String text, boolean open, boolean hovered) {
        ctx.fill(x, y, x + w, y + h, 0xFF1A1A1A);
        // The border is brightest when the box is open, medium when hovered, and dim otherwise.
        int border = open ? 0xFFEDEDED : hovered ? 0xFF9A9A9A : 0xFF777777;
        ctx.outline(x, y, w, h, border);
        ctx.text(this.font, text, x + 4, y + 5, 0xFFE6F3FF);
        ctx.text(this.font, open ? "^" : "v", x + w - 8, y + 5, 0xFFAAAAAA);
    }

    private void setStatus(String message, int color) {
        this.status = message == null ? "" : message;
        this.statusColor = color;
    }

    /**
     * Returns text that fits the width, adding "..." when it is cut. The cut point also reserves
     * room for the dots, and it cannot go below zero.
     */
    private String trim(String text, int widthPx) {
        if (text == null) return "";
        if (this.font.width(text) <= widthPx) return text;
        return this.font.plainSubstrByWidth(text, Math.max(0, widthPx - this.font.width("..."))) + "...";
    }

    /**
     * Left and top edges count as inside; right and bottom edges do not.
     */
    private static boolean inBox(int x, int y, int bx, int by, int bw, int bh) {
        return x >= bx && x < bx + bw && y >= by && y < by + bh;
    }

    private static String sanitizePresetId(String value) {
        if (value == null) return "";
        return value.trim();
    }

    /**
     * Uses Locale.ROOT so lowercasing does not change with the user's locale.
     */
    private static String sanitizeItemId(String value) {
        if (value == null) return "";
        return value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Compares after trimming only, so callers must pass item ids that are already lowercased, or
     * case variants would appear twice.
     */
    private static void ensureOptionContains(List<String> options, String value) {
        String normalized = value == null ? "" : value.trim();
        if (normalized.isEmpty()) return;
        if (!options.contains(normalized)) options.add(normalized);
    }

    /**
     * Builds fresh rows rather than reusing the source objects, so edits to the result never reach
     * the source list. Null rows and rows whose item id is blank after trimming are skipped.
     */
    private static List<ItemPresetBindingStore.ItemPresetBinding> copyRows(
            List<ItemPresetBindingStore.ItemPresetBinding> src,
            String itemPresetId) {
        List<ItemPresetBindingStore.ItemPresetBinding> out = new ArrayList<>();
        if (src == null || src.isEmpty()) return out;
        String normalizedPresetId = sanitizePresetId(itemPresetId);
        for (ItemPresetBindingStore.ItemPresetBinding row : src) {
            if (row == null) continue;
            String itemId = sanitizeItemId(row.itemId);
            if (itemId.isEmpty()) continue;

            ItemPresetBindingStore.ItemPresetBinding copy = new ItemPresetBindingStore.ItemPresetBinding();
            copy.itemId = itemId;
            // Every copy takes the given preset id, whatever the source row had.
            copy.itemPresetId = normalizedPresetId;
            copy.playerPresetId = sanitizePresetId(row.playerPresetId);
            copy.entityPresetId = sanitizePresetId(row.entityPresetId);
            out.add(copy);
        }
        return out;
    }
}
