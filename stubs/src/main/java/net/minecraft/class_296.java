package net.minecraft;

/** Stand-in for Minecraft's vertex format element under its intermediary name (not the real game): Mojang's one implements it. */
public interface class_296 {
    int byteSize();

    default int method_60847() {
        return byteSize();
    }
}
