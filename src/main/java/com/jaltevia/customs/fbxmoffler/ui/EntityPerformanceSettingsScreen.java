/*
 * Lets the player edit two entity performance limits, a maximum render distance and a maximum
 * entity count per preset, in a single panel. init reads the stored values from
 * EntityPresetBindingStore and builds two logarithmic sliders plus Save and Cancel buttons.
 * extractRenderState draws the panel, the current values and a tier label for each slider's
 * position. Save writes a new settings object to the store, saves it, and returns to the parent
 * screen. Cancel and close return to the parent without writing anything. Each slider keeps a 0..1
 * position and maps it geometrically between its bounds.
 */
package com.jaltevia.customs.fbxmoffler.ui;

import com.jaltevia.customs.fbxmoffler.preset.entity.EntityPresetBindingStore;
import com.jaltevia.customs.fbxmoffler.ui.commons.CyberSliderWidget;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public final class EntityPerformanceSettingsScreen extends Screen {

    private final Screen parent;
    /**
     * The sliders stay null until the first init, and init uses that to tell a first build from a
     * rebuild.
     */
    private DistanceSlider distanceSlider;
    private EntityCountSlider countSlider;
    private Button saveBtn;
    private Button cancelBtn;

    public EntityPerformanceSettingsScreen(Screen parent) {
        super(Component.literal("Performance Settings"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        EntityPresetBindingStore.PerformanceSettings settings = EntityPresetBindingStore.getPerformanceSettings();
        // On a repeated init (a resize) the values already being edited are kept instead of the
        // stored ones.
        float distance = this.distanceSlider != null ? this.distanceSlider.getDistance() : settings.maxRenderDistanceBlocks;
        int count = this.countSlider != null ? this.countSlider.getCount() : settings.maxEntitiesPerPreset;

        int cx = this.width / 2;
        // The 340-wide sliders start at cx-170, so they are centred; the panel drawn in
        // extractRenderState starts at cx-178 and is 356 wide, leaving an 8-pixel margin on each
        // side.
        int panelX = cx - 170;
        int panelY = 72;
        int sliderW = 340;

        this.distanceSlider = new DistanceSlider(panelX, panelY + 24, sliderW, 20);
        this.distanceSlider.setDistance(distance);
        this.addRenderableWidget(this.distanceSlider);

        this.countSlider = new EntityCountSlider(panelX, panelY + 74, sliderW, 20);
        this.countSlider.setCount(count);
        this.addRenderableWidget(this.countSlider);

        // Save spans cx-70 to cx-6 and Cancel spans cx+6 to cx+70, a centred pair with a 12-pixel
        // gap.
        int y = panelY + 128;
        this.saveBtn = Button.builder(Component.literal("Save"), b -> this.saveAndClose())
                .bounds(cx - 70, y, 64, 20)
                .build();
        this.cancelBtn = Button.builder(Component.literal("Cancel"), b -> this.onClose())
                .bounds(cx + 6, y, 64, 20)
                .build();
        this.addRenderableWidget(this.saveBtn);
        this.addRenderableWidget(this.cancelBtn);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        int cx = this.width / 2;
        int panelX = cx - 178;
        int panelY = 72;
        int panelW = 356;
        int panelH = 170;

        ctx.centeredText(this.font, this.title, cx, 16, 0xFFFFFFFF);
        ctx.centeredText(this.font, "Lower values keep vanilla rendering for more entities.", cx, 30, 0xFFAAAAAA);

        ctx.fill(panelX, panelY, panelX + panelW, panelY + panelH, 0xAA111111);
        ctx.outline(panelX, panelY, panelW, panelH, 0xFF555555);

        // Tiers come from the slider position, not the value, so on the log scales "Medium" sits
        // around 64 blocks (8·64^0.5) and 32 entities (1024^0.5).
        String distanceTier = tierLabel(distanceSlider.normalized());
        String countTier = tierLabel(countSlider.normalized());

        ctx.text(this.font, "Max Render Distance", panelX + 10, panelY + 12, 0xFFEAEAEA);
        ctx.text(this.font,
                String.format(java.util.Locale.ROOT, "%.1f blocks (%s)", distanceSlider.getDistance(), distanceTier),
                panelX + 10, panelY + 46, 0xFFBDE2FF);

        ctx.text(this.font, "Max Entities Per Preset", panelX + 10, panelY + 62, 0xFFEAEAEA);
        ctx.text(this.font,
                countSlider.getCount() + " entities (" + countTier + ")",
                panelX + 10, panelY + 96, 0xFFBDE2FF);

        // The panel fill is drawn first, so the widgets rendered by super appear on top of it.
        super.extractRenderState(ctx, mouseX, mouseY, delta);
    }

    @Override
    public void onClose() {
        if (this.minecraft != null) this.minecraft.gui.setScreen(this.parent);
    }

    private void saveAndClose() {
        // A fresh settings object is filled from the two slider readings. setPerformanceSettings
        // runs before save so that the value being saved is the one just set.
        EntityPresetBindingStore.PerformanceSettings settings = new EntityPresetBindingStore.PerformanceSettings();
        settings.maxRenderDistanceBlocks = this.distanceSlider.getDistance();
        settings.maxEntitiesPerPreset = this.countSlider.getCount();
        EntityPresetBindingStore.setPerformanceSettings(settings);
        EntityPresetBindingStore.save();
        if (this.minecraft != null) this.minecraft.gui.setScreen(this.parent);
    }

    /**
     * The position is split into fifths, each lower bound inclusive: 0.5 gives "Medium" and
     * exactly 0.80 gives "Extreme".
     */
    private static String tierLabel(double normalized) {
        if (normalized < 0.20) return "Very Low";
        if (normalized < 0.40) return "Low";
        if (normalized < 0.60) return "Medium";
        if (normalized < 0.80) return "High";
        return "Extreme";
    }

    // ── Distance slider (logarithmic) ──

    private static final class DistanceSlider extends CyberSliderWidget {
        private static final float MIN = 8.0f;
        private static final float MAX = 512.0f;

        DistanceSlider(int x, int y, int width, int height) {
            super(x, y, width, height, Component.literal(""), 0.5);
            updateMessage();
        }

        /**
         * The value is MIN·(MAX/MIN)^value with a ratio of 64, rounded to a tenth of a block; a
         * position of 0.5 gives 64.0 and a position of 1 gives 512.0.
         */
        float getDistance() {
            double ratio = MAX / MIN;
            double scaled = MIN * Math.pow(ratio, this.value);
            return Math.round((float) scaled * 10.0f) / 10.0f;
        }

        double normalized() { return this.value; }

        void setDistance(float distance) {
            // NaN or infinite input falls back to 48; anything else is clamped to 8..512 and then
            // inverted through the log. For example, 48 maps to log 6 / log 64 ≈ 0.431.
            float d = Float.isFinite(distance) ? Math.max(MIN, Math.min(MAX, distance)) : 48.0f;
            double ratio = MAX / MIN;
            this.value = Math.log(d / MIN) / Math.log(ratio);
            // The position is clamped again so that floating-point error cannot push it outside
            // 0..1.
            this.value = Math.max(0.0, Math.min(1.0, this.value));
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.literal(String.format(java.util.Locale.ROOT, "Distance: %.1f", getDistance())));
        }

        @Override
        protected void applyValue() { setDistance(getDistance()); }

        @Override
        public boolean keyPressed(net.minecraft.client.input.KeyEvent event) {
            int keyCode = event.key();
            event.scancode();
            event.modifiers();
            // A nonzero direction moves the distance by 0.1 block times that direction, and
            // setDistance keeps the result within range. Any other key falls through to the base
            // slider.
            int dir = keyDirection(keyCode);
            if (dir != 0) {
                setDistance(getDistance() + (0.1f * dir));
                return true;
            }
            return super.keyPressed(event);
        }
    }

    // ── Entity count slider (logarithmic) ──

    private static final class EntityCountSlider extends CyberSliderWidget {
        private static final int MIN = 1;
        private static final int MAX = 1024;

        EntityCountSlider(int x, int y, int width, int height) {
            super(x, y, width, height, Component.literal(""), 0.5);
            updateMessage();
        }

        /**
         * The value is 1024^value, rounded and clamped to 1..1024; a position of 0.5 gives 32.
         */
        int getCount() {
            double ratio = (double) MAX / (double) MIN;
            double scaled = MIN * Math.pow(ratio, this.value);
            int value = (int) Math.round(scaled);
            return Math.max(MIN, Math.min(MAX, value));
        }

        double normalized() { return this.value; }

        void setCount(int count) {
            int clamped = Math.max(MIN, Math.min(MAX, count));
            double ratio = (double) MAX / (double) MIN;
            // This is the inverse mapping, so a count of 100 becomes log 100 / log 1024 ≈ 0.664.
            this.value = Math.log((double) clamped / (double) MIN) / Math.log(ratio);
            this.value = Math.max(0.0, Math.min(1.0, this.value));
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.literal("Max entities: " + getCount()));
        }

        @Override
        protected void applyValue() { setCount(getCount()); }

        @Override
        public boolean keyPressed(net.minecraft.client.input.KeyEvent event) {
            int keyCode = event.key();
            event.scancode();
            event.modifiers();
            int dir = keyDirection(keyCode);
            if (dir != 0) {
                // A key step moves the count by the direction; setCount clamps the result, so
                // stepping up from 1024 leaves it at 1024.
                setCount(getCount() + dir);
                return true;
            }
            return super.keyPressed(event);
        }
    }
}
