/*
 * Provides the colour palette and immediate-mode drawing helpers for the inspector's neon-styled
 * screens. Colours are packed ARGB ints: withAlpha, lerpColor and the clamping helpers derive
 * variants that the draw methods pass to the graphics context's fill, outline and text calls.
 * Animated effects such as scanlines, sweeps, pulsing borders and sparkles read the wall clock on
 * every call, so they need no stored state and move only when redrawn each frame. Within each
 * method later fills paint over earlier ones, so draw order decides what stays visible.
 */
package com.jaltevia.customs.inspector3d.ui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class InspectorCyberUi {
    public static final int CYBER_BG = 0xFF04060D;
    public static final int PANEL_BG = 0xD90A0F1A;
    public static final int PANEL_ALT = 0xD9101626;
    public static final int TEXT = 0xFFD7ECFF;
    public static final int MUTED = 0xFF86A8C9;
    public static final int ACCENT_CYAN = 0xFF00E4FF;
    public static final int ACCENT_MAGENTA = 0xFFFF2BCF;
    public static final int ACCENT_LIME = 0xFF4CFF9E;
    public static final int ACCENT_AMBER = 0xFFFFC15A;
    public static final int WARN = 0xFFFF6F92;

    private InspectorCyberUi() {
    }

    /**
     * Replaces the top byte of rgb with alpha clamped to 0..255. For example,
     * withAlpha(ACCENT_CYAN, 14) gives 0x0E00E4FF, and an alpha of 300 becomes 255.
     */
    public static int withAlpha(int rgb, int alpha) {
        int a = Math.max(0, Math.min(255, alpha));
        return (a << 24) | (rgb & 0x00FFFFFF);
    }

    public static float clamp01(float value) {
        if (value <= 0f) {
            return 0f;
        }
        if (value >= 1f) {
            return 1f;
        }
        return value;
    }

    /**
     * Moves a fraction of the remaining distance per call, so approach(0, 10, 0.25) gives 2.5.
     * Speeds outside 0..1 are clamped, so the result never overshoots the target.
     */
    public static float approach(float current, float target, float speed) {
        float t = clamp01(speed);
        return current + (target - current) * t;
    }

    /**
     * Oscillates between min and max along a sine of the wall clock. One cycle lasts
     * 2π/(0.001·speed) ms, so speed 2 pulses about every 3.1 s. Both bounds are clamped to 0..255,
     * and max is raised to min if it is lower.
     */
    public static int pulseAlpha(float speed, int min, int max) {
        int lo = Math.max(0, Math.min(255, min));
        int hi = Math.max(lo, Math.min(255, max));
        double wave = (Math.sin(System.currentTimeMillis() * 0.001 * speed) + 1.0) * 0.5;
        return lo + (int) Math.round((hi - lo) * wave);
    }

    /**
     * Interpolates all four channels independently, alpha included. Halfway from 0xFF000000 to
     * 0xFFFFFFFF, each colour channel is 127.5, which rounds to 128.
     */
    public static int lerpColor(int a, int b, float tRaw) {
        float t = clamp01(tRaw);
        int aa = (a >>> 24) & 0xFF;
        int ar = (a >>> 16) & 0xFF;
        int ag = (a >>> 8) & 0xFF;
        int ab = a & 0xFF;
        int ba = (b >>> 24) & 0xFF;
        int br = (b >>> 16) & 0xFF;
        int bg = (b >>> 8) & 0xFF;
        int bb = b & 0xFF;

        int ca = Math.round(aa + (ba - aa) * t);
        int cr = Math.round(ar + (br - ar) * t);
        int cg = Math.round(ag + (bg - ag) * t);
        int cb = Math.round(ab + (bb - ab) * t);
        return (ca << 24) | (cr << 16) | (cg << 8) | cb;
    }

    public static void drawBackdrop(GuiGraphicsExtractor ctx, int width, int height, int mouseX, int mouseY) {
        ctx.fill(0, 0, width, height, CYBER_BG);

        long now = System.currentTimeMillis();
        // Scanlines sit every 6 px and shift down one pixel every 8 ms, so the pattern repeats
        // every 48 ms.
        int scanOffset = (int) ((now / 8L) % 6L);
        for (int y = scanOffset; y < height; y += 6) {
            ctx.fill(0, y, width, y + 1, withAlpha(ACCENT_CYAN, 14));
        }

        int gridShift = (int) ((now / 24L) % 72L);
        for (int x = -gridShift; x < width + 72; x += 72) {
            ctx.fill(x, 0, x + 1, height, withAlpha(ACCENT_MAGENTA, 10));
        }

        int sweepW = Math.max(22, width / 9);
        // The sweep travels from -sweepW to width+sweepW at one pixel every 5 ms. The magenta band
        // mirrors it horizontally, so the two bands cross mid-screen.
        int sweepX = (int) ((now / 5L) % (width + (sweepW * 2L))) - sweepW;
        ctx.fill(sweepX, 0, sweepX + sweepW, height, withAlpha(ACCENT_CYAN, 11));
        ctx.fill(width - sweepX - sweepW, 0, width - sweepX, height, withAlpha(ACCENT_MAGENTA, 10));

        // The glow centre follows the mouse by 4% horizontally and 3% vertically of its offset
        // from the screen centre, giving a slight parallax.
        int cx = (width / 2) + (int) ((mouseX - (width / 2.0f)) * 0.04f);
        int cy = (height / 2) + (int) ((mouseY - (height / 2.0f)) * 0.03f);
        drawGlowBlock(ctx, cx - (width / 5), cy - (height / 7), Math.max(34, width / 9), ACCENT_CYAN, 58);
        drawGlowBlock(ctx, cx + (width / 6), cy + (height / 8), Math.max(30, width / 10), ACCENT_MAGENTA, 52);
        drawGlowBlock(ctx, cx, cy, Math.max(24, width / 11), ACCENT_LIME, 34);

        // The phase advances every 95 ms, and each of the 20 sparkles derives its position and its
        // 2 to 5 px length from a seed. floorMod keeps coordinates non-negative, and max(1, …)
        // avoids a zero modulus on an empty screen.
        int phase = (int) (now / 95L);
        for (int i = 0; i < 20; i++) {
            int seed = (i * 91) + (phase * 13);
            int x = Math.floorMod((seed * 29), Math.max(1, width));
            int y = Math.floorMod((seed * 53) + (phase * 7), Math.max(1, height));
            int len = 2 + Math.floorMod(seed, 4);
            ctx.fill(x, y, Math.min(width, x + len), Math.min(height, y + 1), withAlpha(ACCENT_LIME, 46));
        }
    }

    public static void drawPanel(GuiGraphicsExtractor ctx, int left, int top, int right, int bottom, boolean focused) {
        // Focused panels pulse faster and brighter, with alpha cycling between 150 and 245 instead
        // of 96 and 170.
        int borderPulse = pulseAlpha(focused ? 2.2f : 1.2f, focused ? 150 : 96, focused ? 245 : 170);
        int inset = focused ? 2 : 1;
        // A faint halo is drawn first, extending inset pixels outside the panel, so the body fills
        // then cover its centre.
        ctx.fill(left - inset, top - inset, right + inset, bottom + inset, withAlpha(ACCENT_CYAN, focused ? 26 : 14));

        ctx.fill(left, top, right, bottom, PANEL_BG);
        ctx.fill(left + 1, top + 1, right - 1, bottom - 1, PANEL_ALT);

        for (int y = top + 4; y < bottom - 3; y += 6) {
            ctx.fill(left + 2, y, right - 2, y + 1, withAlpha(ACCENT_CYAN, 11));
        }

        int sweepW = Math.max(16, (right - left) / 8);
        // The sweep position wraps over the panel width plus sweepW and starts one band left of
        // the panel. The fill below clips it to the inner area.
        int sweepX = (int) (System.currentTimeMillis() / 7L % Math.max(1, (right - left) + sweepW)) + left - sweepW;
        ctx.fill(Math.max(left + 1, sweepX), top + 1, Math.min(right - 1, sweepX + sweepW), bottom - 1, withAlpha(ACCENT_CYAN, focused ? 24 : 15));

        // Borders and corner brackets are drawn last, so the body and sweep never cover them.
        ctx.outline(left, top, right - left, bottom - top, withAlpha(ACCENT_CYAN, borderPulse));
        ctx.fill(left, top, right, top + 1, withAlpha(ACCENT_CYAN, focused ? 220 : 140));
        ctx.fill(left, bottom - 1, right, bottom, withAlpha(ACCENT_MAGENTA, focused ? 155 : 95));
        drawCornerBrackets(ctx, left, top, right, bottom, focused);
    }

    public static void drawStripedHeader(GuiGraphicsExtractor ctx, Font tr, String title, int left, int top, int right, int bottom, int accentColor) {
        ctx.fill(left, top, right, bottom, withAlpha(PANEL_ALT, 248));

        int pulse = pulseAlpha(2.0f, 110, 220);
        // Vertical 2 px stripes repeat every 6 px across the header and stop 3 px short of the
        // right edge.
        for (int x = left + 4; x < right - 3; x += 6) {
            ctx.fill(x, top + 2, x + 2, bottom - 2, withAlpha(accentColor, 26));
        }
        ctx.fill(left, bottom - 2, right, bottom - 1, withAlpha(accentColor, pulse));
        ctx.text(tr, title, left + 6, top + 5, TEXT);
    }

    public static void drawNeonButton(GuiGraphicsExtractor ctx, Font tr, int x, int y, int w, int h, String label, boolean hovered, boolean active, int accentColor) {
        int bg;
        int border;
        int text;
        // Inactive styling takes precedence over hover for fill, border and text colours.
        if (!active) {
            bg = withAlpha(0xFF06080E, 200);
            border = withAlpha(ACCENT_CYAN, 70);
            text = withAlpha(MUTED, 150);
        } else if (hovered) {
            bg = withAlpha(accentColor, 108);
            border = withAlpha(accentColor, 250);
            text = 0xFFFFFFFF;
        } else {
            bg = withAlpha(PANEL_ALT, 228);
            border = withAlpha(ACCENT_CYAN, 165);
            text = TEXT;
        }

        ctx.fill(x, y, x + w, y + h, bg);
        ctx.outline(x, y, w, h, border);
        ctx.fill(x + 1, y + 1, x + w - 1, y + 2, withAlpha(ACCENT_CYAN, hovered ? 235 : 125));
        ctx.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, withAlpha(ACCENT_MAGENTA, hovered ? 160 : 95));
        if (hovered) {
            ctx.fill(x - 1, y - 1, x + w + 1, y, withAlpha(accentColor, 95));
            ctx.fill(x - 1, y + h, x + w + 1, y + h + 1, withAlpha(accentColor, 75));
        }

        // (h - 8) / 2 sets the label's vertical offset, so h = 20 puts it at y + 6.
        ctx.centeredText(tr, label, x + (w / 2), y + ((h - 8) / 2), text);
    }

    public static void drawTextFieldFrame(GuiGraphicsExtractor ctx, Font tr, int x, int y, int w, int h, String title, boolean focused) {
        int border = focused ? withAlpha(ACCENT_MAGENTA, 245) : withAlpha(ACCENT_CYAN, 165);
        ctx.fill(x, y, x + w, y + h, withAlpha(PANEL_ALT, 234));
        ctx.outline(x, y, w, h, border);
        ctx.fill(x + 1, y + 1, x + w - 1, y + 2, withAlpha(ACCENT_CYAN, focused ? 220 : 120));
        // A fixed 54 px wide tab sits in the 8 px above the field, behind the title.
        ctx.fill(x + 4, y - 8, x + 58, y, withAlpha(PANEL_BG, 230));
        ctx.text(tr, title, x + 6, y - 7, withAlpha(ACCENT_CYAN, 220));
    }

    public static void drawTagChip(GuiGraphicsExtractor ctx, Font tr, int x, int y, String label, int accentColor, boolean active) {
        // Width grows with the label: 8 px on the left for the marker and gap, plus 8 px on the
        // right.
        int w = tr.width(label) + 16;
        int h = 14;
        ctx.fill(x, y, x + w, y + h, active ? withAlpha(accentColor, 76) : withAlpha(PANEL_ALT, 220));
        ctx.outline(x, y, w, h, active ? withAlpha(accentColor, 235) : withAlpha(ACCENT_CYAN, 122));
        ctx.fill(x + 3, y + 5, x + 5, y + 9, withAlpha(accentColor, active ? 255 : 170));
        ctx.text(tr, label, x + 8, y + 3, active ? 0xFFFFFFFF : TEXT);
    }

    public static void drawRailGlow(GuiGraphicsExtractor ctx, int x, int top, int bottom, int color, int alpha) {
        ctx.fill(x, top, x + 1, bottom, withAlpha(color, alpha));
        // A second column at half alpha gives the rail a 2 px soft edge.
        ctx.fill(x + 1, top, x + 2, bottom, withAlpha(color, Math.max(0, alpha / 2)));
    }

    private static void drawCornerBrackets(GuiGraphicsExtractor ctx, int left, int top, int right, int bottom, boolean strong) {
        int color = withAlpha(ACCENT_LIME, strong ? 198 : 130);
        // Each corner bracket is an L of two 1 px lines, 10 px long when strong and 8 px
        // otherwise.
        int size = strong ? 10 : 8;
        ctx.fill(left, top, left + size, top + 1, color);
        ctx.fill(left, top, left + 1, top + size, color);

        ctx.fill(right - size, top, right, top + 1, color);
        ctx.fill(right - 1, top, right, top + size, color);

        ctx.fill(left, bottom - 1, left + size, bottom, color);
        ctx.fill(left, bottom - size, left + 1, bottom, color);

        ctx.fill(right - size, bottom - 1, right, bottom, color);
        ctx.fill(right - 1, bottom - size, right, bottom, color);
    }

    /**
     * Stacks concentric squares from radius r down to 4 in 4 px steps, largest first, with alpha
     * falling as (i/r)². The overlapping translucent fills brighten the centre. With r = 34 and
     * maxAlpha 58, the outer square gets 58 and the square at i = 18 gets 16.
     */
    private static void drawGlowBlock(GuiGraphicsExtractor ctx, int centerX, int centerY, int radius, int color, int maxAlpha) {
        int r = Math.max(8, radius);
        int a = Math.max(1, Math.min(255, maxAlpha));
        for (int i = r; i >= 4; i -= 4) {
            float t = (float) i / r;
            int alpha = (int) (a * (t * t));
            ctx.fill(centerX - i, centerY - i, centerX + i, centerY + i, withAlpha(color, alpha));
        }
    }
}
