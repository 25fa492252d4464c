package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.rendertype.RenderType;

/** Stand-in for Minecraft's submit node storage (not the real game): keeps each submit, with a copy of its pose. */
public class SubmitNodeStorage implements SubmitNodeCollector {
    private final List<CustomGeometry> customGeometry = new ArrayList<>();

    @Override
    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
        PoseStack copy = new PoseStack();
        copy.last().pose().set(poseStack.last().pose());
        copy.last().normal().set(poseStack.last().normal());
        customGeometry.add(new CustomGeometry(copy.last(), renderType, renderer));
    }

    /** Host side: the submits kept since the last clear. */
    public List<CustomGeometry> customGeometry() {
        return customGeometry;
    }

    public void clear() {
        customGeometry.clear();
    }

    /** One submit of custom geometry. */
    public record CustomGeometry(PoseStack.Pose pose, RenderType renderType, CustomGeometryRenderer renderer) {
    }
}
