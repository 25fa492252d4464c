package net.minecraft;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Stand-in for Minecraft's point-of-interest types under their intermediary name (not the real game): the keys the
 * overhaul counts, by their intermediary names. A bed makes the first (the beds a village counts); the blocks of the
 * others (its job sites) do not exist here.
 */
public final class class_7477 {
    public static final class_5321<class_4158> field_39291 = key("field_39291");
    public static final class_5321<class_4158> field_39278 = key("field_39278");
    public static final class_5321<class_4158> field_39279 = key("field_39279");
    public static final class_5321<class_4158> field_39280 = key("field_39280");
    public static final class_5321<class_4158> field_39281 = key("field_39281");
    public static final class_5321<class_4158> field_39282 = key("field_39282");
    public static final class_5321<class_4158> field_39283 = key("field_39283");
    public static final class_5321<class_4158> field_39284 = key("field_39284");
    public static final class_5321<class_4158> field_39285 = key("field_39285");
    public static final class_5321<class_4158> field_39286 = key("field_39286");
    public static final class_5321<class_4158> field_39287 = key("field_39287");
    public static final class_5321<class_4158> field_39288 = key("field_39288");
    public static final class_5321<class_4158> field_39289 = key("field_39289");
    public static final class_5321<class_4158> field_39290 = key("field_39290");

    private class_7477() {
    }

    private static class_5321<class_4158> key(String id) {
        return class_5321.of("point_of_interest_type", id);
    }

    /** Host side: the point of interest a block makes, or null. */
    static class_6880<class_4158> typeOf(BlockState state) {
        return state.is(Blocks.WHITE_BED) ? new class_6880<>(field_39291) : null;
    }
}
