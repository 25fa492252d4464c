/*
 * Redirects the glfwCreateWindow call in class_1041's constructor so the window gets an OpenGL 4.5
 * context when the driver allows it. Attempts run in a fixed order: 4.5 core forward-compatible,
 * 4.5 core, 4.5 compatibility, then 3.2 core forward-compatible. Each attempt is accepted only if
 * the context GLFW reports is at least the requested version. After the constructor returns, the
 * GL_VERSION string is logged. A priority of 5000 orders this mixin relative to others on the same
 * class.
 */
package com.jaltevia.customs.fbxmoffler.mixin;

import com.jaltevia.customs.fbxmoffler.FBXMoffler;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1041;
import net.minecraft.class_323;
import net.minecraft.class_3678;
import net.minecraft.class_543;

import org.lwjgl.PointerBuffer;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(value = class_1041.class, priority = 5000)
public abstract class WindowOpenGl45Mixin {

    /**
     * The 3.2 pair is used only after all three 4.5 attempts return 0.
     */
    private static final int PREFERRED_GL_MAJOR = 4;
    private static final int PREFERRED_GL_MINOR = 5;
    private static final int FALLBACK_GL_MAJOR = 3;
    private static final int FALLBACK_GL_MINOR = 2;

    @Redirect(
        method = "<init>",
        at = @At(value = "INVOKE", target = "Lorg/lwjgl/glfw/GLFW;glfwCreateWindow(IILjava/lang/CharSequence;JJ)J", remap = false),
        require = 0
    )
    private long fbxmoffler$preferOpenGl45(int width, int height, CharSequence title, long monitor, long share) {
        // tryCreateWindow sets its own hints before every attempt, so each call overrides the
        // hints left by the previous one.
        long window = tryCreateWindow(width, height, title, monitor, share, PREFERRED_GL_MAJOR, PREFERRED_GL_MINOR, GLFW.GLFW_OPENGL_CORE_PROFILE, true, "4.5 core/fwd=true");
        if (window != 0L) {
            return window;
        }

        window = tryCreateWindow(width, height, title, monitor, share, PREFERRED_GL_MAJOR, PREFERRED_GL_MINOR, GLFW.GLFW_OPENGL_CORE_PROFILE, false, "4.5 core/fwd=false");
        if (window != 0L) {
            return window;
        }

        window = tryCreateWindow(width, height, title, monitor, share, PREFERRED_GL_MAJOR, PREFERRED_GL_MINOR, GLFW.GLFW_OPENGL_COMPAT_PROFILE, false, "4.5 compat/fwd=false");
        if (window != 0L) {
            return window;
        }

        FBXMoffler.LOGGER.warn(
            "[FBXMoffler][GL] All OpenGL {}.{} attempts failed. Falling back to {}.{} core/fwd=true",
            PREFERRED_GL_MAJOR,
            PREFERRED_GL_MINOR,
            FALLBACK_GL_MAJOR,
            FALLBACK_GL_MINOR
        );
        // The 3.2 result is returned as-is, including 0 if it fails or is rejected, which is what
        // a plain failed glfwCreateWindow would give the caller.
        return tryCreateWindow(width, height, title, monitor, share, FALLBACK_GL_MAJOR, FALLBACK_GL_MINOR, GLFW.GLFW_OPENGL_CORE_PROFILE, true, "3.2 core/fwd=true");
    }

    private static long tryCreateWindow(int width, int height, CharSequence title, long monitor, long share,
                                        int major, int minor, int profile, boolean forwardCompat, String label) {
        // GLFW window hints persist until changed, so whatever the last attempt set stays in
        // effect for later glfwCreateWindow calls.
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, major);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, minor);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, profile);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, forwardCompat ? GLFW.GLFW_TRUE : GLFW.GLFW_FALSE);

        long window = GLFW.glfwCreateWindow(width, height, title, monitor, share);
        if (window != 0L) {
            int actualMajor = GLFW.glfwGetWindowAttrib(window, GLFW.GLFW_CONTEXT_VERSION_MAJOR);
            int actualMinor = GLFW.glfwGetWindowAttrib(window, GLFW.GLFW_CONTEXT_VERSION_MINOR);
            // The driver can return a different version than requested. Asking for 4.5 and getting
            // 4.3 fails the check (same major, 3 < 5), while 4.6 passes.
            if (!isVersionAtLeast(actualMajor, actualMinor, major, minor)) {
                FBXMoffler.LOGGER.warn(
                    "[FBXMoffler][GL] {} created {}.{} (below requested {}.{}), rejecting and retrying",
                    label,
                    actualMajor,
                    actualMinor,
                    major,
                    minor
                );
                // The rejected window is destroyed before returning 0, so the next attempt does
                // not leave it open.
                GLFW.glfwDestroyWindow(window);
                return 0L;
            }

            FBXMoffler.LOGGER.info("[FBXMoffler][GL] Created context with {} (actual {}.{})", label, actualMajor, actualMinor);
            return window;
        }

        // glfwGetError returns and clears the most recent error, so reading it straight after the
        // failed create ties the message to this attempt.
        FBXMoffler.LOGGER.warn("[FBXMoffler][GL] Failed creating context with {} ({})", label, pollGlfwError());
        return 0L;
    }

    private static String pollGlfwError() {
        // MemoryStack frees the one-slot pointer buffer when the try block ends; memUTF8 copies
        // the description into a Java string before that.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            PointerBuffer errorPtr = stack.mallocPointer(1);
            int code = GLFW.glfwGetError(errorPtr);
            long ptr = errorPtr.get(0);
            // A zero pointer means GLFW gave no description, as when no error is pending.
            String message = ptr == 0L ? "<no description>" : MemoryUtil.memUTF8(ptr);
            return "code=0x" + Integer.toHexString(code) + " msg=" + message;
        } catch (Throwable t) {
            return "unable to read GLFW error: " + t.getMessage();
        }
    }

    /**
     * Compares the major versions first and the minors only on a tie: 4.6 vs 4.5 passes, 4.5 vs
     * 4.5 passes, 3.3 vs 4.5 fails.
     */
    private static boolean isVersionAtLeast(int actualMajor, int actualMinor, int requestedMajor, int requestedMinor) {
        if (actualMajor > requestedMajor) {
            return true;
        }
        if (actualMajor < requestedMajor) {
            return false;
        }
        return actualMinor >= requestedMinor;
    }

    /**
     * Runs after the constructor, once a context exists. Any Throwable from the query is only
     * logged as a warning, so window setup is not aborted.
     */
    @Inject(method = "<init>", at = @At("RETURN"), require = 0)
    private void fbxmoffler$logActualOpenGlVersion(class_3678 eventHandler, class_323 monitorTracker,
                                                   class_543 windowSettings, String videoMode, String title,
                                                   CallbackInfo ci) {
        try {
            String glVersion = GL11.glGetString(GL11.GL_VERSION);
            FBXMoffler.LOGGER.info("[FBXMoffler][GL] Active OpenGL context: {}", glVersion);
        } catch (Throwable t) {
            FBXMoffler.LOGGER.warn("[FBXMoffler][GL] Unable to query GL_VERSION: {}", t.getMessage());
        }
    }
}
