/*
 * Stages a batch of model files picked in a native file dialog and imports each one as a player
 * preset, using one set of shared options. The main screen holds the staged list, the selection,
 * the scroll offset and the batch toggles. addModels fills the list, and importAll walks it,
 * handing each entry to PresetManager with a config built from ImportSettings. Two child screens
 * edit the shared options: ImportSettingsScreen works on a copy and returns another copy through a
 * callback, and TemplatePickerScreen returns a template id that is normalized before it is stored.
 * List drawing and click hit-testing use the same layout constants, so the two must stay in step.
 */
package com.jaltevia.customs.fbxmoffler.ui;

import com.jaltevia.customs.fbxmoffler.FBXMoffler;
import com.jaltevia.customs.fbxmoffler.preset.GlobalModelAnimPresetStore;
import com.jaltevia.customs.fbxmoffler.preset.ModelPreset;
import com.jaltevia.customs.fbxmoffler.preset.ModelPresetConfig;
import com.jaltevia.customs.fbxmoffler.preset.PresetManager;
import com.jaltevia.customs.fbxmoffler.ui.commons.CyberSliderWidget;
import com.jaltevia.customs.fbxmoffler.util.AssetFormatSupport;
import com.jaltevia.customs.fbxmoffler.util.PresetIdSanitizer;
import com.quarerel.custom.lib.DollCandice;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

public final class PlayerMultiPresetImportScreen extends Screen {

    /**
     * Row height in pixels; it sets where rows are drawn, turns a click's y into a row index, and
     * is the distance moved by one scroll notch.
     */
    private static final int ROW_H = 22;
    /**
     * Height above the list panel; rows start 16 pixels lower, below the column headers, so the
     * first row sits at y 72.
     */
    private static final int HEADER_H = 56;
    /**
     * Space kept below the list for the status line and the two button rows; the panel ends at
     * screen height minus 84.
     */
    private static final int FOOTER_H = 84;

    private final Screen parent;
    /**
     * Staged files in the order they were added; the displayed numbering, the selection and the
     * import order all follow this list.
     */
    private final List<StagedModelEntry> entries = new ArrayList<>();
    /**
     * Shared options applied to every entry at import; the settings callback overwrites its fields
     * in place and the reference is never reassigned.
     */
    private final ImportSettings importSettings = new ImportSettings();

    /**
     * Index into entries, or -1 for no selection; updateButtonStates treats any out-of-range value
     * as no selection.
     */
    private int selectedIndex = -1;
    /**
     * Pixel offset of the row list, held between 0 and content height minus viewport by
     * mouseScrolled and by the clamp run on each frame.
     */
    private int scroll = 0;
    private String status = "";
    private int statusColor = 0xFFFFFFFF;

    /**
     * Trimmed, lowercased template id; blank means the Custom choice with no global animation
     * template.
     */
    private String selectedTemplateId = "";
    private boolean autoReloadTextures = false;
    private boolean encryptPresets = false;

    private Button addBtn;
    private Button removeBtn;
    private Button clearBtn;
    private Button settingsBtn;
    private Button templateBtn;
    private Button autoReloadBtn;
    private Button encryptBtn;
    private Button importBtn;
    private Button cancelBtn;

    public PlayerMultiPresetImportScreen(Screen parent) {
        super(Component.literal("Multi-Presets - Player"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        int cx = this.width / 2;

        // The two button rows sit 54 and 28 pixels above the bottom edge, all placed relative to
        // the centre x. Toggle labels are built from the current state, so a rebuilt layout shows
        // the same ON/OFF values.
        addBtn = Button.builder(Component.literal("Add Models..."), b -> addModels())
                .bounds(cx - 250, this.height - 54, 98, 20).build();
        removeBtn = Button.builder(Component.literal("Remove"), b -> removeSelected())
                .bounds(cx - 148, this.height - 54, 66, 20).build();
        clearBtn = Button.builder(Component.literal("Clear"), b -> clearEntries())
                .bounds(cx - 78, this.height - 54, 56, 20).build();
        encryptBtn = Button.builder(Component.literal(encryptButtonLabel()), b -> toggleEncryptPresets())
                .bounds(cx - 18, this.height - 54, 144, 20).build();

        settingsBtn = Button.builder(Component.literal("Set import settings"), b -> openImportSettings())
                .bounds(cx - 250, this.height - 28, 122, 20).build();
        templateBtn = Button.builder(Component.literal(templateButtonLabel()), b -> openTemplatePicker())
                .bounds(cx - 124, this.height - 28, 104, 20).build();
        autoReloadBtn = Button.builder(Component.literal(autoReloadButtonLabel()), b -> toggleAutoReloadTextures())
                .bounds(cx - 16, this.height - 28, 146, 20).build();
        importBtn = Button.builder(Component.literal("Import"), b -> importAll())
                .bounds(cx + 134, this.height - 28, 62, 20).build();
        cancelBtn = Button.builder(Component.literal("Cancel"), b -> onClose())
                .bounds(cx + 200, this.height - 28, 62, 20).build();

        addRenderableWidget(addBtn);
        addRenderableWidget(removeBtn);
        addRenderableWidget(clearBtn);
        addRenderableWidget(encryptBtn);
        addRenderableWidget(settingsBtn);
        addRenderableWidget(templateBtn);
        addRenderableWidget(autoReloadBtn);
        addRenderableWidget(importBtn);
        addRenderableWidget(cancelBtn);

        // The buttons are new objects on each init, so their active flags must be worked out again
        // from the list and the selection.
        updateButtonStates();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {


        context.centeredText(this.font, this.title, this.width / 2, 8, 0xFFFFFFFF);
        context.centeredText(this.font,
                "Queue multiple model files, then import them in one batch.",
                this.width / 2, 20, 0xFFAAAAAA);
        // The summary line is rebuilt on every frame, so a toggle shows up here with no extra
        // refresh step.
        context.centeredText(this.font,
                "Entries: " + entries.size()
                        + "   Template: " + selectedTemplateLabel()
                        + "   Auto-reload: " + (autoReloadTextures ? "ON" : "OFF")
                        + "   Encrypt: " + (encryptPresets ? "ON" : "OFF"),
                this.width / 2, 32, 0xFF88C9FF);

        int left = 14;
        int right = this.width - 14;
        int top = HEADER_H;
        int bottom = this.height - FOOTER_H;
        int rowsTop = top + 16;
        int nameX = left + 8;
        int pathX = left + 220;

        context.fill(left, top, right, bottom, 0xAA111111);
        context.outline(left, top, right - left, bottom - top, 0xFF555555);
        context.text(this.font, "Preset Name", nameX, top + 3, 0xFFCCCCCC);
        context.text(this.font, "Model Path", pathX, top + 3, 0xFFCCCCCC);

        // Scroll is clamped each frame because removing or clearing entries can shrink the content
        // below the stored offset. For example, 10 rows are 220 pixels; with a 150-pixel viewport
        // the limit is 70.
        int viewport = bottom - rowsTop;
        int maxScroll = Math.max(0, entries.size() * ROW_H - viewport);
        if (scroll > maxScroll) scroll = maxScroll;

        // The scissor clips rows that straddle the panel edges, and the check below skips rows
        // that lie wholly outside it.
        context.enableScissor(left, rowsTop, right, bottom);
        for (int i = 0; i < entries.size(); i++) {
            StagedModelEntry entry = entries.get(i);
            int y = rowsTop + i * ROW_H - scroll;
            if (y + ROW_H < rowsTop || y > bottom) continue;

            boolean hovered = inBox(mouseX, mouseY, left, y, right - left, ROW_H);
            boolean selected = i == selectedIndex;
            // Selection wins over hover; a fully transparent colour means no fill is drawn.
            int rowBg = selected ? 0xFF0A4D6B : (hovered ? 0xFF2A2A2A : 0x00000000);
            if (rowBg != 0) context.fill(left, y, right, y + ROW_H, rowBg);

            // Numbering starts at 1 for display, while selectedIndex stays 0-based.
            String rowName = (i + 1) + ". " + entry.displayName();
            // Each column's text is cut to the space before the next column or the panel edge,
            // less a 10-pixel margin.
            context.text(this.font, trim(rowName, pathX - nameX - 10), nameX, y + 7, 0xFFFFFFFF);
            context.text(this.font, trim(entry.modelPath().toString(), right - pathX - 10),
                    pathX, y + 7, 0xFF99FF99);
        }
        context.disableScissor();

        // The hint is drawn inside the empty panel, at the place where the first row would be.
        if (entries.isEmpty()) {
            context.centeredText(this.font, "No staged models. Click 'Add Models...' to queue imports.",
                    this.width / 2, rowsTop + 10, 0xFFAAAAAA);
        }

        if (!status.isEmpty()) {
            context.centeredText(this.font, status, this.width / 2, this.height - 68, statusColor);
        }

        // The superclass call comes last, so the buttons draw over the panel and text.
        super.extractRenderState(context, mouseX, mouseY, delta);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mouseX = event.x();
        double mouseY = event.y();
        int left = 14;
        int right = this.width - 14;
        int rowsTop = HEADER_H + 16;
        int bottom = this.height - FOOTER_H;

        // Only clicks inside the list area count as row picks; these bounds must match the ones
        // used when drawing.
        if (mouseX >= left && mouseX < right && mouseY >= rowsTop && mouseY < bottom) {
            // The click's y is moved into content space by adding scroll, then divided by the row
            // height. For example, 50 pixels below rowsTop with scroll 10 gives 60 / 22 = 2, the
            // third entry.
            int idx = (int) ((mouseY - rowsTop + scroll) / ROW_H);
            // A click below the last row falls through to the superclass, so the widgets still
            // receive it.
            if (idx >= 0 && idx < entries.size()) {
                selectedIndex = idx;
                updateButtonStates();
                return true;
            }
        }

        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Recomputes the same viewport used in rendering: screen height minus footer, minus the
        // header and the 16-pixel column header.
        int viewport = (this.height - FOOTER_H) - (HEADER_H + 16);
        int maxScroll = Math.max(0, entries.size() * ROW_H - viewport);
        // One notch moves one row. A positive vertical amount lowers the offset, and the result is
        // clamped to 0..maxScroll.
        scroll = (int) Math.max(0, Math.min(maxScroll, scroll - (verticalAmount * ROW_H)));
        return true;
    }

    @Override
    public void onClose() {
        if (this.minecraft != null) this.minecraft.gui.setScreen(parent);
    }

    private void addModels() {
        String result;
        // The filter strings are allocated on the LWJGL stack, so the dialog call must run inside
        // this block while those buffers are still valid.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            String[] patterns = AssetFormatSupport.modelDialogPatterns();
            // There is one pointer slot per pattern; flip() below sets the limit to the number
            // written, so the native dialog reads exactly that many.
            PointerBuffer filterPatterns = stack.mallocPointer(patterns.length);
            for (String pattern : patterns) {
                filterPatterns.put(stack.UTF8(pattern));
            }
            filterPatterns.flip();
            // The final true allows multiple selection; a null result means the dialog was
            // cancelled.
            result = TinyFileDialogs.tinyfd_openFileDialog(
                    "Select Model File(s)",
                    System.getProperty("user.home"),
                    filterPatterns,
                    AssetFormatSupport.modelDialogTitle(),
                    true);
        }
        if (result == null || result.isBlank()) return;

        // The result holds either one path or several joined by '|', and parseDialogSelection
        // splits it into paths.
        List<Path> selectedPaths = parseDialogSelection(result);
        int added = 0;
        int skipped = 0;
        for (Path rawPath : selectedPaths) {
            if (rawPath == null) {
                skipped++;
                continue;
            }
            Path path;
            // Normalizing and making the path absolute first lets the duplicate check below match
            // one file written in different forms, such as a/./m.fbx and a/m.fbx.
            path = rawPath.normalize().toAbsolutePath();
            if (!Files.isRegularFile(path)) {
                skipped++;
                continue;
            }
            String fileName = path.getFileName() == null ? "" : path.getFileName().toString();
            // importAll repeats this format check and the regular-file check, because the file may
            // be moved or deleted after it is staged.
            if (!AssetFormatSupport.isSupportedModelFile(fileName)) {
                skipped++;
                continue;
            }
            // Duplicates are checked against entries already staged, including files added earlier
            // in this loop, so a selection that lists a file twice stages it once.
            boolean already = entries.stream().anyMatch(e -> e.modelPath().equals(path));
            if (already) {
                skipped++;
                continue;
            }
            entries.add(new StagedModelEntry(path));
            added++;
        }

        // The first entry is selected automatically only when nothing was selected, so an existing
        // selection is kept.
        if (added > 0 && selectedIndex < 0) selectedIndex = 0;
        // Scroll goes back to the top after every dialog, even when nothing was added.
        scroll = 0;
        updateButtonStates();

        // Missing files, unsupported formats and duplicates are all counted together in skipped.
        if (added == 0) {
            setStatus("No model added.", 0xFFFF5555);
            return;
        }
        setStatus("Added " + added + " model(s)." + (skipped > 0 ? " Skipped " + skipped + "." : ""), 0xFF55FF55);
    }

    private void removeSelected() {
        // Does nothing when there is no selection or the index is out of range.
        if (selectedIndex < 0 || selectedIndex >= entries.size()) return;
        entries.remove(selectedIndex);
        // After removal the same index points at the next entry. If the last entry was removed,
        // the selection moves up; for example, removing index 2 of 3 leaves index 1.
        if (entries.isEmpty()) selectedIndex = -1;
        else if (selectedIndex >= entries.size()) selectedIndex = entries.size() - 1;
        updateButtonStates();
    }

    private void clearEntries() {
        entries.clear();
        selectedIndex = -1;
        scroll = 0;
        updateButtonStates();
        setStatus("Staged entries cleared.", 0xFFAAAAAA);
    }

    private void openImportSettings() {
        if (this.minecraft == null) return;
        // The settings screen edits a copy, so Cancel leaves importSettings untouched; on Save the
        // callback copies the returned values back into the existing object.
        this.minecraft.gui.setScreen(new ImportSettingsScreen(this, importSettings.copy(), updated -> {
            importSettings.copyFrom(updated);
            setStatus("Global import settings updated.", 0xFF55FF55);
        }));
    }

    private void openTemplatePicker() {
        if (this.minecraft == null) return;
        // The picker receives the current id so it can preselect that row, and the chosen id is
        // normalized before it is stored.
        this.minecraft.gui.setScreen(new TemplatePickerScreen(this, selectedTemplateId, selected -> {
            selectedTemplateId = sanitizeTemplateId(selected);
            if (templateBtn != null) templateBtn.setMessage(Component.literal(templateButtonLabel()));
            setStatus("Template set to " + selectedTemplateLabel() + ".", 0xFF55FF55);
        }));
    }

    private void toggleAutoReloadTextures() {
        autoReloadTextures = !autoReloadTextures;
        if (autoReloadBtn != null) autoReloadBtn.setMessage(Component.literal(autoReloadButtonLabel()));
        setStatus(autoReloadTextures
                ? "Auto-reload textures will run for every imported preset."
                : "Auto-reload textures disabled.", 0xFF55FF55);
    }

    private void toggleEncryptPresets() {
        encryptPresets = !encryptPresets;
        if (encryptBtn != null) encryptBtn.setMessage(Component.literal(encryptButtonLabel()));
        setStatus(encryptPresets
                ? "Preset encryption enabled for batch import."
                : "Preset encryption disabled for batch import.", 0xFF55FF55);
    }

    private void importAll() {
        if (entries.isEmpty()) {
            setStatus("No staged entries to import.", 0xFFFF5555);
            return;
        }

        // Ids of all existing presets are collected first so new ids cannot collide with them. Ids
        // reserved during this batch go into the same set.
        PresetManager manager = PresetManager.getInstance();
        Set<String> usedIds = new HashSet<>();
        for (ModelPreset preset : manager.getAllPresets()) {
            usedIds.add(preset.id);
        }

        int imported = 0;
        int failed = 0;
        int autoReloadMappedTotal = 0;
        String firstError = "";
        // The id is normalized once, so every entry in the batch gets the same template id.
        String templateId = sanitizeTemplateId(selectedTemplateId);

        // Each entry runs in its own try block, so a failing file is counted and logged while the
        // rest still import.
        for (StagedModelEntry entry : entries) {
            Path modelPath = entry.modelPath();
            try {
                // Checked again because the file may have been moved or deleted after staging.
                if (!Files.isRegularFile(modelPath)) throw new IOException("File not found: " + modelPath);
                String modelFileName = modelPath.getFileName().toString();
                if (!AssetFormatSupport.isSupportedModelFile(modelFileName)) {
                    throw new IOException("Unsupported model format: " + modelFileName);
                }

                String displayName = entry.displayName();
                // Shared options fill the config, while the name and the model file name come from
                // this entry.
                ModelPresetConfig cfg = importSettings.toConfig(displayName, modelFileName);
                // The id comes from the display name and is made unique; the same id is also
                // stored as the linked model preset id.
                String id = reserveUniquePresetId(displayName, usedIds);
                cfg.id = id;
                cfg.linkedModelPresetId = id;
                cfg.globalAnimTemplateId = templateId;

                ModelPreset preset = manager.importPreset(modelPath, cfg, false);
                // With auto-reload on, the count of mapped material textures is added to the batch
                // total, and save() runs before the encryption and load steps that follow.
                if (autoReloadTextures) {
                    autoReloadMappedTotal += preset.autoReloadTextureOverridesFromModel();
                    preset.save();
                }
                // DollCandice.encryptPreset is given the preset's folder after import and any
                // save, and before loadAsync.
                if (encryptPresets) DollCandice.encryptPreset(preset.folder);
                preset.loadAsync();
                imported++;
            } catch (Exception e) {
                failed++;
                // Only the first error message is kept for the status line, but every failure is
                // logged with its path.
                if (firstError.isBlank()) firstError = e.getMessage() == null ? "Unknown error" : e.getMessage();
                FBXMoffler.LOGGER.warn("[FBXMoffler] Multi import failed for '{}': {}", modelPath, e.getMessage());
            }
        }

        // A fully successful batch returns to the parent screen; the staged list is not cleared
        // here.
        if (failed == 0) {
            String summary = "Imported " + imported + " preset(s).";
            if (autoReloadTextures) summary += " Auto-reload mapped " + autoReloadMappedTotal + " material texture(s).";
            setStatus(summary, 0xFF55FF55);
            if (this.minecraft != null) this.minecraft.gui.setScreen(parent);
            return;
        }

        // Partial success shows in amber and total failure in red; the screen stays open with
        // every entry still staged.
        int color = imported > 0 ? 0xFFFFCC55 : 0xFFFF5555;
        setStatus("Imported " + imported + ", failed " + failed + ". "
                + (firstError.isBlank() ? "" : "First error: " + firstError), color);
    }

    /**
     * The null checks let this run before init has created the buttons.
     */
    private void updateButtonStates() {
        boolean hasSelection = selectedIndex >= 0 && selectedIndex < entries.size();
        boolean hasEntries = !entries.isEmpty();
        if (removeBtn != null) removeBtn.active = hasSelection;
        if (clearBtn != null) clearBtn.active = hasEntries;
        if (importBtn != null) importBtn.active = hasEntries;
    }

    private String templateButtonLabel() {
        return "Set template";
    }

    private String autoReloadButtonLabel() {
        return "Auto-reload textures: " + (autoReloadTextures ? "ON" : "OFF");
    }

    private String encryptButtonLabel() {
        return "Encrypt Presets: " + (encryptPresets ? "ON" : "OFF");
    }

    /**
     * A blank id shows as Custom. Otherwise the player-scope templates are searched by id, and an
     * id with no matching template is shown as the raw id.
     */
    private String selectedTemplateLabel() {
        String id = sanitizeTemplateId(selectedTemplateId);
        if (id.isBlank()) return "Custom";
        for (GlobalModelAnimPresetStore.Template template : GlobalModelAnimPresetStore.listTemplates(GlobalModelAnimPresetStore.Scope.PLAYER)) {
            if (template.id.equals(id)) return template.name;
        }
        return id;
    }

    private void setStatus(String message, int color) {
        // A null message becomes empty, which hides the status line.
        status = message == null ? "" : message;
        statusColor = color;
    }

    /**
     * Returns the text unchanged if it fits. Otherwise it cuts the text to the width left after
     * the ellipsis and appends '...'.
     */
    private String trim(String value, int widthPx) {
        if (value == null) return "";
        if (this.font.width(value) <= widthPx) return value;
        int max = Math.max(0, widthPx - this.font.width("..."));
        return this.font.plainSubstrByWidth(value, max) + "...";
    }

    /**
     * A half-open box test: the right and bottom edges count as outside, matching the row index
     * math in mouseClicked.
     */
    private static boolean inBox(double x, double y, int bx, int by, int bw, int bh) {
        return x >= bx && x < (bx + bw) && y >= by && y < (by + bh);
    }

    /**
     * A result with no '|' is taken as one path. Otherwise the first token is used as a base
     * directory only if it names an existing directory. Later relative tokens are resolved against
     * that directory, and absolute tokens are kept as they are.
     */
    private static List<Path> parseDialogSelection(String dialogResult) {
        List<Path> out = new ArrayList<>();
        if (dialogResult == null || dialogResult.isBlank()) return out;
        if (!dialogResult.contains("|")) {
            Path single = parsePathToken(dialogResult, null);
            if (single != null) out.add(single);
            return out;
        }

        String[] tokens = dialogResult.split("\\|");
        if (tokens.length == 0) return out;
        Path baseDir = null;
        int start = 0;
        Path maybeDir = parsePathToken(tokens[0], null);
        if (maybeDir != null && Files.isDirectory(maybeDir)) {
            baseDir = maybeDir;
            start = 1;
        }
        for (int i = start; i < tokens.length; i++) {
            // Blank or unparseable tokens are dropped silently, so the returned list holds only
            // parsed paths.
            Path parsed = parsePathToken(tokens[i], baseDir);
            if (parsed != null) out.add(parsed);
        }
        return out;
    }

    /**
     * Returns null for blank text or for text the platform cannot parse as a path, so callers drop
     * such tokens.
     */
    private static Path parsePathToken(String rawToken, Path baseDir) {
        if (rawToken == null || rawToken.isBlank()) return null;
        try {
            Path path = Paths.get(rawToken);
            if (!path.isAbsolute() && baseDir != null) path = baseDir.resolve(path);
            return path;
        } catch (InvalidPathException ignored) {
            return null;
        }
    }

    /**
     * Appends _2, _3 and so on until the id is free, then records it. For example, if the
     * sanitized base is hero and both hero and hero_2 are taken, the result is hero_3. Because the
     * set is shared across the batch, two entries with the same display name get different ids.
     */
    private static String reserveUniquePresetId(String displayName, Set<String> usedIds) {
        String base = PresetIdSanitizer.sanitizePresetId(displayName);
        String candidate = base;
        int i = 2;
        while (usedIds.contains(candidate)) candidate = base + "_" + i++;
        usedIds.add(candidate);
        return candidate;
    }

    /**
     * Locale.ROOT keeps lowercasing independent of the user's locale; null becomes empty, which is
     * the Custom template.
     */
    private static String sanitizeTemplateId(String value) {
        if (value == null) return "";
        return value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Wraps one staged path; the display name is worked out from the file name each time it is
     * asked for.
     */
    private static final class StagedModelEntry {
        private final Path modelPath;

        private StagedModelEntry(Path modelPath) {
            this.modelPath = modelPath;
        }

        private Path modelPath() {
            return modelPath;
        }

        /**
         * Drops only the last extension, turns underscores and hyphens into spaces, then trims.
         * For example, hero_v2-final.fbx becomes "hero v2 final", while a name like .fbx, whose
         * stem is blank, falls back to the full file name.
         */
        private String displayName() {
            if (modelPath == null || modelPath.getFileName() == null) return "Unnamed Model";
            String fileName = modelPath.getFileName().toString();
            String stem = fileName.replaceFirst("\\.[^.]+$", "");
            stem = stem.replace('_', ' ').replace('-', ' ').trim();
            return stem.isBlank() ? fileName : stem;
        }
    }

    /**
     * Mutable holder for the options shared by every import. copy and copyFrom must list the same
     * fields, and toConfig reads all of them.
     */
    private static final class ImportSettings {
        private String author = "";
        private String description = "";
        private float scale = 1.0f;
        private ModelPresetConfig.UpAxis upAxis = ModelPresetConfig.UpAxis.Y;
        private boolean flipUv = true;
        private float rotX = 0f;
        private float rotY = 0f;
        private float rotZ = 0f;
        private ModelPresetConfig.ImportScalePolicy policy = ModelPresetConfig.ImportScalePolicy.MANUAL;
        private float manualMultiplier = 1.0f;

        /**
         * Copies field by field, so the settings screen can edit without changing the original.
         */
        private ImportSettings copy() {
            ImportSettings out = new ImportSettings();
            out.author = author;
            out.description = description;
            out.scale = scale;
            out.upAxis = upAxis;
            out.flipUv = flipUv;
            out.rotX = rotX;
            out.rotY = rotY;
            out.rotZ = rotZ;
            out.policy = policy;
            out.manualMultiplier = manualMultiplier;
            return out;
        }

        private void copyFrom(ImportSettings src) {
            // A null source leaves the current values as they are.
            if (src == null) return;
            author = src.author;
            description = src.description;
            scale = src.scale;
            upAxis = src.upAxis;
            flipUv = src.flipUv;
            rotX = src.rotX;
            rotY = src.rotY;
            rotZ = src.rotZ;
            policy = src.policy;
            manualMultiplier = src.manualMultiplier;
        }

        private ModelPresetConfig toConfig(String displayName, String modelFileName) {
            ModelPresetConfig cfg = new ModelPresetConfig();
            cfg.name = displayName;
            // Author and description are trimmed, and null becomes empty.
            cfg.author = author == null ? "" : author.trim();
            cfg.description = description == null ? "" : description.trim();
            cfg.scale = scale;
            cfg.upAxis = upAxis;
            cfg.flipUv = flipUv;
            cfg.rotationX = rotX;
            cfg.rotationY = rotY;
            cfg.rotationZ = rotZ;
            cfg.importPolicy = policy;
            cfg.manualScaleMultiplier = manualMultiplier;
            cfg.modelFile = modelFileName;
            // MMD model files get the SABA_PORT_NO_PHYSICS runtime mode; every other file gets
            // LEGACY_ASSIMP.
            cfg.mmdRuntimeMode =
                    AssetFormatSupport.isMmdModelFile(modelFileName) ? ModelPresetConfig.MmdRuntimeMode.SABA_PORT_NO_PHYSICS : ModelPresetConfig.MmdRuntimeMode.LEGACY_ASSIMP;
            return cfg;
        }
    }

    /**
     * Edits the ImportSettings object it receives in place. Only Save passes a copy of it to the
     * callback; Cancel just returns to the parent, and the edits are discarded with the object.
     */
    private static final class ImportSettingsScreen extends Screen {
        private final Screen parent;
        private final ImportSettings working;
        private final Consumer<ImportSettings> onSave;

        private EditBox authorField;
        private EditBox descField;
        private ScaleSlider scaleSlider;
        private Button upAxisBtn;
        private Button flipUvBtn;
        private RotSlider rotX;
        private RotSlider rotY;
        private RotSlider rotZ;
        private Button policyBtn;
        private EditBox multiplierField;
        private Button saveBtn;
        private Button cancelBtn;

        private ImportSettingsScreen(Screen parent, ImportSettings working, Consumer<ImportSettings> onSave) {
            super(Component.literal("Multi-Presets - Import Settings"));
            this.parent = parent;
            // A null working object is replaced by defaults so that init can read its fields.
            this.working = working == null ? new ImportSettings() : working;
            this.onSave = onSave;
        }

        @Override
        protected void init() {
            // Widgets form one 220-pixel column centred on the screen. Each row is 28 pixels below
            // the last, except the three rotation sliders, which are 24 apart.
            int left = this.width / 2 - 110;
            int row = 46;

            authorField = new EditBox(this.font, left, row, 220, 20, Component.literal("Author"));
            authorField.setMaxLength(64);
            authorField.setValue(working.author);
            addRenderableWidget(authorField);
            row += 28;

            descField = new EditBox(this.font, left, row, 220, 20, Component.literal("Description"));
            descField.setMaxLength(128);
            descField.setValue(working.description);
            addRenderableWidget(descField);
            row += 28;

            scaleSlider = new ScaleSlider(left, row, 220, 20);
            scaleSlider.setScale(working.scale);
            addRenderableWidget(scaleSlider);
            row += 28;

            upAxisBtn = Button.builder(upAxisLabel(working.upAxis), b -> cycleUpAxis())
                    .bounds(left, row, 220, 20).build();
            addRenderableWidget(upAxisBtn);
            row += 28;

            flipUvBtn = Button.builder(flipUvLabel(working.flipUv), b -> cycleFlipUv())
                    .bounds(left, row, 220, 20).build();
            addRenderableWidget(flipUvBtn);
            row += 28;

            rotX = new RotSlider(left, row, 220, 20, "X");
            rotX.setAngle(working.rotX);
            addRenderableWidget(rotX);
            row += 24;
            rotY = new RotSlider(left, row, 220, 20, "Y");
            rotY.setAngle(working.rotY);
            addRenderableWidget(rotY);
            row += 24;
            rotZ = new RotSlider(left, row, 220, 20, "Z");
            rotZ.setAngle(working.rotZ);
            addRenderableWidget(rotZ);
            row += 28;

            policyBtn = Button.builder(policyLabel(working.policy), b -> cyclePolicy())
                    .bounds(left, row, 220, 20).build();
            addRenderableWidget(policyBtn);
            row += 28;

            // The multiplier is shown with three decimals and can be edited only while the policy
            // is MANUAL.
            multiplierField = new EditBox(this.font, left, row, 220, 20, Component.literal("1.0"));
            multiplierField.setMaxLength(16);
            multiplierField.setValue(String.format(Locale.ROOT, "%.3f", working.manualMultiplier));
            multiplierField.active = working.policy == ModelPresetConfig.ImportScalePolicy.MANUAL;
            addRenderableWidget(multiplierField);

            int by = this.height - 28;
            int cx = this.width / 2;
            saveBtn = Button.builder(Component.literal("Save"), b -> saveAndClose())
                    .bounds(cx - 70, by, 64, 20).build();
            cancelBtn = Button.builder(Component.literal("Cancel"), b -> onClose())
                    .bounds(cx + 2, by, 64, 20).build();
            addRenderableWidget(saveBtn);
            addRenderableWidget(cancelBtn);
        }

        @Override
        public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {

            context.centeredText(this.font, this.title, this.width / 2, 10, 0xFFFFFFFF);
            context.centeredText(this.font, "These settings are applied to every queued model.", this.width / 2, 22, 0xFFAAAAAA);
            super.extractRenderState(context, mouseX, mouseY, delta);
        }

        @Override
        public void onClose() {
            if (this.minecraft != null) this.minecraft.gui.setScreen(parent);
        }

        /**
         * Text fields and sliders are read only here; up axis, Flip UV and policy were already
         * written to working by their buttons.
         */
        private void saveAndClose() {
            working.author = authorField.getValue().trim();
            working.description = descField.getValue().trim();
            working.scale = scaleSlider.getScale();
            working.rotX = rotX.getAngle();
            working.rotY = rotY.getAngle();
            working.rotZ = rotZ.getAngle();
            // Unparseable, non-finite, zero or negative input becomes 1.0.
            working.manualMultiplier = parseMultiplier(multiplierField.getValue().trim());
            if (onSave != null) onSave.accept(working.copy());
            onClose();
        }

        private void cycleUpAxis() {
            ModelPresetConfig.UpAxis[] vals = ModelPresetConfig.UpAxis.values();
            // Moves to the next enum constant, wrapping to the first after the last.
            working.upAxis = vals[(working.upAxis.ordinal() + 1) % vals.length];
            upAxisBtn.setMessage(upAxisLabel(working.upAxis));
        }

        private void cycleFlipUv() {
            working.flipUv = !working.flipUv;
            flipUvBtn.setMessage(flipUvLabel(working.flipUv));
        }

        private void cyclePolicy() {
            ModelPresetConfig.ImportScalePolicy[] vals = ModelPresetConfig.ImportScalePolicy.values();
            working.policy = vals[(working.policy.ordinal() + 1) % vals.length];
            policyBtn.setMessage(policyLabel(working.policy));
            // The multiplier field is switched on and off on every policy change, so it is
            // editable only under MANUAL.
            multiplierField.active = working.policy == ModelPresetConfig.ImportScalePolicy.MANUAL;
        }

        /**
         * For example, "2.5" gives 2.5, while "-3", "abc" and "NaN" all give 1.0.
         */
        private static float parseMultiplier(String raw) {
            try {
                float v = Float.parseFloat(raw);
                return Float.isFinite(v) && v > 0.0f ? v : 1.0f;
            } catch (Exception ignored) {
                return 1.0f;
            }
        }

        private static Component upAxisLabel(ModelPresetConfig.UpAxis axis) {
            String s = switch (axis) {
                case Y -> "Y";
                case Z -> "Z";
                case X -> "X";
            };
            return Component.literal("Up Axis: " + s);
        }

        private static Component flipUvLabel(boolean value) {
            return Component.literal((value ? "[x] " : "[ ] ") + "Flip UV");
        }

        private static Component policyLabel(ModelPresetConfig.ImportScalePolicy policy) {
            // These switch expressions name each enum constant with no default, so adding a
            // constant needs a new case before this compiles.
            String s = switch (policy) {
                case RAW -> "Raw";
                case FBX_METADATA -> "FBX Metadata";
                case MANUAL -> "Manual Multiplier";
                case UE_CENTIMETERS -> "UE Centimeters";
                case BLENDER_METERS -> "Blender Meters";
            };
            return Component.literal("Policy: " + s);
        }
    }

    /**
     * Lists Custom plus the player-scope templates and passes the chosen id to a callback. Its
     * layout constants are its own, and its footer is shorter than the outer screen's.
     */
    private static final class TemplatePickerScreen extends Screen {
        private static final int ROW_H = 22;
        private static final int HEADER_H = 54;
        private static final int FOOTER_H = 56;

        private final Screen parent;
        private final Consumer<String> onSave;
        private final List<TemplateChoice> rows = new ArrayList<>();

        private int selectedIndex = -1;
        private int scroll = 0;

        private Button saveBtn;
        private Button cancelBtn;

        private TemplatePickerScreen(Screen parent, String currentTemplateId, Consumer<String> onSave) {
            super(Component.literal("Multi-Presets - Select Template"));
            this.parent = parent;
            this.onSave = onSave;
            // Rows are loaded once, at construction, so they are not rebuilt when init runs again.
            loadRows(sanitizeTemplateId(currentTemplateId));
        }

        @Override
        protected void init() {
            int cx = this.width / 2;
            saveBtn = Button.builder(Component.literal("Save"), b -> saveAndClose())
                    .bounds(cx - 68, this.height - 28, 62, 20).build();
            cancelBtn = Button.builder(Component.literal("Cancel"), b -> onClose())
                    .bounds(cx + 2, this.height - 28, 62, 20).build();
            addRenderableWidget(saveBtn);
            addRenderableWidget(cancelBtn);
        }

        @Override
        public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {


            context.centeredText(this.font, this.title, this.width / 2, 8, 0xFFFFFFFF);
            context.centeredText(this.font, "Selected template is applied to all queued entries.",
                    this.width / 2, 20, 0xFFAAAAAA);

            int left = 14;
            int right = this.width - 14;
            int top = HEADER_H;
            int bottom = this.height - FOOTER_H;
            int rowsTop = top + 16;
            context.fill(left, top, right, bottom, 0xAA111111);
            context.outline(left, top, right - left, bottom - top, 0xFF555555);
            context.text(this.font, "Templates", left + 6, top + 3, 0xFFCCCCCC);

            int viewport = bottom - rowsTop;
            int maxScroll = Math.max(0, rows.size() * ROW_H - viewport);
            if (scroll > maxScroll) scroll = maxScroll;

            context.enableScissor(left, rowsTop, right, bottom);
            for (int i = 0; i < rows.size(); i++) {
                TemplateChoice row = rows.get(i);
                int y = rowsTop + i * ROW_H - scroll;
                if (y + ROW_H < rowsTop || y > bottom) continue;
                boolean hovered = inBox(mouseX, mouseY, left, y, right - left, ROW_H);
                boolean selected = i == selectedIndex;
                int rowBg = selected ? 0xFF0A4D6B : (hovered ? 0xFF2A2A2A : 0x00000000);
                if (rowBg != 0) context.fill(left, y, right, y + ROW_H, rowBg);
                // Custom has an empty id and shows its name alone; templates show both name and
                // id.
                String label = row.id().isBlank() ? row.name() : row.name() + " [" + row.id() + "]";
                context.text(this.font, trim(label, right - left - 12), left + 6, y + 7, 0xFFFFFFFF);
            }
            context.disableScissor();

            super.extractRenderState(context, mouseX, mouseY, delta);
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            double mouseX = event.x();
            double mouseY = event.y();
            int left = 14;
            int right = this.width - 14;
            int top = HEADER_H + 16;
            int bottom = this.height - FOOTER_H;
            if (mouseX >= left && mouseX < right && mouseY >= top && mouseY < bottom) {
                // Same row math as the outer screen: content-space y divided by the row height.
                int idx = (int) ((mouseY - top + scroll) / ROW_H);
                if (idx >= 0 && idx < rows.size()) {
                    selectedIndex = idx;
                    return true;
                }
            }
            return super.mouseClicked(event, doubleClick);
        }

        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
            int viewport = (this.height - FOOTER_H) - (HEADER_H + 16);
            int maxScroll = Math.max(0, rows.size() * ROW_H - viewport);
            scroll = (int) Math.max(0, Math.min(maxScroll, scroll - (verticalAmount * ROW_H)));
            return true;
        }

        @Override
        public void onClose() {
            if (this.minecraft != null) this.minecraft.gui.setScreen(parent);
        }

        /**
         * Without a valid selection, Save just closes. Otherwise the id is passed on, even when it
         * is the empty Custom id.
         */
        private void saveAndClose() {
            if (selectedIndex < 0 || selectedIndex >= rows.size()) {
                onClose();
                return;
            }
            if (onSave != null) onSave.accept(rows.get(selectedIndex).id());
            onClose();
        }

        private void loadRows(String selectedTemplateId) {
            rows.clear();
            // Custom, with an empty id, is always row 0, so a blank current id selects it.
            rows.add(new TemplateChoice("", "Custom"));
            rows.addAll(GlobalModelAnimPresetStore.listTemplates(GlobalModelAnimPresetStore.Scope.PLAYER)
                    .stream()
                    .map(t -> new TemplateChoice(t.id, t.name))
                    .toList());
            // Row 0 is the default when the current id is not in the list.
            selectedIndex = 0;
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i).id().equals(selectedTemplateId)) {
                    selectedIndex = i;
                    break;
                }
            }
        }

        private String trim(String value, int widthPx) {
            if (value == null) return "";
            if (this.font.width(value) <= widthPx) return value;
            int max = Math.max(0, widthPx - this.font.width("..."));
            return this.font.plainSubstrByWidth(value, max) + "...";
        }
    }

    private record TemplateChoice(String id, String name) {
    }

    /**
     * Maps the slider's 0..1 value linearly onto 0.01..5.0 and rounds to three decimals.
     */
    private static final class ScaleSlider extends CyberSliderWidget {
        private static final float MIN = 0.01f;
        private static final float MAX = 5.0f;

        private ScaleSlider(int x, int y, int w, int h) {
            // The starting position corresponds to scale 1.0: (1.0 - 0.01) / 4.99 is about 0.198.
            super(x, y, w, h, Component.literal("Scale: 1.000"), (1.0f - MIN) / (MAX - MIN));
            configureLinearStepping(MIN, MAX, 0.001f);
        }

        private float getScale() {
            float raw = MIN + ((float) value) * (MAX - MIN);
            // Rounding to thousandths removes float noise; for example, a value of 0.5 gives 0.01
            // + 2.495 = 2.505.
            return Math.round(raw * 1000.0f) / 1000.0f;
        }

        private void setScale(float scale) {
            // Out-of-range scales are clamped, so 10.0 shows as 5.000 and 0 shows as 0.010.
            value = Math.max(0f, Math.min(1f, (scale - MIN) / (MAX - MIN)));
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.literal(String.format(Locale.ROOT, "Scale: %.3f", getScale())));
        }

        @Override
        protected void applyValue() {

        }
    }

    /**
     * Maps 0..1 onto -180..180 degrees in whole-degree steps.
     */
    private static final class RotSlider extends CyberSliderWidget {
        private final String axis;

        private RotSlider(int x, int y, int w, int h, String axis) {
            // A value of 0.5 is the middle of the range, which is 0 degrees.
            super(x, y, w, h, Component.literal(axis + ": 0°"), 0.5d);
            this.axis = axis;
            configureLinearStepping(-180.0d, 180.0d, 1.0d);
        }

        private float getAngle() {
            // For example, a value of 0.75 gives -180 + 270 = 90 degrees, and the result is
            // rounded to a whole number.
            return Math.round(-180.0f + ((float) value) * 360.0f);
        }

        private void setAngle(float angle) {
            // The inverse of getAngle, with clamping: 90 maps to 0.75, and 200 maps to 1.0, which
            // shows as 180.
            value = Math.max(0f, Math.min(1f, (angle + 180.0f) / 360.0f));
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.literal(axis + ": " + (int) getAngle() + "°"));
        }

        @Override
        protected void applyValue() {

        }
    }
}
