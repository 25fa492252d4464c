/*
 * Appends a block of finished vertices from a ByteBuffer straight into a vertex builder's native
 * memory instead of writing vertex by vertex. After checking the pass, draw mode and sizes, it
 * reserves destination bytes. It then either copies them in one go when the strides match, or
 * widens each vertex to the builder's larger stride and fills attribute slots found by scanning
 * the vertex format once. Finally it consumes the source bytes, adds to the vertex count and
 * clears the partial-vertex state, so the builder treats the block as complete vertices.
 */
package com.jaltevia.customs.fbxmoffler.mixin;

import com.jaltevia.customs.fbxmoffler.render.BufferBuilderBulkWriter;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_287;
import net.minecraft.class_293;
import net.minecraft.class_296;
import net.minecraft.class_9799;

import org.lwjgl.system.MemoryUtil;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

@Environment(EnvType.CLIENT)
@Mixin(class_287.class)
public abstract class BufferBuilderBulkWriterMixin implements BufferBuilderBulkWriter {
    /**
     * method_60808 on this object reserves the given number of bytes and returns the native
     * address where they start.
     */
    @Shadow @Final private class_9799 field_52071;
    @Shadow private long field_52072;
    @Shadow private int field_1554;

    // These map to the (possibly mixed-in) vertex format layout that the BufferBuilder is actually emitting.
    @Shadow @Final private class_293 field_1565;
    @Shadow @Final private class_293.class_5596 field_52073;
    @Shadow @Final private int field_52074;
    @Shadow private int field_52077;

    @Shadow private boolean field_1556;

    // Cache mixed-in Iris offsets on the destination vertex format (if present).
    @Unique
    private int fbxmoffler$midTexCoordOffset = -1;
    /**
     * -1 means the attribute was not found; both offsets are filled in by
     * fbxmoffler$resolveIrisOffsets.
     */
    @Unique
    private int fbxmoffler$tangentOffset = -1;
    @Unique
    private boolean fbxmoffler$irisOffsetsResolved = false;

    @Override
    @Unique
    public boolean fbxmoffler$appendVerticesFromBuffer(
            ByteBuffer src,
            int vertexCountToAdd,
            int expectedVertexSizeBytes
    ) {
        // Every false return comes before any bytes are reserved or the buffer position moves, so
        // a caller that gets false finds both sides unchanged.
        if (src == null || vertexCountToAdd <= 0) {
            return false;
        }

        // Must be inside an active building pass.
        if (!this.field_1556) {
            return false;
        }

        // Only the expected draw mode is supported.
        if (this.field_52073 != class_293.class_5596.field_27379) {
            return false;
        }

        // Basic size sanity.
        if (expectedVertexSizeBytes <= 0) {
            return false;
        }

        // Computed in long so the product cannot wrap: 100,000 vertices of 32 bytes give 3,200,000
        // and pass, while totals above Integer.MAX_VALUE are refused because they are later cast
        // to int.
        final long srcBytesLong = (long) vertexCountToAdd * (long) expectedVertexSizeBytes;
        if (srcBytesLong <= 0 || srcBytesLong > Integer.MAX_VALUE) {
            return false;
        }
        final int srcBytes = (int) srcBytesLong;

        // Ensure the provided contiguous block actually contains that many bytes (relative to current position).
        if (src.remaining() < srcBytes) {
            return false;
        }

        // The destination size uses the builder's own stride and must also fit an int for the
        // reservation call.
        final long dstBytesLong = (long) vertexCountToAdd * (long) this.field_52074;
        if (dstBytesLong <= 0 || dstBytesLong > Integer.MAX_VALUE) {
            return false;
        }

        // A source stride larger than the builder's cannot be reconstructed, so it is refused
        // before any destination bytes are reserved.
        if (this.field_52074 < expectedVertexSizeBytes) {
            return false;
        }

        final long dst = this.field_52071.method_60808((int) dstBytesLong);

        // Adding the position makes the copy start at the first unread byte rather than at index
        // zero.
        final long srcAddr = MemoryUtil.memAddress(src) + src.position();
        if (this.field_52074 == expectedVertexSizeBytes) {
            MemoryUtil.memCopy(srcAddr, dst, srcBytesLong);
        } else {
            // Expand to the larger destination vertex stride, zero-filling the extra bytes.
            fbxmoffler$resolveIrisOffsets();

            // Example: a 32-byte source into a 48-byte stride gives padBytes 16; vertex 2 is read
            // at srcAddr + 64, written at dst + 96, and its last 16 bytes are zeroed.
            final int padBytes = this.field_52074 - expectedVertexSizeBytes;
            for (int i = 0; i < vertexCountToAdd; i++) {
                final long srcV = srcAddr + (long) i * (long) expectedVertexSizeBytes;
                final long dstV = dst + (long) i * (long) this.field_52074;

                MemoryUtil.memCopy(srcV, dstV, expectedVertexSizeBytes);
                MemoryUtil.memSet(dstV + expectedVertexSizeBytes, 0, padBytes);

                // Default mc_midTexCoord to the UV read at offsets 16 and 20 of the source vertex.
                if (this.fbxmoffler$midTexCoordOffset >= 0
                        && (this.fbxmoffler$midTexCoordOffset + Float.BYTES * 2) <= this.field_52074
                        && expectedVertexSizeBytes >= 24) {
                    // The UV is read back from the already copied destination vertex; requiring at
                    // least 24 source bytes keeps offset 20 inside copied data rather than
                    // padding.
                    float u = fbxmoffler$readFloat(dstV, 16);
                    float v = fbxmoffler$readFloat(dstV, 20);
                    fbxmoffler$writeFloat(dstV, this.fbxmoffler$midTexCoordOffset, u);
                    fbxmoffler$writeFloat(dstV, this.fbxmoffler$midTexCoordOffset + Float.BYTES, v);
                }

                // Give tangent a default value.
                if (this.fbxmoffler$tangentOffset >= 0
                        && (this.fbxmoffler$tangentOffset + Float.BYTES * 4) <= this.field_52074) {
                    // The tangent becomes (1, 0, 0, 1), written only when all 16 bytes fit inside
                    // the stride.
                    fbxmoffler$writeFloat(dstV, this.fbxmoffler$tangentOffset, 1.0f);
                    fbxmoffler$writeFloat(dstV, this.fbxmoffler$tangentOffset + Float.BYTES, 0.0f);
                    fbxmoffler$writeFloat(dstV, this.fbxmoffler$tangentOffset + Float.BYTES * 2, 0.0f);
                    fbxmoffler$writeFloat(dstV, this.fbxmoffler$tangentOffset + Float.BYTES * 3, 1.0f);
                }
            }
        }

        // Consume from ByteBuffer.
        src.position(src.position() + srcBytes);

        // Advance the builder cursor.
        this.field_1554 += vertexCountToAdd;

        // Reset the builder's current-vertex state.
        this.field_52077 = 0;
        // Together with the zeroed field_52077, this leaves no vertex in progress; src has by now
        // moved forward by exactly srcBytes and field_1554 by the vertex count.
        this.field_52072 = -1L;

        return true;
    }

    @Override
    @Unique
    public int fbxmoffler$vertexSizeBytes() {
        // Gives callers the destination stride that decides between the straight copy and
        // widening.
        return this.field_52074;
    }

    /**
     * The resolved flag is set before the scan, so it runs at most once per builder even if it
     * throws.
     */
    @Unique
    private void fbxmoffler$resolveIrisOffsets() {
        if (this.fbxmoffler$irisOffsetsResolved) {
            return;
        }
        this.fbxmoffler$irisOffsetsResolved = true;

        this.fbxmoffler$midTexCoordOffset = -1;
        this.fbxmoffler$tangentOffset = -1;

        try {
            List<String> names = this.field_1565.method_34445();
            List<class_296> elements = this.field_1565.method_1357();

            // Offsets add up element sizes in list order, only over as many entries as both lists
            // share, and a later matching name overwrites an earlier one.
            int offset = 0;
            int count = Math.min(names.size(), elements.size());
            for (int i = 0; i < count; i++) {
                String name = names.get(i);
                String lower = name == null ? "" : name.toLowerCase(Locale.ROOT);

                int size = elements.get(i).method_60847();
                if (lower.contains("mc_midtexcoord")) {
                    this.fbxmoffler$midTexCoordOffset = offset;
                } else if (lower.contains("at_tangent")) {
                    this.fbxmoffler$tangentOffset = offset;
                }

                // A negative size adds nothing to the running offset.
                offset += Math.max(0, size);
            }

            // Best-effort fallback if names aren't available.
            if (this.fbxmoffler$midTexCoordOffset < 0 && this.field_52074 > 36) {
                this.fbxmoffler$midTexCoordOffset = 36;
            }
            if (this.fbxmoffler$tangentOffset < 0 && this.field_52074 > 44) {
                this.fbxmoffler$tangentOffset = 44;
            }
        } catch (Throwable ignored) {
            // Any failure leaves both attributes unset, and widening then only zero-pads.
            this.fbxmoffler$midTexCoordOffset = -1;
            this.fbxmoffler$tangentOffset = -1;
        }
    }

    /**
     * Offsets are in bytes from the vertex base address.
     */
    @Unique
    private static float fbxmoffler$readFloat(long base, int offset) {
        return MemoryUtil.memGetFloat(base + offset);
    }

    @Unique
    private static void fbxmoffler$writeFloat(long base, int offset, float value) {
        MemoryUtil.memPutFloat(base + offset, value);
    }
}
