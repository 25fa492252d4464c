package net.minecraft;

/** Stand-in for Minecraft's camera perspective under its intermediary name (not the real game): where the view is from. */
public enum class_5498 {
    FIRST_PERSON,
    THIRD_PERSON_BACK,
    THIRD_PERSON_FRONT;

    /** Whether the view is from the eyes. */
    public boolean method_31034() {
        return this == FIRST_PERSON;
    }
}
