package net.minecraft.client;

import net.minecraft.class_315;

/** Stand-in for Minecraft's client options (not the real game): the settings the mod reads, at the game's defaults. */
public class Options extends class_315 {
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);

    public OptionInstance<Integer> renderDistance() {
        return renderDistance;
    }
}
