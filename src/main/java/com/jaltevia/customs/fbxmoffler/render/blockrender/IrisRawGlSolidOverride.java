/*
 * Bridges raw OpenGL drawing into the Iris shader pipeline through reflection, so geometry drawn
 * by this code lands in the same world-rendering phase, framebuffer and draw buffers that Iris
 * uses for a chosen pass. `enter` opens a per-thread nested `Scope`: it switches Iris's override
 * phase, binds a framebuffer, rewrites draw buffers, depth state, captured entity ids and the
 * immediate bypass flag. It records every prior value so `Scope.close` can put them back, and each
 * `enter` must be paired with a `close` on the same thread, innermost first. Volatile settings
 * written by `applyRuntimeSettings` decide whether scopes do anything and which pass they select.
 * Thread-locals hold the nesting depth, active pass and phase-override hint. Other methods log
 * Iris internals for diagnostics, resolve Iris entity and block-state ids, and keep per-thread
 * entity marks.
 */
package com.jaltevia.customs.fbxmoffler.render.blockrender;

import com.jaltevia.customs.fbxmoffler.FBXMoffler;
import com.jaltevia.customs.fbxmoffler.preset.blockrender.BlockRenderGlobalSettingsStore;
import com.jaltevia.customs.fbxmoffler.render.GraphicsBackendDetector;
import com.jaltevia.customs.fbxmoffler.render.ShaderpackCompatDetector;
import com.mojang.blaze3d.opengl.GlStateManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.IntBuffer;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

public final class IrisRawGlSolidOverride {
    /**
     * Global on/off switch read by the no-argument `enter()` and by
     * `isEntitiesSpecialPathEnabled`; volatile so a value written on a settings thread is seen by
     * the render thread.
     */
    public static volatile boolean UseSR_GL = true;
    /**
     * Configured pass name. `applyRuntimeSettings` stores it sanitized, but a direct assignment is
     * stored raw; `enter` and `getWorldPhaseByName` sanitize again, while `isEntitiesPassSelected`
     * reads the raw text.
     */
    public static volatile String shaderPassName = "TERRAIN_SOLID";
    /**
     * Framebuffer id bound for non-entity passes; kept within 1..40 by `sanitizeFboSelect`, both
     * when set through `applyRuntimeSettings` and again at bind time.
     */
    public static volatile int fboSelect = 1;
    /**
     * Stays -1 until `captureCurrentFboAsEntityFbo` observes a binding greater than 1; afterwards
     * it holds the last such id.
     */
    public static volatile int capturedEntityFboId = -1;

    /**
     * Per-thread count of open non-NOOP scopes; `enter` increments it and `Scope.close` decrements
     * it, flooring at zero.
     */
    private static final ThreadLocal<Integer> ACTIVE_DEPTH = ThreadLocal.withInitial(() -> 0);
    /**
     * Sanitized pass of the innermost open scope on this thread, or unset (null) when no scope is
     * open.
     */
    private static final ThreadLocal<String> ACTIVE_PASS = new ThreadLocal<>();
    /**
     * Starts as true, even on threads that never entered a scope; `enter` writes the per-scope
     * value and `close` restores the outer one, then removes it at depth zero, which resets it to
     * true.
     */
    private static final ThreadLocal<Boolean> FORCE_GET_PHASE_OVERRIDE = ThreadLocal.withInitial(() -> true);
    /**
     * Limits the bridge-failure warning to one log line for the process.
     */
    private static volatile boolean warnedLookupFailure = false;
    private static final long LOG_INTERVAL_NANOS = 250_000_000L;
    private static volatile long lastLogNanos = 0L;
    private static volatile String lastLogKey = "";
    /**
     * Set only when `probeIrisShadowPipelineOnce` finishes without throwing, so a failed probe is
     * retried on the next `enter`.
     */
    private static volatile boolean shadowProbeLogged = false;
    /**
     * Limits the gbuffer-resolve warning to one log line for the process.
     */
    private static volatile boolean warnedGbufferLookupFailure = false;
    /**
     * Starts at 1, so `consumeRenderStateProbePairBudget` grants exactly one permit across all
     * threads for the life of the process.
     */
    private static final AtomicInteger RENDER_STATE_PROBE_PAIR_BUDGET = new AtomicInteger(1);
    /** Thread-local set of entity ids marked for feature hooks. */
    private static final ThreadLocal<java.util.Set<Integer>> FEATURE_RENDERED_ENTITY_IDS =
            ThreadLocal.withInitial(HashSet::new);

    /**
     * Only static members are used; the private constructor keeps the class from being
     * instantiated.
     */
    private IrisRawGlSolidOverride() {
    }

    /**
     * Scopes returned as NOOP never increment the depth, so this is true only while a scope that
     * actually reached Iris setup is open on this thread.
     */
    public static boolean isActive() {
        return ACTIVE_DEPTH.get() > 0;
    }

    /**
     * Whether the current thread should force Iris's override phase.
     */
    public static boolean shouldForceGetPhaseOverride() {
        // Because the thread-local is created with an initial value of true, this returns true on
        // threads that have never entered a scope.
        return FORCE_GET_PHASE_OVERRIDE.get();
    }

    /**
     * True while an entity or block-entity scope is active on this thread.
     */
    public static boolean shouldPreserveEntityPipelineState() {
        // Outside any scope `ACTIVE_PASS` is null and the depth is zero, so both halves of the
        // test fail and the result is false.
        String activePass = ACTIVE_PASS.get();
        // `isEntityLikePass` is an exact match on the sanitized names ENTITIES and BLOCK_ENTITIES.
        return ACTIVE_DEPTH.get() > 0 && isEntityLikePass(activePass);
    }

    /**
     * Iris phase for the active pass, or for the configured pass when no scope is active.
     */
    public static Object terrainSolidPhaseOrNull() {
        // The innermost scope's pass takes priority; the global setting is used only when no scope
        // has set one on this thread.
        String activePass = ACTIVE_PASS.get();
        if (activePass == null || activePass.isBlank()) {
            activePass = shaderPassName;
        }
        // `getWorldPhaseByName` falls back to the TERRAIN_SOLID constant, so null comes back only
        // when the Iris phase enum cannot be loaded or has no such constant.
        return getWorldPhaseByName(activePass);
    }

    /**
     * Keeps the current `fboSelect`, which is re-clamped by the three-argument overload.
     */
    public static void applyRuntimeSettings(boolean useRawGlForShaders, String shaderPass) {
        applyRuntimeSettings(useRawGlForShaders, shaderPass, fboSelect);
    }

    public static void applyRuntimeSettings(boolean useRawGlForShaders, String shaderPass, int fboSelectValue) {
        // Each value is written separately to its own volatile field, so a reader on another
        // thread can briefly see the new toggle with the old pass or framebuffer.
        UseSR_GL = useRawGlForShaders;
        // Normalizes the name, e.g. "solid" becomes TERRAIN_SOLID when that name is available;
        // null, blank or unknown names also become TERRAIN_SOLID.
        shaderPassName = sanitizeShaderPass(shaderPass);
        // Clamped into 1..40: 0 becomes 1 and 99 becomes 40.
        fboSelect = sanitizeFboSelect(fboSelectValue);
    }

    // -----------------------------------------------------------------------
    // ENTITIES pass special path (SR_GL extension)
    // -----------------------------------------------------------------------

    /**
     * True if the configured shader pass is ENTITIES.
     */
    public static boolean isEntitiesPassSelected() {
        // Reads the raw field, which may hold text assigned without sanitizing, so the check trims
        // and upper-cases it itself.
        String pass = shaderPassName;
        if (pass == null) {
            return false;
        }
        // Prefix match: "entities " and "ENTITIES_X" both count, while BLOCK_ENTITIES does not,
        // because it starts with BLOCK.
        return pass.trim().toUpperCase(Locale.ROOT).startsWith("ENTITIES");
    }

    /**
     * True when not on Vulkan, UseSR_GL is on, the ENTITIES pass is selected
     * and a shader pack is active.
     */
    public static boolean isEntitiesSpecialPathEnabled() {
        // Each condition is required; on Vulkan, or without an active shader pack, the special
        // path stays off whatever the settings say.
        return !GraphicsBackendDetector.isVulkan()
                && UseSR_GL
                && isEntitiesPassSelected()
                && ShaderpackCompatDetector.isShaderPackActive();
    }

    /**
     * Remembers the currently bound framebuffer as the entity render target
     * when its id is greater than 1.
     */
    public static void captureCurrentFboAsEntityFbo() {
        // Any Throwable from the GL query is swallowed and leaves the previously captured id
        // unchanged.
        try {
            int fbo = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
            // Ids 0 and 1 are not stored, which matches the greater-than-1 threshold used by
            // `extractFboId`.
            if (fbo > 1) {
                capturedEntityFboId = fbo;
            }
        } catch (Throwable ignored) {
        }
    }

    // -----------------------------------------------------------------------
    // Feature-renderer dedup marks
    // -----------------------------------------------------------------------

    /**
     * Records the entity so feature hooks can recognise it.
     */
    public static void markFeatureEntityRendered(int entityId) {
        // Zero and negative ids are ignored here and report false in the check and consume
        // methods, so they can never be marked.
        if (entityId <= 0) return;
        // The set belongs to the calling thread, so a mark made on one thread is invisible to the
        // others.
        java.util.Set<Integer> ids = FEATURE_RENDERED_ENTITY_IDS.get();
        // When the set holds more than 4096 ids it is emptied before the new id is added, so marks
        // made earlier are lost and a later consume of them returns false.
        if (ids.size() > 4096) {
            ids.clear(); // safety flush
        }
        // Adding an id that is already present leaves the set unchanged; one consume clears the
        // mark however many times it was added.
        ids.add(entityId);
    }

    /**
     * Checks the mark without consuming it.
     */
    public static boolean isFeatureEntityMarked(int entityId) {
        if (entityId <= 0) return false;
        // A read-only check; the mark stays in place for a later consume.
        return FEATURE_RENDERED_ENTITY_IDS.get().contains(entityId);
    }

    /**
     * Removes the entity's mark; returns true if it was present.
     */
    public static boolean consumeFeatureEntityRenderedMark(int entityId) {
        if (entityId <= 0) return false;
        // `Set.remove` reports whether the id was present, so only the first consume after a mark
        // returns true.
        return FEATURE_RENDERED_ENTITY_IDS.get().remove(entityId);
    }

    /**
     * One-shot budget for render-state probe logging.
     */
    public static boolean consumeRenderStateProbePairBudget() {
        // A compare-and-set loop instead of a plain decrement keeps the count from going below
        // zero when threads race.
        while (true) {
            int remaining = RENDER_STATE_PROBE_PAIR_BUDGET.get();
            if (remaining <= 0) {
                return false;
            }
            // With a budget of 1, two racing threads both read 1; one wins the swap to 0 and
            // returns true, while the other fails, re-reads 0 and returns false.
            if (RENDER_STATE_PROBE_PAIR_BUDGET.compareAndSet(remaining, remaining - 1)) {
                return true;
            }
        }
    }

    /**
     * Iris render-state probe covering:
     * - Pipeline phase and RenderTargets / framebuffer inspection
     * - FBO binding, draw buffers and color/depth attachments
     * - Current program uniforms and GL blend/depth state
     * - GbufferPrograms and CapturedRenderingState values
     * - Texture unit bindings
     */
    public static void probeIrisRenderState() {
        // Uses the default tag "snapshot" for every log line.
        probeIrisRenderState("snapshot");
    }

    public static void probeIrisRenderState(String marker) {
        // A null or blank marker falls back to "snapshot", so every line carries a tag.
        String tag = marker != null && !marker.isBlank() ? marker : "snapshot";
        try {
            // If Iris is not on the classpath the reflective lookup throws, and the outer catch
            // logs it as a fatal probe error.
            Object pipeline = getIrisPipelineNullable();
            if (pipeline == null) {
                FBXMoffler.LOGGER.info("[PROBE][{}] No Iris pipeline active", tag);
                return;
            }

            // ── Pipeline 基本信息 ──────────────────────────────────────────────
            FBXMoffler.LOGGER.info("[PROBE][{}] Pipeline class: {}", tag, pipeline.getClass().getName());
            // `probeRenderTargets` catches its own failures, so the rest of this probe runs even
            // when the render-target dump fails.
            probeRenderTargets(pipeline);

            // ── 当前 Phase ────────────────────────────────────────────────────
            try {
                // Each reflective section has its own try block, so a missing Iris member logs a
                // warning and the probe continues with the next section.
                java.lang.reflect.Method getPhase = pipeline.getClass().getMethod("getPhase");
                Object phase = getPhase.invoke(pipeline);
                FBXMoffler.LOGGER.info("[PROBE][{}] Current phase: {}", tag, phase);
            } catch (Throwable t) {
                FBXMoffler.LOGGER.warn("[PROBE][{}] getPhase failed: {}", tag, t.getMessage());
            }

            try {
                // Reads a private field on the pipeline's concrete class; `getDeclaredField` does
                // not search superclasses.
                java.lang.reflect.Field f = pipeline.getClass().getDeclaredField("overridePhase");
                f.setAccessible(true);
                FBXMoffler.LOGGER.info("[PROBE][{}] overridePhase: {}", tag, f.get(pipeline));
            } catch (Throwable t) {
                FBXMoffler.LOGGER.warn("[PROBE][{}] overridePhase field failed: {}", tag, t.getMessage());
            }

            try {
                // `getEnumConstants` returns null for a class that is not an enum, which the null
                // check below handles.
                Class<?> phaseClass = Class.forName("net.irisshaders.iris.pipeline.WorldRenderingPhase");
                Object[] constants = phaseClass.getEnumConstants();
                StringBuilder sb = new StringBuilder("[PROBE][" + tag + "] Available phases: ");
                if (constants != null) {
                    for (Object c : constants) {
                        if (c instanceof Enum<?> e) sb.append(e.name()).append(" ");
                    }
                }
                FBXMoffler.LOGGER.info(sb.toString());
            } catch (Throwable t) {
                FBXMoffler.LOGGER.warn("[PROBE][{}] phases enum failed: {}", tag, t.getMessage());
            }

            // ── FBO 绑定状态 ──────────────────────────────────────────────────
            int currentFbo = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
            FBXMoffler.LOGGER.info("[PROBE][{}] Current FBO binding: {}", tag, currentFbo);

            // ── Draw buffers ─────────────────────────────────────────────────
            int maxDb = GL11.glGetInteger(GL20.GL_MAX_DRAW_BUFFERS);
            StringBuilder dbSb = new StringBuilder("[PROBE][" + tag + "] Draw buffers (max=" + maxDb + "): ");
            for (int i = 0; i < Math.min(maxDb, 8); i++) {
                // Draw-buffer enums are consecutive, so `GL_DRAW_BUFFER0 + i` addresses slot i.
                int db = GL11.glGetInteger(GL20.GL_DRAW_BUFFER0 + i);
                dbSb.append("db").append(i).append("=0x").append(Integer.toHexString(db)).append(" ");
            }
            FBXMoffler.LOGGER.info(dbSb.toString());

            // ── FBO Attachments ───────────────────────────────────────────────
            if (currentFbo != 0) {
                StringBuilder attachSb = new StringBuilder("[PROBE][" + tag + "] FBO color attachments: ");
                for (int i = 0; i < 8; i++) {
                    int type = GL30.glGetFramebufferAttachmentParameteri(
                            GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0 + i,
                            GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE);
                    // An object type of 0 (GL_NONE) means nothing is attached at that point, so
                    // its name is not queried.
                    if (type != 0) {
                        int objId = GL30.glGetFramebufferAttachmentParameteri(
                                GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0 + i,
                                GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME);
                        attachSb.append("attachment").append(i).append("=obj").append(objId).append(" ");
                    }
                }
                FBXMoffler.LOGGER.info(attachSb.toString());

                // Depth attachment.
                int depthType = GL30.glGetFramebufferAttachmentParameteri(
                        GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT,
                        GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE);
                // The name is queried only when a depth object is attached; otherwise -1 is
                // logged.
                int depthObj = depthType != 0 ? GL30.glGetFramebufferAttachmentParameteri(
                        GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT,
                        GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME) : -1;
                FBXMoffler.LOGGER.info("[PROBE][{}] Depth attachment: type={} obj={}", tag, depthType, depthObj);
            }

            // ── 活跃着色器 ────────────────────────────────────────────────────
            int currentProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
            FBXMoffler.LOGGER.info("[PROBE][{}] Current GLSL program: {}", tag, currentProgram);

            // ── Uniform 位置 ──────────────────────────────────────────────────
            if (currentProgram != 0) {
                String[] interestingUniforms = {
                    "entityColor", "entityId", "blockEntityId", "atlasSize",
                    "emissive", "lightmap", "gtexture", "normals", "specular",
                    "shadowtex0", "shadowtex1", "shadowcolor0",
                    "iris_FogColor", "iris_FogDensity",
                    "modelViewMatrix", "projectionMatrix", "normalMatrix", "textureMatrix"
                };
                StringBuilder uSb = new StringBuilder(
                        "[PROBE][" + tag + "] Uniforms in program " + currentProgram + ":\n");
                for (String name : interestingUniforms) {
                    int loc = GL20.glGetUniformLocation(currentProgram, name);
                    // A location of -1 means the name is not an active uniform in this program, so
                    // it is left out of the list.
                    if (loc >= 0) uSb.append("  ").append(name).append(" @ loc=").append(loc).append("\n");
                }
                FBXMoffler.LOGGER.info(uSb.toString());

                // ── 枚举着色器所有活跃 uniform ────────────────────────────────
                try {
                    // LWJGL needs direct buffers for output parameters, which `BufferUtils`
                    // provides.
                    java.nio.IntBuffer countBuf = org.lwjgl.BufferUtils.createIntBuffer(1);
                    GL20.glGetProgramiv(currentProgram, GL20.GL_ACTIVE_UNIFORMS, countBuf);
                    int count = countBuf.get(0);
                    FBXMoffler.LOGGER.info("[PROBE][{}] Total active uniforms: {}", tag, count);
                    java.nio.IntBuffer sizeBuf = org.lwjgl.BufferUtils.createIntBuffer(1);
                    java.nio.IntBuffer typeBuf = org.lwjgl.BufferUtils.createIntBuffer(1);
                    // Logs at most 64 active uniforms to bound the output size.
                    for (int i = 0; i < Math.min(count, 64); i++) {
                        // `clear` resets each buffer's position, so every call writes its size and
                        // type at index 0 where `get(0)` reads them.
                        sizeBuf.clear();
                        typeBuf.clear();
                        String uName = GL20.glGetActiveUniform(currentProgram, i, sizeBuf, typeBuf);
                        FBXMoffler.LOGGER.info("[PROBE][{}]   uniform[{}] name={} size={} type=0x{}",
                                tag, i, uName, sizeBuf.get(0), Integer.toHexString(typeBuf.get(0)));
                    }
                } catch (Throwable t) {
                    FBXMoffler.LOGGER.warn("[PROBE][{}] active uniforms enum failed: {}", tag, t.getMessage());
                }
            }

            // ── GL 混合 / 深度状态 ────────────────────────────────────────────
            boolean blendEnabled = GL11.glIsEnabled(GL11.GL_BLEND);
            boolean depthTest = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
            boolean depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
            int depthFunc = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
            int blendSrcRgb = GL11.glGetInteger(GL20.GL_BLEND_SRC_RGB);
            int blendDstRgb = GL11.glGetInteger(GL20.GL_BLEND_DST_RGB);
            int blendSrcAlpha = GL11.glGetInteger(GL30.GL_BLEND_SRC_ALPHA);
            int blendDstAlpha = GL11.glGetInteger(GL30.GL_BLEND_DST_ALPHA);
            FBXMoffler.LOGGER.info(
                    "[PROBE][{}] GL state: blend={} blendSrc={} blendDst={} blendSrcA={} blendDstA={} " +
                    "depthTest={} depthMask={} depthFunc=0x{}",
                    tag, blendEnabled, Integer.toHexString(blendSrcRgb), Integer.toHexString(blendDstRgb),
                    Integer.toHexString(blendSrcAlpha), Integer.toHexString(blendDstAlpha),
                    depthTest, depthMask, Integer.toHexString(depthFunc));

            // ── Pipeline 内部 FBO ─────────────────────────────────────────────
            for (java.lang.reflect.Field f : pipeline.getClass().getDeclaredFields()) {
                String name = f.getName().toLowerCase(Locale.ROOT);
                if (name.contains("framebuffer") || name.contains("rendertarget") || name.contains("fbo")) {
                    f.setAccessible(true);
                    Object fb = f.get(pipeline);
                    if (fb != null) {
                        int fbId = -1;
                        // Takes the first public zero-argument getter named like an id and stops
                        // searching even if invoking it fails, leaving -1 in the log.
                        for (java.lang.reflect.Method m : fb.getClass().getMethods()) {
                            String mn = m.getName().toLowerCase(Locale.ROOT);
                            if ((mn.equals("getglid") || mn.equals("getid") || mn.equals("getframebufferid"))
                                    && m.getParameterCount() == 0) {
                                try { fbId = ((Number) m.invoke(fb)).intValue(); } catch (Throwable ignored) {}
                                break;
                            }
                        }
                        FBXMoffler.LOGGER.info("[PROBE][{}] Pipeline field '{}' -> framebuffer class={} glId={}",
                                tag, f.getName(), fb.getClass().getSimpleName(), fbId);
                    }
                }
            }

            // ── Iris GbufferPrograms ──────────────────────────────────────────
            try {
                // Dumps each declared field of `GbufferPrograms` by reading it with a null
                // receiver.
                Class<?> gbufferPrograms = Class.forName("net.irisshaders.iris.layer.GbufferPrograms");
                for (java.lang.reflect.Field f : gbufferPrograms.getDeclaredFields()) {
                    f.setAccessible(true);
                    FBXMoffler.LOGGER.info("[PROBE][{}] GbufferPrograms.{} = {}",
                            tag, f.getName(), f.get(null));
                }
            } catch (Throwable t) {
                FBXMoffler.LOGGER.warn("[PROBE][{}] GbufferPrograms introspect failed: {}", tag, t.getMessage());
            }

                // ── CapturedRenderingState（当前 entity/blockEntity 等 id）──────────
                try {
                // Uses the public static INSTANCE; zero-argument methods named get*, is* or
                // current* are invoked and logged one by one.
                Class<?> capturedRenderingState = Class.forName("net.irisshaders.iris.uniforms.CapturedRenderingState");
                java.lang.reflect.Field instanceField = capturedRenderingState.getField("INSTANCE");
                Object instance = instanceField.get(null);
                for (java.lang.reflect.Method m : capturedRenderingState.getMethods()) {
                    String mn = m.getName().toLowerCase(Locale.ROOT);
                    if ((mn.startsWith("get") || mn.startsWith("is") || mn.startsWith("current"))
                            && m.getParameterCount() == 0) {
                    boolean isStatic = java.lang.reflect.Modifier.isStatic(m.getModifiers());
                    // Instance methods are skipped when INSTANCE is null, while static ones still
                    // run with a null target.
                    if (!isStatic && instance == null) {
                        continue;
                    }
                        // Each call has its own catch, so one failing getter does not stop the
                        // listing.
                        try {
                        Object target = isStatic ? null : instance;
                        FBXMoffler.LOGGER.info("[PROBE][{}] CapturedRenderingState.{}() = {}",
                            tag, m.getName(), m.invoke(target));
                        } catch (Throwable ignored) {}
                    }
                }
            } catch (Throwable t) {
                FBXMoffler.LOGGER.warn("[PROBE][{}] CapturedRenderingState failed: {}", tag, t.getMessage());
            }

                // ── ShadowRenderingState 是否活跃 ──────────────────────────────────
                FBXMoffler.LOGGER.info("[PROBE][{}] isShadowPassActive={}", tag, isShadowPassActive());

                // ── 纹理单元绑定状态 ────────────────────────────────────────────────
                int previousActiveTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
                int[] units = {0, 1, 2, 3, 4, 7};
                for (int unit : units) {
                // Goes through `GlStateManager` so the game's cached active-unit state stays in
                // sync with GL.
                GlStateManager._activeTexture(GL13.GL_TEXTURE0 + unit);
                    int texId = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
                    FBXMoffler.LOGGER.info("[PROBE][{}] Texture unit {}: bound tex2D={}", tag, unit, texId);
                }
                // The saved value is already a GL_TEXTUREn enum, so it is passed back unchanged.
                GlStateManager._activeTexture(previousActiveTexture);

        } catch (Throwable t) {
            // Catches everything, including GL errors thrown as exceptions, so a probe never
            // propagates into the render path.
            FBXMoffler.LOGGER.error("[PROBE][{}] Fatal probe error: {}", tag, t.getMessage(), t);
        }
    }

    /**
     * Probe Iris RenderTargets to find the framebuffer used for rendering.
     * This inspects:
     * - RenderTargets fields and no-argument methods
     * - Known framebuffer getters and the fields of what they return
     * - getColorTextureId(int) / getDepthTextureId(int)
     */
    public static void probeRenderTargets(Object pipeline) {
        // A missing `renderTargets` field throws `NoSuchFieldException`, which is logged as an
        // error by the catch at the end.
        try {
            if (pipeline == null) {
                FBXMoffler.LOGGER.info("[RT] pipeline is null");
                return;
            }

            // Get the renderTargets field
            java.lang.reflect.Field rtField = pipeline.getClass().getDeclaredField("renderTargets");
            rtField.setAccessible(true);
            Object rt = rtField.get(pipeline);
            if (rt == null) {
                FBXMoffler.LOGGER.info("[RT] renderTargets is null");
                return;
            }

            FBXMoffler.LOGGER.info("[RT] RenderTargets class: {}", rt.getClass().getName());

            // Enumerate all fields of renderTargets
            for (java.lang.reflect.Field f : rt.getClass().getDeclaredFields()) {
                try {
                    f.setAccessible(true);
                    Object val = f.get(rt);
                    String typeName = val == null ? "null" : val.getClass().getSimpleName();
                    FBXMoffler.LOGGER.info("[RT] field: {} type={} val={}",
                            f.getName(), f.getType().getSimpleName(), typeName);
                } catch (Throwable ignored) {}
            }

            // Enumerate all methods
            for (java.lang.reflect.Method m : rt.getClass().getMethods()) {
                // Lists public zero-argument methods, inherited ones included; `getClass` is
                // dropped because every object has it.
                if (m.getParameterCount() == 0 && !m.getName().equals("getClass")) {
                    FBXMoffler.LOGGER.info("[RT] method: {}() -> {}",
                            m.getName(), m.getReturnType().getSimpleName());
                }
            }

            // Try specific known getters
            String[] safeTargetsGetters = new String[] {
                    "getFramebuffer", "getMain", "getCurrent", "getComposite", "getDeferredFramebuffer"
            };
                // Each known getter name is tried separately; names that do not exist throw
                // `NoSuchMethodException`, which is swallowed for that name only.
                for (String getterName : safeTargetsGetters) {
                try {
                    java.lang.reflect.Method getter = rt.getClass().getMethod(getterName);
                    if (getter.getParameterCount() == 0) {
                        Object val = getter.invoke(rt);
                        String typeName = val == null ? "null" : val.getClass().getSimpleName();
                        // `extractFboId` yields -1 for null or for objects without a usable id
                        // greater than 1.
                        int fbId = extractFboId(val);
                        FBXMoffler.LOGGER.info("[RT] {}() -> {} (fboId={})", getterName, typeName, fbId);
                        if (val != null) {
                            // Enumerate fields of the returned object
                            for (java.lang.reflect.Field f2 : val.getClass().getDeclaredFields()) {
                                try {
                                    f2.setAccessible(true);
                                    FBXMoffler.LOGGER.info("[RT]   {}.{} = {}",
                                            typeName, f2.getName(), f2.get(val));
                                } catch (Throwable ignored2) {}
                            }
                        }
                    }
                } catch (Throwable ignored) {}
            }

            // Try getColorTextureId / getDepthTextureId
                for (int i = 0; i < 8; i++) {
                // Color and depth getters are tried for indices 0..7 in separate try blocks, so a
                // missing or failing depth getter does not hide the color results.
                try {
                    java.lang.reflect.Method getColorTex = rt.getClass().getMethod("getColorTextureId", int.class);
                    int texId = ((Number) getColorTex.invoke(rt, i)).intValue();
                    FBXMoffler.LOGGER.info("[RT] getColorTextureId({}) = {}", i, texId);
                } catch (Throwable ignored) {}
                try {
                    java.lang.reflect.Method getDepthTex = rt.getClass().getMethod("getDepthTextureId", int.class);
                    int texId = ((Number) getDepthTex.invoke(rt, i)).intValue();
                    FBXMoffler.LOGGER.info("[RT] getDepthTextureId({}) = {}", i, texId);
                } catch (Throwable ignored) {}
                }

            // Check current FBO binding at this point
            FBXMoffler.LOGGER.info("[RT] Current FBO at probe time: {}",
                GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING));

        } catch (Throwable t) {
            // Catches failures of the whole probe, such as a missing `renderTargets` field, and
            // logs them with the stack trace.
            FBXMoffler.LOGGER.error("[RT] probe failed: {}", t.getMessage(), t);
        }
    }

    /**
     * Uses the current global toggle and pass, with no entity, block-entity or item context (-1
     * for each).
     */
    public static Scope enter() {
        return enter(UseSR_GL, shaderPassName);
    }

    /**
     * Context ids of -1 tell `pushCapturedRenderingState` to leave Iris's captured ids untouched.
     */
    public static Scope enter(boolean enabled, String shaderPass) {
        return enter(enabled, shaderPass, -1, -1, -1);
    }

    /**
     * Callers should use try-with-resources, because every returned scope, NOOP included, is meant
     * to be closed on the same thread.
     */
    public static Scope enter(boolean enabled, String shaderPass, int entityContextId, int blockEntityContextId, int itemContextId) {
        // Returns the shared NOOP scope without touching thread-locals or GL state when running on
        // Vulkan, when disabled, or when no shader pack is active.
        if (GraphicsBackendDetector.isVulkan() || !enabled || !ShaderpackCompatDetector.isShaderPackActive()) {
            return Scope.NOOP;
        }

        // Sanitizing makes the entity test below an exact match; e.g. "entity_cutout" becomes
        // ENTITIES when that pass is in the available list.
        String selectedPass = sanitizeShaderPass(shaderPass);
        boolean entityLikePass = isEntityLikePass(selectedPass);
        // The depth is raised before any reflective work, so even if setup fails the returned
        // scope's close still decrements it and keeps nesting balanced.
        ACTIVE_DEPTH.set(ACTIVE_DEPTH.get() + 1);
        // The outer scope's pass and force flag are captured so close can hand them back to the
        // enclosing scope.
        String previousPass = ACTIVE_PASS.get();
        boolean previousForceGetPhaseOverride = FORCE_GET_PHASE_OVERRIDE.get();
        ACTIVE_PASS.set(selectedPass);

        // These defaults mean "nothing changed"; each touched flag is set only after its step
        // succeeds, so close restores exactly the steps that ran.
        Object pipeline = null;
        Object overridePhase = null;
        Object previousOverridePhase = null;
        Object previousPipelinePhase = null;
        boolean overrideTouched = false;
        boolean phaseTouched = false;
        EntityPhaseHook entityPhaseHook = EntityPhaseHook.NONE;
        boolean bypassTouched = false;
        boolean previousBypass = false;
        Boolean bypassBefore = null;
        String strategy = "noop";
        boolean forceGetPhaseOverride = true;
        DrawBuffersState drawBuffersState = DrawBuffersState.NOOP;
        CapturedRenderStateSnapshot capturedStateSnapshot = CapturedRenderStateSnapshot.NOOP;
        boolean depthStateTouched = false;
        boolean previousDepthTest = false;
        boolean previousDepthMask = true;
        int previousDepthFunc = GL11.GL_LESS;
        // -1 tells close not to rebind a framebuffer; it stays -1 unless the pipeline and phase
        // are both found.
        int previousFramebuffer = -1;

        try {
            // Null when Iris has no world pipeline loaded; throws when Iris classes are absent,
            // which jumps to the catch.
            pipeline = getIrisPipelineNullable();
            // Logs shadow-related Iris internals once; a no-op after the first successful run.
            probeIrisShadowPipelineOnce(pipeline);
            // An unknown name resolves to the TERRAIN_SOLID constant, so null here means the phase
            // enum itself could not be resolved.
            overridePhase = getWorldPhaseByName(selectedPass);
            // Phase, framebuffer and draw-buffer changes all need both a pipeline and a phase;
            // without them only the entity and bypass steps below can run.
            if (pipeline != null && overridePhase != null) {
                // The previous values are read before anything is changed; if a read throws,
                // control goes to the catch with nothing modified and `overrideTouched` still
                // false.
                previousOverridePhase = readOverridePhaseField(pipeline);
                previousPipelinePhase = readPipelinePhase(pipeline);
                setOverridePhase(pipeline, overridePhase);
                // Set only after `setOverridePhase` returned, so close never restores an override
                // it did not change.
                overrideTouched = true;
                forceGetPhaseOverride = true;
                strategy = "overridePhase";
                // Captured before the bind below, so close can rebind exactly what was bound on
                // entry.
                previousFramebuffer = currentFramebufferBinding();
                // In the shadow pass this binds Iris's shadow framebuffer, entity passes keep the
                // current binding, and any other pass binds the `fboSelect` framebuffer.
                bindFramebufferForCurrentIrisPass(pipeline, selectedPass);
                // Entity passes get every attached color target, while other passes get a single
                // target; both record the prior draw buffers for close.
                if (entityLikePass) {
                    drawBuffersState = forceAttachedColorDrawBuffersForRawShader();
                } else {
                    drawBuffersState = forceSingleColorDrawBufferForRawShader();
                }
            }

            // Runs even when no pipeline or phase was found, since it depends only on the selected
            // pass.
            if (entityLikePass) {
                // Only ids that are zero or greater are pushed; with all three at -1 nothing
                // changes.
                capturedStateSnapshot = pushCapturedRenderingState(entityContextId, blockEntityContextId, itemContextId);
                // All three depth values are saved before any is changed, so close can restore
                // test, mask and function together.
                previousDepthTest = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
                previousDepthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
                previousDepthFunc = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
                // Forces depth testing on, depth writes on and LEQUAL comparison for entity-like
                // passes.
                GL11.glEnable(GL11.GL_DEPTH_TEST);
                GL11.glDepthMask(true);
                GL11.glDepthFunc(GL11.GL_LEQUAL);
                depthStateTouched = true;
            }

            // Null means the bypass field could not be read, in which case it is not written
            // either.
            bypassBefore = readImmediateBypass();
            if (bypassBefore != null) {
                previousBypass = bypassBefore;
                // The previous value is stored before writing true, so close can restore it.
                setImmediateBypass(true);
                bypassTouched = true;
            }

        } catch (Throwable t) {
            // Logs only the first failure in the process; steps that completed before the failure
            // keep their touched flags and are undone by close, while later steps are skipped.
            warnLookupFailureOnce(t);
        }

        // Keep the bridge hint active only while this nested solid-scope is alive.
        FORCE_GET_PHASE_OVERRIDE.set(forceGetPhaseOverride);

        // `passTouched` is true here, so close always restores or clears `ACTIVE_PASS` for this
        // scope.
        Scope scope = new Scope(pipeline, previousOverridePhase, previousPipelinePhase,
                overrideTouched, phaseTouched, entityPhaseHook,
                bypassTouched, previousBypass,
                previousPass, true, selectedPass, previousForceGetPhaseOverride,
                strategy, drawBuffersState,
                capturedStateSnapshot,
                depthStateTouched, previousDepthTest, previousDepthMask, previousDepthFunc);
        // Assigned after construction because the constructor has no parameter for it.
        scope.previousFramebuffer = previousFramebuffer;
        return scope;
    }

    private static void probeIrisShadowPipelineOnce(Object pipe) {
        // Skips the probe once it has completed, and whenever there is no pipeline.
        if (shadowProbeLogged || pipe == null) {
            return;
        }

        try {
            Class<?> pipeClass = pipe.getClass();

            // Scan methods containing "shadow"
            for (Method m : pipeClass.getMethods()) {
                // Lists every public method whose lowercased name contains "shadow", with its
                // return type.
                String name = m.getName().toLowerCase(Locale.ROOT);
                if (!name.contains("getshadow") && !name.contains("shadow")) {
                    continue;
                }
                FBXMoffler.LOGGER.info("[IRIS-SHADOW] found method: {} returnType={}", m.getName(),
                        m.getReturnType().getSimpleName());
            }

            // Scan methods containing common framebuffer keywords
            for (Method m : pipeClass.getMethods()) {
                // A second pass lists shadow-map and framebuffer-like methods together with their
                // parameter counts.
                String name = m.getName().toLowerCase(Locale.ROOT);
                if (!name.contains("shadowtex") && !name.contains("shadowmap")
                        && !name.contains("framebuffer") && !name.contains("rendertarget")) {
                    continue;
                }
                FBXMoffler.LOGGER.info("[IRIS-SHADOW] candidate: {} params={} return={}",
                        m.getName(), m.getParameterCount(), m.getReturnType().getSimpleName());
            }

            // Scan fields containing "shadow" or "depth"
            for (Field f : pipeClass.getDeclaredFields()) {
                // Reads declared fields on the concrete pipeline class; an exception from any read
                // aborts the probe and leaves the flag false for a retry.
                String name = f.getName().toLowerCase(Locale.ROOT);
                if (!name.contains("shadow") && !name.contains("depth")) {
                    continue;
                }
                f.setAccessible(true);
                Object val = f.get(pipe);
                FBXMoffler.LOGGER.info("[IRIS-SHADOW] field: {} type={} value={}",
                        f.getName(), f.getType().getSimpleName(),
                        val == null ? "null" : val.getClass().getSimpleName());
            }

                // Each detail probe catches its own failures, so the flag below is still set when
                // they fail.
                probeIrisShadowRenderTargetsDetails(pipe);
                probeIrisDepthAndMatricesDetails(pipe);
                probeIrisFinalShadowSnapshot(pipe);
                probeIrisCelestialUniforms();

            // Reached only if the scanning loops above did not throw.
            shadowProbeLogged = true;
        } catch (Throwable t) {
            FBXMoffler.LOGGER.warn("[IRIS-SHADOW] probe failed: {}", t.getMessage());
        }
    }

    private static void probeIrisShadowRenderTargetsDetails(Object pipe) {
        // A missing field at any step throws and skips the rest of this method; e.g. without
        // `shadowMapResolution`, the shadow-renderer listing is never reached.
        try {
            // A) shadowRenderTargets field
            Field srtField = pipe.getClass().getDeclaredField("shadowRenderTargets");
            srtField.setAccessible(true);
            Object shadowRT = srtField.get(pipe);
            if (shadowRT != null) {
                for (Method m : shadowRT.getClass().getMethods()) {
                    String name = m.getName().toLowerCase(Locale.ROOT);
                    // The "get" substring matches most accessors, so this lists nearly every
                    // getter of the shadow targets.
                    if (name.contains("depth") || name.contains("texture")
                            || name.contains("target") || name.contains("get")
                            || name.contains("color")) {
                        FBXMoffler.LOGGER.info("[IRIS-SRT] method: {}() -> {} params={}",
                                m.getName(), m.getReturnType().getSimpleName(), m.getParameterCount());
                    }
                }
                for (Field f : shadowRT.getClass().getDeclaredFields()) {
                    f.setAccessible(true);
                    Object val = f.get(shadowRT);
                    FBXMoffler.LOGGER.info("[IRIS-SRT] field: {} type={} value={}",
                            f.getName(), f.getType().getSimpleName(),
                            val == null ? "null" : val.getClass().getSimpleName());
                }
            }

            // B) shadowMapResolution
            Field resField = pipe.getClass().getDeclaredField("shadowMapResolution");
            resField.setAccessible(true);
            // `getInt` needs a field whose type widens to int, otherwise it throws into the catch.
            int shadowRes = resField.getInt(pipe);
            FBXMoffler.LOGGER.info("[IRIS-SRT] shadowMapResolution={}", shadowRes);

            // C) shadowRenderer field
            Field srField = pipe.getClass().getDeclaredField("shadowRenderer");
            srField.setAccessible(true);
            Object shadowRenderer = srField.get(pipe);
            if (shadowRenderer != null) {
                for (Method m : shadowRenderer.getClass().getMethods()) {
                    String name = m.getName().toLowerCase(Locale.ROOT);
                    if (name.contains("matrix") || name.contains("proj")
                            || name.contains("view") || name.contains("light")
                            || name.contains("direction")) {
                        FBXMoffler.LOGGER.info("[IRIS-SR] method: {}() -> {} params={}",
                                m.getName(), m.getReturnType().getSimpleName(), m.getParameterCount());
                    }
                }
            }
        } catch (Throwable t) {
            FBXMoffler.LOGGER.warn("[IRIS-SRT] probe failed: {}", t.getMessage());
        }
    }

    /**
     * Null targets or textures are turned into `IllegalStateException` so the catch logs a reason
     * instead of a bare null dereference.
     */
    private static void probeIrisDepthAndMatricesDetails(Object pipe) {
        try {
            Field srtField = pipe.getClass().getDeclaredField("shadowRenderTargets");
            srtField.setAccessible(true);
            Object shadowRT = srtField.get(pipe);
            if (shadowRT == null) {
                throw new IllegalStateException("shadowRenderTargets is null");
            }

            Method getDepthTexture = shadowRT.getClass().getMethod("getDepthTexture");
            Object depthTex = getDepthTexture.invoke(shadowRT);
            if (depthTex == null) {
                throw new IllegalStateException("depth texture is null");
            }

            for (Method m : depthTex.getClass().getMethods()) {
                String name = m.getName().toLowerCase(Locale.ROOT);
                // The "id" substring already covers the "textureid" and "glid" checks.
                if (name.contains("textureid") || name.contains("glid")
                        || name.contains("id") || name.contains("handle")
                        || name.contains("name")) {
                    FBXMoffler.LOGGER.info("[IRIS-DEPTH] method: {}() -> {} params={}",
                            m.getName(), m.getReturnType().getSimpleName(), m.getParameterCount());
                }
            }

            for (Field f : depthTex.getClass().getDeclaredFields()) {
                f.setAccessible(true);
                Object val = f.get(depthTex);
                FBXMoffler.LOGGER.info("[IRIS-DEPTH] field: {} type={} value={}",
                        f.getName(), f.getType().getSimpleName(), val);
            }

            Field srField = pipe.getClass().getDeclaredField("shadowRenderer");
            srField.setAccessible(true);
            Object shadowRenderer = srField.get(pipe);
            if (shadowRenderer != null) {
                for (Field f : shadowRenderer.getClass().getDeclaredFields()) {
                    String name = f.getName().toLowerCase(Locale.ROOT);
                    // Only shadow-renderer fields whose names suggest matrices, projection, view
                    // or light are logged.
                    if (!name.contains("matrix") && !name.contains("proj")
                            && !name.contains("view") && !name.contains("light")
                            && !name.contains("modelview")) {
                        continue;
                    }
                    f.setAccessible(true);
                    Object val = f.get(shadowRenderer);
                    FBXMoffler.LOGGER.info("[IRIS-SR] field: {} type={} value={}",
                            f.getName(), f.getType().getSimpleName(),
                            val == null ? "null" : val.getClass().getSimpleName());
                }
            }

            // Separate try blocks with no logging make missing optional Iris classes silent
            // instead of failing the whole probe.
            try {
                Class<?> commonUniformsClass = Class.forName("net.irisshaders.iris.uniforms.CommonUniforms");
                for (Field f : commonUniformsClass.getDeclaredFields()) {
                    FBXMoffler.LOGGER.info("[IRIS-CU] field: {} type={}",
                            f.getName(), f.getType().getSimpleName());
                }
            } catch (Throwable ignored) {
            }

            try {
                Class<?> shadowMatricesClass = Class.forName("net.irisshaders.iris.shadows.ShadowMatrices");
                for (Method m : shadowMatricesClass.getMethods()) {
                    FBXMoffler.LOGGER.info("[IRIS-SM] method: {}() -> {} params={}",
                            m.getName(), m.getReturnType().getSimpleName(), m.getParameterCount());
                }
            } catch (Throwable ignored) {
            }
        } catch (Throwable t) {
            FBXMoffler.LOGGER.warn("[IRIS-PROBE] failed: {}", t.getMessage());
        }
    }

    // ── Shadow pass final snapshot ────────────────────────────────────────────────
    private static void probeIrisFinalShadowSnapshot(Object pipe) {
        // Relies on exact Iris member names; a null target or renderer raises an exception that
        // the catch logs, and the Integer casts need the getters to return int values.
        try {
            Field srtField = pipe.getClass().getDeclaredField("shadowRenderTargets");
            srtField.setAccessible(true);
            Object shadowRT = srtField.get(pipe);

            Object depthTex = shadowRT.getClass().getMethod("getDepthTexture").invoke(shadowRT);
            int shadowTexId = (Integer) depthTex.getClass().getMethod("getTextureId").invoke(depthTex);

            Field srField = pipe.getClass().getDeclaredField("shadowRenderer");
            srField.setAccessible(true);
            Object shadowRenderer = srField.get(pipe);

            // Reads the shadow renderer's MODELVIEW and PROJECTION fields as JOML matrices, which
            // are logged through their `toString`.
            Field mvField = shadowRenderer.getClass().getDeclaredField("MODELVIEW");
            mvField.setAccessible(true);
            Matrix4f shadowModelView = (Matrix4f) mvField.get(shadowRenderer);

            Field projField = shadowRenderer.getClass().getDeclaredField("PROJECTION");
            projField.setAccessible(true);
            Matrix4f shadowProjection = (Matrix4f) projField.get(shadowRenderer);

            int res = (Integer) shadowRT.getClass().getMethod("getResolution").invoke(shadowRT);

            FBXMoffler.LOGGER.info("[IRIS-FINAL] shadowTexId={} res={}", shadowTexId, res);
            FBXMoffler.LOGGER.info("[IRIS-FINAL] shadowModelView={}", shadowModelView);
            FBXMoffler.LOGGER.info("[IRIS-FINAL] shadowProjection={}", shadowProjection);
        } catch (Throwable t) {
            FBXMoffler.LOGGER.warn("[IRIS-FINAL] failed: {}", t.getMessage());
        }
    }

    private static void probeIrisCelestialUniforms() {
        try {
            // Lists celestial methods whose names mention sun, moon, light, sky, angle or
            // direction, noting which are static.
            Class<?> celestialClass = Class.forName("net.irisshaders.iris.uniforms.CelestialUniforms");
            for (Method m : celestialClass.getMethods()) {
                String name = m.getName().toLowerCase(Locale.ROOT);
                if (!name.contains("sun") && !name.contains("moon")
                        && !name.contains("light") && !name.contains("sky")
                        && !name.contains("angle") && !name.contains("direction")) {
                    continue;
                }
                FBXMoffler.LOGGER.info("[IRIS-CEL] method: {}() -> {} params={} static={}",
                        m.getName(), m.getReturnType().getSimpleName(),
                        m.getParameterCount(), java.lang.reflect.Modifier.isStatic(m.getModifiers()));
            }

            // Every declared field is listed without any name filter.
            for (Field f : celestialClass.getDeclaredFields()) {
                FBXMoffler.LOGGER.info("[IRIS-CEL] field: {} type={} static={}",
                        f.getName(), f.getType().getSimpleName(),
                        java.lang.reflect.Modifier.isStatic(f.getModifiers()));
            }
        } catch (Throwable t) {
            FBXMoffler.LOGGER.warn("[IRIS-CEL] probe failed: {}", t.getMessage());
        }
    }

    public static int resolveIrisEntityContextId(Entity entity) {
        // -1 is the "no id" sentinel; `enter` treats any negative context id as "leave unchanged".
        if (entity == null) {
            return -1;
        }
        try {
            // Null when Iris's world-rendering settings class or its INSTANCE cannot be read.
            Object settings = getWorldRenderingSettingsInstance();
            if (settings == null) {
                return -1;
            }
            java.lang.reflect.Method getEntityIds = settings.getClass().getMethod("getEntityIds");
            Object entityIds = getEntityIds.invoke(settings);
            if (entityIds == null) {
                return -1;
            }

            // The entity that is both a player and the camera entity first tries the pack's
            // "minecraft:current_player" mapping.
            Minecraft mc = Minecraft.getInstance();
            if (entity instanceof Player && mc != null && mc.getCameraEntity() == entity) {
                Object currentPlayerKey = newNamespacedId("minecraft", "current_player");
                // If the pack has no such key, or the lookup yields null, the code falls through
                // to the plain entity-type lookup.
                if (containsKey(entityIds, currentPlayerKey)) {
                    Integer id = applyAsInt(entityIds, currentPlayerKey);
                    if (id != null) {
                        return id;
                    }
                }
            }

            // The entity type's registry id becomes the NamespacedId key, e.g. a zombie looks up
            // "minecraft:zombie".
            Identifier typeId = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
            if (typeId == null) {
                return -1;
            }
            Object key = newNamespacedId(typeId.getNamespace(), typeId.getPath());
            // `applyAsInt` returns null when neither lookup method exists or returns a number,
            // which maps to -1.
            Integer mapped = applyAsInt(entityIds, key);
            return mapped == null ? -1 : mapped;
        } catch (Throwable ignored) {
            return -1;
        }
    }

    public static int resolveIrisBlockEntityContextId(BlockState state) {
        // Same -1 sentinel as the entity resolver; the BlockState object itself is the map key.
        if (state == null) {
            return -1;
        }
        try {
            Object settings = getWorldRenderingSettingsInstance();
            if (settings == null) {
                return -1;
            }
            java.lang.reflect.Method getBlockStateIds = settings.getClass().getMethod("getBlockStateIds");
            Object blockStateIds = getBlockStateIds.invoke(settings);
            if (blockStateIds == null) {
                return -1;
            }

            try {
                // `getOrDefault` is tried first with -1 as the default, so an unmapped state comes
                // back as -1; the exact signature (Object, int) is required for the lookup to find
                // it.
                java.lang.reflect.Method getOrDefault = blockStateIds.getClass().getMethod("getOrDefault", Object.class, int.class);
                Object out = getOrDefault.invoke(blockStateIds, state, -1);
                if (out instanceof Number n) {
                    return n.intValue();
                }
            } catch (Throwable ignored) {
            }

            try {
                // Fallback for maps that only offer `getInt`.
                java.lang.reflect.Method getInt = blockStateIds.getClass().getMethod("getInt", Object.class);
                Object out = getInt.invoke(blockStateIds, state);
                if (out instanceof Number n) {
                    return n.intValue();
                }
            } catch (Throwable ignored) {
            }

            return -1;
        } catch (Throwable ignored) {
            return -1;
        }
    }

    private static Object getIrisPipelineNullable() throws Exception {
        // Throws `ClassNotFoundException` when Iris is not loaded; callers either catch it or let
        // their outer try handle it.
        Class<?> irisClass = Class.forName("net.irisshaders.iris.Iris");
        java.lang.reflect.Method getPipelineManager = irisClass.getMethod("getPipelineManager");
        Object manager = getPipelineManager.invoke(null);
        // Null when Iris has no pipeline manager yet; otherwise the manager's own nullable getter
        // decides.
        if (manager == null) {
            return null;
        }

        java.lang.reflect.Method getPipelineNullable = manager.getClass().getMethod("getPipelineNullable");
        return getPipelineNullable.invoke(manager);
    }

    private static Object getWorldPhaseByName(String name) {
        try {
            Class<?> phaseClass = Class.forName("net.irisshaders.iris.pipeline.WorldRenderingPhase");
            // Because `sanitizeShaderPass` only returns names from the available list or
            // TERRAIN_SOLID, a listed name that is not an Iris constant still falls back to
            // TERRAIN_SOLID below.
            String wanted = sanitizeShaderPass(name);
            Object[] constants = phaseClass.getEnumConstants();
            if (constants == null) {
                return null;
            }
            // First pass looks for an exact constant name, e.g. "TERRAIN_CUTOUT" matches that
            // constant.
            for (Object constant : constants) {
                if (constant instanceof Enum<?> e && wanted.equals(e.name())) {
                    return constant;
                }
            }
            // Second pass returns TERRAIN_SOLID as the default phase.
            for (Object constant : constants) {
                if (constant instanceof Enum<?> e && "TERRAIN_SOLID".equals(e.name())) {
                    return constant;
                }
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Reads the private field directly, since there is no getter for the stored override.
     */
    private static Object readOverridePhaseField(Object pipeline) throws Exception {
        java.lang.reflect.Field field = pipeline.getClass().getDeclaredField("overridePhase");
        field.setAccessible(true);
        return field.get(pipeline);
    }

    private static void setOverridePhase(Object pipeline, Object phase) throws Exception {
        Class<?> phaseClass = Class.forName("net.irisshaders.iris.pipeline.WorldRenderingPhase");
        // The method is found with its exact parameter type, so the phase enum class has to be
        // loaded first.
        java.lang.reflect.Method setOverridePhase = pipeline.getClass().getMethod("setOverridePhase", phaseClass);
        setOverridePhase.invoke(pipeline, phase);
    }

    private static Object readPipelinePhase(Object pipeline) throws Exception {
        java.lang.reflect.Method getPhase = pipeline.getClass().getMethod("getPhase");
        return getPhase.invoke(pipeline);
    }

    private static void setPipelinePhase(Object pipeline, Object phase) throws Exception {
        // Null is skipped, so a phase that was never read is not written back.
        if (phase == null) {
            return;
        }
        Class<?> phaseClass = Class.forName("net.irisshaders.iris.pipeline.WorldRenderingPhase");
        java.lang.reflect.Method setPhase = pipeline.getClass().getMethod("setPhase", phaseClass);
        setPhase.invoke(pipeline, phase);
    }

    private static boolean isEntityLikePass(String passName) {
        // Exact comparison; callers pass sanitized names, so aliases have already been mapped to
        // these two.
        return "ENTITIES".equals(passName) || "BLOCK_ENTITIES".equals(passName);
    }

    private static EntityPhaseHook beginEntityLikePhaseScope(String passName) {
        try {
            Class<?> gbufferProgramsClass = Class.forName("net.irisshaders.iris.layer.GbufferPrograms");
            if ("BLOCK_ENTITIES".equals(passName)) {
                java.lang.reflect.Method beginBlockEntities = gbufferProgramsClass.getMethod("beginBlockEntities");
                beginBlockEntities.invoke(null);
                return EntityPhaseHook.BLOCK_ENTITIES;
            }
            java.lang.reflect.Method beginEntities = gbufferProgramsClass.getMethod("beginEntities");
            beginEntities.invoke(null);
            return EntityPhaseHook.ENTITIES;
        } catch (Throwable ignored) {
            return EntityPhaseHook.NONE;
        }
    }

    private static void endEntityLikePhaseScope(EntityPhaseHook hook) {
        // NONE or null means no matching begin call was recorded, so nothing is ended.
        if (hook == null || hook == EntityPhaseHook.NONE) {
            return;
        }
        try {
            Class<?> gbufferProgramsClass = Class.forName("net.irisshaders.iris.layer.GbufferPrograms");
            // Ends the same block kind that was begun, keeping Iris's begin and end calls paired.
            if (hook == EntityPhaseHook.BLOCK_ENTITIES) {
                java.lang.reflect.Method endBlockEntities = gbufferProgramsClass.getMethod("endBlockEntities");
                endBlockEntities.invoke(null);
                return;
            }
            java.lang.reflect.Method endEntities = gbufferProgramsClass.getMethod("endEntities");
            endEntities.invoke(null);
        } catch (Throwable ignored) {
            // Keep exit path best-effort.
        }
    }

    private static void bindDefaultFramebuffer(Object pipeline) {
        try {
            // Asks the pipeline to bind its default framebuffer; any failure is ignored.
            java.lang.reflect.Method bindDefault = pipeline.getClass().getMethod("bindDefault");
            bindDefault.invoke(pipeline);
        } catch (Throwable ignored) {
        }
    }

    private static void bindDefaultShadowFramebuffer(Object pipeline) {
        try {
            // If `bindDefaultShadow` is missing or throws, the normal default framebuffer is bound
            // instead.
            java.lang.reflect.Method bindDefaultShadow = pipeline.getClass().getMethod("bindDefaultShadow");
            bindDefaultShadow.invoke(pipeline);
        } catch (Throwable ignored) {
            bindDefaultFramebuffer(pipeline);
        }
    }

    public static int resolveIrisGbufferFboId(Object pipeline) {
        // Public helper that returns -1 when no usable gbuffer framebuffer id is found.
        if (pipeline == null) {
            return -1;
        }
        try {
            java.lang.reflect.Field rtField = pipeline.getClass().getDeclaredField("renderTargets");
            rtField.setAccessible(true);
            Object renderTargets = rtField.get(pipeline);
            if (renderTargets == null) {
                return -1;
            }

            // Getters are tried in this order, and the first one yielding an id above 1 wins.
            String[] candidateMethods = new String[] {
                    "getFramebuffer", "get", "getMain", "getCurrent", "getComposite", "getDeferredFramebuffer"
            };
            for (String methodName : candidateMethods) {
                try {
                    java.lang.reflect.Method m = renderTargets.getClass().getMethod(methodName);
                    if (m.getParameterCount() != 0) {
                        continue;
                    }
                    Object fb = m.invoke(renderTargets);
                    if (fb == null) {
                        continue;
                    }
                    int id = extractFboId(fb);
                    // `extractFboId` already rejects ids of 1 or less, so any positive result here
                    // is greater than 1.
                    if (id > 0) {
                        return id;
                    }
                } catch (Throwable ignored) {
                }
            }

            // The field scan runs only when none of the named getters produced an id.
            int fallbackId = -1;
            // Fallback: scan fields for framebuffer-like objects with usable id.
            for (java.lang.reflect.Field f : renderTargets.getClass().getDeclaredFields()) {
                try {
                    f.setAccessible(true);
                    Object val = f.get(renderTargets);
                    if (val == null) {
                        continue;
                    }
                    int id = extractFboId(val);
                    if (id > 1) {
                        fallbackId = id;
                        break;
                    }
                } catch (Throwable ignored) {
                }
            }
            return fallbackId;
        } catch (Throwable t) {
            // Reached when the `renderTargets` field itself is missing or unreadable; warned once
            // per process.
            warnGbufferLookupFailureOnce(t);
            return -1;
        }
    }

    private static int extractFboId(Object fb) {
        // Tries three sources in order: the object as a number, id-like getters, then id-like
        // fields; -1 when none yields a value above 1.
        if (fb == null) {
            return -1;
        }
        if (fb instanceof Number n) {
            // A number is taken as the id itself, e.g. Integer 5 gives 5 while 1 gives -1.
            int direct = n.intValue();
            // Ids 0 and 1 are treated as unusable.
            return direct > 1 ? direct : -1;
        }

        // Method candidates: getGlId/getId/getFramebufferId/getHandle
        String[] candidateMethods = new String[] {"getGlId", "getId", "getFramebufferId", "getHandle"};
            // The first candidate getter returning a number above 1 wins; smaller results move on
            // to the next name.
            for (String name : candidateMethods) {
            try {
                java.lang.reflect.Method m = fb.getClass().getMethod(name);
                if (m.getParameterCount() != 0) {
                    continue;
                }
                Class<?> ret = m.getReturnType();
                // Accepts primitive int and boxed Number types; a primitive long getter is skipped
                // because `Number.class` is not assignable from `long.class`.
                if (ret != int.class && ret != Integer.class && !Number.class.isAssignableFrom(ret)) {
                    continue;
                }
                Object out = m.invoke(fb);
                if (!(out instanceof Number n)) {
                    continue;
                }
                int id = n.intValue();
                if (id > 1) {
                    return id;
                }
            } catch (Throwable ignored) {
            }
        }

        // Field candidates: numeric fields whose name contains id / handle / fbo
        for (java.lang.reflect.Field f : fb.getClass().getDeclaredFields()) {
            String fn = f.getName().toLowerCase(Locale.ROOT);
            Class<?> type = f.getType();
            // Only fields whose lowercased name contains id, handle or fbo are considered.
            boolean looksLikeId = fn.contains("id") || fn.contains("handle") || fn.contains("fbo");
            if (!looksLikeId) {
                continue;
            }
            // Same type filter as for getters: primitive int or a Number subtype.
            if (type != int.class && type != Integer.class && !Number.class.isAssignableFrom(type)) {
                continue;
            }
            try {
                f.setAccessible(true);
                Object raw = f.get(fb);
                if (!(raw instanceof Number n)) {
                    continue;
                }
                int val = n.intValue();
                if (val > 1) {
                    return val;
                }
            } catch (Throwable ignored) {
            }
        }

        return -1;
    }

    public static boolean isShadowPassActive() {
        // Calls Iris's static shadow-state query; a failure or a non-Boolean result counts as
        // false.
        try {
            Class<?> shadowStateClass = Class.forName("net.irisshaders.iris.shadows.ShadowRenderingState");
            java.lang.reflect.Method areShadowsCurrentlyBeingRendered = shadowStateClass.getMethod("areShadowsCurrentlyBeingRendered");
            Object value = areShadowsCurrentlyBeingRendered.invoke(null);
            return value instanceof Boolean b && b;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void bindFramebufferForCurrentIrisPass(Object pipeline, String selectedPass) {
        // The shadow check comes first, so during Iris's shadow pass even entity-like scopes bind
        // the shadow framebuffer.
        if (isShadowPassActive()) {
            bindDefaultShadowFramebuffer(pipeline);
            return;
        }

        // Entity passes return before the bind below; `enter` still records the previous binding
        // and close rebinds it.
        if (isEntityLikePass(selectedPass)) {
            // Entity/BlockEntity passes keep the framebuffer Iris bound.
            return;
        }

        // Re-clamped because `fboSelect` can be assigned directly; e.g. a value of 50 becomes 40.
        int targetFbo = sanitizeFboSelect(fboSelect);
        // `glIsFramebuffer` is false for names that are not framebuffer objects, e.g. if id 7 does
        // not exist, framebuffer 1 is bound instead.
        if (!GL30.glIsFramebuffer(targetFbo)) {
            // Fall back to framebuffer 1 when the selected id is not a framebuffer.
            targetFbo = 1;
        }
        try {
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, targetFbo);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Captures up to min(max draw buffers, 16) slots before changing anything; e.g. a limit of 8
     * records eight values.
     */
    private static DrawBuffersState forceSingleColorDrawBufferForRawShader() {
        try {
            int framebuffer = currentFramebufferBinding();
            // `Math.max(1, …)` keeps the capture array non-empty even if the query returns 0.
            int maxDrawBuffers = Math.max(1, GL11.glGetInteger(GL20.GL_MAX_DRAW_BUFFERS));
            int captureCount = Math.min(maxDrawBuffers, 16);
            int[] previous = new int[captureCount];
            for (int i = 0; i < captureCount; i++) {
                previous[i] = GL11.glGetInteger(GL20.GL_DRAW_BUFFER0 + i);
            }

            // The choice between `glDrawBuffer` and `glDrawBuffers` depends on whether the default
            // framebuffer is bound.
            if (framebuffer == 0) {
                // Default framebuffer: use glDrawBuffer(GL_BACK) to avoid
                // glDrawBuffers(GL_COLOR_ATTACHMENT0) invalid-operation error.
                GL11.glDrawBuffer(GL11.GL_BACK);
            } else {
                // A one-element direct buffer; `flip` sets the limit to 1 so exactly one
                // attachment is passed.
                IntBuffer single = org.lwjgl.BufferUtils.createIntBuffer(1);
                single.put(GL30.GL_COLOR_ATTACHMENT0);
                single.flip();
                GL20.glDrawBuffers(single);
            }
            // Records the framebuffer bound at capture so restore uses the matching call for
            // default or user framebuffers.
            return new DrawBuffersState(previous, captureCount, true, framebuffer);
        } catch (Throwable ignored) {
            return DrawBuffersState.NOOP;
        }
    }

    private static DrawBuffersState forceAttachedColorDrawBuffersForRawShader() {
        try {
            int framebuffer = currentFramebufferBinding();
            // On the default framebuffer nothing is changed and NOOP is returned, so close
            // restores nothing.
            if (framebuffer == 0) {
                return DrawBuffersState.NOOP;
            }

            int maxDrawBuffers = Math.max(1, GL11.glGetInteger(GL20.GL_MAX_DRAW_BUFFERS));
            int captureCount = Math.min(maxDrawBuffers, 16);
            int[] previous = new int[captureCount];
            for (int i = 0; i < captureCount; i++) {
                previous[i] = GL11.glGetInteger(GL20.GL_DRAW_BUFFER0 + i);
            }

            // Capacity equals `scanCount`, so the puts in the loop cannot overflow the buffer.
            IntBuffer activeAttachments = org.lwjgl.BufferUtils.createIntBuffer(Math.min(maxDrawBuffers, 8));
            int activeCount = 0;
            int scanCount = Math.min(maxDrawBuffers, 8);
            for (int i = 0; i < scanCount; i++) {
                int type = GL30.glGetFramebufferAttachmentParameteri(
                        GL30.GL_FRAMEBUFFER,
                        GL30.GL_COLOR_ATTACHMENT0 + i,
                        GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE
                );
                // Attachment points with an object type of 0 are left out; e.g. attachments 0, 1
                // and 3 present give the list [C0, C1, C3].
                if (type != 0) {
                    activeAttachments.put(GL30.GL_COLOR_ATTACHMENT0 + i);
                    activeCount++;
                }
            }

            // Leave draw buffers untouched for a single color target.
            if (activeCount <= 1) {
                // With zero or one attachment the existing draw-buffer setup is kept and NOOP is
                // returned, so close restores nothing.
                return DrawBuffersState.NOOP;
            }

            // `flip` limits the buffer to the attachments actually found, so `glDrawBuffers`
            // receives `activeCount` entries.
            activeAttachments.flip();
            GL20.glDrawBuffers(activeAttachments);
            return new DrawBuffersState(previous, captureCount, true, framebuffer);
        } catch (Throwable ignored) {
            return DrawBuffersState.NOOP;
        }
    }

    private static void restoreDrawBuffers(DrawBuffersState state) {
        // NOOP states and empty captures are skipped.
        if (state == null || !state.touched || state.count <= 0) {
            return;
        }
        try {
            // Draw-buffer state is per framebuffer; close calls this before rebinding the entry
            // framebuffer, so it applies to the framebuffer whose state was changed.
            if (state.framebufferAtCapture == 0) {
                // Default framebuffer: restore using glDrawBuffer.
                GL11.glDrawBuffer(state.previous[0]);
            } else {
                // Replays every captured slot, e.g. all eight if eight were recorded.
                IntBuffer restore = org.lwjgl.BufferUtils.createIntBuffer(state.count);
                for (int i = 0; i < state.count; i++) {
                    restore.put(state.previous[i]);
                }
                restore.flip();
                GL20.glDrawBuffers(restore);
            }
        } catch (Throwable ignored) {
        }
    }

    private static boolean shouldPreserveCurrentFramebuffer(String passName) {
        if (passName == null || passName.isBlank()) {
            return false;
        }
        return "ENTITIES".equals(passName) || "BLOCK_ENTITIES".equals(passName);
    }

    private static Object getWorldRenderingSettingsInstance() {
        try {
            // Reads the public static INSTANCE; any reflective failure yields null, which callers
            // turn into -1.
            Class<?> settingsClass = Class.forName("net.irisshaders.iris.shaderpack.materialmap.WorldRenderingSettings");
            java.lang.reflect.Field instance = settingsClass.getField("INSTANCE");
            return instance.get(null);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Object newNamespacedId(String namespace, String path) {
        try {
            // Builds an Iris NamespacedId key through its (String, String) constructor; null on
            // failure, which makes later lookups fail quietly.
            Class<?> namespacedIdClass = Class.forName("net.irisshaders.iris.shaderpack.materialmap.NamespacedId");
            return namespacedIdClass.getConstructor(String.class, String.class)
                    .newInstance(namespace, path);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Integer applyAsInt(Object function, Object key) {
        // Duck-typed map lookup: `applyAsInt(Object)` first, then `getInt(Object)`; null when
        // neither returns a number.
        if (function == null || key == null) {
            return null;
        }
        try {
            // `getMethod` with `Object.class` matches the erased generic signature of such
            // int-valued maps.
            java.lang.reflect.Method applyAsInt = function.getClass().getMethod("applyAsInt", Object.class);
            Object out = applyAsInt.invoke(function, key);
            if (out instanceof Number n) {
                return n.intValue();
            }
        } catch (Throwable ignored) {
        }
        try {
            java.lang.reflect.Method getInt = function.getClass().getMethod("getInt", Object.class);
            Object out = getInt.invoke(function, key);
            if (out instanceof Number n) {
                return n.intValue();
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    private static boolean containsKey(Object function, Object key) {
        // True only when a `containsKey(Object)` method exists and returns Boolean true.
        if (function == null || key == null) {
            return false;
        }
        try {
            java.lang.reflect.Method containsKey = function.getClass().getMethod("containsKey", Object.class);
            Object out = containsKey.invoke(function, key);
            return out instanceof Boolean b && b;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static CapturedRenderStateSnapshot pushCapturedRenderingState(int entityContextId, int blockEntityContextId, int itemContextId) {
        // With all three ids negative nothing is pushed and NOOP is returned.
        if (entityContextId < 0 && blockEntityContextId < 0 && itemContextId < 0) {
            return CapturedRenderStateSnapshot.NOOP;
        }
        try {
            Class<?> capturedClass = Class.forName("net.irisshaders.iris.uniforms.CapturedRenderingState");
            java.lang.reflect.Field instanceField = capturedClass.getField("INSTANCE");
            Object instance = instanceField.get(null);
            if (instance == null) {
                return CapturedRenderStateSnapshot.NOOP;
            }

            // All six getters and setters are resolved before any value is written, so a missing
            // method fails before Iris state changes.
            java.lang.reflect.Method getEntity = capturedClass.getMethod("getCurrentRenderedEntity");
            java.lang.reflect.Method getBlockEntity = capturedClass.getMethod("getCurrentRenderedBlockEntity");
            java.lang.reflect.Method getItem = capturedClass.getMethod("getCurrentRenderedItem");
            java.lang.reflect.Method setEntity = capturedClass.getMethod("setCurrentEntity", int.class);
            java.lang.reflect.Method setBlockEntity = capturedClass.getMethod("setCurrentBlockEntity", int.class);
            java.lang.reflect.Method setItem = capturedClass.getMethod("setCurrentRenderedItem", int.class);

            // All three previous ids are read before any write, so the snapshot holds the true
            // prior values.
            int previousEntity = ((Number) getEntity.invoke(instance)).intValue();
            int previousBlockEntity = ((Number) getBlockEntity.invoke(instance)).intValue();
            int previousItem = ((Number) getItem.invoke(instance)).intValue();
            // Only non-negative ids are written; e.g. entity 5 with the others at -1 sets only the
            // entity id, while the snapshot still records all three.
            if (entityContextId >= 0) {
                setEntity.invoke(instance, entityContextId);
            }
            if (blockEntityContextId >= 0) {
                setBlockEntity.invoke(instance, blockEntityContextId);
            }
            if (itemContextId >= 0) {
                setItem.invoke(instance, itemContextId);
            }

            return new CapturedRenderStateSnapshot(instance, previousEntity, previousBlockEntity, previousItem, true);
        } catch (Throwable ignored) {
            return CapturedRenderStateSnapshot.NOOP;
        }
    }

    private static void restoreCapturedRenderingState(CapturedRenderStateSnapshot snapshot) {
        // Skips NOOP snapshots and snapshots without an instance.
        if (snapshot == null || !snapshot.touched || snapshot.instance == null) {
            return;
        }
        try {
            Class<?> capturedClass = snapshot.instance.getClass();
            java.lang.reflect.Method setEntity = capturedClass.getMethod("setCurrentEntity", int.class);
            java.lang.reflect.Method setBlockEntity = capturedClass.getMethod("setCurrentBlockEntity", int.class);
            java.lang.reflect.Method setItem = capturedClass.getMethod("setCurrentRenderedItem", int.class);
            // All three ids are written back, including those that were never changed, which
            // rewrites their same earlier values.
            setEntity.invoke(snapshot.instance, snapshot.previousEntityId);
            setBlockEntity.invoke(snapshot.instance, snapshot.previousBlockEntityId);
            setItem.invoke(snapshot.instance, snapshot.previousItemId);
        } catch (Throwable ignored) {
        }
    }

    private static Boolean readImmediateBypass() {
        try {
            // Reads the public static `bypass` flag; null tells `enter` the flag is not available.
            Class<?> immediateState = Class.forName("net.irisshaders.iris.vertices.ImmediateState");
            java.lang.reflect.Field bypass = immediateState.getField("bypass");
            return bypass.getBoolean(null);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static void setImmediateBypass(boolean value) {
        // Writes the static flag; any failure is ignored.
        try {
            Class<?> immediateState = Class.forName("net.irisshaders.iris.vertices.ImmediateState");
            java.lang.reflect.Field bypass = immediateState.getField("bypass");
            bypass.setBoolean(null, value);
        } catch (Throwable ignored) {
        }
    }

    private static void warnLookupFailureOnce(Throwable t) {
        // Checked and set without locking, so only the first observed failure is normally logged.
        if (warnedLookupFailure) {
            return;
        }
        warnedLookupFailure = true;
        FBXMoffler.LOGGER.warn("[FBXMoffler] Iris solid override bridge unavailable: {}", t.getMessage());
    }

    private static void warnGbufferLookupFailureOnce(Throwable t) {
        // Separate flag from the bridge warning, so each kind of failure gets its own single log
        // line.
        if (warnedGbufferLookupFailure) {
            return;
        }
        warnedGbufferLookupFailure = true;
        FBXMoffler.LOGGER.warn("[FBXMoffler] Iris gbuffer FBO resolve failed: {}", t.getMessage());
    }

    private static String phaseName(Object phase) {
        if (phase instanceof Enum<?> e) {
            return e.name();
        }
        return String.valueOf(phase);
    }

    private static int currentFramebufferBinding() {
        try {
            // -1 on failure, which `enter` stores as "do not rebind" for close.
            return GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
        } catch (Throwable ignored) {
            return -1;
        }
    }

    private static int currentDrawBuffer0() {
        try {
            return GL11.glGetInteger(GL20.GL_DRAW_BUFFER0);
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /**
     * Records which `GbufferPrograms` begin call a scope made, so close calls the matching end.
     */
    private enum EntityPhaseHook {
        NONE,
        ENTITIES,
        BLOCK_ENTITIES
    }

    /**
     * Saved draw-buffer slots plus the framebuffer bound at capture; `touched` false means restore
     * does nothing.
     */
    private static final class DrawBuffersState {
        private static final DrawBuffersState NOOP = new DrawBuffersState(new int[0], 0, false, 0);
        private final int[] previous;
        private final int count;
        private final boolean touched;
        private final int framebufferAtCapture;

        private DrawBuffersState(int[] previous, int count, boolean touched, int framebufferAtCapture) {
            // Normalizes null to an empty array and negative counts to 0, so restore can index
            // without extra null checks.
            this.previous = previous == null ? new int[0] : previous;
            this.count = Math.max(0, count);
            this.touched = touched;
            this.framebufferAtCapture = framebufferAtCapture;
        }
    }

    /**
     * Iris captured-rendering ids saved before `enter` overwrote them; `touched` false means
     * restore does nothing.
     */
    private static final class CapturedRenderStateSnapshot {
        private static final CapturedRenderStateSnapshot NOOP =
                new CapturedRenderStateSnapshot(null, 0, 0, 0, false);

        private final Object instance;
        private final int previousEntityId;
        private final int previousBlockEntityId;
        private final int previousItemId;
        private final boolean touched;

        private CapturedRenderStateSnapshot(Object instance,
                                            int previousEntityId,
                                            int previousBlockEntityId,
                                            int previousItemId,
                                            boolean touched) {
            this.instance = instance;
            this.previousEntityId = previousEntityId;
            this.previousBlockEntityId = previousBlockEntityId;
            this.previousItemId = previousItemId;
            this.touched = touched;
        }
    }

    private static void logStateThrottled(String event,
                                          String selectedPass,
                                          Object appliedPhase,
                                          Object previousOverridePhase,
                                          Boolean bypassBefore,
                                          Boolean bypassAfter,
                                          String strategy,
                                          Object previousPipelinePhase) {
        boolean shadow = isShadowPassActive();
        int fbo = currentFramebufferBinding();
        int drawBuffer0 = currentDrawBuffer0();
        int depth = ACTIVE_DEPTH.get();
        long now = System.nanoTime();
        String key = event
                + "|sel=" + selectedPass
                + "|phase=" + phaseName(appliedPhase)
                + "|prev=" + phaseName(previousOverridePhase)
                + "|shadow=" + shadow
                + "|fbo=" + fbo
                + "|db0=" + drawBuffer0
                + "|depth=" + depth
                + "|b0=" + bypassBefore
                + "|b1=" + bypassAfter
                + "|strat=" + strategy
                + "|prevPhase=" + phaseName(previousPipelinePhase);

        boolean changed = !key.equals(lastLogKey);
        if (!changed && (now - lastLogNanos) < LOG_INTERVAL_NANOS) {
            return;
        }

        lastLogKey = key;
        lastLogNanos = now;
        FBXMoffler.LOGGER.info(
                "[FBXMoffler] SR_GL {} selPass={} appliedPhase={} prevOverride={} prevPhase={} strategy={} shadow={} fbo={} drawBuffer0={} depth={} bypassBefore={} bypassAfter={}",
                event,
                selectedPass,
                phaseName(appliedPhase),
                phaseName(previousOverridePhase),
                phaseName(previousPipelinePhase),
                strategy,
                shadow,
                fbo,
                drawBuffer0,
                depth,
                bypassBefore,
                bypassAfter);
    }

    private static String sanitizeShaderPass(String shaderPass) {
        // Trims and upper-cases before alias mapping, e.g. " entity_solid " becomes ENTITY_SOLID
        // and then ENTITIES.
        String wanted = shaderPass == null ? "" : shaderPass.trim().toUpperCase(Locale.ROOT);
        wanted = normalizePassAlias(wanted);
        // Null and blank input end here as TERRAIN_SOLID.
        if (wanted.isEmpty()) {
            return "TERRAIN_SOLID";
        }
        try {
            // Only names in the store's available list are accepted; anything else, or a failure
            // reading the list, falls through to TERRAIN_SOLID.
            for (String pass : BlockRenderGlobalSettingsStore.getAvailableShaderPasses()) {
                if (pass.equals(wanted)) {
                    return pass;
                }
            }
        } catch (Throwable ignored) {
            // Fall back to the default pass.
        }
        return "TERRAIN_SOLID";
    }

    private static int sanitizeFboSelect(int value) {
        // Clamps into 1..40, e.g. -3 becomes 1 and 41 becomes 40.
        return Math.max(1, Math.min(40, value));
    }

    private static String normalizePassAlias(String wanted) {
        // Maps render-type style names to phase names; unknown names pass through unchanged for
        // the availability check.
        return switch (wanted) {
            case "SOLID", "BLOCK_SOLID", "RENDERTYPE_SOLID" -> "TERRAIN_SOLID";
            case "CUTOUT", "BLOCK_CUTOUT", "RENDERTYPE_CUTOUT" -> "TERRAIN_CUTOUT";
            case "CUTOUT_MIPPED", "BLOCK_CUTOUT_MIPPED", "RENDERTYPE_CUTOUT_MIPPED" -> "TERRAIN_CUTOUT_MIPPED";
            case "ENTITY", "ENTITY_SOLID", "ENTITY_CUTOUT", "RENDERTYPE_ENTITY_SOLID", "RENDERTYPE_ENTITY_CUTOUT" -> "ENTITIES";
            case "BLOCK_ENTITY", "BLOCKENTITY", "BLOCK_ENTITY_CUTOUT" -> "BLOCK_ENTITIES";
            default -> wanted;
        };
    }

    /**
     * Holds what `enter` changed and undoes it in `close`; because it edits this thread's
     * thread-locals, it must be closed on the thread that created it, innermost scope first.
     */
    public static final class Scope implements AutoCloseable {
        /**
         * Shared inert scope for disabled or unsupported cases; its close returns at once, so it
         * never changes depth or passes.
         */
        private static final Scope NOOP = new Scope(null, null, null, false, false,
                EntityPhaseHook.NONE,
                false, false, null, false, null, true,
            "noop", DrawBuffersState.NOOP, CapturedRenderStateSnapshot.NOOP,
            false, false, true, GL11.GL_LESS);

        private final Object pipeline;
        private final Object previousOverridePhase;
        private final Object previousPipelinePhase;
        private final boolean overrideTouched;
        private final boolean phaseTouched;
        private final EntityPhaseHook entityPhaseHook;
        private final boolean bypassTouched;
        private final boolean previousBypass;
        private final String previousPass;
        private final boolean passTouched;
        private final String selectedPass;
        private final boolean previousForceGetPhaseOverride;
        private final String strategy;
        private final DrawBuffersState drawBuffersState;
        private final CapturedRenderStateSnapshot capturedRenderStateSnapshot;
        private final boolean depthStateTouched;
        private final boolean previousDepthTest;
        private final boolean previousDepthMask;
        private final int previousDepthFunc;
        /**
         * Makes close idempotent; not synchronized, so closing from two threads at once is not
         * supported.
         */
        private boolean closed;
        /**
         * Set by `enter` after construction; -1 means close leaves the framebuffer binding alone.
         */
        private int previousFramebuffer = -1;

        private Scope(Object pipeline,
                      Object previousOverridePhase,
                      Object previousPipelinePhase,
                      boolean overrideTouched,
                      boolean phaseTouched,
                      EntityPhaseHook entityPhaseHook,
                      boolean bypassTouched,
                      boolean previousBypass,
                      String previousPass,
                      boolean passTouched,
                      String selectedPass,
                      boolean previousForceGetPhaseOverride,
                      String strategy,
                      DrawBuffersState drawBuffersState,
                      CapturedRenderStateSnapshot capturedRenderStateSnapshot,
                      boolean depthStateTouched,
                      boolean previousDepthTest,
                      boolean previousDepthMask,
                      int previousDepthFunc) {
            this.pipeline = pipeline;
            this.previousOverridePhase = previousOverridePhase;
            this.previousPipelinePhase = previousPipelinePhase;
            this.overrideTouched = overrideTouched;
            this.phaseTouched = phaseTouched;
            this.entityPhaseHook = entityPhaseHook == null ? EntityPhaseHook.NONE : entityPhaseHook;
            this.bypassTouched = bypassTouched;
            this.previousBypass = previousBypass;
            this.previousPass = previousPass;
            this.passTouched = passTouched;
            this.selectedPass = selectedPass;
            this.previousForceGetPhaseOverride = previousForceGetPhaseOverride;
            this.strategy = strategy == null ? "unknown" : strategy;
            this.drawBuffersState = drawBuffersState == null ? DrawBuffersState.NOOP : drawBuffersState;
            this.capturedRenderStateSnapshot = capturedRenderStateSnapshot == null ? CapturedRenderStateSnapshot.NOOP : capturedRenderStateSnapshot;
            this.depthStateTouched = depthStateTouched;
            this.previousDepthTest = previousDepthTest;
            this.previousDepthMask = previousDepthMask;
            this.previousDepthFunc = previousDepthFunc;
            this.closed = false;
        }

        @Override
        public void close() {
            // A second close, or closing NOOP, does nothing, so the depth counter is decremented
            // at most once per scope.
            if (closed || this == NOOP) {
                return;
            }
            closed = true;

            // Captured ids and draw buffers are restored before the framebuffer is rebound,
            // because draw-buffer state belongs to the framebuffer that `enter` bound.
            restoreCapturedRenderingState(capturedRenderStateSnapshot);
            restoreDrawBuffers(drawBuffersState);
            // Rebinds the framebuffer that was bound before `enter` changed it.
            if (previousFramebuffer >= 0) {
                try {
                    GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, previousFramebuffer);
                } catch (Throwable ignored) {
                }
            }

            // Restores depth test, write mask and function to the values saved in `enter`.
            if (depthStateTouched) {
                if (previousDepthTest) {
                    GL11.glEnable(GL11.GL_DEPTH_TEST);
                } else {
                    GL11.glDisable(GL11.GL_DEPTH_TEST);
                }
                GL11.glDepthMask(previousDepthMask);
                GL11.glDepthFunc(previousDepthFunc);
            }

            // Puts back the override phase read on entry, even when that value was null.
            if (overrideTouched && pipeline != null) {
                try {
                    setOverridePhase(pipeline, previousOverridePhase);
                } catch (Throwable ignored) {
                }
            }

            // A recorded `GbufferPrograms` block is ended; otherwise the pipeline phase is
            // restored only if it was changed.
            if (entityPhaseHook != EntityPhaseHook.NONE) {
                endEntityLikePhaseScope(entityPhaseHook);
            } else if (phaseTouched && pipeline != null) {
                try {
                    setPipelinePhase(pipeline, previousPipelinePhase);
                } catch (Throwable ignored) {
                }
            }

            // Restores the immediate bypass flag only when `enter` could read it and set it.
            if (bypassTouched) {
                setImmediateBypass(previousBypass);
            }

            if (passTouched) {
                // Hands the outer scope's pass back; with no outer pass the thread-local is
                // removed.
                if (previousPass != null && !previousPass.isBlank()) {
                    ACTIVE_PASS.set(previousPass);
                } else {
                    ACTIVE_PASS.remove();
                }
            }
            // Restores the outer scope's force flag; if this was the outermost scope, the removal
            // below resets it to its initial true.
            FORCE_GET_PHASE_OVERRIDE.set(previousForceGetPhaseOverride);

            // Nesting example: two open scopes give depth 2; closing the inner one leaves 1 with
            // the outer pass restored, and closing the outer one reaches 0.
            int next = ACTIVE_DEPTH.get() - 1;
            if (next <= 0) {
                // At depth zero all per-thread state is cleared, so a thread with no open scope
                // keeps no stale pass.
                ACTIVE_DEPTH.set(0);
                ACTIVE_PASS.remove();
                FORCE_GET_PHASE_OVERRIDE.remove();
            } else {
                ACTIVE_DEPTH.set(next);
            }

            if (next <= 0) {
                // Reads back the override phase once the outermost scope closes.
                Object restoredOverride = null;
                if (pipeline != null) {
                    try {
                        restoredOverride = readOverridePhaseField(pipeline);
                    } catch (Throwable ignored) {
                    }
                }
            }

        }
    }
}
