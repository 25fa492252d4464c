/*
 * A Minecraft client screen for editing directed transition clips, each entry tied to one FROM
 * state, one TO state, an optional clip file, its import settings and an exit rule. The
 * constructor copies the caller's map into an insertion-ordered working map, and every edit
 * changes only those copies. Save clears the caller's map and fills it with the working entries;
 * Cancel just returns to the parent screen. While a FROM or TO dropdown is open it takes every
 * click, scroll and key event. A single shared time field is moved onto the selected row, and its
 * text is written back to that row's config before the selection changes, an entry is added, the
 * exit mode is toggled or the map is saved.
 */
package com.jaltevia.customs.fbxmoffler.ui;

import com.jaltevia.customs.fbxmoffler.animation.AnimationState;
import com.jaltevia.customs.fbxmoffler.animation.StateAnimationEntry;
import com.jaltevia.customs.fbxmoffler.preset.ModelPreset;
import com.jaltevia.customs.fbxmoffler.preset.ModelPresetConfig.AnimationImportConfig;
import com.jaltevia.customs.fbxmoffler.preset.ModelPresetConfig.DirectedTransitionAnimationConfig;
import com.jaltevia.customs.fbxmoffler.preset.ModelPresetConfig.ImportScalePolicy;
import com.jaltevia.customs.fbxmoffler.preset.ModelPresetConfig.TransitionStateExitMode;
import com.jaltevia.customs.fbxmoffler.preset.ModelPresetConfig.UpAxis;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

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

/**
 * Rows are laid out from fixed pixel constants, and the same layout sums are repeated in
 * rendering, click handling, scrolling and dropdown geometry, so a change to one constant or
 * offset must be made in each of them.
 */
public class DirectedTransitionMappingScreen extends Screen {
    /**
     * Pixel sizes: a list row, the column header strip, a dropdown option row, the option cap
     * before the dropdown scrolls, and the fixed widths of the FROM, TO, exit-mode and exit-time
     * boxes.
     */
    private static final int ROW_H = 22;
    private static final int HEADER_H = 16;
    private static final int DROPDOWN_ROW_H = 18;
    private static final int DROPDOWN_MAX_VISIBLE = 8;
    private static final int COL_FROM_W = 92;
    private static final int COL_TO_W = 92;
    private static final int COL_EXIT_W = 74;
    private static final int COL_TIME_W = 48;

    /**
     * Which select box on the open row has its dropdown shown; NONE means no dropdown is open.
     */
    private enum SelectField {
        NONE,
        FROM,
        TO
    }

    private final Screen parent;
    private final ModelPreset preset;
    /**
     * The caller's map, which is written only by save(); the caller sees no edits until then.
     */
    private final Map<String, DirectedTransitionAnimationConfig> outputMap;
    /**
     * Working copies in insertion order, and that order is the row order on screen; a re-keyed
     * entry is removed and put back, so it moves to the end.
     */
    private final Map<String, DirectedTransitionAnimationConfig> working = new LinkedHashMap<>();

    /**
     * Key of the selected row, or null; the row is found by key, not by index, so it survives
     * re-ordering.
     */
    private String selectedKey = null;
    /**
     * Pixel offset of the row list, clamped to the content height both while rendering and while
     * scrolling.
     */
    private int scroll = 0;
    /**
     * Index into rows() of the row whose dropdown is open, or -1; it is only meaningful together
     * with openSelectField.
     */
    private int openSelectRow = -1;
    private SelectField openSelectField = SelectField.NONE;
    /**
     * Index of the first option shown in the open dropdown, clamped each time the geometry is
     * computed.
     */
    private int openSelectOptionScroll = 0;

    private Button addBtn;
    private Button removeBtn;
    private Button importEditBtn;
    private Button saveBtn;
    private Button cancelBtn;

    /**
     * Single edit box reused for whichever selected row is in normalized-time mode; it is never
     * created per row.
     */
    private EditBox rowTimeField;
    /**
     * Font taken from the client when the screen is built, used for width measuring in trim() and
     * for text in select boxes and dropdown options.
     */
    private final Font tr;
    private String status = "";
    /**
     * ARGB colour of the status line: white by default, red for key clashes, green after an
     * import.
     */
    private int statusColor = 0xFFFFFFFF;

    /**
     * The title includes the preset's configured name, so preset.config must be set when the
     * screen is built.
     */
    public DirectedTransitionMappingScreen(Screen parent, ModelPreset preset, Map<String, DirectedTransitionAnimationConfig> outputMap) {
        super(Component.literal("Directed Transition States - " + preset.config.name));
        this.parent = parent;
        this.preset = preset;
        this.outputMap = outputMap;
        this.tr = Minecraft.getInstance().font;

        // A null map gives an empty editor and null values are dropped; each kept value is copied,
        // so edits never touch the caller's config objects before Save.
        if (outputMap != null) {
            for (Map.Entry<String, DirectedTransitionAnimationConfig> e : outputMap.entrySet()) {
                DirectedTransitionAnimationConfig v = e.getValue();
                if (v == null) continue;
                working.put(e.getKey(), copyTransition(v));
            }
        }
    }

    /**
     * Buttons sit on one row 28 px above the bottom edge, laid out around the horizontal centre;
     * the time field starts hidden and is shown by rendering only when it applies.
     */
    @Override
    protected void init() {
        int cx = this.width / 2;
        int y = this.height - 28;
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

        this.addRenderableWidget(addBtn);
        this.addRenderableWidget(removeBtn);
        this.addRenderableWidget(importEditBtn);
        this.addRenderableWidget(saveBtn);
        this.addRenderableWidget(cancelBtn);

        // The field allows 8 characters, enough for values like "0.25" or "1.00"; its text is
        // parsed and clamped when it is committed, not while typing.
        rowTimeField = new EditBox(this.font, 0, 0, COL_TIME_W, 18, Component.literal("0..1"));
        rowTimeField.setMaxLength(8);
        rowTimeField.setValue("1.0");
        rowTimeField.visible = false;
        rowTimeField.active = false;
        this.addRenderableWidget(rowTimeField);
        // This must run after the buttons exist, because it sets removeBtn and importEditBtn
        // directly.
        syncSelectionWidgets();
    }

    /**
     * Draws the header, the scrolled row list, the status line, the widgets and the open dropdown,
     * in that order, so each later layer paints over the earlier ones.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        ctx.centeredText(this.font, this.title, this.width / 2, 8, 0xFFFFFFFF);
        ctx.centeredText(this.font, "Inline row controls: FROM / TO / Exit mode / Exit time.", this.width / 2, 20, 0xFFAAAAAA);

        int left = 14;
        int right = this.width - 14;
        int top = 36;
        int bottom = this.height - 36;
        ctx.fill(left, top, right, bottom, 0xAA111111);
        ctx.outline(left, top, right - left, bottom - top, 0xFF555555);

        // FROM, TO and Clip columns run left to right from the panel's left edge, while Exit and
        // its time box are fixed 136 px from the right edge, so only the Clip column grows with
        // the screen width.
        int fromX = left + 6;
        int toX = fromX + COL_FROM_W + 10;
        int clipX = toX + COL_TO_W + 10;
        int exitX = right - 136;
        int timeX = exitX + COL_EXIT_W + 6;
        ctx.text(this.font, "From", fromX + 4, top + 3, 0xFFCCCCCC);
        ctx.text(this.font, "To", toX + 4, top + 3, 0xFFCCCCCC);
        ctx.text(this.font, "Clip", clipX, top + 3, 0xFFCCCCCC);
        ctx.text(this.font, "Exit", exitX + 4, top + 3, 0xFFCCCCCC);

        // The time field is only shown on the selected row, re-enabled below.
        rowTimeField.visible = false;
        rowTimeField.active = false;

        List<DirectedTransitionAnimationConfig> rows = rows();
        int rowsTop = top + HEADER_H;
        int rowsViewportH = bottom - rowsTop;
        // The list may scroll until its last row reaches the viewport bottom; for example a height
        // of 240 gives a 152 px viewport, and 10 rows of 22 px give a maximum of 68. Clamping here
        // covers rows removed since the last scroll.
        int maxScroll = Math.max(0, rows.size() * ROW_H - rowsViewportH);
        if (scroll > maxScroll) {
            scroll = maxScroll;
        }

        // Over an open dropdown, hover highlights on rows, boxes and widgets are turned off so
        // nothing under the panel looks clickable.
        boolean blockUnderlyingHover = isMouseOnOpenSelectUi(mouseX, mouseY, left, right, top, bottom);

        ctx.enableScissor(left, rowsTop, right, bottom);
        for (int i = 0; i < rows.size(); i++) {
            int y = rowsTop + i * ROW_H - scroll;
            // Rows wholly outside the viewport are skipped; the scissor clips the ones that are
            // partly visible.
            if (y + ROW_H < rowsTop || y > bottom) {
                continue;
            }

            DirectedTransitionAnimationConfig cfg = rows.get(i);
            String key = keyOf(cfg);
            boolean selected = key.equals(selectedKey);
            boolean rowHovered = !blockUnderlyingHover && inBox(mouseX, mouseY, left, y, right - left, ROW_H);
            if (selected) {
                ctx.fill(left, y, right, y + ROW_H, 0xFF005599);
            } else if (rowHovered) {
                ctx.fill(left, y, right, y + ROW_H, 0xFF2A2A2A);
            }

            boolean fromOpen = (openSelectRow == i && openSelectField == SelectField.FROM);
            boolean toOpen = (openSelectRow == i && openSelectField == SelectField.TO);
            boolean fromHovered = !blockUnderlyingHover && inBox(mouseX, mouseY, fromX, y + 2, COL_FROM_W, 18);
            boolean toHovered = !blockUnderlyingHover && inBox(mouseX, mouseY, toX, y + 2, COL_TO_W, 18);
            // Text is cut 14 px short of the box width so it leaves room for the arrow glyph.
            drawSelectBox(ctx, fromX, y + 2, COL_FROM_W, 18, trim(cfg.fromState, COL_FROM_W - 14), 0xFFE6F3FF, fromOpen, fromHovered);
            drawSelectBox(ctx, toX, y + 2, COL_TO_W, 18, trim(cfg.toState, COL_TO_W - 14), 0xFFE6F3FF, toOpen, toHovered);

            String clip = (cfg.animationFile == null || cfg.animationFile.isBlank()) ? "(none)" : cfg.animationFile;
            ctx.text(this.font, trim(clip, Math.max(16, exitX - clipX - 6)), clipX, y + 6, 0xFF55FF55);

            String exitLabel = cfg.exitMode == TransitionStateExitMode.ON_NORMALIZED_TIME ? "End @ t" : "End";
            boolean exitHovered = !blockUnderlyingHover && inBox(mouseX, mouseY, exitX, y + 2, COL_EXIT_W, 18);
            drawSelectBox(ctx, exitX, y + 2, COL_EXIT_W, 18, exitLabel, 0xFFFFE2A8, false, exitHovered);

            // The time box shows the clamped stored value; on the selected row the live edit box
            // is laid over it.
            if (cfg.exitMode == TransitionStateExitMode.ON_NORMALIZED_TIME) {
                drawSelectBox(ctx, timeX, y + 2, COL_TIME_W, 18, String.format(Locale.ROOT, "%.2f", clamp01(cfg.exitNormalizedTime)), 0xFFD5FFD5, false, false);
                if (selected) {
                    rowTimeField.setX(timeX + 1);
                    rowTimeField.setY(y + 3);
                    rowTimeField.visible = true;
                    rowTimeField.active = true;
                    // The field is refreshed from the config only while unfocused, so text the
                    // user is typing is not overwritten each frame.
                    if (!rowTimeField.isFocused()) {
                        rowTimeField.setValue(String.format(Locale.ROOT, "%.2f", clamp01(cfg.exitNormalizedTime)));
                    }
                }
            }
        }
        ctx.disableScissor();

        if (!status.isEmpty()) {
            ctx.centeredText(this.font, status, this.width / 2, this.height - 50, statusColor);
        }

        // Move the mouse off-screen for widgets while it is over the open dropdown.
        int superMouseX = blockUnderlyingHover ? -10_000 : mouseX;
        int superMouseY = blockUnderlyingHover ? -10_000 : mouseY;
        super.extractRenderState(ctx, superMouseX, superMouseY, delta);

        // The dropdown is drawn after super so it paints over buttons and the time field; the
        // stale-index check guards against rows removed while it was open.
        if (openSelectRow >= 0 && openSelectField != SelectField.NONE && openSelectRow < rows.size()) {
            ctx.pose().pushMatrix();
            renderOpenSelectDropdown(ctx, mouseX, mouseY, rows, left, right, top, bottom, fromX, toX);
            ctx.pose().popMatrix();
        }
    }

    /**
     * Clicks go first to an open dropdown, then to the widgets, then to the row list, where the
     * clicked row is selected before its FROM, TO, exit or time box is acted on.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();
        // While a dropdown is open every click is consumed here, including clicks outside it,
        // which only close it.
        if (openSelectField != SelectField.NONE && openSelectRow >= 0) {
            return handleOpenSelectClick((int) mouseX, (int) mouseY);
        }

        // Buttons and the time field get the click before row hit-testing, so a click on the
        // visible edit box focuses it rather than reselecting the row.
        if (super.mouseClicked(event, doubleClick)) return true;

        int left = 14;
        int right = this.width - 14;
        int top = 36;
        int bottom = this.height - 36;
        int rowsTop = top + HEADER_H;
        if (mouseX < left || mouseX >= right || mouseY < rowsTop || mouseY >= bottom) {
            return false;
        }

        List<DirectedTransitionAnimationConfig> rows = rows();
        // Row index comes from the scrolled y; for example mouseY 100, rowsTop 52 and scroll 10
        // give (100 - 52 + 10) / 22 = 2.
        int idx = (int) ((mouseY - rowsTop + scroll) / ROW_H);
        if (idx < 0 || idx >= rows.size()) {
            return false;
        }

        // Text typed for the previous row is stored into that row's config before the shared field
        // is given the new row's value.
        storeExitTimeForSelected();
        DirectedTransitionAnimationConfig cfg = rows.get(idx);
        selectedKey = keyOf(cfg);
        rowTimeField.setValue(String.format(Locale.ROOT, "%.2f", clamp01(cfg.exitNormalizedTime)));

        int rowY = rowsTop + idx * ROW_H - scroll;
        int fromX = left + 6;
        int toX = fromX + COL_FROM_W + 10;
        int clipX = toX + COL_TO_W + 10;
        int exitX = right - 136;
        int timeX = exitX + COL_EXIT_W + 6;
        int x = (int) mouseX;
        int y = (int) mouseY;

        // Box actions apply to the row just selected, which is why the dropdown handlers and the
        // exit toggle can work on selected() alone.
        if (inBox(x, y, fromX, rowY + 2, COL_FROM_W, 18)) {
            openSelectRow = idx;
            openSelectField = SelectField.FROM;
            openSelectOptionScroll = 0;
        } else if (inBox(x, y, toX, rowY + 2, COL_TO_W, 18)) {
            openSelectRow = idx;
            openSelectField = SelectField.TO;
            openSelectOptionScroll = 0;
        } else if (inBox(x, y, exitX, rowY + 2, COL_EXIT_W, 18)) {
            // The exit label box toggles the mode at once and opens no dropdown.
            toggleSelectedExitMode();
        } else if (cfg.exitMode == TransitionStateExitMode.ON_NORMALIZED_TIME && inBox(x, y, timeX, rowY + 2, COL_TIME_W, 18)) {
            setFocused(rowTimeField);
        } else {
            openSelectRow = -1;
            openSelectField = SelectField.NONE;
        }

        syncSelectionWidgets();
        return true;
    }

    /**
     * With a dropdown open, the wheel scrolls its options; otherwise it scrolls the list by one
     * row height per wheel unit, clamped to the content.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (openSelectField != SelectField.NONE && openSelectRow >= 0) {
            return handleOpenSelectScroll((int) mouseX, (int) mouseY, verticalAmount);
        }

        // The viewport height is the same figure rendering uses: bottom at height minus 36, rows
        // starting at 36 plus the header.
        int rowsViewportH = (this.height - 36) - (36 + HEADER_H);
        int maxScroll = Math.max(0, rows().size() * ROW_H - rowsViewportH);
        // A positive amount scrolls up; for example scroll 30 and amount -1 give 52, then clamped
        // to at most maxScroll.
        scroll = Math.max(0, Math.min(maxScroll, (int) (scroll - verticalAmount * ROW_H)));
        return true;
    }

    /**
     * While a dropdown is open all key presses are consumed so none reach the time field or the
     * screen.
     */
    @Override
    public boolean keyPressed(KeyEvent event) {
        int keyCode = event.key();
        int scanCode = event.scancode();
        int modifiers = event.modifiers();
        if (openSelectField != SelectField.NONE && openSelectRow >= 0) {
            // Escape closes the open dropdown instead of the screen.
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                openSelectRow = -1;
                openSelectField = SelectField.NONE;
            }
            return true;
        }
        return super.keyPressed(event);
    }

    /**
     * Releases are also consumed while a dropdown is open, matching the press handling.
     */
    @Override
    public boolean keyReleased(KeyEvent event) {
        int keyCode = event.key();
        int scanCode = event.scancode();
        int modifiers = event.modifiers();
        if (openSelectField != SelectField.NONE && openSelectRow >= 0) {
            return true;
        }
        return super.keyReleased(event);
    }

    /**
     * Typed characters are dropped while a dropdown is open, so the time field cannot change
     * behind it.
     */
    @Override
    public boolean charTyped(CharacterEvent event) {
        char chr = (char) event.codepoint();
        int modifiers = 0;
        if (openSelectField != SelectField.NONE && openSelectRow >= 0) {
            return true;
        }
        return super.charTyped(event);
    }

    /**
     * True when the pointer is over the dropdown panel or over the select box that opened it;
     * false when no dropdown is open.
     */
    private boolean isMouseOnOpenSelectUi(int mouseX, int mouseY, int left, int right, int top, int bottom) {
        OpenSelectGeometry g = openSelectGeometry(left, right, top, bottom, rows());
        if (g == null) {
            return false;
        }
        return inBox(mouseX, mouseY, g.panelX, g.panelY, g.panelW, g.panelH)
            || inBox(mouseX, mouseY, g.selectX, g.selectY, g.selectW, g.selectH);
    }

    /**
     * Paints the option panel with a scrolled window of options, filling the slot whose name
     * equals the row's current value and outlining the hovered one.
     */
    private void renderOpenSelectDropdown(GuiGraphicsExtractor ctx, int mouseX, int mouseY,
                                          List<DirectedTransitionAnimationConfig> rows,
                                          int left, int right, int top, int bottom, int fromX, int toX) {
        OpenSelectGeometry g = openSelectGeometry(left, right, top, bottom, rows);
        if (g == null || g.optionCount <= 0) {
            return;
        }

        // States in configs are canonical names after keyOf runs, so a plain string match finds
        // the active option.
        List<String> options = openSelectOptions();
        if (options.isEmpty()) {
            return;
        }
        if (openSelectRow < 0 || openSelectRow >= rows.size()) return;
        DirectedTransitionAnimationConfig cfg = rows.get(openSelectRow);
        String active = openSelectField == SelectField.FROM ? cfg.fromState : cfg.toState;

        ctx.fill(g.panelX, g.panelY, g.panelX + g.panelW, g.panelY + g.panelH, 0xFF0F0F0F);
        ctx.outline(g.panelX, g.panelY, g.panelW, g.panelH, 0xFFCCCCCC);

        // The scissor is inset by one pixel so option fills never cover the panel border.
        ctx.enableScissor(g.panelX + 1, g.panelY + 1, g.panelX + g.panelW - 1, g.panelY + g.panelH - 1);
        for (int i = 0; i < g.visibleRows; i++) {
            int optionIndex = i + openSelectOptionScroll;
            if (optionIndex < 0 || optionIndex >= options.size()) {
                continue;
            }
            String value = options.get(optionIndex);
            int oy = g.panelY + 1 + i * DROPDOWN_ROW_H;
            boolean hovered = inBox(mouseX, mouseY, g.panelX + 1, oy, g.panelW - 2, DROPDOWN_ROW_H);
            boolean selected = value.equals(active);

            int bg = selected ? 0xFF005599 : hovered ? 0xFF454545 : 0x00000000;
            if (bg != 0x00000000) {
                ctx.fill(g.panelX + 1, oy, g.panelX + g.panelW - 1, oy + DROPDOWN_ROW_H, bg);
            }
            if (hovered) {
                ctx.outline(g.panelX + 1, oy, g.panelW - 2, DROPDOWN_ROW_H, 0xFF9A9A9A);
            }

            ctx.text(this.tr, trim(value, g.panelW - 10), g.panelX + 4, oy + 5, selected ? 0xFFFFFFFF : 0xFFE6F3FF);
        }
        ctx.disableScissor();
    }

    /**
     * Any click while a dropdown is open closes it; only a click on a valid option slot also
     * changes the state of the selected row.
     */
    private boolean handleOpenSelectClick(int mouseX, int mouseY) {
        int left = 14;
        int right = this.width - 14;
        int top = 36;
        int bottom = this.height - 36;
        List<DirectedTransitionAnimationConfig> rows = rows();
        OpenSelectGeometry g = openSelectGeometry(left, right, top, bottom, rows);

        if (g == null || g.optionCount <= 0) {
            openSelectRow = -1;
            openSelectField = SelectField.NONE;
            return true;
        }

        // Inside the panel a click closes the dropdown even when it lands on no option.
        if (inBox(mouseX, mouseY, g.panelX, g.panelY, g.panelW, g.panelH)) {
            List<String> options = openSelectOptions();
            // The 1 px border is taken off before dividing by the option height; for example
            // panelY 100 and mouseY 130 give 29 / 18 = slot 1, then the option scroll is added. A
            // click on the top border gives -1 / 18, which Java truncates to slot 0.
            int local = mouseY - g.panelY - 1;
            int idx = local / DROPDOWN_ROW_H;
            if (idx >= 0 && idx < g.visibleRows) {
                int optionIndex = idx + openSelectOptionScroll;
                if (optionIndex >= 0 && optionIndex < options.size()) {
                    AnimationState chosen = parseState(options.get(optionIndex));
                    setSelectedState(openSelectField == SelectField.FROM, chosen);
                }
            }
            openSelectRow = -1;
            openSelectField = SelectField.NONE;
            return true;
        }

        // A click outside the panel closes it without change and is still reported as handled, so
        // it never reaches rows or buttons beneath.
        openSelectRow = -1;
        openSelectField = SelectField.NONE;
        return true;
    }

    /**
     * Moves the option window by one option per wheel unit, only when the pointer is over the
     * panel and there are more options than slots; every case is reported as handled.
     */
    private boolean handleOpenSelectScroll(int mouseX, int mouseY, double verticalAmount) {
        int left = 14;
        int right = this.width - 14;
        int top = 36;
        int bottom = this.height - 36;
        OpenSelectGeometry g = openSelectGeometry(left, right, top, bottom, rows());
        if (g == null || g.optionCount <= 0) {
            return true;
        }

        if (inBox(mouseX, mouseY, g.panelX, g.panelY, g.panelW, g.panelH) && g.optionCount > g.visibleRows) {
            int maxScroll = Math.max(0, g.optionCount - g.visibleRows);
            openSelectOptionScroll = Math.max(0, Math.min(maxScroll, (int) (openSelectOptionScroll - verticalAmount)));
        }
        return true;
    }

    /**
     * Computes where the open dropdown and its source box sit, returning null when none is open or
     * its row index no longer exists.
     */
    private OpenSelectGeometry openSelectGeometry(int left, int right, int top, int bottom,
                                                  List<DirectedTransitionAnimationConfig> rows) {
        if (openSelectField == SelectField.NONE || openSelectRow < 0 || rows == null || openSelectRow >= rows.size()) {
            return null;
        }

        int rowsTop = top + HEADER_H;
        int rowY = rowsTop + openSelectRow * ROW_H - scroll;
        int fromX = left + 6;
        int toX = fromX + COL_FROM_W + 10;
        int selectX = openSelectField == SelectField.FROM ? fromX : toX;
        int selectW = openSelectField == SelectField.FROM ? COL_FROM_W : COL_TO_W;
        int selectY = rowY + 2;
        int selectH = 18;

        List<String> options = openSelectOptions();
        int optionCount = options.size();
        // At most 8 slots are shown and at least 1, even when there are no options.
        int visibleRows = Math.max(1, Math.min(DROPDOWN_MAX_VISIBLE, Math.max(1, optionCount)));
        // Two extra pixels cover the top and bottom border; 8 slots give 8 * 18 + 2 = 146 px.
        int panelH = visibleRows * DROPDOWN_ROW_H + 2;
        // Open below the row, or above it when there is no room.
        int panelY = rowY + ROW_H;
        if (panelY + panelH > bottom - 2) {
            panelY = rowY - panelH;
        }
        // If flipping above the row would start above the list top, the panel is pinned there
        // instead and may then cover its own row.
        if (panelY < rowsTop) {
            panelY = rowsTop;
        }

        // Clamping the option scroll here, a method called every frame, keeps it valid if the
        // option count falls.
        int maxOptScroll = Math.max(0, optionCount - visibleRows);
        if (openSelectOptionScroll > maxOptScroll) {
            openSelectOptionScroll = maxOptScroll;
        }

        return new OpenSelectGeometry(
                selectX, panelY, selectW, panelH,
                selectX, selectY, selectW, selectH,
                optionCount, visibleRows
        );
    }

    /**
     * Every AnimationState except FALLING, in declaration order, rebuilt on each call; FALLING is
     * left out because canonical() maps it onto JUMPING.
     */
    private static List<String> openSelectOptions() {
        List<String> out = new ArrayList<>();
        for (AnimationState state : AnimationState.values()) {
            if (state == AnimationState.FALLING) {
                continue;
            }
            out.add(canonical(state).name());
        }
        return out;
    }

    /**
     * Returns to the parent without writing to the caller's map, so closing this way discards all
     * edits.
     */
    @Override
    public void onClose() {
        if (minecraft != null) {
            minecraft.gui.setScreen(parent);
        }
    }

    /**
     * Adds an IDLE to WALKING transition, or if that key is taken, steps the TO state forward
     * until a free key is found.
     */
    private void addEntry() {
        storeExitTimeForSelected();
        DirectedTransitionAnimationConfig cfg = new DirectedTransitionAnimationConfig();
        cfg.fromState = AnimationState.IDLE.name();
        cfg.toState = AnimationState.WALKING.name();
        String key = keyOf(cfg);
        int tries = 0;
        // Each clash moves TO one state on, skipping FALLING; after as many tries as there are
        // states, the FROM state has no free TO left and the add is refused with a red status.
        while (working.containsKey(key)) {
            if (++tries > AnimationState.values().length) {
                setStatus("Transition " + key + " already exists.", 0xFFFF5555);
                return;
            }
            cfg.toState = nextState(parseState(cfg.toState)).name();
            key = keyOf(cfg);
        }
        // The new entry goes to the end of the working map, so it shows as the last row and
        // becomes the selection.
        working.put(key, cfg);
        selectedKey = key;
        openSelectRow = -1;
        openSelectField = SelectField.NONE;
        openSelectOptionScroll = 0;
        syncSelectionWidgets();
    }

    /**
     * Removal also closes any dropdown, since its row index may now point to a different row.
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
     * Steps FROM or TO of the selected row to the next non-FALLING state, wrapping at the end of
     * the enum.
     */
    private void cycleSelectedState(boolean from) {
        DirectedTransitionAnimationConfig cfg = selected();
        if (cfg == null || selectedKey == null) return;
        AnimationState next = nextState(parseState(from ? cfg.fromState : cfg.toState));
        setSelectedState(from, next);
    }

    /**
     * Sets FROM or TO on the selected row and re-keys it, rolling back when another entry already
     * owns the new key.
     */
    private void setSelectedState(boolean from, AnimationState state) {
        DirectedTransitionAnimationConfig cfg = selected();
        if (cfg == null || selectedKey == null || state == null) return;
        String oldFrom = cfg.fromState;
        String oldTo = cfg.toState;
        String oldKey = selectedKey;

        String stateName = canonical(state).name();
        if (from) {
            cfg.fromState = stateName;
        } else {
            cfg.toState = stateName;
        }

        // keyOf also rewrites both states into canonical names, so the rollback restores the raw
        // strings saved before the change.
        String newKey = keyOf(cfg);
        if (!oldKey.equals(newKey) && working.containsKey(newKey)) {
            cfg.fromState = oldFrom;
            cfg.toState = oldTo;
            setStatus("Transition " + newKey + " already exists.", 0xFFFF5555);
            return;
        }
        // Removing then putting moves the entry to the end of the map, even when the key is
        // unchanged, so the row moves to the bottom of the list.
        working.remove(oldKey);
        working.put(newKey, cfg);
        selectedKey = newKey;
    }

    /**
     * Switches between ending on the clip's end and ending at a normalized time; any other mode,
     * null included, becomes normalized time.
     */
    private void toggleSelectedExitMode() {
        DirectedTransitionAnimationConfig cfg = selected();
        if (cfg == null) return;
        // Storing first keeps text typed in time mode before the mode switches away from it.
        storeExitTimeForSelected();
        // On entering time mode the stored time is clamped into 0..1 and shown in the field.
        cfg.exitMode = cfg.exitMode == TransitionStateExitMode.ON_NORMALIZED_TIME
                ? TransitionStateExitMode.ON_ANIM_END
                : TransitionStateExitMode.ON_NORMALIZED_TIME;
        if (cfg.exitMode == TransitionStateExitMode.ON_NORMALIZED_TIME) {
            cfg.exitNormalizedTime = clamp01(cfg.exitNormalizedTime);
            rowTimeField.setValue(String.format(Locale.ROOT, "%.2f", cfg.exitNormalizedTime));
        }
    }

    /**
     * Opens the import screen for the selected row's TO state and writes the result back into that
     * row's config through a callback.
     */
    private void importOrEditSelectedClip() {
        DirectedTransitionAnimationConfig cfg = selected();
        if (cfg == null || minecraft == null) return;
        // The clip is imported for the canonical TO state; unknown or blank names become IDLE.
        AnimationState targetState = canonical(parseState(cfg.toState));
        String existingPath = cfg.animationFile == null || cfg.animationFile.isBlank() ? null : cfg.animationFile;
        // Index 0 with the current path means the existing clip is edited; -1 with a null path
        // means a new import.
        int chainIndex = existingPath == null ? -1 : 0;

        // The import screen gets a copy of the settings, so the row keeps its own settings until
        // the callback stores a fresh copy of the result.
        AnimationImportConfig seed = copyImportConfig(cfg.animationConfig);
        // The callback holds the config object itself, so it updates that row even if the row was
        // re-keyed meanwhile; the status verb depends on whether a clip existed when the screen
        // opened.
        minecraft.gui.setScreen(new AnimationImportScreen(this, preset, targetState, chainIndex, existingPath, seed,
                (state, idx, relativePath, importedConfig) -> {
                    cfg.animationFile = relativePath;
                    cfg.animationConfig = copyImportConfig(importedConfig);
                    String action = chainIndex >= 0 ? "Updated" : "Imported";
                    setStatus(action + " clip: " + relativePath, 0xFF55FF55);
                    syncSelectionWidgets();
                }));
    }

    /**
     * The pending time edit is stored first so it is part of the saved data.
     */
    private void save() {
        storeExitTimeForSelected();
        // The caller's map is cleared and refilled with the working entries under the working
        // keys, passing over the config objects themselves without another copy.
        outputMap.clear();
        outputMap.putAll(working);
        if (minecraft != null) {
            minecraft.gui.setScreen(parent);
        }
    }

    /**
     * Parses the shared field into the selected row's normalized time, but only in time mode; for
     * example "1.7" is stored as 1.0 and shown as "1.00", while "abc" keeps the old value.
     */
    private void storeExitTimeForSelected() {
        DirectedTransitionAnimationConfig cfg = selected();
        if (cfg == null) return;
        if (cfg.exitMode != TransitionStateExitMode.ON_NORMALIZED_TIME) {
            return;
        }
        cfg.exitNormalizedTime = clamp01(parseFloat(rowTimeField.getValue(), cfg.exitNormalizedTime));
        rowTimeField.setValue(String.format(Locale.ROOT, "%.2f", cfg.exitNormalizedTime));
    }

    /**
     * A fresh list of the working values in row order; openSelectRow and click indices refer to
     * positions in it.
     */
    private List<DirectedTransitionAnimationConfig> rows() {
        return new ArrayList<>(working.values());
    }

    /**
     * Null when nothing is selected or the key is no longer in the working map.
     */
    private DirectedTransitionAnimationConfig selected() {
        if (selectedKey == null) return null;
        return working.get(selectedKey);
    }

    /**
     * Remove and Import/Edit are enabled only while a selected row exists.
     */
    private void syncSelectionWidgets() {
        boolean has = selected() != null;
        removeBtn.active = has;
        importEditBtn.active = has;
    }

    // Normalizes the config's states in place and returns the "FROM->TO" key.
    private static String keyOf(DirectedTransitionAnimationConfig cfg) {
        // FALLING becomes JUMPING and unknown names become IDLE, so configs with different raw
        // strings can produce the same key.
        AnimationState from = canonical(parseState(cfg.fromState));
        AnimationState to = canonical(parseState(cfg.toState));
        cfg.fromState = from.name();
        cfg.toState = to.name();
        return from.name() + "->" + to.name();
    }

    /**
     * Matching ignores case, so "walking" gives WALKING; null, blank and unknown names all give
     * IDLE.
     */
    private static AnimationState parseState(String raw) {
        if (raw == null || raw.isBlank()) return AnimationState.IDLE;
        try {
            return AnimationState.valueOf(raw.toUpperCase(Locale.ROOT));
        } catch (Exception ignored) {
            return AnimationState.IDLE;
        }
    }

    /**
     * FALLING is folded into JUMPING, so no key, option or import target ever uses FALLING.
     */
    private static AnimationState canonical(AnimationState state) {
        return state == AnimationState.FALLING ? AnimationState.JUMPING : state;
    }

    /**
     * Returns the next state in declaration order, wrapping after the last and skipping FALLING.
     */
    private static AnimationState nextState(AnimationState state) {
        AnimationState[] values = AnimationState.values();
        int idx = state.ordinal();
        // The loop runs at most once per enum value, so it always ends; IDLE is returned only if
        // every value is FALLING.
        for (int i = 0; i < values.length; i++) {
            idx = (idx + 1) % values.length;
            if (values[idx] != AnimationState.FALLING) {
                return values[idx];
            }
        }
        return AnimationState.IDLE;
    }

    /**
     * The message stays on screen until a later setStatus call replaces it.
     */
    private void setStatus(String message, int color) {
        status = message;
        statusColor = color;
    }

    /**
     * Panel bounds, bounds of the select box that opened it, the total option count and the number
     * of slots shown.
     */
    private record OpenSelectGeometry(int panelX, int panelY, int panelW, int panelH,
                                      int selectX, int selectY, int selectW, int selectH,
                                      int optionCount, int visibleRows) {
    }

    /**
     * Returns text that fits the pixel width, cut and ended with "..." when too wide; null becomes
     * an empty string.
     */
    private String trim(String text, int widthPx) {
        if (text == null) return "";
        if (tr.width(text) <= widthPx) return text;
        // The ellipsis width is reserved first, and the kept width never drops below zero, so a
        // tiny box shows just "...".
        return tr.plainSubstrByWidth(text, Math.max(0, widthPx - tr.width("..."))) + "...";
    }

    /**
     * Draws a dark box with text and an arrow; the border is brightest while open, lighter when
     * hovered, and the arrow points up while open.
     */
    private void drawSelectBox(GuiGraphicsExtractor ctx, int x, int y, int w, int h, String text, int textColor, boolean open, boolean hovered) {
        ctx.fill(x, y, x + w, y + h, 0xFF1A1A1A);
        int border = open ? 0xFFEDEDED : hovered ? 0xFF9A9A9A : 0xFF777777;
        ctx.outline(x, y, w, h, border);
        ctx.text(this.tr, text, x + 4, y + 5, textColor);
        ctx.text(this.tr, open ? "^" : "v", x + w - 8, y + 5, 0xFFAAAAAA);
    }

    /**
     * Ranges are half-open, so a point on the right or bottom edge lies outside, and adjacent
     * boxes never both match.
     */
    private static boolean inBox(int x, int y, int bx, int by, int bw, int bh) {
        return x >= bx && x < bx + bw && y >= by && y < by + bh;
    }

    /**
     * Copies a transition field by field; the import settings go through copyImportConfig, so they
     * are also sanitized.
     */
    private static DirectedTransitionAnimationConfig copyTransition(DirectedTransitionAnimationConfig src) {
        DirectedTransitionAnimationConfig c = new DirectedTransitionAnimationConfig();
        c.fromState = src.fromState;
        c.toState = src.toState;
        c.animationFile = src.animationFile;
        c.animationConfig = copyImportConfig(src.animationConfig);
        c.exitMode = src.exitMode;
        c.exitNormalizedTime = src.exitNormalizedTime;
        return c;
    }

    /**
     * Leading and trailing spaces are ignored; null input, bad text, NaN and infinities all return
     * the fallback.
     */
    private static float parseFloat(String raw, float fallback) {
        try {
            float v = Float.parseFloat(raw.trim());
            return Float.isFinite(v) ? v : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Non-finite values become 1.0, and the rest are clamped into 0..1; for example -0.3 gives 0
     * and 1.2 gives 1.
     */
    private static float clamp01(float value) {
        if (!Float.isFinite(value)) return 1.0f;
        if (value < 0.0f) return 0.0f;
        if (value > 1.0f) return 1.0f;
        return value;
    }

    /**
     * Copies import settings into a new object while normalizing them, so the copy never shares
     * the bone lists or maps of the source.
     */
    private static AnimationImportConfig copyImportConfig(AnimationImportConfig src) {
        AnimationImportConfig c = new AnimationImportConfig();
        // A null source gives a default-built config rather than null.
        if (src == null) return c;
        c.overrideEnabled = src.overrideEnabled;
        c.axisPreset = src.axisPreset == null ? AnimationImportConfig.AxisPreset.CUSTOM : src.axisPreset;
        c.upAxis = src.upAxis == null ? UpAxis.Y : src.upAxis;
        c.rotationX = src.rotationX;
        c.rotationY = src.rotationY;
        c.rotationZ = src.rotationZ;
        c.overrideSpace = src.overrideSpace == null ? AnimationImportConfig.OverrideSpace.MODEL_SPACE : src.overrideSpace;
        c.bindPoseCompensation = src.bindPoseCompensation;
        c.importPolicy = src.importPolicy == null ? ImportScalePolicy.MANUAL : src.importPolicy;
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
        // Play rate and blocked bones go through StateAnimationEntry's sanitizers; the bones list
        // is rebuilt as a new ArrayList.
        c.playRate = StateAnimationEntry.sanitizePlayRate(src.playRate);
        c.reversed = src.reversed;
        c.loopOnEnd = src.loopOnEnd;
        c.blockedBones = new ArrayList<>(StateAnimationEntry.sanitizeBlockedBones(src.blockedBones));
        // Retargeting is switched on whenever a non-empty bone map is present, even if the source
        // flag was off.
        c.retargetEnabled = src.retargetEnabled || (src.retargetBoneMap != null && !src.retargetBoneMap.isEmpty());
        c.retargetBoneMap = new LinkedHashMap<>();
        // Entries are trimmed and any with an empty key or value after trimming are dropped, and
        // the order is kept in a new LinkedHashMap.
        if (src.retargetBoneMap != null && !src.retargetBoneMap.isEmpty()) {
            for (Map.Entry<String, String> e : src.retargetBoneMap.entrySet()) {
                if (e == null) continue;
                String key = e.getKey() == null ? "" : e.getKey().trim();
                String value = e.getValue() == null ? "" : e.getValue().trim();
                if (key.isEmpty() || value.isEmpty()) continue;
                c.retargetBoneMap.put(key, value);
            }
        }
        return c;
    }
}
