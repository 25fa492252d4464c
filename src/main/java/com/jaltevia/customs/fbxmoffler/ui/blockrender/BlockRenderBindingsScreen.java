/*
 * Lets the user edit which block ids are bound to one block-render preset. The constructor copies
 * the preset's current bindings into a working list and builds a sorted list of every registered
 * block id. Typing in the search field or focusing it opens a dropdown of unbound ids that match
 * the search. Picking an entry, pressing Enter or clicking Add appends to the working list, and
 * each row's [X] removes it. Nothing reaches the binding store until Save, which replaces the
 * preset's bindings, persists them and returns to the parent screen; Cancel discards the edits.
 */
package com.jaltevia.customs.fbxmoffler.ui.blockrender;

import com.jaltevia.customs.fbxmoffler.FBXMofflerClient;
import com.jaltevia.customs.fbxmoffler.preset.blockrender.BlockRenderPresetBindingStore;
import com.jaltevia.customs.fbxmoffler.preset.blockrender.BlockRenderPresetManager;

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

public final class BlockRenderBindingsScreen extends Screen {
    /**
     * Row height of the search dropdown; drawing, hit-testing and the height calculation in
     * selectorGeometry all rely on it matching.
     */
    private static final int SELECTOR_ROW_H = 18;
    private static final int SELECTOR_MAX_ROWS = 8;

    private final Screen parent;
    private final String presetId;
    /**
     * Working copy of the preset's bindings, in display order; it is edited freely and only
     * written back by saveBindings.
     */
    private final List<String> blockIds = new ArrayList<>();
    private final List<String> blockIdOptions = new ArrayList<>();
    /**
     * The entries of blockIdOptions that are unbound and contain the current search text, rebuilt
     * by refreshSelectorMatches after every query or list change.
     */
    private final List<String> selectorMatches = new ArrayList<>();

    private EditBox blockIdField;
    private Button addBtn;
    private Button saveBtn;
    private Button cancelBtn;
    /**
     * Index of the first bound id shown in the list; render and scroll clamp it to the list
     * length.
     */
    private int scrollOffset = 0;
    /**
     * First dropdown entry shown. It is reset to 0 when the query changes and clamped on render,
     * because the match list can shrink under it.
     */
    private int selectorScroll = 0;
    private boolean selectorOpen = false;

    private String status = "";
    /**
     * ARGB colour, red for errors, orange for duplicates and green for success.
     */
    private int statusColor = 0xFFFFFFFF;

    public BlockRenderBindingsScreen(Screen parent, String presetId) {
        super(Component.literal("Set Blocks - " + presetId));
        this.parent = parent;
        // The trimmed id is used both for loading here and as the key when saving.
        this.presetId = presetId == null ? "" : presetId.trim();

        for (BlockRenderPresetBindingStore.BlockRenderBinding row : BlockRenderPresetBindingStore.getBindingsForPreset(this.presetId)) {
            if (row == null) continue;
            // Stored rows are normalised the same way as typed input, so contains checks against
            // registry strings match; rows that fail to parse are dropped.
            String id = sanitizeBlockId(row.blockId);
            if (!id.isEmpty()) blockIds.add(id);
        }

        for (Identifier id : BuiltInRegistries.BLOCK.keySet()) {
            if (id == null) continue;
            blockIdOptions.add(id.toString());
        }
        // Sorted once here, so the dropdown lists matches alphabetically without sorting on each
        // keystroke.
        blockIdOptions.sort(String::compareTo);
        refreshSelectorMatches("");
    }

    @Override
    protected void init() {
        int cx = this.width / 2;
        // The field and Add button span cx-140 to cx+130, and the dropdown takes its width from
        // that span: 270 px.
        blockIdField = new EditBox(this.font, cx - 140, 42, 210, 20, Component.literal("minecraft:stone"));
        blockIdField.setMaxLength(256);
        blockIdField.setHint(Component.literal("Search block id..."));
        // Every edit reopens the dropdown and filters it to the new text.
        blockIdField.setResponder(this::onSelectorQueryChanged);
        this.addRenderableWidget(blockIdField);

        addBtn = Button.builder(Component.literal("Add"), b -> addBlockId())
                .bounds(cx + 74, 42, 56, 20)
                .build();
        this.addRenderableWidget(addBtn);

        saveBtn = Button.builder(Component.literal("Save"), b -> saveBindings())
                .bounds(cx - 70, this.height - 28, 65, 20)
                .build();
        cancelBtn = Button.builder(Component.literal("Cancel"), b -> this.onClose())
                .bounds(cx, this.height - 28, 65, 20)
                .build();
        this.addRenderableWidget(saveBtn);
        this.addRenderableWidget(cancelBtn);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        ctx.centeredText(this.font, this.title, this.width / 2, 10, 0xFFFFFFFF);
        ctx.centeredText(this.font, "Preset: " + presetId, this.width / 2, 22, 0xFFB5E2FF);

        int left = this.width / 2 - 160;
        int top = 72;
        int right = this.width / 2 + 160;
        int bottom = this.height - 40;
        int rowH = 20;
        // At least one row, even on a tiny screen. The 18 px header is left out, so height 240
        // gives (200 - 72 - 18) / 20 = 5 rows.
        int visibleRows = Math.max(1, (bottom - top - 18) / rowH);
        int maxScroll = Math.max(0, blockIds.size() - visibleRows);
        if (scrollOffset > maxScroll) scrollOffset = maxScroll;

        ctx.outline(left, top, right - left, bottom - top, 0xFF555555);
        ctx.text(this.font, "Bound Block IDs", left + 6, top + 4, 0xFFCCCCCC);

        int listTop = top + 18;
        for (int i = 0; i < visibleRows; i++) {
            int idx = i + scrollOffset;
            if (idx >= blockIds.size()) break;
            int y = listTop + i * rowH;
            boolean hovered = mouseX >= left + 2 && mouseX < right - 2 && mouseY >= y && mouseY < y + rowH;
            if (hovered) ctx.fill(left + 2, y, right - 2, y + rowH, 0x3300AAFF);

            String blockId = blockIds.get(idx);
            ctx.text(this.font, trim(blockId, right - left - 42), left + 6, y + 6, 0xFFE6F3FF);
            ctx.text(this.font, "[X]", right - 24, y + 6, 0xFFFF7777);
        }

        if (!status.isEmpty()) {
            ctx.centeredText(this.font, status, this.width / 2, this.height - 50, statusColor);
        }
        // Widgets are drawn after the list, and the dropdown after the widgets, so it covers both.
        super.extractRenderState(ctx, mouseX, mouseY, delta);
        renderSelectorOverlay(ctx, mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();
        // The open dropdown gets the click first, because it is drawn over the list and the
        // buttons.
        if (selectorOpen && handleSelectorClick(mouseX, mouseY)) return true;

        int left = this.width / 2 - 160;
        int top = 72;
        int right = this.width / 2 + 160;
        int bottom = this.height - 40;
        int rowH = 20;
        int listTop = top + 18;
        // Same row count as in rendering, because bottom - listTop equals bottom - top - 18.
        int visibleRows = Math.max(1, (bottom - listTop) / rowH);
        for (int i = 0; i < visibleRows; i++) {
            int idx = i + scrollOffset;
            if (idx >= blockIds.size()) break;
            int y = listTop + i * rowH;
            // Only the [X] column, 22 px wide at the right edge of the row, removes an entry;
            // clicks elsewhere on the row fall through.
            if (mouseX >= right - 26 && mouseX < right - 4 && mouseY >= y && mouseY < y + rowH) {
                blockIds.remove(idx);
                // The removed id becomes available again, so the dropdown is rebuilt with the
                // current query.
                refreshSelectorMatches(blockIdField == null ? "" : blockIdField.getValue());
                return true;
            }
        }
        boolean handled = super.mouseClicked(event, doubleClick);
        // Focusing the search field opens the dropdown; a click elsewhere closes it.
        if (blockIdField != null && blockIdField.isFocused()) {
            selectorOpen = true;
            refreshSelectorMatches(blockIdField.getValue());
        } else if (selectorOpen && !isMouseOnSelectorArea(mouseX, mouseY)) {
            selectorOpen = false;
        }
        return handled;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (selectorOpen && isMouseOnSelectorArea(mouseX, mouseY)) {
            int maxScroll = Math.max(0, selectorMatches.size() - selectorGeometry().rows());
            // A positive wheel amount scrolls up. With offset 3 and amount 1.0 the result is 2,
            // kept within 0..maxScroll.
            selectorScroll = (int) Math.max(0, Math.min(maxScroll, selectorScroll - verticalAmount));
            return true;
        }
        int left = this.width / 2 - 160;
        int top = 72;
        int right = this.width / 2 + 160;
        int bottom = this.height - 40;
        // Outside the list box the scroll goes to the default handling.
        if (mouseX < left || mouseX >= right || mouseY < top || mouseY >= bottom) {
            return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
        }
        int rowH = 20;
        int visibleRows = Math.max(1, (bottom - top - 18) / rowH);
        int maxScroll = Math.max(0, blockIds.size() - visibleRows);
        scrollOffset = (int) Math.max(0, Math.min(maxScroll, scrollOffset - verticalAmount));
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int keyCode = event.key();
        int scanCode = event.scancode();
        int modifiers = event.modifiers();
        // Escape first closes only the dropdown, so a second Escape is needed to leave the screen.
        if (selectorOpen && keyCode == GLFW.GLFW_KEY_ESCAPE) {
            selectorOpen = false;
            return true;
        }
        if (blockIdField != null && blockIdField.isFocused() && (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER)) {
            addBlockId();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void onClose() {
        this.minecraft.gui.setScreen(parent);
    }

    private void addBlockId() {
        String raw = blockIdField == null ? "" : blockIdField.getValue();
        String id = sanitizeBlockId(raw);
        if (id.isEmpty()) {
            setStatus("Invalid block id.", 0xFFFF5555);
            return;
        }
        // Unlike sanitizeBlockId, this checks that the block is registered, not only that the id
        // parses.
        boolean exists = BuiltInRegistries.BLOCK.containsKey(Identifier.parse(id));
        if (!exists) {
            setStatus("Unknown block id: " + id, 0xFFFF5555);
            return;
        }
        if (blockIds.contains(id)) {
            setStatus("Already bound: " + id, 0xFFFFAA55);
            return;
        }
        blockIds.add(id);
        // The dropdown is reset after the field is cleared, so it ends closed, at the top, and
        // without the new id.
        blockIdField.setValue("");
        refreshSelectorMatches("");
        selectorScroll = 0;
        selectorOpen = false;
        setStatus("Added " + id, 0xFF55FF55);
    }

    private void saveBindings() {
        // Checked again at save time because the preset may have been deleted while the screen was
        // open; the screen then stays open with the message.
        if (presetId.isBlank() || BlockRenderPresetManager.getInstance().getById(presetId).isEmpty()) {
            setStatus("Preset no longer exists.", 0xFFFF5555);
            return;
        }
        // LinkedHashSet removes repeats and keeps the order they were added in.
        Set<String> dedup = new LinkedHashSet<>(blockIds);
        List<BlockRenderPresetBindingStore.BlockRenderBinding> rows = new ArrayList<>();
        for (String blockId : dedup) {
            String id = sanitizeBlockId(blockId);
            if (id.isEmpty()) continue;
            BlockRenderPresetBindingStore.BlockRenderBinding row = new BlockRenderPresetBindingStore.BlockRenderBinding();
            row.blockId = id;
            row.presetId = presetId;
            rows.add(row);
        }
        // Replaces all of this preset's bindings with the list, so removed ids are dropped from
        // the store and then written out.
        BlockRenderPresetBindingStore.replaceBindingsForPreset(presetId, rows);
        BlockRenderPresetBindingStore.save();
        FBXMofflerClient owner = FBXMofflerClient.getInstance();
        // Tells the running client to reload the bindings so the change takes effect without a
        // restart.
        if (owner != null) owner.refreshBlockRenderBindings();
        this.minecraft.gui.setScreen(parent);
    }

    private void onSelectorQueryChanged(String query) {
        refreshSelectorMatches(query);
        selectorScroll = 0;
        selectorOpen = true;
    }

    private void refreshSelectorMatches(String query) {
        // Matching is a lowercase substring test on the full id, so "oak" matches
        // "minecraft:oak_log" and "minecraft" matches everything.
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        selectorMatches.clear();
        for (String id : blockIdOptions) {
            if (id == null || id.isBlank()) continue;
            // Ids already bound are hidden, so the dropdown never offers a duplicate.
            if (blockIds.contains(id)) continue;
            if (q.isEmpty() || id.contains(q)) selectorMatches.add(id);
        }
    }

    private void renderSelectorOverlay(GuiGraphicsExtractor ctx, int mouseX, int mouseY) {
        if (!selectorOpen || blockIdField == null) return;
        SelectorGeometry g = selectorGeometry();
        if (g.w() <= 0 || g.h() <= 0) return;

        int maxScroll = Math.max(0, selectorMatches.size() - g.rows());
        // Matches may have shrunk since the last scroll, so the offset is clamped again before
        // drawing.
        if (selectorScroll > maxScroll) selectorScroll = maxScroll;

        ctx.fill(g.x(), g.y(), g.x() + g.w(), g.y() + g.h(), 0xEE0E1018);
        ctx.outline(g.x(), g.y(), g.w(), g.h(), 0xFF3A4E67);
        for (int row = 0; row < g.rows(); row++) {
            int idx = row + selectorScroll;
            int y = g.y() + 2 + row * SELECTOR_ROW_H;
            int y2 = y + SELECTOR_ROW_H;
            boolean hovered = mouseX >= g.x() + 2 && mouseX < g.x() + g.w() - 2 && mouseY >= y && mouseY < y2;
            if (hovered) ctx.fill(g.x() + 2, y, g.x() + g.w() - 2, y2, 0x553A84C7);

            // Rows is at least one, so an empty match list still shows a single greyed "(no
            // match)" row.
            String text = idx >= 0 && idx < selectorMatches.size() ? selectorMatches.get(idx) : "(no match)";
            int color = idx >= 0 && idx < selectorMatches.size() ? 0xFFE6F3FF : 0xFF8894A4;
            ctx.text(this.font, trim(text, g.w() - 12), g.x() + 6, y + 5, color);
        }
    }

    private boolean handleSelectorClick(double mouseX, double mouseY) {
        // Returning false lets clicks outside the dropdown reach the list and the widgets.
        if (!isMouseOnSelectorArea(mouseX, mouseY)) return false;
        SelectorGeometry g = selectorGeometry();
        // The dropdown content starts 2 px below its top. With g.y() = 64 and mouseY = 85, row =
        // (85 - 66) / 18 = 1.
        int row = ((int) mouseY - (g.y() + 2)) / SELECTOR_ROW_H;
        // Clicks on the padding or on the "(no match)" row are consumed without effect, so they do
        // not reach widgets underneath.
        if (row < 0 || row >= g.rows()) return true;
        int idx = row + selectorScroll;
        if (idx < 0 || idx >= selectorMatches.size()) return true;

        String picked = selectorMatches.get(idx);
        // The pick is placed in the field, then goes through the same validation as typed input.
        blockIdField.setValue(picked);
        addBlockId();
        return true;
    }

    private boolean isMouseOnSelectorArea(double mouseX, double mouseY) {
        if (!selectorOpen || blockIdField == null) return false;
        SelectorGeometry g = selectorGeometry();
        return mouseX >= g.x() && mouseX < g.x() + g.w() && mouseY >= g.y() && mouseY < g.y() + g.h();
    }

    private SelectorGeometry selectorGeometry() {
        if (blockIdField == null || addBtn == null) {
            // An all-zero geometry before init makes rendering skip and hit-testing fail.
            return new SelectorGeometry(0, 0, 0, 0, 0);
        }
        int x = blockIdField.getX();
        int y = blockIdField.getY() + blockIdField.getHeight() + 2;
        int w = (addBtn.getX() + addBtn.getWidth()) - x;
        // One to eight rows, so the height ranges from 22 to 148 px.
        int rows = Math.min(SELECTOR_MAX_ROWS, Math.max(1, selectorMatches.size()));
        int h = 4 + rows * SELECTOR_ROW_H;
        // Open upwards when the dropdown would run into the bottom buttons
        if (y + h > this.height - 34) y = blockIdField.getY() - h - 2;
        return new SelectorGeometry(x, y, w, h, rows);
    }

    private static String sanitizeBlockId(String value) {
        if (value == null) return "";
        // Lowercased before parsing, so "Minecraft:Stone" becomes "minecraft:stone"; text that
        // Identifier.parse rejects gives an empty string.
        String out = value.trim().toLowerCase(Locale.ROOT);
        if (out.isEmpty()) return "";
        try {
            return net.minecraft.resources.Identifier.parse(out).toString();
        } catch (Exception ignored) {
            return "";
        }
    }

    private String trim(String text, int maxW) {
        String out = text == null ? "" : text;
        if (this.font.width(out) <= maxW) return out;
        // The text is cut to leave room for the "..." suffix, and the width never goes below zero
        // on very narrow areas.
        return this.font.plainSubstrByWidth(out, Math.max(0, maxW - this.font.width("..."))) + "...";
    }

    private void setStatus(String msg, int color) {
        status = msg == null ? "" : msg;
        statusColor = color;
    }

    /**
     * Screen-space bounds of the dropdown plus its visible row count, computed again for each
     * render, click and scroll.
     */
    private record SelectorGeometry(int x, int y, int w, int h, int rows) {}
}
