package net.minecraft.client.renderer.state.level;

/** Stand-in for Minecraft's camera render state (not the real game): what a frame's submits know of the camera. */
public class CameraRenderState {
}
