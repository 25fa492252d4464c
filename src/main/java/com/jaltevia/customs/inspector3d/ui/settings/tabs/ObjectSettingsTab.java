/*
 * A read-only tab that shows location, rotation and scale for the selected bone. It reads the
 * transform from the bone's local matrix through readTransformValues, which falls back to an
 * identity transform whenever there is no valid bone. render formats each component with fmt, and
 * handleAction accepts no actions.
 */
package com.jaltevia.customs.inspector3d.ui.settings.tabs;

import com.jaltevia.customs.fbxmoffler.core.Bone;
import com.jaltevia.customs.fbxmoffler.core.FBXModel;
import com.jaltevia.customs.inspector3d.scene.InspectorSceneNode;
import com.jaltevia.customs.inspector3d.session.InspectorSession;

import java.util.Locale;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class ObjectSettingsTab implements InspectorSettingsTab {

    @Override
    public InspectorSettingsTabId id() {
        return InspectorSettingsTabId.OBJECT;
    }

    @Override
    public void render(InspectorSettingsTabContext ctx, InspectorSession session, InspectorSceneNode sceneSelection) {
        // Every row below reads from this one snapshot, so all nine values come from the same
        // matrix.
        TransformValues transform = readTransformValues(session, sceneSelection);

        ctx.title("Object");
        ctx.info("Location X", fmt(transform.location.x, "m"));
        ctx.info("Location Y", fmt(transform.location.y, "m"));
        ctx.info("Location Z", fmt(transform.location.z, "m"));
        ctx.info("Rotation X", fmt(transform.rotation.x, "deg"));
        ctx.info("Rotation Y", fmt(transform.rotation.y, "deg"));
        ctx.info("Rotation Z", fmt(transform.rotation.z, "deg"));
        // The label is fixed; it matches the XYZ Euler decomposition that readTransformValues
        // uses.
        ctx.info("Mode", "XYZ Euler");
        ctx.info("Scale X", fmt(transform.scale.x, ""));
        ctx.info("Scale Y", fmt(transform.scale.y, ""));
        ctx.info("Scale Z", fmt(transform.scale.z, ""));
        ctx.hint("Select a bone in scene tree for real values.");
    }

    @Override
    public boolean handleAction(String actionId, InspectorSession session, InspectorSceneNode sceneSelection) {
        // The tab has no actions, so every id is reported as unhandled.
        return false;
    }

    /**
     * Returns zero location, zero rotation and unit scale unless the selection is a bone whose
     * index is in range and whose local transform exists. Only then are the values replaced with
     * ones decoded from the matrix.
     */
    private TransformValues readTransformValues(InspectorSession session, InspectorSceneNode sceneSelection) {
        TransformValues out = new TransformValues();
        out.location.set(0.0f, 0.0f, 0.0f);
        out.rotation.set(0.0f, 0.0f, 0.0f);
        out.scale.set(1.0f, 1.0f, 1.0f);

        // Meshes, animations and an empty selection all keep the identity defaults.
        if (sceneSelection == null || sceneSelection.type() != InspectorSceneNode.NodeType.BONE) {
            return out;
        }

        // A negative index means the id could not be parsed as a bone; the next check handles it
        // together with an out-of-range index or a missing model.
        int index = InspectorSettingsTabUtils.parseBoneIndex(sceneSelection.id());
        FBXModel model = session.model();
        if (index < 0 || model == null || model.bones == null || index >= model.bones.length) {
            return out;
        }

        Bone bone = model.bones[index];
        if (bone == null || bone.localTransform == null) {
            return out;
        }

        bone.localTransform.getTranslation(out.location);
        bone.localTransform.getScale(out.scale);
        // The unnormalized form pulls out the rotation without assuming unit scale, so a scaled
        // bone still yields a usable quaternion.
        Quaternionf q = bone.localTransform.getUnnormalizedRotation(new Quaternionf());
        // JOML returns the angles in radians. The conversion below turns them into degrees, so a
        // quarter turn of about 1.5708 rad is shown as 90.000 deg.
        Vector3f euler = q.getEulerAnglesXYZ(new Vector3f());
        out.rotation.set(
                (float) Math.toDegrees(euler.x),
                (float) Math.toDegrees(euler.y),
                (float) Math.toDegrees(euler.z)
        );
        return out;
    }

    /**
     * Uses Locale.ROOT so the decimal mark is always a dot. NaN and infinite values print as zero.
     * For example, (1.23456, "m") gives "1.235 m", and a blank suffix adds no trailing space.
     */
    private String fmt(float value, String suffix) {
        String unit = suffix == null || suffix.isBlank() ? "" : " " + suffix;
        return String.format(Locale.ROOT, "%.3f%s", Float.isFinite(value) ? value : 0.0f, unit);
    }

    /**
     * A scratch holder for the three vectors that readTransformValues fills.
     */
    private static final class TransformValues {
        private final Vector3f location = new Vector3f();
        private final Vector3f rotation = new Vector3f();
        private final Vector3f scale = new Vector3f();
    }
}
