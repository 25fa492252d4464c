/*
 * Tests the undo history of InspectorSession. It covers undo and redo of single keyframe edits, a
 * group of edits undone as one step, a new edit dropping the redo steps, and the clearing of
 * history when a new clip replaces the current one. Each test opens its own session with a null
 * source.
 */
package com.jaltevia.customs.inspector3d.session;

import com.jaltevia.customs.inspector3d.timeline.TrackChannel;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class InspectorSessionUndoTest {
    private static final String HIPS_X = "Hips::POSITION_X";

    /**
     * Reads the Hips X position at frame 10, the frame every edit here writes.
     */
    private static float hipsX(InspectorSession session) {
        return session.boneChannelValueAtFrame("Hips", TrackChannel.POSITION_X, 10, -1f);
    }

    @Test
    void undoRestoresAClipEditAndRedoReappliesIt() {
        InspectorSession session = InspectorSession.open(null);
        session.createNewAnimation("Walk", 30, 60);
        session.setBoneChannelValueAtFrame("Hips", TrackChannel.POSITION_X, 10, 1.5);
        session.setBoneChannelValueAtFrame("Hips", TrackChannel.POSITION_X, 10, 2.5);

        // The first undo goes from 2.5 back to 1.5. The second removes the track, since the first
        // set created it. Two redos then bring back 2.5.
        session.history().undo();
        assertEquals(1.5f, hipsX(session));
        session.history().undo();
        assertTrue(session.editableClip().findTrack(HIPS_X).isEmpty());
        session.history().redo();
        session.history().redo();
        assertEquals(2.5f, hipsX(session));
    }

    @Test
    void groupedEditsUndoAsOneStepAndANewEditDropsRedo() {
        InspectorSession session = InspectorSession.open(null);
        session.createNewAnimation("Walk", 30, 60);
        // Both sets fall inside one group, so the single undo below removes the track they
        // created.
        session.history().beginGroup();
        session.setBoneChannelValueAtFrame("Hips", TrackChannel.POSITION_X, 10, 1.5);
        session.setBoneChannelValueAtFrame("Hips", TrackChannel.POSITION_X, 10, 2.5);
        session.history().endGroup();

        session.history().undo();
        assertTrue(session.editableClip().findTrack(HIPS_X).isEmpty());
        // An edit on another channel after the undo drops the redo steps, so the redo below does
        // not bring the Hips track back.
        session.setBoneChannelValueAtFrame("Hips", TrackChannel.ROTATION_Y, 10, 90);
        session.history().redo();
        assertTrue(session.editableClip().findTrack(HIPS_X).isEmpty());
    }

    @Test
    void replacingTheClipClearsHistory() {
        InspectorSession session = InspectorSession.open(null);
        session.setBoneChannelValueAtFrame("Hips", TrackChannel.POSITION_X, 10, 1.5);
        // The earlier edit was made before the new clip replaced the old one; the undo afterwards
        // must not bring back the old clip, so the name stays "Walk".
        session.createNewAnimation("Walk", 30, 60);
        session.history().undo();
        assertEquals("Walk", session.editableClip().name());
    }
}
