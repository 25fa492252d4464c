/*
 * Lays out and draws a single row of labelled buttons for the inspector's top bar, each tied to
 * one MenuAction. rebuild computes the button positions from the font and an origin; render and
 * click both read that layout, so rebuild must run first. render only draws the buttons and
 * updates per-action hover fades and a time-based sweep highlight. click returns the action under
 * the pointer, or null, and leaves it to the caller to act on it.
 */
package com.jaltevia.customs.inspector3d.ui;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class InspectorTopMenuBar
{
	/**
	 * Buttons are 18 px tall, placed 3 px below the bar's top inside the 24 px reported by
	 * height().
	 */
	private static final int ENTRY_H = 18;
	private static final int ENTRY_PAD = 8;
	/**
	 * Buttons in left-to-right order; cleared and refilled by every rebuild.
	 */
	private final List<InspectorTopMenuBar.Entry> entries = new ArrayList<>();
	/**
	 * Keyed by action rather than by list position, so fades carry over across rebuilds.
	 */
	private final Map<InspectorTopMenuBar.MenuAction, Float> hoverMix = new EnumMap<>(InspectorTopMenuBar.MenuAction.class);

	public void rebuild(Font textRenderer, int left, int top)
	{
		// Each add returns the x for the next button; the extra 6 px between groups makes a 10 px
		// gap instead of the usual 4.
		this.entries.clear();
		int x = left + 6;
		x = this.add(textRenderer, "New Anim", InspectorTopMenuBar.MenuAction.FILE_NEW_ANIMATION, x, top);
		x = this.add(textRenderer, "Open Model", InspectorTopMenuBar.MenuAction.FILE_OPEN_MODEL, x, top);
		x = this.add(textRenderer, "Open Anim", InspectorTopMenuBar.MenuAction.FILE_OPEN_ANIMATION, x, top);
		x = this.add(textRenderer, "Save Anim As", InspectorTopMenuBar.MenuAction.FILE_SAVE_ANIMATION_AS, x, top);
		x = this.add(textRenderer, "Save", InspectorTopMenuBar.MenuAction.FILE_SAVE, x, top);
		x = this.add(textRenderer, "Save As Preset", InspectorTopMenuBar.MenuAction.FILE_SAVE_AS_PRESET, x, top);
		x += 6;
		x = this.add(textRenderer, "Undo", InspectorTopMenuBar.MenuAction.EDIT_UNDO, x, top);
		x = this.add(textRenderer, "Redo", InspectorTopMenuBar.MenuAction.EDIT_REDO, x, top);
		x += 6;
		x = this.add(textRenderer, "Reset Cam", InspectorTopMenuBar.MenuAction.VIEW_RESET_CAMERA, x, top);
		x = this.add(textRenderer, "Grid", InspectorTopMenuBar.MenuAction.VIEW_TOGGLE_GRID, x, top);
		x = this.add(textRenderer, "Preview", InspectorTopMenuBar.MenuAction.VIEW_TOGGLE_PREVIEW, x, top);
		x += 6;
		x = this.add(textRenderer, "Play/Pause", InspectorTopMenuBar.MenuAction.PLAYBACK_TOGGLE, x, top);
		// The final x is not needed, so the return value is dropped.
		this.add(textRenderer, "Stop", InspectorTopMenuBar.MenuAction.PLAYBACK_STOP, x, top);
	}

	public void render(GuiGraphicsExtractor ctx, Font textRenderer, int mouseX, int mouseY)
	{
		long now = System.currentTimeMillis();
		// A 0 to 119 px offset that advances 1 px every 6 ms and wraps every 720 ms; every button
		// uses the same offset, measured from its own left edge.
		int scanX = (int)(now / 6L % 120L);
		Iterator<InspectorTopMenuBar.Entry> entryIterator = this.entries.iterator();

		while (entryIterator.hasNext()) {
			InspectorTopMenuBar.Entry entry = entryIterator.next();
			boolean hovered = mouseX >= entry.x && mouseX < entry.x + entry.w && mouseY >= entry.y && mouseY < entry.y + entry.h;
			float target = hovered ? 1.0F : 0.0F;
			float current = this.hoverMix.getOrDefault(entry.action, 0.0F);
			float mix = InspectorCyberUi.approach(current, target, 0.22F);
			this.hoverMix.put(entry.action, mix);
			// Accent colour by menu group.
			int accent = switch (entry.action) {
				case FILE_NEW_ANIMATION, FILE_OPEN_MODEL, FILE_OPEN_ANIMATION, FILE_SAVE_ANIMATION_AS, FILE_SAVE, FILE_SAVE_AS_PRESET -> InspectorCyberUi.ACCENT_CYAN;
				case EDIT_UNDO, EDIT_REDO -> InspectorCyberUi.ACCENT_MAGENTA;
				case VIEW_RESET_CAMERA, VIEW_TOGGLE_GRID, VIEW_TOGGLE_PREVIEW -> InspectorCyberUi.ACCENT_LIME;
				case PLAYBACK_TOGGLE, PLAYBACK_STOP -> InspectorCyberUi.ACCENT_AMBER;
				default -> throw new MatchException(null, null);
			};
			// The outline blends from dim cyan to the group accent as the hover fade rises.
			int mixedAccent = InspectorCyberUi.lerpColor(InspectorCyberUi.withAlpha(InspectorCyberUi.ACCENT_CYAN, 180), InspectorCyberUi.withAlpha(accent, 255), mix);
			ctx.fill(entry.x, entry.y, entry.x + entry.w, entry.y + entry.h, InspectorCyberUi.withAlpha(InspectorCyberUi.PANEL_ALT, 222));
			ctx.outline(entry.x, entry.y, entry.w, entry.h, mixedAccent);
			ctx.fill(entry.x + 1, entry.y + 1, entry.x + entry.w - 1, entry.y + 2, InspectorCyberUi.withAlpha(InspectorCyberUi.ACCENT_CYAN, hovered ? 228 : 132));
			ctx.fill(entry.x + 1, entry.y + entry.h - 2, entry.x + entry.w - 1, entry.y + entry.h - 1, InspectorCyberUi.withAlpha(InspectorCyberUi.ACCENT_MAGENTA, hovered ? 160 : 88));
			// Animated scanline sweeping across each entry
			int sweepStart = entry.x + scanX - 24;
			int sweepEnd = sweepStart + 26;
			// The 26 px band starts 24 px left of the offset and is drawn only where it overlaps
			// the button, inside its 1 px border: on a 60 px button with offset 10 it covers x + 1
			// to x + 12.
			if (sweepEnd > entry.x && sweepStart < entry.x + entry.w) {
				ctx.fill(Math.max(entry.x + 1, sweepStart), entry.y + 1, Math.min(entry.x + entry.w - 1, sweepEnd), entry.y + entry.h - 1, InspectorCyberUi.withAlpha(accent, hovered ? 50 : 24));
			}

			ctx.text(textRenderer, entry.label, entry.x + 5, entry.y + 5, hovered ? -1 : InspectorCyberUi.TEXT);
		}
	}

	/**
	 * Returns the first button containing the point, or null. Buttons are spaced at least 4 px
	 * apart, so at most one can match.
	 */
	public InspectorTopMenuBar.MenuAction click(double mouseX, double mouseY)
	{
		Iterator<InspectorTopMenuBar.Entry> entryIterator = this.entries.iterator();

		while (entryIterator.hasNext()) {
			InspectorTopMenuBar.Entry entry = entryIterator.next();
			if (mouseX >= entry.x && mouseX < entry.x + entry.w && mouseY >= entry.y && mouseY < entry.y + entry.h) {
				return entry.action;
			}
		}

		return null;
	}

	public int height()
	{
		// A fixed bar height: 3 px margin, 18 px button, 3 px below.
		return 24;
	}

	private int add(Font tr, String label, InspectorTopMenuBar.MenuAction action, int x, int top)
	{
		// Text width plus 16 px of padding; render draws the label 5 px in from the left edge.
		int w = tr.width(label) + 16;
		this.entries.add(new InspectorTopMenuBar.Entry(label, action, x, top + 3, w, ENTRY_H));
		// Leaves a 4 px gap before the next button.
		return x + w + 4;
	}

	/**
	 * An absolute screen rectangle with its label and action.
	 */
	private record Entry(String label, InspectorTopMenuBar.MenuAction action, int x, int y, int w, int h)
	{
	}

	/**
	 * The actions the bar can report; carrying them out is up to the caller.
	 */
	public static enum MenuAction
	{
		FILE_NEW_ANIMATION,
		FILE_OPEN_MODEL,
		FILE_OPEN_ANIMATION,
		FILE_SAVE_ANIMATION_AS,
		FILE_SAVE,
		FILE_SAVE_AS_PRESET,
		EDIT_UNDO,
		EDIT_REDO,
		VIEW_RESET_CAMERA,
		VIEW_TOGGLE_GRID,
		VIEW_TOGGLE_PREVIEW,
		PLAYBACK_TOGGLE,
		PLAYBACK_STOP;
	}
}
