package net.minecraft;

/** Stand-in for Minecraft's brain memory types under their intermediary name (not the real game): the ones the overhaul reads. */
public final class class_4140<U> {
    /** The villager's home. */
    public static final class_4140<class_4208> field_18438 = new class_4140<>();
    /** The villager's work site. */
    public static final class_4140<class_4208> field_18439 = new class_4140<>();
    /** The villager's meeting point. */
    public static final class_4140<class_4208> field_18440 = new class_4140<>();
    /** Five of the vanilla brain's navigation memories, which the villager mixin clears (none is set here). */
    public static final class_4140<?> field_18445 = new class_4140<>();
    public static final class_4140<?> field_18446 = new class_4140<>();
    public static final class_4140<?> field_18447 = new class_4140<>();
    public static final class_4140<?> field_22355 = new class_4140<>();
    public static final class_4140<?> field_18448 = new class_4140<>();

    private class_4140() {
    }
}
