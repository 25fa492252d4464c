package net.minecraft;

import java.util.UUID;

import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's player under its intermediary name (not the real game): Mojang's Player extends it. */
public abstract class class_1657 extends class_1309 {
    protected class_1657(Level level, UUID uuid) {
        super(level, uuid);
    }
}
