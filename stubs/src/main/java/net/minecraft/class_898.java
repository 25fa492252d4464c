package net.minecraft;

/** Stand-in for Minecraft's entity render dispatcher under its intermediary name (not the real game). */
public class class_898 {
    /** The packed light at the entity: the flat world has no shade, so full block and sky light. */
    public int method_23839(class_1297 entity, float partialTick) {
        return 15 << 20 | 15 << 4;
    }
}
