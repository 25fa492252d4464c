package net.minecraft;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's dropped item under its intermediary name (not the real game): a Mojang ItemEntity. */
public class class_1542 extends ItemEntity {
    public class_1542(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public class_1799 method_6983() {
        return class_1799.of(getItem());
    }
}
