/*
 * Edits, on working copies, the animation setup of one model preset for each main state: an
 * ordered chain of clip paths, a parallel list of import settings, a blend transition, an optional
 * baked simulation file, plus directed transition clips and item holding data. The constructor
 * loads the preset's maps under canonical state names, folding FALLING into JUMPING. The list rows
 * are rebuilt from the working maps on every frame and click, and the screens opened from here
 * report back through onAnimationImported, onItemHandsUpdated and onAttachmentsUpdated. The
 * duration and exponent fields belong to the selected state, so storeTransitionFieldsForSelected
 * runs before the selection changes or another screen opens. Save merges the working maps into the
 * preset config and writes it; a non-empty global template id locks local editing.
 */
package com.jaltevia.customs.fbxmoffler.ui;

import com.jaltevia.customs.fbxmoffler.animation.AnimationBlendMode;
import com.jaltevia.customs.fbxmoffler.animation.AnimationState;
import com.jaltevia.customs.fbxmoffler.animation.AnimationTransitionProfile;
import com.jaltevia.customs.fbxmoffler.animation.StateAnimationEntry;
import com.jaltevia.customs.fbxmoffler.preset.GlobalModelAnimPresetStore;
import com.jaltevia.customs.fbxmoffler.preset.ModelPreset;
import com.jaltevia.customs.fbxmoffler.preset.ModelPresetConfig;
import com.quarerel.custom.lib.DollCandice;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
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

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

/**
 * Unified Animation Preset hub linked to a Model Editor preset.
 * Chain-driven playback + transitions + directed transition clips + additive anims + baked sim.
 */
public class AnimationMappingScreen extends Screen {
    /**
     * Screen to return to on cancel and after a successful save.
     */
    private final Screen parent;
    private final ModelPreset preset;
    /**
     * Scope used by the template picker and by the template name lookup; a null argument becomes
     * PLAYER in the constructor.
     */
    private final GlobalModelAnimPresetStore.Scope globalTemplateScope;
    /**
     * Template id as it was when the screen opened, trimmed and lower-cased; onClose writes it
     * back, so a template picked here is dropped unless Save runs.
     */
    private final String initialGlobalTemplateId;

    /**
     * Clip paths in play order, keyed by canonical state name. A key only exists with at least one
     * path, because clearSelected removes the key once its chain empties.
     */
    private final Map<String, List<String>> workingStateChains = new LinkedHashMap<>();
    /**
     * Index-aligned with workingStateChains: entry i holds the import settings for path i.
     * normalizeStateCfgSize pads or trims each list to its chain length, and save normalizes every
     * state before copying.
     */
    private final Map<String, List<ModelPresetConfig.AnimationImportConfig>> workingStateChainConfigs = new LinkedHashMap<>();
    /**
     * Blend settings per canonical state. Entries appear lazily through getOrCreateTransition, so
     * merely selecting a state creates one that is later saved.
     */
    private final Map<String, ModelPresetConfig.TransitionConfig> workingTransitions = new LinkedHashMap<>();
    /**
     * Baked simulation paths relative to the preset folder, written with forward slashes.
     */
    private final Map<String, String> workingStateBakedSims = new LinkedHashMap<>();
    /**
     * Keyed by directedKey, for example FALLING to JUMPING becomes "JUMPING->JUMPING". The same
     * map instance is handed to DirectedTransitionMappingScreen.
     */
    private final Map<String, ModelPresetConfig.DirectedTransitionAnimationConfig> workingDirectedTransitions = new LinkedHashMap<>();
    /**
     * Passed by reference to the item hands and attachments screens; their callbacks replace it or
     * its attachment list.
     */
    private ModelPresetConfig.ItemHoldingConfig workingItemHolding = new ModelPresetConfig.ItemHoldingConfig();

    /**
     * Selected row: a chain index of -1 means the placeholder row of a state that has no clips.
     */
    private AnimationState selectedState = null;
    private int selectedChainIndex = -1;
    /**
     * Mode shown on modeBtn for the selected state and written into its transition config by
     * cycleMode and storeTransitionFieldsForSelected.
     */
    private AnimationBlendMode selectedMode = AnimationBlendMode.LINEAR;
    /**
     * Pixel offset subtracted from every row's y. mouseScrolled keeps it between 0 and the
     * overflow of the rows past the visible list height.
     */
    private int stateScroll = 0;

    private Button addBtn, editBtn, clearBtn, transitionStatesBtn, additiveBtn, itemHandsBtn, attachmentsBtn, modeBtn, templateBtn, saveBtn, cancelBtn;
    private EditBox durationField, exponentField;

    /**
     * Shared by drawing, click hit testing and the scroll limit, so all three stay in step when it
     * changes.
     */
    private static final int ROW_H = 20;
    private String statusMsg = "";
    private int statusColor = 0xFFFFFFFF;

    public AnimationMappingScreen(Screen parent, ModelPreset preset) {
        // The scope is picked from the parent: ENTITY when opened from EntitySelectionScreen,
        // otherwise PLAYER.
        this(parent, preset, detectScope(parent));
    }

    public AnimationMappingScreen(Screen parent, ModelPreset preset, GlobalModelAnimPresetStore.Scope globalTemplateScope) {
        super(Component.literal("Animation Preset - " + preset.config.name));
        this.parent = parent;
        this.preset = preset;
        this.globalTemplateScope = globalTemplateScope == null ? GlobalModelAnimPresetStore.Scope.PLAYER : globalTemplateScope;
        // The sanitized id is written back into the config so that the lock check and onClose
        // compare the same trimmed, lower-case form.
        this.initialGlobalTemplateId = sanitizeTemplateId(this.preset.config.globalAnimTemplateId);
        this.preset.config.globalAnimTemplateId = initialGlobalTemplateId;
        // Chains load before configs so that normalizeAllConfigs, run last, can pad or trim each
        // config list to the length of its chain.
        loadChains();
        loadTransitions();
        loadBakedSims();
        loadConfigs();
        loadDirectedTransitions();
        loadItemHolding();
        normalizeAllConfigs();
    }

    @Override
    protected void init() {
        // Widgets are rebuilt each time init runs, including when this screen is shown again after
        // a sub-screen closes, so every field and button is created fresh here.
        int cx = width / 2;

        templateBtn = Button.builder(Component.literal(templateButtonLabel()), b -> openGlobalTemplatePicker())
                .bounds(width - 182, 8, 168, 20)
                .build();
        addRenderableWidget(templateBtn);

        int transitionY = height - 56;
        modeBtn = Button.builder(Component.literal("Mode: LINEAR"), b -> cycleMode())
                .bounds(cx - 150, transitionY, 132, 20)
                .build();
        addRenderableWidget(modeBtn);

        durationField = new EditBox(font, cx - 14, transitionY, 58, 20, Component.literal("Duration"));
        durationField.setMaxLength(8);
        // Placeholder defaults; loadTransitionFieldsForSelected below replaces them with the
        // stored values when a state is already selected.
        durationField.setValue(String.format(Locale.ROOT, "%.2f", 0.15f));
        addRenderableWidget(durationField);

        exponentField = new EditBox(font, cx + 50, transitionY, 58, 20, Component.literal("Exponent"));
        exponentField.setMaxLength(8);
        exponentField.setValue(String.format(Locale.ROOT, "%.2f", 2.0f));
        addRenderableWidget(exponentField);

        int y = height - 28;
        addBtn = Button.builder(Component.literal("Add"), b -> importSelectedState())
                .bounds(cx - 212, y, 44, 20)
                .build();

        editBtn = Button.builder(Component.literal("Edit"), b -> editSelectedEntry())
                .bounds(cx - 164, y, 44, 20)
                .build();

        clearBtn = Button.builder(Component.literal("Clear"), b -> clearSelected())
                .bounds(cx - 116, y, 44, 20)
                .build();

        transitionStatesBtn = Button.builder(Component.literal("Transitions"), b -> openDirectedTransitions())
                .bounds(cx - 68, y, 72, 20)
                .build();

        additiveBtn = Button.builder(Component.literal("Additive Anims"), b -> openAdditiveMappings())
                .bounds(cx + 8, y, 84, 20)
                .build();

        itemHandsBtn = Button.builder(Component.literal("Item Hands"), b -> openItemHands())
                .bounds(cx + 96, y, 72, 20)
                .build();

        attachmentsBtn = Button.builder(Component.literal("Attachments"), b -> openAttachments())
                .bounds(cx + 172, y, 84, 20)
                .build();

        saveBtn = Button.builder(Component.literal("Save"), b -> save())
                .bounds(cx + 260, y, 44, 20)
                .build();

        cancelBtn = Button.builder(Component.literal("Cancel"), b -> onClose())
                .bounds(cx + 308, y, 60, 20)
                .build();

        addRenderableWidget(addBtn);
        addRenderableWidget(editBtn);
        addRenderableWidget(clearBtn);
        addRenderableWidget(transitionStatesBtn);
        addRenderableWidget(additiveBtn);
        addRenderableWidget(itemHandsBtn);
        addRenderableWidget(attachmentsBtn);
        addRenderableWidget(saveBtn);
        addRenderableWidget(cancelBtn);
        // Reloading the selected state's transition into the new fields keeps a selection made
        // before a sub-screen opened.
        loadTransitionFieldsForSelected();
        updateButtonStates();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        ctx.centeredText(font, title, width / 2, 8, 0xFFFFFFFF);
        ctx.centeredText(font, "Linked model preset: " + preset.id, width / 2, 20, 0xFFAAAAAA);

        // Columns are laid out from the right edge. At width 640: right 626, baked button x 508,
        // reorder 482, transition 356, settings 244, chain 102.
        int left = 14;
        int right = width - 14;
        int top = 36;
        int bottom = height - 64;

        int baked_button_w = 112;
        int baked_button_x = right - baked_button_w - 6;
        int reorderLeft = baked_button_x - 26;
        int dirX = reorderLeft - 126;
        int transX = dirX - 112;
        int chainX = left + 88;

        ctx.fill(left, top, right, bottom, 0xAA111111);
        ctx.outline(left, top, right - left, bottom - top, 0xFF555555);

        ctx.text(font, "State", left + 6, top + 3, 0xFFCCCCCC);
        ctx.text(font, "Chain Item", chainX, top + 3, 0xFFCCCCCC);
        ctx.text(font, "Settings", transX, top + 3, 0xFFCCCCCC);
        ctx.text(font, "Transition", dirX, top + 3, 0xFFCCCCCC);
        ctx.text(font, "Reorder", reorderLeft - 22, top + 3, 0xFFCCCCCC);
        ctx.text(font, "Baked Sim", baked_button_x + 12, top + 3, 0xFFCCCCCC);

        // Rows are rebuilt every frame from the working maps, so edits show without any cache to
        // refresh.
        List<ChainRow> rows = buildRows();
        ctx.enableScissor(left, top + 16, right, bottom);
        for (int i = 0; i < rows.size(); i++) {
            ChainRow row = rows.get(i);
            // Rows fully above or below the list are skipped; rows that are partly visible are
            // clipped by the scissor set above.
            int y = top + 16 + i * ROW_H - stateScroll;
            if (y + ROW_H < top + 16 || y > bottom) continue;

            boolean hovered = mouseX >= left && mouseX < right && mouseY >= y && mouseY < y + ROW_H;
            // A row counts as selected only when both its state and its chain index match, so a
            // state's placeholder row (-1) and its clip rows are told apart.
            boolean selected = row.state == selectedState && row.chainIndex == selectedChainIndex;
            int bg = selected ? 0xFF005599 : (hovered ? 0xFF333333 : 0x00000000);
            if (bg != 0) ctx.fill(left, y, right, y + ROW_H, bg);

            // Chain entries are numbered from 1, for example index 0 with "idle.fbx" shows "1.
            // idle.fbx".
            String chainText = row.chainIndex < 0 ? "(none)" : ((row.chainIndex + 1) + ". " + row.path);
            chainText = trim(chainText, transX - chainX - 8);
            String cfg = trim(summarizeCfg(row.cfg), 100);
            // The transition column reads the map by the row's own state name, using the same key
            // the other lookups in this loop use.
            String transitionText = trim(summarizeTransition(workingTransitions.get(row.state.name())), 110);

            ctx.text(font, row.state.name(), left + 6, y + 5, 0xFFFFFFFF);
            ctx.text(font, chainText, chainX, y + 5, row.chainIndex < 0 ? 0xFF888888 : 0xFF55FF55);
            ctx.text(font, cfg, transX, y + 5, 0xFFAAAAAA);
            ctx.text(font, transitionText, dirX, y + 5, 0xFFAAAAAA);

            if (row.chainIndex >= 0) {
                ctx.text(font, "^", reorderLeft + 6, y + 2, 0xFFFFFFFF);
                ctx.text(font, "v", reorderLeft + 6, y + 11, 0xFFFFFFFF);
            }

            String bakedPath = workingStateBakedSims.get(row.state.name());
            // A blank stored path counts as no baked sim, and the button label gets no star.
            boolean hasBakedSim = bakedPath != null && !bakedPath.isBlank();
            boolean bakeHovered = mouseX >= baked_button_x && mouseX < baked_button_x + baked_button_w
                    && mouseY >= y + 2 && mouseY < y + ROW_H - 2;

            int bakeBg = hasBakedSim ? 0xFF2E4C2E : 0xFF303030;
            if (bakeHovered) {
                bakeBg = hasBakedSim ? 0xFF3D5F3D : 0xFF444444;
            }
            ctx.fill(baked_button_x, y + 2, baked_button_x + baked_button_w, y + ROW_H - 2, bakeBg);
            ctx.outline(baked_button_x, y + 2, baked_button_w, ROW_H - 4, 0xFF6A6A6A);

            String bakeLabel = hasBakedSim ? "Set Baked Sim*" : "Set Baked Sim";
            ctx.text(font, trim(bakeLabel, baked_button_w - 8), baked_button_x + 4, y + 5, 0xFFFFFFFF);
        }
        ctx.disableScissor();

        ctx.text(font, "Chain plays in order; only last entry loops.", left, height - 78, 0xFFAAAAAA);
        ctx.text(font, "Duration (s)", width / 2 - 12, height - 67, 0xFFAAAAAA);
        ctx.text(font, "Exponent", width / 2 + 52, height - 67, 0xFFAAAAAA);

        if (!statusMsg.isEmpty()) {
            ctx.centeredText(font, statusMsg, width / 2, height - 90, statusColor);
        }
        // Widgets draw after the list, and the lock overlay draws after the widgets so that it
        // covers the list area and its header text stays readable.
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
        // While a global template is active the list ignores clicks; only the widgets, through
        // super, react.
        if (isGlobalTemplateLocked()) {
            return super.mouseClicked(event, doubleClick);
        }
        int left = 14;
        int right = width - 14;
        int top = 36;
        int bottom = height - 64;

        int baked_button_w = 112;
        int baked_button_x = right - baked_button_w - 6;
        int reorderLeft = baked_button_x - 26;

        if (mouseX >= left && mouseX < right && mouseY >= top + 16 && mouseY < bottom) {
            // The current field values are saved into the old selection before the click changes
            // it; otherwise typed edits would be lost.
            storeTransitionFieldsForSelected();

            List<ChainRow> rows = buildRows();
            // Row index from the click: with mouseY 95 and scroll 20, (95 - 52 + 20) / 20 = 3, and
            // that row's top is 52 + 60 - 20 = 92.
            int idx = (int) ((mouseY - top - 16 + stateScroll) / ROW_H);
            if (idx >= 0 && idx < rows.size()) {
                ChainRow row = rows.get(idx);
                int rowY = top + 16 + idx * ROW_H - stateScroll;
                // The reorder zone runs from the arrows to the right edge and overlaps the bake
                // button, so the bake test comes first in the branch below.
                boolean inArrow = mouseX >= reorderLeft && mouseX < right && row.chainIndex >= 0;
                boolean inBakeButton = mouseX >= baked_button_x && mouseX < baked_button_x + baked_button_w
                        && mouseY >= rowY + 2 && mouseY < rowY + ROW_H - 2;

                selectedState = row.state;
                selectedChainIndex = row.chainIndex;
                loadTransitionFieldsForSelected();
                // The row is selected before acting, because setBakedSimulationForState and
                // reorderSelectedChain both work on the selection just made.
                if (inBakeButton) {
                    setBakedSimulationForState(row.state);
                } else if (inArrow) {
                    // The upper half of the row moves the entry up. In the row at y 92, a click at
                    // y 98 is below 102, so the delta is -1.
                    reorderSelectedChain(mouseY < rowY + (ROW_H / 2.0) ? -1 : 1);
                }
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
        // Each scroll notch moves one row. Scrolling up (positive amount) lowers the offset, which
        // is clamped at zero and capped so the last row stays in view.
        int maxScroll = Math.max(0, buildRows().size() * ROW_H - (height - 64 - 36 - 16));
        // The visible list height is height minus 116. With height 300 and 12 rows, maxScroll is
        // 240 - 184 = 56, and one notch down (amount -1) from 40 gives 60, which clamps to 56.
        stateScroll = Math.max(0, Math.min(maxScroll, (int) (stateScroll - verticalAmount * ROW_H)));
        return true;
    }

    @Override
    public void onClose() {
        // Restoring the template id undoes any template chosen in the picker during this visit;
        // the working maps are simply discarded.
        preset.config.globalAnimTemplateId = initialGlobalTemplateId;
        if (minecraft != null) minecraft.gui.setScreen(parent);
    }

    private void cycleMode() {
        if (selectedState == null) {
            setStatus("Select a state first.", 0xFFFF5555);
            return;
        }

        // Pending field text is stored first so that the duration and exponent survive the mode
        // change.
        storeTransitionFieldsForSelected();
        AnimationBlendMode[] values = AnimationBlendMode.values();
        // Advances through the enum in declaration order and wraps from the last constant back to
        // the first.
        selectedMode = values[(selectedMode.ordinal() + 1) % values.length];

        ModelPresetConfig.TransitionConfig cfg = getOrCreateTransition(selectedState);
        cfg.mode = selectedMode.name();

        modeBtn.setMessage(Component.literal("Mode: " + selectedMode.name()));
        // The exponent field is enabled only for modes whose usesExponent returns true.
        exponentField.active = selectedMode.usesExponent();
    }

    private void importSelectedState() {
        if (selectedState == null) {
            setStatus("Select a state first.", 0xFFFF5555);
            return;
        }

        storeTransitionFieldsForSelected();
        // The new clip starts with the settings of the selected entry, or of the chain's last
        // entry, or with defaults when the state has none.
        ModelPresetConfig.AnimationImportConfig seed = resolveSelectedOrLastConfig(selectedState);
        if (minecraft != null) {
            // Chain index -1 with a null path marks a new entry; onAnimationImported then appends
            // rather than replaces.
            minecraft.gui.setScreen(new AnimationImportScreen(this, preset, selectedState, -1, null, seed));
        }
    }

    private void editSelectedEntry() {
        if (selectedState == null || selectedChainIndex < 0) {
            setStatus("Select a chain entry first.", 0xFFFF5555);
            return;
        }

        List<String> chain = workingStateChains.get(selectedState.name());
        // Guards against a stale selection index that no longer fits the chain.
        if (chain == null || selectedChainIndex >= chain.size()) {
            setStatus("Invalid chain selection.", 0xFFFF5555);
            return;
        }

        storeTransitionFieldsForSelected();
        String existingPath = chain.get(selectedChainIndex);
        ModelPresetConfig.AnimationImportConfig cfg = resolveConfigAt(selectedState, selectedChainIndex);
        if (minecraft != null) {
            minecraft.gui.setScreen(new AnimationImportScreen(this, preset, selectedState, selectedChainIndex, existingPath, cfg));
        }
    }

    private void openDirectedTransitions() {
        if (minecraft != null) {
            storeTransitionFieldsForSelected();
            // The sub-screen receives the working map itself, so its edits land directly in what
            // save later copies.
            minecraft.gui.setScreen(new DirectedTransitionMappingScreen(this, preset, workingDirectedTransitions));
        }
    }

    private void openAdditiveMappings() {
        if (minecraft != null) {
            storeTransitionFieldsForSelected();
            minecraft.gui.setScreen(new AdditiveAnimationMappingScreen(this, preset));
        }
    }

    private void openItemHands() {
        if (minecraft != null) {
            storeTransitionFieldsForSelected();
            minecraft.gui.setScreen(new ItemHandsScreen(this, preset, workingItemHolding));
        }
    }

    private void openAttachments() {
        if (minecraft != null) {
            storeTransitionFieldsForSelected();
            minecraft.gui.setScreen(new ItemAttachmentsScreen(this, preset, workingItemHolding));
        }
    }

    /**
     * Opens a native .sim picker, copies the chosen file into the preset's baked_simulations
     * folder unless it is already the linked file, and records the relative path under the
     * canonical state.
     */
    private void setBakedSimulationForState(AnimationState state) {
        if (state == null) {
            setStatus("Select a state first.", 0xFFFF5555);
            return;
        }

        String selected;
        // The filter pattern is allocated on the LWJGL memory stack and must stay valid for the
        // whole dialog call, which is why the call sits inside the try block that frees it.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            PointerBuffer filterPatterns = stack.mallocPointer(1);
            filterPatterns.put(stack.UTF8("*.sim"));
            filterPatterns.flip();
            selected = TinyFileDialogs.tinyfd_openFileDialog(
                    "Select Baked Simulation (.sim)",
                    System.getProperty("user.home"),
                    filterPatterns,
                    "Baked Simulation",
                    false
            );
        }
        // A null or blank result means the dialog was cancelled, and nothing changes.
        if (selected == null || selected.isBlank()) return;

        Path source;
        try {
            // Normalizing to an absolute path lets it be compared with the resolved path of the
            // existing link below.
            source = Paths.get(selected).toAbsolutePath().normalize();
        } catch (Exception ignored) {
            setStatus("Invalid .sim path.", 0xFFFF5555);
            return;
        }

        if (!Files.isRegularFile(source)) {
            setStatus(".sim file not found.", 0xFFFF5555);
            return;
        }
        if (!source.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".sim")) {
            setStatus("Selected file must be a .sim.", 0xFFFF5555);
            return;
        }

        String key = canonicalState(state).name();
        try {
            String existingRel = workingStateBakedSims.get(key);
            Path existingAbs = existingRel == null || existingRel.isBlank()
                    ? null
                    : preset.folder.resolve(existingRel).toAbsolutePath().normalize();
            // Re-picking the file that is already linked skips the copy and only rewrites its
            // separators, so repeated picks do not create numbered duplicates.
            if (existingAbs != null && existingAbs.equals(source) && Files.exists(existingAbs)) {
                String relativePath = existingRel.replace('\\', '/');
                workingStateBakedSims.put(key, relativePath);
                setStatus("Baked sim linked for " + key + ".", 0xFF55FF55);
                return;
            }

            Path targetDir = preset.folder.resolve("baked_simulations");
            Files.createDirectories(targetDir);
            // The file name uses the state's own name, not the canonical key, for example
            // "falling_" plus the original name while the path is stored under JUMPING.
            String fileName = sanitizeFilename(state.name().toLowerCase(Locale.ROOT) + "_" + source.getFileName().toString());
            // uniquePath appends a number when the name is taken; Files.copy without options
            // throws if the target still exists, and the catch below reports that in the status
            // line.
            Path dest = uniquePath(targetDir.resolve(fileName));
            Files.copy(source, dest);
            // The copy goes to DollCandice.encryptFileIfPresetManaged before its relative path is
            // recorded.
            DollCandice.encryptFileIfPresetManaged(dest);

            // Relativized against the preset folder with forward slashes, matching how
            // loadBakedSims normalizes stored paths.
            String relativePath = preset.folder.relativize(dest).toString().replace('\\', '/');
            workingStateBakedSims.put(key, relativePath);
            setStatus("Baked sim linked for " + key + ".", 0xFF55FF55);
        } catch (Exception ex) {
            setStatus("Failed to set baked sim: " + ex.getMessage(), 0xFFFF5555);
        }
    }

    public void onItemHandsUpdated(ModelPresetConfig.ItemHoldingConfig config) {
        // Stores a sanitized copy, so later edits in the item hands screen do not reach this state
        // until it reports again.
        workingItemHolding = copyItemHolding(config);
        setStatus("Item hand mapping updated.", 0xFF55FF55);
    }

    void onAttachmentsUpdated(List<ModelPresetConfig.ItemAttachmentBindingConfig> attachments) {
        // The holding config may have been replaced by a callback; a missing one is recreated so
        // that the attachment list has an owner.
        if (workingItemHolding == null) {
            workingItemHolding = new ModelPresetConfig.ItemHoldingConfig();
        }
        workingItemHolding.attachments = copyAttachments(attachments);
        setStatus("Attachments updated: " + workingItemHolding.attachments.size() + " row(s).", 0xFF55FF55);
    }

    /**
     * Called by the import screen. An in-range index replaces that entry; any other index, -1 for
     * Add included, appends to the state's chain.
     */
    public void onAnimationImported(AnimationState state, int chainIndex, String relPath, ModelPresetConfig.AnimationImportConfig config) {
        String key = canonicalState(state).name();
        List<String> chain = workingStateChains.computeIfAbsent(key, k -> new ArrayList<>());
        List<ModelPresetConfig.AnimationImportConfig> cfgs = workingStateChainConfigs.computeIfAbsent(key, k -> new ArrayList<>());

        // Replacing index 1 of a 3-entry chain sets path and config at 1 and selects 1.
        if (chainIndex >= 0 && chainIndex < chain.size()) {
            chain.set(chainIndex, relPath);
            ensureCfgSize(cfgs, chain.size());
            cfgs.set(chainIndex, copyCfg(config));
            selectedChainIndex = chainIndex;
            setStatus("Updated chain entry.", 0xFF55FF55);
        } else {
            chain.add(relPath);
            // The configs are padded to one less than the new chain size first, so the added
            // config lands at the new path's index. A chain of 3 with 2 configs pads nothing and
            // the add makes 3 and 3.
            ensureCfgSize(cfgs, chain.size() - 1);
            cfgs.add(copyCfg(config));
            selectedChainIndex = chain.size() - 1;
            setStatus("Imported " + relPath, 0xFF55FF55);
        }
        // Selection follows the imported entry under its canonical state, so the list highlights
        // it.
        selectedState = canonicalState(state);
        normalizeStateCfgSize(key);
        updateButtonStates();
    }

    private void clearSelected() {
        if (selectedState == null || selectedChainIndex < 0) {
            setStatus("Select a chain entry first.", 0xFFFF5555);
            return;
        }
        String key = selectedState.name();
        List<String> chain = workingStateChains.get(key);
        if (chain == null || chain.isEmpty() || selectedChainIndex >= chain.size()) {
            setStatus("No entry to clear.", 0xFFFF5555);
            return;
        }

        chain.remove(selectedChainIndex);
        List<ModelPresetConfig.AnimationImportConfig> cfgs = workingStateChainConfigs.get(key);
        // The config is removed only when it exists at that index, which tolerates a config list
        // shorter than the chain.
        if (cfgs != null && selectedChainIndex < cfgs.size()) {
            cfgs.remove(selectedChainIndex);
        }
        // An emptied chain removes both map entries; the state's transition and baked sim stay.
        if (chain.isEmpty()) {
            workingStateChains.remove(key);
            workingStateChainConfigs.remove(key);
            selectedChainIndex = -1;
        } else {
            // Selection moves to the new last entry when the removed one was last: removing index
            // 2 of 3 leaves 2 entries and selects 1.
            selectedChainIndex = Math.min(selectedChainIndex, chain.size() - 1);
            normalizeStateCfgSize(key);
        }

        setStatus("Removed chain entry.", 0xFFAAAAAA);
        updateButtonStates();
    }

    private void reorderSelectedChain(int delta) {
        if (selectedState == null || selectedChainIndex < 0) {
            return;
        }
        String key = selectedState.name();
        List<String> chain = workingStateChains.get(key);
        if (chain == null || chain.isEmpty()) {
            return;
        }
        int target = selectedChainIndex + delta;
        // Moves past either end are ignored, so "^" on the first entry does nothing.
        if (target < 0 || target >= chain.size()) {
            return;
        }

        Collections.swap(chain, selectedChainIndex, target);
        List<ModelPresetConfig.AnimationImportConfig> cfgs = workingStateChainConfigs.get(key);
        // Configs are swapped only when their list matches the chain length, so the swap cannot go
        // out of range.
        if (cfgs != null && cfgs.size() == chain.size()) {
            Collections.swap(cfgs, selectedChainIndex, target);
        }

        selectedChainIndex = target;
        setStatus("Reordered " + selectedState.name(), 0xFFAAAAAA);
    }

    private void save() {
        // Field text and config alignment are settled before copying, so the saved lists match the
        // chain lengths.
        storeTransitionFieldsForSelected();
        normalizeAllConfigs();

        // Points the preset config at its own id as the linked model preset.
        preset.config.linkedModelPresetId = preset.id;

        Map<String, List<String>> mainChains = deepCopyChains(workingStateChains);
        Map<String, List<ModelPresetConfig.AnimationImportConfig>> mainCfgChains = deepCopyCfgChains(workingStateChainConfigs, workingStateChains);
        Map<String, String> mainSingles = legacySingleMap(workingStateChains);
        // Legacy config map: each state gets the config at index 0, which pairs with the first
        // path kept above.
        Map<String, ModelPresetConfig.AnimationImportConfig> mainLegacyCfg = legacyCfgMap(workingStateChainConfigs, workingStateChains);
        Map<String, ModelPresetConfig.TransitionConfig> mainTransitions = deepCopyTransitions(workingTransitions);
        Map<String, String> mainBakedSims = deepCopyBakedSims(workingStateBakedSims);

        // Each merge keeps existing keys for the additive states USING_ITEM and ATTACKING and
        // replaces the main-state keys with the working copies.
        preset.config.stateAnimationChains = mergeMainStateMap(preset.config.stateAnimationChains, mainChains);
        preset.config.stateAnimationChainConfigs = mergeMainStateMap(preset.config.stateAnimationChainConfigs, mainCfgChains);
        preset.config.stateAnimationFiles = mergeMainStateMap(preset.config.stateAnimationFiles, mainSingles);
        preset.config.stateAnimationConfigs = mergeMainStateMap(preset.config.stateAnimationConfigs, mainLegacyCfg);
        preset.config.stateTransitions = mergeMainStateMap(preset.config.stateTransitions, mainTransitions);
        preset.config.stateBakedSimulationFiles = mergeMainStateMap(preset.config.stateBakedSimulationFiles, mainBakedSims);
        // Directed transitions and item holding are replaced as a whole rather than merged.
        preset.config.directedTransitionAnimations = deepCopyDirectedTransitions(workingDirectedTransitions);
        preset.config.itemHolding = copyItemHolding(workingItemHolding);

        // preset.config is already updated before preset.save runs; on IOException the message
        // appears in the status line and the screen stays open.
        try {
            preset.save();
            preset.reloadStateAnimationsAsync();
            setStatus("Animation preset saved.", 0xFF55FF55);
            if (minecraft != null) minecraft.gui.setScreen(parent);
        } catch (IOException e) {
            setStatus("Save failed: " + e.getMessage(), 0xFFFF5555);
        }
    }

    /**
     * Writes the duration and exponent fields and the current mode into the selected state's
     * transition. Unparsable text falls back to 0.15 s and 2.0 before sanitizing, and the fields
     * are rewritten with two decimals, so "abc" shows as 0.15 afterwards.
     */
    private void storeTransitionFieldsForSelected() {
        if (selectedState == null) {
            return;
        }

        float duration = parseFloat(durationField.getValue(), 0.15f);
        float exponent = parseFloat(exponentField.getValue(), 2.0f);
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
     * The reverse of storeTransitionFieldsForSelected: it reads the selected state's transition,
     * sanitizes it in place, and pushes the values into the mode button and the fields.
     */
    private void loadTransitionFieldsForSelected() {
        if (selectedState == null) {
            return;
        }

        // Creates a default transition when the state has none, which is what adds an entry merely
        // by selecting a row.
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

    private ModelPresetConfig.TransitionConfig getOrCreateTransition(AnimationState state) {
        String key = canonicalState(state).name();
        return workingTransitions.computeIfAbsent(key, k -> new ModelPresetConfig.TransitionConfig());
    }

    /**
     * One placeholder row (index -1) for each main state without clips, otherwise one row per
     * chain entry, in enum declaration order. The configs are looked up by position and may be
     * null when the lists differ in length.
     */
    private List<ChainRow> buildRows() {
        List<ChainRow> rows = new ArrayList<>();
        for (AnimationState state : AnimationState.values()) {
            if (!isMainUiState(state)) {
                continue;
            }
            String key = state.name();
            List<String> chain = workingStateChains.get(key);
            List<ModelPresetConfig.AnimationImportConfig> cfgs = workingStateChainConfigs.get(key);
            if (chain == null || chain.isEmpty()) {
                rows.add(new ChainRow(state, -1, "", null));
                continue;
            }
            for (int i = 0; i < chain.size(); i++) {
                ModelPresetConfig.AnimationImportConfig cfg = cfgs == null || i >= cfgs.size() ? null : cfgs.get(i);
                rows.add(new ChainRow(state, i, chain.get(i), cfg));
            }
        }
        return rows;
    }

    private void updateButtonStates() {
        boolean locked = isGlobalTemplateLocked();
        boolean hasState = selectedState != null;
        // An entry counts only when the selection index still fits inside the state's current
        // chain.
        boolean hasEntry = hasState && selectedChainIndex >= 0
                && workingStateChains.containsKey(selectedState.name())
                && selectedChainIndex < workingStateChains.get(selectedState.name()).size();

        if (addBtn != null) addBtn.active = !locked && hasState;
        if (editBtn != null) editBtn.active = !locked && hasEntry;
        if (clearBtn != null) clearBtn.active = !locked && hasEntry;
        if (transitionStatesBtn != null) transitionStatesBtn.active = !locked;
        if (itemHandsBtn != null) itemHandsBtn.active = !locked;
        if (additiveBtn != null) additiveBtn.active = !locked;
        if (attachmentsBtn != null) attachmentsBtn.active = !locked;
        // Save and the template button stay enabled while locked, so a template link can still be
        // changed and saved.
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
        if (minecraft == null) {
            return;
        }
        // Field edits are stored first because the picker replaces this screen and init rebuilds
        // the fields on return.
        storeTransitionFieldsForSelected();
        minecraft.gui.setScreen(new ModelGlobalAnimPresetsScreen(this, globalTemplateScope, preset));
    }

    /**
     * "custom" when no template is linked, "missing" when the store gives a blank name for the id,
     * otherwise the name cut to 92 pixels.
     */
    private String templateButtonLabel() {
        String templateId = sanitizeTemplateId(preset.config.globalAnimTemplateId);
        if (templateId.isEmpty()) {
            return "Template: custom";
        }
        String name = GlobalModelAnimPresetStore.getTemplateDisplayName(globalTemplateScope, templateId);
        if (name.isBlank()) {
            return "Template: missing";
        }
        return "Template: " + trim(name, 92);
    }

    private boolean isGlobalTemplateLocked() {
        // Any non-blank template id locks editing; the lookup does not check whether the id
        // resolves to a template.
        return !sanitizeTemplateId(preset.config.globalAnimTemplateId).isEmpty();
    }

    private static GlobalModelAnimPresetStore.Scope detectScope(Screen parent) {
        if (parent instanceof EntitySelectionScreen) {
            return GlobalModelAnimPresetStore.Scope.ENTITY;
        }
        return GlobalModelAnimPresetStore.Scope.PLAYER;
    }

    private static String sanitizeTemplateId(String value) {
        if (value == null) {
            return "";
        }
        return value.trim().toLowerCase(Locale.ROOT);
    }

    private void setStatus(String msg, int color) {
        statusMsg = msg;
        statusColor = color;
    }

    /**
     * Shortens text to fit the pixel width with a trailing "...". A null string gives "", and a
     * width of zero or less returns the text unchanged.
     */
    private String trim(String s, int widthPx) {
        if (s == null) return "";
        if (widthPx <= 0) return s;
        if (font.width(s) <= widthPx) return s;
        int max = Math.max(0, widthPx - font.width("..."));
        return font.plainSubstrByWidth(s, max) + "...";
    }

    /**
     * Replaces path-unsafe and control characters and whitespace runs with "_", collapses repeated
     * underscores, and strips leading or trailing underscores and dots. "walking_My Clip.sim"
     * becomes "walking_My_Clip.sim"; an input left blank becomes "baked_sim".
     */
    private static String sanitizeFilename(CharSequence input) {
        String out = input == null ? "" : input.toString().trim();
        out = out.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
        out = out.replaceAll("\\s+", "_");
        out = out.replaceAll("_+", "_");
        out = out.replaceAll("^[_\\.]+|[_\\.]+$", "");
        if (out.isBlank()) {
            out = "baked_sim";
        }
        return out;
    }

    /**
     * If "walking_run.sim" exists it tries "walking_run_2.sim", "walking_run_3.sim" and so on. A
     * name without a dot, or with a dot only at the start, gets the number at the end. After 9,998
     * tries it returns the last candidate even if it exists.
     */
    private static Path uniquePath(Path desired) {
        if (desired == null) return Path.of("baked_sim.sim");
        Path dir = desired.getParent();
        if (dir == null) dir = Path.of(".");
        String name = desired.getFileName().toString();
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        Path candidate = dir.resolve(name);
        int i = 2;
        while (Files.exists(candidate) && i < 10_000) {
            candidate = dir.resolve(stem + "_" + i + ext);
            i++;
        }
        return candidate;
    }

    /**
     * A missing config is summarized as the defaults, for example "MODE 0.15s e2.00" when the mode
     * uses an exponent, else without the "e" part.
     */
    private String summarizeTransition(ModelPresetConfig.TransitionConfig cfg) {
        if (cfg == null) {
            cfg = new ModelPresetConfig.TransitionConfig();
        }
        AnimationBlendMode mode = AnimationBlendMode.fromString(cfg.mode);
        float duration = AnimationTransitionProfile.sanitizeDuration(cfg.durationSeconds);
        float exponent = AnimationTransitionProfile.sanitizeExponent(cfg.blendExponent);

        if (mode.usesExponent()) {
            return mode.name() + " " + String.format(Locale.ROOT, "%.2fs e%.2f", duration, exponent);
        }
        return mode.name() + " " + String.format(Locale.ROOT, "%.2fs", duration);
    }

    /**
     * Rate with two decimals, then direction, lock and end behavior; loopOnEnd true shows "END",
     * false shows "LOOP".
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
     * A null string makes trim throw, and the catch returns the fallback just as it does for
     * unparsable text.
     */
    private static float parseFloat(String raw, float fallback) {
        try {
            return Float.parseFloat(raw.trim());
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * stateAnimationChains, when non-empty, is the only source read; otherwise each single path in
     * stateAnimationFiles becomes a one-entry chain. Blank paths are dropped, and a chain left
     * empty is not added.
     */
    private void loadChains() {
        if (preset.config.stateAnimationChains != null && !preset.config.stateAnimationChains.isEmpty()) {
            for (Map.Entry<String, List<String>> e : preset.config.stateAnimationChains.entrySet()) {
                AnimationState state = parseState(e.getKey());
                List<String> src = e.getValue();
                if (state == null || src == null || src.isEmpty() || !isMainUiState(state)) continue;
                String key = canonicalState(state).name();
                // FALLING and JUMPING share the JUMPING key. A JUMPING entry always overwrites,
                // and any other entry is skipped once the key exists, so the JUMPING data wins in
                // either map order.
                if (state != AnimationState.JUMPING && workingStateChains.containsKey(key)) continue;
                List<String> out = new ArrayList<>();
                for (String p : src) {
                    if (p == null || p.isBlank()) continue;
                    out.add(p);
                }
                if (!out.isEmpty()) workingStateChains.put(key, out);
            }
            return;
        }

        if (preset.config.stateAnimationFiles == null) return;
        for (Map.Entry<String, String> e : preset.config.stateAnimationFiles.entrySet()) {
            AnimationState state = parseState(e.getKey());
            if (state != null && e.getValue() != null && !e.getValue().isBlank() && isMainUiState(state)) {
                String key = canonicalState(state).name();
                if (state != AnimationState.JUMPING && workingStateChains.containsKey(key)) continue;
                workingStateChains.put(key, new ArrayList<>(List.of(e.getValue())));
            }
        }
    }

    /**
     * Transitions are copied so that edits here do not touch the preset until save; the JUMPING
     * precedence rule matches loadChains.
     */
    private void loadTransitions() {
        if (preset.config.stateTransitions == null) {
            return;
        }

        for (Map.Entry<String, ModelPresetConfig.TransitionConfig> e : preset.config.stateTransitions.entrySet()) {
            AnimationState state = parseState(e.getKey());
            if (state != null && e.getValue() != null && isMainUiState(state)) {
                String key = canonicalState(state).name();
                if (state != AnimationState.JUMPING && workingTransitions.containsKey(key)) continue;
                workingTransitions.put(key, copyTransition(e.getValue()));
            }
        }
    }

    private void loadBakedSims() {
        if (preset.config.stateBakedSimulationFiles == null || preset.config.stateBakedSimulationFiles.isEmpty()) {
            return;
        }
        for (Map.Entry<String, String> e : preset.config.stateBakedSimulationFiles.entrySet()) {
            AnimationState state = parseState(e.getKey());
            if (state != null && e.getValue() != null && !e.getValue().isBlank() && isMainUiState(state)) {
                String key = canonicalState(state).name();
                if (state != AnimationState.JUMPING && workingStateBakedSims.containsKey(key)) continue;
                // Stored paths are trimmed and switched to forward slashes so that they compare
                // with the relativized paths written by setBakedSimulationForState.
                workingStateBakedSims.put(key, e.getValue().trim().replace('\\', '/'));
            }
        }
    }

    private void loadDirectedTransitions() {
        if (preset.config.directedTransitionAnimations == null) {
            return;
        }
        for (Map.Entry<String, ModelPresetConfig.DirectedTransitionAnimationConfig> e : preset.config.directedTransitionAnimations.entrySet()) {
            // Entries whose from or to state does not parse are dropped, and both states are
            // rewritten to canonical names; two entries that collapse onto one key leave the later
            // one.
            if (e.getValue() == null) continue;
            ModelPresetConfig.DirectedTransitionAnimationConfig copy = copyDirectedTransition(e.getValue());
            AnimationState from = parseState(copy.fromState);
            AnimationState to = parseState(copy.toState);
            if (from == null || to == null) continue;
            String key = directedKey(canonicalState(from), canonicalState(to));
            copy.fromState = canonicalState(from).name();
            copy.toState = canonicalState(to).name();
            workingDirectedTransitions.put(key, copy);
        }
    }

    private void loadItemHolding() {
        workingItemHolding = copyItemHolding(preset.config.itemHolding);
    }

    /**
     * Follows the same source choice and JUMPING precedence as loadChains, so that chain and
     * config lists come from the same layout. A single legacy config becomes a one-entry list.
     */
    private void loadConfigs() {
        if (preset.config.stateAnimationChainConfigs != null && !preset.config.stateAnimationChainConfigs.isEmpty()) {
            for (Map.Entry<String, List<ModelPresetConfig.AnimationImportConfig>> e : preset.config.stateAnimationChainConfigs.entrySet()) {
                AnimationState state = parseState(e.getKey());
                List<ModelPresetConfig.AnimationImportConfig> src = e.getValue();
                if (state == null || src == null || src.isEmpty() || !isMainUiState(state)) continue;
                String key = canonicalState(state).name();
                if (state != AnimationState.JUMPING && workingStateChainConfigs.containsKey(key)) continue;
                List<ModelPresetConfig.AnimationImportConfig> out = new ArrayList<>();
                for (ModelPresetConfig.AnimationImportConfig c : src) {
                    out.add(copyCfg(c));
                }
                workingStateChainConfigs.put(key, out);
            }
            return;
        }

        if (preset.config.stateAnimationConfigs == null) return;
        for (Map.Entry<String, ModelPresetConfig.AnimationImportConfig> e : preset.config.stateAnimationConfigs.entrySet()) {
            AnimationState state = parseState(e.getKey());
            if (state == null) continue;
            if (!isMainUiState(state)) continue;
            String key = canonicalState(state).name();
            if (state != AnimationState.JUMPING && workingStateChainConfigs.containsKey(key)) continue;
            workingStateChainConfigs.put(key, new ArrayList<>(List.of(copyCfg(e.getValue()))));
        }
    }

    private void normalizeAllConfigs() {
        for (String key : workingStateChains.keySet()) {
            normalizeStateCfgSize(key);
        }
    }

    /**
     * Pads with copies of the last config, then trims extras, so both lists have equal length; a
     * state without a chain loses its config list.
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
     * Pads by copying the current last config, or a default when the list is empty. A list of 1
     * grown to 3 gets two copies of entry 0; a target of zero or less changes nothing.
     */
    private static void ensureCfgSize(List<ModelPresetConfig.AnimationImportConfig> cfgs, int targetSize) {
        if (cfgs == null || targetSize <= 0) return;
        while (cfgs.size() < targetSize) {
            ModelPresetConfig.AnimationImportConfig seed = cfgs.isEmpty()
                    ? new ModelPresetConfig.AnimationImportConfig()
                    : cfgs.get(cfgs.size() - 1);
            cfgs.add(copyCfg(seed));
        }
    }

    private ModelPresetConfig.AnimationImportConfig resolveConfigAt(AnimationState state, int index) {
        List<ModelPresetConfig.AnimationImportConfig> cfgs = workingStateChainConfigs.get(canonicalState(state).name());
        if (cfgs == null || cfgs.isEmpty()) return new ModelPresetConfig.AnimationImportConfig();
        // Clamps the index into range: index 5 in a list of 3 reads entry 2.
        int safe = Math.max(0, Math.min(index, cfgs.size() - 1));
        return copyCfg(cfgs.get(safe));
    }

    private ModelPresetConfig.AnimationImportConfig resolveSelectedOrLastConfig(AnimationState state) {
        List<ModelPresetConfig.AnimationImportConfig> cfgs = workingStateChainConfigs.get(canonicalState(state).name());
        if (cfgs == null || cfgs.isEmpty()) return new ModelPresetConfig.AnimationImportConfig();
        // The selected index is used only when it fits this state's config list; otherwise the
        // last config is used.
        if (selectedChainIndex >= 0 && selectedChainIndex < cfgs.size()) return copyCfg(cfgs.get(selectedChainIndex));
        return copyCfg(cfgs.get(cfgs.size() - 1));
    }

    private static Map<String, List<String>> deepCopyChains(Map<String, List<String>> src) {
        Map<String, List<String>> out = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> e : src.entrySet()) {
            // Empty chains are not copied; each list is a new ArrayList, so later edits to the
            // working chain do not change the saved map.
            if (e.getValue() == null || e.getValue().isEmpty()) continue;
            out.put(e.getKey(), new ArrayList<>(e.getValue()));
        }
        return out;
    }

    private static Map<String, String> deepCopyBakedSims(Map<String, String> src) {
        Map<String, String> out = new LinkedHashMap<>();
        if (src == null || src.isEmpty()) {
            return out;
        }
        for (Map.Entry<String, String> e : src.entrySet()) {
            // Null keys or values, and ones that are blank after trimming, are left out of the
            // saved map.
            if (e.getKey() == null || e.getValue() == null) continue;
            String key = e.getKey().trim();
            String value = e.getValue().trim().replace('\\', '/');
            if (key.isEmpty() || value.isEmpty()) continue;
            out.put(key, value);
        }
        return out;
    }

    private static Map<String, List<ModelPresetConfig.AnimationImportConfig>> deepCopyCfgChains(
            Map<String, List<ModelPresetConfig.AnimationImportConfig>> src,
            Map<String, List<String>> chains
    ) {
        Map<String, List<ModelPresetConfig.AnimationImportConfig>> out = new LinkedHashMap<>();
        // Walks the chains rather than the configs, so configs for states without a chain are
        // dropped, and each list is padded or trimmed to its chain's length.
        for (Map.Entry<String, List<String>> e : chains.entrySet()) {
            List<String> chain = e.getValue();
            if (chain == null || chain.isEmpty()) continue;
            List<ModelPresetConfig.AnimationImportConfig> copy = new ArrayList<>();
            List<ModelPresetConfig.AnimationImportConfig> srcCfg = src.get(e.getKey());
            if (srcCfg != null) {
                for (ModelPresetConfig.AnimationImportConfig c : srcCfg) {
                    copy.add(copyCfg(c));
                }
            }
            ensureCfgSize(copy, chain.size());
            while (copy.size() > chain.size()) copy.remove(copy.size() - 1);
            out.put(e.getKey(), copy);
        }
        return out;
    }

    private static Map<String, String> legacySingleMap(Map<String, List<String>> chains) {
        Map<String, String> out = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> e : chains.entrySet()) {
            if (e.getValue() != null && !e.getValue().isEmpty()) {
                // The first path of each chain fills the single-file map.
                out.put(e.getKey(), e.getValue().get(0));
            }
        }
        return out;
    }

    private static Map<String, ModelPresetConfig.AnimationImportConfig> legacyCfgMap(
            Map<String, List<ModelPresetConfig.AnimationImportConfig>> cfgChains,
            Map<String, List<String>> chains
    ) {
        Map<String, ModelPresetConfig.AnimationImportConfig> out = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> e : chains.entrySet()) {
            List<String> chain = e.getValue();
            if (chain == null || chain.isEmpty()) continue;
            List<ModelPresetConfig.AnimationImportConfig> cfgs = cfgChains.get(e.getKey());
            // A state whose config list is missing or empty gets a default config in the legacy
            // map.
            ModelPresetConfig.AnimationImportConfig cfg = (cfgs == null || cfgs.isEmpty())
                    ? new ModelPresetConfig.AnimationImportConfig()
                    : cfgs.get(0);
            out.put(e.getKey(), copyCfg(cfg));
        }
        return out;
    }

    private static Map<String, ModelPresetConfig.TransitionConfig> deepCopyTransitions(Map<String, ModelPresetConfig.TransitionConfig> src) {
        Map<String, ModelPresetConfig.TransitionConfig> out = new LinkedHashMap<>();
        for (Map.Entry<String, ModelPresetConfig.TransitionConfig> e : src.entrySet()) {
            // Null transition entries are dropped and every kept entry is a fresh copy.
            if (e.getValue() == null) continue;
            out.put(e.getKey(), copyTransition(e.getValue()));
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

    private static Map<String, ModelPresetConfig.DirectedTransitionAnimationConfig> deepCopyDirectedTransitions(
            Map<String, ModelPresetConfig.DirectedTransitionAnimationConfig> src
    ) {
        Map<String, ModelPresetConfig.DirectedTransitionAnimationConfig> out = new LinkedHashMap<>();
        // The same canonicalization as loadDirectedTransitions, so saved keys and state names use
        // JUMPING in place of FALLING.
        for (Map.Entry<String, ModelPresetConfig.DirectedTransitionAnimationConfig> e : src.entrySet()) {
            if (e.getValue() == null) continue;
            ModelPresetConfig.DirectedTransitionAnimationConfig copy = copyDirectedTransition(e.getValue());
            AnimationState from = parseState(copy.fromState);
            AnimationState to = parseState(copy.toState);
            if (from == null || to == null) continue;
            copy.fromState = canonicalState(from).name();
            copy.toState = canonicalState(to).name();
            out.put(directedKey(canonicalState(from), canonicalState(to)), copy);
        }
        return out;
    }

    private static ModelPresetConfig.DirectedTransitionAnimationConfig copyDirectedTransition(ModelPresetConfig.DirectedTransitionAnimationConfig src) {
        ModelPresetConfig.DirectedTransitionAnimationConfig c = new ModelPresetConfig.DirectedTransitionAnimationConfig();
        // A null source gives a default config.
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
     * Copies every import field into a new config. A null source gives defaults, the play rate and
     * blocked bones pass through the StateAnimationEntry sanitizers, and the bone map is rebuilt
     * without blank keys or values.
     */
    private static ModelPresetConfig.AnimationImportConfig copyCfg(ModelPresetConfig.AnimationImportConfig src) {
        ModelPresetConfig.AnimationImportConfig c = new ModelPresetConfig.AnimationImportConfig();
        if (src == null) return c;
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
        // Retargeting is switched on whenever the source has at least one bone mapping, even if
        // its flag was off.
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
        c.lockInPlace = src.lockInPlace;
        c.playRate = StateAnimationEntry.sanitizePlayRate(src.playRate);
        c.reversed = src.reversed;
        c.loopOnEnd = src.loopOnEnd;
        c.blockedBones = new ArrayList<>(StateAnimationEntry.sanitizeBlockedBones(src.blockedBones));
        return c;
    }

    /**
     * Copies with clamping: each scale axis into -1..1, non-finite to 1; angles into -180..180,
     * non-finite to 0; a multiplier that is not positive and finite to 1. Bones named "none" or
     * blank become "".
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
                if (row == null) continue;
                ModelPresetConfig.ItemHandOverrideConfig copy = new ModelPresetConfig.ItemHandOverrideConfig();
                // A null mode becomes TYPE, and rows whose selector is empty after sanitizing are
                // dropped.
                copy.mode = row.mode == null ? ModelPresetConfig.ItemHandOverrideMode.TYPE : row.mode;
                copy.selector = sanitizeOverrideSelector(row.selector, copy.mode);
                if (copy.selector.isEmpty()) continue;
                copy.scaleX = sanitizeScaleAxis(row.scaleX);
                copy.scaleY = sanitizeScaleAxis(row.scaleY);
                copy.scaleZ = sanitizeScaleAxis(row.scaleZ);
                copy.rotX = sanitizeAngle(row.rotX);
                copy.rotY = sanitizeAngle(row.rotY);
                copy.rotZ = sanitizeAngle(row.rotZ);
                c.itemOverrides.add(copy);
            }
        }
        c.attachments = copyAttachments(src.attachments);
        return c;
    }

    /**
     * Keeps rows that have both an item preset id and a target bone after trimming; a bone of
     * "none" counts as missing.
     */
    private static List<ModelPresetConfig.ItemAttachmentBindingConfig> copyAttachments(List<ModelPresetConfig.ItemAttachmentBindingConfig> src) {
        List<ModelPresetConfig.ItemAttachmentBindingConfig> out = new ArrayList<>();
        if (src == null || src.isEmpty()) {
            return out;
        }
        for (ModelPresetConfig.ItemAttachmentBindingConfig row : src) {
            if (row == null) continue;
            String presetId = row.itemPresetId == null ? "" : row.itemPresetId.trim();
            String targetBone = sanitizeBoneSelection(row.targetBone);
            if (presetId.isEmpty() || targetBone.isEmpty()) continue;
            ModelPresetConfig.ItemAttachmentBindingConfig copy = new ModelPresetConfig.ItemAttachmentBindingConfig();
            copy.itemPresetId = presetId;
            copy.targetBone = targetBone;
            copy.onState = sanitizeAttachmentCondition(row.onState);
            out.add(copy);
        }
        return out;
    }

    /**
     * Trims and upper-cases before the lookup, so " falling " becomes "JUMPING"; an unknown name
     * gives "".
     */
    private static String sanitizeAttachmentCondition(String raw) {
        if (raw == null || raw.isBlank()) return "";
        try {
            AnimationState state = AnimationState.valueOf(raw.trim().toUpperCase(Locale.ROOT));
            return canonicalState(state).name();
        } catch (Exception ignored) {
            return "";
        }
    }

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

    private static float sanitizePositive(float value) {
        return Float.isFinite(value) && value > 0.0f ? value : 1.0f;
    }

    private static float sanitizeScaleAxis(float value) {
        if (!Float.isFinite(value)) {
            return 1.0f;
        }
        return Math.max(-1.0f, Math.min(1.0f, value));
    }

    private static float sanitizeAngle(float value) {
        if (!Float.isFinite(value)) {
            return 0.0f;
        }
        return Math.max(-180.0f, Math.min(180.0f, value));
    }

    /**
     * ID mode only lower-cases; other modes also turn spaces into underscores, for example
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
     * Builds a new map from the existing entries, removes the canonical main-state keys, and then
     * adds the working values, so additive state entries carry over unchanged.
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

    private static void removeMainUiStateKeys(Map<String, ?> map) {
        if (map == null || map.isEmpty()) {
            return;
        }
        for (AnimationState state : AnimationState.values()) {
            if (isMainUiState(state)) {
                map.remove(canonicalState(state).name());
            }
        }
    }

    /**
     * FALLING counts as a main state through its JUMPING canonical form; USING_ITEM and ATTACKING
     * are handled as additive states and left out.
     */
    private static boolean isMainUiState(AnimationState state) {
        AnimationState canonical = canonicalState(state);
        return canonical != null && canonical != AnimationState.FALLING && !isAdditiveState(canonical);
    }

    private static boolean isAdditiveState(AnimationState state) {
        if (state == null) return false;
        AnimationState canonical = canonicalState(state);
        return canonical == AnimationState.USING_ITEM || canonical == AnimationState.ATTACKING;
    }

    /**
     * Upper-cases without trimming, so a name with surrounding spaces does not parse and gives
     * null.
     */
    private static AnimationState parseState(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            return AnimationState.valueOf(raw.toUpperCase(Locale.ROOT));
        } catch (Exception ignored) {
            return null;
        }
    }

    private static AnimationState canonicalState(AnimationState state) {
        // FALLING is treated as JUMPING throughout this screen; every other state maps to itself.
        return state == AnimationState.FALLING ? AnimationState.JUMPING : state;
    }

    private static String directedKey(AnimationState from, AnimationState to) {
        // Canonicalizes both ends, so FALLING to FALLING becomes "JUMPING->JUMPING".
        return canonicalState(from).name() + "->" + canonicalState(to).name();
    }

    /**
     * One list row. A chainIndex of -1 marks a state with no clips and carries an empty path and a
     * null config.
     */
    private record ChainRow(AnimationState state, int chainIndex, String path, ModelPresetConfig.AnimationImportConfig cfg) {}
}
