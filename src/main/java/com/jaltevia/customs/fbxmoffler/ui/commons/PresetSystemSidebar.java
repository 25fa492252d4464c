/*
 * Draws a fixed column of one-letter buttons at the screen's top left, one per preset system, and
 * on a click opens that system's selection screen with the current screen passed in as its parent.
 * Both render and mouseClicked take the slot list from visibleSystems and compute each slot's
 * position with the same formula, so the drawn slots and the clickable areas line up; a layout
 * change must be made in both places. The active system is fixed when the sidebar is built, and
 * clicking its slot takes the click without opening anything.
 */
package com.jaltevia.customs.fbxmoffler.ui.commons;

import com.jaltevia.customs.fbxmoffler.ui.EntitySelectionScreen;
import com.jaltevia.customs.fbxmoffler.ui.ItemSelectionScreen;
import com.jaltevia.customs.fbxmoffler.ui.ModelSelectScreen;
import com.jaltevia.customs.fbxmoffler.ui.StaticEntityModelManagerScreen;
import com.jaltevia.customs.fbxmoffler.ui.block.BlockModelManagerScreen;
import com.jaltevia.customs.fbxmoffler.ui.blockrender.BlockRenderModelManagerScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

public final class PresetSystemSidebar {
    /**
     * Inside this class the name System means this enum, not java.lang.System. Each constant
     * carries the letter drawn in its slot and the label shown when the slot is hovered, and
     * declaration order sets the top-to-bottom order of the slots.
     */
    public enum System {
        PLAYER("P", "Player Presets"),
        ENTITY("E", "Entity Presets"),
        ITEM("I", "Item Presets"),
        BLOCK("B", "Block Presets"),
        BLOCK_RENDER("R", "BlockRender Presets"),
        STATIC_ENTITY("S", "Static Entity Presets");

        private final String icon;
        private final String label;

        System(String icon, String label) {
            this.icon = icon;
            this.label = label;
        }
    }

    private static final int PANEL_X = 8;
    private static final int PANEL_Y = 40;
    private static final int PANEL_PADDING = 4;

    private static final int SLOT_W = 22;
    private static final int SLOT_H = 22;
    private static final int SLOT_GAP = 6;

    /**
     * values() returns a fresh array on each call, so it is cached once here and only read
     * afterwards.
     */
    private static final System[] ORDERED_SYSTEMS = System.values();

    private final System activeSystem;

    public PresetSystemSidebar(System activeSystem) {
        // A null argument falls back to PLAYER, so exactly one slot is always highlighted.
        this.activeSystem = activeSystem == null ? System.PLAYER : activeSystem;
    }

    public void render(GuiGraphicsExtractor context, Font textRenderer, int mouseX, int mouseY) {
        if (textRenderer == null) return;

        System[] visibleSystems = visibleSystems();
        if (visibleSystems.length == 0) return;

        int panelW = SLOT_W + PANEL_PADDING * 2;
        // With all six systems enabled the panel is 22 + 2*4 = 30 wide and 8 + 6*22 + 5*6 = 170
        // tall; the gap appears only between slots, hence length - 1.
        int panelH = PANEL_PADDING * 2 + visibleSystems.length * SLOT_H + (visibleSystems.length - 1) * SLOT_GAP;

        context.fill(PANEL_X, PANEL_Y, PANEL_X + panelW, PANEL_Y + panelH, 0xAA101010);
        context.outline(PANEL_X, PANEL_Y, panelW, panelH, 0xFF555555);

        for (int i = 0; i < visibleSystems.length; i++) {
            System system = visibleSystems[i];
            int slotX = PANEL_X + PANEL_PADDING;
            // Each slot is 28 pixels below the one before, so slot 2 starts at 40 + 4 + 2*28 =
            // 100.
            int slotY = PANEL_Y + PANEL_PADDING + i * (SLOT_H + SLOT_GAP);

            boolean active = system == activeSystem;
            boolean hovered = inBox(mouseX, mouseY, slotX, slotY, SLOT_W, SLOT_H);

            // The active colours win over the hover colours, so hovering the active slot does not
            // change its look.
            int bg = active ? 0xFF174A24 : (hovered ? 0xFF1E2D47 : 0xFF1B1B1B);
            int border = active ? 0xFF5DE07B : (hovered ? 0xFF8DB7FF : 0xFF666666);
            int text = active ? 0xFFFFFFFF : 0xFFD6E3FF;

            context.fill(slotX, slotY, slotX + SLOT_W, slotY + SLOT_H, bg);
            context.outline(slotX, slotY, SLOT_W, SLOT_H, border);
            context.centeredText(textRenderer, system.icon, slotX + SLOT_W / 2, slotY + 7, text);

            // The label is drawn 8 pixels to the right of the slot, outside the 30-pixel panel, at
            // the same baseline as the icon.
            if (hovered) {
                int tx = slotX + SLOT_W + 8;
                int ty = slotY + 7;
                context.text(textRenderer, system.label, tx, ty, 0xFFE6F3FF);
            }
        }
    }

    /**
     * Returns true whenever the click lands on a visible slot, so the caller can stop handling it,
     * and false for a click elsewhere or a null client or screen. The double coordinates are
     * truncated toward zero, so 12.9 tests as 12.
     */
    public boolean mouseClicked(Minecraft client, Screen currentScreen, double mouseX, double mouseY) {
        if (client == null || currentScreen == null) return false;

        System[] visibleSystems = visibleSystems();
        int mx = (int) mouseX;
        int my = (int) mouseY;

        for (int i = 0; i < visibleSystems.length; i++) {
            System system = visibleSystems[i];
            int slotX = PANEL_X + PANEL_PADDING;
            int slotY = PANEL_Y + PANEL_PADDING + i * (SLOT_H + SLOT_GAP);
            if (!inBox(mx, my, slotX, slotY, SLOT_W, SLOT_H)) continue;

            // A click on the active slot still counts as handled, but the screen is not reopened.
            if (system == activeSystem) return true;
            switchToSystem(client, currentScreen, system);
            return true;
        }

        return false;
    }

    /**
     * Each target screen is given currentScreen as its constructor argument. A new System constant
     * needs its own case here, or clicking its slot opens nothing.
     */
    private static void switchToSystem(Minecraft client, Screen currentScreen, System system) {
        if (!isEnabled(system)) return;

        switch (system) {
            case PLAYER -> client.gui.setScreen(new ModelSelectScreen(currentScreen));
            case ENTITY -> client.gui.setScreen(new EntitySelectionScreen(currentScreen));
            case ITEM -> client.gui.setScreen(new ItemSelectionScreen(currentScreen));
            case BLOCK -> client.gui.setScreen(new BlockModelManagerScreen(currentScreen));
            case BLOCK_RENDER -> client.gui.setScreen(new BlockRenderModelManagerScreen(currentScreen));
            case STATIC_ENTITY -> client.gui.setScreen(new StaticEntityModelManagerScreen(currentScreen));
        }
    }

    /**
     * The box is half-open: a slot at x = 12 with width 22 covers x from 12 to 33, so a point on
     * the shared edge of two boxes belongs to only one of them.
     */
    private static boolean inBox(int x, int y, int bx, int by, int bw, int bh) {
        return x >= bx && x < bx + bw && y >= by && y < by + bh;
    }

    /**
     * Two passes, one to count and one to fill, size the array exactly and keep ORDERED_SYSTEMS
     * order. An empty result makes render draw nothing and makes every click return false.
     */
    private static System[] visibleSystems() {
        int count = 0;
        for (System system : ORDERED_SYSTEMS) {
            if (isEnabled(system)) count++;
        }

        System[] visible = new System[count];
        int index = 0;
        for (System system : ORDERED_SYSTEMS) {
            if (isEnabled(system)) {
                visible[index++] = system;
            }
        }
        return visible;
    }

    /**
     * The switch expression must cover every constant to compile. Every case currently returns
     * true, so all six systems are shown.
     */
    private static boolean isEnabled(System system) {
        return switch (system) {
            case PLAYER, ENTITY, ITEM -> true;
            case BLOCK -> true;
            case BLOCK_RENDER -> true;
            case STATIC_ENTITY -> true;
        };
    }
}
