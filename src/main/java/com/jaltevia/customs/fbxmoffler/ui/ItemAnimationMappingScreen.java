/*
 * Edits the per-state animation chains, per-entry import settings and per-state blend transitions
 * of an item preset, then writes them back into the preset config. The constructor copies the
 * config into working maps keyed by state key, and every button, click and child screen changes
 * only those maps. AnimationImportScreen reports back through onAnimationImported, and
 * ItemAttachmentStateCreateScreen reports back through onAttachmentStateCreated. The selected
 * state, chain index and blend mode are shared by all handlers. The duration and exponent fields
 * must be stored into the selected state's transition before the selection changes or another
 * screen opens, otherwise typed values are lost. save() replaces or merges the working maps into
 * the config and persists it, and onClose() returns to the parent without writing.
 */
package com.jaltevia.customs.fbxmoffler.ui;

import com.jaltevia.customs.fbxmoffler.animation.AnimationBlendMode;
import com.jaltevia.customs.fbxmoffler.animation.AnimationState;
import com.jaltevia.customs.fbxmoffler.animation.AnimationTransitionProfile;
import com.jaltevia.customs.fbxmoffler.animation.StateAnimationEntry;
import com.jaltevia.customs.fbxmoffler.preset.GlobalModelAnimPresetStore;
import com.jaltevia.customs.fbxmoffler.preset.ModelPreset;
import com.jaltevia.customs.fbxmoffler.preset.ModelPresetConfig;
import com.jaltevia.customs.fbxmoffler.preset.item.ItemAnimationState;
import com.jaltevia.customs.fbxmoffler.preset.item.ItemAttachmentModeUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * A non-empty global template id locks all local editing. Only the template button, Save and
 * Cancel stay usable, and the list area is dimmed.
 */
public class ItemAnimationMappingScreen extends Screen {

    /**
     * One list row. A chainIndex of -1 marks a state with no chain; such a row has an empty path
     * and a null cfg. cfg is also null when the state's config list is shorter than its chain.
     */
    private record ChainRow(AnimationState state, int chainIndex, String path, ModelPresetConfig.AnimationImportConfig cfg) {}

    private final Screen parent;
    private final ModelPreset preset;
    /**
     * Sanitized template id captured when the screen opens. onClose writes it back, so a template
     * picked in the picker is discarded on Cancel. save() goes to the parent without restoring it,
     * so the picked id stays in the config that is saved.
     */
    private final String initialGlobalTemplateId;
    /**
     * Fixed at construction. It decides whether save() replaces every state map or merges only the
     * hand states, and whether directed transitions are loaded and editable.
     */
    private final boolean attachmentMode;

    /**
     * Canonical states in row order, with no duplicates. It is never empty after
     * rebuildEditableStates, because IDLE is the fallback.
     */
    private final List<AnimationState> editableStates = new ArrayList<>();
    private final Map<AnimationState, String> stateDisplayNames = new LinkedHashMap<>();

    /**
     * Path list per state key. A key is present only while its chain holds at least one path.
     */
    private final Map<String, List<String>> workingStateChains = new LinkedHashMap<>();
    /**
     * Config lists parallel to workingStateChains. normalizeStateCfgSize keeps each list the same
     * length as its chain, so index i configures path i.
     */
    private final Map<String, List<ModelPresetConfig.AnimationImportConfig>> workingStateChainConfigs = new LinkedHashMap<>();
    private final Map<String, ModelPresetConfig.TransitionConfig> workingTransitions = new LinkedHashMap<>();
    private final Map<String, ModelPresetConfig.DirectedTransitionAnimationConfig> workingDirectedTransitions = new LinkedHashMap<>();

    private AnimationState selectedState = null;
    /**
     * -1 selects the state row itself rather than a chain entry; Edit and Clear then refuse to
     * act.
     */
    private int selectedChainIndex = -1;
    /**
     * Mirrors the mode of the selected state's transition. It is set by
     * loadTransitionFieldsForSelected and advanced by cycleMode.
     */
    private AnimationBlendMode selectedMode = AnimationBlendMode.LINEAR;

    /**
     * Pixel offset of the row list, in the range 0 to the maximum computed in mouseScrolled.
     */
    private int stateScroll = 0;

    private Button addBtn;
    private Button addStateBtn;
    private Button editBtn;
    private Button clearBtn;
    private Button transitionStatesBtn;
    private Button templateBtn;
    private Button modeBtn;
    private Button saveBtn;
    private Button cancelBtn;
    private EditBox durationField;
    private EditBox exponentField;

    /**
     * Row height used alike for drawing, click hit-testing and scroll steps, so all three stay
     * aligned.
     */
    private static final int ROW_H = 20;
    private String statusMsg = "";
    private int statusColor = 0xFFFFFFFF;

    /**
     * The order matters. The template id is sanitized and written back first. Editable states are
     * built before the loads, because every load filters entries through isEditableState. Configs
     * load after chains so that normalizeAllConfigs can pad or truncate each config list to its
     * chain length.
     */
    public ItemAnimationMappingScreen(Screen parent, ModelPreset preset) {
        super(Component.literal("Item Animation Preset - " + preset.config.name));
        this.parent = parent;
        this.preset = preset;
        this.initialGlobalTemplateId = sanitizeTemplateId(this.preset.config.globalAnimTemplateId);
        this.preset.config.globalAnimTemplateId = initialGlobalTemplateId;
        ItemAttachmentModeUtil.ensureStateConfig(this.preset.config);
        this.attachmentMode = ItemAttachmentModeUtil.isAttachmentMode(this.preset.config);

        rebuildEditableStates();

        loadChains();
        loadTransitions();
        loadConfigs();
        loadDirectedTransitions();
        normalizeAllConfigs();

        if (!editableStates.isEmpty()) {
            selectedState = editableStates.get(0);
        }
    }

    @Override
    protected void init() {
        // init runs again on resize and rebuilds every widget, so the fields restart at 0.15 and
        // 2.00 until the stored transition is loaded below.
        int cx = this.width / 2;

        templateBtn = Button.builder(Component.literal(templateButtonLabel()), b -> openGlobalTemplatePicker())
                .bounds(this.width - 182, 8, 168, 20).build();
        addRenderableWidget(templateBtn);

        // The transition editor row sits 56 px above the bottom, and the action button row sits 28
        // px above it.
        int transitionY = this.height - 56;
        modeBtn = Button.builder(Component.literal("Mode: LINEAR"), b -> cycleMode())
                .bounds(cx - 150, transitionY, 132, 20).build();
        addRenderableWidget(modeBtn);

        durationField = new EditBox(this.font, cx - 14, transitionY, 58, 20, Component.literal("Duration"));
        durationField.setMaxLength(8);
        durationField.setValue(String.format(Locale.ROOT, "%.2f", 0.15F));
        addRenderableWidget(durationField);

        exponentField = new EditBox(this.font, cx + 50, transitionY, 58, 20, Component.literal("Exponent"));
        exponentField.setMaxLength(8);
        exponentField.setValue(String.format(Locale.ROOT, "%.2f", 2.0F));
        addRenderableWidget(exponentField);

        int y = this.height - 28;
        addStateBtn = Button.builder(Component.literal("Add State"), b -> openAddState())
                .bounds(cx - 292, y, 76, 20).build();
        // Add State exists only in attachment mode, where bone states can be created.
        addStateBtn.visible = attachmentMode;
        addStateBtn.active = attachmentMode;

        addBtn = Button.builder(Component.literal("Add"), b -> importSelectedState())
                .bounds(cx - 212, y, 44, 20).build();
        editBtn = Button.builder(Component.literal("Edit"), b -> editSelectedEntry())
                .bounds(cx - 164, y, 44, 20).build();
        clearBtn = Button.builder(Component.literal("Clear"), b -> clearSelected())
                .bounds(cx - 116, y, 44, 20).build();
        transitionStatesBtn = Button.builder(Component.literal("Transitions"), b -> openDirectedTransitions())
                .bounds(cx - 68, y, 72, 20).build();
        saveBtn = Button.builder(Component.literal("Save"), b -> save())
                .bounds(cx + 8, y, 44, 20).build();
        cancelBtn = Button.builder(Component.literal("Cancel"), b -> onClose())
                .bounds(cx + 56, y, 60, 20).build();

        addRenderableWidget(addStateBtn);
        addRenderableWidget(addBtn);
        addRenderableWidget(editBtn);
        addRenderableWidget(clearBtn);
        addRenderableWidget(transitionStatesBtn);
        addRenderableWidget(saveBtn);
        addRenderableWidget(cancelBtn);
        // Directed transitions are not offered in attachment mode; updateButtonStates applies the
        // same rule together with the lock.
        transitionStatesBtn.active = !attachmentMode;

        // Show the stored transition of the initially selected state instead of defaults.
        loadTransitionFieldsForSelected();
        updateButtonStates();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float partialTick) {
        ctx.centeredText(this.font, this.title, this.width / 2, 8, 0xFFFFFFFF);
        ctx.centeredText(this.font, "Linked item preset: " + preset.id, this.width / 2, 20, 0xFFAAAAAA);

        int left = 14;
        int right = this.width - 14;
        int top = 36;
        int bottom = this.height - 64;
        int arrowLeft = right - 22;
        int transitionX = right - 138;
        int settingsX = right - 248;
        int chainX = left + 88;

        ctx.fill(left, top, right, bottom, 0xAA111111);
        ctx.outline(left, top, right - left, bottom - top, 0xFF555555);
        ctx.text(this.font, "State", left + 6, top + 3, 0xFFCCCCCC);
        ctx.text(this.font, "Chain Item", chainX, top + 3, 0xFFCCCCCC);
        ctx.text(this.font, "Settings", settingsX, top + 3, 0xFFCCCCCC);
        ctx.text(this.font, "Transition", transitionX, top + 3, 0xFFCCCCCC);
        ctx.text(this.font, "Reorder", arrowLeft - 22, top + 3, 0xFFCCCCCC);

        // Rows are rebuilt every frame from the working maps, so edits show up without any cache
        // to invalidate.
        List<ChainRow> rows = buildRows();
        // Clips rows to the area below the 16 px header, so rows scrolled partly out of view do
        // not draw over the header or the controls.
        ctx.enableScissor(left, top + 16, right, bottom);
        for (int i = 0; i < rows.size(); i++) {
            ChainRow row = rows.get(i);
            // Row y follows the same formula mouseClicked inverts. Rows lying fully outside the
            // visible band are skipped.
            int y = top + 16 + (i * ROW_H) - stateScroll;
            if (y + ROW_H < top + 16 || y > bottom) {
                continue;
            }
            boolean hovered = mouseX >= left && mouseX < right && mouseY >= y && mouseY < y + ROW_H;
            boolean selected = row.state == selectedState && row.chainIndex == selectedChainIndex;
            // Selection colour wins over hover colour. A zero colour means no fill at all.
            int bg = selected ? 0xFF005599 : (hovered ? 0xFF333333 : 0x00000000);
            if (bg != 0) {
                ctx.fill(left, y, right, y + ROW_H, bg);
            }
            // The index is shown 1-based, so chainIndex 0 reads as "1. path".
            String chainText = row.chainIndex < 0 ? "(none)" : (row.chainIndex + 1) + ". " + row.path;
            chainText = trim(chainText, settingsX - chainX - 8);
            String settings = trim(summarizeCfg(row.cfg), 100);
            // The transition belongs to the state, not to the entry, so every row of one chain
            // shows the same transition text.
            String transition = trim(summarizeTransition(workingTransitions.get(stateKey(row.state))), 110);
            ctx.text(this.font, displayStateName(row.state), left + 6, y + 5, 0xFFFFFFFF);
            ctx.text(this.font, chainText, chainX, y + 5, row.chainIndex < 0 ? 0xFF888888 : 0xFF55FF55);
            ctx.text(this.font, settings, settingsX, y + 5, 0xFFAAAAAA);
            ctx.text(this.font, transition, transitionX, y + 5, 0xFFAAAAAA);
            // Arrows appear only on real entries, matching the reorder test in mouseClicked. The
            // up arrow sits in the upper half of the row and the down arrow in the lower half.
            if (row.chainIndex >= 0) {
                ctx.text(this.font, "^", arrowLeft + 6, y + 2, 0xFFFFFFFF);
                ctx.text(this.font, "v", arrowLeft + 6, y + 11, 0xFFFFFFFF);
            }
        }
        ctx.disableScissor();

        String stateHint = attachmentMode
                ? "Attachment mode: default + bone_* states (Add State)."
                : "Only In Main Hand / In Off Hand / Using Item / On Hit are editable.";
        ctx.text(this.font, stateHint, left, this.height - 78, 0xFFAAAAAA);
        ctx.text(this.font, "Duration (s)", this.width / 2 - 12, this.height - 67, 0xFFAAAAAA);
        ctx.text(this.font, "Exponent", this.width / 2 + 52, this.height - 67, 0xFFAAAAAA);

        if (!statusMsg.isEmpty()) {
            ctx.centeredText(this.font, statusMsg, this.width / 2, this.height - 90, statusColor);
        }

        // Widgets are drawn before the lock overlay. The overlay covers only the list rectangle,
        // so the template button and the bottom controls stay visible.
        super.extractRenderState(ctx, mouseX, mouseY, partialTick);
        if (isGlobalTemplateLocked()) {
            ctx.fill(left, top, right, bottom, 0xB0101010);
            ctx.centeredText(this.font, "Global template active: local anim preset editing is disabled.", this.width / 2, top + 6, 0xFFE0E0E0);
        }

    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();
        if (isGlobalTemplateLocked()) {
            return super.mouseClicked(event, doubleClick);
        }

        int left = 14;
        int right = this.width - 14;
        int top = 36;
        int bottom = this.height - 64;
        int arrowLeft = right - 22;

        if (mouseX < left || mouseX >= right || mouseY < top + 16 || mouseY >= bottom) {
            return super.mouseClicked(event, doubleClick);
        }

        // Keep editor values synced before changing row selection.
        storeTransitionFieldsForSelected();

        List<ChainRow> rows = buildRows();
        // Maps the click to a row index. With top 36, mouseY 100 and stateScroll 20, idx is (100 -
        // 52 + 20) / 20 = 3.
        int idx = (int) ((mouseY - top - 16 + stateScroll) / ROW_H);
        if (idx < 0 || idx >= rows.size()) {
            return super.mouseClicked(event, doubleClick);
        }

        ChainRow row = rows.get(idx);
        // Top edge of the clicked row, used to split the arrow cell into up and down halves.
        int rowY = top + 16 + idx * ROW_H - stateScroll;
        // Clicks in the arrow column move the entry up (upper half) or down (lower half).
        boolean reorder = mouseX >= arrowLeft && mouseX < right && row.chainIndex >= 0;
        selectedState = row.state;
        selectedChainIndex = row.chainIndex;
        loadTransitionFieldsForSelected();

        if (reorder) {
            // A click above rowY + 10 moves the entry one step up, and a click below it moves the
            // entry one step down.
            reorderSelectedChain(mouseY < rowY + 10 ? -1 : 1);
        }
        updateButtonStates();
        // Any click on a row is consumed, even when only the selection changes.
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (isGlobalTemplateLocked()) {
            return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
        }
        // One scroll step moves 20 px, one row. Scroll is clamped at 0 and capped so the last row
        // stays in view.
        int maxScroll = Math.max(0, buildRows().size() * ROW_H - (this.height - 64 - 36 - 16));
        // With a height of 300, the visible band is 300 - 116 = 184 px, so 12 rows (240 px) allow
        // a scroll of at most 56. A positive verticalAmount, which scrolls the wheel up, lowers
        // the offset.
        stateScroll = Math.max(0, Math.min(maxScroll, (int)(stateScroll - verticalAmount * ROW_H)));
        return true;
    }

    @Override
    public void onClose() {
        // Undoes any template change made in the picker; save() takes a different path.
        preset.config.globalAnimTemplateId = initialGlobalTemplateId;
        if (this.minecraft != null) {
            this.minecraft.gui.setScreen(parent);
        }
    }

    /**
     * Stores the typed duration and exponent first, so they survive the mode change. The mode then
     * advances to the next enum constant and wraps from the last back to the first.
     */
    private void cycleMode() {
        if (selectedState == null) {
            setStatus("Select a state first.", 0xFFFF5555);
            return;
        }
        storeTransitionFieldsForSelected();
        AnimationBlendMode[] values = AnimationBlendMode.values();
        selectedMode = values[(selectedMode.ordinal() + 1) % values.length];
        ModelPresetConfig.TransitionConfig cfg = getOrCreateTransition(selectedState);
        cfg.mode = selectedMode.name();
        modeBtn.setMessage(Component.literal("Mode: " + selectedMode.name()));
        // The exponent field is editable only for modes that use it.
        exponentField.active = selectedMode.usesExponent();
    }

    private void importSelectedState() {
        if (selectedState == null) {
            setStatus("Select a state first.", 0xFFFF5555);
            return;
        }
        storeTransitionFieldsForSelected();
        // The new entry starts from the selected entry's settings, or from the chain's last entry,
        // or from defaults when the state has no configs.
        ModelPresetConfig.AnimationImportConfig seed = resolveSelectedOrLastConfig(selectedState);
        if (this.minecraft != null) {
            // Index -1 with a null path asks the import screen for a new entry, which
            // onAnimationImported then appends.
            this.minecraft.gui.setScreen(new AnimationImportScreen(this, preset, selectedState, -1, null, seed, this::onAnimationImported));
        }
    }

    /**
     * Opens the import screen on an existing entry. The config is passed as a copy, so changes
     * apply only when onAnimationImported receives them.
     */
    private void editSelectedEntry() {
        if (selectedState == null || selectedChainIndex < 0) {
            setStatus("Select a chain entry first.", 0xFFFF5555);
            return;
        }
        List<String> chain = workingStateChains.get(stateKey(selectedState));
        // Guards against a stale index, for example after the chain was cleared.
        if (chain == null || selectedChainIndex >= chain.size()) {
            setStatus("Invalid chain selection.", 0xFFFF5555);
            return;
        }
        storeTransitionFieldsForSelected();
        String existingPath = chain.get(selectedChainIndex);
        ModelPresetConfig.AnimationImportConfig cfg = resolveConfigAt(selectedState, selectedChainIndex);
        if (this.minecraft != null) {
            this.minecraft.gui.setScreen(new AnimationImportScreen(this, preset, selectedState, selectedChainIndex, existingPath, cfg, this::onAnimationImported));
        }
    }

    private void openDirectedTransitions() {
        if (attachmentMode) {
            setStatus("Directed transitions are disabled in attachment mode.", 0xFFFFAA55);
            return;
        }
        if (this.minecraft != null) {
            storeTransitionFieldsForSelected();
            // The live workingDirectedTransitions map is passed, not a copy, and save() reads that
            // same map.
            this.minecraft.gui.setScreen(new ItemDirectedTransitionMappingScreen(this, preset, workingDirectedTransitions));
        }
    }

    /**
     * Stores the current transition fields before leaving. The created state comes back through
     * onAttachmentStateCreated.
     */
    private void openAddState() {
        if (!attachmentMode || this.minecraft == null) {
            return;
        }
        storeTransitionFieldsForSelected();
        this.minecraft.gui.setScreen(new ItemAttachmentStateCreateScreen(this, preset));
    }

    /**
     * Callback from the state-creation screen. addBoneState changes preset.config directly and
     * returns null when it cannot add a state, in which case nothing else changes.
     */
    void onAttachmentStateCreated(String ownerPresetId, ModelPresetConfig.PresetDomain domain, String ownerBone) {
        if (!attachmentMode) {
            return;
        }
        ModelPresetConfig.ItemAttachmentStateConfig created = ItemAttachmentModeUtil.addBoneState(preset.config, ownerPresetId, domain, ownerBone);
        if (created == null) {
            setStatus("Cannot add state: invalid selection or no available state slot.", 0xFFFF5555);
            return;
        }
        // The editable list is rebuilt so the new state gets a row. It is then selected with no
        // entry, and its transition fields are loaded.
        rebuildEditableStates();
        AnimationState addedState = parseState(created.stateKey);
        if (addedState != null) {
            selectedState = canonicalState(addedState);
            selectedChainIndex = -1;
            loadTransitionFieldsForSelected();
        }
        setStatus("Added state '" + created.alias + "'.", 0xFF55FF55);
        updateButtonStates();
    }

    /**
     * Callback from AnimationImportScreen. An index inside the chain replaces that entry; any
     * other index, including -1, appends a new one. The config is always copied, so later edits on
     * the import screen cannot reach the working list.
     */
    public void onAnimationImported(AnimationState state, int chainIndex, String relPath, ModelPresetConfig.AnimationImportConfig config) {
        if (!isEditableState(state)) {
            setStatus("Imported state is not valid for item presets.", 0xFFFF5555);
            return;
        }
        String key = stateKey(state);
        List<String> chain = workingStateChains.computeIfAbsent(key, k -> new ArrayList<>());
        List<ModelPresetConfig.AnimationImportConfig> cfgs = workingStateChainConfigs.computeIfAbsent(key, k -> new ArrayList<>());

        if (chainIndex >= 0 && chainIndex < chain.size()) {
            chain.set(chainIndex, relPath);
            // Pads the config list so the replaced index exists before set() is called.
            ensureCfgSize(cfgs, chain.size());
            cfgs.set(chainIndex, copyCfg(config));
            selectedChainIndex = chainIndex;
            setStatus("Updated chain entry.", 0xFF55FF55);
        } else {
            chain.add(relPath);
            // Pads to one less than the new chain size, so the appended config lands at the same
            // index as its path. For example, with 3 paths now and 1 config, the list is padded to
            // 2 with a copy of the last config and then the add makes 3.
            ensureCfgSize(cfgs, chain.size() - 1);
            cfgs.add(copyCfg(config));
            selectedChainIndex = chain.size() - 1;
            setStatus("Imported " + relPath, 0xFF55FF55);
        }
        // Canonical form, so an import for FALLING selects the JUMPING row.
        selectedState = canonicalState(state);
        normalizeStateCfgSize(key);
        updateButtonStates();
    }

    /**
     * Removes the selected path and its config at the same index. An emptied chain drops both
     * keys, and the state returns to a single placeholder row.
     */
    private void clearSelected() {
        if (selectedState == null || selectedChainIndex < 0) {
            setStatus("Select a chain entry first.", 0xFFFF5555);
            return;
        }
        String key = stateKey(selectedState);
        List<String> chain = workingStateChains.get(key);
        if (chain == null || chain.isEmpty() || selectedChainIndex >= chain.size()) {
            setStatus("No entry to clear.", 0xFFFF5555);
            return;
        }
        chain.remove(selectedChainIndex);
        List<ModelPresetConfig.AnimationImportConfig> cfgs = workingStateChainConfigs.get(key);
        if (cfgs != null && selectedChainIndex < cfgs.size()) {
            cfgs.remove(selectedChainIndex);
        }
        if (chain.isEmpty()) {
            workingStateChains.remove(key);
            workingStateChainConfigs.remove(key);
            selectedChainIndex = -1;
        } else {
            // Keeps the selection inside the shrunken chain. Removing index 2 of 3 paths leaves 2
            // paths and selects index min(2, 1) = 1.
            selectedChainIndex = Math.min(selectedChainIndex, chain.size() - 1);
            normalizeStateCfgSize(key);
        }
        setStatus("Removed chain entry.", 0xFFAAAAAA);
        updateButtonStates();
    }

    /**
     * Moves the selected entry by delta. A move past either end is ignored, so the first entry
     * cannot move up and the last cannot move down.
     */
    private void reorderSelectedChain(int delta) {
        if (selectedState == null || selectedChainIndex < 0) {
            return;
        }
        String key = stateKey(selectedState);
        List<String> chain = workingStateChains.get(key);
        if (chain == null || chain.isEmpty()) {
            return;
        }
        int target = selectedChainIndex + delta;
        if (target < 0 || target >= chain.size()) {
            return;
        }
        Collections.swap(chain, selectedChainIndex, target);
        List<ModelPresetConfig.AnimationImportConfig> cfgs = workingStateChainConfigs.get(key);
        // Configs are swapped only when they are parallel to the chain, so a shorter list is not
        // reordered against the wrong paths.
        if (cfgs != null && cfgs.size() == chain.size()) {
            Collections.swap(cfgs, selectedChainIndex, target);
        }
        selectedChainIndex = target;
        setStatus("Reordered " + displayStateName(selectedState), 0xFFAAAAAA);
    }

    /**
     * Flushes the field values and pads the configs first, so the copies below see complete,
     * same-length lists. The config's linked model preset id is then set to this preset's id.
     */
    private void save() {
        storeTransitionFieldsForSelected();
        normalizeAllConfigs();
        ItemAttachmentModeUtil.ensureStateConfig(preset.config);
        preset.config.linkedModelPresetId = preset.id;

        Map<String, List<String>> mainChains = deepCopyChains(workingStateChains);
        Map<String, List<ModelPresetConfig.AnimationImportConfig>> mainCfgChains = deepCopyCfgChains(workingStateChainConfigs, workingStateChains);
        Map<String, String> mainSingles = legacySingleMap(workingStateChains);
        // The legacy single config is the one at index 0, so it pairs with the legacy single
        // file, which is the chain's first path.
        Map<String, ModelPresetConfig.AnimationImportConfig> mainLegacyCfg = legacyCfgMap(workingStateChainConfigs, workingStateChains);
        Map<String, ModelPresetConfig.TransitionConfig> mainTransitions = deepCopyTransitions(workingTransitions);

        // Attachment mode replaces every state map wholesale and empties directed transitions.
        // Otherwise only the hand state keys are replaced, and keys for other states already in
        // the config are kept.
        if (attachmentMode) {
            preset.config.stateAnimationChains = mainChains;
            preset.config.stateAnimationChainConfigs = mainCfgChains;
            preset.config.stateAnimationFiles = mainSingles;
            preset.config.stateAnimationConfigs = mainLegacyCfg;
            preset.config.stateTransitions = mainTransitions;
            preset.config.directedTransitionAnimations = new LinkedHashMap<>();
            preset.config.itemAttachmentStates = ItemAttachmentModeUtil.copyAttachmentStates(preset.config.itemAttachmentStates);
            // Run again after the maps are replaced, so the attachment state data is brought back
            // into line with the new contents.
            ItemAttachmentModeUtil.ensureStateConfig(preset.config);
        } else {
            preset.config.stateAnimationChains = mergeMainStateMap(preset.config.stateAnimationChains, mainChains);
            preset.config.stateAnimationChainConfigs = mergeMainStateMap(preset.config.stateAnimationChainConfigs, mainCfgChains);
            preset.config.stateAnimationFiles = mergeMainStateMap(preset.config.stateAnimationFiles, mainSingles);
            preset.config.stateAnimationConfigs = mergeMainStateMap(preset.config.stateAnimationConfigs, mainLegacyCfg);
            preset.config.stateTransitions = mergeMainStateMap(preset.config.stateTransitions, mainTransitions);
            // Directed transitions are rebuilt in full from the working map, which keeps only
            // pairs of hand states.
            preset.config.directedTransitionAnimations = deepCopyDirectedTransitions(workingDirectedTransitions);
        }

        // On an IOException the screen stays open with the message, but preset.config has already
        // been overwritten above.
        try {
            preset.save();
            preset.reloadStateAnimationsAsync();
            setStatus("Item animation preset saved.", 0xFF55FF55);
            if (this.minecraft != null) {
                this.minecraft.gui.setScreen(parent);
            }
        } catch (IOException e) {
            setStatus("Save failed: " + e.getMessage(), 0xFFFF5555);
        }
    }

    /**
     * Unparsable text falls back to 0.15 s or an exponent of 2.0, and both values then pass
     * through the profile sanitizers. The fields are rewritten with two decimals, so typing "0.3"
     * shows "0.30" afterwards. The fields must already exist, so this may run only after init.
     */
    private void storeTransitionFieldsForSelected() {
        if (selectedState == null) {
            return;
        }
        float duration = parseFloat(durationField.getValue(), 0.15F);
        float exponent = parseFloat(exponentField.getValue(), 2.0F);
        duration = AnimationTransitionProfile.sanitizeDuration(duration);
        exponent = AnimationTransitionProfile.sanitizeExponent(exponent);
        ModelPresetConfig.TransitionConfig cfg = getOrCreateTransition(selectedState);
        cfg.mode = selectedMode.name();
        cfg.durationSeconds = duration;
        cfg.blendExponent = exponent;
        durationField.setValue(String.format(Locale.ROOT, "%.2f", duration));
        exponentField.setValue(String.format(Locale.ROOT, "%.2f", exponent));
    }

    /**
     * Selecting a state creates its transition entry if none exists, so save() writes a default
     * transition even for states that were only clicked. Out-of-range stored values are sanitized
     * in place before they are shown.
     */
    private void loadTransitionFieldsForSelected() {
        if (selectedState == null) {
            return;
        }
        ModelPresetConfig.TransitionConfig cfg = getOrCreateTransition(selectedState);
        selectedMode = AnimationBlendMode.fromString(cfg.mode);
        cfg.mode = selectedMode.name();
        cfg.durationSeconds = AnimationTransitionProfile.sanitizeDuration(cfg.durationSeconds);
        cfg.blendExponent = AnimationTransitionProfile.sanitizeExponent(cfg.blendExponent);
        modeBtn.setMessage(Component.literal("Mode: " + selectedMode.name()));
        durationField.setValue(String.format(Locale.ROOT, "%.2f", cfg.durationSeconds));
        exponentField.setValue(String.format(Locale.ROOT, "%.2f", cfg.blendExponent));
        exponentField.active = selectedMode.usesExponent();
    }

    /**
     * Canonical key, so FALLING and JUMPING share a single transition.
     */
    private ModelPresetConfig.TransitionConfig getOrCreateTransition(AnimationState state) {
        String key = stateKey(state);
        return workingTransitions.computeIfAbsent(key, k -> new ModelPresetConfig.TransitionConfig());
    }

    /**
     * Each state with a chain gives one row per path, and each state without one gives a single
     * placeholder row. The list order therefore follows editableStates and then chain order.
     */
    private List<ChainRow> buildRows() {
        List<ChainRow> rows = new ArrayList<>();
        for (AnimationState state : editableStates) {
            String key = stateKey(state);
            List<String> chain = workingStateChains.get(key);
            List<ModelPresetConfig.AnimationImportConfig> cfgs = workingStateChainConfigs.get(key);
            if (chain == null || chain.isEmpty()) {
                rows.add(new ChainRow(state, -1, "", null));
                continue;
            }
            for (int i = 0; i < chain.size(); i++) {
                ModelPresetConfig.AnimationImportConfig cfg = cfgs != null && i < cfgs.size() ? cfgs.get(i) : null;
                rows.add(new ChainRow(state, i, chain.get(i), cfg));
            }
        }
        return rows;
    }

    /**
     * Save and the template button stay active while locked, so the user can still pick "custom"
     * or leave the screen. Every other control needs the lock to be off and, where relevant, a
     * selected state or entry.
     */
    private void updateButtonStates() {
        boolean locked = isGlobalTemplateLocked();
        boolean hasState = selectedState != null;
        // An entry counts only if its index is still inside the current chain.
        boolean hasEntry = hasState
                && selectedChainIndex >= 0
                && workingStateChains.containsKey(stateKey(selectedState))
                && selectedChainIndex < workingStateChains.get(stateKey(selectedState)).size();
        if (addStateBtn != null) addStateBtn.active = !locked && attachmentMode;
        if (addBtn != null) addBtn.active = !locked && hasState;
        if (editBtn != null) editBtn.active = !locked && hasEntry;
        if (clearBtn != null) clearBtn.active = !locked && hasEntry;
        if (transitionStatesBtn != null) transitionStatesBtn.active = !locked && !attachmentMode;
        if (saveBtn != null) saveBtn.active = true;
        if (templateBtn != null) {
            templateBtn.setMessage(Component.literal(templateButtonLabel()));
            templateBtn.active = true;
        }
        if (modeBtn != null) modeBtn.active = !locked && hasState;
        if (durationField != null) durationField.active = !locked && hasState;
        if (exponentField != null) exponentField.active = !locked && hasState && selectedMode.usesExponent();
    }

    /**
     * The picker writes preset.config.globalAnimTemplateId directly, and the label and lock read
     * that field.
     */
    private void openGlobalTemplatePicker() {
        if (this.minecraft == null) {
            return;
        }
        storeTransitionFieldsForSelected();
        this.minecraft.gui.setScreen(new ModelGlobalAnimPresetsScreen(this, GlobalModelAnimPresetStore.Scope.ITEM, preset));
    }

    /**
     * An empty id shows "custom". An id whose name the store resolves to a blank string shows
     * "missing".
     */
    private String templateButtonLabel() {
        String templateId = sanitizeTemplateId(preset.config.globalAnimTemplateId);
        if (templateId.isEmpty()) {
            return "Template: custom";
        }
        String name = GlobalModelAnimPresetStore.getTemplateDisplayName(GlobalModelAnimPresetStore.Scope.ITEM, templateId);
        if (name.isBlank()) {
            return "Template: missing";
        }
        return "Template: " + trim(name, 92);
    }

    private boolean isGlobalTemplateLocked() {
        return !sanitizeTemplateId(preset.config.globalAnimTemplateId).isEmpty();
    }

    private void setStatus(String msg, int color) {
        this.statusMsg = msg;
        this.statusColor = color;
    }

    /**
     * Trims to a pixel width, reserving space for "...", which is appended. A null string gives an
     * empty string; a width of 0 or less returns the text unchanged.
     */
    private String trim(String s, int widthPx) {
        if (s == null) return "";
        if (widthPx <= 0 || this.font.width(s) <= widthPx) return s;
        int max = Math.max(0, widthPx - this.font.width("..."));
        return this.font.plainSubstrByWidth(s, max) + "...";
    }

    /**
     * A null config is shown as default values. The text reads "MODE 0.15s", and "MODE 0.15s
     * e2.00" for modes that use an exponent.
     */
    private String summarizeTransition(ModelPresetConfig.TransitionConfig cfg) {
        if (cfg == null) cfg = new ModelPresetConfig.TransitionConfig();
        AnimationBlendMode mode = AnimationBlendMode.fromString(cfg.mode);
        float duration = AnimationTransitionProfile.sanitizeDuration(cfg.durationSeconds);
        float exponent = AnimationTransitionProfile.sanitizeExponent(cfg.blendExponent);
        return mode.usesExponent()
                ? mode.name() + " " + String.format(Locale.ROOT, "%.2fs e%.2f", duration, exponent)
                : mode.name() + " " + String.format(Locale.ROOT, "%.2fs", duration);
    }

    /**
     * Compact entry summary such as "x1.00 FWD FREE LOOP". loopOnEnd true prints END, and the rate
     * is shown after sanitizing.
     */
    private String summarizeCfg(ModelPresetConfig.AnimationImportConfig cfg) {
        if (cfg == null) {
            return "-";
        }
        float rate = StateAnimationEntry.sanitizePlayRate(cfg.playRate);
        return String.format(Locale.ROOT, "x%.2f %s %s %s",
                rate,
                cfg.reversed ? "REV" : "FWD",
                cfg.lockInPlace ? "LOCK" : "FREE",
                cfg.loopOnEnd ? "END" : "LOOP");
    }

    /**
     * Any failure, including a null input, returns the fallback instead of throwing.
     */
    private static float parseFloat(String raw, float fallback) {
        try {
            return Float.parseFloat(raw.trim());
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Canonicalizes and removes duplicates, so FALLING and JUMPING become one row. A canonical
     * state of null is skipped. If nothing is left, IDLE is added under the name "default", which
     * keeps at least one row.
     */
    private void rebuildEditableStates() {
        editableStates.clear();
        stateDisplayNames.clear();
        for (AnimationState state : ItemAttachmentModeUtil.editableStates(preset.config)) {
            AnimationState canonical = canonicalState(state);
            if (canonical == null) {
                continue;
            }
            if (!editableStates.contains(canonical)) {
                editableStates.add(canonical);
            }
            stateDisplayNames.put(canonical, ItemAttachmentModeUtil.displayNameForState(preset.config, canonical));
        }
        if (editableStates.isEmpty()) {
            editableStates.add(AnimationState.IDLE);
            stateDisplayNames.put(AnimationState.IDLE, "default");
        }
    }

    /**
     * A non-empty chain map takes precedence and the legacy single-file map is ignored; the legacy
     * map is read only when there are no chains. Blank or null paths are dropped, and a chain left
     * empty is not stored.
     */
    private void loadChains() {
        if (preset.config.stateAnimationChains != null && !preset.config.stateAnimationChains.isEmpty()) {
            for (Map.Entry<String, List<String>> e : preset.config.stateAnimationChains.entrySet()) {
                AnimationState state = parseState(e.getKey());
                List<String> src = e.getValue();
                if (state == null || src == null || src.isEmpty() || !isEditableState(state)) continue;
                String key = stateKey(state);
                // Canonical JUMPING wins over legacy FALLING slot.
                if (state != AnimationState.JUMPING && workingStateChains.containsKey(key)) continue;
                List<String> out = new ArrayList<>();
                for (String p : src) if (p != null && !p.isBlank()) out.add(p);
                if (!out.isEmpty()) workingStateChains.put(key, out);
            }
            return;
        }
        if (preset.config.stateAnimationFiles == null) return;
        for (Map.Entry<String, String> e : preset.config.stateAnimationFiles.entrySet()) {
            AnimationState state = parseState(e.getKey());
            if (state == null || e.getValue() == null || e.getValue().isBlank() || !isEditableState(state)) continue;
            String key = stateKey(state);
            // The legacy branch keeps the same rule: a FALLING entry fills the shared key only if
            // JUMPING has not already filled it.
            if (state != AnimationState.JUMPING && workingStateChains.containsKey(key)) continue;
            workingStateChains.put(key, new ArrayList<>(List.of(e.getValue())));
        }
    }

    /**
     * Stored transitions are copied, so edits on this screen never touch the config until save().
     */
    private void loadTransitions() {
        if (preset.config.stateTransitions == null) return;
        for (Map.Entry<String, ModelPresetConfig.TransitionConfig> e : preset.config.stateTransitions.entrySet()) {
            AnimationState state = parseState(e.getKey());
            if (state == null || e.getValue() == null || !isEditableState(state)) continue;
            String key = stateKey(state);
            // Canonical JUMPING wins over legacy FALLING slot.
            if (state != AnimationState.JUMPING && workingTransitions.containsKey(key)) continue;
            workingTransitions.put(key, copyTransition(e.getValue()));
        }
    }

    /**
     * Skipped in attachment mode, so there the map starts and stays empty. Both ends are
     * canonicalized, and the key and stored names are rewritten to match, so a FALLING entry lands
     * on the JUMPING key.
     */
    private void loadDirectedTransitions() {
        if (attachmentMode) return;
        if (preset.config.directedTransitionAnimations == null) return;
        for (Map.Entry<String, ModelPresetConfig.DirectedTransitionAnimationConfig> e : preset.config.directedTransitionAnimations.entrySet()) {
            if (e.getValue() == null) continue;
            ModelPresetConfig.DirectedTransitionAnimationConfig copy = copyDirectedTransition(e.getValue());
            AnimationState from = parseState(copy.fromState);
            AnimationState to = parseState(copy.toState);
            if (from == null || to == null || !isEditableState(from) || !isEditableState(to)) continue;
            String key = directedKey(canonicalState(from), canonicalState(to));
            copy.fromState = canonicalState(from).name();
            copy.toState = canonicalState(to).name();
            workingDirectedTransitions.put(key, copy);
        }
    }

    /**
     * The same precedence as loadChains: per-chain config lists win, and legacy single configs are
     * read only when the lists are absent. A legacy config becomes a one-element list, and a null
     * one copies to defaults.
     */
    private void loadConfigs() {
        if (preset.config.stateAnimationChainConfigs != null && !preset.config.stateAnimationChainConfigs.isEmpty()) {
            for (Map.Entry<String, List<ModelPresetConfig.AnimationImportConfig>> e : preset.config.stateAnimationChainConfigs.entrySet()) {
                AnimationState state = parseState(e.getKey());
                List<ModelPresetConfig.AnimationImportConfig> src = e.getValue();
                if (state == null || src == null || src.isEmpty() || !isEditableState(state)) continue;
                String key = stateKey(state);
                // Canonical JUMPING wins over legacy FALLING slot.
                if (state != AnimationState.JUMPING && workingStateChainConfigs.containsKey(key)) continue;
                List<ModelPresetConfig.AnimationImportConfig> out = new ArrayList<>();
                for (ModelPresetConfig.AnimationImportConfig c : src) out.add(copyCfg(c));
                workingStateChainConfigs.put(key, out);
            }
            return;
        }
        if (preset.config.stateAnimationConfigs == null) return;
        for (Map.Entry<String, ModelPresetConfig.AnimationImportConfig> e : preset.config.stateAnimationConfigs.entrySet()) {
            AnimationState state = parseState(e.getKey());
            if (state == null || !isEditableState(state)) continue;
            String key = stateKey(state);
            // Canonical JUMPING wins over legacy FALLING slot.
            if (state != AnimationState.JUMPING && workingStateChainConfigs.containsKey(key)) continue;
            workingStateChainConfigs.put(key, new ArrayList<>(List.of(copyCfg(e.getValue()))));
        }
    }

    /**
     * Pads or truncates the config list of every chain; called after loading and again before
     * saving.
     */
    private void normalizeAllConfigs() {
        for (String key : workingStateChains.keySet()) {
            normalizeStateCfgSize(key);
        }
    }

    /**
     * Makes configs[key] exactly as long as chains[key]. A chain of 3 with 5 configs drops the
     * last 2, and a chain of 3 with 1 config gains 2 copies of that config. A missing or empty
     * chain removes its config list.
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
     * Only ever grows the list. Each padded slot copies the current last config, or a default
     * config when the list is empty. A target of 0 or less, or a null list, does nothing.
     */
    private static void ensureCfgSize(List<ModelPresetConfig.AnimationImportConfig> cfgs, int targetSize) {
        if (cfgs == null || targetSize <= 0) return;
        while (cfgs.size() < targetSize) {
            ModelPresetConfig.AnimationImportConfig seed = cfgs.isEmpty() ? new ModelPresetConfig.AnimationImportConfig() : cfgs.get(cfgs.size() - 1);
            cfgs.add(copyCfg(seed));
        }
    }

    /**
     * The index is clamped into the list, so a stale or negative index still returns a copy of the
     * nearest config.
     */
    private ModelPresetConfig.AnimationImportConfig resolveConfigAt(AnimationState state, int index) {
        List<ModelPresetConfig.AnimationImportConfig> cfgs = workingStateChainConfigs.get(stateKey(state));
        if (cfgs == null || cfgs.isEmpty()) {
            return new ModelPresetConfig.AnimationImportConfig();
        }
        int safe = Math.max(0, Math.min(index, cfgs.size() - 1));
        return copyCfg(cfgs.get(safe));
    }

    /**
     * Reads the selectedChainIndex field, not a parameter. An index outside the list falls through
     * to the last config.
     */
    private ModelPresetConfig.AnimationImportConfig resolveSelectedOrLastConfig(AnimationState state) {
        List<ModelPresetConfig.AnimationImportConfig> cfgs = workingStateChainConfigs.get(stateKey(state));
        if (cfgs == null || cfgs.isEmpty()) {
            return new ModelPresetConfig.AnimationImportConfig();
        }
        if (selectedChainIndex >= 0 && selectedChainIndex < cfgs.size()) {
            return copyCfg(cfgs.get(selectedChainIndex));
        }
        return copyCfg(cfgs.get(cfgs.size() - 1));
    }

    /**
     * Skips empty chains and gives each key its own new list, so later edits to the working map do
     * not change the saved copy.
     */
    private static Map<String, List<String>> deepCopyChains(Map<String, List<String>> src) {
        Map<String, List<String>> out = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> e : src.entrySet()) {
            if (e.getValue() == null || e.getValue().isEmpty()) continue;
            out.put(e.getKey(), new ArrayList<>(e.getValue()));
        }
        return out;
    }

    /**
     * Iterates the chains, not the config lists, so a config list whose key has no chain is
     * dropped. Each output list is padded or truncated to its chain length.
     */
    private static Map<String, List<ModelPresetConfig.AnimationImportConfig>> deepCopyCfgChains(Map<String, List<ModelPresetConfig.AnimationImportConfig>> src, Map<String, List<String>> chains) {
        Map<String, List<ModelPresetConfig.AnimationImportConfig>> out = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> e : chains.entrySet()) {
            List<String> chain = e.getValue();
            if (chain == null || chain.isEmpty()) continue;
            List<ModelPresetConfig.AnimationImportConfig> copy = new ArrayList<>();
            List<ModelPresetConfig.AnimationImportConfig> srcCfg = src.get(e.getKey());
            if (srcCfg != null) {
                for (ModelPresetConfig.AnimationImportConfig c : srcCfg) copy.add(copyCfg(c));
            }
            ensureCfgSize(copy, chain.size());
            while (copy.size() > chain.size()) copy.remove(copy.size() - 1);
            out.put(e.getKey(), copy);
        }
        return out;
    }

    /**
     * The legacy single-file value is the first path of each non-empty chain.
     */
    private static Map<String, String> legacySingleMap(Map<String, List<String>> chains) {
        Map<String, String> out = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> e : chains.entrySet()) {
            if (e.getValue() == null || e.getValue().isEmpty()) continue;
            out.put(e.getKey(), e.getValue().get(0));
        }
        return out;
    }

    /**
     * A chain with no config list gets a default config.
     */
    private static Map<String, ModelPresetConfig.AnimationImportConfig> legacyCfgMap(Map<String, List<ModelPresetConfig.AnimationImportConfig>> cfgChains, Map<String, List<String>> chains) {
        Map<String, ModelPresetConfig.AnimationImportConfig> out = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> e : chains.entrySet()) {
            List<String> chain = e.getValue();
            if (chain == null || chain.isEmpty()) continue;
            List<ModelPresetConfig.AnimationImportConfig> cfgs = cfgChains.get(e.getKey());
            ModelPresetConfig.AnimationImportConfig cfg = cfgs == null || cfgs.isEmpty()
                    ? new ModelPresetConfig.AnimationImportConfig()
                    : cfgs.get(0);
            out.put(e.getKey(), copyCfg(cfg));
        }
        return out;
    }

    /**
     * Null values are dropped; the others are copied field by field.
     */
    private static Map<String, ModelPresetConfig.TransitionConfig> deepCopyTransitions(Map<String, ModelPresetConfig.TransitionConfig> src) {
        Map<String, ModelPresetConfig.TransitionConfig> out = new LinkedHashMap<>();
        for (Map.Entry<String, ModelPresetConfig.TransitionConfig> e : src.entrySet()) {
            if (e.getValue() != null) out.put(e.getKey(), copyTransition(e.getValue()));
        }
        return out;
    }

    private static ModelPresetConfig.TransitionConfig copyTransition(ModelPresetConfig.TransitionConfig src) {
        ModelPresetConfig.TransitionConfig c = new ModelPresetConfig.TransitionConfig();
        c.mode = src.mode;
        c.durationSeconds = src.durationSeconds;
        c.blendExponent = src.blendExponent;
        return c;
    }

    /**
     * Keeps only pairs in which both ends are hand states. The output is keyed as "from->to" using
     * handsStateKey of the canonical states, and the stored state names are rewritten to the
     * canonical enum names.
     */
    private static Map<String, ModelPresetConfig.DirectedTransitionAnimationConfig> deepCopyDirectedTransitions(Map<String, ModelPresetConfig.DirectedTransitionAnimationConfig> src) {
        Map<String, ModelPresetConfig.DirectedTransitionAnimationConfig> out = new LinkedHashMap<>();
        for (Map.Entry<String, ModelPresetConfig.DirectedTransitionAnimationConfig> e : src.entrySet()) {
            if (e.getValue() == null) continue;
            ModelPresetConfig.DirectedTransitionAnimationConfig copy = copyDirectedTransition(e.getValue());
            AnimationState from = parseState(copy.fromState);
            AnimationState to = parseState(copy.toState);
            if (from == null || to == null || !isHandsMainUiState(from) || !isHandsMainUiState(to)) continue;
            copy.fromState = canonicalState(from).name();
            copy.toState = canonicalState(to).name();
            out.put(handsStateKey(canonicalState(from)) + "->" + handsStateKey(canonicalState(to)), copy);
        }
        return out;
    }

    /**
     * A null source yields a default config. The nested animation config goes through copyCfg, so
     * it is sanitized like any entry config.
     */
    private static ModelPresetConfig.DirectedTransitionAnimationConfig copyDirectedTransition(ModelPresetConfig.DirectedTransitionAnimationConfig src) {
        ModelPresetConfig.DirectedTransitionAnimationConfig c = new ModelPresetConfig.DirectedTransitionAnimationConfig();
        if (src == null) return c;
        c.fromState = src.fromState;
        c.toState = src.toState;
        c.animationFile = src.animationFile;
        c.animationConfig = copyCfg(src.animationConfig);
        c.exitMode = src.exitMode;
        c.exitNormalizedTime = src.exitNormalizedTime;
        return c;
    }

    /**
     * Copies field by field, and several fields are normalized along the way. The play rate and
     * the blocked bones pass through the StateAnimationEntry sanitizers. A null source yields a
     * default config.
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
        // Retargeting counts as enabled whenever the source has a non-empty bone map, even if its
        // flag was false.
        c.retargetEnabled = src.retargetEnabled || (src.retargetBoneMap != null && !src.retargetBoneMap.isEmpty());
        c.retargetBoneMap = new LinkedHashMap<>();
        // Keys and values are trimmed, and pairs left with an empty side are dropped, so " spine "
        // -> " " is not kept.
        if (src.retargetBoneMap != null && !src.retargetBoneMap.isEmpty()) {
            for (Map.Entry<String, String> e : src.retargetBoneMap.entrySet()) {
                if (e == null) continue;
                String key = e.getKey() == null ? "" : e.getKey().trim();
                String value = e.getValue() == null ? "" : e.getValue().trim();
                if (key.isEmpty() || value.isEmpty()) continue;
                c.retargetBoneMap.put(key, value);
            }
        }
        c.lockInPlace = src.lockInPlace;
        c.playRate = StateAnimationEntry.sanitizePlayRate(src.playRate);
        c.reversed = src.reversed;
        c.loopOnEnd = src.loopOnEnd;
        c.blockedBones = new ArrayList<>(StateAnimationEntry.sanitizeBlockedBones(src.blockedBones));
        return c;
    }

    /**
     * Builds a sanitized copy. Bone names go through sanitizeBoneSelection, scales and angles are
     * clamped, and override rows that are null or end up with an empty selector are skipped. A
     * missing override mode becomes TYPE.
     */
    private static ModelPresetConfig.ItemHoldingConfig copyItemHolding(ModelPresetConfig.ItemHoldingConfig src) {
        ModelPresetConfig.ItemHoldingConfig c = new ModelPresetConfig.ItemHoldingConfig();
        if (src == null) {
            return c;
        }
        c.showHandItems = src.showHandItems;
        c.mainHandBone = sanitizeBoneSelection(src.mainHandBone);
        c.offHandBone = sanitizeBoneSelection(src.offHandBone);
        c.itemScaleMultiplier = sanitizePositive(src.itemScaleMultiplier);
        c.itemScaleX = sanitizeScaleAxis(src.itemScaleX);
        c.itemScaleY = sanitizeScaleAxis(src.itemScaleY);
        c.itemScaleZ = sanitizeScaleAxis(src.itemScaleZ);
        c.mainHandRotX = sanitizeAngle(src.mainHandRotX);
        c.mainHandRotY = sanitizeAngle(src.mainHandRotY);
        c.mainHandRotZ = sanitizeAngle(src.mainHandRotZ);
        c.offHandRotX = sanitizeAngle(src.offHandRotX);
        c.offHandRotY = sanitizeAngle(src.offHandRotY);
        c.offHandRotZ = sanitizeAngle(src.offHandRotZ);
        c.itemOverrides = new ArrayList<>();
        if (src.itemOverrides != null && !src.itemOverrides.isEmpty()) {
            for (ModelPresetConfig.ItemHandOverrideConfig row : src.itemOverrides) {
                if (row == null) {
                    continue;
                }
                ModelPresetConfig.ItemHandOverrideConfig copy = new ModelPresetConfig.ItemHandOverrideConfig();
                copy.mode = row.mode == null ? ModelPresetConfig.ItemHandOverrideMode.TYPE : row.mode;
                copy.selector = sanitizeOverrideSelector(row.selector, copy.mode);
                if (copy.selector.isEmpty()) {
                    continue;
                }
                copy.scaleX = sanitizeScaleAxis(row.scaleX);
                copy.scaleY = sanitizeScaleAxis(row.scaleY);
                copy.scaleZ = sanitizeScaleAxis(row.scaleZ);
                copy.rotX = sanitizeAngle(row.rotX);
                copy.rotY = sanitizeAngle(row.rotY);
                copy.rotZ = sanitizeAngle(row.rotZ);
                c.itemOverrides.add(copy);
            }
        }
        return c;
    }

    /**
     * Null, blank or any case of "none" all mean no bone and are stored as an empty string.
     */
    private static String sanitizeBoneSelection(String value) {
        if (value == null) {
            return "";
        }
        String trimmed = value.trim();
        if (trimmed.isEmpty() || "none".equalsIgnoreCase(trimmed)) {
            return "";
        }
        return trimmed;
    }

    /**
     * Non-finite or non-positive values become 1.
     */
    private static float sanitizePositive(float value) {
        return Float.isFinite(value) && value > 0f ? value : 1f;
    }

    /**
     * Clamps to [-1, 1], and non-finite values become 1. For example, 2.5 becomes 1 and -3 becomes
     * -1.
     */
    private static float sanitizeScaleAxis(float value) {
        if (!Float.isFinite(value)) {
            return 1f;
        }
        return Math.max(-1f, Math.min(1f, value));
    }

    /**
     * Clamps to [-180, 180] rather than wrapping, so 270 becomes 180. Non-finite values become 0.
     */
    private static float sanitizeAngle(float value) {
        if (!Float.isFinite(value)) {
            return 0f;
        }
        return Math.max(-180f, Math.min(180f, value));
    }

    /**
     * ID selectors are only lowercased. Other modes also replace spaces with underscores, so
     * "Diamond Sword" becomes "diamond_sword".
     */
    private static String sanitizeOverrideSelector(String value, ModelPresetConfig.ItemHandOverrideMode mode) {
        if (value == null) {
            return "";
        }
        String trimmed = value.trim();
        if (trimmed.isEmpty()) {
            return "";
        }
        if (mode == ModelPresetConfig.ItemHandOverrideMode.ID) {
            return trimmed.toLowerCase(Locale.ROOT);
        }
        return trimmed.toLowerCase(Locale.ROOT).replace(' ', '_');
    }

    /**
     * Checks the canonical form, so FALLING counts as editable whenever JUMPING is.
     */
    private boolean isEditableState(AnimationState state) {
        if (state == null) {
            return false;
        }
        AnimationState canonical = canonicalState(state);
        return editableStates.contains(canonical);
    }

    /**
     * Always canonicalizes first, so FALLING and JUMPING produce the same key. The key itself
     * comes from ItemAttachmentModeUtil and depends on the current config.
     */
    private String stateKey(AnimationState state) {
        return ItemAttachmentModeUtil.stateKeyForState(preset.config, canonicalState(state));
    }

    /**
     * Prefers the name cached by rebuildEditableStates and asks ItemAttachmentModeUtil only when
     * none is cached.
     */
    private String displayStateName(AnimationState state) {
        AnimationState canonical = canonicalState(state);
        String display = stateDisplayNames.get(canonical);
        if (display != null && !display.isBlank()) {
            return display;
        }
        return ItemAttachmentModeUtil.displayNameForState(preset.config, canonical);
    }

    /**
     * Key format for working directed transitions: the two state keys joined by "->".
     */
    private String directedKey(AnimationState from, AnimationState to) {
        return stateKey(from) + "->" + stateKey(to);
    }

    /**
     * Copies the existing map, removes every hand-state key, then adds the editor's values.
     * Existing {other, mainHand} merged with {mainHand'} gives {other, mainHand'}. A hand state
     * emptied in the editor disappears from the result.
     */
    private static <V> Map<String, V> mergeMainStateMap(Map<String, V> existing, Map<String, V> mainStateValues) {
        Map<String, V> out = new LinkedHashMap<>();
        if (existing != null) {
            out.putAll(existing);
        }
        removeMainUiStateKeys(out);
        if (mainStateValues != null) {
            out.putAll(mainStateValues);
        }
        return out;
    }

    /**
     * Walks every AnimationState and removes the key of each hand state. Non-hand keys are left
     * untouched.
     */
    private static void removeMainUiStateKeys(Map<String, ?> map) {
        if (map == null || map.isEmpty()) {
            return;
        }
        for (AnimationState state : AnimationState.values()) {
            if (isHandsMainUiState(state)) {
                map.remove(handsStateKey(state));
            }
        }
    }

    /**
     * A state counts as a hand state when its canonical name resolves to an ItemAnimationState.
     */
    private static boolean isHandsMainUiState(AnimationState state) {
        return handsItemState(state) != null;
    }

    /**
     * Case-insensitive enum lookup. Null, blank or unknown names return null instead of throwing.
     */
    private static AnimationState parseState(String raw) {
        if (raw == null || raw.isBlank()) return null;
        try {
            return AnimationState.valueOf(raw.toUpperCase(Locale.ROOT));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * FALLING is folded into JUMPING; every other state, and null, is returned unchanged.
     */
    private static AnimationState canonicalState(AnimationState state) {
        return state == AnimationState.FALLING ? AnimationState.JUMPING : state;
    }

    /**
     * Null, or any state whose canonical name ItemAnimationState.fromConfigKey rejects, gives
     * null.
     */
    private static ItemAnimationState handsItemState(AnimationState state) {
        if (state == null) return null;
        return ItemAnimationState.fromConfigKey(canonicalState(state).name());
    }

    /**
     * Uses the ItemAnimationState config key when there is one, otherwise the canonical enum name.
     */
    private static String handsStateKey(AnimationState state) {
        ItemAnimationState itemState = handsItemState(state);
        if (itemState != null) {
            return itemState.configKey();
        }
        return canonicalState(state).name();
    }

    /**
     * Null becomes an empty string, and the rest is trimmed and lowercased, so an empty result
     * means no template.
     */
    private static String sanitizeTemplateId(String value) {
        if (value == null) {
            return "";
        }
        return value.trim().toLowerCase(Locale.ROOT);
    }
}
