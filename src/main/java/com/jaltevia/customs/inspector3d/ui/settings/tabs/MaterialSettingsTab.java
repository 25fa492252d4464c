/*
 * A settings tab that shows how many material slots the model has and how many texture overrides
 * the render config holds, and offers material-node navigation and an override reset. render shows
 * each action under an id string, and handleAction switches on those same strings, so both methods
 * must use identical ids. The work itself is done by static helpers in InspectorSettingsTabUtils.
 */
package com.jaltevia.customs.inspector3d.ui.settings.tabs;

import com.jaltevia.customs.fbxmoffler.preset.ModelPresetConfig;
import com.jaltevia.customs.inspector3d.scene.InspectorSceneNode;
import com.jaltevia.customs.inspector3d.session.InspectorSession;

public final class MaterialSettingsTab implements InspectorSettingsTab {
    @Override public InspectorSettingsTabId id() { return InspectorSettingsTabId.MATERIAL; }

    @Override
    public void render(InspectorSettingsTabContext ctx, InspectorSession session, InspectorSceneNode sceneSelection) {
        ModelPresetConfig cfg = session.renderConfig();
        // A missing render config or a missing override map both count as zero overrides, so this
        // row never throws on an empty session.
        int overrides = cfg == null || cfg.textureOverrides == null ? 0 : cfg.textureOverrides.size();
        ctx.title("Material");
        ctx.info("Slots", String.valueOf(InspectorSettingsTabUtils.materialIndices(session.model()).size()));
        ctx.info("Overrides", String.valueOf(overrides));
        ctx.action("Prev Material Node", "mat.prev");
        ctx.action("Next Material Node", "mat.next");
        ctx.action("Clear Overrides", "mat.clear");
        ctx.hint("Material-node navigation + override reset.");
    }

    @Override
    public boolean handleAction(String actionId, InspectorSession session, InspectorSceneNode sceneSelection) {
        switch (actionId) {
            // A step of -1 moves back through the material nodes and 1 moves forward; the helper
            // decides what happens at either end.
            case "mat.prev" -> InspectorSettingsTabUtils.cycleMaterialSelection(session, -1);
            case "mat.next" -> InspectorSettingsTabUtils.cycleMaterialSelection(session, 1);
            case "mat.clear" -> InspectorSettingsTabUtils.clearTextureOverrides(session);
            // Unknown ids return false; every matched id returns true, even when the helper has
            // nothing to change.
            default -> { return false; }
        }
        return true;
    }
}
