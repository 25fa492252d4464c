/*
 * Lists the global animation templates stored for one scope and lets the user create, rename, edit
 * and delete them. When a target preset is given, the screen also works as a chooser: it can set
 * the preset's template id, revert the preset to custom local animations, or turn the preset's
 * local config into a new template. After each store change the screen reloads its local template
 * list, so `selectedIndex` and `scroll` are always measured against the store's latest listing.
 * Rendering, clicks and wheel scrolling share those two fields and the same panel geometry. A
 * chosen id is either saved through the preset right away or left in memory for one of the two
 * mapping parent screens.
 */
package com.jaltevia.customs.fbxmoffler.ui;

import com.jaltevia.customs.fbxmoffler.preset.GlobalModelAnimPresetStore;
import com.jaltevia.customs.fbxmoffler.preset.ModelPreset;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public final class ModelGlobalAnimPresetsScreen extends Screen {
    /**
     * Row height in pixels; it is used both to draw rows and to turn a click's y position back
     * into a row index.
     */
    private static final int ROW_H = 22;
    /**
     * Top of the list panel; rows begin 16px lower, below the "Templates" label.
     */
    private static final int HEADER_H = 54;
    /**
     * Space reserved below the panel for the two button rows; with a height of 240 the panel ends
     * at y 178.
     */
    private static final int FOOTER_H = 62;

    private final Screen parent;
    private final GlobalModelAnimPresetStore.Scope scope;
    private final ModelPreset targetPreset;
    /**
     * True exactly when a target preset was supplied; it gates the chooser buttons, preselection
     * and every write to the preset.
     */
    private final boolean chooserMode;

    private final List<GlobalModelAnimPresetStore.Template> templates = new ArrayList<>();
    /**
     * -1 means no selection; it is reset on every reload.
     */
    private int selectedIndex = -1;
    /**
     * Pixel offset of the list, clamped to 0..maxScroll in both render and scroll handling.
     */
    private int scroll = 0;
    private String status = "";
    /**
     * Also used as a failure flag: `applyTemplateChoiceAndClose` compares it with the red error
     * colour after saving.
     */
    private int statusColor = 0xFFFFFFFF;

    private EditBox nameField;
    private Button createBtn;
    private Button renameBtn;
    private Button editBtn;
    private Button deleteBtn;
    private Button useSelectedBtn;
    private Button useCustomBtn;
    private Button convertBtn;
    private Button backBtn;

    public ModelGlobalAnimPresetsScreen(Screen parent,
                                        GlobalModelAnimPresetStore.Scope scope,
                                        ModelPreset targetPreset) {
        super(Component.literal("Global Anim Presets - " + scopeLabel(scope)));
        this.parent = parent;
        // A null scope falls back to PLAYER, which matches the "Player" label `scopeLabel` already
        // gave the title.
        this.scope = scope == null ? GlobalModelAnimPresetStore.Scope.PLAYER : scope;
        this.targetPreset = targetPreset;
        this.chooserMode = targetPreset != null;
    }

    @Override
    protected void init() {
        int cx = width / 2;
        // The chooser row sits 26px from the bottom and the management row 54px from it, both
        // inside `FOOTER_H`.
        int y = height - 26;

        nameField = new EditBox(font, cx - 180, height - 54, 166, 20, Component.literal("Template name"));
        nameField.setHint(Component.literal("Template name"));
        addRenderableWidget(nameField);

        createBtn = Button.builder(Component.literal("New"), btn -> createTemplate())
            .bounds(cx - 10, height - 54, 44, 20).build();
        renameBtn = Button.builder(Component.literal("Rename"), btn -> renameSelected())
            .bounds(cx + 38, height - 54, 56, 20).build();
        editBtn = Button.builder(Component.literal("Edit"), btn -> editSelected())
            .bounds(cx + 98, height - 54, 44, 20).build();
        deleteBtn = Button.builder(Component.literal("Delete"), btn -> deleteSelected())
            .bounds(cx + 146, height - 54, 56, 20).build();

        useSelectedBtn = Button.builder(Component.literal("Use Selected"), btn -> applySelectedTemplate())
            .bounds(cx - 180, y, 90, 20).build();
        useCustomBtn = Button.builder(Component.literal("Use Custom"), btn -> applyCustomTemplate())
            .bounds(cx - 86, y, 82, 20).build();
        convertBtn = Button.builder(Component.literal("Local -> Global"), btn -> convertLocalToTemplate())
            .bounds(cx, y, 94, 20).build();
        backBtn = Button.builder(Component.literal("Back"), btn -> onClose())
            .bounds(cx + 98, y, 56, 20).build();

        addRenderableWidget(createBtn);
        addRenderableWidget(renameBtn);
        addRenderableWidget(editBtn);
        addRenderableWidget(deleteBtn);
        addRenderableWidget(useSelectedBtn);
        addRenderableWidget(useCustomBtn);
        addRenderableWidget(convertBtn);
        addRenderableWidget(backBtn);

        // In manage mode the chooser buttons are hidden and disabled; `updateButtonStates` keeps
        // them inactive because `chooserMode` is false.
        if (!chooserMode) {
            useSelectedBtn.visible = false;
            useSelectedBtn.active = false;
            useCustomBtn.visible = false;
            useCustomBtn.active = false;
            convertBtn.visible = false;
            convertBtn.active = false;
        }

        // Runs after every button exists so their active flags can be set; each time `init` runs,
        // the list is re-read and the selection reset.
        reloadTemplates();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        context.centeredText(font, this.title, width / 2, 8, 0xFFFFFFFF);
        context.centeredText(font,
            chooserMode
                ? "Pick a global template or keep custom local animations."
                : "Manage global animation templates for this preset system.",
            width / 2, 20, 0xFFAAAAAA);

        int left = 14;
        int right = width - 14;
        int top = HEADER_H;
        int bottom = height - FOOTER_H;
        context.fill(left, top, right, bottom, 0xAA111111);
        context.outline(left, top, right - left, bottom - top, 0xFF555555);
        context.text(font, "Templates", left + 6, top + 4, 0xFFCCCCCC);

        int rowsTop = top + 16;
        int viewport = bottom - rowsTop;
        // Example: 10 templates take 220px; at height 240 the viewport is 178-70=108, so maxScroll
        // is 112. Clamping here pulls the view back when the list has shrunk.
        int maxScroll = Math.max(0, templates.size() * ROW_H - viewport);
        if (scroll > maxScroll) scroll = maxScroll;

        // Clips rows that are only partly inside the panel.
        context.enableScissor(left, rowsTop, right, bottom);
        for (int i = 0; i < templates.size(); i++) {
            GlobalModelAnimPresetStore.Template template = templates.get(i);
            int y = rowsTop + (i * ROW_H) - scroll;
            // Skips rows wholly above or below the viewport.
            if (y + ROW_H < rowsTop || y > bottom) continue;

            boolean hovered = inBox(mouseX, mouseY, left, y, right - left, ROW_H);
            boolean selected = i == selectedIndex;
            // The selected colour wins over the hover colour; a transparent background is not
            // drawn at all.
            int rowBg = selected ? 0xFF0A4D6B : (hovered ? 0xFF2A2A2A : 0x00000000);
            if (rowBg != 0x00000000) {
                context.fill(left, y, right, y + ROW_H, rowBg);
            }

            String label = template.name + " [" + template.id + "]";
            context.text(font, trim(label, right - left - 12), left + 6, y + 7, 0xFFFFFFFF);
        }
        context.disableScissor();

        if (!status.isEmpty()) {
            context.centeredText(font, status, width / 2, height - 84, statusColor);
        }

        super.extractRenderState(context, mouseX, mouseY, delta);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mouseX = event.x();
        double mouseY = event.y();

        int left = 14;
        int right = width - 14;
        int top = HEADER_H + 16;
        int bottom = height - FOOTER_H;

        if (mouseX >= left && mouseX < right && mouseY >= top && mouseY < bottom) {
            // Adds scroll back before dividing: mouseY 100, top 70 and scroll 22 give 52/22, which
            // is row 2. Clicks below the last row fall through to the widgets.
            int idx = (int) ((mouseY - top + scroll) / (double) ROW_H);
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
        // Same viewport as render: panel bottom minus the first row's top.
        int viewport = (height - FOOTER_H) - (HEADER_H + 16);
        int maxScroll = Math.max(0, templates.size() * ROW_H - viewport);
        // A positive vertical amount (wheel up) lowers the offset by one row per notch, e.g. 44
        // becomes 22. The event is always consumed.
        scroll = (int) Math.max(0, Math.min(maxScroll, scroll - (verticalAmount * ROW_H)));
        return true;
    }

    private void reloadTemplates() {
        templates.clear();
        // Row indices follow the order the store returns.
        templates.addAll(GlobalModelAnimPresetStore.listTemplates(scope));

        selectedIndex = -1;
        // In chooser mode the preset's current id, trimmed and lower-cased, is looked for among
        // the template ids. If none matches, the first row is selected; the selection stays -1
        // only for an empty list.
        String activeId = chooserMode ? sanitizeTemplateId(targetPreset.config.globalAnimTemplateId) : "";
        for (int i = 0; i < templates.size(); i++) {
            if (templates.get(i).id.equals(activeId)) {
                selectedIndex = i;
                break;
            }
        }
        if (selectedIndex < 0 && !templates.isEmpty()) {
            selectedIndex = 0;
        }

        updateButtonStates();
    }

    private void updateButtonStates() {
        // The range check also rejects an index left over from a longer list.
        boolean hasSelection = selectedIndex >= 0 && selectedIndex < templates.size();

        // Null guards allow calls before `init` has built the buttons.
        if (renameBtn != null) renameBtn.active = hasSelection;
        if (editBtn != null) editBtn.active = hasSelection;
        if (deleteBtn != null) deleteBtn.active = hasSelection;

        if (useSelectedBtn != null) useSelectedBtn.active = chooserMode && hasSelection;
        if (useCustomBtn != null) useCustomBtn.active = chooserMode;
        if (convertBtn != null) convertBtn.active = chooserMode;
    }

    private void createTemplate() {
        // Uses the field's text, or "Template" when it is blank; the store derives a new id for
        // this scope from that name.
        String baseName = requestedName("Template");
        GlobalModelAnimPresetStore.Template template = new GlobalModelAnimPresetStore.Template();
        template.name = baseName;
        template.id = GlobalModelAnimPresetStore.nextTemplateId(scope, baseName);
        // Reloading shows the new row, but the selection returns to the preset's active template
        // or the first row, not the new one.
        GlobalModelAnimPresetStore.upsert(scope, template);
        setStatus("Created template '" + template.name + "'.", 0xFF55FF55);
        reloadTemplates();
    }

    private void renameSelected() {
        GlobalModelAnimPresetStore.Template selected = selectedTemplate();
        if (selected == null) {
            return;
        }

        // A blank field falls back to the current name, so this error only appears when the stored
        // name itself is blank.
        String newName = requestedName(selected.name);
        if (newName.isBlank()) {
            setStatus("Name cannot be empty.", 0xFFFF5555);
            return;
        }

        if (GlobalModelAnimPresetStore.renameTemplate(scope, selected.id, newName)) {
            setStatus("Renamed template.", 0xFF55FF55);
            reloadTemplates();
        } else {
            setStatus("Rename failed.", 0xFFFF5555);
        }
    }

    private void deleteSelected() {
        GlobalModelAnimPresetStore.Template selected = selectedTemplate();
        if (selected == null) {
            return;
        }

        if (GlobalModelAnimPresetStore.deleteTemplate(scope, selected.id)) {
            setStatus("Deleted template '" + selected.name + "'.", 0xFFAAAAAA);

            // If the deleted template was the preset's active one, the preset reverts to custom
            // (empty id). That change is saved now unless a mapping parent will take it.
            if (chooserMode && selected.id.equals(sanitizeTemplateId(targetPreset.config.globalAnimTemplateId))) {
                targetPreset.config.globalAnimTemplateId = "";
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
        GlobalModelAnimPresetStore.Template selected = selectedTemplate();
        if (selected == null || minecraft == null) {
            return;
        }
        // The editor gets this screen as its parent and the target preset, which is null in manage
        // mode.
        minecraft.gui.setScreen(new ModelGlobalTemplateEditorFlowScreen(
            this,
            scope,
            selected.id,
            selected.name,
            targetPreset
        ));
    }

    private void applySelectedTemplate() {
        GlobalModelAnimPresetStore.Template selected = selectedTemplate();
        if (selected == null) {
            return;
        }
        applyTemplateChoiceAndClose(selected.id, "Template set to '" + selected.name + "'.");
    }

    private void applyCustomTemplate() {
        applyTemplateChoiceAndClose("", "Template set to custom.");
    }

    private void convertLocalToTemplate() {
        if (!chooserMode) {
            return;
        }

        // The default name is the preset's config name plus " Template".
        String templateName = requestedName(targetPreset.config.name + " Template");
        GlobalModelAnimPresetStore.Template created = GlobalModelAnimPresetStore.createTemplateFromPresetConfig(
            scope,
            templateName,
            targetPreset.config,
            targetPreset.folder);

        // The template is created in the store before the choice is applied, so it stays there
        // even if saving the preset fails.
        applyTemplateChoiceAndClose(created.id, "Created and selected template '" + created.name + "'.");
    }

    private void applyTemplateChoiceAndClose(String templateId, String successMessage) {
        if (!chooserMode || targetPreset == null) {
            return;
        }

        // Kept so a failed save can restore the preset's old id.
        String previousId = targetPreset.config.globalAnimTemplateId;
        targetPreset.config.globalAnimTemplateId = sanitizeTemplateId(templateId);
        // When deferred, the new id is only set in memory and no status is set; the screen returns
        // straight to the mapping parent without saving.
        if (shouldDeferChoicePersistence()) {
            if (minecraft != null) {
                minecraft.gui.setScreen(parent);
            }
            return;
        }

        persistTemplateChoice(successMessage);
        // A failed save puts the old id back and leaves this screen open so its status shows the
        // error.
        if (statusColor == 0xFFFF5555) {
            targetPreset.config.globalAnimTemplateId = previousId;
            return;
        }
        if (minecraft != null) {
            minecraft.gui.setScreen(parent);
        }
    }

    /**
     * Defers only in chooser mode, and only when the parent is one of the two mapping screens.
     */
    private boolean shouldDeferChoicePersistence() {
        return chooserMode
            && (parent instanceof AnimationMappingScreen || parent instanceof ItemAnimationMappingScreen);
    }

    private void persistTemplateChoice(String successMessage) {
        try {
            // Sanitises again because callers such as `deleteSelected` assign the id directly.
            targetPreset.config.globalAnimTemplateId = sanitizeTemplateId(targetPreset.config.globalAnimTemplateId);
            targetPreset.save();
            // Animations reload only after a successful save. If save throws, the status shows the
            // error, and applyTemplateChoiceAndClose puts the old id back.
            targetPreset.reloadStateAnimationsAsync();
            setStatus(successMessage, 0xFF55FF55);
        } catch (IOException e) {
            // This red colour is what `applyTemplateChoiceAndClose` checks to roll back; a null
            // exception message shows as "Save failed: null".
            setStatus("Save failed: " + e.getMessage(), 0xFFFF5555);
        }
    }

    private GlobalModelAnimPresetStore.Template selectedTemplate() {
        // Null when nothing is selected; every caller then returns without a status.
        if (selectedIndex < 0 || selectedIndex >= templates.size()) {
            return null;
        }
        return templates.get(selectedIndex);
    }

    /**
     * Returns the trimmed field text, e.g. "  Walk  " becomes "Walk", or the fallback when the
     * field is missing or blank.
     */
    private String requestedName(String fallback) {
        if (nameField == null) {
            return fallback;
        }
        String raw = nameField.getValue();
        if (raw == null || raw.isBlank()) {
            return fallback;
        }
        return raw.trim();
    }

    private void setStatus(String message, int color) {
        // A null message is stored as empty, and render then skips the status line.
        status = message == null ? "" : message;
        statusColor = color;
    }

    /**
     * Example: " Run_A " becomes "run_a"; null becomes "".
     */
    private static String sanitizeTemplateId(String value) {
        if (value == null) {
            return "";
        }
        return value.trim().toLowerCase(Locale.ROOT);
    }

    private static String scopeLabel(GlobalModelAnimPresetStore.Scope scope) {
        if (scope == null) {
            return "Player";
        }
        return switch (scope) {
            case PLAYER -> "Player";
            case ENTITY -> "Entity";
            case ITEM -> "Item";
        };
    }

    private static boolean inBox(double x, double y, int bx, int by, int bw, int bh) {
        // Half-open box: the right and bottom edges are excluded, which matches the click test in
        // `mouseClicked`.
        return x >= bx && x < bx + bw && y >= by && y < by + bh;
    }

    private String trim(String value, int widthPx) {
        if (value == null) {
            return "";
        }
        // A non-positive width returns the text unchanged rather than cutting everything.
        if (widthPx <= 0 || font.width(value) <= widthPx) {
            return value;
        }
        // Reserves room for the ellipsis: with a 100px width and, say, a 9px "...", the text is
        // cut to 91px.
        int max = Math.max(0, widthPx - font.width("..."));
        return font.plainSubstrByWidth(value, max) + "...";
    }

    @Override
    public void onClose() {
        if (minecraft != null) {
            minecraft.gui.setScreen(parent);
        }
    }
}
