package net.minecraft;

import org.lwjgl.system.MemoryUtil;

/** Stand-in for Minecraft's byte buffer builder under its intermediary name (not the real game): native memory that grows. */
public class class_9799 {
    private long pointer;
    private int capacity;
    private int used;

    /** Reserves the bytes at the end and gives their address. */
    public long method_60808(int size) {
        if (used + size > capacity) {
            capacity = Math.max(capacity * 2, used + size);
            pointer = MemoryUtil.nmemRealloc(pointer, capacity);
        }
        long at = pointer + used;
        used += size;
        return at;
    }
}
