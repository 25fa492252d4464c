/*
 * Shows every block preset from BlockPresetManager as a scrolling four-column grid of cards,
 * narrowed by a search box, and lets the user select one card and then open editors for it,
 * duplicate it or delete it. The selection is held only as a preset id in selectedId, and
 * updateButtonStates enables the per-preset footer buttons just while that id is non-blank.
 * Drawing and click handling each recompute card positions from scrollOffset with the same grid
 * arithmetic, so the two must change together. Thumbnails are looked up in a per-screen texture
 * cache, then in the preset's thumbnail file, and are otherwise rendered from the loaded model;
 * the cache is emptied on init and on close.
 */
package com.jaltevia.customs.fbxmoffler.ui.block;

import com.jaltevia.customs.fbxmoffler.FBXMoffler;
import com.jaltevia.customs.fbxmoffler.preset.block.BlockModelPreset;
import com.jaltevia.customs.fbxmoffler.preset.block.BlockPresetManager;
import com.jaltevia.customs.fbxmoffler.render.ModelThumbnailRenderer;
import com.jaltevia.customs.fbxmoffler.ui.PresetRenderSettingsScreen;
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

/**
 * Block Preset Manager – a grid view for browsing block decoration presets.
 * <p>
 * Each card shows a thumbnail preview with the preset name below it.
 */
public class BlockModelManagerScreen extends Screen {

    // ── Layout constants ─────────────────────────────────────────────────────
    private static final int CARD_W    = 180;
    /**
     * A card holds the thumbnail area (THUMB_H) with the name line drawn just below it; CARD_PAD
     * is the gap between cards in both directions.
     */
    private static final int CARD_H    = 200;
    private static final int CARD_PAD  = 8;
    private static final int THUMB_H   = 128;
    private static final int HEADER_H  = 40;
    private static final int FOOTER_H  = 36;
    /**
     * With these values the grid is 4 * 180 + 3 * 8 = 744 pixels wide, which drawGrid and
     * mouseClicked centre in the window.
     */
    private static final int COLUMNS   = 4;
    /**
     * Square pixel size handed to the thumbnail renderer; the result is drawn scaled into the 172
     * x 124 area inside each card.
     */
    private static final int THUMB_GEN_SIZE = 1536;

    // ── State ────────────────────────────────────────────────────────────────
    private final Screen parent;

    private EditBox         searchField;
    private Button          importBtn;
    private Button          editPresetBtn;
    private Button          editMappingBtn;
    private Button          lodPresetBtn;
    private Button          duplicateBtn;
    private Button          deleteBtn;
    private Button          globalAnimBtn;
    private Button          settingsBtn;

    /**
     * Pixels the grid is shifted upward, kept between 0 and the content height minus the viewport
     * height.
     */
    private int     scrollOffset = 0;
    /**
     * Empty means no selection; checks use isBlank, so a whitespace-only id also counts as none.
     */
    private String  selectedId   = "";
    /**
     * Presets matching the current query in manager order; index i is drawn in column i % 4 and
     * row i / 4.
     */
    private List<BlockModelPreset> filtered = new ArrayList<>();
    /**
     * Textures keyed by preset id, filled lazily while cards are drawn.
     */
    private final ManagedDynamicTextures thumbnailTextures = new ManagedDynamicTextures("block_thumbnails");
    /**
     * Drawn before the grid and given the first chance at every click.
     */
    private final PresetSystemSidebar presetSidebar = new PresetSystemSidebar(PresetSystemSidebar.System.BLOCK);

    public BlockModelManagerScreen(Screen parent) {
        super(Component.literal("Lumina's 3D Decorator - Block Preset Manager"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // init can run more than once, for example after a resize, so cached textures are dropped
        // and reloaded on the next draw; selectedId is a field and survives.
        clearThumbnailTextures();
        int cx = width / 2;

        // Search field
        int searchW = Math.min(300, width - 40);
        // At most 300 pixels wide, shrinking to leave a 20-pixel margin on each side in narrow
        // windows.
        searchField = new EditBox(font, cx - searchW / 2, 26, searchW, 20,
                Component.literal("Search"));
        searchField.setHint(Component.literal("Search block presets..."));
        // Each edit jumps back to the top before refiltering, so an old offset never points past a
        // shorter list.
        searchField.setResponder(query -> {
            scrollOffset = 0;
            rebuildFiltered(query);
        });
        addRenderableWidget(searchField);

        // Footer buttons (centered)
        int y = height - FOOTER_H + 4;
        // Six footer buttons placed at fixed offsets from the centre, spanning from cx - 190 to cx
        // + 214.
        importBtn = Button.builder(Component.literal("Import"),
                btn -> openImport()).bounds(cx - 190, y, 56, 20).build();

        editPresetBtn = Button.builder(Component.literal("Edit Preset"),
                btn -> openEditPreset()).bounds(cx - 130, y, 68, 20).build();

        editMappingBtn = Button.builder(Component.literal("Anim Preset"),
                btn -> openEditMapping()).bounds(cx - 58, y, 68, 20).build();

        lodPresetBtn = Button.builder(Component.literal("LOD Preset"),
                btn -> openLodPreset()).bounds(cx + 14, y, 68, 20).build();

        duplicateBtn = Button.builder(Component.literal("Duplicate"),
                btn -> duplicateSelected()).bounds(cx + 86, y, 68, 20).build();

        deleteBtn = Button.builder(Component.literal("Delete"),
                btn -> deleteSelected()).bounds(cx + 158, y, 56, 20).build();

        addRenderableWidget(importBtn);
        addRenderableWidget(editPresetBtn);
        addRenderableWidget(editMappingBtn);
        addRenderableWidget(lodPresetBtn);
        addRenderableWidget(duplicateBtn);
        addRenderableWidget(deleteBtn);

        // Top-right buttons
        globalAnimBtn = Button.builder(Component.literal("Global Anim Presets"),
                btn -> openGlobalAnimPresets())
                .bounds(width - 228, 10, 138, 20).build();
        addRenderableWidget(globalAnimBtn);

        // Settings ends 10 pixels from the right edge; the global button ends at width - 90,
        // leaving a 4-pixel gap.
        settingsBtn = Button.builder(Component.literal("Settings"),
                btn -> openSettings())
                .bounds(width - 86, 10, 76, 20).build();
        addRenderableWidget(settingsBtn);

        // The new search box starts empty, so the full list is shown, and the buttons reflect any
        // selection kept from before.
        rebuildFiltered("");
        updateButtonStates();
    }

    // ═════════════════════════════════════════════════════════════════════════
    // Rendering
    // ═════════════════════════════════════════════════════════════════════════

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        ctx.centeredText(font, title, width / 2, 10, 0xFFFFFFFF);


        // Sidebar and grid are drawn first and super draws the widgets last, so buttons and the
        // search box sit on top.
        presetSidebar.render(ctx, font, mouseX, mouseY);
        drawGrid(ctx, mouseX, mouseY);
        super.extractRenderState(ctx, mouseX, mouseY, delta);
    }

    // ── Grid ─────────────────────────────────────────────────────────────────

    private void drawGrid(GuiGraphicsExtractor ctx, int mouseX, int mouseY) {
        // Centres the 744-pixel grid; a 960-pixel window gives gridX = (960 - 744) / 2 = 108.
        int gridX = (width - (CARD_W * COLUMNS + CARD_PAD * (COLUMNS - 1))) / 2;
        int gridY = HEADER_H - scrollOffset;
        int gridBottom = height - FOOTER_H;

        // Clips cards to the band between header and footer so scrolled rows don't draw over the
        // search box or buttons.
        ctx.enableScissor(0, HEADER_H, width, gridBottom);

        for (int i = 0; i < filtered.size(); i++) {
            BlockModelPreset p = filtered.get(i);
            // Example: i = 5 gives column 1, row 1, so the card sits at gridX + 188, gridY + 208.
            int col = i % COLUMNS;
            int row = i / COLUMNS;
            int x = gridX + col * (CARD_W + CARD_PAD);
            int y = gridY + row * (CARD_H + CARD_PAD);

            // Cards wholly outside the band are skipped, and because thumbnails load only from
            // drawCard, off-screen presets are not loaded or rendered.
            if (y + CARD_H < HEADER_H || y > gridBottom) continue;

            boolean hovered  = mouseX >= x && mouseX < x + CARD_W
                            && mouseY >= y && mouseY < y + CARD_H;
            boolean selected = p.id.equals(selectedId);

            drawCard(ctx, p, x, y, hovered, selected);
        }

        ctx.disableScissor();
    }

    private void drawCard(GuiGraphicsExtractor ctx, BlockModelPreset p,
                          int x, int y, boolean hovered, boolean selected) {
        // Card background
        int bg = selected ? 0xFF005599 : (hovered ? 0xFF444444 : 0xFF333333);
        // Selection wins over hover: blue for selected, lighter grey for hovered, dark grey
        // otherwise; the outline is yellow only when selected.
        ctx.fill(x, y, x + CARD_W, y + CARD_H, bg);
        if (selected) {
            ctx.outline(x, y, CARD_W, CARD_H, 0xFFFFCC00);
        } else {
            ctx.outline(x, y, CARD_W, CARD_H, 0xFF666666);
        }

        // Thumbnail
        Identifier thumb = getOrLoadThumbnail(p);
        // Until a texture exists a dark placeholder fills the same 172 x 124 area.
        if (thumb != null) {
            ctx.blit(thumb, x + 4, y + 4, x + CARD_W - 4, y + THUMB_H, 0f, 1f, 0f, 1f);
        } else {
            ctx.fill(x + 4, y + 4, x + CARD_W - 4, y + THUMB_H, 0xFF222222);
        }
        String statusText;
        // "Loading..." shows only while no thumbnail is available, so a cached image is not
        // covered; "Error" shows for FAILED even over a thumbnail.
        switch (p.getLoadStatus()) {
            case PENDING, LOADING: statusText = thumb == null ? "Loading..." : ""; break;
            case FAILED: statusText = "Error"; break;
            default:     statusText = "";
        }
        if (!statusText.isEmpty()) {
            ctx.centeredText(font, statusText, x + CARD_W / 2, y + THUMB_H / 2, 0xFFFF5555);
        }

        // Name overlay
        String name = p.config.name;
        // Names wider than 174 pixels are cut so that the kept text plus "..." still fits that
        // width.
        if (font.width(name) > CARD_W - 6) {
            name = font.plainSubstrByWidth(name, CARD_W - 6 - font.width("...")) + "...";
        }
        ctx.centeredText(font, name, x + CARD_W / 2, y + THUMB_H + 4, 0xFFFFFFFF);
    }

    // ═════════════════════════════════════════════════════════════════════════
    // Input
    // ═════════════════════════════════════════════════════════════════════════

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();

        // A click the sidebar consumes never reaches the cards or widgets.
        if (presetSidebar.mouseClicked(minecraft, this, mouseX, mouseY)) {
            return true;
        }

        // Must match drawGrid exactly, or clicks would select a different card than the one drawn
        // under the cursor.
        int gridX = (width - (CARD_W * COLUMNS + CARD_PAD * (COLUMNS - 1))) / 2;
        int gridY = HEADER_H - scrollOffset;
        int gridBot = height - FOOTER_H;

        for (int i = 0; i < filtered.size(); i++) {
            int col = i % COLUMNS;
            int row = i / COLUMNS;
            int x = gridX + col * (CARD_W + CARD_PAD);
            int y = gridY + row * (CARD_H + CARD_PAD);

            // The header and footer bounds stop a card partly scrolled under them from taking
            // clicks meant for the search box or footer buttons.
            if (mouseX >= x && mouseX < x + CARD_W && mouseY >= y && mouseY < y + CARD_H
                    && mouseY >= HEADER_H && mouseY < gridBot) {
                // Clicking a card only selects it; there is no way to deselect short of deleting
                // the preset.
                selectedId = filtered.get(i).id;
                updateButtonStates();
                return true;
            }
        }
        // Clicks outside every card fall through to the widgets.
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY,
                                  double horizontalAmount, double verticalAmount) {
        // Ceiling division: 9 presets give 3 rows and 624 pixels of content; with height 400 the
        // viewport is 324, so maxScroll is 300.
        int totalRows = (filtered.size() + COLUMNS - 1) / COLUMNS;
        int contentH  = totalRows * (CARD_H + CARD_PAD);
        int viewportH = height - FOOTER_H - HEADER_H;
        int maxScroll = Math.max(0, contentH - viewportH);
        // Each unit of wheel movement scrolls 20 pixels, positive values moving back toward the
        // top; the clamped double is then truncated to int.
        scrollOffset = (int) Math.max(0, Math.min(maxScroll,
                scrollOffset - verticalAmount * 20));
        // The scroll is always reported as handled, even when the offset does not change.
        return true;
    }

    @Override
    public void onClose() {
        // Textures are released before leaving, since this screen's cache is not used elsewhere.
        clearThumbnailTextures();
        minecraft.gui.setScreen(parent);
    }

    // ═════════════════════════════════════════════════════════════════════════
    // Actions
    // ═════════════════════════════════════════════════════════════════════════

    private void openImport() {
        minecraft.gui.setScreen(new BlockImportScreen(this));
    }

    private void openEditPreset() {
        // If the selected id no longer resolves to a preset, the click does nothing.
        BlockPresetManager.getInstance().getById(selectedId)
                .ifPresent(p -> minecraft.gui.setScreen(new BlockImportScreen(this, p)));
    }

    private void openEditMapping() {
        BlockPresetManager.getInstance().getById(selectedId)
                .ifPresent(p -> minecraft.gui.setScreen(new BlockAnimationMappingScreen(this, p)));
    }

    private void openLodPreset() {
        BlockPresetManager.getInstance().getById(selectedId)
                .ifPresent(p -> minecraft.gui.setScreen(new BlockLodPresetScreen(this, p)));
    }

    private void openSettings() {
        minecraft.gui.setScreen(new PresetRenderSettingsScreen(this));
    }

    private void openGlobalAnimPresets() {
        minecraft.gui.setScreen(new BlockGlobalAnimPresetsScreen(this, null));
    }

    private void deleteSelected() {
        // The button is disabled without a selection, but this guard also covers any other caller.
        if (selectedId.isBlank()) return;
        BlockPresetManager.getInstance().deletePreset(selectedId);
        // Frees the texture cached under the deleted id.
        destroyThumbnailTexture(selectedId);
        // Clearing the id then calling updateButtonStates disables the per-preset buttons.
        selectedId = "";
        rebuildFiltered(searchField.getValue());
        updateButtonStates();
    }

    private void duplicateSelected() {
        if (selectedId.isBlank()) return;
        try {
            // The selection moves to the new copy, which the rebuilt list then shows highlighted.
            BlockModelPreset duplicated = BlockPresetManager.getInstance().duplicatePreset(selectedId);
            selectedId = duplicated.id;
            rebuildFiltered(searchField.getValue());
            updateButtonStates();
        } catch (Exception e) {
            FBXMoffler.LOGGER.warn("[FBXMoffler] Failed to duplicate block preset '{}': {}", selectedId, e.getMessage());
        }
    }

    private void rebuildFiltered(String query) {
        filtered.clear();
        String q = query.toLowerCase();
        for (BlockModelPreset p : BlockPresetManager.getInstance().getAllPresets()) {
            // A blank query keeps every preset; otherwise name and author are matched
            // case-insensitively, while the id is matched as stored against the lowercased query.
            if (!q.isBlank()
                    && !p.config.name.toLowerCase().contains(q)
                    && !p.config.author.toLowerCase().contains(q)
                    && !p.id.contains(q)) {
                continue;
            }
            filtered.add(p);
        }
        // Same bound as mouseScrolled; clamping here keeps the offset valid when the list shrinks,
        // such as after a delete.
        int maxScroll = Math.max(0, ((filtered.size() + COLUMNS - 1) / COLUMNS) * (CARD_H + CARD_PAD) - (height - FOOTER_H - HEADER_H));
        scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset));
    }

    private void updateButtonStates() {
        // Import, Global Anim Presets and Settings stay active regardless of selection.
        boolean hasSelection = !selectedId.isBlank();
        editPresetBtn.active  = hasSelection;
        editMappingBtn.active = hasSelection;
        lodPresetBtn.active   = hasSelection;
        duplicateBtn.active   = hasSelection;
        deleteBtn.active      = hasSelection;
    }

    // ── Thumbnail loading ────────────────────────────────────────────────────

    private Identifier getOrLoadThumbnail(BlockModelPreset preset) {
        // Runs for each visible card on every frame, so the cache hit is the common path.
        Identifier existing = thumbnailTextures.get(preset.id);
        if (existing != null) return existing;

        // A thumbnail file written earlier is used before any model loading is triggered.
        Identifier diskLoaded = tryLoadThumbnailFromDisk(preset);
        if (diskLoaded != null) return diskLoaded;

        // An unloaded preset starts loading in the background and shows the placeholder for this
        // frame.
        if (preset.getLoadStatus() == BlockModelPreset.LoadStatus.PENDING) {
            preset.loadAsync();
            return null;
        }

        // Rendering happens only once the model is loaded; LOADING or FAILED presets keep the
        // placeholder.
        if (preset.getLoadStatus() == BlockModelPreset.LoadStatus.LOADED && preset.getModel() != null) {
            return tryGenerateThumbnail(preset);
        }
        return null;
    }

    private Identifier tryLoadThumbnailFromDisk(BlockModelPreset preset) {
        // Checking first avoids opening a missing file on every frame while no thumbnail exists.
        if (!Files.exists(preset.thumbnailFilePath())) return null;
        try (InputStream in = Files.newInputStream(preset.thumbnailFilePath())) {
            NativeImage image = NativeImage.read(in);
            // A read or registration failure yields null, so getOrLoadThumbnail goes on to the
            // load-status checks.
            return registerThumbnailTexture(preset.id, image);
        } catch (Exception ignored) {
            return null;
        }
    }

    private Identifier tryGenerateThumbnail(BlockModelPreset preset) {
        try {
            // Renders a 1536 x 1536 image and saves it so later visits read the file instead of
            // rendering again.
            NativeImage image = ModelThumbnailRenderer.renderForBlockPreset(
                    preset.getModel(), preset.config, preset.folder,
                    THUMB_GEN_SIZE, THUMB_GEN_SIZE);
            try {
                image.writeToFile(preset.thumbnailFilePath());
            } catch (Exception e) {
                // If saving fails the image is closed and the error rethrown to the outer catch,
                // so nothing is shown and, with no cache entry or file, the next frame renders
                // again.
                image.close();
                throw e;
            }
            // The image is not closed here after registering.
            return registerThumbnailTexture(preset.id, image);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * All texture registration goes through the cache, keyed by preset id.
     */
    private Identifier registerThumbnailTexture(String presetId, NativeImage image) {
        return thumbnailTextures.register(presetId, image);
    }

    private void destroyThumbnailTexture(String presetId) {
        thumbnailTextures.release(presetId);
    }

    private void clearThumbnailTextures() {
        thumbnailTextures.clear();
    }
}
