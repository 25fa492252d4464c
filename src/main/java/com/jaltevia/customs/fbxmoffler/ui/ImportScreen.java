/*
 * Minecraft client screen that imports a model file as a new preset, or edits an existing preset's
 * settings and can optionally swap its model file. The constructor picks the mode and loads the
 * preset's values into the saved and current fields. Each init call rebuilds every widget from
 * those fields, recording each scrollable widget's unscrolled Y. applyScroll then shifts the
 * widgets by scrollY and hides any that fall outside the viewport, and rendering draws each label
 * 12 px above its widget. Confirm sends control to doImport, doSaveEditNew or doSaveEdit by mode;
 * each one validates, writes a ModelPresetConfig, persists it and returns to the parent screen.
 */
package com.jaltevia.customs.fbxmoffler.ui;

import com.jaltevia.customs.fbxmoffler.FBXMofflerClient;
import com.jaltevia.customs.fbxmoffler.preset.ModelPreset;
import com.jaltevia.customs.fbxmoffler.preset.ModelPresetConfig;
import com.jaltevia.customs.fbxmoffler.preset.PresetManager;
import com.jaltevia.customs.fbxmoffler.ui.commons.CyberSliderWidget;
import com.jaltevia.customs.fbxmoffler.util.AssetFormatSupport;
import com.quarerel.custom.lib.DollCandice;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

/**
 * Scrollable settings screen for importing a new model or editing an existing preset.
 *
 * <p>Pass {@code null} for new-import mode, or an existing {@link ModelPreset} for edit mode.
 * In edit mode the model-file field and Browse button are disabled; all other controls are
 * pre-populated and the confirm button reloads the model geometry when the UV flip toggles.
 */
public class ImportScreen extends Screen {

    /**
     * ARGB colour used for the field labels above each widget.
     */
    private static final int LABEL_COLOR = 0xFFAAAAAA;
    /**
     * Width of every field, slider and full-row button. Fields start at centre − 150, so they end
     * at centre + 50 and Browse sits at centre + 54.
     */
    private static final int FIELD_W     = 200;
    /**
     * Each row advances by ROW_STEP + 4 after a 12 px label gap, so a standard row is 40 px tall.
     */
    private static final int ROW_STEP    = 24;

    /**
     * Scroll math measures the viewport from here down to height − 32, so at height 360 it is 300
     * px tall.
     */
    private static final int CONTENT_TOP = 28; // viewport top (below header)
    // viewport bottom = height - 32, set dynamically

    // ── parent / mode ──────────────────────────────────────────────────

    private final Screen      parent;
    /**
     * Null means new-import mode; every mode test in this class branches on this field first.
     */
    private final ModelPreset editPreset;
    /**
     * Only true when editPreset is non-null, because the constructor masks the flag.
     */
    private final boolean     editNewMode;

    // ── widgets ────────────────────────────────────────────────────────

    private EditBox         pathField, nameField, authorField, descField;
    /**
     * Widget fields are replaced on every init. Values that must survive a rebuild are copied out
     * first by saveCurrentValues.
     */
    private ScaleSlider     scaleSlider;
    private net.minecraft.client.gui.components.Button upAxisBtn;
    private net.minecraft.client.gui.components.Button flipUvBtn;
    private net.minecraft.client.gui.components.Button thumbnailFlipUvBtn;
    private net.minecraft.client.gui.components.Button thumbnailFromCurrentSettingsBtn;
    private net.minecraft.client.gui.components.Button mmdClothingSimBtn;
    private net.minecraft.client.gui.components.Button encryptPresetBtn;
    private RotSlider       rotSliderX, rotSliderY, rotSliderZ;
    private net.minecraft.client.gui.components.Button policyBtn;
    private EditBox         manualMultiplierField;
    private net.minecraft.client.gui.components.Button browseBtn, texturesBtn, confirmBtn, cancelBtn;

    // ── scroll state ───────────────────────────────────────────────────

    /** Widgets that participate in scrolling (not confirmBtn/cancelBtn). */
    private final List<AbstractWidget> scrollableWidgets  = new ArrayList<>();
    /**
     * Kept parallel to scrollableWidgets by index: entry i is the unscrolled Y of widget i, and
     * applyScroll subtracts scrollY from it.
     */
    private final List<Integer>        scrollableNaturalYs = new ArrayList<>();
    /**
     * Not reset in init, so the scroll position survives a rebuild; applyScroll clamps it to the
     * new range.
     */
    private int scrollY      = 0;
    private int contentHeight = 0; // total pixel height of all fields

    // ── saved values to restore across re-init cycles ──────────────────

    private String  savedPath = "", savedName = "", savedAuthor = "", savedDesc = "";
    /**
     * Sliders keep normalized values, so these hold the decoded scale and angles that are fed back
     * through setScale and setAngle on rebuild.
     */
    private float   savedScale = 1f, savedRotX = 0f, savedRotY = 0f, savedRotZ = 0f;
    /**
     * Kept as text, not a float, so whatever the user typed is restored verbatim; parsing happens
     * only on confirm.
     */
    private String  savedMultiplier = "1.0";

    /**
     * Toggle and cycle state lives in fields rather than in the buttons, so it survives init
     * without being saved. Buttons only display it through the label methods.
     */
    private ModelPresetConfig.UpAxis currentUpAxis  = ModelPresetConfig.UpAxis.Y;
    private boolean currentFlipUv = true;
    private boolean currentThumbnailFlipUv = true;
    private boolean currentThumbnailFromCurrentSettings = true;
    /**
     * Forced back to false by updateMmdClothingSimulationAvailability whenever the current path is
     * not an MMD model.
     */
    private boolean currentMmdClothingSimulation = false;

    /**
     * Used only by the import paths; in plain edit mode its button is inactive and doSaveEdit
     * ignores it.
     */
    private boolean currentEncryptPreset = false;

    /**
     * Only MANUAL enables the multiplier field, and only MANUAL changes how the multiplier row's
     * label is drawn.
     */
    private ModelPresetConfig.ImportScalePolicy currentPolicy = ModelPresetConfig.ImportScalePolicy.MANUAL;

    /**
     * Empty means nothing is drawn; setStatus is the only writer besides this initializer.
     */
    private String statusMessage = "";
    /**
     * Opaque white by default. Callers pass red-ish or green-ish ARGB values for errors and
     * successes.
     */
    private int    statusColor   = 0xFFFFFFFF;

    // ── constructors ───────────────────────────────────────────────────

    /** Open in new-import mode. */
    public ImportScreen(Screen parent) { this(parent, null, false); }

    /** Open in edit-existing-preset mode. */
    public ImportScreen(Screen parent, ModelPreset editPreset) { this(parent, editPreset, false); }

    /**
     * Open in edit mode.
     * @param editNewMode when true, the model file can be picked again; saving with a different file
     *                    re-imports the preset with that file and cleared texture overrides
     */
    public ImportScreen(Screen parent, ModelPreset editPreset, boolean editNewMode) {
        // The title embeds the preset name in both edit modes and is fixed at construction, so a
        // rename in the form does not change it.
        super(Component.literal(editPreset == null ? "FBX Moffler – Import Model" : "FBX Moffler – Edit Preset: " + editPreset.config.name));
        this.parent      = parent;
        this.editPreset  = editPreset;
        // Masking with editPreset != null keeps editNewMode false in new-import mode even if a
        // caller passes true.
        this.editNewMode = editPreset != null && editNewMode;

        // pre-load values when in edit or edit-new mode
        this.currentEncryptPreset = editPreset != null && DollCandice.hasPresetConfig(editPreset.folder);
        // New-import mode skips this block and keeps the field initializers: Y axis, UV flip on,
        // manual policy, scale 1.
        if (editPreset != null) {
            currentUpAxis  = editPreset.config.upAxis;
            currentFlipUv  = editPreset.config.flipUv;
            currentThumbnailFlipUv = editPreset.config.thumbnailFlipUv;
            currentThumbnailFromCurrentSettings = editPreset.config.thumbnailFromCurrentSettings;
            currentMmdClothingSimulation = editPreset.config.mmdClothingSimulation;
            currentPolicy  = editPreset.config.importPolicy;
            // In edit-new mode the path starts blank. As a result, init's availability check also
            // clears the pre-loaded clothing flag until an MMD file is chosen.
            if (this.editNewMode) {
                savedPath = ""; // blank – user must pick a new file
            } else {
                // The field shows the model resolved against the preset folder, and doSaveEditNew
                // later compares a chosen file against this same resolved path.
                savedPath = editPreset.folder.resolve(editPreset.config.modelFile).toString();
            }
            // These are only seeds for the first init. Later inits overwrite them from the widgets
            // through saveCurrentValues.
            savedName       = editPreset.config.name;
            savedAuthor     = editPreset.config.author;
            savedDesc       = editPreset.config.description;
            savedScale      = editPreset.config.scale;
            savedRotX       = editPreset.config.rotationX;
            savedRotY       = editPreset.config.rotationY;
            savedRotZ       = editPreset.config.rotationZ;
            // The float is turned into text here because the multiplier widget is an EditBox.
            savedMultiplier = String.valueOf(editPreset.config.manualScaleMultiplier);
        }
    }

    // ── init ───────────────────────────────────────────────────────────

    @Override
    protected void init() {
        // Must run before the lists are cleared and widgets rebuilt. On the first call every
        // widget is null, so the constructor's values are kept.
        saveCurrentValues();
        // Cleared so a re-init does not leave stale widgets from the previous build in the scroll
        // lists.
        scrollableWidgets.clear();
        scrollableNaturalYs.clear();

        // Every x position below is derived from the screen centre, so a resize re-centres the
        // layout on the next init.
        int cx   = width / 2;
        int left = cx - 150;
        // All Y values here are unscrolled positions; applyScroll moves them later. The row starts
        // at 44, leaving 16 px below CONTENT_TOP for the first label.
        int row  = 44; // natural Y of first LABEL row

        // ── model path + browse (EditBox + Button each) ─────────────────
        row += 12;
        // Each row adds 12 px for its label before the widget, then ROW_STEP + 4 after it. The 12
        // px matches the getY() − 12 label offset used in rendering.
        pathField = new EditBox(this.font, left, row, FIELD_W, 20, Component.literal("Model path"));
        pathField.setMaxLength(512);
        pathField.setValue(savedPath);
        // Typing a path re-checks whether the clothing toggle applies. While mmdClothingSimBtn is
        // still null during init, the method only updates the flag.
        pathField.setResponder(value -> updateMmdClothingSimulationAvailability());
        // The model file can be chosen only when importing or in edit-new mode; plain edit locks
        // both the path field and Browse.
        boolean allowModelImport = editPreset == null || editNewMode;
        pathField.setEditable(allowModelImport);
        addScrollable(pathField, row);
        browseBtn = net.minecraft.client.gui.components.Button.builder(
                Component.literal("Browse…"), btn -> browseModel())
                .bounds(left + FIELD_W + 4, row, 60, 20).build();
        browseBtn.active = allowModelImport;
        addScrollable(browseBtn, row);
        // Browse shares the path field's row, so both are registered with the same natural Y.
        row += ROW_STEP + 4;

        // ── display name ───────────────────────────────────────────────
        row += 12;
        nameField = new EditBox(this.font, left, row, FIELD_W, 20, Component.literal("Name"));
        nameField.setMaxLength(64);
        nameField.setValue(savedName);
        addScrollable(nameField, row);
        row += ROW_STEP + 4;

        // ── author ─────────────────────────────────────────────────────
        row += 12;
        authorField = new EditBox(this.font, left, row, FIELD_W, 20, Component.literal("Author"));
        authorField.setMaxLength(64);
        authorField.setValue(savedAuthor);
        addScrollable(authorField, row);
        row += ROW_STEP + 4;

        // ── description ────────────────────────────────────────────────
        row += 12;
        descField = new EditBox(this.font, left, row, FIELD_W, 20, Component.literal("Description"));
        descField.setMaxLength(128);
        descField.setValue(savedDesc);
        addScrollable(descField, row);
        row += ROW_STEP + 4;

        // ── scale slider ───────────────────────────────────────────────
        row += 12;
        scaleSlider = new ScaleSlider(left, row, FIELD_W, 20);
        scaleSlider.setScale(savedScale);
        addScrollable(scaleSlider, row);
        row += ROW_STEP + 4;

        // ── up axis (cycle button) ─────────────────────────────────────
        row += 12;
        upAxisBtn = net.minecraft.client.gui.components.Button.builder(
                upAxisLabel(), btn -> cycleUpAxis())
                .bounds(left, row, FIELD_W, 20).build();
        addScrollable(upAxisBtn, row);
        row += ROW_STEP + 4;

        // ── UV flip toggle ─────────────────────────────────────────────
        row += 12;
        flipUvBtn = net.minecraft.client.gui.components.Button.builder(
                flipUvLabel(), btn -> cycleFlipUv())
                .bounds(left, row, FIELD_W, 20).build();
        addScrollable(flipUvBtn, row);
        row += ROW_STEP + 4;

        // ── thumbnail UV flip toggle ───────────────────────────────────
        row += 12;
        thumbnailFlipUvBtn = net.minecraft.client.gui.components.Button.builder(
                thumbnailFlipUvLabel(), btn -> toggleThumbnailFlipUv())
                .bounds(left, row, FIELD_W, 20).build();
        addScrollable(thumbnailFlipUvBtn, row);
        row += ROW_STEP + 4;

        // ── thumbnail pose source toggle ───────────────────────────────
        row += 12;
        thumbnailFromCurrentSettingsBtn = net.minecraft.client.gui.components.Button.builder(
                thumbnailFromCurrentSettingsLabel(), btn -> toggleThumbnailFromCurrentSettings())
                .bounds(left, row, FIELD_W, 20).build();
        addScrollable(thumbnailFromCurrentSettingsBtn, row);
        row += ROW_STEP + 4;

        // ── MMD clothing simulation toggle ─────────────────────────────
        row += 12;
        mmdClothingSimBtn = net.minecraft.client.gui.components.Button.builder(
                mmdClothingSimulationLabel(), btn -> toggleMmdClothingSimulation())
                .bounds(left, row, FIELD_W, 20).build();
        // Sets the button's active state and label for the restored path before the widget is
        // registered.
        updateMmdClothingSimulationAvailability();
        addScrollable(mmdClothingSimBtn, row);
        row += ROW_STEP + 4;

        // ── preset encryption toggle ───────────────────────────────────
        row += 12;
        encryptPresetBtn = net.minecraft.client.gui.components.Button.builder(
                encryptPresetLabel(), btn -> toggleEncryptPreset())
                .bounds(left, row, FIELD_W, 20).build();
        // Encryption is chosen only when a file is imported. In plain edit the button stays
        // inactive, and doSaveEdit never reads the flag.
        encryptPresetBtn.active = allowModelImport;
        addScrollable(encryptPresetBtn, row);
        row += ROW_STEP + 4;

        // ── rotation sliders (3 × 20px each) ──────────────────────────
        row += 12;
        // The three sliders stack at 22 px spacing under a single "Rotations:" label, which is
        // drawn relative to rotSliderX only.
        rotSliderX = new RotSlider(left, row,      FIELD_W, 20, "X");
        rotSliderY = new RotSlider(left, row + 22, FIELD_W, 20, "Y");
        rotSliderZ = new RotSlider(left, row + 44, FIELD_W, 20, "Z");
        rotSliderX.setAngle(savedRotX);
        rotSliderY.setAngle(savedRotY);
        rotSliderZ.setAngle(savedRotZ);
        addScrollable(rotSliderX, row);
        addScrollable(rotSliderY, row + 22);
        addScrollable(rotSliderZ, row + 44);
        // Skips the two extra slider rows (44 px) plus the normal row step: 496 + 72 = 568.
        row += 22 * 2 + ROW_STEP + 4;

        // ── import policy cycle button ─────────────────────────────────
        row += 12;
        policyBtn = net.minecraft.client.gui.components.Button.builder(
                policyLabel(), btn -> cyclePolicy())
                .bounds(left, row, FIELD_W, 20).build();
        addScrollable(policyBtn, row);
        row += ROW_STEP + 4;

        // ── manual multiplier ──────────────────────────────────────────
        row += 12;
        manualMultiplierField = new EditBox(this.font, left, row, FIELD_W, 20,
                Component.literal("1.0"));
        manualMultiplierField.setMaxLength(16);
        manualMultiplierField.setValue(savedMultiplier);
        // Set here and again in cyclePolicy. applyScroll only changes visibility, so this active
        // state is not overwritten there.
        manualMultiplierField.active = (currentPolicy == ModelPresetConfig.ImportScalePolicy.MANUAL);
        addScrollable(manualMultiplierField, row);

        // Bottom of the last 20 px field plus an 8 px margin. With the rows above, the multiplier
        // sits at 620, so contentHeight = 648.
        contentHeight = row + 20 + 8; // total scrollable height

        // ── fixed confirm/cancel/texture buttons ───────────────────────
        int btnY = height - 28;
        // The label follows the same three-way mode split that doConfirm uses.
        String confirmLabel = editPreset == null ? "Import"
                : (editNewMode ? "Save / Import" : "Save Changes");
        confirmBtn = net.minecraft.client.gui.components.Button.builder(
                Component.literal(confirmLabel), btn -> doConfirm())
                .bounds(cx - 70, btnY, 65, 20).build();
        cancelBtn = net.minecraft.client.gui.components.Button.builder(
                Component.literal("Cancel"), btn -> onClose())
                .bounds(cx + 0, btnY, 65, 20).build();
        // Added directly rather than through addScrollable, so these buttons stay fixed at height
        // − 28 regardless of scrollY.
        addRenderableWidget(confirmBtn);
        addRenderableWidget(cancelBtn);

        // Texture overrides button (edit mode, non-GLB only)
        if (editPreset != null && !isGlbPreset()) {
            texturesBtn = net.minecraft.client.gui.components.Button.builder(
                    Component.literal("Texture Overrides…"), btn -> openTextures())
                    .bounds(cx + 70, btnY, 120, 20).build();
            addRenderableWidget(texturesBtn);
        }

        // apply initial scroll positions
        updateMmdClothingSimulationAvailability();
        // Places every scrollable widget at its scrolled Y and sets visibility. Until this runs
        // the widgets sit at their unscrolled rows.
        applyScroll();
    }

    // ── rendering ──────────────────────────────────────────────────────

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        // The title is drawn outside the scissor, so scrolling never clips it.
        ctx.centeredText(font, title, width / 2, 12, 0xFFFFFFFF);

        int left = width / 2 - 150;
        // Matches the bottom edge used by applyScroll and mouseScrolled. It leaves room for the
        // status line and the fixed buttons.
        int contentBottom = height - 32;

        // All scrollable labels in a scissor-clipped region
        ctx.enableScissor(0, CONTENT_TOP, width, contentBottom);

        // Each label is tied to its widget's visible flag, so a label disappears along with its
        // widget. Any part that pokes past the viewport is cut by the scissor.
        if (pathField.visible)
            ctx.text(font, "Model File:",    left, pathField.getY() - 12, LABEL_COLOR);
        if (nameField.visible)
            ctx.text(font, "Display Name:",  left, nameField.getY() - 12, LABEL_COLOR);
        if (authorField.visible)
            ctx.text(font, "Author:",        left, authorField.getY() - 12, LABEL_COLOR);
        if (descField.visible)
            ctx.text(font, "Description:",   left, descField.getY() - 12, LABEL_COLOR);
        if (scaleSlider.visible)
            ctx.text(font, "Scale:",         left, scaleSlider.getY() - 12, LABEL_COLOR);
        if (upAxisBtn.visible)
            ctx.text(font, "Up Axis:",       left, upAxisBtn.getY() - 12, LABEL_COLOR);
        if (flipUvBtn.visible)
            ctx.text(font, "UV Mapping:",    left, flipUvBtn.getY() - 12, LABEL_COLOR);
        if (thumbnailFlipUvBtn.visible)
            ctx.text(font, "Thumbnail UV:", left, thumbnailFlipUvBtn.getY() - 12, LABEL_COLOR);
        if (thumbnailFromCurrentSettingsBtn.visible)
            ctx.text(font, "Thumbnail Pose:", left, thumbnailFromCurrentSettingsBtn.getY() - 12, LABEL_COLOR);
        // For non-MMD paths applyScroll hides this button, so the "MMD:" label is hidden too while
        // its row space stays reserved.
        if (mmdClothingSimBtn.visible)
            ctx.text(font, "MMD:", left, mmdClothingSimBtn.getY() - 12, LABEL_COLOR);
        if (rotSliderX.visible)
            ctx.text(font, "Rotations:",      left, rotSliderX.getY() - 12, LABEL_COLOR);
        if (policyBtn.visible) {
            ctx.text(font, "Import Policy:", left, policyBtn.getY() - 12, LABEL_COLOR);
            // The hint sits 6 px right of the policy button and 6 px below its top, roughly
            // centred in the 20 px button height.
            int btnRight = left + FIELD_W + 6;
            // A switch expression over an enum must cover every constant, so adding a policy needs
            // a new case here and in policyLabel.
            String policyHint = switch (currentPolicy) {
                case RAW              -> "as-is";
                case FBX_METADATA     -> "from FBX";
                case MANUAL           -> "×mult";
                case UE_CENTIMETERS   -> "×0.01 (cm→m)";
                case BLENDER_METERS   -> "×1.0 (m)";
            };
            ctx.text(font, policyHint, btnRight, policyBtn.getY() + 6, 0xFF999999);
        }
        // The label is always drawn while the field is visible; only its text and grey shade show
        // whether MANUAL is active.
        if (manualMultiplierField.visible) {
            if (currentPolicy == ModelPresetConfig.ImportScalePolicy.MANUAL) {
                // Like the other labels, this one sits 12 px above its field.
                ctx.text(font, "Multiplier:", left, manualMultiplierField.getY() - 12, LABEL_COLOR);
            } else {
                ctx.text(font, "Multiplier: (N/A)", left, manualMultiplierField.getY() - 12, 0xFF666666);
            }
        }

        // Turned off before the scrollbar and widgets are drawn, so those are not clipped by the
        // label region.
        ctx.disableScissor();

        // ── scroll indicator ───────────────────────────────────────────
        int viewportH = contentBottom - CONTENT_TOP;
        // The bar appears only when the content is taller than the viewport; otherwise nothing can
        // scroll.
        if (contentHeight > viewportH) {
            // The bar height is proportional to viewport/content, with a minimum of 16 px.
            // Example: height 360 gives viewportH 300 and contentHeight 648, so barH = max(16,
            // 90000/648) = 138. maxScroll is 348, so at scrollY 174 barY = 28 + 174*162/348 = 109.
            int barH   = Math.max(16, viewportH * viewportH / contentHeight);
            // Can differ from applyScroll's maxScroll only in that this one is not floored at
            // zero. The branch above already ensures it is positive.
            int maxScroll = contentHeight - viewportH;
            int barY = CONTENT_TOP + (maxScroll > 0 ? scrollY * (viewportH - barH) / maxScroll : 0);
            ctx.fill(width - 6, CONTENT_TOP, width - 2, contentBottom, 0x40FFFFFF);
            ctx.fill(width - 6, barY, width - 2, barY + barH, 0xCCFFFFFF);
        }

        // Status message
        if (!statusMessage.isEmpty())
            ctx.centeredText(font, statusMessage, width / 2, height - 46, statusColor);

        // Render fixed + scrollable widgets
        super.extractRenderState(ctx, mouseX, mouseY, delta);
    }

    // ── scroll input ───────────────────────────────────────────────────

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Recomputes the same viewport as applyScroll, so the clamp range here and there agree.
        int viewportH = height - 32 - CONTENT_TOP;
        int maxScroll = Math.max(0, contentHeight - viewportH);
        // Each wheel notch moves 12 px, and a positive amount scrolls up. Example: scrollY 30 with
        // amount 1 gives 18, and amount −40 from 0 is clamped to maxScroll. Clamping happens on
        // doubles before the cast to int.
        scrollY = (int) Math.max(0, Math.min(maxScroll, scrollY - verticalAmount * 12));
        applyScroll();
        // Always reports the event as handled, even when the position is already at a limit.
        return true;
    }

    @Override
    public void onClose() {
        // Leaves without writing anything, so unsaved edits in the widgets are discarded.
        this.minecraft.gui.setScreen(parent);
    }

    // ── texture overrides ──────────────────────────────────────────────

    private boolean isGlbPreset() {
        String f = editPreset.config.modelFile;
        // Only the exact suffixes ".glb" and ".GLB" match; any other letter casing counts as
        // non-GLB.
        return f != null && (f.endsWith(".glb") || f.endsWith(".GLB"));
    }

    private void openTextures() {
        // Passes this screen as the parent, so coming back re-runs init. saveCurrentValues then
        // keeps what was typed.
        minecraft.gui.setScreen(new TextureOverrideScreen(this, editPreset));
    }

    // ── action handlers ────────────────────────────────────────────────

    private void browseModel() {
        String result;
        // The filter strings are allocated on the LWJGL stack. They stay valid only inside this
        // try block, which pops the stack after the dialog returns.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            String[] patterns = AssetFormatSupport.modelDialogPatterns();
            PointerBuffer filterPatterns = stack.mallocPointer(patterns.length);
            for (String pattern : patterns) {
                filterPatterns.put(stack.UTF8(pattern));
            }
            // flip() sets the buffer's limit to the number of patterns written, so the dialog
            // reads exactly patterns.length filters.
            filterPatterns.flip();

            result = TinyFileDialogs.tinyfd_openFileDialog(
                    "Select Model File",
                    System.getProperty("user.home"),
                    filterPatterns,
                    AssetFormatSupport.modelDialogTitle(),
                    false);
        }

        // A cancelled dialog yields null, which leaves the path field unchanged.
        if (result != null && !result.isBlank()) {
            pathField.setValue(result);
            // The name is filled in only when blank, so a name the user already typed is never
            // overwritten.
            if (nameField.getValue().isBlank()) {
                java.nio.file.Path p = Paths.get(result);
                // Only the last extension is removed, and underscores and dashes become spaces.
                // Example: "my_cool-model.fbx" becomes "my cool model", and "a.b.fbx" becomes
                // "a.b".
                String stem = p.getFileName().toString().replaceFirst("\\.[^.]+$", "")
                               .replace("_", " ").replace("-", " ");
                nameField.setValue(stem);
            }
            // Re-evaluates the clothing toggle for the newly chosen file.
            updateMmdClothingSimulationAvailability();
        }
    }

    private void cycleUpAxis() {
        var vals = ModelPresetConfig.UpAxis.values();
        // Advances to the next constant in declaration order and wraps from the last back to the
        // first.
        currentUpAxis = vals[(currentUpAxis.ordinal() + 1) % vals.length];
        upAxisBtn.setMessage(upAxisLabel());
    }

    private Component upAxisLabel() {
        String s = switch (currentUpAxis) {
            case Y -> "Y  (Maya / game engines – default)";
            case Z -> "Z  (Blender / 3ds Max / FBX default)";
            case X -> "X";
        };
        return Component.literal("Up Axis: " + s);
    }

    private void cycleFlipUv() {
        currentFlipUv = !currentFlipUv;
        // The null check lets the toggle run before init has built the button.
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

    private void toggleMmdClothingSimulation() {
        // For a non-MMD path a click never turns the flag on; it only forces it off and refreshes
        // the label.
        if (!isCurrentModelMmd()) {
            currentMmdClothingSimulation = false;
            if (mmdClothingSimBtn != null) mmdClothingSimBtn.setMessage(mmdClothingSimulationLabel());
            return;
        }
        currentMmdClothingSimulation = !currentMmdClothingSimulation;
        if (mmdClothingSimBtn != null) mmdClothingSimBtn.setMessage(mmdClothingSimulationLabel());
    }

    private Component mmdClothingSimulationLabel() {
        // Reports N/A rather than OFF, so users can tell an unavailable toggle from a disabled
        // one.
        if (!isCurrentModelMmd()) {
            return Component.literal("MMD Clothing simulation: N/A");
        }
        return Component.literal("MMD Clothing simulation: " + (currentMmdClothingSimulation ? "ON" : "OFF"));
    }

    private boolean isCurrentModelMmd() {
        // Before init creates the path field, this falls back to the constructor's savedPath.
        String pathText = pathField != null ? pathField.getValue() : savedPath;
        if (pathText == null || pathText.isBlank()) return false;

        // Only the file name is tested. Example: "C:/models/miku.pmx" is checked as "miku.pmx".
        try {
            String fileName = java.nio.file.Paths.get(pathText).getFileName().toString();
            return AssetFormatSupport.isMmdModelFile(fileName);
        } catch (Exception ignored) {
            // If the text cannot be parsed as a path, or has no file-name part, the raw text is
            // tested instead.
            return AssetFormatSupport.isMmdModelFile(pathText);
        }
    }

    private void updateMmdClothingSimulationAvailability() {
        boolean mmdModel = isCurrentModelMmd();
        // Forcing the flag off means a stale ON never reaches a saved config after switching to a
        // non-MMD file.
        if (!mmdModel) currentMmdClothingSimulation = false;

        if (mmdClothingSimBtn != null) {
            mmdClothingSimBtn.active = mmdModel;
            mmdClothingSimBtn.setMessage(mmdClothingSimulationLabel());
        }

        // Skipped before the first layout finishes, since contentHeight is still zero then. On a
        // re-init it may run while the widget list is only partly rebuilt.
        if (contentHeight > 0 && !scrollableWidgets.isEmpty()) {
            applyScroll();
        }
    }

    private void toggleEncryptPreset() {
        currentEncryptPreset = !currentEncryptPreset;
        if (encryptPresetBtn != null) {
            encryptPresetBtn.setMessage(encryptPresetLabel());
        }
    }

    private Component encryptPresetLabel() {
        return Component.literal("Encrypt Preset: " + (currentEncryptPreset ? "ON" : "OFF"));
    }

    private void cyclePolicy() {
        var vals = ModelPresetConfig.ImportScalePolicy.values();
        // Same wrap-around cycling as cycleUpAxis, over the declared order of ImportScalePolicy.
        currentPolicy = vals[(currentPolicy.ordinal() + 1) % vals.length];
        policyBtn.setMessage(policyLabel());
        // Keeps the multiplier editable only under MANUAL. Its value is still parsed and stored
        // whatever the policy.
        manualMultiplierField.active = (currentPolicy == ModelPresetConfig.ImportScalePolicy.MANUAL);
    }

    private Component policyLabel() {
        String s = switch (currentPolicy) {
            case RAW              -> "Raw (no correction)";
            case FBX_METADATA     -> "FBX Metadata";
            case MANUAL           -> "Manual Multiplier";
            case UE_CENTIMETERS   -> "UE Centimeters";
            case BLENDER_METERS   -> "Blender Meters";
        };
        return Component.literal("Policy: " + s);
    }

    private void doConfirm() {
        // Dispatches on the same mode fields the constructor set.
        if (editPreset == null) doImport();
        else if (editNewMode)   doSaveEditNew();
        else                    doSaveEdit();
    }

    // ── import (new mode) ──────────────────────────────────────────────

    private void doImport() {
        String pathStr = pathField.getValue().trim();
        String name    = nameField.getValue().trim();

        // Checks run in order: empty path, unparsable path, missing file, unsupported format, then
        // blank name. The first failure shows a red status and leaves the screen open.
        if (pathStr.isBlank())  { setStatus("Please select a model file.", 0xFFFF5555); return; }
        java.nio.file.Path modelPath;
        try { modelPath = Paths.get(pathStr); }
        catch (InvalidPathException e) { setStatus("Invalid path: " + pathStr, 0xFFFF5555); return; }
        if (!Files.exists(modelPath))  { setStatus("File not found: " + pathStr, 0xFFFF5555); return; }
        if (!AssetFormatSupport.isSupportedModelFile(modelPath.getFileName().toString())) {
            setStatus(AssetFormatSupport.modelImportError(), 0xFFFF5555); return;
        }
        if (name.isBlank())     { setStatus("Please enter a display name.", 0xFFFF5555); return; }

        // The config stores only the file name; the full source path is passed separately to
        // importPreset.
        ModelPresetConfig cfg = buildConfig(name, modelPath.getFileName().toString());
        try {
            ModelPreset preset = PresetManager.getInstance().importPreset(modelPath, cfg, currentEncryptPreset);
            // Loading starts asynchronously after the import call returns, and this screen then
            // returns to the parent.
            preset.loadAsync();
            setStatus("Imported: " + preset.config.name, 0xFF55FF55);
            minecraft.gui.setScreen(parent);
        } catch (Exception e) {
            // Any exception from import or load start is shown as text, and the form stays open
            // for another try.
            setStatus("Import failed: " + e.getMessage(), 0xFFFF5555);
        }
    }

    // ── save edits (edit mode) ─────────────────────────────────────────

    private void doSaveEdit() {
        String name = nameField.getValue().trim();
        if (name.isBlank()) { setStatus("Please enter a display name.", 0xFFFF5555); return; }

        ModelPresetConfig cfg = editPreset.config;
        // Must be compared before cfg.flipUv is overwritten below; afterwards the two values would
        // always match.
        boolean flipChanged = cfg.flipUv != currentFlipUv;

        // The preset's live config is modified in place, so these new values are already in memory
        // before save is attempted.
        cfg.name              = name;
        cfg.author            = authorField.getValue().trim();
        cfg.description       = descField.getValue().trim();
        cfg.scale             = scaleSlider.getScale();
        cfg.upAxis            = currentUpAxis;
        cfg.rotationX         = rotSliderX.getAngle();
        cfg.rotationY         = rotSliderY.getAngle();
        cfg.rotationZ         = rotSliderZ.getAngle();
        cfg.flipUv            = currentFlipUv;
        cfg.thumbnailFlipUv   = currentThumbnailFlipUv;
        cfg.thumbnailFromCurrentSettings = currentThumbnailFromCurrentSettings;
        // Checked against the preset's existing model file, since plain edit mode cannot change
        // it.
        cfg.mmdClothingSimulation = AssetFormatSupport.isMmdModelFile(cfg.modelFile) && currentMmdClothingSimulation;
        cfg.importPolicy      = currentPolicy;
        cfg.manualScaleMultiplier = parseMultiplier();

        try {
            editPreset.save();
            // Only a UV flip change triggers a geometry reload; every other edit is applied by
            // saving and evicting the renderer's cached entry.
            if (flipChanged) editPreset.reloadAsync();
            FBXMofflerClient.getInstance().getRenderer().evictPreset(editPreset.id);
            setStatus("Saved!", 0xFF55FF55);
            minecraft.gui.setScreen(parent);
        } catch (IOException e) {
            setStatus("Save failed: " + e.getMessage(), 0xFFFF5555);
        }
    }

    // ── save + replace file (edit-new mode) ───────────────────────────

    private void doSaveEditNew() {
        String pathStr = pathField.getValue().trim();
        String name    = nameField.getValue().trim();

        // Unlike doImport, the name is checked before the path here.
        if (name.isBlank())    { setStatus("Please enter a display name.", 0xFFFF5555); return; }
        if (pathStr.isBlank()) { setStatus("Please select a model file.",  0xFFFF5555); return; }
        java.nio.file.Path sourcePath;
        try { sourcePath = Paths.get(pathStr); }
        catch (InvalidPathException e) { setStatus("Invalid path: " + pathStr, 0xFFFF5555); return; }
        if (!Files.exists(sourcePath)) { setStatus("File not found: " + pathStr, 0xFFFF5555); return; }
        if (!AssetFormatSupport.isSupportedModelFile(sourcePath.getFileName().toString())) {
            setStatus(AssetFormatSupport.modelImportError(), 0xFFFF5555); return;
        }

        java.nio.file.Path currentModelPath = editPreset.folder.resolve(editPreset.config.modelFile)
                .normalize().toAbsolutePath();
        java.nio.file.Path selectedModelPath = sourcePath.normalize().toAbsolutePath();
        boolean sameModel;
        try {
            // isSameFile follows links and aliases. If it throws, for example because a file is
            // missing, normalized absolute paths are compared instead.
            sameModel = Files.isSameFile(currentModelPath, selectedModelPath);
        } catch (IOException ignored) {
            sameModel = currentModelPath.equals(selectedModelPath);
        }
        // Choosing the preset's own model file is treated as a plain edit, so its texture
        // overrides and model file are kept.
        if (sameModel) {
            doSaveEdit();
            return;
        }

        ModelPresetConfig cfg = editPreset.config;
        // These five fields are snapshotted because only they are restored on failure. The form
        // values written below stay in the config either way.
        var prevModelFile        = cfg.modelFile;
        var prevTextureOverrides = cfg.textureOverrides;
        var prevLinkedId         = cfg.linkedModelPresetId;
        var prevRuntimeMode      = cfg.mmdRuntimeMode;
        var prevClothingSim      = cfg.mmdClothingSimulation;
        cfg.name              = name;
        cfg.author            = authorField.getValue().trim();
        cfg.description       = descField.getValue().trim();
        cfg.scale             = scaleSlider.getScale();
        cfg.upAxis            = currentUpAxis;
        cfg.rotationX         = rotSliderX.getAngle();
        cfg.rotationY         = rotSliderY.getAngle();
        cfg.rotationZ         = rotSliderZ.getAngle();
        cfg.flipUv            = currentFlipUv;
        cfg.thumbnailFlipUv   = currentThumbnailFlipUv;
        cfg.thumbnailFromCurrentSettings = currentThumbnailFromCurrentSettings;
        cfg.importPolicy      = currentPolicy;
        cfg.manualScaleMultiplier = parseMultiplier();
        cfg.modelFile         = sourcePath.getFileName().toString();
        cfg.mmdClothingSimulation = AssetFormatSupport.isMmdModelFile(cfg.modelFile) && currentMmdClothingSimulation;
        // MMD files get SABA_PORT_NO_PHYSICS and all other files get LEGACY_ASSIMP, the same rule
        // buildConfig uses.
        cfg.mmdRuntimeMode    = AssetFormatSupport.isMmdModelFile(cfg.modelFile)
                ? com.jaltevia.customs.fbxmoffler.preset.ModelPresetConfig.MmdRuntimeMode.SABA_PORT_NO_PHYSICS
                : com.jaltevia.customs.fbxmoffler.preset.ModelPresetConfig.MmdRuntimeMode.LEGACY_ASSIMP;
        // The re-imported config's link field is set to the config's own id.
        cfg.linkedModelPresetId = cfg.id;
        // Overrides from the old model are dropped, since they were set up for a different file.
        cfg.textureOverrides  = new java.util.LinkedHashMap<>();

        try {
            ModelPreset preset = PresetManager.getInstance().importPreset(sourcePath, cfg, currentEncryptPreset);
            preset.loadAsync();
            FBXMofflerClient.getInstance().getRenderer().evictPreset(preset.id);
            setStatus("Saved!", 0xFF55FF55);
            minecraft.gui.setScreen(parent);
        } catch (Exception e) {
            // Rolls the five snapshotted fields back so the edited preset still points at its old
            // model if the re-import fails.
            cfg.modelFile             = prevModelFile;
            cfg.textureOverrides      = prevTextureOverrides;
            cfg.linkedModelPresetId   = prevLinkedId;
            cfg.mmdRuntimeMode        = prevRuntimeMode;
            cfg.mmdClothingSimulation = prevClothingSim;
            setStatus("Save failed: " + e.getMessage(), 0xFFFF5555);
        }
    }

    /**
     * Builds a fresh config from the current widgets and toggle fields for new-import mode. The
     * clothing flag and runtime mode are derived from the file name.
     */
    private ModelPresetConfig buildConfig(String name, String modelFileName) {
        ModelPresetConfig cfg = new ModelPresetConfig();
        cfg.name              = name;
        cfg.author            = authorField.getValue().trim();
        cfg.description       = descField.getValue().trim();
        cfg.scale             = scaleSlider.getScale();
        cfg.upAxis            = currentUpAxis;
        cfg.rotationX         = rotSliderX.getAngle();
        cfg.rotationY         = rotSliderY.getAngle();
        cfg.rotationZ         = rotSliderZ.getAngle();
        cfg.flipUv            = currentFlipUv;
        cfg.thumbnailFlipUv   = currentThumbnailFlipUv;
        cfg.thumbnailFromCurrentSettings = currentThumbnailFromCurrentSettings;
        cfg.mmdClothingSimulation = AssetFormatSupport.isMmdModelFile(modelFileName) && currentMmdClothingSimulation;
        cfg.modelFile         = modelFileName;
        cfg.mmdRuntimeMode    = AssetFormatSupport.isMmdModelFile(modelFileName)
                ? com.jaltevia.customs.fbxmoffler.preset.ModelPresetConfig.MmdRuntimeMode.SABA_PORT_NO_PHYSICS
                : com.jaltevia.customs.fbxmoffler.preset.ModelPresetConfig.MmdRuntimeMode.LEGACY_ASSIMP;
        cfg.importPolicy      = currentPolicy;
        cfg.manualScaleMultiplier = parseMultiplier();
        return cfg;
    }

    /**
     * Falls back to 1.0 for text that does not parse and for zero, negative or NaN values.
     * Example: "2.5" gives 2.5, while "abc", "0" and "-3" all give 1.0.
     */
    private float parseMultiplier() {
        try {
            float v = Float.parseFloat(manualMultiplierField.getValue().trim());
            return v > 0 ? v : 1.0f;
        } catch (NumberFormatException e) {
            return 1.0f;
        }
    }

    private void setStatus(String msg, int color) { statusMessage = msg; statusColor = color; }

    // ── scroll helpers ─────────────────────────────────────────────────

    private void saveCurrentValues() {
        // Each copy is guarded, because on the first init none of the widgets exist yet.
        if (pathField           != null) savedPath       = pathField.getValue();
        if (nameField           != null) savedName       = nameField.getValue();
        if (authorField         != null) savedAuthor     = authorField.getValue();
        if (descField           != null) savedDesc       = descField.getValue();
        if (scaleSlider         != null) savedScale      = scaleSlider.getScale();
        if (rotSliderX          != null) savedRotX       = rotSliderX.getAngle();
        if (rotSliderY          != null) savedRotY       = rotSliderY.getAngle();
        if (rotSliderZ          != null) savedRotZ       = rotSliderZ.getAngle();
        if (manualMultiplierField != null) savedMultiplier = manualMultiplierField.getValue();
    }

    /**
     * Every scrollable widget goes through here so the widget list and the natural-Y list stay the
     * same length and in the same order.
     */
    private void addScrollable(AbstractWidget widget, int naturalY) {
        addRenderableWidget(widget);
        scrollableWidgets.add(widget);
        scrollableNaturalYs.add(naturalY);
    }

    private void applyScroll() {
        int contentBottom = height - 32;
        int viewportH     = contentBottom - CONTENT_TOP;
        int maxScroll     = Math.max(0, contentHeight - viewportH);
        // The clamp matters after a resize or re-init shrinks the scroll range, so the old scrollY
        // cannot leave the content shifted off screen.
        scrollY = Math.max(0, Math.min(scrollY, maxScroll));

        // Computed once per pass rather than once per widget.
        boolean mmdModel = isCurrentModelMmd();
        for (int i = 0; i < scrollableWidgets.size(); i++) {
            AbstractWidget w = scrollableWidgets.get(i);
            int naturalY = scrollableNaturalYs.get(i);
            // Example: natural Y 56 at scrollY 40 gives screen Y 16.
            int screenY  = naturalY - scrollY;
            w.setY(screenY);
            // A widget counts as visible while any part of it overlaps the viewport. Example: at
            // screen Y 16 its bottom is 36, which is below 28, so it shows; at screen Y 6 it
            // hides.
            boolean visibleInViewport = screenY + w.getHeight() > CONTENT_TOP
                    && screenY < contentBottom;
            // The clothing button is shown and enabled only for MMD models. Other widgets keep
            // their own active state, so only their visibility is set here.
            if (w == mmdClothingSimBtn) {
                w.visible = mmdModel && visibleInViewport;
                w.active = mmdModel && visibleInViewport;
            } else {
                w.visible = visibleInViewport;
            }
        }
    }

    // ── inner widget: scale slider (0.01 – 5.0) ────────────────────────

    private static final class ScaleSlider extends CyberSliderWidget {
        /**
         * The slider's 0..1 value maps linearly onto this range.
         */
        private static final float MIN = 0.01f, MAX = 5.0f;

        ScaleSlider(int x, int y, int w, int h) {
            // The start value (1 − 0.01) / 4.99 ≈ 0.198 corresponds to a scale of 1.000.
            super(x, y, w, h, Component.literal("Scale: 1.000"), (1f - MIN) / (MAX - MIN));
            configureLinearStepping(MIN, MAX, 0.001f);
        }

        /**
         * Rounds to three decimals. Example: value 0.5 gives 0.01 + 2.495 = 2.505.
         */
        public float getScale() { float raw = MIN + (float) this.value * (MAX - MIN); return Math.round(raw * 1000f) / 1000f; }
        /**
         * Out-of-range scales are clamped. Example: 10 gives value 1 and reads back as 5.0.
         */
        public void  setScale(float s) { this.value = Math.max(0, Math.min(1, (s - MIN) / (MAX - MIN))); updateMessage(); }

        @Override protected void updateMessage() {
            setMessage(Component.literal(String.format("Scale: %.3f", getScale())));
        }
        /**
         * Intentionally empty: the slider pushes nothing while dragging, and the confirm handlers
         * read getScale instead.
         */
        @Override protected void applyValue() {}
    }

    // ── inner widget: rotation slider (−180 to +180°) ──────────────────

    private static final class RotSlider extends CyberSliderWidget {
        private final String axis;

        RotSlider(int x, int y, int w, int h, String axis) {
            // The slider starts at 0.5, which is 0° on the −180..180 range.
            super(x, y, w, h, Component.literal(axis + ": 0°"), 0.5);
            this.axis = axis;
            configureLinearStepping(-180.0D, 180.0D, 1.0D);
        }

        /**
         * Rounds to whole degrees. Example: value 0.25 gives −90 and value 0.5 gives 0.
         */
        public float getAngle()            { return Math.round((-180f + (float) this.value * 360f)); }
        /**
         * Angles outside the range are clamped rather than wrapped. Example: 270 clamps to value 1
         * and reads back as 180.
         */
        public void  setAngle(float angle) { this.value = Math.max(0, Math.min(1, (angle + 180f) / 360f)); updateMessage(); }

        @Override protected void updateMessage() {
            setMessage(Component.literal(axis + ": " + (int) getAngle() + "°"));
        }
        /**
         * Empty for the same reason as in ScaleSlider: angles are read only when the form is
         * saved.
         */
        @Override protected void applyValue() {}
    }
}
