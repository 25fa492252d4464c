package net.minecraft;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's hostile mob under its intermediary name (not the real game): the zombies here; they stand where they are. */
public class class_1588 extends class_1308 {
    public class_1588(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }
}
