/*
 * Follows the load of one preset at a time and shows its progress as a small panel centered at the
 * top of the HUD, through one shared singleton instance. A watch call records the preset id and
 * its kind (player or block) and enters the LOADING state. Each tick looks the preset up in the
 * matching manager. A preset that becomes LOADED, FAILED or cannot be found starts a 1.5 second
 * display window. render draws the message, plus a shrinking countdown bar while that window runs.
 * tick must keep being called after the window ends, because only tick clears the state back to
 * hidden.
 */
package com.jaltevia.customs.fbxmoffler.ui;

import com.jaltevia.customs.fbxmoffler.preset.PresetManager;
import com.jaltevia.customs.fbxmoffler.preset.block.BlockPresetManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * Lightweight transient HUD feedback for preset loading.
 * Displays one-shot loading and completion status.
 */
public final class PresetLoadOverlay {
    private static final long TERMINAL_DISPLAY_MS = 1500L;
    private static final int BAR_HEIGHT = 4;
    private static final int BAR_INSET = 2;

    private static final PresetLoadOverlay INSTANCE = new PresetLoadOverlay();

    private enum Kind {
        PLAYER,
        BLOCK
    }

    private enum VisualState {
        HIDDEN,
        LOADING,
        LOADED,
        ERROR
    }

    private Kind watchedKind = Kind.PLAYER;
    private String watchedPresetId = "";
    private VisualState visualState = VisualState.HIDDEN;
    /**
     * Zero means no countdown is running; a positive value is the wall-clock deadline. Both tick
     * and render treat a positive value as the terminal phase.
     */
    private long dismissAtMs = 0L;

    private PresetLoadOverlay() {
    }

    public static PresetLoadOverlay getInstance() {
        return INSTANCE;
    }

    /** Start showing overlay feedback for a player preset. */
    public void watchPlayerPreset(String presetId) {
        // A null or blank id leaves any current watch untouched rather than clearing it.
        if (presetId == null || presetId.isBlank()) {
            return;
        }
        watchedKind = Kind.PLAYER;
        watchedPresetId = presetId;
        visualState = VisualState.LOADING;
        // Resetting the deadline lets a new watch replace one that is still counting down.
        dismissAtMs = 0L;
    }

    /** Start showing overlay feedback for a block preset. */
    public void watchBlockPreset(String presetId) {
        if (presetId == null || presetId.isBlank()) {
            return;
        }
        watchedKind = Kind.BLOCK;
        watchedPresetId = presetId;
        visualState = VisualState.LOADING;
        dismissAtMs = 0L;
    }

    /**
     * Update overlay state from current preset load status.
     */
    public void tick() {
        if (visualState == VisualState.HIDDEN || watchedPresetId.isBlank()) {
            return;
        }

        long now = System.currentTimeMillis();
        // The expiry check must come before the freeze check below, or an expired countdown would
        // never be cleared.
        if (dismissAtMs > 0L && now >= dismissAtMs) {
            clear();
            return;
        }
        // Once terminal, the preset is no longer polled, so a later status change cannot alter the
        // result already shown.
        if (dismissAtMs > 0L) {
            return;
        }

        if (watchedKind == Kind.PLAYER) {
            // A preset id the manager no longer knows is shown as an error.
            PresetManager.getInstance().getById(watchedPresetId).ifPresentOrElse(preset -> {
                switch (preset.getLoadStatus()) {
                    case PENDING, LOADING -> visualState = VisualState.LOADING;
                    case LOADED -> setTerminal(VisualState.LOADED);
                    case FAILED -> setTerminal(VisualState.ERROR);
                }
            }, () -> setTerminal(VisualState.ERROR));
        } else {
            BlockPresetManager.getInstance().getById(watchedPresetId).ifPresentOrElse(preset -> {
                switch (preset.getLoadStatus()) {
                    case PENDING, LOADING -> visualState = VisualState.LOADING;
                    case LOADED -> setTerminal(VisualState.LOADED);
                    case FAILED -> setTerminal(VisualState.ERROR);
                }
            }, () -> setTerminal(VisualState.ERROR));
        }
    }

    /** Render the current overlay message, if visible. */
    public void render(GuiGraphicsExtractor ctx) {
        if (visualState == VisualState.HIDDEN || watchedPresetId.isBlank()) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.getWindow() == null) {
            return;
        }

        long now = System.currentTimeMillis();
        // HIDDEN was already excluded above, so the empty-message branch below cannot be reached
        // in practice; the switch still covers it so it stays exhaustive.
        String msg = switch (visualState) {
            case HIDDEN -> "";
            case LOADING -> "Loading...";
            case LOADED -> "Loaded";
            case ERROR -> "Error loading model";
        };
        if (msg.isEmpty()) {
            return;
        }

        int sw = mc.getWindow().getGuiScaledWidth();
        int panelW = 190;
        int panelH = 44;
        // Centers the 190-wide panel horizontally; for a scaled width of 400, x = 105.
        int x = (sw - panelW) / 2;
        int y = 18;

        int bg = 0xCC111111;
        int border = switch (visualState) {
            case HIDDEN -> 0x00000000;
            case LOADING -> 0xFF888888;
            case LOADED -> 0xFF4CAF50;
            case ERROR -> 0xFFE53935;
        };

        ctx.fill(x, y, x + panelW, y + panelH, bg);
        ctx.outline(x, y, panelW, panelH, border);
        ctx.centeredText(mc.font, Component.literal(msg), x + (panelW / 2), y + 17, 0xFFFFFFFF);

        if (dismissAtMs > 0L) {
            // Fraction of the window still left: with 750 ms remaining, 750 / 1500 = 0.5. The
            // clamps cover frames drawn after the deadline but before tick has cleared the state.
            float remaining = (float) (dismissAtMs - now) / (float) TERMINAL_DISPLAY_MS;
            if (remaining < 0.0f) remaining = 0.0f;
            if (remaining > 1.0f) remaining = 1.0f;

            int barX0 = x + BAR_INSET;
            int barX1 = x + panelW - BAR_INSET;
            int barY0 = y + panelH - BAR_INSET - BAR_HEIGHT;
            int barY1 = barY0 + BAR_HEIGHT;
            // With the 2-pixel inset on each side, the track is 186 wide; at 0.5 remaining the
            // green fill is round(93.0) = 93.
            int fullW = Math.max(1, barX1 - barX0);
            int fillW = Math.max(0, Math.round(fullW * remaining));

            // Track
            ctx.fill(barX0, barY0, barX1, barY1, 0x80222222);
            // Remaining time bar
            if (fillW > 0) {
                ctx.fill(barX0, barY0, barX0 + fillW, barY1, 0xFF45C65A);
            }
        }
    }

    private void setTerminal(VisualState state) {
        visualState = state;
        dismissAtMs = System.currentTimeMillis() + TERMINAL_DISPLAY_MS;
    }

    private void clear() {
        watchedPresetId = "";
        visualState = VisualState.HIDDEN;
        dismissAtMs = 0L;
    }
}
