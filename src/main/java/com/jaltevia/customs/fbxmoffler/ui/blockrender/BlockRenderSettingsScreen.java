/*
 * Edits the two global blockrender settings, the maximum draw distance in chunks and the shader
 * pass, on a fixed panel, and writes them only when Save is pressed. init reads the stored
 * settings on its first call and afterwards keeps the values being edited, then rebuilds the pass
 * list from the store and finds the chosen pass in it. Save builds a new settings object, stores
 * and saves it, asks the client instance to refresh, and returns to the parent; Cancel returns
 * without writing.
 */
package com.jaltevia.customs.fbxmoffler.ui.blockrender;

import com.jaltevia.customs.fbxmoffler.FBXMofflerClient;
import com.jaltevia.customs.fbxmoffler.preset.blockrender.BlockRenderGlobalSettingsStore;
import com.jaltevia.customs.fbxmoffler.ui.commons.CyberSliderWidget;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/**
 * BlockRender global settings.
 */
public final class BlockRenderSettingsScreen extends Screen {
    private final Screen parent;

    private ChunkDistanceSlider distanceSlider;
    private Button passPrevBtn;
    private Button passNextBtn;

    private Button saveBtn;
    private Button cancelBtn;

    private final List<String> passOptions = new ArrayList<>();
    private int passIndex = 0;
    /**
     * Set at the end of the first init; later inits, such as on resize, read values from the
     * widgets that are about to be replaced.
     */
    private boolean loaded = false;

    public BlockRenderSettingsScreen(Screen parent) {
        super(Component.literal("BlockRender Settings"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        BlockRenderGlobalSettingsStore.Settings settings = BlockRenderGlobalSettingsStore.getSettings();
        // On a repeated init the values already being edited are kept instead of the stored ones.
        String selectedPass = loaded ? currentPass() : settings.shaderPass;
        // Read from the old slider before a new one replaces it.
        int chunks = loaded ? distanceSlider.getChunks() : settings.maxDrawDistanceChunks;

        passOptions.clear();
        passOptions.addAll(BlockRenderGlobalSettingsStore.getAvailableShaderPasses());
        // Keeps the list non-empty so currentPass and shiftPass always have an entry to show.
        if (passOptions.isEmpty()) {
            passOptions.add("TERRAIN_SOLID");
        }
        passIndex = findPassIndex(selectedPass);

        int cx = this.width / 2;
        int panelX = cx - 180;
        int panelY = 56;
        int panelW = 360;

        // The constructor sets 12 chunks, then setChunks overrides it with the stored or edited
        // value.
        distanceSlider = new ChunkDistanceSlider(panelX + 12, panelY + 36, panelW - 24, 20);
        distanceSlider.setChunks(chunks);
        this.addRenderableWidget(distanceSlider);

        passPrevBtn = Button.builder(Component.literal("<"), b -> shiftPass(-1))
                .bounds(panelX + 12, panelY + 80, 24, 20)
                .build();
        passNextBtn = Button.builder(Component.literal(">"), b -> shiftPass(1))
                .bounds(panelX + panelW - 36, panelY + 80, 24, 20)
                .build();
        this.addRenderableWidget(passPrevBtn);
        this.addRenderableWidget(passNextBtn);

        int buttonY = panelY + 132;

        saveBtn = Button.builder(Component.literal("Save"), b -> saveAndClose())
                .bounds(cx - 74, buttonY, 68, 20)
                .build();
        cancelBtn = Button.builder(Component.literal("Cancel"), b -> onClose())
                .bounds(cx + 6, buttonY, 68, 20)
                .build();

        this.addRenderableWidget(saveBtn);
        this.addRenderableWidget(cancelBtn);
        loaded = true;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        int cx = this.width / 2;
        int panelX = cx - 180;
        int panelY = 56;
        int panelW = 360;
        int panelH = 190;

        context.centeredText(this.font, this.title, cx, 14, 0xFFFFFFFF);

        context.fill(panelX, panelY, panelX + panelW, panelY + panelH, 0xAA121212);
        context.outline(panelX, panelY, panelW, panelH, 0xFF555555);

        context.text(this.font, "Max Draw Distance (chunks)", panelX + 12, panelY + 22, 0xFFEAEAEA);
        context.text(this.font, "Shader Pass", panelX + 12, panelY + 68, 0xFFEAEAEA);
        context.centeredText(this.font, currentPass(), cx, panelY + 86, 0xFFBDE2FF);

        context.text(this.font, "Applied to legacy pass routing for block replacement draws.",
                panelX + 12, panelY + 108, 0xFF9DB4C7);

        super.extractRenderState(context, mouseX, mouseY, delta);
    }

    @Override
    public void onClose() {
        if (this.minecraft != null) {
            this.minecraft.gui.setScreen(parent);
        }
    }

    private void saveAndClose() {
        BlockRenderGlobalSettingsStore.Settings next = new BlockRenderGlobalSettingsStore.Settings();
        // Both values come from the widgets as they stand when Save is pressed, not from the
        // stored settings.
        next.maxDrawDistanceChunks = distanceSlider.getChunks();
        next.shaderPass = currentPass();

        BlockRenderGlobalSettingsStore.setSettings(next);
        BlockRenderGlobalSettingsStore.save();

        FBXMofflerClient owner = FBXMofflerClient.getInstance();
        if (owner != null) {
            owner.refreshBlockRenderSettings();
        }

        if (this.minecraft != null) {
            this.minecraft.gui.setScreen(parent);
        }
    }

    private void shiftPass(int dir) {
        if (passOptions.isEmpty()) {
            passIndex = 0;
            return;
        }
        int size = passOptions.size();
        // Wraps around both ways: with 3 options at index 0 and dir -1, (-1) % 3 is -1, which
        // becomes 2.
        passIndex = (passIndex + dir) % size;
        if (passIndex < 0) {
            passIndex += size;
        }
    }

    private String currentPass() {
        if (passOptions.isEmpty()) {
            return "TERRAIN_SOLID";
        }
        // Resets an out-of-range index to the first option instead of throwing.
        if (passIndex < 0 || passIndex >= passOptions.size()) {
            passIndex = 0;
        }
        return passOptions.get(passIndex);
    }

    private int findPassIndex(String selected) {
        // The stored name is trimmed and upper-cased with the root locale before exact comparison,
        // so " terrain_solid " matches TERRAIN_SOLID; with no match TERRAIN_SOLID is chosen if
        // listed, otherwise the first option.
        String wanted = selected == null ? "" : selected.trim().toUpperCase(Locale.ROOT);
        for (int i = 0; i < passOptions.size(); i++) {
            if (passOptions.get(i).equals(wanted)) {
                return i;
            }
        }
        for (int i = 0; i < passOptions.size(); i++) {
            if ("TERRAIN_SOLID".equals(passOptions.get(i))) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Maps the slider's value from 0 to 1 onto whole chunk counts from 1 to 128.
     */
    private static final class ChunkDistanceSlider extends CyberSliderWidget {
        private static final int MIN = 1;
        private static final int MAX = 128;

        ChunkDistanceSlider(int x, int y, int width, int height) {
            super(x, y, width, height, Component.empty(), 0.0);
            configureLinearStepping(MIN, MAX, 1.0);
            setChunks(12);
        }

        int getChunks() {
            // For example a value of 0.5 gives 1 + 0.5 * 127 = 64.5, which rounds to 65 chunks.
            double domain = MIN + value * (MAX - MIN);
            return Math.max(MIN, Math.min(MAX, (int) Math.round(domain)));
        }

        void setChunks(int chunks) {
            int clamped = Math.max(MIN, Math.min(MAX, chunks));
            // For example 12 chunks store (12 - 1) / 127, about 0.0866; counts outside 1 to 128
            // are clamped first.
            value = (clamped - MIN) / (double) (MAX - MIN);
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.literal("Distance: " + getChunks() + " chunk(s)"));
        }

        @Override
        protected void applyValue() {
            // Snaps the value after a drag to the nearest whole chunk and refreshes the label.
            setChunks(getChunks());
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            int keyCode = event.key();
            int scanCode = event.scancode();
            int modifiers = event.modifiers();
            // A nonzero direction from keyDirection moves the distance by that many chunks,
            // clamped by setChunks; other keys go to the superclass.
            int dir = keyDirection(keyCode);
            if (dir != 0) {
                setChunks(getChunks() + dir);
                return true;
            }
            return super.keyPressed(event);
        }
    }
}
