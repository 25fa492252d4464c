/*
 * Declares a bulk vertex append from a ByteBuffer, given a count and a source stride, plus a
 * vertex size query.
 */
package com.jaltevia.customs.fbxmoffler.render;

import java.nio.ByteBuffer;

public interface BufferBuilderBulkWriter {
    boolean fbxmoffler$appendVerticesFromBuffer(ByteBuffer vertices, int vertexCount, int sourceStrideBytes);

    int fbxmoffler$vertexSizeBytes();
}
