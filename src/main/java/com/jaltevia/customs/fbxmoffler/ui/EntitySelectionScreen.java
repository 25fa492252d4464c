/*
 * Shows the entity presets from EntityPresetManager as a scrollable four-column card grid,
 * filtered by a search box, with footer buttons that act on the preset whose id is in selectedId.
 * A card click sets that id and refreshes which buttons are active; each action looks the id up
 * again in the manager, so a missing id makes it do nothing. Each frame, drawCard gets a thumbnail
 * by trying the texture cache, then a PNG on disk, then a fresh render of the loaded model.
 * drawGrid, mouseClicked, mouseScrolled and rebuildFiltered each repeat the same grid arithmetic,
 * so a layout change must be made in all four.
 */
package com.jaltevia.customs.fbxmoffler.ui;

import com.jaltevia.customs.fbxmoffler.FBXMoffler;
import com.jaltevia.customs.fbxmoffler.FBXMofflerClient;
import com.jaltevia.customs.fbxmoffler.preset.GlobalModelAnimPresetStore;
import com.jaltevia.customs.fbxmoffler.preset.ModelPreset;
import com.jaltevia.customs.fbxmoffler.preset.entity.EntityPresetManager;
import com.jaltevia.customs.fbxmoffler.render.ModelThumbnailRenderer;
import com.jaltevia.customs.fbxmoffler.ui.commons.ManagedDynamicTextures;
import com.jaltevia.customs.fbxmoffler.ui.commons.PresetSystemSidebar;
import com.jaltevia.customs.inspector3d.session.InspectorSourceRef;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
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
 * Entity model presets shown as a grid of thumbnail cards (4 columns).
 */
public class EntitySelectionScreen extends Screen {

    // ── Layout constants ───────────────────────────────────────────────────
    private static final int CARD_W = 180;
    /**
     * A card with its padding takes 188 px across and 208 px down. Four columns make the grid
     * 4*188-8 = 744 px wide.
     */
    private static final int CARD_H = 200;
    private static final int CARD_PAD = 8;
    /**
     * The thumbnail fills y+4 to y+128 of a card, the name sits at y+132 and the author at y+144.
     */
    private static final int THUMB_H = 128;
    /**
     * Top edge of the grid viewport, its scissor and its scrollbar; cards scroll up beneath it.
     */
    private static final int HEADER_H = 40;
    /**
     * Bottom band for the footer buttons; the grid viewport ends at height-36.
     */
    private static final int FOOTER_H = 36;
    private static final int COLUMNS = 4;
    /**
     * Generated thumbnails are rendered at 1024x1024 and scaled down into the 172x124 card area.
     */
    private static final int THUMB_GEN_SIZE = 1024;

    /**
     * Screen restored by onClose.
     */
    private final Screen parent;

    // ── UI state ───────────────────────────────────────────────────────────
    private EditBox searchField;
    private Button importBtn;
    private Button editPresetBtn;
    private Button regenThumbnailBtn;
    private Button editMappingBtn;
    private Button lodPresetBtn;
    private Button inspectorBtn;
    private Button duplicateBtn;
    private Button deleteBtn;
    private Button reloadBtn;
    private Button setEntitiesBtn;
    private Button staticEntitiesBtn;
    private Button performanceBtn;
    private Button globalAnimBtn;
    private Button settingsBtn;

    /**
     * Pixels the grid is scrolled up, kept within 0..maxScroll by mouseScrolled and
     * rebuildFiltered.
     */
    private int scrollOffset = 0;
    /**
     * An empty string means no selection; every check uses isBlank.
     */
    private String selectedId = "";
    /**
     * Presets matching the current query, in manager order; an index here fixes the card's row and
     * column.
     */
    private List<ModelPreset> filtered = new ArrayList<>();

    // ── Thumbnail texture cache ────────────────────────────────────────────
    private final ManagedDynamicTextures thumbnailTextures =
            new ManagedDynamicTextures("entity_thumbnails");
    /**
     * Gets the first chance at mouse clicks and is drawn before the grid.
     */
    private final PresetSystemSidebar presetSidebar = new PresetSystemSidebar(PresetSystemSidebar.System.ENTITY);

    public EntitySelectionScreen(Screen parent) {
        super(Component.literal("FBX Moffler – Entity Selection"));
        this.parent = parent;
        this.selectedId = "";
    }

    // ── Init ───────────────────────────────────────────────────────────────

    @Override
    protected void init() {
        // init runs again on resize and when a sub-screen returns here, so the cached textures are
        // dropped and thumbnails reload from disk on later frames.
        clearThumbnailTextures();
        int cx = width / 2;

        // ── Search bar ─────────────────────────────────────────────────────
        int searchW = Math.min(300, width - 40);
        // Every edit resets the scroll to the top and refilters with the new text.
        searchField = new EditBox(font, cx - searchW / 2, 26, searchW, 20, Component.literal("Search"));
        searchField.setHint(Component.literal("Search presets…"));
        searchField.setResponder(query -> {
            scrollOffset = 0;
            rebuildFiltered(query);
        });
        addRenderableWidget(searchField);

        // ── Global options (aligned to top-right) ───────────────────────────
        int perfW = 140;
        // The top-right buttons are placed right to left: Settings takes width-86 to width-10, and
        // each button to its left ends 6 px before the next. Every x is floored at 10. Example
        // width 854: perfX 622, staticX 484, globalX 340.
        int perfX = Math.max(10, width - perfW - 92);
        int staticW = 132;
        int staticX = Math.max(10, perfX - staticW - 6);
        int globalW = 138;
        int globalX = Math.max(10, staticX - globalW - 6);

        globalAnimBtn = Button.builder(Component.literal("Global Anim Presets"), btn -> openGlobalAnimPresets())
                .bounds(globalX, 8, globalW, 20).build();
        addRenderableWidget(globalAnimBtn);

        staticEntitiesBtn = Button.builder(Component.literal("Static Entities"), btn -> openStaticEntities())
                .bounds(staticX, 8, staticW, 20).build();
        addRenderableWidget(staticEntitiesBtn);

        performanceBtn = Button.builder(Component.literal("Performance Settings"), btn -> openPerformanceSettings())
                .bounds(perfX, 8, perfW, 20).build();
        addRenderableWidget(performanceBtn);

        settingsBtn = Button.builder(Component.literal("Settings"), btn -> openSettings())
                .bounds(width - 86, 8, 76, 20).build();
        addRenderableWidget(settingsBtn);

        // ── Footer buttons (bottom bar) ───────────────────────────────────
        int y = height - FOOTER_H + 4;
        // Each footer button advances x by its width plus 5 px. The row runs from cx-282 to
        // cx+381.
        int x = cx - 282;

        importBtn       = Button.builder(Component.literal("Import"), btn -> openImport())
                .bounds(x, y, 52, 20).build(); x += 57;
        editPresetBtn   = Button.builder(Component.literal("Edit Preset"), btn -> openEditPreset())
                .bounds(x, y, 62, 20).build(); x += 67;
        regenThumbnailBtn = Button.builder(Component.literal("Regen Thumbnail"), btn -> regenSelectedThumbnail())
                .bounds(x, y, 82, 20).build(); x += 87;
        editMappingBtn  = Button.builder(Component.literal("Anim Preset"), btn -> openEditMapping())
                .bounds(x, y, 62, 20).build(); x += 67;
        lodPresetBtn    = Button.builder(Component.literal("LOD Preset"), btn -> openLodPreset())
                .bounds(x, y, 62, 20).build(); x += 67;
        inspectorBtn    = Button.builder(Component.literal("Inspector"), btn -> openInspector())
                .bounds(x, y, 62, 20).build(); x += 67;
        duplicateBtn    = Button.builder(Component.literal("Duplicate"), btn -> duplicateSelected())
                .bounds(x, y, 62, 20).build(); x += 67;
        deleteBtn       = Button.builder(Component.literal("Delete"), btn -> deleteSelected())
                .bounds(x, y, 50, 20).build(); x += 55;
        reloadBtn       = Button.builder(Component.literal("Reload"), btn -> reloadSelected())
                .bounds(x, y, 52, 20).build(); x += 57;
        setEntitiesBtn  = Button.builder(Component.literal("Set Entities"), btn -> openEntityBindings())
                .bounds(x, y, 72, 20).build();

        addRenderableWidget(importBtn);
        addRenderableWidget(editPresetBtn);
        addRenderableWidget(regenThumbnailBtn);
        addRenderableWidget(editMappingBtn);
        addRenderableWidget(lodPresetBtn);
        addRenderableWidget(inspectorBtn);
        addRenderableWidget(duplicateBtn);
        addRenderableWidget(deleteBtn);
        addRenderableWidget(reloadBtn);
        addRenderableWidget(setEntitiesBtn);

        // Fills the grid with every preset. updateButtonStates has to follow the button
        // construction because it writes to each button.
        rebuildFiltered("");
        updateButtonStates();
    }

    // ── Rendering ──────────────────────────────────────────────────────────

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        ctx.centeredText(font, title, width / 2, 10, 0xFFFFFFFF);

        // The sidebar and grid are drawn before super, so the buttons and search field paint over
        // them.
        presetSidebar.render(ctx, font, mouseX, mouseY);

        // ── Grid ───────────────────────────────────────────────────────────
        drawGrid(ctx, mouseX, mouseY);

        // ── Renderables (Buttons, EditBox) ──────────────────────────────────
        super.extractRenderState(ctx, mouseX, mouseY, delta);
    }

    /** Renders the thumbnail card grid with scroll support. */
    private void drawGrid(GuiGraphicsExtractor ctx, int mouseX, int mouseY) {
        // Centres the 744 px grid. For example, width 854 gives gridX 55.
        int gridX = (width - (CARD_W + CARD_PAD) * COLUMNS + CARD_PAD) / 2;
        int gridY = HEADER_H - scrollOffset;
        int gridBottom = height - FOOTER_H;

        // Clips cards to the band between the header and the footer.
        ctx.enableScissor(0, HEADER_H, width, gridBottom);

        for (int i = 0; i < filtered.size(); i++) {
            ModelPreset p = filtered.get(i);
            // Example: i = 5 gives column 1, row 1.
            int col = i % COLUMNS;
            int row = i / COLUMNS;
            int x   = gridX + col * (CARD_W + CARD_PAD);
            int y   = gridY + row * (CARD_H + CARD_PAD);

            // culling check
            if (y + CARD_H < HEADER_H || y > gridBottom) continue;

            // A card outside the viewport is skipped before this line, so no hover is computed for
            // it.
            boolean hovered  = mouseX >= x && mouseX < x + CARD_W && mouseY >= y && mouseY < y + CARD_H;
            boolean selected = p.id.equals(selectedId);

            drawCard(ctx, p, x, y, hovered, selected);
        }

        ctx.disableScissor();

        // ── Scrollbar ──────────────────────────────────────────────────────
        int totalRows = (filtered.size() + COLUMNS - 1) / COLUMNS;
        int contentH  = totalRows * (CARD_H + CARD_PAD);
        int viewportH = gridBottom - HEADER_H;
        if (contentH > viewportH) {
            // The thumb height scales with viewport/content and is never under 20 px. Example:
            // viewport 400 and four rows (832) give barH 192. At the maximum scroll of 432, barY =
            // 40 + 207 = 247.
            int barH = Math.max(20, viewportH * viewportH / contentH);
            int barY = HEADER_H + scrollOffset * viewportH / contentH;
            ctx.fill(width - 6, HEADER_H, width - 2, gridBottom, 0x40FFFFFF);
            ctx.fill(width - 6, barY, width - 2, barY + barH, 0xCCFFFFFF);
        }
    }

    /** Paints a single preset card (thumbnail + info). */
    private void drawCard(GuiGraphicsExtractor ctx, ModelPreset p,
                          int x, int y, boolean hovered, boolean selected) {
        // background
        int bg = selected ? 0xFF005599 : hovered ? 0xFF444444 : 0xFF333333;
        // Selected cards are blue, hovered ones lighter grey, all others dark grey.
        ctx.fill(x, y, x + CARD_W, y + CARD_H, bg);
        // Selected cards get a gold outline, all others a grey one.
        if (selected) {
            ctx.outline(x, y, CARD_W, CARD_H, 0xFFFFCC00);
        } else {
            ctx.outline(x, y, CARD_W, CARD_H, 0xFF666666);
        }

        // thumbnail
        Identifier thumb = getOrLoadThumbnail(p);
        if (thumb != null) {
            // UVs 0..1 stretch the whole texture over the thumbnail area. When there is no
            // texture, a dark placeholder is filled instead.
            ctx.blit(thumb,
                    x + 4, y + 4, x + CARD_W - 4, y + THUMB_H,
                    0f, 1f, 0f, 1f);
        } else {
            ctx.fill(x + 4, y + 4, x + CARD_W - 4, y + THUMB_H, 0xFF222222);
        }

        // Status overlay
        String status = switch (p.getLoadStatus()) {
            // "Loading..." shows only while no thumbnail exists, so a preset with a thumbnail on
            // disk shows its image during loading.
            case PENDING, LOADING -> thumb == null ? "Loading..." : "";
            case FAILED  -> "Error";
            default      -> "";
        };
        if (!status.isEmpty()) {
            ctx.centeredText(font, status, x + CARD_W / 2, y + THUMB_H / 2, 0xFFFF5555);
        }

        // name
        String name = p.config.name;
        // Keeps the longest prefix that fits CARD_W-6 minus the ellipsis width, then appends the
        // ellipsis.
        if (font.width(name) > CARD_W - 6) {
            name = font.plainSubstrByWidth(name, CARD_W - 6 - font.width("…")) + "…";
        }
        ctx.centeredText(font, name, x + CARD_W / 2, y + THUMB_H + 4, 0xFFFFFFFF);

        // author
        String author = p.config.author;
        // A blank author draws no line. Like name, it is dereferenced, so it has to be non-null.
        if (!author.isBlank()) {
            if (font.width(author) > CARD_W - 6) author = font.plainSubstrByWidth(author, CARD_W - 6 - font.width("…")) + "…";
            ctx.centeredText(font, author, x + CARD_W / 2, y + THUMB_H + 16, 0xFF888888);
        }
    }

    // ── Input ──────────────────────────────────────────────────────────────

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mouseX = event.x();
        double mouseY = event.y();
        // Clicks the sidebar consumes never reach the grid.
        if (presetSidebar.mouseClicked(minecraft, this, mouseX, mouseY)) return true;
        // Check card click
        int gridX = (width - (CARD_W + CARD_PAD) * COLUMNS + CARD_PAD) / 2;
        int gridY = HEADER_H - scrollOffset;
        int gridBot = height - FOOTER_H;

        for (int i = 0; i < filtered.size(); i++) {
            int col = i % COLUMNS;
            int row = i / COLUMNS;
            int x   = gridX + col * (CARD_W + CARD_PAD);
            int y   = gridY + row * (CARD_H + CARD_PAD);

            // The viewport test stops clicks on the part of a card hidden under the header or
            // footer.
            if (mouseX >= x && mouseX < x + CARD_W
                    && mouseY >= y && mouseY < y + CARD_H
                    && mouseY >= HEADER_H && mouseY < gridBot) {
                // Selection is kept by id, so it survives refiltering and reordering.
                selectedId = filtered.get(i).id;
                updateButtonStates();
                return true;
            }
        }
        // Clicks outside the cards fall through to the buttons and the search field.
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Each wheel step moves the grid 20 px, and a positive amount scrolls up. The event is
        // always consumed, even when nothing can scroll.
        int totalRows = (filtered.size() + COLUMNS - 1) / COLUMNS;
        int contentH  = totalRows * (CARD_H + CARD_PAD);
        int viewportH = height - FOOTER_H - HEADER_H;
        int maxScroll = Math.max(0, contentH - viewportH);
        scrollOffset = (int) Math.max(0, Math.min(maxScroll, scrollOffset - verticalAmount * 20));
        return true;
    }

    @Override
    public void onClose() {
        // Releases the thumbnail textures before handing control back to the parent.
        clearThumbnailTextures();
        minecraft.gui.setScreen(parent);
    }

    // ── Actions ────────────────────────────────────────────────────────────

    private void openImport() {
        // Opens the import screen without a preset, to create a new one.
        minecraft.gui.setScreen(new EntityImportScreen(this));
    }

    private void openEditPreset() {
        // The edit, mapping and LOD actions do nothing when selectedId matches no preset.
        EntityPresetManager.getInstance().getById(selectedId).ifPresent(p ->
                minecraft.gui.setScreen(new EntityImportScreen(this, p)));
    }

    private void openEditMapping() {
        EntityPresetManager.getInstance().getById(selectedId).ifPresent(p ->
                minecraft.gui.setScreen(new AnimationMappingScreen(this, p)));
    }

    private void openLodPreset() {
        EntityPresetManager.getInstance().getById(selectedId).ifPresent(p ->
                minecraft.gui.setScreen(new LodPresetScreen(this, p)));
    }

    private void openInspector() {
        // updateButtonStates leaves the Inspector button active at all times, so this guard is
        // what makes a click with no selection do nothing.
        if (selectedId.isBlank()) return;
        EntityPresetManager.getInstance().getById(selectedId).ifPresent(preset -> {
            // The inspector opens the preset's model file, resolved inside the preset folder.
            Path modelPath = preset.folder.resolve(preset.config.modelFile);
            FBXMofflerClient.getInstance().openInspector(
                    InspectorSourceRef.raw(modelPath),
                    this
            );
        });
    }

    private void regenSelectedThumbnail() {
        EntityPresetManager.getInstance().getById(selectedId).ifPresent(preset -> {
            // Drops the cached texture and the PNG so that getOrLoadThumbnail cannot reuse the old
            // image.
            destroyThumbnailTexture(preset.id);
            try { Files.deleteIfExists(preset.thumbnailFilePath()); } catch (Exception ignored) {}
            // An unloaded preset starts loading, and a later draw renders its thumbnail once it is
            // LOADED. A LOADED preset with a model regenerates at once; for any other status
            // nothing happens here.
            if (preset.getLoadStatus() == ModelPreset.LoadStatus.PENDING) {
                preset.loadAsync();
                return;
            }
            if (preset.getLoadStatus() == ModelPreset.LoadStatus.LOADED && preset.getModel() != null) {
                tryGenerateThumbnail(preset);
            }
        });
    }

    private void deleteSelected() {
        if (selectedId.isBlank()) return;
        // Clears the selection and refilters with the current query, which also reclamps the
        // scroll.
        EntityPresetManager.getInstance().deletePreset(selectedId);
        selectedId = "";
        rebuildFiltered(searchField.getValue());
        updateButtonStates();
    }

    private void duplicateSelected() {
        if (selectedId.isBlank()) return;
        try {
            // The copy becomes the selection. On failure the error is logged and the selection
            // stays on the original.
            ModelPreset duplicated = EntityPresetManager.getInstance().duplicatePreset(selectedId);
            selectedId = duplicated.id;
            rebuildFiltered(searchField.getValue());
            updateButtonStates();
        } catch (Exception e) {
            FBXMoffler.LOGGER.warn("[FBXMoffler] Failed to duplicate entity preset '{}': {}", selectedId, e.getMessage());
        }
    }

    private void reloadSelected() {
        EntityPresetManager.getInstance().getById(selectedId).ifPresent(p -> {
            // Starts an async reload and evicts the renderer's cached data for this id. The card
            // thumbnail is left unchanged.
            p.reloadAsync();
            // Clear renderer cache
            FBXMofflerClient.getInstance().getRenderer().evictPreset(p.id);
        });
    }

    private void openEntityBindings() {
        if (selectedId.isBlank()) return;
        minecraft.gui.setScreen(new EntityPresetBindingsScreen(this, selectedId));
    }

    private void openPerformanceSettings() {
        minecraft.gui.setScreen(new EntityPerformanceSettingsScreen(this));
    }

    private void openGlobalAnimPresets() {
        // Opens the global presets in ENTITY scope, passing null as the third argument.
        minecraft.gui.setScreen(new ModelGlobalAnimPresetsScreen(this, GlobalModelAnimPresetStore.Scope.ENTITY, null));
    }

    private void openStaticEntities() {
        minecraft.gui.setScreen(new StaticEntityModelManagerScreen(this));
    }

    private void openSettings() {
        minecraft.gui.setScreen(new PresetRenderSettingsScreen(this));
    }

    // ── Filtering ──────────────────────────────────────────────────────────

    private void rebuildFiltered(String query) {
        // Name and author match without regard to case. The id is tested as is against the
        // lowercased query.
        filtered.clear();
        String q = query.toLowerCase();
        for (ModelPreset p : EntityPresetManager.getInstance().getAllPresets()) {
            if (q.isBlank()
                    || p.config.name.toLowerCase().contains(q)
                    || p.config.author.toLowerCase().contains(q)
                    || p.id.contains(q)) {
                filtered.add(p);
            }
        }
        // Clamps the scroll after the list shrinks. Example: 9 matches make 3 rows (624 px); with
        // a 400 px viewport, maxScroll is 224.
        int maxScroll = Math.max(0, ((filtered.size() + COLUMNS - 1) / COLUMNS) * (CARD_H + CARD_PAD) - (height - FOOTER_H - HEADER_H));
        scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset));
    }

    private void updateButtonStates() {
        // Every button except Inspector depends on a selection.
        boolean hasSelection = !selectedId.isBlank();
        editPresetBtn.active        = hasSelection;
        regenThumbnailBtn.active    = hasSelection;
        editMappingBtn.active       = hasSelection;
        lodPresetBtn.active         = hasSelection;
        inspectorBtn.active         = true;
        duplicateBtn.active         = hasSelection;
        deleteBtn.active            = hasSelection;
        reloadBtn.active            = hasSelection;
        setEntitiesBtn.active       = hasSelection;
    }

    // ── Thumbnail cache ─────────────────────────────────────────────────────

    private Identifier getOrLoadThumbnail(ModelPreset preset) {
        // Lookup order is cache, then disk, then a new render.
        Identifier existing = thumbnailTextures.get(preset.id);
        if (existing != null) return existing;
        Identifier diskLoaded = tryLoadThumbnailFromDisk(preset);
        if (diskLoaded != null) return diskLoaded;
        // PENDING starts the load and returns null. The grid calls this every frame, so later
        // frames pick up the model once it is loaded.
        if (preset.getLoadStatus() == ModelPreset.LoadStatus.PENDING) {
            preset.loadAsync();
            return null;
        }
        // If rendering fails, nothing is cached or written, so the next frame tries again.
        if (preset.getLoadStatus() == ModelPreset.LoadStatus.LOADED && preset.getModel() != null) {
            return tryGenerateThumbnail(preset);
        }
        return null;
    }

    private Identifier tryLoadThumbnailFromDisk(ModelPreset preset) {
        // A missing or unreadable file returns null and lets the caller fall through to
        // generation.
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
            // The image is closed here only if the disk write fails. On success it goes to the
            // texture cache.
            NativeImage image = ModelThumbnailRenderer.renderForPlayerPreset(
                    preset.getModel(), preset.config, preset.folder, THUMB_GEN_SIZE, THUMB_GEN_SIZE);
            try {
                image.writeToFile(preset.thumbnailFilePath());
            } catch (Exception e) {
                image.close();
                throw e;
            }
            return registerThumbnailTexture(preset.id, image);
        } catch (Exception ignored) {
            return null;
        }
    }

    private Identifier registerThumbnailTexture(String presetId, NativeImage image) {
        // Textures are keyed by preset id, which release and get also use.
        return thumbnailTextures.register(presetId, image);
    }

    private void destroyThumbnailTexture(String presetId) {
        thumbnailTextures.release(presetId);
    }

    private void clearThumbnailTextures() {
        thumbnailTextures.clear();
    }
}
