package net.minecraft;

/** Stand-in for Minecraft's villager data under its intermediary name (not the real game): profession and level. */
public final class class_3850 {
    private final class_3852 profession;
    private final int level;

    public class_3850(class_3852 profession, int level) {
        this.profession = profession;
        this.level = level;
    }

    public class_3852 method_16924() {
        return profession;
    }

    public int method_16925() {
        return level;
    }
}
