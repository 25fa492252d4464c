/*
 * Presents a scrollable form that either creates a new item preset from a model file or rewrites
 * an existing preset's config, depending on whether a preset was passed in. The constructor seeds
 * the saved* cache and the current* toggle state. Each init() copies live widget values into that
 * cache, rebuilds the widgets at fixed natural Y positions, and records those positions so
 * applyScroll() can shift and hide them by scrollY. Rendering draws the row labels relative to
 * each widget's shifted Y. Confirm either builds a fresh config for import or writes the preset's
 * config in place and saves it.
 */
package com.jaltevia.customs.fbxmoffler.ui;

import com.jaltevia.customs.fbxmoffler.FBXMofflerClient;
import com.jaltevia.customs.fbxmoffler.preset.ModelPreset;
import com.jaltevia.customs.fbxmoffler.preset.ModelPresetConfig;
import com.jaltevia.customs.fbxmoffler.preset.item.ItemAttachmentModeUtil;
import com.jaltevia.customs.fbxmoffler.preset.item.ItemPresetManager;
import com.jaltevia.customs.fbxmoffler.ui.commons.CyberSliderWidget;
import com.jaltevia.customs.fbxmoffler.util.AssetFormatSupport;
import com.quarerel.custom.lib.DollCandice;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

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
 * Import/edit screen for a single item model preset.
 *
 * <p>Import mode ({@code editPreset == null}): user browses for a model file, fills in metadata,
 * and creates a new preset via
 * {@link ItemPresetManager#importPreset(java.nio.file.Path, ModelPresetConfig, boolean)}.</p>
 *
 * <p>Edit mode ({@code editPreset != null}): all fields are pre-populated from the existing
 * preset and the file-path row is read-only. On save the config is updated in-place.</p>
 *
 * <h3>Fields</h3>
 * <ul>
 *   <li>Model file path — text input (import only) + "Browse…" button</li>
 *   <li>Display name — text input</li>
 *   <li>Author — text input</li>
 *   <li>Description — text input</li>
 *   <li>Scale — draggable slider</li>
 *   <li>Up axis — cycle button (Y / Z / X)</li>
 *   <li>Rotation X / Y / Z — draggable sliders (-180–180°)</li>
 *   <li>Import scale policy — cycle button</li>
 *   <li>Manual multiplier — text input (only active when policy = MANUAL)</li>
 * </ul>
 */
public class ItemImportScreen extends Screen {

    // ── Colors / layout constants ─────────────────────────────────────────
    private static final int LABEL_COLOR   = 0xFFAAAAAA;
    /**
     * Shared width of every text box, slider and form button; the Browse button sits at left +
     * FIELD_W + 4 and the policy hint at left + FIELD_W + 6.
     */
    private static final int FIELD_W       = 200;
    /**
     * A standard row takes 12 px for its label plus ROW_STEP + 4, so each one adds 40 px of
     * natural Y.
     */
    private static final int ROW_STEP = 24;
    /**
     * Also the top edge of the scissor box and of the scroll viewport; a widget whose shifted
     * bottom is at or above this line is hidden.
     */
    private static final int CONTENT_TOP   = 28;   // y where scrollable content starts (below title)

    // ── Parent ────────────────────────────────────────────────────────────
    private final Screen parent;
    /**
     * Besides picking the mode, a non-null preset makes the path box read-only, disables Browse
     * and the encrypt toggle, and enables the texture button for non-GLB models.
     */
    private final ModelPreset editPreset; // non-null → edit mode

    // ── Widgets ───────────────────────────────────────────────────────────
    private EditBox pathField;
    private EditBox nameField;
    private EditBox authorField;
    private EditBox descField;

    private ScaleSlider scaleSlider;
    private Button  upAxisBtn;
    private Button  flipUvBtn;
    private Button  thumbnailFlipUvBtn;
    private Button  thumbnailFromCurrentSettingsBtn;
    private Button  mmdClothingSimBtn;
    private Button  encryptPresetBtn;
    private RotSlider rotSliderX;
    private RotSlider rotSliderY;
    private RotSlider rotSliderZ;
    private Button  itemModeBtn;
    private Button  policyBtn;
    private EditBox manualMultiplierField;
    private Button  browseBtn;
    private Button  texturesBtn;
    private Button  confirmBtn;
    private Button  cancelBtn;

    // ── Scrolling ─────────────────────────────────────────────────────────
    private final List<AbstractWidget> scrollableWidgets = new ArrayList<>();
    /**
     * Kept index-for-index with scrollableWidgets; each entry is the unscrolled Y a widget was
     * placed at, so applyScroll() can set its Y to naturalY - scrollY.
     */
    private final List<Integer> scrollableNaturalYs = new ArrayList<>();
    /**
     * Pixel offset of the content, kept within 0..maxScroll by mouseScrolled() and applyScroll().
     */
    private int scrollY = 0;
    /**
     * Natural Y of the content's bottom edge, set by init(); while it is still zero,
     * updateMmdClothingSimulationAvailability() skips re-applying scroll.
     */
    private int contentHeight = 0;

    // ── State ─────────────────────────────────────────────────────────────
    private String savedPath;
    /**
     * The saved* fields hold widget values across widget rebuilds. The constructor seeds them and
     * saveCurrentValues() refreshes them before init() creates new widgets.
     */
    private String savedName;
    private String savedAuthor;
    private String savedDesc;
    private float  savedScale;
    private float  savedRotX;
    private float  savedRotY;
    private float  savedRotZ;
    private String savedMultiplier;

    /**
     * Kept apart from currentItemMode because init() resets currentItemMode from this field,
     * falling back to HANDS when it is null.
     */
    private ModelPresetConfig.ItemPresetMode savedItemMode = ModelPresetConfig.ItemPresetMode.HANDS;
    private ModelPresetConfig.UpAxis         currentUpAxis = ModelPresetConfig.UpAxis.Y;
    /**
     * The toggle states below are not read back from widgets, so they keep their values across
     * init() on their own; the defaults apply in import mode.
     */
    private boolean                          currentFlipUv = true;
    private boolean                          currentThumbnailFlipUv = true;
    private boolean                          currentThumbnailFromCurrentSettings = true;
    private boolean                          currentMmdClothingSimulation = false;
    private boolean                          currentEncryptPreset = false;
    private ModelPresetConfig.ItemPresetMode currentItemMode = ModelPresetConfig.ItemPresetMode.HANDS;
    private ModelPresetConfig.ImportScalePolicy currentPolicy = ModelPresetConfig.ImportScalePolicy.MANUAL;
    /**
     * An empty message draws nothing; setStatus() writes both fields together.
     */
    private String statusMessage = "";
    private int    statusColor   = 0xFFFFFFFF;

    // ── Constructors ──────────────────────────────────────────────────────

    /** Creates an import screen (create mode). */
    public ItemImportScreen(Screen parent) {
        // A null preset selects import mode.
        this(parent, null);
    }

    /** Creates an edit screen for an existing preset (edit mode). */
    public ItemImportScreen(Screen parent, ModelPreset editPreset) {
        super(Component.literal(editPreset == null
            ? "FBX Moffler – Import Model"
            : "FBX Moffler – Edit Preset: " + editPreset.config.name));
        this.parent = parent;
        this.editPreset = editPreset;
        // In edit mode the starting value comes from DollCandice.hasPresetConfig on the preset
        // folder. The encrypt button is inactive in edit mode, so there this value only sets the
        // label.
        this.currentEncryptPreset = editPreset != null && DollCandice.hasPresetConfig(editPreset.folder);
        if (editPreset != null) {
            // Pre-populate field state from the existing config
            this.currentUpAxis  = editPreset.config.upAxis;
            this.currentFlipUv  = editPreset.config.flipUv;
            this.currentThumbnailFlipUv = editPreset.config.thumbnailFlipUv;
            this.currentThumbnailFromCurrentSettings = editPreset.config.thumbnailFromCurrentSettings;
            this.currentMmdClothingSimulation = editPreset.config.mmdClothingSimulation;
            // A config without an item mode is treated as HANDS.
            this.currentItemMode = editPreset.config.itemPresetMode == null
                ? ModelPresetConfig.ItemPresetMode.HANDS
                : editPreset.config.itemPresetMode;
            this.currentPolicy  = editPreset.config.importPolicy;
            // The full path is the preset folder resolved with the config's file name, so
            // isCurrentModelMmd() sees the real file name even though the path box is read-only.
            this.savedPath      = editPreset.folder.resolve(editPreset.config.modelFile).toString();
            this.savedName      = editPreset.config.name;
            this.savedAuthor    = editPreset.config.author;
            this.savedDesc      = editPreset.config.description;
            this.savedScale     = editPreset.config.scale;
            this.savedRotX      = editPreset.config.rotationX;
            this.savedRotY      = editPreset.config.rotationY;
            this.savedRotZ      = editPreset.config.rotationZ;
            // The multiplier is kept as text for the edit box; for example 0.01f becomes "0.01".
            this.savedMultiplier = String.valueOf(editPreset.config.manualScaleMultiplier);
            this.savedItemMode  = this.currentItemMode;
        } else {
            // Import defaults: the scale of 1.0 matches ScaleSlider's own starting position, and
            // zero rotation puts each RotSlider at its centre.
            this.savedPath      = "";
            this.savedName      = "";
            this.savedAuthor    = "";
            this.savedDesc      = "";
            this.savedScale     = 1.0f;
            this.savedRotX      = 0f;
            this.savedRotY      = 0f;
            this.savedRotZ      = 0f;
            this.savedMultiplier = "1.0";
        }
    }

    // ── Screen lifecycle ──────────────────────────────────────────────────

    @Override
    protected void init() {
        // Save all current values before recreating widgets so they survive rebuilds
        saveCurrentValues();

        // init() builds a fresh set of widgets each time it runs, so the parallel lists are
        // emptied first to keep their indices paired with the new widgets only.
        scrollableWidgets.clear();
        scrollableNaturalYs.clear();

        // Restores the mode from the cache so a rebuild keeps the user's last choice.
        currentItemMode = savedItemMode == null ? ModelPresetConfig.ItemPresetMode.HANDS : savedItemMode;

        // The form's left edge is 150 px left of centre; the path box plus Browse reach left +
        // 264.
        int cx = this.width / 2;
        int left = cx - 150;

        // ── Natural-Y layout (scrollable) ────────────────────────────────
        int row = CONTENT_TOP + 16;

        // Model path
        row += 12;
        // Rows start at natural Y 56 (CONTENT_TOP 28 + 16 + the 12 px label gap); the path row
        // label is drawn at 44.
        pathField = new EditBox(this.font, left, row, FIELD_W, 20, Component.literal("Model path"));
        pathField.setMaxLength(512);
        pathField.setValue(savedPath);
        // Re-checks MMD availability on every edit, so the MMD toggle follows the typed file name.
        pathField.setResponder(value -> updateMmdClothingSimulationAvailability());
        // In edit mode the path is shown but cannot change, since the preset's file already lives
        // in its folder.
        pathField.setEditable(editPreset == null);
        addScrollable(pathField, row);

        browseBtn = Button.builder(Component.literal("Browse…"), btn -> browseModel())
            .bounds(left + FIELD_W + 4, row, 60, 20).build();
        browseBtn.active = editPreset == null;
        addScrollable(browseBtn, row);
        // Moves past the 20 px field and 8 px of padding.
        row += ROW_STEP + 4;

        // Name
        row += 12;
        nameField = new EditBox(this.font, left, row, FIELD_W, 20, Component.literal("Name"));
        nameField.setMaxLength(64);
        nameField.setValue(savedName);
        addScrollable(nameField, row);
        row += ROW_STEP + 4;

        // Author
        row += 12;
        authorField = new EditBox(this.font, left, row, FIELD_W, 20, Component.literal("Author"));
        authorField.setMaxLength(64);
        authorField.setValue(savedAuthor);
        addScrollable(authorField, row);
        row += ROW_STEP + 4;

        // Description
        row += 12;
        descField = new EditBox(this.font, left, row, FIELD_W, 20, Component.literal("Description"));
        descField.setMaxLength(128);
        descField.setValue(savedDesc);
        addScrollable(descField, row);
        row += ROW_STEP + 4;

        // Item mode
        row += 12;
        // The label is built from currentItemMode, which was restored from the cache just above.
        itemModeBtn = Button.builder(itemModeLabel(), btn -> cycleItemMode())
            .bounds(left, row, FIELD_W, 20).build();
        addScrollable(itemModeBtn, row);
        row += ROW_STEP + 4;

        // Scale
        row += 12;
        scaleSlider = new ScaleSlider(left, row, FIELD_W, 20);
        // Restores the cached scale after a rebuild; in import mode the first value is 1.0.
        scaleSlider.setScale(savedScale);
        addScrollable(scaleSlider, row);
        row += ROW_STEP + 4;

        // Up Axis
        row += 12;
        upAxisBtn = Button.builder(upAxisLabel(), btn -> cycleUpAxis())
            .bounds(left, row, FIELD_W, 20).build();
        addScrollable(upAxisBtn, row);
        row += ROW_STEP + 4;

        // Flip UV
        row += 12;
        flipUvBtn = Button.builder(flipUvLabel(), btn -> cycleFlipUv())
            .bounds(left, row, FIELD_W, 20).build();
        addScrollable(flipUvBtn, row);
        row += ROW_STEP + 4;

        // Thumbnail flip UV
        row += 12;
        thumbnailFlipUvBtn = Button.builder(thumbnailFlipUvLabel(), btn -> toggleThumbnailFlipUv())
            .bounds(left, row, FIELD_W, 20).build();
        addScrollable(thumbnailFlipUvBtn, row);
        row += ROW_STEP + 4;

        // Thumbnail from current settings toggle
        row += 12;
        thumbnailFromCurrentSettingsBtn = Button.builder(thumbnailFromCurrentSettingsLabel(), btn -> toggleThumbnailFromCurrentSettings())
            .bounds(left, row, FIELD_W, 20).build();
        addScrollable(thumbnailFromCurrentSettingsBtn, row);
        row += ROW_STEP + 4;

        // MMD clothing simulation toggle
        row += 12;
        mmdClothingSimBtn = Button.builder(mmdClothingSimulationLabel(), btn -> toggleMmdClothingSimulation())
            .bounds(left, row, FIELD_W, 20).build();
        // Runs once the button exists so its active state and label match the current path before
        // it is registered; applyScroll() later sets its final visibility.
        updateMmdClothingSimulationAvailability();
        addScrollable(mmdClothingSimBtn, row);
        row += ROW_STEP + 4;

        // Encrypt installed preset config toggle. Existing presets already have an on-disk format.
        row += 12;
        encryptPresetBtn = Button.builder(encryptPresetLabel(), btn -> toggleEncryptPreset())
            .bounds(left, row, FIELD_W, 20).build();
        // An existing preset's on-disk format is read only, so the toggle is disabled in edit
        // mode.
        encryptPresetBtn.active = editPreset == null;
        addScrollable(encryptPresetBtn, row);
        row += ROW_STEP + 4;

        // Rotation X / Y / Z  (each slider has its own label inside the slider text)
        row += 12;
        // The three sliders stack 22 px apart under one "Rotations:" label. The row adds 72 px:
        // three 20 px sliders, two 2 px gaps and 8 px of padding.
        rotSliderX = new RotSlider(left, row,       FIELD_W, 20, "X");
        rotSliderY = new RotSlider(left, row + 22,  FIELD_W, 20, "Y");
        rotSliderZ = new RotSlider(left, row + 44,  FIELD_W, 20, "Z");
        rotSliderX.setAngle(savedRotX);
        rotSliderY.setAngle(savedRotY);
        rotSliderZ.setAngle(savedRotZ);
        addScrollable(rotSliderX, row);
        addScrollable(rotSliderY, row + 22);
        addScrollable(rotSliderZ, row + 44);
        row += 72;

        // Import scale policy
        row += 12;
        policyBtn = Button.builder(policyLabel(), btn -> cyclePolicy())
            .bounds(left, row, FIELD_W, 20).build();
        addScrollable(policyBtn, row);
        row += ROW_STEP + 4;

        // Manual multiplier (only active when policy == MANUAL)
        row += 12;
        manualMultiplierField = new EditBox(
            this.font, left, row, FIELD_W, 20, Component.literal("1.0"));
        manualMultiplierField.setMaxLength(16);
        manualMultiplierField.setValue(savedMultiplier);
        // Matches the starting state to the policy; cyclePolicy() updates it afterwards.
        manualMultiplierField.active = (currentPolicy == ModelPresetConfig.ImportScalePolicy.MANUAL);
        addScrollable(manualMultiplierField, row);
        // Like the other rows, the multiplier label is drawn 12 px above the field.
        row += 20 + 8; // multiplier field (20) + bottom padding

        // Content height is in unscrolled coordinates and includes the CONTENT_TOP offset. With
        // every row present it comes to 688, so on a 480-tall screen maxScroll is 688 - 420 = 268.
        contentHeight = row;

        // ── Non-scrolling buttons ────────────────────────────────────────
        int btnY = this.height - 28;
        // These buttons sit 28 px above the bottom, below contentBottom (height - 32), so they
        // never scroll.
        String confirmLabel = editPreset == null ? "Import" : "Save Changes";
        confirmBtn = Button.builder(Component.literal(confirmLabel), btn -> doConfirm())
            .bounds(cx - 70, btnY, 65, 20).build();
        cancelBtn  = Button.builder(Component.literal("Cancel"), btn -> onClose())
            .bounds(cx +  0, btnY, 65, 20).build();
        addRenderableWidget(confirmBtn);
        addRenderableWidget(cancelBtn);

        // ── Texture Overrides button (edit mode, non-GLB only) ───────────────────
        if (editPreset != null && !isGlbPreset()) {
            texturesBtn = Button.builder(Component.literal("Texture Overrides…"), btn -> openTextures())
                .bounds(cx + 70, btnY, 120, 20).build();
            addRenderableWidget(texturesBtn);
        }

        // Runs again after every scrollable widget is registered, so the final applyScroll()
        // positions the full list.
        updateMmdClothingSimulationAvailability();
        // Clamps scrollY to the new maxScroll; for example, after a resize to a taller screen a
        // previous offset of 268 may shrink.
        applyScroll();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        // ── Fixed title (outside scissor) ────────────────────────────────────
        ctx.centeredText(this.font, title, this.width / 2, 12, 0xFFFFFFFF);

        int left = this.width / 2 - 150;

        // Must agree with the same bottom edge computed in mouseScrolled() and applyScroll(), or
        // labels, scrollbar and widget visibility fall out of step.
        int contentBottom = this.height - 32;

        // ── Scrollable labels inside scissor ─────────────────────────────────
        ctx.enableScissor(0, CONTENT_TOP, this.width, contentBottom);

        // Each label sits 12 px above its widget's current, scrolled Y and is drawn only when
        // applyScroll() left that widget visible.
        if (pathField.visible)          ctx.text(this.font, "Model File:",    left, pathField.getY() - 12,        LABEL_COLOR);
        if (nameField.visible)          ctx.text(this.font, "Display Name:",  left, nameField.getY() - 12,        LABEL_COLOR);
        if (authorField.visible)        ctx.text(this.font, "Author:",        left, authorField.getY() - 12,      LABEL_COLOR);
        if (descField.visible)          ctx.text(this.font, "Description:",   left, descField.getY() - 12,        LABEL_COLOR);
        if (scaleSlider.visible)        ctx.text(this.font, "Scale:",         left, scaleSlider.getY() - 12,      LABEL_COLOR);
        if (upAxisBtn.visible)          ctx.text(this.font, "Up Axis:",       left, upAxisBtn.getY() - 12,        LABEL_COLOR);
        if (flipUvBtn.visible)          ctx.text(this.font, "UV Mapping:",    left, flipUvBtn.getY() - 12,        LABEL_COLOR);
        if (thumbnailFlipUvBtn.visible) ctx.text(this.font, "Thumbnail UV:",  left, thumbnailFlipUvBtn.getY() - 12, LABEL_COLOR);
        if (thumbnailFromCurrentSettingsBtn.visible) ctx.text(this.font, "Thumbnail Pose:", left, thumbnailFromCurrentSettingsBtn.getY() - 12, LABEL_COLOR);
        // The MMD label disappears for non-MMD models, because applyScroll() hides that button.
        if (mmdClothingSimBtn.visible) ctx.text(this.font, "MMD:",       left, mmdClothingSimBtn.getY() - 12, LABEL_COLOR);
        if (itemModeBtn.visible)        ctx.text(this.font, "Item Mode:",     left, itemModeBtn.getY() - 12,      LABEL_COLOR);
        if (rotSliderX.visible)         ctx.text(this.font, "Rotations:",     left, rotSliderX.getY() - 12,       LABEL_COLOR);
        if (policyBtn.visible) {
            ctx.text(this.font, "Import Policy:", left, policyBtn.getY() - 12, LABEL_COLOR);
            int btnRight = left + FIELD_W + 6;
            // The switch expression must cover every ImportScalePolicy constant, so adding a
            // constant also needs a case here and in policyLabel().
            String policyHint = switch (currentPolicy) {
                case RAW              -> "as-is";
                case FBX_METADATA     -> "from FBX";
                case MANUAL           -> "×mult";
                case UE_CENTIMETERS   -> "×0.01 (cm→m)";
                case BLENDER_METERS   -> "×1.0 (m)";
            };
            ctx.text(this.font, policyHint, btnRight, policyBtn.getY() + 6, 0xFF999999);
        }
        // The multiplier box stays visible under every policy; only its label and active state
        // show whether it applies.
        if (manualMultiplierField.visible) {
            if (currentPolicy == ModelPresetConfig.ImportScalePolicy.MANUAL) {
                ctx.text(this.font, "Multiplier:", left, manualMultiplierField.getY() - 12, LABEL_COLOR);
            } else {
                ctx.text(this.font, "Multiplier: (N/A)", left, manualMultiplierField.getY() - 12, 0xFF666666);
            }
        }

        ctx.disableScissor();

        // ── Scrollbar ────────────────────────────────────────────────────────
        int viewportH = contentBottom - CONTENT_TOP;
        // No scrollbar is drawn when all content fits in the viewport.
        if (contentHeight > viewportH) {
            // The thumb height is proportional to the visible fraction, with a minimum of 16 px.
            // Example: viewportH 420 and contentHeight 688 give 420*420/688 = 256.
            int barH = Math.max(16, viewportH * viewportH / contentHeight);
            int maxScroll = contentHeight - viewportH;
            // The thumb travels over viewportH - barH. With maxScroll 268 and scrollY 134, it sits
            // (134*164/268) = 82 px below CONTENT_TOP.
            int barY = CONTENT_TOP + (maxScroll > 0 ? scrollY * (viewportH - barH) / maxScroll : 0);
            // A faint full-height track, then a brighter thumb, in a 4 px strip at the right edge.
            ctx.fill(this.width - 6, CONTENT_TOP, this.width - 2, contentBottom, 0x40FFFFFF);
            ctx.fill(this.width - 6, barY, this.width - 2, barY + barH, 0xCCFFFFFF);
        }

        // Drawn 46 px above the bottom, just over the confirm and cancel row.
        if (!statusMessage.isEmpty())
            ctx.centeredText(this.font, statusMessage, this.width / 2, this.height - 46, statusColor);

        // Widgets are drawn after the labels by the base class.
        super.extractRenderState(ctx, mouseX, mouseY, delta);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        int contentBottom = this.height - 32;
        int viewportH = contentBottom - CONTENT_TOP;
        int maxScroll = Math.max(0, contentHeight - viewportH);
        // Each unit of wheel movement shifts the content 12 px; scrolling up (positive amount)
        // lowers scrollY. For example scrollY 100 with amount -2 gives 124, and the result is
        // clamped to 0..maxScroll. The cast truncates fractional steps.
        scrollY = (int) Math.max(0, Math.min(maxScroll, scrollY - verticalAmount * 12));
        applyScroll();
        // Reports every wheel event as handled.
        return true;
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this one without saving.
        this.minecraft.gui.setScreen(parent);
    }

    // ── Private helpers ───────────────────────────────────────────────────

    private boolean isGlbPreset() {
        // Only called in edit mode, where editPreset is non-null; the suffix check is
        // case-sensitive and accepts the two spellings listed.
        String f = editPreset.config.modelFile;
        return f != null && (f.endsWith(".glb") || f.endsWith(".GLB"));
    }

    private void openTextures() {
        // Passes this screen as the parent, so coming back runs init() again and the saved* cache
        // restores the form.
        this.minecraft.gui.setScreen(new TextureOverrideScreen(this, editPreset));
    }

    private void browseModel() {
        String result;
        // The pattern strings and pointer buffer live on the native stack, so the dialog call must
        // finish inside this block.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            String[] patterns = AssetFormatSupport.modelDialogPatterns();
            PointerBuffer filterPatterns = stack.mallocPointer(patterns.length);
            for (String pattern : patterns) filterPatterns.put(stack.UTF8(pattern));
            // flip() sets the buffer's limit to the number of patterns written, which is the count
            // the dialog reads.
            filterPatterns.flip();
            // The dialog returns null when cancelled; the final false allows a single file only.
            result = TinyFileDialogs.tinyfd_openFileDialog(
                "Select Model File",
                System.getProperty("user.home"),
                filterPatterns,
                AssetFormatSupport.modelDialogTitle(),
                false
            );
        }
        if (result != null && !result.isBlank()) {
            pathField.setValue(result);
            // Auto-fill name from file stem if name field is empty
            if (nameField.getValue().isBlank()) {
                Path p = Paths.get(result);
                // Drops only the last extension and turns underscores and hyphens into spaces; for
                // example "iron_sword-v2.fbx" becomes "iron sword v2", and "a.b.fbx" becomes
                // "a.b".
                String stem = p.getFileName().toString()
                    .replaceFirst("\\.[^.]+$", "")
                    .replace("_", " ")
                    .replace("-", " ");
                nameField.setValue(stem);
            }
            // The path just changed, so the MMD toggle's availability is checked again.
            updateMmdClothingSimulationAvailability();
        }
    }

    private void cycleUpAxis() {
        ModelPresetConfig.UpAxis[] vals = ModelPresetConfig.UpAxis.values();
        // Steps through the enum in declaration order and wraps from the last constant back to the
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
        // The null check allows the call before init() has created the button.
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
        // For a non-MMD model the flag is forced off instead of toggled.
        if (!isCurrentModelMmd()) {
            currentMmdClothingSimulation = false;
            if (mmdClothingSimBtn != null) mmdClothingSimBtn.setMessage(mmdClothingSimulationLabel());
            return;
        }
        currentMmdClothingSimulation = !currentMmdClothingSimulation;
        if (mmdClothingSimBtn != null) mmdClothingSimBtn.setMessage(mmdClothingSimulationLabel());
    }

    private Component mmdClothingSimulationLabel() {
        if (!isCurrentModelMmd()) {
            return Component.literal("MMD Clothing simulation: N/A");
        }
        return Component.literal("MMD Clothing simulation: " + (currentMmdClothingSimulation ? "ON" : "OFF"));
    }

    private boolean isCurrentModelMmd() {
        // Before the path box exists, the cached path is tested instead.
        String pathText = pathField != null ? pathField.getValue() : savedPath;
        if (pathText == null || pathText.isBlank()) return false;
        // Any exception, such as a path string the platform rejects or a root path with no file
        // name, falls back to testing the whole text.
        try {
            String fileName = Paths.get(pathText).getFileName().toString();
            return AssetFormatSupport.isMmdModelFile(fileName);
        } catch (Exception ignored) {
            return AssetFormatSupport.isMmdModelFile(pathText);
        }
    }

    private void updateMmdClothingSimulationAvailability() {
        boolean mmdModel = isCurrentModelMmd();
        // Clearing the flag here stops an earlier ON from being saved after the path changes to a
        // non-MMD file.
        if (!mmdModel) currentMmdClothingSimulation = false;
        if (mmdClothingSimBtn != null) {
            mmdClothingSimBtn.active = mmdModel;
            mmdClothingSimBtn.setMessage(mmdClothingSimulationLabel());
        }
        // Only runs once init() has laid out content, since layout depends on the natural Y list.
        if (contentHeight > 0 && !scrollableWidgets.isEmpty()) {
            applyScroll();
        }
    }

    private void toggleEncryptPreset() {
        currentEncryptPreset = !currentEncryptPreset;
        if (encryptPresetBtn != null) encryptPresetBtn.setMessage(encryptPresetLabel());
    }

    private Component encryptPresetLabel() {
        return Component.literal("Encrypt Preset: " + (currentEncryptPreset ? "ON" : "OFF"));
    }

    private void cycleItemMode() {
        // A two-way toggle: ATTACHMENT becomes HANDS, and any other value becomes ATTACHMENT.
        currentItemMode = currentItemMode == ModelPresetConfig.ItemPresetMode.ATTACHMENT
            ? ModelPresetConfig.ItemPresetMode.HANDS
            : ModelPresetConfig.ItemPresetMode.ATTACHMENT;
        if (itemModeBtn != null) itemModeBtn.setMessage(itemModeLabel());
    }

    private Component itemModeLabel() {
        return Component.literal("Mode: " + (currentItemMode == ModelPresetConfig.ItemPresetMode.ATTACHMENT ? "Attachment" : "Hands"));
    }

    private void cyclePolicy() {
        ModelPresetConfig.ImportScalePolicy[] vals = ModelPresetConfig.ImportScalePolicy.values();
        // Wraps around like cycleUpAxis().
        currentPolicy = vals[(currentPolicy.ordinal() + 1) % vals.length];
        policyBtn.setMessage(policyLabel());
        // Enable/disable the multiplier field
        manualMultiplierField.active = (currentPolicy == ModelPresetConfig.ImportScalePolicy.MANUAL);
    }

    private Component policyLabel() {
        String s = switch (currentPolicy) {
            case RAW             -> "Raw (no correction)";
            case FBX_METADATA    -> "FBX Metadata";
            case MANUAL          -> "Manual Multiplier";
            case UE_CENTIMETERS  -> "UE Centimeters";
            case BLENDER_METERS  -> "Blender Meters";
        };
        return Component.literal("Policy: " + s);
    }

    private void doConfirm() {
        if (editPreset != null) {
            // Edit mode skips path validation, because the model file is fixed.
            doSaveEdit();
        } else {
            doImport();
        }
    }

    private void doImport() {
        // The checks run in this order: blank path, unparsable path, missing file, unsupported
        // extension, blank name. The first one that fails sets a red status and stops.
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
        if (name.isBlank())    { setStatus("Please enter a display name.", 0xFFFF5555); return; }

        // The config stores only the file name, not its directory.
        ModelPresetConfig cfg = buildConfig(name, modelPath.getFileName().toString());
        try {
            // The manager receives the full source path together with the encryption choice;
            // loading starts before the screen closes.
            ModelPreset preset = ItemPresetManager.getInstance().importPreset(modelPath, cfg, currentEncryptPreset);
            preset.loadAsync();
            setStatus("Imported: " + preset.config.name, 0xFF55FF55);
            this.minecraft.gui.setScreen(parent);
        } catch (Exception e) {
            // Any failure keeps the screen open with the message, so the user can adjust and
            // retry.
            setStatus("Import failed: " + e.getMessage(), 0xFFFF5555);
        }
    }

    private void doSaveEdit() {
        String name = nameField.getValue().trim();
        if (name.isBlank()) { setStatus("Please enter a display name.", 0xFFFF5555); return; }

        ModelPresetConfig cfg = editPreset.config;
        // Read before cfg.flipUv is overwritten below; only a change in UV flipping triggers a
        // model reload.
        boolean flipChanged = (cfg.flipUv != currentFlipUv);

        // Writes straight into the preset's own config object, before save() is attempted.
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
        // Rechecks the MMD type against the stored file name, not the path box.
        cfg.mmdClothingSimulation = AssetFormatSupport.isMmdModelFile(cfg.modelFile) && currentMmdClothingSimulation;
        cfg.itemPresetMode = currentItemMode;
        cfg.importPolicy = currentPolicy;
        cfg.manualScaleMultiplier = parseMultiplier();
        // Runs after the item mode is written, so it sees the final mode.
        ItemAttachmentModeUtil.ensureStateConfig(cfg);

        try {
            editPreset.save();
            // If flipUv changed, reload the model
            if (flipChanged) editPreset.reloadAsync();
            // Evict cached renderers so they pick up the new config
            FBXMofflerClient owner = FBXMofflerClient.getInstance();
            // The client instance and the world item renderer are null-checked separately; either
            // may be missing.
            if (owner != null) {
                // Dropping cached renderers by preset id makes them rebuild from the updated
                // config.
                owner.getRenderer().evictItemPreset(editPreset.id);
                if (owner.getWorldItemIsmRenderer() != null) {
                    owner.getWorldItemIsmRenderer().evictPreset(editPreset.id);
                }
            }
            setStatus("Saved!", 0xFF55FF55);
            this.minecraft.gui.setScreen(parent);
        } catch (IOException e) {
            // Only IOException is caught here.
            setStatus("Save failed: " + e.getMessage(), 0xFFFF5555);
        }
    }

    private ModelPresetConfig buildConfig(String name, String modelFileName) {
        ModelPresetConfig cfg = new ModelPresetConfig();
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
        cfg.mmdClothingSimulation = AssetFormatSupport.isMmdModelFile(modelFileName) && currentMmdClothingSimulation;
        cfg.modelFile   = modelFileName;
        // The runtime mode is chosen only at import time; doSaveEdit() leaves it unchanged.
        cfg.mmdRuntimeMode = AssetFormatSupport.isMmdModelFile(modelFileName)
            ? ModelPresetConfig.MmdRuntimeMode.SABA_PORT_NO_PHYSICS
            : ModelPresetConfig.MmdRuntimeMode.LEGACY_ASSIMP;
        cfg.itemPresetMode = currentItemMode;
        cfg.importPolicy = currentPolicy;
        cfg.manualScaleMultiplier = parseMultiplier();
        ItemAttachmentModeUtil.ensureStateConfig(cfg);
        return cfg;
    }

    private float parseMultiplier() {
        try {
            // For example "2.5" gives 2.5; "0", "-1", "NaN", "abc" and "" each give 1.
            float v = Float.parseFloat(manualMultiplierField.getValue().trim());
            return v > 0 ? v : 1f;
        } catch (NumberFormatException e) {
            return 1f;
        }
    }

    private void setStatus(String msg, int color) {
        statusMessage = msg;
        statusColor   = color;
    }

    /** Copies current widget values into the cached saved* fields so they survive a rebuild. */
    private void saveCurrentValues() {
        // Null checks let the first init() keep the constructor's seeded values, since no widgets
        // exist yet.
        if (pathField  != null) savedPath       = pathField.getValue();
        if (nameField  != null) savedName       = nameField.getValue();
        if (authorField != null) savedAuthor    = authorField.getValue();
        if (descField   != null) savedDesc      = descField.getValue();
        if (scaleSlider != null) savedScale     = scaleSlider.getScale();
        if (rotSliderX  != null) savedRotX      = rotSliderX.getAngle();
        if (rotSliderY  != null) savedRotY      = rotSliderY.getAngle();
        if (rotSliderZ  != null) savedRotZ      = rotSliderZ.getAngle();
        if (manualMultiplierField != null) savedMultiplier = manualMultiplierField.getValue();
        // Gated on itemModeBtn, so the first init() keeps the constructor's savedItemMode.
        if (itemModeBtn != null) savedItemMode  = currentItemMode;
    }

    /**
     * The order of calls fixes each widget's index in the two parallel lists.
     */
    private void addScrollable(AbstractWidget widget, int naturalY) {
        addRenderableWidget(widget);
        scrollableWidgets.add(widget);
        scrollableNaturalYs.add(naturalY);
    }

    private void applyScroll() {
        int contentBottom = this.height - 32;
        int viewportH = contentBottom - CONTENT_TOP;
        int maxScroll = Math.max(0, contentHeight - viewportH);
        // Re-clamps because the viewport height may have changed since scrollY was set.
        scrollY = Math.max(0, Math.min(scrollY, maxScroll));
        boolean mmdModel = isCurrentModelMmd();
        for (int i = 0; i < scrollableWidgets.size(); i++) {
            AbstractWidget w = scrollableWidgets.get(i);
            int naturalY = scrollableNaturalYs.get(i);
            int screenY = naturalY - scrollY;
            w.setY(screenY);
            // Partly visible widgets count as visible; for example screenY 20 with height 20 ends
            // at 40, which is past CONTENT_TOP 28.
            boolean visibleInViewport = screenY + w.getHeight() > CONTENT_TOP && screenY < contentBottom;
            // The MMD toggle is hidden and disabled for non-MMD models, which overrides the active
            // state set by updateMmdClothingSimulationAvailability().
            if (w == mmdClothingSimBtn) {
                w.visible = mmdModel && visibleInViewport;
                w.active = mmdModel && visibleInViewport;
            } else {
                w.visible = visibleInViewport;
            }
        }
    }

    // ── Custom slider widgets ─────────────────────────────────────────────

    /** Scale slider: range 0.01 – 5.00 */
    private static final class ScaleSlider extends CyberSliderWidget {

        private static final float MIN = 0.01f;
        private static final float MAX = 5.0f;

        ScaleSlider(int x, int y, int w, int h) {
            // The starting normalized value is (1 - 0.01) / 4.99, about 0.198, which maps to a
            // scale of 1.000.
            super(x, y, w, h, Component.literal("Scale: 1.000"), (1.0f - MIN) / (MAX - MIN));
            // Sets the slider's stepping over the same 0.01–5.0 range, with a step of 0.001.
            configureLinearStepping(0.01f, MAX, 0.001f);
        }

        public float getScale() {
            // Linear mapping from 0..1; for example 0.5 gives 0.01 + 2.495 = 2.505, then it is
            // rounded to three decimals.
            float raw = MIN + (float) this.value * (MAX - MIN);
            // snap to 3 decimal places
            return Math.round(raw * 1000f) / 1000f;
        }

        public void setScale(float s) {
            // Out-of-range input is clamped; for example 10 maps to 1.0, which reads back as 5.0.
            this.value = Math.max(0f, Math.min(1f, (s - MIN) / (MAX - MIN)));
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            this.setMessage(Component.literal(String.format("Scale: %.3f", getScale())));
        }

        @Override
        protected void applyValue() {}
    }

    /** General rotation slider: range -180° – 180° */
    private static final class RotSlider extends CyberSliderWidget {

        private final String axis;

        RotSlider(int x, int y, int w, int h, String axis) {
            // A normalized value of 0.5 maps to 0°.
            super(x, y, w, h, Component.literal(axis + ": 0°"), 0.5);
            this.axis = axis;
            configureLinearStepping(-180.0, 180.0, 1.0);
        }

        /** Returns the angle in degrees, range -180 to 180. */
        public float getAngle() { return Math.round(-180f + (float) this.value * 360f); }

        /**
         * For example 90° gives (90 + 180) / 360 = 0.75, and getAngle() maps 0.75 back to -180 +
         * 270 = 90.
         */
        public void setAngle(float angle) {
            this.value = Math.max(0f, Math.min(1f, (angle + 180f) / 360f));
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            // getAngle() already returns a whole number, so the int cast drops only the ".0".
            this.setMessage(Component.literal(axis + ": " + (int) getAngle() + "°"));
        }

        @Override
        protected void applyValue() {}
    }
}
