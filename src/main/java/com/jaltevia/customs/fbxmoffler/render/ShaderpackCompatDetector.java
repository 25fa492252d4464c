package com.jaltevia.customs.fbxmoffler.render;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

/**
 * Optional Iris/shader-pack detector without compile-time dependency.
 *
 * <p>Iris classes are looked up reflectively so the mod keeps running
 * when Iris is absent.</p>
 */
public final class ShaderpackCompatDetector {
    /**
     * Resolved once at class load, so the reflective lookups are not repeated on each check.
     */
    private static final BooleanSupplier DETECTOR = createDetector();

    private ShaderpackCompatDetector() {
    }

    public static boolean isShaderPackActive() {
        try {
            return DETECTOR.getAsBoolean();
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static BooleanSupplier createDetector() {
        try {
            // Throws when Iris is absent, which selects the constant-false detector below.
            Class<?> apiClass = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            Method getInstance = apiClass.getMethod("getInstance");
            Method isShaderPackInUse = apiClass.getMethod("isShaderPackInUse");

            return () -> {
                try {
                    Object api = getInstance.invoke(null);
                    Object value = isShaderPackInUse.invoke(api);
                    // A null or non-Boolean result counts as false.
                    return value instanceof Boolean b && b;
                } catch (Throwable ignored) {
                    return false;
                }
            };
        } catch (Throwable ignored) {
            // Iris API not available at runtime.
            return () -> false;
        }
    }
}
