/*
 * Shows a scrollable form that either imports a chosen model file as a new entity preset or edits
 * the config of an existing ModelPreset, depending on whether the constructor receives a preset.
 * The constructor copies the preset's values into the saved and current fields, and init rebuilds
 * every widget from those fields. Form widgets are registered with their unscrolled Y so
 * applyScroll can shift and hide them, while the confirm, cancel and texture buttons stay pinned
 * to the bottom. Confirm either builds a new ModelPresetConfig for EntityPresetManager or writes
 * the form into the edited preset's config and saves it.
 */
package com.jaltevia.customs.fbxmoffler.ui;

import com.jaltevia.customs.fbxmoffler.FBXMofflerClient;
import com.jaltevia.customs.fbxmoffler.preset.ModelPreset;
import com.jaltevia.customs.fbxmoffler.preset.ModelPresetConfig;
import com.jaltevia.customs.fbxmoffler.preset.entity.EntityPresetManager;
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
 * Screen for Import Model or Edit Preset. Scrollable form that prevents widget clipping.
 */
public class EntityImportScreen extends Screen {

    /**
     * Gray used for the captions drawn above each widget.
     */
    private static final int LABEL_COLOR = 0xFFAAAAAA;
    /**
     * Width of every form field and toggle button; with the form starting 150 pixels left of
     * center, the browse button placed at FIELD_W + 4 ends 114 pixels right of center.
     */
    private static final int FIELD_W = 200;
    /**
     * Widget height plus spacing; init adds 4 more and a 12-pixel label gap, so a standard row
     * takes 40 pixels.
     */
    private static final int ROW_STEP = 24;
    /**
     * Top edge of the scrolling viewport, below the title at y 12; the viewport ends 32 pixels
     * above the screen bottom, leaving room for the fixed buttons.
     */
    private static final int CONTENT_TOP = 28;

    /**
     * Screen restored by onClose and after a successful import or save.
     */
    private final Screen parent;
    /**
     * Null in import mode; when set, the screen edits this preset's config in place and locks the
     * path, browse and encrypt controls.
     */
    private final ModelPreset editPreset;

    private EditBox pathField;
    private EditBox nameField;
    private EditBox authorField;
    private EditBox descField;
    private ScaleSlider scaleSlider;
    private Button upAxisBtn;
    private Button flipUvBtn;
    private Button thumbnailFlipUvBtn;
    private Button thumbnailFromCurrentSettingsBtn;
    private Button mmdClothingSimBtn;
    private Button encryptPresetBtn;
    private RotSlider rotSliderX;
    private RotSlider rotSliderY;
    private RotSlider rotSliderZ;
    private Button policyBtn;
    private EditBox manualMultiplierField;
    private Button browseBtn;
    private Button texturesBtn;
    private Button confirmBtn;
    private Button cancelBtn;

    private final List<AbstractWidget> scrollableWidgets = new ArrayList<>();
    /**
     * Unscrolled Y of the widget at the same index in scrollableWidgets; applyScroll subtracts
     * scrollY from it.
     */
    private final List<Integer> scrollableNaturalYs = new ArrayList<>();
    /**
     * Pixels scrolled, kept between 0 and contentHeight minus the viewport height by mouseScrolled
     * and applyScroll.
     */
    private int scrollY = 0;
    /**
     * Bottom of the form in unscrolled coordinates, set near the end of init; it stays 0 until the
     * first init reaches that point, which updateMmdClothingSimulationAvailability uses to skip
     * scrolling.
     */
    private int contentHeight = 0;

    /**
     * Text and slider values kept outside the widgets so init can rebuild them, for example after
     * a resize, without losing edits; seeded from the edited preset or left at these defaults.
     */
    private String savedPath = "";
    private String savedName = "";
    private String savedAuthor = "";
    private String savedDesc = "";
    private float savedScale = 1.0f;
    private float savedRotX = 0f, savedRotY = 0f, savedRotZ = 0f;
    private String savedMultiplier = "1.0";

    /**
     * Toggle and cycle states live only in these fields, not in widgets, so they survive init
     * unchanged and are read directly when building or saving a config.
     */
    private ModelPresetConfig.UpAxis currentUpAxis = ModelPresetConfig.UpAxis.Y;
    private boolean currentFlipUv = true;
    private boolean currentThumbnailFlipUv = true;
    private boolean currentThumbnailFromCurrentSettings = true;
    private boolean currentMmdClothingSimulation = false;
    private boolean currentEncryptPreset = false;
    private ModelPresetConfig.ImportScalePolicy currentPolicy = ModelPresetConfig.ImportScalePolicy.MANUAL;

    /**
     * Message shown above the bottom buttons; empty means nothing is drawn.
     */
    private String statusMessage = "";
    private int statusColor = 0xFFFFFFFF;

    /**
     * Opens the screen in import mode.
     */
    public EntityImportScreen(Screen parent) { this(parent, null); }

    public EntityImportScreen(Screen parent, ModelPreset editPreset) {
        super(Component.literal(editPreset == null
                ? "FBX Moffler – Import Model"
                : "FBX Moffler – Edit Preset: " + editPreset.config.name));
        this.parent     = parent;
        this.editPreset = editPreset;

        // The encrypt flag starts on only when editing and DollCandice.hasPresetConfig reports
        // true for the preset folder; in edit mode the encrypt button is inactive, so this value
        // is shown but cannot change.
        this.currentEncryptPreset = editPreset != null && DollCandice.hasPresetConfig(editPreset.folder);

        if (editPreset != null) {
            this.currentUpAxis   = editPreset.config.upAxis;
            this.currentFlipUv   = editPreset.config.flipUv;
            this.currentThumbnailFlipUv = editPreset.config.thumbnailFlipUv;
            this.currentThumbnailFromCurrentSettings = editPreset.config.thumbnailFromCurrentSettings;
            this.currentMmdClothingSimulation = editPreset.config.mmdClothingSimulation;
            this.currentPolicy   = editPreset.config.importPolicy;
            // Joins the preset folder with its stored file name; the path field is read-only in
            // edit mode, so this is for display.
            this.savedPath       = editPreset.folder.resolve(editPreset.config.modelFile).toString();
            this.savedName       = editPreset.config.name;
            this.savedAuthor     = editPreset.config.author;
            this.savedDesc       = editPreset.config.description;
            this.savedScale      = editPreset.config.scale;
            this.savedRotX       = editPreset.config.rotationX;
            this.savedRotY       = editPreset.config.rotationY;
            this.savedRotZ       = editPreset.config.rotationZ;
            this.savedMultiplier = String.valueOf(editPreset.config.manualScaleMultiplier);
        }
    }

    @Override
    protected void init() {
        // Copies any existing widget values into the saved fields before the widgets are
        // recreated; on the first call every widget is still null and the constructor's values are
        // kept.
        saveCurrentValues();
        scrollableWidgets.clear();
        scrollableNaturalYs.clear();
        int cx = width / 2;
        // The form column starts 150 pixels left of center; each field adds a 12-pixel label gap
        // before its widget.
        int left = cx - 150;
        int row = 44;

        row += 12; pathField = new EditBox(font, left, row, FIELD_W, 20, Component.literal("Model path"));
        pathField.setMaxLength(512); pathField.setValue(savedPath);
        // The responder is attached after setValue, so filling in savedPath does not trigger it;
        // later typing or browsing re-checks whether the MMD toggle applies.
        pathField.setResponder(value -> updateMmdClothingSimulationAvailability());
        pathField.setEditable(editPreset == null);
        addScrollable(pathField, row);
        browseBtn = Button.builder(Component.literal("Browse…"), b -> browseModel()).bounds(left + FIELD_W + 4, row, 60, 20).build();
        browseBtn.active = (editPreset == null); addScrollable(browseBtn, row); row += ROW_STEP + 4;

        row += 12; nameField = new EditBox(font, left, row, FIELD_W, 20, Component.literal("Name"));
        nameField.setMaxLength(64); nameField.setValue(savedName); addScrollable(nameField, row); row += ROW_STEP + 4;

        row += 12; authorField = new EditBox(font, left, row, FIELD_W, 20, Component.literal("Author"));
        authorField.setMaxLength(64); authorField.setValue(savedAuthor); addScrollable(authorField, row); row += ROW_STEP + 4;

        row += 12; descField = new EditBox(font, left, row, FIELD_W, 20, Component.literal("Description"));
        descField.setMaxLength(128); descField.setValue(savedDesc); addScrollable(descField, row); row += ROW_STEP + 4;

        row += 12; scaleSlider = new ScaleSlider(left, row, FIELD_W, 20); scaleSlider.setScale(savedScale); addScrollable(scaleSlider, row); row += ROW_STEP + 4;

        row += 12; upAxisBtn = Button.builder(upAxisLabel(), b -> cycleUpAxis()).bounds(left, row, FIELD_W, 20).build(); addScrollable(upAxisBtn, row); row += ROW_STEP + 4;
        row += 12; flipUvBtn = Button.builder(flipUvLabel(), b -> cycleFlipUv()).bounds(left, row, FIELD_W, 20).build(); addScrollable(flipUvBtn, row); row += ROW_STEP + 4;
        row += 12; thumbnailFlipUvBtn = Button.builder(thumbnailFlipUvLabel(), b -> toggleThumbnailFlipUv()).bounds(left, row, FIELD_W, 20).build(); addScrollable(thumbnailFlipUvBtn, row); row += ROW_STEP + 4;
        row += 12; thumbnailFromCurrentSettingsBtn = Button.builder(thumbnailFromCurrentSettingsLabel(), b -> toggleThumbnailFromCurrentSettings()).bounds(left, row, FIELD_W, 20).build(); addScrollable(thumbnailFromCurrentSettingsBtn, row); row += ROW_STEP + 4;
        row += 12; mmdClothingSimBtn = Button.builder(mmdClothingSimulationLabel(), b -> toggleMmdClothingSimulation()).bounds(left, row, FIELD_W, 20).build();
        // Availability is refreshed as soon as the MMD button exists, so its active state and
        // label match the current path.
        updateMmdClothingSimulationAvailability(); addScrollable(mmdClothingSimBtn, row); row += ROW_STEP + 4;
        row += 12; encryptPresetBtn = Button.builder(encryptPresetLabel(), b -> toggleEncryptPreset()).bounds(left, row, FIELD_W, 20).build();
        encryptPresetBtn.active = (editPreset == null); addScrollable(encryptPresetBtn, row); row += ROW_STEP + 4;

        row += 12;
        // The three rotation sliders share one caption and sit 22 pixels apart; row then advances
        // 72, the Z slider's 44-pixel offset plus its 20-pixel height and 8 pixels of spacing.
        rotSliderX = new RotSlider(left, row, FIELD_W, 20, "X"); rotSliderY = new RotSlider(left, row + 22, FIELD_W, 20, "Y"); rotSliderZ = new RotSlider(left, row + 44, FIELD_W, 20, "Z");
        rotSliderX.setAngle(savedRotX); rotSliderY.setAngle(savedRotY); rotSliderZ.setAngle(savedRotZ);
        addScrollable(rotSliderX, row); addScrollable(rotSliderY, row + 22); addScrollable(rotSliderZ, row + 44); row += 72;

        row += 12; policyBtn = Button.builder(policyLabel(), b -> cyclePolicy()).bounds(left, row, FIELD_W, 20).build(); addScrollable(policyBtn, row); row += ROW_STEP + 4;
        row += 12; manualMultiplierField = new EditBox(font, left, row, FIELD_W, 20, Component.literal("1.0")); manualMultiplierField.setMaxLength(16); manualMultiplierField.setValue(savedMultiplier);
        // The multiplier accepts input only under the MANUAL policy; cyclePolicy updates this
        // whenever the policy changes.
        manualMultiplierField.active = (currentPolicy == ModelPresetConfig.ImportScalePolicy.MANUAL); addScrollable(manualMultiplierField, row);

        // This is the bottom of the multiplier field plus an 8-pixel margin. With the fixed layout
        // the multiplier sits at 620, so contentHeight is 648.
        contentHeight = row + 20 + 8;
        // The bottom buttons skip addScrollable, so they stay 28 pixels above the screen bottom
        // and are never moved or hidden by scrolling.
        int btnY = height - 28;
        String confirmLabel = editPreset == null ? "Import" : "Save Changes";
        confirmBtn = Button.builder(Component.literal(confirmLabel), b -> doConfirm()).bounds(cx - 70, btnY, 65, 20).build();
        cancelBtn  = Button.builder(Component.literal("Cancel"), b -> onClose()).bounds(cx + 0, btnY, 65, 20).build();
        addRenderableWidget(confirmBtn); addRenderableWidget(cancelBtn);
        // Texture overrides are offered only when editing a preset whose model file does not end
        // in .glb or .GLB.
        if (editPreset != null && !isGlbPreset()) { texturesBtn = Button.builder(Component.literal("Texture Overrides…"), b -> openTextures()).bounds(cx + 70, btnY, 120, 20).build(); addRenderableWidget(texturesBtn); }
        // Runs again now that contentHeight is set, so the MMD button state goes through
        // applyScroll; the next call then positions every form widget for the current scrollY.
        updateMmdClothingSimulationAvailability();
        applyScroll();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        // The title is drawn before the scissor at a fixed y, so it never scrolls.
        ctx.centeredText(font, title, width / 2, 12, 0xFFFFFFFF);
        int left = width / 2 - 150;
        int contentBottom = height - 32;
        // Captions are clipped to the viewport, so one whose widget is partly scrolled out is cut
        // off instead of overlapping the title or bottom buttons.
        ctx.enableScissor(0, CONTENT_TOP, width, contentBottom);
        // Each caption is drawn only while its widget is visible, so hidden widgets, including the
        // MMD button for non-MMD files, take their captions with them.
        if (pathField.visible) ctx.text(font, "Model File:", left, pathField.getY() - 12, LABEL_COLOR);
        if (nameField.visible) ctx.text(font, "Display Name:", left, nameField.getY() - 12, LABEL_COLOR);
        if (authorField.visible) ctx.text(font, "Author:", left, authorField.getY() - 12, LABEL_COLOR);
        if (descField.visible) ctx.text(font, "Description:", left, descField.getY() - 12, LABEL_COLOR);
        if (scaleSlider.visible) ctx.text(font, "Scale:", left, scaleSlider.getY() - 12, LABEL_COLOR);
        if (upAxisBtn.visible) ctx.text(font, "Up Axis:", left, upAxisBtn.getY() - 12, LABEL_COLOR);
        if (flipUvBtn.visible) ctx.text(font, "UV Mapping:", left, flipUvBtn.getY() - 12, LABEL_COLOR);
        if (thumbnailFlipUvBtn.visible) ctx.text(font, "Thumbnail UV:", left, thumbnailFlipUvBtn.getY() - 12, LABEL_COLOR);
        if (thumbnailFromCurrentSettingsBtn.visible) ctx.text(font, "Thumbnail Pose:", left, thumbnailFromCurrentSettingsBtn.getY() - 12, LABEL_COLOR);
        if (mmdClothingSimBtn.visible) ctx.text(font, "MMD:", left, mmdClothingSimBtn.getY() - 12, LABEL_COLOR);
        if (rotSliderX.visible) ctx.text(font, "Rotations:", left, rotSliderX.getY() - 12, LABEL_COLOR);
        if (policyBtn.visible) { ctx.text(font, "Import Policy:", left, policyBtn.getY() - 12, LABEL_COLOR);
            // The short hint sits 6 pixels right of the policy button and 6 pixels below its top,
            // level with the button's text.
            int btnRight = left + FIELD_W + 6; String s = switch (currentPolicy) {
                case RAW -> "as-is"; case FBX_METADATA -> "from FBX"; case MANUAL -> "×mult";
                case UE_CENTIMETERS -> "×0.01 (cm→m)"; case BLENDER_METERS -> "×1.0 (m)"; };
            ctx.text(font, s, btnRight, policyBtn.getY() + 6, 0xFF999999); }
        if (manualMultiplierField.visible) {
            // Like the other labels, the multiplier label sits 12 pixels above its field.
            if (currentPolicy == ModelPresetConfig.ImportScalePolicy.MANUAL) ctx.text(font, "Multiplier:", left, manualMultiplierField.getY() - 12, LABEL_COLOR);
            else ctx.text(font, "Multiplier: (N/A)", left, manualMultiplierField.getY() - 12, 0xFF666666);
        }
        ctx.disableScissor();
        int viewportH = contentBottom - CONTENT_TOP;
        // The bar appears only when the form is taller than the viewport; with the 648-pixel form
        // that means any screen height below 708.
        if (contentHeight > viewportH) {
            // The thumb height is proportional to the visible fraction, with a minimum of 16.
            // Example: height 240 gives viewportH 180; then 180*180/648 = 50 and maxScroll = 468.
            // At scrollY 234 the thumb starts at 28 + 234*130/468 = 93.
            int barH = Math.max(16, (viewportH * viewportH) / contentHeight);
            int maxScroll = contentHeight - viewportH;
            int barY = CONTENT_TOP + (maxScroll > 0 ? (scrollY * (viewportH - barH)) / maxScroll : 0);
            // The track is a 4-pixel strip 2 pixels in from the right edge; the thumb is drawn
            // over it in a more opaque white.
            ctx.fill(width - 6, CONTENT_TOP, width - 2, contentBottom, 0x40FFFFFF);
            ctx.fill(width - 6, barY, width - 2, barY + barH, 0xCCFFFFFF);
        }
        // The status line sits at height - 46, just above the bottom buttons at height - 28.
        if (!statusMessage.isEmpty()) ctx.centeredText(font, statusMessage, width / 2, height - 46, statusColor);
        // Called last so widgets are drawn over the captions and scroll bar.
        super.extractRenderState(ctx, mouseX, mouseY, delta);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        int contentBottom = height - 32;
        int viewportH = contentBottom - CONTENT_TOP;
        int maxScroll = Math.max(0, contentHeight - viewportH);
        scrollY = (int) Math.max(0, Math.min(maxScroll, scrollY - verticalAmount * 12));
        applyScroll();
        return true;
    }

    /**
     * Returns to the parent without writing anything, so unsaved edits are dropped.
     */
    @Override public void onClose() { minecraft.gui.setScreen(parent); }
    /**
     * Only reached when editPreset is non-null; it checks just the lowercase and all-uppercase
     * .glb suffixes.
     */
    private boolean isGlbPreset() { String f = editPreset.config.modelFile; return f != null && (f.endsWith(".glb") || f.endsWith(".GLB")); }
    /**
     * Passes this screen as the parent so the override screen can come back here.
     */
    private void openTextures() { minecraft.gui.setScreen(new TextureOverrideScreen(this, editPreset)); }

    /**
     * Opens a native file dialog starting in the user's home folder, filtered by the
     * AssetFormatSupport patterns; a null or blank result from a cancelled dialog leaves the form
     * unchanged.
     */
    private void browseModel() {
        String result;
        // The pattern strings are allocated on the LWJGL stack, so the dialog call has to run
        // inside this block before the frame is popped.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            String[] patterns = AssetFormatSupport.modelDialogPatterns();
            PointerBuffer filterPatterns = stack.mallocPointer(patterns.length);
            for (String pattern : patterns) {
                filterPatterns.put(stack.UTF8(pattern));
            }
            // flip sets the limit to the patterns written and rewinds to the start, so the dialog
            // reads every pattern.
            filterPatterns.flip();
            result = TinyFileDialogs.tinyfd_openFileDialog("Select Model File", System.getProperty("user.home"),
                    filterPatterns, AssetFormatSupport.modelDialogTitle(), false);
        }
        if (result != null && !result.isBlank()) {
            pathField.setValue(result);
            // The name is filled only when blank: the last extension is stripped and underscores
            // and hyphens become spaces, so a file named my_cool-avatar.pmx gives "my cool
            // avatar".
            if (nameField.getValue().isBlank()) { Path p = Paths.get(result);
                String stem = p.getFileName().toString().replaceFirst("\\.[^.]+$", "").replace("_", " ").replace("-", " ");
                nameField.setValue(stem); }
            // setValue has already fired the responder; this repeats the check explicitly.
            updateMmdClothingSimulationAvailability();
        }
    }

    /**
     * Moves to the next enum constant by ordinal, wrapping from the last back to the first.
     */
    private void cycleUpAxis() { ModelPresetConfig.UpAxis[] vals = ModelPresetConfig.UpAxis.values(); currentUpAxis = vals[(currentUpAxis.ordinal() + 1) % vals.length]; upAxisBtn.setMessage(upAxisLabel()); }
    private Component upAxisLabel() { String s = switch (currentUpAxis) { case Y -> "Y  (Maya / game engines – default)"; case Z -> "Z  (Blender / 3ds Max / FBX default)"; case X -> "X"; }; return Component.literal("Up Axis: " + s); }
    /**
     * The null checks let the toggles run before init has built the buttons.
     */
    private void cycleFlipUv() { currentFlipUv = !currentFlipUv; if (flipUvBtn != null) flipUvBtn.setMessage(flipUvLabel()); }
    private Component flipUvLabel() { return Component.literal((currentFlipUv ? "[x] " : "[ ] ") + "Flip UV"); }
    private void toggleThumbnailFlipUv() { currentThumbnailFlipUv = !currentThumbnailFlipUv; if (thumbnailFlipUvBtn != null) thumbnailFlipUvBtn.setMessage(thumbnailFlipUvLabel()); }
    private Component thumbnailFlipUvLabel() { return Component.literal((currentThumbnailFlipUv ? "[x] " : "[ ] ") + "Flip Thumbnail UV"); }
    private void toggleThumbnailFromCurrentSettings() { currentThumbnailFromCurrentSettings = !currentThumbnailFromCurrentSettings; if (thumbnailFromCurrentSettingsBtn != null) thumbnailFromCurrentSettingsBtn.setMessage(thumbnailFromCurrentSettingsLabel()); }
    private Component thumbnailFromCurrentSettingsLabel() { return Component.literal("Thumbnail from current settings " + (currentThumbnailFromCurrentSettings ? "[x]" : "[ ]")); }
    /**
     * For non-MMD paths a click forces the flag off instead of toggling, so it can only be turned
     * on for MMD files.
     */
    private void toggleMmdClothingSimulation() { if (!isCurrentModelMmd()) { currentMmdClothingSimulation = false; if (mmdClothingSimBtn != null) mmdClothingSimBtn.setMessage(mmdClothingSimulationLabel()); return; } currentMmdClothingSimulation = !currentMmdClothingSimulation; if (mmdClothingSimBtn != null) mmdClothingSimBtn.setMessage(mmdClothingSimulationLabel()); }
    private Component mmdClothingSimulationLabel() { if (!isCurrentModelMmd()) return Component.literal("MMD Clothing simulation: N/A"); return Component.literal("MMD Clothing simulation: " + (currentMmdClothingSimulation ? "ON" : "OFF")); }
    /**
     * Uses savedPath until the path field exists; if the text cannot be parsed as a path, the
     * whole text is tested as a file name.
     */
    private boolean isCurrentModelMmd() { String pathText = pathField != null ? pathField.getValue() : savedPath; if (pathText == null || pathText.isBlank()) return false; try { String fileName = Paths.get(pathText).getFileName().toString(); return AssetFormatSupport.isMmdModelFile(fileName); } catch (Exception ignored) { return AssetFormatSupport.isMmdModelFile(pathText); } }

    /**
     * Forces the clothing flag off for non-MMD paths and syncs the button's state and label with
     * the path.
     */
    private void updateMmdClothingSimulationAvailability() {
        boolean mmdModel = isCurrentModelMmd();
        if (!mmdModel) currentMmdClothingSimulation = false;
        if (mmdClothingSimBtn != null) { mmdClothingSimBtn.active = mmdModel; mmdClothingSimBtn.setMessage(mmdClothingSimulationLabel()); }
        // Skipped while contentHeight is still 0 during the first init; otherwise reapplies scroll
        // so the MMD button shows or hides at once.
        if (contentHeight > 0 && !scrollableWidgets.isEmpty()) applyScroll();
    }

    private void toggleEncryptPreset() { currentEncryptPreset = !currentEncryptPreset; if (encryptPresetBtn != null) encryptPresetBtn.setMessage(encryptPresetLabel()); }
    private Component encryptPresetLabel() { return Component.literal("Encrypt Preset: " + (currentEncryptPreset ? "ON" : "OFF")); }

    /**
     * Also enables the multiplier field only while the policy is MANUAL.
     */
    private void cyclePolicy() { ModelPresetConfig.ImportScalePolicy[] vals = ModelPresetConfig.ImportScalePolicy.values(); currentPolicy = vals[(currentPolicy.ordinal() + 1) % vals.length]; policyBtn.setMessage(policyLabel()); manualMultiplierField.active = (currentPolicy == ModelPresetConfig.ImportScalePolicy.MANUAL); }
    private Component policyLabel() { String s = switch (currentPolicy) { case RAW -> "Raw (no correction)"; case FBX_METADATA -> "FBX Metadata"; case MANUAL -> "Manual Multiplier"; case UE_CENTIMETERS -> "UE Centimeters"; case BLENDER_METERS -> "Blender Meters"; }; return Component.literal("Policy: " + s); }

    private void doConfirm() { if (editPreset != null) doSaveEdit(); else doImport(); }
    /**
     * Checks run in order: blank path, unparsable path, missing file, unsupported format, blank
     * name. The first failure becomes a red status and the screen stays open.
     */
    private void doImport() {
        String pathStr = pathField.getValue().trim(); String name = nameField.getValue().trim();
        if (pathStr.isBlank()) { setStatus("Please select a model file.", 0xFFFF5555); return; }
        Path modelPath;
        try { modelPath = Paths.get(pathStr); } catch (InvalidPathException e) { setStatus("Invalid path: " + pathStr, 0xFFFF5555); return; }
        if (!Files.exists(modelPath)) { setStatus("File not found: " + pathStr, 0xFFFF5555); return; }
        if (!AssetFormatSupport.isSupportedModelFile(modelPath.getFileName().toString())) {
            setStatus(AssetFormatSupport.modelImportError(), 0xFFFF5555);
            return;
        }
        if (name.isBlank()) { setStatus("Please enter a display name.", 0xFFFF5555); return; }

        // The config stores only the file name; the full path goes to importPreset separately.
        ModelPresetConfig cfg = buildConfig(name, modelPath.getFileName().toString());
        // On success loading starts through loadAsync and the screen returns to the parent; any
        // exception from importing leaves the screen open with its message.
        try { ModelPreset preset = EntityPresetManager.getInstance().importPreset(modelPath, cfg, currentEncryptPreset); preset.loadAsync();
            setStatus("Imported: " + preset.config.name, 0xFF55FF55); minecraft.gui.setScreen(parent);
        } catch (Exception e) { setStatus("Import failed: " + e.getMessage(), 0xFFFF5555); }
    }

    /**
     * Writes the form straight into the edited preset's config object, not a copy, then saves it.
     */
    private void doSaveEdit() {
        String name = nameField.getValue().trim(); if (name.isBlank()) { setStatus("Please enter a display name.", 0xFFFF5555); return; }
        // flipChanged is read before cfg.flipUv is overwritten; only a UV flip change triggers
        // reloadAsync, while the renderer evicts the preset after every successful save.
        ModelPresetConfig cfg = editPreset.config; boolean flipChanged = cfg.flipUv != currentFlipUv;
        cfg.name = name; cfg.author = authorField.getValue().trim(); cfg.description = descField.getValue().trim();
        cfg.scale = scaleSlider.getScale(); cfg.upAxis = currentUpAxis; cfg.rotationX = rotSliderX.getAngle();
        cfg.rotationY = rotSliderY.getAngle(); cfg.rotationZ = rotSliderZ.getAngle(); cfg.flipUv = currentFlipUv;
        cfg.thumbnailFlipUv = currentThumbnailFlipUv;
        cfg.thumbnailFromCurrentSettings = currentThumbnailFromCurrentSettings;
        // Uses the stored model file name, since the path cannot change in edit mode.
        cfg.mmdClothingSimulation = AssetFormatSupport.isMmdModelFile(cfg.modelFile) && currentMmdClothingSimulation;
        cfg.importPolicy = currentPolicy; cfg.manualScaleMultiplier = parseMultiplier();
        // Because cfg was changed in place, if save throws the new values are already in memory
        // while the status reports the IOException.
        try { editPreset.save(); if (flipChanged) editPreset.reloadAsync(); FBXMofflerClient.getInstance().getRenderer().evictPreset(editPreset.id);
            setStatus("Saved!", 0xFF55FF55); minecraft.gui.setScreen(parent);
        } catch (IOException e) { setStatus("Save failed: " + e.getMessage(), 0xFFFF5555); }
    }

    /**
     * Builds a fresh config from the form for a new import and picks the MMD runtime from the file
     * extension.
     */
    private ModelPresetConfig buildConfig(String name, String modelFileName) {
        ModelPresetConfig cfg = new ModelPresetConfig(); cfg.name = name; cfg.author = authorField.getValue().trim(); cfg.description = descField.getValue().trim();
        cfg.scale = scaleSlider.getScale(); cfg.upAxis = currentUpAxis; cfg.rotationX = rotSliderX.getAngle();
        cfg.rotationY = rotSliderY.getAngle(); cfg.rotationZ = rotSliderZ.getAngle(); cfg.flipUv = currentFlipUv;
        cfg.thumbnailFlipUv = currentThumbnailFlipUv;
        cfg.thumbnailFromCurrentSettings = currentThumbnailFromCurrentSettings;
        cfg.mmdClothingSimulation = AssetFormatSupport.isMmdModelFile(modelFileName) && currentMmdClothingSimulation;
        cfg.modelFile = modelFileName;
        // MMD files get SABA_PORT_NO_PHYSICS, every other format LEGACY_ASSIMP.
        cfg.mmdRuntimeMode = AssetFormatSupport.isMmdModelFile(modelFileName)
                ? ModelPresetConfig.MmdRuntimeMode.SABA_PORT_NO_PHYSICS
                : ModelPresetConfig.MmdRuntimeMode.LEGACY_ASSIMP;
        // The multiplier is parsed and stored whatever the policy.
        cfg.importPolicy = currentPolicy; cfg.manualScaleMultiplier = parseMultiplier(); return cfg;
    }

    /**
     * Falls back to 1.0 for unparsable, zero or negative text: "2.5" gives 2.5, while "-3" and
     * "abc" give 1.0, and so does "NaN" because NaN > 0 is false.
     */
    private float parseMultiplier() { try { float v = Float.parseFloat(manualMultiplierField.getValue().trim()); return v > 0 ? v : 1.0f; } catch (NumberFormatException e) { return 1.0f; } }
    private void setStatus(String msg, int color) { statusMessage = msg; statusColor = color; }
    /**
     * Copies only text and slider widgets; the null checks cover the first init, when no widget
     * exists yet.
     */
    private void saveCurrentValues() { if (pathField != null) savedPath = pathField.getValue(); if (nameField != null) savedName = nameField.getValue(); if (authorField != null) savedAuthor = authorField.getValue(); if (descField != null) savedDesc = descField.getValue(); if (scaleSlider != null) savedScale = scaleSlider.getScale(); if (rotSliderX != null) savedRotX = rotSliderX.getAngle(); if (rotSliderY != null) savedRotY = rotSliderY.getAngle(); if (rotSliderZ != null) savedRotZ = rotSliderZ.getAngle(); if (manualMultiplierField != null) savedMultiplier = manualMultiplierField.getValue(); }
    /**
     * Keeps scrollableWidgets and scrollableNaturalYs index-aligned while registering the widget
     * for rendering and input.
     */
    private void addScrollable(AbstractWidget widget, int naturalY) { addRenderableWidget(widget); scrollableWidgets.add(widget); scrollableNaturalYs.add(naturalY); }
    /**
     * Clamps scrollY first because a resize can shrink maxScroll, then sets each widget to its
     * natural Y minus scrollY and shows it only if part of it overlaps the viewport. Example: at
     * scrollY 100 the path field at 56 moves to -44, ends at -24 and is hidden. The MMD button is
     * also hidden and deactivated whenever the path is not an MMD file.
     */
    private void applyScroll() { int contentBottom = height - 32; int viewportH = contentBottom - CONTENT_TOP; int maxScroll = Math.max(0, contentHeight - viewportH); scrollY = Math.max(0, Math.min(scrollY, maxScroll)); boolean mmdModel = isCurrentModelMmd(); for (int i = 0; i < scrollableWidgets.size(); i++) { AbstractWidget w = scrollableWidgets.get(i); int naturalY = scrollableNaturalYs.get(i); int screenY = naturalY - scrollY; w.setY(screenY); boolean visibleInViewport = screenY + w.getHeight() > CONTENT_TOP && screenY < contentBottom; if (w == mmdClothingSimBtn) { w.visible = mmdModel && visibleInViewport; w.active = mmdModel && visibleInViewport; } else { w.visible = visibleInViewport; } } }

    /**
     * Maps the slider's 0 to 1 value linearly onto a scale from 0.01 to 5.0.
     */
    private static final class ScaleSlider extends CyberSliderWidget {
        private static final float MIN = 0.01f, MAX = 5.0f;
        /**
         * getScale turns the starting value into 0.01 + 0.19839680273205249 * 4.99 = 1.000,
         * matching the initial label.
         */
        ScaleSlider(int x, int y, int w, int h) { super(x, y, w, h, Component.literal("Scale: 1.000"), 0.19839680273205249); configureLinearStepping(0.01f, 5.0f, 0.001f); }
        /**
         * Rounds to three decimals; for example, value 0.5 gives 0.01 + 2.495 = 2.505.
         */
        public float getScale() { float raw = MIN + (float) value * (MAX - MIN); return Math.round(raw * 1000f) / 1000f; }
        /**
         * Inverts getScale and clamps out-of-range scales to the ends: setScale(10) stores 1 and
         * reads back as 5.0.
         */
        public void setScale(float s) { this.value = Math.max(0f, Math.min(1f, (s - MIN) / (MAX - MIN))); updateMessage(); }
        @Override protected void updateMessage() { setMessage(Component.literal(String.format("Scale: %.3f", getScale()))); }
        /**
         * Left empty because the screen reads getScale only when saving or rebuilding.
         */
        @Override protected void applyValue() { }
    }

    /**
     * Maps the slider's 0 to 1 value onto whole degrees from -180 to 180, starting at 0.5, which
     * is 0°.
     */
    private static final class RotSlider extends CyberSliderWidget {
        private final String axis;
        RotSlider(int x, int y, int w, int h, String axis) { super(x, y, w, h, Component.literal(axis + ": 0°"), 0.5); this.axis = axis; configureLinearStepping(-180f, 180f, 1f); }
        /**
         * Rounds to a whole degree; for example, value 0.25 gives -180 + 90 = -90.
         */
        public float getAngle() { return Math.round(-180f + (float) value * 360f); }
        /**
         * Inverts getAngle with clamping: setAngle(90) stores 0.75, and any angle beyond ±180 is
         * pinned to an end.
         */
        public void setAngle(float angle) { this.value = Math.max(0f, Math.min(1f, (angle + 180f) / 360f)); updateMessage(); }
        @Override protected void updateMessage() { setMessage(Component.literal(axis + ": " + (int) getAngle() + "°")); }
        /**
         * Left empty because angles are read only when saving or rebuilding.
         */
        @Override protected void applyValue() { }
    }
}
