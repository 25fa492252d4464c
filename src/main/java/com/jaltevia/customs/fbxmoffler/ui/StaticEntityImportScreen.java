/*
 * Builds a scrollable form that either creates a static entity preset from a model file or changes
 * an existing preset's config, then passes the result to StaticEntityPresetManager or to the
 * preset's own save. init places every form widget at a fixed natural Y, records it for scrolling,
 * and restores values from the saved* fields. The constructor seeds those fields in edit mode, and
 * saveCurrentValues refreshes them before each rebuild. Scrolling only shifts widgets and toggles
 * their visibility through applyScroll, while extractRenderState draws each label relative to its
 * widget's current Y. The confirm button routes to doImport or doSaveEdit depending on whether an
 * edit preset was given, and both read the same widgets and toggle fields to fill a
 * BlockRenderPresetConfig.
 */
package com.jaltevia.customs.fbxmoffler.ui;

import com.jaltevia.customs.fbxmoffler.preset.blockrender.BlockRenderModelPreset;
import com.jaltevia.customs.fbxmoffler.preset.blockrender.BlockRenderPresetConfig;
import com.jaltevia.customs.fbxmoffler.preset.staticentity.StaticEntityPresetManager;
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
 * Unified screen for importing (new) and editing (existing) Static Entity presets.
 *
 * <p>In <b>import mode</b> ({@link #StaticEntityImportScreen(Screen)}) the user picks a model file,
 * configures all parameters, then clicks "Import".  In <b>edit mode</b>
 * ({@link #StaticEntityImportScreen(Screen, BlockRenderModelPreset)}) the config is pre-loaded, the
 * model-file picker is disabled, and clicking "Save Changes" persists the modifications via
 * {@link BlockRenderModelPreset#save()}.</p>
 */
public final class StaticEntityImportScreen extends Screen {
    private static final int LABEL_COLOR = 0xFFAAAAAA;
    /**
     * Width shared by every form field and toggle button; the Browse button sits FIELD_W + 4 px to
     * the right of the path field.
     */
    private static final int FIELD_W     = 200;
    /**
     * Only the rotation and translation blocks advance by this; every other row advances by its
     * own 12 + 28.
     */
    private static final int ROW_STEP    = 24; // field height (20) + 4 px gap

    /** Y where the scrollable content area begins (just below the title). */
    private static final int CONTENT_TOP = 28;

    /**
     * Screen restored by onClose and after a successful import or save.
     */
    private final Screen parent;
    /** {@code null} in import mode; the preset being edited in edit mode. */
    private final BlockRenderModelPreset editPreset;

    // ── Widgets ────────────────────────────────────────────────────────────────
    private EditBox   pathField;
    private EditBox   nameField;
    private EditBox   authorField;
    private EditBox   descField;
    private ScaleSlider scaleSlider;
    private Button    upAxisBtn;
    private Button    flipUvBtn;
    private Button    thumbnailFlipUvBtn;
    private Button    thumbnailFromCurrentSettingsBtn;
    private Button    encryptPresetBtn;
    private RotSlider rotSliderX;
    private RotSlider rotSliderY;
    private RotSlider rotSliderZ;
    private Button    policyBtn;
    private EditBox   manualMultiplierField;
    private TransSlider transSliderX;
    private TransSlider transSliderY;
    private TransSlider transSliderZ;
    /**
     * Like pathField and encryptPresetBtn, this button is made inactive in edit mode.
     */
    private Button    browseBtn;
    /**
     * Confirm and cancel are added without addScrollable, so they stay fixed at the bottom
     * whatever scrollY is.
     */
    private Button    confirmBtn;
    private Button    cancelBtn;

    // ── Scroll state ───────────────────────────────────────────────────────────
    /** Scrollable widgets together with their natural (unscrolled) Y positions. */
    private final List<AbstractWidget> scrollableWidgets = new ArrayList<>();
    /**
     * Index-aligned with scrollableWidgets: entry i is the Y that widget i has when scrollY is 0.
     */
    private final List<Integer>        scrollableNaturalYs = new ArrayList<>();
    /**
     * Pixels the content is shifted up; applyScroll keeps it between 0 and contentHeight minus the
     * viewport height, and because init does not reset it, a resize keeps the position when it is
     * still in range.
     */
    private int scrollY      = 0;
    /**
     * Natural Y just past the last row plus padding, measured from the screen top rather than from
     * CONTENT_TOP; with the current rows it comes to 720.
     */
    private int contentHeight = 0;

    // ── Saved values (preserved across init() calls on resize) ────────────────
    private String savedPath = "";
    private String savedName = "";
    private String savedAuthor = "";
    private String savedDesc  = "";
    private float  savedScale = 1.0f;
    private float  savedRotX  = 0f;
    private float  savedRotY  = 0f;
    private float  savedRotZ  = 0f;
    private float  savedTransX = 0f;
    private float  savedTransY = 0f;
    private float  savedTransZ = 0f;
    /**
     * Kept as text so whatever the user typed, even an unparsable value, survives a rebuild; it is
     * parsed only on confirm.
     */
    private String savedMultiplier = "1.0";

    // ── Current-state fields ───────────────────────────────────────────────────
    private BlockRenderPresetConfig.UpAxis upAxis = BlockRenderPresetConfig.UpAxis.Y;
    /**
     * Toggle and cycle states live in these fields rather than in widgets, so init only rebuilds
     * the button labels from them and saveCurrentValues needs no snapshot of them.
     */
    private boolean currentFlipUv = true;
    private boolean currentThumbnailFlipUv = true;
    private boolean currentThumbnailFromCurrentSettings = true;
    /**
     * In edit mode this starts from DollCandice.hasPresetConfig on the preset folder and cannot be
     * toggled, because encryptPresetBtn is inactive; doSaveEdit never reads it.
     */
    private boolean currentEncryptPreset = false;
    /**
     * manualMultiplierField is active only while this is MANUAL.
     */
    private BlockRenderPresetConfig.ImportScalePolicy currentPolicy =
            BlockRenderPresetConfig.ImportScalePolicy.MANUAL;

    // ── Status ─────────────────────────────────────────────────────────────────
    private String statusMessage = "";
    /**
     * Set together with statusMessage by setStatus; an empty message draws nothing.
     */
    private int    statusColor   = 0xFFFFFFFF;

    // ── Constructors ───────────────────────────────────────────────────────────

    /** Creates a screen in <em>import</em> mode. */
    public StaticEntityImportScreen(Screen parent) {
        // A null preset selects import mode everywhere on this screen.
        this(parent, null);
    }

    /** Creates a screen in <em>edit</em> mode for the given preset. */
    public StaticEntityImportScreen(Screen parent, BlockRenderModelPreset editPreset) {
        // The title is computed inline because the super call must come before editPreset is
        // stored.
        super(Component.literal(
                editPreset == null
                        ? "Static Entity - Import Preset"
                        : "Static Entity - Edit Preset: " + editPreset.config.name));
        this.parent     = parent;
        this.editPreset = editPreset;

        // Pre-populate state from the preset being edited
        this.currentEncryptPreset = editPreset != null && DollCandice.hasPresetConfig(editPreset.folder);
        // Copies every config value into the saved* and current* fields so that the first init
        // fills the widgets from them.
        if (editPreset != null) {
            this.upAxis               = editPreset.config.upAxis;
            this.currentFlipUv        = editPreset.config.flipUv;
            this.currentThumbnailFlipUv = editPreset.config.thumbnailFlipUv;
            this.currentThumbnailFromCurrentSettings = editPreset.config.thumbnailFromCurrentSettings;
            this.currentPolicy        = editPreset.config.importPolicy;
            // Shows the absolute model path built from the preset folder and the stored file name;
            // pathField is read-only in edit mode, and doSaveEdit never writes modelFile back.
            this.savedPath            = editPreset.folder.resolve(editPreset.config.modelFile).toString();
            this.savedName            = editPreset.config.name;
            this.savedAuthor          = editPreset.config.author;
            this.savedDesc            = editPreset.config.description;
            this.savedScale           = editPreset.config.scale;
            this.savedRotX            = editPreset.config.rotationX;
            this.savedRotY            = editPreset.config.rotationY;
            this.savedRotZ            = editPreset.config.rotationZ;
            this.savedTransX          = editPreset.config.translationX;
            this.savedTransY          = editPreset.config.translationY;
            this.savedTransZ          = editPreset.config.translationZ;
            // Stored as text to match the field: a multiplier of 2.0f becomes "2.0".
            this.savedMultiplier      = String.valueOf(editPreset.config.manualScaleMultiplier);
        }
    }

    // ── Lifecycle ──────────────────────────────────────────────────────────────

    @Override
    protected void init() {
        // Snapshots live widget values before they are replaced; on the first init every widget is
        // still null, so the values seeded by the constructor are kept.
        saveCurrentValues();
        // Drops the old widgets from the scroll lists so each init registers only the new set;
        // otherwise applyScroll would also move stale widgets.
        scrollableWidgets.clear();
        scrollableNaturalYs.clear();

        int cx = this.width / 2;
        // The form starts 150 px left of centre; the 200 px field, a 4 px gap and the 60 px Browse
        // button span 264 px.
        int left = cx - 150;
        // Row cursor in natural coordinates; each single-widget row adds 12 for the label above it
        // and 28 for the widget and its gap, so the path field lands at Y 56, the name field at
        // 96, and each later row 40 further down.
        int row  = CONTENT_TOP + 16;

        // Row 0: Model file picker (editable in import mode only) ─────────────
        row += 12;
        pathField = new EditBox(this.font, left, row, FIELD_W, 20, Component.literal("Model path"));
        pathField.setMaxLength(512);
        pathField.setValue(savedPath);
        // The path can be typed or browsed only in import mode; edit mode keeps the model file
        // fixed.
        pathField.setEditable(editPreset == null);
        addScrollable(pathField, row);

        browseBtn = Button.builder(Component.literal("Browse..."), btn -> browseModel())
                .bounds(left + FIELD_W + 4, row, 60, 20).build();
        browseBtn.active = (editPreset == null);
        addScrollable(browseBtn, row);
        row += 28;

        // Row 1: Display name ──────────────────────────────────────────────────
        row += 12;
        nameField = new EditBox(this.font, left, row, FIELD_W, 20, Component.literal("Name"));
        nameField.setMaxLength(64);
        nameField.setValue(savedName);
        addScrollable(nameField, row);
        row += 28;

        // Row 2: Author ────────────────────────────────────────────────────────
        row += 12;
        authorField = new EditBox(this.font, left, row, FIELD_W, 20, Component.literal("Author"));
        authorField.setMaxLength(64);
        authorField.setValue(savedAuthor);
        addScrollable(authorField, row);
        row += 28;

        // Row 3: Description ───────────────────────────────────────────────────
        row += 12;
        descField = new EditBox(this.font, left, row, FIELD_W, 20, Component.literal("Description"));
        descField.setMaxLength(128);
        descField.setValue(savedDesc);
        addScrollable(descField, row);
        row += 28;

        // Row 4: Scale slider ──────────────────────────────────────────────────
        row += 12;
        scaleSlider = new ScaleSlider(left, row, FIELD_W, 20);
        scaleSlider.setScale(savedScale);
        addScrollable(scaleSlider, row);
        row += 28;

        // Row 5: Up Axis button ────────────────────────────────────────────────
        row += 12;
        upAxisBtn = Button.builder(upAxisLabel(), btn -> cycleUpAxis())
                .bounds(left, row, FIELD_W, 20).build();
        addScrollable(upAxisBtn, row);
        row += 28;

        // Row 6: Flip UV ───────────────────────────────────────────────────────
        row += 12;
        flipUvBtn = Button.builder(flipUvLabel(), btn -> cycleFlipUv())
                .bounds(left, row, FIELD_W, 20).build();
        addScrollable(flipUvBtn, row);
        row += 28;

        // Row 7: Thumbnail Flip UV ─────────────────────────────────────────────
        row += 12;
        thumbnailFlipUvBtn = Button.builder(thumbnailFlipUvLabel(), btn -> toggleThumbnailFlipUv())
                .bounds(left, row, FIELD_W, 20).build();
        addScrollable(thumbnailFlipUvBtn, row);
        row += 28;

        // Row 8: Thumbnail From Current Settings ───────────────────────────────
        row += 12;
        thumbnailFromCurrentSettingsBtn = Button.builder(thumbnailFromCurrentSettingsLabel(),
                        btn -> toggleThumbnailFromCurrentSettings())
                .bounds(left, row, FIELD_W, 20).build();
        addScrollable(thumbnailFromCurrentSettingsBtn, row);
        row += 28;

        // Row 9: Encrypt Preset ────────────────────────────────────────────────
        row += 12;
        encryptPresetBtn = Button.builder(encryptPresetLabel(), btn -> toggleEncryptPreset())
                .bounds(left, row, FIELD_W, 20).build();
        // Encryption is chosen only at import time; in edit mode the button just shows the flag
        // found for the preset folder.
        encryptPresetBtn.active = (editPreset == null);
        addScrollable(encryptPresetBtn, row);
        row += 28;

        // Rows 10–12: Rotation sliders X / Y / Z ──────────────────────────────
        row += 12;
        // The three rotation sliders share one label and sit 22 px apart, while the block advances
        // by 3 * ROW_STEP = 72, which leaves room for the next row's label.
        rotSliderX = new RotSlider(left,         row,        FIELD_W, 20, "X");
        rotSliderY = new RotSlider(left,         row + 22, FIELD_W, 20, "Y");
        rotSliderZ = new RotSlider(left,         row + 44, FIELD_W, 20, "Z");
        rotSliderX.setAngle(savedRotX);
        rotSliderY.setAngle(savedRotY);
        rotSliderZ.setAngle(savedRotZ);
        addScrollable(rotSliderX, row);
        addScrollable(rotSliderY, row + 22);
        addScrollable(rotSliderZ, row + 44);
        row += 3 * ROW_STEP;

        // Row 13: Import Policy button ─────────────────────────────────────────
        row += 12;
        policyBtn = Button.builder(policyLabel(), btn -> cyclePolicy())
                .bounds(left, row, FIELD_W, 20).build();
        addScrollable(policyBtn, row);
        row += 28;

        // Row 14: Manual scale multiplier ──────────────────────────────────────
        row += 12;
        manualMultiplierField = new EditBox(this.font, left, row, FIELD_W, 20,
                Component.literal("1.0"));
        manualMultiplierField.setMaxLength(16);
        manualMultiplierField.setValue(savedMultiplier);
        // The enabled state follows currentPolicy here and again in cyclePolicy; the text is still
        // parsed on confirm even while the field is inactive.
        manualMultiplierField.active = (currentPolicy == BlockRenderPresetConfig.ImportScalePolicy.MANUAL);
        addScrollable(manualMultiplierField, row);
        row += 28;

        // Rows 15–17: Translation sliders X / Y / Z ────────────────────────────
        row += 12;
        transSliderX = new TransSlider(left, row,             FIELD_W, 20, "X");
        transSliderY = new TransSlider(left, row + 22, FIELD_W, 20, "Y");
        transSliderZ = new TransSlider(left, row + 44, FIELD_W, 20, "Z");
        transSliderX.setValue(savedTransX);
        transSliderY.setValue(savedTransY);
        transSliderZ.setValue(savedTransZ);
        addScrollable(transSliderX, row);
        addScrollable(transSliderY, row + 22);
        addScrollable(transSliderZ, row + 44);
        row += 3 * ROW_STEP;

        // Total content height: just after the last row + padding
        contentHeight = row + 20 + 8;

        // ── Fixed action buttons (inside the 28 px header / 32 px footer border) ──
        int btnY = this.height - 28;
        String confirmLabel = (editPreset == null) ? "Import" : "Save Changes";
        // Confirm and Cancel sit side by side, centred on cx at height - 28, inside the band below
        // the scrollable viewport, and are never scrolled.
        confirmBtn = Button.builder(Component.literal(confirmLabel), btn -> doConfirm())
                .bounds(cx - 70, btnY, 65, 20).build();
        cancelBtn = Button.builder(Component.literal("Cancel"), btn -> onClose())
                .bounds(cx, btnY, 65, 20).build();
        addRenderableWidget(confirmBtn);
        addRenderableWidget(cancelBtn);

        // Runs after every row is registered and contentHeight is known, so a scrollY kept from
        // before a resize is clamped to the new range and widgets start at the right position and
        // visibility.
        applyScroll();
    }

    /**
     * Draws the title, then the labels of the scrollable rows clipped to the viewport between
     * CONTENT_TOP and height - 32, then the scroll bar and status line, and finally lets super
     * draw the widgets.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        // Title is fixed (drawn outside the scissor)
        ctx.centeredText(this.font, this.title, this.width / 2, 12, 0xFFFFFFFF);

        int left = this.width / 2 - 150;

        // All scrollable labels inside a scissor region
        int contentBottom = this.height - 32;
        // Each label sits 12 px above its widget, so a visible widget near the top can have its
        // label above CONTENT_TOP; the scissor clips the label there.
        ctx.enableScissor(0, CONTENT_TOP, this.width, contentBottom);

        // Labels are drawn ABOVE their field; visibility matches the field's visibility
        if (pathField.visible) {
            ctx.text(this.font, "Model File:", left, pathField.getY() - 12, LABEL_COLOR);
        }
        if (nameField.visible) {
            ctx.text(this.font, "Display Name:", left, nameField.getY() - 12, LABEL_COLOR);
        }
        if (authorField.visible) {
            ctx.text(this.font, "Author:", left, authorField.getY() - 12, LABEL_COLOR);
        }
        if (descField.visible) {
            ctx.text(this.font, "Description:", left, descField.getY() - 12, LABEL_COLOR);
        }
        if (scaleSlider.visible) {
            ctx.text(this.font, "Scale:", left, scaleSlider.getY() - 12, LABEL_COLOR);
        }
        if (upAxisBtn.visible) {
            ctx.text(this.font, "Up Axis:", left, upAxisBtn.getY() - 12, LABEL_COLOR);
        }
        if (flipUvBtn.visible) {
            ctx.text(this.font, "UV Mapping:", left, flipUvBtn.getY() - 12, LABEL_COLOR);
        }
        if (thumbnailFlipUvBtn.visible) {
            ctx.text(this.font, "Thumbnail UV:", left, thumbnailFlipUvBtn.getY() - 12, LABEL_COLOR);
        }
        if (thumbnailFromCurrentSettingsBtn.visible) {
            ctx.text(this.font, "Thumbnail Pose:", left, thumbnailFromCurrentSettingsBtn.getY() - 12, LABEL_COLOR);
        }
        // Only the X slider's visibility decides whether the shared Rotations label is drawn.
        if (rotSliderX.visible) {
            ctx.text(this.font, "Rotations:", left, rotSliderX.getY() - 12, LABEL_COLOR);
        }
        if (policyBtn.visible) {
            ctx.text(this.font, "Import Policy:", left, policyBtn.getY() - 12, LABEL_COLOR);
        }
        if (manualMultiplierField.visible) {
            // When the policy is not MANUAL, the label text changes and is drawn in a dimmer
            // colour to match the inactive field.
            if (currentPolicy == BlockRenderPresetConfig.ImportScalePolicy.MANUAL) {
                ctx.text(this.font, "Multiplier:", left, manualMultiplierField.getY() - 12, LABEL_COLOR);
            } else {
                ctx.text(this.font, "Multiplier: (N/A)", left, manualMultiplierField.getY() - 12, 0xFF666666);
            }
        }
        if (transSliderX.visible) {
            ctx.text(this.font, "Translation (-5.00 .. 5.00, size units):", left,
                    transSliderX.getY() - 12, LABEL_COLOR);
        }

        // The scissor is turned off before the bar, the status line and super's widgets; widgets
        // are therefore not clipped, and a row overlapping the viewport edge is drawn whole.
        ctx.disableScissor();

        // Scroll hint on the right edge (only if content overflows)
        int viewportH = contentBottom - CONTENT_TOP;
        // Example: with height 240 the viewport is 208 - 28 = 180 px and contentHeight is 720.
        // barH is max(16, 180 * 180 / 720) = 45 and maxScroll is 540, so at scrollY 270 the thumb
        // top is 28 + 270 * 135 / 540 = 95 after integer division.
        if (contentHeight > viewportH) {
            int barH = Math.max(16, viewportH * viewportH / contentHeight);
            int maxScroll = contentHeight - viewportH;
            // The maxScroll > 0 test prevents division by zero; inside this branch maxScroll is
            // already positive.
            int barY = CONTENT_TOP + (maxScroll > 0 ? scrollY * (viewportH - barH) / maxScroll : 0);
            ctx.fill(this.width - 6, CONTENT_TOP, this.width - 2, contentBottom, 0x40FFFFFF);
            ctx.fill(this.width - 6, barY, this.width - 2, barY + barH, 0xCCFFFFFF);
        }

        // Status message
        if (!statusMessage.isEmpty()) {
            ctx.centeredText(this.font, statusMessage, this.width / 2, this.height - 46, statusColor);
        }

        // Called last so the widgets are drawn after the labels.
        super.extractRenderState(ctx, mouseX, mouseY, delta);
    }

    /**
     * Each unit of verticalAmount moves the content 12 px, and a positive amount lowers scrollY;
     * the result is clamped to 0..maxScroll before applyScroll repositions the widgets. It returns
     * true on every call, so the event is consumed even when nothing moved.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY,
                                  double horizontalAmount, double verticalAmount) {
        int contentBottom = this.height - 32;
        int viewportH = contentBottom - CONTENT_TOP;
        int maxScroll = Math.max(0, contentHeight - viewportH);
        // Example: at scrollY 5, an amount of +1 gives 5 - 12 = -7, which is clamped to 0; the int
        // cast truncates any fractional result.
        scrollY = (int) Math.max(0, Math.min(maxScroll, scrollY - verticalAmount * 12));
        applyScroll();
        return true;
    }

    @Override
    public void onClose() {
        // Returns to the parent screen; nothing entered on this form is stored.
        minecraft.gui.setScreen(parent);
    }

    // ── Import actions ─────────────────────────────────────────────────────────

    private void browseModel() {
        String result;
        // The native dialog needs the filter strings as C strings allocated on this MemoryStack
        // frame; they stay valid only until the try block ends, so the dialog call must stay
        // inside it.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            String[] patterns = nonMmdModelDialogPatterns();
            PointerBuffer filterPatterns = stack.mallocPointer(patterns.length);
            for (String pattern : patterns) filterPatterns.put(stack.UTF8(pattern));
            // flip sets the limit to the number of patterns written, so the dialog reads exactly
            // that many.
            filterPatterns.flip();
            // Blocks until the user picks a file or cancels, and returns null on cancel; the final
            // false allows only a single selection. The dialog starts in the user's home
            // directory.
            result = TinyFileDialogs.tinyfd_openFileDialog(
                    "Select Static Entity Model File",
                    System.getProperty("user.home"),
                    filterPatterns,
                    "Model Files (*.fbx, *.obj, *.glb)",
                    false
            );
        }
        if (result != null && !result.isBlank()) {
            pathField.setValue(result);
            // The name is filled only when blank, so a name the user already typed is never
            // overwritten.
            if (nameField.getValue().isBlank()) {
                Path p = Paths.get(result);
                // Strips only the last extension: "my_chair-v2.fbx" becomes "my_chair-v2" and then
                // "my chair v2", and "a.b.obj" keeps "a.b".
                String stem = p.getFileName().toString().replaceFirst("\\.[^.]+$", "");
                nameField.setValue(stem.replace("_", " ").replace("-", " "));
            }
        }
    }

    /**
     * Steps to the next UpAxis constant in declaration order, wrapping from the last back to the
     * first, then refreshes the button label.
     */
    private void cycleUpAxis() {
        BlockRenderPresetConfig.UpAxis[] vals = BlockRenderPresetConfig.UpAxis.values();
        this.upAxis = vals[(upAxis.ordinal() + 1) % vals.length];
        upAxisBtn.setMessage(upAxisLabel());
    }

    private Component upAxisLabel() {
        // The switch expression has no default, so an UpAxis constant without a case here stops
        // the code from compiling.
        String s = switch (upAxis) {
            case Y -> "Y";
            case Z -> "Z";
            case X -> "X";
        };
        return Component.literal("Up Axis: " + s);
    }

    private void cycleFlipUv() {
        currentFlipUv = !currentFlipUv;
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
        if (thumbnailFromCurrentSettingsBtn != null) {
            thumbnailFromCurrentSettingsBtn.setMessage(thumbnailFromCurrentSettingsLabel());
        }
    }

    private Component thumbnailFromCurrentSettingsLabel() {
        return Component.literal("Thumbnail from current settings "
                + (currentThumbnailFromCurrentSettings ? "[x]" : "[ ]"));
    }

    private void toggleEncryptPreset() {
        currentEncryptPreset = !currentEncryptPreset;
        if (encryptPresetBtn != null) encryptPresetBtn.setMessage(encryptPresetLabel());
    }

    private Component encryptPresetLabel() {
        return Component.literal("Encrypt Preset: " + (currentEncryptPreset ? "ON" : "OFF"));
    }

    /**
     * Cycles through ImportScalePolicy in declaration order and enables the multiplier field only
     * for MANUAL; the typed multiplier text is kept while the field is disabled.
     */
    private void cyclePolicy() {
        BlockRenderPresetConfig.ImportScalePolicy[] vals =
                BlockRenderPresetConfig.ImportScalePolicy.values();
        currentPolicy = vals[(currentPolicy.ordinal() + 1) % vals.length];
        policyBtn.setMessage(policyLabel());
        manualMultiplierField.active = (currentPolicy == BlockRenderPresetConfig.ImportScalePolicy.MANUAL);
    }

    private Component policyLabel() {
        // As in upAxisLabel, every policy constant needs a case here or the switch expression will
        // not compile.
        String s = switch (currentPolicy) {
            case RAW                -> "Raw";
            case FBX_METADATA       -> "FBX Metadata";
            case MANUAL             -> "Manual Multiplier";
            case UE_CENTIMETERS     -> "UE Centimeters";
            case BLENDER_METERS     -> "Blender Meters";
        };
        return Component.literal("Policy: " + s);
    }

    /**
     * A non-null editPreset saves the existing preset; null creates a new one.
     */
    private void doConfirm() {
        if (editPreset != null) {
            doSaveEdit();
        } else {
            doImport();
        }
    }

    /**
     * Validates in a fixed order and stops at the first failure with a status message: empty path,
     * malformed path, missing file, unsupported format, MMD format, then empty name. Only after
     * every check passes is the config built and handed to importPreset with the full path and the
     * encryption choice.
     */
    private void doImport() {
        String pathStr = pathField.getValue().trim();
        String name    = nameField.getValue().trim();

        if (pathStr.isBlank()) {
            setStatus("Please select a model file.", 0xFFFF5555);
            return;
        }
        Path modelPath;
        try {
            // Paths.get throws InvalidPathException for strings the file system cannot represent;
            // catching it turns a bad typed path into a status message.
            modelPath = Paths.get(pathStr);
        } catch (InvalidPathException e) {
            setStatus("Invalid path: " + pathStr, 0xFFFF5555);
            return;
        }
        if (!Files.exists(modelPath)) {
            setStatus("File not found: " + pathStr, 0xFFFF5555);
            return;
        }
        // Both format checks use only the file name; the browse filter offers no MMD formats, but
        // a typed path still needs the MMD check below.
        if (!AssetFormatSupport.isSupportedModelFile(modelPath.getFileName().toString())) {
            setStatus(AssetFormatSupport.modelImportError(), 0xFFFF5555);
            return;
        }
        if (AssetFormatSupport.isMmdModelFile(modelPath.getFileName().toString())) {
            setStatus("MMD models are disabled for static entity presets.", 0xFFFF5555);
            return;
        }
        if (name.isBlank()) {
            setStatus("Please enter a display name.", 0xFFFF5555);
            return;
        }

        BlockRenderModelPresetConfigHolder: {
        }
        // The config stores only the file name, while importPreset receives the full source path.
        BlockRenderPresetConfig cfg = buildConfig(name, modelPath.getFileName().toString());
        try {
            BlockRenderModelPreset preset = StaticEntityPresetManager.getInstance()
                    .importPreset(modelPath, cfg, currentEncryptPreset);
            // Kick off background load
            preset.loadAsync();
            setStatus("Imported: " + preset.config.name, 0xFF55FF55);
            minecraft.gui.setScreen(parent);
        } catch (Exception e) {
            setStatus("Import failed: " + e.getMessage(), 0xFFFF5555);
        }
    }

    /**
     * Only the display name is validated here; the model path and encryption flag cannot be edited
     * in this mode and are left as they are.
     */
    private void doSaveEdit() {
        String name = nameField.getValue().trim();
        if (name.isBlank()) {
            setStatus("Please enter a display name.", 0xFFFF5555);
            return;
        }

        BlockRenderPresetConfig cfg = editPreset.config;
        // Must be computed before cfg.flipUv is overwritten below; afterwards the comparison would
        // always be false and no reload would start.
        boolean flipChanged = cfg.flipUv != currentFlipUv;

        // The preset's config object is modified in place before save runs, so these values are
        // already set on it if save throws.
        cfg.name        = name;
        cfg.author      = authorField.getValue().trim();
        cfg.description = descField.getValue().trim();
        cfg.scale       = scaleSlider.getScale();
        cfg.upAxis      = upAxis;
        cfg.rotationX   = rotSliderX.getAngle();
        cfg.rotationY   = rotSliderY.getAngle();
        cfg.rotationZ   = rotSliderZ.getAngle();
        cfg.flipUv = currentFlipUv;
        cfg.thumbnailFlipUv = currentThumbnailFlipUv;
        cfg.thumbnailFromCurrentSettings = currentThumbnailFromCurrentSettings;
        cfg.importPolicy          = currentPolicy;
        cfg.manualScaleMultiplier = parseMultiplier();
        cfg.translationX          = transSliderX.getValue();
        cfg.translationY          = transSliderY.getValue();
        cfg.translationZ          = transSliderZ.getValue();

        try {
            editPreset.save();

            // If flipUv changed, reload the preset asynchronously
            if (flipChanged) {
                // Only a flipUv change triggers reloadAsync; every other field is saved without a
                // reload.
                editPreset.reloadAsync();
            }

            setStatus("Saved!", 0xFF55FF55);
            minecraft.gui.setScreen(parent);
        } catch (Exception e) {
            setStatus("Save failed: " + e.getMessage(), 0xFFFF5555);
        }
    }

    // ── Helpers ────────────────────────────────────────────────────────────────

    private BlockRenderPresetConfig buildConfig(String name, String modelFileName) {
        // Fills a fresh config from the same widgets and fields that doSaveEdit writes, plus
        // modelFile; a new config field needs adding in both places.
        BlockRenderPresetConfig cfg = new BlockRenderPresetConfig();
        cfg.name                  = name;
        cfg.author                = authorField.getValue().trim();
        cfg.description           = descField.getValue().trim();
        cfg.scale                 = scaleSlider.getScale();
        cfg.upAxis                = upAxis;
        cfg.rotationX             = rotSliderX.getAngle();
        cfg.rotationY             = rotSliderY.getAngle();
        cfg.rotationZ             = rotSliderZ.getAngle();
        cfg.flipUv = currentFlipUv;
        cfg.thumbnailFlipUv = currentThumbnailFlipUv;
        cfg.thumbnailFromCurrentSettings = currentThumbnailFromCurrentSettings;
        cfg.modelFile             = modelFileName;
        cfg.importPolicy          = currentPolicy;
        cfg.manualScaleMultiplier = parseMultiplier();
        cfg.translationX          = transSliderX.getValue();
        cfg.translationY          = transSliderY.getValue();
        cfg.translationZ          = transSliderZ.getValue();
        return cfg;
    }

    /**
     * Returns 1.0 for any text that is not a positive number: "abc", "0", "-2" and "NaN" all give
     * 1.0, since NaN fails the > 0 test, while " 2.5 " gives 2.5 after trimming.
     */
    private float parseMultiplier() {
        try {
            float v = Float.parseFloat(manualMultiplierField.getValue().trim());
            return v > 0 ? v : 1.0f;
        } catch (Exception ignored) {
            return 1.0f;
        }
    }

    private void setStatus(String msg, int color) {
        // Replaces any earlier message; it stays until the next call.
        statusMessage = msg;
        statusColor   = color;
    }

    /** Snapshots current widget values before a resize/reinit. */
    private void saveCurrentValues() {
        // Each widget is null-checked because the first init runs this before any widget exists.
        if (pathField  != null) savedPath = pathField.getValue();
        if (nameField  != null) savedName = nameField.getValue();
        if (authorField != null) savedAuthor = authorField.getValue();
        if (descField  != null) savedDesc = descField.getValue();
        if (scaleSlider != null) savedScale = scaleSlider.getScale();
        if (rotSliderX != null) savedRotX = rotSliderX.getAngle();
        if (rotSliderY != null) savedRotY = rotSliderY.getAngle();
        if (rotSliderZ != null) savedRotZ = rotSliderZ.getAngle();
        if (transSliderX != null) savedTransX = transSliderX.getValue();
        if (transSliderY != null) savedTransY = transSliderY.getValue();
        if (transSliderZ != null) savedTransZ = transSliderZ.getValue();
        if (manualMultiplierField != null) savedMultiplier = manualMultiplierField.getValue();
    }

    /** Registers a widget as scrollable, recording its natural (top) Y before any offset. */
    private void addScrollable(AbstractWidget widget, int naturalY) {
        // Registers the widget with the screen for drawing and input, and with both scroll lists
        // at the same index so the lists stay aligned.
        addRenderableWidget(widget);
        scrollableWidgets.add(widget);
        scrollableNaturalYs.add(naturalY);
    }

    /** Repositions all scrollable widgets to {@code naturalY - scrollY} and hides out-of-viewport ones. */
    private void applyScroll() {
        // Example with height 240 and scrollY 100: the name field at natural Y 96 moves to -4 and
        // is hidden, because -4 + 20 is not above 28, while the up-axis button at 256 moves to 156
        // and stays visible.
        int contentBottom = this.height - 32;
        int viewportH = contentBottom - CONTENT_TOP;
        int maxScroll = Math.max(0, contentHeight - viewportH);
        // Clamping here, not only in mouseScrolled, covers a resize that enlarges the viewport and
        // so shrinks maxScroll.
        scrollY = Math.max(0, Math.min(scrollY, maxScroll));

        for (int i = 0; i < scrollableWidgets.size(); i++) {
            AbstractWidget w = scrollableWidgets.get(i);
            int naturalY = scrollableNaturalYs.get(i);
            int screenY  = naturalY - scrollY;
            w.setY(screenY);
            // A widget is visible when any part of it overlaps the band from CONTENT_TOP to
            // contentBottom, so a partly covered widget stays visible.
            w.visible = (screenY + w.getHeight() > CONTENT_TOP) && (screenY < contentBottom);
        }
    }

    /**
     * Lists FBX, OBJ and GLB in both lower and upper case; no MMD extension is offered.
     */
    private static String[] nonMmdModelDialogPatterns() {
        return new String[]{"*.fbx", "*.FBX", "*.obj", "*.OBJ", "*.glb", "*.GLB"};
    }

    // ── Slider widgets ────────────────────────────────────────────────────────

    /** Slider for scale: range 0.01 – 5.00, default 1.000. Value displayed with 3 decimal places. */
    private static final class ScaleSlider extends CyberSliderWidget {
        private static final float MIN = 0.01f;
        private static final float MAX = 5.00f;

        ScaleSlider(int x, int y, int w, int h) {
            // The start position is (1.0 - 0.01) / (5.00 - 0.01) = 0.99 / 4.99, about 0.1984, so a
            // fresh slider reads 1.000.
            super(x, y, w, h, Component.literal("Scale: 1.000"), 0.19839680273205249 /* pos of 1.0f */);
            configureLinearStepping(MIN, MAX, 0.001f);
        }

        /**
         * Maps value from 0..1 linearly onto MIN..MAX and rounds to 3 decimals: value 0.5 gives
         * 0.01 + 0.5 * 4.99 = 2.505.
         */
        float getScale() {
            float raw = MIN + (float) value * (MAX - MIN);
            return Math.round(raw * 1000.0f) / 1000.0f;
        }

        void setScale(float s) {
            // Out-of-range scales are clamped: 10 becomes value 1.0 and reads back as 5.000, and 0
            // becomes 0.0 and reads back as 0.010.
            value = Math.max(0.0, Math.min(1.0, (s - MIN) / (MAX - MIN)));
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            // Locale.ROOT keeps a dot as the decimal separator whatever the user's locale; the
            // translation label below relies on the same.
            setMessage(Component.literal(String.format(Locale.ROOT, "Scale: %.3f", getScale())));
        }

        @Override
        protected void applyValue() {}
    }

    /** Slider for a rotation axis: range -180° – 180°, default 0°. */
    private static final class RotSlider extends CyberSliderWidget {
        private final String axis;

        RotSlider(int x, int y, int w, int h, String axis) {
            super(x, y, w, h, Component.literal(axis + ": 0deg"), 0.5 /* 0° */);
            this.axis = axis;
            configureLinearStepping(-180.0, 180.0, 1.0);
        }

        /**
         * Math.round on a float returns an int, so angles are whole degrees: value 0.25 gives -180
         * + 90 = -90.
         */
        float getAngle() {
            return Math.round(-180f + (float) value * 360f);
        }

        void setAngle(float angle) {
            // Clamps to the slider range: 200 degrees becomes value 1.0 and reads back as 180.
            value = Math.max(0.0, Math.min(1.0, (angle + 180f) / 360f));
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.literal(axis + ": " + (int) getAngle() + "deg"));
        }

        @Override
        protected void applyValue() {}
    }

    /** Slider for a translation axis: range -5.00 – 5.00, default 0.00. */
    private static final class TransSlider extends CyberSliderWidget {
        private static final float MIN = -5.00f;
        private static final float MAX =  5.00f;
        private final String axis;

        TransSlider(int x, int y, int w, int h, String axis) {
            super(x, y, w, h, Component.literal(axis + ": 0.00"), 0.5 /* 0.00 */);
            this.axis = axis;
            configureLinearStepping(MIN, MAX, 0.01f);
        }

        /**
         * Value 0.75 gives -5 + 0.75 * 10 = 2.5, rounded to 2 decimals.
         */
        float getValue() {
            float raw = MIN + (float) value * (MAX - MIN);
            return Math.round(raw * 100.0f) / 100.0f;
        }

        void setValue(float v) {
            // Clamped in world units before mapping, so 7 reads back as 5.00 and -9 as -5.00.
            float clamped = Math.max(MIN, Math.min(MAX, v));
            value = (clamped - MIN) / (MAX - MIN);
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.literal(String.format(Locale.ROOT, "%s: %.2f", axis, getValue())));
        }

        @Override
        protected void applyValue() {}
    }
}
