/*
 * Implements a Minecraft client screen that gathers settings for a block model preset and then
 * either imports a new model file through BlockPresetManager or writes the changes into an
 * existing preset's config. The constructor seeds the saved* snapshot fields and the current*
 * toggle fields from the edited preset. init() first copies the old widgets' contents into those
 * snapshots and then rebuilds every widget from them, so a resize keeps what the user typed. Form
 * widgets are registered with their unscrolled Y so applyScroll can shift and hide them, while the
 * confirm and cancel buttons stay fixed. Confirm routes to doImport or doSaveEdit, which read the
 * sliders and toggles and, on success, switch back to the parent screen.
 */
package com.jaltevia.customs.fbxmoffler.ui.block;

import com.jaltevia.customs.fbxmoffler.preset.block.BlockModelPreset;
import com.jaltevia.customs.fbxmoffler.preset.block.BlockPresetConfig;
import com.jaltevia.customs.fbxmoffler.preset.block.BlockPresetManager;
import com.jaltevia.customs.fbxmoffler.render.block.LuminaDecoratorBlockEntityRenderer;
import com.jaltevia.customs.fbxmoffler.ui.commons.CyberSliderWidget;
import com.jaltevia.customs.fbxmoffler.util.AssetFormatSupport;
import com.quarerel.custom.lib.DollCandice;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

/**
 * Block model import / edit screen.
 *
 * MODE IMPORT (editPreset == null):
 *   File path field  +  Browse button
 *   Name / Author / Description
 *   Scale slider  (0.01 - 5.0)
 *   Up Axis toggle  (Y / Z / X)
 *   Flip UV / Flip Thumbnail UV / Thumbnail from current settings toggles
 *   Encrypt Preset toggle
 *   Rotation X/Y/Z sliders  (-180 to 180 degrees)
 *   Import Policy  [ RAW / FBX_METADATA / MANUAL / UE_CENTIMETERS / BLENDER_METERS ]
 *   Manual Multiplier field  (only active when policy = MANUAL)
 *   Translation X/Y/Z sliders  (-5.0 to 5.0 size units)
 *   Import button + Cancel
 *
 * MODE EDIT (editPreset != null):
 *   Same fields; the file path, Browse and Encrypt Preset are not editable
 *   Save Changes button + Cancel
 *   On save: reloads the GL mesh when Flip UV was changed.
 *
 * Scroll: mouse wheel scrolls the content list; Cancel/Confirm buttons are
 * always visible at the bottom of the screen.
 */
public class BlockImportScreen extends Screen {

    // ------------------------------------------------------------------
    // Fields
    // ------------------------------------------------------------------
    private final Screen           parent;
    /**
     * Null selects import mode and non-null selects edit mode; in edit mode this preset's config
     * object is changed in place by doSaveEdit.
     */
    private final BlockModelPreset editPreset;

    /**
     * Each init() re-creates these widgets, so their contents carry across rebuilds only through
     * the saved* fields, never through the widget objects.
     */
    private EditBox    pathField, nameField, authorField, descField;
    private ScaleSlider scaleSlider;
    private Button     upAxisBtn, flipUvBtn, thumbnailFlipUvBtn, thumbnailFromCurrentSettingsBtn, encryptPresetBtn;
    private RotSlider  rotSliderX, rotSliderY, rotSliderZ;

    // Import Policy widgets
    private Button    policyBtn;
    /**
     * Read by parseMultiplier on every confirm whatever the policy; only its active flag follows
     * the policy, so its text is kept while it is disabled.
     */
    private EditBox   manualMultiplierField;

    // Translation sliders
    private TransSlider transSliderX, transSliderY, transSliderZ;

    private Button browseBtn, confirmBtn, cancelBtn;

    // ---- Scroll ----
    private final List<AbstractWidget> scrollableWidgets  = new ArrayList<>();
    /**
     * Parallel to scrollableWidgets by index: entry i is the unscrolled Y of widget i, and
     * applyScroll subtracts scrollY from it.
     */
    private final List<Integer>        scrollableNaturalYs = new ArrayList<>();
    /**
     * Pixels scrolled from the top, kept within 0 to max(0, contentHeight - viewport height) by
     * mouseScrolled and applyScroll.
     */
    private int scrollY       = 0;
    /**
     * Set by init() from the final row position; while it is not larger than the viewport height,
     * scrolling is pinned at 0 and no scrollbar is drawn.
     */
    private int contentHeight = 0;

    // Saved values
    private String savedPath   = "";
    /**
     * The saved* fields are snapshots: the constructor fills them from the edited preset,
     * saveCurrentValues refreshes them from the live widgets at the start of init(), and init()
     * then pushes them into the new widgets.
     */
    private String savedName   = "";
    private String savedAuthor = "";
    private String savedDesc   = "";
    private float  savedScale  = 1.0f;
    private float  savedRotX   = 0f, savedRotY = 0f, savedRotZ = 0f;
    private float  savedTransX = 0f, savedTransY = 0f, savedTransZ = 0f;
    /**
     * Kept as raw text rather than a float, so an entry that does not parse survives a rebuild
     * exactly as typed.
     */
    private String savedMultiplier = "1.0";
    /**
     * The current* fields are the toggle state itself, not snapshots; the buttons only display
     * them, so saveCurrentValues does not need to copy them.
     */
    private BlockPresetConfig.UpAxis currentUpAxis  = BlockPresetConfig.UpAxis.Y;
    private boolean currentFlipUv   = true;
    private boolean currentThumbnailFlipUv = true;
    private boolean currentThumbnailFromCurrentSettings = true;
    /**
     * Read only by doImport; in edit mode the constructor sets it from DollCandice.hasPresetConfig
     * on the preset folder, and the button is disabled.
     */
    private boolean currentEncryptPreset = false;
    /**
     * Import mode starts on MANUAL, so the multiplier field is active on a fresh import screen.
     */
    private BlockPresetConfig.ImportScalePolicy currentPolicy = BlockPresetConfig.ImportScalePolicy.MANUAL;

    // Status
    private String statusMessage = "";
    /**
     * ARGB colour; callers pass 0xFFFF5555 for errors and 0xFF55FF55 for success.
     */
    private int    statusColor   = 0xFFFFFFFF;

    // Layout constants
    private static final int FIELD_W     = 200;
    /**
     * Each single-widget row advances ROW_STEP + 4 plus 12 px of label space, 40 px in all.
     */
    private static final int LABEL_COLOR = 0xFFAAAAAA;
    private static final int ROW_STEP    = 24;
    /**
     * Top edge of the scroll viewport; with the bottom edge at height - 32 it decides widget
     * visibility and the clipping of labels.
     */
    private static final int CONTENT_TOP = 28;

    /**
     * Opens the screen in import mode with every field at its default.
     */
    public BlockImportScreen(Screen parent) {
        this(parent, null);
    }

    /**
     * Copies every editable config value into the snapshots before init() runs, so the first
     * init() fills the widgets from the preset.
     */
    public BlockImportScreen(Screen parent, BlockModelPreset editPreset) {
        super(Component.literal(editPreset == null
            ? "Lumina Decorator - Import Block Preset"
            : "Lumina Decorator - Edit Block Preset: " + editPreset.config.name));
        this.parent = parent;
        this.editPreset = editPreset;
        // Short-circuits to false in import mode, so the lookup runs only for an existing preset.
        currentEncryptPreset = editPreset != null && DollCandice.hasPresetConfig(editPreset.folder);
        if (editPreset != null) {
            currentUpAxis = editPreset.config.upAxis;
            currentFlipUv = editPreset.config.flipUv;
            currentThumbnailFlipUv = editPreset.config.thumbnailFlipUv;
            currentThumbnailFromCurrentSettings = editPreset.config.thumbnailFromCurrentSettings;
            currentPolicy = editPreset.config.importPolicy;
            // The folder joined with the model file name is shown read-only; saving never changes
            // which model file the preset uses.
            savedPath   = editPreset.folder.resolve(editPreset.config.modelFile).toString();
            savedName   = editPreset.config.name;
            savedAuthor = editPreset.config.author;
            savedDesc   = editPreset.config.description;
            savedScale  = editPreset.config.scale;
            savedRotX   = editPreset.config.rotationX;
            savedRotY   = editPreset.config.rotationY;
            savedRotZ   = editPreset.config.rotationZ;
            savedTransX = editPreset.config.translationX;
            savedTransY = editPreset.config.translationY;
            savedTransZ = editPreset.config.translationZ;
            savedMultiplier = String.valueOf(editPreset.config.manualScaleMultiplier);
        }
    }

    /**
     * init() runs on first display and again after a resize. saveCurrentValues must come first,
     * while the previous widgets still hold the user's input. The scroll lists are cleared so that
     * re-registered widgets are not added a second time.
     */
    @Override
    protected void init() {
        saveCurrentValues();
        scrollableWidgets.clear();
        scrollableNaturalYs.clear();

        int cx = width / 2;
        int left = cx - 150;
        // Every block adds 12 px for its label before placing its widget: the path field sits at Y
        // 56, and the name field at 56 + 28 + 12 = 96.
        int row = 44;

        // ---- File path (import: editable + browse; edit: read-only) ----
        row += 12;
        pathField = new EditBox(font, left, row, FIELD_W, 20, Component.literal("Model path"));
        pathField.setMaxLength(512);
        pathField.setValue(savedPath);
        // Only an import may choose a file; in edit mode the path stays as built in the
        // constructor.
        pathField.setEditable(editPreset == null);
        addScrollable(pathField, row);

        browseBtn = Button.builder(Component.literal("Browse..."), btn -> browseModel())
            .bounds(left + FIELD_W + 4, row, 60, 20).build();
        // Browse follows the path field and is disabled in edit mode.
        browseBtn.active = (editPreset == null);
        addScrollable(browseBtn, row);
        row += ROW_STEP + 4;

        // ---- Name ----
        row += 12;
        nameField = new EditBox(font, left, row, FIELD_W, 20, Component.literal("Name"));
        nameField.setMaxLength(64);
        nameField.setValue(savedName);
        addScrollable(nameField, row);
        row += ROW_STEP + 4;

        // ---- Author ----
        row += 12;
        authorField = new EditBox(font, left, row, FIELD_W, 20, Component.literal("Author"));
        authorField.setMaxLength(64);
        authorField.setValue(savedAuthor);
        addScrollable(authorField, row);
        row += ROW_STEP + 4;

        // ---- Description ----
        row += 12;
        descField = new EditBox(font, left, row, FIELD_W, 20, Component.literal("Description"));
        descField.setMaxLength(128);
        descField.setValue(savedDesc);
        addScrollable(descField, row);
        row += ROW_STEP + 4;

        // ---- Scale ----
        row += 12;
        scaleSlider = new ScaleSlider(left, row, FIELD_W, 20);
        scaleSlider.setScale(savedScale);
        addScrollable(scaleSlider, row);
        row += ROW_STEP + 4;

        // ---- Up Axis toggle ----
        row += 12;
        upAxisBtn = Button.builder(upAxisLabel(), btn -> cycleUpAxis())
            .bounds(left, row, FIELD_W, 20).build();
        addScrollable(upAxisBtn, row);
        row += ROW_STEP + 4;

        // ---- Flip UV ----
        row += 12;
        flipUvBtn = Button.builder(flipUvLabel(), btn -> cycleFlipUv())
            .bounds(left, row, FIELD_W, 20).build();
        addScrollable(flipUvBtn, row);
        row += ROW_STEP + 4;

        // ---- Flip Thumbnail UV ----
        row += 12;
        thumbnailFlipUvBtn = Button.builder(thumbnailFlipUvLabel(), btn -> toggleThumbnailFlipUv())
            .bounds(left, row, FIELD_W, 20).build();
        addScrollable(thumbnailFlipUvBtn, row);
        row += ROW_STEP + 4;

        // ---- Use current block settings for thumbnail ----
        row += 12;
        thumbnailFromCurrentSettingsBtn = Button.builder(thumbnailFromCurrentSettingsLabel(), btn -> toggleThumbnailFromCurrentSettings())
            .bounds(left, row, FIELD_W, 20).build();
        addScrollable(thumbnailFromCurrentSettingsBtn, row);
        row += ROW_STEP + 4;

        // ---- Encrypt preset ----
        row += 12;
        encryptPresetBtn = Button.builder(encryptPresetLabel(), btn -> toggleEncryptPreset())
            .bounds(left, row, FIELD_W, 20).build();
        // Disabled in edit mode, where doSaveEdit does not read the toggle at all.
        encryptPresetBtn.active = (editPreset == null);
        addScrollable(encryptPresetBtn, row);
        row += ROW_STEP + 4;

        // ---- Rotation X/Y/Z ----
        row += 12;
        rotSliderX = new RotSlider(left, row, FIELD_W, 20, "X");
        rotSliderY = new RotSlider(left, row + 22, FIELD_W, 20, "Y");
        rotSliderZ = new RotSlider(left, row + 44, FIELD_W, 20, "Z");
        rotSliderX.setAngle(savedRotX);
        rotSliderY.setAngle(savedRotY);
        rotSliderZ.setAngle(savedRotZ);
        addScrollable(rotSliderX, row);
        addScrollable(rotSliderY, row + 22);
        addScrollable(rotSliderZ, row + 44);
        // The three sliders sit 22 px apart, so 72 covers the 44 px offset of the last one, its 20
        // px height and an 8 px gap.
        row += 72;  // 3 * 22 + gap

        // ---- Import Policy ----
        row += 12;
        policyBtn = Button.builder(policyLabel(), btn -> cyclePolicy())
            .bounds(left, row, FIELD_W, 20).build();
        addScrollable(policyBtn, row);
        row += ROW_STEP + 4;

        // Manual multiplier field
        row += 12;
        manualMultiplierField = new EditBox(font, left, row, FIELD_W, 20, Component.literal("1.0"));
        manualMultiplierField.setMaxLength(16);
        manualMultiplierField.setValue(savedMultiplier);
        // Sets the initial state from the restored policy; afterwards cyclePolicy keeps it in
        // step.
        manualMultiplierField.active = (currentPolicy == BlockPresetConfig.ImportScalePolicy.MANUAL);
        addScrollable(manualMultiplierField, row);
        row += ROW_STEP + 4;

        // ---- Translation X/Y/Z ----
        row += 12;
        transSliderX = new TransSlider(left, row, FIELD_W, 20, "X");
        transSliderY = new TransSlider(left, row + 22, FIELD_W, 20, "Y");
        transSliderZ = new TransSlider(left, row + 44, FIELD_W, 20, "Z");
        transSliderX.setValue(savedTransX);
        transSliderY.setValue(savedTransY);
        transSliderZ.setValue(savedTransZ);
        addScrollable(transSliderX, row);
        addScrollable(transSliderY, row + 22);
        addScrollable(transSliderZ, row + 44);
        // Tracing the rows gives translation sliders at 620, 642 and 664 and row 692 here, so
        // contentHeight below becomes 692 + 20 + 8 = 720.
        row += 72;  // 3 * 22 + gap

        // End of scrollable content (+ 20 for last widget + 8 bottom breathing room)
        contentHeight = row + 20 + 8;

        // ---- Action buttons (fixed, always visible) ----
        int btnY = height - 28;
        // These two buttons skip addScrollable, so applyScroll never moves or hides them; at
        // height - 28 they sit just below the viewport bottom at height - 32.
        String confirmLabel = (editPreset == null) ? "Import" : "Save Changes";
        confirmBtn = Button.builder(Component.literal(confirmLabel), btn -> doConfirm())
            .bounds(cx - 70, btnY, 65, 20).build();
        cancelBtn  = Button.builder(Component.literal("Cancel"), btn -> onClose())
            .bounds(cx, btnY, 65, 20).build();
        addRenderableWidget(confirmBtn);
        addRenderableWidget(cancelBtn);

        // Re-clamps a scroll offset carried over from before a resize and places the widgets
        // before the first frame is drawn.
        applyScroll();
    }

    // ------------------------------------------------------------------
    // Render
    // ------------------------------------------------------------------

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        ctx.centeredText(font, title, width / 2, 12, 0xFFFFFFFF);

        // The label column must use the same left edge that init() computes, or labels drift away
        // from their widgets.
        int left = width / 2 - 150;
        // The same height - 32 viewport bottom is used in mouseScrolled and applyScroll; the three
        // must agree.
        int contentBottom = height - 32;

        // Labels above interactive widgets (clipped to scroll viewport)
        ctx.enableScissor(0, CONTENT_TOP, width, contentBottom);

        // Labels take each widget's scrolled Y minus 12, so they move with it; a label is skipped
        // when applyScroll has hidden its widget, and the scissor clips the label of a
        // half-visible one.
        if (pathField.visible)
            ctx.text(font, "Model File:", left, pathField.getY() - 12, LABEL_COLOR);
        if (nameField.visible)
            ctx.text(font, "Display Name:", left, nameField.getY() - 12, LABEL_COLOR);
        if (authorField.visible)
            ctx.text(font, "Author:", left, authorField.getY() - 12, LABEL_COLOR);
        if (descField.visible)
            ctx.text(font, "Description:", left, descField.getY() - 12, LABEL_COLOR);
        if (scaleSlider.visible)
            ctx.text(font, "Scale:", left, scaleSlider.getY() - 12, LABEL_COLOR);
        if (upAxisBtn.visible)
            ctx.text(font, "Up Axis:", left, upAxisBtn.getY() - 12, LABEL_COLOR);
        if (flipUvBtn.visible)
            ctx.text(font, "UV Mapping:", left, flipUvBtn.getY() - 12, LABEL_COLOR);
        if (thumbnailFlipUvBtn.visible)
            ctx.text(font, "Thumbnail UV:", left, thumbnailFlipUvBtn.getY() - 12, LABEL_COLOR);
        if (thumbnailFromCurrentSettingsBtn.visible)
            ctx.text(font, "Thumbnail Pose:", left, thumbnailFromCurrentSettingsBtn.getY() - 12, LABEL_COLOR);
        if (rotSliderX.visible)
            ctx.text(font, "Rotations:", left, rotSliderX.getY() - 12, LABEL_COLOR);

        if (policyBtn.visible)
            ctx.text(font, "Import Policy:", left, policyBtn.getY() - 12, LABEL_COLOR);
        if (manualMultiplierField.visible) {
            // Under any other policy the label is greyed and marked N/A, matching the disabled
            // field.
            if (currentPolicy == BlockPresetConfig.ImportScalePolicy.MANUAL)
                ctx.text(font, "Multiplier:", left, manualMultiplierField.getY() - 12, LABEL_COLOR);
            else
                ctx.text(font, "Multiplier: (N/A)", left, manualMultiplierField.getY() - 12, 0xFF666666);
        }

        if (transSliderX.visible)
            ctx.text(font, "Translation (-5.00 .. 5.00, size units):",
                left, transSliderX.getY() - 12, LABEL_COLOR);

        ctx.disableScissor();

        // Scroll indicator (thin scrollbar on right edge)
        int viewportH = contentBottom - CONTENT_TOP;
        if (contentHeight > viewportH) {
            // The thumb height is proportional to viewport/content, with a 16 px minimum. Example:
            // viewportH 180 and contentHeight 720 give barH = max(16, 32400/720) = 45. At scrollY
            // 270 (of maxScroll 540), barY = 28 + 270*135/540 = 95. The multiplication comes
            // before the division to keep integer precision.
            int barH = Math.max(16, viewportH * viewportH / contentHeight);
            int maxScroll = contentHeight - viewportH;
            int barY = CONTENT_TOP + (maxScroll > 0 ? scrollY * (viewportH - barH) / maxScroll : 0);
            ctx.fill(width - 6, CONTENT_TOP, width - 2, contentBottom, 0x40FFFFFF);
            ctx.fill(width - 6, barY, width - 2, barY + barH, 0xCCFFFFFF);
        }

        // The message stays until the next setStatus call and is drawn above the fixed buttons.
        if (!statusMessage.isEmpty())
            ctx.centeredText(font, statusMessage, width / 2, height - 46, statusColor);

        // The parent class draws the registered widgets after the labels and the scrollbar.
        super.extractRenderState(ctx, mouseX, mouseY, delta);
    }

    // ------------------------------------------------------------------
    // Scroll
    // ------------------------------------------------------------------

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // The viewport bottom must match the value used in extractRenderState and applyScroll.
        int contentBottom = height - 32;
        int viewportH = contentBottom - CONTENT_TOP;
        int maxScroll = Math.max(0, contentHeight - viewportH);
        // One wheel step scrolls 12 px, and wheel-up (a positive amount) lowers scrollY. With
        // maxScroll 540 and scrollY 535, a step down gives 547, which is clamped to 540. The event
        // is always consumed.
        scrollY = (int) Math.max(0, Math.min(maxScroll, scrollY - verticalAmount * 12));
        applyScroll();
        return true;
    }

    /**
     * Switches back to the parent screen without applying or saving anything.
     */
    @Override
    public void onClose() { minecraft.gui.setScreen(parent); }

    // ------------------------------------------------------------------
    // Browse model file
    // ------------------------------------------------------------------

    private void browseModel() {
        String result;
        // The stack frame owns the UTF-8 pattern strings and the pointer buffer, so the dialog
        // must be called inside this block before the frame is popped. flip() limits the buffer to
        // the patterns just written.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            String[] patterns = AssetFormatSupport.modelDialogPatterns();
            PointerBuffer filterPatterns = stack.mallocPointer(patterns.length);
            for (String pattern : patterns) {
                filterPatterns.put(stack.UTF8(pattern));
            }
            filterPatterns.flip();

            // The dialog blocks until closed and returns null when cancelled; false asks for a
            // single file.
            result = TinyFileDialogs.tinyfd_openFileDialog(
                "Select Model File",
                System.getProperty("user.home"),
                filterPatterns,
                AssetFormatSupport.modelDialogTitle(),
                false
            );
        }

        // The name is filled only while the name field is blank, so a typed name is never
        // overwritten. The regex removes only the last extension, so "my_cool-chair.fbx" becomes
        // "my cool chair" and "a.b.fbx" becomes "a.b".
        if (result != null && !result.isBlank()) {
            pathField.setValue(result);
            if (nameField.getValue().isBlank()) {
                Path p = Paths.get(result);
                String stem = p.getFileName().toString().replaceFirst("\\.[^.]+$", "")
                                                        .replace("_", " ").replace("-", " ");
                nameField.setValue(stem);
            }
        }
    }

    // ------------------------------------------------------------------
    // Up Axis cycle
    // ------------------------------------------------------------------

    private void cycleUpAxis() {
        BlockPresetConfig.UpAxis[] vals = BlockPresetConfig.UpAxis.values();
        // Cycling wraps through the enum in declaration order. The exhaustive switch in
        // upAxisLabel must gain a case for any new constant.
        currentUpAxis = vals[(currentUpAxis.ordinal() + 1) % vals.length];
        upAxisBtn.setMessage(upAxisLabel());
    }

    private Component upAxisLabel() {
        String s = switch (currentUpAxis) {
            case Y -> "Y";
            case Z -> "Z";
            case X -> "X";
        };
        return Component.literal("Up Axis: " + s);
    }

    private void cycleFlipUv() {
        currentFlipUv = !currentFlipUv;
        // The null check covers a call made before init() has created the button.
        if (flipUvBtn != null) flipUvBtn.setMessage(flipUvLabel());
    }

    private Component flipUvLabel() {
        return Component.literal((currentFlipUv ? "[x] " : "[ ] ") + "Flip UV");
    }

    private void toggleThumbnailFlipUv() {
        currentThumbnailFlipUv = !currentThumbnailFlipUv;
        if (thumbnailFlipUvBtn != null) thumbnailFlipUvBtn.setMessage(thumbnailFlipUvLabel());
    }

    private Component thumbnailFlipUvLabel() {
        return Component.literal((currentThumbnailFlipUv ? "[x] " : "[ ] ") + "Flip Thumbnail UV");
    }

    private void toggleThumbnailFromCurrentSettings() {
        currentThumbnailFromCurrentSettings = !currentThumbnailFromCurrentSettings;
        if (thumbnailFromCurrentSettingsBtn != null) thumbnailFromCurrentSettingsBtn.setMessage(thumbnailFromCurrentSettingsLabel());
    }

    private Component thumbnailFromCurrentSettingsLabel() {
        return Component.literal("Thumbnail from current settings " + (currentThumbnailFromCurrentSettings ? "[x]" : "[ ]"));
    }

    private void toggleEncryptPreset() {
        currentEncryptPreset = !currentEncryptPreset;
        if (encryptPresetBtn != null) encryptPresetBtn.setMessage(encryptPresetLabel());
    }

    private Component encryptPresetLabel() {
        return Component.literal("Encrypt Preset: " + (currentEncryptPreset ? "ON" : "OFF"));
    }

    // ------------------------------------------------------------------
    // Import Policy cycle
    // ------------------------------------------------------------------

    private void cyclePolicy() {
        BlockPresetConfig.ImportScalePolicy[] vals = BlockPresetConfig.ImportScalePolicy.values();
        // Wraps through the policies in declaration order, the same way cycleUpAxis does.
        currentPolicy = vals[(currentPolicy.ordinal() + 1) % vals.length];
        policyBtn.setMessage(policyLabel());
        // Only the enabled state follows the policy; the typed multiplier is kept and still saved.
        manualMultiplierField.active = (currentPolicy == BlockPresetConfig.ImportScalePolicy.MANUAL);
    }

    private Component policyLabel() {
        String s = switch (currentPolicy) {
            case RAW            -> "Raw";
            case FBX_METADATA   -> "FBX Metadata";
            case MANUAL         -> "Manual Multiplier";
            case UE_CENTIMETERS -> "UE Centimeters";
            case BLENDER_METERS -> "Blender Meters";
        };
        return Component.literal("Policy: " + s);
    }

    // ------------------------------------------------------------------
    // Confirm -- import or save edit
    // ------------------------------------------------------------------

    private void doConfirm() {
        // The mode chosen in the constructor decides the action: an existing preset is saved,
        // otherwise a new file is imported.
        if (editPreset != null) doSaveEdit();
        else doImport();
    }

    /**
     * Checks run in order: the path is not blank, it parses, the file exists, its extension is
     * supported, and the name is not blank. The first failure sets a red status and stays on this
     * screen.
     */
    private void doImport() {
        String pathStr = pathField.getValue().trim();
        String name    = nameField.getValue().trim();

        if (pathStr.isBlank()) { setStatus("Please select a model file.", 0xFFFF5555); return; }
        Path modelPath;
        try { modelPath = Paths.get(pathStr); }
        catch (InvalidPathException e) { setStatus("Invalid path: " + pathStr, 0xFFFF5555); return; }
        if (!Files.exists(modelPath)) { setStatus("File not found: " + pathStr, 0xFFFF5555); return; }
        if (!AssetFormatSupport.isSupportedModelFile(modelPath.getFileName().toString())) {
            setStatus(AssetFormatSupport.modelImportError(), 0xFFFF5555);
            return;
        }
        if (name.isBlank()) { setStatus("Please enter a display name.", 0xFFFF5555); return; }

        // The config stores only the file name, while the manager receives the full source path.
        BlockPresetConfig cfg = buildConfig(name, modelPath.getFileName().toString());
        try {
            // Any exception from importing, including the manager's own errors, is caught below
            // and its message shown. On success the asynchronous load is started and the screen
            // closes at once.
            BlockModelPreset preset = BlockPresetManager.getInstance().importPreset(modelPath, cfg, currentEncryptPreset);
            preset.loadAsync();
            setStatus("Imported: " + preset.config.name, 0xFF55FF55);
            minecraft.gui.setScreen(parent);
        } catch (Exception e) {
            setStatus("Import failed: " + e.getMessage(), 0xFFFF5555);
        }
    }

    /**
     * Only the display name is checked here, since the file is not editable. Every value is
     * written into the live config before save(), so after a failed save the in-memory config
     * already holds the new values.
     */
    private void doSaveEdit() {
        String name = nameField.getValue().trim();
        if (name.isBlank()) { setStatus("Please enter a display name.", 0xFFFF5555); return; }

        BlockPresetConfig cfg = editPreset.config;
        // Must be computed before cfg.flipUv is overwritten below, or it would always be false.
        boolean flipChanged = (cfg.flipUv != currentFlipUv);

        cfg.name        = name;
        cfg.author      = authorField.getValue().trim();
        cfg.description = descField.getValue().trim();
        cfg.scale       = scaleSlider.getScale();
        cfg.upAxis      = currentUpAxis;
        cfg.rotationX   = rotSliderX.getAngle();
        cfg.rotationY   = rotSliderY.getAngle();
        cfg.rotationZ   = rotSliderZ.getAngle();
        cfg.flipUv      = currentFlipUv;
        cfg.thumbnailFlipUv = currentThumbnailFlipUv;
        cfg.thumbnailFromCurrentSettings = currentThumbnailFromCurrentSettings;
        cfg.importPolicy        = currentPolicy;
        cfg.manualScaleMultiplier = parseMultiplier();
        cfg.translationX        = transSliderX.getValue();
        cfg.translationY        = transSliderY.getValue();
        cfg.translationZ        = transSliderZ.getValue();

        try {
            editPreset.save();
            // Reload the GL mesh when the UV orientation changed
            if (flipChanged) editPreset.reloadAsync();
            // Drop the renderer's cached data for this preset
            LuminaDecoratorBlockEntityRenderer r = LuminaDecoratorBlockEntityRenderer.getInstance();
            // The renderer instance can be null, hence the check; evicting makes it drop cached
            // data for this preset id.
            if (r != null) r.evictPreset(editPreset.id);
            setStatus("Saved!", 0xFF55FF55);
            minecraft.gui.setScreen(parent);
        } catch (Exception e) {
            setStatus("Save failed: " + e.getMessage(), 0xFFFF5555);
        }
    }

    /**
     * Sets the same fields as doSaveEdit, plus modelFile and mmdRuntimeMode, which only an import
     * assigns.
     */
    private BlockPresetConfig buildConfig(String name, String modelFileName) {
        BlockPresetConfig cfg = new BlockPresetConfig();
        cfg.name        = name;
        cfg.author      = authorField.getValue().trim();
        cfg.description = descField.getValue().trim();
        cfg.scale       = scaleSlider.getScale();
        cfg.upAxis      = currentUpAxis;
        cfg.rotationX   = rotSliderX.getAngle();
        cfg.rotationY   = rotSliderY.getAngle();
        cfg.rotationZ   = rotSliderZ.getAngle();
        cfg.flipUv      = currentFlipUv;
        cfg.thumbnailFlipUv = currentThumbnailFlipUv;
        cfg.thumbnailFromCurrentSettings = currentThumbnailFromCurrentSettings;
        cfg.modelFile   = modelFileName;
        // The runtime mode is chosen from the file name alone.
        cfg.mmdRuntimeMode = AssetFormatSupport.isMmdModelFile(modelFileName)
            ? BlockPresetConfig.MmdRuntimeMode.SABA_PORT_NO_PHYSICS
            : BlockPresetConfig.MmdRuntimeMode.LEGACY_ASSIMP;
        cfg.importPolicy          = currentPolicy;
        cfg.manualScaleMultiplier = parseMultiplier();
        cfg.translationX          = transSliderX.getValue();
        cfg.translationY          = transSliderY.getValue();
        cfg.translationZ          = transSliderZ.getValue();
        return cfg;
    }

    /**
     * "2.5" gives 2.5, while "0", "-1", "NaN", "" and "abc" all fall back to 1.0, so a zero or
     * negative multiplier is never stored.
     */
    private float parseMultiplier() {
        try {
            float v = Float.parseFloat(manualMultiplierField.getValue().trim());
            return v > 0 ? v : 1.0f;
        } catch (Exception ignored) { return 1.0f; }
    }

    private void setStatus(String msg, int color) {
        statusMessage = msg; statusColor = color;
    }

    /**
     * The null checks matter on the first init(), where no widgets exist yet and the snapshots
     * keep the constructor's values.
     */
    private void saveCurrentValues() {
        if (pathField != null)    savedPath   = pathField.getValue();
        if (nameField != null)    savedName   = nameField.getValue();
        if (authorField != null)  savedAuthor = authorField.getValue();
        if (descField != null)    savedDesc   = descField.getValue();
        if (scaleSlider != null)  savedScale  = scaleSlider.getScale();
        if (rotSliderX != null)   savedRotX   = rotSliderX.getAngle();
        if (rotSliderY != null)   savedRotY   = rotSliderY.getAngle();
        if (rotSliderZ != null)   savedRotZ   = rotSliderZ.getAngle();
        if (transSliderX != null) savedTransX = transSliderX.getValue();
        if (transSliderY != null) savedTransY = transSliderY.getValue();
        if (transSliderZ != null) savedTransZ = transSliderZ.getValue();
        if (manualMultiplierField != null) savedMultiplier = manualMultiplierField.getValue();
    }

    // ------------------------------------------------------------------
    // Scroll helpers
    // ------------------------------------------------------------------

    private void addScrollable(AbstractWidget widget, int naturalY) {
        // Appending to both lists together keeps each widget's index aligned with its natural Y.
        addRenderableWidget(widget);
        scrollableWidgets.add(widget);
        scrollableNaturalYs.add(naturalY);
    }

    /**
     * The scroll is clamped again here because a resize can change both the viewport and
     * contentHeight. With content 720 px tall in a 180 px viewport, maxScroll is 540. When the
     * content fits, scrollY is forced to 0.
     */
    private void applyScroll() {
        int contentBottom = height - 32;
        int viewportH = contentBottom - CONTENT_TOP;
        int maxScroll = Math.max(0, contentHeight - viewportH);
        scrollY = Math.max(0, Math.min(scrollY, maxScroll));

        // Each widget's screen Y is its natural Y minus scrollY, and it stays visible while any
        // part overlaps the viewport. At scrollY 100 the path field moves from 56 to -44, and its
        // bottom at -24 is not below 28, so it is hidden.
        for (int i = 0; i < scrollableWidgets.size(); i++) {
            AbstractWidget w = scrollableWidgets.get(i);
            int naturalY = scrollableNaturalYs.get(i);
            int screenY  = naturalY - scrollY;
            w.setY(screenY);
            w.visible = (screenY + w.getHeight() > CONTENT_TOP) && (screenY < contentBottom);
        }
    }

    // ------------------------------------------------------------------
    // Scale slider (0.01 - 5.0, linear)
    // ------------------------------------------------------------------
    private static final class ScaleSlider extends CyberSliderWidget {
        /**
         * The inherited value is a 0..1 fraction mapped linearly onto this range; the initial (1.0
         * - 0.01) / 4.99 makes the slider start at a scale of 1.0.
         */
        private static final float MIN = 0.01f, MAX = 5.0f;

        ScaleSlider(int x, int y, int w, int h) {
            super(x, y, w, h, Component.literal("Scale: 1.000"), (1.0f - MIN) / (MAX - MIN));
            configureLinearStepping(MIN, MAX, 0.001f);
        }

        /**
         * The result is rounded to three decimals: a value of 0.5 gives 0.01 + 2.495 = 2.505.
         */
        float getScale() { float raw = MIN + (float)value * (MAX - MIN); return Math.round(raw * 1000) / 1000.0f; }
        /**
         * The fraction is clamped, so setScale(10) shows 5.000 and setScale(0) shows 0.010.
         */
        void setScale(float s) { value = Math.max(0, Math.min(1, (s - MIN) / (MAX - MIN))); updateMessage(); }

        @Override protected void updateMessage() {
            setMessage(Component.literal(String.format(Locale.ROOT, "Scale: %.3f", getScale())));
        }
        /**
         * Nothing is pushed out on drag; the screen reads getScale when it saves or confirms.
         */
        @Override protected void applyValue() {}
    }

    // ------------------------------------------------------------------
    // Rotation slider (-180 to 180 degrees, step 1)
    // ------------------------------------------------------------------
    private static final class RotSlider extends CyberSliderWidget {
        private final String axis;

        RotSlider(int x, int y, int w, int h, String axis) {
            // A starting fraction of 0.5 maps to 0 degrees.
            super(x, y, w, h, Component.literal(axis + ": 0deg"), 0.5);
            this.axis = axis;
            configureLinearStepping(-180.0, 180.0, 1.0);
        }

        /**
         * Rounded to whole degrees: a value of 0.25 gives -90 and 0.7514 gives 90.5, which rounds
         * to 91.
         */
        float getAngle() { return Math.round(-180f + (float)value * 360f); }
        /**
         * Out-of-range angles are clamped, so 200 is stored as 180.
         */
        void setAngle(float a) { value = Math.max(0, Math.min(1, (a + 180f) / 360f)); updateMessage(); }

        @Override protected void updateMessage() {
            setMessage(Component.literal(axis + ": " + (int)getAngle() + "deg"));
        }
        /**
         * Values are read through getAngle when needed, so no callback is required.
         */
        @Override protected void applyValue() {}
    }

    // ------------------------------------------------------------------
    // Translation slider (-5.0 to 5.0, step 0.01)
    // ------------------------------------------------------------------
    private static final class TransSlider extends CyberSliderWidget {
        private static final float MIN = -5.0f, MAX = 5.0f;
        private final String axis;

        TransSlider(int x, int y, int w, int h, String axis) {
            // A starting fraction of (0 + 5) / 10 = 0.5 maps to a translation of 0.00.
            super(x, y, w, h, Component.literal(axis + ": 0.00"), (0f - MIN) / (MAX - MIN));
            this.axis = axis;
            configureLinearStepping(MIN, MAX, 0.01f);
        }

        /**
         * Rounded to hundredths: a value of 0.55 gives -5 + 5.5 = 0.50.
         */
        float getValue() { float raw = MIN + (float)value * (MAX - MIN); return Math.round(raw * 100) / 100.0f; }
        void  setValue(float v) {
            // Clamping happens in size units before the value is turned into a fraction, so
            // setValue(7) stores 1.0 and shows 5.00.
            float clamped = Math.max(MIN, Math.min(MAX, v));
            value = (clamped - MIN) / (MAX - MIN);
            updateMessage();
        }

        @Override protected void updateMessage() {
            setMessage(Component.literal(String.format(Locale.ROOT, "%s: %.2f", axis, getValue())));
        }
        /**
         * The screen reads getValue when it saves or confirms, so no callback is needed here.
         */
        @Override protected void applyValue() {}
    }
}
