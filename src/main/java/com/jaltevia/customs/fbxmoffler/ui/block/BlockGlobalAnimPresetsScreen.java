/*
 * Lists the global block animation templates from GlobalBlockAnimPresetStore and lets the user
 * create, rename, delete and open them for editing, with one name field feeding those actions.
 * Given a target preset, it also acts as a chooser: it preselects that preset's current template,
 * and the Use Selected, Use Custom and Local -> Global buttons write globalAnimTemplateId on the
 * preset and return to the parent screen. The templates list, selectedIndex and scroll are shared
 * by rendering, clicks and actions, and each store change is followed by reloadTemplates, which
 * rebuilds the list and reselects. Results appear as a one-line status whose red color also marks
 * failure.
 */
package com.jaltevia.customs.fbxmoffler.ui.block;

import com.jaltevia.customs.fbxmoffler.preset.block.BlockModelPreset;
import com.jaltevia.customs.fbxmoffler.preset.block.GlobalBlockAnimPresetStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public final class BlockGlobalAnimPresetsScreen extends Screen {

    /**
     * Row height in pixels, used both ways between list index and vertical position in rendering,
     * clicks and scrolling.
     */
    private static final int ROW_H      = 22;
    /**
     * The list panel starts HEADER_H below the top and ends FOOTER_H above the bottom, leaving
     * room for the title lines and the two button rows; rows begin 16 pixels lower, under the
     * Templates label.
     */
    private static final int HEADER_H   = 54;
    private static final int FOOTER_H   = 62;

    private final Screen parent;
    private final BlockModelPreset targetPreset;
    /**
     * True only when a target preset was given; every action that touches targetPreset is gated on
     * it, so the screen also works for management alone with a null preset.
     */
    private final boolean chooserMode;

    private final List<GlobalBlockAnimPresetStore.Template> templates = new ArrayList<>();
    /**
     * Index into templates, or -1 when nothing is selected; it goes stale when the list changes,
     * which is why reloadTemplates resets it.
     */
    private int selectedIndex = -1;
    /**
     * Pixel offset of the list, kept within 0..maxScroll by mouseScrolled and clamped again on
     * render in case the list has shrunk.
     */
    private int scroll = 0;

    private String status = "";
    /**
     * The red 0xFFFF5555 used for errors is also the failure signal that
     * applyTemplateChoiceAndClose reads after persistTemplateChoice.
     */
    private int statusColor = 0xFFFFFFFF;

    private EditBox nameField;
    private Button createBtn, renameBtn, editBtn, deleteBtn;
    private Button useSelectedBtn, useCustomBtn, convertBtn, backBtn;

    public BlockGlobalAnimPresetsScreen(Screen parent, BlockModelPreset targetPreset) {
        super(Component.literal("Global Anim Presets - Block"));
        this.parent = parent;
        this.targetPreset = targetPreset;
        this.chooserMode = targetPreset != null;
    }

    @Override
    protected void init() {
        int cx = this.width / 2;
        int y = this.height - 26;

        nameField = new EditBox(this.font, cx - 180, this.height - 54, 166, 20, Component.literal("Template name"));
        nameField.setHint(Component.literal("Template name"));
        addRenderableWidget(nameField);

        createBtn = Button.builder(Component.literal("New"), b -> createTemplate()).bounds(cx - 10, this.height - 54, 44, 20).build();
        renameBtn = Button.builder(Component.literal("Rename"), b -> renameSelected()).bounds(cx + 38, this.height - 54, 56, 20).build();
        editBtn   = Button.builder(Component.literal("Edit"),   b -> editSelected()).bounds(cx + 98, this.height - 54, 44, 20).build();
        deleteBtn = Button.builder(Component.literal("Delete"), b -> deleteSelected()).bounds(cx + 146, this.height - 54, 56, 20).build();

        useSelectedBtn = Button.builder(Component.literal("Use Selected"), b -> applySelectedTemplate()).bounds(cx - 180, y, 90, 20).build();
        useCustomBtn   = Button.builder(Component.literal("Use Custom"), b -> applyCustomTemplate()).bounds(cx - 86, y, 82, 20).build();
        convertBtn     = Button.builder(Component.literal("Local -> Global"), b -> convertLocalToTemplate()).bounds(cx, y, 94, 20).build();
        backBtn        = Button.builder(Component.literal("Back"), b -> onClose()).bounds(cx + 98, y, 56, 20).build();

        addRenderableWidget(createBtn);
        addRenderableWidget(renameBtn);
        addRenderableWidget(editBtn);
        addRenderableWidget(deleteBtn);
        addRenderableWidget(useSelectedBtn);
        addRenderableWidget(useCustomBtn);
        addRenderableWidget(convertBtn);
        addRenderableWidget(backBtn);

        // Outside chooser mode there is no preset to apply a choice to, so the three chooser
        // buttons are hidden as well as disabled; updateButtonStates keeps them disabled because
        // it ANDs with chooserMode.
        if (!chooserMode) {
            useSelectedBtn.visible = false;
            useSelectedBtn.active = false;
            useCustomBtn.visible = false;
            useCustomBtn.active = false;
            convertBtn.visible = false;
            convertBtn.active = false;
        }

        // Runs last so the button fields exist before updateButtonStates sets their active flags;
        // since init runs again when this screen is shown again, coming back from the editor flow
        // refreshes the list.
        reloadTemplates();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        context.centeredText(font, this.title, this.width / 2, 8, 0xFFFFFFFF);
        context.centeredText(
                font,
                chooserMode
                        ? "Pick a global template or keep custom local animations."
                        : "Manage global animation templates for block presets.",
                this.width / 2,
                20,
                0xFFAAAAAA
        );

        int left = 14;
        int right = this.width - 14;
        int top = HEADER_H;
        int bottom = this.height - FOOTER_H;

        context.fill(left, top, right, bottom, 0xAA111111);
        context.outline(left, top, right - left, bottom - top, 0xFF555555);
        context.text(font, "Templates", left + 6, top + 4, 0xFFCCCCCC);

        int listY = top + 16;
        int listH = bottom - listY;
        // Clamp example: with a screen height of 300 the list spans 70..238, so listH is 168; ten
        // templates take 220 pixels, giving maxScroll 52.
        int maxScroll = Math.max(0, templates.size() * ROW_H - listH);
        if (scroll > maxScroll) scroll = maxScroll;

        // The scissor clips rows that are only partly inside the panel, while the skip test below
        // avoids drawing rows wholly outside it.
        context.enableScissor(left, listY, right, bottom);
        for (int i = 0; i < templates.size(); i++) {
            GlobalBlockAnimPresetStore.Template t = templates.get(i);
            int y = listY + i * ROW_H - scroll;
            if (y + ROW_H < listY || y > bottom) continue;

            boolean hov = inBox(mouseX, mouseY, left, y, right - left, ROW_H);
            boolean sel = (i == selectedIndex);
            // Selection wins over hover, and a fully transparent background means no fill call at
            // all.
            int bg = sel ? 0xFF0A4D6B : (hov ? 0xFF2A2A2A : 0x00000000);
            if (bg != 0) context.fill(left, y, right, y + ROW_H, bg);

            String label = t.name + " [" + t.id + "]";
            // The label is cut to the panel width minus margins, so long names end in an ellipsis
            // instead of overflowing.
            context.text(font, trim(label, right - left - 12), left + 6, y + 7, 0xFFFFFFFF);
        }
        context.disableScissor();

        if (!status.isEmpty()) {
            context.centeredText(font, status, this.width / 2, this.height - 84, statusColor);
        }

        // Widgets are drawn after the list so the buttons and name field sit on top of it.
        super.extractRenderState(context, mouseX, mouseY, delta);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();
        int left = 14;
        int right = this.width - 14;
        // The hit area starts at the first row, matching listY in rendering, so clicks on the
        // Templates label select nothing.
        int top = HEADER_H + 16;
        int bottom = this.height - FOOTER_H;
        if (mouseX >= left && mouseX < right && mouseY >= top && mouseY < bottom) {
            // Row from pixel offset: at mouseY 100 with scroll 30 and top 70, (100 - 70 + 30) / 22
            // = 2, selecting the third row. Clicks below the last row give an index past the list
            // and fall through to the widgets.
            int idx = (int) ((mouseY - top + scroll) / ROW_H);
            if (idx >= 0 && idx < templates.size()) {
                selectedIndex = idx;
                updateButtonStates();
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Same height as listH in rendering, recomputed here because the two methods share no
        // field for it.
        int viewport = (this.height - FOOTER_H) - (HEADER_H + 16);
        int maxScroll = Math.max(0, templates.size() * ROW_H - viewport);
        // One notch up (verticalAmount 1) moves the view back by one row, 22 pixels; the result is
        // clamped to 0..maxScroll before truncation to int, and the event is always consumed.
        scroll = (int) Math.max(0, Math.min(maxScroll, scroll - (verticalAmount * ROW_H)));
        return true;
    }

    private void reloadTemplates() {
        templates.clear();
        templates.addAll(GlobalBlockAnimPresetStore.listTemplates());
        selectedIndex = -1;
        // The preset's id is sanitized so an id stored with other case or surrounding spaces still
        // matches; outside chooser mode nothing matches and the first template gets picked.
        String activeId = chooserMode ? sanitizeTemplateId(targetPreset.config.globalAnimTemplateId) : "";
        for (int i = 0; i < templates.size(); i++) {
            if (templates.get(i).id.equals(activeId)) {
                selectedIndex = i;
                break;
            }
        }
        // Falls back to the first template so the row actions have a target; with an empty store
        // the selection stays -1 and those buttons are disabled.
        if (selectedIndex < 0 && !templates.isEmpty()) selectedIndex = 0;
        updateButtonStates();
    }

    private void updateButtonStates() {
        boolean hasSel = selectedIndex >= 0 && selectedIndex < templates.size();
        // The null checks cover any call made before init has created the buttons.
        if (renameBtn != null) renameBtn.active = hasSel;
        if (editBtn != null) editBtn.active = hasSel;
        if (deleteBtn != null) deleteBtn.active = hasSel;
        if (useSelectedBtn != null) useSelectedBtn.active = chooserMode && hasSel;
        if (useCustomBtn != null) useCustomBtn.active = chooserMode;
        if (convertBtn != null) convertBtn.active = chooserMode;
    }

    private void createTemplate() {
        // An empty name field yields the default 'Template'; the id comes from the store's
        // nextTemplateId for that name, not from the name itself.
        String baseName = requestedName("Template");
        GlobalBlockAnimPresetStore.Template t = new GlobalBlockAnimPresetStore.Template();
        t.name = baseName;
        t.id = GlobalBlockAnimPresetStore.nextTemplateId(baseName);
        GlobalBlockAnimPresetStore.upsert(t);
        setStatus("Created template '" + t.name + "'.", 0xFF55FF55);
        reloadTemplates();
    }

    private void renameSelected() {
        GlobalBlockAnimPresetStore.Template selected = selectedTemplate();
        if (selected == null) return;
        String newName = requestedName(selected.name);
        // requestedName falls back to the current name, so this is hit only when the field is
        // empty and the current name is itself blank; an empty field otherwise renames to the same
        // name.
        if (newName.isBlank()) {
            setStatus("Name cannot be empty.", 0xFFFF5555);
            return;
        }
        if (GlobalBlockAnimPresetStore.renameTemplate(selected.id, newName)) {
            setStatus("Renamed template.", 0xFF55FF55);
            reloadTemplates();
        } else {
            setStatus("Rename failed.", 0xFFFF5555);
        }
    }

    private void deleteSelected() {
        GlobalBlockAnimPresetStore.Template selected = selectedTemplate();
        if (selected == null) return;
        if (GlobalBlockAnimPresetStore.deleteTemplate(selected.id)) {
            setStatus("Deleted template '" + selected.name + "'.", 0xFFAAAAAA);
            // If the deleted template was the one the target preset uses, the preset falls back to
            // custom animations, marked by an empty id.
            if (chooserMode && selected.id.equals(sanitizeTemplateId(targetPreset.config.globalAnimTemplateId))) {
                targetPreset.config.globalAnimTemplateId = "";
                // With the mapping screen as parent, the cleared id is left in memory without
                // saving here, the same deferral applyTemplateChoiceAndClose uses; otherwise it is
                // saved at once.
                if (!shouldDeferChoicePersistence()) {
                    persistTemplateChoice("Switched to custom (deleted active template).");
                }
            }
            reloadTemplates();
        } else {
            setStatus("Delete failed.", 0xFFFF5555);
        }
    }

    private void editSelected() {
        GlobalBlockAnimPresetStore.Template selected = selectedTemplate();
        if (selected == null || minecraft == null) return;

        // The flow screen gets this screen as its return target and, in chooser mode, the target
        // preset whose config it copies; outside chooser mode targetPreset is null.
        minecraft.gui.setScreen(new BlockGlobalTemplateEditorFlowScreen(
                this,
                selected.id,
                selected.name,
                targetPreset
        ));
    }

    private void applySelectedTemplate() {
        GlobalBlockAnimPresetStore.Template selected = selectedTemplate();
        if (selected == null) return;
        applyTemplateChoiceAndClose(selected.id, "Template set to '" + selected.name + "'.");
    }

    private void applyCustomTemplate() {
        // An empty id marks the custom choice, the same value deleteSelected writes when the
        // active template is removed.
        applyTemplateChoiceAndClose("", "Template set to custom.");
    }

    private void convertLocalToTemplate() {
        if (!chooserMode) return;
        // With an empty name field, the default is the preset's own name plus ' Template'.
        String templateName = requestedName(targetPreset.config.name + " Template");
        GlobalBlockAnimPresetStore.Template created =
                GlobalBlockAnimPresetStore.createTemplateFromPresetConfig(templateName, targetPreset.config, targetPreset.folder);
        applyTemplateChoiceAndClose(created.id, "Created and selected template '" + created.name + "'.");
    }

    private void applyTemplateChoiceAndClose(String templateId, String successMessage) {
        if (!chooserMode || targetPreset == null) return;
        // Kept so a failed save can restore the earlier choice in memory.
        String previousId = targetPreset.config.globalAnimTemplateId;
        targetPreset.config.globalAnimTemplateId = sanitizeTemplateId(templateId);
        // Deferred case: the new id stays only in memory, and the screen returns to the parent
        // with no save and no status.
        if (shouldDeferChoicePersistence()) {
            if (minecraft != null) minecraft.gui.setScreen(parent);
            return;
        }
        persistTemplateChoice(successMessage);
        // persistTemplateChoice reports failure only through the error color, so this check is how
        // a save exception is detected; on failure the screen stays open to show the message.
        if (statusColor == 0xFFFF5555) {
            targetPreset.config.globalAnimTemplateId = previousId;
            return;
        }
        if (minecraft != null) minecraft.gui.setScreen(parent);
    }

    private boolean shouldDeferChoicePersistence() {
        // Deferral applies only in chooser mode and only when opened from
        // BlockAnimationMappingScreen; any other parent gets an immediate save.
        return chooserMode && parent instanceof BlockAnimationMappingScreen;
    }

    private void persistTemplateChoice(String successMessage) {
        try {
            // Sanitized again so the saved id is trimmed and lower-case whichever path set it.
            targetPreset.config.globalAnimTemplateId = sanitizeTemplateId(targetPreset.config.globalAnimTemplateId);
            targetPreset.save();
            // The preset is saved before its animations are reloaded; an exception from either
            // lands in the catch and becomes a red status.
            targetPreset.reloadStateAnimationsAsync();
            setStatus(successMessage, 0xFF55FF55);
        } catch (Exception e) {
            setStatus("Save failed: " + e.getMessage(), 0xFFFF5555);
        }
    }

    private GlobalBlockAnimPresetStore.Template selectedTemplate() {
        if (selectedIndex < 0 || selectedIndex >= templates.size()) return null;
        return templates.get(selectedIndex);
    }

    private String requestedName(String fallback) {
        if (nameField == null) return fallback;
        String raw = nameField.getValue();
        // Blank input, including only whitespace, counts as no input; otherwise surrounding spaces
        // are removed.
        if (raw == null || raw.isBlank()) return fallback;
        return raw.trim();
    }

    private void setStatus(String message, int color) {
        this.status = message == null ? "" : message;
        this.statusColor = color;
    }

    private static String sanitizeTemplateId(String value) {
        if (value == null) return "";
        // Locale.ROOT keeps lower-casing independent of the user's locale, so ' Door_A ' always
        // becomes 'door_a'.
        return value.trim().toLowerCase(Locale.ROOT);
    }

    private static boolean inBox(double x, double y, int bx, int by, int bw, int bh) {
        // Half-open bounds: a point on the right or bottom edge is outside, so two adjacent rows
        // never both match.
        return x >= bx && x < (bx + bw) && y >= by && y < (by + bh);
    }

    private String trim(String value, int widthPx) {
        if (value == null) return "";
        // Example: a 300 px label with widthPx 200 is cut to fit 200 minus the ellipsis width and
        // gets '...' appended; a widthPx of 0 or less returns the label untouched.
        if (widthPx > 0 && font.width(value) > widthPx) {
            int max = Math.max(0, widthPx - font.width("..."));
            return font.plainSubstrByWidth(value, max) + "...";
        }
        return value;
    }

    @Override
    public void onClose() {
        // Returns to the parent instead of closing every screen, so both Escape and Back go back
        // one level.
        if (minecraft != null) minecraft.gui.setScreen(parent);
    }
}
