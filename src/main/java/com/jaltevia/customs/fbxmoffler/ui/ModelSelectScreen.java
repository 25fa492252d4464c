/*
 * Lets the player browse the player-model presets held by PresetManager, filter them with a search
 * box, view them as a list or a two-column grid with thumbnails, see a live preview of the
 * selected preset, and act on it through a row of footer buttons. init builds the widgets, then
 * fills the filtered list and sets which buttons are enabled; each frame draws the sidebar, the
 * clipped selection panel and the preview. The shared selectedId drives the highlight, the preview
 * and the target of every footer action. The shared scrollOffset is used alike by drawing, click
 * hit-testing and wheel scrolling. Thumbnails are resolved lazily for visible items only, and
 * textures plus the preview renderer are released in onClose.
 */
package com.jaltevia.customs.fbxmoffler.ui;

import com.jaltevia.customs.fbxmoffler.FBXMoffler;
import com.jaltevia.customs.fbxmoffler.FBXMofflerClient;
import com.jaltevia.customs.fbxmoffler.preset.GlobalModelAnimPresetStore;
import com.jaltevia.customs.fbxmoffler.preset.ModelPreset;
import com.jaltevia.customs.fbxmoffler.preset.PresetManager;
import com.jaltevia.customs.fbxmoffler.render.ModelThumbnailRenderer;
import com.jaltevia.customs.fbxmoffler.render.PresetLivePreviewRenderer;
import com.jaltevia.customs.fbxmoffler.ui.commons.ManagedDynamicTextures;
import com.jaltevia.customs.fbxmoffler.ui.commons.PresetSystemSidebar;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class ModelSelectScreen extends Screen {

    /**
     * Panels start at HEADER_H, while items start lower at listTop (74) so the "PRESET LIBRARY"
     * label and the search row stay above the scrolled content.
     */
    private static final int HEADER_H = 40;
    private static final int FOOTER_H = 36;
    private static final int PANEL_GAP = 12;
    /**
     * A list row plus its gap is a 62 px stride, so row i has its top at listTop - scrollOffset +
     * 62 * i.
     */
    private static final int LIST_ROW_H = 58;
    private static final int LIST_ROW_GAP = 4;
    private static final int LIST_THUMB_SIZE = 46;
    private static final int GRID_COLUMNS = 2;
    /**
     * With the 4 px gap a grid row is a 136 px stride; five presets fill three rows, or 408 px of
     * content.
     */
    private static final int GRID_CELL_H = 132;

    /**
     * Generated thumbnails are square at this size and are scaled down by blit to 46 px in the
     * list or an 88 px tall area in the grid.
     */
    private static final int THUMB_GEN_SIZE = 1536;

    private final Screen parent;

    private EditBox searchField;
    private Button viewToggleBtn;
    private Button multiPresetsBtn;
    private Button importBtn, editPresetBtn, regenThumbnailBtn, editMappingBtn, lodPresetBtn,
            inspectorBtn, duplicateBtn, deleteBtn, reloadBtn, applyBtn;

    private Button globalAnimBtn;
    private Button settingsBtn;
    private int scrollOffset = 0;
    /**
     * An empty string means no selection. The constructor seeds it with the local preset id, and
     * rebuildFiltered falls back to the first match when it is blank.
     */
    private String selectedId = "";
    /**
     * Search results in getAllPresets order. Drawing and click hit-testing both index this same
     * list, so an index maps to the same on-screen slot in both.
     */
    private List<ModelPreset> filtered = new ArrayList<>();

    /**
     * Textures are keyed by preset id. They are dropped on init and onClose and individually on
     * thumbnail regeneration.
     */
    private final ManagedDynamicTextures thumbnailTextures =
            new ManagedDynamicTextures("player_thumbnails");
    private final PresetLivePreviewRenderer livePreview =
            new PresetLivePreviewRenderer();
    private SelectionView selectionView = SelectionView.LIST;
    private final PresetSystemSidebar presetSidebar = new PresetSystemSidebar(PresetSystemSidebar.System.PLAYER);

    public ModelSelectScreen(Screen parent) {
        super(Component.literal("FBX Moffler – Model Selection"));
        this.parent = parent;
        this.selectedId = com.jaltevia.customs.fbxmoffler.preset.PresetManager.getInstance().getLocalPresetId();
    }

    @Override
    protected void init() {
        // Screen.init also runs on every resize, so cached thumbnails are cleared each time and
        // reloaded from disk as items are drawn.
        clearThumbnailTextures();
        int cx = this.width / 2;

        // Search box — narrower to accommodate view toggle button
        searchField = new EditBox(this.font, leftPanelX() + 10, 48, leftPanelWidth() - 58, 20, Component.literal("Search"));
        searchField.setHint(Component.literal("Search presets…"));
        searchField.setResponder(q -> {
            // Scroll resets to the top because the old offset may lie past the end of a shorter
            // result list.
            scrollOffset = 0;
            rebuildFiltered(q);
        });
        addRenderableWidget(searchField);
        viewToggleBtn = Button.builder(Component.literal("Grid"), b -> toggleSelectionView())
                .bounds(leftPanelX() + leftPanelWidth() - 44, 48, 34, 20)
                .build();
        addRenderableWidget(viewToggleBtn);

        // Bottom action buttons
        int by = this.height - FOOTER_H + 4;
        // Each step advances by the previous button's width plus 5 px. The eleven buttons span 730
        // px, from cx - 369 to cx + 361, so the row sits roughly centred.
        int bx = cx - 369;
        multiPresetsBtn = Button.builder(Component.literal("Multi-Presets"), b -> openMultiPresets())
                .bounds(bx, by, 82, 20)
                .build();
        bx += 87;
        importBtn = Button.builder(Component.literal("Import"), b -> openImport())
                .bounds(bx, by, 52, 20)
                .build();
        bx += 57;
        editPresetBtn = Button.builder(Component.literal("Edit Preset"), b -> openEditPreset())
                .bounds(bx, by, 62, 20)
                .build();
        bx += 67;
        regenThumbnailBtn = Button.builder(Component.literal("Regen Thumbnail"), b -> regenSelectedThumbnail())
                .bounds(bx, by, 82, 20)
                .build();
        bx += 87;
        editMappingBtn = Button.builder(Component.literal("Anim Preset"), b -> openEditMapping())
                .bounds(bx, by, 62, 20)
                .build();
        bx += 67;
        lodPresetBtn = Button.builder(Component.literal("LOD Preset"), b -> openLodPreset())
                .bounds(bx, by, 62, 20)
                .build();
        bx += 67;
        inspectorBtn = Button.builder(Component.literal("Inspector"), b -> openInspector())
                .bounds(bx, by, 62, 20)
                .build();
        bx += 67;
        duplicateBtn = Button.builder(Component.literal("Duplicate"), b -> duplicateSelected())
                .bounds(bx, by, 62, 20)
                .build();
        bx += 67;
        deleteBtn = Button.builder(Component.literal("Delete"), b -> deleteSelected())
                .bounds(bx, by, 50, 20)
                .build();
        bx += 55;
        reloadBtn = Button.builder(Component.literal("Reload"), b -> reloadSelected())
                .bounds(bx, by, 52, 20)
                .build();
        bx += 57;
        applyBtn = Button.builder(Component.literal("Apply"), b -> applySelected())
                .bounds(bx, by, 52, 20)
                .build();

        addRenderableWidget(multiPresetsBtn);
        addRenderableWidget(importBtn);
        addRenderableWidget(editPresetBtn);
        addRenderableWidget(regenThumbnailBtn);
        addRenderableWidget(editMappingBtn);
        addRenderableWidget(lodPresetBtn);
        addRenderableWidget(inspectorBtn);
        addRenderableWidget(duplicateBtn);
        addRenderableWidget(deleteBtn);
        addRenderableWidget(reloadBtn);
        addRenderableWidget(applyBtn);

        // Global Animation button
        globalAnimBtn = Button.builder(Component.literal("Global Anim Presets"),
                b -> openGlobalAnimPresets())
                .bounds(width - 228, 10, 138, 20).build();
        addRenderableWidget(globalAnimBtn);

        // Settings button
        settingsBtn = Button.builder(Component.literal("Settings"),
                b -> openSettings())
                .bounds(width - 86, 10, 76, 20).build();
        addRenderableWidget(settingsBtn);

        // This has to come after every button exists, because updateButtonStates dereferences
        // them, and before it, so a default selection picked here enables the buttons.
        rebuildFiltered("");
        updateButtonStates();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        // The title, sidebar, list and preview are drawn first, and super then draws the widgets
        // over them.
        ctx.centeredText(this.font, title, this.width / 2, 10, 0xFFFFFFFF);
        presetSidebar.render(ctx, font, mouseX, mouseY);

        drawSelectionList(ctx, mouseX, mouseY);
        drawLivePreview(ctx);

        super.extractRenderState(ctx, mouseX, mouseY, delta);
    }

    private void drawSelectionList(GuiGraphicsExtractor ctx, int mouseX, int mouseY) {
        int listX = leftPanelX();
        int listY = listTop();
        int listW = leftPanelWidth();
        int listBot = listBottom();
        // The background covers the header band too, but items are clipped by the scissor below to
        // start at listTop.
        ctx.fill(listX, HEADER_H, listX + listW, listBot, 0xE60A111B);
        ctx.outline(listX, HEADER_H, listW, listBot - HEADER_H, 0xFF31506D);
        ctx.text(this.font, "PRESET LIBRARY", listX + 10, HEADER_H + 3, 0xFF8FB7D8);
        // Clipping to the viewport lets partly scrolled rows be cut cleanly at the top and bottom
        // edges.
        ctx.enableScissor(listX, listY, listX + listW, listBot);
        if (selectionView == SelectionView.GRID) {
            drawPresetGrid(ctx, mouseX, mouseY, listX, listY, listW, listBot);
            ctx.disableScissor();
            drawSelectionScrollbar(ctx, listX, listY, listW, listBot);
            return;
        }

        for (int i = 0; i < filtered.size(); i++) {
            ModelPreset p = filtered.get(i);
            int x = listX + 4;
            int y = listY - scrollOffset + i * (LIST_ROW_H + LIST_ROW_GAP);
            // Rows entirely outside the viewport are skipped, so getOrLoadThumbnail runs only for
            // visible items and thumbnails load as the user scrolls.
            if (y + LIST_ROW_H < listY || y > listBot) continue;
            // The hover width of listW - 8 matches the drawn row width, leaving a 4 px margin on
            // each side.
            boolean hovered = mouseX >= x && mouseX < x + listW - 8 && mouseY >= y && mouseY < y + LIST_ROW_H;
            boolean selected = p.id.equals(selectedId);
            drawPresetRow(ctx, p, x, y, listW - 8, hovered, selected);
        }
        ctx.disableScissor();
        drawSelectionScrollbar(ctx, listX, listY, listW, listBot);
    }

    private void drawSelectionScrollbar(GuiGraphicsExtractor ctx, int listX, int listY, int listW, int listBot) {
        int contentH = selectionContentHeight();
        int viewportH = listBot - listY;
        if (contentH > viewportH) {
            // The thumb size is proportional to viewport/content, with a minimum of 20 px. For a
            // 300 px viewport over 600 px of content the bar is 150 px, and at scrollOffset 150
            // its top is listY + 75.
            int barH = Math.max(20, viewportH * viewportH / contentH);
            int barY = listY + (scrollOffset * viewportH / contentH);
            ctx.fill(listX + listW - 5, listY, listX + listW - 2, listBot, 0x406A8AA5);
            ctx.fill(listX + listW - 5, barY, listX + listW - 2, barY + barH, 0xFF9FC7E5);
        }
    }

    private void drawPresetGrid(GuiGraphicsExtractor ctx, int mouseX, int mouseY, int listX, int listY, int listW, int listBot) {
        // The 12 px covers a 4 px left margin, a 4 px gap between columns and a 4 px right margin.
        // For listW 300 the cells are 144 px wide, starting at listX + 4 and listX + 152.
        int cellW = (listW - 12) / GRID_COLUMNS;
        for (int i = 0; i < filtered.size(); i++) {
            int column = i % GRID_COLUMNS;
            int row = i / GRID_COLUMNS;
            int x = listX + 4 + column * (cellW + 4);
            int y = listY - scrollOffset + row * (GRID_CELL_H + 4);
            if (y + GRID_CELL_H < listY || y > listBot) continue;
            ModelPreset preset = filtered.get(i);
            boolean hovered = mouseX >= x && mouseX < x + cellW && mouseY >= y && mouseY < y + GRID_CELL_H;
            drawPresetGridCell(ctx, preset, x, y, cellW, hovered, preset.id.equals(selectedId));
        }
    }

    private void drawPresetGridCell(GuiGraphicsExtractor ctx, ModelPreset preset,
                                    int x, int y, int cellWidth, boolean hovered, boolean selected) {
        int background = selected ? 0xFF173958 : (hovered ? 0xFF172635 : 0xFF0E1925);
        ctx.fill(x, y, x + cellWidth, y + GRID_CELL_H, background);
        ctx.outline(x, y, cellWidth, GRID_CELL_H, selected ? 0xFF69C6F4 : 0xFF243E53);
        if (selected) {
            ctx.fill(x, y, x + 3, y + GRID_CELL_H, 0xFFFFB833);
        }

        // The cell height of 132 splits into an 88 px thumbnail at y + 4, the name at y + 100 and
        // the author at y + 114.
        int thumbH = 88;
        Identifier thumb = getOrLoadThumbnail(preset);
        if (thumb != null) {
            // The full texture (UV 0 to 1) is stretched to the cell width, so the square thumbnail
            // is not kept at its aspect ratio here.
            ctx.blit(thumb, x + 4, y + 4, x + cellWidth - 4, y + 4 + thumbH, 0f, 1f, 0f, 1f);
        } else {
            ctx.fill(x + 4, y + 4, x + cellWidth - 4, y + 4 + thumbH, 0xFF101B26);
        }

        String name = preset.config.name;
        if (font.width(name) > cellWidth - 8) {
            // Text is cut to fit the available width minus the width of "..." and then given the
            // ellipsis, so the result never exceeds cellWidth - 8.
            name = font.plainSubstrByWidth(name, cellWidth - 8 - font.width("...")) + "...";
        }
        ctx.centeredText(font, name, x + cellWidth / 2, y + 100, 0xFFF2F7FC);
        if (!preset.config.author.isBlank()) {
            String author = preset.config.author;
            if (font.width(author) > cellWidth - 8) {
                author = font.plainSubstrByWidth(author, cellWidth - 8 - font.width("...")) + "...";
            }
            ctx.centeredText(font, author, x + cellWidth / 2, y + 114, 0xFF8EACC2);
        }
    }

    private int selectionContentHeight() {
        if (selectionView == SelectionView.GRID) {
            // This is ceiling division by the column count: five presets give (5 + 1) / 2 = 3
            // rows.
            int rows = (filtered.size() + GRID_COLUMNS - 1) / GRID_COLUMNS;
            return rows * (GRID_CELL_H + 4);
        }
        return filtered.size() * (LIST_ROW_H + LIST_ROW_GAP);
    }

    private void drawPresetRow(GuiGraphicsExtractor ctx, ModelPreset p, int x, int y, int rowWidth, boolean hovered, boolean selected) {
        int background = selected ? 0xFF173958 : (hovered ? 0xFF172635 : 0xFF0E1925);
        int border = selected ? 0xFF69C6F4 : (hovered ? 0xFF4B7492 : 0xFF243E53);
        ctx.fill(x, y, x + rowWidth, y + LIST_ROW_H, background);
        ctx.outline(x, y, rowWidth, LIST_ROW_H, border);
        if (selected) {
            ctx.fill(x, y, x + 3, y + LIST_ROW_H, 0xFFFFB833);
        }

        int thumbX = x + 6;
        int thumbY = y + 6;
        Identifier thumb = getOrLoadThumbnail(p);
        if (thumb != null) {
            ctx.blit(thumb, thumbX, thumbY, thumbX + LIST_THUMB_SIZE, thumbY + LIST_THUMB_SIZE, 0f, 1f, 0f, 1f);
        } else {
            ctx.fill(thumbX, thumbY, thumbX + LIST_THUMB_SIZE, thumbY + LIST_THUMB_SIZE, 0xFF101B26);
        }
        // Status overlay
        String statusText = switch (p.getLoadStatus()) {
            // "Loading..." appears only while no thumbnail is available. FAILED shows "Error" even
            // over a thumbnail that was read from disk.
            case PENDING, LOADING -> thumb == null ? "Loading..." : "";
            case FAILED -> "Error";
            default -> "";
        };
        if (!statusText.isEmpty()) {
            ctx.centeredText(this.font, statusText, thumbX + LIST_THUMB_SIZE / 2, thumbY + 19, 0xFFFF7272);
        }

        String name = p.config.name;
        // 66 px is reserved: the 46 px thumbnail, the 6 px left inset, the 8 px gap before the
        // text and 6 px of right padding.
        int textWidth = rowWidth - LIST_THUMB_SIZE - 20;
        if (font.width(name) > textWidth) {
            name = font.plainSubstrByWidth(name, textWidth - font.width("...")) + "...";
        }
        int textX = thumbX + LIST_THUMB_SIZE + 8;
        ctx.text(this.font, name, textX, y + 11, 0xFFF2F7FC);
        String author = p.config.author;
        if (!author.isBlank()) {
            if (font.width(author) > textWidth) {
                author = font.plainSubstrByWidth(author, textWidth - font.width("...")) + "...";
            }
            ctx.text(this.font, author, textX, y + 27, 0xFF8EACC2);
        }
        // The id is not truncated and relies on the panel scissor to clip it.
        ctx.text(this.font, p.id, textX, y + 43, 0xFF53778F);
    }

    private void drawLivePreview(GuiGraphicsExtractor ctx) {
        // An id with no matching preset gives null. Nothing new is requested then, but a texture
        // the renderer already holds is still drawn below.
        ModelPreset selected = PresetManager.getInstance().getById(selectedId).orElse(null);
        if (selected != null && selected.getLoadStatus() == ModelPreset.LoadStatus.PENDING) {
            // A pending preset starts loading, and the preview is skipped for this frame.
            selected.loadAsync();
            return;
        }
        if (selected != null && selected.getLoadStatus() == ModelPreset.LoadStatus.LOADED && selected.getModel() != null) {
            livePreview.requestRender(selected, previewPanelWidth(), listBottom() - HEADER_H);
        }
        if (livePreview.textureView() == null) return;

        int panelX = previewPanelX();
        int panelY = HEADER_H;
        int panelWidth = previewPanelWidth();
        int panelHeight = listBottom() - panelY;
        int textureWidth = livePreview.textureWidth();
        int textureHeight = livePreview.textureHeight();
        if (textureWidth <= 0 || textureHeight <= 0) return;

        float textureAspect = (float) textureWidth / textureHeight;
        float panelAspect = (float) panelWidth / panelHeight;
        int drawX = panelX;
        int drawY = panelY;
        int drawWidth = panelWidth;
        int drawHeight = panelHeight;
        // The image is letterboxed to keep its aspect. A 400x300 texture in a 500x300 panel gives
        // drawWidth = round(300 * 1.333) = 400, centred with drawX shifted by 50.
        if (panelAspect > textureAspect) {
            drawWidth = Math.round(panelHeight * textureAspect);
            drawX += (panelWidth - drawWidth) / 2;
        } else if (panelAspect < textureAspect) {
            drawHeight = Math.round(panelWidth / textureAspect);
            drawY += (panelHeight - drawHeight) / 2;
        }
        ctx.blit(livePreview.textureView(), livePreview.sampler(),
                drawX, drawY, drawX + drawWidth, drawY + drawHeight,
                0f, 1f, 1f, 0f);
    }

    private void toggleSelectionView() {
        // The offset resets because list and grid have different content heights. The button label
        // then names the view it would switch to.
        selectionView = selectionView == SelectionView.LIST ? SelectionView.GRID : SelectionView.LIST;
        scrollOffset = 0;
        viewToggleBtn.setMessage(Component.literal(selectionView == SelectionView.LIST ? "Grid" : "List"));
    }

    private int leftPanelX() {
        return 52;
    }

    // Left panel is 40% of the screen width, clamped between 250 and 360
    private int leftPanelWidth() {
        // At width 854 this gives 1708 / 5 - 20 = 321. At width 1920 the raw 748 clamps to 360,
        // and at width 600 the raw 220 is raised to 250.
        return Math.min(360, Math.max(250, width * 2 / 5 - 20));
    }

    private int listTop() {
        return 74;
    }

    private int listBottom() {
        // The list ends 6 px above the footer strip.
        return height - FOOTER_H - 6;
    }

    private int previewPanelX() {
        return leftPanelX() + leftPanelWidth() + PANEL_GAP;
    }

    private int previewPanelWidth() {
        // At width 854 with a 321 px left panel, the preview starts at 385 and is 453 px wide. The
        // 160 px minimum can push it past the right edge on very narrow screens.
        return Math.max(160, width - previewPanelX() - 16);
    }

    private enum SelectionView {
        LIST,
        GRID
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();

        // The sidebar gets the first chance to consume a click, before the list and the widgets.
        if (presetSidebar.mouseClicked(minecraft, this, mouseX, mouseY)) return true;

        // This geometry must mirror drawSelectionList and drawPresetGrid; if it drifts, clicks
        // select a different preset from the one under the cursor.
        int listX = leftPanelX() + 4;
        int listY = listTop();
        int listW = leftPanelWidth() - 8;
        int listBot = listBottom();
        for (int i = 0; i < filtered.size(); i++) {
            int x;
            int y;
            int itemWidth;
            int itemHeight;
            if (selectionView == SelectionView.GRID) {
                int cellWidth = (leftPanelWidth() - 12) / GRID_COLUMNS;
                x = leftPanelX() + 4 + (i % GRID_COLUMNS) * (cellWidth + 4);
                y = listY - scrollOffset + (i / GRID_COLUMNS) * (GRID_CELL_H + 4);
                itemWidth = cellWidth;
                itemHeight = GRID_CELL_H;
            } else {
                x = listX;
                y = listY - scrollOffset + i * (LIST_ROW_H + LIST_ROW_GAP);
                itemWidth = listW;
                itemHeight = LIST_ROW_H;
            }
            // The extra mouseY bounds reject clicks on rows that are scrolled behind the header or
            // footer, since those parts are clipped when drawn.
            if (mouseX >= x && mouseX < x + itemWidth && mouseY >= y && mouseY < y + itemHeight
                    && mouseY >= listY && mouseY < listBot) {
                // A click only changes the selection; applying the preset is a separate button.
                selectedId = filtered.get(i).id;
                updateButtonStates();
                return true;
            }
        }
        // Clicks outside every item reach the search box and buttons through the default handling.
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // The wheel scrolls the list only while the cursor is inside the list viewport; elsewhere
        // default handling applies.
        if (mouseX < leftPanelX() || mouseX >= leftPanelX() + leftPanelWidth()
                || mouseY < listTop() || mouseY >= listBottom()) {
            return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
        }
        int contentH = selectionContentHeight();
        int viewportH = listBottom() - listTop();
        int maxScroll = Math.max(0, contentH - viewportH);
        // Each notch moves 28 px, and a positive amount (wheel up) lowers the offset. From an
        // offset of 100, an amount of 1 gives 72, clamped to the range 0 to maxScroll.
        scrollOffset = (int) Math.max(0, Math.min(maxScroll, scrollOffset - verticalAmount * 28));
        return true;
    }

    /**
     * Textures and the preview renderer are released before control returns to the parent screen;
     * applySelected also exits through here.
     */
    @Override public void onClose() { clearThumbnailTextures(); livePreview.close(); minecraft.gui.setScreen(parent); }

    private void openImport() {
        minecraft.gui.setScreen(new ImportScreen(this));
    }

    private void openMultiPresets() {
        minecraft.gui.setScreen(new PlayerMultiPresetImportScreen(this));
    }

    private void openEditPreset() {
        PresetManager.getInstance().getById(selectedId).ifPresent(p ->
            minecraft.gui.setScreen(new ImportScreen(this, p)));
    }

    private void openEditMapping() {
        PresetManager.getInstance().getById(selectedId).ifPresent(p ->
            minecraft.gui.setScreen(new AnimationMappingScreen(this, p)));
    }

    private void openLodPreset() {
        PresetManager.getInstance().getById(selectedId).ifPresent(p ->
            minecraft.gui.setScreen(new LodPresetScreen(this, p)));
    }

    private void openInspector() {
        // Without a selection the inspector falls back to the local preset id, which is why
        // updateButtonStates keeps this button active.
        String target = selectedId.isBlank()
                ? PresetManager.getInstance().getLocalPresetId()
                : selectedId;
        FBXMofflerClient.getInstance().openInspectorForPreset(target, this);
    }

    private void openSettings() {
        minecraft.gui.setScreen(new PresetRenderSettingsScreen(this));
    }

    private void openGlobalAnimPresets() {
        minecraft.gui.setScreen(new ModelGlobalAnimPresetsScreen(
                this, GlobalModelAnimPresetStore.Scope.PLAYER, null));
    }

    private void regenSelectedThumbnail() {
        PresetManager.getInstance().getById(selectedId).ifPresent(preset -> {
            // The cached texture and the file on disk are both removed, so getOrLoadThumbnail
            // cannot bring the old image back. A failed delete is ignored.
            destroyThumbnailTexture(preset.id);
            try { Files.deleteIfExists(preset.thumbnailFilePath()); } catch (Exception ignored) {}
            // Only a loaded preset is re-rendered at once. A pending one starts loading, and its
            // thumbnail is generated later by getOrLoadThumbnail once drawing sees it LOADED.
            if (preset.getLoadStatus() == ModelPreset.LoadStatus.PENDING) {
                preset.loadAsync();
            } else if (preset.getLoadStatus() == ModelPreset.LoadStatus.LOADED
                    && preset.getModel() != null) {
                tryGenerateThumbnail(preset);
            }
        });
    }

    private void deleteSelected() {
        if (selectedId.isBlank()) return;
        PresetManager.getInstance().deletePreset(selectedId);
        // After clearing, rebuildFiltered selects the first remaining match, if there is one.
        selectedId = "";
        rebuildFiltered(searchField.getValue());
        updateButtonStates();
    }

    private void duplicateSelected() {
        if (selectedId.isBlank()) return;
        String sourceId = selectedId;
        try {
            // If duplication throws, the selection and the screen stay unchanged and only a
            // warning is logged.
            ModelPreset duplicated = PresetManager.getInstance().duplicatePreset(sourceId);
            selectedId = duplicated.id;
            rebuildFiltered(searchField.getValue());
            updateButtonStates();
            minecraft.gui.setScreen(new ImportScreen(this, duplicated, true));
        } catch (Exception e) {
            FBXMoffler.LOGGER.warn("[FBXMoffler] Failed to duplicate preset '{}': {}", sourceId, e.getMessage());
        }
    }

    private void reloadSelected() {
        PresetManager.getInstance().getById(selectedId).ifPresent(p -> {
            // The overlay starts watching the id before the reload begins, and the renderer's
            // entry for this id is evicted at the same time.
            PresetLoadOverlay.getInstance().watchPlayerPreset(p.id);
            p.reloadAsync();
            FBXMofflerClient.getInstance().getRenderer().evictPreset(p.id);
        });
    }

    private void applySelected() {
        // This relies on the button being active only while selectedId is non-blank.
        PresetLoadOverlay.getInstance().watchPlayerPreset(selectedId);
        FBXMofflerClient.getInstance().setLocalPreset(selectedId);
        onClose();
    }

    private void rebuildFiltered(String query) {
        filtered.clear();
        // Name and author are compared in lowercase on both sides, but the id is matched as-is
        // against the lowercased query.
        String q = query.toLowerCase();
        for (ModelPreset p : PresetManager.getInstance().getAllPresets()) {
            if (!q.isBlank() && !p.config.name.toLowerCase().contains(q)
                    && !p.config.author.toLowerCase().contains(q)
                    && !p.id.contains(q)) continue;
            filtered.add(p);
        }
        // Only a blank selection is replaced. A selected preset that the search hides stays
        // selected, and the footer actions still target it.
        if (selectedId.isBlank() && !filtered.isEmpty()) {
            selectedId = filtered.getFirst().id;
        }
        // The offset is re-clamped to the new content. If the content shrinks to 200 px in a 300
        // px viewport, maxScroll is 0 and the list snaps to the top.
        int maxScroll = Math.max(0, selectionContentHeight() - (listBottom() - listTop()));
        scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset));
    }

    private void updateButtonStates() {
        boolean hasSelection = !selectedId.isBlank();
        editPresetBtn.active = hasSelection;
        regenThumbnailBtn.active = hasSelection;
        editMappingBtn.active = hasSelection;
        lodPresetBtn.active = hasSelection;
        // Always enabled, because openInspector has a fallback target when nothing is selected.
        inspectorBtn.active = true;
        duplicateBtn.active = hasSelection;
        deleteBtn.active = hasSelection;
        reloadBtn.active = hasSelection;
        applyBtn.active = hasSelection;
    }

    /**
     * The lookup order is the in-memory texture, then the saved file, then starting a load, then
     * rendering a new thumbnail. This runs from drawing for each visible item every frame.
     */
    private Identifier getOrLoadThumbnail(ModelPreset preset) {
        Identifier existing = thumbnailTextures.get(preset.id);
        if (existing != null) return existing;

        Identifier diskLoaded = tryLoadThumbnailFromDisk(preset);
        if (diskLoaded != null) return diskLoaded;

        if (preset.getLoadStatus() == ModelPreset.LoadStatus.PENDING) {
            // Returning null draws the placeholder until a later frame finds the preset loaded.
            preset.loadAsync();
            return null;
        }
        if (preset.getLoadStatus() == ModelPreset.LoadStatus.LOADED
                && preset.getModel() != null) {
            return tryGenerateThumbnail(preset);
        }
        return null;
    }

    private Identifier tryLoadThumbnailFromDisk(ModelPreset preset) {
        // Read or decode errors return null, so getOrLoadThumbnail falls through and, for a loaded
        // model, generates a fresh image that overwrites the file.
        if (!Files.exists(preset.thumbnailFilePath())) return null;
        try (InputStream in = Files.newInputStream(preset.thumbnailFilePath())) {
            NativeImage image = NativeImage.read(in);
            return registerThumbnailTexture(preset.id, image);
        } catch (Exception ignored) {
            return null;
        }
    }

    private Identifier tryGenerateThumbnail(ModelPreset preset) {
        try {
            NativeImage image = ModelThumbnailRenderer.renderForPlayerPreset(
                    preset.getModel(), preset.config, preset.folder,
                    THUMB_GEN_SIZE, THUMB_GEN_SIZE);
            // A failed write is ignored. The texture is still registered for this screen, but the
            // image has to be regenerated after the cache is cleared.
            try { image.writeToFile(preset.thumbnailFilePath()); } catch (Exception ignored) {}
            return registerThumbnailTexture(preset.id, image);
        } catch (Exception ignored) {
            return null;
        }
    }

    private Identifier registerThumbnailTexture(String presetId, NativeImage image) {
        // Registration is keyed by preset id, so later get calls for that id return this texture
        // until it is released or cleared.
        return thumbnailTextures.register(presetId, image);
    }

    private void destroyThumbnailTexture(String presetId) {
        thumbnailTextures.release(presetId);
    }

    private void clearThumbnailTextures() {
        thumbnailTextures.clear();
    }

}
