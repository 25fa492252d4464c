/*
 * Pulls shadow-map data from the Iris shader pack through reflection and feeds it, with lighting
 * values, into whatever OpenGL program is bound. refresh() reads the pipeline's depth texture,
 * resolution, shadow matrices and sun angle into shared static fields, throttled and tolerant of
 * any missing member. applyToShader() later reads those fields and binds them as uniforms. When no
 * shadow texture is found, the light direction falls back to one derived from the level's game
 * time. Call refresh() before applyToShader() on the render thread, since both touch global static
 * state and the GL context.
 */
package com.jaltevia.customs.fbxmoffler.render;

import com.jaltevia.customs.fbxmoffler.FBXMoffler;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.FloatBuffer;
import java.util.Locale;

import net.minecraft.client.Minecraft;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.system.MemoryStack;

/**
 * Ponte opcional com Iris para obter dados de sombra do shader pack ativo.
 *
 * Integrado por reflexão. Quando indisponível, usa fallback de direção de luz.
 */
public final class IrisShadowBridge {

    /**
     * -1 means no usable shadow texture; refresh() resets it to -1 on every failure path.
     */
    private static int cachedShadowTexId = -1;
    /**
     * Starts at 2048 and only changes when Iris reports a positive resolution, so a failed read
     * keeps the last good value.
     */
    private static int shadowRes         = 2048;
    private static final Matrix4f shadowModelView  = new Matrix4f();
    private static final Matrix4f shadowProjection = new Matrix4f();
    private static final Matrix4f shadowMVP        = new Matrix4f();
    private static final Vector3f lightDir         = new Vector3f(0f, 1f, 0f);
    private static final Vector3f fallbackLightDir = new Vector3f(-0.2f, -1.0f, -0.5f).normalize();
    /**
     * Reused for the game-time fallback, so every fallback call overwrites and returns this same
     * instance.
     */
    private static final Vector3f computedLightDir = new Vector3f(fallbackLightDir);

    private static float sunAngle = 0f;

    private static boolean available = false;
    private static long lastRefreshNanos = 0;
    private static boolean warnedRefreshFailure = false;

    /**
     * 2,000,000 ns is 2 ms; calls inside that window skip all reflection.
     */
    private static final long REFRESH_THROTTLE_NS = 2_000_000L;

    private IrisShadowBridge() {}

    /**
     * Recarrega dados de sombra do shader pack atual (no máximo uma vez a cada 2 ms).
     */
    public static boolean refresh() {
        long now = System.nanoTime();
        // Within the throttle window the cached result is returned without touching Iris or any
        // field.
        if (now - lastRefreshNanos < REFRESH_THROTTLE_NS) {
            return available;
        }
        lastRefreshNanos = now;

        // With no shader pack active, the cached texture id is cleared so applyToShader() disables
        // the shadow map.
        if (!ShaderpackCompatDetector.isShaderPackActive()) {
            available = false;
            cachedShadowTexId = -1;
            return false;
        }

        try {
            // If Iris is absent this throws ClassNotFoundException, which the outer catch turns
            // into an unavailable result.
            Class<?> irisCls = Class.forName("net.irisshaders.iris.Iris");
            Object pipelineManager = irisCls.getMethod("getPipelineManager").invoke(null);
            Object pipe = invokeNoArg(pipelineManager, "getPipelineNullable");
            if (pipe == null) {
                available = false;
                cachedShadowTexId = -1;
                return false;
            }

            // A declared field, even private, is tried before the public getter.
            Object shadowRT = getFieldValue(pipe, "shadowRenderTargets");
            if (shadowRT == null) {
                shadowRT = invokeNoArg(pipe, "getShadowRenderTargets");
            }
            if (shadowRT == null) {
                available = false;
                cachedShadowTexId = -1;
                return false;
            }

            int texId = -1;
            // Candidate names are tried in order and the first public no-arg method that exists
            // and does not throw wins.
            Object depthTex = invokeNoArg(shadowRT, "getDepthTexture", "getDepthTex");
            if (depthTex != null) {
                Object idObj = invokeNoArg(depthTex, "getTextureId", "getGlTextureId", "getId", "getName");
                texId = asInt(idObj, -1);
            }

            // A missing or non-numeric resolution falls back to the current shadowRes.
            int res = asInt(invokeNoArg(shadowRT, "getResolution", "resolution"), shadowRes);

            Object shadowRenderer = getFieldValue(pipe, "shadowRenderer");
            if (shadowRenderer == null) {
                shadowRenderer = invokeNoArg(pipe, "getShadowRenderer");
            }
            if (shadowRenderer != null) {
                Matrix4f mv = readMatrix(shadowRenderer, "MODELVIEW", "modelView", "modelview", "shadowModelView");
                Matrix4f proj = readMatrix(shadowRenderer, "PROJECTION", "projection", "shadowProjection");
                if (mv != null) shadowModelView.set(mv);
                if (proj != null) shadowProjection.set(proj);
                // Recomputed even when only one matrix was read, using the previous value of the
                // other, so MVP equals projection times model-view.
                shadowMVP.set(shadowProjection).mul(shadowModelView);

                // A coluna Z do model-view aponta contra a luz; negar seus componentes
                // dá a direção de propagação da luz.
                float lx = -shadowModelView.m20();
                float ly = -shadowModelView.m21();
                float lz = -shadowModelView.m22();
                float len2 = lx * lx + ly * ly + lz * lz;
                // A near-zero column would give NaN on normalize, so lightDir keeps its previous
                // value instead.
                if (len2 > 1e-6f) {
                    lightDir.set(lx, ly, lz).normalize();
                }
            }

            // Nested so a missing sun-angle source leaves the rest of the refresh successful.
            try {
                Class<?> celestial = Class.forName("net.irisshaders.iris.uniforms.CelestialUniforms");
                Object out = celestial.getMethod("getSunAngle").invoke(null);
                if (out instanceof Number n) {
                    sunAngle = n.floatValue();
                }
            } catch (Throwable ignored) {
            }

            // Stored even when still -1, which marks the bridge unavailable below.
            cachedShadowTexId = texId;
            if (res > 0) {
                shadowRes = res;
            }

            // Only a positive GL texture id counts as available; id 0 or a failed lookup do not.
            available = cachedShadowTexId > 0;
            // Cleared on success so a later failure streak logs one new warning.
            warnedRefreshFailure = false;
            return available;
        } catch (Throwable t) {
            available = false;
            cachedShadowTexId = -1;
            // Logs only the first failure of a streak to avoid a message every 2 ms.
            if (!warnedRefreshFailure) {
                warnedRefreshFailure = true;
                FBXMoffler.LOGGER.warn("[FBXMoffler][IrisShadowBridge] refresh failed: {}", t.getMessage());
            }
            return false;
        }
    }

    /**
     * Aplica uniforms no programa OpenGL atualmente ligado.
     *
     * uUseShadowMap é sempre enviado; a textura de sombra é ligada na unidade 8
     * somente quando disponível.
     */
    public static void applyToShader(int lightPacked) {
        // Zero means no program is bound; uniforms would have nowhere to go.
        int program = GL20.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        if (program <= 0) {
            return;
        }

        if (available && cachedShadowTexId > 0) {
            // The active unit is saved and restored so the caller's texture-unit selection is
            // unchanged; unit 8 keeps the shadow texture bound afterwards.
            int prevActiveTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
            GL13.glActiveTexture(GL13.GL_TEXTURE8);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, cachedShadowTexId);
            // These parameters are written onto the Iris texture object itself.
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
            GL13.glActiveTexture(prevActiveTexture);

            // The sampler value 8 must match GL_TEXTURE8 chosen above.
            setUniform1i(program, "uShadowMap", 8);
            setUniform1f(program, "uShadowMapRes", (float) shadowRes);
            setUniformMatrix4f(program, "uShadowMVP", shadowMVP);
            setUniform1i(program, "uUseShadowMap", 1);
        } else {
            setUniform1i(program, "uUseShadowMap", 0);
        }

        // Uses the Iris light direction while available, otherwise the game-time direction.
        Vector3f drawLightDir = computeLightDirectionFallbackAware();
        setUniform3f(program, "uLightDir", drawLightDir.x, drawLightDir.y, drawLightDir.z);

        // Ângulo do sol deslocado em -90.
        setUniform1f(program, "uSunAngle", sunAngle - 90.0f);

        // Sky light sits in bits 20 to 23 and block light in bits 4 to 7; e.g. sky 15, block 0
        // gives skyLight 1.0, ambient 0.35 + 0 + 0.10 = 0.45, lightLevel 1.0.
        float skyLight    = ((lightPacked >> 20) & 0xF) / 15.0f;
        float blockLight  = ((lightPacked >> 4)  & 0xF) / 15.0f;
        float ambient     = Math.max(0.05f, (skyLight * 0.35f) + (blockLight * 0.25f) + 0.10f);
        float lightLevel  = Math.max(skyLight, blockLight);
        setUniform3f(program, "uAmbient", ambient, ambient, ambient);
        setUniform1f(program, "uLightLevel", lightLevel);
    }

    // ---- API de consulta ----

    public static boolean isAvailable() { return available; }
    public static int     getTexId()    { return cachedShadowTexId; }
    public static int     getResolution() { return shadowRes; }
    public static Matrix4f getMVP()       { return shadowMVP; }
    public static Vector3f getLightDir()  { return lightDir; }
    public static float    getSunAngle()  { return sunAngle; }

    // ---- Fallback da direção de luz pelo relógio do jogo ----

    /**
     * Quando a ponte de sombra Iris está disponível, usa a direção da luz do
     * ShadowRenderer. Caso contrário, deriva uma direção do relógio do jogo.
     */
    private static Vector3f computeLightDirectionFallbackAware() {
        // Returns the shared lightDir instance, not a copy.
        if (available) return lightDir;

        Minecraft mc = Minecraft.getInstance();
        // Before a level exists the fixed fallback direction is used.
        if (mc == null || mc.level == null) return fallbackLightDir;

        // The value is taken modulo 24000, so only its position within one 24000-tick cycle
        // matters.
        long gameTime = mc.level.method_8532();
        float dayFraction = (gameTime % 24000L) / 24000.0f;
        // Overwrites sunAngle with the 0 to 1 fraction, which applyToShader() then sends offset by
        // -90.
        sunAngle = dayFraction;

        // 0.0 = alvorada, 0.25 = meio-dia, 0.5 = crepúsculo, 0.75 = meia-noite
        float phase = dayFraction * (float) Math.PI * 2.0f;

        float elevation = 0.8f;

        // At fraction 0.25 the phase is pi/2, giving (0, -0.8, -1), which normalizes to about (0,
        // -0.625, -0.781); y stays negative, so light always points downward.
        float x = -(float) Math.cos(phase);
        float y = -elevation;
        float z = -(float) Math.sin(phase);

        computedLightDir.set(x, y, z).normalize();
        return computedLightDir;
    }

    // ---- Ajudantes de reflexão ----

    private static Object invokeNoArg(Object target, String... names) {
        // Returns the first public no-arg method's result; a lookup failure or a throw from the
        // invoked method moves on to the next name, but a null return stops the search.
        if (target == null || names == null) return null;
        for (String name : names) {
            if (name == null || name.isBlank()) continue;
            try {
                Method m = target.getClass().getMethod(name);
                return m.invoke(target);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Walks the class and its superclasses for each name, making the field accessible; any failure
     * moves to the superclass, and the first name found anywhere wins.
     */
    private static Object getFieldValue(Object target, String... names) {
        if (target == null || names == null) return null;
        for (String wanted : names) {
            if (wanted == null || wanted.isBlank()) continue;
            Class<?> c = target.getClass();
            while (c != null) {
                try {
                    Field f = c.getDeclaredField(wanted);
                    f.setAccessible(true);
                    return f.get(target);
                } catch (Throwable ignored) {
                    c = c.getSuperclass();
                }
            }
        }
        return null;
    }

    private static int asInt(Object value, int fallback) {
        return value instanceof Number n ? n.intValue() : fallback;
    }

    /**
     * A field is tried before getters; results are copied so later changes inside Iris do not
     * alter the cached matrices.
     */
    private static Matrix4f readMatrix(Object target, String... candidates) {
        Object direct = getFieldValue(target, candidates);
        if (direct instanceof Matrix4f m) return new Matrix4f(m);

        if (candidates != null) {
            for (String name : candidates) {
                if (name == null || name.isBlank()) continue;
                // For "modelView" this tries getModelView() and then modelView().
                Object out = invokeNoArg(target, "get" + upperFirst(name), name);
                if (out instanceof Matrix4f m) {
                    return new Matrix4f(m);
                }
            }
        }
        return null;
    }

    private static String upperFirst(String value) {
        if (value == null || value.isBlank()) return "";
        String lower = value.trim();
        // Only the first character is uppercased after trimming, e.g. "shadowProjection" becomes
        // "ShadowProjection".
        return lower.substring(0, 1).toUpperCase(Locale.ROOT) + lower.substring(1);
    }

    private static void setUniform1i(int prog, String name, int val) {
        // A location of -1 means the program has no active uniform with that name, and the write
        // is skipped.
        int loc = GL20.glGetUniformLocation(prog, name);
        if (loc >= 0) GL20.glUniform1i(loc, val);
    }

    private static void setUniform1f(int prog, String name, float val) {
        int loc = GL20.glGetUniformLocation(prog, name);
        if (loc >= 0) GL20.glUniform1f(loc, val);
    }

    private static void setUniform3f(int prog, String name, float x, float y, float z) {
        int loc = GL20.glGetUniformLocation(prog, name);
        if (loc >= 0) GL20.glUniform3f(loc, x, y, z);
    }

    private static void setUniformMatrix4f(int prog, String name, Matrix4f mat) {
        int loc = GL20.glGetUniformLocation(prog, name);
        if (loc < 0 || mat == null) return;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            FloatBuffer fb = stack.mallocFloat(16);
            // JOML writes the matrix column-major, which matches transpose false in the upload.
            mat.get(fb);
            GL20.glUniformMatrix4fv(loc, false, fb);
        }
    }
}
