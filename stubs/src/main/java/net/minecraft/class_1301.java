package net.minecraft;

import java.util.function.Predicate;

/** Stand-in for Minecraft's entity predicates under their intermediary name (not the real game). */
public final class class_1301 {
    /** Entities still alive. */
    public static final Predicate<class_1297> field_6154 = class_1297::method_5805;

    private class_1301() {
    }
}
