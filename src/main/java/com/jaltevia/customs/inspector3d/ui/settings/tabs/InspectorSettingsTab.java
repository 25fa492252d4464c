/*
 * Contract for one settings panel: id identifies the panel, render draws it into a layout context,
 * and handleAction responds to the action ids that render registered, returning whether it handled
 * one.
 */
package com.jaltevia.customs.inspector3d.ui.settings.tabs;

import com.jaltevia.customs.inspector3d.scene.InspectorSceneNode;
import com.jaltevia.customs.inspector3d.session.InspectorSession;

public interface InspectorSettingsTab {
    InspectorSettingsTabId id();

    void render(InspectorSettingsTabContext ctx, InspectorSession session, InspectorSceneNode selected);

    boolean handleAction(String actionId, InspectorSession session, InspectorSceneNode selected);
}
