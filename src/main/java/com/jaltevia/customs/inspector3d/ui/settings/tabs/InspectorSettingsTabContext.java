/*
 * Lays out a settings panel as a vertical stack of rows drawn with the game's GUI graphics,
 * keeping a running y cursor that each row method moves down after drawing. Rows are drawn at once
 * in call order, so the call order is the order on screen. Action rows also pass their screen
 * rectangle and id to an ActionRegistrar, which is how a click is later mapped back to a tab's
 * handleAction.
 */
package com.jaltevia.customs.inspector3d.ui.settings.tabs;

import com.jaltevia.customs.inspector3d.ui.InspectorCyberUi;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class InspectorSettingsTabContext {
    private static final int ROW_H = 16;

    private final GuiGraphicsExtractor draw;
    private final Font font;
    private final int x;
    private final int width;
    private final int bottom;
    private final int mouseX;
    private final int mouseY;
    private final ActionRegistrar actionRegistrar;

    /**
     * Top of the next row. It starts at the constructor's top and changes only through the row
     * methods and addY.
     */
    private int y;

    public InspectorSettingsTabContext(GuiGraphicsExtractor draw, Font font,
                                       int x, int top, int width, int bottom,
                                       int mouseX, int mouseY, ActionRegistrar actionRegistrar) {
        this.draw = draw;
        this.font = font;
        this.x = x;
        this.y = top;
        this.width = width;
        this.bottom = bottom;
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        this.actionRegistrar = actionRegistrar;
    }

    public void title(String text) {
        int h = ROW_H;
        draw.fill(x, y, x + width, y + h, InspectorCyberUi.withAlpha(0xD9101626, 205));
        draw.fill(x, y + h - 2, x + width, y + h - 1, InspectorCyberUi.withAlpha(0xFF00E4FF, 145));
        draw.text(font, font.plainSubstrByWidth(text, Math.max(8, width - 8)), x + 4, y + 4, 0xFFD7ECFF);
        // A title takes the 16-pixel row plus a 2-pixel gap below it.
        y += h + 2;
    }

    public void info(String key, String value) {
        int h = ROW_H;
        // The key column is a third of the width, clamped to 62..104: width 240 gives 80, width
        // 150 gives 62 and width 400 gives 104.
        int splitX = Math.max(62, Math.min(104, width / 3));
        draw.fill(x, y, x + width, y + h, InspectorCyberUi.withAlpha(0xD9101626, 170));
        draw.fill(x + 2, y + 3, x + splitX - 2, y + h - 3, InspectorCyberUi.withAlpha(0xFF00E4FF, 24));
        draw.text(font, font.plainSubstrByWidth(key, splitX - 6), x + 4, y + 4, 0xFF86A8C9);

        int valueX = x + splitX;
        // Floored at 20 pixels, so for widths under splitX + 20 this box is wider than the space
        // to the right of the split.
        int valueW = Math.max(20, width - splitX);
        draw.fill(valueX, y + 1, valueX + valueW, y + h - 1, InspectorCyberUi.withAlpha(0xD90A0F1A, 210));
        draw.outline(valueX, y + 1, valueW, h - 2, InspectorCyberUi.withAlpha(0xFF00E4FF, 110));
        draw.fill(valueX + 1, y + 2, valueX + valueW - 1, y + 3, InspectorCyberUi.withAlpha(0xFF00E4FF, 118));
        draw.text(font, font.plainSubstrByWidth(value, valueW - 6), valueX + 3, y + 4, 0xFFD7ECFF);
        y += h;
    }

    public void action(String label, String actionId) {
        int h = ROW_H;
        // Hover uses the same half-open rectangle that is registered below, so the highlight and
        // the click area match.
        boolean hovered = mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + h;
        int accent = hovered ? 0xFFFF2BCF : 0xFF00E4FF;

        draw.fill(x, y, x + width, y + h, InspectorCyberUi.withAlpha(0xD9101626, hovered ? 235 : 210));
        draw.outline(x, y, width, h, InspectorCyberUi.withAlpha(accent, hovered ? 245 : 160));
        draw.fill(x + 1, y + 1, x + width - 1, y + 2, InspectorCyberUi.withAlpha(0xFF00E4FF, hovered ? 228 : 120));
        draw.fill(x + 1, y + h - 2, x + width - 1, y + h - 1, InspectorCyberUi.withAlpha(0xFFFF2BCF, hovered ? 165 : 96));

        draw.centeredText(font, font.plainSubstrByWidth(label, width - 6), x + width / 2, y + 4, hovered ? 0xFFFFFFFF : 0xFFD7ECFF);
        // A null or blank id draws a button that cannot be clicked.
        if (actionId != null && !actionId.isBlank()) {
            actionRegistrar.register(x, y, x + width, y + h, actionId);
        }
        y += h;
    }

    public void muted(String message) {
        draw.text(font, font.plainSubstrByWidth(message, Math.max(8, width)), x + 1, y + 2, 0xFF86A8C9);
        // A muted line is 12 pixels tall, shorter than a 16-pixel row.
        y += 12;
    }

    /**
     * Pinned 12 pixels above bottom whatever the cursor is, and y is not moved, so it can be
     * called at any point; rows that reach that band overlap it.
     */
    public void hint(String message) {
        int hintY = bottom - 12;
        draw.fill(x, hintY - 2, x + width, hintY + 10, InspectorCyberUi.withAlpha(0xD9101626, 160));
        draw.text(font, font.plainSubstrByWidth(message, Math.max(8, width)), x + 2, hintY, 0xFF86A8C9);
    }

    public int y() {
        return y;
    }

    /**
     * Lets a tab add its own spacing or reserve space it draws itself; a negative delta moves the
     * cursor back up.
     */
    public void addY(int delta) {
        y += delta;
    }

    @FunctionalInterface
    public interface ActionRegistrar {
        void register(int left, int top, int right, int bottom, String actionId);
    }
}
