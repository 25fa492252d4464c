package com.mojang.blaze3d.vertex;

/** Stand-in for Minecraft's vertex formats (not the real game). */
public final class DefaultVertexFormat {
    /** Position (3 floats) and color (4 bytes): 16 bytes. */
    public static final VertexFormat POSITION_COLOR = new VertexFormat("POSITION_COLOR", "Position", 12, "Color", 4);
    /** Position, color, uv (2 floats), overlay and light (2 shorts each), normal (3 bytes and a pad): 36 bytes. */
    public static final VertexFormat NEW_ENTITY = new VertexFormat("NEW_ENTITY",
        "Position", 12, "Color", 4, "UV0", 8, "UV1", 4, "UV2", 4, "Normal", 4);

    private DefaultVertexFormat() {
    }
}
