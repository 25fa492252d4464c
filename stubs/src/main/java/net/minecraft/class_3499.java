package net.minecraft;

/** Stand-in for Minecraft's structure template under its intermediary name (not the real game). */
public class class_3499 {
    /** The position as placed: the stand-in's settings hold no mirror or rotation, so it stays where it is. */
    public static class_2338 method_15171(class_3492 settings, class_2338 pos) {
        return pos;
    }

    /** One block of a template: where, which state and its block entity's tag. */
    public record class_3501(class_2338 comp_1341, class_2680 comp_1342, class_2487 comp_1343) {
    }
}
