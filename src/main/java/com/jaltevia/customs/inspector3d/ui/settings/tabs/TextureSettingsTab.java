/*
 * A tab for maintaining the texture override map. It shows the flip-UV state and the number of
 * override entries, and offers seeding missing slots, trimming unused ones or flipping UVs. All
 * three actions go through shared helpers.
 */
package com.jaltevia.customs.inspector3d.ui.settings.tabs;

import com.jaltevia.customs.fbxmoffler.preset.ModelPresetConfig;
import com.jaltevia.customs.inspector3d.scene.InspectorSceneNode;
import com.jaltevia.customs.inspector3d.session.InspectorSession;

public final class TextureSettingsTab implements InspectorSettingsTab {
    @Override public InspectorSettingsTabId id() { return InspectorSettingsTabId.TEXTURE; }

    @Override
    public void render(InspectorSettingsTabContext ctx, InspectorSession session, InspectorSceneNode sceneSelection) {
        ModelPresetConfig cfg = session.renderConfig();
        // A missing config or override map counts as zero entries.
        int count = cfg == null || cfg.textureOverrides == null ? 0 : cfg.textureOverrides.size();
        ctx.title("Texture");
        // With no config the flag is shown as Off rather than failing.
        ctx.info("Flip UV", cfg != null && cfg.flipUv ? "On" : "Off");
        ctx.info("Override Entries", String.valueOf(count));
        ctx.action("Seed Missing Slots", "tex.seed");
        ctx.action("Trim Unused Slots", "tex.trim");
        ctx.action("Toggle Flip UV", "tex.flip");
        ctx.hint("Texture override map maintenance.");
    }

    @Override
    public boolean handleAction(String actionId, InspectorSession session, InspectorSceneNode sceneSelection) {
        switch (actionId) {
            case "tex.seed" -> InspectorSettingsTabUtils.seedMissingTextureSlots(session);
            case "tex.trim" -> InspectorSettingsTabUtils.trimUnusedTextureSlots(session);
            // This is the same toggle as the render tab's flip action.
            case "tex.flip" -> InspectorSettingsTabUtils.toggleFlipUv(session);
            default -> { return false; }
        }
        return true;
    }
}
