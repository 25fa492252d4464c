/*
 * Shows a centered panel of sliders and toggle buttons that edit the camera helper settings while
 * the game keeps running. Each slider pushes its snapped value into the settings through a
 * callback as it moves. The toggles flip booleans and relabel themselves, and Reset loads the
 * defaults back into the widgets without firing the callbacks. Closing pushes every slider value
 * into the settings once more, saves to disk and restores the screen that was open before. Init
 * and rendering both compute the layout from the current window size, so the drawn captions line
 * up with the widgets.
 */
package com.jaltevia.custom.camerahelper.ui;

import com.jaltevia.custom.camerahelper.CameraHelperSettings;
import com.jaltevia.customs.fbxmoffler.ui.commons.CyberSliderWidget;

import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class CameraHelperScreen extends Screen {
    private static final int PANEL_WIDTH = 420;
    private static final int PANEL_HEIGHT = 330;
    private static final int SLIDER_HEIGHT = 20;
    private static final int SLIDER_ROW_STEP = 24;

    /**
     * Passed back to setScreen on close; it is whatever screen was showing when the key was
     * pressed, which may be none.
     */
    private final Screen parent;

    private FloatSlider transXSlider;
    private FloatSlider transYSlider;
    private FloatSlider transZSlider;
    private FloatSlider rotXSlider;
    private FloatSlider rotYSlider;
    private FloatSlider rotZSlider;
    private FloatSlider distanceSlider;
    private FloatSlider cubeStrengthSlider;
    private FloatSlider cubeSegmentsSlider;
    private Button cubeToggleButton;
    private Button safeFallbackToggleButton;

    public CameraHelperScreen(Screen parent) {
        super(Component.translatable("screen.fbxmoffler.camera_helper"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Capped at the window width minus 20. A 300-pixel window gives a 280 panel and columns of
        // (280 - 36) / 2 = 122.
        int panelWidth = getPanelWidth();
        int panelLeft = (this.width - panelWidth) / 2;
        int panelTop = getPanelTop();

        // 36 is a 12-pixel margin on each side plus a 12-pixel gap between the columns. At full
        // width, columns are 192 and the right column starts 216 from panelLeft.
        int columnWidth = (panelWidth - 36) / 2;
        int leftColX = panelLeft + 12;
        int rightColX = leftColX + columnWidth + 12;
        int rowY = panelTop + 42;

        transXSlider = addFloatSlider(leftColX, rowY, columnWidth, "Trans X", -8.0F, 8.0F, 0.01F, 2,
            CameraHelperSettings.getTranslationX(), CameraHelperSettings::setTranslationX);
        rotXSlider = addFloatSlider(rightColX, rowY, columnWidth, "Rot X", -180.0F, 180.0F, 1.0F, 0,
            CameraHelperSettings.getRotationX(), CameraHelperSettings::setRotationX);

        rowY += SLIDER_ROW_STEP;
        transYSlider = addFloatSlider(leftColX, rowY, columnWidth, "Trans Y", -8.0F, 8.0F, 0.01F, 2,
            CameraHelperSettings.getTranslationY(), CameraHelperSettings::setTranslationY);
        rotYSlider = addFloatSlider(rightColX, rowY, columnWidth, "Rot Y", -180.0F, 180.0F, 1.0F, 0,
            CameraHelperSettings.getRotationY(), CameraHelperSettings::setRotationY);

        rowY += SLIDER_ROW_STEP;
        transZSlider = addFloatSlider(leftColX, rowY, columnWidth, "Trans Z", -8.0F, 8.0F, 0.01F, 2,
            CameraHelperSettings.getTranslationZ(), CameraHelperSettings::setTranslationZ);
        rotZSlider = addFloatSlider(rightColX, rowY, columnWidth, "Rot Z", -180.0F, 180.0F, 1.0F, 0,
            CameraHelperSettings.getRotationZ(), CameraHelperSettings::setRotationZ);

        // Slider rows sit at offsets 42, 66 and 90; the larger jump to 126 leaves room for the
        // distance caption drawn at panelTop + 114.
        rowY += 36;
        distanceSlider = addFloatSlider(leftColX, rowY, panelWidth - 24, "Distance", 0.5F, 16.0F, 0.05F, 2,
            CameraHelperSettings.getDistance(), CameraHelperSettings::setDistance);

        // 126 + 20 + 14 puts the toggles at offset 160, below the mode caption drawn at 148.
        rowY += SLIDER_HEIGHT + 14;
        cubeToggleButton = addRenderableWidget(Button.builder(Component.empty(), button -> {
            CameraHelperSettings.setCubeFacePostEffectEnabled(!CameraHelperSettings.isCubeFacePostEffectEnabled());
            refreshAdvancedToggleLabels();
        }).bounds(leftColX, rowY, columnWidth, SLIDER_HEIGHT).build());
        safeFallbackToggleButton = addRenderableWidget(Button.builder(Component.empty(), button -> {
            CameraHelperSettings.setPostEffectSafeFallbackEnabled(!CameraHelperSettings.isPostEffectSafeFallbackEnabled());
            refreshAdvancedToggleLabels();
        }).bounds(rightColX, rowY, columnWidth, SLIDER_HEIGHT).build());
        // Both buttons were built with empty text, so this gives them their first labels.
        refreshAdvancedToggleLabels();

        rowY += SLIDER_ROW_STEP;
        cubeStrengthSlider = addFloatSlider(leftColX, rowY, panelWidth - 24, "Ortho Zoom", 0.0F, 1.0F, 0.01F, 2,
            CameraHelperSettings.getCubeFaceStrength(), CameraHelperSettings::setCubeFaceStrength);

        rowY += SLIDER_ROW_STEP;
        // The value is a float slider over 24..512 with step 8, giving 24, 32 and so on up to 512;
        // it is rounded to an int for the setter.
        cubeSegmentsSlider = addFloatSlider(leftColX, rowY, panelWidth - 24, "Ortho Scale", 24.0F, 512.0F, 8.0F, 0,
            CameraHelperSettings.getCubeFaceGridSegments(), value -> CameraHelperSettings.setCubeFaceGridSegments(Math.round(value)));

        // Puts the button row 28 pixels above the panel bottom, at offset 302.
        int buttonY = panelTop + PANEL_HEIGHT - 28;
        addRenderableWidget(Button.builder(Component.literal("Reset"), button -> resetValues())
            .bounds(panelLeft + 12, buttonY, 64, 20)
            .build());

        addRenderableWidget(Button.builder(Component.literal("Save"), button -> saveCurrentValues())
            .bounds(panelLeft + panelWidth - 148, buttonY, 64, 20)
            .build());

        addRenderableWidget(Button.builder(Component.literal("Done"), button -> onClose())
            .bounds(panelLeft + panelWidth - 80, buttonY, 64, 20)
            .build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        int panelWidth = getPanelWidth();
        int panelLeft = (this.width - panelWidth) / 2;
        int panelTop = getPanelTop();
        int panelRight = panelLeft + panelWidth;
        int panelBottom = panelTop + PANEL_HEIGHT;

        // The backdrop dims the whole window, then the panel and captions are drawn. super runs
        // last so the widgets appear on top of them.
        context.fill(0, 0, this.width, this.height, 0x66000000);
        context.fill(panelLeft, panelTop, panelRight, panelBottom, 0xCC1A1A1A);
        context.outline(panelLeft, panelTop, panelWidth, PANEL_HEIGHT, 0xFF666666);

        context.centeredText(this.font, this.title, this.width / 2, panelTop + 10, 0xFFFFFFFF);
        context.text(this.font, "Translation Offsets", panelLeft + 12, panelTop + 30, 0xFFAAAAAA);
        context.text(this.font, "Rotation Offsets", panelLeft + (panelWidth / 2) + 6, panelTop + 30, 0xFFAAAAAA);
        context.text(this.font, "Camera spring arm distance (third person)", panelLeft + 12, panelTop + 114, 0xFFAAAAAA);
        context.text(this.font, "Camera Mode (Orthographic Projection)", panelLeft + 12, panelTop + 148, 0xFFAAAAAA);
        context.text(this.font, "Ortho Scale increases visible world area", panelLeft + 12, panelTop + 232, 0xFF7F7F7F);

        super.extractRenderState(context, mouseX, mouseY, delta);
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the game running so camera changes can be seen while the sliders move.
        return false;
    }

    @Override
    public void onClose() {
        // Saves before switching screens so both Done and the close key persist the values.
        saveCurrentValues();
        if (this.minecraft != null) {
            this.minecraft.gui.setScreen(this.parent);
        }
    }

    /**
     * The defaults are already written to the settings, so the widgets are only synced without
     * notification; firing callbacks would just write the same values back.
     */
    private void resetValues() {
        CameraHelperSettings.resetToDefaults();
        syncFromSettings();
    }

    private void syncFromSettings() {
        transXSlider.setFloatValue(CameraHelperSettings.getTranslationX(), false);
        transYSlider.setFloatValue(CameraHelperSettings.getTranslationY(), false);
        transZSlider.setFloatValue(CameraHelperSettings.getTranslationZ(), false);
        rotXSlider.setFloatValue(CameraHelperSettings.getRotationX(), false);
        rotYSlider.setFloatValue(CameraHelperSettings.getRotationY(), false);
        rotZSlider.setFloatValue(CameraHelperSettings.getRotationZ(), false);
        distanceSlider.setFloatValue(CameraHelperSettings.getDistance(), false);
        cubeStrengthSlider.setFloatValue(CameraHelperSettings.getCubeFaceStrength(), false);
        cubeSegmentsSlider.setFloatValue(CameraHelperSettings.getCubeFaceGridSegments(), false);
        refreshAdvancedToggleLabels();
    }

    /**
     * Sliders already push values as they move; copying them again makes the saved file match
     * exactly what the widgets show.
     */
    private void saveCurrentValues() {
        applyUiValuesToSettings();
        CameraHelperSettings.save();
    }

    private void applyUiValuesToSettings() {
        // The sliders only exist after init. Without them the copy is skipped and save writes the
        // current settings unchanged.
        if (transXSlider == null) {
            return;
        }
        CameraHelperSettings.setTranslationX(transXSlider.getFloatValue());
        CameraHelperSettings.setTranslationY(transYSlider.getFloatValue());
        CameraHelperSettings.setTranslationZ(transZSlider.getFloatValue());
        CameraHelperSettings.setRotationX(rotXSlider.getFloatValue());
        CameraHelperSettings.setRotationY(rotYSlider.getFloatValue());
        CameraHelperSettings.setRotationZ(rotZSlider.getFloatValue());
        CameraHelperSettings.setDistance(distanceSlider.getFloatValue());
        CameraHelperSettings.setCubeFaceStrength(cubeStrengthSlider.getFloatValue());
        CameraHelperSettings.setCubeFaceGridSegments(Math.round(cubeSegmentsSlider.getFloatValue()));
    }

    /**
     * Null checks let this run before both buttons exist. Each label is read from the settings, so
     * it always shows the stored state rather than a separate flag.
     */
    private void refreshAdvancedToggleLabels() {
        if (cubeToggleButton != null) {
            cubeToggleButton.setMessage(Component.literal(
                CameraHelperSettings.isCubeFacePostEffectEnabled() ? "Orthographic: ON" : "Orthographic: OFF"));
        }
        if (safeFallbackToggleButton != null) {
            safeFallbackToggleButton.setMessage(Component.literal(
                CameraHelperSettings.isPostEffectSafeFallbackEnabled() ? "Safe Fallback: ON" : "Safe Fallback: OFF"));
        }
    }

    private FloatSlider addFloatSlider(
        int x,
        int y,
        int width,
        String label,
        float min,
        float max,
        float step,
        int decimals,
        float initialValue,
        Consumer<Float> onValueChanged
    ) {
        FloatSlider slider = new FloatSlider(x, y, width, SLIDER_HEIGHT, label, min, max, step, decimals, initialValue, onValueChanged);
        return addRenderableWidget(slider);
    }

    private int getPanelWidth() {
        // Keeps a 10-pixel margin each side when the window is narrower than 440.
        return Math.min(PANEL_WIDTH, this.width - 20);
    }

    private int getPanelTop() {
        // If the window is shorter than 330, this is negative and the panel extends past the top
        // edge.
        return (this.height - PANEL_HEIGHT) / 2;
    }

    /**
     * Maps a float range onto the base widget's value field, which runs from 0 to 1. Reads and
     * writes both pass through snap and clamp, so reported values always fall on a step.
     */
    private static final class FloatSlider extends CyberSliderWidget {
        private final String label;
        private final float min;
        private final float max;
        private final float step;
        private final int decimals;
        private final Consumer<Float> onValueChanged;
        /**
         * applyValue ignores calls while the constructor is still running, so setting the initial
         * value does not write back into the settings.
         */
        private boolean initializing = true;

        FloatSlider(
            int x,
            int y,
            int width,
            int height,
            String label,
            float min,
            float max,
            float step,
            int decimals,
            float initialValue,
            Consumer<Float> onValueChanged
        ) {
            super(x, y, width, height, Component.empty(), 0.0D);
            this.label = label;
            this.min = min;
            this.max = max;
            // The step used for both the base class stepping and snap comes from
            // nearestAllowedStep, not necessarily the value passed in.
            this.step = (float) nearestAllowedStep(step);
            this.decimals = decimals;
            this.onValueChanged = onValueChanged;
            configureLinearStepping(min, max, this.step);
            setFloatValue(initialValue, false);
            this.initializing = false;
        }

        float getFloatValue() {
            // Example on the -8..8 range, if the step stays 0.01: a value of 0.5003 gives a raw
            // 0.0048, which snaps to 0.0.
            float raw = min + (float) this.value * (max - min);
            float snapped = snap(raw);
            return clamp(snapped, min, max);
        }

        void setFloatValue(float value, boolean notifyChange) {
            float clamped = clamp(value, min, max);
            float snapped = snap(clamped);
            // Stores the normalized position. The notify flag decides whether the callback hears
            // about this change, which lets Reset and construction update silently.
            this.value = (snapped - min) / (max - min);
            updateMessage();
            if (notifyChange && onValueChanged != null) {
                onValueChanged.accept(getFloatValue());
            }
        }

        @Override
        protected void updateMessage() {
            // Builds the pattern from decimals, e.g. "%s: %.2f" gives "Trans X: 1.25"; Locale.ROOT
            // keeps a period as the decimal separator.
            String format = "%s: %." + decimals + "f";
            setMessage(Component.literal(String.format(Locale.ROOT, format, label, getFloatValue())));
        }

        @Override
        protected void applyValue() {
            if (this.initializing) {
                return;
            }
            if (onValueChanged != null) {
                onValueChanged.accept(getFloatValue());
            }
        }

        /**
         * Rounds to the nearest whole number of steps counted from min; on Ortho Scale, 100 gives
         * (100 - 24) / 8 = 9.5, which rounds to 10 and yields 104.
         */
        private float snap(float value) {
            if (this.step <= 0.0F) {
                return value;
            }
            float steps = Math.round((value - min) / this.step);
            return min + (steps * this.step);
        }

        /**
         * Plain bound clamping; unlike the settings clamp, it does not test for finiteness.
         */
        private static float clamp(float value, float min, float max) {
            return Math.max(min, Math.min(max, value));
        }
    }
}
