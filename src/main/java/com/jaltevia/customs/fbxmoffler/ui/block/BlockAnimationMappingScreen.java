/*
 * Edits which animation files each block animation state plays, in order, along with per-entry
 * import settings and a per-state transition blend for one block model preset. The constructor
 * copies the preset config into three working maps keyed by state key, and every edit changes only
 * those maps. save writes deep copies back into both the chain fields and the single-entry legacy
 * fields, then saves and reloads the preset. The import screen and the template picker are opened
 * with this screen as parent, and onAnimationImported merges an imported path and config back in.
 * The duration and exponent fields always belong to the selected state, so
 * storeTransitionFieldsForSelected runs before the selection changes or another screen opens.
 */
package com.jaltevia.customs.fbxmoffler.ui.block;

import com.jaltevia.customs.fbxmoffler.animation.AnimationBlendMode;
import com.jaltevia.customs.fbxmoffler.animation.AnimationTransitionProfile;
import com.jaltevia.customs.fbxmoffler.animation.StateAnimationEntry;
import com.jaltevia.customs.fbxmoffler.animation.block.BlockAnimationState;
import com.jaltevia.customs.fbxmoffler.preset.block.BlockModelPreset;
import com.jaltevia.customs.fbxmoffler.preset.block.BlockPresetConfig;
import com.jaltevia.customs.fbxmoffler.preset.block.GlobalBlockAnimPresetStore;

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

public class BlockAnimationMappingScreen extends Screen {

    private final Screen parent;
    private final BlockModelPreset preset;
    /**
     * Trimmed, lower-cased template id captured at construction; it is the value onClose writes
     * back.
     */
    private final String initialGlobalTemplateId;

    /**
     * State key to ordered relative animation paths. Loading skips empty chains and clearSelected
     * removes a key whose last entry is removed, so a present key normally holds at least one
     * path.
     */
    private final Map<String, List<String>> workingStateChains = new LinkedHashMap<>();
    /**
     * Per-state list parallel to the chain list, where index i holds the import settings for path
     * i. normalizeStateCfgSize restores equal lengths by padding with copies of the last config or
     * trimming the tail.
     */
    private final Map<String, List<BlockPresetConfig.AnimationImportConfig>> workingStateChainConfigs = new LinkedHashMap<>();
    /**
     * Transition settings per state key. getOrCreateTransition adds entries lazily, even for
     * states with no chain, and save persists every entry.
     */
    private final Map<String, BlockPresetConfig.TransitionConfig> workingTransitions = new LinkedHashMap<>();

    private BlockAnimationState selectedState = null;
    /**
     * -1 means the placeholder "(none)" row of a state without entries, or no entry selected.
     */
    private int selectedChainIndex = -1;
    /**
     * Mirrors the mode of the selected state's transition and is what modeBtn displays.
     */
    private AnimationBlendMode selectedMode = AnimationBlendMode.LINEAR;
    /**
     * Vertical scroll offset of the table body in pixels, clamped in mouseScrolled.
     */
    private int stateScroll = 0;

    private Button addBtn;
    private Button editBtn;
    private Button clearBtn;
    private Button templateBtn;
    private Button modeBtn;
    private Button saveBtn;
    private Button cancelBtn;

    private EditBox durationField;
    private EditBox exponentField;

    private static final int ROW_H = 20;
    private String statusMsg = "";
    private int statusColor = 0xFFFFFFFF;

    /**
     * One table row. A state with no entries gets a single row with chainIndex -1, an empty path
     * and a null config.
     */
    private record ChainRow(BlockAnimationState state, int chainIndex, String path, BlockPresetConfig.AnimationImportConfig cfg) {}

    /**
     * Chains are loaded before configs so that normalizeAllConfigs can size each config list
     * against its chain.
     */
    public BlockAnimationMappingScreen(Screen parent, BlockModelPreset preset) {
        super(Component.literal("Block Animation Preset - " + preset.config.name));
        this.parent = parent;
        this.preset = preset;
        // Writing the sanitized id back makes the stored value equal to what onClose restores.
        this.initialGlobalTemplateId = sanitizeTemplateId(this.preset.config.globalAnimTemplateId);
        this.preset.config.globalAnimTemplateId = initialGlobalTemplateId;
        loadChains();
        loadTransitions();
        loadConfigs();
        normalizeAllConfigs();
    }

    /**
     * Widgets are rebuilt whenever init runs, including when a child screen returns here, so the
     * fields start at defaults and are then refilled from the selected state.
     */
    @Override
    protected void init() {
        int cx = width / 2;

        templateBtn = Button.builder(Component.literal(templateButtonLabel()), b -> openGlobalTemplatePicker())
                .bounds(width - 182, 8, 168, 20)
                .build();
        addRenderableWidget(templateBtn);

        int transitionY = height - 56;
        modeBtn = Button.builder(Component.literal("Mode: LINEAR"), b -> cycleMode())
                .bounds(cx - 150, transitionY, 132, 20).build();
        addRenderableWidget(modeBtn);

        durationField = new EditBox(font, cx - 14, transitionY, 58, 20, Component.literal("Duration"));
        durationField.setMaxLength(8);
        // These defaults equal the fallbacks used by storeTransitionFieldsForSelected when parsing
        // fails.
        durationField.setValue(String.format(Locale.ROOT, "%.2f", 0.15F));
        addRenderableWidget(durationField);

        exponentField = new EditBox(font, cx + 50, transitionY, 58, 20, Component.literal("Exponent"));
        exponentField.setMaxLength(8);
        exponentField.setValue(String.format(Locale.ROOT, "%.2f", 2.0F));
        addRenderableWidget(exponentField);

        int y = height - 28;
        addBtn = Button.builder(Component.literal("Add"), b -> importSelectedState())
                .bounds(cx - 150, y, 48, 20).build();
        editBtn = Button.builder(Component.literal("Edit"), b -> editSelectedEntry())
                .bounds(cx - 98, y, 48, 20).build();
        clearBtn = Button.builder(Component.literal("Clear"), b -> clearSelected())
                .bounds(cx - 46, y, 48, 20).build();
        saveBtn = Button.builder(Component.literal("Save"), b -> save())
                .bounds(cx + 6, y, 48, 20).build();
        cancelBtn = Button.builder(Component.literal("Cancel"), b -> onClose())
                .bounds(cx + 58, y, 60, 20).build();

        addRenderableWidget(addBtn);
        addRenderableWidget(editBtn);
        addRenderableWidget(clearBtn);
        addRenderableWidget(saveBtn);
        addRenderableWidget(cancelBtn);
        // Does nothing without a selection, so the default values shown above stay in place.
        loadTransitionFieldsForSelected();
        updateButtonStates();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        ctx.centeredText(font, title, width / 2, 8, 0xFFFFFFFF);
        ctx.centeredText(font, "States: redstone_off / redstone_level_1 ... redstone_level_15", width / 2, 20, 0xFFAAAAAA);

        int left = 14;
        int right = width - 14;
        int top = 36;
        int bottom = height - 64;
        int arrowLeft = right - 22;
        int transitionX = right - 138;
        int settingsX = right - 248;
        int chainX = left + 116;

        ctx.fill(left, top, right, bottom, 0xAA111111);
        ctx.outline(left, top, right - left, bottom - top, 0xFF555555);
        ctx.text(font, "State", left + 6, top + 3, 0xFFCCCCCC);
        ctx.text(font, "Chain Item", chainX, top + 3, 0xFFCCCCCC);
        ctx.text(font, "Settings", settingsX, top + 3, 0xFFCCCCCC);
        ctx.text(font, "Transition", transitionX, top + 3, 0xFFCCCCCC);
        ctx.text(font, "Reorder", arrowLeft - 22, top + 3, 0xFFCCCCCC);

        List<ChainRow> rows = buildRows();
        ctx.enableScissor(left, top + 16, right, bottom);
        for (int i = 0; i < rows.size(); i++) {
            ChainRow row = rows.get(i);
            // For example, the fourth row (i = 3) with a scroll of 20 is drawn at 36 + 16 + 60 -
            // 20 = 92. Rows fully outside the body are skipped, and the scissor clips rows that
            // are partly visible.
            int y = top + 16 + i * ROW_H - stateScroll;
            if (y + ROW_H < top + 16 || y > bottom) continue;
            boolean hovered = mouseX >= left && mouseX < right && mouseY >= y && mouseY < y + ROW_H;
            boolean selected = row.state == selectedState && row.chainIndex == selectedChainIndex;
            int bg = selected ? 0xFF005599 : (hovered ? 0xFF333333 : 0);
            if (bg != 0) ctx.fill(left, y, right, y + ROW_H, bg);

            // The chain position is shown 1-based, so index 0 reads "1. path".
            String chainText = row.chainIndex < 0 ? "(none)" : (row.chainIndex + 1 + ". " + row.path);
            chainText = trim(chainText, settingsX - chainX - 8);
            String settings = trim(summarizeCfg(row.cfg), 100);
            String transition = trim(summarizeTransition(workingTransitions.get(row.state.key())), 110);

            ctx.text(font, row.state.key(), left + 6, y + 5, 0xFFFFFFFF);
            ctx.text(font, chainText, chainX, y + 5, row.chainIndex < 0 ? 0xFF888888 : 0xFF55FF55);
            ctx.text(font, settings, settingsX, y + 5, 0xFFAAAAAA);
            ctx.text(font, transition, transitionX, y + 5, 0xFFAAAAAA);
            if (row.chainIndex >= 0) {
                ctx.text(font, "^", arrowLeft + 6, y + 2, 0xFFFFFFFF);
                ctx.text(font, "v", arrowLeft + 6, y + 11, 0xFFFFFFFF);
            }
        }
        ctx.disableScissor();

        ctx.text(font, "No fallback: empty state means no animation.", left, height - 78, 0xFFAAAAAA);
        ctx.text(font, "Duration (s)", width / 2 - 12, height - 67, 0xFFAAAAAA);
        ctx.text(font, "Exponent", width / 2 + 52, height - 67, 0xFFAAAAAA);
        if (!statusMsg.isEmpty()) ctx.centeredText(font, statusMsg, width / 2, height - 90, statusColor);
        // Widgets are drawn after the table. The lock overlay comes after them but only fills the
        // table rectangle, so the template, mode, field and bottom buttons outside it stay
        // visible.
        super.extractRenderState(ctx, mouseX, mouseY, delta);

        if (isGlobalTemplateLocked()) {
            ctx.fill(left, top, right, bottom, 0xB0101010);
            ctx.centeredText(font, "Global template active: local anim preset editing is disabled.", width / 2, top + 6, 0xFFE0E0E0);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mouseX = event.x();
        double mouseY = event.y();
        event.button();
        if (isGlobalTemplateLocked()) {
            return super.mouseClicked(event, doubleClick);
        }

        int left = 14;
        int right = width - 14;
        int top = 36;
        int bottom = height - 64;
        int arrowLeft = right - 22;

        if (mouseX >= left && mouseX < right && mouseY >= top + 16 && mouseY < bottom) {
            // The previous state's typed duration and exponent are saved before the selection
            // moves, since the fields are about to be refilled.
            storeTransitionFieldsForSelected();
            List<ChainRow> rows = buildRows();
            int idx = (int)((mouseY - top - 16 + stateScroll) / ROW_H);
            if (idx >= 0 && idx < rows.size()) {
                ChainRow row = rows.get(idx);
                int rowY = top + 16 + idx * ROW_H - stateScroll;
                boolean inArrow = mouseX >= arrowLeft && mouseX < right && row.chainIndex >= 0;
                selectedState = row.state;
                selectedChainIndex = row.chainIndex;
                // Selection and field reload happen before any reorder, so the arrow click acts on
                // the row that was just clicked.
                loadTransitionFieldsForSelected();

                // The upper half of the row (above rowY + 10) moves the entry up one place, and
                // the lower half moves it down.
                if (inArrow) reorderSelectedChain(mouseY < rowY + ROW_H / 2.0 ? -1 : 1);
                updateButtonStates();
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (isGlobalTemplateLocked()) {
            return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
        }
        // One wheel notch scrolls one row height. The offset never goes below 0 and is capped so
        // the last row stays in view.
        int maxScroll = Math.max(0, buildRows().size() * ROW_H - (height - 64 - 36 - 16));
        stateScroll = Math.max(0, Math.min(maxScroll, (int)(stateScroll - verticalAmount * ROW_H)));
        return true;
    }

    @Override
    public void onClose() {
        // Cancelling discards any template change; only saving keeps it.
        preset.config.globalAnimTemplateId = initialGlobalTemplateId;
        // The working maps are dropped with this screen, since only save copies them into the
        // preset.
        if (minecraft != null) minecraft.gui.setScreen(parent);
    }

    /**
     * Stores the current fields first so that typed values are kept, then advances to the next
     * enum constant, wrapping from the last back to the first. The mode is written into the
     * transition immediately.
     */
    private void cycleMode() {
        if (selectedState == null) {
            setStatus("Select a state first.", 0xFFFF5555);
            return;
        }
        storeTransitionFieldsForSelected();
        AnimationBlendMode[] modes = AnimationBlendMode.values();
        selectedMode = modes[(selectedMode.ordinal() + 1) % modes.length];
        BlockPresetConfig.TransitionConfig cfg = getOrCreateTransition(selectedState);
        cfg.mode = selectedMode.name();
        modeBtn.setMessage(Component.literal("Mode: " + selectedMode.name()));
        // modeBtn is inactive while locked, so only whether the mode uses an exponent decides
        // this.
        exponentField.active = selectedMode.usesExponent();
    }

    /**
     * Opens the import screen with index -1 and no path, so its result is appended. The seed is a
     * copy of the selected entry's config, or else the state's last config, so new entries start
     * from existing settings.
     */
    private void importSelectedState() {
        if (selectedState == null) {
            setStatus("Select a state first.", 0xFFFF5555);
            return;
        }
        storeTransitionFieldsForSelected();
        BlockPresetConfig.AnimationImportConfig seed = resolveSelectedOrLastConfig(selectedState);
        if (minecraft != null) minecraft.gui.setScreen(new BlockAnimationImportScreen(this, preset, selectedState, -1, null, seed));
    }

    /**
     * Passes the existing path and a copy of its config with the same index, so the result
     * replaces that entry in place.
     */
    private void editSelectedEntry() {
        if (selectedState == null || selectedChainIndex < 0) {
            setStatus("Select a chain entry first.", 0xFFFF5555);
            return;
        }
        List<String> chain = workingStateChains.get(selectedState.key());
        if (chain == null || selectedChainIndex >= chain.size()) {
            setStatus("Invalid chain selection.", 0xFFFF5555);
            return;
        }
        storeTransitionFieldsForSelected();
        String existingPath = chain.get(selectedChainIndex);
        BlockPresetConfig.AnimationImportConfig cfg = resolveConfigAt(selectedState, selectedChainIndex);
        if (minecraft != null) {
            minecraft.gui.setScreen(new BlockAnimationImportScreen(this, preset, selectedState, selectedChainIndex, existingPath, cfg));
        }
    }

    /**
     * Merges one import result. An index inside the chain replaces that entry, while -1 or any
     * out-of-range index appends. Configs are copied so that later changes to the passed object do
     * not reach the working list.
     */
    public void onAnimationImported(BlockAnimationState state, int chainIndex, String relPath, BlockPresetConfig.AnimationImportConfig config) {
        String key = state.key();
        List<String> chain = workingStateChains.computeIfAbsent(key, k -> new ArrayList<>());
        List<BlockPresetConfig.AnimationImportConfig> cfgs = workingStateChainConfigs.computeIfAbsent(key, k -> new ArrayList<>());

        if (chainIndex >= 0 && chainIndex < chain.size()) {
            chain.set(chainIndex, relPath);
            // Pads a shorter config list before the set, so that the index is valid.
            ensureCfgSize(cfgs, chain.size());
            cfgs.set(chainIndex, copyCfg(config));
            selectedChainIndex = chainIndex;
            setStatus("Updated chain entry.", 0xFF55FF55);
        } else {
            chain.add(relPath);
            // Pads to one fewer than the chain so that the added config lands at the new path's
            // index. For example, with 3 paths after the add and 1 config, config 0 is copied once
            // and the new config becomes index 2.
            ensureCfgSize(cfgs, chain.size() - 1);
            cfgs.add(copyCfg(config));
            selectedChainIndex = chain.size() - 1;
            setStatus("Imported " + relPath, 0xFF55FF55);
        }

        // Selection follows the imported state even when it differs from the previously selected
        // one.
        selectedState = state;
        normalizeStateCfgSize(key);
        updateButtonStates();
    }

    /**
     * Removes the selected path and its parallel config. When the chain becomes empty, both keys
     * are dropped so that the state shows "(none)" and is left out on save. Otherwise, selection
     * stays on the same index or moves to the new last entry; for example, removing index 2 from 3
     * entries selects min(2, 1) = 1. The state's transition is kept.
     */
    private void clearSelected() {
        if (selectedState == null || selectedChainIndex < 0) {
            setStatus("Select a chain entry first.", 0xFFFF5555);
            return;
        }
        String key = selectedState.key();
        List<String> chain = workingStateChains.get(key);
        if (chain == null || chain.isEmpty() || selectedChainIndex >= chain.size()) {
            setStatus("No entry to clear.", 0xFFFF5555);
            return;
        }
        chain.remove(selectedChainIndex);
        List<BlockPresetConfig.AnimationImportConfig> cfgs = workingStateChainConfigs.get(key);
        if (cfgs != null && selectedChainIndex < cfgs.size()) cfgs.remove(selectedChainIndex);
        if (chain.isEmpty()) {
            workingStateChains.remove(key);
            workingStateChainConfigs.remove(key);
            selectedChainIndex = -1;
        } else {
            selectedChainIndex = Math.min(selectedChainIndex, chain.size() - 1);
            normalizeStateCfgSize(key);
        }
        setStatus("Removed chain entry.", 0xFFAAAAAA);
        updateButtonStates();
    }

    /**
     * Swaps the selected entry with its neighbour. Moving the first entry up or the last entry
     * down is ignored. Configs swap only when the two lists have equal length, keeping settings
     * attached to their paths.
     */
    private void reorderSelectedChain(int delta) {
        if (selectedState == null || selectedChainIndex < 0) return;
        String key = selectedState.key();
        List<String> chain = workingStateChains.get(key);
        if (chain == null || chain.isEmpty()) return;
        int target = selectedChainIndex + delta;
        if (target < 0 || target >= chain.size()) return;
        Collections.swap(chain, selectedChainIndex, target);
        List<BlockPresetConfig.AnimationImportConfig> cfgs = workingStateChainConfigs.get(key);
        if (cfgs != null && cfgs.size() == chain.size()) Collections.swap(cfgs, selectedChainIndex, target);
        selectedChainIndex = target;
        setStatus("Reordered " + selectedState.key(), 0xFFAAAAAA);
    }

    /**
     * Normalizes first so that every config list matches its chain length. The chain maps are
     * written, followed by legacy maps holding each chain's first path and first config. If saving
     * throws, the message is shown and the screen stays open, but preset.config already holds the
     * new values. On success, setScreen is called directly instead of onClose, so a template id
     * chosen in the picker is kept.
     */
    private void save() {
        storeTransitionFieldsForSelected();
        normalizeAllConfigs();
        preset.config.stateAnimationChains = deepCopyChains(workingStateChains);
        preset.config.stateAnimationChainConfigs = deepCopyCfgChains(workingStateChainConfigs, workingStateChains);
        preset.config.stateAnimationFiles = legacySingleMap(workingStateChains);
        preset.config.stateAnimationConfigs = legacyCfgMap(workingStateChainConfigs, workingStateChains);
        preset.config.stateTransitions = deepCopyTransitions(workingTransitions);
        try {
            preset.save();
            preset.reloadStateAnimationsAsync();
            setStatus("Animation preset saved.", 0xFF55FF55);
            if (minecraft != null) minecraft.gui.setScreen(parent);
        } catch (Exception e) {
            setStatus("Save failed: " + e.getMessage(), 0xFFFF5555);
        }
    }

    /**
     * Unparseable text falls back to 0.15 s or 2.0. Values pass through
     * AnimationTransitionProfile's sanitizers, then the fields are rewritten with two decimals so
     * that the display matches what is stored. For example, "abc" for duration stores and shows
     * "0.15".
     */
    private void storeTransitionFieldsForSelected() {
        if (selectedState == null) return;
        float duration = parseFloat(durationField.getValue(), 0.15F);
        float exponent = parseFloat(exponentField.getValue(), 2.0F);
        duration = AnimationTransitionProfile.sanitizeDuration(duration);
        exponent = AnimationTransitionProfile.sanitizeExponent(exponent);
        BlockPresetConfig.TransitionConfig cfg = getOrCreateTransition(selectedState);
        cfg.mode = selectedMode.name();
        cfg.durationSeconds = duration;
        cfg.blendExponent = exponent;
        durationField.setValue(String.format(Locale.ROOT, "%.2f", duration));
        exponentField.setValue(String.format(Locale.ROOT, "%.2f", exponent));
    }

    /**
     * Merely selecting a state creates its transition entry and writes normalized mode, duration
     * and exponent back into it, which save then persists.
     */
    private void loadTransitionFieldsForSelected() {
        if (selectedState == null) return;
        BlockPresetConfig.TransitionConfig cfg = getOrCreateTransition(selectedState);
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
     * New entries take TransitionConfig's own defaults.
     */
    private BlockPresetConfig.TransitionConfig getOrCreateTransition(BlockAnimationState state) {
        return workingTransitions.computeIfAbsent(state.key(), k -> new BlockPresetConfig.TransitionConfig());
    }

    /**
     * Rows follow the order of BlockAnimationState.values(). An empty state yields one placeholder
     * row, and a state with entries yields one row per entry. An entry with no config at its index
     * gets a null config, shown as "-".
     */
    private List<ChainRow> buildRows() {
        List<ChainRow> rows = new ArrayList<>();
        for (BlockAnimationState state : BlockAnimationState.values()) {
            String key = state.key();
            List<String> chain = workingStateChains.get(key);
            List<BlockPresetConfig.AnimationImportConfig> cfgs = workingStateChainConfigs.get(key);
            if (chain == null || chain.isEmpty()) {
                rows.add(new ChainRow(state, -1, "", null));
            } else {
                for (int i = 0; i < chain.size(); i++) {
                    BlockPresetConfig.AnimationImportConfig cfg = cfgs != null && i < cfgs.size() ? cfgs.get(i) : null;
                    rows.add(new ChainRow(state, i, chain.get(i), cfg));
                }
            }
        }
        return rows;
    }

    /**
     * hasEntry also checks that the index lies inside the current chain. Save and the template
     * button stay active while locked, so a template can still be chosen, cleared and saved.
     */
    private void updateButtonStates() {
        boolean locked = isGlobalTemplateLocked();
        boolean hasState = selectedState != null;
        boolean hasEntry = hasState && selectedChainIndex >= 0
                && workingStateChains.containsKey(selectedState.key())
                && selectedChainIndex < workingStateChains.get(selectedState.key()).size();
        if (addBtn != null) addBtn.active = !locked && hasState;
        if (editBtn != null) editBtn.active = !locked && hasEntry;
        if (clearBtn != null) clearBtn.active = !locked && hasEntry;
        if (saveBtn != null) saveBtn.active = true;
        if (templateBtn != null) {
            templateBtn.setMessage(Component.literal(templateButtonLabel()));
            templateBtn.active = true;
        }
        if (modeBtn != null) modeBtn.active = !locked && hasState;
        if (durationField != null) durationField.active = !locked && hasState;
        if (exponentField != null) exponentField.active = !locked && hasState && selectedMode.usesExponent();
    }

    private void openGlobalTemplatePicker() {
        if (minecraft == null) return;
        storeTransitionFieldsForSelected();
        minecraft.gui.setScreen(new BlockGlobalAnimPresetsScreen(this, preset));
    }

    /**
     * An empty id reads "custom". A non-empty id whose display name from
     * GlobalBlockAnimPresetStore is blank reads "missing". Otherwise the name is cut to 92 px.
     */
    private String templateButtonLabel() {
        String templateId = sanitizeTemplateId(preset.config.globalAnimTemplateId);
        if (templateId.isEmpty()) return "Template: custom";
        String name = GlobalBlockAnimPresetStore.getTemplateDisplayName(templateId);
        if (name.isBlank()) return "Template: missing";
        return "Template: " + trim(name, 92);
    }

    /**
     * Any non-blank id locks editing, including one whose template is missing.
     */
    private boolean isGlobalTemplateLocked() {
        return !sanitizeTemplateId(preset.config.globalAnimTemplateId).isEmpty();
    }

    private void setStatus(String msg, int color) {
        statusMsg = msg;
        statusColor = color;
    }

    /**
     * Reserves the width of "..." inside the limit before cutting. A limit of 0 or less returns
     * the text unchanged, and null returns "".
     */
    private String trim(String s, int widthPx) {
        if (s == null) return "";
        if (widthPx > 0 && font.width(s) > widthPx) {
            int max = Math.max(0, widthPx - font.width("..."));
            return font.plainSubstrByWidth(s, max) + "...";
        }
        return s;
    }

    /**
     * A null config is summarized with TransitionConfig defaults. For example, a mode that uses an
     * exponent, with a duration of 0.25 and an exponent of 2, reads "<MODE> 0.25s e2.00". A mode
     * without an exponent omits the "e" part.
     */
    private String summarizeTransition(BlockPresetConfig.TransitionConfig cfg) {
        if (cfg == null) cfg = new BlockPresetConfig.TransitionConfig();
        AnimationBlendMode mode = AnimationBlendMode.fromString(cfg.mode);
        float duration = AnimationTransitionProfile.sanitizeDuration(cfg.durationSeconds);
        float exponent = AnimationTransitionProfile.sanitizeExponent(cfg.blendExponent);
        return mode.usesExponent()
                ? mode.name() + " " + String.format(Locale.ROOT, "%.2fs e%.2f", duration, exponent)
                : mode.name() + " " + String.format(Locale.ROOT, "%.2fs", duration);
    }

    /**
     * A config whose rate sanitizes to 1.5, reversed, not locked, and with loopOnEnd false reads
     * "x1.50 REV FREE LOOP". Setting loopOnEnd to true shows END instead of LOOP.
     */
    private String summarizeCfg(BlockPresetConfig.AnimationImportConfig cfg) {
        if (cfg == null) return "-";
        float rate = StateAnimationEntry.sanitizePlayRate(cfg.playRate);
        return String.format(Locale.ROOT, "x%.2f %s %s %s",
                rate,
                cfg.reversed ? "REV" : "FWD",
                cfg.lockInPlace ? "LOCK" : "FREE",
                cfg.loopOnEnd ? "END" : "LOOP"
        );
    }

    /**
     * Any exception, including the one from a null input's trim, returns the fallback.
     */
    private static float parseFloat(String raw, float fallback) {
        try {
            return Float.parseFloat(raw.trim());
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Prefers the chain map when it is non-empty and otherwise converts each legacy single-file
     * entry into a one-entry chain. Unknown state keys, null lists and blank paths are dropped.
     * Keys are rewritten through state.key(), so if two source keys resolve to the same state, the
     * later one wins.
     */
    private void loadChains() {
        if (preset.config.stateAnimationChains != null && !preset.config.stateAnimationChains.isEmpty()) {
            for (var e : preset.config.stateAnimationChains.entrySet()) {
                BlockAnimationState state = BlockAnimationState.fromKey(e.getKey());
                List<String> src = e.getValue();
                if (state == null || src == null || src.isEmpty()) continue;
                List<String> out = new ArrayList<>();
                for (String p : src) {
                    if (p != null && !p.isBlank()) out.add(p);
                }
                if (!out.isEmpty()) workingStateChains.put(state.key(), out);
            }
            return;
        }
        if (preset.config.stateAnimationFiles == null) return;
        for (var e : preset.config.stateAnimationFiles.entrySet()) {
            BlockAnimationState state = BlockAnimationState.fromKey(e.getKey());
            if (state != null && e.getValue() != null && !e.getValue().isBlank())
                workingStateChains.put(state.key(), new ArrayList<>(List.of(e.getValue())));
        }
    }

    private void loadTransitions() {
        if (preset.config.stateTransitions == null) return;
        for (var e : preset.config.stateTransitions.entrySet()) {
            BlockAnimationState state = BlockAnimationState.fromKey(e.getKey());
            if (state != null && e.getValue() != null)
                workingTransitions.put(state.key(), copyTransition(e.getValue()));
        }
    }

    /**
     * Uses the same preference as loadChains. Paths are not filtered here, so lengths can differ
     * from the chains until normalizeAllConfigs reconciles them. A null legacy config becomes a
     * default via copyCfg.
     */
    private void loadConfigs() {
        if (preset.config.stateAnimationChainConfigs != null && !preset.config.stateAnimationChainConfigs.isEmpty()) {
            for (var e : preset.config.stateAnimationChainConfigs.entrySet()) {
                BlockAnimationState state = BlockAnimationState.fromKey(e.getKey());
                List<BlockPresetConfig.AnimationImportConfig> src = e.getValue();
                if (state == null || src == null || src.isEmpty()) continue;
                List<BlockPresetConfig.AnimationImportConfig> out = new ArrayList<>();
                for (BlockPresetConfig.AnimationImportConfig c : src) out.add(copyCfg(c));
                workingStateChainConfigs.put(state.key(), out);
            }
            return;
        }
        if (preset.config.stateAnimationConfigs == null) return;
        for (var e : preset.config.stateAnimationConfigs.entrySet()) {
            BlockAnimationState state = BlockAnimationState.fromKey(e.getKey());
            if (state == null) continue;
            workingStateChainConfigs.put(state.key(), new ArrayList<>(List.of(copyCfg(e.getValue()))));
        }
    }

    private void normalizeAllConfigs() {
        // Only chain keys are visited, so configs for states without a chain remain in the working
        // map. deepCopyCfgChains leaves those configs out on save.
        for (String key : workingStateChains.keySet()) normalizeStateCfgSize(key);
    }

    /**
     * For example, with 3 paths and 1 config, config 0 is copied twice. With 2 paths and 4
     * configs, the last two configs are removed.
     */
    private void normalizeStateCfgSize(String key) {
        List<String> chain = workingStateChains.get(key);
        if (chain == null || chain.isEmpty()) {
            workingStateChainConfigs.remove(key);
            return;
        }
        List<BlockPresetConfig.AnimationImportConfig> cfgs = workingStateChainConfigs.computeIfAbsent(key, k -> new ArrayList<>());
        ensureCfgSize(cfgs, chain.size());
        while (cfgs.size() > chain.size()) cfgs.remove(cfgs.size() - 1);
    }

    /**
     * Each padding entry is a fresh copy of the current last config, or a default when the list is
     * empty, so entries never share an object. A target of 0 or less adds nothing.
     */
    private static void ensureCfgSize(List<BlockPresetConfig.AnimationImportConfig> cfgs, int targetSize) {
        if (cfgs == null || targetSize <= 0) return;
        while (cfgs.size() < targetSize) {
            BlockPresetConfig.AnimationImportConfig seed = cfgs.isEmpty() ? new BlockPresetConfig.AnimationImportConfig() : cfgs.get(cfgs.size() - 1);
            cfgs.add(copyCfg(seed));
        }
    }

    /**
     * The index is clamped to the config list; for example, index 5 with 2 configs returns config
     * 1. A copy is returned so that edits in the import screen do not touch the working list.
     */
    private BlockPresetConfig.AnimationImportConfig resolveConfigAt(BlockAnimationState state, int index) {
        List<BlockPresetConfig.AnimationImportConfig> cfgs = workingStateChainConfigs.get(state.key());
        if (cfgs == null || cfgs.isEmpty()) return new BlockPresetConfig.AnimationImportConfig();
        int safe = Math.max(0, Math.min(index, cfgs.size() - 1));
        return copyCfg(cfgs.get(safe));
    }

    /**
     * Relies on selectedChainIndex belonging to the same state, which holds because selection sets
     * the state and the index together.
     */
    private BlockPresetConfig.AnimationImportConfig resolveSelectedOrLastConfig(BlockAnimationState state) {
        List<BlockPresetConfig.AnimationImportConfig> cfgs = workingStateChainConfigs.get(state.key());
        if (cfgs == null || cfgs.isEmpty()) return new BlockPresetConfig.AnimationImportConfig();
        if (selectedChainIndex >= 0 && selectedChainIndex < cfgs.size()) return copyCfg(cfgs.get(selectedChainIndex));
        return copyCfg(cfgs.get(cfgs.size() - 1));
    }

    /**
     * Fresh lists keep later edits to the working maps from changing the saved config. Empty
     * chains are omitted.
     */
    private static Map<String, List<String>> deepCopyChains(Map<String, List<String>> src) {
        Map<String, List<String>> out = new LinkedHashMap<>();
        for (var e : src.entrySet())
            if (e.getValue() != null && !e.getValue().isEmpty()) out.put(e.getKey(), new ArrayList<>(e.getValue()));
        return out;
    }

    /**
     * Iterates the chains rather than the configs, so configs for states without a chain are
     * dropped, and each output list is padded or trimmed to its chain's length.
     */
    private static Map<String, List<BlockPresetConfig.AnimationImportConfig>> deepCopyCfgChains(
            Map<String, List<BlockPresetConfig.AnimationImportConfig>> src,
            Map<String, List<String>> chains
    ) {
        Map<String, List<BlockPresetConfig.AnimationImportConfig>> out = new LinkedHashMap<>();
        for (var e : chains.entrySet()) {
            List<String> chain = e.getValue();
            if (chain == null || chain.isEmpty()) continue;
            List<BlockPresetConfig.AnimationImportConfig> copy = new ArrayList<>();
            List<BlockPresetConfig.AnimationImportConfig> srcCfg = src.get(e.getKey());
            if (srcCfg != null) for (BlockPresetConfig.AnimationImportConfig c : srcCfg) copy.add(copyCfg(c));
            ensureCfgSize(copy, chain.size());
            while (copy.size() > chain.size()) copy.remove(copy.size() - 1);
            out.put(e.getKey(), copy);
        }
        return out;
    }

    /**
     * Keeps only the first path of each chain for the single-file field.
     */
    private static Map<String, String> legacySingleMap(Map<String, List<String>> chains) {
        Map<String, String> out = new LinkedHashMap<>();
        for (var e : chains.entrySet())
            if (e.getValue() != null && !e.getValue().isEmpty()) out.put(e.getKey(), e.getValue().get(0));
        return out;
    }

    /**
     * Pairs each non-empty chain with its first config, or a default when none exist.
     */
    private static Map<String, BlockPresetConfig.AnimationImportConfig> legacyCfgMap(
            Map<String, List<BlockPresetConfig.AnimationImportConfig>> cfgChains,
            Map<String, List<String>> chains
    ) {
        Map<String, BlockPresetConfig.AnimationImportConfig> out = new LinkedHashMap<>();
        for (var e : chains.entrySet()) {
            List<String> chain = e.getValue();
            if (chain == null || chain.isEmpty()) continue;
            List<BlockPresetConfig.AnimationImportConfig> cfgs = cfgChains.get(e.getKey());
            BlockPresetConfig.AnimationImportConfig cfg = (cfgs == null || cfgs.isEmpty())
                    ? new BlockPresetConfig.AnimationImportConfig()
                    : cfgs.get(0);
            out.put(e.getKey(), copyCfg(cfg));
        }
        return out;
    }

    private static Map<String, BlockPresetConfig.TransitionConfig> deepCopyTransitions(Map<String, BlockPresetConfig.TransitionConfig> src) {
        Map<String, BlockPresetConfig.TransitionConfig> out = new LinkedHashMap<>();
        for (var e : src.entrySet()) if (e.getValue() != null) out.put(e.getKey(), copyTransition(e.getValue()));
        return out;
    }

    private static BlockPresetConfig.TransitionConfig copyTransition(BlockPresetConfig.TransitionConfig src) {
        BlockPresetConfig.TransitionConfig c = new BlockPresetConfig.TransitionConfig();
        c.mode = src.mode;
        c.durationSeconds = src.durationSeconds;
        c.blendExponent = src.blendExponent;
        return c;
    }

    /**
     * A null source yields a default config. The play rate is sanitized during the copy, so every
     * copied config holds a sanitized rate.
     */
    private static BlockPresetConfig.AnimationImportConfig copyCfg(BlockPresetConfig.AnimationImportConfig src) {
        BlockPresetConfig.AnimationImportConfig c = new BlockPresetConfig.AnimationImportConfig();
        if (src == null) return c;
        c.overrideEnabled = src.overrideEnabled;
        c.upAxis = src.upAxis;
        c.rotationX = src.rotationX;
        c.rotationY = src.rotationY;
        c.rotationZ = src.rotationZ;
        c.importPolicy = src.importPolicy;
        c.manualScaleMultiplier = src.manualScaleMultiplier;
        c.scale = src.scale;
        c.lockInPlace = src.lockInPlace;
        c.playRate = StateAnimationEntry.sanitizePlayRate(src.playRate);
        c.reversed = src.reversed;
        c.loopOnEnd = src.loopOnEnd;
        return c;
    }

    /**
     * Null becomes "", and other values are trimmed and lower-cased; for example, "  Door_Anim "
     * becomes "door_anim".
     */
    private static String sanitizeTemplateId(String value) {
        if (value == null) return "";
        return value.trim().toLowerCase(Locale.ROOT);
    }
}
