/*
 * Shows the client's item model presets as a searchable, scrollable grid of cards four columns
 * wide, with a footer toolbar whose actions apply to the selected card. init builds the widgets,
 * and rebuildFiltered fills the shared filtered list from ItemPresetManager for the current query.
 * drawGrid and mouseClicked use the same layout arithmetic on that list, so a click always lands
 * on the card that was drawn there. The selection is stored as a preset id, with an empty string
 * meaning none, and updateButtonStates must run again after it changes. Thumbnails are resolved
 * lazily per card while drawing: first the texture cache, then the image file on disk, then
 * rendering from a loaded model.
 */
package com.jaltevia.customs.fbxmoffler.ui;

import com.jaltevia.customs.fbxmoffler.FBXMoffler;
import com.jaltevia.customs.fbxmoffler.FBXMofflerClient;
import com.jaltevia.customs.fbxmoffler.preset.GlobalModelAnimPresetStore;
import com.jaltevia.customs.fbxmoffler.preset.ModelPreset;
import com.jaltevia.customs.fbxmoffler.preset.item.ItemAttachmentModeUtil;
import com.jaltevia.customs.fbxmoffler.preset.item.ItemPresetManager;
import com.jaltevia.customs.fbxmoffler.preset.item.WorldItemPresetBindingStore;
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

public class ItemSelectionScreen extends Screen {

    private static final int CARD_W = 180;
    private static final int CARD_H = 200;
    private static final int CARD_PAD = 8;
    /**
     * The thumbnail area spans from 4 px to THUMB_H px below the card top, so it is drawn 124 px
     * tall, and the labels start 4 px under it.
     */
    private static final int THUMB_H = 128;
    private static final int HEADER_H = 40;
    private static final int FOOTER_H = 36;
    private static final int COLUMNS = 4;
    /**
     * Width and height in pixels of a freshly rendered thumbnail; blit scales the image down into
     * the card's thumbnail area.
     */
    private static final int THUMB_GEN_SIZE = 1536;

    private final Screen parent;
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
    private Button setItemsBtn;
    private Button setWorldItemsBtn;
    private Button globalAnimBtn;

    private int scrollOffset = 0;
    /**
     * An empty string means nothing is selected, so every action checks isBlank or looks the id up
     * through getById.
     */
    private String selectedId = "";
    /**
     * Presets that match the current search, kept in manager order; entry i sits at row i /
     * COLUMNS and column i % COLUMNS of the grid.
     */
    private List<ModelPreset> filtered = new ArrayList<>();
    /**
     * Thumbnail textures keyed by preset id, filled on demand by getOrLoadThumbnail and emptied on
     * init and onClose.
     */
    private final ManagedDynamicTextures thumbnailTextures = new ManagedDynamicTextures("item_thumbnails");
    private final PresetSystemSidebar presetSidebar = new PresetSystemSidebar(PresetSystemSidebar.System.ITEM);

    public ItemSelectionScreen(Screen parent) {
        super(Component.literal("FBX Moffler – Item Selection"));
        this.parent = parent;
        this.selectedId = "";
    }

    @Override
    protected void init() {
        // Each initialisation starts with an empty texture cache, which drawCard refills card by
        // card from disk or by rendering.
        clearThumbnailTextures();
        int cx = this.width / 2;

        int searchW = Math.min(300, this.width - 40);
        this.searchField = new EditBox(this.font, cx - searchW / 2, 26, searchW, 20,
                Component.literal("Search"));
        this.searchField.setHint(Component.literal("Search presets…"));
        // Resetting the scroll before refiltering makes a new result set show from its first row.
        this.searchField.setResponder(q -> {
            scrollOffset = 0;
            rebuildFiltered(q);
        });
        this.addRenderableWidget(this.searchField);

        // The footer row starts 282 px left of centre, and each x step is the previous button's
        // width plus a 5 px gap; Import is 52 wide, so the next button starts 57 px later.
        int y = height - FOOTER_H + 4;
        int x = cx - 282;
        this.importBtn = Button.builder(Component.literal("Import"), b -> openImport()).bounds(x, y, 52, 20).build();
        x += 57;
        this.editPresetBtn = Button.builder(Component.literal("Edit Preset"), b -> openEditPreset()).bounds(x, y, 62, 20).build();
        x += 67;
        this.regenThumbnailBtn = Button.builder(Component.literal("Regen Thumbnail"), b -> regenSelectedThumbnail()).bounds(x, y, 82, 20).build();
        x += 87;
        this.editMappingBtn = Button.builder(Component.literal("Anim Preset"), b -> openEditMapping()).bounds(x, y, 62, 20).build();
        x += 67;
        this.lodPresetBtn = Button.builder(Component.literal("LOD Preset"), b -> openLodPreset()).bounds(x, y, 62, 20).build();
        x += 67;
        this.inspectorBtn = Button.builder(Component.literal("Inspector"), b -> openInspector()).bounds(x, y, 62, 20).build();
        x += 67;
        this.duplicateBtn = Button.builder(Component.literal("Duplicate"), b -> duplicateSelected()).bounds(x, y, 62, 20).build();
        x += 67;
        this.deleteBtn = Button.builder(Component.literal("Delete"), b -> deleteSelected()).bounds(x, y, 50, 20).build();
        x += 55;
        this.reloadBtn = Button.builder(Component.literal("Reload"), b -> reloadSelected()).bounds(x, y, 52, 20).build();
        x += 57;
        this.setItemsBtn = Button.builder(Component.literal("Set Items"), b -> openItemBindings()).bounds(x, y, 72, 20).build();
        x += 77;
        this.setWorldItemsBtn = Button.builder(Component.literal("Set World Items"), b -> openWorldItemBindings()).bounds(x, y, 96, 20).build();

        this.addRenderableWidget(importBtn);
        this.addRenderableWidget(editPresetBtn);
        this.addRenderableWidget(regenThumbnailBtn);
        this.addRenderableWidget(editMappingBtn);
        this.addRenderableWidget(lodPresetBtn);
        this.addRenderableWidget(inspectorBtn);
        this.addRenderableWidget(duplicateBtn);
        this.addRenderableWidget(deleteBtn);
        this.addRenderableWidget(reloadBtn);
        this.addRenderableWidget(setItemsBtn);
        this.addRenderableWidget(setWorldItemsBtn);
        // Sits at the top right and does not depend on the selection, so updateButtonStates never
        // changes it.
        this.globalAnimBtn = Button.builder(Component.literal("Global Anim Presets"), b -> openGlobalAnimPresets())
                .bounds(width - 228, 10, 138, 20).build();
        this.addRenderableWidget(globalAnimBtn);

        // The filter must be filled before updateButtonStates runs, and both must come after the
        // button fields above are assigned. The new search box is empty, so "" matches its value.
        rebuildFiltered("");
        updateButtonStates();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        // Super runs last, so the widgets draw over the card grid.
        ctx.centeredText(this.font, this.title, this.width / 2, 10, 0xFFFFFFFF);
        presetSidebar.render(ctx, font, mouseX, mouseY);
        drawGrid(ctx, mouseX, mouseY);
        super.extractRenderState(ctx, mouseX, mouseY, delta);
    }

    private void drawGrid(GuiGraphicsExtractor ctx, int mouseX, int mouseY) {
        // The grid is centred: 4 cards of 180 px with three 8 px gaps make 744 px, so a 1000 px
        // wide screen gives gridX = 128.
        int gridX = (this.width - (COLUMNS * (CARD_W + CARD_PAD) - CARD_PAD)) / 2;
        int gridY = HEADER_H - scrollOffset;
        int gridBottom = this.height - FOOTER_H;
        // Clipping to the band between header and footer cuts off cards that are only partly
        // scrolled into view.
        ctx.enableScissor(0, HEADER_H, this.width, gridBottom);
        for (int i = 0; i < filtered.size(); i++) {
            ModelPreset p = filtered.get(i);
            int col = i % COLUMNS, row = i / COLUMNS;
            int x = gridX + col * (CARD_W + CARD_PAD);
            int y = gridY + row * (CARD_H + CARD_PAD);
            // Cards that lie fully above or below the viewport are skipped and not drawn.
            if (y + CARD_H < HEADER_H || y > gridBottom) {
                continue;
            }
            boolean hovered = mouseX >= x && mouseX < x + CARD_W && mouseY >= y && mouseY < y + CARD_H;
            boolean selected = p.id.equals(selectedId);
            drawCard(ctx, p, x, y, hovered, selected);
        }
        ctx.disableScissor();

        // Ceiling division gives the row count. For example, 9 presets need 3 rows and 624 px of
        // content. On a 400 px tall screen the viewport is 324 px, so the bar is 324*324/624 = 168
        // px tall and starts 40 + scrollOffset*324/624 px from the top.
        int totalRows = (filtered.size() + COLUMNS - 1) / COLUMNS;
        int contentH = totalRows * (CARD_H + CARD_PAD);
        int viewportH = gridBottom - HEADER_H;
        if (contentH > viewportH) {
            int barH = Math.max(20, viewportH * viewportH / contentH);
            int barY = HEADER_H + (scrollOffset * viewportH / contentH);
            ctx.fill(this.width - 6, HEADER_H, this.width - 2, gridBottom, 0x40FFFFFF);
            ctx.fill(this.width - 6, barY, this.width - 2, barY + barH, 0xCCFFFFFF);
        }
    }

    private void drawCard(GuiGraphicsExtractor ctx, ModelPreset p, int x, int y, boolean hovered, boolean selected) {
        // Selected takes priority over hovered, which takes priority over the plain background.
        int bg = selected ? 0xFF005599 : hovered ? 0xFF444444 : 0xFF333333;
        ctx.fill(x, y, x + CARD_W, y + CARD_H, bg);
        if (selected) {
            ctx.outline(x, y, CARD_W, CARD_H, 0xFFFFCC00);
        } else {
            ctx.outline(x, y, CARD_W, CARD_H, 0xFF666666);
        }

        // Resolving the thumbnail can start an async model load or render and write a thumbnail
        // synchronously within this draw call.
        Identifier thumb = getOrLoadThumbnail(p);
        if (thumb != null) {
            ctx.blit(thumb, x + 4, y + 4, x + CARD_W - 4, y + THUMB_H, 0f, 1f, 0f, 1f);
        } else {
            ctx.fill(x + 4, y + 4, x + CARD_W - 4, y + THUMB_H, 0xFF222222);
        }

        // "Loading..." appears only while no thumbnail exists, but "Error" is shown even over a
        // thumbnail loaded from disk.
        String statusText = switch (p.getLoadStatus()) {
            case PENDING, LOADING -> thumb == null ? "Loading..." : "";
            case FAILED -> "Error";
            default -> "";
        };
        if (!statusText.isEmpty()) {
            ctx.centeredText(this.font, statusText, x + CARD_W / 2, y + THUMB_H / 2, 0xFFFF5555);
        }

        int labelY = y + THUMB_H + 4;
        String name = p.config.name;
        // A name wider than 174 px is cut to fit 174 px minus the ellipsis width, and the ellipsis
        // is appended.
        if (this.font.width(name) > CARD_W - 6) {
            name = this.font.plainSubstrByWidth(name, CARD_W - 6 - this.font.width("…")) + "…";
        }
        ctx.centeredText(this.font, name, x + CARD_W / 2, labelY, 0xFFFFFFFF);
        // The author line is drawn 12 px below the name only when an author is set, and it is
        // truncated the same way.
        if (!p.config.author.isBlank()) {
            String author = p.config.author;
            if (this.font.width(author) > CARD_W - 6) {
                author = this.font.plainSubstrByWidth(author, CARD_W - 6 - this.font.width("…")) + "…";
            }
            ctx.centeredText(this.font, author, x + CARD_W / 2, labelY + 12, 0xFF888888);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mouseX = event.x();
        double mouseY = event.y();
        // The sidebar gets the click first, and a click it consumes never reaches the grid.
        if (presetSidebar.mouseClicked(minecraft, this, mouseX, mouseY)) {
            return true;
        }
        // Uses the same geometry as drawGrid. The extra viewport check stops a click from
        // selecting a card hidden under the header or footer.
        int gridX = (this.width - (COLUMNS * (CARD_W + CARD_PAD) - CARD_PAD)) / 2;
        int gridY = HEADER_H - scrollOffset;
        int gridBot = this.height - FOOTER_H;
        for (int i = 0; i < filtered.size(); i++) {
            int col = i % COLUMNS, row = i / COLUMNS;
            int x = gridX + col * (CARD_W + CARD_PAD);
            int y = gridY + row * (CARD_H + CARD_PAD);
            if (mouseX >= x && mouseX < x + CARD_W && mouseY >= y && mouseY < y + CARD_H
                    && mouseY >= HEADER_H && mouseY < gridBot) {
                selectedId = filtered.get(i).id;
                updateButtonStates();
                return true;
            }
        }
        // Clicks outside any card fall through so that the buttons and the search box still
        // receive them.
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double hAmt, double vAmt) {
        // Scrolling up (positive vAmt) lowers the offset by 20 px per unit, clamped to the range 0
        // to maxScroll. For example, offset 100 with vAmt -1 becomes 120. The event is always
        // reported as consumed.
        int totalRows = (filtered.size() + COLUMNS - 1) / COLUMNS;
        int contentH = totalRows * (CARD_H + CARD_PAD);
        int viewportH = this.height - FOOTER_H - HEADER_H;
        int maxScroll = Math.max(0, contentH - viewportH);
        scrollOffset = (int) Math.max(0, Math.min(maxScroll, scrollOffset - vAmt * 20));
        return true;
    }

    @Override
    public void onClose() {
        // Releases the thumbnail textures before control returns to the parent screen.
        clearThumbnailTextures();
        this.minecraft.gui.setScreen(parent);
    }

    private void openImport() {
        this.minecraft.gui.setScreen(new ItemImportScreen(this));
    }

    /**
     * Does nothing when the selected id does not resolve to a preset; the two methods below behave
     * the same way.
     */
    private void openEditPreset() {
        ItemPresetManager.getInstance().getById(selectedId)
                .ifPresent(p -> this.minecraft.gui.setScreen(new ItemImportScreen(this, p)));
    }

    private void openEditMapping() {
        ItemPresetManager.getInstance().getById(selectedId)
                .ifPresent(p -> this.minecraft.gui.setScreen(new ItemAnimationMappingScreen(this, p)));
    }

    private void openLodPreset() {
        ItemPresetManager.getInstance().getById(selectedId)
                .ifPresent(p -> this.minecraft.gui.setScreen(new LodPresetScreen(this, p)));
    }

    /**
     * The Inspector button is always active, so a missing selection is handled here by returning
     * early.
     */
    private void openInspector() {
        if (selectedId.isBlank()) return;
        ItemPresetManager.getInstance().getById(selectedId).ifPresent(preset -> {
            FBXMofflerClient.getInstance().openInspectorForItemPreset(preset.id, this);
        });
    }

    /**
     * The cached texture and the file on disk are both dropped so getOrLoadThumbnail cannot reuse
     * them. A pending model is loaded and a later draw generates the thumbnail, a loaded model is
     * rendered now, and in any other state the next draw retries once the model is loaded.
     */
    private void regenSelectedThumbnail() {
        ItemPresetManager.getInstance().getById(selectedId).ifPresent(p -> {
            destroyThumbnailTexture(p.id);
            try {
                // Failure to delete the file is ignored, and regeneration continues regardless.
                Files.deleteIfExists(p.thumbnailFilePath());
            } catch (Exception ignored) { }
            if (p.getLoadStatus() == ModelPreset.LoadStatus.PENDING) {
                p.loadAsync();
                return;
            }
            if (p.getLoadStatus() == ModelPreset.LoadStatus.LOADED && p.getModel() != null) {
                tryGenerateThumbnail(p);
            }
        });
    }

    /**
     * The id is captured before the selection is cleared. The preset is removed from the manager,
     * its world bindings are dropped and saved, and both renderers evict it so it is no longer
     * drawn.
     */
    private void deleteSelected() {
        if (selectedId.isBlank()) return;
        String deletedId = selectedId;
        ItemPresetManager.getInstance().deletePreset(selectedId);
        WorldItemPresetBindingStore.removeBindingsForPreset(deletedId);
        WorldItemPresetBindingStore.save();
        FBXMofflerClient owner = FBXMofflerClient.getInstance();
        if (owner != null) {
            owner.getRenderer().evictItemPreset(deletedId);
            if (owner.getWorldItemIsmRenderer() != null) {
                owner.getWorldItemIsmRenderer().evictPreset(deletedId);
            }
        }
        selectedId = "";
        rebuildFiltered(searchField.getValue());
        updateButtonStates();
    }

    /**
     * On success the copy becomes the selection. On failure the error is only logged and the
     * selection stays as it was.
     */
    private void duplicateSelected() {
        if (selectedId.isBlank()) return;
        try {
            ModelPreset duplicated = ItemPresetManager.getInstance().duplicatePreset(selectedId);
            selectedId = duplicated.id;
            rebuildFiltered(searchField.getValue());
            updateButtonStates();
        } catch (Exception e) {
            FBXMoffler.LOGGER.warn("[FBXMoffler] Failed to duplicate item preset '{}': {}", selectedId, e.getMessage());
        }
    }

    /**
     * Starts an async reload and evicts cached render data so both renderers pick up the reloaded
     * model. The thumbnail is not touched.
     */
    private void reloadSelected() {
        ItemPresetManager.getInstance().getById(selectedId).ifPresent(p -> {
            p.reloadAsync();
            FBXMofflerClient owner = FBXMofflerClient.getInstance();
            if (owner != null) {
                owner.getRenderer().evictItemPreset(p.id);
                if (owner.getWorldItemIsmRenderer() != null) {
                    owner.getWorldItemIsmRenderer().evictPreset(p.id);
                }
            }
        });
    }

    private void openItemBindings() {
        if (selectedId.isBlank()) return;
        // Refused in attachment mode, which matches the inactive state updateButtonStates gives
        // this button.
        if (isAttachmentModeSelected()) return;
        this.minecraft.gui.setScreen(new ItemPresetBindingsScreen(this, selectedId));
    }

    private void openWorldItemBindings() {
        if (selectedId.isBlank()) return;
        this.minecraft.gui.setScreen(new WorldItemPresetBindingsScreen(this, selectedId));
    }

    private void openGlobalAnimPresets() {
        this.minecraft.gui.setScreen(new ModelGlobalAnimPresetsScreen(
                this, GlobalModelAnimPresetStore.Scope.ITEM, null));
    }

    /**
     * A blank query matches every preset. Name and author are lowercased before the comparison,
     * but the id is compared as stored against the lowercased query.
     */
    private void rebuildFiltered(String query) {
        filtered.clear();
        String q = query.toLowerCase();
        for (ModelPreset p : ItemPresetManager.getInstance().getAllPresets()) {
            if (!q.isBlank()
                    && !p.config.name.toLowerCase().contains(q)
                    && !p.config.author.toLowerCase().contains(q)
                    && !p.id.contains(q))
                continue;
            filtered.add(p);
        }
        // Clamps the offset because fewer results can shrink the scroll range. For example, 5
        // presets make 2 rows of 416 px, so in a 324 px viewport the offset can be at most 92.
        int maxScroll = Math.max(0, ((filtered.size() + COLUMNS - 1) / COLUMNS) * (CARD_H + CARD_PAD) - (height - FOOTER_H - HEADER_H));
        scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset));
    }

    private void updateButtonStates() {
        boolean hasSelection = !selectedId.isBlank();
        boolean attachmentMode = hasSelection && isAttachmentModeSelected();
        this.editPresetBtn.active = hasSelection;
        this.regenThumbnailBtn.active = hasSelection;
        this.editMappingBtn.active = hasSelection;
        this.lodPresetBtn.active = hasSelection;
        // Always active; openInspector itself returns when there is no selection.
        this.inspectorBtn.active = true;
        this.duplicateBtn.active = hasSelection;
        this.deleteBtn.active = hasSelection;
        this.reloadBtn.active = hasSelection;
        // Disabled when the selected preset is in attachment mode.
        this.setItemsBtn.active = hasSelection && !attachmentMode;
        this.setWorldItemsBtn.active = hasSelection;
    }

    /**
     * Returns false when there is no selection or the id no longer resolves to a preset.
     */
    private boolean isAttachmentModeSelected() {
        if (selectedId == null || selectedId.isBlank()) return false;
        return ItemPresetManager.getInstance()
                .getById(selectedId)
                .map(p -> ItemAttachmentModeUtil.isAttachmentMode(p.config))
                .orElse(false);
    }

    /**
     * Tries the cache, then the file on disk, then starts a load if the model is pending, then
     * renders once the model is loaded. It returns null while a thumbnail is still pending or the
     * preset failed to load.
     */
    private Identifier getOrLoadThumbnail(ModelPreset p) {
        Identifier existing = thumbnailTextures.get(p.id);
        if (existing != null) {
            return existing;
        }

        Identifier diskLoaded = tryLoadThumbnailFromDisk(p);
        if (diskLoaded != null) {
            return diskLoaded;
        }

        if (p.getLoadStatus() == ModelPreset.LoadStatus.PENDING) {
            p.loadAsync();
            return null;
        }

        if (p.getLoadStatus() == ModelPreset.LoadStatus.LOADED && p.getModel() != null) {
            return tryGenerateThumbnail(p);
        }

        return null;
    }

    /**
     * A file that cannot be read returns null, so getOrLoadThumbnail falls through to the load and
     * render steps, which write a new file over it.
     */
    private Identifier tryLoadThumbnailFromDisk(ModelPreset p) {
        if (!Files.exists(p.thumbnailFilePath())) {
            return null;
        }
        try (InputStream in = Files.newInputStream(p.thumbnailFilePath())) {
            NativeImage img = NativeImage.read(in);
            return registerThumbnailTexture(p.id, img);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Renders at THUMB_GEN_SIZE, writes the image to the preset's thumbnail path and then
     * registers it. On failure the image is closed and null is returned, so the next draw of the
     * card tries again.
     */
    private Identifier tryGenerateThumbnail(ModelPreset p) {
        NativeImage img = null;
        try {
            img = ModelThumbnailRenderer.renderForPlayerPreset(
                    p.getModel(), p.config, p.folder, THUMB_GEN_SIZE, THUMB_GEN_SIZE);
            img.writeToFile(p.thumbnailFilePath());
            return registerThumbnailTexture(p.id, img);
        } catch (Exception e) {
            if (img != null) {
                img.close();
            }
            return null;
        }
    }

    /**
     * Stores the image under the preset id and returns the identifier that drawCard passes to
     * blit.
     */
    private Identifier registerThumbnailTexture(String presetId, NativeImage img) {
        return thumbnailTextures.register(presetId, img);
    }

    private void destroyThumbnailTexture(String presetId) {
        thumbnailTextures.release(presetId);
    }

    private void clearThumbnailTextures() {
        thumbnailTextures.clear();
    }
}
