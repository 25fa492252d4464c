/*
 * Edits the additive animation layers of one animation state, where each layer has a bone root, a
 * weight, a max depth and a priority. The constructor builds a working list of sanitized copies of
 * the incoming layers and a list of bone choices from the preset's model. The bottom buttons
 * change the selected row, and Save passes a fresh sanitized copy to the parent's onLayersSaved
 * before returning to the parent. The list layout is recomputed by the same constants in
 * rendering, clicking and scrolling. dropdownGeometry supplies the bone dropdown's shape to
 * drawing, click handling and scrolling, and it also clamps optionScroll. While a dropdown is open
 * it captures every click, scroll and key.
 */
package com.jaltevia.customs.fbxmoffler.ui;

import com.jaltevia.customs.fbxmoffler.animation.AnimationState;
import com.jaltevia.customs.fbxmoffler.core.Bone;
import com.jaltevia.customs.fbxmoffler.preset.ModelPreset;
import com.jaltevia.customs.fbxmoffler.preset.ModelPresetConfig;
import com.jaltevia.customs.fbxmoffler.ui.commons.CyberUiCommons;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * The working list always holds at least one layer, because the constructor and removeSelected
 * both fall back to a default layer when it would be empty.
 */
public final class AdditiveLayerEditorScreen extends Screen {
    /**
     * Row height is used to draw rows, to map a click's Y back to a row index, and as the list
     * scroll step of one row per wheel notch.
     */
    private static final int ROW_H = 22;
    private static final int HEADER_H = 16;
    private static final int DROPDOWN_ROW_H = 18;
    /**
     * Caps how many dropdown rows are visible at once; any further bone options are reached by
     * scrolling inside the panel.
     */
    private static final int DROPDOWN_MAX_VISIBLE = 10;

    /**
     * Columns are laid out left to right with 8 px gaps between them. The bone column width is
     * also the width of the dropdown panel.
     */
    private static final int COL_BONE_W = 210;
    private static final int COL_WEIGHT_W = 90;
    private static final int COL_DEPTH_W = 90;
    private static final int COL_PRIORITY_W = 80;

    private final AdditiveAnimationMappingScreen parent;
    private final AnimationState state;

    /**
     * Holds new objects made by copyLayer, so edits never touch the caller's layer objects until
     * Save hands over another copy.
     */
    private final List<ModelPresetConfig.AdditiveLayerConfig> workingLayers = new ArrayList<>();
    /**
     * Holds "Full Body" first, then each distinct non-blank model bone name in model order.
     */
    private final List<String> boneOptions = new ArrayList<>();

    private Button addBtn;
    private Button removeBtn;
    private Button weightMinusBtn;
    private Button weightPlusBtn;
    private Button depthMinusBtn;
    private Button depthPlusBtn;
    private Button priorityMinusBtn;
    private Button priorityPlusBtn;
    private Button saveBtn;
    private Button cancelBtn;

    /**
     * selectedRow and openRow are indices into workingLayers, with -1 meaning none. scroll is a
     * pixel offset into the list, and optionScroll counts dropdown rows skipped from the top.
     */
    private int selectedRow = -1;
    private int scroll = 0;
    private int openRow = -1;
    private int optionScroll = 0;
    private String status = "";
    private int statusColor = 0xFFFFFFFF;

    /**
     * state must be non-null because its name is read for the title. A null layers list and null
     * entries are skipped, and each kept layer is clamped through copyLayer.
     */
    public AdditiveLayerEditorScreen(AdditiveAnimationMappingScreen parent, ModelPreset preset, AnimationState state, List<ModelPresetConfig.AdditiveLayerConfig> layers) {
        super(Component.literal("Additive Layers - " + state.name()));
        this.parent = parent;
        this.state = state;

        if (layers != null) {
            for (ModelPresetConfig.AdditiveLayerConfig layer : layers) {
                if (layer == null) continue;
                workingLayers.add(copyLayer(layer));
            }
        }
        if (workingLayers.isEmpty()) {
            workingLayers.add(defaultLayer());
        }

        // The LinkedHashSet keeps first-seen order and drops duplicates, so a model bone literally
        // named "Full Body" does not appear twice.
        LinkedHashSet<String> bones = new LinkedHashSet<>();
        bones.add("Full Body");
        if (preset != null && preset.getModel() != null && preset.getModel().bones != null) {
            for (Bone bone : preset.getModel().bones) {
                if (bone == null || bone.name == null || bone.name.isBlank()) continue;
                bones.add(bone.name);
            }
        }
        boneOptions.addAll(bones);
    }

    @Override
    protected void init() {
        // All ten buttons sit in one row 28 px above the bottom, spanning from cx - 216 to cx +
        // 228 around the horizontal centre.
        int cx = this.width / 2;
        int y = this.height - 28;

        addBtn = Button.builder(Component.literal("Add Layer"), b -> addLayer())
                .bounds(cx - 216, y, 72, 20).build();
        removeBtn = Button.builder(Component.literal("Remove"), b -> removeSelected())
                .bounds(cx - 140, y, 62, 20).build();
        // Weight changes in steps of 0.05, while depth and priority change in steps of 1. Each
        // adjust method clamps the result.
        weightMinusBtn = Button.builder(Component.literal("W-"), b -> adjustSelectedWeight(-0.05f))
                .bounds(cx - 74, y, 28, 20).build();
        weightPlusBtn = Button.builder(Component.literal("W+"), b -> adjustSelectedWeight(0.05f))
                .bounds(cx - 42, y, 28, 20).build();
        depthMinusBtn = Button.builder(Component.literal("D-"), b -> adjustSelectedDepth(-1))
                .bounds(cx - 10, y, 28, 20).build();
        depthPlusBtn = Button.builder(Component.literal("D+"), b -> adjustSelectedDepth(1))
                .bounds(cx + 22, y, 28, 20).build();
        priorityMinusBtn = Button.builder(Component.literal("P-"), b -> adjustSelectedPriority(-1))
                .bounds(cx + 54, y, 28, 20).build();
        priorityPlusBtn = Button.builder(Component.literal("P+"), b -> adjustSelectedPriority(1))
                .bounds(cx + 86, y, 28, 20).build();
        saveBtn = Button.builder(Component.literal("Save"), b -> saveAndClose())
                .bounds(cx + 120, y, 44, 20).build();
        cancelBtn = Button.builder(Component.literal("Cancel"), b -> onClose())
                .bounds(cx + 168, y, 60, 20).build();

        addRenderableWidget(addBtn);
        addRenderableWidget(removeBtn);
        addRenderableWidget(weightMinusBtn);
        addRenderableWidget(weightPlusBtn);
        addRenderableWidget(depthMinusBtn);
        addRenderableWidget(depthPlusBtn);
        addRenderableWidget(priorityMinusBtn);
        addRenderableWidget(priorityPlusBtn);
        addRenderableWidget(saveBtn);
        addRenderableWidget(cancelBtn);

        // Every time init runs, the selection resets to the first row and any open dropdown is
        // closed, so button states match the selection.
        if (!workingLayers.isEmpty()) {
            selectedRow = 0;
        }
        openRow = -1;
        updateButtonStates();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        CyberUiCommons.drawBackdrop(ctx, this.width, this.height, mouseX, mouseY, 0.90f);

        // These layout values are repeated in mouseClicked, mouseScrolled and handleDropdownClick.
        // They must stay identical there, or clicks map to the wrong rows.
        int left = 14;
        int right = this.width - 14;
        int top = 36;
        int listBottom = this.height - 56;
        int rowsTop = top + HEADER_H;

        int boneX = left + 6;
        int weightX = boneX + COL_BONE_W + 8;
        int depthX = weightX + COL_WEIGHT_W + 8;
        int priorityX = depthX + COL_DEPTH_W + 8;

        ctx.centeredText(font, title, this.width / 2, 8, 0xFFFFFFFF);
        ctx.centeredText(font, "State: " + state.name(), this.width / 2, 20, 0xFFB5E2FF);

        CyberUiCommons.drawPanel(ctx, left, top, right, listBottom, true);
        ctx.text(font, "Bone Root", boneX + 4, top + 3, 0xFF00E5FF);
        ctx.text(font, "Weight", weightX + 4, top + 3, 0xFF00E5FF);
        ctx.text(font, "Max Depth", depthX + 4, top + 3, 0xFF00E5FF);
        ctx.text(font, "Priority", priorityX + 4, top + 3, 0xFF00E5FF);

        // Clamps scroll when the list shrinks or the window grows. For example, with 12 layers and
        // a height of 300, the viewport is 244 - 52 = 192 px, so maxScroll = 264 - 192 = 72.
        int rowsViewportH = listBottom - rowsTop;
        int maxScroll = Math.max(0, workingLayers.size() * ROW_H - rowsViewportH);
        if (scroll > maxScroll) scroll = maxScroll;

        // The scissor clips rows that are only partly inside the list panel, and the loop skips
        // rows lying wholly outside it.
        ctx.enableScissor(left, rowsTop, right, listBottom);
        for (int i = 0; i < workingLayers.size(); i++) {
            int y = rowsTop + i * ROW_H - scroll;
            if (y + ROW_H < rowsTop || y > listBottom) continue;

            ModelPresetConfig.AdditiveLayerConfig layer = workingLayers.get(i);
            boolean selected = i == selectedRow;
            boolean hovered = inBox(mouseX, mouseY, left, y, right - left, ROW_H);

            if (selected) {
                ctx.fill(left, y, right, y + ROW_H, CyberUiCommons.withAlpha(0xFFFF2AD4, 100));
            } else if (hovered) {
                ctx.fill(left, y, right, y + ROW_H, CyberUiCommons.withAlpha(0xFF00E5FF, 48));
            }

            boolean open = openRow == i;
            // The select box is inset 2 px inside the 22 px row, and its text is trimmed to leave
            // 14 px of the box free.
            drawSelectBox(ctx, boneX, y + 2, COL_BONE_W, 18, trim(displayBone(layer.boneRoot), COL_BONE_W - 14), open, inBox(mouseX, mouseY, boneX, y + 2, COL_BONE_W, 18));
            // Values are shown through the sanitizers, so a value that is out of range displays as
            // its clamped value.
            ctx.text(font, String.format(Locale.ROOT, "%.2f", sanitizeWeight(layer.weight)), weightX + 6, y + 6, 0xFFE6F3FF);
            ctx.text(font, String.valueOf(sanitizeDepth(layer.maxDepth)), depthX + 6, y + 6, 0xFFE6F3FF);
            ctx.text(font, String.valueOf(sanitizePriority(layer.priority)), priorityX + 6, y + 6, 0xFFE6F3FF);
        }
        ctx.disableScissor();

        if (!status.isEmpty()) {
            ctx.centeredText(font, status, this.width / 2, this.height - 50, statusColor);
        }

        // Widgets are drawn after the list, and the dropdown is drawn after them so that it
        // overlays both the rows and the buttons.
        super.extractRenderState(ctx, mouseX, mouseY, delta);

        if (openRow >= 0 && openRow < workingLayers.size()) {
            renderDropdown(ctx, mouseX, mouseY, left, right, rowsTop, listBottom, boneX);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mouseX = event.x();
        double mouseY = event.y();
        // While a dropdown is open, every click goes to handleDropdownClick and is consumed, so no
        // button reacts to it.
        if (openRow >= 0) {
            return handleDropdownClick((int) mouseX, (int) mouseY);
        }

        if (super.mouseClicked(event, doubleClick)) return true;

        int left = 14;
        int right = this.width - 14;
        int top = 36;
        int listBottom = this.height - 56;
        int rowsTop = top + HEADER_H;

        if (mouseX < left || mouseX >= right || mouseY < rowsTop || mouseY >= listBottom) return false;
        // Maps the click to a row using the scroll offset. For example, mouseY 100 with rowsTop 52
        // and scroll 22 gives (48 + 22) / 22 = 3.
        int idx = (int) ((mouseY - rowsTop + scroll) / ROW_H);
        if (idx < 0 || idx >= workingLayers.size()) return false;

        selectedRow = idx;
        int boneX = left + 6;
        int rowY = rowsTop + idx * ROW_H - scroll;
        // A click on the bone box opens that row's dropdown from its first option. A click
        // elsewhere in the row only selects the row.
        if (inBox((int) mouseX, (int) mouseY, boneX, rowY + 2, COL_BONE_W, 18)) {
            openRow = idx;
            optionScroll = 0;
        } else {
            openRow = -1;
        }
        updateButtonStates();
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        int left = 14;
        int right = this.width - 14;
        int top = 36;
        int listBottom = this.height - 56;
        int rowsTop = top + HEADER_H;

        // While a dropdown is open, the wheel scrolls its options only when the pointer is over
        // the panel. Scrolling anywhere else is swallowed.
        if (openRow >= 0) {
            DropdownGeometry g = dropdownGeometry(left, right, rowsTop, listBottom, left + 6);
            if (g != null && inBox((int) mouseX, (int) mouseY, g.panelX, g.panelY, g.panelW, g.panelH)) {
                int max = Math.max(0, boneOptions.size() - g.visibleRows);
                // A positive verticalAmount, which means scrolling up, lowers optionScroll. For
                // example, with 25 options and 10 visible rows, it stays within 0 to 15.
                optionScroll = Math.max(0, Math.min(max, (int) (optionScroll - verticalAmount)));
                return true;
            }
            return true;
        }

        if (mouseX >= left && mouseX < right && mouseY >= rowsTop && mouseY < listBottom) {
            int rowsViewportH = listBottom - rowsTop;
            int maxScroll = Math.max(0, workingLayers.size() * ROW_H - rowsViewportH);
            // Scrolls the list one row per notch. For example, with a scroll of 44 and
            // verticalAmount -1, the result is 66 before it is clamped to maxScroll.
            scroll = Math.max(0, Math.min(maxScroll, (int) (scroll - verticalAmount * ROW_H)));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int keyCode = event.key();
        if (openRow >= 0) {
            // Escape closes the open dropdown; other keys are swallowed while it is open
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                openRow = -1;
            }
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void onClose() {
        // Returns to the parent without reporting anything, so all working edits are dropped.
        // Cancel uses this path.
        if (minecraft != null) minecraft.gui.setScreen(parent);
    }

    /**
     * The new layer becomes the selection, but the list is not scrolled to show it.
     */
    private void addLayer() {
        workingLayers.add(defaultLayer());
        selectedRow = workingLayers.size() - 1;
        openRow = -1;
        updateButtonStates();
    }

    private void removeSelected() {
        if (selectedRow < 0 || selectedRow >= workingLayers.size()) return;
        workingLayers.remove(selectedRow);
        if (workingLayers.isEmpty()) {
            workingLayers.add(defaultLayer());
        }
        // Keeps the selection in range after removal. For example, removing index 2 of three rows
        // leaves two rows, so the selection clamps to 1.
        selectedRow = Math.max(0, Math.min(selectedRow, workingLayers.size() - 1));
        openRow = -1;
        updateButtonStates();
    }

    private void adjustSelectedWeight(float delta) {
        ModelPresetConfig.AdditiveLayerConfig layer = selectedLayer();
        if (layer == null) return;
        // Clamps to 0..1. For example, 0.98 + 0.05 = 1.03 is stored as 1.0.
        layer.weight = sanitizeWeight(layer.weight + delta);
    }

    private void adjustSelectedDepth(int delta) {
        ModelPresetConfig.AdditiveLayerConfig layer = selectedLayer();
        if (layer == null) return;
        // Depth is floored at -1, the default value, and has no upper bound.
        layer.maxDepth = sanitizeDepth(layer.maxDepth + delta);
    }

    private void adjustSelectedPriority(int delta) {
        ModelPresetConfig.AdditiveLayerConfig layer = selectedLayer();
        if (layer == null) return;
        // Priority stays within 1..10.
        layer.priority = sanitizePriority(layer.priority + delta);
    }

    /**
     * Returns null when nothing valid is selected, which makes the adjust methods do nothing.
     */
    private ModelPresetConfig.AdditiveLayerConfig selectedLayer() {
        if (selectedRow < 0 || selectedRow >= workingLayers.size()) return null;
        return workingLayers.get(selectedRow);
    }

    /**
     * Copies again, so the parent receives objects separate from this screen's working list.
     */
    private void saveAndClose() {
        List<ModelPresetConfig.AdditiveLayerConfig> out = new ArrayList<>();
        for (ModelPresetConfig.AdditiveLayerConfig layer : workingLayers) {
            if (layer == null) continue;
            out.add(copyLayer(layer));
        }
        if (out.isEmpty()) {
            out.add(defaultLayer());
        }
        parent.onLayersSaved(state, out);
        if (minecraft != null) minecraft.gui.setScreen(parent);
    }

    /**
     * The null checks cover calls made before init has created the buttons. Add, Save and Cancel
     * stay active at all times.
     */
    private void updateButtonStates() {
        boolean hasSelection = selectedRow >= 0 && selectedRow < workingLayers.size();
        if (removeBtn != null) removeBtn.active = hasSelection;
        if (weightMinusBtn != null) weightMinusBtn.active = hasSelection;
        if (weightPlusBtn != null) weightPlusBtn.active = hasSelection;
        if (depthMinusBtn != null) depthMinusBtn.active = hasSelection;
        if (depthPlusBtn != null) depthPlusBtn.active = hasSelection;
        if (priorityMinusBtn != null) priorityMinusBtn.active = hasSelection;
        if (priorityPlusBtn != null) priorityPlusBtn.active = hasSelection;
    }

    private void renderDropdown(GuiGraphicsExtractor ctx, int mouseX, int mouseY, int left, int right, int rowsTop, int listBottom, int boneX) {
        DropdownGeometry g = dropdownGeometry(left, right, rowsTop, listBottom, boneX);
        if (g == null || boneOptions.isEmpty()) return;

        ctx.pose().pushMatrix();
        CyberUiCommons.drawPanel(ctx, g.panelX, g.panelY, g.panelX + g.panelW, g.panelY + g.panelH, false);
        ctx.enableScissor(g.panelX + 1, g.panelY + 1, g.panelX + g.panelW - 1, g.panelY + g.panelH - 1);
        // The current bone of the selected row is highlighted in the list. Opening a dropdown also
        // selects its row, so this is the open row's bone.
        String selected = displayBone(selectedLayer() == null ? "Full Body" : selectedLayer().boneRoot);
        for (int i = 0; i < g.visibleRows; i++) {
            int optionIndex = i + optionScroll;
            if (optionIndex < 0 || optionIndex >= boneOptions.size()) continue;
            String value = boneOptions.get(optionIndex);
            // Option rows begin 1 px below the panel's top edge, inside its border.
            int oy = g.panelY + 1 + i * DROPDOWN_ROW_H;
            boolean hovered = inBox(mouseX, mouseY, g.panelX + 1, oy, g.panelW - 2, DROPDOWN_ROW_H);
            boolean active = displayBone(value).equals(selected);
            int bg = active ? CyberUiCommons.withAlpha(0xFFFF2AD4, 105) : (hovered ? CyberUiCommons.withAlpha(0xFF00E5FF, 62) : 0);
            if (bg != 0) ctx.fill(g.panelX + 1, oy, g.panelX + g.panelW - 1, oy + DROPDOWN_ROW_H, bg);
            ctx.text(font, trim(displayBone(value), g.panelW - 10), g.panelX + 4, oy + 5, active ? 0xFFFFFFFF : 0xFFD5EEFF);
        }
        ctx.disableScissor();
        ctx.pose().popMatrix();
    }

    private boolean handleDropdownClick(int mouseX, int mouseY) {
        int left = 14;
        int right = this.width - 14;
        int top = 36;
        int listBottom = this.height - 56;
        int rowsTop = top + HEADER_H;
        int boneX = left + 6;
        DropdownGeometry g = dropdownGeometry(left, right, rowsTop, listBottom, boneX);
        if (g == null || selectedLayer() == null) {
            openRow = -1;
            return true;
        }
        if (inBox(mouseX, mouseY, g.panelX, g.panelY, g.panelW, g.panelH)) {
            // Maps the click to an option. For example, panelY 96 and mouseY 134 give local 37 and
            // idx 2, which is then offset by optionScroll.
            int local = mouseY - g.panelY - 1;
            int idx = local / DROPDOWN_ROW_H;
            if (idx >= 0 && idx < g.visibleRows) {
                int optionIndex = idx + optionScroll;
                if (optionIndex >= 0 && optionIndex < boneOptions.size()) {
                    selectedLayer().boneRoot = sanitizeBoneSelection(boneOptions.get(optionIndex));
                    setStatus("Layer bone updated.", 0xFF55FF55);
                }
            }
            // Any click closes the dropdown. A click outside the panel closes it without changing
            // the bone.
            openRow = -1;
            return true;
        }
        openRow = -1;
        return true;
    }

    private DropdownGeometry dropdownGeometry(int left, int right, int rowsTop, int listBottom, int boneX) {
        if (openRow < 0 || openRow >= workingLayers.size()) return null;
        // The panel opens just below the row. visibleRows is between 1 and 10, so for example 25
        // options give 10 rows and panelH = 10 * 18 + 2 = 182.
        int y = rowsTop + openRow * ROW_H - scroll;
        int panelY = y + ROW_H;
        int visibleRows = Math.max(1, Math.min(DROPDOWN_MAX_VISIBLE, Math.max(1, boneOptions.size())));
        int panelH = visibleRows * DROPDOWN_ROW_H + 2;
        // Flip above the row when the panel would overflow the list bottom
        if (panelY + panelH > listBottom - 2) panelY = y - panelH;
        // If the panel also overflows the top after flipping above the row, it is pinned to the
        // first row's top and may cover the open row.
        if (panelY < rowsTop) panelY = rowsTop;
        int max = Math.max(0, boneOptions.size() - visibleRows);
        // As a side effect, this clamps optionScroll whenever the geometry is computed.
        if (optionScroll > max) optionScroll = max;
        return new DropdownGeometry(boneX, panelY, COL_BONE_W, panelH, visibleRows);
    }

    private void drawSelectBox(GuiGraphicsExtractor ctx, int x, int y, int w, int h, String text, boolean open, boolean hovered) {
        CyberUiCommons.drawSelectBox(ctx, font, x, y, w, h, text, open, hovered);
    }

    private void setStatus(String message, int color) {
        this.status = message == null ? "" : message;
        this.statusColor = color;
    }

    /**
     * Shortens text that is too wide and appends an ellipsis, keeping room for the ellipsis's own
     * width.
     */
    private String trim(String text, int widthPx) {
        if (text == null) return "";
        if (font.width(text) <= widthPx) return text;
        return font.plainSubstrByWidth(text, Math.max(0, widthPx - font.width("..."))) + "...";
    }

    /**
     * The layer used whenever the list would otherwise be empty, with full weight, depth -1 and
     * priority 1.
     */
    private static ModelPresetConfig.AdditiveLayerConfig defaultLayer() {
        ModelPresetConfig.AdditiveLayerConfig layer = new ModelPresetConfig.AdditiveLayerConfig();
        layer.boneRoot = "Full Body";
        layer.weight = 1.0f;
        layer.maxDepth = -1;
        layer.priority = 1;
        return layer;
    }

    /**
     * Copies field by field through each sanitizer, so every stored layer holds clamped values.
     */
    private static ModelPresetConfig.AdditiveLayerConfig copyLayer(ModelPresetConfig.AdditiveLayerConfig src) {
        ModelPresetConfig.AdditiveLayerConfig out = new ModelPresetConfig.AdditiveLayerConfig();
        if (src == null) {
            return defaultLayer();
        }
        out.boneRoot = sanitizeBoneSelection(src.boneRoot);
        out.weight = sanitizeWeight(src.weight);
        out.maxDepth = sanitizeDepth(src.maxDepth);
        out.priority = sanitizePriority(src.priority);
        return out;
    }

    /**
     * Null, blank and any casing of "none" map to "Full Body". Any other value keeps its trimmed
     * text.
     */
    private static String sanitizeBoneSelection(String value) {
        if (value == null) return "Full Body";
        String trimmed = value.trim();
        if (trimmed.isEmpty()) return "Full Body";
        if ("none".equalsIgnoreCase(trimmed)) return "Full Body";
        return trimmed;
    }

    /**
     * Maps any casing of "full body" to the exact option text, so "FULL BODY" still matches and
     * highlights the "Full Body" option.
     */
    private static String displayBone(String value) {
        String v = sanitizeBoneSelection(value);
        if ("Full Body".equalsIgnoreCase(v)) return "Full Body";
        return v;
    }

    /**
     * NaN and infinite values become 1.0, and any other value is clamped to 0..1.
     */
    private static float sanitizeWeight(float value) {
        if (!Float.isFinite(value)) return 1.0f;
        if (value < 0f) return 0f;
        if (value > 1f) return 1f;
        return value;
    }

    private static int sanitizeDepth(int value) {
        return Math.max(-1, value);
    }

    private static int sanitizePriority(int value) {
        if (value < 1) return 1;
        if (value > 10) return 10;
        return value;
    }

    private static boolean inBox(int x, int y, int bx, int by, int bw, int bh) {
        return CyberUiCommons.inBox(x, y, bx, by, bw, bh);
    }

    /**
     * Recomputed on each use from the current openRow and scroll, so it is never stale.
     */
    private record DropdownGeometry(int panelX, int panelY, int panelW, int panelH, int visibleRows) {}
}
