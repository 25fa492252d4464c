/*
 * A playback tab: it shows the active clip, the current frame against the end of the range, and
 * whether playback is running. It offers play/pause, stop and moving to the next clip. All state
 * is read from, and written to, the session's playback object.
 */
package com.jaltevia.customs.inspector3d.ui.settings.tabs;

import com.jaltevia.customs.inspector3d.scene.InspectorSceneNode;
import com.jaltevia.customs.inspector3d.session.InspectorSession;

public final class ToolSettingsTab implements InspectorSettingsTab {
    @Override public InspectorSettingsTabId id() { return InspectorSettingsTabId.TOOL; }

    @Override
    public void render(InspectorSettingsTabContext ctx, InspectorSession session, InspectorSceneNode sceneSelection) {
        ctx.title("Tool");
        ctx.info("Active Clip", InspectorSettingsTabUtils.clipName(session));
        ctx.info("Frame", session.playback().currentFrame() + " / " + session.playback().rangeEnd());
        ctx.info("State", session.playback().playing() ? "Playing" : "Paused");
        // The button's label follows the playing state, while its id stays "tool.play" either way.
        ctx.action(session.playback().playing() ? "Pause" : "Play", "tool.play");
        ctx.action("Stop", "tool.stop");
        ctx.action("Next Clip", "tool.next_clip");
        ctx.hint("Playback + active clip controls.");
    }

    @Override
    public boolean handleAction(String actionId, InspectorSession session, InspectorSceneNode sceneSelection) {
        switch (actionId) {
            // One id both starts and pauses playback by inverting the current flag.
            case "tool.play" -> session.playback().setPlaying(!session.playback().playing());
            case "tool.stop" -> session.playback().stop();
            // A step of 1 moves forward to the next clip; the helper decides what happens after
            // the last one.
            case "tool.next_clip" -> InspectorSettingsTabUtils.cycleClip(session, 1);
            default -> { return false; }
        }
        return true;
    }
}
