package net.minecraft;

/** Stand-in for Minecraft's status effects under their intermediary name (not the real game): the ones the overhaul gives or reads. */
public final class class_1294 {
    /** Given by healers to the wounded. */
    public static final class_6880<class_1291> field_5924 = effect("field_5924");
    /** Raises a player's trust in a village. */
    public static final class_6880<class_1291> field_18980 = effect("field_18980");
    /** Lowers a player's trust in a village. */
    public static final class_6880<class_1291> field_16595 = effect("field_16595");

    private class_1294() {
    }

    private static class_6880<class_1291> effect(String id) {
        return new class_6880<>(class_5321.of("mob_effect", id));
    }
}
