/*
 * Provides stateless drawing helpers and an ARGB palette for a neon-styled UI. Everything is drawn
 * as filled rectangles, outlines and text on the supplied GuiGraphicsExtractor. withAlpha and
 * pulseAlpha feed the draw routines. The animated effects read the system clock on each call, so a
 * widget animates just by being redrawn every frame, with no stored state. Each routine paints
 * back to front, so later fills sit over earlier ones, and the slider routines turn a value into
 * pixel positions on a track inset 4 px from each side.
 */
package com.jaltevia.customs.fbxmoffler.ui.commons;

import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * Shared cyberpunk styling utilities for UI panels and widgets.
 */
public final class CyberUiCommons {
    private CyberUiCommons() {
    }

    /**
     * Colors are ARGB ints. Most draw calls pass them through withAlpha, which keeps only their
     * RGB bytes.
     */
    public static final int NEON_CYAN = 0xFF00E5FF;
    public static final int NEON_MAGENTA = 0xFFFF2AD4;
    public static final int NEON_TEAL = 0xFF00FFB8;

    /**
     * These tones carry their own 0xCC alpha, which applies wherever they are drawn without
     * withAlpha.
     */
    public static final int CYBER_BG = 0xCC05070D;
    public static final int CYBER_PANEL = 0xCC0A0F1A;
    public static final int CYBER_PANEL_ALT = 0xCC0D1424;
    public static final int CYBER_TEXT = 0xFFD5EEFF;
    public static final int CYBER_MUTED = 0xFF88A9C9;
    public static final int CYBER_WARN = 0xFFFF6B9E;

    /**
     * Clamps alpha to 0..255 and replaces the color's alpha byte with it, discarding the original.
     * Example: withAlpha(NEON_CYAN, 16) gives 0x1000E5FF.
     */
    public static int withAlpha(int rgbColor, int alpha) {
        int a = Math.max(0, Math.min(255, alpha));
        return (a << 24) | (rgbColor & 0x00FFFFFF);
    }

    /**
     * NaN fails both comparisons and is returned unchanged.
     */
    public static float clamp01(float value) {
        if (value <= 0.0f) {
            return 0.0f;
        }
        if (value >= 1.0f) {
            return 1.0f;
        }
        return value;
    }

    /**
     * Fast start, slow finish: 0.5 maps to 1 - 0.5^3 = 0.875.
     */
    public static float easeOutCubic(float value) {
        float t = clamp01(value);
        float inv = 1.0f - t;
        return 1.0f - (inv * inv * inv);
    }

    /**
     * Alpha oscillating between 140 and 255 with the clock. Speed is in radians per second, so 1.0
     * repeats about every 6.3 seconds; callers pass higher speeds for glowing or focused states.
     */
    public static int pulseAlpha(float speed) {
        double t = (System.currentTimeMillis() * 0.001D * speed);
        return 140 + (int) (115.0D * ((Math.sin(t) + 1.0D) * 0.5D));
    }

    /**
     * Half-open test: the right and bottom edges count as outside, so two touching boxes never
     * both contain a point.
     */
    public static boolean inBox(int x, int y, int bx, int by, int bw, int bh) {
        return x >= bx && x < bx + bw && y >= by && y < by + bh;
    }

    /**
     * Passing the screen center as the mouse removes the parallax offset, leaving the orbs at
     * rest, at full intensity.
     */
    public static void drawBackdrop(GuiGraphicsExtractor ctx, int width, int height) {
        drawBackdrop(ctx, width, height, width / 2, height / 2, 1.0f);
    }

    /**
     * Builds a full-screen animated background in layers over an opaque base. Intensity, clamped
     * to 0..1, scales the alpha of the scanlines, grid, sweeps, orbs and edge bands; the shards
     * keep a fixed alpha.
     */
    public static void drawBackdrop(GuiGraphicsExtractor ctx, int width, int height, int mouseX, int mouseY, float intensity) {
        float fx = clamp01(intensity);
        ctx.fill(0, 0, width, height, withAlpha(0xFF03050B, 255));

        long now = System.currentTimeMillis();

        // Scanlines every 6 px; the start row advances one pixel every 8 ms, so the pattern
        // repeats every 48 ms and appears to crawl downward.
        int scan = (int) ((now / 8L) % 6L);
        for (int y = scan; y < height; y += 6) {
            ctx.fill(0, y, width, y + 1, withAlpha(NEON_CYAN, 16 + (int) (14.0f * fx)));
        }

        int gridShift = (int) ((now / 24L) % 64L);
        for (int x = -gridShift; x < width + 64; x += 64) {
            ctx.fill(x, 0, x + 1, height, withAlpha(NEON_MAGENTA, 14 + (int) (12.0f * fx)));
        }

        // Two bands move in opposite directions: sweepX runs from -sweepW up to width + sweepW -
        // 1, and sweepX2 mirrors it. Example: width 320 gives sweepW 40 and 400 positions, one
        // every 5 ms, so one pass takes 2 seconds.
        int sweepW = Math.max(24, width / 8);
        int sweepX = (int) ((now / 5L) % (width + sweepW * 2L)) - sweepW;
        int sweepX2 = width - sweepX - sweepW;
        ctx.fill(sweepX, 0, sweepX + sweepW, height, withAlpha(NEON_CYAN, (int) (12.0f * fx)));
        ctx.fill(sweepX2, 0, sweepX2 + sweepW, height, withAlpha(NEON_MAGENTA, (int) (10.0f * fx)));

        // The orb cluster's center shifts slightly toward the mouse: with mouseX 320 on a 320-wide
        // screen, it moves (320 - 160) * 0.06 = 9 px right.
        int cx = width / 2 + (int) ((mouseX - (width / 2.0f)) * 0.06f);
        int cy = height / 2 + (int) ((mouseY - (height / 2.0f)) * 0.04f);
        drawGlowOrb(ctx, cx - width / 6, cy - height / 8, Math.max(40, width / 8), NEON_CYAN, (int) (70.0f * fx));
        drawGlowOrb(ctx, cx + width / 5, cy + height / 10, Math.max(34, width / 10), NEON_MAGENTA, (int) (62.0f * fx));
        drawGlowOrb(ctx, cx, cy, Math.max(28, width / 11), NEON_TEAL, (int) (38.0f * fx));

        // Shard positions are pseudo-random from the index and a phase that changes every 90 ms,
        // so the shards jump rather than glide. floorMod keeps coordinates within 0..width-1 and
        // 0..height-1, even for negative products.
        int shardPhase = (int) (now / 90L);
        int shardCount = 20;
        for (int i = 0; i < shardCount; i++) {
            int seed = i * 97 + shardPhase * 13;
            int x = Math.floorMod(seed * 31, Math.max(1, width));
            int y = Math.floorMod(seed * 57 + shardPhase * 11, Math.max(1, height));
            int len = 2 + Math.floorMod(seed, 4);
            ctx.fill(x, y, Math.min(width, x + len), Math.min(height, y + 1), withAlpha(NEON_TEAL, 48));
        }

        // Tinted bands over the top 30 and bottom 36 pixels are drawn last, so they sit over every
        // other layer.
        ctx.fill(0, 0, width, 30, withAlpha(NEON_MAGENTA, (int) (18.0f * fx)));
        ctx.fill(0, height - 36, width, height, withAlpha(NEON_CYAN, (int) (15.0f * fx)));
    }

    /**
     * The halo fills extend 1 and 2 px beyond the bounds, and the body fills are drawn over them,
     * so the halos show mostly in that margin. The scanlines, sweep and corner brackets follow, so
     * the brackets end up on top.
     */
    public static void drawPanel(GuiGraphicsExtractor ctx, int left, int top, int right, int bottom, boolean frameGlow) {
        int pulse = pulseAlpha(frameGlow ? 1.9f : 1.1f);
        ctx.fill(left - 1, top - 1, right + 1, bottom + 1, withAlpha(NEON_CYAN, frameGlow ? 32 : 18));
        ctx.fill(left - 2, top - 2, right + 2, bottom + 2, withAlpha(NEON_MAGENTA, frameGlow ? 18 : 10));

        ctx.fill(left, top, right, bottom, CYBER_BG);
        ctx.fill(left + 1, top + 1, right - 1, bottom - 1, CYBER_PANEL);

        // With frameGlow the border pulses but never drops below alpha 180; without it the border
        // is a fixed 150.
        int borderA = frameGlow ? Math.max(180, pulse) : 150;
        ctx.outline(left, top, right - left, bottom - top, withAlpha(NEON_CYAN, borderA));

        ctx.fill(left, top, right, top + 1, withAlpha(NEON_CYAN, frameGlow ? 220 : 145));
        ctx.fill(left, bottom - 1, right, bottom, withAlpha(NEON_MAGENTA, frameGlow ? 145 : 95));
        ctx.fill(left, top, left + 1, bottom, withAlpha(NEON_MAGENTA, frameGlow ? 130 : 75));
        ctx.fill(right - 1, top, right, bottom, withAlpha(NEON_CYAN, frameGlow ? 170 : 105));

        for (int y = top + 3; y < bottom - 2; y += 6) {
            ctx.fill(left + 2, y, right - 2, y + 1, withAlpha(NEON_CYAN, 12));
        }

        // A highlight band crosses the panel one pixel every 7 ms. The max and min keep it inside
        // the 1 px border, and Math.max(1, ...) avoids a zero modulus.
        int sweepW = Math.max(18, (right - left) / 8);
        int sweepX = (int) ((System.currentTimeMillis() / 7L) % Math.max(1, (right - left + sweepW))) + left - sweepW;
        ctx.fill(Math.max(left + 1, sweepX), top + 1, Math.min(right - 1, sweepX + sweepW), bottom - 1, withAlpha(NEON_CYAN, frameGlow ? 28 : 18));

        drawCornerBrackets(ctx, left, top, right, bottom, frameGlow);
    }

    /**
     * Returns the chip width (text width + 16, with a fixed height of 14) so callers can place the
     * next chip; a 30 px label gives a 46 px chip.
     */
    public static int drawChip(GuiGraphicsExtractor ctx, Font textRenderer, int x, int y, String label, int accentColor, boolean active) {
        int textW = textRenderer.width(label);
        int w = textW + 16;
        int h = 14;

        int bg = active ? withAlpha(accentColor, 68) : withAlpha(CYBER_PANEL_ALT, 210);
        int border = active ? withAlpha(accentColor, 220) : withAlpha(NEON_CYAN, 120);

        ctx.fill(x, y, x + w, y + h, bg);
        ctx.outline(x, y, w, h, border);
        ctx.fill(x + 1, y + 1, x + w - 1, y + 2, withAlpha(NEON_CYAN, active ? 190 : 100));
        ctx.fill(x + 4, y + 5, x + 6, y + 9, withAlpha(accentColor, active ? 255 : 175));

        ctx.text(textRenderer, label, x + 9, y + 3, active ? 0xFFFFFFFF : CYBER_TEXT);
        return w;
    }

    public static void drawSelectBox(GuiGraphicsExtractor ctx, Font textRenderer, int x, int y, int w, int h, String text, boolean open, boolean hovered) {
        // The open state takes precedence over hover for both the fill and the border.
        int bg = open ? withAlpha(NEON_MAGENTA, 58) : hovered ? withAlpha(NEON_CYAN, 52) : withAlpha(CYBER_PANEL_ALT, 210);
        ctx.fill(x, y, x + w, y + h, bg);

        int border = open ? withAlpha(NEON_MAGENTA, 255) : hovered ? withAlpha(NEON_CYAN, 220) : withAlpha(NEON_CYAN, 130);
        ctx.outline(x, y, w, h, border);
        ctx.fill(x + 1, y + 1, x + w - 1, y + 2, withAlpha(NEON_CYAN, open ? 180 : 100));

        ctx.text(textRenderer, text, x + 4, y + 5, CYBER_TEXT);
        ctx.text(textRenderer, open ? "^" : "v", x + w - 9, y + 5, withAlpha(NEON_CYAN, 230));
    }

    public static void drawButton(GuiGraphicsExtractor ctx, Font textRenderer, int x, int y, int w, int h, String label, boolean hovered, boolean active) {
        int bg;
        int border;
        int text;

        // The disabled state wins over hover, so a hovered disabled button still looks dimmed.
        if (!active) {
            bg = withAlpha(0xFF06080E, 220);
            border = withAlpha(NEON_CYAN, 90);
            text = withAlpha(CYBER_MUTED, 180);
        } else if (hovered) {
            bg = withAlpha(NEON_MAGENTA, 100);
            border = withAlpha(NEON_MAGENTA, 255);
            text = 0xFFFFFFFF;
        } else {
            bg = withAlpha(CYBER_PANEL_ALT, 228);
            border = withAlpha(NEON_CYAN, 175);
            text = CYBER_TEXT;
        }

        ctx.fill(x, y, x + w, y + h, bg);
        ctx.outline(x, y, w, h, border);
        ctx.fill(x + 1, y + 1, x + w - 1, y + 2, withAlpha(NEON_CYAN, active ? (hovered ? 235 : 145) : 80));
        ctx.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, withAlpha(NEON_MAGENTA, active ? (hovered ? 170 : 110) : 70));

        ctx.centeredText(textRenderer, Component.literal(label), x + w / 2, y + 4, text);
    }

    /**
     * Takes the value in real units, clamps it to the range and draws a label above the box at y -
     * 10. Locale.ROOT keeps a dot as the decimal separator. Example: min 0, max 10, value 2.5 and
     * w 108 give a 100 px track, fillW 25 and knobX at x + 29, with the label ending in 2.50s.
     */
    public static void drawDurationSlider(GuiGraphicsExtractor ctx, Font textRenderer, int x, int y, int w, int h,
                                          String label, float valueSeconds, float minValue, float maxValue,
                                          boolean hovered, boolean dragging) {
        float clamped = Math.max(minValue, Math.min(maxValue, valueSeconds));
        // The 0.0001 floor avoids dividing by zero when min equals max.
        float t = (clamped - minValue) / Math.max(0.0001f, (maxValue - minValue));

        int trackX0 = x + 4;
        int trackX1 = x + w - 4;
        int trackW = Math.max(1, trackX1 - trackX0);
        int fillW = Math.max(0, Math.min(trackW, Math.round(trackW * t)));
        int knobX = trackX0 + fillW;
        if (knobX < trackX0) {
            knobX = trackX0;
        }
        if (knobX > trackX1) {
            knobX = trackX1;
        }

        ctx.text(textRenderer, String.format(Locale.ROOT, "%s %.2fs", label, clamped), x, y - 10,
                dragging ? 0xFFFFFFFF : withAlpha(NEON_CYAN, hovered ? 255 : 220));

        int frame = dragging
                ? withAlpha(NEON_MAGENTA, 255)
                : hovered
                ? withAlpha(NEON_CYAN, 235)
                : withAlpha(NEON_CYAN, 165);

        // The knob halo pulses while idle and holds steady at alpha 235 while dragging.
        int pulse = dragging ? 235 : pulseAlpha(2.7f);

        ctx.fill(x, y, x + w, y + h, withAlpha(0xFF050A15, 232));
        ctx.outline(x, y, w, h, frame);
        ctx.fill(x + 1, y + 1, x + w - 1, y + 2, withAlpha(NEON_CYAN, 180));
        ctx.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, withAlpha(NEON_MAGENTA, 120));

        ctx.fill(trackX0, y + 3, trackX1, y + h - 3, withAlpha(0xFF0E1628, 230));
        for (int sx = trackX0; sx < trackX1; sx += 6) {
            ctx.fill(sx, y + 3, Math.min(trackX1, sx + 1), y + h - 3, withAlpha(NEON_CYAN, 30));
        }

        if (fillW > 0) {
            int fillRight = trackX0 + fillW;
            ctx.fill(trackX0, y + 3, fillRight, y + h - 3, withAlpha(NEON_MAGENTA, 140));
            ctx.fill(trackX0, y + 4, fillRight, y + h - 4, withAlpha(NEON_CYAN, 230));
        }

        int knobHalf = 4;
        ctx.fill(knobX - knobHalf - 1, y - 1, knobX + knobHalf + 1, y + h + 1, withAlpha(NEON_CYAN, pulse));
        ctx.fill(knobX - knobHalf, y, knobX + knobHalf, y + h, dragging ? 0xFFFFFFFF : withAlpha(NEON_CYAN, 250));
        ctx.outline(knobX - knobHalf, y, knobHalf * 2, h, withAlpha(NEON_MAGENTA, dragging ? 255 : 205));
    }

    /**
     * The fill runs between the zero mark and the knob in either direction, so values below zero
     * fill leftward from it. Example: w 108 gives trackW 100; zeroT 0.5 puts zeroX at x + 54 and t
     * 0.25 puts knobX at x + 29, so the fill spans x + 29 to x + 54.
     */
    public static void drawInlineSlider(GuiGraphicsExtractor ctx, Font textRenderer, int x, int y, int w, int h,
                                        String text, float normalizedValue, float zeroNormalizedValue,
                                        boolean hovered, boolean active, boolean focused) {
        float t = clamp01(normalizedValue);
        float zeroT = clamp01(zeroNormalizedValue);

        int trackX0 = x + 4;
        int trackX1 = x + w - 4;
        int trackW = Math.max(1, trackX1 - trackX0);
        int knobW = Math.max(0, Math.min(trackW, Math.round(trackW * t)));
        int zeroW = Math.max(0, Math.min(trackW, Math.round(trackW * zeroT)));
        int knobX = trackX0 + knobW;
        int zeroX = trackX0 + zeroW;

        if (knobX < trackX0) {
            knobX = trackX0;
        }
        if (knobX > trackX1) {
            knobX = trackX1;
        }
        if (zeroX < trackX0) {
            zeroX = trackX0;
        }
        if (zeroX > trackX1) {
            zeroX = trackX1;
        }

        // Frame priority is disabled, then focused, then hovered, then idle.
        int frame;
        if (!active) {
            frame = withAlpha(NEON_CYAN, 80);
        } else if (focused) {
            frame = withAlpha(NEON_MAGENTA, 245);
        } else if (hovered) {
            frame = withAlpha(NEON_CYAN, 230);
        } else {
            frame = withAlpha(NEON_CYAN, 165);
        }

        int pulse = pulseAlpha(focused ? 3.0f : 2.2f);
        // The track is 4 px tall and roughly centered: h 20 gives trackTop y + 8 and trackBottom y
        // + 12. Boxes too short for that still get at least a 1 px track.
        int trackTop = y + Math.max(2, (h - 4) / 2);
        int trackBottom = Math.min(y + h - 2, trackTop + 4);
        if (trackBottom <= trackTop) {
            trackBottom = trackTop + 1;
        }

        ctx.fill(x, y, x + w, y + h, withAlpha(0xFF050A15, active ? 232 : 195));
        ctx.outline(x, y, w, h, frame);
        ctx.fill(x + 1, y + 1, x + w - 1, y + 2, withAlpha(NEON_CYAN, active ? 170 : 80));
        ctx.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, withAlpha(NEON_MAGENTA, active ? 110 : 70));

        ctx.fill(trackX0, trackTop, trackX1, trackBottom, withAlpha(0xFF0E1628, active ? 235 : 180));
        for (int sx = trackX0; sx < trackX1; sx += 6) {
            ctx.fill(sx, trackTop, Math.min(trackX1, sx + 1), trackBottom, withAlpha(NEON_CYAN, 26));
        }

        int fillLeft = Math.min(zeroX, knobX);
        int fillRight = Math.max(zeroX, knobX);
        if (fillRight > fillLeft) {
            ctx.fill(fillLeft, trackTop, fillRight, trackBottom, withAlpha(NEON_MAGENTA, active ? 145 : 95));
            // The inner cyan stripe is only drawn when the track is taller than 2 px, so a magenta
            // edge stays visible above and below it.
            if ((trackBottom - trackTop) > 2) {
                ctx.fill(fillLeft, trackTop + 1, fillRight, trackBottom - 1, withAlpha(NEON_CYAN, active ? 220 : 150));
            }
        }

        int knobHalf = 4;
        int knobTop = y + 1;
        int knobBottom = y + h - 1;
        if (knobBottom <= knobTop) {
            knobBottom = knobTop + 1;
        }

        ctx.fill(knobX - knobHalf - 1, knobTop - 1, knobX + knobHalf + 1, knobBottom + 1,
                withAlpha(NEON_CYAN, active ? pulse : 80));
        ctx.fill(knobX - knobHalf, knobTop, knobX + knobHalf, knobBottom, active ? 0xFFFFFFFF : withAlpha(NEON_CYAN, 155));
        ctx.outline(knobX - knobHalf, knobTop, knobHalf * 2, knobBottom - knobTop,
            withAlpha(NEON_MAGENTA, active ? (focused ? 255 : 205) : 120));

        // Null text is drawn as an empty label. textY is y + (h - 8) / 2 with a floor of 2, so h
        // 20 gives y + 6.
        String label = text == null ? "" : text;
        int textColor = active ? CYBER_TEXT : withAlpha(CYBER_MUTED, 180);
        int textY = y + Math.max(2, (h - 8) / 2);
        ctx.centeredText(textRenderer, Component.literal(label), x + w / 2, textY, textColor);
    }

    /**
     * Draws 1 px L-shaped marks of length s in each corner, running inward along both edges.
     * Strong frames get longer, brighter marks.
     */
    private static void drawCornerBrackets(GuiGraphicsExtractor ctx, int left, int top, int right, int bottom, boolean strong) {
        int c = strong ? withAlpha(NEON_TEAL, 210) : withAlpha(NEON_TEAL, 130);
        int s = strong ? 10 : 8;

        ctx.fill(left, top, left + s, top + 1, c);
        ctx.fill(left, top, left + 1, top + s, c);

        ctx.fill(right - s, top, right, top + 1, c);
        ctx.fill(right - 1, top, right, top + s, c);

        ctx.fill(left, bottom - 1, left + s, bottom, c);
        ctx.fill(left, bottom - s, left + 1, bottom, c);

        ctx.fill(right - s, bottom - 1, right, bottom, c);
        ctx.fill(right - 1, bottom - s, right, bottom, c);
    }

    /**
     * Approximates a soft glow with nested squares shrinking by 4 px from the radius down to 4.
     * Each square's alpha falls with the square of its size ratio, and the layers stack, so the
     * center is brightest. Example: r 40 and aMax 70 give alpha 70 at the edge and 17 at i = 20.
     * The radius is at least 8 and aMax at least 1.
     */
    private static void drawGlowOrb(GuiGraphicsExtractor ctx, int centerX, int centerY, int radius, int color, int maxAlpha) {
        int r = Math.max(8, radius);
        int aMax = Math.max(1, Math.min(255, maxAlpha));
        for (int i = r; i >= 4; i -= 4) {
            float t = (float) i / (float) r;
            int alpha = (int) (aMax * t * t);
            ctx.fill(centerX - i, centerY - i, centerX + i, centerY + i, withAlpha(color, alpha));
        }
    }
}
