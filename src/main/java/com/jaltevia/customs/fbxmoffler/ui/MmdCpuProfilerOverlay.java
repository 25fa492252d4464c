/*
 * Singleton overlay that, while toggled on, draws a top-right panel of MMD CPU timings read from
 * the FBXPlayerRenderer snapshot. The displayed snapshot is replaced at most every half second so
 * the numbers stay readable, and toggling on clears it so the first frame takes a fresh one. Each
 * render call rebuilds the seven text lines and sizes the panel to the widest of them.
 */
package com.jaltevia.customs.fbxmoffler.ui;

import com.jaltevia.customs.fbxmoffler.FBXMofflerClient;
import com.jaltevia.customs.fbxmoffler.render.FBXPlayerRenderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * Top-right MMD CPU profiler overlay.
 */
public final class MmdCpuProfilerOverlay {
    private static final MmdCpuProfilerOverlay INSTANCE = new MmdCpuProfilerOverlay();
    /**
     * 500,000,000 ns, i.e. 0.5 s between refreshes of the displayed snapshot.
     */
    private static final long VISUAL_REFRESH_INTERVAL_NANOS = 500_000_000L; // 0.5s

    private boolean visible = false;
    /**
     * Snapshot shown between refreshes; null until one has been taken.
     */
    private FBXPlayerRenderer.MmdCpuTimingSnapshot displayedSnapshot = null;
    private long lastVisualRefreshNanos = 0L;

    private MmdCpuProfilerOverlay() {
    }

    public static MmdCpuProfilerOverlay getInstance() {
        return INSTANCE;
    }

    public void toggle() {
        visible = !visible;
        if (visible) {
            // Zeroing the refresh time and snapshot makes the next render adopt the current
            // snapshot immediately.
            lastVisualRefreshNanos = 0L;
            displayedSnapshot = null;
        }
    }

    public void render(GuiGraphicsExtractor ctx) {
        if (!visible) return;

        Minecraft mc = Minecraft.getInstance();
        // Draws nothing while the client, its window or its font is unavailable.
        if (mc == null || mc.getWindow() == null) return;
        Font font = mc.font;
        if (font == null) return;

        FBXMofflerClient client = FBXMofflerClient.getInstance();
        FBXPlayerRenderer renderer = client == null ? null : client.getRenderer();
        FBXPlayerRenderer.MmdCpuTimingSnapshot snapshot = renderer == null ? null : renderer.getMmdCpuTimingSnapshot();
        long nowNanos = System.nanoTime();
        // While the renderer gives no snapshot, displayedSnapshot stays null, so every frame
        // retries instead of waiting 0.5 s.
        if (displayedSnapshot == null || nowNanos - lastVisualRefreshNanos >= VISUAL_REFRESH_INTERVAL_NANOS) {
            displayedSnapshot = snapshot;
            lastVisualRefreshNanos = nowNanos;
        }
        FBXPlayerRenderer.MmdCpuTimingSnapshot visualSnapshot = displayedSnapshot;

        // A sample counts only when frameCount > 0, and negative timings are shown as 0.
        boolean hasSample = visualSnapshot != null && visualSnapshot.frameCount > 0L;
        long animUs = hasSample ? Math.max(0L, visualSnapshot.animUs) : 0L;
        long physUs = hasSample ? Math.max(0L, visualSnapshot.physUs) : 0L;
        long solverUs = hasSample ? Math.max(0L, visualSnapshot.mmdPhysicsSolverUs) : 0L;
        long bonesUs = hasSample ? Math.max(0L, visualSnapshot.bonesUs) : 0L;
        long drawUs = hasSample ? Math.max(0L, visualSnapshot.drawUs) : 0L;
        // The total adds anim, phys, bones and draw; the solver time is shown on its own line but
        // is not in the sum.
        long totalUs = animUs + physUs + bonesUs + drawUs;

        String title = "MMD CPU Profiler";
        String line1 = hasSample ? "anim: " + animUs + " us" : "anim: waiting for MMD frame";
        String line2 = hasSample ? "phys: " + physUs + " us" : "phys: -";
        String line3 = hasSample ? "mmd solver: " + solverUs + " us" : "mmd solver: -";
        String line4 = hasSample ? "bones: " + bonesUs + " us" : "bones: -";
        String line5 = hasSample ? "draw: " + drawUs + " us" : "draw: -";
        String line6 = hasSample
                ? "total: " + totalUs + " us | frame " + visualSnapshot.frameCount
                : "total: -";

        int lineHeight = font.lineHeight + 2;
        int textWidth = font.width(title);
        textWidth = Math.max(textWidth, font.width(line1));
        textWidth = Math.max(textWidth, font.width(line2));
        textWidth = Math.max(textWidth, font.width(line3));
        textWidth = Math.max(textWidth, font.width(line4));
        textWidth = Math.max(textWidth, font.width(line5));
        textWidth = Math.max(textWidth, font.width(line6));
        // The panel is at least 220 px wide with 7 px padding. Its height covers seven lines, e.g.
        // a 9 px font gives 12 + 11*7 = 89.
        int panelW = Math.max(220, textWidth + 14);
        int panelH = 12 + lineHeight * 7;

        int sw = mc.getWindow().getGuiScaledWidth();
        // Keeps the panel 8 px from the right and top edges of the scaled screen.
        int x = sw - panelW - 8;
        int y = 8;

        ctx.fill(x, y, x + panelW, y + panelH, 0xCC101010);
        // A lighter outline marks that no sample has arrived yet.
        ctx.outline(x, y, panelW, panelH, hasSample ? 0xFF6E6E6E : 0xFF9E9E9E);

        int ty = y + 6;
        ctx.text(font, Component.literal(title), x + 7, ty, 0xFFFFFFFF);
        ty += lineHeight;
        ctx.text(font, Component.literal(line1), x + 7, ty, 0xFFE6E6E6);
        ty += lineHeight;
        ctx.text(font, Component.literal(line2), x + 7, ty, 0xFFE6E6E6);
        ty += lineHeight;
        ctx.text(font, Component.literal(line3), x + 7, ty, 0xFFE6E6E6);
        ty += lineHeight;
        ctx.text(font, Component.literal(line4), x + 7, ty, 0xFFE6E6E6);
        ty += lineHeight;
        ctx.text(font, Component.literal(line5), x + 7, ty, 0xFFE6E6E6);
        ty += lineHeight;
        ctx.text(font, Component.literal(line6), x + 7, ty, 0xFFB5B5B5);
    }

}
