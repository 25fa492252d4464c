/*
 * Edits a preset's directed item-animation transitions, each a FROM->TO state pair with a clip, an
 * exit mode and an exit time, as a scrollable table with inline controls. The constructor copies
 * the caller's map into a private working map, and every edit changes only those copies. Save
 * writes all working entries back into the caller's map, while Cancel only returns to the parent
 * screen. While a FROM or TO dropdown is open it captures clicks, scrolling and keys, and every
 * layout method rebuilds the same column geometry from width and height. The exit-time edit box is
 * one shared widget that rendering moves onto the selected row.
 */
package com.jaltevia.customs.fbxmoffler.ui;

import com.jaltevia.customs.fbxmoffler.animation.AnimationState;
import com.jaltevia.customs.fbxmoffler.animation.StateAnimationEntry;
import com.jaltevia.customs.fbxmoffler.preset.ModelPreset;
import com.jaltevia.customs.fbxmoffler.preset.ModelPresetConfig;
import com.jaltevia.customs.fbxmoffler.preset.item.ItemAnimationState;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public class ItemDirectedTransitionMappingScreen extends Screen {
    /**
     * Row pitch of the table in pixels; scroll offsets and click-to-row math divide by this value.
     */
    private static final int ROW_H = 22;
    private static final int HEADER_H = 16;
    private static final int DROPDOWN_ROW_H = 18;
    private static final int DROPDOWN_MAX_VISIBLE = 8;

    /**
     * Fixed column widths. Exit and time are anchored to the right edge, and the clip column takes
     * whatever space is left between TO and Exit.
     */
    private static final int COL_FROM_W = 92;
    private static final int COL_TO_W = 92;
    private static final int COL_EXIT_W = 74;
    private static final int COL_TIME_W = 48;

    private final Screen parent;
    private final ModelPreset preset;
    private final java.util.Map<String, ModelPresetConfig.DirectedTransitionAnimationConfig> outputMap;
    /**
     * Working copies keyed by "FROM->TO". Insertion order sets the row order, so a row index from
     * rows() depends on this order.
     */
    private final java.util.Map<String, ModelPresetConfig.DirectedTransitionAnimationConfig> working = new LinkedHashMap<>();

    /**
     * Key into working for the highlighted row; null means nothing is selected.
     */
    private String selectedKey = null;
    private int scroll = 0;
    /**
     * Index into rows() of the row whose dropdown is open, paired with openSelectField; both are
     * reset together whenever the dropdown closes.
     */
    private int openSelectRow = -1;
    private SelectField openSelectField = SelectField.NONE;
    /**
     * Index of the first option shown in the open dropdown; openSelectGeometry clamps it to the
     * option count.
     */
    private int openSelectOptionScroll = 0;

    private enum SelectField { NONE, FROM, TO }

    private Button addBtn;
    private Button removeBtn;
    private Button importEditBtn;
    private Button saveBtn;
    private Button cancelBtn;

    /**
     * Single edit box shared by all rows. It is hidden every frame and shown only over the
     * selected row's time cell.
     */
    private EditBox rowTimeField;

    private String status = "";
    private int statusColor = 0xFFFFFFFF;
    /**
     * Font captured at construction; trim and drawSelectBox measure and draw with it.
     */
    private final Font tr;

    public ItemDirectedTransitionMappingScreen(Screen parent,
                                               ModelPreset preset,
                                               java.util.Map<String, ModelPresetConfig.DirectedTransitionAnimationConfig> outputMap) {
        super(Component.literal("Item Directed Transition States - " + preset.config.name));
        this.parent = parent;
        this.preset = preset;
        this.outputMap = outputMap;
        this.tr = Minecraft.getInstance().font;
        // Entries with null values are skipped. The others are copied under their existing keys,
        // so edits never reach outputMap before save.
        if (outputMap != null) {
            for (java.util.Map.Entry<String, ModelPresetConfig.DirectedTransitionAnimationConfig> e : outputMap.entrySet()) {
                if (e.getValue() == null) continue;
                working.put(e.getKey(), copyTransition(e.getValue()));
            }
        }
    }

    @Override
    protected void init() {
        // Buttons are laid out as one row, offset from the horizontal centre, 28 px above the
        // bottom edge.
        int cx = width / 2;
        int y = height - 28;

        addBtn = Button.builder(Component.literal("Add"), b -> addEntry())
                .bounds(cx - 148, y, 48, 20).build();
        removeBtn = Button.builder(Component.literal("Remove"), b -> removeSelected())
                .bounds(cx - 96, y, 58, 20).build();
        importEditBtn = Button.builder(Component.literal("Import/Edit"), b -> importOrEditSelectedClip())
                .bounds(cx - 40, y, 94, 20).build();

        saveBtn = Button.builder(Component.literal("Save"), b -> save())
                .bounds(cx + 52, y, 48, 20).build();

        cancelBtn = Button.builder(Component.literal("Cancel"), b -> onClose())
                .bounds(cx + 104, y, 58, 20).build();

        addRenderableWidget(addBtn);
        addRenderableWidget(removeBtn);
        addRenderableWidget(importEditBtn);
        addRenderableWidget(saveBtn);
        addRenderableWidget(cancelBtn);

        // Created hidden and inactive; only extractRenderState places and shows it, so it never
        // appears before a row is selected.
        rowTimeField = new EditBox(this.font, 0, 0, COL_TIME_W, 18, Component.literal("0..1"));
        rowTimeField.setMaxLength(8);
        rowTimeField.setValue("1.0");
        rowTimeField.visible = false;
        rowTimeField.active = false;
        addRenderableWidget(rowTimeField);

        // Enables Remove and Import/Edit only when selectedKey resolves to a working entry.
        syncSelectionWidgets();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        ctx.centeredText(this.font, this.title, width / 2, 8, 0xFFFFFFFF);
        ctx.centeredText(this.font,
                "Inline row controls: FROM / TO / Exit mode / Exit time.",
                width / 2, 20, 0xFFAAAAAA);

        int left = 14;
        int right = width - 14;
        int top = 36;
        int bottom = height - 36;

        // Table bounds are 14 px in from each side, 36 px down from the top and 36 px up from the
        // bottom. mouseClicked, mouseScrolled and the dropdown handlers repeat these numbers and
        // must stay in step with this method.
        ctx.fill(left, top, right, bottom, 0xAA111111);
        ctx.outline(left, top, right - left, bottom - top, 0xFF555555);

        // Example with width 400: fromX 20, toX 122, clipX 224, exitX 386-136=250, timeX 330,
        // which leaves the clip label max(16, 250-224-6)=20 px.
        int fromX = left + 6;
        int toX = fromX + COL_FROM_W + 10;
        int clipX = toX + COL_TO_W + 10;
        int exitX = right - (COL_EXIT_W + 6 + COL_TIME_W + 8);
        int timeX = exitX + COL_EXIT_W + 6;

        ctx.text(this.font, "From", fromX + 4, top + 3, 0xFFCCCCCC);
        ctx.text(this.font, "To", toX + 4, top + 3, 0xFFCCCCCC);
        ctx.text(this.font, "Clip", clipX, top + 3, 0xFFCCCCCC);
        ctx.text(this.font, "Exit", exitX + 4, top + 3, 0xFFCCCCCC);
        // Hidden by default each frame; the loop below shows it again only for a selected row in
        // normalized-time mode.
        rowTimeField.visible = false;
        rowTimeField.active = false;

        List<ModelPresetConfig.DirectedTransitionAnimationConfig> rows = rows();
        int rowsTop = top + HEADER_H;
        int rowsViewportH = bottom - rowsTop;
        // Clamps scroll here as well, because removing rows can leave the old offset past the new
        // end of the list.
        int maxScroll = Math.max(0, rows.size() * ROW_H - rowsViewportH);
        if (scroll > maxScroll) scroll = maxScroll;
        // When the pointer is over the open dropdown or its select box, rows and widgets
        // underneath must not show a hover state.
        boolean blockUnderlyingHover = isMouseOnOpenSelectUi(mouseX, mouseY, left, right, top, bottom);

        ctx.enableScissor(left, rowsTop, right, bottom);
        for (int i = 0; i < rows.size(); i++) {
            int y = rowsTop + i * ROW_H - scroll;
            // Skips rows wholly outside the viewport; partly visible rows are still drawn and
            // clipped by the scissor.
            if (y + ROW_H < rowsTop || y > bottom) continue;

            ModelPresetConfig.DirectedTransitionAnimationConfig cfg = rows.get(i);
            // keyOf also rewrites the row's fromState and toState to canonical names, so drawing
            // normalizes stored values.
            String key = keyOf(cfg);
            boolean selected = key.equals(selectedKey);
            boolean rowHovered = !blockUnderlyingHover && inBox(mouseX, mouseY, left, y, right - left, ROW_H);

            if (selected) {
                ctx.fill(left, y, right, y + ROW_H, 0xFF005599);
            }
            else if (rowHovered) {
                ctx.fill(left, y, right, y + ROW_H, 0xFF2A2A2A);
            }

            boolean fromOpen = openSelectRow == i && openSelectField == SelectField.FROM;
            boolean toOpen = openSelectRow == i && openSelectField == SelectField.TO;
            boolean fromHovered = !blockUnderlyingHover && inBox(mouseX, mouseY, fromX, y + 2, COL_FROM_W, DROPDOWN_ROW_H);
            boolean toHovered = !blockUnderlyingHover && inBox(mouseX, mouseY, toX, y + 2, COL_TO_W, DROPDOWN_ROW_H);

            drawSelectBox(ctx, fromX, y + 2, COL_FROM_W, DROPDOWN_ROW_H, trim(cfg.fromState, COL_FROM_W - 14), 0xFFE6F3FF, fromOpen, fromHovered);
            drawSelectBox(ctx, toX, y + 2, COL_TO_W, DROPDOWN_ROW_H, trim(cfg.toState, COL_TO_W - 14), 0xFFE6F3FF, toOpen, toHovered);

            String clip = cfg.animationFile == null || cfg.animationFile.isBlank() ? "(none)" : cfg.animationFile;
            ctx.text(this.font, trim(clip, Math.max(16, exitX - clipX - 6)), clipX, y + 6, 0xFF55FF55);

            String exitLabel = cfg.exitMode == ModelPresetConfig.TransitionStateExitMode.ON_NORMALIZED_TIME ? "End @ t" : "End";
            boolean exitHovered = !blockUnderlyingHover && inBox(mouseX, mouseY, exitX, y + 2, COL_EXIT_W, DROPDOWN_ROW_H);
            drawSelectBox(ctx, exitX, y + 2, COL_EXIT_W, DROPDOWN_ROW_H, exitLabel, 0xFFFFE2A8, false, exitHovered);

            if (cfg.exitMode == ModelPresetConfig.TransitionStateExitMode.ON_NORMALIZED_TIME) {
                // The time cell shows the clamped value to two decimals, for example 0.5 as
                // "0.50".
                drawSelectBox(ctx, timeX, y + 2, COL_TIME_W, DROPDOWN_ROW_H, String.format(Locale.ROOT, "%.2f", clamp01(cfg.exitNormalizedTime)), 0xFFD5FFD5, false, false);
                if (selected) {
                    rowTimeField.setX(timeX + 1);
                    rowTimeField.setY(y + 3);
                    rowTimeField.visible = true;
                    rowTimeField.active = true;
                    // The field is refreshed from the config only while unfocused, so text being
                    // typed is not overwritten each frame.
                    if (!rowTimeField.isFocused()) {
                        rowTimeField.setValue(String.format(Locale.ROOT, "%.2f", clamp01(cfg.exitNormalizedTime)));
                    }
                }
            }
        }
        ctx.disableScissor();

        if (!status.isEmpty()) {
            ctx.centeredText(this.font, status, width / 2, height - 50, statusColor);
        }

        // Passing far-off coordinates to the base render stops buttons from showing hover while
        // the dropdown covers them.
        int superMouseX = blockUnderlyingHover ? -10_000 : mouseX;
        int superMouseY = blockUnderlyingHover ? -10_000 : mouseY;
        super.extractRenderState(ctx, superMouseX, superMouseY, delta);

        // The dropdown is drawn after the base render so it sits on top of the buttons and the
        // edit box.
        if (openSelectRow >= 0 && openSelectField != SelectField.NONE && openSelectRow < rows.size()) {
            ctx.pose().pushMatrix();
            renderOpenSelectDropdown(ctx, mouseX, mouseY, rows, left, right, top, bottom, fromX, toX);
            ctx.pose().popMatrix();
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();
        // An open dropdown takes every click; handleOpenSelectClick either picks an option or
        // closes it.
        if (openSelectField != SelectField.NONE && openSelectRow >= 0) {
            return handleOpenSelectClick((int) mouseX, (int) mouseY);
        }
        if (super.mouseClicked(event, doubleClick)) return true;

        int left = 14;
        int right = width - 14;
        int top = 36;
        int bottom = height - 36;
        int rowsTop = top + HEADER_H;
        // Clicks outside the rows viewport, including the header strip, do nothing.
        if (mouseX < left || mouseX >= right || mouseY < rowsTop || mouseY >= bottom) return false;

        List<ModelPresetConfig.DirectedTransitionAnimationConfig> rows = rows();
        // Example: rowsTop 52, scroll 10, click at y 80 gives (80-52+10)/22 = 1, the second row.
        int idx = (int) ((mouseY - rowsTop + scroll) / ROW_H);
        if (idx < 0 || idx >= rows.size()) return false;

        // Commits the previous row's typed exit time before the selection moves, since the edit
        // box is shared.
        storeExitTimeForSelected();
        ModelPresetConfig.DirectedTransitionAnimationConfig cfg = rows.get(idx);
        selectedKey = keyOf(cfg);
        rowTimeField.setValue(String.format(Locale.ROOT, "%.2f", clamp01(cfg.exitNormalizedTime)));

        // Recomputes the clicked row's on-screen top and the column x positions to match the
        // render layout, then tests which cell was hit.
        int rowY = rowsTop + idx * ROW_H - scroll;
        int fromX = left + 6;
        int toX = fromX + COL_FROM_W + 10;
        int clipX = toX + COL_TO_W + 10;
        int exitX = right - (COL_EXIT_W + 6 + COL_TIME_W + 8);
        int timeX = exitX + COL_EXIT_W + 6;
        int x = (int) mouseX;
        int y = (int) mouseY;

        // Opening a dropdown records the row index and field and resets option scroll to the first
        // option.
        if (inBox(x, y, fromX, rowY + 2, COL_FROM_W, DROPDOWN_ROW_H)) {
            openSelectRow = idx;
            openSelectField = SelectField.FROM;
            openSelectOptionScroll = 0;
        }
        else if (inBox(x, y, toX, rowY + 2, COL_TO_W, DROPDOWN_ROW_H)) {
            openSelectRow = idx;
            openSelectField = SelectField.TO;
            openSelectOptionScroll = 0;
        }
        else if (inBox(x, y, exitX, rowY + 2, COL_EXIT_W, DROPDOWN_ROW_H)) {
            toggleSelectedExitMode();
        }
        else if (cfg.exitMode == ModelPresetConfig.TransitionStateExitMode.ON_NORMALIZED_TIME && inBox(x, y, timeX, rowY + 2, COL_TIME_W, DROPDOWN_ROW_H)) {
            setFocused(rowTimeField);
        }
        else {
            openSelectRow = -1;
            openSelectField = SelectField.NONE;
        }

        syncSelectionWidgets();
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {

        // While a dropdown is open, the wheel scrolls its options instead of the table.
        if (openSelectField != SelectField.NONE && openSelectRow >= 0) {
            return handleOpenSelectScroll((int) mouseX, (int) mouseY, verticalAmount);
        }

        // Equals bottom - rowsTop from the render layout. One wheel notch of +1 moves the table up
        // one 22 px row, clamped to 0..maxScroll.
        int rowsViewportH = (height - 36) - 36 - HEADER_H;
        int maxScroll = Math.max(0, rows().size() * ROW_H - rowsViewportH);
        scroll = Math.max(0, Math.min(maxScroll, (int) (scroll - (verticalAmount * ROW_H))));
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        final int keyCode = event.key();
        final int scanCode = event.scancode();
        final int modifiers = event.modifiers();
        if (openSelectField != SelectField.NONE && openSelectRow >= 0) {
            // Escape closes only the dropdown, not the screen, and every other key is swallowed so
            // no widget reacts to it.
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) { openSelectRow = -1; openSelectField = SelectField.NONE; }
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
        final int keyCode = event.key();
        final int scanCode = event.scancode();
        final int modifiers = event.modifiers();
        // Releases are swallowed while a dropdown is open, matching keyPressed.
        if (openSelectField != SelectField.NONE && openSelectRow >= 0) return true;
            return super.keyReleased(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        final char chr = (char) event.codepoint();
        final int modifiers = 0;
        // Typed characters are swallowed while a dropdown is open, so the time field gets no
        // input.
        if (openSelectField != SelectField.NONE && openSelectRow >= 0) return true;
                return super.charTyped(event);
    }

    private boolean isMouseOnOpenSelectUi(int mouseX, int mouseY, int left, int right, int top, int bottom) {
        // Returns false when no dropdown is open, because openSelectGeometry then returns null.
        OpenSelectGeometry g = openSelectGeometry(left, right, top, bottom, rows());
        if (g == null) return false;
        return inBox(mouseX, mouseY, g.panelX, g.panelY, g.panelW, g.panelH)
                || inBox(mouseX, mouseY, g.selectX, g.selectY, g.selectW, g.selectH);
    }

    /**
     * Draws the open option list for openSelectRow. The option equal to the row's current FROM or
     * TO value is filled blue, and a hovered option gets a grey fill and outline.
     */
    private void renderOpenSelectDropdown(GuiGraphicsExtractor ctx, int mouseX, int mouseY,
                                          List<ModelPresetConfig.DirectedTransitionAnimationConfig> rows,
                                          int left, int right, int top, int bottom,
                                          int fromX, int toX) {
        OpenSelectGeometry g = openSelectGeometry(left, right, top, bottom, rows);
        if (g == null || g.optionCount <= 0) return;

        List<String> options = openSelectOptions();
        if (options.isEmpty()) return;
        if (openSelectRow < 0 || openSelectRow >= rows.size()) return;

        ModelPresetConfig.DirectedTransitionAnimationConfig cfg = rows.get(openSelectRow);
        String active = openSelectField == SelectField.FROM ? cfg.fromState : cfg.toState;

        ctx.fill(g.panelX, g.panelY, g.panelX + g.panelW, g.panelY + g.panelH, 0xFF0F0F0F);
        ctx.outline(g.panelX, g.panelY, g.panelW, g.panelH, 0xFFCCCCCC);

        ctx.enableScissor(g.panelX + 1, g.panelY + 1, g.panelX + g.panelW - 1, g.panelY + g.panelH - 1);
        for (int i = 0; i < g.visibleRows; i++) {
            // Visible slot i shows option i + openSelectOptionScroll; slots past the end of the
            // list are left empty.
            int optionIndex = i + openSelectOptionScroll;
            if (optionIndex < 0 || optionIndex >= options.size()) continue;
            String value = options.get(optionIndex);
            int oy = g.panelY + 1 + i * DROPDOWN_ROW_H;
            boolean hovered = inBox(mouseX, mouseY, g.panelX + 1, oy, g.panelW - 2, DROPDOWN_ROW_H);
            boolean selected = value.equals(active);
            int bg = selected ? 0xFF005599 : (hovered ? 0xFF454545 : 0x00000000);
            if (bg != 0x00000000) {
                ctx.fill(g.panelX + 1, oy, g.panelX + g.panelW - 1, oy + DROPDOWN_ROW_H, bg);
            }
            if (hovered) ctx.outline(g.panelX + 1, oy, g.panelW - 2, DROPDOWN_ROW_H, 0xFF9A9A9A);
            ctx.text(this.tr, trim(value, g.panelW - 10), g.panelX + 4, oy + 5, selected ? 0xFFFFFFFF : 0xFFE6F3FF);
        }
        ctx.disableScissor();
    }

    /**
     * Every click closes the dropdown and returns true, so a click outside the panel is used up
     * closing it and never reaches the widgets beneath.
     */
    private boolean handleOpenSelectClick(int mouseX, int mouseY) {
        int left = 14;
        int right = width - 14;
        int top = 36;
        int bottom = height - 36;
        List<ModelPresetConfig.DirectedTransitionAnimationConfig> rows = rows();
        OpenSelectGeometry g = openSelectGeometry(left, right, top, bottom, rows);
        if (g == null || g.optionCount <= 0) {
            openSelectRow = -1;
            openSelectField = SelectField.NONE;
            return true;
        }

        if (inBox(mouseX, mouseY, g.panelX, g.panelY, g.panelW, g.panelH)) {
            List<String> options = openSelectOptions();
            // The 1 px subtracted is the panel border. Example: click 40 px below panelY gives
            // (40-1)/18 = 2, the third visible option, plus the option scroll.
            int local = mouseY - g.panelY - 1;
            int idx = local / DROPDOWN_ROW_H;
            if (idx >= 0 && idx < g.visibleRows) {
                int optionIndex = idx + openSelectOptionScroll;
                if (optionIndex >= 0 && optionIndex < options.size()) {
                    // The chosen config key goes through parseState, which falls back to the
                    // main-hand state for an unknown key.
                    AnimationState chosen = parseState(options.get(optionIndex));
                    setSelectedState(openSelectField == SelectField.FROM, chosen);
                }
            }
            openSelectRow = -1;
            openSelectField = SelectField.NONE;
            return true;
        }

        openSelectRow = -1;
        openSelectField = SelectField.NONE;
        return true;
    }

    /**
     * Scrolls the option list by whole wheel steps while the pointer is on the panel. It returns
     * true in every case, so the table never scrolls while a dropdown is open.
     */
    private boolean handleOpenSelectScroll(int mouseX, int mouseY, double verticalAmount) {
        int left = 14;
        int right = width - 14;
        int top = 36;
        int bottom = height - 36;
        OpenSelectGeometry g = openSelectGeometry(left, right, top, bottom, rows());
        if (g == null || g.optionCount <= 0) return true;

        if (inBox(mouseX, mouseY, g.panelX, g.panelY, g.panelW, g.panelH)) {
            if (g.optionCount > g.visibleRows) {
                int maxScroll = Math.max(0, g.optionCount - g.visibleRows);
                openSelectOptionScroll = Math.max(0, Math.min(maxScroll, (int) (openSelectOptionScroll - verticalAmount)));
            }
            return true;
        }
        return true;
    }

    /**
     * Computes the select box and the panel under it for the open dropdown; returns null when
     * nothing is open or the row index is stale. As a side effect it clamps
     * openSelectOptionScroll.
     */
    private OpenSelectGeometry openSelectGeometry(int left, int right, int top, int bottom,
                                                  List<ModelPresetConfig.DirectedTransitionAnimationConfig> rows) {
        if (openSelectField == SelectField.NONE || openSelectRow < 0 || rows == null || openSelectRow >= rows.size()) return null;

        int rowsTop = top + HEADER_H;
        int rowY = rowsTop + openSelectRow * ROW_H - scroll;
        int fromX = left + 6;
        int toX = fromX + COL_FROM_W + 10;
        int selectX = openSelectField == SelectField.FROM ? fromX : toX;
        int selectW = openSelectField == SelectField.FROM ? COL_FROM_W : COL_TO_W;
        int selectY = rowY + 2;
        int selectH = DROPDOWN_ROW_H;

        List<String> options = openSelectOptions();
        int optionCount = options.size();
        // Shows up to 8 options and at least 1. Example: 5 options give 5 rows and panelH 5*18+2 =
        // 92.
        int visibleRows = Math.max(1, Math.min(DROPDOWN_MAX_VISIBLE, Math.max(1, optionCount)));
        int panelH = visibleRows * DROPDOWN_ROW_H + 2;

        // The panel opens below the row. If it would pass bottom-2 it flips above the row, and it
        // is then pushed down to rowsTop if needed.
        int panelY = rowY + ROW_H;
        if (panelY + panelH > bottom - 2) panelY = rowY - panelH;
        if (panelY < rowsTop) panelY = rowsTop;

        int maxOptScroll = Math.max(0, optionCount - visibleRows);
        if (openSelectOptionScroll > maxOptScroll) openSelectOptionScroll = maxOptScroll;

        return new OpenSelectGeometry(selectX, panelY, selectW, panelH, selectX, selectY, selectW, selectH, optionCount, visibleRows);
    }

    /**
     * Options are the config keys of every ItemAnimationState, in declaration order.
     */
    private static List<String> openSelectOptions() {
        List<String> out = new ArrayList<>();
        for (ItemAnimationState state : ItemAnimationState.values()) {
            out.add(state.configKey());
        }
        return out;
    }

    @Override
    public void onClose() {
        // Returns to the parent without writing working back, which is how Cancel discards edits.
        if (minecraft != null) minecraft.gui.setScreen(parent);
    }

    /**
     * Adds a new row that starts as IDLE->WALKING after keyOf normalizes it. While that key
     * already exists, TO advances one state at a time, and after more tries than there are item
     * states it gives up with a status message.
     */
    private void addEntry() {
        storeExitTimeForSelected();
        ModelPresetConfig.DirectedTransitionAnimationConfig cfg = new ModelPresetConfig.DirectedTransitionAnimationConfig();
        cfg.fromState = AnimationState.IDLE.name();
        cfg.toState = AnimationState.WALKING.name();
        String key = keyOf(cfg);
        int tries = 0;
        while (working.containsKey(key)) {
            if (++tries > ItemAnimationState.values().length) {
                setStatus("No unused target state is left for " + cfg.fromState + ".", 0xFFFF5555);
                return;
            }
            cfg.toState = nextState(parseState(cfg.toState)).name();
            key = keyOf(cfg);
        }
        // The new row goes to the end of working's order and becomes the selected row.
        working.put(key, cfg);
        selectedKey = key;
        openSelectRow = -1;
        openSelectField = SelectField.NONE;
        openSelectOptionScroll = 0;
        syncSelectionWidgets();
    }

    /**
     * Drops the selected entry and clears the selection and any open dropdown; it does nothing
     * when no row is selected.
     */
    private void removeSelected() {
        if (selectedKey == null) return;
        working.remove(selectedKey);
        selectedKey = null;
        openSelectRow = -1;
        openSelectField = SelectField.NONE;
        openSelectOptionScroll = 0;
        syncSelectionWidgets();
    }

    /**
     * Advances the FROM or TO state of the selected row to the next item state, wrapping around,
     * through setSelectedState.
     */
    private void cycleSelectedState(boolean from) {
        ModelPresetConfig.DirectedTransitionAnimationConfig cfg = selected();
        if (cfg == null || selectedKey == null) return;
        AnimationState next = nextState(parseState(from ? cfg.fromState : cfg.toState));
        setSelectedState(from, next);
    }

    /**
     * Changes FROM or TO on the selected row and re-keys its entry. If the new key belongs to
     * another row, both fields go back to their old values and a status message is shown.
     */
    private void setSelectedState(boolean from, AnimationState target) {
        ModelPresetConfig.DirectedTransitionAnimationConfig cfg = selected();
        if (cfg == null || selectedKey == null || target == null) return;

        String oldFrom = cfg.fromState;
        String oldTo = cfg.toState;
        String oldKey = selectedKey;
        String stateName = canonical(target).name();
        if (from) cfg.fromState = stateName;
        else cfg.toState = stateName;

        String newKey = keyOf(cfg);
        if (!oldKey.equals(newKey) && working.containsKey(newKey)) {
            cfg.fromState = oldFrom;
            cfg.toState = oldTo;
            setStatus("Transition " + newKey + " already exists.", 0xFFFF5555);
            return;
        }

        // remove followed by put moves the entry to the end of working's insertion order, so the
        // row moves to the bottom of the table.
        working.remove(oldKey);
        working.put(newKey, cfg);
        selectedKey = newKey;
    }

    private void toggleSelectedExitMode() {
        ModelPresetConfig.DirectedTransitionAnimationConfig cfg = selected();
        if (cfg == null) return;
        // Stores the typed time first. This only happens while the row is still in normalized-time
        // mode, so the value is not lost when leaving that mode.
        storeExitTimeForSelected();
        cfg.exitMode = cfg.exitMode == ModelPresetConfig.TransitionStateExitMode.ON_NORMALIZED_TIME
                ? ModelPresetConfig.TransitionStateExitMode.ON_ANIM_END
                : ModelPresetConfig.TransitionStateExitMode.ON_NORMALIZED_TIME;
        // On entering normalized-time mode, a stored out-of-range time is clamped and shown, for
        // example 1.4 becomes "1.00".
        if (cfg.exitMode == ModelPresetConfig.TransitionStateExitMode.ON_NORMALIZED_TIME) {
            cfg.exitNormalizedTime = clamp01(cfg.exitNormalizedTime);
            rowTimeField.setValue(String.format(Locale.ROOT, "%.2f", cfg.exitNormalizedTime));
        }
    }

    private void importOrEditSelectedClip() {
        ModelPresetConfig.DirectedTransitionAnimationConfig cfg = selected();
        if (cfg == null || minecraft == null) return;
        // The import screen is aimed at the canonical TO state. chainIndex is -1 when the row has
        // no clip and 0 when one exists, which also selects "Imported" or "Updated" in the status
        // text.
        AnimationState targetState = canonical(parseState(cfg.toState));
        String existingPath = cfg.animationFile == null || cfg.animationFile.isBlank() ? null : cfg.animationFile;
        int chainIndex = existingPath == null ? -1 : 0;
        // Only a copy of the import settings is handed over; this row changes only when the
        // callback runs.
        ModelPresetConfig.AnimationImportConfig seed = copyImportConfig(cfg.animationConfig);
        minecraft.gui.setScreen(new AnimationImportScreen(this, preset, targetState, chainIndex, existingPath, seed,
                (state, idx, relativePath, importedConfig) -> {
                    // The callback writes the new clip path and a copy of the imported settings
                    // into this working entry.
                    cfg.animationFile = relativePath;
                    cfg.animationConfig = copyImportConfig(importedConfig);
                    String action = chainIndex >= 0 ? "Updated" : "Imported";
                    setStatus(action + " clip: " + relativePath, 0xFF55FF55);
                    syncSelectionWidgets();
                }));
    }

    /**
     * Commits the typed time, replaces outputMap's contents with the working entries themselves,
     * then returns to the parent.
     */
    private void save() {
        storeExitTimeForSelected();
        outputMap.clear();
        outputMap.putAll(working);
        if (minecraft != null) minecraft.gui.setScreen(parent);
    }

    /**
     * Reads the shared field into the selected row only in normalized-time mode. Unparsable text
     * keeps the old value, and the result is clamped and shown again to two decimals, for example
     * "1.7" becomes 1.0 and "1.00".
     */
    private void storeExitTimeForSelected() {
        ModelPresetConfig.DirectedTransitionAnimationConfig cfg = selected();
        if (cfg == null) return;
        if (cfg.exitMode != ModelPresetConfig.TransitionStateExitMode.ON_NORMALIZED_TIME) return;
        cfg.exitNormalizedTime = clamp01(parseFloat(rowTimeField.getValue(), cfg.exitNormalizedTime));
        rowTimeField.setValue(String.format(Locale.ROOT, "%.2f", cfg.exitNormalizedTime));
    }

    /**
     * Returns a snapshot list in working's order; row indices used for clicks and dropdowns refer
     * to this order.
     */
    private List<ModelPresetConfig.DirectedTransitionAnimationConfig> rows() {
        return new ArrayList<>(working.values());
    }

    private ModelPresetConfig.DirectedTransitionAnimationConfig selected() {
        if (selectedKey == null) return null;
        return working.get(selectedKey);
    }

    private void syncSelectionWidgets() {
        boolean has = selected() != null;
        removeBtn.active = has;
        importEditBtn.active = has;
    }

    /**
     * Builds the "FROM->TO" key from both states after mapping them through the item-state table.
     * It also writes the canonical names back into cfg, so calling it changes stored values.
     */
    private static String keyOf(ModelPresetConfig.DirectedTransitionAnimationConfig cfg) {
        AnimationState from = canonical(parseState(cfg.fromState));
        AnimationState to = canonical(parseState(cfg.toState));
        cfg.fromState = from.name();
        cfg.toState = to.name();
        return from.name() + "->" + to.name();
    }

    /**
     * Maps a config string to an animation state through the item-state keys; null, blank or
     * unknown text gives the main-hand state's mapping.
     */
    private static AnimationState parseState(String raw) {
        if (raw == null || raw.isBlank()) {
            return ItemAnimationState.IN_MAIN_HAND.mappedState();
        }
        ItemAnimationState mapped = ItemAnimationState.fromConfigKey(raw);
        if (mapped != null) return mapped.mappedState();
        return ItemAnimationState.IN_MAIN_HAND.mappedState();
    }

    /**
     * Re-maps a state by its name through the item-state keys; null or an unlisted name gives the
     * main-hand mapping.
     */
    private static AnimationState canonical(AnimationState state) {
        ItemAnimationState mapped = ItemAnimationState.fromConfigKey(state == null ? null : state.name());
        if (mapped != null) return mapped.mappedState();
        return ItemAnimationState.IN_MAIN_HAND.mappedState();
    }

    /**
     * Steps to the next item state by ordinal and wraps to the first after the last. An unlisted
     * state counts as main hand, so the result is the state after it.
     */
    private static AnimationState nextState(AnimationState state) {
        ItemAnimationState current = ItemAnimationState.fromConfigKey(state == null ? null : state.name());
        if (current == null) current = ItemAnimationState.IN_MAIN_HAND;
        ItemAnimationState[] values = ItemAnimationState.values();
        int idx = (current.ordinal() + 1) % values.length;
        return values[idx].mappedState();
    }

    private void setStatus(String message, int color) {
        this.status = message;
        this.statusColor = color;
    }

    /**
     * Shortens text to fit widthPx, reserving room for "..."; a width narrower than the ellipsis
     * leaves only "...".
     */
    private String trim(String text, int widthPx) {
        if (text == null) return "";
        if (tr.width(text) <= widthPx) return text;
        return tr.plainSubstrByWidth(text, Math.max(0, widthPx - tr.width("..."))) + "...";
    }

    /**
     * Draws a dark box with a border that is brightest when open and lighter when hovered, the
     * label inset 4 px, and a "^" or "v" marker at the right edge.
     */
    private void drawSelectBox(GuiGraphicsExtractor ctx, int x, int y, int w, int h, String text, int textColor, boolean open, boolean hovered) {
        ctx.fill(x, y, x + w, y + h, 0xFF1A1A1A);
        int border = open ? 0xFFEDEDED : (hovered ? 0xFF9A9A9A : 0xFF777777);
        ctx.outline(x, y, w, h, border);
        ctx.text(tr, text, x + 4, y + 5, textColor);
        ctx.text(tr, open ? "^" : "v", x + w - 8, y + 5, 0xFFAAAAAA);
    }

    /**
     * Half-open bounds: a box at x 20 with width 92 contains x 20 through 111.
     */
    private static boolean inBox(int x, int y, int bx, int by, int bw, int bh) {
        return x >= bx && x < bx + bw && y >= by && y < by + bh;
    }

    /**
     * Copies one transition, giving the copy its own import config object, so edits on the copy
     * leave the source entry's fields unchanged.
     */
    private static ModelPresetConfig.DirectedTransitionAnimationConfig copyTransition(ModelPresetConfig.DirectedTransitionAnimationConfig src) {
        ModelPresetConfig.DirectedTransitionAnimationConfig c = new ModelPresetConfig.DirectedTransitionAnimationConfig();
        c.fromState = src.fromState;
        c.toState = src.toState;
        c.animationFile = src.animationFile;
        c.animationConfig = copyImportConfig(src.animationConfig);
        c.exitMode = src.exitMode;
        c.exitNormalizedTime = src.exitNormalizedTime;
        return c;
    }

    /**
     * Any parse failure, including null text, or a non-finite result such as "NaN" returns the
     * fallback.
     */
    private static float parseFloat(String raw, float fallback) {
        try {
            float v = Float.parseFloat(raw.trim());
            return Float.isFinite(v) ? v : fallback;
        }
        catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Non-finite input becomes 1; other values are limited to 0..1, for example -0.2 becomes 0.
     */
    private static float clamp01(float value) {
        if (!Float.isFinite(value)) return 1f;
        if (value < 0f) return 0f;
        if (value > 1f) return 1f;
        return value;
    }

    /**
     * A null source yields a new default config. Null enum fields fall back to CUSTOM, Y,
     * MODEL_SPACE and MANUAL, and play rate and blocked bones pass through StateAnimationEntry's
     * sanitizers.
     */
    private static ModelPresetConfig.AnimationImportConfig copyImportConfig(ModelPresetConfig.AnimationImportConfig src) {
        ModelPresetConfig.AnimationImportConfig c = new ModelPresetConfig.AnimationImportConfig();
        if (src == null) return c;
        c.overrideEnabled = src.overrideEnabled;
        c.axisPreset = src.axisPreset == null ? ModelPresetConfig.AnimationImportConfig.AxisPreset.CUSTOM : src.axisPreset;
        c.upAxis = src.upAxis == null ? ModelPresetConfig.UpAxis.Y : src.upAxis;
        c.rotationX = src.rotationX;
        c.rotationY = src.rotationY;
        c.rotationZ = src.rotationZ;
        c.overrideSpace = src.overrideSpace == null ? ModelPresetConfig.AnimationImportConfig.OverrideSpace.MODEL_SPACE : src.overrideSpace;
        c.bindPoseCompensation = src.bindPoseCompensation;
        c.importPolicy = src.importPolicy == null ? ModelPresetConfig.ImportScalePolicy.MANUAL : src.importPolicy;
        c.manualScaleMultiplier = src.manualScaleMultiplier;
        c.scale = src.scale;
        c.translationMultiplierX = src.translationMultiplierX;
        c.translationMultiplierY = src.translationMultiplierY;
        c.translationMultiplierZ = src.translationMultiplierZ;
        c.scaleMultiplierX = src.scaleMultiplierX;
        c.scaleMultiplierY = src.scaleMultiplierY;
        c.scaleMultiplierZ = src.scaleMultiplierZ;
        c.ignoreScaleKeys = src.ignoreScaleKeys;
        c.rootMotionBone = src.rootMotionBone == null ? "" : src.rootMotionBone;
        c.rootMotionMultiplierX = src.rootMotionMultiplierX;
        c.rootMotionMultiplierY = src.rootMotionMultiplierY;
        c.rootMotionMultiplierZ = src.rootMotionMultiplierZ;
        c.lockInPlace = src.lockInPlace;
        c.playRate = StateAnimationEntry.sanitizePlayRate(src.playRate);
        c.reversed = src.reversed;
        c.loopOnEnd = src.loopOnEnd;
        c.blockedBones = new ArrayList<>(StateAnimationEntry.sanitizeBlockedBones(src.blockedBones));
        // Retargeting counts as enabled whenever the source has a non-empty bone map, even if its
        // flag is off.
        c.retargetEnabled = src.retargetEnabled || (src.retargetBoneMap != null && !src.retargetBoneMap.isEmpty());
        c.retargetBoneMap = new java.util.LinkedHashMap<>();
        if (src.retargetBoneMap != null && !src.retargetBoneMap.isEmpty()) {
            for (java.util.Map.Entry<String, String> e : src.retargetBoneMap.entrySet()) {
                if (e == null) continue;
                // Keys and values are trimmed, and pairs where either side ends up empty are
                // dropped.
                String key = e.getKey() == null ? "" : e.getKey().trim();
                String value = e.getValue() == null ? "" : e.getValue().trim();
                if (key.isEmpty() || value.isEmpty()) continue;
                c.retargetBoneMap.put(key, value);
            }
        }
        return c;
    }

    /**
     * Bounds of the open dropdown panel and its select box; panelX and panelW always equal selectX
     * and selectW.
     */
    private record OpenSelectGeometry(int panelX, int panelY, int panelW, int panelH,
                                      int selectX, int selectY, int selectW, int selectH,
                                      int optionCount, int visibleRows) {}
}
