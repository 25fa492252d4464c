package net.minecraft;

import java.util.ArrayList;

/** Stand-in for Minecraft's NBT list under its intermediary name (not the real game): elements of one type. */
public class class_2499 extends ArrayList<class_2520> implements class_2520 {
    @Override
    public byte getId() {
        return 9;
    }

    /** The compound at the index, or an empty one. */
    public class_2487 method_10602(int index) {
        return index >= 0 && index < size() && get(index) instanceof class_2487 compound ? compound : new class_2487();
    }

    /** The string at the index, or an empty one. */
    public String method_10608(int index) {
        return index >= 0 && index < size() && get(index) instanceof class_2519 string ? string.value() : "";
    }

    /** Host side: the type id of the elements (0 for none). */
    byte elementId() {
        return isEmpty() ? 0 : get(0).getId();
    }
}
