/*
 * Edits the additive animation setup of a model preset for the two additive states, USING_ITEM and
 * ATTACKING. For each state it edits a chain of animation file paths with a parallel list of
 * import configs, the main states it may play over, a stack of layers, and entry and exit blend
 * transitions. The constructor copies these from preset.config into working maps and normalizes
 * them; every edit changes only those working copies until save() merges them back, replacing just
 * the two additive keys, then writes and reloads the preset. Rendering and input handling rebuild
 * the same layout and row geometry from shared fields (scroll, expandedState, openAllowedState),
 * so hit tests line up with what was drawn. Child screens report back through onAnimationImported
 * and onLayersSaved.
 */
package com.jaltevia.customs.fbxmoffler.ui;

import com.jaltevia.customs.fbxmoffler.animation.AnimationBlendMode;
import com.jaltevia.customs.fbxmoffler.animation.AnimationState;
import com.jaltevia.customs.fbxmoffler.animation.StateAnimationEntry;
import com.jaltevia.customs.fbxmoffler.preset.ModelPreset;
import com.jaltevia.customs.fbxmoffler.preset.ModelPresetConfig;
import com.jaltevia.customs.fbxmoffler.ui.commons.CyberUiCommons;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public final class AdditiveAnimationMappingScreen extends Screen {
    /**
     * Height of one state row. It is also the pixel step of one mouse-wheel notch when scrolling
     * rows, and its half splits the reorder control into an up half and a down half.
     */
    private static final int ROW_H = 22;
    private static final int HEADER_H = 16;
    /**
     * Lower bound for an expanded layer panel's height. panelHeight normally exceeds it: one layer
     * already needs 36 + 14 + 66 = 116.
     */
    private static final int PANEL_H = 64;
    private static final int DROPDOWN_ROW_H = 18;
    /**
     * Caps how many option rows the allowed-main dropdown shows at once; longer option lists
     * scroll inside the panel.
     */
    private static final int DROPDOWN_MAX_VISIBLE = 10;
    /**
     * Column widths that buildLayout uses. Only the allowed column is shrunk (never below 120)
     * when the space before the reorder column runs out.
     */
    private static final int COL_STATE_W = 96;
    private static final int COL_CHAIN_W = 320;
    private static final int COL_ALLOWED_W = 210;
    private static final int COL_REORDER_W = 52;
    /**
     * Range in seconds of the blend duration sliders. sanitizeTransitionDuration clamps to it, so
     * every stored duration falls in [0, 1] after a drag, a mode cycle or a save.
     */
    private static final float BLEND_DURATION_MIN = 0.0f;
    private static final float BLEND_DURATION_MAX = 1.0f;

    private static final int NEON_CYAN = 0xFF00E5FF;
    private static final int NEON_MAGENTA = 0xFFFF2AD4;
    private static final int NEON_TEAL = 0xFF00FFB8;
    private static final int CYBER_BG = 0xCC05070D;
    private static final int CYBER_PANEL = 0xCC0A0F1A;
    private static final int CYBER_PANEL_ALT = 0xCC0D1424;
    private static final int CYBER_TEXT = 0xFFD5EEFF;
    private static final int CYBER_MUTED = 0xFF88A9C9;
    private static final int CYBER_WARN = 0xFFFF6B9E;

    /**
     * Fixes the row order on screen and the iteration order of every load, copy and save helper.
     * isAdditiveState and mergeAdditiveStateMap name the same two states separately, so all three
     * must agree.
     */
    private static final List<AnimationState> ADDITIVE_STATES = List.of(AnimationState.USING_ITEM, AnimationState.ATTACKING);

    private final Screen parent;
    private final ModelPreset preset;
    /**
     * Working chains keyed by canonical state name. A state with no entries has no key rather than
     * an empty list: clearSelected removes the key when the last entry goes. chainFor returns an
     * immutable empty list for a missing key, so callers that mutate a chain first check that the
     * selected index is valid.
     */
    private final Map<String, List<String>> workingStateChains = new LinkedHashMap<>();
    /**
     * Parallel to workingStateChains: element i is the import config for path i.
     * normalizeStateCfgSize pads with copies of the last config, or trims the tail, so both lists
     * keep the same length.
     */
    private final Map<String, List<ModelPresetConfig.AnimationImportConfig>> workingStateChainConfigs = new LinkedHashMap<>();
    /**
     * Holds one entry per additive state after loadAdditiveConfigs. additiveConfigFor creates
     * defaults on demand if a key is ever missing.
     */
    private final Map<String, ModelPresetConfig.AdditiveStateConfig> workingAdditiveConfigs = new LinkedHashMap<>();
    /**
     * Selected chain slot per state, -1 when the chain is empty. Stale values are clamped lazily
     * by selectedChainIndex rather than at every mutation.
     */
    private final EnumMap<AnimationState, Integer> selectedChainIndices = new EnumMap<>(AnimationState.class);

    /**
     * Row that is highlighted and that the Add, Edit and Clear actions work on.
     */
    private AnimationState selectedState = AnimationState.USING_ITEM;
    /**
     * At most one row shows its layer panel; null means all rows are collapsed. Changing it
     * changes row heights, which buildRows and totalContentHeight read afresh on every frame and
     * event.
     */
    private AnimationState expandedState = null;
    /**
     * Pixel offset subtracted from the first row's y. It is clamped to the content overflow both
     * in mouseScrolled and at the start of each render.
     */
    private int scroll = 0;
    /**
     * State whose allowed-main dropdown is open. While non-null, clicks, wheel events and Escape
     * are handled by the dropdown before anything else.
     */
    private AnimationState openAllowedState = null;
    /**
     * Index of the first option row shown in the dropdown. allowedDropdownGeometry clamps it
     * whenever the geometry is computed.
     */
    private int openAllowedScroll = 0;
    /**
     * Active slider drag: the row's state, whether the entry slider (true) or exit slider (false)
     * is held, and the mouse button that began it. A null state and button -1 mean no drag; drag
     * and release events only react to that same button.
     */
    private AnimationState draggedDurationState = null;
    private boolean draggedDurationEntry = true;
    private int draggedDurationButton = -1;

    private Button addBtn;
    private Button editBtn;
    private Button clearBtn;
    private Button saveBtn;
    private Button cancelBtn;
    private String statusMsg = "";
    private int statusColor = 0xFFFFFFFF;
    /**
     * Start time of the intro fade, measured once at construction.
     */
    private final long openedAtMs = System.currentTimeMillis();

    /**
     * Load order matters. Chains must load before configs, and both before normalizeAllConfigs,
     * which sizes each config list to its chain. initChainSelections must read the already
     * normalized chains to choose index 0 or -1.
     */
    public AdditiveAnimationMappingScreen(Screen parent, ModelPreset preset) {
        super(Component.literal("Additive Anims - " + preset.config.name));
        this.parent = parent;
        this.preset = preset;
        loadChains();
        loadConfigs();
        loadAdditiveConfigs();
        // A preset that stored configs but no paths for a state loses those configs here, because
        // normalizeStateCfgSize drops the config list when the chain is missing.
        normalizeAllConfigs();
        initChainSelections();
    }

    @Override
    protected void init() {
        // The hidden vanilla buttons sit on the same y (height - 28) as the drawn command deck
        // from actionButtonsGeometry. Their x positions do not matter for clicks, because the deck
        // does its own hit testing.
        int cx = width / 2;
        int y = height - 28;
        addBtn = Button.builder(Component.literal("Add"), b -> importSelectedState())
                .bounds(cx - 124, y, 44, 20).build();
        editBtn = Button.builder(Component.literal("Edit"), b -> editSelectedEntry())
                .bounds(cx - 76, y, 44, 20).build();
        clearBtn = Button.builder(Component.literal("Clear"), b -> clearSelected())
                .bounds(cx - 28, y, 44, 20).build();
        saveBtn = Button.builder(Component.literal("Save"), b -> save())
                .bounds(cx + 24, y, 44, 20).build();
        cancelBtn = Button.builder(Component.literal("Cancel"), b -> onClose())
                .bounds(cx + 72, y, 60, 20).build();

        // Registered as widgets so that other code holds real Button objects; the drawn deck reads
        // their active flags to decide what is enabled.
        addRenderableWidget(addBtn);
        addRenderableWidget(editBtn);
        addRenderableWidget(clearBtn);
        addRenderableWidget(saveBtn);
        addRenderableWidget(cancelBtn);

        // Custom command deck controls are rendered/handled manually in this screen.
        addBtn.visible = false;
        editBtn.visible = false;
        clearBtn.visible = false;
        saveBtn.visible = false;
        cancelBtn.visible = false;

        // Must run after the buttons exist. updateButtonStates skips any button that is still
        // null.
        updateButtonStates();
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor context, final int mouseX, final int mouseY, final float partialTick) {
        long now = System.currentTimeMillis();
        // intro rises from 0 toward 1 over the first 600 ms after opening. It is used to fade in
        // the header sweep and the underline.
        float intro = CyberUiCommons.easeOutCubic(CyberUiCommons.clamp01((now - openedAtMs) / 600.0f));
        drawCyberBackdrop(context, mouseX, mouseY);
        int pulse = pulseAlpha(0.9f);

        final int left = 14;
        final int right = width - 14;
        final int top = 44;
        final int bottom = height - 64;
        final int rowsTop = top + HEADER_H;
        int rowsViewportH = bottom - rowsTop;

        int heroTop = 6;
        int heroBottom = heroTop + 31;
        drawNeonPanel(context, left, heroTop, right, heroBottom, true);
        int heroSweepW = Math.max(22, (right - left) / 7);
        // The sweep moves one pixel every 6 ms and wraps over the panel width plus twice its own
        // width, so it enters from beyond the left edge and leaves beyond the right. Example: a
        // panel 700 px wide gives a sweep of 100 px, a period of 900, and an x from left - 100 to
        // left + 799; the fill below clamps it to the panel.
        int heroSweepX = left + (int) ((now / 6L) % Math.max(1, (right - left + heroSweepW * 2))) - heroSweepW;
        context.fill(Math.max(left + 1, heroSweepX), heroTop + 1, Math.min(right - 1, heroSweepX + heroSweepW), heroBottom - 1,
            withAlpha(NEON_CYAN, 30));
        context.centeredText(font, Component.literal("NEON // ADDITIVE ANIMATION MATRIX"), width / 2, heroTop + 4,
            withAlpha(NEON_CYAN, Math.max(0xA0, pulse)));
        context.centeredText(font, title, width / 2, heroTop + 14, CYBER_TEXT);
        int chipX = left + 8;
        int chipY = heroTop + 17;
        String activeState = selectedState == null ? "NONE" : selectedState.name();
        // drawChip's returned value plus a 6 px gap advances chipX, so each chip starts after the
        // one before it.
        chipX += CyberUiCommons.drawChip(context, font, chipX, chipY, "ACTIVE " + activeState, NEON_TEAL, true) + 6;
        chipX += CyberUiCommons.drawChip(context, font, chipX, chipY, "ROWS " + ADDITIVE_STATES.size(), NEON_CYAN, true) + 6;
        // The third chip is drawn only when the panel is wider than 560 px, so it cannot run past
        // the hero banner on narrow screens.
        if (right - left > 560) {
            CyberUiCommons.drawChip(context, font, chipX, chipY, "PROFILE COMBAT ADD", NEON_MAGENTA, true);
        }

        Layout layout = buildLayout(left, right);
        List<RowGeometry> rows = buildRows(rowsTop);
        // Clamping here handles content that shrinks between frames, for example after a panel
        // collapses or the window resizes. maxScroll is 0 whenever both rows and any panel fit in
        // the viewport.
        int maxScroll = Math.max(0, totalContentHeight() - rowsViewportH);
        if (scroll > maxScroll) {
            scroll = maxScroll;
        }

        drawNeonPanel(context, left, top, right, bottom, true);
        // Same wrapping sweep as the hero banner: a 60 px band moving one pixel every 5 ms, over
        // the panel width plus 120.
        int headSweep = left + (int) ((now / 5L) % Math.max(1, (right - left + 120))) - 60;
        context.fill(Math.max(left + 1, headSweep), top + 1, Math.min(right - 1, headSweep + 60), top + HEADER_H - 1,
            withAlpha(NEON_CYAN, 8 + (int) (30 * intro)));
        context.fill(left + 1, top + HEADER_H - 1, right - 1, top + HEADER_H, withAlpha(NEON_CYAN, 20 + (int) (130 * intro)));

        context.text(font, "STATE", layout.stateX + 4, top + 3, NEON_CYAN);
        context.text(font, "CHAIN SLOT", layout.chainX + 4, top + 3, NEON_CYAN);
        context.text(font, "ALLOWED MAIN STATES", layout.allowedX + 4, top + 3, NEON_CYAN);
        context.text(font, "LAYER STACK", layout.layersX + 4, top + 3, NEON_CYAN);
        context.text(font, "ORDER", layout.reorderX + 4, top + 3, NEON_CYAN);

        // Computed before the rows are drawn so that row and control hover highlights are
        // suppressed while the pointer is over the open dropdown or its anchor box.
        boolean blockHover = isMouseOnOpenDropdownUi(mouseX, mouseY, left, right, top, bottom, layout, rows);
        // The scissor clips rows that have scrolled partly under the header or below the bottom
        // edge. The check inside the loop skips rows that lie entirely outside the viewport.
        context.enableScissor(left, rowsTop, right, bottom);
        for (RowGeometry row : rows) {
            if (row.baseY + row.totalH < rowsTop || row.baseY > bottom) {
                continue;
            }
            renderRow(context, row, layout, left, right, mouseX, mouseY, blockHover);
        }
        context.disableScissor();

        ActionButtons actions = actionButtonsGeometry();
        drawActionButtons(context, actions, mouseX, mouseY);
        context.text(font, "Neon controls: chain map, allowed-main gates, blend sliders, layer editor.", left, height - 78,
            withAlpha(CYBER_MUTED, Math.max(0xA0, pulseAlpha(0.5f))));

        if (!statusMsg.isEmpty()) {
            int statusW = Math.min(right - left - 40, this.font.width(statusMsg) + 20);
            int statusX = width / 2 - statusW / 2;
            drawNeonPanel(context, statusX, height - 95, statusX + statusW, height - 82, false);
            context.centeredText(font, statusMsg, width / 2, height - 91, statusColor);
        }

        // Passing a far off-screen position to the superclass keeps vanilla widgets from showing
        // hover effects underneath the open dropdown.
        int superMouseX = blockHover ? -10000 : mouseX;
        int superMouseY = blockHover ? -10000 : mouseY;
        super.extractRenderState(context, superMouseX, superMouseY, partialTick);

        // The dropdown is drawn after the superclass so that it overlays everything else. Its
        // geometry is recomputed here because it depends on the current row positions.
        if (openAllowedState != null) {
            DropdownGeometry g = allowedDropdownGeometry(left, right, top, bottom, layout, rows);
            if (g != null) {
                renderAllowedDropdown(context, mouseX, mouseY, g);
            }
        }
    }

    /**
     * Draws one row: a base fill, the selection or hover accent, the state label, the chain box
     * with arrows, the allowed-states summary, the layer count box, the reorder arrows, and
     * finally the layer panel when the row is expanded.
     */
    private void renderRow(GuiGraphicsExtractor context, RowGeometry row, Layout layout, int left, int right, int mouseX, int mouseY, boolean blockHover) {
        AnimationState state = row.state;
        List<String> chain = chainFor(state);
        int chainSize = chain.size();
        int chainIndex = selectedChainIndex(state);
        boolean selected = state == selectedState;
        boolean hovered = !blockHover && inBox(mouseX, mouseY, left, row.baseY, right - left, ROW_H);

        context.fill(left + 2, row.baseY + 1, right - 2, row.baseY + ROW_H - 1, withAlpha(CYBER_PANEL_ALT, 0xA0));
        if (selected) {
            context.fill(left + 1, row.baseY, right - 1, row.baseY + ROW_H, withAlpha(NEON_MAGENTA, 90));
            context.fill(left + 1, row.baseY, right - 1, row.baseY + 1, withAlpha(NEON_CYAN, 190));
            context.fill(left + 2, row.baseY + 1, left + 5, row.baseY + ROW_H - 1, withAlpha(NEON_TEAL, 245));
        } else if (hovered) {
            context.fill(left + 1, row.baseY, right - 1, row.baseY + ROW_H, withAlpha(NEON_CYAN, 45));
            context.fill(left + 2, row.baseY + 1, left + 4, row.baseY + ROW_H - 1, withAlpha(NEON_CYAN, 185));
        }

        String stateLabel = (selected ? ">> " : "") + state.name();
        context.text(font, stateLabel, layout.stateX + 4, row.baseY + 6, selected ? 0xFFFFFFFF : CYBER_TEXT);

        String chainText;
        // Example: with index 1 of a three-entry chain, the box shows "2/3  " followed by the
        // second path. An empty chain shows "(none)".
        if (chainIndex < 0 || chainSize <= 0) {
            chainText = "(none)";
        } else {
            chainText = (chainIndex + 1) + "/" + chainSize + "  " + chain.get(chainIndex);
        }
        drawSelectBox(context, layout.chainX, row.baseY + 2, layout.chainW, DROPDOWN_ROW_H,
                trim(chainText, layout.chainW - 30), false, !blockHover && inBox(mouseX, mouseY, layout.chainX, row.baseY + 2, layout.chainW, DROPDOWN_ROW_H));
        // Arrows appear only when cycling can change the selection. mouseClicked applies the same
        // chainSize > 1 test before it acts on arrow clicks.
        if (chainSize > 1) {
            context.text(font, "<", layout.chainX + layout.chainW - 22, row.baseY + 5, withAlpha(NEON_CYAN, 220));
            context.text(font, ">", layout.chainX + layout.chainW - 11, row.baseY + 5, withAlpha(NEON_CYAN, 220));
        }

        ModelPresetConfig.AdditiveStateConfig cfg = additiveConfigFor(state);
        drawSelectBox(context, layout.allowedX, row.baseY + 2, layout.allowedW, DROPDOWN_ROW_H,
            trim(summarizeAllowed(cfg.allowedMainStates), layout.allowedW - 14), openAllowedState == state,
            !blockHover && inBox(mouseX, mouseY, layout.allowedX, row.baseY + 2, layout.allowedW, DROPDOWN_ROW_H));

        boolean expanded = expandedState == state;
        drawSelectBox(context, layout.layersX, row.baseY + 2, layout.layersW, DROPDOWN_ROW_H,
            "Layers: " + layerCount(cfg.layers), expanded,
            !blockHover && inBox(mouseX, mouseY, layout.layersX, row.baseY + 2, layout.layersW, DROPDOWN_ROW_H));

        // Drawn under the same condition that mouseClicked checks before calling
        // reorderSelectedChain, so the visible control and its clickable area always match.
        if (chainSize > 1 && chainIndex >= 0) {
            context.fill(layout.reorderX + 2, row.baseY + 2, layout.reorderX + layout.reorderW - 2, row.baseY + ROW_H - 2, withAlpha(CYBER_PANEL_ALT, 0xAF));
            context.outline(layout.reorderX + 2, row.baseY + 2, layout.reorderW - 4, DROPDOWN_ROW_H, withAlpha(NEON_CYAN, 120));
            context.text(font, "^", layout.reorderX + 8, row.baseY + 3, withAlpha(NEON_TEAL, 230));
            context.text(font, "v", layout.reorderX + 8, row.baseY + 12, withAlpha(NEON_TEAL, 230));
        }

        if (expanded && row.panelH > 0) {
            renderLayerPanel(context, state, cfg, row, layout, left, right, mouseX, mouseY, blockHover);
        }
    }

    /**
     * Lays out the panel from the top: a title, one 14 px line per layer starting 17 px below the
     * panel top, then two blend summaries. The sliders and the button strip are anchored to the
     * panel's bottom (sliders at -52 and -36, buttons at -20), which is why panelHeight adds a
     * fixed 66 px beneath the layer lines.
     */
    private void renderLayerPanel(GuiGraphicsExtractor context, AnimationState state, ModelPresetConfig.AdditiveStateConfig cfg,
                                  RowGeometry row, Layout layout, int left, int right,
                                  int mouseX, int mouseY, boolean blockHover) {
        drawNeonPanel(context, left + 4, row.panelY, right - 4, row.panelY + row.panelH, false);
        context.text(font, "Layer Arbitration Stack", left + 12, row.panelY + 4, withAlpha(NEON_TEAL, 230));

        int y = row.panelY + 17;
        List<ModelPresetConfig.AdditiveLayerConfig> layers = cfg.layers;
        for (int i = 0; i < layers.size(); i++) {
            ModelPresetConfig.AdditiveLayerConfig layer = layers.get(i);
            boolean layerHovered = !blockHover && inBox(mouseX, mouseY, left + 10, y - 2, right - left - 20, 13);
            int layerBg = layerHovered ? withAlpha(NEON_CYAN, 44) : withAlpha(CYBER_PANEL_ALT, 165);
            context.fill(left + 10, y - 2, right - 10, y + 11, layerBg);
            context.fill(left + 10, y - 2, left + 12, y + 11, withAlpha(NEON_MAGENTA, layerHovered ? 220 : 140));
            // Values pass through the same sanitizers that copyLayer applies, so the display shows
            // what save would store even for layers that have not been sanitized yet.
            String text = String.format(Locale.ROOT, "#%d  root=%s  w=%.2f  depth=%d  prio=%d",
                    i + 1, displayBone(layer.boneRoot),
                    sanitizeWeight(layer.weight), sanitizeDepth(layer.maxDepth), sanitizePriority(layer.priority));
            int color = layerHovered ? withAlpha(NEON_CYAN, 255) : CYBER_TEXT;
            context.text(font, trim(text, right - left - 240), left + 15, y, color);
            y += 14;
        }

        y += 2;
        // A missing transition is shown with 0.15 s, the same duration defaultTransitionConfig
        // creates, and transitionModeName shows LINEAR for it.
        float entryDuration = sanitizeTransitionDuration(cfg.entryTransition == null ? 0.15f
            : cfg.entryTransition.durationSeconds);
        float exitDuration = sanitizeTransitionDuration(cfg.exitTransition == null ? 0.15f
            : cfg.exitTransition.durationSeconds);
        String entrySummary = String.format(Locale.ROOT, "Entry Blend: %s  %.2fs",
            transitionModeName(cfg.entryTransition), entryDuration);
        String exitSummary = String.format(Locale.ROOT, "Exit Blend: %s  %.2fs",
            transitionModeName(cfg.exitTransition), exitDuration);
        context.text(this.font, entrySummary, left + 12, y, withAlpha(NEON_CYAN, 220));
        y += 11;
        context.text(this.font, exitSummary, left + 12, y, withAlpha(NEON_CYAN, 220));

        // Uses the same geometry helper as mouseClicked and mouseDragged, so the drawn slider and
        // its hit area coincide.
        DurationSliderGeometry entrySlider = durationSliderGeometry(left, right, row, true);
        DurationSliderGeometry exitSlider = durationSliderGeometry(left, right, row, false);
        boolean entryDragging = draggedDurationState == state && draggedDurationEntry;
        boolean exitDragging = draggedDurationState == state && !draggedDurationEntry;
        drawDurationSlider(context, entrySlider, "Entry Duration", entryDuration,
            !blockHover && inBox(mouseX, mouseY, entrySlider.x, entrySlider.y, entrySlider.w, entrySlider.h), entryDragging);
        drawDurationSlider(context, exitSlider, "Exit Duration", exitDuration,
            !blockHover && inBox(mouseX, mouseY, exitSlider.x, exitSlider.y, exitSlider.w, exitSlider.h), exitDragging);

        // The button x offsets and widths (12/108, 124/102, 232/102) are repeated literally in
        // mouseClicked; both places must change together.
        int buttonY = row.panelY + row.panelH - 20;
        drawButtonBox(context, left + 12, buttonY, 108, 16, "Cycle Entry",
            !blockHover && inBox(mouseX, mouseY, left + 12, buttonY, 108, 16), true);
        drawButtonBox(context, left + 124, buttonY, 102, 16, "Cycle Exit",
            !blockHover && inBox(mouseX, mouseY, left + 124, buttonY, 102, 16), true);
        drawButtonBox(context, left + 232, buttonY, 102, 16, "Edit Layers",
            !blockHover && inBox(mouseX, mouseY, left + 232, buttonY, 102, 16), true);
    }

    /**
     * Click dispatch order: the open dropdown first, then the command deck for the left button,
     * then the vanilla widgets, then the row area. Each row claims clicks in its header strip or,
     * when expanded, in its panel. Clicks outside the rows viewport close the dropdown and return
     * false.
     */
    @Override
    public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
        double mouseXd = event.x();
        double mouseYd = event.y();
        int button = event.button();
        int mouseX = (int) mouseXd;
        int mouseY = (int) mouseYd;
        int left = 14;
        int right = width - 14;
        int top = 44;
        int bottom = height - 64;
        int rowsTop = top + HEADER_H;
        Layout layout = buildLayout(left, right);
        List<RowGeometry> rows = buildRows(rowsTop);

        // handleAllowedDropdownClick returns true in every case, so while a dropdown is open a
        // click never reaches the deck or the rows. Clicking outside it only closes it.
        if (openAllowedState != null) {
            if (handleAllowedDropdownClick(mouseX, mouseY, left, right, top, bottom, layout, rows)) {
                return true;
            }
        }

        ActionButtons actions = actionButtonsGeometry();
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            // A hit on a deck button consumes the click even when the matching Button is inactive,
            // so the click cannot fall through to controls behind it.
            if (inBox(mouseX, mouseY, actions.addX, actions.y, actions.w, actions.h)) {
                if (addBtn != null && addBtn.active) {
                    importSelectedState();
                }
                return true;
            }
            if (inBox(mouseX, mouseY, actions.editX, actions.y, actions.w, actions.h)) {
                if (editBtn != null && editBtn.active) {
                    editSelectedEntry();
                }
                return true;
            }
            if (inBox(mouseX, mouseY, actions.clearX, actions.y, actions.w, actions.h)) {
                if (clearBtn != null && clearBtn.active) {
                    clearSelected();
                }
                return true;
            }
            if (inBox(mouseX, mouseY, actions.saveX, actions.y, actions.w, actions.h)) {
                save();
                return true;
            }
            if (inBox(mouseX, mouseY, actions.cancelX, actions.y, actions.w, actions.h)) {
                onClose();
                return true;
            }
        }

        if (super.mouseClicked(event, doubleClick)) {
            return true;
        }

        if (mouseX < left || mouseX >= right || mouseY < rowsTop || mouseY >= bottom) {
            openAllowedState = null;
            return false;
        }

        // Rows are walked in screen order. For each row the header strip is tested first and then
        // the expanded panel below it.
        for (RowGeometry row : rows) {
            if (mouseY >= row.baseY && mouseY < row.baseY + ROW_H) {
                // Any click in a header strip selects that row before the specific control is
                // resolved; the final else only closes the dropdown.
                selectedState = row.state;
                int chainSize = chainFor(row.state).size();
                int chainIndex = selectedChainIndex(row.state);

                if (inBox(mouseX, mouseY, layout.chainX, row.baseY + 2, layout.chainW, DROPDOWN_ROW_H) && chainSize > 1) {
                    // The right 24 px of the chain box hold the arrows. Offsets from chainW - 24
                    // to chainW - 13 step back, and offsets from chainW - 12 step forward. With
                    // chainW 320, that is 296..307 back and 308 onward forward. Other clicks in
                    // the box only select the row.
                    if (mouseX >= layout.chainX + layout.chainW - 24 && mouseX < layout.chainX + layout.chainW - 12) {
                        cycleSelectedChain(row.state, -1);
                    } else if (mouseX >= layout.chainX + layout.chainW - 12) {
                        cycleSelectedChain(row.state, 1);
                    }
                } else if (inBox(mouseX, mouseY, layout.allowedX, row.baseY + 2, layout.allowedW, DROPDOWN_ROW_H)) {
                    // Opens this row's allowed dropdown and shows its first options. While any
                    // dropdown is already open, clicks are handled earlier by
                    // handleAllowedDropdownClick, which closes it.
                    openAllowedState = openAllowedState == row.state ? null : row.state;
                    openAllowedScroll = 0;
                } else if (inBox(mouseX, mouseY, layout.layersX, row.baseY + 2, layout.layersW, DROPDOWN_ROW_H)) {
                    // Expanding one row collapses any other, since only one expandedState exists.
                    // The dropdown is closed because row positions shift.
                    expandedState = expandedState == row.state ? null : row.state;
                    openAllowedState = null;
                } else if (chainSize > 1 && chainIndex >= 0 && inBox(mouseX, mouseY, layout.reorderX, row.baseY + 2, layout.reorderW, DROPDOWN_ROW_H)) {
                    // The upper half of the row (the first 11 px of ROW_H) moves the selected
                    // entry up (-1); the lower half moves it down.
                    reorderSelectedChain(row.state, mouseY < row.baseY + ROW_H / 2 ? -1 : 1);
                } else {
                    openAllowedState = null;
                }

                // Selection or chain contents may have changed, so the deck's enable flags are
                // refreshed.
                updateButtonStates();
                return true;
            }

            if (row.panelH > 0 && mouseY >= row.panelY && mouseY < row.panelY + row.panelH) {
                DurationSliderGeometry entrySlider = durationSliderGeometry(left, right, row, true);
                DurationSliderGeometry exitSlider = durationSliderGeometry(left, right, row, false);
                if (inBox(mouseX, mouseY, entrySlider.x, entrySlider.y, entrySlider.w, entrySlider.h)) {
                    // The drag starts and the value is applied at once, so a plain click sets the
                    // duration. notify is false, which keeps the status line quiet until release.
                    beginDurationDrag(row.state, true, button);
                    updateDurationSliderFromMouse(row.state, true, mouseXd, entrySlider, false);
                    return true;
                }
                if (inBox(mouseX, mouseY, exitSlider.x, exitSlider.y, exitSlider.w, exitSlider.h)) {
                    beginDurationDrag(row.state, false, button);
                    updateDurationSliderFromMouse(row.state, false, mouseXd, exitSlider, false);
                    return true;
                }
                int buttonY = row.panelY + row.panelH - 20;
                if (inBox(mouseX, mouseY, left + 12, buttonY, 108, 16)) {
                    cycleAdditiveTransitionMode(row.state, true);
                    return true;
                }
                if (inBox(mouseX, mouseY, left + 124, buttonY, 102, 16)) {
                    cycleAdditiveTransitionMode(row.state, false);
                    return true;
                }
                if (inBox(mouseX, mouseY, left + 232, buttonY, 102, 16) && minecraft != null) {
                    // The editor gets the live layer list. Its result comes back through
                    // onLayersSaved, which replaces the list with sanitized copies.
                    minecraft.gui.setScreen(new AdditiveLayerEditorScreen(this, preset, row.state, additiveConfigFor(row.state).layers));
                    return true;
                }
                // Clicks on empty panel space are consumed so they neither close the dropdown nor
                // fall through to the final branch.
                return true;
            }
        }

        // Reached for clicks inside the viewport but below the last row.
        openAllowedState = null;
        return false;
    }

    /**
     * While a dropdown is open, every wheel event is consumed. Inside the panel, each notch moves
     * the option list by one row, clamped to [0, optionCount - visibleRows]. Otherwise the row
     * list scrolls by ROW_H per notch within the viewport, and events outside it go to the
     * superclass.
     */
    @Override
    public boolean mouseScrolled(final double mouseX, final double mouseY, final double horizontalAmount, final double verticalAmount) {
        int x = (int) mouseX;
        int y = (int) mouseY;
        int left = 14;
        int right = width - 14;
        int top = 44;
        int bottom = height - 64;
        int rowsTop = top + HEADER_H;
        Layout layout = buildLayout(left, right);
        List<RowGeometry> rows = buildRows(rowsTop);

        if (openAllowedState != null) {
            DropdownGeometry g = allowedDropdownGeometry(left, right, top, bottom, layout, rows);
            if (g != null && inBox(x, y, g.panelX, g.panelY, g.panelW, g.panelH)) {
                int max = Math.max(0, g.optionCount - g.visibleRows);
                // Example: with scroll 0 and 14 options showing 10, a downward notch
                // (verticalAmount -1) gives 1; an upward notch gives -1, which is clamped to 0.
                openAllowedScroll = Math.max(0, Math.min(max, (int) (openAllowedScroll - verticalAmount)));
                return true;
            }
            return true;
        }

        if (x < left || x >= right || y < rowsTop || y >= bottom) {
            return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
        }
        int maxScroll = Math.max(0, totalContentHeight() - (bottom - rowsTop));
        // Example: with scroll 0, a downward notch gives 22, clamped to maxScroll. If everything
        // fits, maxScroll is 0 and scroll stays at 0.
        scroll = Math.max(0, Math.min(maxScroll, (int) (scroll - verticalAmount * ROW_H)));
        return true;
    }

    /**
     * Only acts while a slider drag is active and the same button is held. Row geometry is rebuilt
     * on each event because scrolling or expansion may have moved the row since the drag began.
     * The event is consumed even when no row matches.
     */
    @Override
    public boolean mouseDragged(final MouseButtonEvent event, final double deltaX, final double deltaY) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();
        if (draggedDurationState != null && button == draggedDurationButton) {
            int left = 14;
            int right = width - 14;
            int top = 44;
            int rowsTop = top + HEADER_H;
            RowGeometry row = findRow(buildRows(rowsTop), draggedDurationState);
            if (row != null) {
                DurationSliderGeometry slider = durationSliderGeometry(left, right, row, draggedDurationEntry);
                updateDurationSliderFromMouse(draggedDurationState, draggedDurationEntry, mouseX, slider, false);
            }
            return true;
        }
        return super.mouseDragged(event, deltaX, deltaY);
    }

    /**
     * The final position is applied with notify true, so the status line reports the chosen
     * duration only once, on release. The drag state is cleared afterwards.
     */
    @Override
    public boolean mouseReleased(final MouseButtonEvent event) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();
        if (draggedDurationState != null && button == draggedDurationButton) {
            int left = 14;
            int right = width - 14;
            int top = 44;
            int rowsTop = top + HEADER_H;
            RowGeometry row = findRow(buildRows(rowsTop), draggedDurationState);
            if (row != null) {
                DurationSliderGeometry slider = durationSliderGeometry(left, right, row, draggedDurationEntry);
                updateDurationSliderFromMouse(draggedDurationState, draggedDurationEntry, mouseX, slider, true);
            }
            clearDurationDrag();
            return true;
        }
        return super.mouseReleased(event);
    }

    /**
     * Escape only closes an open dropdown; every other key, including a second Escape, goes to the
     * superclass.
     */
    @Override
    public boolean keyPressed(final KeyEvent event) {
        int keyCode = event.key();
        int scanCode = event.scancode();
        int modifiers = event.modifiers();
        if (openAllowedState != null && keyCode == GLFW.GLFW_KEY_ESCAPE) {
            openAllowedState = null;
            return true;
        }
        return super.keyPressed(event);
    }

    /**
     * Returns to the parent without merging the working copies, so unsaved edits are dropped with
     * this screen. Any drag in progress is cleared first.
     */
    @Override
    public void onClose() {
        clearDurationDrag();
        if (minecraft != null) {
            minecraft.gui.setScreen(parent);
        }
    }

    /**
     * Always returns true, so a click made while the dropdown is open is consumed. A click on an
     * option row toggles that state and leaves the dropdown open, so several states can be ticked.
     * A click on the anchor box, or anywhere else, closes it.
     */
    private boolean handleAllowedDropdownClick(int mouseX, int mouseY, int left, int right, int top, int bottom, Layout layout, List<RowGeometry> rows) {
        DropdownGeometry g = allowedDropdownGeometry(left, right, top, bottom, layout, rows);
        if (g == null) {
            openAllowedState = null;
            return true;
        }

        if (inBox(mouseX, mouseY, g.panelX, g.panelY, g.panelW, g.panelH)) {
            // The 1 px border is skipped before dividing by the row height. Example: a click 40 px
            // below panelY gives local 39, row 2, and option 2 + openAllowedScroll.
            int local = mouseY - g.panelY - 1;
            int idx = local / DROPDOWN_ROW_H;
            if (idx >= 0 && idx < g.visibleRows) {
                int optionIndex = idx + openAllowedScroll;
                List<AnimationState> options = buildMainStateOptions();
                if (optionIndex >= 0 && optionIndex < options.size() && openAllowedState != null) {
                    toggleAllowedMainState(openAllowedState, options.get(optionIndex));
                }
            }
            return true;
        }

        if (inBox(mouseX, mouseY, g.anchorX, g.anchorY, g.anchorW, g.anchorH)) {
            openAllowedState = null;
            return true;
        }

        openAllowedState = null;
        return true;
    }

    private void renderAllowedDropdown(GuiGraphicsExtractor context, int mouseX, int mouseY, DropdownGeometry g) {
        if (openAllowedState == null) {
            return;
        }
        ModelPresetConfig.AdditiveStateConfig cfg = additiveConfigFor(openAllowedState);
        // Stored names are compared with each option's enum name, so a raw entry in another case,
        // or FALLING, only shows as ticked after sanitizing has canonicalized it.
        LinkedHashSet<String> selected = new LinkedHashSet<>();
        for (String state : cfg.allowedMainStates) {
            selected.add(state);
        }
        List<AnimationState> options = buildMainStateOptions();

        // The pose push and pop bracket the drawing so that any transform change in the helpers
        // stays local to the dropdown.
        context.pose().pushMatrix();
        drawNeonPanel(context, g.panelX, g.panelY, g.panelX + g.panelW, g.panelY + g.panelH, false);
        context.enableScissor(g.panelX + 1, g.panelY + 1, g.panelX + g.panelW - 1, g.panelY + g.panelH - 1);
        for (int i = 0; i < g.visibleRows; i++) {
            int optionIndex = i + openAllowedScroll;
            if (optionIndex < 0 || optionIndex >= options.size()) {
                continue;
            }
            AnimationState value = options.get(optionIndex);
            int oy = g.panelY + 1 + i * DROPDOWN_ROW_H;
            boolean hovered = inBox(mouseX, mouseY, g.panelX + 1, oy, g.panelW - 2, DROPDOWN_ROW_H);
            boolean active = selected.contains(value.name());
            // Ticked rows keep their fill even when hovered. A value of 0 means no fill is drawn.
            int bg = active ? withAlpha(NEON_MAGENTA, 110) : (hovered ? withAlpha(NEON_CYAN, 70) : 0);
            if (bg != 0) {
                context.fill(g.panelX + 1, oy, g.panelX + g.panelW - 1, oy + DROPDOWN_ROW_H, bg);
            }
            String label = (active ? "[x] " : "[ ] ") + value.name();
            context.text(font, trim(label, g.panelW - 8), g.panelX + 4, oy + 5, active ? 0xFFFFFFFF : CYBER_TEXT);
        }
        context.disableScissor();
        context.pose().popMatrix();
    }

    /**
     * Opens the import screen in add mode (index -1, no path), seeded with a copy of the selected
     * entry's config, or of the last one, so that a new entry starts from existing settings. The
     * result arrives through onAnimationImported, which appends it for index -1.
     */
    private void importSelectedState() {
        if (!isAdditiveState(selectedState)) {
            setStatus("Select USING_ITEM or ATTACKING first.", 0xFFFF5555);
            return;
        }
        ModelPresetConfig.AnimationImportConfig seed = resolveSelectedOrLastConfig(selectedState);
        if (minecraft != null) {
            minecraft.gui.setScreen(new AnimationImportScreen(this, preset, selectedState, -1, null, seed, this::onAnimationImported));
        }
    }

    private void editSelectedEntry() {
        if (!isAdditiveState(selectedState)) {
            setStatus("Select USING_ITEM or ATTACKING first.", 0xFFFF5555);
            return;
        }
        int selectedIdx = selectedChainIndex(selectedState);
        List<String> chain = chainFor(selectedState);
        if (selectedIdx < 0 || selectedIdx >= chain.size()) {
            setStatus("Select a chain entry first.", 0xFFFF5555);
            return;
        }

        ModelPresetConfig.AnimationImportConfig cfg = resolveConfigAt(selectedState, selectedIdx);
        if (minecraft != null) {
            // Passing the index and current path puts the import screen in edit mode;
            // onAnimationImported then replaces that slot instead of appending.
            minecraft.gui.setScreen(new AnimationImportScreen(this, preset, selectedState, selectedIdx,
                    chain.get(selectedIdx), cfg, this::onAnimationImported));
        }
    }

    /**
     * Removes the selected path together with its config. When the chain becomes empty, both map
     * keys are removed, so save writes nothing for the state. Otherwise the selection stays at the
     * same index, or moves to the new last entry: removing index 2 of 3 selects index 1.
     */
    private void clearSelected() {
        if (!isAdditiveState(selectedState)) {
            return;
        }
        int idx = selectedChainIndex(selectedState);
        List<String> chain = chainFor(selectedState);
        if (idx < 0 || idx >= chain.size()) {
            return;
        }
        chain.remove(idx);
        List<ModelPresetConfig.AnimationImportConfig> cfgs = cfgChainFor(selectedState);
        if (idx < cfgs.size()) {
            cfgs.remove(idx);
        }
        if (chain.isEmpty()) {
            workingStateChains.remove(selectedState.name());
            workingStateChainConfigs.remove(selectedState.name());
            selectedChainIndices.put(selectedState, -1);
        } else {
            selectedChainIndices.put(selectedState, Math.min(idx, chain.size() - 1));
        }
        setStatus("Removed chain entry.", 0xFFAAAAAA);
        updateButtonStates();
    }

    /**
     * Swaps the selected entry with its neighbour. The selection follows the moved entry, and
     * moves past either end are ignored. The config list is swapped only when its length matches
     * the chain, which normalization keeps true.
     */
    private void reorderSelectedChain(AnimationState state, int delta) {
        List<String> chain = chainFor(state);
        int idx = selectedChainIndex(state);
        if (idx < 0 || chain.size() < 2) {
            return;
        }
        int target = idx + delta;
        if (target < 0 || target >= chain.size()) {
            return;
        }
        Collections.swap(chain, idx, target);
        List<ModelPresetConfig.AnimationImportConfig> cfgs = cfgChainFor(state);
        if (cfgs.size() == chain.size()) {
            Collections.swap(cfgs, idx, target);
        }
        selectedChainIndices.put(state, target);
        setStatus("Reordered " + state.name(), 0xFFAAAAAA);
    }

    /**
     * Wraps around in both directions. Example: in a chain of 3, stepping back from index 0 gives
     * (0 - 1 + 3) % 3 = 2, and stepping forward from 2 gives 0.
     */
    private void cycleSelectedChain(AnimationState state, int direction) {
        List<String> chain = chainFor(state);
        if (chain.isEmpty()) {
            selectedChainIndices.put(state, -1);
            return;
        }
        int idx = selectedChainIndex(state);
        if (direction < 0) {
            idx = (idx - 1 + chain.size()) % chain.size();
        } else {
            idx = (idx + 1) % chain.size();
        }
        selectedChainIndices.put(state, idx);
    }

    /**
     * Callback from the import screen. FALLING is folded into JUMPING first, and any non-additive
     * state is ignored. An in-range chainIndex replaces that slot; any other index, including -1
     * from Add, appends. Configs are stored as copies, so the import screen's object is not shared
     * with the working list.
     */
    public void onAnimationImported(AnimationState state, int chainIndex, String relativePath,
                                    ModelPresetConfig.AnimationImportConfig config) {
        AnimationState canonical = canonicalState(state);
        if (!isAdditiveState(canonical)) {
            return;
        }
        String key = canonical.name();
        List<String> chain = workingStateChains.computeIfAbsent(key, k -> new ArrayList<>());
        List<ModelPresetConfig.AnimationImportConfig> cfgs = workingStateChainConfigs.computeIfAbsent(key, k -> new ArrayList<>());

        if (chainIndex >= 0 && chainIndex < chain.size()) {
            chain.set(chainIndex, relativePath);
            // Padding to chain size first guarantees that set(chainIndex) is in range even when
            // fewer configs than paths exist.
            ensureCfgSize(cfgs, chain.size());
            cfgs.set(chainIndex, copyCfg(config));
            selectedChainIndices.put(canonical, chainIndex);
        } else {
            chain.add(relativePath);
            // Pads to the old chain length so that the new config lands at the same index as the
            // new path. Example: with 2 old paths and 0 configs, two blank copies are added, then
            // the new one becomes config 3.
            ensureCfgSize(cfgs, chain.size() - 1);
            cfgs.add(copyCfg(config));
            selectedChainIndices.put(canonical, chain.size() - 1);
        }

        selectedState = canonical;
        // Trims any surplus configs beyond the chain length left from earlier data.
        normalizeStateCfgSize(key);
        setStatus("Imported " + relativePath, 0xFF55FF55);
        updateButtonStates();
    }

    /**
     * Replaces the state's layers with sanitized copies. An empty or null result becomes a single
     * default full-body layer, so the stack is never empty.
     */
    public void onLayersSaved(AnimationState state, List<ModelPresetConfig.AdditiveLayerConfig> layers) {
        if (!isAdditiveState(state)) {
            return;
        }
        ModelPresetConfig.AdditiveStateConfig cfg = additiveConfigFor(state);
        cfg.layers = new ArrayList<>();
        if (layers != null) {
            for (ModelPresetConfig.AdditiveLayerConfig layer : layers) {
                cfg.layers.add(copyLayer(layer));
            }
        }
        if (cfg.layers.isEmpty()) {
            cfg.layers.add(defaultLayer());
        }
        setStatus("Layers updated for " + state.name(), 0xFF55FF55);
    }

    /**
     * Rebuilds the set from the stored list, dropping unknown or non-main names, then toggles the
     * canonical name. Unticking the last state refills the set with every option, so the list is
     * never empty; summarizeAllowed shows both cases as "All Main States".
     */
    private void toggleAllowedMainState(AnimationState additiveState, AnimationState mainState) {
        ModelPresetConfig.AdditiveStateConfig cfg = additiveConfigFor(additiveState);
        LinkedHashSet<String> allowed = new LinkedHashSet<>();
        for (String raw : cfg.allowedMainStates) {
            AnimationState parsed = parseState(raw);
            if (isMainState(parsed)) {
                allowed.add(canonicalState(parsed).name());
            }
        }
        String key = canonicalState(mainState).name();
        if (allowed.contains(key)) {
            allowed.remove(key);
        } else {
            allowed.add(key);
        }
        if (allowed.isEmpty()) {
            for (AnimationState state : buildMainStateOptions()) {
                allowed.add(state.name());
            }
        }
        cfg.allowedMainStates = new ArrayList<>(allowed);
        setStatus("Allowed-main states updated.", 0xFF55FF55);
    }

    private void cycleAdditiveTransitionMode(AnimationState state, boolean entry) {
        if (!isAdditiveState(state)) {
            return;
        }
        ModelPresetConfig.AdditiveStateConfig cfg = additiveConfigFor(state);
        // A missing transition is created and stored on first use, so the cycled mode persists.
        ModelPresetConfig.TransitionConfig transition = entry ? cfg.entryTransition : cfg.exitTransition;
        if (transition == null) {
            transition = defaultTransitionConfig();
            if (entry) {
                cfg.entryTransition = transition;
            } else {
                cfg.exitTransition = transition;
            }
        }
        AnimationBlendMode[] values = AnimationBlendMode.values();
        AnimationBlendMode current = AnimationBlendMode.fromString(transition.mode);
        // Advances to the next blend mode in declaration order, wrapping from the last back to the
        // first.
        AnimationBlendMode next = values[(current.ordinal() + 1) % values.length];
        transition.mode = next.name();
        // Re-sanitizing here also repairs out-of-range duration or exponent values already stored
        // in the config.
        transition.durationSeconds = sanitizeTransitionDuration(transition.durationSeconds);
        transition.blendExponent = sanitizeTransitionExponent(transition.blendExponent);
        setStatus((entry ? "Entry" : "Exit") + " blend mode -> " + next.name(), 0xFF55FF55);
    }

    private void beginDurationDrag(AnimationState state, boolean entry, int button) {
        this.draggedDurationState = state;
        this.draggedDurationEntry = entry;
        this.draggedDurationButton = button;
    }

    private void clearDurationDrag() {
        this.draggedDurationState = null;
        this.draggedDurationEntry = true;
        this.draggedDurationButton = -1;
    }

    /**
     * Slider width is the panel width minus 360, clamped to [180, 320]. A 700 px panel gives 320,
     * and a 500 px panel gives 180. The entry slider sits 52 px and the exit slider 36 px above
     * the panel bottom, both above the button strip.
     */
    private DurationSliderGeometry durationSliderGeometry(int left, int right, RowGeometry row, boolean entry) {
        int x = left + 12;
        int w = Math.min(320, Math.max(180, right - left - 360));
        int y = row.panelY + row.panelH - (entry ? 52 : 36);
        int h = 10;
        return new DurationSliderGeometry(x, y, w, h);
    }

    private void drawDurationSlider(GuiGraphicsExtractor context, DurationSliderGeometry geom, String label,
                                    float valueSeconds, boolean hovered, boolean dragging) {
        CyberUiCommons.drawDurationSlider(context, font, geom.x, geom.y, geom.w, geom.h, label,
            sanitizeTransitionDuration(valueSeconds),
            BLEND_DURATION_MIN, BLEND_DURATION_MAX, hovered, dragging);
    }

    /**
     * Maps the pointer onto a track inset 4 px at each end, clamps the fraction to [0, 1], scales
     * it to the duration range, and rounds to 0.01 s. Example: with x 26 and w 320 the track runs
     * 30..342; a pointer at 186 gives t = 156 / 312 = 0.5, so 0.50 s.
     */
    private void updateDurationSliderFromMouse(AnimationState state, boolean entry, double mouseX, DurationSliderGeometry geom, boolean notify) {
        if (!isAdditiveState(state) || geom == null) {
            return;
        }
        ModelPresetConfig.AdditiveStateConfig cfg = additiveConfigFor(state);
        ModelPresetConfig.TransitionConfig transition = entry ? cfg.entryTransition : cfg.exitTransition;
        if (transition == null) {
            transition = defaultTransitionConfig();
            if (entry) {
                cfg.entryTransition = transition;
            } else {
                cfg.exitTransition = transition;
            }
        }

        int trackX0 = geom.x + 4;
        int trackX1 = geom.x + geom.w - 4;
        // Math.max(1.0, ...) keeps the divisor positive even for a slider narrower than its 8 px
        // of insets.
        float t = (float) ((mouseX - trackX0) / Math.max(1.0, (trackX1 - trackX0)));
        if (t < 0.0f) {
            t = 0.0f;
        }
        if (t > 1.0f) {
            t = 1.0f;
        }
        float raw = BLEND_DURATION_MIN + t * (BLEND_DURATION_MAX - BLEND_DURATION_MIN);
        float stepped = Math.round(raw * 100.0f) / 100.0f;
        transition.durationSeconds = sanitizeTransitionDuration(stepped);
        if (notify) {
            setStatus(String.format(Locale.ROOT, "%s duration -> %.2fs", entry ? "Entry blend" : "Exit blend", transition.durationSeconds), 0xFF55FF55);
        }
    }

    /**
     * Shows LINEAR for a missing transition, matching what defaultTransitionConfig would create.
     */
    private static String transitionModeName(ModelPresetConfig.TransitionConfig cfg) {
        if (cfg == null) {
            return "LINEAR";
        }
        return AnimationBlendMode.fromString(cfg.mode).name();
    }

    /**
     * Normalizes and sanitizes the working state, builds copies for both the chain maps and the
     * single-entry maps (first path, first config), and merges each into preset.config. Merging
     * first drops any old USING_ITEM and ATTACKING keys, so removed chains disappear, while other
     * states' entries are kept.
     */
    private void save() {
        normalizeAllConfigs();
        sanitizeAllAdditiveConfigs();
        Map<String, List<String>> additiveChains = deepCopyChains(workingStateChains);
        Map<String, List<ModelPresetConfig.AnimationImportConfig>> additiveCfgChains = deepCopyCfgChains(workingStateChainConfigs, workingStateChains);
        Map<String, String> additiveSingles = legacySingleMap(workingStateChains);
        Map<String, ModelPresetConfig.AnimationImportConfig> additiveLegacyCfg = legacyCfgMap(workingStateChainConfigs, workingStateChains);
        Map<String, ModelPresetConfig.AdditiveStateConfig> additiveConfigs = deepCopyAdditiveConfigs(workingAdditiveConfigs);

        // These assignments happen before preset.save(), so preset.config already holds the new
        // values even when writing fails and the screen stays open showing the error.
        preset.config.stateAnimationChains = mergeAdditiveStateMap(preset.config.stateAnimationChains, additiveChains);
        preset.config.stateAnimationChainConfigs = mergeAdditiveStateMap(preset.config.stateAnimationChainConfigs, additiveCfgChains);
        preset.config.stateAnimationFiles = mergeAdditiveStateMap(preset.config.stateAnimationFiles, additiveSingles);
        preset.config.stateAnimationConfigs = mergeAdditiveStateMap(preset.config.stateAnimationConfigs, additiveLegacyCfg);
        preset.config.additiveStateConfigs = mergeAdditiveStateMap(preset.config.additiveStateConfigs, additiveConfigs);

        try {
            preset.save();
            preset.reloadStateAnimationsAsync();
            if (minecraft != null) {
                minecraft.gui.setScreen(parent);
            }
        } catch (IOException e) {
            setStatus("Save failed: " + e.getMessage(), 0xFFFF5555);
        }
    }

    /**
     * Add needs an additive selected state; Edit and Clear also need a valid chain slot. Save and
     * Cancel are always enabled in the deck. selectedChainIndex may clamp and store the index as a
     * side effect.
     */
    private void updateButtonStates() {
        boolean hasState = selectedState != null && isAdditiveState(selectedState);
        boolean hasEntry = hasState && selectedChainIndex(selectedState) >= 0 && selectedChainIndex(selectedState) < chainFor(selectedState).size();
        if (addBtn != null) addBtn.active = hasState;
        if (editBtn != null) editBtn.active = hasEntry;
        if (clearBtn != null) clearBtn.active = hasEntry;
    }

    /**
     * Prefers the chain map whenever it is non-empty, and otherwise falls back to the single-file
     * map with each path wrapped in a one-element list. If the chain map has entries but none for
     * additive states, the single-file map is not read. Keys are stored under canonical enum
     * names, and blank paths are dropped.
     */
    private void loadChains() {
        if (preset.config.stateAnimationChains != null && !preset.config.stateAnimationChains.isEmpty()) {
            for (Map.Entry<String, List<String>> e : preset.config.stateAnimationChains.entrySet()) {
                AnimationState state = parseState(e.getKey());
                if (!isAdditiveState(state) || e.getValue() == null || e.getValue().isEmpty()) {
                    continue;
                }
                List<String> out = new ArrayList<>();
                for (String path : e.getValue()) {
                    if (path != null && !path.isBlank()) {
                        out.add(path);
                    }
                }
                if (!out.isEmpty()) {
                    workingStateChains.put(state.name(), out);
                }
            }
            return;
        }
        if (preset.config.stateAnimationFiles == null) {
            return;
        }
        for (Map.Entry<String, String> e : preset.config.stateAnimationFiles.entrySet()) {
            AnimationState state = parseState(e.getKey());
            if (!isAdditiveState(state) || e.getValue() == null || e.getValue().isBlank()) {
                continue;
            }
            // A mutable copy is needed because chains are edited in place later, and List.of is
            // immutable.
            workingStateChains.put(state.name(), new ArrayList<>(List.of(e.getValue())));
        }
    }

    /**
     * Uses the same preference as loadChains: chain configs first, then single configs. Null
     * configs become blank ones through copyCfg. Length mismatches with the chains are left to
     * normalizeAllConfigs.
     */
    private void loadConfigs() {
        if (preset.config.stateAnimationChainConfigs != null && !preset.config.stateAnimationChainConfigs.isEmpty()) {
            for (Map.Entry<String, List<ModelPresetConfig.AnimationImportConfig>> e : preset.config.stateAnimationChainConfigs.entrySet()) {
                AnimationState state = parseState(e.getKey());
                if (!isAdditiveState(state) || e.getValue() == null || e.getValue().isEmpty()) {
                    continue;
                }
                List<ModelPresetConfig.AnimationImportConfig> out = new ArrayList<>();
                for (ModelPresetConfig.AnimationImportConfig cfg : e.getValue()) {
                    out.add(copyCfg(cfg));
                }
                workingStateChainConfigs.put(state.name(), out);
            }
            return;
        }
        if (preset.config.stateAnimationConfigs == null) {
            return;
        }
        for (Map.Entry<String, ModelPresetConfig.AnimationImportConfig> e : preset.config.stateAnimationConfigs.entrySet()) {
            AnimationState state = parseState(e.getKey());
            if (!isAdditiveState(state)) {
                continue;
            }
            workingStateChainConfigs.put(state.name(), new ArrayList<>(List.of(copyCfg(e.getValue()))));
        }
    }

    /**
     * Gives every additive state a sanitized copy of its stored config, or defaults when there is
     * none or no map at all.
     */
    private void loadAdditiveConfigs() {
        Map<String, ModelPresetConfig.AdditiveStateConfig> src = preset.config.additiveStateConfigs;
        for (AnimationState state : ADDITIVE_STATES) {
            ModelPresetConfig.AdditiveStateConfig cfg = src == null ? null : src.get(state.name());
            workingAdditiveConfigs.put(state.name(), copyAdditiveStateConfig(cfg));
        }
    }

    private void initChainSelections() {
        for (AnimationState state : ADDITIVE_STATES) {
            // Starts on the first entry of each non-empty chain, or -1 for an empty chain.
            selectedChainIndices.put(state, chainFor(state).isEmpty() ? -1 : 0);
        }
    }

    private void normalizeAllConfigs() {
        for (AnimationState state : ADDITIVE_STATES) {
            normalizeStateCfgSize(state.name());
        }
    }

    /**
     * Makes the config list exactly as long as the chain. Example: a chain of 3 with 1 config gets
     * two copies of that config; a chain of 2 with 4 configs loses the last two. A missing or
     * empty chain removes its config list.
     */
    private void normalizeStateCfgSize(String key) {
        List<String> chain = workingStateChains.get(key);
        if (chain == null || chain.isEmpty()) {
            workingStateChainConfigs.remove(key);
            return;
        }
        List<ModelPresetConfig.AnimationImportConfig> cfgs = workingStateChainConfigs.computeIfAbsent(key, k -> new ArrayList<>());
        ensureCfgSize(cfgs, chain.size());
        while (cfgs.size() > chain.size()) {
            cfgs.remove(cfgs.size() - 1);
        }
    }

    /**
     * Only grows the list: each added element copies the current last element, or a blank config
     * when the list is empty. A target of 0 or less does nothing.
     */
    private static void ensureCfgSize(List<ModelPresetConfig.AnimationImportConfig> cfgs, int targetSize) {
        if (cfgs == null || targetSize <= 0) {
            return;
        }
        while (cfgs.size() < targetSize) {
            ModelPresetConfig.AnimationImportConfig seed = cfgs.isEmpty()
                    ? new ModelPresetConfig.AnimationImportConfig()
                    : cfgs.get(cfgs.size() - 1);
            cfgs.add(copyCfg(seed));
        }
    }

    /**
     * Returns the live working list, so callers can mutate it. A missing state or key yields an
     * immutable empty list.
     */
    private List<String> chainFor(AnimationState state) {
        List<String> chain = state == null ? null : workingStateChains.get(state.name());
        return chain == null ? List.of() : chain;
    }

    /**
     * Creates and stores an empty list for a missing key, so that callers' changes persist. A null
     * state gets a throwaway list. Stray empty lists are removed by normalizeStateCfgSize when the
     * chain is empty.
     */
    private List<ModelPresetConfig.AnimationImportConfig> cfgChainFor(AnimationState state) {
        if (state == null) {
            return new ArrayList<>();
        }
        return workingStateChainConfigs.computeIfAbsent(state.name(), k -> new ArrayList<>());
    }

    /**
     * A missing entry defaults to 0. Out-of-range values are clamped and written back. Example: a
     * stored 4 after the chain shrinks to 2 becomes 1.
     */
    private int selectedChainIndex(AnimationState state) {
        if (state == null) {
            return -1;
        }
        List<String> chain = chainFor(state);
        if (chain.isEmpty()) {
            return -1;
        }
        int idx = selectedChainIndices.getOrDefault(state, 0);
        if (idx < 0 || idx >= chain.size()) {
            idx = Math.max(0, Math.min(idx, chain.size() - 1));
            selectedChainIndices.put(state, idx);
        }
        return idx;
    }

    /**
     * Clamps the index to the available configs and returns a copy, so edits in the import screen
     * do not touch the working list until the callback.
     */
    private ModelPresetConfig.AnimationImportConfig resolveConfigAt(AnimationState state, int index) {
        List<ModelPresetConfig.AnimationImportConfig> cfgs = workingStateChainConfigs.get(state.name());
        if (cfgs == null || cfgs.isEmpty()) {
            return new ModelPresetConfig.AnimationImportConfig();
        }
        int safe = Math.max(0, Math.min(index, cfgs.size() - 1));
        return copyCfg(cfgs.get(safe));
    }

    /**
     * Prefers the selected slot's config, then the last one, then a blank config; each result is a
     * copy.
     */
    private ModelPresetConfig.AnimationImportConfig resolveSelectedOrLastConfig(AnimationState state) {
        List<ModelPresetConfig.AnimationImportConfig> cfgs = workingStateChainConfigs.get(state.name());
        if (cfgs == null || cfgs.isEmpty()) {
            return new ModelPresetConfig.AnimationImportConfig();
        }
        int idx = selectedChainIndex(state);
        if (idx >= 0 && idx < cfgs.size()) {
            return copyCfg(cfgs.get(idx));
        }
        return copyCfg(cfgs.get(cfgs.size() - 1));
    }

    /**
     * Columns run left to right with 8 px gaps from stateX, while the reorder column is pinned 8
     * px from the right edge. The allowed column shrinks to fit before it, but never below 120,
     * and the layers column takes what remains, also at least 120. Example with left 14 and right
     * 986: chainX 124, allowedX 452, layersX 670, reorderX 926, layersW 248.
     */
    private Layout buildLayout(int left, int right) {
        int stateX = left + 6;
        int chainX = stateX + COL_STATE_W + 8;
        int allowedX = chainX + COL_CHAIN_W + 8;
        int reorderX = right - COL_REORDER_W - 8;
        int allowedW = COL_ALLOWED_W;
        if (allowedX + allowedW + 8 > reorderX) {
            allowedW = Math.max(120, reorderX - allowedX - 8);
        }
        int layersX = allowedX + allowedW + 8;
        int layersW = Math.max(120, reorderX - layersX - 8);
        return new Layout(stateX, COL_STATE_W, chainX, COL_CHAIN_W, allowedX, allowedW, layersX, layersW, reorderX, COL_REORDER_W);
    }

    /**
     * Row y starts at rowsTop minus scroll and advances by ROW_H plus any panel height. The panel
     * starts directly under the header strip (baseY + ROW_H).
     */
    private List<RowGeometry> buildRows(int rowsTop) {
        List<RowGeometry> rows = new ArrayList<>();
        int y = rowsTop - scroll;
        for (AnimationState state : ADDITIVE_STATES) {
            int panelH = expandedState == state ? panelHeight(state) : 0;
            rows.add(new RowGeometry(state, y, ROW_H + panelH, y + ROW_H, panelH));
            y += ROW_H + panelH;
        }
        return rows;
    }

    /**
     * Must add up to the same heights that buildRows stacks. Both rows collapsed give 44; one
     * expanded with a single layer gives 44 + 116 = 160.
     */
    private int totalContentHeight() {
        int out = 0;
        for (AnimationState state : ADDITIVE_STATES) {
            out += ROW_H;
            if (expandedState == state) {
                out += panelHeight(state);
            }
        }
        return out;
    }

    /**
     * Reserves at least one layer line even when there are no layers. Example: 3 layers give 36 +
     * 42 + 66 = 144, well above PANEL_H.
     */
    private int panelHeight(AnimationState state) {
        int count = Math.max(1, layerCount(additiveConfigFor(state).layers));
        return Math.max(PANEL_H, 36 + count * 14 + 66);
    }

    /**
     * Opens the panel just below the anchor row, flips it above the row if it would pass bottom -
     * 2, then pins it under the header if that goes too high. As a side effect it clamps
     * openAllowedScroll. Example: 14 options show 10 rows, panelH = 10 * 18 + 2 = 182, and the
     * maximum scroll is 4.
     */
    private DropdownGeometry allowedDropdownGeometry(int left, int right, int top, int bottom, Layout layout, List<RowGeometry> rows) {
        if (openAllowedState == null) {
            return null;
        }
        RowGeometry row = findRow(rows, openAllowedState);
        if (row == null) {
            return null;
        }
        int optionCount = buildMainStateOptions().size();
        int visibleRows = Math.max(1, Math.min(DROPDOWN_MAX_VISIBLE, Math.max(1, optionCount)));
        int panelH = visibleRows * DROPDOWN_ROW_H + 2;
        int panelY = row.baseY + ROW_H;
        if (panelY + panelH > bottom - 2) {
            panelY = row.baseY - panelH;
        }
        if (panelY < top + HEADER_H) {
            panelY = top + HEADER_H;
        }
        int max = Math.max(0, optionCount - visibleRows);
        if (openAllowedScroll > max) {
            openAllowedScroll = max;
        }
        return new DropdownGeometry(layout.allowedX, panelY, layout.allowedW, panelH,
                layout.allowedX, row.baseY + 2, layout.allowedW, DROPDOWN_ROW_H, optionCount, visibleRows);
    }

    /**
     * Covers both the panel and its anchor box, so hover is suppressed in either place.
     */
    private boolean isMouseOnOpenDropdownUi(int mouseX, int mouseY, int left, int right, int top, int bottom, Layout layout, List<RowGeometry> rows) {
        if (openAllowedState == null) {
            return false;
        }
        DropdownGeometry g = allowedDropdownGeometry(left, right, top, bottom, layout, rows);
        if (g == null) {
            return false;
        }
        return inBox(mouseX, mouseY, g.panelX, g.panelY, g.panelW, g.panelH)
                || inBox(mouseX, mouseY, g.anchorX, g.anchorY, g.anchorW, g.anchorH);
    }

    /**
     * Creates and stores defaults for a missing key. state must be non-null because its name is
     * read.
     */
    private ModelPresetConfig.AdditiveStateConfig additiveConfigFor(AnimationState state) {
        return workingAdditiveConfigs.computeIfAbsent(state.name(), k -> defaultAdditiveStateConfig());
    }

    /**
     * Replaces each working config with a sanitized copy: unknown allowed names are dropped,
     * numbers are clamped, and missing transitions or layers are filled with defaults.
     */
    private void sanitizeAllAdditiveConfigs() {
        for (AnimationState state : ADDITIVE_STATES) {
            workingAdditiveConfigs.put(state.name(), copyAdditiveStateConfig(workingAdditiveConfigs.get(state.name())));
        }
    }

    private void setStatus(String msg, int color) {
        // Null becomes an empty string, because render tests isEmpty() to decide whether to draw
        // the status panel.
        this.statusMsg = msg == null ? "" : msg;
        this.statusColor = color;
    }

    /**
     * Returns text that fits widthPx. When shortening is needed, the width of "..." is reserved
     * first, so the result including the ellipsis stays within the limit.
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

    private void drawSelectBox(GuiGraphicsExtractor context, int x, int y, int w, int h, String text, boolean open, boolean hovered) {
        CyberUiCommons.drawSelectBox(context, font, x, y, w, h, text, open, hovered);
    }

    private void drawButtonBox(GuiGraphicsExtractor context, int x, int y, int w, int h, String label, boolean hovered, boolean active) {
        CyberUiCommons.drawButton(context, font, x, y, w, h, label, hovered, active);
    }

    private void drawNeonPanel(GuiGraphicsExtractor context, int left, int top, int right, int bottom, boolean frameGlow) {
        CyberUiCommons.drawPanel(context, left, top, right, bottom, frameGlow);
    }

    private void drawCyberBackdrop(GuiGraphicsExtractor context, int mouseX, int mouseY) {
        CyberUiCommons.drawBackdrop(context, width, height, mouseX, mouseY, 1.0f);
    }

    /**
     * Five buttons of 86 px with 10 px gaps make 470 px, centred on the screen. For width 800 the
     * first starts at 165 and each later one 96 px further right.
     */
    private ActionButtons actionButtonsGeometry() {
        int y = height - 28;
        int w = 86;
        int h = 18;
        int gap = 10;
        int total = w * 5 + gap * 4;
        int start = width / 2 - total / 2;
        return new ActionButtons(start, start + (w + gap), start + (w + gap) * 2, start + (w + gap) * 3, start + (w + gap) * 4, y, w, h);
    }

    /**
     * The dock panel wraps all five buttons with 10 px side margins and 7 px above and below.
     * Hover is shown only on active buttons; Save and Cancel are always active.
     */
    private void drawActionButtons(GuiGraphicsExtractor context, ActionButtons buttons, int mouseX, int mouseY) {
        int dockLeft = buttons.addX - 10;
        int dockRight = buttons.cancelX + buttons.w + 10;
        int dockTop = buttons.y - 7;
        int dockBottom = buttons.y + buttons.h + 7;
        drawNeonPanel(context, dockLeft, dockTop, dockRight, dockBottom, false);
        context.text(font, "COMMAND DECK", dockLeft + 6, dockTop - 10, withAlpha(NEON_TEAL, 220));

        boolean addHover = inBox(mouseX, mouseY, buttons.addX, buttons.y, buttons.w, buttons.h);
        boolean editHover = inBox(mouseX, mouseY, buttons.editX, buttons.y, buttons.w, buttons.h);
        boolean clearHover = inBox(mouseX, mouseY, buttons.clearX, buttons.y, buttons.w, buttons.h);
        boolean saveHover = inBox(mouseX, mouseY, buttons.saveX, buttons.y, buttons.w, buttons.h);
        boolean cancelHover = inBox(mouseX, mouseY, buttons.cancelX, buttons.y, buttons.w, buttons.h);

        boolean addActive = addBtn != null && addBtn.active;
        boolean editActive = editBtn != null && editBtn.active;
        boolean clearActive = clearBtn != null && clearBtn.active;

        drawButtonBox(context, buttons.addX, buttons.y, buttons.w, buttons.h, "ADD", addHover && addActive, addActive);
        drawButtonBox(context, buttons.editX, buttons.y, buttons.w, buttons.h, "EDIT", editHover && editActive, editActive);
        drawButtonBox(context, buttons.clearX, buttons.y, buttons.w, buttons.h, "CLEAR", clearHover && clearActive, clearActive);
        drawButtonBox(context, buttons.saveX, buttons.y, buttons.w, buttons.h, "SAVE", saveHover, true);
        drawButtonBox(context, buttons.cancelX, buttons.y, buttons.w, buttons.h, "CANCEL", cancelHover, true);
    }

    private static int withAlpha(int rgbColor, int alpha) {
        return CyberUiCommons.withAlpha(rgbColor, alpha);
    }

    private static int pulseAlpha(float speed) {
        return CyberUiCommons.pulseAlpha(speed);
    }

    private static boolean inBox(int x, int y, int bx, int by, int bw, int bh) {
        return CyberUiCommons.inBox(x, y, bx, by, bw, bh);
    }

    /**
     * Returns null for a null list, a null state, or a state that has no row.
     */
    private static RowGeometry findRow(List<RowGeometry> rows, AnimationState state) {
        if (rows == null || state == null) {
            return null;
        }
        for (RowGeometry row : rows) {
            if (row.state == state) {
                return row;
            }
        }
        return null;
    }

    /**
     * Every enum value except the additive states, with FALLING folded into JUMPING. The
     * LinkedHashSet removes the duplicate that folding creates while keeping enum declaration
     * order.
     */
    private static List<AnimationState> buildMainStateOptions() {
        LinkedHashSet<AnimationState> out = new LinkedHashSet<>();
        for (AnimationState state : AnimationState.values()) {
            AnimationState canonical = canonicalState(state);
            if (isMainState(canonical)) {
                out.add(canonical);
            }
        }
        return new ArrayList<>(out);
    }

    /**
     * An empty set and the full option set both read "All Main States". Otherwise the names are
     * joined by commas in stored order without duplicates. The size comparison works because
     * allowed only holds names taken from the option set.
     */
    private static String summarizeAllowed(List<String> rawStates) {
        List<AnimationState> options = buildMainStateOptions();
        LinkedHashSet<String> allowed = new LinkedHashSet<>();
        if (rawStates != null) {
            for (String raw : rawStates) {
                AnimationState state = parseState(raw);
                if (isMainState(state)) {
                    allowed.add(canonicalState(state).name());
                }
            }
        }
        if (allowed.isEmpty() || allowed.size() == options.size()) {
            return "All Main States";
        }
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String state : allowed) {
            if (!first) {
                sb.append(", ");
            }
            sb.append(state);
            first = false;
        }
        return sb.toString();
    }

    private static int layerCount(List<ModelPresetConfig.AdditiveLayerConfig> layers) {
        return layers == null ? 0 : layers.size();
    }

    /**
     * Also maps case variants of "Full Body" to that exact spelling; other names are shown
     * trimmed.
     */
    private static String displayBone(String boneRoot) {
        String value = sanitizeBoneSelection(boneRoot);
        if ("Full Body".equalsIgnoreCase(value)) {
            return "Full Body";
        }
        return value;
    }

    /**
     * The default allows every main state, has one full-body layer, and uses LINEAR transitions of
     * 0.15 s with exponent 2.0.
     */
    private static ModelPresetConfig.AdditiveStateConfig defaultAdditiveStateConfig() {
        ModelPresetConfig.AdditiveStateConfig cfg = new ModelPresetConfig.AdditiveStateConfig();
        cfg.allowedMainStates = new ArrayList<>();
        for (AnimationState state : buildMainStateOptions()) {
            cfg.allowedMainStates.add(state.name());
        }
        cfg.layers = new ArrayList<>(List.of(defaultLayer()));
        cfg.entryTransition = defaultTransitionConfig();
        cfg.exitTransition = defaultTransitionConfig();
        return cfg;
    }

    /**
     * Sanitizing deep copy used both on load and on save. Allowed names are parsed, canonicalized
     * and deduplicated, and an empty result becomes all options. Layers are copied through
     * copyLayer, with a default layer if none remain. Transitions are copied with defaults when
     * missing.
     */
    private static ModelPresetConfig.AdditiveStateConfig copyAdditiveStateConfig(ModelPresetConfig.AdditiveStateConfig src) {
        if (src == null) {
            return defaultAdditiveStateConfig();
        }
        ModelPresetConfig.AdditiveStateConfig out = new ModelPresetConfig.AdditiveStateConfig();
        LinkedHashSet<String> allowed = new LinkedHashSet<>();
        if (src.allowedMainStates != null) {
            for (String raw : src.allowedMainStates) {
                AnimationState state = parseState(raw);
                if (isMainState(state)) {
                    allowed.add(canonicalState(state).name());
                }
            }
        }
        if (allowed.isEmpty()) {
            for (AnimationState state : buildMainStateOptions()) {
                allowed.add(state.name());
            }
        }
        out.allowedMainStates = new ArrayList<>(allowed);
        out.layers = new ArrayList<>();
        if (src.layers != null) {
            for (ModelPresetConfig.AdditiveLayerConfig layer : src.layers) {
                out.layers.add(copyLayer(layer));
            }
        }
        if (out.layers.isEmpty()) {
            out.layers.add(defaultLayer());
        }
        out.entryTransition = copyTransitionConfig(src.entryTransition);
        out.exitTransition = copyTransitionConfig(src.exitTransition);
        return out;
    }

    private static ModelPresetConfig.TransitionConfig defaultTransitionConfig() {
        ModelPresetConfig.TransitionConfig out = new ModelPresetConfig.TransitionConfig();
        out.mode = "LINEAR";
        out.durationSeconds = 0.15f;
        out.blendExponent = 2.0f;
        return out;
    }

    private static ModelPresetConfig.TransitionConfig copyTransitionConfig(ModelPresetConfig.TransitionConfig src) {
        ModelPresetConfig.TransitionConfig out = new ModelPresetConfig.TransitionConfig();
        if (src == null) {
            return defaultTransitionConfig();
        }
        // A blank mode becomes LINEAR; any other mode is trimmed and upper-cased, but not checked
        // against the blend mode list here.
        out.mode = src.mode == null || src.mode.isBlank() ? "LINEAR" : src.mode.trim().toUpperCase(Locale.ROOT);
        out.durationSeconds = sanitizeTransitionDuration(src.durationSeconds);
        out.blendExponent = sanitizeTransitionExponent(src.blendExponent);
        return out;
    }

    /**
     * NaN and infinite values become the 0.15 s default; finite values are clamped to [0, 1].
     */
    private static float sanitizeTransitionDuration(float value) {
        if (!Float.isFinite(value)) {
            return 0.15f;
        }
        if (value < BLEND_DURATION_MIN) {
            return BLEND_DURATION_MIN;
        }
        if (value > BLEND_DURATION_MAX) {
            return BLEND_DURATION_MAX;
        }
        return value;
    }

    /**
     * Non-finite values become 2.0; finite values are clamped to [0.1, 10].
     */
    private static float sanitizeTransitionExponent(float value) {
        if (!Float.isFinite(value)) {
            return 2.0f;
        }
        if (value < 0.1f) {
            return 0.1f;
        }
        if (value > 10.0f) {
            return 10.0f;
        }
        return value;
    }

    private static ModelPresetConfig.AdditiveLayerConfig defaultLayer() {
        ModelPresetConfig.AdditiveLayerConfig layer = new ModelPresetConfig.AdditiveLayerConfig();
        layer.boneRoot = "Full Body";
        layer.weight = 1.0f;
        // -1 is the lowest depth sanitizeDepth keeps.
        layer.maxDepth = -1;
        layer.priority = 1;
        return layer;
    }

    private static ModelPresetConfig.AdditiveLayerConfig copyLayer(ModelPresetConfig.AdditiveLayerConfig src) {
        if (src == null) {
            return defaultLayer();
        }
        ModelPresetConfig.AdditiveLayerConfig out = new ModelPresetConfig.AdditiveLayerConfig();
        out.boneRoot = sanitizeBoneSelection(src.boneRoot);
        out.weight = sanitizeWeight(src.weight);
        out.maxDepth = sanitizeDepth(src.maxDepth);
        out.priority = sanitizePriority(src.priority);
        return out;
    }

    /**
     * Non-finite values become 1.0; finite values are clamped to [0, 1].
     */
    private static float sanitizeWeight(float value) {
        if (!Float.isFinite(value)) {
            return 1.0f;
        }
        if (value < 0.0f) {
            return 0.0f;
        }
        if (value > 1.0f) {
            return 1.0f;
        }
        return value;
    }

    /**
     * Raises anything below -1 to -1 and has no upper bound.
     */
    private static int sanitizeDepth(int value) {
        return Math.max(-1, value);
    }

    /**
     * Clamps to [1, 10]; the default layer uses 1.
     */
    private static int sanitizePriority(int value) {
        if (value < 1) {
            return 1;
        }
        if (value > 10) {
            return 10;
        }
        return value;
    }

    /**
     * Null, blank and "none" (in any case) all become "Full Body"; anything else is returned
     * trimmed.
     */
    private static String sanitizeBoneSelection(String value) {
        if (value == null) {
            return "Full Body";
        }
        String trimmed = value.trim();
        if (trimmed.isEmpty() || "none".equalsIgnoreCase(trimmed)) {
            return "Full Body";
        }
        return trimmed;
    }

    /**
     * Case-insensitive lookup with FALLING folded into JUMPING. Null, blank or unknown names yield
     * null, because valueOf's exception is caught.
     */
    private static AnimationState parseState(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            return canonicalState(AnimationState.valueOf(raw.toUpperCase(Locale.ROOT)));
        } catch (Exception ignored) {
            return null;
        }
    }

    private static AnimationState canonicalState(AnimationState state) {
        return state == AnimationState.FALLING ? AnimationState.JUMPING : state;
    }

    private static boolean isAdditiveState(AnimationState state) {
        if (state == null) {
            return false;
        }
        AnimationState canonical = canonicalState(state);
        return canonical == AnimationState.USING_ITEM || canonical == AnimationState.ATTACKING;
    }

    /**
     * A state is a main state when it is non-null and not one of the two additive states.
     */
    private static boolean isMainState(AnimationState state) {
        if (state == null) {
            return false;
        }
        AnimationState canonical = canonicalState(state);
        return canonical != AnimationState.FALLING && !isAdditiveState(canonical);
    }

    /**
     * Builds a new map: existing entries keep their order, both additive keys are removed, and the
     * new additive values are appended at the end. A null existing map is treated as empty. Only
     * the two additive keys change, whatever the value type.
     */
    private static <V> Map<String, V> mergeAdditiveStateMap(Map<String, V> existing, Map<String, V> additiveValues) {
        Map<String, V> out = new LinkedHashMap<>();
        if (existing != null) {
            out.putAll(existing);
        }
        out.remove(AnimationState.USING_ITEM.name());
        out.remove(AnimationState.ATTACKING.name());
        if (additiveValues != null) {
            out.putAll(additiveValues);
        }
        return out;
    }

    /**
     * Copies only non-empty additive chains into new lists; the path strings themselves are
     * shared.
     */
    private static Map<String, List<String>> deepCopyChains(Map<String, List<String>> src) {
        Map<String, List<String>> out = new LinkedHashMap<>();
        for (AnimationState state : ADDITIVE_STATES) {
            List<String> chain = src == null ? null : src.get(state.name());
            if (chain == null || chain.isEmpty()) {
                continue;
            }
            out.put(state.name(), new ArrayList<>(chain));
        }
        return out;
    }

    /**
     * Produces a config list for each non-empty chain, sized exactly to it: copies of the stored
     * configs are padded with copies of the last one, or trimmed.
     */
    private static Map<String, List<ModelPresetConfig.AnimationImportConfig>> deepCopyCfgChains(
            Map<String, List<ModelPresetConfig.AnimationImportConfig>> src,
            Map<String, List<String>> chains) {
        Map<String, List<ModelPresetConfig.AnimationImportConfig>> out = new LinkedHashMap<>();
        for (AnimationState state : ADDITIVE_STATES) {
            List<String> chain = chains == null ? null : chains.get(state.name());
            if (chain == null || chain.isEmpty()) {
                continue;
            }
            List<ModelPresetConfig.AnimationImportConfig> copy = new ArrayList<>();
            List<ModelPresetConfig.AnimationImportConfig> srcCfg = src == null ? null : src.get(state.name());
            if (srcCfg != null) {
                for (ModelPresetConfig.AnimationImportConfig cfg : srcCfg) {
                    copy.add(copyCfg(cfg));
                }
            }
            ensureCfgSize(copy, chain.size());
            while (copy.size() > chain.size()) {
                copy.remove(copy.size() - 1);
            }
            out.put(state.name(), copy);
        }
        return out;
    }

    /**
     * Keeps only the first path of each non-empty chain for the single-file map.
     */
    private static Map<String, String> legacySingleMap(Map<String, List<String>> chains) {
        Map<String, String> out = new LinkedHashMap<>();
        for (AnimationState state : ADDITIVE_STATES) {
            List<String> chain = chains == null ? null : chains.get(state.name());
            if (chain != null && !chain.isEmpty()) {
                out.put(state.name(), chain.get(0));
            }
        }
        return out;
    }

    private static Map<String, ModelPresetConfig.AnimationImportConfig> legacyCfgMap(
            Map<String, List<ModelPresetConfig.AnimationImportConfig>> cfgChains,
            Map<String, List<String>> chains) {
        // Writes one config per non-empty chain, or a blank config when no configs are stored for
        // it.
        Map<String, ModelPresetConfig.AnimationImportConfig> out = new LinkedHashMap<>();
        for (AnimationState state : ADDITIVE_STATES) {
            List<String> chain = chains == null ? null : chains.get(state.name());
            if (chain == null || chain.isEmpty()) {
                continue;
            }
            List<ModelPresetConfig.AnimationImportConfig> cfgs = cfgChains == null ? null : cfgChains.get(state.name());
            // Takes the config at index 0, so it pairs with the first path that legacySingleMap
            // stores.
            ModelPresetConfig.AnimationImportConfig cfg = (cfgs == null || cfgs.isEmpty())
                    ? new ModelPresetConfig.AnimationImportConfig()
                    : cfgs.get(0);
            out.put(state.name(), copyCfg(cfg));
        }
        return out;
    }

    /**
     * Always yields an entry for both additive states, falling back to defaults.
     */
    private static Map<String, ModelPresetConfig.AdditiveStateConfig> deepCopyAdditiveConfigs(
            Map<String, ModelPresetConfig.AdditiveStateConfig> src) {
        Map<String, ModelPresetConfig.AdditiveStateConfig> out = new LinkedHashMap<>();
        for (AnimationState state : ADDITIVE_STATES) {
            out.put(state.name(), copyAdditiveStateConfig(src == null ? null : src.get(state.name())));
        }
        return out;
    }

    /**
     * Field-by-field copy; a null source gives a blank config. playRate and blockedBones pass
     * through StateAnimationEntry's sanitizers. retargetEnabled is forced on whenever a non-empty
     * bone map exists. Map entries are trimmed and kept only when both key and value are
     * non-blank: {" hip ": "Hips", "": "x"} becomes {"hip": "Hips"}.
     */
    private static ModelPresetConfig.AnimationImportConfig copyCfg(ModelPresetConfig.AnimationImportConfig src) {
        ModelPresetConfig.AnimationImportConfig c = new ModelPresetConfig.AnimationImportConfig();
        if (src == null) {
            return c;
        }
        c.overrideEnabled = src.overrideEnabled;
        c.axisPreset = src.axisPreset;
        c.upAxis = src.upAxis;
        c.rotationX = src.rotationX;
        c.rotationY = src.rotationY;
        c.rotationZ = src.rotationZ;
        c.overrideSpace = src.overrideSpace;
        c.bindPoseCompensation = src.bindPoseCompensation;
        c.importPolicy = src.importPolicy;
        c.manualScaleMultiplier = src.manualScaleMultiplier;
        c.scale = src.scale;
        c.translationMultiplierX = src.translationMultiplierX;
        c.translationMultiplierY = src.translationMultiplierY;
        c.translationMultiplierZ = src.translationMultiplierZ;
        c.scaleMultiplierX = src.scaleMultiplierX;
        c.scaleMultiplierY = src.scaleMultiplierY;
        c.scaleMultiplierZ = src.scaleMultiplierZ;
        c.ignoreScaleKeys = src.ignoreScaleKeys;
        c.rootMotionBone = src.rootMotionBone;
        c.rootMotionMultiplierX = src.rootMotionMultiplierX;
        c.rootMotionMultiplierY = src.rootMotionMultiplierY;
        c.rootMotionMultiplierZ = src.rootMotionMultiplierZ;
        c.lockInPlace = src.lockInPlace;
        c.playRate = StateAnimationEntry.sanitizePlayRate(src.playRate);
        c.reversed = src.reversed;
        c.loopOnEnd = src.loopOnEnd;
        c.blockedBones = new ArrayList<>(StateAnimationEntry.sanitizeBlockedBones(src.blockedBones));
        c.retargetEnabled = src.retargetEnabled || (src.retargetBoneMap != null && !src.retargetBoneMap.isEmpty());
        c.retargetBoneMap = new LinkedHashMap<>();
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

    /**
     * X position and width of each column, produced by buildLayout and shared by drawing and hit
     * testing.
     */
    private record Layout(int stateX, int stateW,
                          int chainX, int chainW,
                          int allowedX, int allowedW,
                          int layersX, int layersW,
                          int reorderX, int reorderW) {
    }

    /**
     * baseY is the top of the header strip and totalH is the strip plus any panel. panelY is baseY
     * + ROW_H, and panelH is 0 when the row is collapsed.
     */
    private record RowGeometry(AnimationState state, int baseY, int totalH, int panelY, int panelH) {
    }

    /**
     * The panel rectangle, the anchor rectangle (the row's allowed box), the number of options,
     * and how many are visible at once.
     */
    private record DropdownGeometry(int panelX, int panelY, int panelW, int panelH,
                                    int anchorX, int anchorY, int anchorW, int anchorH,
                                    int optionCount, int visibleRows) {
    }

    /**
     * Slider bounds from durationSliderGeometry; the track is inset 4 px from each end.
     */
    private record DurationSliderGeometry(int x, int y, int w, int h) {
    }

    /**
     * X positions of the five deck buttons, plus the shared y, width and height from
     * actionButtonsGeometry.
     */
    private record ActionButtons(int addX, int editX, int clearX, int saveX, int cancelX, int y, int w, int h) {
    }
}
