/*
 * Checks that dragging a key across the timeline in several mouse moves makes one history entry: a
 * single undo puts the key back at its starting frame.
 */
package com.jaltevia.customs.inspector3d.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jaltevia.customs.inspector3d.session.InspectorSession;
import com.jaltevia.customs.inspector3d.timeline.TrackChannel;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;

import org.junit.jupiter.api.Test;

class InspectorTimelinePanelTest {
    @Test
    void aKeyDragOfManyMovesUndoesAsOneStep() {
        // Opened with null, so no preset backs the session; a 60-frame clip at 30 fps gets one
        // Hips X key at frame 10.
        InspectorSession session = InspectorSession.open(null);
        session.createNewAnimation("Walk", 30, 60);
        session.setBoneChannelValueAtFrame("Hips", TrackChannel.POSITION_X, 10, 1.5);
        InspectorTimelinePanel panel = new InspectorTimelinePanel();
        // 432 px wide over frames 0..60 gives 4 px a frame from x 184; the Hips group row is y 20..36, its track 36..52.
        panel.render(new GuiGraphicsExtractor(), new Font(), 0, 0, 432, 200, session, -1, -1);

        // x 224 is frame 10 (184 + 10 × 4) and y 44 is inside the Hips track row, so the press
        // lands on the key.
        panel.mouseClicked(224, 44, 0, session);
        panel.mouseDragged(264, 44, 0, session);
        // The two drag steps reach frames 20 (x 264) and 30 (x 304); they must merge into one undo
        // step.
        panel.mouseDragged(304, 44, 0, session);
        panel.mouseReleased(new MouseButtonEvent(304, 44, 0, 0), session);
        assertEquals(30, session.selectedTrack().keys().get(0).frame);

        session.history().undo();
        assertEquals(10, session.editableClip().findTrack("Hips::POSITION_X").orElseThrow().keys().get(0).frame);
    }
}
