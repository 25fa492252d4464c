package net.minecraft;

import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Quaternionf;

/** Stand-in for Minecraft's matrix stack under its intermediary name (not the real game): a Mojang PoseStack. */
public class class_4587 extends PoseStack {
    public void method_22903() {
        pushPose();
    }

    public void method_22909() {
        popPose();
    }

    public void method_22904(double x, double y, double z) {
        translate(x, y, z);
    }

    public void method_22907(Quaternionf rotation) {
        mulPose(rotation);
    }
}
