package com.jaltevia.customs.fbxmoffler.render;

/**
 * Casca inerte: enqueue/drawNow sempre retornam false e cleanup/discard são no-ops.
 */
public final class IrisEntityGpuTarget {

    /** Stride em bytes por vértice. */
    public static final int ENTITY_STRIDE = 9 * Float.BYTES;

    private IrisEntityGpuTarget() {
        // Classe utilitária
    }

    /** No-op. Sempre retorna false. */
    public static boolean enqueue(int sourceVbo, int vertexCount) {
        // Every overload returns false, so no VBO is read and nothing is queued or drawn. That
        // leaves cleanup and discard with nothing to release.
        return false;
    }

    /** No-op. Sempre retorna false. */
    public static boolean enqueue(int sourceVbo, int vertexCount, int textureId) {
        return false;
    }

    /** No-op. Sempre retorna false. */
    public static boolean drawNow(int sourceVbo, int vertexCount) {
        return false;
    }

    /** No-op. Nada foi alocado. */
    public static void cleanup() {
        // Nada para limpar — classe inerte.
    }

    /** No-op. Nada foi enfileirado. */
    public static void discardPendingForCurrentThread() {
        // Nada para descartar — classe inerte.
    }
}
