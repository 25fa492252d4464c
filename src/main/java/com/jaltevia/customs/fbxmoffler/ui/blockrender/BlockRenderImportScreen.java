/*
 * Builds a scrollable form for creating a block-render preset from a model file, or for changing
 * the settings of an existing BlockRenderModelPreset. The widgets are rebuilt in init() on every
 * resize, and their values are carried across rebuilds through the saved* fields and the current*
 * toggle state. A scroll offset moves each registered widget from its recorded natural Y, hides
 * widgets that leave the viewport, and draws the field labels relative to each widget's current Y.
 * The confirm button reads the widgets into a BlockRenderPresetConfig. In import mode that config
 * goes to BlockRenderPresetManager.importPreset; in edit mode it is written over the preset's
 * config and saved.
 */
package com.jaltevia.customs.fbxmoffler.ui.blockrender;

import com.jaltevia.customs.fbxmoffler.preset.blockrender.BlockRenderModelPreset;
import com.jaltevia.customs.fbxmoffler.preset.blockrender.BlockRenderPresetConfig;
import com.jaltevia.customs.fbxmoffler.preset.blockrender.BlockRenderPresetManager;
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
 * Import or edit a BlockRender block-render model preset.
 *
 * <p>Import mode: select an FBX/OBJ/GLB file -> configure metadata -> import.</p>
 * <p>Edit mode: open with an existing {@link BlockRenderModelPreset} -> modify settings
 * -> save changes to the preset.</p>
 */
public final class BlockRenderImportScreen extends Screen {
    /**
     * Gray used for every field label except the multiplier label when the policy is not MANUAL.
     */
    private static final int LABEL_COLOR = 0xFFAAAAAA;
    /**
     * Width shared by all form fields and sliders; the Browse button is placed 4 px to the right
     * of it.
     */
    private static final int FIELD_W = 200;

    // --- Layout constants ---
    private static final int ROW_STEP    = 24;   // vertical gap between rows
    private static final int CONTENT_TOP = 28;   // top of scrollable viewport
    // Bottom is derived at runtime as height - 32

    private final Screen parent;
    /**
     * Null in import mode and non-null in edit mode; init, doConfirm and the title all branch on
     * it.
     */
    private final BlockRenderModelPreset editPreset;

    // --- Form widgets ---
    private EditBox pathField;
    private EditBox nameField;
    private EditBox authorField;
    private EditBox descField;
    private ScaleSlider scaleSlider;
    private Button upAxisBtn;
    private Button flipUvBtn;
    private Button thumbnailFlipUvBtn;
    private Button thumbnailFromCurrentSettingsBtn;
    private Button encryptPresetBtn;
    private RotSlider rotSliderX;
    private RotSlider rotSliderY;
    private RotSlider rotSliderZ;
    private Button policyBtn;
    private EditBox manualMultiplierField;
    private TransSlider transSliderX;
    private TransSlider transSliderY;
    private TransSlider transSliderZ;
    private Button browseBtn;
    private Button confirmBtn;
    private Button cancelBtn;

    // --- Scroll machinery ---
    // `scrollableWidgets`  = widgets that scroll.
    // `scrollableNaturalYs`= resting Y for each, used as offset reference.
    private final List<AbstractWidget> scrollableWidgets = new ArrayList<>();
    /**
     * Parallel to scrollableWidgets by index, so both lists must always be appended together,
     * which addScrollable does.
     */
    private final List<Integer>        scrollableNaturalYs = new ArrayList<>();
    /**
     * Pixels the content is shifted up; kept when init reruns and clamped again in applyScroll.
     */
    private int scrollY      = 0;
    /**
     * Natural Y of the content end, including the space above the first row, set in init; with the
     * current rows it is 720.
     */
    private int contentHeight = 0;

    // --- Persisted values (survive rebuilds / window resize) ---
    private String                        savedPath       = "";
    /**
     * These hold widget values between rebuilds: the constructor fills them in edit mode and
     * saveCurrentValues refreshes them before each rebuild.
     */
    private String                        savedName       = "";
    private String                        savedAuthor     = "";
    private String                        savedDesc       = "";
    private float                         savedScale      = 1.0f;
    private float                         savedRotX = 0, savedRotY = 0, savedRotZ = 0;
    private float                         savedTransX = 0, savedTransY = 0, savedTransZ = 0;
    /**
     * Kept as the raw text so a half-typed multiplier survives a resize; it is parsed only by
     * parseMultiplier.
     */
    private String                        savedMultiplier = "1.0";

    // --- Stateful values ---
    private BlockRenderPresetConfig.UpAxis       currentUpAxis       = BlockRenderPresetConfig.UpAxis.Y;
    /**
     * Toggle states live here rather than in the buttons, so they survive rebuilds without being
     * copied in saveCurrentValues.
     */
    private boolean                              currentFlipUv       = true;
    private boolean                              currentThumbnailFlipUv = true;
    private boolean                              currentThumbnailFromCurrentSettings = true;
    /**
     * Fixed by the constructor in edit mode because the encrypt button is disabled there.
     */
    private boolean                              currentEncryptPreset = false;
    private BlockRenderPresetConfig.ImportScalePolicy currentPolicy  =
            BlockRenderPresetConfig.ImportScalePolicy.MANUAL;
    /**
     * An empty message means no status line is drawn.
     */
    private String statusMessage = "";
    private int    statusColor   = 0xFFFFFFFF;

    // -------------------------------------------------------------------------

    /** Import mode — screen creates a new preset from scratch. */
    public BlockRenderImportScreen(Screen parent) {
        // A null preset selects import mode.
        this(parent, null);
    }

    /**
     * Edit mode — pre-populates all fields from {@code editPreset.config},
     * lets the user adjust them, and saves changes to the preset.
     */
    public BlockRenderImportScreen(Screen parent, BlockRenderModelPreset editPreset) {
        // The title names the preset being edited, so it is fixed for the life of the screen.
        super(Component.literal(editPreset == null
                ? "BlockRender - Import Preset"
                : "BlockRender - Edit Preset: " + editPreset.config.name));
        this.parent     = parent;
        this.editPreset = editPreset;
        // Edit mode shows the encrypt toggle as ON only when DollCandice.hasPresetConfig reports
        // one for the preset folder; import mode starts OFF.
        this.currentEncryptPreset = editPreset != null && DollCandice.hasPresetConfig(editPreset.folder);

        if (editPreset != null) {
            BlockRenderPresetConfig cfg = editPreset.config;
            currentUpAxis             = cfg.upAxis;
            currentFlipUv             = cfg.flipUv;
            currentThumbnailFlipUv    = cfg.thumbnailFlipUv;
            currentThumbnailFromCurrentSettings = cfg.thumbnailFromCurrentSettings;
            currentPolicy             = cfg.importPolicy;
            // The path shown is the model file resolved against the preset folder; it is read-only
            // in edit mode and doSaveEdit never reads it.
            savedPath       = editPreset.folder.resolve(cfg.modelFile).toString();
            savedName       = cfg.name;
            savedAuthor     = cfg.author;
            savedDesc       = cfg.description;
            savedScale      = cfg.scale;
            savedRotX       = cfg.rotationX;
            savedRotY       = cfg.rotationY;
            savedRotZ       = cfg.rotationZ;
            savedTransX     = cfg.translationX;
            savedTransY     = cfg.translationY;
            savedTransZ     = cfg.translationZ;
            // Turned into text so the multiplier field can show it; parseMultiplier reads it back
            // when saving.
            savedMultiplier = String.valueOf(cfg.manualScaleMultiplier);
        }
    }

    // -------------------------------------------------------------------------
    // Widget construction
    // -------------------------------------------------------------------------

    @Override
    protected void init() {
        // Must run before the widget fields are replaced; on the first call every field is still
        // null, so the constructor's saved values are kept.
        saveCurrentValues();
        // Cleared because init reruns on resize and the lists must hold only the new widgets, in
        // step with each other.
        scrollableWidgets.clear();
        scrollableNaturalYs.clear();

        int cx   = this.width / 2;
        int left = cx - 150;
        // Each row first adds 12 for its label, places the widget, then adds ROW_STEP + 4 = 28, so
        // the path field sits at 56, the name at 96, the author at 136, and so on.
        int row  = 44;

        // -- Model Path row -------------------------------------------------
        row += 12;
        pathField = new EditBox(this.font, left, row, FIELD_W, 20,
                Component.literal("Model path"));
        pathField.setMaxLength(512);
        pathField.setValue(savedPath);
        // In edit mode the model file cannot change, so both the path field and Browse are
        // disabled.
        pathField.setEditable(editPreset == null);
        addScrollable(pathField, row);

        browseBtn = Button.builder(Component.literal("Browse..."), btn -> browseModel())
                .bounds(left + FIELD_W + 4, row, 60, 20).build();
        browseBtn.active = (editPreset == null);
        addScrollable(browseBtn, row);
        row += ROW_STEP + 4;

        // -- Display Name ---------------------------------------------------
        row += 12;
        nameField = new EditBox(this.font, left, row, FIELD_W, 20,
                Component.literal("Name"));
        nameField.setMaxLength(64);
        nameField.setValue(savedName);
        addScrollable(nameField, row);
        row += ROW_STEP + 4;

        // -- Author ---------------------------------------------------------
        row += 12;
        authorField = new EditBox(this.font, left, row, FIELD_W, 20,
                Component.literal("Author"));
        authorField.setMaxLength(64);
        authorField.setValue(savedAuthor);
        addScrollable(authorField, row);
        row += ROW_STEP + 4;

        // -- Description ----------------------------------------------------
        row += 12;
        descField = new EditBox(this.font, left, row, FIELD_W, 20,
                Component.literal("Description"));
        descField.setMaxLength(128);
        descField.setValue(savedDesc);
        addScrollable(descField, row);
        row += ROW_STEP + 4;

        // -- Scale ----------------------------------------------------------
        row += 12;
        scaleSlider = new ScaleSlider(left, row, FIELD_W, 20);
        scaleSlider.setScale(savedScale);
        addScrollable(scaleSlider, row);
        row += ROW_STEP + 4;

        // -- Up Axis --------------------------------------------------------
        row += 12;
        upAxisBtn = Button.builder(upAxisLabel(), btn -> cycleUpAxis())
                .bounds(left, row, FIELD_W, 20).build();
        addScrollable(upAxisBtn, row);
        row += ROW_STEP + 4;

        // -- Flip UV --------------------------------------------------------
        row += 12;
        flipUvBtn = Button.builder(flipUvLabel(), btn -> cycleFlipUv())
                .bounds(left, row, FIELD_W, 20).build();
        addScrollable(flipUvBtn, row);
        row += ROW_STEP + 4;

        row += 12;
        thumbnailFlipUvBtn = Button.builder(thumbnailFlipUvLabel(), btn -> toggleThumbnailFlipUv())
                .bounds(left, row, FIELD_W, 20).build();
        addScrollable(thumbnailFlipUvBtn, row);
        row += ROW_STEP + 4;

        row += 12;
        thumbnailFromCurrentSettingsBtn = Button.builder(thumbnailFromCurrentSettingsLabel(),
                        btn -> toggleThumbnailFromCurrentSettings())
                .bounds(left, row, FIELD_W, 20).build();
        addScrollable(thumbnailFromCurrentSettingsBtn, row);
        row += ROW_STEP + 4;

        row += 12;
        encryptPresetBtn = Button.builder(encryptPresetLabel(), btn -> toggleEncryptPreset())
                .bounds(left, row, FIELD_W, 20).build();
        // Encryption can only be picked at import time, because importPreset is the only call that
        // takes the flag.
        encryptPresetBtn.active = (editPreset == null);
        addScrollable(encryptPresetBtn, row);
        row += ROW_STEP + 4;

        // -- Rotation (3 sliders) -------------------------------------------
        row += 12;
        rotSliderX = new RotSlider(left, row, FIELD_W, 20, "X");
        // The three sliders are stacked 22 px apart under a single label, and the row then
        // advances 72 instead of 28: 44 for the two extra sliders plus 28.
        rotSliderY = new RotSlider(left, row + 22, FIELD_W, 20, "Y");
        rotSliderZ = new RotSlider(left, row + 44, FIELD_W, 20, "Z");
        rotSliderX.setAngle(savedRotX);
        rotSliderY.setAngle(savedRotY);
        rotSliderZ.setAngle(savedRotZ);
        addScrollable(rotSliderX, row);
        addScrollable(rotSliderY, row + 22);
        addScrollable(rotSliderZ, row + 44);
        row += 72;   // three rows

        // -- Import Policy --------------------------------------------------
        row += 12;
        policyBtn = Button.builder(policyLabel(), btn -> cyclePolicy())
                .bounds(left, row, FIELD_W, 20).build();
        addScrollable(policyBtn, row);
        row += ROW_STEP + 4;

        // Like the other rows, the multiplier label is drawn 12 px above the field.
        row += 12;
        manualMultiplierField = new EditBox(this.font, left, row, FIELD_W, 20,
                Component.literal("1.0"));
        manualMultiplierField.setMaxLength(16);
        manualMultiplierField.setValue(savedMultiplier);
        // The field stays in the layout for every policy but only accepts input under MANUAL;
        // cyclePolicy keeps this flag up to date.
        manualMultiplierField.active = (currentPolicy == BlockRenderPresetConfig.ImportScalePolicy.MANUAL);
        addScrollable(manualMultiplierField, row);
        row += ROW_STEP + 4;

        // -- Translation (3 sliders) ----------------------------------------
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
        // With the current rows, the translation sliders start at 620 and row ends at 692.
        row += 72;

        // -- Measure total scrollable content height ------------------------
        contentHeight = row + 20 + 8;

        // -- Fixed bottom buttons (outside scroll range) --------------------
        int btnY = this.height - 28;
        String confirmLabel = editPreset == null ? "Import" : "Save Changes";
        confirmBtn = Button.builder(Component.literal(confirmLabel), btn -> doConfirm())
                .bounds(cx - 70, btnY, 65, 20).build();
        cancelBtn = Button.builder(Component.literal("Cancel"), btn -> onClose())
                .bounds(cx, btnY, 65, 20).build();
        addRenderableWidget(confirmBtn);
        addRenderableWidget(cancelBtn);

        // Places the scrollable widgets at the kept scrollY, clamped to the new height, before the
        // first frame.
        applyScroll();
    }

    // -------------------------------------------------------------------------

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        // The title is drawn above CONTENT_TOP, outside the clipped area.
        ctx.centeredText(this.font, this.title, this.width / 2, 12, 0xFFFFFFFF);

        // Everything inside the scroll viewport gets a scissor clip
        int left         = this.width / 2 - 150;
        int contentBottom = this.height - 32;

        // The scissor clips only the labels drawn before disableScissor; widgets are drawn later
        // by super and rely on their visible flag instead.
        ctx.enableScissor(0, CONTENT_TOP, this.width, contentBottom);

        // Field labels — always anchored to their widget's CURRENT Y
        // (which applyScroll() keeps updated), so they're clip-safe too
        if (pathField.visible)
            ctx.text(this.font, "Model File:",  left, pathField.getY() - 12,  LABEL_COLOR);
        if (nameField.visible)
            ctx.text(this.font, "Display Name:", left, nameField.getY() - 12, LABEL_COLOR);
        if (authorField.visible)
            ctx.text(this.font, "Author:",       left, authorField.getY() - 12, LABEL_COLOR);
        if (descField.visible)
            ctx.text(this.font, "Description:",  left, descField.getY() - 12,  LABEL_COLOR);
        if (scaleSlider.visible)
            ctx.text(this.font, "Scale:",        left, scaleSlider.getY() - 12, LABEL_COLOR);
        if (upAxisBtn.visible)
            ctx.text(this.font, "Up Axis:",      left, upAxisBtn.getY() - 12,   LABEL_COLOR);
        if (flipUvBtn.visible)
            ctx.text(this.font, "UV Mapping:",   left, flipUvBtn.getY() - 12,   LABEL_COLOR);
        if (thumbnailFlipUvBtn.visible)
            ctx.text(this.font, "Thumbnail UV:", left, thumbnailFlipUvBtn.getY() - 12, LABEL_COLOR);
        if (thumbnailFromCurrentSettingsBtn.visible)
            ctx.text(this.font, "Thumbnail Pose:", left,
                    thumbnailFromCurrentSettingsBtn.getY() - 12, LABEL_COLOR);
        // A single label covers all three rotation sliders, anchored to the X slider.
        if (rotSliderX.visible)
            ctx.text(this.font, "Rotations:",    left, rotSliderX.getY() - 12,  LABEL_COLOR);
        if (policyBtn.visible)
            ctx.text(this.font, "Import Policy:", left, policyBtn.getY() - 12,  LABEL_COLOR);
        if (manualMultiplierField.visible) {
            // The grayed "(N/A)" text matches the inactive field that cyclePolicy sets for every
            // policy other than MANUAL.
            if (currentPolicy == BlockRenderPresetConfig.ImportScalePolicy.MANUAL) {
                ctx.text(this.font, "Multiplier:", left, manualMultiplierField.getY() - 12, LABEL_COLOR);
            } else {
                ctx.text(this.font, "Multiplier: (N/A)", left, manualMultiplierField.getY() - 12, 0xFF666666);
            }
        }
        if (transSliderX.visible)
            ctx.text(this.font, "Translation (-5.00 .. 5.00, size units):",
                    left, transSliderX.getY() - 12, LABEL_COLOR);

        ctx.disableScissor();

        // Scrollbar (outside scissor, right edge)
        int viewportH = contentBottom - CONTENT_TOP;
        // The bar is drawn only when the content is taller than the viewport.
        if (contentHeight > viewportH) {
            // The bar is sized by the visible fraction, at least 16 px. With a viewport of 420 and
            // content of 720, barH is 420*420/720 = 245. At scrollY 150 (maxScroll 300), barY is
            // 28 + 150*175/300 = 115.
            int barH    = Math.max(16, viewportH * viewportH / contentHeight);
            int maxScroll = contentHeight - viewportH;
            // The thumb moves over viewportH - barH pixels as scrollY goes from 0 to maxScroll;
            // the maxScroll check guards the division.
            int barY    = CONTENT_TOP + (maxScroll > 0 ? scrollY * (viewportH - barH) / maxScroll : 0);
            ctx.fill(this.width - 6, CONTENT_TOP,       this.width - 2, contentBottom,         0x40FFFFFF);
            ctx.fill(this.width - 6, barY,               this.width - 2, barY + barH,           0xCCFFFFFF);
        }

        // Status message — fixed position above bottom buttons
        if (!statusMessage.isEmpty()) {
            // Drawn at height - 46, just above the fixed buttons at height - 28, so it never
            // scrolls.
            ctx.centeredText(this.font, statusMessage,
                    this.width / 2, this.height - 46, statusColor);
        }

        // Called last so the widgets are drawn over the labels, with the scissor already off.
        super.extractRenderState(ctx, mouseX, mouseY, delta);
    }

    // -------------------------------------------------------------------------
    // Scroll handling
    // -------------------------------------------------------------------------

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        int contentBottom = this.height - 32;
        int viewportH     = contentBottom - CONTENT_TOP;
        // Kept at 0 or more, so short content cannot scroll.
        int maxScroll     = Math.max(0, contentHeight - viewportH);

        // Each wheel notch moves 12 px, and scrolling up lowers scrollY. For example, with
        // maxScroll 300 and scrollY 290, one notch down gives 302, which is clamped to 300.
        scrollY = (int) Math.max(0, Math.min(maxScroll, scrollY - verticalAmount * 12));
        applyScroll();
        // The event is consumed wherever the pointer is, so any wheel movement scrolls the form.
        return true;
    }

    // -------------------------------------------------------------------------

    @Override
    public void onClose() {
        // Returns to the screen that opened this one; any unsaved form values are discarded.
        this.minecraft.gui.setScreen(this.parent);
    }

    // -------------------------------------------------------------------------
    // Browse
    // -------------------------------------------------------------------------

    private void browseModel() {
        String result;
        // The UTF8 pattern strings are allocated on this stack, so the dialog call has to stay
        // inside the try block while they are still valid.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            String[] patterns = nonMmdModelDialogPatterns();
            PointerBuffer filterPatterns = stack.mallocPointer(patterns.length);
            for (String pattern : patterns) {
                filterPatterns.put(stack.UTF8(pattern));
            }
            // flip() sets the buffer limit to the number of patterns written, which is the filter
            // count the dialog uses.
            filterPatterns.flip();
            // This blocks until the native dialog closes. It starts in the user's home directory
            // and allows a single selection.
            result = TinyFileDialogs.tinyfd_openFileDialog(
                    "Select BlockRender Model File",
                    System.getProperty("user.home"),
                    filterPatterns,
                    "Model Files (*.fbx, *.obj, *.glb)",
                    false);
        }

        // A null or blank result means the dialog was cancelled, and the form is left unchanged.
        if (result != null && !result.isBlank()) {
            pathField.setValue(result);
            // A name the user already typed is never overwritten.
            if (nameField.getValue().isBlank()) {
                Path p = Paths.get(result);
                // Removes only the last extension and turns underscores and hyphens into spaces,
                // so "my_old-chair.v2.fbx" becomes "my old chair.v2".
                String stem = p.getFileName().toString()
                        .replaceFirst("\\.[^.]+$", "")
                        .replace("_", " ")
                        .replace("-", " ");
                nameField.setValue(stem);
            }
        }
    }

    // -------------------------------------------------------------------------
    // Up Axis
    // -------------------------------------------------------------------------

    private void cycleUpAxis() {
        BlockRenderPresetConfig.UpAxis[] vals = BlockRenderPresetConfig.UpAxis.values();
        // Moves to the next constant in declaration order and wraps around at the end.
        currentUpAxis = vals[(currentUpAxis.ordinal() + 1) % vals.length];
        upAxisBtn.setMessage(upAxisLabel());
    }

    private Component upAxisLabel() {
        // The switch has no default, so a new UpAxis constant stops this from compiling until it
        // gets a case.
        String s = switch (currentUpAxis) {
            case Y -> "Y";
            case Z -> "Z";
            case X -> "X";
        };
        return Component.literal("Up Axis: " + s);
    }

    // -------------------------------------------------------------------------
    // Flip UV
    // -------------------------------------------------------------------------

    private void cycleFlipUv() {
        // Only the screen state and the label change here; nothing is applied to a preset before
        // confirm.
        currentFlipUv = !currentFlipUv;
        if (flipUvBtn != null) flipUvBtn.setMessage(flipUvLabel());
    }

    private Component flipUvLabel() {
        // The text is rebuilt from the current flag each time the button message is set.
        return Component.literal((currentFlipUv ? "[x] " : "[ ] ") + "Flip UV");
    }

    private void toggleThumbnailFlipUv() {
        // Stored as the config's thumbnailFlipUv, separately from the model's flipUv.
        currentThumbnailFlipUv = !currentThumbnailFlipUv;
        if (thumbnailFlipUvBtn != null) thumbnailFlipUvBtn.setMessage(thumbnailFlipUvLabel());
    }

    private Component thumbnailFlipUvLabel() {
        return Component.literal((currentThumbnailFlipUv ? "[x] " : "[ ] ") + "Flip Thumbnail UV");
    }

    private void toggleThumbnailFromCurrentSettings() {
        // Stored as thumbnailFromCurrentSettings when the config is built or saved.
        currentThumbnailFromCurrentSettings = !currentThumbnailFromCurrentSettings;
        if (thumbnailFromCurrentSettingsBtn != null) {
            thumbnailFromCurrentSettingsBtn.setMessage(thumbnailFromCurrentSettingsLabel());
        }
    }

    private Component thumbnailFromCurrentSettingsLabel() {
        // Unlike the other toggles, the check box comes after the text.
        return Component.literal("Thumbnail from current settings "
                + (currentThumbnailFromCurrentSettings ? "[x]" : "[ ]"));
    }

    private void toggleEncryptPreset() {
        // Read only by doImport, which passes it to importPreset; in edit mode the button is
        // disabled.
        currentEncryptPreset = !currentEncryptPreset;
        if (encryptPresetBtn != null) encryptPresetBtn.setMessage(encryptPresetLabel());
    }

    private Component encryptPresetLabel() {
        // The label shows ON or OFF rather than a check box.
        return Component.literal("Encrypt Preset: " + (currentEncryptPreset ? "ON" : "OFF"));
    }

    // -------------------------------------------------------------------------
    // Import Policy
    // -------------------------------------------------------------------------

    private void cyclePolicy() {
        BlockRenderPresetConfig.ImportScalePolicy[] vals =
                BlockRenderPresetConfig.ImportScalePolicy.values();
        // Moves to the next policy in declaration order and wraps around at the end.
        currentPolicy = vals[(currentPolicy.ordinal() + 1) % vals.length];
        policyBtn.setMessage(policyLabel());
        // Updated together with the label so the field only takes input under MANUAL; the
        // multiplier label in extractRenderState follows the same rule.
        manualMultiplierField.active = (currentPolicy == BlockRenderPresetConfig.ImportScalePolicy.MANUAL);
    }

    private Component policyLabel() {
        // Every ImportScalePolicy constant needs a case here, because the switch expression has no
        // default.
        String s = switch (currentPolicy) {
            case RAW            -> "Raw";
            case FBX_METADATA   -> "FBX Metadata";
            case MANUAL         -> "Manual Multiplier";
            case UE_CENTIMETERS -> "UE Centimeters";
            case BLENDER_METERS -> "Blender Meters";
        };
        return Component.literal("Policy: " + s);
    }

    // -------------------------------------------------------------------------
    // Confirm / Save
    // -------------------------------------------------------------------------

    private void doConfirm() {
        // The screen mode picks the path: a new preset is imported, or the edited preset is
        // written in place.
        if (editPreset != null) doSaveEdit();
        else                    doImport();
    }

    private void doImport() {
        // Both inputs are trimmed, so input made only of spaces counts as empty.
        String pathStr = pathField.getValue().trim();
        String name    = nameField.getValue().trim();

        // Checks run in order and stop at the first failure, which is shown in the status line
        // while the screen stays open.
        if (pathStr.isBlank()) {
            setStatus("Please select a model file.", 0xFFFF5555);
            return;
        }
        Path modelPath;
        try {
            // Paths.get throws InvalidPathException on text the file system cannot parse, such as
            // illegal characters.
            modelPath = Paths.get(pathStr);
        } catch (InvalidPathException e) {
            setStatus("Invalid path: " + pathStr, 0xFFFF5555);
            return;
        }
        if (!Files.exists(modelPath)) {
            setStatus("File not found: " + pathStr, 0xFFFF5555);
            return;
        }
        // Typed paths are checked here as well, because the file dialog filter only limits what
        // Browse offers.
        if (!AssetFormatSupport.isSupportedModelFile(modelPath.getFileName().toString())) {
            setStatus(AssetFormatSupport.modelImportError(), 0xFFFF5555);
            return;
        }
        // Files that pass the format check can still be rejected here as MMD models.
        if (AssetFormatSupport.isMmdModelFile(modelPath.getFileName().toString())) {
            setStatus("MMD models are disabled for BlockRender presets.", 0xFFFF5555);
            return;
        }
        if (name.isBlank()) {
            setStatus("Please enter a display name.", 0xFFFF5555);
            return;
        }

        // The config stores only the file name; the full path is passed separately to
        // importPreset.
        BlockRenderPresetConfig cfg = buildConfig(name, modelPath.getFileName().toString());
        try {
            BlockRenderModelPreset preset = BlockRenderPresetManager.getInstance()
                    .importPreset(modelPath, cfg, currentEncryptPreset);
            // The new preset starts loading in the background, and the screen returns to its
            // parent without waiting.
            preset.loadAsync();
            // The status is set just before the screen is replaced.
            setStatus("Imported: " + preset.config.name, 0xFF55FF55);
            this.minecraft.gui.setScreen(this.parent);
        } catch (Exception e) {
            // Any exception from the import or the load call keeps the screen open with its
            // message, and the form is left as it was.
            setStatus("Import failed: " + e.getMessage(), 0xFFFF5555);
        }
    }

    private void doSaveEdit() {
        // Only the name is validated; the other fields are bounded by their sliders or fall back
        // in parseMultiplier.
        String name = nameField.getValue().trim();
        if (name.isBlank()) {
            setStatus("Please enter a display name.", 0xFFFF5555);
            return;
        }

        // This is the preset's own config object, so the assignments below change it directly,
        // before save is called.
        BlockRenderPresetConfig cfg = editPreset.config;
        // Check if geometry-affecting settings changed BEFORE we overwrite them
        boolean needsReload = cfg.flipUv != currentFlipUv;

        // modelFile is not reassigned, because the path cannot be changed in edit mode.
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
        cfg.translationX      = transSliderX.getValue();
        cfg.translationY      = transSliderY.getValue();
        cfg.translationZ      = transSliderZ.getValue();

        try {
            // Writes the changed config for the preset; a failure skips the reload and the screen
            // change.
            editPreset.save();
            // Reload the mesh whenever flipUv changed
            if (needsReload) {
                // The reload runs in the background and the screen closes right away.
                editPreset.reloadAsync();
            }
            setStatus("Saved!", 0xFF55FF55);
            this.minecraft.gui.setScreen(this.parent);
        } catch (Exception e) {
            // On failure the screen stays open with the message.
            setStatus("Save failed: " + e.getMessage(), 0xFFFF5555);
        }
    }

    private BlockRenderPresetConfig buildConfig(String name, String modelFileName) {
        // Writes the same fields as doSaveEdit, plus modelFile, into a new config.
        BlockRenderPresetConfig cfg = new BlockRenderPresetConfig();
        cfg.name                  = name;
        cfg.author                = authorField.getValue().trim();
        cfg.description           = descField.getValue().trim();
        cfg.scale                 = scaleSlider.getScale();
        cfg.upAxis                = currentUpAxis;
        cfg.rotationX             = rotSliderX.getAngle();
        cfg.rotationY             = rotSliderY.getAngle();
        cfg.rotationZ             = rotSliderZ.getAngle();
        cfg.flipUv                = currentFlipUv;
        cfg.thumbnailFlipUv       = currentThumbnailFlipUv;
        cfg.thumbnailFromCurrentSettings = currentThumbnailFromCurrentSettings;
        cfg.modelFile             = modelFileName;
        cfg.importPolicy          = currentPolicy;
        cfg.manualScaleMultiplier = parseMultiplier();
        cfg.translationX          = transSliderX.getValue();
        cfg.translationY          = transSliderY.getValue();
        cfg.translationZ          = transSliderZ.getValue();
        return cfg;
    }

    private float parseMultiplier() {
        try {
            // Falls back to 1.0 on text that cannot be parsed or on values that are not above
            // zero. For example, "2.5" gives 2.5, while "abc", "0", "-3" and "NaN" all give 1.0.
            float v = Float.parseFloat(manualMultiplierField.getValue().trim());
            return v > 0f ? v : 1.0f;
        } catch (Exception ignored) {
            return 1.0f;
        }
    }

    // -------------------------------------------------------------------------

    private void setStatus(String msg, int color) {
        // The message stays until it is replaced; nothing clears it on a timer.
        this.statusMessage = msg;
        this.statusColor   = color;
    }

    // -------------------------------------------------------------------------
    // State persistence
    // -------------------------------------------------------------------------

    private void saveCurrentValues() {
        // Each null check covers the first init, before any widget exists.
        if (pathField != null)             savedPath       = pathField.getValue();
        if (nameField != null)             savedName       = nameField.getValue();
        if (authorField != null)           savedAuthor     = authorField.getValue();
        if (descField != null)             savedDesc       = descField.getValue();
        if (scaleSlider != null)           savedScale      = scaleSlider.getScale();
        if (rotSliderX != null)            savedRotX       = rotSliderX.getAngle();
        if (rotSliderY != null)            savedRotY       = rotSliderY.getAngle();
        if (rotSliderZ != null)            savedRotZ       = rotSliderZ.getAngle();
        if (transSliderX != null)          savedTransX     = transSliderX.getValue();
        if (transSliderY != null)          savedTransY     = transSliderY.getValue();
        if (transSliderZ != null)          savedTransZ     = transSliderZ.getValue();
        // Toggle and policy state is not copied here, because it is already kept in the current*
        // fields.
        if (manualMultiplierField != null) savedMultiplier = manualMultiplierField.getValue();
    }

    // -------------------------------------------------------------------------
    // Scroll helpers
    // -------------------------------------------------------------------------

    /** Registers a widget as scrollable and records its natural (resting) Y. */
    private void addScrollable(net.minecraft.client.gui.components.AbstractWidget widget, int naturalY) {
        // Adds the widget for rendering and input as well, so scrollable widgets must not also be
        // added by hand.
        addRenderableWidget(widget);
        scrollableWidgets.add(widget);
        scrollableNaturalYs.add(naturalY);
    }

    /** Moves every scrollable widget to {@code naturalY - scrollY} and sets its visibility. */
    private void applyScroll() {
        int contentBottom = this.height - 32;
        int viewportH     = contentBottom - CONTENT_TOP;
        int maxScroll     = Math.max(0, contentHeight - viewportH);
        // Clamped again here because a resize or rebuild can shrink maxScroll below the kept
        // scrollY.
        scrollY           = Math.max(0, Math.min(scrollY, maxScroll));

        for (int i = 0; i < scrollableWidgets.size(); i++) {
            net.minecraft.client.gui.components.AbstractWidget w = scrollableWidgets.get(i);
            int naturalY = scrollableNaturalYs.get(i);
            // For example, with scrollY 40, the path field at natural Y 56 moves to 16.
            int screenY  = naturalY - scrollY;
            w.setY(screenY);
            // A widget stays visible while any part of it is inside the viewport. The path field
            // at 16 is still visible, because 16 + 20 > 28, although its label at 4 is clipped.
            w.visible = (screenY + w.getHeight() > CONTENT_TOP) && (screenY < contentBottom);
        }
    }

    // -------------------------------------------------------------------------
    // Inner widget: Scale (0.01 to 5.00, clipped to 3 decimal places)
    // -------------------------------------------------------------------------

    private static final class ScaleSlider extends CyberSliderWidget {
        /**
         * Slider position 0 maps to MIN and position 1 maps to MAX, so scale = MIN + value * 4.99.
         */
        private static final float MIN = 0.01f;
        private static final float MAX = 5.0f;

        ScaleSlider(int x, int y, int w, int h) {
            super(x, y, w, h, Component.literal("Scale: 1.000"), 0.198396802732052490);
            configureLinearStepping(0.01f, MAX, 0.001f);
        }

        /** Returns the real scale clipped to 3 decimal places. */
        float getScale() {
            // For example, a position of 0.5 gives 0.01 + 0.5 * 4.99 = 2.505, which rounds to
            // 2.505.
            float raw = MIN + (float) value * (MAX - MIN);
            return Math.round(raw * 1000f) / 1000f;
        }

        void setScale(float s) {
            // Clamped to the slider's 0..1 range, so out-of-range scales are pinned to 0.01 or
            // 5.0. For example, setScale(1.0) gives 0.99 / 4.99, which getScale turns back into
            // 1.0.
            value = Math.max(0f, Math.min(1f, (s - MIN) / (MAX - MIN)));
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.literal(String.format(Locale.ROOT, "Scale: %.3f", getScale())));
        }

        @Override
        protected void applyValue() { /* handled via getScale() */ }
    }

    // -------------------------------------------------------------------------
    // Inner widget: Rotation in degrees (-180 to 180, integer)
    // -------------------------------------------------------------------------

    private static final class RotSlider extends CyberSliderWidget {
        private final String axis;

        RotSlider(int x, int y, int w, int h, String axis) {
            super(x, y, w, h, Component.literal(axis + ": 0deg"), 0.5);
            this.axis = axis;
            configureLinearStepping(-180.0, 180.0, 1.0);
        }

        /** Returns integer degrees. */
        float getAngle() {
            // Math.round returns an int here. For example, a position of 0.75 gives -180 + 270 =
            // 90.
            return Math.round(-180.0f + (float) value * 360.0f);
        }

        void setAngle(float angle) {
            // Angles outside -180..180 are pinned to the ends. For example, 200 becomes 1.0, which
            // reads back as 180.
            value = Math.max(0f, Math.min(1f, (angle + 180f) / 360f));
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.literal(axis + ": " + (int) getAngle() + "deg"));
        }

        @Override
        protected void applyValue() { /* handled via getAngle() */ }
    }

    // -------------------------------------------------------------------------
    // Inner widget: Translation (-5.00 to 5.00, clipped to 2 decimal places)
    // -------------------------------------------------------------------------

    private static final class TransSlider extends CyberSliderWidget {
        private static final float MIN = -5.0f;
        private static final float MAX =  5.0f;
        private final String axis;

        TransSlider(int x, int y, int w, int h, String axis) {
            super(x, y, w, h, Component.literal(axis + ": 0.00"), 0.5);
            this.axis = axis;
            configureLinearStepping(MIN, MAX, 0.01f);
        }

        /** Returns value clipped to 2 decimal places. */
        float getValue() {
            // Position 0.5 maps to 0. For example, 0.6234 gives 1.234, which rounds to 1.23.
            float raw = MIN + (float) value * (MAX - MIN);
            return Math.round(raw * 100f) / 100f;
        }

        void setValue(float v) {
            // The value is clamped before it is normalized, so an input of 7 becomes a position of
            // 1.0 and reads back as 5.00.
            float clamped = Math.max(MIN, Math.min(MAX, v));
            value = (clamped - MIN) / (MAX - MIN);
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.literal(String.format(Locale.ROOT, "%s: %.2f", axis, getValue())));
        }

        @Override
        protected void applyValue() { /* handled via getValue() */ }
    }

    private static String[] nonMmdModelDialogPatterns() {
        // Upper- and lower-case forms of each extension are listed; these match the three formats
        // named in the dialog's filter description.
        return new String[] { "*.fbx", "*.FBX", "*.obj", "*.OBJ", "*.glb", "*.GLB" };
    }
}
