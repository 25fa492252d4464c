/*
 * Records one attack on a village, with its tick, position, severity, success flag and source tag,
 * and converts it to and from an NBT compound under fixed keys.
 */
package com.jaltevia.customs.villagersoverhaul.village;

import net.minecraft.class_2338;
import net.minecraft.class_2487;

public record VillageAttackRecord(
        long worldTick,
        class_2338 position,
        int severity,
        boolean successful,
        String source
) {
    public class_2487 writeNbt() {
        class_2487 nbt = new class_2487();
        nbt.method_10544("world_tick", worldTick);
        // A null position is stored as the packed value of class_2338.field_10980, and a null
        // source as an empty string, so writing never fails on missing fields and a round trip
        // returns non-null values.
        nbt.method_10544("pos", position == null ? class_2338.field_10980.method_10063() : position.method_10063());
        nbt.method_10569("severity", severity);
        nbt.method_10556("successful", successful);
        nbt.method_10582("source", source == null ? "" : source);
        return nbt;
    }

    public static VillageAttackRecord fromNbt(class_2487 nbt) {
        if (nbt == null) {
            // A null compound yields a zeroed record rather than null.
            return new VillageAttackRecord(0L, class_2338.field_10980, 0, false, "");
        }
        return new VillageAttackRecord(
                nbt.method_10537("world_tick"),
                class_2338.method_10092(nbt.method_10537("pos")),
                nbt.method_10550("severity"),
                nbt.method_10577("successful"),
                nbt.method_10558("source")
        );
    }
}
