package net.minecraft;

/** Stand-in for Minecraft's ray context under its intermediary name (not the real game): a ray from start to end. */
public class class_3959 {
    final class_243 start;
    final class_243 end;

    public class_3959(class_243 start, class_243 end, class_3960 shape, class_242 fluids, class_1297 entity) {
        this.start = start;
        this.end = end;
    }

    /** Which shape of a block stops the ray: every block here is a full cube, so its cube. */
    public enum class_3960 {
        field_17559
    }

    /** Whether fluids stop the ray too (the flat world holds none). */
    public enum class_242 {
        field_1348,
        field_1347
    }
}
