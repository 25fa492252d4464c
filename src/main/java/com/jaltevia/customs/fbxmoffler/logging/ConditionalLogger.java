/*
 * Lets one global flag silence debug, info and warn logging on every logger created through wrap.
 * wrap returns a dynamic proxy backed by GateHandler, which reads the shared flag on each call, so
 * setEnabled also affects loggers wrapped earlier. Calls outside the gate, including trace, error
 * and their enabled checks, always reach the delegate. While logging is disabled, gated calls
 * return a default chosen from the method's return type.
 */
package com.jaltevia.customs.fbxmoffler.logging;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.slf4j.Logger;

/**
 * Wraps an slf4j Logger in a proxy whose debug/info/warn output can be switched off globally.
 *
 * While disabled:
 *   - debug(...)/info(...)/warn(...)   - skipped
 *   - isDebugEnabled/isInfoEnabled/... - return false
 *   - atDebug/atInfo/atWarn            - return a no-op LoggingEventBuilder when one can be found
 */
public final class ConditionalLogger {
    /**
     * Volatile so that a change made on one thread is seen by logging calls on other threads
     * without locking.
     */
    private static volatile boolean enabled = true;

    private ConditionalLogger() {
    }

    /**
     * Each call builds a new handler and a new proxy, and the proxy implements only the Logger
     * interface.
     */
    public static Logger wrap(final Logger delegate) {
        final InvocationHandler handler = new GateHandler(delegate);
        return (Logger) Proxy.newProxyInstance(
                Logger.class.getClassLoader(),
                new Class<?>[] { Logger.class },
                handler
        );
    }

    public static void setEnabled(final boolean value) {
        enabled = value;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    private static final class GateHandler implements InvocationHandler {
        private final Logger delegate;

        GateHandler(final Logger delegate) {
            this.delegate = delegate;
        }

        @Override
        public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
            final String methodName = method.getName();

            if (shouldSkip(methodName)) {
                return skippedResult(method);
            }

            try {
                return method.invoke(delegate, args);
            } catch (InvocationTargetException e) {
                // Rethrowing the cause makes callers see the delegate's own exception rather than
                // the reflection wrapper around it.
                throw e.getCause();
            }
        }

        private boolean shouldSkip(final String methodName) {
            if (enabled) return false;
            // Prefix matching covers every overload, such as debug(String) and debug(Marker,
            // String, Object), and also isDebugEnabled(Marker). The fluent atDebug, atInfo and
            // atWarn are matched by exact name.
            return methodName.startsWith("debug")
                    || methodName.startsWith("info")
                    || methodName.startsWith("warn")
                    || methodName.startsWith("isDebugEnabled")
                    || methodName.startsWith("isInfoEnabled")
                    || methodName.startsWith("isWarnEnabled")
                    || methodName.equals("atDebug")
                    || methodName.equals("atInfo")
                    || methodName.equals("atWarn");
        }

        private Object skippedResult(final Method method) {
            final Class<?> returnType = method.getReturnType();
            if (returnType == void.class) {
                return null;
            }
            if (returnType == boolean.class) {
                return Boolean.FALSE;
            }
            // Compared by class name so this code needs no compile-time reference to that type. If
            // no no-op builder can be found, the proxy returns null for these calls.
            if ("org.slf4j.spi.LoggingEventBuilder".equals(returnType.getName())) {
                final Object nop = tryCreateNoOpLoggingBuilder();
                if (nop != null) {
                    return nop;
                }
            }
            return null;
        }

        /**
         * Tries a static singleton() method, then builder(), then SINGLETON and INSTANCE fields,
         * in that order. Any other failure, including the class being absent, gives null.
         */
        private Object tryCreateNoOpLoggingBuilder() {
            try {
                final Class<?> nopType = Class.forName("org.slf4j.spi.NOPLoggingEventBuilder");
                try {
                    final Method singleton = nopType.getMethod("singleton");
                    return singleton.invoke(null);
                } catch (NoSuchMethodException ignored) {
                    try {
                        final Method builder = nopType.getMethod("builder");
                        return builder.invoke(null);
                    } catch (NoSuchMethodException ignoredBuilder) {
                        try {
                            return nopType.getField("SINGLETON").get(null);
                        } catch (NoSuchFieldException ignoredSingleton) {
                            try {
                                return nopType.getField("INSTANCE").get(null);
                            } catch (NoSuchFieldException ignoredInstance) {
                                return null;
                            }
                        }
                    }
                }
            } catch (Throwable ignored) {
                return null;
            }
        }
    }
}
