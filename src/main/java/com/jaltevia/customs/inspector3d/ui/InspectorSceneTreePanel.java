/*
 * Draws a scrollable, filterable hierarchy of scene nodes and turns clicks back into node ids.
 * Each render flattens the expanded part of the tree into rows, saves the panel bounds, clamps the
 * scroll and draws only the rows inside the clipped area. mouseClicked and mouseScrolled read the
 * rows and bounds saved by the latest render, so render must run before they can hit anything.
 * Expanded flags live on the nodes themselves; snapshotExpandedNodes and applyExpandedNodes copy
 * them by node id so they can be carried over to a new root. Hover fade values are kept per node
 * id from one frame to the next.
 */
package com.jaltevia.customs.inspector3d.ui;

import com.jaltevia.customs.inspector3d.scene.InspectorSceneNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class InspectorSceneTreePanel
{
	/**
	 * Fixed row height in pixels, shared by drawing, click indexing and both scroll limits, so a
	 * row's offset is always its index times 16.
	 */
	private static final int ROW_H = 16;
	/**
	 * A placeholder empty scene, so the tree is never null; setRoot falls back to the same
	 * placeholder when given null.
	 */
	private InspectorSceneNode root = new InspectorSceneNode("root", "Scene", InspectorSceneNode.NodeType.ROOT);
	/**
	 * Flattened visible rows, rebuilt on every render; a row's list index is what mouseClicked
	 * recovers from the pointer's y position.
	 */
	private final List<Row> rows = new ArrayList<>();
	/**
	 * Pixel offset of the row list from the top of the clipped area.
	 */
	private int scroll = 0;
	/**
	 * Stored trimmed and lower-cased; an empty value means every node passes.
	 */
	private String filter = "";
	/**
	 * Bounds from the latest render, used for input hit tests; all four are zero before the first
	 * render, so inside() rejects every point.
	 */
	private int lastLeft;
	private int lastTop;
	private int lastWidth;
	private int lastHeight;
	/**
	 * Hover fade per node id; an entry is written for each row drawn and kept between frames.
	 */
	private final Map<String, Float> hoverMix = new HashMap<>();

	public void setRoot(InspectorSceneNode root)
	{
		this.root = root == null ? new InspectorSceneNode("root", "Scene", InspectorSceneNode.NodeType.ROOT) : root;
	}

	public void setFilter(String filter)
	{
		// Normalising once here lets passesFilter use plain contains on lower-cased fields; a
		// whitespace-only filter becomes empty and shows everything.
		this.filter = filter == null ? "" : filter.trim().toLowerCase(Locale.ROOT);
	}

	public int scroll()
	{
		return this.scroll;
	}

	public void setScroll(int scroll)
	{
		// Only the lower bound is enforced here; the upper bound is applied in mouseScrolled and render.
		this.scroll = Math.max(0, scroll);
	}

	public void render(GuiGraphicsExtractor ctx, Font tr, int left, int top, int width, int height, int mouseX, int mouseY, String selectedId)
	{
		this.lastLeft = left;
		this.lastTop = top;
		this.lastWidth = width;
		this.lastHeight = height;
		this.rows.clear();
		// Rebuilding every frame picks up expand toggles and filter changes made since the last
		// frame.
		this.buildRows(this.root, 0);
		InspectorCyberUi.drawPanel(ctx, left, top, left + width, top + height, false);
		ctx.fill(left + 1, top + 1, left + width - 1, top + 18, InspectorCyberUi.withAlpha(InspectorCyberUi.PANEL_ALT, 228));
		InspectorCyberUi.drawRailGlow(ctx, left + 5, top + 2, top + 17, InspectorCyberUi.ACCENT_CYAN, 140);
		ctx.text(tr, "Hierarchy  [" + this.rows.size() + "]", left + 10, top + 6, InspectorCyberUi.TEXT);
		int clipTop = top + 20;
		int clipBottom = top + height - 2;
		ctx.enableScissor(left + 1, clipTop, left + width - 1, clipBottom);
		// Caps scroll at content height minus viewport height: 30 rows give 480 px, and a 200 px
		// panel gives a 178 px viewport, so the cap is 302. The max(1, ...) keeps very short
		// panels from producing a negative viewport.
		this.scroll = Math.min(this.scroll, Math.max(0, this.rows.size() * ROW_H - Math.max(1, clipBottom - clipTop)));
		// Row i is placed at clipTop - scroll + i * 16.
		int y = clipTop - this.scroll;
		Iterator<Row> rowIterator = this.rows.iterator();

		while (rowIterator.hasNext()) {
			Row row = rowIterator.next();
			// Only rows intersecting the clipped viewport are drawn
			if (y + ROW_H >= clipTop && y <= clipBottom) {
				boolean hovered = mouseX >= left && mouseX < left + width && mouseY >= y && mouseY < y + ROW_H;
				// A null selectedId matches no row.
				boolean selected = row.node.id().equals(selectedId);
				float target = hovered ? 1.0F : 0.0F;
				float current = this.hoverMix.getOrDefault(row.node.id(), 0.0F);
				// The fade value is eased toward the hover target with rate 0.24 and written back,
				// so it carries over to the next frame.
				float mix = InspectorCyberUi.approach(current, target, 0.24F);
				this.hoverMix.put(row.node.id(), mix);
				int accent = accentForType(row.node.type());
				// A selected row gets a solid tint and edge bar, and the hover fade is not drawn
				// on top of it.
				if (selected) {
					ctx.fill(left + 1, y, left + width - 1, y + ROW_H, InspectorCyberUi.withAlpha(accent, 74));
					ctx.fill(left + 1, y, left + 2, y + ROW_H, InspectorCyberUi.withAlpha(accent, 235));
				}
				else if (mix > 0.01F) {
					int hoverBg = InspectorCyberUi.lerpColor(InspectorCyberUi.withAlpha(InspectorCyberUi.PANEL_ALT, 0), InspectorCyberUi.withAlpha(accent, 50), mix);
					ctx.fill(left + 1, y, left + width - 1, y + ROW_H, hoverBg);
				}

				// Ten pixels per depth level, so depth 2 starts at left + 24; mouseClicked uses
				// the same formula to find the marker.
				int indent = left + 4 + row.depth * 10;
				if (row.node.hasChildren()) {
					String marker = row.node.expanded() ? "v" : ">";
					ctx.text(tr, marker, indent, y + 4, InspectorCyberUi.withAlpha(accent, 225));
				}

				// The label moves 8 px right of the expand marker only when a marker is drawn.
				int labelX = indent + (row.node.hasChildren() ? 8 : 0);
				ctx.fill(labelX - 3, y + 4, labelX - 1, y + ROW_H - 4, InspectorCyberUi.withAlpha(accent, selected ? 240 : 140));
				String label = "[" + row.node.type().name() + "] " + row.node.label();
				int color = selected ? -1 : InspectorCyberUi.TEXT;
				// The label is cut to the width left after the indent, with a 10 px right margin.
				ctx.text(tr, tr.plainSubstrByWidth(label, width - (labelX - left) - 10), labelX + 1, y + 4, color);
			}

			y += ROW_H;
		}

		ctx.disableScissor();
		int content = this.rows.size() * ROW_H;
		int viewport = Math.max(1, clipBottom - clipTop);
		int maxScroll = Math.max(0, content - viewport);
		if (maxScroll > 0) {
			int barX = left + width - 5;
			ctx.fill(barX, clipTop, barX + 3, clipBottom, InspectorCyberUi.withAlpha(InspectorCyberUi.ACCENT_CYAN, 35));
			// Thumb height is the viewport times the share of content it shows, but at least 18
			// px: 178 * (178 / 480) gives 66.
			int thumbH = Math.max(18, (int)(viewport * ((float)viewport / Math.max(1, content))));
			// The thumb moves through the free track by scroll / maxScroll: at scroll 151 of 302
			// it sits (178 - 66) / 2 = 56 px below clipTop.
			int thumbY = clipTop + (int)((viewport - thumbH) * ((float)this.scroll / maxScroll));
			ctx.fill(barX, thumbY, barX + 3, thumbY + thumbH, InspectorCyberUi.withAlpha(InspectorCyberUi.ACCENT_MAGENTA, 170));
		}
	}

	/**
	 * Returns the id of the row under the pointer, or null when the point is outside the panel, on
	 * the header strip or below the last row.
	 */
	public String mouseClicked(double mouseX, double mouseY)
	{
		if (!this.inside(mouseX, mouseY)) {
			return null;
		}
		else {
			int clipTop = this.lastTop + 20;
			int clipBottom = this.lastTop + this.lastHeight - 2;
			if (!(mouseY < clipTop) && !(mouseY >= clipBottom)) {
				// The pointer is converted back to content space: mouseY 37 px below clipTop with
				// scroll 20 gives 57, which is row index 3.
				int rel = (int)mouseY - clipTop + this.scroll;
				int idx = rel / ROW_H;
				if (idx >= 0 && idx < this.rows.size()) {
					Row row = this.rows.get(idx);
					int indent = this.lastLeft + 4 + row.depth * 10;
					// Clicking the expand marker toggles the node before selecting it
					if (row.node.hasChildren() && mouseX >= indent && mouseX < indent + 8) {
						// The new expanded state only changes the rows list at the next render.
						row.node.setExpanded(!row.node.expanded());
						return row.node.id();
					}
					else {
						return row.node.id();
					}
				}
				else {
					return null;
				}
			}
			else {
				return null;
			}
		}
	}

	public boolean mouseScrolled(double mouseX, double mouseY, double verticalAmount)
	{
		if (!this.inside(mouseX, mouseY)) {
			return false;
		}
		else {
			// lastHeight - 22 matches the clipTop-to-clipBottom span that render uses.
			int viewport = Math.max(1, this.lastHeight - 22);
			int content = this.rows.size() * ROW_H;
			int max = Math.max(0, content - viewport);
			// Each wheel unit moves 14 px; a positive amount scrolls up. The result is clamped
			// between 0 and the content overflow.
			this.scroll = (int)Math.max(0.0, Math.min(max, this.scroll - verticalAmount * 14.0));
			return true;
		}
	}

	/**
	 * Unlike buildRows, this walks every node, collapsed subtrees included; the LinkedHashMap
	 * keeps depth-first order, and a repeated id keeps the last node's flag.
	 */
	public Map<String, Boolean> snapshotExpandedNodes()
	{
		Map<String, Boolean> out = new LinkedHashMap<>();
		this.collectExpanded(this.root, out);
		return out;
	}

	public void applyExpandedNodes(Map<String, Boolean> expanded)
	{
		// A null or empty map is ignored; nodes whose ids are missing from the map keep their
		// current flag.
		if (expanded != null && !expanded.isEmpty()) {
			this.applyExpandedRecursive(this.root, expanded);
		}
	}

	/**
	 * Depth-first pre-order. A node that fails the filter is left out, but its expanded children
	 * are still visited, so a match under a non-matching parent still shows at its own depth;
	 * children of collapsed nodes never appear.
	 */
	private void buildRows(InspectorSceneNode node, int depth)
	{
		if (node != null) {
			if (this.passesFilter(node)) {
				this.rows.add(new Row(node, depth));
			}

			if (node.expanded()) {
				Iterator<InspectorSceneNode> childIterator = node.children().iterator();

				while (childIterator.hasNext()) {
					InspectorSceneNode child = childIterator.next();
					this.buildRows(child, depth + 1);
				}
			}
		}
	}

	private boolean passesFilter(InspectorSceneNode node)
	{
		if (this.filter.isBlank()) {
			return true;
		}
		else {
			String id = node.id() == null ? "" : node.id().toLowerCase(Locale.ROOT);
			String label = node.label() == null ? "" : node.label().toLowerCase(Locale.ROOT);
			String type = node.type().name().toLowerCase(Locale.ROOT);
			// A node passes when the filter is a substring of its id, its label or its type name;
			// a null id or label counts as empty.
			return id.contains(this.filter) || label.contains(this.filter) || type.contains(this.filter);
		}
	}

	private void collectExpanded(InspectorSceneNode node, Map<String, Boolean> out)
	{
		if (node != null) {
			out.put(node.id(), node.expanded());
			Iterator<InspectorSceneNode> childIterator = node.children().iterator();

			while (childIterator.hasNext()) {
				InspectorSceneNode child = childIterator.next();
				this.collectExpanded(child, out);
			}
		}
	}

	/**
	 * Visits the whole tree, collapsed subtrees included, so flags are restored even for nodes
	 * that are not currently shown.
	 */
	private void applyExpandedRecursive(InspectorSceneNode node, Map<String, Boolean> map)
	{
		if (node != null) {
			Boolean expanded = map.get(node.id());
			if (expanded != null) {
				node.setExpanded(expanded);
			}

			Iterator<InspectorSceneNode> childIterator = node.children().iterator();

			while (childIterator.hasNext()) {
				InspectorSceneNode child = childIterator.next();
				this.applyExpandedRecursive(child, map);
			}
		}
	}

	private boolean inside(double x, double y)
	{
		// Half-open bounds: the right and bottom edges fall outside.
		return x >= this.lastLeft && x < this.lastLeft + this.lastWidth && y >= this.lastTop && y < this.lastTop + this.lastHeight;
	}

	private static int accentForType(InspectorSceneNode.NodeType type)
	{
		// A null type gets the cyan accent.
		if (type == null) {
			return InspectorCyberUi.ACCENT_CYAN;
		}
		else {
			return switch (type) {
				case ROOT -> InspectorCyberUi.ACCENT_CYAN;
				case ARMATURE, IK -> InspectorCyberUi.ACCENT_CYAN;
				case BONE -> InspectorCyberUi.ACCENT_LIME;
				case MESH -> InspectorCyberUi.ACCENT_AMBER;
				case MATERIAL -> InspectorCyberUi.ACCENT_MAGENTA;
				case ANIMATION -> InspectorCyberUi.ACCENT_LIME;
				case MORPH -> InspectorCyberUi.ACCENT_MAGENTA;
				case CAMERA, LIGHT -> InspectorCyberUi.ACCENT_AMBER;
				default -> throw new MatchException(null, null);
			};
		}
	}

	/**
	 * A node together with the depth it was reached at, which sets its indent.
	 */
	private record Row(InspectorSceneNode node, int depth)
	{
	}
}
