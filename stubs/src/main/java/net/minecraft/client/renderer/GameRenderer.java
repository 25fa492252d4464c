/*
 * One new Camera goes both to the superclass constructor and to mainCamera, so both see the same
 * object.
 */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.class_310;
import net.minecraft.class_757;
import net.minecraft.client.Camera;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;

/** Stand-in for Minecraft's game renderer (not the real game): the camera, the main target and the feature dispatcher. */
public class GameRenderer extends class_757 {
    private final Camera mainCamera;
    private final RenderTarget mainRenderTarget = new RenderTarget("Main", true);
    private final FeatureRenderDispatcher featureRenderDispatcher = new FeatureRenderDispatcher();

    public GameRenderer(class_310 client) {
        this(client, new Camera());
    }

    private GameRenderer(class_310 client, Camera mainCamera) {
        super(client, mainCamera);
        this.mainCamera = mainCamera;
    }

    public Camera mainCamera() {
        return mainCamera;
    }

    public RenderTarget mainRenderTarget() {
        return mainRenderTarget;
    }

    public FeatureRenderDispatcher featureRenderDispatcher() {
        return featureRenderDispatcher;
    }
}
