/*
 * Renders a model preset into a private offscreen colour and depth texture, turning it about the
 * vertical axis by wall-clock time, so a screen can draw the result through textureView and
 * sampler. Each requestRender sizes the target from the requested GUI size, clears it, and builds
 * an orthographic projection fitted to the transformed model bounds. It then tries a raw OpenGL
 * draw through the client renderer bound to its own framebuffer, and only if that declines does it
 * submit the meshes through the mesh renderer and feature dispatcher. Global render state is saved
 * before drawing and restored afterwards. Calls must come from the render thread, and close
 * releases the GPU objects.
 */
package com.jaltevia.customs.fbxmoffler.render;

import com.jaltevia.customs.fbxmoffler.FBXMoffler;
import com.jaltevia.customs.fbxmoffler.FBXMofflerClient;
import com.jaltevia.customs.fbxmoffler.core.Bone;
import com.jaltevia.customs.fbxmoffler.core.FBXMesh;
import com.jaltevia.customs.fbxmoffler.core.FBXModel;
import com.jaltevia.customs.fbxmoffler.preset.ActivePreset;
import com.jaltevia.customs.fbxmoffler.preset.ModelPreset;
import com.jaltevia.customs.fbxmoffler.preset.ModelPresetConfig;
import com.jaltevia.customs.fbxmoffler.preset.PresetManager;
import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.opengl.GlTexture;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.nio.IntBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ProjectionMatrixBuffer;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * Renders a preset into an offscreen GPU texture as a spinning live preview.
 */
public final class PresetLivePreviewRenderer implements AutoCloseable {
    /**
     * One full 360-degree turn of the preview takes six seconds.
     */
    private static final long FULL_TURN_MILLIS = 6_000L;
    /**
     * Upper bound in pixels on the longer side of the preview texture.
     */
    private static final int MAX_PREVIEW_SIDE = 1_920;
    /**
     * Share of the view height above the model origin; the other 0.38 lies below it, so the origin
     * sits 38% up from the bottom edge.
     */
    private static final float ROOT_SCREEN_Y = 0.62F;
    /**
     * Fitted extents are divided by this, which leaves about 10% headroom.
     */
    private static final float FIT_MARGIN = 0.90F;

    private final ShaderpackCompatMeshRenderer meshRenderer = new ShaderpackCompatMeshRenderer();
    /**
     * Spin phase is measured from construction time, so each renderer instance starts its turn at
     * zero degrees.
     */
    private final long rotationStartMillis = System.currentTimeMillis();

    private TextureTarget target;
    private ProjectionMatrixBuffer projectionBuffer;
    /**
     * OpenGL framebuffer name used only by the raw path; 0 means it has not been generated yet.
     */
    private int rawPreviewFramebuffer;
    private int targetWidth;
    private int targetHeight;
    /**
     * Ensures that only the first render failure of this instance is logged.
     */
    private boolean loggedFailure;

    /**
     * Silently does nothing for a null preset, a preset without a model, or a non-positive size.
     */
    public void requestRender(ModelPreset preset, int requestedWidth, int requestedHeight) {
        if (preset == null || preset.getModel() == null || requestedWidth <= 0 || requestedHeight <= 0) {
            return;
        }
        RenderSystem.assertOnRenderThread();
        int[] dimensions = textureDimensions(requestedWidth, requestedHeight);
        ensureTarget(dimensions[0], dimensions[1]);
        if (target == null || projectionBuffer == null) {
            return;
        }

        FBXModel model = preset.getModel();
        ModelPresetConfig config = preset.config;
        // floorMod keeps the phase in [0, 6000) even if the clock steps backwards; for example,
        // 7,500 ms elapsed gives 1,500, which is 90 degrees.
        long elapsed = Math.floorMod(System.currentTimeMillis() - rotationStartMillis, FULL_TURN_MILLIS);
        float spinDegrees = elapsed * 360.0F / FULL_TURN_MILLIS;

        // The overrides are captured before anything changes so the finally block can put back
        // whatever the caller had set.
        GpuTextureView oldColorTarget = RenderSystem.outputColorTextureOverride;
        GpuTextureView oldDepthTarget = RenderSystem.outputDepthTextureOverride;
        Matrix4fStack modelView = RenderSystem.getModelViewStack();

        // The projection backup and model-view push happen before the try, so the finally block's
        // restore and pop always have a matching save.
        RenderSystem.backupProjectionMatrix();
        modelView.pushMatrix();
        try {
            // Clear the private offscreen attachments directly; no render pass is opened here.
            RenderSystem.getDevice().createCommandEncoder().clearColorAndDepthTextures(
                    target.getColorTexture(),
                    new Vector4f(0.0F, 0.0F, 0.0F, 0.0F),
                    target.getDepthTexture(),
                    0.0D);

            Matrix4f projection = buildProjection(model, config, targetWidth, targetHeight);
            // If the raw path draws, the mesh fallback is skipped; returning here still runs the
            // finally block.
            if (renderThroughPlayerOpenGlPath(preset, spinDegrees, projection)) {
                return;
            }

            PoseStack poseStack = new PoseStack();
            applyPresetTransform(poseStack, config, spinDegrees);

            // Redirecting output to the preview textures makes the submitted geometry land
            // offscreen instead of in the main framebuffer.
            RenderSystem.outputColorTextureOverride = target.getColorTextureView();
            RenderSystem.outputDepthTextureOverride = target.getDepthTextureView();
            // The preset transform is already in the PoseStack, so the model-view is reset here;
            // popMatrix in finally undoes this.
            modelView.identity();
            RenderSystem.setProjectionMatrix(projectionBuffer.getBuffer(projection), ProjectionType.ORTHOGRAPHIC);

            // A fresh storage collects this request's submissions, and renderAllFeatures must
            // flush them while the output overrides still point at the preview target.
            SubmitNodeStorage submitNodeStorage = new SubmitNodeStorage();
            meshRenderer.render(
                    poseStack,
                    submitNodeStorage,
                    15728880, // full-bright packed light
                    OverlayTexture.NO_OVERLAY,
                    "live-preview/" + preset.id,
                    model.meshes,
                    captureSkinMatrices(model),
                    config,
                    preset.folder);

            FeatureRenderDispatcher featureDispatcher = Minecraft.getInstance().gameRenderer.featureRenderDispatcher();
            featureDispatcher.renderAllFeatures(submitNodeStorage);
        } catch (RuntimeException exception) {
            if (!loggedFailure) {
                loggedFailure = true;
                FBXMoffler.LOGGER.warn("[FBXMoffler] Could not render GPU live preset preview", exception);
            }
        } finally {
            modelView.popMatrix();
            RenderSystem.restoreProjectionMatrix();
            RenderSystem.outputColorTextureOverride = oldColorTarget;
            RenderSystem.outputDepthTextureOverride = oldDepthTarget;
        }
    }

    /**
     * Returns null until the first valid request has allocated a target.
     */
    public GpuTextureView textureView() {
        return target == null ? null : target.getColorTextureView();
    }

    public int textureWidth() {
        return targetWidth;
    }

    public int textureHeight() {
        return targetHeight;
    }

    /**
     * Linear filtering with edge clamping for sampling the preview.
     */
    public GpuSampler sampler() {
        return RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
    }

    @Override
    public void close() {
        RenderSystem.assertOnRenderThread();
        if (target != null) {
            target.destroyBuffers();
            target = null;
        }
        if (projectionBuffer != null) {
            projectionBuffer.close();
            projectionBuffer = null;
        }
        if (rawPreviewFramebuffer != 0) {
            GL30.glDeleteFramebuffers(rawPreviewFramebuffer);
            rawPreviewFramebuffer = 0;
        }
        targetWidth = 0;
        targetHeight = 0;
        meshRenderer.cleanup();
    }

    /**
     * Keeps the current target when the size is unchanged; otherwise it replaces the target with
     * one that has a depth attachment. The projection buffer is created once and kept across
     * resizes.
     */
    private void ensureTarget(int width, int height) {
        if (target != null && targetWidth == width && targetHeight == height) {
            return;
        }
        if (target != null) {
            target.destroyBuffers();
        }
        target = new TextureTarget("FBX Moffler live preview", width, height, true, GpuFormat.RGBA8_UNORM);
        targetWidth = width;
        targetHeight = height;
        if (projectionBuffer == null) {
            projectionBuffer = new ProjectionMatrixBuffer("FBX Moffler live preview");
        }
    }

    /**
     * Returns true only when the client renderer drew the preset. It returns false when either
     * texture is not a GL texture, when the client, the active preset with this id or the renderer
     * is missing, or when the framebuffer is incomplete, and the caller then falls back to the
     * mesh path.
     */
    private boolean renderThroughPlayerOpenGlPath(ModelPreset preset, float spinDegrees, Matrix4f projection) {
        GpuTexture colorTexture = target.getColorTexture();
        GpuTexture depthTexture = target.getDepthTexture();
        if (!(colorTexture instanceof GlTexture color) || !(depthTexture instanceof GlTexture depth)) {
            return false;
        }

        FBXMofflerClient client = FBXMofflerClient.getInstance();
        ActivePreset activePreset = PresetManager.getInstance().getActivePresetById(preset.id);
        if (client == null || activePreset == null || client.getRenderer() == null) {
            return false;
        }
        // Generated on first use and reused by every later request until close.
        if (rawPreviewFramebuffer == 0) {
            rawPreviewFramebuffer = GL30.glGenFramebuffers();
        }

        // Every piece of GL state this path changes is recorded here and restored in the finally
        // block, whichever way the method exits.
        int previousDrawFramebuffer = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int previousReadFramebuffer = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int previousDrawBuffer = GL11.glGetInteger(GL11.GL_DRAW_BUFFER);
        int previousReadBuffer = GL11.glGetInteger(GL11.GL_READ_BUFFER);
        boolean depthTestEnabled = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean depthMaskEnabled = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        int depthFunction = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
        IntBuffer viewport = BufferUtils.createIntBuffer(4);
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
        boolean scissorEnabled = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);

        try {
            // Attaches mip level 0 of the preview colour and depth textures to the private
            // framebuffer.
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, rawPreviewFramebuffer);
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                    GL11.GL_TEXTURE_2D, color.glId(), 0);
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT,
                    GL11.GL_TEXTURE_2D, depth.glId(), 0);
            GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
            if (GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER) != GL30.GL_FRAMEBUFFER_COMPLETE) {
                return false;
            }
            // The viewport is matched to the texture size, and scissoring is disabled so any
            // scissor rectangle left over from the GUI cannot clip the preview.
            GL11.glViewport(0, 0, targetWidth, targetHeight);
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
            GL11.glEnable(GL11.GL_DEPTH_TEST);
            GL11.glDepthMask(true);
            // GREATER matches the depth clear to 0.0 and the projection built with near and far
            // swapped, under which points nearer the viewer get larger depth values.
            GL11.glDepthFunc(GL11.GL_GREATER);
            return client.getRenderer().renderLivePreviewRaw(activePreset, spinDegrees, projection);
        } finally {
            // Draw and read bindings are restored separately because they may have differed
            // before.
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previousDrawFramebuffer);
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previousReadFramebuffer);
            GL11.glDrawBuffer(previousDrawBuffer);
            GL11.glReadBuffer(previousReadBuffer);
            GL11.glViewport(viewport.get(0), viewport.get(1), viewport.get(2), viewport.get(3));
            GL11.glDepthMask(depthMaskEnabled);
            GL11.glDepthFunc(depthFunction);
            if (depthTestEnabled) {
                GL11.glEnable(GL11.GL_DEPTH_TEST);
            } else {
                GL11.glDisable(GL11.GL_DEPTH_TEST);
            }
            if (scissorEnabled) {
                GL11.glEnable(GL11.GL_SCISSOR_TEST);
            } else {
                GL11.glDisable(GL11.GL_SCISSOR_TEST);
            }
        }
    }

    /**
     * Converts the GUI size to pixels with the window GUI scale (treated as at least 1), then
     * scales both sides down evenly so the longer side is at most 1,920, with a minimum of 8 per
     * side. For example, 200×150 at scale 3 gives 600×450 and is left uncapped, while 1000×500 at
     * scale 4 gives 4000×2000, a factor of 0.48, and so 1920×960.
     */
    private static int[] textureDimensions(int requestedWidth, int requestedHeight) {
        double guiScale = Math.max(1.0, Minecraft.getInstance().getWindow().getGuiScale());
        int width = Math.max(8, (int) Math.ceil(requestedWidth * guiScale));
        int height = Math.max(8, (int) Math.ceil(requestedHeight * guiScale));
        float cap = Math.min(1.0F, (float) MAX_PREVIEW_SIDE / Math.max(width, height));
        return new int[]{Math.max(8, Math.round(width * cap)), Math.max(8, Math.round(height * cap))};
    }

    /**
     * Applies scale, the up-axis correction, then the X, Y and Z rotations, with the spin added to
     * the Y term. measureBounds builds the same matrix without the spin. A null config yields unit
     * scale and spin about +Y only.
     */
    private static void applyPresetTransform(PoseStack matrices, ModelPresetConfig config, float spinDegrees) {
        float scale = config == null ? 1.0F : config.effectiveScale();
        matrices.scale(scale, scale, scale);
        if (config == null) {
            matrices.mulPose(Axis.YP.rotationDegrees(spinDegrees));
            return;
        }

        switch (config.upAxis) {
            case Z -> matrices.mulPose(Axis.XP.rotationDegrees(-90.0F));
            case X -> matrices.mulPose(Axis.ZP.rotationDegrees(90.0F));
            default -> { }
        }
        matrices.mulPose(Axis.XP.rotationDegrees(config.rotationX));
        matrices.mulPose(Axis.YP.rotationDegrees(config.rotationY + spinDegrees));
        matrices.mulPose(Axis.ZP.rotationDegrees(config.rotationZ));
    }

    /**
     * Returns one matrix per bone, using an identity matrix for null bones, or a single identity
     * when the model has no bones. Bone matrices are passed by reference, not copied.
     */
    private static Matrix4f[] captureSkinMatrices(FBXModel model) {
        if (model.bones == null || model.bones.length == 0) {
            return new Matrix4f[]{new Matrix4f()};
        }
        Matrix4f[] skinMatrices = new Matrix4f[model.bones.length];
        for (int index = 0; index < model.bones.length; index++) {
            Bone bone = model.bones[index];
            skinMatrices[index] = bone == null ? new Matrix4f() : bone.skinMatrix;
        }
        return skinMatrices;
    }

    /**
     * For example, with bounds maxY 1.8, minY 0 and radius 0.5 on a 600×450 target (aspect 1.333):
     * the top term is 1.8/0.62 = 2.903, the bottom term is 0, and the horizontal term is
     * 0.5·2/1.333 = 0.75. halfHeight becomes 2.903/0.9 = 3.226, giving x in ±2.15 and y from
     * −1.226 to 2.0.
     */
    private static Matrix4f buildProjection(FBXModel model, ModelPresetConfig config, int width, int height) {
        PreviewBounds bounds = measureBounds(model, config);
        float aspect = Math.max(0.01F, (float) width / (float) height);
        float topExtent = Math.max(0.0F, bounds.maxY) / ROOT_SCREEN_Y;
        float bottomExtent = Math.max(0.0F, -bounds.minY) / (1.0F - ROOT_SCREEN_Y);
        // Using the radius around the vertical axis rather than the x extent keeps the model
        // inside the view at every spin angle.
        float halfHeight = Math.max(Math.max(topExtent, bottomExtent), bounds.horizontalRadius * 2.0F / aspect);
        halfHeight = Math.max(0.50F, halfHeight / FIT_MARGIN);
        float halfWidth = halfHeight * aspect;

        // The depth range grows with the model. For example, a horizontal radius of 1.5 gives ±8,
        // and it never drops below ±4. zZeroToOne selects the device's clip-space depth range.
        float depth = Math.max(4.0F, bounds.horizontalRadius * 4.0F + 2.0F);
        boolean zZeroToOne = RenderSystem.getDevice().getDeviceInfo().isZZeroToOne();
        // Near and far are passed as +depth and −depth, in swapped order, so depth grows toward
        // the viewer, which fits the clear to 0.0.
        return new Matrix4f().setOrtho(
                -halfWidth * 0.50F,
                halfWidth * 0.50F,
                -halfHeight * (1.0F - ROOT_SCREEN_Y),
                halfHeight * ROOT_SCREEN_Y,
                depth,
                -depth,
                zZeroToOne);
    }

    /**
     * Transforms every vertex by the preset's scale, up-axis correction and rotations, but not the
     * spin, and collects the vertical range and the horizontal radius.
     */
    private static PreviewBounds measureBounds(FBXModel model, ModelPresetConfig config) {
        Matrix4f transform = new Matrix4f().identity();
        if (config != null) {
            float scale = config.effectiveScale();
            transform.scale(scale);
            switch (config.upAxis) {
                // −1.5707964 radians is the −90 degrees used in applyPresetTransform; the X case
                // below likewise matches +90.
                case Z -> transform.rotateX(-1.5707964F);
                case X -> transform.rotateZ(1.5707964F);
                default -> { }
            }
            transform.rotateX((float) Math.toRadians(config.rotationX));
            transform.rotateY((float) Math.toRadians(config.rotationY));
            transform.rotateZ((float) Math.toRadians(config.rotationZ));
        }

        PreviewBounds bounds = new PreviewBounds();
        Vector3f point = new Vector3f();
        for (FBXMesh mesh : model.meshes) {
            if (mesh == null || mesh.vertices == null) {
                continue;
            }
            // Vertices are flat xyz triples; the index + 2 bound skips a trailing incomplete
            // triple.
            for (int index = 0; index + 2 < mesh.vertices.length; index += 3) {
                point.set(mesh.vertices[index], mesh.vertices[index + 1], mesh.vertices[index + 2]);
                transform.transformPosition(point);
                bounds.include(point);
            }
        }
        return bounds.finish();
    }

    /**
     * Accumulates the lowest and highest Y and the largest distance from the Y axis over the
     * transformed vertices.
     */
    private static final class PreviewBounds {
        private float minY = Float.POSITIVE_INFINITY;
        private float maxY = Float.NEGATIVE_INFINITY;
        private float horizontalRadius;
        private boolean hasVertices;

        void include(Vector3f point) {
            this.hasVertices = true;
            this.minY = Math.min(this.minY, point.y);
            this.maxY = Math.max(this.maxY, point.y);
            this.horizontalRadius = Math.max(this.horizontalRadius, (float) Math.hypot(point.x, point.z));
        }

        /**
         * With no vertices it falls back to a box 1 unit tall with radius 0.5, so the projection
         * still has a finite, non-degenerate size.
         */
        PreviewBounds finish() {
            if (!this.hasVertices) {
                this.minY = -0.50F;
                this.maxY = 0.50F;
                this.horizontalRadius = 0.50F;
            }
            return this;
        }
    }
}
