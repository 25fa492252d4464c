package net.minecraft.world.entity;

import net.minecraft.class_1309;
import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's mob (not the real game): a living entity of a spawnable type. */
public class Mob extends class_1309 {
    public Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }
}
