/*
 * Screen for choosing one animation file for a block preset state and setting how it is imported,
 * either as a new entry or as an edit of an existing chain entry. The constructor seeds the toggle
 * state from any existing config; init builds the widgets and restores slider and text values;
 * every change to the path runs onPathChanged, which with refreshOverrideControls keeps the
 * override row and its controls consistent with whether a .vmd file is selected. On Import/Save,
 * doImport validates the path, builds an AnimationImportConfig from the widgets, copies the file
 * into the preset's animations folder unless it is the same stored file, and hands the result to
 * the parent screen before returning to it.
 */
package com.jaltevia.customs.fbxmoffler.ui.block;

import com.jaltevia.customs.fbxmoffler.animation.StateAnimationEntry;
import com.jaltevia.customs.fbxmoffler.animation.block.BlockAnimationState;
import com.jaltevia.customs.fbxmoffler.preset.block.BlockModelPreset;
import com.jaltevia.customs.fbxmoffler.preset.block.BlockPresetConfig;
import com.jaltevia.customs.fbxmoffler.ui.commons.CyberSliderWidget;
import com.jaltevia.customs.fbxmoffler.util.AssetFormatSupport;
import com.quarerel.custom.lib.DollCandice;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

/**
 * Sub-screen for importing or editing a single state animation of a block preset, opened from
 * {@link BlockAnimationMappingScreen}.
 */
public class BlockAnimationImportScreen extends Screen
{
    /**
     * Grey used for every row caption in extractRenderState.
     */
    private static final int LABEL_COLOR = 0xFFAAAAAA;
    /**
     * Each of the two columns is this wide; full-width rows span COL_W * 2 + GAP, which is 410
     * pixels.
     */
    private static final int COL_W       = 200;
    private static final int GAP          = 10;
    private static final int ROW_H        = 22;

    /**
     * Screen returned to on close, and the receiver of onAnimationImported after a successful
     * import.
     */
    private final BlockAnimationMappingScreen parent;
    private final BlockModelPreset preset;
    private final BlockAnimationState state;
    /**
     * Index of the chain entry being edited; a negative value means a new import, which also
     * switches the title to "Import" and the action button to "Save" versus "Import".
     */
    private final int chainIndexToEdit;
    /**
     * Stored path of the entry being edited, relative to the preset folder; doImport compares it
     * against the chosen file to decide whether a copy is needed.
     */
    private final String existingRelativePath;
    private final BlockPresetConfig.AnimationImportConfig existingConfig;

    private EditBox pathField;
    private Button browseBtn;
    private Button overrideBtn;
    private ScaleSlider scaleSlider;
    private PlayRateSlider playRateSlider;
    private Button upAxisBtn;
    private Button policyBtn;
    private RotSlider rotSliderX;
    private RotSlider rotSliderY;
    private RotSlider rotSliderZ;
    private EditBox manualMultiplierField;
    private Button lockInPlaceBtn;
    private Button reversedBtn;
    private Button loopOnEndBtn;
    private Button importBtn;
    private Button cancelBtn;

    /**
     * Toggle and cycle state lives in fields rather than only in button labels, so it survives
     * init being called again on resize, and the labels are rebuilt from it.
     */
    private BlockPresetConfig.UpAxis currentUpAxis = BlockPresetConfig.UpAxis.Y;
    private BlockPresetConfig.ImportScalePolicy currentPolicy = BlockPresetConfig.ImportScalePolicy.MANUAL;
    private boolean overrideEnabled = false;
    private boolean lockInPlace = true;
    private boolean reversed = false;
    private boolean loopOnEnd = false;

    /**
     * Empty means no status line is drawn; setStatus fills it with an error message and colour.
     */
    private String statusMessage = "";
    private int statusColor = 0xFFFFFFFF;

    public BlockAnimationImportScreen(BlockAnimationMappingScreen parent,
                                       BlockModelPreset preset,
                                       BlockAnimationState state,
                                       int chainIndexToEdit,
                                       String existingRelativePath,
                                       BlockPresetConfig.AnimationImportConfig existingConfig)
    {
        // For example an index of -1 and a state key of idle gives the title "Import Animation -
        // idle".
        super(Component.literal((chainIndexToEdit >= 0 ? "Edit" : "Import") + " Animation - " + state.key()));
        this.parent = parent;
        this.preset = preset;
        this.state = state;
        this.chainIndexToEdit = chainIndexToEdit;
        this.existingRelativePath = existingRelativePath;
        this.existingConfig = existingConfig;

        // Only the toggle and enum values are copied here; slider and text values cannot be set
        // yet because the widgets do not exist until init.
        if (existingConfig != null)
        {
            overrideEnabled = existingConfig.overrideEnabled;
            currentUpAxis = existingConfig.upAxis;
            currentPolicy = existingConfig.importPolicy;
            lockInPlace = existingConfig.lockInPlace;
            reversed = existingConfig.reversed;
            loopOnEnd = existingConfig.loopOnEnd;
        }
    }

    @Override
    protected void init()
    {
        // Centres the two columns: on a screen 800 wide this gives 400 - 205 = 195, and the right
        // column starts at 195 + 210 = 405.
        int leftColX = this.width / 2 - (COL_W * 2 + GAP) / 2;
        int currColX = leftColX + COL_W + GAP;

        int y = 44;
        // On a rebuild (e.g. after a resize) the previous field and slider values are kept.
        String[] oldFields = pathField == null ? null : new String[] { pathField.getValue(), manualMultiplierField.getValue() };
        // Read only when scaleSlider exists, which is also when the other sliders exist, since
        // init creates them together.
        float[] oldSliders = scaleSlider == null ? null : new float[] { scaleSlider.getScale(), playRateSlider.getRate(),
            rotSliderX.getAngle(), rotSliderY.getAngle(), rotSliderZ.getAngle() };

        // The field stops 64 pixels short of the row's right edge so the 60-pixel Browse button
        // fits with a 4-pixel gap.
        pathField = new EditBox(this.font, leftColX, y, COL_W * 2 + GAP - 64, 20, Component.literal("Animation path"));
        pathField.setMaxLength(512);
        if (oldFields != null)
        {
            pathField.setValue(oldFields[0]);
        }
        else if (existingRelativePath != null && !existingRelativePath.isBlank())
        {
            // When editing, the stored relative path is shown as an absolute path so it can be
            // compared directly with the source path in doImport.
            Path existingAbs = preset.folder.resolve(existingRelativePath).normalize().toAbsolutePath();
            pathField.setValue(existingAbs.toString());
        }
        // Registered after the initial value is set, and onPathChanged is also called explicitly
        // at the end of init so the VMD check runs for that starting value.
        pathField.setResponder(ignored -> onPathChanged());
        this.addRenderableWidget(pathField);

        browseBtn = Button.builder(Component.literal("Browse"), btn -> browseAnimationFile())
            .bounds(leftColX + COL_W * 2 + GAP - 60, y, 60, 20)
            .build();
        this.addRenderableWidget(browseBtn);

        y += ROW_H + 6;

        overrideBtn = Button.builder(overrideLabel(), btn -> toggleOverride())
            .bounds(leftColX, y, COL_W * 2 + GAP, 20)
            .build();
        this.addRenderableWidget(overrideBtn);

        y += ROW_H + 6;

        scaleSlider    = new ScaleSlider(leftColX, y, COL_W, 20);
        playRateSlider = new PlayRateSlider(currColX, y, COL_W, 20);
        this.addRenderableWidget(scaleSlider);
        this.addRenderableWidget(playRateSlider);

        y += ROW_H + 6;

        upAxisBtn = Button.builder(upAxisLabel(), btn -> cycleUpAxis()).bounds(leftColX, y, COL_W, 20).build();
        policyBtn = Button.builder(policyLabel(), btn -> cyclePolicy()).bounds(currColX, y, COL_W, 20).build();
        this.addRenderableWidget(upAxisBtn);
        this.addRenderableWidget(policyBtn);

        y += ROW_H + 6;

        rotSliderX = new RotSlider(leftColX, y, COL_W, 20, "X");
        rotSliderY = new RotSlider(currColX, y, COL_W, 20, "Y");
        this.addRenderableWidget(rotSliderX);
        this.addRenderableWidget(rotSliderY);

        y += ROW_H + 6;

        rotSliderZ = new RotSlider(leftColX, y, COL_W, 20, "Z");
        manualMultiplierField = new EditBox(this.font, currColX, y, COL_W, 20, Component.literal("1.0"));
        manualMultiplierField.setMaxLength(16);
        manualMultiplierField.setValue("1.0");
        // Provisional state only; refreshOverrideControls at the end of init sets both visibility
        // and active from the same rule.
        manualMultiplierField.active = overrideEnabled && currentPolicy == BlockPresetConfig.ImportScalePolicy.MANUAL;
        this.addRenderableWidget(rotSliderZ);
        this.addRenderableWidget(manualMultiplierField);

        y += ROW_H + 6;

        lockInPlaceBtn = Button.builder(lockInPlaceLabel(), btn -> toggleLockInPlace())
            .bounds(leftColX, y, COL_W, 20).build();
        reversedBtn = Button.builder(reversedLabel(), btn -> toggleReversed())
            .bounds(currColX, y, COL_W, 20).build();
        this.addRenderableWidget(lockInPlaceBtn);
        this.addRenderableWidget(reversedBtn);

        y += ROW_H + 6;

        loopOnEndBtn = Button.builder(loopOnEndLabel(), btn -> toggleLoopOnEnd())
            .bounds(leftColX, y, COL_W * 2 + GAP, 20).build();
        this.addRenderableWidget(loopOnEndBtn);

        // The action buttons sit 28 pixels above the bottom edge; the status message is drawn 18
        // pixels above them.
        int btnY = this.height - 28;
        importBtn = Button.builder(Component.literal(chainIndexToEdit >= 0 ? "Save" : "Import"), btn -> doImport())
            .bounds(this.width / 2 - 72, btnY, 70, 20)
            .build();
        cancelBtn = Button.builder(Component.literal("Cancel"), btn -> onClose())
            .bounds(this.width / 2 + 4, btnY, 70, 20)
            .build();
        this.addRenderableWidget(importBtn);
        this.addRenderableWidget(cancelBtn);

        // Re-apply the existing config when editing an entry:
        if (existingConfig != null)
        {
            // The existing config is applied before the remembered values, so after a rebuild what
            // the user last entered wins over the stored config.
            scaleSlider.setScale(existingConfig.scale);
            playRateSlider.setRate(existingConfig.playRate);
            rotSliderX.setAngle(existingConfig.rotationX);
            rotSliderY.setAngle(existingConfig.rotationY);
            rotSliderZ.setAngle(existingConfig.rotationZ);
            manualMultiplierField.setValue(String.valueOf(existingConfig.manualScaleMultiplier));
        }
        if (oldFields != null)
        {
            manualMultiplierField.setValue(oldFields[1]);
            scaleSlider.setScale(oldSliders[0]);
            playRateSlider.setRate(oldSliders[1]);
            rotSliderX.setAngle(oldSliders[2]);
            rotSliderY.setAngle(oldSliders[3]);
            rotSliderZ.setAngle(oldSliders[4]);
        }

        // Needed because the widgets were just created with visible and active defaults that
        // ignore the override and VMD state.
        refreshOverrideControls();
        onPathChanged(); // honor VMD auto-disable, even when there's already a path
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta)
    {
        // Row captions start at y 34, ten pixels above the widget rows that init starts at 44, and
        // step by the same ROW_H + 6 so each caption sits over its widget; changing the row layout
        // in init requires the same change here.
        g.centeredText(this.font, this.title, this.width / 2, 12, 0xFFFFFFFF);

        int leftColX = this.width / 2 - (COL_W * 2 + GAP) / 2;
        int currColX = leftColX + COL_W + GAP;
        int y = 34;

        g.text(this.font, "Animation File", leftColX, y, LABEL_COLOR);
        y += ROW_H + 6;
        g.text(this.font, "Override", leftColX, y, LABEL_COLOR);
        y += ROW_H + 6;
        // Scale and the other override-only captions are hidden with their widgets, while Play
        // Rate and the bottom toggles are shown in every mode because their controls are never
        // hidden.
        if (overrideEnabled) g.text(this.font, "Scale", leftColX, y, LABEL_COLOR);
        g.text(this.font, "Play Rate", currColX, y, LABEL_COLOR);
        y += ROW_H + 6;
        if (overrideEnabled)
        {
            g.text(this.font, "Up Axis", leftColX, y, LABEL_COLOR);
            g.text(this.font, "Import Policy", currColX, y, LABEL_COLOR);
        }
        y += ROW_H + 6;
        if (overrideEnabled)
        {
            g.text(this.font, "Rotation X", leftColX, y, LABEL_COLOR);
            g.text(this.font, "Rotation Y", currColX, y, LABEL_COLOR);
        }
        y += ROW_H + 6;
        if (overrideEnabled)
        {
            g.text(this.font, "Rotation Z", leftColX, y, LABEL_COLOR);
            // Manual Multiplier is only meaningful when policy == MANUAL.
            // Gate the column caption on that condition so it does not read like dead UI when a different policy is selected.
            g.text(this.font,
                   currentPolicy == BlockPresetConfig.ImportScalePolicy.MANUAL ? "Manual Multiplier" : "Multiplier (N/A)",
                   currColX, y,
                   currentPolicy == BlockPresetConfig.ImportScalePolicy.MANUAL ? LABEL_COLOR : 0xFF666666);
        }
        y += ROW_H + 6;
        g.text(this.font, "Lock In Place", leftColX, y, LABEL_COLOR);
        g.text(this.font, "Reversed", currColX, y, LABEL_COLOR);

        y += ROW_H + 6;
        g.text(this.font, "Loop On End", leftColX, y, LABEL_COLOR);

        if (!statusMessage.isEmpty())
        {
            g.centeredText(this.font, statusMessage, this.width / 2, this.height - 46, statusColor);
        }

        // Called last so the widgets are drawn on top of the captions and status text.
        super.extractRenderState(g, mouseX, mouseY, delta);
    }

    @Override
    public void onClose()
    {
        // Returns to the parent without calling onAnimationImported, so any changes on this screen
        // are discarded.
        if (this.minecraft != null)
        {
            this.minecraft.gui.setScreen(this.parent);
        }
    }

    private void browseAnimationFile()
    {
        String result;
        // The native dialog has to run inside this block because the filter pointers refer to
        // UTF-8 strings allocated on this stack frame, which is released when the block ends.
        try (MemoryStack stack = MemoryStack.stackPush())
        {
            String modelFile = preset != null && preset.config != null ? preset.config.modelFile : null;
            String[] patterns = AssetFormatSupport.animationDialogPatterns(modelFile);
            // One pointer slot is reserved for each pattern; flip then sets the buffer's limit to
            // the number of patterns written so the dialog sees exactly that many filters.
            PointerBuffer filterPatterns = stack.mallocPointer(patterns.length);
            for (String pattern : patterns)
            {
                filterPatterns.put(stack.UTF8(pattern));
            }
            filterPatterns.flip();
            result = TinyFileDialogs.tinyfd_openFileDialog(
                "Select Animation File",
                System.getProperty("user.home"),
                filterPatterns,
                AssetFormatSupport.animationDialogTitle(modelFile),
                false);
        }
        // A cancelled dialog yields no result, and the current path is left unchanged.
        if (result != null && !result.isBlank())
        {
            pathField.setValue(result);
        }
    }

    private void cycleUpAxis()
    {
        BlockPresetConfig.UpAxis[] vals = BlockPresetConfig.UpAxis.values();
        // Advances to the next constant and wraps around; with three constants, ordinal 2 goes
        // back to 0.
        currentUpAxis = vals[(currentUpAxis.ordinal() + 1) % vals.length];
        upAxisBtn.setMessage(upAxisLabel());
    }

    private Component upAxisLabel()
    {
        // The switch expression lists every UpAxis constant, so a new constant will not compile
        // until it gets a label here.
        String s = switch (currentUpAxis)
        {
            case Y -> "Y";
            case Z -> "Z";
            case X -> "X";
        };
        return Component.literal("Up Axis: " + s);
    }

    private void toggleOverride()
    {
        // The VMD check comes first, so clicking the button while a .vmd path is entered only
        // refreshes the label and controls and never turns override on.
        if (isVmdSelected())
        {
            // Override stays pinned off for VMD files.
            overrideEnabled = false;
            if (overrideBtn != null) overrideBtn.setMessage(overrideLabel());
            refreshOverrideControls();
            return;
        }
        overrideEnabled = !overrideEnabled;
        if (overrideBtn != null) overrideBtn.setMessage(overrideLabel());
        refreshOverrideControls();
    }

    private Component overrideLabel()
    {
        if (isVmdSelected())
        {
            return Component.literal("Override: FORCED OFF (.vmd)");
        }
        return Component.literal("Override: " + (overrideEnabled ? "ON" : "OFF"));
    }

    private void cyclePolicy()
    {
        BlockPresetConfig.ImportScalePolicy[] vals = BlockPresetConfig.ImportScalePolicy.values();
        // Cycling the policy changes whether the multiplier field is editable, which is why
        // refreshOverrideControls follows.
        currentPolicy = vals[(currentPolicy.ordinal() + 1) % vals.length];
        policyBtn.setMessage(policyLabel());
        refreshOverrideControls();
    }

    private Component policyLabel()
    {
        // Like upAxisLabel, this switch must name every ImportScalePolicy constant.
        String s = switch (currentPolicy)
        {
            case RAW             -> "Raw";
            case FBX_METADATA    -> "FBX Metadata";
            case MANUAL          -> "Manual Multiplier";
            case UE_CENTIMETERS  -> "UE Centimeters";
            case BLENDER_METERS  -> "Blender Meters";
        };
        return Component.literal("Policy: " + s);
    }

    private void toggleLockInPlace()
    {
        lockInPlace = !lockInPlace;
        lockInPlaceBtn.setMessage(lockInPlaceLabel());
    }

    private Component lockInPlaceLabel()
    {
        return Component.literal("Lock In Place: " + (lockInPlace ? "ON" : "OFF"));
    }

    private void toggleReversed()
    {
        reversed = !reversed;
        reversedBtn.setMessage(reversedLabel());
    }

    private Component reversedLabel()
    {
        return Component.literal("Reversed: " + (reversed ? "ON" : "OFF"));
    }

    private void toggleLoopOnEnd()
    {
        loopOnEnd = !loopOnEnd;
        loopOnEndBtn.setMessage(loopOnEndLabel());
    }

    private Component loopOnEndLabel()
    {
        return Component.literal("Loop On End: " + (loopOnEnd ? "ON" : "OFF"));
    }

    private void doImport()
    {
        // Validation runs from cheapest to most costly: blank text, path syntax, supported
        // extension for the preset's model file, and only then the file system.
        String pathStr = pathField.getValue().trim();
        if (pathStr.isBlank())
        {
            setStatus("Please select an animation file.", 0xFFFF5555);
            return;
        }

        Path source;
        try
        {
            // Paths.get throws InvalidPathException for text the platform cannot turn into a path,
            // which is reported in the status line instead of being thrown.
            source = Paths.get(pathStr).toAbsolutePath().normalize();
        }
        catch (InvalidPathException e)
        {
            setStatus("Invalid path: " + e.getMessage(), 0xFFFF5555);
            return;
        }
        if (!AssetFormatSupport.isSupportedAnimationFile(source.getFileName().toString(), preset.config.modelFile))
        {
            setStatus(AssetFormatSupport.animationImportError(preset.config.modelFile), 0xFFFF5555);
            return;
        }

        // Refuse the Override flag for VMD.
        // Flush the button label if the click arrived while a ".vmd" pasted straight into the path field.
        boolean forceVmdOverrideOff = ".vmd".equals(AssetFormatSupport.extensionOf(source.getFileName().toString()));
        if (forceVmdOverrideOff)
        {
            overrideEnabled = false;
            if (overrideBtn != null) overrideBtn.setMessage(overrideLabel());
        }

        BlockPresetConfig.AnimationImportConfig config = new BlockPresetConfig.AnimationImportConfig();
        // Override is written as false for VMD regardless of the field, since the file itself, not
        // the live path text, decides this here.
        config.overrideEnabled      = forceVmdOverrideOff ? false : overrideEnabled;
        config.upAxis               = currentUpAxis;
        config.rotationX            = rotSliderX.getAngle();
        config.rotationY            = rotSliderY.getAngle();
        config.rotationZ            = rotSliderZ.getAngle();
        config.importPolicy         = currentPolicy;
        // Parsed even when the policy is not MANUAL or override is off, so the field's last valid
        // value is always stored.
        config.manualScaleMultiplier = parseMultiplier();
        config.scale                = scaleSlider.getScale();
        config.lockInPlace          = lockInPlace;
        config.playRate             = playRateSlider.getRate();
        config.reversed             = reversed;
        config.loopOnEnd            = loopOnEnd;

        // Both the copy and the directory creation can throw; the catch turns any failure into a
        // status message and leaves the screen open.
        try
        {
            Path existingAbs = null;
            if (existingRelativePath != null && !existingRelativePath.isBlank())
            {
                existingAbs = preset.folder.resolve(existingRelativePath).toAbsolutePath().normalize();
            }
            String relativePath;
            // The two paths are compared after both are made absolute and normalized, so a stored
            // path with redundant segments still matches the same file.
            if (existingAbs != null && existingAbs.equals(source) && Files.exists(existingAbs))
            {
                // Re-save things like Rate/Loop *without* moving the path or changing the file:
                relativePath = existingRelativePath.replace('\\', '/');
            } else {
                if (!Files.exists(source))
                {
                    setStatus("File not found.", 0xFFFF5555);
                    return;
                }
                // Copy into {preset}/animations/:
                Path animDir = preset.folder.resolve("animations");
                Files.createDirectories(animDir);
                // Prefixing with the state key groups copies by state; for example key idle and
                // file my walk.fbx becomes idle_my_walk.fbx after sanitizing.
                String fileName = sanitizeFilename(state.key() + "_" + source.getFileName());
                // Files.copy without options throws when the target already exists, so uniquePath
                // picks a free name first.
                Path dest = uniquePath(animDir.resolve(fileName));
                Files.copy(source, dest);
                // Encrypt the fresh copy if the preset is managed.
                DollCandice.encryptFileIfPresetManaged(dest);
                // Stored relative to the preset folder with forward slashes, for example
                // animations/idle_walk.fbx, matching the form kept in the branch above.
                relativePath = preset.folder.relativize(dest).toString().replace('\\', '/');
            }

            // The parent receives the edit index unchanged, so a negative index tells it to add a
            // new entry.
            parent.onAnimationImported(state, chainIndexToEdit, relativePath, config);
            if (this.minecraft != null) this.minecraft.gui.setScreen(this.parent);
        }
        catch (Exception e)
        {
            setStatus("Import failed: " + e.getMessage(), 0xFFFF5555);
        }
    }

    private float parseMultiplier()
    {
        try
        {
            // Text that does not parse, and zero or negative values, all fall back to 1; NaN also
            // ends up as 1 because NaN > 0 is false.
            float v = Float.parseFloat(manualMultiplierField.getValue().trim());
            return v > 0f ? v : 1f;
        }
        catch (Exception ignored)
        {
            return 1f;
        }
    }

    private void refreshOverrideControls()
    {
        // Forced-off override also hides the numeric rows (not just their active flag), so the panel
        // reads as "this importer doesn't support override for .vmd" instead of the rails flickering grey.
        boolean on = overrideEnabled && !isVmdSelected();
        // Besides showing the forced-off label, the override button itself is disabled while a
        // .vmd path is selected.
        if (overrideBtn    != null) { overrideBtn.active = !isVmdSelected(); overrideBtn.setMessage(overrideLabel()); }
        // Play rate and the lock, reverse and loop toggles are left alone because they apply
        // whether override is on or not.
        if (scaleSlider    != null) { scaleSlider.visible    = on; scaleSlider.active    = on; }
        if (upAxisBtn      != null) { upAxisBtn.visible      = on; upAxisBtn.active      = on; }
        if (policyBtn      != null) { policyBtn.visible      = on; policyBtn.active      = on; }
        if (rotSliderX     != null) { rotSliderX.visible     = on; rotSliderX.active     = on; }
        if (rotSliderY     != null) { rotSliderY.visible     = on; rotSliderY.active     = on; }
        if (rotSliderZ     != null) { rotSliderZ.visible     = on; rotSliderZ.active     = on; }
        if (manualMultiplierField != null)
        {
            manualMultiplierField.visible = on;
            // The multiplier field stays visible under every policy when override is on, but can
            // only be edited under MANUAL; the caption in extractRenderState greys out to match.
            manualMultiplierField.active  = on && currentPolicy == BlockPresetConfig.ImportScalePolicy.MANUAL;
        }
    }

    /**
     * Auto-disable + refresh the override row whenever the file path changes (browse, paste, or import-screen open).
     */
    private void onPathChanged()
    {
        // Override is only ever switched off here, never back on, so moving from a .vmd path to
        // another format leaves it off until the user toggles it.
        if (isVmdSelected() && overrideEnabled) overrideEnabled = false;
        if (overrideBtn != null) overrideBtn.setMessage(overrideLabel());
        refreshOverrideControls();
    }

    private boolean isVmdSelected()
    {
        // Guards calls made before init has created the field, such as label building while the
        // screen is set up.
        if (pathField == null) return false;
        String raw = pathField.getValue();
        if (raw == null || raw.isBlank()) return false;
        // Works on the raw field text, so a .vmd path is recognised as soon as it is typed or
        // pasted, before any Path parsing.
        return ".vmd".equals(AssetFormatSupport.extensionOf(raw.trim()));
    }

    private void setStatus(String msg, int color)
    {
        statusMessage = msg;
        statusColor = color;
    }

    private static String sanitizeFilename(CharSequence input)
    {
        // Every character outside letters, digits, dot, underscore and hyphen becomes an
        // underscore, one for one, so the length is unchanged.
        return input.toString().replaceAll("[^a-zA-Z0-9._-]", "_");
    }

    private static Path uniquePath(Path desired)
    {
        // Counting up from 1 finds the first free name: if idle_walk.fbx and idle_walk_1.fbx both
        // exist, the result is idle_walk_2.fbx.
        if (!Files.exists(desired)) return desired;
        String name = desired.getFileName().toString();
        int dot = name.lastIndexOf('.');
        // Only a dot after the first character counts as an extension separator, so a name like
        // .vmd is treated as all stem and becomes .vmd_1.
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        Path dir = desired.getParent();
        int i = 1;
        while (true)
        {
            Path candidate = dir.resolve(stem + "_" + i + ext);
            if (!Files.exists(candidate)) return candidate;
            i++;
        }
    }

    // -----------------------------------------------------------------
    // Inline slider widgets
    // -----------------------------------------------------------------

    private static final class ScaleSlider extends CyberSliderWidget
    {
        /**
         * The slider's 0..1 value maps linearly to MIN..MAX.
         */
        private static final float MIN = 0.01f;
        private static final float MAX = 5f;

        ScaleSlider(int x, int y, int w, int h)
        {
            super(x, y, w, h, Component.literal("Scale: 1.000"),
                  (1f - MIN) / (MAX - MIN));
            configureLinearStepping(MIN, MAX, 0.001f);
        }

        float getScale()
        {
            float raw = MIN + (float) value * (MAX - MIN);
            // Rounded to three decimals to match the label; for example value 0.5 gives 0.01 +
            // 2.495 = 2.505.
            return Math.round(raw * 1000f) / 1000f;
        }

        void setScale(float s)
        {
            // Clamped to the slider range, so a stored scale of 10 shows as 5.000 and would be
            // saved as 5.
            value = Math.max(0f, Math.min(1f, (s - MIN) / (MAX - MIN)));
            updateMessage();
        }

        @Override
        protected void updateMessage()
        {
            setMessage(Component.literal(String.format(Locale.ROOT, "Scale: %.3f", getScale())));
        }

        @Override
        protected void applyValue() { }
    }

    private static final class PlayRateSlider extends CyberSliderWidget
    {
        PlayRateSlider(int x, int y, int w, int h)
        {
            // The slider covers rates 0 to 4, so a starting value of 0.25 corresponds to a rate of
            // 1.00.
            super(x, y, w, h, Component.literal("Rate: 1.00"), 0.25);
            configureLinearStepping(0f, 4f, 0.01f);
        }

        float getRate()
        {
            float raw = 0f + (float) value * 4f;
            // Rounded to two decimals to match the label; for example value 0.3 gives 1.2.
            return Math.round(raw * 100f) / 100f;
        }

        void setRate(float rate)
        {
            // The slider position is not clamped here, so it relies on sanitizePlayRate returning
            // a rate inside 0..4; a rate of 2 gives position 0.5.
            float clamped = StateAnimationEntry.sanitizePlayRate(rate);
            value = (clamped - 0f) / 4f;
            updateMessage();
        }

        @Override
        protected void updateMessage()
        {
            setMessage(Component.literal(String.format(Locale.ROOT, "Rate: %.2f", getRate())));
        }

        @Override
        protected void applyValue() { }
    }

    private static final class RotSlider extends CyberSliderWidget
    {
        private final String axis;

        RotSlider(int x, int y, int w, int h, String axis)
        {
            // Starting at the midpoint of -180..180, which is 0 degrees.
            super(x, y, w, h, Component.literal(axis + ": 0deg"), 0.5);
            this.axis = axis;
            this.configureLinearStepping(-180f, 180f, 1f);
        }

        float getAngle()
        {
            // Maps the 0..1 slider value to -180..180, rounded to whole degrees.
            return Math.round(-180f + (float) value * 360f);
        }

        void setAngle(float angle)
        {
            // Clamped to the slider range; for example 90 degrees gives (90 + 180) / 360 = 0.75.
            value = Math.max(0f, Math.min(1f, (angle + 180f) / 360f));
            updateMessage();
        }

        @Override
        protected void updateMessage()
        {
            // getAngle already returns a whole number of degrees, so the int cast only drops the
            // trailing .0 from the label.
            setMessage(Component.literal(axis + ": " + (int) getAngle() + "deg"));
        }

        @Override
        protected void applyValue() { }
    }
}
