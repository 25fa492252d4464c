/*
 * Draws the settings side panel: a vertical rail of tab buttons, a header with the active tab
 * title and the selected node, and a body that the active tab draws itself. Each render saves the
 * bounds and rebuilds two hit lists, one for the tab buttons and one for the action regions the
 * tab reports through a callback in its context. mouseClicked tests only against those lists, so
 * it reflects what the last render drew. A tab hit switches the active tab; an action hit passes
 * the action id to the active tab's handleAction and, if that returns true, records a status line
 * shown under the body. The tabs are created once in the constructor and looked up by id.
 */
package com.jaltevia.customs.inspector3d.ui;

import com.jaltevia.customs.inspector3d.scene.InspectorSceneNode;
import com.jaltevia.customs.inspector3d.session.InspectorSession;
import com.jaltevia.customs.inspector3d.ui.settings.tabs.ConstraintsSettingsTab;
import com.jaltevia.customs.inspector3d.ui.settings.tabs.InspectorSettingsTab;
import com.jaltevia.customs.inspector3d.ui.settings.tabs.InspectorSettingsTabContext;
import com.jaltevia.customs.inspector3d.ui.settings.tabs.InspectorSettingsTabId;
import com.jaltevia.customs.inspector3d.ui.settings.tabs.KeyframeEditSettingsTab;
import com.jaltevia.customs.inspector3d.ui.settings.tabs.MaterialSettingsTab;
import com.jaltevia.customs.inspector3d.ui.settings.tabs.ModifiersSettingsTab;
import com.jaltevia.customs.inspector3d.ui.settings.tabs.ObjectDataSettingsTab;
import com.jaltevia.customs.inspector3d.ui.settings.tabs.ObjectSettingsTab;
import com.jaltevia.customs.inspector3d.ui.settings.tabs.OutputSettingsTab;
import com.jaltevia.customs.inspector3d.ui.settings.tabs.ParticlesSettingsTab;
import com.jaltevia.customs.inspector3d.ui.settings.tabs.PhysicsSettingsTab;
import com.jaltevia.customs.inspector3d.ui.settings.tabs.RenderSettingsTab;
import com.jaltevia.customs.inspector3d.ui.settings.tabs.SceneSettingsTab;
import com.jaltevia.customs.inspector3d.ui.settings.tabs.TextureSettingsTab;
import com.jaltevia.customs.inspector3d.ui.settings.tabs.ToolSettingsTab;
import com.jaltevia.customs.inspector3d.ui.settings.tabs.ViewLayerSettingsTab;
import com.jaltevia.customs.inspector3d.ui.settings.tabs.WorldSettingsTab;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class InspectorSettingsPanel
{
	/**
	 * Width of the tab rail; the content area starts 4 px to its right.
	 */
	private static final int TAB_RAIL_W = 28;
	private static final int HEADER_H = 24;
	/**
	 * Bounds from the latest render; they are zero before the first render, so mouseClicked
	 * rejects every click until then.
	 */
	private int lastLeft;
	private int lastTop;
	private int lastWidth;
	private int lastHeight;
	/**
	 * Changed only when a tab button is clicked.
	 */
	private InspectorSettingsTabId activeTab = InspectorSettingsTabId.OBJECT;
	/**
	 * Keyed by each tab's own id; registering a second tab with the same id replaces the first.
	 */
	private final Map<InspectorSettingsTabId, InspectorSettingsTab> tabs = new EnumMap<>(InspectorSettingsTabId.class);
	/**
	 * Hover fade per tab, kept between frames.
	 */
	private final Map<InspectorSettingsTabId, Float> tabHoverMix = new EnumMap<>(InspectorSettingsTabId.class);
	/**
	 * Both hit lists are cleared and refilled on every render.
	 */
	private final List<InspectorSettingsPanel.TabHit> tabHits = new ArrayList<>();
	private final List<InspectorSettingsPanel.ActionHit> actionHits = new ArrayList<>();
	/**
	 * Set only after an action is handled, and shown until another action replaces it.
	 */
	private String status = "";

	public InspectorSettingsPanel()
	{
		this.register(new ToolSettingsTab());
		this.register(new RenderSettingsTab());
		this.register(new OutputSettingsTab());
		this.register(new ViewLayerSettingsTab());
		this.register(new SceneSettingsTab());
		this.register(new WorldSettingsTab());
		this.register(new ObjectSettingsTab());
		this.register(new ModifiersSettingsTab());
		this.register(new ParticlesSettingsTab());
		this.register(new PhysicsSettingsTab());
		this.register(new ConstraintsSettingsTab());
		this.register(new ObjectDataSettingsTab());
		this.register(new KeyframeEditSettingsTab());
		this.register(new MaterialSettingsTab());
		this.register(new TextureSettingsTab());
	}

	private void register(InspectorSettingsTab tab)
	{
		this.tabs.put(tab.id(), tab);
	}

	public void render(
		GuiGraphicsExtractor ctx,
		Font tr,
		int left,
		int top,
		int width,
		int height,
		InspectorSession session,
		int mouseX,
		int mouseY,
		InspectorSceneNode selected
	)
	{
		this.lastLeft = left;
		this.lastTop = top;
		this.lastWidth = width;
		this.lastHeight = height;
		this.tabHits.clear();
		this.actionHits.clear();
		InspectorCyberUi.drawPanel(ctx, left, top, left + width, top + height, true);
		int railX1 = left + TAB_RAIL_W;
		ctx.fill(left + 1, top + 1, railX1, top + height - 1, InspectorCyberUi.withAlpha(InspectorCyberUi.PANEL_ALT, 236));
		InspectorCyberUi.drawRailGlow(ctx, railX1, top + 1, top + height - 1, InspectorCyberUi.ACCENT_CYAN, 140);
		int tabY = top + 4;

		// Loops over every id in the enum, not only the registered ones, so an id with no tab
		// still gets a button; selecting it leaves the body empty because the lookup returns null.
		for (InspectorSettingsTabId id : InspectorSettingsTabId.values()) {
			int tabH = 18;
			boolean active = id == this.activeTab;
			boolean hovered = mouseX >= left + 3 && mouseX < railX1 - 3 && mouseY >= tabY && mouseY < tabY + tabH;
			// The active tab stays fully lit, and any other tab lights up while hovered.
			float target = !active && !hovered ? 0.0F : 1.0F;
			float prev = this.tabHoverMix.getOrDefault(id, 0.0F);
			float mix = InspectorCyberUi.approach(prev, target, 0.24F);
			this.tabHoverMix.put(id, mix);
			int accent = active ? InspectorCyberUi.ACCENT_MAGENTA : InspectorCyberUi.ACCENT_CYAN;
			int bg = InspectorCyberUi.lerpColor(InspectorCyberUi.withAlpha(InspectorCyberUi.PANEL_ALT, 210), InspectorCyberUi.withAlpha(accent, active ? 110 : 70), mix);
			int border = InspectorCyberUi.lerpColor(InspectorCyberUi.withAlpha(InspectorCyberUi.ACCENT_CYAN, 110), InspectorCyberUi.withAlpha(accent, 235), mix);
			ctx.fill(left + 3, tabY, railX1 - 3, tabY + tabH, bg);
			// A width of 22 equals the fill span (railX1 - 3) - (left + 3) = 28 - 6.
			ctx.outline(left + 3, tabY, 22, tabH, border);
			ctx.fill(left + 4, tabY + 1, railX1 - 4, tabY + 2, InspectorCyberUi.withAlpha(InspectorCyberUi.ACCENT_CYAN, hovered ? 215 : 120));
			// left + 14 is the horizontal middle of the 28 px rail.
			ctx.centeredText(tr, id.shortLabel(), left + 14, tabY + 5, !active && !hovered ? InspectorCyberUi.TEXT : -1);
			this.tabHits.add(new InspectorSettingsPanel.TabHit(left + 3, tabY, railX1 - 3, tabY + tabH, id));
			// Each button takes 18 px plus a 3 px gap. With a 200 px panel the loop breaks once
			// tabY passes top + 182; the ninth button starts at top + 172 and is still drawn, and
			// then tabY reaches top + 193.
			tabY += tabH + 3;
			// Stop adding tabs once the rail runs out of vertical space
			if (tabY > top + height - 18) {
				break;
			}
		}

		int contentX = railX1 + 4;
		// Panel width minus the rail and 8 px padding, at least 1: a 300 px panel gives 264.
		int contentW = Math.max(1, width - TAB_RAIL_W - 8);
		int contentTop = top + 2;
		int contentBottom = top + height - 2;
		// The body starts 4 px below the 24 px header.
		int bodyTop = contentTop + HEADER_H + 4;
		InspectorCyberUi.drawStripedHeader(ctx, tr, "Settings  /  " + this.activeTab.title(), contentX, contentTop, contentX + contentW, contentTop + HEADER_H, InspectorCyberUi.ACCENT_CYAN);
		String selectedName = selected == null ? "(No Selection)" : selected.label();
		String selectedType = selected == null ? "" : selected.type().name().toLowerCase(Locale.ROOT);
		// The selection label and its lower-cased type are cut to fit the content width minus 10.
		String header = tr.plainSubstrByWidth(selectedName + (selectedType.isBlank() ? "" : " [" + selectedType + "]"), contentW - 10);
		// The chip is right-aligned by its text width plus 20, capped at contentW - 8 so it cannot
		// start left of the content area; the last flag is true only when a node is selected.
		InspectorCyberUi.drawTagChip(ctx, tr, contentX + contentW - Math.min(contentW - 8, tr.width(header) + 20), contentTop + 5, header, InspectorCyberUi.ACCENT_LIME, selected != null);
		InspectorCyberUi.drawPanel(ctx, contentX, bodyTop, contentX + contentW, contentBottom, false);
		InspectorSettingsTab tab = this.tabs.get(this.activeTab);
		if (tab != null) {
			// The tab gets an area inset by 6 px and a callback; each region the tab reports while
			// drawing is stored as an ActionHit for this frame.
			InspectorSettingsTabContext tabContext = new InspectorSettingsTabContext(ctx, tr, contentX + 6, bodyTop + 6, contentW - 12, contentBottom, mouseX, mouseY, (x0, y0, x1, y1, actionId) -> this.actionHits.add(new InspectorSettingsPanel.ActionHit(x0, y0, x1, y1, actionId)));
			tab.render(tabContext, session, selected);
		}

		// Drawn after the tab so the status strip sits on top of the bottom 16 px of the body.
		if (!this.status.isBlank()) {
			String clipped = tr.plainSubstrByWidth(this.status, contentW - 16);
			ctx.fill(contentX + 4, contentBottom - 16, contentX + contentW - 4, contentBottom - 2, InspectorCyberUi.withAlpha(InspectorCyberUi.PANEL_ALT, 210));
			ctx.text(tr, clipped, contentX + 8, contentBottom - 12, InspectorCyberUi.MUTED);
		}
	}

	/**
	 * Returns true for any click inside the panel. Tab buttons are tested before action regions;
	 * session and selected are passed through to the tab's handleAction.
	 */
	public boolean mouseClicked(double mouseX, double mouseY, InspectorSession session, InspectorSceneNode selected)
	{
		if (!(mouseX < this.lastLeft) && !(mouseX >= this.lastLeft + this.lastWidth) && !(mouseY < this.lastTop) && !(mouseY >= this.lastTop + this.lastHeight)) {
			for (InspectorSettingsPanel.TabHit hit : this.tabHits) {
				// The first matching button in rail order wins.
				if (hit.contains(mouseX, mouseY)) {
					this.activeTab = hit.id();
					return true;
				}
			}

			for (InspectorSettingsPanel.ActionHit hit : this.actionHits) {
				if (hit.contains(mouseX, mouseY)) {
					// The tab is looked up again at click time. Because activeTab only changes
					// through a tab click, which returns at once, this is the tab that reported
					// these regions.
					InspectorSettingsTab tab = this.tabs.get(this.activeTab);
					// If handleAction returns false, the loop goes on to later overlapping regions
					// and the status stays unchanged.
					if (tab != null && tab.handleAction(hit.action(), session, selected)) {
						this.status = "Applied: " + hit.action();
						return true;
					}
				}
			}

			// Clicks inside the panel are consumed even when nothing was hit
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * A half-open screen rectangle with the action id the tab gave for it.
	 */
	private record ActionHit(int x0, int y0, int x1, int y1, String action)
	{
		boolean contains(double x, double y)
		{
			return x >= x0 && x < this.x1 && y >= y0 && y < this.y1;
		}
	}

	private record TabHit(int x0, int y0, int x1, int y1, InspectorSettingsTabId id)
	{
		boolean contains(double x, double y)
		{
			return x >= x0 && x < this.x1 && y >= y0 && y < this.y1;
		}
	}
}
