package com.jaltevia.customs.fbxmoffler.render;
import com.jaltevia.customs.fbxmoffler.mmd.PMXRuntimeData;
import com.mojang.blaze3d.opengl.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

public final class ModelThumbnailRenderer {

    /**
     * Per-material MMD state, keyed by material index. Images in owned are released by close();
     * byMaterial entries are only references.
     */
    private static final class MmdMaterialSet {
        final Map<Integer, MmdMaterialState> byMaterial = new HashMap<>();
        final List<NativeImage> owned = new ArrayList<>();

        /**
         * Returns null for a material index with no entry.
         */
        MmdMaterialState stateForMaterial(int materialIndex) {
            return byMaterial.get(materialIndex);
        }

        /**
         * Each image is closed in its own try, so one failing close does not stop the rest from
         * being released.
         */
        void close() {
            for (NativeImage img : owned) {
                try {
                    img.close();
                } catch (Exception ignored) {
                }
            }
            owned.clear();
            byMaterial.clear();
        }
    }

    private static final class ThumbnailAaFbo {
        final int msaaFboId;
        final int msaaColorRbId;
        final int msaaDepthRbId;
        final int resolveFboId;
        final int resolveColorTexId;
        final int samples;

        ThumbnailAaFbo(int msaaFboId, int msaaColorRbId, int msaaDepthRbId,
                int resolveFboId, int resolveColorTexId, int samples) {
            this.msaaFboId = msaaFboId;
            this.msaaColorRbId = msaaColorRbId;
            this.msaaDepthRbId = msaaDepthRbId;
            this.resolveFboId = resolveFboId;
            this.resolveColorTexId = resolveColorTexId;
            this.samples = samples;
        }

        /**
         * Returns the multisample FBO when one was created, otherwise the resolve FBO. The resolve
         * FBO has only a color attachment, so drawing into it in the fallback case has no depth
         * buffer.
         */
        int drawFboId() {
            return msaaFboId != 0 ? msaaFboId : resolveFboId;
        }

        /**
         * Builds the offscreen target in two layers. The single-sample resolve FBO comes first, so
         * a fallback exists before any multisample tier is tried. The previous framebuffer, 2D
         * texture and renderbuffer bindings are restored on every exit: success, fallback and
         * failure.
         */
        static ThumbnailAaFbo create(int width, int height, int requestedSamples) {
            int prevFbo = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
            int prevTex = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            int prevRb = GL11.glGetInteger(GL30.GL_RENDERBUFFER_BINDING);

            // A value of 0 means "not created". The catch block and delete() both rely on this to
            // skip objects.
            int resolveFbo = 0;
            int resolveTex = 0;
            int msaaFbo = 0;
            int msaaColorRb = 0;
            int msaaDepthRb = 0;
            try {
                resolveFbo = GL30.glGenFramebuffers();
                GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, resolveFbo);

                resolveTex = GL11.glGenTextures();
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, resolveTex);
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8,
                        width, height, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
                GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                        GL11.GL_TEXTURE_2D, resolveTex, 0);
                int resolveStatus = GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER);
                if (resolveStatus != GL30.GL_FRAMEBUFFER_COMPLETE) {
                    throw new IllegalStateException("Resolve FBO incomplete: 0x" + Integer.toHexString(resolveStatus));
                }

                int maxSamples = GL11.glGetInteger(GL30.GL_MAX_SAMPLES);
                // The requested count is clamped to the range 1 to GL_MAX_SAMPLES. For example, a
                // request of 16 on a driver reporting 8 becomes 8, and a request of 0 or less
                // becomes 1.
                int[] candidates = buildSampleCandidates(Math.max(1, Math.min(requestedSamples, maxSamples)));
                for (int candidate : candidates) {
                    if (candidate <= 1) break; // reached the non-MSAA tier

                    msaaFbo = GL30.glGenFramebuffers();
                    GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, msaaFbo);

                    msaaColorRb = GL30.glGenRenderbuffers();
                    GL30.glBindRenderbuffer(GL30.GL_RENDERBUFFER, msaaColorRb);
                    GL30.glRenderbufferStorageMultisample(GL30.GL_RENDERBUFFER, candidate,
                            GL11.GL_RGBA8, width, height);
                    GL30.glFramebufferRenderbuffer(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
                            GL30.GL_RENDERBUFFER, msaaColorRb);

                    msaaDepthRb = GL30.glGenRenderbuffers();
                    GL30.glBindRenderbuffer(GL30.GL_RENDERBUFFER, msaaDepthRb);
                    GL30.glRenderbufferStorageMultisample(GL30.GL_RENDERBUFFER, candidate,
                            GL14.GL_DEPTH_COMPONENT24, width, height);
                    GL30.glFramebufferRenderbuffer(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT,
                            GL30.GL_RENDERBUFFER, msaaDepthRb);

                    int status = GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER);
                    if (status == GL30.GL_FRAMEBUFFER_COMPLETE) {
                        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, prevFbo);
                        GL11.glBindTexture(GL11.GL_TEXTURE_2D, prevTex);
                        GL30.glBindRenderbuffer(GL30.GL_RENDERBUFFER, prevRb);
                        return new ThumbnailAaFbo(msaaFbo, msaaColorRb, msaaDepthRb,
                                resolveFbo, resolveTex, candidate);
                    }
                    // This sample tier failed; release and try the next lower one.
                    GL30.glDeleteRenderbuffers(msaaColorRb);
                    GL30.glDeleteRenderbuffers(msaaDepthRb);
                    GL30.glDeleteFramebuffers(msaaFbo);
                    // The names are zeroed so that a later exception in the catch block does not
                    // delete these already-released objects a second time.
                    msaaFbo = 0;
                    msaaColorRb = 0;
                    msaaDepthRb = 0;
                }

                // All MSAA tiers failed (or no samples > 1); fall back to non-MSAA resolve FBO.
                GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, prevFbo);
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, prevTex);
                GL30.glBindRenderbuffer(GL30.GL_RENDERBUFFER, prevRb);
                return new ThumbnailAaFbo(0, 0, 0, resolveFbo, resolveTex, 1);
            } catch (Throwable t) {
                if (msaaColorRb != 0) GL30.glDeleteRenderbuffers(msaaColorRb);
                if (msaaDepthRb != 0) GL30.glDeleteRenderbuffers(msaaDepthRb);
                if (msaaFbo != 0) GL30.glDeleteFramebuffers(msaaFbo);
                if (resolveTex != 0) GL11.glDeleteTextures(resolveTex);
                if (resolveFbo != 0) GL30.glDeleteFramebuffers(resolveFbo);
                GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, prevFbo);
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, prevTex);
                GL30.glBindRenderbuffer(GL30.GL_RENDERBUFFER, prevRb);
                throw new IllegalStateException("Thumbnail AA FBO creation failed: " + t.getMessage(), t);
            }
        }

        /**
         * Blits multisampled color only; depth is never copied. A multisample blit needs equal
         * source and destination sizes, which is why the same rectangle is used on both sides.
         * Either branch leaves the resolve FBO bound to both read and draw targets, so later pixel
         * reads see the resolved texture.
         */
        void resolve(int width, int height) {
            if (msaaFboId != 0 && samples > 1) {
                GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, msaaFboId);
                GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, resolveFboId);
                GL30.glBlitFramebuffer(0, 0, width, height, 0, 0, width, height,
                        GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
                GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, resolveFboId);
                return;
            }
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, resolveFboId);
        }

        /**
         * Safe to call on the fallback instance, whose multisample names are all 0.
         */
        void delete() {
            if (msaaDepthRbId != 0) GL30.glDeleteRenderbuffers(msaaDepthRbId);
            if (msaaColorRbId != 0) GL30.glDeleteRenderbuffers(msaaColorRbId);
            if (msaaFboId != 0) GL30.glDeleteFramebuffers(msaaFboId);
            if (resolveColorTexId != 0) GL11.glDeleteTextures(resolveColorTexId);
            if (resolveFboId != 0) GL30.glDeleteFramebuffers(resolveFboId);
        }
    }

    private static final class ThumbnailGlState {
        final int prevFbo;
        final int viewportX, viewportY, viewportW, viewportH;
        final int prevProgram;
        final int prevActiveTexture;
        final int prevTex0, prevTex3, prevTex4;
        final boolean depthTestWas;
        final boolean cullFaceWas;
        final boolean blendWas;
        final boolean depthMaskWas;
        final int depthFunc;
        final int cullFaceMode;
        final int blendEquationRgb;
        final int blendEquationAlpha;
        final int blendSrcRgb;
        final int blendDstRgb;
        final int blendSrcAlpha;
        final int blendDstAlpha;

        ThumbnailGlState(int prevFbo,
                int viewportX, int viewportY, int viewportW, int viewportH,
                int prevProgram, int prevActiveTexture,
                int prevTex0, int prevTex3, int prevTex4,
                boolean depthTestWas, boolean cullFaceWas, boolean blendWas, boolean depthMaskWas,
                int depthFunc, int cullFaceMode,
                int blendEquationRgb, int blendEquationAlpha,
                int blendSrcRgb, int blendDstRgb, int blendSrcAlpha, int blendDstAlpha) {
            this.prevFbo = prevFbo;
            this.viewportX = viewportX;
            this.viewportY = viewportY;
            this.viewportW = viewportW;
            this.viewportH = viewportH;
            this.prevProgram = prevProgram;
            this.prevActiveTexture = prevActiveTexture;
            this.prevTex0 = prevTex0;
            this.prevTex3 = prevTex3;
            this.prevTex4 = prevTex4;
            this.depthTestWas = depthTestWas;
            this.cullFaceWas = cullFaceWas;
            this.blendWas = blendWas;
            this.depthMaskWas = depthMaskWas;
            this.depthFunc = depthFunc;
            this.cullFaceMode = cullFaceMode;
            this.blendEquationRgb = blendEquationRgb;
            this.blendEquationAlpha = blendEquationAlpha;
            this.blendSrcRgb = blendSrcRgb;
            this.blendDstRgb = blendDstRgb;
            this.blendSrcAlpha = blendSrcAlpha;
            this.blendDstAlpha = blendDstAlpha;
        }

        /**
         * Must run before any thumbnail state is changed. The texture bindings of units 0, 3 and 4
         * are read by switching the active unit through GlStateManager. Unit 0 is left active
         * afterwards, and the original active unit is kept in prevActiveTexture.
         */
        static ThumbnailGlState capture() {
            int prevFbo = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
            IntBuffer viewport = BufferUtils.createIntBuffer(4);
            GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
            int prevProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
            int prevActiveTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
            GlStateManager._activeTexture(GL13.GL_TEXTURE0);
            int prevTex0 = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            GlStateManager._activeTexture(GL13.GL_TEXTURE3);
            int prevTex3 = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            GlStateManager._activeTexture(GL13.GL_TEXTURE4);
            int prevTex4 = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            GlStateManager._activeTexture(GL13.GL_TEXTURE0);
            return new ThumbnailGlState(prevFbo,
                    viewport.get(0), viewport.get(1), viewport.get(2), viewport.get(3),
                    prevProgram, prevActiveTexture,
                    prevTex0, prevTex3, prevTex4,
                    GL11.glIsEnabled(GL11.GL_DEPTH_TEST),
                    GL11.glIsEnabled(GL11.GL_CULL_FACE),
                    GL11.glIsEnabled(GL11.GL_BLEND),
                    GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK),
                    GL11.glGetInteger(GL11.GL_DEPTH_FUNC),
                    GL11.glGetInteger(GL11.GL_CULL_FACE_MODE),
                    GL11.glGetInteger(GL20.GL_BLEND_EQUATION_RGB),
                    GL11.glGetInteger(GL20.GL_BLEND_EQUATION_ALPHA),
                    GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB),
                    GL11.glGetInteger(GL14.GL_BLEND_DST_RGB),
                    GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA),
                    GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA));
        }

        /**
         * Undoes capture(): framebuffer, viewport, program, blend equations and factors, depth,
         * cull and blend enables, depth mask and func, and the three texture units.
         */
        void restore() {
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, prevFbo);
            GL11.glViewport(viewportX, viewportY, viewportW, viewportH);
            GlStateManager._glUseProgram(prevProgram);
            GL20.glBlendEquationSeparate(blendEquationRgb, blendEquationAlpha);
            GL14.glBlendFuncSeparate(blendSrcRgb, blendDstRgb, blendSrcAlpha, blendDstAlpha);
            if (depthTestWas) {
                GlStateManager._enableDepthTest();
            } else {
                GlStateManager._disableDepthTest();
            }
            if (cullFaceWas) {
                GlStateManager._enableCull();
                // The cull mode is only reapplied when culling was enabled.
                GL11.glCullFace(cullFaceMode);
            } else {
                GlStateManager._disableCull();
            }
            if (blendWas) {
                // Blend enable and disable are applied to index 0 only.
                GlStateManager._enableBlend(0);
            } else {
                GlStateManager._disableBlend(0);
            }
            GlStateManager._depthMask(depthMaskWas);
            GL11.glDepthFunc(depthFunc);
            // Units are rebound first, and the saved active unit is set last. Otherwise the unit
            // switches made here would leave the wrong unit active.
            GlStateManager._activeTexture(GL13.GL_TEXTURE4);
            GlStateManager._bindTexture(prevTex4);
            GlStateManager._activeTexture(GL13.GL_TEXTURE3);
            GlStateManager._bindTexture(prevTex3);
            GlStateManager._activeTexture(GL13.GL_TEXTURE0);
            GlStateManager._bindTexture(prevTex0);
            GlStateManager._activeTexture(prevActiveTexture);
        }
    }

    /**
     * Per-material images and their source paths, keyed by material index. Only images in owned
     * are closed; byMaterial may refer to the same images.
     */
    private static final class TextureSet {
        final Map<Integer, NativeImage> byMaterial = new HashMap<>();
        /** Source path per material. */
        final Map<Integer, Path> pathByMaterial = new HashMap<>();
        final List<NativeImage> owned = new ArrayList<>();

        void close() {
            for (NativeImage img : owned) {
                try {
                    img.close();
                } catch (Exception ignored) {
                }
            }
            owned.clear();
            byMaterial.clear();
            pathByMaterial.clear();
        }
    }

    /**
     * Owns the textures and optional MMD materials for a live preview until closed.
     */
    public static final class LivePreviewAssets implements AutoCloseable {
        private final TextureSet textureSet;
        private final MmdMaterialSet mmdMaterials;
        private boolean closed;

        private LivePreviewAssets(TextureSet textureSet, MmdMaterialSet mmdMaterials) {
            this.textureSet = textureSet;
            this.mmdMaterials = mmdMaterials;
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            textureSet.close();
            if (mmdMaterials != null) {
                mmdMaterials.close();
            }
        }
    }

    private static final class MaterialMorphOperation {
        private final int materialIndex;
        private final boolean applyToAll;
        private final boolean multiplyMode;
        private final float[] textureFactor;
        private final float[] sphereFactor;
        private final float[] toonFactor;
        private final float[] materialFactor;

        private MaterialMorphOperation(
                int materialIndex,
                boolean applyToAll,
                boolean multiplyMode,
                float[] textureFactor,
                float[] sphereFactor,
                float[] toonFactor,
                float[] materialFactor) {
            this.materialIndex = materialIndex;
            this.applyToAll = applyToAll;
            this.multiplyMode = multiplyMode;
            this.textureFactor = textureFactor;
            this.sphereFactor = sphereFactor;
            this.toonFactor = toonFactor;
            this.materialFactor = materialFactor;
        }

        /**
         * Returns null when there is nothing to apply: no operation, a model with no materials, or
         * a non-negative index outside 0 to materialCount - 1. A negative index targets every
         * material and is stored as -1.
         */
        private static MaterialMorphOperation from(PMXRuntimeData.MaterialMorph op, int materialCount) {
            if (op == null || materialCount <= 0) {
                return null;
            }

            boolean applyToAll = op.materialIndex < 0;
            int target = applyToAll ? -1 : op.materialIndex;
            if (!applyToAll && (target < 0 || target >= materialCount)) {
                return null;
            }

            // Only opType 0 sets multiply mode; every other value leaves it false.
            boolean multiplyMode = op.opType == 0;
            // Each factor is packed in x, y, z, w order. The diffuse factor becomes
            // materialFactor.
            return new MaterialMorphOperation(
                    target,
                    applyToAll,
                    multiplyMode,
                    vec4(op.textureFactor.x, op.textureFactor.y, op.textureFactor.z, op.textureFactor.w),
                    vec4(op.sphereTextureFactor.x, op.sphereTextureFactor.y, op.sphereTextureFactor.z, op.sphereTextureFactor.w),
                    vec4(op.toonTextureFactor.x, op.toonTextureFactor.y, op.toonTextureFactor.z, op.toonTextureFactor.w),
                    vec4(op.diffuse.x, op.diffuse.y, op.diffuse.z, op.diffuse.w));
        }
    }

    private static final class MaterialMorphBinding {
        private final int morphIndex;
        private final String morphName;
        private final MaterialMorphOperation[] operations;

        private MaterialMorphBinding(int morphIndex, String morphName, MaterialMorphOperation[] operations) {
            this.morphIndex = morphIndex;
            // A null or blank name falls back to the index. For example, morph 7 becomes
            // "morph#7".
            this.morphName = morphName == null || morphName.isBlank() ? ("morph#" + morphIndex) : morphName;
            // A null operations array becomes an empty one, so callers can iterate without a null
            // check.
            this.operations = operations == null ? new MaterialMorphOperation[0] : operations;
        }
    }

}
