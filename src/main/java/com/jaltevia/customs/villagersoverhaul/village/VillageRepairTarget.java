/*
 * Repair queue entry holding a position, a reason, a priority and a deadline tick. writeNbt and
 * fromNbt convert it to and from nbt.
 */
package com.jaltevia.customs.villagersoverhaul.village;

import net.minecraft.class_2338;
import net.minecraft.class_2487;

/**
 * Repair target entry for the village defense backlog.
 */
public record VillageRepairTarget(class_2338 position, String reason, int priority, long deadlineTick) {
    public class_2487 writeNbt() {
        class_2487 nbt = new class_2487();
        // A null position or reason is written as field_10980 or the empty string, so writeNbt
        // never stores a null.
        nbt.method_10544("pos", position == null ? class_2338.field_10980.method_10063() : position.method_10063());
        nbt.method_10582("reason", reason == null ? "" : reason);
        nbt.method_10569("priority", priority);
        nbt.method_10544("deadline_tick", deadlineTick);
        return nbt;
    }

    public static VillageRepairTarget fromNbt(class_2487 nbt) {
        if (nbt == null) {
            // A null tag yields a placeholder entry at field_10980 with priority 0 and deadline 0.
            return new VillageRepairTarget(class_2338.field_10980, "", 0, 0L);
        }
        return new VillageRepairTarget(
            class_2338.method_10092(nbt.method_10537("pos")),
            nbt.method_10558("reason"),
            nbt.method_10550("priority"),
            nbt.method_10537("deadline_tick")
        );
    }
}
