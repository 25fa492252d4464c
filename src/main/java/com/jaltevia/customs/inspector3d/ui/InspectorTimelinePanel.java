/*
 * Draws and drives a keyframe timeline for the session's editable clip. It has a header with a
 * frame readout and FPS and length steppers, a scrollable sheet of tracks grouped by target with
 * key diamonds, and a curve monitor that plots the selected track. render lays out the panel,
 * derives the frame-to-pixel scale and records the stepper rectangles and per-row hit areas in
 * fields. The mouse handlers read those fields, so clicks resolve against the layout of the most
 * recent render. Track and key selection live in the session. Group expansion, the selected group,
 * scroll, a key drag and a held stepper live in this panel, and a drag is wrapped in a session
 * history group opened on press and closed on release.
 */
package com.jaltevia.customs.inspector3d.ui;

import com.jaltevia.customs.inspector3d.session.InspectorSession;
import com.jaltevia.customs.inspector3d.timeline.CurveKey;
import com.jaltevia.customs.inspector3d.timeline.EditableClip;
import com.jaltevia.customs.inspector3d.timeline.EditableTrack;
import com.jaltevia.customs.inspector3d.timeline.InterpolationMode;
import com.jaltevia.customs.inspector3d.timeline.TrackChannel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;

import org.lwjgl.glfw.GLFW;

public final class InspectorTimelinePanel {
    /**
     * Pixel sizes: header strip height, row height, width of the label column left of the key
     * area, and the height kept for the curve monitor at the bottom.
     */
    private static final int HEADER_H = 20;
    private static final int ROW_H = 16;
    private static final int TRACK_LIST_W = 180;
    private static final int CURVE_H = 68;
    /**
     * A held stepper repeats only after 240 ms, then at most once per 45 ms. The check runs in
     * tickHeldTiming from render, so the real rate also depends on how often render is called.
     */
    private static final long HOLD_DELAY_MS = 240L;
    private static final long HOLD_REPEAT_MS = 45L;

    /**
     * Vertical offset of the sheet content in pixels. render clamps it each frame to the range
     * from 0 to content height minus visible height.
     */
    private int scroll = 0;
    /**
     * Geometry captured by the last render; the input handlers rebuild hit tests and the pixel
     * scale from these values.
     */
    private int left;
    private int top;
    private int width;
    private int height;

    /**
     * The drag holds the key object itself rather than its index, so it can be found again after
     * the track re-sorts its keys.
     */
    private boolean draggingKey = false;
    private String dragTrackId = "";
    private CurveKey dragKey = null;
    /**
     * Stepper button rectangles, replaced on every render. Before the first render they are empty,
     * so no click can hit them.
     */
    private HitRect fpsDecHit = HitRect.empty();
    private HitRect fpsIncHit = HitRect.empty();
    private HitRect lenDecHit = HitRect.empty();
    private HitRect lenIncHit = HitRect.empty();
    /**
     * Which stepper is held, when it was pressed and when it last stepped; all three are reset
     * together by clearHeldTiming.
     */
    private TimingHold heldTiming = TimingHold.NONE;
    private long heldTimingStartMs = 0L;
    private long heldTimingLastStepMs = 0L;

    /**
     * Heights from the last render, so mouseScrolled can clamp without a layout pass. Starting at
     * 1 and 0 gives a maximum scroll of 0 before any render.
     */
    private int cachedDopeHeight = 1;
    private int cachedContentHeight = 0;
    /**
     * A non-blank value means a group header row is selected in place of a track;
     * ensureTrackSelection then keeps the session's track id cleared.
     */
    private String selectedGroupTarget = "";
    /**
     * Expansion state per target. A missing entry reads as expanded through getOrDefault(…, true).
     */
    private final Map<String, Boolean> groupExpanded = new LinkedHashMap<>();
    /**
     * Row hit areas in top-to-bottom order, rebuilt each render. They include rows scrolled
     * outside the visible sheet.
     */
    private final List<RowHit> rowHits = new ArrayList<>();

    public int scroll() {
        return scroll;
    }

    /**
     * Only the lower bound is applied here; the next render clamps the upper bound once content
     * height is known.
     */
    public void setScroll(int scroll) {
        this.scroll = Math.max(0, scroll);
    }

    public boolean contains(double x, double y) {
        return inside(x, y);
    }

    /**
     * The steps before layout run in order: tracks are grouped, the expansion state is reconciled
     * with those groups, the selection is repaired against the clip, and a held stepper may step.
     * Everything drawn afterwards uses that repaired state.
     */
    public void render(GuiGraphicsExtractor ctx, Font tr, int left, int top, int width, int height, InspectorSession session, int mouseX, int mouseY) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;

        EditableClip clip = session.editableClip();
        LinkedHashMap<String, List<EditableTrack>> groupedTracks = groupTracks(clip);
        reconcileExpandedGroups(groupedTracks);
        ensureTrackSelection(session, clip, groupedTracks);
        tickHeldTiming(session);

        int dopeTop = top + HEADER_H;
        // The Math.max keeps the sheet at least 1 px tall. For example, with height 80, height
        // minus CURVE_H is 12, below HEADER_H plus 1 (21), so dopeBottom is top plus 21 and
        // dopeHeight is 1.
        int dopeBottom = top + Math.max(HEADER_H + 1, height - CURVE_H);
        int curveTop = dopeBottom;
        int dopeHeight = Math.max(1, dopeBottom - dopeTop);
        int contentRows = visibleRowCount(groupedTracks);
        int contentHeight = contentRows * ROW_H;
        // Example: 10 visible rows give 160 px of content. In a 100 px sheet, maxScroll is 60.
        int maxScroll = Math.max(0, contentHeight - dopeHeight);
        scroll = Math.max(0, Math.min(maxScroll, scroll));

        cachedDopeHeight = dopeHeight;
        cachedContentHeight = contentHeight;

        InspectorCyberUi.drawPanel(ctx, left, top, left + width, top + height, true);
        InspectorCyberUi.drawStripedHeader(ctx, tr, "Timeline", left + 1, top + 1, left + width - 1, top + HEADER_H, 0xFF00E4FF);

        // Header controls are placed right to left: the frame chip sits 8 px from the right edge,
        // LEN sits 88 px left of it and FPS 88 px further left. Each control is 86 px wide.
        int frameHeaderY = top + 4;
        String frameText = "Frame " + session.playback().currentFrame();
        int frameChipW = tr.width(frameText) + 16;
        int frameChipX = left + width - frameChipW - 8;
        InspectorCyberUi.drawTagChip(ctx, tr, frameChipX, frameHeaderY, frameText, 0xFFFFC15A, true);

        int lenControlX = frameChipX - 88;
        drawTimingControl(ctx, tr, lenControlX, frameHeaderY, "LEN", clip.durationFrames(), 0xFFFF2BCF);
        // These rectangles match the 12 px minus and plus boxes drawn by drawTimingControl at
        // x+2..x+14 and x+72..x+84. Changing one without the other misplaces the clicks.
        lenDecHit = new HitRect(lenControlX + 2, frameHeaderY + 1, lenControlX + 14, frameHeaderY + 13);
        lenIncHit = new HitRect(lenControlX + 72, frameHeaderY + 1, lenControlX + 84, frameHeaderY + 13);

        int fpsControlX = lenControlX - 88;
        drawTimingControl(ctx, tr, fpsControlX, frameHeaderY, "FPS", clip.fps(), 0xFF00E4FF);
        fpsDecHit = new HitRect(fpsControlX + 2, frameHeaderY + 1, fpsControlX + 14, frameHeaderY + 13);
        fpsIncHit = new HitRect(fpsControlX + 72, frameHeaderY + 1, fpsControlX + 84, frameHeaderY + 13);

        ctx.fill(left + TRACK_LIST_W, dopeTop, left + TRACK_LIST_W + 1, dopeBottom, InspectorCyberUi.withAlpha(0xFF00E4FF, 165));
        // The scissor clips rows, gridlines and the playhead to the sheet, so partly scrolled rows
        // do not spill into the header or curve monitor.
        ctx.enableScissor(left, dopeTop, left + width, dopeBottom);

        int rangeStart = session.playback().rangeStart();
        // The range always spans at least two frames. The scale divides the key area (width minus
        // label column minus 8 px) by the frame count, with a floor of 1.5 px. For example, width
        // 580 over frames 0..100 gives 392 / 101 ≈ 3.88 px per frame.
        int rangeEnd = Math.max(rangeStart + 1, session.playback().rangeEnd());
        float pxPerFrame = Math.max(1.5f, (float) (width - TRACK_LIST_W - 8) / Math.max(1, (rangeEnd - rangeStart + 1)));

        // Gridlines fall every 5 frames counted from rangeStart. A line is drawn brighter when its
        // absolute frame number is a multiple of 10.
        for (int f = rangeStart; f <= rangeEnd; f += 5) {
            // Frame-to-x mapping: left + TRACK_LIST_W + 4 + (frame − rangeStart) × pxPerFrame.
            // Keys, the playhead and the click-to-frame inverse all use the same formula.
            int gx = (int) (left + TRACK_LIST_W + 4 + ((f - rangeStart) * pxPerFrame));
            if (gx > left + TRACK_LIST_W && gx < left + width - 1) {
                int alpha = f % 10 == 0 ? 72 : 34;
                ctx.fill(gx, dopeTop, gx + 1, dopeBottom, InspectorCyberUi.withAlpha(0xFF00E4FF, alpha));
            }
        }

        int frameLineX = (int) (left + TRACK_LIST_W + 4 + ((session.playback().currentFrame() - rangeStart) * pxPerFrame));
        ctx.fill(frameLineX - 1, dopeTop, frameLineX + 1, dopeBottom, InspectorCyberUi.withAlpha(0xFFFFC15A, 240));

        rowHits.clear();
        // The first row starts scroll pixels above the sheet top. Each group header is followed by
        // its tracks only when the group is expanded.
        int y = dopeTop - scroll;
        int rowIndex = 0;
        for (Map.Entry<String, List<EditableTrack>> entry : groupedTracks.entrySet()) {
            String target = entry.getKey();
            List<EditableTrack> tracks = entry.getValue();
            // A group is highlighted as selected only while no track id is selected in the
            // session.
            boolean expanded = groupExpanded.getOrDefault(target, true);
            boolean selectedGroup = !target.isBlank() && target.equals(selectedGroupTarget) && session.selection().trackId().isBlank();

            renderGroupRow(ctx, tr, target, y, rowIndex, rangeStart, pxPerFrame, mouseX, mouseY, selectedGroup, expanded, tracks);
            // Group rows carry a null track plus the accordion glyph's hit box. Track rows below
            // get an empty box, which never contains a point.
            rowHits.add(new RowHit(y, y + ROW_H, target, null, new HitRect(left + 6, y + 3, left + 15, y + ROW_H - 3)));
            y += ROW_H;
            rowIndex++;

            if (!expanded) {
                continue;
            }

            for (EditableTrack track : tracks) {
                boolean selectedTrack = track.id().equals(session.selection().trackId());
                renderTrackRow(ctx, tr, track, y, rowIndex, rangeStart, pxPerFrame, mouseX, mouseY, selectedTrack, session.selection().keyIndex());
                rowHits.add(new RowHit(y, y + ROW_H, target, track, HitRect.empty()));
                y += ROW_H;
                rowIndex++;
            }
        }

        ctx.disableScissor();

        // The curve monitor is drawn after the scissor is released, in the strip from dopeBottom
        // to the panel bottom.
        InspectorCyberUi.drawPanel(ctx, left + 1, curveTop + 1, left + width - 1, top + height - 1, false);
        InspectorCyberUi.drawStripedHeader(ctx, tr, "Curve Monitor", left + 2, curveTop + 2, left + width - 2, curveTop + 18, 0xFFFF2BCF);

        EditableTrack selected = clip.findTrack(session.selection().trackId()).orElse(null);
        if (selected != null) {
            drawCurveMonitor(ctx, selected, rangeStart, rangeEnd, curveTop);
        } else {
            ctx.text(tr, "Select a track to display curve.", left + 8, curveTop + 24, 0xFF86A8C9);
        }
    }

    /**
     * Clicks are tried in order: stepper buttons first, then seeking for any point right of the
     * label column and below the header (the curve monitor included), then row hits inside the
     * sheet. It returns true when the click was used.
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button, InspectorSession session) {
        if (!inside(mouseX, mouseY)) {
            return false;
        }

        session.editableClip();
        TimingHold hold = timingHoldAt(mouseX, mouseY);
        // One step is applied on press with any button. Only the left button starts auto-repeat,
        // because tickHeldTiming polls the left button to keep the hold alive.
        if (hold != TimingHold.NONE) {
            applyHeldTimingStep(hold, session);
            if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
                beginHeldTiming(hold);
            }
            return true;
        }

        int dopeTop = top + HEADER_H;
        int dopeBottom = top + Math.max(HEADER_H + 1, height - CURVE_H);
        int rangeStart = session.playback().rangeStart();
        int rangeEnd = Math.max(rangeStart + 1, session.playback().rangeEnd());
        float pxPerFrame = Math.max(1.5f, (float) (width - TRACK_LIST_W - 8) / Math.max(1, (rangeEnd - rangeStart + 1)));

        boolean frameSeeked = false;
        if (mouseX >= left + TRACK_LIST_W && mouseY >= dopeTop && mouseY < top + height) {
            // Inverse of the frame-to-x mapping, rounded to the nearest frame and clamped to the
            // range. Example: left 0 and 3.88 px per frame put mouseX 223 at (223 − 184) / 3.88 ≈
            // 10.05, which is rangeStart + 10.
            int frame = rangeStart + (int) Math.round((mouseX - (left + TRACK_LIST_W + 4)) / pxPerFrame);
            frame = Math.max(rangeStart, Math.min(rangeEnd, frame));
            session.playback().setCurrentFrame(frame);
            frameSeeked = true;
        }

        // A click in the header that missed the steppers returns false. A click in the curve
        // monitor returns true only if it seeked.
        if (mouseY < dopeTop || mouseY >= dopeBottom) {
            return frameSeeked;
        }

        RowHit hit = findRowHit(mouseY);
        // A click in the sheet below the last row is still reported as handled.
        if (hit == null) {
            return true;
        }

        // Clicking the glyph on a group row flips expansion, so the first click collapses it.
        // Anywhere else on the row selects the group and clears the track and key selection.
        if (hit.track() == null) {
            if (hit.toggle().contains(mouseX, mouseY)) {
                groupExpanded.put(hit.target(), !groupExpanded.getOrDefault(hit.target(), true));
                return true;
            }
            selectedGroupTarget = hit.target();
            session.selection().setTrackId("");
            session.selection().setKeyIndex(-1);
            return true;
        }

        // On a track row, the click selects the track and tests each key within a 5 px box around
        // its diamond centre. The first match in list order starts a drag and opens a history
        // group, which mouseReleased closes.
        selectedGroupTarget = "";
        EditableTrack track = hit.track();
        session.selection().setTrackId(track.id());

        // With no key under the cursor, foundKey stays −1, so clicking a track row also clears any
        // key selection.
        int foundKey = -1;
        for (int i = 0; i < track.keys().size(); i++) {
            CurveKey key = track.keys().get(i);
            int kx = (int) (left + TRACK_LIST_W + 4 + ((key.frame - rangeStart) * pxPerFrame));
            int ky = hit.y0() + (ROW_H / 2);
            if (Math.abs(mouseX - kx) <= 5 && Math.abs(mouseY - ky) <= 5) {
                foundKey = i;
                dragTrackId = track.id();
                dragKey = key;
                draggingKey = true;
                session.history().beginGroup();
                break;
            }
        }

        session.selection().setKeyIndex(foundKey);
        return true;
    }

    /**
     * A left release ends a held stepper. Any release ends a drag and closes the history group
     * opened in mouseClicked. It returns true if either happened.
     */
    public boolean mouseReleased(MouseButtonEvent event, InspectorSession session) {
        int button = event.button();
        boolean clearedHold = false;
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT && heldTiming != TimingHold.NONE) {
            clearHeldTiming();
            clearedHold = true;
        }
        if (draggingKey) {
            session.history().endGroup();
            draggingKey = false;
            dragTrackId = "";
            dragKey = null;
            return true;
        }
        return clearedHold;
    }

    /**
     * Moves the dragged key while the drag is active and its track is still the selected one. The
     * pixel scale is recomputed from the current playback range and the width from the last
     * render.
     */
    public boolean mouseDragged(double mouseX, double mouseY, int button, InspectorSession session) {
        if (!draggingKey || dragKey == null) {
            return false;
        }
        if (!dragTrackId.equals(session.selection().trackId())) {
            return false;
        }

        EditableTrack track = session.editableClip().findTrack(dragTrackId).orElse(null);
        if (track == null) {
            return false;
        }

        int rangeStart = session.playback().rangeStart();
        int rangeEnd = Math.max(rangeStart + 1, session.playback().rangeEnd());
        float pxPerFrame = Math.max(1.5f, (float) (width - TRACK_LIST_W - 8) / Math.max(1, (rangeEnd - rangeStart + 1)));

        int frame = rangeStart + (int) Math.round((mouseX - (left + TRACK_LIST_W + 4)) / pxPerFrame);
        // The key frame is clamped to the playback range, so a key cannot be dragged past either
        // end of the visible span.
        dragKey.frame = Math.max(rangeStart, Math.min(rangeEnd, frame));
        // Keys are re-sorted after each move because evaluateTrackAt and the selection index
        // depend on ascending frame order. The new index is then looked up with indexOf.
        track.sortKeys();
        session.selection().setKeyIndex(track.keys().indexOf(dragKey));
        session.markClipDirty();
        return true;
    }

    /**
     * Each wheel unit moves 14 px, and a positive amount scrolls up. Example: scroll 30 with
     * amount −2 gives 58, clamped to the last cached maximum.
     */
    public boolean mouseScrolled(double mouseX, double mouseY, double verticalAmount, InspectorSession session) {
        if (!inside(mouseX, mouseY)) {
            return false;
        }
        int max = Math.max(0, cachedContentHeight - cachedDopeHeight);
        scroll = (int) Math.max(0, Math.min(max, scroll - (verticalAmount * 14.0)));
        return true;
    }

    /**
     * With a group selected, this keys that group's transform tracks. Otherwise it keys the
     * selected track at the playhead, using the value the track's own evaluate gives at that
     * frame.
     */
    public boolean addKeyAtCurrentFrame(InspectorSession session) {
        if (!selectedGroupTarget.isBlank()) {
            return addGroupKeysAtCurrentFrame(session, selectedGroupTarget);
        }
        EditableTrack track = session.editableClip().findTrack(session.selection().trackId()).orElse(null);
        if (track == null) {
            return false;
        }
        int frame = session.playback().currentFrame();
        float value = track.evaluate(frame);
        track.addOrUpdateKey(frame, value);
        // The selected index is found through keyAtFrame because addOrUpdateKey may either insert
        // a key or update one already at that frame.
        session.selection().setKeyIndex(track.keys().indexOf(track.keyAtFrame(frame)));
        session.markClipDirty();
        return true;
    }

    public boolean deleteSelectedKey(InspectorSession session) {
        EditableTrack track = session.editableClip().findTrack(session.selection().trackId()).orElse(null);
        if (track == null) {
            return false;
        }
        int idx = session.selection().keyIndex();
        // A stale or −1 key index leaves the track untouched and returns false.
        if (idx < 0 || idx >= track.keys().size()) {
            return false;
        }
        track.removeKey(track.keys().get(idx));
        session.selection().setKeyIndex(-1);
        session.markClipDirty();
        return true;
    }

    public boolean cycleSelectedInterpolation(InspectorSession session) {
        EditableTrack track = session.editableClip().findTrack(session.selection().trackId()).orElse(null);
        if (track == null) {
            return false;
        }
        // The cycle runs BEZIER → LINEAR → STEP → BEZIER. The mode belongs to the whole track, not
        // to the selected key.
        InterpolationMode next = switch (track.interpolation()) {
            case BEZIER -> InterpolationMode.LINEAR;
            case LINEAR -> InterpolationMode.STEP;
            case STEP -> InterpolationMode.BEZIER;
        };
        track.setInterpolation(next);
        session.markClipDirty();
        return true;
    }

    /**
     * Runs from render. The hold also ends when the window's left button is no longer pressed,
     * independent of mouseReleased.
     */
    private void tickHeldTiming(InspectorSession session) {
        if (heldTiming == TimingHold.NONE) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.getWindow() == null) {
            clearHeldTiming();
            return;
        }

        long window = mc.getWindow().handle();
        if (window == 0L || GLFW.glfwGetMouseButton(window, GLFW.GLFW_MOUSE_BUTTON_LEFT) != GLFW.GLFW_PRESS) {
            clearHeldTiming();
            return;
        }

        // Timeline for a press at time 0: one step on click, nothing before 240 ms, then at most
        // one step per render every 45 ms, e.g. at 240, 285 and 330 ms if renders fall there.
        long now = System.currentTimeMillis();
        if (now - heldTimingStartMs < HOLD_DELAY_MS) {
            return;
        }
        if (now - heldTimingLastStepMs < HOLD_REPEAT_MS) {
            return;
        }

        heldTimingLastStepMs = now;
        applyHeldTimingStep(heldTiming, session);
    }

    private void beginHeldTiming(TimingHold hold) {
        heldTiming = hold;
        heldTimingStartMs = System.currentTimeMillis();
        // Setting the last step to the press time makes the 45 ms gate measure from the press as
        // well.
        heldTimingLastStepMs = heldTimingStartMs;
    }

    private void clearHeldTiming() {
        heldTiming = TimingHold.NONE;
        heldTimingStartMs = 0L;
        heldTimingLastStepMs = 0L;
    }

    /**
     * Tests the rectangles recorded by the last render. If they overlapped, the FPS buttons would
     * win over the LEN buttons.
     */
    private TimingHold timingHoldAt(double mouseX, double mouseY) {
        if (fpsDecHit.contains(mouseX, mouseY)) {
            return TimingHold.FPS_DEC;
        }
        if (fpsIncHit.contains(mouseX, mouseY)) {
            return TimingHold.FPS_INC;
        }
        if (lenDecHit.contains(mouseX, mouseY)) {
            return TimingHold.LEN_DEC;
        }
        if (lenIncHit.contains(mouseX, mouseY)) {
            return TimingHold.LEN_INC;
        }
        return TimingHold.NONE;
    }

    /**
     * Each step changes fps or length by exactly 1. No bounds are applied here; the new pair goes
     * straight to updateClipTiming.
     */
    private void applyHeldTimingStep(TimingHold hold, InspectorSession session) {
        EditableClip clip = session.editableClip();
        if (clip == null || hold == TimingHold.NONE) {
            return;
        }

        switch (hold) {
            case FPS_DEC -> session.updateClipTiming(clip.fps() - 1, clip.durationFrames());
            case FPS_INC -> session.updateClipTiming(clip.fps() + 1, clip.durationFrames());
            case LEN_DEC -> session.updateClipTiming(clip.fps(), clip.durationFrames() - 1);
            case LEN_INC -> session.updateClipTiming(clip.fps(), clip.durationFrames() + 1);
            default -> {
            }
        }
    }

    /**
     * Keys every track of the target whose channel is position, rotation or scale; morph and IK
     * tracks are skipped. It returns false when none match. The track id is cleared so that the
     * group stays the selection.
     */
    private boolean addGroupKeysAtCurrentFrame(InspectorSession session, String target) {
        EditableClip clip = session.editableClip();
        if (clip == null || target == null || target.isBlank()) {
            return false;
        }

        int frame = session.playback().currentFrame();
        boolean changed = false;
        for (EditableTrack track : clip.tracks()) {
            if (track == null || !target.equals(track.target()) || !isTransformChannel(track.channel())) {
                continue;
            }
            track.addOrUpdateKey(frame, track.evaluate(frame));
            changed = true;
        }

        if (!changed) {
            return false;
        }

        session.selection().setTrackId("");
        session.selection().setKeyIndex(-1);
        session.markClipDirty();
        return true;
    }

    /**
     * Groups tracks by target, with a null target filed under the empty string. Groups keep the
     * order in which their first track appears in the clip. A null clip or null tracks add
     * nothing.
     */
    private LinkedHashMap<String, List<EditableTrack>> groupTracks(EditableClip clip) {
        LinkedHashMap<String, List<EditableTrack>> groups = new LinkedHashMap<>();
        if (clip == null) {
            return groups;
        }

        for (EditableTrack track : clip.tracks()) {
            if (track == null) {
                continue;
            }
            String target = track.target() == null ? "" : track.target();
            groups.computeIfAbsent(target, ignored -> new ArrayList<>()).add(track);
        }
        return groups;
    }

    /**
     * Drops expansion entries for targets that no longer exist, marks new targets as expanded, and
     * clears the group selection if its target vanished.
     */
    private void reconcileExpandedGroups(LinkedHashMap<String, List<EditableTrack>> groupedTracks) {
        groupExpanded.keySet().removeIf(key -> !groupedTracks.containsKey(key));
        for (String key : groupedTracks.keySet()) {
            groupExpanded.putIfAbsent(key, true);
        }
        if (!selectedGroupTarget.isBlank() && !groupedTracks.containsKey(selectedGroupTarget)) {
            selectedGroupTarget = "";
        }
    }

    /**
     * Counts one header row per group, plus its tracks when expanded. Example: groups of 3 and 2
     * tracks with the second collapsed give 1 + 3 + 1 = 5 rows, or 80 px.
     */
    private int visibleRowCount(LinkedHashMap<String, List<EditableTrack>> groupedTracks) {
        int count = 0;
        for (Map.Entry<String, List<EditableTrack>> entry : groupedTracks.entrySet()) {
            count++;
            if (groupExpanded.getOrDefault(entry.getKey(), true)) {
                count += entry.getValue().size();
            }
        }
        return count;
    }

    private void renderGroupRow(GuiGraphicsExtractor ctx, Font tr, String target, int y, int rowIndex, int rangeStart, float pxPerFrame, int mouseX, int mouseY, boolean selected, boolean expanded, List<EditableTrack> tracks) {
        int dopeTop = top + HEADER_H;
        int dopeBottom = top + Math.max(HEADER_H + 1, height - CURVE_H);
        // Rows lying wholly outside the sheet are skipped. Partly visible rows are drawn and
        // trimmed by the scissor set in render.
        if (y + ROW_H < dopeTop || y > dopeBottom) {
            return;
        }

        int accent = 0xFFFFC15A;
        boolean hoveredRow = mouseX >= left && mouseX < left + width && mouseY >= y && mouseY < y + ROW_H;

        // Background shading alternates on rowIndex, which counts header and track rows together,
        // so the stripes run continuously across groups.
        int rowBg = (rowIndex & 1) == 0
            ? InspectorCyberUi.withAlpha(0xD9101626, 188)
            : InspectorCyberUi.withAlpha(0xD90A0F1A, 202);
        ctx.fill(left, y, left + width, y + ROW_H, rowBg);
        if (hoveredRow) {
            ctx.fill(left + 1, y, left + width - 1, y + ROW_H, InspectorCyberUi.withAlpha(accent, 32));
        }
        if (selected) {
            ctx.fill(left + 1, y, left + TRACK_LIST_W - 1, y + ROW_H, InspectorCyberUi.withAlpha(accent, 70));
            ctx.fill(left + 1, y, left + 3, y + ROW_H, InspectorCyberUi.withAlpha(accent, 245));
        }

        drawAccordionGlyph(ctx, left + 8, y + 4, expanded, InspectorCyberUi.withAlpha(0xFF00E4FF, 225));

        String label = target.isBlank() ? "(untargeted)" : target;
        label = tr.plainSubstrByWidth(label, TRACK_LIST_W - 34);
        ctx.text(tr, label, left + 20, y + 4, selected ? 0xFFFFFFFF : 0xFFD7ECFF);
        ctx.text(tr, "ALL", left + TRACK_LIST_W - 20, y + 4, InspectorCyberUi.withAlpha(accent, 220));

        // Group diamonds mark each distinct key frame found on the group's transform tracks.
        for (int frame : collectGroupFrames(tracks)) {
            int kx = (int) (left + TRACK_LIST_W + 4 + ((frame - rangeStart) * pxPerFrame));
            int ky = y + (ROW_H / 2);
            drawDiamond(ctx, kx, ky, 2, InspectorCyberUi.withAlpha(accent, 205));
        }
    }

    private void renderTrackRow(GuiGraphicsExtractor ctx, Font tr, EditableTrack track, int y, int rowIndex, int rangeStart, float pxPerFrame, int mouseX, int mouseY, boolean selectedTrack, int selectedKeyIndex) {
        int dopeTop = top + HEADER_H;
        int dopeBottom = top + Math.max(HEADER_H + 1, height - CURVE_H);
        if (y + ROW_H < dopeTop || y > dopeBottom) {
            return;
        }

        boolean hoveredRow = mouseX >= left && mouseX < left + width && mouseY >= y && mouseY < y + ROW_H;
        int accent = channelAccent(track);

        int rowBg = (rowIndex & 1) == 0
            ? InspectorCyberUi.withAlpha(0xD9101626, 176)
            : InspectorCyberUi.withAlpha(0xD90A0F1A, 194);
        ctx.fill(left, y, left + width, y + ROW_H, rowBg);
        if (hoveredRow) {
            ctx.fill(left + 1, y, left + width - 1, y + ROW_H, InspectorCyberUi.withAlpha(accent, 34));
        }
        if (selectedTrack) {
            ctx.fill(left + 1, y, left + TRACK_LIST_W - 1, y + ROW_H, InspectorCyberUi.withAlpha(accent, 74));
            ctx.fill(left + 1, y, left + 3, y + ROW_H, InspectorCyberUi.withAlpha(accent, 245));
        }

        // The label comes from the channel when one is set, otherwise from the track name,
        // truncated to fit the label column.
        String label = track.channel() == null ? track.name() : track.channel().label();
        label = tr.plainSubstrByWidth(label, TRACK_LIST_W - 28);
        ctx.text(tr, label, left + 20, y + 4, selectedTrack ? 0xFFFFFFFF : 0xFFD7ECFF);
        String interp = switch (track.interpolation()) {
            case BEZIER -> "B";
            case LINEAR -> "L";
            case STEP -> "S";
        };
        ctx.text(tr, interp, left + TRACK_LIST_W - 10, y + 4, InspectorCyberUi.withAlpha(accent, 230));

        for (int i = 0; i < track.keys().size(); i++) {
            CurveKey key = track.keys().get(i);
            int kx = (int) (left + TRACK_LIST_W + 4 + ((key.frame - rangeStart) * pxPerFrame));
            int ky = y + (ROW_H / 2);
            int color = InspectorCyberUi.withAlpha(accent, 220);
            // The selected key gets a radius-5 halo behind a white radius-4 diamond. This applies
            // only on the selected track.
            if (selectedTrack && selectedKeyIndex >= 0 && i == selectedKeyIndex) {
                color = 0xFFFFFFFF;
                drawDiamond(ctx, kx, ky, 5, InspectorCyberUi.withAlpha(0xFFFFC15A, 170));
            }
            drawDiamond(ctx, kx, ky, 4, color);
        }
    }

    /**
     * Linear scan of the rows from the last render. mouseClicked limits mouseY to the sheet first,
     * so rows scrolled out of view cannot be hit.
     */
    private RowHit findRowHit(double mouseY) {
        for (RowHit hit : rowHits) {
            if (mouseY >= hit.y0 && mouseY < hit.y1) {
                return hit;
            }
        }
        return null;
    }

    /**
     * Plots the track across the playback range, one sample per pixel column. Each value is mapped
     * to height between the min and max from computeCurveMinMax, then key markers are drawn over
     * the curve.
     */
    private void drawCurveMonitor(GuiGraphicsExtractor ctx, EditableTrack track, int rangeStart, int rangeEnd, int curveTop) {
        int gLeft = left + 6;
        int gTop = curveTop + HEADER_H + 2;
        int gRight = left + width - 6;
        int gBottom = top + height - 6;
        int curveAccent = channelAccent(track);

        ctx.fill(gLeft, gTop, gRight, gBottom, InspectorCyberUi.withAlpha(0xD9101626, 208));
        ctx.outline(gLeft, gTop, gRight - gLeft, gBottom - gTop, InspectorCyberUi.withAlpha(curveAccent, 180));

        int w = Math.max(1, gRight - gLeft - 1);
        int h = Math.max(1, gBottom - gTop - 1);
        for (int gy = gTop + 4; gy < gBottom; gy += 10) {
            ctx.fill(gLeft + 1, gy, gRight - 1, gy + 1, InspectorCyberUi.withAlpha(0xFF00E4FF, 21));
        }

        MinMax minMax = computeCurveMinMax(track, rangeStart, rangeEnd);
        float min = minMax.min;
        float max = minMax.max;
        // A zero line is drawn only when the value range straddles zero. Example: min −2, max 6
        // and plot height 40 give zeroNorm 0.25, so the line sits 10 px above gBottom.
        if (min < 0.0f && max > 0.0f) {
            float zeroNorm = (0.0f - min) / (max - min);
            int zy = gBottom - (int) (zeroNorm * h);
            ctx.horizontalLine(gLeft, gRight - 1, zy, InspectorCyberUi.withAlpha(0xFF00E4FF, 94));
        }

        int prevX = -1;
        int prevY = -1;
        float span = Math.max(1f, (float) (rangeEnd - rangeStart));
        for (int px = 0; px <= w; px++) {
            float t = px / (float) w;
            float frame = rangeStart + (span * t);
            float value = evaluateTrackAt(track, frame);
            // A non-finite result falls back to mid-height. Values outside min..max are clamped to
            // the plot edges.
            float norm = (value - min) / (max - min);
            if (!Float.isFinite(norm)) {
                norm = 0.5f;
            }
            norm = Math.max(0f, Math.min(1f, norm));

            int x = gLeft + px;
            int y = gBottom - Math.round(norm * h);
            if (prevX >= 0) {
                drawPlotLine(ctx, prevX, prevY, x, y, InspectorCyberUi.withAlpha(curveAccent, 225));
            }
            prevX = x;
            prevY = y;
        }

        // Markers use each key's stored value and frame, clamped to the plot. Keys outside the
        // range therefore sit on the left or right edge.
        for (CurveKey key : track.keys()) {
            if (key == null) {
                continue;
            }
            float norm = (key.value - min) / (max - min);
            norm = Math.max(0f, Math.min(1f, norm));
            float frameT = (key.frame - rangeStart) / span;
            frameT = Math.max(0f, Math.min(1f, frameT));
            int x = gLeft + Math.round(frameT * w);
            int y = gBottom - Math.round(norm * h);
            drawDiamond(ctx, x, y, 2, InspectorCyberUi.withAlpha(0xFFFFC15A, 210));
        }
    }

    /**
     * Samples at least 32 intervals, or two per frame. For frames 0..100 that is 202 intervals and
     * 203 samples. Non-finite samples are skipped. A flat curve is widened by ±1 so normalising
     * never divides by near zero. With no finite sample, the range is ±1 around
     * track.evaluate(rangeStart).
     */
    private static MinMax computeCurveMinMax(EditableTrack track, int rangeStart, int rangeEnd) {
        float min = Float.POSITIVE_INFINITY;
        float max = Float.NEGATIVE_INFINITY;

        int sampleCount = Math.max(32, (rangeEnd - rangeStart + 1) * 2);
        for (int i = 0; i <= sampleCount; i++) {
            float frame = rangeStart + ((rangeEnd - rangeStart) * (i / (float) sampleCount));
            float value = evaluateTrackAt(track, frame);
            if (!Float.isFinite(value)) {
                continue;
            }
            min = Math.min(min, value);
            max = Math.max(max, value);
        }

        if (!Float.isFinite(min) || !Float.isFinite(max)) {
            float fallback = track == null ? 0f : track.evaluate(rangeStart);
            min = fallback - 1f;
            max = fallback + 1f;
        } else if (Math.abs(max - min) < 0.0001f) {
            min -= 1f;
            max += 1f;
        }
        return new MinMax(min, max);
    }

    /**
     * Local evaluator used for plotting. It expects keys sorted by ascending frame and holds the
     * first or last key's value outside their span.
     */
    private static float evaluateTrackAt(EditableTrack track, float frame) {
        if (track == null || track.keys().isEmpty()) {
            return 0f;
        }
        if (track.keys().size() == 1) {
            return track.keys().get(0).value;
        }

        if (frame <= track.keys().get(0).frame) {
            return track.keys().get(0).value;
        }

        CurveKey last = track.keys().get(track.keys().size() - 1);
        if (frame >= last.frame) {
            return last.value;
        }

        // Here frame lies strictly between the first and last key frames, so the loop always finds
        // a key at or after it, with i at least 1.
        CurveKey k0 = track.keys().get(0);
        CurveKey k1 = track.keys().get(1);
        for (int i = 1; i < track.keys().size(); i++) {
            CurveKey candidate = track.keys().get(i);
            if (frame <= candidate.frame) {
                k1 = candidate;
                k0 = track.keys().get(i - 1);
                break;
            }
        }

        // A floor of 1 on dt keeps t finite when two neighbouring keys share a frame.
        float dt = Math.max(1f, k1.frame - k0.frame);
        float t = (frame - k0.frame) / dt;
        t = Math.max(0f, Math.min(1f, t));

        if (track.interpolation() == InterpolationMode.STEP) {
            return k0.value;
        }
        // Linear example: keys at (10, 2) and (20, 6) at frame 15 give t = 0.5 and value 4.
        if (track.interpolation() == InterpolationMode.LINEAR) {
            return k0.value + ((k1.value - k0.value) * t);
        }

        // Cubic Hermite segment using the keys' tangents scaled by segment length.
        float t2 = t * t;
        float t3 = t2 * t;
        // Hermite basis weights: at t = 0 only h00 is 1, giving k0.value; at t = 1 only h01 is 1,
        // giving k1.value. Between those points the tangent terms bend the curve.
        float h00 = (2f * t3) - (3f * t2) + 1f;
        float h10 = t3 - (2f * t2) + t;
        float h01 = (-2f * t3) + (3f * t2);
        float h11 = t3 - t2;
        return (h00 * k0.value)
            + (h10 * (k0.outTangent * dt))
            + (h01 * k1.value)
            + (h11 * (k1.inTangent * dt));
    }

    /**
     * Steps along the longer axis one pixel at a time, rounding the other axis. Example: a rise of
     * 5 over 1 column plots 6 pixels, so steep jumps stay connected.
     */
    private static void drawPlotLine(GuiGraphicsExtractor ctx, int x0, int y0, int x1, int y1, int color) {
        int dx = x1 - x0;
        int dy = y1 - y0;
        int steps = Math.max(Math.abs(dx), Math.abs(dy));
        if (steps <= 0) {
            ctx.fill(x0, y0, x0 + 1, y0 + 1, color);
            return;
        }

        for (int i = 0; i <= steps; i++) {
            int x = Math.round(x0 + dx * (i / (float) steps));
            int y = Math.round(y0 + dy * (i / (float) steps));
            ctx.fill(x, y, x + 1, y + 1, color);
        }
    }

    /**
     * Half-open bounds from the last render: the right and bottom edges are outside.
     */
    private boolean inside(double x, double y) {
        return x >= left && x < left + width && y >= top && y < top + height;
    }

    /**
     * Draws one horizontal run per row, 2 × (radius − |dy|) + 1 wide. Radius 2 gives rows of 1, 3,
     * 5, 3 and 1 pixels.
     */
    private static void drawDiamond(GuiGraphicsExtractor ctx, int cx, int cy, int radius, int color) {
        for (int dy = -radius; dy <= radius; dy++) {
            int w = radius - Math.abs(dy);
            ctx.fill(cx - w, cy + dy, cx + w + 1, cy + dy + 1, color);
        }
    }

    /**
     * Expanded draws a downward triangle from rows 7, 5 and 3 px wide. Collapsed draws a
     * right-pointing one from columns 7, 5 and 3 px tall.
     */
    private static void drawAccordionGlyph(GuiGraphicsExtractor ctx, int x, int y, boolean expanded, int color) {
        if (expanded) {
            ctx.fill(x, y + 2, x + 7, y + 3, color);
            ctx.fill(x + 1, y + 3, x + 6, y + 4, color);
            ctx.fill(x + 2, y + 4, x + 5, y + 5, color);
            return;
        }
        ctx.fill(x + 2, y, x + 3, y + 7, color);
        ctx.fill(x + 3, y + 1, x + 4, y + 6, color);
        ctx.fill(x + 4, y + 2, x + 5, y + 5, color);
    }

    /**
     * An 86×14 box with minus and plus boxes at its ends and a centred label with the value.
     * render's hit rectangles copy these offsets.
     */
    private static void drawTimingControl(GuiGraphicsExtractor ctx, Font tr, int x, int y, String label, int value, int accent) {
        int w = 86;
        int h = 14;
        ctx.fill(x, y, x + w, y + h, InspectorCyberUi.withAlpha(0xD9101626, 216));
        ctx.outline(x, y, w, h, InspectorCyberUi.withAlpha(accent, 190));

        ctx.fill(x + 2, y + 1, x + 14, y + h - 1, InspectorCyberUi.withAlpha(0xD90A0F1A, 220));
        ctx.fill(x + w - 14, y + 1, x + w - 2, y + h - 1, InspectorCyberUi.withAlpha(0xD90A0F1A, 220));

        ctx.text(tr, "-", x + 6, y + 3, 0xFFD7ECFF);
        ctx.text(tr, "+", x + w - 10, y + 3, 0xFFD7ECFF);

        String text = label + " " + value;
        ctx.centeredText(tr, text, x + (w / 2), y + 3, 0xFFD7ECFF);
    }

    /**
     * Picks an accent per channel family. The switch has no default, so it covers every
     * TrackChannel constant; a null channel uses the first accent.
     */
    private static int channelAccent(EditableTrack track) {
        if (track == null || track.channel() == null) {
            return 0xFF00E4FF;
        }
        return switch (track.channel()) {
            case POSITION_X, POSITION_Y, POSITION_Z -> 0xFF00E4FF;
            case ROTATION_X, ROTATION_Y, ROTATION_Z -> 0xFFFF2BCF;
            case SCALE_X, SCALE_Y, SCALE_Z -> 0xFF4CFF9E;
            case MORPH_WEIGHT -> 0xFFFFC15A;
            case IK_ENABLE -> 0xFF00E4FF;
        };
    }

    /**
     * Collects distinct key frames in first-seen order without sorting, using a list contains
     * check for each key.
     */
    private static List<Integer> collectGroupFrames(List<EditableTrack> tracks) {
        List<Integer> frames = new ArrayList<>();
        if (tracks == null) {
            return frames;
        }
        for (EditableTrack track : tracks) {
            if (track == null || !isTransformChannel(track.channel())) {
                continue;
            }
            for (CurveKey key : track.keys()) {
                if (key == null || frames.contains(key.frame)) {
                    continue;
                }
                frames.add(key.frame);
            }
        }
        return frames;
    }

    /**
     * True only for the nine position, rotation and scale axes. MORPH_WEIGHT, IK_ENABLE and null
     * give false.
     */
    private static boolean isTransformChannel(TrackChannel channel) {
        if (channel == null) {
            return false;
        }
        return switch (channel) {
            case POSITION_X, POSITION_Y, POSITION_Z, ROTATION_X, ROTATION_Y, ROTATION_Z, SCALE_X, SCALE_Y, SCALE_Z -> true;
            default -> false;
        };
    }

    /**
     * NONE means no stepper is held; the other four name the button being pressed.
     */
    private enum TimingHold {
        NONE,
        FPS_DEC,
        FPS_INC,
        LEN_DEC,
        LEN_INC
    }

    /**
     * Half-open screen rectangle. The empty one has zero area, so its contains is always false.
     */
    private record HitRect(int x0, int y0, int x1, int y1) {
        static HitRect empty() {
            return new HitRect(0, 0, 0, 0);
        }

        boolean contains(double x, double y) {
            return x >= x0 && x < x1 && y >= y0 && y < y1;
        }
    }

    /**
     * Screen-space vertical extent of a row. The track is null for group headers; toggle is empty
     * for track rows.
     */
    private record RowHit(int y0, int y1, String target, EditableTrack track, HitRect toggle) {
    }

    private record MinMax(float min, float max) {
    }

    /**
     * Runs each render to repair the selection. With no tracks, everything is cleared. A valid
     * group selection keeps the track cleared. A missing or unknown track id falls back to the
     * clip's first track. A key index out of range becomes −1.
     */
    private void ensureTrackSelection(InspectorSession session, EditableClip clip,
                                      LinkedHashMap<String, List<EditableTrack>> groupedTracks) {
        if (clip == null || clip.tracks().isEmpty()) {
            selectedGroupTarget = "";
            session.selection().setTrackId("");
            session.selection().setKeyIndex(-1);
            return;
        }

        if (!selectedGroupTarget.isBlank() && groupedTracks.containsKey(selectedGroupTarget)) {
            session.selection().setTrackId("");
            session.selection().setKeyIndex(-1);
            return;
        }

        EditableTrack selected = clip.findTrack(session.selection().trackId()).orElse(null);
        if (selected == null) {
            String firstTrackId = clip.tracks().get(0).id();
            session.selection().setTrackId(firstTrackId);
            session.selection().setKeyIndex(-1);
            return;
        }

        int keyIndex = session.selection().keyIndex();
        if (keyIndex < 0 || keyIndex >= selected.keys().size()) {
            session.selection().setKeyIndex(-1);
        }
    }
}
