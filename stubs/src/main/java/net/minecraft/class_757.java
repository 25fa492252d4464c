package net.minecraft;

/** Stand-in for Minecraft's game renderer under its intermediary name (not the real game): Mojang's GameRenderer extends it. */
public abstract class class_757 {
    private final class_310 field_4015;
    private final class_4184 field_18765;

    protected class_757(class_310 client, class_4184 camera) {
        this.field_4015 = client;
        this.field_18765 = camera;
    }
}
