/*
 * Lets the player choose which block preset the decorator block at targetPos should show: presets
 * appear in a searchable, scrollable four-column grid with thumbnails, and the preset already on
 * that block is preselected. Apply sends C2SSetDecoratorPresetPacket with the position and chosen
 * id, tells PresetLoadOverlay to watch that id, and closes the screen. Reload starts a fresh
 * background load of the selected preset and evicts it from the block renderer when one exists.
 * Thumbnails come from a per-screen cache, then the preset's thumbnail file, then a 256-pixel
 * render of the loaded model.
 */
package com.jaltevia.customs.fbxmoffler.ui.block;

import com.jaltevia.customs.fbxmoffler.block.entity.LuminaDecoratorBlockEntity;
import com.jaltevia.customs.fbxmoffler.network.packets.C2SSetDecoratorPresetPacket;
import com.jaltevia.customs.fbxmoffler.preset.block.BlockModelPreset;
import com.jaltevia.customs.fbxmoffler.preset.block.BlockPresetManager;
import com.jaltevia.customs.fbxmoffler.render.ModelThumbnailRenderer;
import com.jaltevia.customs.fbxmoffler.render.block.LuminaDecoratorBlockEntityRenderer;
import com.jaltevia.customs.fbxmoffler.ui.PresetLoadOverlay;
import com.jaltevia.customs.fbxmoffler.ui.commons.ManagedDynamicTextures;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Card picker that sends the chosen preset id for one block position to the server; clicks only
 * select, and nothing changes until Apply is pressed.
 */
public class BlockQuickSelectScreen extends Screen {

    private static final int CARD_W = 180;
    private static final int CARD_H = 200;
    private static final int CARD_PAD = 8;
    private static final int THUMB_H = 128;
    private static final int HEADER_H = 40;
    private static final int FOOTER_H = 36;
    private static final int COLUMNS = 4;
    /**
     * Renders 256 x 256 thumbnails, drawn scaled into the 172 x 124 area of each card.
     */
    private static final int THUMB_GEN_SIZE = 256;

    private final Screen parent;
    /**
     * Fixed target for the Apply packet and for preselection.
     */
    private final BlockPos targetPos;

    private EditBox searchField;
    private Button reloadBtn;
    private Button applyBtn;
    private Button cancelBtn;

    /**
     * Pixels the grid is shifted upward, clamped to the content height minus the viewport height.
     */
    private int scrollOffset = 0;
    /**
     * Blank means nothing selected, which keeps Reload and Apply disabled.
     */
    private String selectedId = "";
    /**
     * Presets matching the current query; index i maps to column i % 4 and row i / 4.
     */
    private List<BlockModelPreset> filtered = new ArrayList<>();
    private final ManagedDynamicTextures thumbnailTextures = new ManagedDynamicTextures("block_quick_select_thumbnails");

    public BlockQuickSelectScreen(Screen parent, BlockPos targetPos) {
        super(Component.literal("Lumina's 3D Decorator - Apply Preset"));
        this.parent = parent;
        // immutable() keeps the stored position from following later changes to a mutable BlockPos
        // passed in.
        this.targetPos = targetPos.immutable();
    }

    @Override
    protected void init() {
        // Drops textures from an earlier init so they are loaded again on the next draw.
        clearThumbnailTextures();
        int cx = width / 2;

        // At most 300 pixels wide, with a 20-pixel margin on narrow windows.
        int searchW = Math.min(300, width - 40);
        searchField = new EditBox(font, cx - searchW / 2, 26, searchW, 20, Component.literal("Search"));
        searchField.setHint(Component.literal("Search block presets..."));
        // Each edit returns to the top before refiltering.
        searchField.setResponder(query -> {
            scrollOffset = 0;
            rebuildFiltered(query);
        });
        addRenderableWidget(searchField);

        // Preselect the preset currently applied to the target block
        if (minecraft != null && minecraft.level != null
                && minecraft.level.getBlockEntity(targetPos) instanceof LuminaDecoratorBlockEntity decorator) {
            // Only when a world is loaded and the block entity there is a decorator; because this
            // runs on every init, a resize resets the selection to the block's current preset.
            selectedId = decorator.getPresetId();
        }

        int y = height - FOOTER_H + 4;
        reloadBtn = Button.builder(Component.literal("Reload"), btn -> reloadSelected())
                .bounds(cx - 90, y, 60, 20).build();
        applyBtn = Button.builder(Component.literal("Apply"), btn -> applySelected())
                .bounds(cx - 24, y, 60, 20).build();
        // Cancel goes through onClose, so textures are released the same way as with Escape.
        cancelBtn = Button.builder(Component.literal("Cancel"), btn -> onClose())
                .bounds(cx + 42, y, 60, 20).build();

        addRenderableWidget(reloadBtn);
        addRenderableWidget(applyBtn);
        addRenderableWidget(cancelBtn);

        // The new search box starts empty, so all presets are listed.
        rebuildFiltered("");
        updateButtonStates();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        ctx.centeredText(font, title, width / 2, 10, 0xFFFFFFFF);
        // Unlike the manager grid there is no sidebar; super draws the buttons and search box
        // after the cards.
        drawGrid(ctx, mouseX, mouseY);
        super.extractRenderState(ctx, mouseX, mouseY, delta);
    }

    private void drawGrid(GuiGraphicsExtractor ctx, int mouseX, int mouseY) {
        // Centres the 744-pixel grid; a 960-pixel window gives gridX = 108.
        int gridX = (width - (CARD_W * COLUMNS + CARD_PAD * (COLUMNS - 1))) / 2;
        int gridY = HEADER_H - scrollOffset;
        int gridBottom = height - FOOTER_H;

        // Clips cards to the band between header and footer.
        ctx.enableScissor(0, HEADER_H, width, gridBottom);

        for (int i = 0; i < filtered.size(); i++) {
            BlockModelPreset preset = filtered.get(i);
            int col = i % COLUMNS;
            int row = i / COLUMNS;
            int x = gridX + col * (CARD_W + CARD_PAD);
            int y = gridY + row * (CARD_H + CARD_PAD);

            // Cards outside the band are skipped, so their thumbnails are neither loaded nor
            // rendered.
            if (y + CARD_H < HEADER_H || y > gridBottom) continue;

            boolean hovered  = mouseX >= x && mouseX < x + CARD_W
                            && mouseY >= y && mouseY < y + CARD_H;
            boolean selected = preset.id.equals(selectedId);

            drawCard(ctx, preset, x, y, hovered, selected);
        }

        ctx.disableScissor();
    }

    private void drawCard(GuiGraphicsExtractor ctx, BlockModelPreset preset,
                          int x, int y, boolean hovered, boolean selected) {
        // Selected shows blue with a yellow outline, hovered a lighter grey, others dark grey.
        int bg = selected ? 0xFF005599 : (hovered ? 0xFF444444 : 0xFF333333);
        ctx.fill(x, y, x + CARD_W, y + CARD_H, bg);
        if (selected) {
            ctx.outline(x, y, CARD_W, CARD_H, 0xFFFFCC00);
        } else {
            ctx.outline(x, y, CARD_W, CARD_H, 0xFF666666);
        }

        Identifier thumb = getOrLoadThumbnail(preset);
        if (thumb != null) {
            // No load-status text is drawn here; a preset still loading just shows the dark
            // placeholder.
            ctx.blit(thumb, x + 4, y + 4, x + CARD_W - 4, y + THUMB_H, 0f, 1f, 0f, 1f);
        } else {
            ctx.fill(x + 4, y + 4, x + CARD_W - 4, y + THUMB_H, 0xFF222222);
        }

        String name = preset.config.name;
        // Names wider than 174 pixels are cut so the kept part plus "..." fits.
        if (font.width(name) > CARD_W - 6) {
            name = font.plainSubstrByWidth(name, CARD_W - 6 - font.width("...")) + "...";
        }
        ctx.centeredText(font, name, x + CARD_W / 2, y + THUMB_H + 4, 0xFFFFFFFF);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();

        // Uses the same arithmetic as drawGrid so a click hits the card drawn under the cursor.
        int gridX = (width - (CARD_W * COLUMNS + CARD_PAD * (COLUMNS - 1))) / 2;
        int gridY = HEADER_H - scrollOffset;
        int gridBot = height - FOOTER_H;

        for (int i = 0; i < filtered.size(); i++) {
            int col = i % COLUMNS;
            int row = i / COLUMNS;
            int x = gridX + col * (CARD_W + CARD_PAD);
            int y = gridY + row * (CARD_H + CARD_PAD);

            // The band check keeps card areas scrolled under the header or footer from taking
            // clicks meant for the search box or buttons.
            if (mouseX >= x && mouseX < x + CARD_W && mouseY >= y && mouseY < y + CARD_H
                    && mouseY >= HEADER_H && mouseY < gridBot) {
                selectedId = filtered.get(i).id;
                updateButtonStates();
                return true;
            }
        }
        // Clicks outside every card go to the buttons and search box.
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Ceiling division: 5 presets give 2 rows, so 416 pixels of content.
        int totalRows = (filtered.size() + COLUMNS - 1) / COLUMNS;
        int contentH = totalRows * (CARD_H + CARD_PAD);
        int viewportH = height - FOOTER_H - HEADER_H;
        int maxScroll = Math.max(0, contentH - viewportH);
        // 20 pixels per unit of wheel movement, clamped to [0, maxScroll].
        scrollOffset = (int) Math.max(0, Math.min(maxScroll, scrollOffset - verticalAmount * 20));
        return true;
    }

    @Override
    public void onClose() {
        // Releases this screen's textures before returning to the parent.
        clearThumbnailTextures();
        minecraft.gui.setScreen(parent);
    }

    private void reloadSelected() {
        if (selectedId.isBlank()) return;
        // Does nothing when the id no longer resolves to a preset.
        BlockPresetManager.getInstance().getById(selectedId).ifPresent(preset -> {
            // The overlay starts watching before the reload begins.
            PresetLoadOverlay.getInstance().watchBlockPreset(preset.id);
            preset.reloadAsync();
            LuminaDecoratorBlockEntityRenderer renderer = LuminaDecoratorBlockEntityRenderer.getInstance();
            // getInstance can return null here, so eviction is skipped then; the card's cached
            // thumbnail is kept until the next init.
            if (renderer != null) renderer.evictPreset(preset.id);
        });
    }

    private void applySelected() {
        // No blank check here: the Apply button is inactive while nothing is selected.
        PresetLoadOverlay.getInstance().watchBlockPreset(selectedId);
        // Only the position and id are sent; the client does not change the block itself.
        ClientPlayNetworking.send(new C2SSetDecoratorPresetPacket(targetPos, selectedId));
        onClose();
    }

    private void rebuildFiltered(String query) {
        filtered.clear();
        String q = query.toLowerCase();
        for (BlockModelPreset preset : BlockPresetManager.getInstance().getAllPresets()) {
            if (!q.isBlank()
                    && !preset.config.name.toLowerCase().contains(q)
                    && !preset.config.author.toLowerCase().contains(q)
                    && !preset.id.contains(q)) {
                continue;
            }
            filtered.add(preset);
        }
        // Clamps the offset when the list shrinks, using the same bound as mouseScrolled.
        int maxScroll = Math.max(0, ((filtered.size() + COLUMNS - 1) / COLUMNS) * (CARD_H + CARD_PAD) - (height - FOOTER_H - HEADER_H));
        scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset));
    }

    private void updateButtonStates() {
        boolean hasSelection = !selectedId.isBlank();
        // Cancel stays active regardless of selection.
        reloadBtn.active = hasSelection;
        applyBtn.active = hasSelection;
    }

    private Identifier getOrLoadThumbnail(BlockModelPreset preset) {
        // Runs for each visible card on every frame, so the cache hit is the usual path.
        Identifier existing = thumbnailTextures.get(preset.id);
        if (existing != null) return existing;

        Identifier diskLoaded = tryLoadThumbnailFromDisk(preset);
        if (diskLoaded != null) return diskLoaded;

        // Starts a background load and shows the placeholder meanwhile.
        if (preset.getLoadStatus() == BlockModelPreset.LoadStatus.PENDING) {
            preset.loadAsync();
            return null;
        }

        // Renders only once the model is loaded; other states keep the placeholder.
        if (preset.getLoadStatus() == BlockModelPreset.LoadStatus.LOADED && preset.getModel() != null) {
            return tryGenerateThumbnail(preset);
        }
        return null;
    }

    private Identifier tryLoadThumbnailFromDisk(BlockModelPreset preset) {
        // Skips opening the file when it does not exist.
        if (!Files.exists(preset.thumbnailFilePath())) return null;
        try (InputStream in = Files.newInputStream(preset.thumbnailFilePath())) {
            NativeImage image = NativeImage.read(in);
            // Any failure reading or registering yields null and falls through to the status
            // checks.
            return registerThumbnailTexture(preset.id, image);
        } catch (Exception ignored) {
            return null;
        }
    }

    private Identifier tryGenerateThumbnail(BlockModelPreset preset) {
        try {
            // Saving the render lets later visits use the file instead of rendering again.
            NativeImage image = ModelThumbnailRenderer.renderForBlockPreset(
                    preset.getModel(), preset.config, preset.folder,
                    THUMB_GEN_SIZE, THUMB_GEN_SIZE);
            try {
                image.writeToFile(preset.thumbnailFilePath());
            } catch (Exception e) {
                // On a failed save the image is closed and null returned directly, so the unsaved
                // render is not shown and the next frame renders again.
                image.close();
                return null;
            }
            return registerThumbnailTexture(preset.id, image);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Registers the image in this screen's cache under the preset id; the image is not closed here
     * afterwards.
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
