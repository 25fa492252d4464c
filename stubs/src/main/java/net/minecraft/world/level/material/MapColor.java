package net.minecraft.world.level.material;

/** Stand-in for Minecraft's map colour (not the real game). */
public final class MapColor {
    public static final MapColor METAL = new MapColor(0xA7A7A7);

    public final int col;

    private MapColor(int col) {
        this.col = col;
    }
}
