/*
 * Shows the static entity presets from StaticEntityPresetManager as a scrollable four-column card
 * grid, with a search filter and a selection that enables the footer actions. init builds the
 * widgets and the filtered list. Each frame, drawGrid lays cards out from the same geometry that
 * mouseClicked uses for hit testing, so the two must change together. A card's thumbnail comes
 * from a per-screen texture cache, then from the preset's thumbnail file, and is otherwise
 * rendered once the model has loaded; an async load is started while the model is still pending.
 * The search field, clicks, scrolling, deletion and duplication all update the shared selectedId,
 * scrollOffset and filtered.
 */
package com.jaltevia.customs.fbxmoffler.ui;

import com.jaltevia.customs.fbxmoffler.FBXMoffler;
import com.jaltevia.customs.fbxmoffler.preset.blockrender.BlockRenderModelPreset;
import com.jaltevia.customs.fbxmoffler.preset.staticentity.StaticEntityPresetManager;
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
 * StaticEntityModelManagerScreen — card-grid browser for static entity presets.
 *
 * <p>Presets come from {@link StaticEntityPresetManager} as {@link BlockRenderModelPreset}s;
 * the "Set Entities" action opens the binding screen for the selected preset.</p>
 */
public final class StaticEntityModelManagerScreen extends Screen {

    // ---- layout constants ----
    private static final int CARD_W = 180;
    private static final int CARD_H = 200;
    private static final int CARD_PAD = 8;
    /**
     * The thumbnail area runs from y+4 to y+THUMB_H, so it is 124 px tall, and the preset name is
     * drawn just below it at THUMB_H+4.
     */
    private static final int THUMB_H = 128;
    /**
     * Top edge of the grid viewport and its scissor; the search bar sits at HEADER_H-14, which is
     * 26.
     */
    private static final int HEADER_H = 40;
    private static final int FOOTER_H = 36;
    /**
     * The grid width is fixed at COLUMNS*(CARD_W+CARD_PAD)-CARD_PAD, which is 4*188-8 = 744 px
     * whatever the screen width; gridX centres it.
     */
    private static final int COLUMNS = 4;

    /** High-resolution thumbnail render size for crisper cards. */
    private static final int THUMB_GEN_SIZE = 1536;

    private final Screen parent;

    // ---- widgets ----
    private EditBox searchField;
    private Button  importBtn;
    private Button  editPresetBtn;
    private Button  setBlocksBtn;    // "Set Entities" → opens StaticEntityBindingsScreen
    private Button  duplicateBtn;
    private Button  deleteBtn;
    private Button  settingsBtn;

    // ---- scroll state ----
    private int scrollOffset = 0;
    /**
     * An empty string means no selection; updateButtonStates and the actions test it with isBlank.
     */
    private String selectedId = "";
    /**
     * Drawing, clicking and scroll clamping all index into this list, and only rebuildFiltered
     * refills it.
     */
    private List<BlockRenderModelPreset> filtered = new ArrayList<>();

    // ---- thumbnail cache ----
    private final ManagedDynamicTextures thumbnailTextures = new ManagedDynamicTextures("static_entity_thumbnails");
    /**
     * Rendered before the grid and given the first chance at every click.
     */
    private final PresetSystemSidebar presetSidebar = new PresetSystemSidebar(PresetSystemSidebar.System.STATIC_ENTITY);

    public StaticEntityModelManagerScreen(Screen parent) {
        super(Component.literal("Static Entity Presets"));
        this.parent = parent;
    }

    // -----------------------------------------------------------------------------------------
    // Lifecycle
    // -----------------------------------------------------------------------------------------

    @Override
    protected void init() {
        // Screen.init runs again each time this screen is shown or resized, so the cached textures
        // are dropped here and reloaded lazily by drawCard.
        clearThumbnailTextures();

        int cx = this.width / 2;

        // ---- Search bar ----
        int searchW = Math.min(300, this.width - 40);
        searchField = new EditBox(this.font, cx - searchW / 2, HEADER_H - 14, searchW, 20, Component.literal("Search"));
        searchField.setHint(Component.literal("Search static entity presets..."));
        // Every edit jumps back to the top before refiltering, so the old offset is not applied to
        // a shorter list.
        searchField.setResponder(query -> {
            scrollOffset = 0;
            rebuildFiltered(query);
        });
        this.addRenderableWidget(searchField);

        // ---- Footer buttons ----
        int fy = this.height - FOOTER_H + 4;

        // The x offsets from cx leave 4 px gaps: Import -180..-124, Edit -120..-52, Set -48..20,
        // Duplicate 24..92, Delete 96..152.
        importBtn = Button.builder(Component.literal("Import"), b -> openImport())
                .bounds(cx - 180, fy, 56, 20).build();

        editPresetBtn = Button.builder(Component.literal("Edit Preset"), b -> openEditPreset())
                .bounds(cx - 120, fy, 68, 20).build();

        setBlocksBtn = Button.builder(Component.literal("Set Entities"), b -> openSetEntities())
                .bounds(cx - 48, fy, 68, 20).build();

        duplicateBtn = Button.builder(Component.literal("Duplicate"), b -> duplicateSelected())
                .bounds(cx + 24, fy, 68, 20).build();

        deleteBtn = Button.builder(Component.literal("Delete"), b -> deleteSelected())
                .bounds(cx + 96, fy, 56, 20).build();

        this.addRenderableWidget(importBtn);
        this.addRenderableWidget(editPresetBtn);
        this.addRenderableWidget(setBlocksBtn);
        this.addRenderableWidget(duplicateBtn);
        this.addRenderableWidget(deleteBtn);

        // ---- Top-right Settings button ----
        settingsBtn = Button.builder(Component.literal("Performance"), b -> openSettings())
                .bounds(this.width - 86, 10, 76, 20).build();
        this.addRenderableWidget(settingsBtn);

        // selectedId survives a repeated init, so updateButtonStates can keep the actions enabled
        // for a retained selection.
        rebuildFiltered("");
        updateButtonStates();
    }

    // -----------------------------------------------------------------------------------------
    // Render
    // -----------------------------------------------------------------------------------------

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        // Header title
        ctx.centeredText(this.font, this.title, this.width / 2, 10, 0xFFFFFFFF);

        presetSidebar.render(ctx, this.font, mouseX, mouseY);

        drawGrid(ctx, mouseX, mouseY);

        // The superclass draws the widgets last, so the search field and buttons appear above the
        // cards.
        super.extractRenderState(ctx, mouseX, mouseY, delta);
    }

    private void drawGrid(GuiGraphicsExtractor ctx, int mouseX, int mouseY) {
        // Example: with a width of 854, gridX = (854-744)/2 = 55. On screens narrower than 744 px
        // it goes negative and the outer columns are cut off.
        int gridX = (this.width - (COLUMNS * (CARD_W + CARD_PAD) - CARD_PAD)) / 2;
        int gridY = HEADER_H - scrollOffset;
        int gridBottom = this.height - FOOTER_H;

        // Clips the cards to the band between the header and the footer, so rows scrolled partly
        // out of view are cut off cleanly.
        ctx.enableScissor(0, HEADER_H, this.width, gridBottom);

        for (int i = 0; i < filtered.size(); i++) {
            BlockRenderModelPreset p = filtered.get(i);
            int col = i % COLUMNS;
            int row = i / COLUMNS;
            int x = gridX + col * (CARD_W + CARD_PAD);
            int y = gridY + row * (CARD_H + CARD_PAD);

            // Skips cards that lie entirely above or below the viewport; partly visible cards are
            // drawn and then trimmed by the scissor.
            if (y + CARD_H < HEADER_H || y > gridBottom) continue;

            boolean hovered = mouseX >= x && mouseX < x + CARD_W && mouseY >= y && mouseY < y + CARD_H;
            boolean selected = p.id.equals(selectedId);

            drawCard(ctx, p, x, y, hovered, selected);
        }

        ctx.disableScissor();
    }

    private void drawCard(GuiGraphicsExtractor ctx, BlockRenderModelPreset p,
                          int x, int y, boolean hovered, boolean selected) {
        // A selected card gets blue, a hovered card lighter grey, and any other card dark grey.
        int bg = selected ? 0xFF005599 : (hovered ? 0xFF444444 : 0xFF333333);
        ctx.fill(x, y, x + CARD_W, y + CARD_H, bg);

        if (selected) {
            ctx.outline(x, y, CARD_W, CARD_H, 0xFFFFCC00);
        } else {
            ctx.outline(x, y, CARD_W, CARD_H, 0xFF666666);
        }

        // Calling this can start an async model load or render a thumbnail, so drawing a card can
        // have side effects.
        Identifier thumb = getOrLoadThumbnail(p);
        if (thumb != null) {
            // UVs 0..1 stretch the whole texture into the 172x124 area, whatever the aspect ratio
            // of the image.
            ctx.blit(thumb, x + 4, y + 4, x + CARD_W - 4, y + THUMB_H, 0.0F, 1.0F, 0.0F, 1.0F);
        } else {
            ctx.fill(x + 4, y + 4, x + CARD_W - 4, y + THUMB_H, 0xFF222222);
        }

        // "Loading..." appears only while there is no thumbnail, but FAILED shows "Error" even
        // over a thumbnail read from disk.
        String statusText = switch (p.getLoadStatus()) {
            case PENDING, LOADING -> thumb == null ? "Loading..." : "";
            case FAILED -> "Error";
            default -> "";
        };
        if (!statusText.isEmpty()) {
            ctx.centeredText(this.font, statusText, x + CARD_W / 2, y + THUMB_H / 2, 0xFFFF5555);
        }

        String name = p.config.name;
        // Names wider than 174 px are cut to fit that width less the width of "..." before the
        // ellipsis is appended.
        if (this.font.width(name) > CARD_W - 6) {
            name = this.font.plainSubstrByWidth(name, CARD_W - 6 - this.font.width("...")) + "...";
        }
        ctx.centeredText(this.font, name, x + CARD_W / 2, y + THUMB_H + 4, 0xFFFFFFFF);
    }

    // -----------------------------------------------------------------------------------------
    // Input
    // -----------------------------------------------------------------------------------------

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mouseX = event.x();
        double mouseY = event.y();
        event.button();

        // Clicks the sidebar handles never reach the grid or the widgets.
        if (presetSidebar.mouseClicked(this.minecraft, this, mouseX, mouseY)) return true;

        // This must match drawGrid exactly, or clicks would select a different card than the one
        // drawn under the cursor.
        int gridX = (this.width - (COLUMNS * (CARD_W + CARD_PAD) - CARD_PAD)) / 2;
        int gridY = HEADER_H - scrollOffset;
        int gridBot = this.height - FOOTER_H;

        for (int i = 0; i < filtered.size(); i++) {
            int col = i % COLUMNS;
            int row = i / COLUMNS;
            int x = gridX + col * (CARD_W + CARD_PAD);
            int y = gridY + row * (CARD_H + CARD_PAD);

            // The extra bounds ignore clicks on parts of cards that are scrolled under the header
            // or footer, which are not drawn there.
            if (mouseX >= x && mouseX < x + CARD_W && mouseY >= y && mouseY < y + CARD_H
                    && mouseY >= HEADER_H && mouseY < gridBot) {
                // Clicking empty grid space falls through to the superclass and leaves the current
                // selection in place.
                selectedId = filtered.get(i).id;
                updateButtonStates();
                return true;
            }
        }

        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Ceiling division counts rows. Example: 9 presets give 3 rows and 624 px of content; with
        // a height of 480 the viewport is 404, so maxScroll is 220.
        int totalRows = (filtered.size() + COLUMNS - 1) / COLUMNS;
        int contentH = totalRows * (CARD_H + CARD_PAD);
        int viewportH = this.height - FOOTER_H - HEADER_H;
        int maxScroll = Math.max(0, contentH - viewportH);
        // Each unit of verticalAmount moves 20 px; a positive amount lowers the offset, scrolling
        // towards the top.
        scrollOffset = (int) Math.max(0, Math.min(maxScroll, scrollOffset - verticalAmount * 20));
        return true;
    }

    @Override
    public void onClose() {
        clearThumbnailTextures();
        // Textures are released before handing control back to the parent.
        this.minecraft.gui.setScreen(parent);
    }

    // -----------------------------------------------------------------------------------------
    // Actions
    // -----------------------------------------------------------------------------------------

    private void openImport() {
        // Child screens receive this screen so they can return to it.
        this.minecraft.gui.setScreen(new StaticEntityImportScreen(this));
    }

    private void openEditPreset() {
        // Does nothing if the selected id no longer resolves to a preset.
        StaticEntityPresetManager.getInstance().getById(selectedId).ifPresent(p ->
                this.minecraft.gui.setScreen(new StaticEntityImportScreen(this, p)));
    }

    private void openSetEntities() {
        StaticEntityPresetManager.getInstance().getById(selectedId).ifPresent(p ->
                this.minecraft.gui.setScreen(new StaticEntityBindingsScreen(this, p.id)));
    }

    /**
     * The preset is deleted first, then its texture is released and the selection cleared; the
     * list is then refiltered with the current query so the search stays in effect.
     */
    private void deleteSelected() {
        if (selectedId.isBlank()) return;
        StaticEntityPresetManager.getInstance().deletePreset(selectedId);
        destroyThumbnailTexture(selectedId);
        selectedId = "";
        rebuildFiltered(searchField.getValue());
        updateButtonStates();
    }

    private void duplicateSelected() {
        if (selectedId.isBlank()) return;
        try {
            // On success the copy becomes the selection. On failure only a warning is logged and
            // the selection stays unchanged.
            BlockRenderModelPreset duplicated = StaticEntityPresetManager.getInstance().duplicatePreset(selectedId);
            selectedId = duplicated.id;
            rebuildFiltered(searchField.getValue());
            updateButtonStates();
        } catch (Exception e) {
            FBXMoffler.LOGGER.warn("[FBXMoffler] Failed to duplicate blockrender preset '{}': {}", selectedId, e.getMessage());
        }
    }

    private void openSettings() {
        this.minecraft.gui.setScreen(new StaticEntityPerformanceSettingsScreen(this));
    }

    // -----------------------------------------------------------------------------------------
    // Filtering
    // -----------------------------------------------------------------------------------------

    private void rebuildFiltered(String query) {
        filtered.clear();
        // Name and author are lowercased for matching, while the id is matched as stored against
        // the lowercased query.
        String q = query.toLowerCase();
        for (BlockRenderModelPreset p : StaticEntityPresetManager.getInstance().getAllPresets()) {
            if (q.isBlank()
                    || p.config.name.toLowerCase().contains(q)
                    || p.config.author.toLowerCase().contains(q)
                    || p.id.contains(q)) {
                filtered.add(p);
            }
        }
        // Same formula as mouseScrolled; it clamps the offset after the list shrinks, for example
        // after a deletion.
        int maxScroll = Math.max(0, ((filtered.size() + COLUMNS - 1) / COLUMNS) * (CARD_H + CARD_PAD) - (height - FOOTER_H - HEADER_H));
        scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset));
    }

    private void updateButtonStates() {
        // Only Import and Performance stay active without a selection.
        boolean hasSelection = !selectedId.isBlank();
        editPresetBtn.active = hasSelection;
        setBlocksBtn.active = hasSelection;
        duplicateBtn.active = hasSelection;
        deleteBtn.active = hasSelection;
    }

    // -----------------------------------------------------------------------------------------
    // Thumbnail cache
    // -----------------------------------------------------------------------------------------

    /**
     * Returns the Minecraft {@link Identifier} for the model's thumbnail.
     * If the model has not started loading, triggers async load and returns {@code null}.
     * If no thumbnail exists yet and the model is fully loaded, generates one.
     */
    private Identifier getOrLoadThumbnail(BlockRenderModelPreset preset) {
        // Cached textures are keyed by preset id.
        Identifier existing = thumbnailTextures.get(preset.id);
        if (existing != null) return existing;

        // Try loading pre-generated thumbnail from disk
        Identifier diskLoaded = tryLoadThumbnailFromDisk(preset);
        // A texture read from disk is registered in the cache, so later frames hit the early
        // return above.
        if (diskLoaded != null) return diskLoaded;

        // If model is still pending, trigger load and return null
        if (preset.getLoadStatus() == BlockRenderModelPreset.LoadStatus.PENDING) {
            // Returning null makes drawCard show "Loading..." until a later frame finds the model
            // loaded.
            preset.loadAsync();
            return null;
        }

        // Model fully loaded — generate thumbnail
        if (preset.getLoadStatus() == BlockRenderModelPreset.LoadStatus.LOADED && preset.getModel() != null) {
            // Rendering happens during the draw pass, so the first card with a loaded model can
            // stall that frame.
            return tryGenerateThumbnail(preset);
        }

        // LOADING, FAILED, or LOADED without a model end here, so the disk check above is retried
        // every frame for such cards.
        return null;
    }

    private Identifier tryLoadThumbnailFromDisk(BlockRenderModelPreset preset) {
        if (!Files.exists(preset.thumbnailFilePath())) return null;
        try (InputStream in = Files.newInputStream(preset.thumbnailFilePath())) {
            NativeImage image = NativeImage.read(in);
            return registerThumbnailTexture(preset.id, image);
        } catch (Exception ignored) {
            // An unreadable file counts as missing, so the caller goes on to load or render.
            return null;
        }
    }

    private Identifier tryGenerateThumbnail(BlockRenderModelPreset preset) {
        try {
            // Rendered at 1536x1536 and then scaled down by blit into the 172x124 card area.
            NativeImage image = ModelThumbnailRenderer.renderForBlockRenderPreset(
                    preset.getModel(), preset.config, preset.folder,
                    THUMB_GEN_SIZE, THUMB_GEN_SIZE);
            // Written before registering, so later sessions load from disk instead of
            // re-rendering. If the write throws, the texture is still cached for this session.
            try {
                image.writeToFile(preset.thumbnailFilePath());
            } catch (Exception ignored) {
                // Kept in memory only.
            }
            // The image is registered even if writing it to disk failed.
            return registerThumbnailTexture(preset.id, image);
        } catch (Exception ignored) {
            // A render failure leaves the card without a thumbnail, and the render is tried again
            // on the next frame.
            return null;
        }
    }

    private Identifier registerThumbnailTexture(String presetId, NativeImage image) {
        return thumbnailTextures.register(presetId, image);
    }

    private void destroyThumbnailTexture(String presetId) {
        // Called on deletion so the deleted preset's texture is not kept for the rest of the
        // session.
        thumbnailTextures.release(presetId);
    }

    private void clearThumbnailTextures() {
        thumbnailTextures.clear();
    }
}
