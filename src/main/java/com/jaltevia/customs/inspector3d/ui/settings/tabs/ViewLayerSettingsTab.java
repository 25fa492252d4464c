/*
 * A tab of hierarchy shortcuts: it counts the scene-tree nodes and selects the first bone, mesh or
 * animation node, or expands or collapses the whole tree. Every action works from
 * session.sceneRoot().
 */
package com.jaltevia.customs.inspector3d.ui.settings.tabs;

import com.jaltevia.customs.inspector3d.scene.InspectorSceneNode;
import com.jaltevia.customs.inspector3d.session.InspectorSession;

public final class ViewLayerSettingsTab implements InspectorSettingsTab {
    @Override public InspectorSettingsTabId id() { return InspectorSettingsTabId.VIEW_LAYER; }

    @Override
    public void render(InspectorSettingsTabContext ctx, InspectorSession session, InspectorSceneNode sceneSelection) {
        ctx.title("View Layer");
        ctx.info("Node Count", String.valueOf(InspectorSettingsTabUtils.countNodes(session.sceneRoot())));
        ctx.action("Select First Bone", "view.bone");
        ctx.action("Select First Mesh", "view.mesh");
        ctx.action("Select First Clip", "view.anim");
        ctx.action("Toggle Expand All", "view.expand_toggle");
        ctx.hint("Hierarchy selection shortcuts.");
    }

    @Override
    public boolean handleAction(String actionId, InspectorSession session, InspectorSceneNode sceneSelection) {
        switch (actionId) {
            case "view.bone" -> selectNode(session, InspectorSceneNode.NodeType.BONE);
            case "view.mesh" -> selectNode(session, InspectorSceneNode.NodeType.MESH);
            case "view.anim" -> selectNode(session, InspectorSceneNode.NodeType.ANIMATION);
            // The whole tree is toggled at once, starting from the root.
            case "view.expand_toggle" -> InspectorSettingsTabUtils.toggleExpandedTree(session.sceneRoot());
            default -> { return false; }
        }
        return true;
    }

    /**
     * Only the scene node id is updated; the selected track and key index are left as they are. If
     * no node of the requested type exists, the selection does not change, but the action still
     * reports as handled.
     */
    private void selectNode(InspectorSession session, InspectorSceneNode.NodeType type) {
        InspectorSceneNode found = InspectorSettingsTabUtils.findFirstNode(session.sceneRoot(), type);
        if (found != null) session.selection().setSceneNodeId(found.id());
    }
}
