/*
 * Edits two limits held by StaticEntityPresetBindingStore: the maximum render distance and the
 * maximum number of entities per preset. Each limit has a slider whose 0..1 position maps
 * logarithmically onto its range, so low values get finer control. init seeds the sliders, and
 * each frame draws labels with the exact value and a tier name taken from the slider position.
 * Save builds a new PerformanceSettings, stores it, persists it and returns to the parent; Cancel
 * returns without writing.
 */
package com.jaltevia.customs.fbxmoffler.ui;

import com.jaltevia.customs.fbxmoffler.preset.staticentity.StaticEntityPresetBindingStore;
import com.jaltevia.customs.fbxmoffler.ui.commons.CyberSliderWidget;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/** Performance settings for static entity rendering. */
public final class StaticEntityPerformanceSettingsScreen extends Screen {

    private final Screen parent;

    private DistanceSlider distanceSlider;
    private EntityCountSlider countSlider;
    private Button saveBtn;
    private Button cancelBtn;

    public StaticEntityPerformanceSettingsScreen(Screen parent) {
        super(Component.literal("Static Entity Performance"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Read on every init, but used only when the sliders don't exist yet.
        StaticEntityPresetBindingStore.PerformanceSettings settings = StaticEntityPresetBindingStore.getPerformanceSettings();
        // On a repeated init (a resize) the values already being edited are kept instead of the
        // stored ones.
        float distance = distanceSlider != null ? distanceSlider.getDistance() : settings.maxRenderDistanceBlocks;
        int count = countSlider != null ? countSlider.getCount() : settings.maxEntitiesPerPreset;
        int cx = width / 2;
        // The sliders start at cx-170 and are 340 wide, which leaves an 8 px margin inside the
        // panel drawn from cx-178 with a width of 356.
        int panelX = cx - 170;
        int panelY = 72;
        int sliderW = 340;

        distanceSlider = new DistanceSlider(panelX, panelY + 24, sliderW, 20);
        distanceSlider.setDistance(distance);
        addRenderableWidget(distanceSlider);

        countSlider = new EntityCountSlider(panelX, panelY + 74, sliderW, 20);
        countSlider.setCount(count);
        addRenderableWidget(countSlider);

        int y = panelY + 128;
        saveBtn = Button.builder(Component.literal("Save"), b -> saveAndClose())
                .bounds(cx - 70, y, 64, 20)
                .build();

        cancelBtn = Button.builder(Component.literal("Cancel"), b -> onClose())
                .bounds(cx + 6, y, 64, 20)
                .build();

        addRenderableWidget(saveBtn);
        addRenderableWidget(cancelBtn);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        int cx = width / 2;
        int panelX = cx - 178;
        int panelY = 72;
        int panelW = 356;
        int panelH = 170;

        ctx.centeredText(font, title, cx, 16, 0xFFFFFFFF);
        ctx.centeredText(font, "Lower values keep vanilla rendering for more entities.", cx, 30, 0xFFAAAAAA);

        ctx.fill(panelX, panelY, panelX + panelW, panelY + panelH, 0xAA111111);
        ctx.outline(panelX, panelY, panelW, panelH, 0xFF555555);

        // Tiers follow the slider position rather than the value, so on the log scale "Medium"
        // covers distances of roughly 37 to 110 blocks.
        String distanceTier = tierLabel(distanceSlider.normalized());
        String countTier = tierLabel(countSlider.normalized());

        ctx.text(font, "Max Render Distance", panelX + 10, panelY + 12, 0xFFEAEAEA);
        ctx.text(font, String.format(Locale.ROOT, "%.1f blocks (%s)", distanceSlider.getDistance(), distanceTier),
                panelX + 10, panelY + 46, 0xFFBDE2FF);

        ctx.text(font, "Max Entities Per Preset", panelX + 10, panelY + 62, 0xFFEAEAEA);
        ctx.text(font, countSlider.getCount() + " entities (" + countTier + ")", panelX + 10, panelY + 96, 0xFFBDE2FF);

        super.extractRenderState(ctx, mouseX, mouseY, delta);
    }

    @Override
    public void onClose() {
        if (minecraft != null) {
            minecraft.gui.setScreen(parent);
        }
    }

    /**
     * The store is updated before save is called, so the persisted file contains the new values.
     */
    private void saveAndClose() {
        StaticEntityPresetBindingStore.PerformanceSettings s = new StaticEntityPresetBindingStore.PerformanceSettings();
        s.maxRenderDistanceBlocks = distanceSlider.getDistance();
        s.maxEntitiesPerPreset = countSlider.getCount();
        StaticEntityPresetBindingStore.setPerformanceSettings(s);
        StaticEntityPresetBindingStore.save();
        if (minecraft != null) {
            minecraft.gui.setScreen(parent);
        }
    }

    /**
     * Five equal bands of 0.2 each; for example, 0.5 gives "Medium" and 0.8 or more gives
     * "Extreme".
     */
    private static String tierLabel(double normalized) {
        if (normalized < 0.2) return "Very Low";
        if (normalized < 0.4) return "Low";
        if (normalized < 0.6) return "Medium";
        if (normalized < 0.8) return "High";
        return "Extreme";
    }

    private static final class DistanceSlider extends CyberSliderWidget {
        /**
         * distance = MIN * (MAX/MIN)^value = 8 * 64^value, so a position of 0.5 gives 64 blocks.
         */
        private static final float MIN = 8.0f;
        private static final float MAX = 512.0f;

        DistanceSlider(int x, int y, int width, int height) {
            super(x, y, width, height, Component.literal(""), 0.5);
            updateMessage();
        }

        float getDistance() {
            double ratio = MAX / MIN;
            double scaled = MIN * Math.pow(ratio, value);
            // Rounds to one decimal place, and the label prints it with the same precision.
            return Math.round((float) scaled * 10.0f) / 10.0f;
        }

        double normalized() {
            return value;
        }

        void setDistance(float distance) {
            // Out-of-range values are clamped to 8..512, and NaN or infinity falls back to 48
            // blocks.
            float d = Float.isFinite(distance) ? Math.max(MIN, Math.min(MAX, distance)) : 48.0f;
            double ratio = MAX / MIN;
            // The inverse of getDistance; for example, 64 gives log(8)/log(64) = 0.5.
            value = Math.log(d / MIN) / Math.log(ratio);
            value = Math.max(0.0, Math.min(1.0, value));
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.literal(String.format(Locale.ROOT, "Distance: %.1f", getDistance())));
        }

        @Override
        protected void applyValue() {
            // Snaps the position to the rounded distance, so value and label agree after a drag.
            setDistance(getDistance());
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            int keyCode = event.key();
            event.scancode();
            event.modifiers();
            int dir = keyDirection(keyCode);
            if (dir != 0) {
                // Moves the distance by 0.1 blocks in the direction keyDirection gives;
                // setDistance keeps it within the range.
                setDistance(getDistance() + dir * 0.1f);
                return true;
            }
            return super.keyPressed(event);
        }
    }

    private static final class EntityCountSlider extends CyberSliderWidget {
        private static final int MIN = 1;
        /**
         * count = 1024^value, so a position of 0.5 gives 32 entities.
         */
        private static final int MAX = 1024;

        EntityCountSlider(int x, int y, int width, int height) {
            super(x, y, width, height, Component.literal(""), 0.5);
            updateMessage();
        }

        int getCount() {
            double ratio = (double) MAX / (double) MIN;
            double scaled = MIN * Math.pow(ratio, value);
            // Rounding can give at most the range ends, and the clamp keeps the result within
            // 1..1024 regardless.
            return Math.max(MIN, Math.min(MAX, (int) Math.round(scaled)));
        }

        double normalized() {
            return value;
        }

        void setCount(int count) {
            int clamped = Math.max(MIN, Math.min(MAX, count));
            double ratio = (double) MAX / (double) MIN;
            // The inverse of getCount; for example, 32 gives log(32)/log(1024) = 0.5.
            value = Math.log((double) clamped / (double) MIN) / Math.log(ratio);
            value = Math.max(0.0, Math.min(1.0, value));
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.literal("Max entities: " + getCount()));
        }

        @Override
        protected void applyValue() {
            // Snaps the position to the whole count it shows.
            setCount(getCount());
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            int keyCode = event.key();
            event.scancode();
            event.modifiers();
            int dir = keyDirection(keyCode);
            if (dir != 0) {
                // Moves the count by one entity; setCount clamps it to 1..1024.
                setCount(getCount() + dir);
                return true;
            }
            return super.keyPressed(event);
        }
    }
}
