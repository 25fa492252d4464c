/*
 * Shows and edits the session's playback settings as the World tab. render displays FPS, frame
 * range and current frame and registers four buttons, each with an action id. handleAction maps
 * those same ids onto playback setters. The id strings in render and handleAction must match
 * exactly, and any id not listed returns false.
 */
package com.jaltevia.customs.inspector3d.ui.settings.tabs;

import com.jaltevia.customs.inspector3d.scene.InspectorSceneNode;
import com.jaltevia.customs.inspector3d.session.InspectorSession;

public final class WorldSettingsTab implements InspectorSettingsTab {

    @Override
    public InspectorSettingsTabId id() {
        return InspectorSettingsTabId.WORLD;
    }

    @Override
    public void render(InspectorSettingsTabContext ctx, InspectorSession session, InspectorSceneNode selected) {
        ctx.title("World");
        ctx.info("FPS", String.valueOf(session.playback().fps()));
        // The range is shown as start and end joined by " - ", for example 0 - 120.
        ctx.info("Range", session.playback().rangeStart() + " - " + session.playback().rangeEnd());
        ctx.info("Frame", String.valueOf(session.playback().currentFrame()));
        ctx.action("FPS +1", "world.fps_inc");
        ctx.action("FPS -1", "world.fps_dec");
        ctx.action("Jump Start", "world.start");
        ctx.action("Jump End", "world.end");
        ctx.hint("Playback rate and frame position.");
    }

    @Override
    public boolean handleAction(String actionId, InspectorSession session, InspectorSceneNode selected) {
        // Returns true only for the four ids that render registers. Values go to the playback
        // setters without checks in this method.
        switch (actionId) {
            case "world.fps_inc" -> {
                // FPS moves by one from the value read at click time, so 24 becomes 25, or 23
                // through the decrement case below.
                session.playback().setFps(session.playback().fps() + 1);
                return true;
            }
            case "world.fps_dec" -> {
                session.playback().setFps(session.playback().fps() - 1);
                return true;
            }
            case "world.start" -> {
                // Both jump actions read the range bound again when the action runs, so they
                // follow any range change made since the last render.
                session.playback().setCurrentFrame(session.playback().rangeStart());
                return true;
            }
            case "world.end" -> {
                session.playback().setCurrentFrame(session.playback().rangeEnd());
                return true;
            }
            default -> {
                return false;
            }
        }
    }
}
