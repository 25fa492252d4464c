package net.minecraft;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;

/**
 * Stand-in for Minecraft's client under its intermediary name (not the real game): Mojang's Minecraft extends it, so the
 * client is one. The host sets the world and player fields with Minecraft's own; Minecraft sets the options field
 * with its options.
 */
public abstract class class_310 {
    public class_638 field_1687;
    public LocalPlayer field_1724;
    public class_315 field_1690;
    public final class_327 field_1772 = new class_327();

    public static class_310 method_1551() {
        return Minecraft.getInstance();
    }

    public abstract Window getWindow();

    public class_1041 method_22683() {
        return getWindow();
    }

    /** Whether the game is paused: a pause screen is open. */
    public boolean method_1493() {
        Screen screen = ((Minecraft) this).gui.screen();
        return screen != null && screen.isPauseScreen();
    }
}
