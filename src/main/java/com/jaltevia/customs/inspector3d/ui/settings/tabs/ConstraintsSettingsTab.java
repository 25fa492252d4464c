/*
 * Shows the selected bone's index, its parent and its child count, and offers two actions that
 * move the scene selection to the parent bone or to the first child bone. Both render and
 * handleAction rebuild the relation from the session's model on every call, so nothing is stored
 * between frames.
 */
package com.jaltevia.customs.inspector3d.ui.settings.tabs;

import com.jaltevia.customs.inspector3d.scene.InspectorSceneNode;
import com.jaltevia.customs.inspector3d.session.InspectorSession;

public final class ConstraintsSettingsTab implements InspectorSettingsTab {
    @Override
    public InspectorSettingsTabId id() {
        return InspectorSettingsTabId.CONSTRAINTS;
    }

    @Override
    public void render(InspectorSettingsTabContext ctx, InspectorSession session, InspectorSceneNode selected) {
        InspectorSettingsTabUtils.BoneRelation rel = InspectorSettingsTabUtils.boneRelation(session, selected);
        ctx.title("Constraints");
        ctx.info("Bone Index", rel.boneIndex() < 0 ? "-" : String.valueOf(rel.boneIndex()));
        ctx.info("Parent", rel.parentIndex() < 0 ? "(root)" : String.valueOf(rel.parentIndex()));
        ctx.info("Children", String.valueOf(rel.childIndices().size()));
        ctx.action("Select Parent", "cons.parent");
        ctx.action("Select First Child", "cons.child");
        ctx.hint("Bone parent-child navigation.");
    }

    @Override
    public boolean handleAction(String actionId, InspectorSession session, InspectorSceneNode selected) {
        // Any selection that is not a valid bone gives index -1, and the action is then reported
        // as unhandled.
        InspectorSettingsTabUtils.BoneRelation rel = InspectorSettingsTabUtils.boneRelation(session, selected);
        if (rel.boneIndex() < 0) {
            return false;
        }
        switch (actionId) {
            case "cons.parent" -> {
                // A root bone has parent -1, so the action counts as handled but changes nothing.
                // The new id uses the same "bone:" form that parseBoneIndex reads back.
                if (rel.parentIndex() >= 0) {
                    session.selection().setSceneNodeId("bone:" + rel.parentIndex());
                }
            }
            case "cons.child" -> {
                if (!rel.childIndices().isEmpty()) {
                    session.selection().setSceneNodeId("bone:" + rel.childIndices().get(0));
                }
            }
            default -> {
                return false;
            }
        }
        return true;
    }
}
