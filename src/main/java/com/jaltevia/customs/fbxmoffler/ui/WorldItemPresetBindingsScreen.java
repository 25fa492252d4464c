/*
 * Edits the set of world item ids bound to one preset and writes them back to the binding store.
 * The constructor loads the existing bindings in normalized form, and it loads the sorted item
 * catalog that feeds a dropdown under the text field. Typing filters that dropdown, and picking an
 * entry fills the field. Add or Enter checks the id against the item registry and appends it to an
 * in-memory list, which rows can remove. Save replaces the preset's bindings in the store,
 * persists them, tells the world item renderer to evict the preset and returns to the parent
 * screen. List and dropdown geometry is recomputed in each render, click and scroll handler, so
 * the three copies must stay in step.
 */
package com.jaltevia.customs.fbxmoffler.ui;

import com.jaltevia.customs.fbxmoffler.FBXMofflerClient;
import com.jaltevia.customs.fbxmoffler.preset.item.ItemPresetManager;
import com.jaltevia.customs.fbxmoffler.preset.item.WorldItemPresetBindingStore;
import com.jaltevia.customs.fbxmoffler.util.HandItemTypeCatalog;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import org.lwjgl.glfw.GLFW;

public final class WorldItemPresetBindingsScreen extends Screen {
    private static final int SELECTOR_ROW_H = 18;
    private static final int SELECTOR_MAX_ROWS = 8;

    private final Screen parent;
    private final String presetId;
    /**
     * Working copy of the bound ids, in insertion order. The store is only touched when Save is
     * pressed.
     */
    private final List<String> itemIds = new ArrayList<String>();
    /**
     * Full catalog of selectable ids, sorted once in the constructor and never changed afterwards.
     */
    private final List<String> itemIdOptions = new ArrayList<String>();
    /**
     * Subset of the catalog shown in the dropdown. Ids that are already bound are left out.
     */
    private final List<String> selectorMatches = new ArrayList<String>();

    private EditBox itemIdField;
    private Button addBtn;
    private Button saveBtn;
    private Button cancelBtn;
    /**
     * Index of the first bound row drawn. It is clamped against the list size in both render and
     * scroll.
     */
    private int scrollOffset = 0;
    private int selectorScroll = 0;
    /**
     * Gates the dropdown: while false, selectorGeometry returns null and the overlay, click and
     * scroll handling for it all do nothing.
     */
    private boolean selectorOpen = false;
    private String status = "";
    private int statusColor = 0xFFFFFFFF;

    public WorldItemPresetBindingsScreen(Screen parent, String presetId) {
        super(Component.literal("Set World Items - " + presetId));
        this.parent = parent;
        // A null preset becomes an empty id, which saveBindings later refuses as blank.
        this.presetId = presetId == null ? "" : presetId.trim();
        for (WorldItemPresetBindingStore.WorldItemBinding row
                : WorldItemPresetBindingStore.getBindingsForPreset(this.presetId)) {
            // Stored rows that are null, or whose id is empty after trimming and lowercasing, are
            // dropped rather than shown.
            if (row == null) continue;
            String id = sanitizeItemId(row.itemId);
            if (!id.isEmpty()) {
                itemIds.add(id);
            }
        }
        itemIdOptions.addAll(HandItemTypeCatalog.listItemIds());
        itemIdOptions.sort(String::compareTo);
        // An empty query matches every catalog id that is not already bound.
        refreshSelectorMatches("");
    }

    @Override
    protected void init() {
        int cx = width / 2;

        // The field spans cx-140 to cx+70, leaving a 4px gap before the Add button. The dropdown
        // copies this x and width.
        itemIdField = new EditBox(font, cx - 140, 42, 210, 20, Component.literal("minecraft:diamond"));
        itemIdField.setMaxLength(256);
        itemIdField.setHint(Component.literal("Search item id..."));
        // The responder runs on text changes, refiltering the dropdown, resetting its scroll and
        // opening it.
        itemIdField.setResponder(this::onSelectorQueryChanged);
        addRenderableWidget(itemIdField);

        addBtn = Button.builder(Component.literal("Add"), b -> addItemId())
                .bounds(cx + 74, 42, 56, 20)
                .build();
        addRenderableWidget(addBtn);

        saveBtn = Button.builder(Component.literal("Save"), b -> saveBindings())
                .bounds(cx - 70, height - 28, 65, 20)
                .build();
        cancelBtn = Button.builder(Component.literal("Cancel"), b -> onClose())
                .bounds(cx, height - 28, 65, 20)
                .build();
        addRenderableWidget(saveBtn);
        addRenderableWidget(cancelBtn);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        ctx.centeredText(font, title, width / 2, 10, 0xFFFFFFFF);
        ctx.centeredText(font, "Preset: " + presetId, width / 2, 22, 0xFFB5E2FF);

        int left = width / 2 - 160;
        int top = 72;
        int right = width / 2 + 160;
        int bottom = height - 40;
        int rowH = 20;
        // The 18px header is excluded from the row area. For example, height 240 gives bottom 200,
        // so (200-72-18)/20 = 5 rows. With 8 ids, maxScroll is 3.
        int visibleRows = Math.max(1, (bottom - top - 18) / rowH);
        int maxScroll = Math.max(0, itemIds.size() - visibleRows);
        // Clamping here handles a list that shrank through removal while scrolled down.
        if (scrollOffset > maxScroll) scrollOffset = maxScroll;

        ctx.outline(left, top, right - left, bottom - top, 0xFF555555);
        ctx.text(font, "Bound Item IDs", left + 6, top + 4, 0xFFCCCCCC);

        int listTop = top + 18;
        for (int i = 0; i < visibleRows; i++) {
            int idx = i + scrollOffset;
            if (idx >= itemIds.size()) break;
            int y = listTop + i * rowH;
            boolean hovered = mouseX >= left + 2 && mouseX < right - 2 && mouseY >= y && mouseY < y + rowH;
            if (hovered) ctx.fill(left + 2, y, right - 2, y + rowH, 0x3300AAFF);
            String itemId = itemIds.get(idx);
            // 42px is held back so long ids do not run into the "[X]" label drawn at right-24.
            ctx.text(font, trim(itemId, right - left - 42), left + 6, y + 6, 0xFFE6F3FF);
            ctx.text(font, "[X]", right - 24, y + 6, 0xFFFF7777);
        }

        if (!status.isEmpty()) {
            ctx.centeredText(font, status, width / 2, height - 50, statusColor);
        }
        super.extractRenderState(ctx, mouseX, mouseY, delta);
        // The overlay is drawn after super so the dropdown covers the buttons and field beneath
        // it.
        renderSelectorOverlay(ctx, mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mouseX = event.x();
        double mouseY = event.y();
        event.button();
        // The open dropdown gets the click first. A click outside it closes the dropdown and falls
        // through to the normal handling below.
        if (selectorOpen && handleSelectorClick(mouseX, mouseY)) return true;

        int left = width / 2 - 160;
        int top = 72;
        int right = width / 2 + 160;
        int bottom = height - 40;
        int rowH = 20;
        int listTop = top + 18;
        // This equals the render count, because listTop already includes the 18px header.
        int visibleRows = Math.max(1, (bottom - listTop) / rowH);

        // Clicking the "[X]" column of a row removes that binding
        for (int i = 0; i < visibleRows; i++) {
            int idx = i + scrollOffset;
            if (idx >= itemIds.size()) break;
            int y = listTop + i * rowH;
            // The hit strip right-26 to right-4 covers the "[X]" label. Clicks elsewhere on a row
            // do nothing.
            if (mouseX >= right - 26 && mouseX < right - 4 && mouseY >= y && mouseY < y + rowH) {
                itemIds.remove(idx);
                // A removed id becomes selectable again, so the matches are rebuilt from the
                // current query.
                refreshSelectorMatches(itemIdField == null ? "" : itemIdField.getValue());
                return true;
            }
        }

        // Super runs first so it can update focus. After that, a focused field opens the dropdown,
        // and a click elsewhere closes it.
        boolean handled = super.mouseClicked(event, doubleClick);
        if (itemIdField != null && itemIdField.isFocused()) {
            selectorOpen = true;
            refreshSelectorMatches(itemIdField.getValue());
        } else if (selectorOpen && !isMouseOnSelectorArea(mouseX, mouseY)) {
            selectorOpen = false;
        }
        return handled;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (selectorOpen && isMouseOnSelectorArea(mouseX, mouseY)) {
            int maxScroll = Math.max(0, selectorMatches.size() - selectorGeometry().rows());
            // Subtracting the wheel amount moves toward the start on a positive scroll. The
            // clamped double is truncated, so 2 - 0.5 gives 1.
            selectorScroll = (int) Math.max(0, Math.min(maxScroll, selectorScroll - verticalAmount));
            return true;
        }

        int left = width / 2 - 160;
        int top = 72;
        int right = width / 2 + 160;
        int bottom = height - 40;
        // Scrolling outside the bound-id box is passed to the default handler.
        if (mouseX < left || mouseX >= right || mouseY < top || mouseY >= bottom) {
            return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
        }
        int rowH = 20;
        int visibleRows = Math.max(1, (bottom - top - 18) / rowH);
        int maxScroll = Math.max(0, itemIds.size() - visibleRows);
        scrollOffset = (int) Math.max(0, Math.min(maxScroll, scrollOffset - verticalAmount));
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int keyCode = event.key();
        event.scancode();
        event.modifiers();
        // Escape only closes an open dropdown and leaves the screen open.
        if (selectorOpen && keyCode == GLFW.GLFW_KEY_ESCAPE) {
            selectorOpen = false;
            return true;
        }
        // Enter or keypad Enter in the field acts like the Add button.
        if (itemIdField != null && itemIdField.isFocused() && (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER)) {
            addItemId();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void onClose() {
        // Returns to the parent without saving, so unsaved edits in itemIds are dropped.
        minecraft.gui.setScreen(parent);
    }

    /**
     * Checks run in order: empty, unparsable, not in the item registry, already bound. Each
     * failure sets a status message and leaves the list unchanged.
     */
    private void addItemId() {
        String raw = itemIdField == null ? "" : itemIdField.getValue();
        String id = sanitizeItemId(raw);
        if (id.isEmpty()) {
            setStatus("Invalid item id.", 0xFFFF5555);
            return;
        }
        Identifier parsed = Identifier.tryParse(id);
        if (parsed == null) {
            setStatus("Invalid item id.", 0xFFFF5555);
            return;
        }
        if (!BuiltInRegistries.ITEM.containsKey(parsed)) {
            setStatus("Unknown item id: " + id, 0xFFFF5555);
            return;
        }
        if (itemIds.contains(id)) {
            setStatus("Already bound: " + id, 0xFFFFAA55);
            return;
        }
        itemIds.add(id);
        // Clearing the field can trigger the responder, which reopens the dropdown, so
        // selectorOpen is set to false afterwards.
        itemIdField.setValue("");
        refreshSelectorMatches("");
        selectorScroll = 0;
        selectorOpen = false;
        setStatus("Added " + id, 0xFF55FF55);
    }

    private void saveBindings() {
        // The preset is looked up again because it may have been removed after this screen opened.
        if (presetId.isBlank() || ItemPresetManager.getInstance().getById(presetId).isEmpty()) {
            setStatus("Preset no longer exists.", 0xFFFF5555);
            return;
        }
        // The LinkedHashSet removes duplicates and keeps the first-seen order.
        Set<String> dedup = new LinkedHashSet<String>(itemIds);
        List<WorldItemPresetBindingStore.WorldItemBinding> rows = new ArrayList<WorldItemPresetBindingStore.WorldItemBinding>();
        for (String itemId : dedup) {
            String id = sanitizeItemId(itemId);
            if (id.isEmpty()) continue;
            WorldItemPresetBindingStore.WorldItemBinding row = new WorldItemPresetBindingStore.WorldItemBinding();
            row.itemId = id;
            row.presetId = presetId;
            rows.add(row);
        }
        // The rows replace the preset's old bindings and are then persisted. An empty list unbinds
        // every item from the preset.
        WorldItemPresetBindingStore.replaceBindingsForPreset(presetId, rows);
        WorldItemPresetBindingStore.save();
        FBXMofflerClient owner = FBXMofflerClient.getInstance();
        // If the client instance or its world item renderer is absent, eviction is skipped and the
        // save still completes.
        if (owner != null && owner.getWorldItemIsmRenderer() != null) {
            owner.getWorldItemIsmRenderer().evictPreset(presetId);
        }
        minecraft.gui.setScreen(parent);
    }

    private void onSelectorQueryChanged(String query) {
        refreshSelectorMatches(query);
        selectorScroll = 0;
        selectorOpen = true;
    }

    private void refreshSelectorMatches(String query) {
        // Only the query is trimmed and lowercased. Options are tested as stored with a plain
        // substring contains, so "dia" matches any option containing "dia".
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        selectorMatches.clear();
        for (String id : itemIdOptions) {
            if (id == null || id.isBlank()) continue;
            if (itemIds.contains(id)) continue;
            if (q.isEmpty() || id.contains(q)) selectorMatches.add(id);
        }
    }

    private void renderSelectorOverlay(GuiGraphicsExtractor ctx, int mouseX, int mouseY) {
        if (!selectorOpen || itemIdField == null) return;
        SelectorGeometry g = selectorGeometry();
        if (g == null || g.rows() <= 0) return;
        int maxScroll = Math.max(0, selectorMatches.size() - g.rows());
        // The list of matches may have shrunk since the last scroll, so the offset is clamped
        // again before drawing.
        if (selectorScroll > maxScroll) selectorScroll = maxScroll;
        ctx.fill(g.left(), g.top(), g.right(), g.bottom(), 0xEE1A1A1A);
        ctx.outline(g.left(), g.top(), g.right() - g.left(), g.bottom() - g.top(), 0xFF5A5A5A);
        for (int i = 0; i < g.rows(); i++) {
            int idx = i + selectorScroll;
            // The +1 skips the outline's top pixel, and click mapping in handleSelectorClick uses
            // the same offset.
            int y = g.top() + 1 + i * SELECTOR_ROW_H;
            if (idx >= selectorMatches.size()) break;
            String id = selectorMatches.get(idx);
            boolean hovered = inBox(mouseX, mouseY, g.left() + 1, y, g.widthInner(), SELECTOR_ROW_H);
            if (hovered) ctx.fill(g.left() + 1, y, g.right() - 1, y + SELECTOR_ROW_H, 0x662A8CFF);
            ctx.text(font, trim(id, g.widthInner() - 8), g.left() + 4, y + 5, 0xFFE6F3FF);
        }
    }

    private boolean handleSelectorClick(double mouseX, double mouseY) {
        SelectorGeometry g = selectorGeometry();
        if (g == null) return false;
        if (!inBox(mouseX, mouseY, g.left(), g.top(), g.right() - g.left(), g.bottom() - g.top())) {
            selectorOpen = false;
            return false;
        }
        // For example, with g.top 64 and a click at y 100, (100-64-1)/18 = 1, which is the second
        // visible row. Clicks inside the box that map to no entry still return true, so they are
        // consumed.
        int row = (int) ((mouseY - g.top() - 1) / SELECTOR_ROW_H);
        if (row < 0 || row >= g.rows()) return true;
        int idx = row + selectorScroll;
        if (idx < 0 || idx >= selectorMatches.size()) return true;
        String selected = selectorMatches.get(idx);
        if (itemIdField != null) {
            itemIdField.setValue(selected);
            // Puts the cursor after the inserted text so typing continues at the end.
            itemIdField.moveCursorTo(selected.length(), false);
        }
        selectorOpen = false;
        return true;
    }

    private boolean isMouseOnSelectorArea(double mouseX, double mouseY) {
        SelectorGeometry g = selectorGeometry();
        if (g == null) return false;
        return inBox(mouseX, mouseY, g.left(), g.top(), g.right() - g.left(), g.bottom() - g.top());
    }

    private SelectorGeometry selectorGeometry() {
        if (!selectorOpen || itemIdField == null) return null;
        // The dropdown is always at least one row, so an empty match list still draws a small box.
        // It is capped at 8 rows and scrolls beyond that.
        int rows = Math.min(SELECTOR_MAX_ROWS, Math.max(1, selectorMatches.size()));
        int left = itemIdField.getX();
        int right = itemIdField.getX() + itemIdField.getWidth();
        int top = itemIdField.getY() + itemIdField.getHeight() + 2;
        int bottom = top + rows * SELECTOR_ROW_H + 2;
        // Shift the dropdown up if it would overlap the bottom buttons
        if (bottom > height - 34) {
            int overflow = bottom - (height - 34);
            top = Math.max(36, top - overflow);
            bottom = top + rows * SELECTOR_ROW_H + 2;
        }
        return new SelectorGeometry(left, right, top, bottom, rows);
    }

    private static boolean inBox(double mx, double my, int x, int y, int w, int h) {
        // The box is half-open: the left and top edges count as inside, while the right and bottom
        // edges do not.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * Normalizes ids by trimming and lowercasing with the root locale. Null becomes empty, which
     * callers treat as "no id".
     */
    private static String sanitizeItemId(String value) {
        if (value == null) return "";
        return value.trim().toLowerCase(Locale.ROOT);
    }

    private void setStatus(String text, int color) {
        status = text == null ? "" : text;
        statusColor = color;
    }

    /**
     * Shortens text to maxPx by adding characters one at a time while text plus "..." still fits.
     * If "..." alone does not fit, only "..." is returned.
     */
    private String trim(String s, int maxPx) {
        if (s == null) return "";
        if (font.width(s) <= maxPx) return s;
        String dots = "...";
        int dotsW = font.width(dots);
        if (dotsW >= maxPx) return dots;
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            String next = out.toString() + c;
            if (font.width(next) + dotsW > maxPx) break;
            out.append(c);
        }
        return out.toString() + dots;
    }

    private record SelectorGeometry(int left, int right, int top, int bottom, int rows) {
        int widthInner() {
            // Inner width leaves out the 1px border on each side, and is never negative.
            return Math.max(0, right - left - 2);
        }
    }
}
