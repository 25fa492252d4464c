/*
 * Shows blockrender presets as a scrolling four-column grid of cards with thumbnails, filtered by
 * a search box, and lets the user select a card to edit, bind blocks to, duplicate or delete. init
 * builds the widgets and the filtered list. Drawing and click handling each recompute card
 * positions from the same layout constants and scrollOffset, so the two must stay in step. The
 * selection is held as a preset id, with the empty string meaning none, and updateButtonStates
 * enables the selection buttons from it. Thumbnails are cached per preset id, loaded from disk or
 * rendered once the model has loaded, and the cache is cleared on init and on close.
 */
package com.jaltevia.customs.fbxmoffler.ui.blockrender;

import com.jaltevia.customs.fbxmoffler.FBXMoffler;
import com.jaltevia.customs.fbxmoffler.preset.blockrender.BlockRenderModelPreset;
import com.jaltevia.customs.fbxmoffler.preset.blockrender.BlockRenderPresetManager;
import com.jaltevia.customs.fbxmoffler.render.ModelThumbnailRenderer;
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
 * BlockRender presets browsing/editing screen.
 */
public final class BlockRenderModelManagerScreen extends Screen {
    private static final int CARD_W = 180;
    private static final int CARD_H = 200;
    private static final int CARD_PAD = 8;
    private static final int THUMB_H = 128;
    private static final int HEADER_H = 40;
    private static final int FOOTER_H = 36;
    private static final int COLUMNS = 4;

    /**
     * Width and height in pixels of a rendered thumbnail; drawCard scales it down into a 172 by
     * 124 area (CARD_W - 8 wide, THUMB_H - 4 high).
     */
    private static final int THUMB_GEN_SIZE = 1536;

    private final Screen parent;

    private EditBox searchField;

    private Button importBtn;
    private Button editPresetBtn;
    private Button setBlocksBtn;
    private Button duplicateBtn;
    private Button deleteBtn;
    private Button settingsBtn;

    private int scrollOffset = 0;
    /**
     * Compared with each card's preset id when drawing, and tested with isBlank to decide whether
     * the selection buttons are active; it survives re-init because it is a field.
     */
    private String selectedId = "";
    /**
     * Presets matching the current query, in the manager's order; index i is drawn at column i %
     * COLUMNS and row i / COLUMNS.
     */
    private List<BlockRenderModelPreset> filtered = new ArrayList<>();

    private final ManagedDynamicTextures thumbnailTextures = new ManagedDynamicTextures("block_render_thumbnails");

    private final PresetSystemSidebar presetSidebar = new PresetSystemSidebar(PresetSystemSidebar.System.BLOCK_RENDER);

    public BlockRenderModelManagerScreen(Screen parent) {
        super(Component.literal("BlockRender Presets"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Each init starts with an empty texture cache; thumbnails come back lazily as drawCard
        // asks for them.
        clearThumbnailTextures();

        int cx = this.width / 2;

        int searchW = Math.min(300, this.width - 40);
        searchField = new EditBox(this.font, cx - searchW / 2, 26, searchW, 20, Component.literal("Search"));
        searchField.setHint(Component.literal("Search blockrender presets..."));
        // Scrolling is reset to the top so a narrowed result list is not left scrolled past its
        // end.
        searchField.setResponder(query -> {
            scrollOffset = 0;
            rebuildFiltered(query);
        });
        addRenderableWidget(searchField);

        // The footer buttons sit 4 pixels below the bottom edge of the grid area.
        int y = this.height - FOOTER_H + 4;

        importBtn = Button.builder(Component.literal("Import"), b -> openImport())
                .bounds(cx - 180, y, 56, 20).build();

        editPresetBtn = Button.builder(Component.literal("Edit Preset"), b -> openEditPreset())
                .bounds(cx - 120, y, 68, 20).build();

        setBlocksBtn = Button.builder(Component.literal("Set Blocks"), b -> openSetBlocks())
                .bounds(cx - 48, y, 68, 20).build();

        duplicateBtn = Button.builder(Component.literal("Duplicate"), b -> duplicateSelected())
                .bounds(cx + 24, y, 68, 20).build();

        deleteBtn = Button.builder(Component.literal("Delete"), b -> deleteSelected())
                .bounds(cx + 96, y, 56, 20).build();

        addRenderableWidget(importBtn);
        addRenderableWidget(editPresetBtn);
        addRenderableWidget(setBlocksBtn);
        addRenderableWidget(duplicateBtn);
        addRenderableWidget(deleteBtn);

        settingsBtn = Button.builder(Component.literal("Settings"), b -> openSettings())
                .bounds(this.width - 86, 10, 76, 20).build();
        addRenderableWidget(settingsBtn);

        // Fills the list with every preset before the first frame, then sets the buttons from
        // whatever selection was kept from an earlier init.
        rebuildFiltered("");
        updateButtonStates();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        ctx.centeredText(this.font, this.title, this.width / 2, 10, 0xFFFFFFFF);

        // The title, sidebar and grid are drawn first, and super draws the widgets last so they
        // stay on top of the cards.
        presetSidebar.render(ctx, this.font, mouseX, mouseY);

        drawGrid(ctx, mouseX, mouseY);

        super.extractRenderState(ctx, mouseX, mouseY, delta);
    }

    private void drawGrid(GuiGraphicsExtractor ctx, int mouseX, int mouseY) {
        // Centres the four columns: 4 * (180 + 8) = 752 pixels, so on a 1000-pixel-wide screen the
        // grid starts at x = 124.
        int gridX = (this.width - (COLUMNS * (CARD_W + CARD_PAD))) / 2;
        int gridY = HEADER_H - scrollOffset;
        int gridBottom = this.height - FOOTER_H;

        // Clips drawing to the band between header and footer, so partly scrolled cards do not
        // cover the search field or the footer buttons.
        ctx.enableScissor(0, HEADER_H, this.width, gridBottom);

        for (int i = 0; i < filtered.size(); i++) {
            BlockRenderModelPreset p = filtered.get(i);
            int col = i % COLUMNS;
            int row = i / COLUMNS;
            int x = gridX + col * (CARD_W + CARD_PAD);
            int y = gridY + row * (CARD_H + CARD_PAD);

            // Skips cards wholly outside the band: with scrollOffset 250 the first row starts at y
            // = -210 and ends at -10, above HEADER_H, so it is not drawn.
            if (y + CARD_H < HEADER_H || y > gridBottom) {
                continue;
            }

            boolean hovered = mouseX >= x && mouseX < x + CARD_W && mouseY >= y && mouseY < y + CARD_H;
            boolean selected = p.id.equals(selectedId);
            drawCard(ctx, p, x, y, hovered, selected);
        }

        ctx.disableScissor();
    }

    private void drawCard(GuiGraphicsExtractor ctx, BlockRenderModelPreset p, int x, int y, boolean hovered, boolean selected) {
        // Selection wins over hover when choosing the background colour.
        int bg = selected ? 0xFF005599 : (hovered ? 0xFF444444 : 0xFF333333);
        ctx.fill(x, y, x + CARD_W, y + CARD_H, bg);

        if (selected) {
            ctx.outline(x, y, CARD_W, CARD_H, 0xFFFFCC00);
        } else {
            ctx.outline(x, y, CARD_W, CARD_H, 0xFF666666);
        }

        // Called every frame for each visible card, so disk loads, async model loads and thumbnail
        // rendering are all started from drawing.
        Identifier thumb = getOrLoadThumbnail(p);
        if (thumb != null) {
            ctx.blit(thumb, x + 4, y + 4, x + CARD_W - 4, y + THUMB_H, 0f, 1f, 0f, 1f);
        } else {
            ctx.fill(x + 4, y + 4, x + CARD_W - 4, y + THUMB_H, 0xFF222222);
        }

        String statusText = switch (p.getLoadStatus()) {
            // While the model is pending or loading, the text shows only if no thumbnail is
            // available, since a disk thumbnail can exist before the model loads; a failed load
            // shows Error even over a thumbnail.
            case PENDING, LOADING -> thumb == null ? "Loading..." : "";
            case FAILED -> "Error";
            default -> "";
        };
        if (!statusText.isEmpty()) {
            ctx.centeredText(this.font, statusText, x + CARD_W / 2, y + THUMB_H / 2, 0xFFFF5555);
        }

        String name = p.config.name;
        // Names wider than 174 pixels are cut to 174 minus the width of the ellipsis, so the name
        // with the ellipsis still fits on the card.
        if (this.font.width(name) > CARD_W - 6) {
            name = this.font.plainSubstrByWidth(name, CARD_W - 6 - this.font.width("...")) + "...";
        }
        ctx.centeredText(this.font, name, x + CARD_W / 2, y + THUMB_H + 4, 0xFFFFFFFF);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();

        // Check sidebar first
        if (presetSidebar.mouseClicked(minecraft, this, mouseX, mouseY)) {
            return true;
        }

        // Uses the same layout arithmetic as drawGrid; changing one without the other makes clicks
        // select the wrong card.
        int gridX = (this.width - (COLUMNS * (CARD_W + CARD_PAD))) / 2;
        int gridY = HEADER_H - scrollOffset;
        int gridBot = this.height - FOOTER_H;

        for (int i = 0; i < filtered.size(); i++) {
            int col = i % COLUMNS;
            int row = i / COLUMNS;
            int x = gridX + col * (CARD_W + CARD_PAD);
            int y = gridY + row * (CARD_H + CARD_PAD);

            if (mouseX >= x && mouseX < x + CARD_W && mouseY >= y && mouseY < y + CARD_H) {
                // Clicks on the parts of a card clipped under the header or footer do not select
                // it and fall through to super, so the widgets there still receive them.
                if (mouseY >= HEADER_H && mouseY < gridBot) {
                    selectedId = filtered.get(i).id;
                    updateButtonStates();
                    return true;
                }
            }
        }

        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Rows are rounded up: 9 presets give 3 rows and 624 pixels of content; with a 400-pixel
        // screen the viewport is 324, so maxScroll is 300.
        int totalRows = (filtered.size() + COLUMNS - 1) / COLUMNS;
        int contentH = totalRows * (CARD_H + CARD_PAD);
        int viewportH = this.height - FOOTER_H - HEADER_H;
        int maxScroll = Math.max(0, contentH - viewportH);

        // Each wheel unit moves 20 pixels, with positive amounts scrolling toward the top; the
        // event is reported as handled even when the offset does not change.
        scrollOffset = (int) Math.max(0, Math.min(maxScroll, scrollOffset - verticalAmount * 20));
        return true;
    }

    @Override
    public void onClose() {
        clearThumbnailTextures();
        this.minecraft.gui.setScreen(parent);
    }

    private void openImport() {
        this.minecraft.gui.setScreen(new BlockRenderImportScreen(this));
    }

    private void openEditPreset() {
        // Nothing opens if no preset has the selected id.
        BlockRenderPresetManager.getInstance().getById(selectedId)
                .ifPresent(preset -> this.minecraft.gui.setScreen(new BlockRenderImportScreen(this, preset)));
    }

    private void openSetBlocks() {
        BlockRenderPresetManager.getInstance().getById(selectedId)
                .ifPresent(preset -> this.minecraft.gui.setScreen(new BlockRenderBindingsScreen(this, preset.id)));
    }

    private void deleteSelected() {
        if (selectedId.isBlank()) return;
        BlockRenderPresetManager.getInstance().deletePreset(selectedId);
        // The cached texture is released under the old id before the selection is cleared.
        destroyThumbnailTexture(selectedId);
        selectedId = "";
        rebuildFiltered(searchField.getValue());
        updateButtonStates();
    }

    private void duplicateSelected() {
        if (selectedId.isBlank()) return;

        try {
            // The copy becomes the selection; if duplication throws, the selection and list stay
            // as they were and only a warning is logged.
            BlockRenderModelPreset duplicated = BlockRenderPresetManager.getInstance().duplicatePreset(selectedId);
            selectedId = duplicated.id;
            rebuildFiltered(searchField.getValue());
            updateButtonStates();
        } catch (Exception e) {
            FBXMoffler.LOGGER.warn("[FBXMoffler] Failed to duplicate blockrender preset '{}': {}", selectedId, e.getMessage());
        }
    }

    private void openSettings() {
        this.minecraft.gui.setScreen(new BlockRenderSettingsScreen(this));
    }

    /**
     * Name and author are matched case-insensitively, while the id is tested as is against the
     * lowercased query.
     */
    private void rebuildFiltered(String query) {
        filtered.clear();
        String q = query.toLowerCase();
        for (BlockRenderModelPreset p : BlockRenderPresetManager.getInstance().getAllPresets()) {
            if (q.isBlank()
                    || p.config.name.toLowerCase().contains(q)
                    || p.config.author.toLowerCase().contains(q)
                    || p.id.contains(q)) {
                filtered.add(p);
            }
        }
        // Clamps the offset with the same formula as mouseScrolled, so a shorter list does not
        // leave the grid scrolled past its last row.
        int maxScroll = Math.max(0, ((filtered.size() + COLUMNS - 1) / COLUMNS) * (CARD_H + CARD_PAD) - (height - FOOTER_H - HEADER_H));
        scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset));
    }

    private void updateButtonStates() {
        boolean hasSelection = !selectedId.isBlank();
        editPresetBtn.active = hasSelection;
        setBlocksBtn.active = hasSelection;
        duplicateBtn.active = hasSelection;
        deleteBtn.active = hasSelection;
    }

    // === Thumbnail Management ===

    private Identifier getOrLoadThumbnail(BlockRenderModelPreset preset) {
        // Tries in order the cached texture, the thumbnail file, starting an async load, then
        // rendering from a loaded model; null leaves the placeholder and the next frame tries
        // again.
        Identifier existing = thumbnailTextures.get(preset.id);
        if (existing != null) {
            return existing;
        }

        Identifier diskLoaded = tryLoadThumbnailFromDisk(preset);
        if (diskLoaded != null) {
            return diskLoaded;
        }

        if (preset.getLoadStatus() == BlockRenderModelPreset.LoadStatus.PENDING) {
            preset.loadAsync();
            return null;
        }

        if (preset.getLoadStatus() == BlockRenderModelPreset.LoadStatus.LOADED && preset.getModel() != null) {
            return tryGenerateThumbnail(preset);
        }

        return null;
    }

    private Identifier tryLoadThumbnailFromDisk(BlockRenderModelPreset preset) {
        // With no file, the caller goes on to the model path.
        if (!Files.exists(preset.thumbnailFilePath())) {
            return null;
        }

        // Any failure reading or decoding the file returns null, so the caller falls back to the
        // model path.
        try (InputStream in = Files.newInputStream(preset.thumbnailFilePath())) {
            NativeImage image = NativeImage.read(in);
            return registerThumbnailTexture(preset.id, image);
        } catch (Exception ignored) {
            return null;
        }
    }

    private Identifier tryGenerateThumbnail(BlockRenderModelPreset preset) {
        try {
            NativeImage image = ModelThumbnailRenderer.renderForBlockRenderPreset(
                    preset.getModel(),
                    preset.config,
                    preset.folder,
                    THUMB_GEN_SIZE,
                    THUMB_GEN_SIZE
            );

            // The image is written before it is registered, so later sessions read the file
            // instead of rendering again at full size. If the write throws, the image is still
            // registered for this session, so it is not rendered again on later frames.
            try {
                // The write uses the same file that tryLoadThumbnailFromDisk reads.
                image.writeToFile(preset.thumbnailFilePath());
            } catch (Exception ignored) {
            }
            return registerThumbnailTexture(preset.id, image);
        } catch (Exception ignored) {
            // A failed render returns null and is tried again on the next frame that draws the
            // card.
            return null;
        }
    }

    private Identifier registerThumbnailTexture(String presetId, NativeImage image) {
        // The returned identifier is stored under the preset id, so later calls to get in
        // getOrLoadThumbnail find it.
        return thumbnailTextures.register(presetId, image);
    }

    private void destroyThumbnailTexture(String presetId) {
        thumbnailTextures.release(presetId);
    }

    private void clearThumbnailTextures() {
        thumbnailTextures.clear();
    }
}
