package net.minecraft;

import com.mojang.blaze3d.vertex.VertexConsumer;

/** Stand-in for Minecraft's vertex consumer under its intermediary name (not the real game): a Mojang VertexConsumer. */
public interface class_4588 extends VertexConsumer {
}
