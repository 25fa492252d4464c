/*
 * A tab of live render toggles: the grid, the preview subject and UV flipping. render shows no
 * rows or actions when there is no render config, but handleAction still accepts all three ids.
 */
package com.jaltevia.customs.inspector3d.ui.settings.tabs;

import com.jaltevia.customs.fbxmoffler.preset.ModelPresetConfig;
import com.jaltevia.customs.inspector3d.scene.InspectorSceneNode;
import com.jaltevia.customs.inspector3d.session.InspectorPreviewSubjectMode;
import com.jaltevia.customs.inspector3d.session.InspectorSession;

public final class RenderSettingsTab implements InspectorSettingsTab {
    @Override public InspectorSettingsTabId id() { return InspectorSettingsTabId.RENDER; }

    @Override
    public void render(InspectorSettingsTabContext ctx, InspectorSession session, InspectorSceneNode sceneSelection) {
        ModelPresetConfig cfg = session.renderConfig();
        ctx.title("Render");
        // Without a config only the title and a muted note are shown, and no actions are offered.
        if (cfg == null) {
            ctx.muted("No render config loaded.");
            return;
        }
        ctx.info("Grid", session.showGrid() ? "On" : "Off");
        ctx.info("Preview", session.previewSubjectMode().name());
        ctx.info("Flip UV", cfg.flipUv ? "On" : "Off");
        ctx.action("Toggle Grid", "render.grid");
        ctx.action("Toggle Preview Subject", "render.preview");
        ctx.action("Toggle Flip UV", "render.flip_uv");
        ctx.hint("Live render toggles.");
    }

    @Override
    public boolean handleAction(String actionId, InspectorSession session, InspectorSceneNode sceneSelection) {
        switch (actionId) {
            case "render.grid" -> session.setShowGrid(!session.showGrid());
            // MANNEQUIN switches to LIVE_PLAYER; every other mode switches back to MANNEQUIN.
            case "render.preview" -> session.setPreviewSubjectMode(
                    session.previewSubjectMode() == InspectorPreviewSubjectMode.MANNEQUIN
                            ? InspectorPreviewSubjectMode.LIVE_PLAYER
                            : InspectorPreviewSubjectMode.MANNEQUIN
            );
            // The same helper is used by the texture tab's flip action, so both tabs change the
            // same setting.
            case "render.flip_uv" -> InspectorSettingsTabUtils.toggleFlipUv(session);
            default -> { return false; }
        }
        return true;
    }
}
