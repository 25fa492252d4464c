/*
 * Forces the LWJGL Assimp native library to load and logs its major version on every call.
 */
package com.jaltevia.customs.fbxmoffler.core;

import com.jaltevia.customs.fbxmoffler.FBXMoffler;

import org.lwjgl.assimp.Assimp;

/**
 * 确认 LWJGL Assimp 原生库已就绪。
 */
public final class NativeLibraryLoader {

    private static volatile boolean loaded = false;

    private NativeLibraryLoader() {
        // utility class
    }

    /**
     * 调用 Assimp 以触发原生库加载，并记录其主版本号。
     */
    public static synchronized void ensureAssimpLoaded() {
        // Any Assimp call makes LWJGL load the native library, so this call is the trigger; the
        // version is read only for the log.
        int v = Assimp.aiGetVersionMajor();
        FBXMoffler.LOGGER.info("[FBXMoffler] LWJGL Assimp loaded (version major = {})", v);
    }
}
